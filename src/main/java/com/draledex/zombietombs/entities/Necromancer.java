/*
 * Runs the player actor each frame. update first reads the pending GameFlags input: a tap acts on
 * the current target, stops the necromancer or throws a free minion, a long press sets a walk-to
 * point, and direction bits build up velocity. It then checks health for death or regeneration and
 * steers toward any walk-to point. Blocking comes from clipMove and from contacts (shops, gates,
 * barricade walls), after which the position and animation frame advance and the two marker
 * sprites follow. gold is shared by addMinion, addGold, spendGold and the HUD purchase prompts,
 * and addMinion refills slot 0 while copyMinionState mirrors it into slots 1 and 2.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameFlags;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.GridEntity;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SoundManager;
import com.draledex.zombietombs.engine.ZombieSound;

/**
 * The player character. Positions and velocities are 16.16 fixed point (65536 = one pixel), and
 * the typeCode field holds the actor's type code, as set by the constructor and as the other actors
 * are tested in update. hitPoints serves as hit points.
 */
public final class Necromancer extends Purse {

   /**
    * Half of GameWorld.tileSize, assigned in the static initializer.
    */
   private static final int HALF_TILE_SIZE;
   /**
    * Static, so it holds the scaled speedLimit of the most recently constructed necromancer.
    */
   public static float sharedSpeed;
   public boolean wasHit;
   public boolean wasDamaged;
   public boolean isLocked;
   public boolean isBlocked;
   /**
    * Filled by clipMove with the clip direction on each axis; update compares its signs with the
    * velocity signs.
    */
   private Point moveDelta;
   public static final int SPRITE_SIZE;
   /**
    * Unscaled, 262144 is 4 pixels per update in 16.16; the constructor multiplies this, speedCap
    * and startSpeed by GameWorld.scale.
    */
   private float speedLimit;
   private float speedCap;
   /**
    * First velocity step when a direction key starts from rest: 131072 is 2 pixels per update
    * before scaling.
    */
   private float startSpeed;
   private final int INDEX_NONE;
   private final int INDEX_FIRST;
   private final int INDEX_SECOND;
   /**
    * Slot 0 holds the bought weapon and slots 1 and 2 copy its settings through copyMinionState; a
    * slot whose active flag is set is in flight and cannot be thrown.
    */
   public Item[] minions;
   /**
    * Slot chosen for the current throw, -1 before the first; update launches it when the throw
    * animation reaches frame 51.
    */
   int selectedMinion;
   /**
    * Starts at 200; addMinion and spendGold lower it, addGold raises it, and it is passed to every
    * purchase prompt.
    */
   int gold;
   int level;
   /**
    * Last nonzero velocity, kept as raw 16.16 components, so it keeps the last heading while
    * standing.
    */
   public Point facing;
   /**
    * Actor currently offered for purchase, repair or use; set while touching it, and released
    * through onReady once no contact remains.
    */
   Actor target;
   /**
    * Wall-clock milliseconds of the last onDamage; regeneration in update waits 5000 ms from this.
    */
   long lastHitTime;
   long deathTime;
   /**
    * Regeneration restores hitPoints to this full value, not by increments.
    */
   int maxHealth;
   int deathVariant;
   private long lastFootstepTime;
   private long lastSwishTime;
   private int pendingCount;
   /**
    * Marker around the necromancer: frame 249 is the turning arrow, frame 254 is shown at angle 0
    * when a tap stops a walk.
    */
   private TweenSprite moveMarker;
   /**
    * Marker drawn at pendingTarget while a walk-to order is shown.
    */
   private TweenSprite attackMarker;
   /**
    * Direction bits of the previous update; a change resets velocity and shows the move marker
    * again.
    */
   private int lastInputBits;
   /**
    * Walk-to destination in world pixels (pointer position plus camera offset), shifted to 16.16
    * before use.
    */
   private GridEntity pendingTarget;
   public boolean hasMoveOrder;
   /**
    * Half-width of the square around the necromancer that counts as a tap on himself: reach plus
    * one tile. If tileSize were 32, reach is 16, hitRadius 48 and hitSize 96.
    */
   private int hitRadius;
   private int hitSize;


