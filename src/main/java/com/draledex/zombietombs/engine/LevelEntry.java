/*
 * One level listed by an AssetManifest. It starts locked, with empty titles, and alignment stays
 * null until something sets it.
 */
package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.TextAlign;

public final class LevelEntry {

    final AssetManifest owner;

    public int levelId;
    public String title, subtitle;
    public boolean unlocked;
    public TextAlign alignment;

    public LevelEntry( AssetManifest _owner ) {
        owner = _owner;
        levelId = 0;
        title = new String( "" );
        subtitle = new String( "" );
        unlocked = false;
    }

}
