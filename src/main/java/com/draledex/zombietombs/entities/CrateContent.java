/*
 * Kinds of crate content, each mapped to a sprite and an opening effect.
 */
package com.draledex.zombietombs.entities;

public enum CrateContent
	{
	NONE, SMART_BOMB, CARPENTER, MYSTERYGEM;
	}
