/*
 * Sets up a reusable melee item with a single attack slot, a range of 2 to 4 and a hitbox of 16
 * units each way. Reach and speed are given in raw units and then multiplied by GameWorld.scale.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class StoneAxe extends Item {
	public StoneAxe() {
		typeCode = 3000;
		flags = (1 << 5) | (1 << 6) | (1 << 7);
		minRange = 2;
		range = 4;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 160;
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		// Texture base coordinates come from the UV tables at index 160, matching getSpriteId.
		baseU = textureU[getSpriteId()];
		baseV = textureV[getSpriteId()];
		
		hitMin.x = -16;
		hitMin.y = -16;
		hitMax.x = 16;
		hitMax.y = 16;
		reach = 16;
		speed = 5.5f;
		spinSpeed = 20.0f;
		cost = 200;
		moveSpeed = 2;
		name = "Stone Axe";
		
		// Scaling has to follow the raw assignments above; spinSpeed and moveSpeed are left
		// unscaled.
		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
		
		effectType = EffectType.BLOOD_1;
	}
	
	@Override
	public final boolean isReusable() {
		return true;
	}
	
	@Override
	public final int getSpriteId() {
		return 160;
	}
}
