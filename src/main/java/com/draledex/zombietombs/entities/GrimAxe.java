/*
 * Configures a reusable Item drawn with sprite 168, with range 27 to 44, a 7000 cost and the
 * BLOOD_2 effect. Its one attack slot takes the sprite id as its damage value. The ±16 box, reach
 * and speed 5 are multiplied by GameWorld.scale at the end; at scale 2, speed becomes 10.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class GrimAxe extends Item
{
	@Override
	public final int getSpriteId()
	{
		return 168;
	}

	@Override
	public final boolean isReusable() {
		return true;
	}

	public GrimAxe()
	{
		typeCode = 3000;
		flags = 224;
		minRange = 27;
		range = 44;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = getSpriteId();
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		baseU = textureU[getSpriteId()];
		baseV = textureV[getSpriteId()];

		hitMin.x = -16;
		hitMin.y = -16;
		hitMax.x = 16;
		hitMax.y = 16;
		reach = 16;
		speed = 5.0f;
		spinSpeed = 20.0f;
		moveSpeed = 1;
		effectType = EffectType.BLOOD_2;

		blocking = false;
		ownerId = 2;
		name = "Grim Axe";
		cost = 7000;

		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
	}
}
