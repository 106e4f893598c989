package com.draledex.zombietombs.engine;

/**
 * Enumeration of all available particle effect types.
 * Each value corresponds to a specific visual effect
 * that can be spawned by the EffectPool system.
 */
public enum EffectType
{
	BLOOD,
	BLOOD_1,
	BLOOD_2,
	/**
	 * DUST configures nothing in spawnEffect but still occupies a slot.
	 */
	DUST,
	BIG_IMPACT,
	FLASH,
	BIGFLASH,
	IMPACT1,
	SPLINTERS,
	SMOKE,
	EMBERS
}
