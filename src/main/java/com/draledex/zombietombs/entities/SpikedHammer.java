/*
 * Item preset for a single-use hammer: the constructor fills in its attack, sprite, hit box and
 * motion values, then multiplies the pixel-sized ones by GameWorld.scale.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

/**
 * The "Spiked Hammer" item. Not reusable.
 */
public final class SpikedHammer extends Item {

    /**
     * Creates a spiked hammer with its preset values, with the hit box,
     * reach and speed scaled to the world.
     */
    SpikedHammer() {
        typeCode = 3000;
        // 224 sets bits 5, 6 and 7, so collidesWith tests it and isHidden reports true.
        flags = 224;
        minRange = 10;
        range = 14;

        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 171;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;

        // Sheet index 171, the same id getSpriteId returns, selects column 11, row 10 of the 16x16
        // sheet.
        this.baseU = textureU[171];
        this.baseV = textureV[171];
        hitMin.x = -16;
        hitMin.y = -16;
        hitMax.x = 16;
        hitMax.y = 16;
        reach = 16;
        speed = 9;
        spinSpeed = 40;
        lifetime = 5;
        dyingTime = 20;
        moveSpeed = 3;
        cost = 4000;
        name = "Spiked Hammer";
        effectType = EffectType.IMPACT1;
        // Scaled after the presets are set, so the hit box, reach and speed all grow by the same
        // factor.
        hitMin.x *= GameWorld.scale;
        hitMin.y *= GameWorld.scale;
        hitMax.x *= GameWorld.scale;
        hitMax.y *= GameWorld.scale;
        reach *= GameWorld.scale;
        speed *= GameWorld.scale;
    }

    @Override
    public final int getSpriteId() {
        return 171;
    }

    @Override
    public final boolean isReusable() {
        return false;
    }
}
