/*
 * Plays a frame animation for one EffectPool slot. configure sets the first frame, the frame
 * count, the per-frame delay, whether the effect fades out, and the frame that starts the fade.
 * update advances one frame each time the delay passes. At the end of the range it goes DEAD, or
 * DYING when canDie, where it waits for the fade to end before going DEAD. DEAD hands the slot
 * back to the pool. Tint comes from setColor or the running tween and is copied into color at
 * draw.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.EffectPool;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Tween;

public final class Monster extends Actor {
    private EffectPool target = null;
    private int targetSlot = 0;
    private float scale = tileSize;
    public int variant = 0;
    float tintRed = 1.0f;
    float tintGreen = 1.0f;
    float tintBlue = 1.0f;
    float tintAlpha = 1.0f;
    boolean canDie = false;
    int loopFrame = 0;
    private Tween tween = new Tween();
    public Monster() {
        typeCode = 5000;
        flags = 0;
        spriteWidth = 1;
        spriteHeight = 1;
        attacks = new AttackSlot[1];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 0;
        attacks[0].interval = 5;
        attacks[0].cooldown = 20;
        state= ActorState.STANDING_STILL;
    }
    /**
     * The given degrees go to angle while rotation is zeroed.
     */
    public final void setRotation(final float degrees) {
        rotation = 0.0f;
        angle = degrees;
    }
    @Override
    public final void setColor(final float red, final float green, 
            final float blue, final float opacity) {
        tintRed = red;
        tintGreen = green;
        tintBlue = blue;
        tintAlpha = opacity;
    }
    @Override
    public final void update(final GameWorld gameWorldT, final long nowTime) {
        if (tween.isRunning()) {
            tween.update(nowTime);
            tintRed = tween.red;
            tintGreen = tween.green;
            tintBlue = tween.blue;
            tintAlpha = tween.alpha;
        }
        // spawnTime is reset after every frame step, so elapsed is the time since the last step;
        // configure sets it to 0, so the first update measures from time 0.
        final long elapsed = nowTime - spawnTime;
        switch (state) {
            case STANDING_STILL :
                // Example: configure(pool, 3, 40, 4, 50, false, 0) shows frames 40 to 43 at 50 ms
                // each; after frame 43 textureId is 44 = 40 + 4 and the state turns DEAD.
                if (elapsed >= attacks[attackIndex].cooldown) {
                    baseU = textureU[textureId];
                    baseV = textureV[textureId];
                    textureId++;
                    // Reaching loopFrame starts the tween toward alpha 0, and that step skips the
                    // end-of-range check.
                    if (canDie && textureId == loopFrame) {
                        if (canDie) {
                            tween.startFade(1.0f, 1.0f, 
                                          1.0f, 100);
                            tween.setTarget(1.0f, 1.0f, 1.0f, 0.0f);
                        }
                    } else if (textureId == attacks[attackIndex].damage +
                            attacks[attackIndex].interval) {
                        if (canDie) {
                            setState(ActorState.DYING);
                        } else {
                            setState(ActorState.DEAD);
                        }
                    }
                    spawnTime = nowTime;
                }
                break;
            case DYING:
                // DYING lasts until the tween stops; if no fade was started, it ends on the next
                // update.
                if (!tween.isRunning()) {
                    setState(ActorState.DEAD);
                }
                break;
            // Runs on every update while DEAD, releasing the slot and rewinding textureId each
            // time.
            case DEAD:
                target.releaseSlot(targetSlot);
                textureId = 0;
                break;
            default:
                break;
        }
    }
    public final void configure(final EffectPool effect, 
                 final int indexT, 
                 final int idT, 
                 final int frames, 
                 final int cooldown,
                 final boolean canDieT,
                 final int frameT) {
        target = effect;
        targetSlot = indexT;
        attacks[0].damage = idT;
        attacks[0].interval = frames;
        textureId = idT;
        attacks[0].cooldown = cooldown;
        state = ActorState.STANDING_STILL;
        canDie = canDieT;
        loopFrame = frameT;
        spawnTime = 0L;
    }
    @Override
    public final void draw(final Renderer renderer) {
        color[0] = tintRed;
        color[1] = tintGreen;
        color[2] = tintBlue;
        color[3] = tintAlpha;
        super.draw(renderer);
    }
    /**
     * The float is kept in scale and truncated for the sprite size, so 1.5 gives 1.
     */
    public final void setScale(final float multiplier) {
        scale = multiplier;
        spriteWidth = (int) multiplier;
        spriteHeight = (int) multiplier;
    }
}
