/*
 * Base for camera modes that set the game's view offsets within a world of worldWidth by
 * worldHeight.
 */
package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Game;

public abstract class CameraMode {

    protected int worldWidth = 0;
    protected int worldHeight = 0;

    public abstract void reset();

    public abstract void apply( Game game, int hudCX, int hudCY );

    public abstract boolean fitsHeight( int height );

}
