/*
 * Public enumeration of two entity kinds, MAGE and WARRIOR.
 */
package com.draledex.zombietombs.entities;

public enum EntityKind
{
	MAGE, WARRIOR
}
