/*
 * All fields are public and start at zero, so a caller sets only those it needs.
 */
package com.draledex.zombietombs.entities;

/**
 * Sprite-sheet descriptor passed to Actor.setSprite: the sheet is frameWidth cells across and
 * frameHeight cells down (16 by 16 for the 1024 by 1024 atlas, 4 across for a gate).
 */
public final class EmitterConfig {
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int sheetWidth = 0;
	public int sheetHeight = 0;
	public int framesPerRow = 0;
	public int frameTime = 0;
	public int maxParticles = 0;
}
