/*
 * Configures a reusable Item drawn with sprite 167, with range 5 to 10, a 1000 cost and the
 * BIGFLASH effect. Its one attack slot takes the sprite id as its damage value. Unlike the other
 * weapons here, it never assigns blocking or ownerId, so both keep their inherited values. The
 * box, reach and speed are scaled by GameWorld.scale at the end.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class Halberd extends Item
{
	@Override
	public final int getSpriteId()
	{
		return 167;
	}

	@Override
	public final boolean isReusable() {
		return true;
	}

	public Halberd()
	{
		typeCode = 3000;
		flags = 224;
		minRange = 5;
		range = 10;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = getSpriteId();
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		baseU = textureU[getSpriteId()];
		baseV = textureV[getSpriteId()];

		hitMin.x = -10;
		hitMin.y = -10;
		hitMax.x = 10;
		hitMax.y = 10;
		reach = 16;
		speed = 4.0f;
		spinSpeed = 20.0f;
		moveSpeed = 2;

		name = "Halberd";
		effectType = EffectType.BIGFLASH;
		cost = 1000;

		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
	}
}
