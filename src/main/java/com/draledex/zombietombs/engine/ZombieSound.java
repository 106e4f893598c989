/*
 * Names each sound in the zombie set; SoundManager uses the ordinals as array indexes, and
 * NUM_SAMPLES, the last constant, only gives the array length.
 */
package com.draledex.zombietombs.engine;

public enum ZombieSound
{
   ZOMBIE_GROAN_1,
   ZOMBIE_GROAN_2,
   ZOMBIE_GROAN_3,
   ZOMBIE_PAIN_1,
   ZOMBIE_PAIN_2,
   ZOMBIE_PAIN_3,
   ZOMBIE_PAIN_4,
   FOOTSTEPS,
   AXE_SWISH,
   HAMMER_SWISH,
   METAL_CLINK,
   ZOMBIE_DEATH,
   MULCH_1,
   BARREL_HIT,
   CARPENTER,
   NUKE,
   MYSTERY,
   BELL_1,
   BUY_SOMETHING,
   BUY_WEAPON,
   LEVEL_COMPLETE,
   NEW_LEVEL_NORMAL,
   NEW_LEVEL_SPECIAL,
   REPAIR,
   PARCHMENT,
   HORN_BLAST,
   ZOMBIE_ATTACK,
   TANK_ZOMBIE_DEATH,
   TANK_ZOMBIE_PAIN,
   NUM_SAMPLES
}
