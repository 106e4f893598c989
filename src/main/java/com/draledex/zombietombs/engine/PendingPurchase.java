package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.entities.Actor;

/**
 * Holds the item and amount last given to showPurchase, so that refresh can redisplay them.
 */
final class PendingPurchase {
	final GameOverOverlay overlay;
	public Actor item;
	public int amountPaid;

	public PendingPurchase(final GameOverOverlay owner) {
		overlay = owner;
		item = null;
		amountPaid = 0;
	}
}
