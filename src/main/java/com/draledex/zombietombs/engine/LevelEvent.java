/*
 * Level transitions that drive the overlay's level-number flash.
 */
package com.draledex.zombietombs.engine;

public enum LevelEvent {
	NONE,
	RUN_IN_TO_NEXT_LEVEL,
	NEW_LEVEL_START
}
