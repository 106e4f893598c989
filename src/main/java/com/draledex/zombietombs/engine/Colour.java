package com.draledex.zombietombs.engine;

/**
 * Four float colour components together with an angle,
 * three indices and two integer values.
 */
public final class Colour
{
    /** RGBA components, cleared on construction. */
    float colour[] = new float[4];

    float angle;

    int frame;

    int sheet;

    int indices[] = new int[3];

    /**
     * angle and the three indices stay at zero from Java field defaults.
     */
    public Colour()
    {
        frame = 0;
        sheet = 0;
        colour[0] = colour[1] = colour[2] = colour[3] = 0.0f;
    }
}
