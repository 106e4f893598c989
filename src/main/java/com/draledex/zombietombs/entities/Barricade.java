/*
 * A wall segment that wears down through four stages, each an attack slot whose damage value is
 * also the texture index that update draws from. onDamage spends hit points, moves to the next
 * stage when they run out and starts a stagger. In a stagger, update pushes the segment out by its
 * velocity, spawns splinters, then pulls it back after more than 40 ms. repairStep, restore and
 * breakApart change the stage, and call resetStage first so a segment caught mid-stagger returns
 * to its spot.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;

public final class Barricade extends Actor
{
	private final int spriteOffset =  Actor.tileSize;
	private final int gapSize = 4;
	private final int length = 54;
	private final int thickness = 20;
	private final int segmentCount = 4;
	private int hitPoints = 20;
	private int stage = 0;             // stagger animation step
	/**
	 * Set to System.currentTimeMillis() when stage 1 begins and compared with update's now, so the
	 * 40 ms wait assumes both come from the same clock.
	 */
	private long stageStartTime = 0;   
	/**
	 * Direction for the splinter effect, taken from the push velocity: vertical segments get 90
	 * when velocity.x is positive and 270 otherwise; horizontal ones get 180 when velocity.y is
	 * positive and keep 0 otherwise.
	 */
	private float splinterAngle = 0;
	
    /**
     * Sets only the type code; attacks, hit box and position stay unset.
     */
    public Barricade() {
        typeCode = 2001;
    }
    
    public Barricade(Point position, boolean horizontal, Point velocity) {
        flags = 66;

        // One slot per wear stage; damage values 174 to 177 are read in update as texture indices,
        // so slot order is the order in which the sprite shows wear.
        attacks = new AttackSlot[segmentCount];
        attacks[0] = new AttackSlot(this);
        attacks[0].damage = 174;
        attacks[0].interval = 1;
        attacks[0].cooldown = 100;

        attacks[1] = new AttackSlot(this);
        attacks[1].damage = 175;
        attacks[1].interval = 1;
        attacks[1].cooldown = 100;

        attacks[2] = new AttackSlot(this);
        attacks[2].damage = 176;
        attacks[2].interval = 1;
        attacks[2].cooldown = 100;

        attacks[3] = new AttackSlot(this);
        attacks[3].damage = 177;
        attacks[3].interval = 1;
        attacks[3].cooldown = 100;

        // The hit box is a square reaching half a tile each way from position.
        reach = spriteOffset / 2;
        hitMin.x = -reach;
        hitMin.y = -reach;
        hitMax.x = reach;
        hitMax.y = reach;

        this.position.x = position.x;
        this.position.y = position.y;
        if (!horizontal) {
            rotation = 90;
            if (velocity.x > 0) {
                splinterAngle = 90;
            } else {
                splinterAngle = 270;
            }
        } else {
            if (velocity.y > 0) {
                splinterAngle = 180;
            }
            rotation = 0;
        }
        this.velocity.x = velocity.x;
        this.velocity.y = velocity.y;
        state = ActorState.STANDING_STILL;
        attackIndex = 0;
        typeCode = 2001;
    }

    @Override
    public final void onDamage(int damage) {
        // Extra damage does not carry over: with 20 hit points a 25 hit leaves -5, hit points go
        // back to 20 and attackIndex goes from 0 to 1. At stage 3 the segment is stopped instead.
        hitPoints -= damage;
        if (hitPoints <= 0) {
            hitPoints = 20;
            if (attackIndex != 3) {
                attackIndex++;
            } else {
                stop();
            }
        }
        // A hit during a stagger does not restart it.
        if (state == ActorState.STANDING_STILL) {
            setState(ActorState.STAGGERING);
        }

    }

    @Override
    public final void setState(ActorState newState) {
        state = newState;
        switch (newState) {

            case STANDING_STILL:
                break;
            default:
                break;

        }
    }

    @Override
    public final void activate(GameWorld world) {
        // The world argument is not read, which lets repairStep and restore pass null.
        hitPoints = 20;
        attackIndex = 0;
        active = true;
        resetStage();
        state = ActorState.STANDING_STILL;
    }

    @Override
    public final void update(GameWorld world, long now) {
        switch (state) {

            case STAGGERING:
                switch (stage) {
                    case 0:
                        position.x += velocity.x;
                        position.y += velocity.y;
                        world.getLayers().spawnEffect(EffectType.SPLINTERS, position, splinterAngle);
                        stage++;
                        stageStartTime = System.currentTimeMillis();
                        break;
                    case 1:
                        if ((now - stageStartTime) > 40) {
                            position.x -= velocity.x;
                            position.y -= velocity.y;
                            stage = 0;
                            setState(ActorState.STANDING_STILL);
                        }

                        break;
                }
                break;

            case STANDING_STILL:
                break;
            default:
                break;
        }
        // Runs in every state, so the sprite always matches the current wear stage.
        int index = attacks[attackIndex].damage;
        baseU = Actor.textureU[index];
        baseV = Actor.textureV[index];

    }

	/** Ends a stagger: a segment still shifted out moves back before stage returns to 0. */
	private void resetStage() {
		if (stage == 1) {
			position.x -= velocity.x;
			position.y -= velocity.y;
		}
		stage = 0;
	}

	public final boolean isDamaged() 
	{
		// A broken, inactive segment also counts as damaged, so it can be repaired.
		return  (!active || attackIndex != 0);
	}

	public final void repairStep() 
	{
		// An inactive segment comes back at stage 3, the most worn; an active one drops one stage
		// with full hit points, and at stage 0 nothing changes.
		if (!active) {
			activate(null);
			attackIndex = 3;
		} else {
			if (attackIndex != 0) {
				attackIndex--;
				resetStage();
				hitPoints = 20;
				
			}
		}
	}
	
	public final void restore() {
		// Returns the segment to stage 0 with full hit points whatever its stage.
		if (!active) {
			activate(null);
		}
		attackIndex = 0;
		resetStage();
		hitPoints = 20;
	}

	public final void breakApart() 
	{
		// Stage and hit points are cleared before stop(), so a later restore or repairStep starts
		// from known values.
		attackIndex = 0;
		resetStage();
		hitPoints = 0;
		stop();
	}

}
