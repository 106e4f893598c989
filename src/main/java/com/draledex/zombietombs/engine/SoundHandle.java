package com.draledex.zombietombs.engine;

public final class SoundHandle
{
   SpawnPoint emitter = null;
   /**
    * -1 marks an unset handle, since SoundPool never returns it as an ID.
    */
   int soundId = -1;
}
