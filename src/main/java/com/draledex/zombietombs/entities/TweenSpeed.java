/*
 * Speed choices that TweenSprite turns into smoothing values for colour tweens.
 */
package com.draledex.zombietombs.entities;

public enum TweenSpeed {
	FAST,
	SLOW,
	DEFAULT
}
