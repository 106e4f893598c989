/*
 * Action identifiers; NUM_ACTIONS has ordinal 6, the count before it.
 */
package com.draledex.zombietombs.entities;

enum ActionId
{
	MOVE_SWORDSMAN, ATTACK_SWORDSMAN, MOVE_HAMMER, ATTACK_HAMMER, STAGGER, DIE, NUM_ACTIONS
}
