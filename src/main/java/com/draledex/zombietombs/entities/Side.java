/*
 * Four sides, with ordinals 0 to 3 in declared order.
 */
package com.draledex.zombietombs.entities;

public enum Side
{
	HAMMERMAN, SWORDSMAN, MAGE, ARCHMAGE
}
