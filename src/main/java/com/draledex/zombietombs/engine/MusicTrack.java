/*
 * Labels the looping music track SoundManager last prepared, or none.
 */
package com.draledex.zombietombs.engine;

public enum MusicTrack
{
   NONE,
   THEME_MUSIC,
   WIND_MACHINE,
   WIND_MACHINE2,
}
