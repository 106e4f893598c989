package com.draledex.zombietombs.entities;

/**
 * Records a collision contact with another actor, storing the
 * direction flags of the contact.
 */
public final class Contact {

    /**
     * Overwritten when the slot is reused, so entries at or past the owner's contactCount are
     * stale.
     */
    public Actor actor;
    public byte blockedSides;
    final Actor owner;

    /**
     * Creates a contact owned by the given actor.
     *
     * @param owner the actor that owns this contact
     */
    protected Contact(final Actor owner) {
        this.owner = owner;
    }
}
