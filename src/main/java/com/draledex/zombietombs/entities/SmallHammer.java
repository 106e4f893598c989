/*
 * Configures the small hammer item, priced at 300. It has the same 16-unit hit box, reach, speed,
 * spin, lifetime and dying time as SledgeHammer, but uses texture 161, range 2 to 5 instead of 25
 * to 33, moveSpeed 5 and the IMPACT1 effect. Sizes and speed are multiplied by GameWorld.scale
 * last, and isReusable returns false.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class SmallHammer extends Item
{
	SmallHammer()
    {
        typeCode = 3000;
        flags = 224;
        minRange = 2;
        range = 5;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 161;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;
        baseU = textureU[161];
        baseV = textureV[161];
        hitMin.x = -16;
        hitMin.y = -16;
        hitMax.x = 16;
        hitMax.y = 16;
        effectType = EffectType.IMPACT1;
        reach = 16;
        speed = 9F;
        spinSpeed = 40F;
        lifetime = 5;
        dyingTime = 20;
        moveSpeed = 5;
        cost = 300;
        name = "Small Hammer";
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
        return 161;
    }

    @Override
    public final boolean isReusable()
    {
        return false;
    }
}
