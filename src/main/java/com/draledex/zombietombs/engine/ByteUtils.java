/*
 * Builds an int from the first four bytes of an array in the platform's native byte order.
 */
package com.draledex.zombietombs.engine;

import java.nio.ByteOrder;

public final class ByteUtils {

    public static int readNativeInt( byte[] info ) {

        int value;

        if ( ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ) {
            // On little-endian platforms info[0] is the lowest byte, so {1, 0, 0, 0} gives 1. The
            // array must hold at least four bytes.
            value = ( ( ( ( info[3] & 0xFF | 0 ) << 8 | info[2] & 0xFF ) << 8 | info[1] & 0xFF ) << 8 | info[0] & 0xFF );
        } else {
            value = ( ( ( ( info[0] & 0xFF | 0 ) << 8 | info[1] & 0xFF ) << 8 | info[2] & 0xFF ) << 8 | info[3] & 0xFF );
        }

        return value;
    }

}
