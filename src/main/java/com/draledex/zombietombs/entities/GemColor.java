/*
 * Gem colours; ItemCrate stores one by its ordinal, not as the enum.
 */
package com.draledex.zombietombs.entities;

public enum GemColor
	{
	SPECIAL, RED, BLUE, GREEN, SILVER;
	}
