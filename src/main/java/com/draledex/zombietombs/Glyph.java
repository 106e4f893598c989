/*
 * Plain record filled by BitmapFont.loadFont, which stores pixel metrics first and then rescales
 * them in place.
 */
package com.draledex.zombietombs;

/**
 * One character of a BitmapFont, already scaled to the font size: quad size and pen step in
 * pixels, offsetY from the line top to the glyph top, and normalised texture coordinates (v = 0
 * is the top row of the bitmap).
 */
public final class Glyph
{
	public float advance;
	public float width;
	public float height;
	public float offsetY;
	public float u;
	public float v;
	public float uSize;
	public float vSize;
}
