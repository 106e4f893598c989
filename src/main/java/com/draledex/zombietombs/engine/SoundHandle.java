package com.draledex.zombietombs.engine;

public final class SoundHandle
{
   Colour spawnPoint = null;
   /**
    * -1 marks an unset link, since waypoint groups are never -1 here.
    */
   int group = -1;
}
