/*
 * Drives a mage enemy that launches a SwingingBlade at the player. Each update reads the contact
 * list, which it clears at the end of the tick: thrown or falling items deal damage and pay gold
 * to their owner. It then picks a state, steers around blocks with move goals or the pathfinder,
 * and advances a frame animation whose slot setState chooses through attackIndex. Finishing an
 * animation loop sets hasTarget, which gates the exits from ATTACKING, STAGGERING and DYING.
 * Reaching attackFrame sets attackReady, which lets the next eligible tick launch the blade.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.PathState;
import com.draledex.zombietombs.engine.Pathfinder;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SkeletonSound;
import java.util.Objects;

public final class MageEnemy extends WarriorActor {
	/**
	 * This is compared with distance, the Manhattan pixel distance to the player, so the range is
	 * four tiles summed over both axes.
	 */
	private static final int ATTACK_RANGE = GameWorld.tileSize * 4;
	private SwingingBlade projectile;
    private long lastAttackTime;
    private int distance;
    
	public MageEnemy(Pathfinder level, SwingingBlade projectile) {
		distance = 0;
		lastAttackTime = 0L;
		this.projectile = null;
		
		this.level = level;
		this.projectile = projectile;
		kind = EntityKind.MAGE;
		state = ActorState.DEAD;
		rotation = 0.0F;
		// 1101 is the type that update treats as a warrior to step around.
		typeCode = 1101;
		flags = 76;
		spriteWidth = GameWorld.tileSize;
		spriteHeight = GameWorld.tileSize;
		reach = GameWorld.tileSize / 2;
		// One slot per ActionType. As update reads them, damage is the first texture id of the
		// loop, interval is the frame count, and cooldown is the milliseconds per frame.
		attacks = new AttackSlot[ActionType.NUM_ACTIONS.ordinal()];
		attacks[ActionType.MOVE.ordinal()] = new AttackSlot(this);
		attacks[ActionType.MOVE.ordinal()].damage = 71;
		attacks[ActionType.MOVE.ordinal()].interval = 13;
		attacks[ActionType.MOVE.ordinal()].cooldown = 60;
		attacks[ActionType.ATTACK.ordinal()] = new AttackSlot(this);
		attacks[ActionType.ATTACK.ordinal()].damage = 54;
		attacks[ActionType.ATTACK.ordinal()].interval = 17;
		attacks[ActionType.ATTACK.ordinal()].cooldown = 80;
		// attacks[1] is the ATTACK slot, so this is 54 + 17 / 4 = 58. No other slot's frames
		// (71-83, 236-248, 141-155) include 58, so only the attack loop sets attackReady.
		attackFrame = attacks[ActionType.ATTACK.ordinal()].damage + attacks[1].interval / 4;
		attacks[ActionType.DIE.ordinal()] = new AttackSlot(this);
		attacks[ActionType.DIE.ordinal()].damage = 236;
		attacks[ActionType.DIE.ordinal()].interval = 13;
		attacks[ActionType.DIE.ordinal()].cooldown = 110;
		attacks[ActionType.STAGGER.ordinal()] = new AttackSlot(this);
		attacks[ActionType.STAGGER.ordinal()].damage = 141;
		attacks[ActionType.STAGGER.ordinal()].interval = 15;
		attacks[ActionType.STAGGER.ordinal()].cooldown = 70;
		textureId = attacks[ActionType.MOVE.ordinal()].damage;
		// The hit box is reach less 4 on each side; with a tileSize of 32, reach is 16 and the box
		// spans -12 to 12.
		hitMin.x = -(reach - 4);
		hitMin.y = -(reach - 4);
		hitMax.x = reach - 4;
		hitMax.y = reach - 4;
		speed = 32768.0F;
		lastUpdateTime = System.currentTimeMillis();
		// hitPoints serves as hit points here: item hits subtract damage and zero or below kills
		// the mage.
		hitPoints = 10;
		lastSoundTime = 0L;
		soundCooldown = 0L;
		lastBarrelHitTime = 0L;
		stepSize = GameWorld.tileSize * 3;
		// requireNonNull makes construction throw NullPointerException when level is null.
		pathfinder = new PathState(Objects.requireNonNull(this.level));
		// This replaces the tile-sized sprite set above; tileSize / 3 is integer division, so a
		// tileSize of 32 gives 10 + 32 = 42.
		spriteWidth = spriteHeight = (int) (float) Math.ceil(GameWorld.tileSize/3) + GameWorld.tileSize;
	}
    
    @Override
    public final void setClassAndCommand(Side side, CrateContent crateContent)
    {
        // A MAGE side makes the blade non-resettable and any other side makes it resettable;
        // crateContent is kept for the pickup that update drops after death.
        if(side == Side.MAGE)
        {
            projectile.setResettable(false);
        } else
        {
            projectile.setResettable(true);
        }
        pendingCommand = crateContent;
    }
    
    @Override
    public final void setState(ActorState newState)
    {
        // The early return stops a repeat of the same state from repeating its side effects, such
        // as notifying the death listener twice.
        if(state == newState)
        {
            return;
        }
        switch(newState)
        {
        case MOVING:
            // Bit 0x40 is set for moving and attacking and cleared for dying, since 0xffffffbf is
            // its complement.
            flags |= 0x40;
            attackIndex = ActionType.MOVE.ordinal();
            break;

        case ATTACKING:
            flags |= 0x40;
            // The velocity at the start of an attack is kept in savedSpeed, which item hits later
            // pass to bounceVelocity.
            savedSpeed.x = velocity.x;
            savedSpeed.y = velocity.y;
            attackIndex = ActionType.ATTACK.ordinal();
            break;

        case STANDING_STILL:
            Point vel = velocity;
            vel.x = velocity.y = 0;
            break;

        case DYING:
            attackIndex = ActionType.DIE.ordinal();
            flags &= 0xffffffbf;
            Point dyingVel = velocity;
            dyingVel.x = velocity.y = 0;
            break;

        case DEAD:
            if(deathListener != null)
            {
                deathListener.increment();
            }
            // With a command pending, the mage is left running here so that update can drop the
            // pickup; update stops it on every DEAD tick.
            if(pendingCommand == CrateContent.NONE)
            {
                stop();
            }
            break;

        default:
            break;
        }
        state = newState;
        // STANDING_STILL, DEAD and other states keep the previous attackIndex, so the texture
        // restarts at that slot's first frame. Zeroing spawnTime lets the next update advance a
        // frame at once, and clearing hasTarget makes checks wait for a full loop.
        textureId = attacks[attackIndex].damage;
        spawnTime = 0L;
        hasTarget = false;
    }
    

    @Override
    public final void update(GameWorld world, long now)
    {
        if(paused)
        {
            return;
        }
        updateLight(world);
        Point pos = position;
        Point playerPos = world.playerSprite.position;
        // Both coordinates are 16.16 fixed point, so summing before the shift gives whole pixels;
        // for example, gaps of 40 and 30 pixels give 70.
        int manhattan = (Math.abs(pos.x - playerPos.x) + Math.abs(pos.y - playerPos.y)) >> 16;
        distance = manhattan;
        if(state == ActorState.DEAD)
        {
            if(pendingCommand != CrateContent.NONE && knockedBack)
            {
                // The pickup is placed only when more than 3000 ms have passed since ItemCrate's
                // last blast, and only while knockedBack is set.
                long elapsed = now - ItemCrate.getLastBlastTime();
                if(elapsed > 3000L)
                {
                	world.placePickup(pendingCommand, pos.x, pos.y);
                }
            }
            // Unmarks the tile of the path goal before stopping, so the mark does not stay behind
            // after the mage.
            if(hasMoveGoal && pathGoal != null)
            {
            	world.setTileMarked(pathGoal.column, pathGoal.row, false);
                hasMoveGoal = false;
            }
            stop();
            return;
        }
        boolean canMoveX = true;
        boolean canMoveY = true;
        for(int n = 0; n < contactCount; n++)
        {
            if(contacts[n].actor == null)
            {
                continue;
            }
            Actor actor = contacts[n].actor;
            if(!actor.active)
            {
                continue;
            }
            // Side bits are 1 down, 4 up, 8 left and 0x10 right; below, each one blocks only the
            // axis on which the mage is moving toward that side.
            byte sides = contacts[n].blockedSides;
            // typeCode values act as kind tags here: 2000 is cast to BarricadeWall, 2001 and 6000 or
            // more are skipped. None of these contacts block movement.
            if(actor.typeCode == 2000 && !knockedBack)
            {
                BarricadeWall barricade = (BarricadeWall)actor;
                boolean allDown = true;
                // If any of the three pieces is still active, the whole barricade is broken with a
                // big flash; a fully broken one is simply passed over.
                for(int piece = 0; piece < 3; piece++)
                {
                    if(barricade.barricades[piece].active)
                    {
                        allDown = false;
                        break;
                    }
                }

                if(!allDown)
                {
                    barricade.breakAll();
                    Point barricadePos = barricade.position;
                    world.getLayers().spawnEffect(EffectType.BIGFLASH, barricadePos, 0.0F);
                }
                continue;
            } else
            if(actor.typeCode == 2001 && knockedBack)
            {
                continue;
            }
            if(actor.typeCode >= 6000)
            {
                continue;
            }
            if((actor.flags & 2) != 0)
            {
                ActorState ignoredState = ActorState.ATTACKING;
                continue;
            }
            // Flag 32 is set by each item class shown, since they all use flags 224. Every item
            // contact ends in continue, so items never block movement by their sides.
            if((actor.flags & 32) != 0 && state != ActorState.DYING)
            {
                Item item = (Item)actor;
                // only thrown or falling weapons hurt the mage
                if(item.state == ActorState.ATTACKING || item.state == ActorState.DYING)
                {
                    item.stop();
                    canMoveX = false;
                    int playerX = world.playerSprite.position.x >> 16;
                    int playerY = world.playerSprite.position.y >> 16;
                    int selfX = position.x >> 16;
                    int selfY = position.y >> 16;
                    int dx = Math.abs(playerX - selfX);
                    int dy = Math.abs(playerY - selfY);
                    boolean turned = false;
                    boolean closeRange = false;
                    int playerDistance = dx + dy;
                    // The player-to-mage distance is in whole pixels. Under two tiles counts as
                    // close range, which turns the player opposite the mage's facing instead of
                    // spawning the item's hit effect.
                    if(playerDistance < Actor.tileSize * 2)
                    {
                        int facing = opposite(animFrame);
                        world.playerSprite.turnTo(facing, true);
                        turned = true;
                        closeRange = true;
                    } else
                    {
                        Point itemPos = item.position;
                        world.getLayers().spawnEffect(item.getEffectType(), itemPos, 0.0F);
                    }
                    item.bounceVelocity(savedSpeed, velocity);
                    // hitPoints starts at 10, so the mage survives until the damage dealt adds up
                    // to 10 or more.
                    int damage = item.rollHitDamage(closeRange);
                    hitPoints -= damage;
                    if(item.isLethal(damage))
                    {
                    	world.getCameraMode().reset();
                    }
                    int remaining = hitPoints;
                    // A kill zeroes velocity, enters DYING and pays 100 gold. The break leaves the
                    // contact loop, so no later contact is handled this tick.
                    if(remaining <= 0)
                    {
                        Point vel = velocity;
                        velocity.y = 0;
                        vel.x = 0;
                        setState(ActorState.DYING);
                        item.owner.addGold(100);
                        item.owner.deathVariant++;
                        world.getMusic().playSkeletonSound(SkeletonSound.SKELETON_DEATH, Priority.MEDIUM);
                        canMoveY = false;
                        break;
                    }
                    // A hit that does not kill pays 10 gold and plays a throttled sound, which is
                    // the mulch sound at close range.
                    item.owner.addGold(10);
                    if(!turned)
                    {
                        playSoundThrottled(world.getMusic(), randomImpactSound(), now);
                        canMoveY = false;
                    } else
                    {
                        playSoundThrottled(world.getMusic(), SkeletonSound.MULCH_1, now);
                        canMoveY = false;
                    }
                }
                continue;
            }
            boolean blockedLeft = (sides & 8) != 0;
            boolean blockedRight = (sides & 0x10) != 0;
            if(blockedLeft && velocity.x < 0)
            {
                canMoveX = false;
            } else
            if(blockedRight && velocity.x > 0)
            {
                canMoveX = false;
            }
            boolean blockedUp = (sides & 4) != 0;
            boolean blockedDown = (sides & 1) != 0;
            if(blockedUp && velocity.y < 0)
            {
                canMoveY = false;
            } else
            if(blockedDown && velocity.y > 0)
            {
                canMoveY = false;
            }
            // For another 1101 actor that is attacking or staggering, tryStepAside fills
            // tmpVector. Its result replaces both axis flags, even ones that earlier contacts
            // cleared.
            if(actor.typeCode == 1101 && (actor.state == ActorState.ATTACKING || actor.state == ActorState.STAGGERING) && !hasMoveGoal)
            {
                tryStepAside(world, (WarriorActor)actor, tmpVector);
                canMoveX = tmpVector.x == 1;
                canMoveY = tmpVector.y == 1;
            }
        }

        // attacking is cleared once neither axis is blocked; the stuck check below sets it again.
        if(canMoveX && canMoveY)
        {
            attacking = false;
        }
        // Outside STAGGERING and only while knockedBack is set, a blade can launch during an
        // attack, while dying, with a move goal, or within 2000 ms of the last blade hit.
        // Otherwise the mage starts an attack when it shares the player's light level, is in range
        // and visible is false.
        if(state != ActorState.STAGGERING && knockedBack)
        {
            long sinceAttack = now - lastAttackTime;
            if((state == ActorState.ATTACKING || state == ActorState.DYING || hasMoveGoal || sinceAttack <= 2000L))
            {
            	  // attackReady is set when the animation reaches attackFrame and is used up by
            	  // the launch, so each attack loop launches at most one blade.
            	  if(attackReady && !projectile.active)
                  {
                      // launch the blade toward the player
                      projectile.activate(world);
                      SwingingBlade blade = projectile;
                      Point bladePos = projectile.position;
                      bladePos.x = pos.x;
                      bladePos.y = pos.y;
                      Point targetPos = world.playerSprite.position;
                      float fromX = blade.position.x;
                      float toX = targetPos.x;
                      float fromY = blade.position.y;
                      float toY = targetPos.y;
                      double dx = toX - fromX;
                      double dy = toY - fromY;
                      // Normalizes the mage-to-player vector, scales it by the blade's speed and
                      // converts it to 16.16. An offset of 3,4 gives 0.6,0.8, and a speed of 2
                      // gives a velocity of 78643,104857.
                      double invLength = 1.0D / Math.sqrt(dx * dx + dy * dy);
                      dx *= invLength;
                      dy *= invLength;
                      dx *= blade.speed;
                      dy *= blade.speed;
                      blade.velocity.x = (int)(dx * 65536D);
                      blade.velocity.y = (int)(dy * 65536D);
                      // The mage turns to face the direction in which the blade was launched.
                      animFrame = combineDirs(projectile.velocity.x, projectile.velocity.y);
                      turnTo(animFrame, true);
                      blade.setState(ActorState.ATTACKING);
                      attackReady = false;
                  }
            } else
            if(lightLevel == world.playerSprite.lightLevel && distance < ATTACK_RANGE && !visible)
            {
                setState(ActorState.ATTACKING);
                attackIndex = ActionType.ATTACK.ordinal();
                world.getMusic().playSkeletonSound(SkeletonSound.FIREBALL, Priority.MEDIUM);
            }
        }
        // hasTarget means the attack loop has just finished. The mage leaves the attack when out
        // of range or when visible is set, or when the blade reports hitSide 1, which also records
        // the time for the 2000 ms window above.
        if(state == ActorState.ATTACKING && hasTarget)
        {
            if(distance > ATTACK_RANGE || visible)
            {
                setState(ActorState.MOVING);
            } else
            if(projectile.hitSide == 1)
            {
                lastAttackTime = now;
                setState(ActorState.MOVING);
                projectile.hitSide = 0;
            }
        } else
        if((contactCount != 0 || state != ActorState.STANDING_STILL) && state == ActorState.DYING && hasTarget)
        {
            setState(ActorState.DEAD);
        }
        int moveX = 0;
        int moveY = 0;
        // clipMove returns collision flags and puts the blocked direction in tmpVector; bit 2
        // marks a block that gets a detour goal.
        collisionFlags = clipMove(world, tmpVector);
        if(collisionFlags != 0)
        {
            moveX = tmpVector.x;
            moveY = tmpVector.y;
            blockedFlag = (collisionFlags & 2) != 0;
            if(!blockedFlag)
            {
            	clearPathGoal(world);
            }
            // For a diagonal block, the detour goes stepSize (three tiles) along x and a quarter
            // tile against y; with a tileSize of 32 that is 96 and 8 pixels.
            if(moveX != 0 && moveY != 0 && blockedFlag)
            {
                setMoveGoal((position.x >> 16) + stepSize * moveX,
                				(position.y >> 16) + (GameWorld.tileSize >> 2) * -moveY);
            } else
            {
                // For a single-axis block, that axis stops; if the mage is not moving on the other
                // axis, it detours stepSize toward +y or +x.
                if(moveX != 0)
                {
                    canMoveX = false;
                    if(velocity.y == 0 && blockedFlag)
                    {
                        setMoveGoal(position.x >> 16, (position.y >> 16) + stepSize);
                    }
                }
                if(moveY != 0)
                {
                    canMoveY = false;
                    if(velocity.x == 0 && blockedFlag)
                    {
                        setMoveGoal((position.x >> 16) + stepSize, position.y >> 16);
                    }
                }
            }
        }
        if(state == ActorState.MOVING)
        {
            // A move goal takes priority. Without one, the mage paths to its target unless
            // knockedBack is set, in which case it follows its current path.
            if(hasMoveGoal)
            {
                pathGoal = moveGoal;
                pathPending = true;
            } else
            if(!knockedBack)
            {
                pathToTarget(world);
            } else
            {
                followPath(world);
            }
        } else
        if(state == ActorState.ATTACKING)
        {
            velocity.x = 0;
            velocity.y = 0;
        } else
        if(state == ActorState.STAGGERING)
        {
            if(hasTarget)
            {
                setState(ActorState.MOVING);
            }
        }
        if(state == ActorState.MOVING)
        {
            // Every fourth stuck tick reopens the axes that clipMove did not block this tick, so
            // blocks from contacts are tried again.
            if(stepCounter >= 4)
            {
                if(moveX == 0)
                {
                    canMoveX = true;
                }
                if(moveY == 0)
                {
                    canMoveY = true;
                }
                stepCounter = 0;
            }
            int oldX = position.x;
            int oldY = position.y;
            updateVelocity(world);
            if(canMoveX)
            {
                position.x += velocity.x;
            }
            if(canMoveY)
            {
                position.y += velocity.y;
            }
            // An unchanged position while MOVING counts as a stuck tick and starts the stuck
            // timer; any movement resets the timer.
            if(position.isAt(oldX, oldY) && state == ActorState.MOVING)
            {
                attacking = true;
                stepCounter++;
                if(stuckSince == 0L)
                {
                    stuckSince = now;
                } else
                // stuck for two minutes: give up
                if(now - stuckSince > 120000L)
                {
                    setState(ActorState.DYING);
                }
            } else
            {
                stuckSince = 0L;
            }
        }
        clearStuckPath(world, canMoveX, canMoveY);
        // Contacts are used up each tick, so the list starts empty for the next one.
        contactCount = 0;
        // Every cooldown ms the current frame is shown and textureId steps on. For example, MOVE
        // runs from 71 to 83 at 60 ms a frame, and the step past 83 wraps back to 71 and sets
        // hasTarget.
        if(now - spawnTime >= attacks[attackIndex].cooldown)
        {
            baseU = textureU[textureId];
            baseV = textureV[textureId];
            textureId++;
            hasTarget = false;
            if(textureId == attacks[attackIndex].damage + attacks[attackIndex].interval)
            {
                textureId = attacks[attackIndex].damage;
                hasTarget = true;
            }
            if(textureId == attackFrame)
            {
                attackReady = true;
            }
            spawnTime = now;
        }
        // Facing is recomputed from velocity at most once every 500 ms, and only while MOVING.
        if(now - lastUpdateTime > 500L)
        {
            if(state == ActorState.MOVING)
            {
                animFrame = combineDirs(velocity.x, velocity.y);
                turnTo(animFrame, true);
            }
            lastUpdateTime = now;
        }
    }
}
