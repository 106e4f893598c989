/*
 * Builds a reusable item with fixed attack, hit box, speed, flash effect and cost values. Its one
 * attack slot's damage, 173, matches getSpriteId and also indexes textureU and textureV for baseU
 * and baseV.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class LavaAxe extends Item {
	@Override
	public final int getSpriteId() {
		return 173;
	}
    public LavaAxe() {
        typeCode = 3000;
        flags = 224;
        minRange = 70;
        range = 120;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 173;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;
        baseU = textureU[attacks[0].damage];
        baseV = textureV[attacks[0].damage];
        hitMin.x = -16;
        hitMin.y = -16;
        hitMax.x = 16;
        hitMax.y = 16;
        reach = 16;
        speed = 6.0f;
        spinSpeed = 20.0f;
        moveSpeed = 3;
        blocking = false;
        ownerId = 2;
        sparking = true;
        effectType = EffectType.BIGFLASH;
        name = "Lava Axe";
        cost = 5000;
        // Hit box, reach and speed are first set unscaled, then multiplied by GameWorld.scale with
        // truncation: at scale 1.5, -16 becomes -24.
        hitMin.x = (int) (hitMin.x * GameWorld.scale);
        hitMin.y = (int) (hitMin.y * GameWorld.scale);
        hitMax.x = (int) (hitMax.x * GameWorld.scale);
        hitMax.y = (int) (hitMax.y * GameWorld.scale);
        reach = (int) (reach * GameWorld.scale);
        speed *= GameWorld.scale;
    }
    @Override
    public final boolean isReusable() {
        return true;
    }
}
