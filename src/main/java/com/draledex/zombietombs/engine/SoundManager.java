/*
 * Loads one of two sets of sound effects into a SoundPool and plays them, and drives one looping
 * MediaPlayer music track. Each load method first calls release, then rebuilds sampleIds and
 * sampleDurations sized for its own enum, so the arrays and the pool always belong to the set
 * loaded last. playZombieSound and playSkeletonSound index those arrays by enum ordinal, so each
 * must be given the enum of that set. The shared volume is the music stream level as a fraction
 * from 0 to 1, refreshed by each load and by updateVolume. Music goes through playMusic to prepare
 * a track, then startMusic, pauseMusic or stopMusic, and getTrack reports what was prepared.
 */
package com.draledex.zombietombs.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.R;

/**
 * musicState is NONE whenever musicPlayer is null, because stopMusic clears both together and
 * playMusic stops any old player before it creates a new one.
 */
public final class SoundManager
// Encapsulates all sound playback and related utility
{
   /**
    * Each entry holds the ID that SoundPool.load returned for one sample, indexed by the ordinal
    * of whichever sound enum was loaded last. The first size follows ZombieSound, but no ID is set
    * until a load runs.
    */
   private int[] sampleIds = new int[ZombieSound.NUM_SAMPLES.ordinal()];  // Sound effect IDs
   /**
    * Public, replaced by each load and set to null by release, so code reading it must fetch the
    * field again after those calls instead of keeping the array.
    */
   public long[] sampleDurations = new long[ZombieSound.NUM_SAMPLES.ordinal()];  // Sound durations
   /**
    * Music stream level divided by its maximum, so it lies between 0 and 1, the range
    * SoundPool.play takes; it starts at 0 and is set by each load method and by updateVolume.
    */
   private float volume = 0;  // Overall volume level - taken from the music stream
   /**
    * Null before the first load and after release; the play methods test it to skip playback.
    */
   private SoundPool soundPool = null;

   private MediaPlayer musicPlayer = null;
   /**
    * Only playMusic sets a value other than NONE, chosen from the resource ID it was given.
    */
   private MusicTrack musicState = MusicTrack.NONE;

   public void loadZombieSounds()
   // Load all of the zombie sound effects
   {
      // Runs before Game.context is used for the audio service and the resource loads below.
      Game.checkInit();

      // Grab the current volume level
      AudioManager audioMgr = (AudioManager)Game.context.getSystemService(Context.AUDIO_SERVICE);
      float actualVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Whole stream steps become a fraction: a level of 10 out of a maximum of 15 gives about
      // 0.667, and a muted stream gives 0, so later sounds play silently.
      volume = actualVolume / maxVolume;

      // Reallocated so that switching from the skeleton set leaves no stale IDs behind; the old
      // pool is released first.
      release();
      // Both arrays are sized by NUM_SAMPLES, the last constant, so the ordinal of every real
      // sample is a valid index.
      sampleIds = new int[ZombieSound.NUM_SAMPLES.ordinal()];
      sampleDurations = new long[ZombieSound.NUM_SAMPLES.ordinal()];

      // Create the sound pool and load some samples
      soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
      // The pool plays at most four streams at once. Each load returns an ID at once while
      // SoundPool decodes in the background, so a play issued just after this method may be silent
      // for a sample that is not ready yet.
      sampleIds[ZombieSound.ZOMBIE_GROAN_1.ordinal()] = soundPool.load(Game.context, R.raw.groan_1, 100);
      sampleIds[ZombieSound.ZOMBIE_GROAN_2.ordinal()] = soundPool.load(Game.context, R.raw.groan_2, 100);
      sampleIds[ZombieSound.ZOMBIE_GROAN_3.ordinal()] = soundPool.load(Game.context, R.raw.groan_3, 100);
      sampleIds[ZombieSound.ZOMBIE_PAIN_1.ordinal()] = soundPool.load(Game.context, R.raw.pain_1, 100);
      sampleIds[ZombieSound.ZOMBIE_PAIN_2.ordinal()] = soundPool.load(Game.context, R.raw.pain_2, 100);
      sampleIds[ZombieSound.FOOTSTEPS.ordinal()] = soundPool.load(Game.context, R.raw.footsteps, 100);
      sampleIds[ZombieSound.AXE_SWISH.ordinal()] = soundPool.load(Game.context, R.raw.axe_swish, 100);
      sampleIds[ZombieSound.HAMMER_SWISH.ordinal()] = soundPool.load(Game.context, R.raw.hammer_swish, 100);
      sampleIds[ZombieSound.METAL_CLINK.ordinal()] = soundPool.load(Game.context, R.raw.metal_clink, 100);
      sampleIds[ZombieSound.ZOMBIE_DEATH.ordinal()] = soundPool.load(Game.context, R.raw.death, 100);
      sampleIds[ZombieSound.MULCH_1.ordinal()] = soundPool.load(Game.context, R.raw.mulch_1, 100);
      sampleIds[ZombieSound.BARREL_HIT.ordinal()] = soundPool.load(Game.context, R.raw.barrel_hit, 100);
      sampleIds[ZombieSound.CARPENTER.ordinal()] = soundPool.load(Game.context, R.raw.carpenter, 100);
      sampleIds[ZombieSound.NUKE.ordinal()] = soundPool.load(Game.context, R.raw.nuke, 100);
      sampleIds[ZombieSound.MYSTERY.ordinal()] = soundPool.load(Game.context, R.raw.mystery, 100);
      sampleIds[ZombieSound.ZOMBIE_PAIN_3.ordinal()] = soundPool.load(Game.context, R.raw.pain_3, 100);
      sampleIds[ZombieSound.ZOMBIE_PAIN_4.ordinal()] = soundPool.load(Game.context, R.raw.pain_4, 100);
      sampleIds[ZombieSound.BELL_1.ordinal()] = soundPool.load(Game.context, R.raw.bell_1, 100);
      sampleIds[ZombieSound.BUY_SOMETHING.ordinal()] = soundPool.load(Game.context, R.raw.buy_something, 100);
      sampleIds[ZombieSound.BUY_WEAPON.ordinal()] = soundPool.load(Game.context, R.raw.buy_weapon, 100);
      sampleIds[ZombieSound.NEW_LEVEL_NORMAL.ordinal()] = soundPool.load(Game.context, R.raw.new_level_normal, 100);
      sampleIds[ZombieSound.NEW_LEVEL_SPECIAL.ordinal()] = soundPool.load(Game.context, R.raw.new_level_special, 100);
      sampleIds[ZombieSound.LEVEL_COMPLETE.ordinal()] = soundPool.load(Game.context, R.raw.level_complete, 100);
      sampleIds[ZombieSound.REPAIR.ordinal()] = soundPool.load(Game.context, R.raw.repair, 100);
      sampleIds[ZombieSound.PARCHMENT.ordinal()] = soundPool.load(Game.context, R.raw.parchment, 100);
      sampleIds[ZombieSound.HORN_BLAST.ordinal()] = soundPool.load(Game.context, R.raw.horn_blast, 100);
      sampleIds[ZombieSound.ZOMBIE_ATTACK.ordinal()] = soundPool.load(Game.context, R.raw.zombie_attack, 100);
      // Each assignment indexes by ordinal, so these lines need not follow the enum's order; an
      // index that is never assigned keeps the array default of 0.
      sampleIds[ZombieSound.TANK_ZOMBIE_DEATH.ordinal()] = soundPool.load(Game.context, R.raw.tank_zombie_death, 100);

      // Store the sample durations
      sampleDurations[ZombieSound.ZOMBIE_GROAN_1.ordinal()] = 1000;
      // These durations are fixed numbers, not measured from the files; nothing in this class
      // reads them, so they reach other code only through the public field.
      sampleDurations[ZombieSound.ZOMBIE_GROAN_2.ordinal()] = 1000;
      sampleDurations[ZombieSound.ZOMBIE_GROAN_3.ordinal()] = 1000;
      sampleDurations[ZombieSound.ZOMBIE_PAIN_1.ordinal()] = 1200;
      sampleDurations[ZombieSound.ZOMBIE_PAIN_2.ordinal()] = 770;
      sampleDurations[ZombieSound.ZOMBIE_PAIN_3.ordinal()] = 990;
      sampleDurations[ZombieSound.ZOMBIE_PAIN_4.ordinal()] = 550;
      sampleDurations[ZombieSound.FOOTSTEPS.ordinal()] = 1120;
      sampleDurations[ZombieSound.AXE_SWISH.ordinal()] = 440;
      sampleDurations[ZombieSound.HAMMER_SWISH.ordinal()] = 440;
      sampleDurations[ZombieSound.METAL_CLINK.ordinal()] = 400;
      sampleDurations[ZombieSound.ZOMBIE_DEATH.ordinal()] = 2450;
      sampleDurations[ZombieSound.MULCH_1.ordinal()] = 510;
      sampleDurations[ZombieSound.BARREL_HIT.ordinal()] = 500;
      sampleDurations[ZombieSound.CARPENTER.ordinal()] = 1440;
      sampleDurations[ZombieSound.NUKE.ordinal()] = 2120;
      sampleDurations[ZombieSound.MYSTERY.ordinal()] = 1380;
      sampleDurations[ZombieSound.BELL_1.ordinal()] = 2000;
      sampleDurations[ZombieSound.BUY_SOMETHING.ordinal()] = 2000;
      sampleDurations[ZombieSound.BUY_WEAPON.ordinal()] = 2000;
      sampleDurations[ZombieSound.LEVEL_COMPLETE.ordinal()] = 2000;
      sampleDurations[ZombieSound.NEW_LEVEL_NORMAL.ordinal()] = 6000;
      sampleDurations[ZombieSound.NEW_LEVEL_SPECIAL.ordinal()] = 4000;
      sampleDurations[ZombieSound.REPAIR.ordinal()] = 670;
      sampleDurations[ZombieSound.PARCHMENT.ordinal()] = 1500;
      sampleDurations[ZombieSound.HORN_BLAST.ordinal()] = 4000;
      sampleDurations[ZombieSound.ZOMBIE_ATTACK.ordinal()] = 520;
      sampleDurations[ZombieSound.TANK_ZOMBIE_DEATH.ordinal()] = 1800;
   }

   public void loadSkeletonSounds()
   // Load all of the skeleton sound effects
   {
      // Same steps as loadZombieSounds, but every index comes from SkeletonSound, so afterwards
      // only playSkeletonSound matches the arrays.
      Game.checkInit();

      // Grab the current volume level
      AudioManager audioMgr = (AudioManager)Game.context.getSystemService(Context.AUDIO_SERVICE);
      float actualVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Same fraction as in loadZombieSounds, e.g. a level of 5 out of 15 gives about 0.333.
      volume = actualVolume / maxVolume;

      // Sized by SkeletonSound, so the zombie IDs from an earlier load are dropped, and their pool
      // is released.
      release();
      // The length is now SkeletonSound.NUM_SAMPLES, so a ZombieSound ordinal at or past that
      // length throws ArrayIndexOutOfBoundsException in playZombieSound.
      sampleIds = new int[SkeletonSound.NUM_SAMPLES.ordinal()];
      sampleDurations = new long[SkeletonSound.NUM_SAMPLES.ordinal()];

      // Create the sound pool and load some samples
      soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
      sampleIds[SkeletonSound.SKELETON_AMBIENT_1.ordinal()] = soundPool.load(Game.context, R.raw.skel_ambient_1, 100);
      sampleIds[SkeletonSound.SKELETON_AMBIENT_2.ordinal()] = soundPool.load(Game.context, R.raw.skel_ambient_2, 100);
      sampleIds[SkeletonSound.SKELETON_AMBIENT_3.ordinal()] = soundPool.load(Game.context, R.raw.skel_ambient_3, 100);
      sampleIds[SkeletonSound.SKELETON_IMPACT_1.ordinal()] = soundPool.load(Game.context, R.raw.skel_impact_1, 100);
      sampleIds[SkeletonSound.SKELETON_IMPACT_2.ordinal()] = soundPool.load(Game.context, R.raw.skel_impact_2, 100);
      // Shared effects such as footsteps, weapon swishes and shop sounds load the same raw
      // resources as the zombie set, stored under SkeletonSound ordinals.
      sampleIds[SkeletonSound.FOOTSTEPS.ordinal()] = soundPool.load(Game.context, R.raw.footsteps, 100);
      sampleIds[SkeletonSound.AXE_SWISH.ordinal()] = soundPool.load(Game.context, R.raw.axe_swish, 100);
      sampleIds[SkeletonSound.HAMMER_SWISH.ordinal()] = soundPool.load(Game.context, R.raw.hammer_swish, 100);
      sampleIds[SkeletonSound.METAL_CLINK.ordinal()] = soundPool.load(Game.context, R.raw.metal_clink, 100);
      sampleIds[SkeletonSound.ZOMBIE_DEATH.ordinal()] = soundPool.load(Game.context, R.raw.death, 100);
      sampleIds[SkeletonSound.MULCH_1.ordinal()] = soundPool.load(Game.context, R.raw.mulch_1, 100);
      sampleIds[SkeletonSound.BARREL_HIT.ordinal()] = soundPool.load(Game.context, R.raw.barrel_hit, 100);
      sampleIds[SkeletonSound.CARPENTER.ordinal()] = soundPool.load(Game.context, R.raw.carpenter, 100);
      sampleIds[SkeletonSound.NUKE.ordinal()] = soundPool.load(Game.context, R.raw.nuke, 100);
      sampleIds[SkeletonSound.MYSTERY.ordinal()] = soundPool.load(Game.context, R.raw.mystery, 100);
      sampleIds[SkeletonSound.SKELETON_IMPACT_3.ordinal()] = soundPool.load(Game.context, R.raw.skel_impact_3, 100);
      sampleIds[SkeletonSound.FIREBALL.ordinal()] = soundPool.load(Game.context, R.raw.skel_fireball, 100);
      sampleIds[SkeletonSound.BELL_1.ordinal()] = soundPool.load(Game.context, R.raw.bell_1, 100);
      sampleIds[SkeletonSound.BUY_SOMETHING.ordinal()] = soundPool.load(Game.context, R.raw.buy_something, 100);
      sampleIds[SkeletonSound.BUY_WEAPON.ordinal()] = soundPool.load(Game.context, R.raw.buy_weapon, 100);
      sampleIds[SkeletonSound.NEW_LEVEL_NORMAL.ordinal()] = soundPool.load(Game.context, R.raw.new_level_normal, 100);
      sampleIds[SkeletonSound.NEW_LEVEL_SPECIAL.ordinal()] = soundPool.load(Game.context, R.raw.new_level_special, 100);
      sampleIds[SkeletonSound.LEVEL_COMPLETE.ordinal()] = soundPool.load(Game.context, R.raw.level_complete, 100);
      sampleIds[SkeletonSound.REPAIR.ordinal()] = soundPool.load(Game.context, R.raw.repair, 100);
      sampleIds[SkeletonSound.PARCHMENT.ordinal()] = soundPool.load(Game.context, R.raw.parchment, 100);
      sampleIds[SkeletonSound.HORN_BLAST.ordinal()] = soundPool.load(Game.context, R.raw.horn_blast, 100);
      sampleIds[SkeletonSound.ZOMBIE_ATTACK.ordinal()] = soundPool.load(Game.context, R.raw.zombie_attack, 100);
      sampleIds[SkeletonSound.SKELETON_DEATH.ordinal()] = soundPool.load(Game.context, R.raw.skel_death, 100);

      // Store the sample durations
      sampleDurations[SkeletonSound.SKELETON_AMBIENT_1.ordinal()] = 2000;
      sampleDurations[SkeletonSound.SKELETON_AMBIENT_2.ordinal()] = 2000;
      sampleDurations[SkeletonSound.SKELETON_AMBIENT_3.ordinal()] = 2000;
      sampleDurations[SkeletonSound.SKELETON_IMPACT_1.ordinal()] = 460;
      sampleDurations[SkeletonSound.SKELETON_IMPACT_2.ordinal()] = 300;
      sampleDurations[SkeletonSound.SKELETON_IMPACT_3.ordinal()] = 230;
      sampleDurations[SkeletonSound.FIREBALL.ordinal()] = 700;
      // The shared effects keep the same values as in the zombie set, e.g. FOOTSTEPS is 1120 in
      // both.
      sampleDurations[SkeletonSound.FOOTSTEPS.ordinal()] = 1120;
      sampleDurations[SkeletonSound.AXE_SWISH.ordinal()] = 440;
      sampleDurations[SkeletonSound.HAMMER_SWISH.ordinal()] = 440;
      sampleDurations[SkeletonSound.METAL_CLINK.ordinal()] = 400;
      sampleDurations[SkeletonSound.ZOMBIE_DEATH.ordinal()] = 2450;
      sampleDurations[SkeletonSound.MULCH_1.ordinal()] = 510;
      sampleDurations[SkeletonSound.BARREL_HIT.ordinal()] = 500;
      sampleDurations[SkeletonSound.CARPENTER.ordinal()] = 1440;
      sampleDurations[SkeletonSound.NUKE.ordinal()] = 2120;
      sampleDurations[SkeletonSound.MYSTERY.ordinal()] = 1380;
      sampleDurations[SkeletonSound.BELL_1.ordinal()] = 2000;
      sampleDurations[SkeletonSound.BUY_SOMETHING.ordinal()] = 2000;
      sampleDurations[SkeletonSound.BUY_WEAPON.ordinal()] = 2000;
      sampleDurations[SkeletonSound.LEVEL_COMPLETE.ordinal()] = 2000;
      sampleDurations[SkeletonSound.NEW_LEVEL_NORMAL.ordinal()] = 6000;
      sampleDurations[SkeletonSound.NEW_LEVEL_SPECIAL.ordinal()] = 4000;
      sampleDurations[SkeletonSound.REPAIR.ordinal()] = 670;
      sampleDurations[SkeletonSound.PARCHMENT.ordinal()] = 1500;
      sampleDurations[SkeletonSound.HORN_BLAST.ordinal()] = 4000;
      sampleDurations[SkeletonSound.ZOMBIE_ATTACK.ordinal()] = 520;
      sampleDurations[SkeletonSound.SKELETON_DEATH.ordinal()] = 1260;
   }

   public void release()
   // Release all sound effects
   {
      // The null test lets release run before any load, or twice in a row, without error.
      if (soundPool != null)
      {
         soundPool.release();
         // Cleared so the play methods find no pool and do nothing, instead of calling a SoundPool
         // that has been released.
         soundPool = null;
      }

      // The arrays are dropped too, so sampleDurations reads null until the next load.
      sampleIds = null;
      sampleDurations = null;
   }

   public void playSkeletonSound(final SkeletonSound sample, final Priority priority)
   {
      // A null pool, before any load or after release, makes this call do nothing.
      if (soundPool != null)
      {
         // The Priority ordinal becomes SoundPool's priority, LOW 0, MEDIUM 1 and HIGH 2, which
         // decides which stream gives way when all four are busy. Loop 0 plays once, rate 1f plays
         // at normal speed, and the stream ID that play returns is dropped, so this sound cannot
         // be stopped from here.
         soundPool.play(sampleIds[sample.ordinal()], volume, volume, priority.ordinal(), 0, 1f);
      }
   }

   /**
    * Same as playSkeletonSound, but indexed by a ZombieSound ordinal, which matches the arrays
    * only after loadZombieSounds.
    */
   public void playZombieSound(final ZombieSound sample, final Priority priority)
   {
      if (soundPool != null)
      {
         soundPool.play(sampleIds[sample.ordinal()], volume, volume, priority.ordinal(), 0, 1f);
      }
   }

   /**
    * Prepares a looping track from a raw resource ID without starting it; startMusic must be
    * called afterwards for it to be heard.
    */
   public void playMusic(final int trackId)
   {
      Game.checkInit();

      // Stop a current track, whatever its state
      if (musicPlayer != null)
         stopMusic();

      // MediaPlayer.create returns null when the resource cannot be prepared; musicPlayer then
      // stays null and musicState stays NONE, either because stopMusic set it or because it
      // already was.
      musicPlayer = MediaPlayer.create(Game.context, trackId);
      if (musicPlayer != null)
      {
         // Looping makes the track repeat until it is paused or stopped.
         musicPlayer.setLooping(true);

         // The theme maps to THEME_MUSIC, and both wind_machine and wind_machine_2 map to
         // WIND_MACHINE; any other ID still plays but getTrack reports NONE for it.
         if (trackId == R.raw.theme)
            musicState = MusicTrack.THEME_MUSIC;
         else if (trackId == R.raw.wind_machine || trackId == R.raw.wind_machine_2)
            musicState = MusicTrack.WIND_MACHINE;
         else
            musicState = MusicTrack.NONE;
      }
   }

   /**
    * Starts a prepared track, or resumes a paused one from where pauseMusic left it; after
    * stopMusic it does nothing, because the player is then null.
    */
   public void startMusic()
   {
      if (musicPlayer != null)
      {
         musicPlayer.start();
      }
   }

   public void stopMusic()
   {
      if (musicPlayer != null)
      {
         // stop, reset and release run in this order, and the field is nulled afterwards so no
         // later call touches a released player and playMusic can create a new one.
         musicPlayer.stop();
         musicPlayer.reset();
         musicPlayer.release();
         musicPlayer = null;
         // Cleared along with the player, so getTrack never reports a track that has been
         // released.
         musicState = MusicTrack.NONE;
      }
   }

   public void pauseMusic()
   {
      // The isPlaying test sends pause only to a running player; the player is kept, so startMusic
      // can resume it.
      if (musicPlayer != null && musicPlayer.isPlaying())
      {
         musicPlayer.pause();
      }
   }

   /**
    * Reports the track prepared by playMusic even while it is paused or not yet started, and NONE
    * after stopMusic.
    */
   public MusicTrack getTrack()
   {
      return musicState;
   }

   /**
    * Recomputes volume from the music stream the same way the load methods do; only later play
    * calls use the new value, since streams already playing keep theirs and the music player's
    * volume is never set here.
    */
   public void updateVolume()
   {
      Game.checkInit();

      // Grab the current volume level
      AudioManager audioMgr = (AudioManager)Game.context.getSystemService(Context.AUDIO_SERVICE);
      float actualVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      volume = actualVolume / maxVolume;
   }
}
