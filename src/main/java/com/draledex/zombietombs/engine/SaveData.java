/*
 * Save contents held in memory: count entries kept in three parallel byte arrays indexed by slot,
 * plus one flags byte.
 */
package com.draledex.zombietombs.engine;

public final class SaveData {

    final SaveFile owner;

    public int count;
    public byte flags;
    public byte[] levelIds;
    public byte[] unlocked;
    public byte[] states;

    public SaveData( SaveFile _owner ) {
        owner = _owner;
        count = 0;
        flags = 0;
        levelIds = null;
        unlocked = null;
        states = null;
    }

}
