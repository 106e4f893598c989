/*
 * One Random behind static synchronized methods, so the loader and GL threads draw from a single
 * sequence; markStart makes the sequence repeat for a repeated time.
 */
package com.draledex.zombietombs;

import java.util.Random;

/**
 * Shared random numbers for the loader and the GL thread. next() is never negative, so
 * (int) Rng.next() % n can index an array.
 */
public final class Rng
{
	private static final Random random = new Random();

	private Rng()
	{
	}

	public static synchronized long next()
	{
		// Masking drops the sign bit: a nextInt of -5 becomes 2147483643.
		return random.nextInt() & Integer.MAX_VALUE;
	}

	public static synchronized long nextLong()
	{
		return random.nextLong();
	}

	/** Reseeds with the time a level starts loading. */
	public static synchronized void markStart(long timeMs)
	{
		random.setSeed(timeMs);
	}

	/** Called every frame; nothing reads a result. */
	public static synchronized void markEnd(long timeMs)
	{
	}
}