   /**
    * Leaves the three minion slots null and creates no attacks; only the two-argument constructor
    * fills them, and update, addMinion and anyMinionActive read every slot.
    */
   Necromancer() {
      this.wasHit = false;
      this.wasDamaged = false;
      this.isLocked = false;
      this.isBlocked = false;
      this.moveDelta = new Point();
      this.speedLimit = 262144.0F;
      this.speedCap = 262144.0F;
      this.startSpeed = 131072.0F;
      this.INDEX_NONE = 0;
      this.INDEX_FIRST = 1;
      this.INDEX_SECOND = 2;
      this.minions = new Item[3];
      this.selectedMinion = -1;
      this.gold = 200;
      this.level = 1;
      this.facing = new Point();
      this.target = null;
      this.lastHitTime = 0L;
      this.deathTime = 0L;
      this.maxHealth = 40;
      this.deathVariant = 0;
      this.lastFootstepTime = 0L;
      this.lastSwishTime = 0L;
      this.pendingCount = 0;
      this.moveMarker = null;
      this.attackMarker = null;
      this.lastInputBits = 0;
      this.pendingTarget = new GridEntity();
      this.hasMoveOrder = false;
   }

   public Necromancer(int type, EmitterConfig sheet) {
      this.wasHit = false;
      this.wasDamaged = false;
      this.isLocked = false;
      this.isBlocked = false;
      this.moveDelta = new Point();
      this.speedLimit = 262144.0F;
      this.speedCap = 262144.0F;
      this.startSpeed = 131072.0F;
      this.INDEX_NONE = 0;
      this.INDEX_FIRST = 1;
      this.INDEX_SECOND = 2;
      this.minions = new Item[3];
      this.selectedMinion = -1;
      this.gold = 200;
      this.level = 1;
      this.facing = new Point();
      this.target = null;
      this.lastHitTime = 0L;
      this.deathTime = 0L;
      this.maxHealth = 40;
      this.deathVariant = 0;
      this.lastFootstepTime = 0L;
      this.lastSwishTime = 0L;
      this.pendingCount = 0;
      this.moveMarker = null;
      this.attackMarker = null;
      this.lastInputBits = 0;
      this.pendingTarget = new GridEntity();
      this.hasMoveOrder = false;
      // Starting as DEAD makes the later setState(STANDING_STILL) in activate a real change, so it
      // picks attack slot 1 and resets the animation.
      this.state = ActorState.DEAD;
      this.rotation = 0.0F;
      this.typeCode = type;
      this.flags = 210;
      this.spriteWidth = SPRITE_SIZE;
      this.spriteHeight = SPRITE_SIZE;
      this.reach = SPRITE_SIZE / 2;
      // Slots are picked by attackIndex: 0 walking, 1 standing, 2 throwing. The animation uses
      // damage as the first frame, interval as the frame count and cooldown as milliseconds per
      // frame, so slot 0 cycles frames 8 to 24 every 54 ms and slot 2 cycles frames 46 to 53 every
      // 10 ms.
      this.attacks = new AttackSlot[3];
      this.attacks[0] = new AttackSlot(this);
      this.attacks[0].damage = 8;
      this.attacks[0].interval = 17;
      this.attacks[0].cooldown = 54;
      this.attacks[1] = new AttackSlot(this);
      this.attacks[1].damage = 25;
      this.attacks[1].interval = 21;
      this.attacks[1].cooldown = 70;
      this.attacks[2] = new AttackSlot(this);
      this.attacks[2].damage = 46;
      this.attacks[2].interval = 8;
      this.attacks[2].cooldown = 10;
      // Replaces the SPRITE_SIZE-based reach set above, and the hit box spans from -reach to
      // +reach around the position.
      this.reach = GameWorld.tileSize / 2;
      this.hitMin.x = -this.reach;
      this.hitMin.y = -this.reach;
      this.hitMax.x = this.reach;
      this.hitMax.y = this.reach;
      this.hitRadius = this.reach + GameWorld.tileSize;
      this.hitSize = this.hitRadius * 2;
      this.facing.x = 1;
      this.facing.y = 0;
      this.hitPoints = this.maxHealth;
      // With a scale of 1.5 the limit becomes 393216, that is 6 pixels per update; sharedSpeed
      // gets the scaled value.
      this.speedLimit *= GameWorld.scale;
      this.startSpeed *= GameWorld.scale;
      this.speedCap *= GameWorld.scale;
      sharedSpeed = this.speedLimit;

      // Every slot gets an Item so the throw search, anyMinionActive and copyMinionState can read
      // each slot without null checks.
      for(int i = 0; i < 3; ++i) {
         this.minions[i] = new Item();
      }

      // The move marker is 1.5 tiles wide and the attack marker one tile. Both start fully
      // transparent and stopped, and only become visible through activate plus fadeIn or
      // tweenColor.
      float markerSize = GameWorld.tileSize * 1.5F;
      this.moveMarker = new TweenSprite(249, (int)markerSize, (int)markerSize);
      this.moveMarker.setSprite(sheet);
      this.moveMarker.setColor(0.0F, 0.0F, 0.0F, 0.0F);
      this.moveMarker.stop();
      this.attackMarker = new TweenSprite(253, GameWorld.tileSize, GameWorld.tileSize);
      this.attackMarker.setSprite(sheet);
      this.attackMarker.setColor(0.0F, 0.0F, 0.0F, 0.0F);
      this.attackMarker.stop();
   }

