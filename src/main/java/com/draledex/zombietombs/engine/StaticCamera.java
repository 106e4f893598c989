package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Game;

/**
 * Centres on the given point, clamped to the world edges; worlds no larger than the view are
 * centred.
 */
public final class StaticCamera extends CameraMode {

    public StaticCamera( int worldW, int worldH ) {
        worldWidth = worldW;
        worldHeight = worldH;
    }

    @Override
    public final void reset() { }

    @Override
    public final void apply( final Game game, int hudCX, int hudCY ) {

        // e.g. view 480, world 300: offsetX = 0 - (240 - 150) = -90, leaving 90 pixels either
        // side.
        final int HALF_WIDTH = game.viewWidth / 2;
        final int HALF_HEIGHT = game.viewHeight / 2;

        /* ------------------ */
        /* HORIZONTAL SCROLLING */
        /* ------------------ */
        if ( worldWidth <= game.viewWidth ) {
            /* default to 0 and subtract half the delta between worldWidth and viewWidth */
            game.offsetX = 0 - ( HALF_WIDTH - ( worldWidth / 2 ) );

        } else if ( hudCX < HALF_WIDTH ) {
            /* anchor to 0 */
            game.offsetX = 0;

        } else if ( hudCX > worldWidth - HALF_WIDTH ) {
            /* anchor to worldWidth */
            game.offsetX = worldWidth - game.viewWidth;

        } else {
            // Inside the margins, the given point sits at the screen centre.
            game.offsetX = hudCX - HALF_WIDTH;
        }

        /* ---------------- */
            /* VERTICAL SCROLLING */
        /* ---------------- */
        if ( worldHeight <= game.viewHeight ) {
            /* default to 0 and subtract half the delta between worldHeight and viewHeight */
            game.offsetY = 0 - ( HALF_HEIGHT - ( worldHeight / 2 ) );

        } else if ( hudCY < HALF_HEIGHT ) {
            /* anchor to 0 */
            game.offsetY = 0;

        } else if ( hudCY > worldHeight - HALF_HEIGHT ) {
            /* anchor to worldHeight */
            game.offsetY = worldHeight - game.viewHeight;

        } else {
            game.offsetY = hudCY - HALF_HEIGHT;
        }
    }

    /**
     * Reports false regardless of height, unlike FollowCamera.
     */
    @Override
    public final boolean fitsHeight( final int height ) {
        return false;
    }
}
