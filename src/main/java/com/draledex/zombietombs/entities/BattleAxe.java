/*
 * A reusable shop weapon with one attack slot whose sprite index, 165, also picks its texture. Its
 * 1 to 26 range gives rollHitDamage a span of 25. Hit box, reach and speed are given at base size
 * and then scaled by GameWorld.scale.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class BattleAxe extends Item 
{
    public BattleAxe() {

        typeCode = 3000;
        flags = 224;
        minRange = 1;
        range = 26;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 165;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;

        baseU = textureU[165];
        baseV = textureV[165];
        hitMin.x = -10;
        hitMin.y = -10;
        hitMax.x = 10;
        hitMax.y = 10;
        reach = 16;
        speed    = 4.0f;
        spinSpeed = 20.0f;
        moveSpeed = 3;
        name = "Battle Axe";
        effectType = EffectType.BLOOD_2;
        cost = 1200;
        
        // Scaling comes after the base values, so size changes belong above; int casts truncate
        // toward zero.
        hitMin.x = (int)(hitMin.x * GameWorld.scale);
        hitMin.y = (int)(hitMin.y * GameWorld.scale);
        hitMax.x = (int)(hitMax.x * GameWorld.scale);
        hitMax.y = (int)(hitMax.y * GameWorld.scale);
        reach = (int)(reach * GameWorld.scale);
        speed *= GameWorld.scale;
    }

    @Override
    public final int getSpriteId() {
        return 165;
    }

    @Override
    public final boolean isReusable() {
        return true;
    }

} // End Class
