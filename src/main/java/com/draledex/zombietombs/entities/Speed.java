package com.draledex.zombietombs.entities;

/** Movement speed tiers. */
public enum Speed {
	/**
	 * Declared from none to fastest, so ordinals rise with speed.
	 */
	NONE, SLOW, MEDIUM, FAST
}
