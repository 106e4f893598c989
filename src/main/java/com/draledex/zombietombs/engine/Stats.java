package com.draledex.zombietombs.engine;

/**
 * Game-over figures that showDeath records and the stats rows display.
 */
final class Stats {
	final GameOverOverlay overlay;
	public int rounds;
	public int kills;
	public int level;

	public Stats(final GameOverOverlay owner) {
		overlay = owner;
		rounds = 0;
		kills = 0;
		level = 0;
	}
}
