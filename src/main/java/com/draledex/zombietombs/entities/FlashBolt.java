/*
 * Sets up the flash bolt item: one animation slot starting at texture 159, a hit box of 9 units on
 * each side of its center, reach 9 and speed 5. Those sizes and the speed are then multiplied by
 * GameWorld.scale, while spinSpeed stays unscaled. Unlike both hammers, isReusable returns true,
 * and it sets no cost, name or lifetime.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class FlashBolt extends Item
{
    public FlashBolt()
    {
        typeCode = 3000;
        flags = 224;
        minRange = 1;
        range = 3;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 159;
        attacks[0].interval = 159;
        attacks[0].cooldown = 100;
        baseU = textureU[159];
        baseV = textureV[159];
        hitMin.x = -9;
        hitMin.y = -9;
        hitMax.x = 9;
        hitMax.y = 9;
        reach = 9;
        speed = 5F;
        spinSpeed = 20F;
        moveSpeed = 1;
        effectType = EffectType.FLASH;
        this.hitMin.x *= GameWorld.scale;
        this.hitMin.y *= GameWorld.scale;
        this.hitMax.x *= GameWorld.scale;
        this.hitMax.y *= GameWorld.scale;
        this.reach *= GameWorld.scale;
        this.speed *= GameWorld.scale;
    }

    @Override
    public final int getSpriteId()
    {
        return 159;
    }

    @Override
    public final boolean isReusable()
    {
        return true;
    }
}
