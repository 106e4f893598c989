/*
 * Centres the view on the given point, clamped so the view stays inside the world edges, and can
 * add a short shake. reset starts a four-step shake unless one is already running. Each apply call
 * then adds the next offset pair, and the fifth call ends the shake.
 */
package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Game;

public final class ShakeCamera extends CameraMode {

    /**
     * Offsets in pixels, applied in order over four apply calls.
     */
    private int[] shakeX = new int[] { 3, -3, 1, -1 };
    private int[] shakeY = new int[] { 3, -3, 1, -1 };
    private boolean shaking = false;
    private int shakeStep = 0;

    public ShakeCamera( int worldW, int worldH ) {
        worldWidth = worldW;
        worldHeight = worldH;
    }

    /**
     * Calling this while a shake is running does not restart it.
     */
    @Override
    public final void reset() {
        /* Set values */
        if ( shaking == false ) {
            shaking = true;
            shakeStep = 0;
        }
    }

    @Override
    public final void apply( final Game game, int hudCX, int hudCY ) {

        final int HALF_WIDTH = game.viewWidth / 2;
        final int HALF_HEIGHT = game.viewHeight / 2;

        /* ------------------ */
        /* HORIZONTAL SCROLLING */
        /* ------------------ */
        if ( hudCX < HALF_WIDTH ) {
            /* anchor to 0 */
            game.offsetX = 0;

        } else if ( hudCX > worldWidth - HALF_WIDTH ) {
            /* anchor to worldWidth */
            game.offsetX = worldWidth - game.viewWidth;

        } else {
            game.offsetX = hudCX - HALF_WIDTH;
        }

        /* ---------------- */
        /* VERTICAL SCROLLING */
        /* ---------------- */

        if ( hudCY < HALF_HEIGHT ) {
            /* anchor to 0 */
            game.offsetY = 0;

        } else if ( hudCY > worldHeight - HALF_HEIGHT ) {
            /* anchor to worldHeight */
            game.offsetY = worldHeight - game.viewHeight;

        } else {
            game.offsetY = hudCY - HALF_HEIGHT;
        }

        /* Screen shake */
        if ( shaking == true ) {
            if ( shakeStep >= 4 ) {
                shaking = false;

            } else {
                game.offsetX += shakeX[shakeStep];
                game.offsetY += shakeY[shakeStep];
                shakeStep++;
            }
        }
    }

    /**
     * Always returns false, whatever the world size.
     */
    @Override
    public final boolean fitsHeight( final int height ) {
        return false;
    }
}
