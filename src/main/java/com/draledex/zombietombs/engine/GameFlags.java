/*
 * Input state shared across the whole process as statics: a bitmask of flags, tap and pointer
 * coordinates, and a hold time.
 */
package com.draledex.zombietombs.engine;

public final class GameFlags {

    private static int bits = 0;
    public static int tapX = 0;
    public static int tapY = 0;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static long holdTime = 0;

    public static final void clear() { bits = 0; }
    /**
     * set ORs bits in and unset clears only the given bits, so set(4) followed by unset(4) leaves
     * every other bit as it was.
     */
    public static final void set( final int bit ) { bits |= bit; }
    public static final int get() { return bits; }
    public static final void unset( final int bit ) { bits &= ~bit; }

}