   @Override
   public final void stop() {
      super.stop();
   }

   @Override
   public final void onDamage(int amount) {
      // Damage lowers hitPoints. The hit time starts the 5 s regeneration wait in
      // update.
      this.hitPoints -= amount;
      this.lastHitTime = System.currentTimeMillis();
   }

   @Override
   public final void setState(ActorState newState) {
      // Acts only on a real change, so calling it every update with the same state does not
      // restart the animation.
      if(this.state != newState) {
         // Only MOVING, STANDING_STILL and THROWING_WEAPON pick a new slot; other states, DEAD
         // included, keep the previous attackIndex.
         switch (newState) {
         case MOVING:
            this.attackIndex = 0;
            break;
         case STANDING_STILL:
            this.attackIndex = 1;
            break;
         case THROWING_WEAPON:
            this.attackIndex = 2;
            break;
         default:
            break;
         }

         this.state = newState;
         // Restarts at the slot's first frame, e.g. 46 for a throw. A spawnTime of zero makes the
         // next update advance a frame at once, and clearing hasTarget marks the cycle as not yet
         // complete.
         this.textureId = this.attacks[this.attackIndex].damage;
         this.spawnTime = 0L;
         this.hasTarget = false;
      }
   }

   @Override
   public final void activate(GameWorld world) {
      this.active = true;
      // Called before super.activate so the actor enters the world already standing with slot 1
      // frames.
      this.setState(ActorState.STANDING_STILL);
      super.activate(world);
   }

