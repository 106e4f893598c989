/*
 * Object placed on a grid of GameWorld.tileSize pixels, holding a pixel position plus a tile
 * column and row.
 */
package com.draledex.zombietombs.engine;

public final class GridEntity {

    public int column, row;
    public byte id = 0;
    public int tileIndex = -1;
    public boolean solid = false;
    public int x = 0, y = 0;

    /**
     * Sets the tile column and row from x and y.
     */
    public final void init() {
        // Uses integer division, so x 80 with a tileSize of 32 gives column 2.
        column = x / GameWorld.tileSize;
        row = y / GameWorld.tileSize;
    }

    public final void snapToGrid() {

        // Moves the object to its tile's centre: with a tileSize of 32, x 70 becomes 64 and then
        // 80.
        x -= ( x % GameWorld.tileSize );
        x += GameWorld.tileSize / 2;
        y -= ( y % GameWorld.tileSize );
        y += GameWorld.tileSize / 2;
    }

}
