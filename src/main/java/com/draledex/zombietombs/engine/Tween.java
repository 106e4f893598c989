/*
 * Animates an RGBA colour toward a target in equal steps, taking one step per update call once
 * more than durationMs have passed since the last step. doneCount counts the channels that have
 * reached their target, and 4 means idle. The usual order is snapTo or startFade to set the
 * current colour and reset progress, then setTarget to compute the steps, then update each frame
 * until isRunning turns false.
 */
package com.draledex.zombietombs.engine;

public final class Tween {

    /* RGBA values */
    public float red = 0, green = 0, blue = 0, alpha = 0;
    float targetRed = 0, targetGreen = 0, targetBlue = 0, targetAlpha = 0;
    float stepRed = 0, stepGreen = 0, stepBlue = 0, stepAlpha = 0;
    /**
     * durationMs is the gap between steps, so a full change takes about rate times durationMs: a
     * rate of 10 with 200 ms gives roughly two seconds.
     */
    int doneCount = 0, durationMs = 200;
    long lastTime = 0;
    private float rate = 10; /* divisor for the per-step increment, 10 gives ten steps */

    public Tween() {
        /* All channels done by default */
        doneCount = 4;
    }

    /**
     * Snaps values near the ends: 1.0005 becomes 1.0, -0.2 becomes 0.0, and 0.5 stays as it is.
     */
    private static final float clamp( float a ) {

        return a > 0.999f ? 1.0f : a < 0.0009f ? 0.0f : a;
    }

    public final void setTarget( float r, float g, float b, float a ) {

        targetRed = r;
        // The step is the distance divided by rate: red going from 0 to 1 with a rate of 10 moves
        // 0.1 per step. Steps come from the current colour, so set that colour first.
        stepRed = ( targetRed - red ) / rate;
        // A channel already at its target counts as done at once, with a step of 0.
        if ( targetRed == red ) { doneCount++; }

        targetGreen = g;
        stepGreen = ( targetGreen - green ) / rate;
        if ( targetGreen == green ) { doneCount++; }

        targetBlue = b;
        stepBlue = ( targetBlue - blue ) / rate;
        if ( targetBlue == blue ) { doneCount++; }

        targetAlpha = a;
        stepAlpha = ( targetAlpha - alpha ) / rate;
        if ( targetAlpha == alpha ) { doneCount++; }
    }

    /**
     * Clamps the inputs, and the rate given here becomes the divisor used by the next setTarget.
     */
    public final void snapTo( float r, float g, float b, float a, int duration, float rate ) {

        red   = clamp( r );
        green = clamp( g );
        blue  = clamp( b );
        alpha = clamp( a );

        /* Start progress */
        doneCount = 0;

        /* Set duration */
        durationMs = duration;

        /* Set rate */
        this.rate = rate;
    }

    /**
     * Unlike snapTo, this neither clamps the values nor changes rate or targets.
     */
    public final void startFade( float r, float g, float b, int duration ) {

        /* Set rgb value */
        red   = r;
        green = g;
        blue  = b;
        /* Start alpha at 1.0f */
        alpha = 1.0f;
        /* Start progress */
        doneCount = 0;
        /* Set duration */
        durationMs = duration;
    }

    public final void update( long time ) {

        if ( doneCount != 4 ) {

            // lastTime starts at 0, so the first update with a clock time steps at once.
            if ( time - lastTime > durationMs ) {

                if ( red != targetRed ) {
                    // A step that reaches or passes the target snaps to it and the channel counts
                    // as done.
                    red += stepRed;
                    if ( stepRed > 0 ? red >= targetRed : red <= targetRed ) {
                        red = targetRed;
                        doneCount++;
                    }
                }

                if ( green != targetGreen ) {
                    green += stepGreen;
                    if ( stepGreen > 0 ? green >= targetGreen : green <= targetGreen ) {
                        green = targetGreen;
                        doneCount++;
                    }
                }

                if ( blue != targetBlue ) {
                    blue += stepBlue;
                    if ( stepBlue > 0 ? blue >= targetBlue : blue <= targetBlue ) {
                        blue = targetBlue;
                        doneCount++;
                    }
                }

                if ( alpha != targetAlpha ) {
                    alpha += stepAlpha;
                    if ( stepAlpha > 0 ? alpha >= targetAlpha : alpha <= targetAlpha ) {
                        alpha = targetAlpha;
                        doneCount++;
                    }
                }

                // lastTime moves forward only when a step is taken.
                lastTime = time;
            }
        }
    }

    public final boolean isRunning() {

        return ( doneCount != 4 ) ? true : false;
    }

    /**
     * Stops further updates but leaves the colour wherever it was, not at the target.
     */
    public final void finish() {

        /* Set done flag */
        doneCount = 4;
    }

}
