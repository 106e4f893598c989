/*
 * Runs a blade that, while ATTACKING, moves by its velocity on each update and spins 10 degrees,
 * kept under 360. When clipMove reports a hit it spawns embers, then either reverses its velocity
 * or, when not resettable, stops. Touching an actor with typeCode 100 deals 10 damage if hitPoints
 * is not negative, spawns embers and stops the blade. activate makes it active and invisible with
 * no contacts; update does nothing while the blade is paused or inactive.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class SwingingBlade extends Actor
{
	private int hitFlags = 0;
	private Point hitBox = new Point();
	private boolean resettable = true;
	public byte hitSide = 0;

	public SwingingBlade()
	{
		typeCode = 1102;
		flags = 64;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 162;
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		baseU = textureU[156];
		baseV = textureV[156];

		hitMin.x = -10;
		hitMin.y = -10;
		hitMax.x = 10;
		hitMax.y = 10;
		reach = 16;
		speed = 11.0f;

		blocking = false;
		name = "";
		cost = 0;

		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
	}

	@Override
	public final void activate(final GameWorld world)
	{
		active = true;
		visible = false;
		contactCount = 0;
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		if (paused || !active) {
			return;
		}
		// The blade runs only while invisible; once visible is true, the next update stops it.
		if (visible) {
			stop();
			return;
		}
		updateLight(world);
		for (int i = 0; i < contactCount; ++i) {
			// A contact whose typeCode is exactly 100 is treated as a Necromancer, and the cast
			// depends on that.
			if (contacts[i].actor != null && contacts[i].actor.typeCode == 100 && state == ActorState.ATTACKING) {
				Necromancer necromancer = (Necromancer)contacts[i].actor;
				// Damage applies only when hitPoints is not negative, but the blade stops in
				// either case.
				if (necromancer.hitPoints >= 0) {
					necromancer.onDamage(10);
				}
				world.getLayers().spawnEffect(EffectType.EMBERS, position, 0.f);
				stop();
				return;
			}
		}
		if (state == ActorState.ATTACKING) {
			hitFlags = clipMove(world, hitBox);
			if (hitFlags != 0) {
				world.getLayers().spawnEffect(EffectType.EMBERS, position, 0.f);
				if (!resettable) {
					stop();
				} else {
					// bounce back
					velocity.x = -velocity.x;
					velocity.y = -velocity.y;
				}
				// hitSide records whether bit 0x2 of clipMove's result was set.
				if ((hitFlags & 2) != 0) {
					hitSide = 1;
				} else {
					hitSide = 0;
				}
			}
			position.x += velocity.x;
			position.y += velocity.y;
			angle += 10.f;
			angle %= 360.f;
		}
		// Contacts are cleared so each update sees only those gathered since the previous one; the
		// early returns above skip this reset.
		contactCount = 0;
	}

	public final void setResettable(boolean resettable) {
		this.resettable = resettable;
	}
}
