/*
 * Lists the animation slots that actors index by ordinal; NUM_ACTIONS is the slot count.
 */
package com.draledex.zombietombs.entities;

enum ActionType {
	MOVE,
	ATTACK,
	STAGGER,
	DIE,
	NUM_ACTIONS
}
