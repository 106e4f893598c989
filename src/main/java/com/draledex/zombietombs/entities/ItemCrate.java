/*
 * Runs a crate through a timed life: once activated it sits still, starts flashing halfway through
 * its cycle, flashes faster near the end and stops when the cycle ends. A call to blocksPath, such
 * as one from the tap cursor, switches it to OPENED. The next update then applies the effect for
 * its kind, awards gold and stops it. Static fields are shared by all crates: the last opening
 * time and a throttle that keeps crate sounds from overlapping.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Rng;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SoundManager;
import com.draledex.zombietombs.engine.ZombieSound;

/**
 * A crate of items placed in the level. Its effect fires when it is
 * opened; left alone, it starts flashing and then disappears.
 */

public final class ItemCrate extends Actor
{
	private static long	lastBlastTime	= 0;
	private static long	lastEffectTime	= 0;
	private static long	effectCooldown	= 0;
	/**
	 * Life of an unopened crate in the units of now; flashing starts at half of it.
	 */
	private static int	cycleLength		= 50000;
	private static int	defaultPulseDelay	= 600;

	// Member data:
	private CrateContent		kind;
	/**
	 * Ordinal of a GemColor, chosen in activate for mystery gems.
	 */
	private int			gemColor		= 0;
	private long		startTime		= 0;
	private long		lastPulseTime	= 0;
	private boolean		flashOn			= false;
	/**
	 * True once flashing has begun; draw then hides the crate during off-pulses.
	 */
	private boolean		armed			= false;
	private int			pulseInterval	= 0;

	public ItemCrate(CrateContent bombType)
	{
		this.kind = bombType;
		int textureRegion = 0;
		// The chosen sprite index is kept in attacks[0].damage and picks the texture coordinates;
		// activate swaps it for mystery gems.
		switch (this.kind) {
			case SMART_BOMB:
				textureRegion = 188;
				break;
			case NONE:
				textureRegion = 0;
				break;
			case CARPENTER:
				textureRegion = 192;
				break;
			case MYSTERYGEM:
				textureRegion = 189;
				break;
		}
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = textureRegion;
		attacks[0].interval = 1;
		attacks[0].cooldown = 300;
		baseU = textureU[textureRegion];
		baseV = textureV[textureRegion];
		this.state = ActorState.STANDING_STILL;
		this.typeCode = 6000;
		this.flags = 64;
		// Creating any crate clears the shared sound throttle, so an older sound cannot hold back
		// the next one.
		lastEffectTime = 0;
		effectCooldown = 0;
		final float crateSize = GameWorld.tileSize / 2.0F;
		hitMin.x = -((int) crateSize);
		hitMin.y = -((int) crateSize);
		hitMax.x = (int) crateSize;
		hitMax.y = (int) crateSize;
		this.reach = GameWorld.tileSize / 2;
	}

	/**
	 * Plays the sound unless the previous one is still within its duration.
	 */
	private static void playEffectThrottled(SoundManager musicPlayer, ZombieSound effect, long now)
	{
		// effectCooldown is the length of the last sample played, so a crate opened while that
		// sample still plays stays silent; a 2000-long sample played at 10000 blocks others until
		// 12000.
		if (now - lastEffectTime >= effectCooldown) {
			musicPlayer.playZombieSound(effect, Priority.HIGH);
			lastEffectTime = now;
			effectCooldown = musicPlayer.sampleDurations[effect.ordinal()];
		}
	}

	static long getLastBlastTime()
	{
		return lastBlastTime;
	}

