/*
 * Base for weapons that sit on the map for sale, are bought by a Necromancer on contact, and are
 * thrown in the ATTACKING state. update spins a thrown item, moves it on each axis adjustMove
 * leaves free, and either bounces it or stops it on a block, then counts down to DYING and stop.
 * rollHitDamage and isLethal both work from range and minRange. createOfType builds a subclass
 * from an id and stores that id.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Rng;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SoundManager;
import com.draledex.zombietombs.engine.ZombieSound;

public class Item extends Actor
{

	public static final Item createOfType(int typeId) 
	{
		Item item = null;
		// Ids 0 to 14 map to weapon classes; any other id returns null.
		switch (typeId) {
			case 0: item = new FlashBolt();    break;
			case 1: item = new StoneAxe();     break;
			case 2: item = new SmallHammer();  break;
			case 3: item = new ElvenAxe();     break;
			case 4: item = new SteelAxe();     break;
			case 5: item = new GoldHammer();   break;
			case 6: item = new BattleAxe();    break;
			case 7: item = new ThorHammer();   break;
			case 8: item = new Halberd();      break;
			case 9: item = new GrimAxe();      break;
			case 10: item = new DwarvenHammer();  break;
			case 11: item = new SledgeHammer();   break;
			case 12: item = new SpikedHammer();   break;
			case 13: item = new DeathHammer();    break;
			case 14: item = new LavaAxe();        break;
			default: break;
		}
		if (item != null) item.typeId = typeId;
		return item;
	}
	public Necromancer owner = null;
	public int range   = 0;
	public int minRange = 0;
	protected float spinSpeed   = 0;
	public int typeId  = -1;
	protected int timer = 0;
	protected int lifetime = 50;
	protected int dyingTime = 0;
	protected boolean sparking = false;
	protected EffectType effectType  = EffectType.FLASH;
	Point impactVector = new Point();
	protected Point offset = new Point();
	protected int moveSpeed = 0;
	private long lastClinkTime = 0;

	public Item() {}

	public final int rollHitDamage(boolean critical) 
	{
		// range must exceed minRange, or the modulo divides by zero and throws. For BattleAxe (1
		// to 26) the span is 25; a roll of 7 with owner.wasHit and critical gives 17, plus 1 is
		// 18, and a blocked owner doubles it to 36.
		int span = range - minRange;
		int dmg = (int) Rng.next() % span;
		int mult = 1;

		if (owner != null) {
			if (owner.wasHit && critical) {
				dmg += 10;
			}
			if (owner.isBlocked) {
				mult = 2;
			}
		}
		return (dmg + minRange) * mult;
	}

	public final boolean isLethal(int dmg) 
	{
		boolean isLethal = false;

		// With range 26, damage from 23 up is lethal; for range 100 it takes 97. Below 20 nothing
		// is lethal.
		if (dmg >= 20) {
			if (dmg >= range - 3) {
				isLethal = true;
			}
		}
		return isLethal;
	}

	public final void setOffset(int x, int y) 
	{
		offset.x = x;
		offset.y = y;
	}

	@Override
	public final void setState(ActorState newState) 
	{
		// Setting the same state does nothing. ATTACKING and STANDING_STILL read owner.position,
		// so owner must be set first.
		if (newState != state) {
			switch (newState) {
				case ATTACKING:
					angle = 0;
					position.x = owner.position.x;
					position.y = owner.position.y;
					visible = false;
					// falls through to reset the timer
				case DYING:
					timer = 0;
					break;
				case STANDING_STILL:
					velocity.y = 0;
					velocity.x = 0;
					position.x = owner.position.x;
					position.y = owner.position.y;
					break;

				case FOR_SALE:
					position.x = offset.x;
					position.y = offset.y;
					break;
				default:
					break;
			}
			state = newState;
		}
	}

	@Override
	public final void applyTo(Necromancer necromancer) {

		// A weapon already in the first minion slot is put back on sale before this one replaces
		// it and is paid for; an empty slot is simply filled.
		if (necromancer.minions != null && necromancer.minions[0] != null) {
			Item existing = necromancer.minions[0];
			existing.activate(null);
			existing.setState(ActorState.FOR_SALE);
		}
		// Also copies the weapon's state into the owner and charges its cost before the owner is
		// halted.
		owner = necromancer;
		owner.minions[0] = this;
		owner.copyMinionState(this);
		owner.spendGold(cost);
		owner.velocity.clear();
		owner.setState(ActorState.STANDING_STILL);
		stop();
	}

	@Override
	public void activate(GameWorld world) 
	{
		// Has no effect on an already active item; ownership decides between STANDING_STILL and
		// FOR_SALE.
		if (!active) {
			active = true;
			if (owner != null) {
				state = ActorState.STANDING_STILL;
			} else {
				state = ActorState.FOR_SALE;
			}
		}
	}

	@Override
	public final void update(GameWorld world, long now) 
	{
		// Extra ticks a sparking item flies: with lifetime 50 it enters DYING at timer 150 instead
		// of 50.
		int nMaxTimer = 0;
		if (!paused && active) {

			switch (state) {
				case ATTACKING:
					// A thrown item that has become visible is stopped, but the rest of this pass
					// still runs.
					if (visible) {
						stop();
					}
					// adjustMove fills impactVector; a zero component means that axis is blocked.
					adjustMove(world, impactVector);
					
					/* If we have bumped wall then play sound.
					 */
					if (impactVector.x == 0 || impactVector.y == 0) 
					{
	                    SoundManager sounds = world.getMusic();
	                    // do not repeat sound too frequently
	                    if (now - lastClinkTime 
	                    		> sounds.sampleDurations[ZombieSound.METAL_CLINK.ordinal()]) 
	                    {
	                        sounds.playZombieSound(ZombieSound.METAL_CLINK, Priority.MEDIUM);
	                        lastClinkTime = now;
	                    }
					}
					
					// A free axis advances; on a blocked axis a sparking item flashes, reverses
					// that velocity component and steps back.
					if (impactVector.x != 0) {
						position.x += velocity.x;
					} else if (sparking) {
						
						world.getLayers().spawnEffect(EffectType.FLASH, position, 0);
						velocity.x = -velocity.x;
						position.x += velocity.x;
					}
					if (impactVector.y != 0) {
						position.y += velocity.y;
					} else if (sparking) {
						
						world.getLayers().spawnEffect(EffectType.FLASH, position, 0);
						velocity.y = -velocity.y;
						position.y += velocity.y;
					}
					// A non-sparking item stops at its first block with a flash and returns before
					// the timer advances.
					if (impactVector.x == 0 || impactVector.y == 0) {

						if (!sparking) {
							stop();
							
							world.getLayers().spawnEffect(EffectType.FLASH, position, 0);
							return;
						}
					}
					
					if (sparking) {
						nMaxTimer = 100;
					}
					if (timer >= nMaxTimer + lifetime) {
						setState(ActorState.DYING);

						return;
					}
					timer++;
					angle += spinSpeed;
					angle %= 360;
					break;

				case DYING:
					if (timer >= dyingTime) {
						stop();
						return;
					}
					timer++;
					angle += spinSpeed;
					angle %= 360;
					break;

				case FOR_SALE:
					angle += 5;
					angle %= 360;
					break;
				default:
					break;
			}
			// Runs on every active, unpaused tick whatever the state.
			updateLight(world);
		}
	}

	/**
	 * Writes to both arguments. With impact (0, 0), velocity (3, -2) and moveSpeed 3, impact
	 * becomes (3, -2) and velocity becomes (-3, 3): each axis moves moveSpeed against the impact's
	 * sign, or 0 when that component is 0.
	 */
	public final void bounceVelocity(Point velocity, Point impact) 
	{
		int nX = 0;
		int nY = 0;
		int dx = moveSpeed;

		if (Point.isZero(impact)) {
			impact.x = velocity.x;
			impact.y = velocity.y;
		}
		velocity.clear();
		if (impact.x > 0) {
			nX = -dx;
		} else {
			if (impact.x == 0) {
				nX = 0;
			} else {
				nX = dx;
			}
		}
		int dy = moveSpeed;
		if (impact.y > 0) {
			nY = -dy;
		} else {
			if (impact.y == 0) {
				nY = 0;
			} else {
				nY = dy;
			}
		}
		velocity.x = nX;
		velocity.y = nY;
	}

	@Override
	public final boolean blocksPath(GameWorld world, Actor actor) 
	{
		boolean bBuy = false;
		if (state == ActorState.FOR_SALE) {
			// An actor with typeCode exactly 100 is cast to Necromancer. The sale happens only if
			// addMinion accepts the item.
			if (actor.typeCode == 100) {
            Necromancer necromancer = (Necromancer)actor;
            if (necromancer.addMinion(this)) {
                owner = necromancer;
                stop();
                world.getMusic().playZombieSound(ZombieSound.BUY_WEAPON, Priority.HIGH);
                onPlaced(world);
                bBuy = true;
            }
        }
		}
		return bBuy;
	}

	public final void assignOwner(Necromancer necromancer) 
	{
		owner = necromancer;
	}

	/**
	 * Subclasses override this; BattleAxe keeps true and DeathHammer returns false.
	 */
	public boolean isReusable() 
	{
		return true;
	}

	/**
	 * Hook run after a purchase in blocksPath; does nothing here.
	 */
	public void onPlaced(GameWorld world) 
	{
	}

	public int getSpriteId() 
	{
		return 0;
	}

	public final EffectType getEffectType() {
		return effectType;
	}
}// End Class
