package com.draledex.zombietombs.engine;

/**
 * A spawn point's pixel position together with an angle,
 * three indices and its tile column and row.
 */
public final class Colour
{
    /** Pixel x, pixel y, height and 1, cleared on construction. */
    float position[] = new float[4];

    float angle;

    int row;

    int column;

    int indices[] = new int[3];

    /**
     * angle and the three indices stay at zero from Java field defaults.
     */
    public Colour()
    {
        row = 0;
        column = 0;
        position[0] = position[1] = position[2] = position[3] = 0.0f;
    }
}
