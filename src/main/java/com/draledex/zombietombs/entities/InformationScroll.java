/*
 * Shows a free scroll in the FOR_SALE state that pulses in size every few seconds. When reached,
 * it opens the world's dialog box on page frameCount and does not block the path. The pulse is a
 * state machine in update driven by revealing, animState and step, and it reuses velocity.x as the
 * size change per update.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.GameWorld;

public final class InformationScroll extends Actor
{
	private DialogBox scrollSprite = null;
	private long lastTime = 0;
	private boolean revealing = false;
	private int step = 0;
	int animState = 0;

	public InformationScroll(int dialogId, final int x, final int y)
	{
		frameCount = dialogId;
		flags = 192;
		typeCode = 6004;
		position.x = x << 16;
		position.y = y << 16;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 190;
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		baseU = textureU[190];
		baseV = textureV[190];

		scrollSprite = new DialogBox();
		scrollSprite.setSprite(null);
		scrollSprite.init();
		hitMin.x = -(GameWorld.tileSize / 2);
		hitMin.y = -(GameWorld.tileSize / 2);
		hitMax.x = GameWorld.tileSize / 2;
		hitMax.y = GameWorld.tileSize / 2;
		cost = 0;
		state = ActorState.FOR_SALE;
		name = "Information Scroll";
		label = "Tap To Examine";
		speed = 2.0f;
		// update compares this value with its now argument, so now is expected to come from the
		// same millisecond clock as System.currentTimeMillis.
		lastTime = System.currentTimeMillis();
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		// pulse the sprite size every 3 seconds
		if (now - lastTime > 3000) {
			if (!revealing) {
				revealing = true;
				// lastTime is reset here and again when the pulse ends, so the next pulse waits
				// more than 3000 ms after the last one finished.
				lastTime = now;
			}
		}
		if (revealing) {
			// With speed 2, the size grows by 2 per update for 4 updates (+8), shrinks for 8 (-8),
			// grows for 8 (+8) and shrinks for 4, ending where it began.
			switch (animState) {
				case 0:
					velocity.x = (int)speed;
					animState = 1;
					step = 0;
					break;
				case 1:
					if (step++ < 4) {
						spriteWidth += velocity.x;
						spriteHeight += velocity.x;
					} else {
						step = 0;
						animState = 2;
						velocity.x = -(int)speed;
					}
					break;
				case 2:
					if (step++ < 8) {
						spriteWidth += velocity.x;
						spriteHeight += velocity.x;
					} else {
						step = 0;
						animState = 3;
						velocity.x = (int)speed;
					}
					break;
				case 3:
					if (step++ < 8) {
						spriteWidth += velocity.x;
						spriteHeight += velocity.x;
					} else {
						step = 0;
						animState = 4;
						velocity.x = -(int)speed;
					}
					break;
				case 4:
					if (step++ < 4) {
						spriteWidth += velocity.x;
						spriteHeight += velocity.x;
					} else {
						animState = 5;
					}
					break;
				case 5:
					animState = 0;
					revealing = false;
					lastTime = now;
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected final boolean blocksPath(GameWorld world, Actor actor)
	{
		world.getDialogBox().setPage(frameCount);
		world.getDialogBox().activate(world);
		return false;
	}
}
