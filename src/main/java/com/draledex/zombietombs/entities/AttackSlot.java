package com.draledex.zombietombs.entities;

/**
 * A single attack slot on an actor.
 */
public final class AttackSlot {

    /**
     * Fixed at construction. New slots default to interval 1, with zero damage and cooldown.
     */
    final Actor owner;
    int damage;
    int interval;
    int cooldown;

    /**
     * Creates an attack slot owned by the given actor with default values.
     *
     * @param owner the actor that owns this attack slot
     */
    AttackSlot(final Actor owner) {
        this.owner = owner;
        this.damage = 0;
        this.interval = 1;
        this.cooldown = 0;
    }
}
