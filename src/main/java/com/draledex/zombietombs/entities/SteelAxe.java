/*
 * Configures a reusable melee item with one attack slot and a range of 2 to 8. Its square hitbox,
 * reach and speed are written in unscaled units and then multiplied by GameWorld.scale.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class SteelAxe extends Item {
	public SteelAxe() {
		typeCode = 3000;
		flags = (1 << 5) | (1 << 6) | (1 << 7);
		minRange = 2;
		range = 8;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 163;
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		// Base UVs are read from the shared texture tables at index 163, the value getSpriteId
		// returns.
		baseU = textureU[getSpriteId()];
		baseV = textureV[getSpriteId()];
		
		hitMin.x = -10;
		hitMin.y = -10;
		hitMax.x = 10;
		hitMax.y = 10;
		reach = 16;
		speed = 11.0f;
		spinSpeed = 20.0f;
		moveSpeed = 1;
		sparking = true;
		name = "Steel Axe";
		cost = 700;
		
		// Only the hitbox, reach and speed are scaled; spinSpeed and moveSpeed keep their raw
		// values, and a field set after these lines would stay unscaled.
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
		return 163;
	}
}
