/*
 * Keeps a gate closed against a Necromancer. When it is touched with enough gold, it charges the
 * price and marks a purchase, and the next update asks the world to open the doors sharing itemId
 * and plays the buy sound. In the OPENING state, each update slides the gate by its velocity until
 * 128 steps are done; it then clears flag bit 0x40, becomes OPENED and resets its colour.
 * snapToGrid sets the slide velocity, rotation and half-sprite hit box from frameCount; until it
 * runs, velocity stays at the zero set in the constructor.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.ZombieSound;

// Gate
// on collision, if player has enough gold, the gate is bought.
public final class Gate extends Actor
{
	int halfHeight = 0;
	boolean locked = false;
	boolean buyRequested = false;
	private int slideSpeed = 1;
	/**
	 * Counts slide steps from 0; the gate stops moving after 128.
	 */
	int openProgress = 0;
	public int itemId = -1; // ID of affectable located doors
	public int waypoint = 0;

	public Gate(int price)
	{
		typeCode = 50;
		flags = 64;
		velocity.x = velocity.y = 0;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 0;
		attacks[0].interval = 4;
		attacks[0].cooldown = 100;
		spriteWidth = GameWorld.tileSize * 4;
		spriteHeight = GameWorld.tileSize;
		baseV = textureV[0];
		baseU = textureU[0];
		state = ActorState.STANDING_STILL;
		name = "Open Gate";
		halfHeight = tileSize / 2;
		cost = price;
		// slideSpeed becomes GameWorld.scale in 16.16 fixed point; at scale 1.5 it is 98304, so
		// 128 steps move the gate 192 pixels.
		slideSpeed *= (int) (GameWorld.scale * 65536.f);
	}

	@Override
	public final void setState(ActorState state)
	{
		this.state = state;
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		if (state == ActorState.OPENING) {
			if (openProgress < 128) {
				position.x += velocity.x;
				position.y += velocity.y;
				++openProgress;
			} else {
				if (offsetY != 0) {
					world.openDoorFor(this);
				}
				flags &= ~0x40;
				state = ActorState.OPENED;
				onReady();
			}
		} else if (buyRequested) {
			world.openDoorsWithId(itemId);
			world.getMusic().playZombieSound(ZombieSound.BUY_SOMETHING, Priority.HIGH);
			buyRequested = false;
		}
	}

	@Override
	public final boolean blocksPath(final GameWorld world, final Actor actor)
	{
		// Every actor that reaches this is cast to Necromancer. Gold is taken at once, only while
		// the gate stands closed and unbought, and the gate blocks whether or not it was bought.
		final Necromancer necromancer = (Necromancer)actor;
		if (state == ActorState.STANDING_STILL && !buyRequested && necromancer.getGold() >= cost) {
			necromancer.spendGold(cost);
			buyRequested = true;
		}
		return true;
	}

	@Override
	public final void onReady()
	{
		setColor(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public final boolean isOpen()
	{
		// True while OPENING as well as OPENED.
		return state != ActorState.STANDING_STILL;
	}

	public final void snapToGrid()
	{
		// align to closest tile:
		int x = position.x >> 16;
		int y = position.y >> 16;
		// Centres the position on its tile; with tileSize 32, x = 70 drops to 64 and then becomes
		// 80.
		x -= x % GameWorld.tileSize;
		y -= y % GameWorld.tileSize;
		x += GameWorld.tileSize / 2;
		y += GameWorld.tileSize / 2;
		position.x = x << 16;
		position.y = y << 16;

		switch (frameCount) {
			case 0:
				rotation = 0.0f;
				hitMin.x = -(spriteWidth / 2);
				hitMin.y = -(spriteHeight / 2);
				hitMax.x = spriteWidth / 2;
				// Frame 0 keeps only the upper half of the sprite in the hit box and frame 1 only
				// the lower half; frames 2 and 3 keep the left and right halves.
				hitMax.y = 0;
				velocity.x = slideSpeed;
				velocity.y = 0;
				break;
			case 1:
				rotation = 180.0f;
				hitMin.x = -(spriteWidth / 2);
				hitMin.y = 0;
				hitMax.x = spriteWidth / 2;
				hitMax.y = spriteHeight / 2;
				velocity.x = slideSpeed;
				velocity.y = 0;
				break;
			// cases 2 and 3 are rotated, so width and height swap roles
			case 2:
				rotation = 270.0f;
				hitMin.x = -(spriteHeight / 2);
				hitMin.y = -(spriteWidth / 2);
				hitMax.x = 0;
				hitMax.y = spriteWidth / 2;
				velocity.x = 0;
				velocity.y = slideSpeed;
				break;
			case 3:
				rotation = 90.0f;
				hitMin.x = 0;
				hitMin.y = -(spriteWidth / 2);
				hitMax.x = spriteHeight / 2;
				hitMax.y = spriteWidth / 2;
				velocity.x = 0;
				velocity.y = slideSpeed;
				break;
			// Any other frameCount leaves rotation, hit box and velocity untouched, so the gate
			// keeps the zero velocity from the constructor.
			default:
				break;
		}
	}
}
