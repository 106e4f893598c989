package com.draledex.zombietombs.engine;

/**
 * Internal state machine for the spawn controller.
 * Tracks whether the game is actively spawning enemies or
 * transitioning between levels, and is stored as an instance
 * variable so it persists across update() calls.
 */
enum SpawnState
{
    /**
     * SPAWNING counts door totals and spawns, and BETWEEN_LEVELS runs the delay before the next
     * level.
     */
    SPAWNING,
    BETWEEN_LEVELS,
}
