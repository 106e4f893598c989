/*
 * Sets up a single-use Item (isReusable is false) drawn with sprite 164. It has range 30 to 35, a
 * 3000 cost and a big impact effect. Its one attack slot takes the sprite id as its damage value.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

// Gold Hammer
public final class GoldHammer extends Item
{
	@Override
	public final int getSpriteId()
	{
		return 164;
	}

	@Override
	public final boolean isReusable() {
		return false;
	}

	GoldHammer()
	{
		typeCode = 3000;
		flags = 224;
		minRange = 30;
		range = 35;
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
		speed = 9.0f;
		spinSpeed = 40.0f;
		lifetime = 5;
		dyingTime = 20;
		moveSpeed = 3;

		blocking = false;
		ownerId = 2;
		cost = 3000;
		name = "Gold Hammer";
		effectType = EffectType.BIG_IMPACT;
		// The ±16 box, reach 16 and speed 9 are unscaled until here; at scale 2 they become ±32,
		// 32 and 18.
		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
	}
}