   @Override
   public final void update(GameWorld world, long now) {
      // While paused nothing runs, so markers, animation and the death screen all stay frozen.
      if(!this.paused) {
         if(this.state != ActorState.DEAD) {
            // Camera offset in pixels; taps are in screen pixels, so world positions subtract it
            // and pointer positions add it.
            int offsetX = world.game.offsetX;
            int offsetY = world.game.offsetY;
            // Bit 64 is a tap at screen point (tapX, tapY). Bit 512 is a move order at (pointerX,
            // pointerY), taken only when holdTime exceeds 300. Bits 1, 2, 4 and 8 are up, down, left
            // and right.
            int input = GameFlags.get();
            // a handled tap or move order skips the directional input
            handled: {
               if((input & 64) != 0) {
                  // The tap bit is removed first so one tap is consumed once, even when no branch
                  // below handles it.
                  GameFlags.unset(64);
                  // Whole-pixel position: shifting the 16.16 value right by 16 drops the fraction.
                  int posX = this.position.x >> 16;
                  int posY = this.position.y >> 16;
                  int boxLeft = posX - this.hitRadius - offsetX;
                  int boxTop = posY - this.hitRadius - offsetY;
                  if(this.target != null) {
                     Actor current = this.target;
                     int tapX = GameFlags.tapX;
                     int tapY = GameFlags.tapY;
                     // Target's hit box converted to screen coordinates so it can be compared with
                     // the tap directly.
                     int left = (current.position.x >> 16) + current.hitMin.x - offsetX;
                     int top = (current.position.y >> 16) + current.hitMin.y - offsetY;
                     int right = (current.position.x >> 16) + current.hitMax.x - offsetX;
                     int bottom = (current.position.y >> 16) + current.hitMax.y - offsetY;
                     // Only a tap inside the box that blocksPath accepts counts; it stops movement
                     // and clears all pending input bits.
                     if(tapX >= left && tapX <= right && tapY >= top && tapY <= bottom && this.target.blocksPath(world, this)) {
                        this.velocity.y = 0;
                        this.velocity.x = 0;
                        GameFlags.clear();
                        if(this.target.typeCode == 2000) {
                           // A tap on a barricade wall also resets the camera mode.
                           world.getCameraMode().reset();
                        }

                        break handled;
                     }
                  }

                  // tap on the necromancer himself stops him
                  if(GameFlags.tapX > boxLeft && GameFlags.tapX < boxLeft + this.hitSize && GameFlags.tapY > boxTop && GameFlags.tapY < this.hitSize + boxTop) {
                     this.velocity.x = 0;
                     this.velocity.y = 0;
                     GameFlags.clear();
                     this.lastInputBits = 0;
                     // Stopping mid-walk shows the stop frame and drops any walk-to order; when
                     // already standing only the velocity and input are cleared.
                     if(this.state == ActorState.MOVING) {
                        this.moveMarker.activate(world);
                        this.moveMarker.setAngle(0.0F);
                        this.moveMarker.setFrame(254);
                        this.moveMarker.fadeIn(TweenSpeed.DEFAULT);
                        this.hasMoveOrder = false;
                     }

                     break handled;
                  }

                  // first minion that is not in flight, or -1
                  int slot = 0;
                  while(slot < 3 && this.minions[slot].active) {
                     ++slot;
                  }

                  if(slot >= 3) {
                     slot = -1;
                  }

                  // With every slot in flight or a throw already running, the tap is not consumed
                  // here and control falls through to the direction bits below.
                  if(slot != -1 && this.state != ActorState.THROWING_WEAPON) {
                     float minionSpeed = this.minions[slot].speed;
                     this.minions[slot].velocity.y = 0;
                     this.minions[slot].velocity.x = 0;
                     float tapX = GameFlags.tapX;
                     float tapY = GameFlags.tapY;
                     double dx = tapX - (posX - offsetX);
                     double dy = tapY - (posY - offsetY);
                     // Normalises the tap direction so the minion's speed sets its pace; a tap at
                     // the centre is caught earlier by the self-tap box. For dx 30 and dy 40 the
                     // length is 50, so speed 4 gives 2.4 and 3.2 pixels, stored as 157286 and
                     // 209715.
                     double invLength = 1.0D / Math.sqrt(dx * dx + dy * dy);
                     double vx = dx * invLength * this.minions[slot].speed;
                     double vy = dy * invLength * this.minions[slot].speed;
                     // velocities are 16.16 fixed point
                     this.minions[slot].velocity.x = (int)(vx * 65536.0D);
                     this.minions[slot].velocity.y = (int)(vy * 65536.0D);
                     this.setState(ActorState.THROWING_WEAPON);
                     this.selectedMinion = slot;
                     // The swish is played at most once per sample length; a reusable item in slot
                     // 0 picks the axe sound, otherwise the hammer sound.
                     if(now - this.lastSwishTime > world.getMusic().sampleDurations[ZombieSound.AXE_SWISH.ordinal()]) {
                        if(this.minions[0].isReusable()) {
                           world.getMusic().playZombieSound(ZombieSound.AXE_SWISH, Priority.MEDIUM);
                        } else {
                           world.getMusic().playZombieSound(ZombieSound.HAMMER_SWISH, Priority.MEDIUM);
                        }

                        this.lastSwishTime = now;
                     }

                     break handled;
                  }
               } else if((input & 512) != 0 && GameFlags.holdTime > 300L) {
                  this.lastInputBits = 0;
                  GameFlags.clear();
                  this.velocity.y = 0;
                  this.velocity.x = 0;
                  int targetX = GameFlags.pointerX + offsetX;
                  int targetY = GameFlags.pointerY + offsetY;
                  this.pendingTarget.x = targetX;
                  this.pendingTarget.y = targetY;
                  this.hasMoveOrder = true;
                  this.attackMarker.activate(world);
                  this.attackMarker.setViewOffset(this.pendingTarget.x, this.pendingTarget.y);
                  this.attackMarker.fadeIn(TweenSpeed.DEFAULT);
                  this.moveMarker.activate(world);
                  this.moveMarker.setFrame(249);
                  this.moveMarker.fadeIn(TweenSpeed.DEFAULT);
                  this.setState(ActorState.MOVING);
                  break handled;
               }

               // Only the four low bits are direction; when none is set velocity is left as is, so
               // a walk-to order or earlier momentum continues.
               int inputDirection = input & 15;
               int initialSpeed = (int)this.startSpeed;
               if(inputDirection != 0) {
                  this.hasMoveOrder = false;
                  this.moveMarker.setFrame(249);
                  // Changing direction zeroes velocity so the new heading starts at startSpeed
                  // instead of keeping the old momentum.
                  if(inputDirection != this.lastInputBits) {
                     this.moveMarker.activate(world);
                     this.moveMarker.tweenColor(1.0F, 1.0F, 1.0F, 1.0F, TweenSpeed.DEFAULT);
                     this.velocity.reset();
                  }

                  // Up wins over down and left over right when both bits are set. Unscaled, a run
                  // starts at 131072, adds 13107 (0.2 px) per update to 262142 after ten steps,
                  // overshoots once to 275249, and the next update clamps to speedCap.
                  if((inputDirection & 1) != 0) {
                     if(this.velocity.y == 0) {
                        this.velocity.y = -initialSpeed;
                     } else if(this.velocity.y > -this.speedLimit) {
                        this.velocity.y += -13107;
                     } else {
                        this.velocity.y = -((int)this.speedCap);
                     }
                  } else if((inputDirection & 2) != 0) {
                     if(this.velocity.y == 0) {
                        this.velocity.y = initialSpeed;
                     } else if(this.velocity.y < this.speedLimit) {
                        this.velocity.y += 13107;
                     } else {
                        this.velocity.y = (int)this.speedCap;
                     }
                  } else {
                     // Without a vertical bit the y velocity is zeroed at once, so releasing one
                     // key of a diagonal turns it straight without sliding.
                     this.velocity.y = 0;
                  }

                  if((inputDirection & 4) != 0) {
                     if(this.velocity.x == 0) {
                        this.velocity.x = -initialSpeed;
                     } else if(this.velocity.x > -this.speedLimit) {
                        this.velocity.x += -13107;
                     } else {
                        this.velocity.x = -((int)this.speedCap);
                     }
                  } else if((inputDirection & 8) != 0) {
                     if(this.velocity.x == 0) {
                        this.velocity.x = initialSpeed;
                     } else if(this.velocity.x < this.speedLimit) {
                        this.velocity.x += 13107;
                     } else {
                        this.velocity.x = (int)this.speedCap;
                     }
                  } else {
                     this.velocity.x = 0;
                  }

                  this.lastInputBits = inputDirection;
               }
            }

            // Keeps the walking and standing animations in step with velocity; a throw in progress
            // is left alone.
            if(Point.isZero(this.velocity) && this.state == ActorState.MOVING) {
               this.setState(ActorState.STANDING_STILL);
            } else if(!Point.isZero(this.velocity) && this.state == ActorState.STANDING_STILL) {
               this.setState(ActorState.MOVING);
            }

            // Below 20 hitPoints the tiles turn red until 5000 ms pass without a new hit, then
            // health refills to maxHealth and the tiles return to white; special levels skip both
            // tints. At 0 or less the necromancer dies instead.
            if(this.hitPoints < 20) {
               if(this.hitPoints <= 0) {
                  this.setState(ActorState.DEAD);
                  world.getHud().showDeath(this.level, this.deathVariant, now);
                  this.deathTime = now;
               } else if(now - this.lastHitTime >= 5000L) {
                  this.hitPoints = this.maxHealth;
                  if(!world.isSpecialLevel()) {
                     world.fadeTilesToWhite();
                  }
               } else if(!world.isSpecialLevel()) {
                  world.fadeTilesToRed();
               }
            }

            // Overrides any keyboard velocity: each axis moves by the remaining distance or the
            // speed, whichever is smaller, so the last step lands exactly. With 3 px left and a 4
            // px speed, velocity is 196608.
            if(this.hasMoveOrder) {
               int currentX = this.position.x;
               int currentY = this.position.y;
               this.speed = this.speedLimit;
               int destX = this.pendingTarget.x << 16;
               int destY = this.pendingTarget.y << 16;
               int distance;
               if(currentX < destX) {
                  distance = destX - currentX;
                  if(distance < this.speed) {
                     this.velocity.x = distance;
                  } else {
                     this.velocity.x = (int)this.speed;
                  }
               } else if(currentX > destX) {
                  distance = currentX - destX;
                  if(distance < this.speed) {
                     this.velocity.x = -distance;
                  } else {
                     this.velocity.x = -((int)this.speed);
                  }
               } else {
                  this.velocity.x = 0;
               }

               if(currentY < destY) {
                  distance = destY - currentY;
                  if(distance < this.speed) {
                     this.velocity.y = distance;
                  } else {
                     this.velocity.y = (int)this.speed;
                  }
               } else if(currentY > destY) {
                  distance = currentY - destY;
                  if(distance < this.speed) {
                     this.velocity.y = -distance;
                  } else {
                     this.velocity.y = -((int)this.speed);
                  }
               } else {
                  this.velocity.y = 0;
               }

               // The order ends only when both axes are already on target; a blocked step keeps it
               // active.
               if(this.velocity.x == 0 && this.velocity.y == 0) {
                  this.hasMoveOrder = false;
               }
            }

            boolean canMoveX;
            boolean canMoveY;
            // A nonzero result from clipMove blocks an axis only when the clip sign matches the
            // velocity sign, so the necromancer can still move away from what he touches.
            if(this.clipMove(world, this.moveDelta) != 0) {
               int clipX = this.moveDelta.x;
               int clipY = this.moveDelta.y;
               if(clipX != 0) {
                  if(clipX < 0 && this.velocity.x < 0) {
                     canMoveX = false;
                  } else if(clipX > 0 && this.velocity.x > 0) {
                     canMoveX = false;
                  } else {
                     canMoveX = true;
                  }
               } else {
                  canMoveX = true;
               }

               if(clipY != 0) {
                  if(clipY < 0 && this.velocity.y < 0) {
                     canMoveY = false;
                  } else if(clipY > 0 && this.velocity.y > 0) {
                     canMoveY = false;
                  } else {
                     canMoveY = true;
                  }
               } else {
                  canMoveY = true;
               }
            } else {
               canMoveY = true;
               canMoveX = true;
            }

            for(int n = 0; n < this.contactCount; ++n) {
               if(this.contacts[n].actor != null) {
                  Actor other = this.contacts[n].actor;
                  // Only active contacts with flag 64 are handled. typeCode is the type code: 3000
                  // is an item, 50 a gate, 2000 a barricade wall, 2001 ignored, 6001/6004/6006
                  // purchasable, and 6000/103 passed to blocksPath.
                  if(other.active && (other.flags & 64) != 0) {
                     if(other.typeCode == 3000) {
                        // An item not for sale is skipped entirely, including the blocked-side
                        // check below.
                        if(((Item)other).state != ActorState.FOR_SALE) {
                           continue;
                        }

                        this.target = other;
                        world.getHud().showPurchase(other, this.gold);
                     } else if(other.typeCode == 50) {
                        Gate gate = (Gate)other;
                        // The gate is tinted yellow while touched, and only a standing gate offers
                        // a purchase.
                        gate.setColor(1.0F, 1.0F, 0.0F, 1.0F);
                        if(gate.state == ActorState.STANDING_STILL) {
                           world.getHud().showPurchase(other, this.gold);
                           this.target = other;
                        } else {
                           world.getHud().hidePurchase();
                           this.target = null;
                        }

                        // Side bits follow the checks below: 4 stops upward moves, 1 downward, 8
                        // leftward and 16 rightward. The gate's frameCount picks one of them.
                        this.contacts[n].blockedSides = 0;
                        if(other.frameCount == 0) {
                           this.contacts[n].blockedSides |= 4;
                        } else if(other.frameCount == 1) {
                           this.contacts[n].blockedSides |= 1;
                        } else if(other.frameCount == 2) {
                           this.contacts[n].blockedSides |= 8;
                        } else if(other.frameCount == 3) {
                           this.contacts[n].blockedSides |= 16;
                        }
                     } else if(other.typeCode == 2000) {
                        BarricadeWall wall = (BarricadeWall)other;
                        this.contacts[n].blockedSides = 0;
                        // Same side mapping as for gates, picked by the wall's offsetY.
                        if(wall.offsetY == 0) {
                           this.contacts[n].blockedSides |= 4;
                        } else if(wall.offsetY == 1) {
                           this.contacts[n].blockedSides |= 1;
                        } else if(wall.offsetY == 2) {
                           this.contacts[n].blockedSides |= 8;
                        } else if(wall.offsetY == 3) {
                           this.contacts[n].blockedSides |= 16;
                        }

                        boolean damaged = false;
                        // A repair prompt appears if any one of the three barricade pieces is
                        // damaged.
                        for(int piece = 0; piece < 3; ++piece) {
                           if(wall.barricades[piece].isDamaged()) {
                              damaged = true;
                              break;
                           }
                        }

                        if(damaged) {
                           world.getHud().showRepair();
                        } else {
                           world.getHud().hideRepair();
                        }

                        this.target = other;
                     } else {
                        if(other.typeCode == 2001) {
                           continue;
                        }

                        if(other.typeCode == 6001 || other.typeCode == 6004 || other.typeCode == 6006) {
                           if(other.state == ActorState.FOR_SALE) {
                              world.getHud().showPurchase(other, this.gold);
                              this.target = other;
                           } else {
                              world.getHud().hidePurchase();
                           }
                        } else if(other.typeCode == 6000 || other.typeCode == 103) {
                           // Only the side effects of blocksPath are wanted here; its result is
                           // ignored.
                           other.blocksPath(world, this);
                        }
                     }

                     byte blockedSides = this.contacts[n].blockedSides;
                     if(blockedSides != 0) {
                        if((blockedSides & 8) != 0 && this.velocity.x < 0) {
                           canMoveX = false;
                        } else if((blockedSides & 16) != 0 && this.velocity.x > 0) {
                           canMoveX = false;
                        }

                        if((blockedSides & 4) != 0 && this.velocity.y < 0) {
                           canMoveY = false;
                        } else if((blockedSides & 1) != 0 && this.velocity.y > 0) {
                           canMoveY = false;
                        }
                     }
                  }
               }
            }

            // The target and prompts are kept while any contact exists, and cleared only when the
            // necromancer touches nothing at all.
            if(this.contactCount == 0) {
               if(this.target != null) {
                  this.target.onReady();
                  this.target = null;
               }

               world.getHud().hidePurchase();
               world.getHud().hideRepair();
            }

            // Facing is updated only while moving, so a stopped necromancer keeps his last heading
            // and marker angle.
            int facingDirection = combineDirs(this.velocity.x, this.velocity.y);
            if(facingDirection != 0) {
               this.faceDirection(facingDirection);
               this.facing.x = this.velocity.x;
               this.facing.y = this.velocity.y;
            }

            if(this.state == ActorState.THROWING_WEAPON) {
               // release the weapon at this frame of the throw
               if(this.textureId == 51) {
                  this.minions[this.selectedMinion].activate(world);
                  this.minions[this.selectedMinion].setState(ActorState.ATTACKING);
               }

               // hasTarget becomes true when the throw animation wraps, which ends the throw in
               // the state that matches velocity.
               if(this.hasTarget) {
                  if(Point.isZero(this.velocity)) {
                     this.setState(ActorState.STANDING_STILL);
                  } else {
                     this.setState(ActorState.MOVING);
                  }
               }
            }

            // Each axis moves independently, so blocking one still lets him slide along the other.
            if(canMoveX && this.velocity.x != 0) {
               this.position.x += this.velocity.x;
            }

            if(canMoveY && this.velocity.y != 0) {
               this.position.y += this.velocity.y;
            }

            if(this.state == ActorState.MOVING) {
               SoundManager music = world.getMusic();
               // Footsteps are throttled to one per sample length while walking.
               if(now - this.lastFootstepTime > music.sampleDurations[ZombieSound.FOOTSTEPS.ordinal()]) {
                  music.playZombieSound(ZombieSound.FOOTSTEPS, Priority.MEDIUM);
                  this.lastFootstepTime = now;
               }
            }

            // When cooldown ms have passed, the current frame's texture coordinates are taken and
            // the frame advances. Past the last frame it wraps to the first and sets hasTarget:
            // walking shows frames 8 to 24, and after 24 it returns to 8.
            if(now - this.spawnTime >= this.attacks[this.attackIndex].cooldown) {
               this.baseU = this.textureU[this.textureId];
               this.baseV = this.textureV[this.textureId];
               ++this.textureId;
               this.hasTarget = false;
               if(this.textureId == this.attacks[this.attackIndex].damage + this.attacks[this.attackIndex].interval) {
                  this.textureId = this.attacks[this.attackIndex].damage;
                  this.hasTarget = true;
               }

               this.spawnTime = now;
            }

            this.updateLight(world);
            // The move marker follows the necromancer, turning only in arrow frame 249. Once a
            // tween ends it fades out if still visible and stops when fully transparent.
            if(this.moveMarker.active) {
               if(this.moveMarker.textureId == 249) {
                  this.moveMarker.turnTo(facingDirection, true);
               }

               this.moveMarker.position.x = this.position.x;
               this.moveMarker.position.y = this.position.y;
               this.moveMarker.update(world, now);
               if(!this.moveMarker.isTweening()) {
                  if(this.moveMarker.color[3] != 0.0F) {
                     this.moveMarker.tweenColor(0.0F, 0.0F, 0.0F, 0.0F, TweenSpeed.DEFAULT);
                  } else {
                     this.moveMarker.stop();
                  }
               }
            }

            if(this.attackMarker.active) {
               // The attack marker stays pinned to the walk-to destination while it fades out.
               this.attackMarker.setViewOffset(this.pendingTarget.x, this.pendingTarget.y);
               this.attackMarker.update(world, now);
               if(!this.attackMarker.isTweening()) {
                  if(this.attackMarker.color[3] != 0.0F) {
                     this.attackMarker.tweenColor(0.0F, 0.0F, 0.0F, 0.0F, TweenSpeed.DEFAULT);
                  } else {
                     this.attackMarker.stop();
                  }
               }
            }

            // The camera follows world.playerSprite, not necessarily this actor.
            world.cameraMode.apply(world.game, world.playerSprite.position.x >> 16, world.playerSprite.position.y >> 16);
            super.update(world, now);
         } else {
            // While dead the death screen is refreshed on each update.
            world.getHud().showDeath(this.level, this.deathVariant, now);
         }
      }
   }

