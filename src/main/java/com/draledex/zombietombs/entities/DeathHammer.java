/*
 * A single-use weapon, since isReusable is false, that costs 10000 and has one attack slot using
 * sprite index 172. Its constructor is package-private, so only this package, such as
 * Item.createOfType, can build it.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class DeathHammer extends Item 
{
	DeathHammer() 
	{
        typeCode = 3000;
        flags = 224;
        // rollHitDamage gives 8 plus a roll modulo 92, before any critical bonus or doubling.
        minRange = 8;
        range = 100;

        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 172;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;

        baseU = textureU[172];
        baseV = textureV[172];
        hitMin.x = -16;
        hitMin.y = -16;
        hitMax.x = 16;
        hitMax.y = 16;
        reach = 16;
        speed = 8.0f;
        spinSpeed = 40.0f;
        // Tick counts for Item.update: ATTACKING ends after 9 ticks, or 109 when sparking, and
        // DYING after 40.
        lifetime = 9;
        dyingTime = 40;
        moveSpeed = 3;
        blocking = false;
        ownerId = 2;
        cost = 10000;
        name = "Death Hammer";
        effectType = EffectType.BIG_IMPACT;
        
        hitMin.x = (int)(hitMin.x * GameWorld.scale);
        hitMin.y = (int)(hitMin.y * GameWorld.scale);
        hitMax.x = (int)(hitMax.x * GameWorld.scale);
        hitMax.y = (int)(hitMax.y * GameWorld.scale);
        reach = (int)(reach * GameWorld.scale);
        speed *= GameWorld.scale;
    }

	
    @Override
    public final int getSpriteId() {
        return 172;
    }
    
    @Override
    public final boolean isReusable() {
        return false;

    }
}// End Class