	@Override
	public final void activate(GameWorld world)
	{
		final int gemNumber;

		// Clears the timer and flashing state so a crate activated again starts a new cycle.
		this.active = true;
		startTime = 0;
		flashOn = false;
		armed = false;
		lastPulseTime = 0;
		this.state = ActorState.STANDING_STILL;
		this.updateLight(world);
		if (this.kind == CrateContent.MYSTERYGEM) {
			// Picks one of four gems: 0 red, 1 special, 2 silver, any other value green; silver
			// and green share sprite 252.
			gemNumber = (int) (Rng.nextLong() % 4);
			if (gemNumber == 0) {
				gemColor = GemColor.RED.ordinal();
				attacks[0].damage = 191; // GEM sprite.
			} else if (gemNumber == 1) {
				gemColor = GemColor.SPECIAL.ordinal();
				attacks[0].damage = 189;
			} else {
				if (gemNumber == 2) {
					gemColor = GemColor.SILVER.ordinal();
					attacks[0].damage = 252;
				} else {
					gemColor = GemColor.GREEN.ordinal();
					attacks[0].damage = 252;
				}
			}
			baseU = textureU[attacks[0].damage];
			baseV = textureV[attacks[0].damage];
		}
	}

	/**
	 * While standing still, counts down, flashing ever faster in the
	 * second half, and stops when time runs out. Once opened, applies the
	 * crate's effect and stops.
	 */
	@Override
	public final void update(GameWorld world, long now)
	{
		switch (this.state) {
			case STANDING_STILL:
				// A startTime of 0 means not started yet; the first update records the start.
				if (startTime == 0) {
					startTime = now;
					pulseInterval = defaultPulseDelay;
				} else if (now - startTime >= cycleLength) {
					this.stop();
				} else if (now - startTime >= cycleLength - cycleLength / 2) {
					armed = true; // Flashing has begun.
					if (lastPulseTime == 0) {
						lastPulseTime = now;
					} else if (now - lastPulseTime > pulseInterval) {
						// Toggles only after a full interval has passed, so a smaller interval
						// flashes faster.
						flashOn = (flashOn == true ? false : true);
						lastPulseTime = now;
					}
					if (now - startTime >= cycleLength - cycleLength / 8) {
						pulseInterval = 150;
					} else if (now - startTime >= cycleLength - cycleLength / 4) {
						pulseInterval = 300;
					}
				}
				break;
			case OPENED:
				armed = false;
				// Recorded for getLastBlastTime before the effect for the kind is applied.
				lastBlastTime = now;
				final Necromancer player = (Necromancer) world.playerSprite;
				// A NONE crate matches no branch and is only stopped.
				if (this.kind == CrateContent.SMART_BOMB) {
					world.getLayers().spawnEffect(EffectType.SMOKE, position, 0.0F);
					world.startDying();
					player.addGold(300);
					playEffectThrottled(world.getMusic(), ZombieSound.NUKE, now);
				} else if (this.kind == CrateContent.CARPENTER) {
					world.getLayers().spawnEffect(EffectType.BIGFLASH, position, 0.0F);
					world.resetBarricades();
					player.addGold(200);
					playEffectThrottled(world.getMusic(), ZombieSound.CARPENTER, now);
				} else if (this.kind == CrateContent.MYSTERYGEM) {
					world.getLayers().spawnEffect(EffectType.BIGFLASH, position, 0.0F);
					playEffectThrottled(world.getMusic(), ZombieSound.MYSTERY, now);
					int gold = 0;
					if (gemColor == GemColor.SPECIAL.ordinal()) {
						world.applyEnemySpeed(Speed.SLOW);
						gold = 300;
					} else {
						// Rng.next() is never negative, so gold ranges from 40 to 539.
						gold = (int) Rng.next() % 500 + 40;
					}
					// This rounds down to a multiple of 10: 537 gives 530.
					player.addGold(gold - gold % 10);
				}
				this.stop();
				break;
		}
		// Turns the crate 5 degrees on every update, in both states.
		this.angle += 5.0F;
	}

	@Override
	public final void draw(Renderer renderer)
	{
		// Always drawn before flashing starts; after that, only during on-pulses.
		if (armed == false || flashOn == true) {
			super.draw(renderer);
		}
	}

	@Override
	protected final boolean blocksPath(GameWorld world, Actor other)
	{
		// Any caller opens the crate; the effect itself waits for the next update.
		this.setState(ActorState.OPENED);
		return true;
	}

}
