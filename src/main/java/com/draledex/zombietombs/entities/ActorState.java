package com.draledex.zombietombs.entities;

/** States an {@link Actor} can be in. */
public enum ActorState {
	/**
	 * Actor.update skips turning and contact clearing only in DEAD.
	 */
	NONE, MOVING, ATTACKING, STANDING_STILL,
	THROWING_WEAPON, OPENING, OPENED, STAGGERING,
	DYING, DEAD, RESPAWNING, BACKTRACKING,
	FOR_SALE, TAUNTING, NAVIGATING_OBSTACLE
}
