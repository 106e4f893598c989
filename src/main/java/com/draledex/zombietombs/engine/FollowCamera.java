package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.entities.HudLayer;

/**
 * Centres the view on HudLayer's texture coordinates, clamped to the world edges; worlds no larger
 * than the view are centred.
 */
public final class FollowCamera extends CameraMode {

    public FollowCamera( int worldW, int worldH ) {
        worldWidth = worldW;
        worldHeight = worldH;
    }

    @Override
    public final void reset() { }

    /**
     * The x and y arguments are ignored; the centre point always comes from
     * HudLayer.getCameraOffset().
     */
    @Override
    public final void apply( final Game game, /*ignored*/ int x, /*ignored*/ int y ) {

        // e.g. view 800, world 400: offsetX = 0 - (400 - 200) = -200, so the world sits centred
        // with 200 pixels either side.
        final int HALF_WIDTH = game.viewWidth / 2;
        final int HALF_HEIGHT = game.viewHeight / 2;
        final int HUD_CX = HudLayer.getCameraOffset().x;
        final int HUD_CY = HudLayer.getCameraOffset().y;

        /* ------------------ */
        /* HORIZONTAL SCROLLING */
        /* ------------------ */
        if ( worldWidth <= game.viewWidth ) {
            /* default to 0 and subtract half the delta between worldWidth and viewWidth */
            game.offsetX = 0 - ( HALF_WIDTH - ( worldWidth / 2 ) );

        } else if ( HUD_CX < HALF_WIDTH ) {
            game.offsetX = 0;

        } else if ( HUD_CX > worldWidth - HALF_WIDTH ) {
            // The right edge of the view meets the right edge of the world.
            game.offsetX = worldWidth - game.viewWidth;

        } else {
            // Inside the margins the HUD point sits at the screen centre, e.g. HUD x 1000 in view
            // 800 gives offset 600.
            game.offsetX = HUD_CX - HALF_WIDTH;
        }

        /* ---------------- */
        /* VERTICAL SCROLLING */
        /* ---------------- */
        if ( worldHeight <= game.viewHeight ) {
            /* default to 0 and subtract half the delta between worldHeight and viewHeight */
            game.offsetY = 0 - ( HALF_HEIGHT - ( worldHeight / 2 ) );

        } else if ( HUD_CY < HALF_HEIGHT ) {
            game.offsetY = 0;

        } else if ( HUD_CY > worldHeight - HALF_HEIGHT ) {
            game.offsetY = worldHeight - game.viewHeight;

        } else {
            game.offsetY = HUD_CY - HALF_HEIGHT;
        }
    }

    /**
     * True when the whole world height fits within the given height.
     */
    @Override
    public final boolean fitsHeight( final int height ) {
        return worldHeight <= height ? true : false;
    }
}
