/*
 * Configures a reusable Item drawn with sprite 162, with range 12 to 24, a 1700 cost and sparking
 * enabled. Its one attack slot takes the sprite id as its damage value. The ±10 collision box,
 * reach and speed start unscaled and are multiplied by GameWorld.scale at the end of the
 * constructor.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.GameWorld;

// Elven Axe
public final class ElvenAxe extends Item
{
	@Override
	public final int getSpriteId()
	{
		return 162;
	}

	@Override
	public final boolean isReusable() {
		return true;
	}

	public ElvenAxe()
	{
		typeCode = 3000;
		flags = 224;
		minRange = 12;
		range = 24;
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
		speed = 6.0f;
		spinSpeed = 20.0f;
		moveSpeed = 1;
		sparking = true;

		blocking = false;
		ownerId = 2;
		name = "Elven Axe";
		cost = 1700;

		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
	}
}