   @Override
   public final void draw(Renderer renderer) {
      // Markers are drawn first so the necromancer appears on top of them.
      this.moveMarker.draw(renderer);
      this.attackMarker.draw(renderer);
      super.draw(renderer);
   }

   /**
    * Buys an item into slot 0, returning false when a minion is in flight, gold is short, or a
    * blocking item first needs an unlock. In those cases nothing is spent. With 200 gold and cost
    * 150, the purchase leaves 50.
    */
   public final boolean addMinion(Item item) {
      boolean added = false;
      if(this.minions != null && !this.anyMinionActive()) {
         if(this.gold >= item.cost) {
            GameFlags.clear();
            if(item.blocking) {
               Game game = Game.getInstance();
               int ownerId = item.ownerId;
               if(!Game.isUnlocked()) {
                  game.requestUnlock(item);
                  return added;
               }
            }

            // The item being replaced goes back on sale unless its typeId is 0 or 7; activate gets
            // a null world here.
            if(this.minions[0].typeId != 0 && this.minions[0].typeId != 7) {
               this.minions[0].activate(null);
               this.minions[0].setState(ActorState.FOR_SALE);
            }

            this.minions[0].owner = null;
            this.minions[0] = item;
            // Slots 1 and 2 must copy the new item before the next throw, since the throw search
            // can pick any of the three slots.
            this.copyMinionState(item);
            this.gold -= item.cost;
            added = true;
         }

         return added;
      } else {
         return false;
      }
   }

