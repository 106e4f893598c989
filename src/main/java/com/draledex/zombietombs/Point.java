/*
 * Mutable int pair changed and compared in place; isZero needs a non-null Point, and reset does
 * the same as clear.
 */
package com.draledex.zombietombs;

/**
 * A pair of ints: 16.16 fixed-point positions and velocities, tile indices or pixel offsets.
 */
public final class Point
{
	public int x;
	public int y;

	public Point()
	{
	}

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public static boolean isZero(Point p)
	{
		return p.x == 0 && p.y == 0;
	}

	public final boolean isAt(int x, int y)
	{
		return this.x == x && this.y == y;
	}

	public final void clear()
	{
		x = 0;
		y = 0;
	}

	public final void reset()
	{
		clear();
	}
}
