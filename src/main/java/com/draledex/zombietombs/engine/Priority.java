package com.draledex.zombietombs.engine;

// Encapsulates the relative priority of a sound
public enum Priority
{
   /**
    * Order matters, because the ordinal is passed as the SoundPool priority and higher values win.
    */
   LOW,
   MEDIUM,
   HIGH
}