   @Override
   public final void setLevel(int level) {
      this.level = level;
   }

   public final void copyMinionState(Item source) {
      // Slot 0 is skipped because it is the source. Arrays and Points are assigned as references,
      // so slots 1 and 2 share attacks, hitMax and hitMin with the source.
      for(int i = 1; i < 3; ++i) {
         this.minions[i].attacks = source.attacks;
         this.minions[i].sparking = source.sparking;
         this.minions[i].textureId = source.textureId;
         this.minions[i].state = source.state;
         this.minions[i].range = source.range;
         this.minions[i].minRange = source.minRange;
         this.minions[i].speed = source.speed;
         this.minions[i].spinSpeed = source.spinSpeed;
         this.minions[i].moveSpeed = source.moveSpeed;
         this.minions[i].effectType = source.effectType;
         this.minions[i].hitMax = source.hitMax;
         this.minions[i].hitMin = source.hitMin;
         this.minions[i].baseU = source.baseU;
         this.minions[i].baseV = source.baseV;
         this.minions[i].dyingTime = source.dyingTime;
         this.minions[i].lifetime = source.lifetime;
         this.minions[i].owner = this;
      }

   }

   /**
    * True once any slot is in flight; addMinion uses it to refuse a purchase during a throw.
    */
   public final boolean anyMinionActive() {
      boolean anyActive = false;

      for(int i = 0; i < 3; ++i) {
         if(this.minions[i].active) {
            anyActive = true;
            break;
         }
      }

      return anyActive;
   }

   public final void addGold(int amount) {
      this.gold += amount;
   }

   /**
    * No lower bound is applied here; addMinion checks gold against the cost itself before
    * deducting.
    */
   public final void spendGold(int amount) {
      this.gold -= amount;
   }

   @Override
   public final int getGold() {
      return this.gold;
   }

   static {
      // Static values are fixed when the class loads, so the constructor reads SPRITE_SIZE from
      // Actor.tileSize, while HALF_TILE_SIZE is taken from GameWorld.tileSize.
      SPRITE_SIZE = Actor.tileSize;
      sharedSpeed = 0.0F;
      HALF_TILE_SIZE = GameWorld.tileSize / 2;
   }
}
