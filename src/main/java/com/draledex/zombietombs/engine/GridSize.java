/*
 * Plain holder of map and tile-sheet dimensions, tied at construction to its TileMesh owner.
 */
package com.draledex.zombietombs.engine;

/**
 * Map and tile-sheet sizes that GameWorld hands to TileMesh.buildMesh.
 */
public final class GridSize {

    final TileMesh owner;

    public int width, height;
    public int texCols, texRows;
    public int tileSize;
    public int textureWidth, textureHeight;

    public GridSize( TileMesh _owner ) {
        owner = _owner;
    }

}
