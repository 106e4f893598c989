package com.draledex.zombietombs.engine;

/**
 * Global bit set; set ORs the mask in and unset clears every bit of the mask.
 */
public final class GameFlags {

    private static int bits = 0;
    public static int slotA = 0;
    public static int slotB = 0;
    public static int slotC = 0;
    public static int slotD = 0;
    public static long timestamp = 0;

    public static final void clear() { bits = 0; }
    public static final void set( final int bit ) { bits |= bit; }
    public static final int get() { return bits; }
    public static final void unset( final int bit ) { bits &= ~bit; }

}
