package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.entities.Monster;

/**
 * Represents a single slot in the EffectPool, wrapping a
 * Monster particle emitter with doubly-linked list pointers.
 * Also tracks whether the slot is currently in use and which
 * pool owns it.
 */
public final class EffectNode
{
    final EffectPool owner;
    Monster emitter;

    /** Intrusive list pointers for O(1) add/remove. */
    EffectNode prev;
    EffectNode next;

    /**
     * This is true exactly while the node is linked into its owner's list. spawnEffect sets it and
     * releaseSlot clears it.
     */
    boolean inUse;

    public EffectNode(EffectPool owner)
    {
        this.owner = owner;
        emitter = null;
        prev = null;
        next = null;
        inUse = false;
    }
}
