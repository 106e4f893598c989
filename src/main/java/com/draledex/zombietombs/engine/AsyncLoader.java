/*
 * Runs a world load on a background thread through a LoadTask, and draws a spinning square in the
 * middle of the view while the load runs. update moves the state from INITIALISING, where it
 * starts the thread, to RUNNING, and then to COMPLETED once the thread has ended. Each update call
 * also recomputes the square's size, centre and angle. draw turns those values into four rotated
 * corners and hands them to the shared spinner batch. getResult, abort and waitUntilDone all read
 * or wait on that same thread.
 */
package com.draledex.zombietombs.engine;

import android.opengl.Matrix;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.Renderer;

import javax.microedition.khronos.opengles.GL10;

public final class AsyncLoader {

    private float[] model;
    private float[] rotation;
    private float[] transform;
    private float[] localCorners;
    private float[] worldCorners;

    private float[] colour = null;
    private float[] quad = new float[12];
    private int x = 0;
    private int y = 0;
    private float width = 0;
    private float height = 0;
    private float angle = 0;

    /**
     * Starts as STOPPED, and update acts only on INITIALISING and RUNNING, so the thread starts
     * only after this field is set to INITIALISING.
     */
    LoaderState state = LoaderState.STOPPED;
    private Thread thread = null;
    private LoadTask task = null;

    AsyncLoader( final GameWorld loader, final String path,
                 boolean async ) {

        model = null;
        rotation = null;
        transform = null;
        localCorners = null;
        worldCorners = null;

        task = new LoadTask( this, loader, path, async );
        // The thread is created here but not started; update starts it.
        thread = new Thread( task );

        // White, fully opaque tint for the spinner.
        colour = new float[4];
        colour[0] = 1.0f;
        colour[1] = 1.0f;
        colour[2] = 1.0f;
        colour[3] = 1.0f;

        /* internal transformation matrices */
        model = new float[16];
        rotation = new float[16];
        transform = new float[16];
        // Scratch vectors reused for every corner in draw, so drawing allocates nothing.
        localCorners = new float[4];
        worldCorners = new float[4];

    }

    /**
     * Returns UNEXPECTED_ERROR until the state is COMPLETED and the thread is no longer alive, and
     * the task's own result after that.
     */
    final LoadResult getResult() {

        LoadResult result = LoadResult.UNEXPECTED_ERROR;

        if ( task == null || thread == null ) { return result; }

        if ( state == LoaderState.COMPLETED && thread.isAlive() == false ) {
            result = task.result;
        }

        return result;
    }

    final void draw( GL10 gl ) {

        final Renderer renderer = Game.getSpinnerBatch();

        /* Calculate matrices */
        Matrix.setIdentityM( rotation, 0 );
        Matrix.setIdentityM( model, 0 );
        Matrix.setIdentityM( transform, 0 );
        Matrix.translateM( model, 0, x, y, 0.0f  );
        Matrix.setRotateM( rotation, 0, angle, 0.0f, 0.0f, 1.0f );
        // transform is translation times rotation, so each corner is first rotated about the
        // square's centre and then moved to (x, y).
        Matrix.multiplyMM( transform, 0, model, 0, rotation, 0 );

        // Example: a tileSize of 32 gives width 64 and half 32, so at angle 0 and x 400 the
        // bottom-left corner lands at x 368.
        final float HALF_WIDTH  = width / 2.0f;
        final float HALF_HEIGHT = height / 2.0f;

        /* Bottom Left */
        localCorners[0] = -HALF_WIDTH;
        localCorners[1] = -HALF_HEIGHT;
        localCorners[2] = 0.0f;
        localCorners[3] = 1.0f;

        // A w of 1 lets the translation apply; only x and y are kept, and z is set to 0.
        Matrix.multiplyMV( worldCorners, 0, transform, 0, localCorners, 0 );

        quad[0] = ( worldCorners[0] );
        quad[1] = ( worldCorners[1] );
        quad[2] = 0.0f;

        /* Bottom Right */
        localCorners[0] = HALF_WIDTH;
        localCorners[1] = -HALF_HEIGHT;
        localCorners[2] = 0.0f;
        localCorners[3] = 1.0f;

        Matrix.multiplyMV( worldCorners, 0, transform, 0, localCorners, 0 );

        quad[3] = ( worldCorners[0] );
        quad[4] = ( worldCorners[1] );
        quad[5] = 0.0f;

        /* Top Left */
        localCorners[0] = -HALF_WIDTH;
        localCorners[1] = HALF_HEIGHT;
        localCorners[2] = 0.0f;
        localCorners[3] = 1.0f;

        Matrix.multiplyMV( worldCorners, 0, transform, 0, localCorners, 0 );

        quad[6] = ( worldCorners[0] );
        quad[7] = ( worldCorners[1] );
        quad[8] = 0.0f;

        /* Top Right */
        localCorners[0] = HALF_WIDTH;
        localCorners[1] = HALF_HEIGHT;
        localCorners[2] = 0.0f;
        localCorners[3] = 1.0f;

        Matrix.multiplyMV( worldCorners, 0, transform, 0, localCorners, 0 );

        quad[9] = ( worldCorners[0] );
        quad[10] = ( worldCorners[1] );
        quad[11] = 0.0f;

        // Corners are passed as bottom-left, bottom-right, top-left, top-right.
        renderer.drawQuad( quad, colour );
        renderer.draw( gl );
    }

    public final void update() {

        switch ( state ) {
            case INITIALISING:
                if ( state == LoaderState.INITIALISING && thread != null ) {
                    thread.start();
                    state = LoaderState.RUNNING;
                }

                break;
            case RUNNING:
                if ( state == LoaderState.RUNNING && thread != null && thread.isAlive() == false ) {
                    state = LoaderState.COMPLETED;
                }

                break;
            default:
                break;
        }

        final Game game = Game.getInstance();

        // The spinner is two tiles wide and two tiles high, centred on the visible view.
        width  = GameWorld.tileSize * 2;
        height = GameWorld.tileSize * 2;
        x = game.offsetX + ( game.viewWidth / 2 );
        y = game.offsetY + ( game.viewHeight / 2 );
        // Turns two degrees per call and wraps at 360, so a full turn takes 180 calls.
        angle += 2;
        angle %= 360;
    }

    /**
     * Interrupts the load thread, which cuts its start delay short, and waits for it to end.
     */
    public final void abort() {

        thread.interrupt();
        waitUntilDone();
    }

    public final void waitUntilDone() {

        // Polls every 100 ms; if the waiting thread is interrupted, the interrupt is logged and
        // the wait goes on. A thread that was never started is not alive, so this returns at once.
        while ( thread.isAlive() == true ) {
            try {
                Thread.sleep( 100 );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        }
    }

}
