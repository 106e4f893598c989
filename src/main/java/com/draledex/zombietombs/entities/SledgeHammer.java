/*
 * Configures the sledge hammer item, priced at 2500 and showing the single-frame texture 170. It
 * has a hit box of 16 units on each side, reach 16 and speed 9, all multiplied by GameWorld.scale
 * at the end, while spinSpeed stays unscaled. It uses the BIG_IMPACT effect, sets blocking to
 * false and ownerId to 2, and isReusable returns false.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class SledgeHammer extends Item
{
	/**
	 * The constructor is package-private, so only code in this package can create one.
	 */
	SledgeHammer()
    {
        typeCode = 3000;
        flags = 224;
        minRange = 25;
        range = 33;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 170;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;
        baseU = textureU[170];
        baseV = textureV[170];
        hitMin.x = -16;
        hitMin.y = -16;
        hitMax.x = 16;
        hitMax.y = 16;
        reach = 16;
        speed = 9F;
        spinSpeed = 40F;
        lifetime = 5;
        dyingTime = 20;
        moveSpeed = 3;
        blocking = false;
        ownerId = 2;
        cost = 2500;
        name = "Sledge Hammer";
        effectType = EffectType.BIG_IMPACT;
        hitMin.x *= GameWorld.scale;
        hitMin.y *= GameWorld.scale;
        hitMax.x *= GameWorld.scale;
        hitMax.y *= GameWorld.scale;
        reach *= GameWorld.scale;
        speed *= GameWorld.scale;
    }

    @Override
    public final int getSpriteId()
    {
        return 170;
    }

    @Override
    public final boolean isReusable()
    {
        return false;
    }
}
