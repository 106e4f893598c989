package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.entities.EmitterConfig;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.Monster;

/**
 * Pre-allocated pool of 6 particle Monster emitters used for
 * in-game visual effects (impacts, smoke, blood, etc.).
 *
 * The pool uses an intrusive doubly-linked list of the in-use
 * emitters. Slots are configured once in the constructor and
 * then recycled via un-linking and re-linking.
 */
public final class EffectPool
{
    EffectNode slots[] = null;

    EffectNode head = null;
    EffectNode tail = null;

    public EffectPool(int tileSize)
    {
        // All six emitters share this single config instance, and tileSize becomes its particle
        // cap.
        EmitterConfig cfg = null;
        int i;

        // The slot count of 6 is also hard-coded in the constructor loop and in spawnEffect's
        // scan.
        slots = new EffectNode[6];
        cfg = new EmitterConfig();
        cfg.frameWidth = 16;
        cfg.frameHeight = 16;
        cfg.sheetWidth = 1024;
        cfg.sheetHeight = 1024;
        cfg.maxParticles = tileSize;
        cfg.framesPerRow = 8;
        cfg.frameTime = 100;

        for(i = 0; i < 6; i++)
        {
            slots[i] = new EffectNode(this);
            slots[i].emitter = new Monster();
            slots[i].emitter.setSprite(cfg);
            slots[i].emitter.init();
        }
    }

    /** Un-links the specified node from the doubly-linked list. */
    public final void releaseSlot(int slotIndex)
    {
        // Precondition: slotIndex is 0..5 and that slot is currently linked. The node's own prev
        // and next are left as they are and get overwritten when the slot is next linked.
        EffectNode node = null;
        node = slots[slotIndex];

        if(node.prev != null)
            node.prev.next = node.next;
        else
        {
            // The node was the head, so its successor becomes the head.
            head = node.next;
            if(head != null)
                head.prev = null;
        }
        if(node.next != null)
            node.next.prev = node.prev;
        else
            tail = node.prev;

        node.inUse = false;
    }

    /**
     * Finds an idle slot, configures it with the requested effect
     * type, and links it into the active list.
     *
     * @param effectType Which preset effect to play
     * @param destination Position to place the emitter at
     * @param angle Emitter rotation
     * @return true if a slot was available, false if all 6 are busy
     */
    public final boolean spawnEffect(EffectType effectType, Point destination, float angle)
    {
        int i = 0;
        boolean result = false;
        EffectNode node = null;

        // Find an emitter that is not currently active.
        i = 0;
        // This is a linear scan where the lowest free index wins. -1 signals that all six slots
        // are busy.
        while(true)
        {
            if(i >= 6)
            {
                i = -1;
                break;
            }
            if(!slots[i].inUse)
                break;
            i++;
        }

        if(i != -1)
        {
            // Set emitter to a state where it will begin emitting particles immediately.
            node = slots[i];
            node.emitter.position.x = destination.x;
            node.emitter.position.y = destination.y;
            node.emitter.setRotation(angle);
            // This default scale is overridden at 2x or 4x by the presets that need larger
            // emitters.
            node.emitter.setScale(Actor.tileSize);

            switch(effectType)
            {
                case BLOOD:
                    node.emitter.configure(this, i, 236, 13, 20, false, 0);
                    break;

                case BLOOD_1:
                    // Red tint
                    node.emitter.setColor(1.0f, 0.0f, 0.0f, 1.0f);
                    node.emitter.configure(this, i, 220, 11, 25, false, 0);
                    break;

                case BLOOD_2:
                    // Red tint
                    node.emitter.setScale(Actor.tileSize * 2);
                    node.emitter.setColor(1.0f, 0.0f, 0.0f, 1.0f);
                    node.emitter.configure(this, i, 220, 11, 25, false, 0);
                    break;

                case DUST:
                    break;

                case BIG_IMPACT:
                    node.emitter.setScale(Actor.tileSize * 4);
                    node.emitter.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    node.emitter.configure(this, i, 215, 5, 40, false, 0);
                    break;

                case FLASH:
                    // White, not tinted
                    node.emitter.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    node.emitter.configure(this, i, 231, 5, 20, false, 0);
                    break;

                case BIGFLASH:
                    node.emitter.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    node.emitter.setScale(Actor.tileSize * 4);
                    node.emitter.configure(this, i, 231, 5, 80, false, 0);
                    break;

                case IMPACT1:
                    node.emitter.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    node.emitter.configure(this, i, 215, 5, 20, false, 0);
                    break;

                case SPLINTERS:
                    node.emitter.setScale(Actor.tileSize * 2);
                    node.emitter.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    node.emitter.configure(this, i, 220, 11, 25, false, 0);
                    break;

                case SMOKE:
                    node.emitter.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    node.emitter.setScale(Actor.tileSize * 4);
                    // SMOKE is the only preset that passes true and a nonzero final argument.
                    node.emitter.configure(this, i, 194, 21, 100, true, 205);
                    break;

                case EMBERS:
                    // Yellow tint
                    node.emitter.setColor(1.0f, 1.0f, 0.0f, 1.0f);
                    node.emitter.configure(this, i, 220, 11, 25, false, 0);
                    break;

                default:
                    break;
            }
            node.emitter.activate(null);

            // Link this new node into the doubly-linked list.
            if(tail == null)
            {
                tail = node;
                node.next = null;
                node.prev = null;
                head = node;
            }
            else
            {
                tail.next = node;
                node.next = null;
                node.prev = tail;
                tail = node;
            }
            node.inUse = true;
            result = true;
        }
        return result;
    }
}
