/*
 * Rotating icon actor. While it is active, each update subtracts 5 degrees from angle and wraps
 * below zero back to 360, so a full turn takes 73 updates. stop zeroes the angle and deactivates
 * it. Its texture comes from table entry 250.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.GameWorld;

/**
 * Icon that can be rotated.
 */
public final class SpinningIcon extends Actor {
    public SpinningIcon() {
        typeCode = 3000;
        flags = 0;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 250;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;
        baseU = textureU[attacks[0].damage];
        baseV = textureV[attacks[0].damage];
        angle = 360.0f;
    }
    @Override
    public final void stop() {
        angle = 0.0f;
        active = false;
    }
    @Override
    public final void update(final GameWorld gameWorld, final long nowTime) {
        if (active) {
            angle -= 5.0f;
            if (angle < 0.0f) {
                angle = 360.0f;
            }
        }
    }
}
