/*
 * Drives a grid-walking warrior. Each update tick reads the warrior's collision contacts and
 * reacts to blockers, item hits and busy warriors. It then turns wall collisions into short detour
 * goals, moves toward its target or a route, attacks, and steps its animation. Movement goals come
 * from a detour or step-aside tile in moveGoal, an exit picked by pathToTarget, or a PathState
 * route via followPath; updateVelocity steers toward whichever pathGoal is pending, or else toward
 * target. setState swaps the animation slot and does entry work, and update changes state when an
 * animation cycle ends, which it signals through hasTarget. Sound timers are static and shared by
 * every warrior, and activate resets hitPoints to 20, so rollAttackSpeed must run after it.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Rng;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.GridEntity;
import com.draledex.zombietombs.engine.PathState;
import com.draledex.zombietombs.engine.Pathfinder;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SkeletonSound;
import com.draledex.zombietombs.engine.SoundManager;
import java.util.Objects;

/**
 * Actor subclass whose per-tick behaviour lives in update. The attacks table, indexed by ActionId
 * ordinal, holds per slot the first texture frame (damage), the frame count (interval) and the
 * milliseconds per frame (cooldown), as update reads them.
 */
public class WarriorActor extends Actor {
    /**
     * Lazily built maps from enum ordinal to the case numbers used by the switches in setState,
     * applySpeed and setClassAndCommand; an enum constant with no entry maps to 0 and hits no
     * case.
     */
    private static int[] phaseOrdinals;
    private static int[] speedOrdinals;
    private static int[] roleOrdinals;
    private static final int SPRITE_SIZE;
    /**
     * Candidates for randomImpactSound.
     */
    private static final SkeletonSound[] impactSounds;
    /**
     * Shared by every warrior: time and length of the last sound played through
     * playSoundThrottled, and the time of the last barrel-hit sound, which has its own fixed 500
     * ms throttle in update. Each call to the Pathfinder constructor resets all three to 0.
     */
    protected static long lastSoundTime;
    protected static long lastBarrelHitTime;
    protected static long soundCooldown;
    /**
     * Time of the last facing refresh in update, which happens at most every 500 ms.
     */
    protected long lastUpdateTime;
    /**
     * Amount passed to onDamage on each landed attack.
     */
    protected int attackCooldown;
    protected Cooldown deathListener;
    /**
     * Ordinal of the movement animation slot. setState MOVING copies it into attackIndex, and
     * rollAttackSpeed compares it with 5 and 6.
     */
    private int currentAction;
    Actor target;
    /**
     * Point, in pixels, that updateVelocity steers toward while pathPending is true; it may be
     * moveGoal, an exit from the world, or the PathState target.
     */
    GridEntity pathGoal;
    boolean pathPending;
    boolean hasMoveGoal;
    boolean reachedGoal;
    /**
     * Raised on the frame equal to attackFrame and consumed by the ATTACKING branch of update,
     * giving one hit per attack animation cycle.
     */
    boolean attackReady;
    Actor attackTarget;
    /**
     * Reused detour or step-aside goal; hasMoveGoal says whether it is live and its tile is marked
     * in the world.
     */
    GridEntity moveGoal;
    /**
     * Counts ticks spent without changing position; at 4, update re-enables axes that contacts had
     * blocked.
     */
    int stepCounter;
    /**
     * Scratch point written by clipMove with the push direction and by tryStepAside with the
     * allowed axes.
     */
    protected Point tmpVector;
    /**
     * Velocity captured on entering ATTACKING; entering STAGGERING shifts it left 16 bits into
     * velocity.
     */
    protected Point savedSpeed;
    protected Point impactPosition;
    /**
     * Start of the current stuck period in ms, 0 while the warrior is moving.
     */
    long stuckSince;
    /**
     * Texture frame at which attackReady is raised.
     */
    int attackFrame;
    /**
     * Pickup placed where the warrior dies; NONE means no drop.
     */
    protected CrateContent pendingCommand;
    private int idleTicks;
    protected boolean blockedFlag;
    /**
     * Last result of clipMove; bit 0x2 is copied to blockedFlag.
     */
    protected int collisionFlags;
    /**
     * Detour distance in pixels for collision goals, three tiles.
     */
    protected int stepSize;
    protected Pathfinder level;
    protected PathState pathfinder;
    private Side unitClass;
    public EntityKind kind;

    /**
     * Sets only this class's field defaults. The animation table, type code, sizes and PathState
     * are set up only by the Pathfinder constructor.
     */
    public WarriorActor() {
        this.lastUpdateTime = 0L;
        this.attackCooldown = 10;
        this.deathListener = null;
        this.currentAction = 0;
        this.target = null;
        this.pathGoal = null;
        this.pathPending = false;
        this.hasMoveGoal = false;
        this.reachedGoal = false;
        this.attackReady = false;
        this.attackTarget = null;
        this.moveGoal = new GridEntity();
        this.stepCounter = 0;
        this.tmpVector = new Point();
        this.savedSpeed = new Point();
        this.impactPosition = new Point();
        this.stuckSince = 0L;
        this.attackFrame = 0;
        this.pendingCommand = CrateContent.NONE;
        this.idleTicks = 0;
        this.blockedFlag = false;
        this.collisionFlags = 0;
        this.stepSize = 0;
        this.level = null;
        this.pathfinder = null;
        this.unitClass = Side.SWORDSMAN;
    }

    /**
     * Builds a warrior in DEAD state with its full animation table. Throws NullPointerException
     * through Objects.requireNonNull when level is null.
     */
    public WarriorActor(final Pathfinder level) {
        this.lastUpdateTime = 0L;
        this.attackCooldown = 10;
        this.deathListener = null;
        this.currentAction = 0;
        this.target = null;
        this.pathGoal = null;
        this.pathPending = false;
        this.hasMoveGoal = false;
        this.reachedGoal = false;
        this.attackReady = false;
        this.attackTarget = null;
        this.moveGoal = new GridEntity();
        this.stepCounter = 0;
        this.tmpVector = new Point();
        this.savedSpeed = new Point();
        this.impactPosition = new Point();
        this.stuckSince = 0L;
        this.attackFrame = 0;
        this.pendingCommand = CrateContent.NONE;
        this.idleTicks = 0;
        this.blockedFlag = false;
        this.collisionFlags = 0;
        this.stepSize = 0;
        this.level = null;
        this.pathfinder = null;
        this.unitClass = Side.SWORDSMAN;
        this.level = level;
        this.kind = EntityKind.WARRIOR;
        this.state = ActorState.DEAD;
        this.angle = 0.0f;
        // update treats contacts with typeCode 1101 as warriors and casts them, so this value must
        // stay unique to this class.
        this.typeCode = 1101;
        this.flags = 76;
        // SPRITE_SIZE holds tileSize and reach is half of it: 16 for tileSize 32, giving a hit box
        // of ±12.
        this.spriteWidth = WarriorActor.SPRITE_SIZE;
        this.spriteHeight = WarriorActor.SPRITE_SIZE;
        this.reach = WarriorActor.SPRITE_SIZE / 2;
        (this.attacks = new AttackSlot[ActionId.NUM_ACTIONS.ordinal()])[ActionId.MOVE_SWORDSMAN.ordinal()] = new AttackSlot(this);
        this.attacks[ActionId.MOVE_SWORDSMAN.ordinal()].damage = 84;
        this.attacks[ActionId.MOVE_SWORDSMAN.ordinal()].interval = 13;
        this.attacks[ActionId.MOVE_SWORDSMAN.ordinal()].cooldown = 60;
        this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()] = new AttackSlot(this);
        this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()].damage = 97;
        this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()].interval = 14;
        this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()].cooldown = 80;
        this.attacks[ActionId.MOVE_HAMMER.ordinal()] = new AttackSlot(this);
        this.attacks[ActionId.MOVE_HAMMER.ordinal()].damage = 111;
        this.attacks[ActionId.MOVE_HAMMER.ordinal()].interval = 15;
        this.attacks[ActionId.MOVE_HAMMER.ordinal()].cooldown = 60;
        this.attacks[ActionId.ATTACK_HAMMER.ordinal()] = new AttackSlot(this);
        this.attacks[ActionId.ATTACK_HAMMER.ordinal()].damage = 126;
        this.attacks[ActionId.ATTACK_HAMMER.ordinal()].interval = 15;
        this.attacks[ActionId.ATTACK_HAMMER.ordinal()].cooldown = 80;
        // Initial attackFrame; setClassAndCommand replaces it with the value for the chosen class.
        this.attackFrame = this.attacks[1].damage + (this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()].interval - 3);
        this.attacks[ActionId.DIE.ordinal()] = new AttackSlot(this);
        this.attacks[ActionId.DIE.ordinal()].damage = 236;
        this.attacks[ActionId.DIE.ordinal()].interval = 13;
        this.attacks[ActionId.DIE.ordinal()].cooldown = 110;
        this.attacks[ActionId.STAGGER.ordinal()] = new AttackSlot(this);
        this.attacks[ActionId.STAGGER.ordinal()].damage = 141;
        this.attacks[ActionId.STAGGER.ordinal()].interval = 15;
        this.attacks[ActionId.STAGGER.ordinal()].cooldown = 70;
        // Starts on the first frame of the swordsman move animation.
        this.textureId = this.attacks[ActionId.MOVE_SWORDSMAN.ordinal()].damage;
        // Each warrior sets its own hit box.
        this.hitMin.x = -(this.reach - 4);
        this.hitMin.y = -(this.reach - 4);
        this.hitMax.x = this.reach - 4;
        this.hitMax.y = this.reach - 4;
        // 0.5 px per tick in 16.16 fixed point until rollAttackSpeed picks a speed.
        this.speed = 32768.0f;
        // tileSize / 3 is integer division, so tileSize 32 gives 10 and the sprite becomes 42 px
        // square, replacing the SPRITE_SIZE values set above.
        final float extra = (float) Math.ceil(GameWorld.tileSize / 3);
        final int tile = GameWorld.tileSize;
        this.spriteHeight = (int) Math.floor(extra) + tile;
        this.spriteWidth = this.spriteHeight;
        this.lastUpdateTime = System.currentTimeMillis();
        // activate later sets this to 20.
        this.hitPoints = 10;
        // Resets the shared sound timers for every warrior, not just this one.
        WarriorActor.lastSoundTime = 0L;
        WarriorActor.soundCooldown = 0L;
        WarriorActor.lastBarrelHitTime = 0L;
        this.stepSize = GameWorld.tileSize * 3;
        // PathState keeps this warrior's route for followPath; activate resets it.
        this.pathfinder = new PathState(Objects.requireNonNull(this.level));
        this.currentAction = ActionId.MOVE_SWORDSMAN.ordinal();
    }

    // Plays the sound only once the previous throttled sound has finished.
    protected static void playSoundThrottled(final SoundManager sm, final SkeletonSound sound, final long now) {
        // Because the timers are static, only one throttled sound plays at a time across all
        // warriors: a sample lasting 400 played at time 1000 blocks the others until 1400.
        if (now - WarriorActor.lastSoundTime >= WarriorActor.soundCooldown) {
            sm.playSkeletonSound(sound, Priority.MEDIUM);
            WarriorActor.lastSoundTime = now;
            WarriorActor.soundCooldown = sm.sampleDurations[sound.ordinal()];
        }
    }

    protected static SkeletonSound randomImpactSound() {
        // The random value is narrowed to int before being taken modulo 3 to pick one of the three
        // sounds.
        final int index = (int) Rng.next() % WarriorActor.impactSounds.length;
        return WarriorActor.impactSounds[index];
    }

    // Lazily built switch table for ActorState ordinals.
    private static int[] buildPhaseOrdinalMap() {
        // setState acts only on MOVING 2, ATTACKING 3, STANDING_STILL 4, STAGGERING 8, DYING 9 and
        // DEAD 10; every other state falls to no case.
        int[] phaseOrdinals = WarriorActor.phaseOrdinals;
        if (phaseOrdinals == null) {
            phaseOrdinals = new int[ActorState.values().length];
            // Catching NoSuchFieldError lets the table build even if a constant is absent at run
            // time, leaving its entry 0.
            try {
                phaseOrdinals[ActorState.ATTACKING.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.BACKTRACKING.ordinal()] = 12;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.DEAD.ordinal()] = 10;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.DYING.ordinal()] = 9;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.FOR_SALE.ordinal()] = 13;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.MOVING.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.NAVIGATING_OBSTACLE.ordinal()] = 15;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.NONE.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.OPENED.ordinal()] = 7;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.OPENING.ordinal()] = 6;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.RESPAWNING.ordinal()] = 11;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.STAGGERING.ordinal()] = 8;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.STANDING_STILL.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.TAUNTING.ordinal()] = 14;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                phaseOrdinals[ActorState.THROWING_WEAPON.ordinal()] = 5;
            } catch (NoSuchFieldError ignored) {
            }
            WarriorActor.phaseOrdinals = phaseOrdinals;
        }
        return phaseOrdinals;
    }

    // Lazily built switch table for Speed ordinals.
    private static int[] buildSpeedOrdinalMap() {
        // applySpeed acts on SLOW 2, MEDIUM 3 and FAST 4; NONE maps to 1, which has no case, so
        // the speed is kept.
        int[] speedOrdinals = WarriorActor.speedOrdinals;
        if (speedOrdinals == null) {
            speedOrdinals = new int[Speed.values().length];
            try {
                speedOrdinals[Speed.FAST.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                speedOrdinals[Speed.MEDIUM.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                speedOrdinals[Speed.NONE.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                speedOrdinals[Speed.SLOW.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            WarriorActor.speedOrdinals = speedOrdinals;
        }
        return speedOrdinals;
    }

    // Lazily built switch table for Side ordinals.
    private static int[] buildRoleOrdinalMap() {
        // setClassAndCommand acts only on HAMMERMAN 1 and SWORDSMAN 2; MAGE and ARCHMAGE keep the
        // current animation and attack frame.
        int[] roleOrdinals = WarriorActor.roleOrdinals;
        if (roleOrdinals == null) {
            roleOrdinals = new int[Side.values().length];
            try {
                roleOrdinals[Side.ARCHMAGE.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                roleOrdinals[Side.HAMMERMAN.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                roleOrdinals[Side.MAGE.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                roleOrdinals[Side.SWORDSMAN.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            WarriorActor.roleOrdinals = roleOrdinals;
        }
        return roleOrdinals;
    }

    /**
     * activate overwrites hitPoints with 20, so the value set here holds only when this runs after
     * activate. It also reads currentAction, which setClassAndCommand sets.
     */
    public final void rollAttackSpeed(final int levelNumber, final float speedModifier, final int hitPointsPerLevel) {
        // hitPoints is also the hit pool that item hits in update subtract from.
        this.hitPoints = levelNumber * hitPointsPerLevel;
        // Speeds are 16.16 values before scaling: roll 9 gives 2.3 px per tick, or 1.9 when
        // levelNumber is 3 or less; roll 8 gives 1.8; anything below 8, negative rolls included,
        // gives 1.6.
        final long roll = Rng.next() % 10L;
        if (roll >= 9L) {
            if (levelNumber > 3) {
                this.speed = 150732.8f;
            } else {
                this.speed = 124518.4f;
            }
        } else if (roll > 7L) {
            this.speed = 117964.8f;
        } else {
            this.speed = 104857.6f;
        }
        // Actions 6 and 5 override the roll and replace hitPoints, e.g. levelNumber 4 gives 4 × 10
        // + 20 = 60 for action 6. Action 6 moves 2.8 px per tick, action 5 0.5.
        if (this.currentAction == 6) {
            this.speed = 183500.8f;
            this.hitPoints = levelNumber * 10 + 20;
        } else if (this.currentAction == 5) {
            this.speed = 32768.0f;
            this.hitPoints = levelNumber * 8 + 20;
        }
        // The modifier is added only while the rolled speed is below Necromancer.sharedSpeed, and
        // both are compared in unscaled 16.16 units.
        if (this.speed < Necromancer.sharedSpeed) {
            this.speed += speedModifier;
        }
        // Scaling comes last, so rolls, overrides and modifier are all scaled; for example,
        // 104857.6 (1.6 px) times scale 2 gives 3.2 px per tick.
        this.speed *= GameWorld.scale;
    }

    /**
     * x and y are pixels while column and row hold tile indexes, e.g. 100 / 32 gives tile 3. No
     * tile is marked here, unlike in tryStepAside.
     */
    protected final void setMoveGoal(final int posX, final int posY) {
        this.moveGoal.x = posX;
        this.moveGoal.y = posY;
        this.moveGoal.column = posX / GameWorld.tileSize;
        this.moveGoal.row = posY / GameWorld.tileSize;
        // update turns a live move goal into pathGoal on its next MOVING tick. clearPathGoal,
        // clearStuckPath or the dead branch of update clear it.
        this.hasMoveGoal = true;
    }

    public void setClassAndCommand(final Side unitClass, final CrateContent command) {
        switch (buildRoleOrdinalMap()[unitClass.ordinal()]) {
            // Swordsman attack frames run 97 to 110 and attackFrame becomes 97 + 14 - 3 = 108.
            // Hammer frames run 126 to 140 and attackFrame becomes 126 + 15 - 3 = 138. Either way
            // the hit lands three frames before the cycle ends.
            case 2:
                this.currentAction = ActionId.MOVE_SWORDSMAN.ordinal();
                this.attackFrame = this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()].damage + (this.attacks[ActionId.ATTACK_SWORDSMAN.ordinal()].interval - 3);
                break;
            case 1:
                this.currentAction = ActionId.MOVE_HAMMER.ordinal();
                this.attackFrame = this.attacks[ActionId.ATTACK_HAMMER.ordinal()].damage + (this.attacks[ActionId.ATTACK_HAMMER.ordinal()].interval - 3);
                break;
        }
        // Stored even for classes the switch ignores. setState uses it to pick the attack
        // animation, and anything other than SWORDSMAN gets the hammer one.
        this.unitClass = unitClass;
        this.pendingCommand = command;
    }

    /**
     * The listener's increment runs each time this warrior enters DEAD.
     */
    public final void setDeathListener(final Cooldown deathListener) {
        this.deathListener = deathListener;
    }

    /**
     * Only takes effect while knockedBack is true, when MOVING ticks follow the PathState route.
     * SLOW gives a third of a pixel per tick (65536 / 3), MEDIUM 1.3 and FAST 1.8. Unlike
     * rollAttackSpeed, these values are not multiplied by GameWorld.scale.
     */
    public final void applySpeed(final Speed speedSetting) {
        if (this.knockedBack) {
            switch (buildSpeedOrdinalMap()[speedSetting.ordinal()]) {
                case 2:
                    this.speed = 21845.334f;
                    break;
                case 3:
                    this.speed = 85196.8f;
                    break;
                case 4:
                    this.speed = 117964.8f;
                    break;
            }
        }
    }

    @Override
    public void setState(final ActorState newState) {
        if (this.state != newState) {
            switch (buildPhaseOrdinalMap()[newState.ordinal()]) {
                case 4: {
                    final Point velocity = this.velocity;
                    this.velocity.y = 0;
                    velocity.x = 0;
                    break;
                }
                // With a pending drop the warrior is not stopped here, so the next update's dead
                // branch can place the pickup before it calls stop.
                case 10:
                    if (this.deathListener != null) {
                        this.deathListener.increment();
                    }
                    if (this.pendingCommand == CrateContent.NONE) {
                        this.stop();
                        break;
                    }
                    break;
                case 2:
                    this.flags |= 0x40;
                    // MOVING replays the class's move animation.
                    this.attackIndex = this.currentAction;
                    break;
                case 3:
                    this.flags |= 0x40;
                    // The velocity at the start of the attack is kept for STAGGERING to restore.
                    this.savedSpeed.x = this.velocity.x;
                    this.savedSpeed.y = this.velocity.y;
                    if (this.unitClass == Side.SWORDSMAN) {
                        this.attackIndex = ActionId.ATTACK_SWORDSMAN.ordinal();
                        break;
                    }
                    this.attackIndex = ActionId.ATTACK_HAMMER.ordinal();
                    break;
                case 8:
                    this.attackIndex = ActionId.STAGGER.ordinal();
                    // savedSpeed is shifted by 16 here; in update, item.bounceVelocity receives
                    // savedSpeed just before STAGGERING is set.
                    this.velocity.x = this.savedSpeed.x << 16;
                    this.velocity.y = this.savedSpeed.y << 16;
                    break;
                case 9: {
                    this.attackIndex = ActionId.DIE.ordinal();
                    // 0xFFFFFFBF clears bit 0x40, which MOVING, ATTACKING and activate set.
                    this.flags &= 0xFFFFFFBF;
                    final Point velocity = this.velocity;
                    this.velocity.y = 0;
                    velocity.x = 0;
                    break;
                }
            }
            this.state = newState;
            // Restarts at the new slot's first frame. spawnTime 0 makes the next update advance a
            // frame at once, and hasTarget false means the new cycle is not yet complete.
            this.textureId = this.attacks[this.attackIndex].damage;
            this.spawnTime = 0L;
            this.hasTarget = false;
        }
    }

    @Override
    public final void activate(final GameWorld world) {
        this.contactCount = 0;
        this.target = null;
        this.active = true;
        this.pathGoal = null;
        this.knockedBack = false;
        this.pathPending = false;
        this.hasMoveGoal = false;
        this.animFrame = 16;
        this.flags |= 0x40;
        this.hitPoints = 20;
        this.reachedGoal = false;
        this.attackReady = false;
        this.attackTarget = null;
        this.stepCounter = 0;
        this.stuckSince = 0L;
        this.pathfinder.reset();
        this.hasTarget = false;
        this.setState(ActorState.MOVING);
    }

    @Override
    public void update(final GameWorld world, final long now) {
        if (this.paused) {
            return;
        }
        this.updateLight(world);
        if (this.state != ActorState.DEAD) {
            this.attackTarget = null;
            // moveX and moveY decide whether this tick's velocity is applied on each axis;
            // contacts, hits and collisions clear them.
            boolean moveX = true;
            boolean moveY = true;
            int blockerCount = 0;
            for (int i = 0; i < this.contactCount; ++i) {
                if (this.contacts[i].actor != null) {
                    final Actor other = this.contacts[i].actor;
                    if (other.active) {
                        final byte sides = this.contacts[i].blockedSides;
                        // Contacts with typeCode 2000 are ignored while knockedBack is false, those
                        // with 2001 while it is true, and any with typeCode 6000 or more always.
                        if (other.typeCode != 2000 || this.knockedBack) {
                            if (other.typeCode != 2001 || !this.knockedBack) {
                                if (other.typeCode < 6000) {
                                    // Actors flagged 0x2 count as blockers. One with hitPoints
                                    // above 0 starts an attack unless this warrior is staggering;
                                    // one with typeCode 100 makes it stand still.
                                    if ((other.flags & 0x2) != 0x0) {
                                        ++blockerCount;
                                        if (this.state == ActorState.ATTACKING) {
                                            this.attackTarget = other;
                                        } else if (other.hitPoints > 0) {
                                            if (this.state != ActorState.STAGGERING) {
                                                this.attackTarget = other;
                                                this.setState(ActorState.ATTACKING);
                                            }
                                        } else if (other.typeCode == 100) {
                                            this.setState(ActorState.STANDING_STILL);
                                        }
                                    } else if ((other.flags & 0x20) != 0x0 && this.state != ActorState.DYING) {
                                        // Contacts flagged 0x20 are cast to Item, and their hits
                                        // are taken unless this warrior is already dying.
                                        final Item item = (Item) other;
                                        if (item.state == ActorState.ATTACKING || item.state == ActorState.DYING) {
                                            // Only items in ATTACKING or DYING state hit; stopping
                                            // the item first means each hit counts once.
                                            item.stop();
                                            // Positions are 16.16 fixed point.
                                            final int playerX = world.playerSprite.position.x >> 16;
                                            final int playerY = world.playerSprite.position.y >> 16;
                                            final int selfX = this.position.x >> 16;
                                            final int selfY = this.position.y >> 16;
                                            final int dx = Math.abs(playerX - selfX);
                                            final int dy = Math.abs(playerY - selfY);
                                            int closeHit = 0;
                                            boolean nearPlayer = false;
                                            // A Manhattan distance under two tiles counts as a
                                            // close hit. With tileSize 32, a player 30 px across
                                            // and 20 px down is 50 < 64 away, so the player turns
                                            // to the opposite of this warrior's facing and no
                                            // effect spawns.
                                            if (dx + dy < WarriorActor.tileSize * 2) {
                                                int opposite = this.opposite(this.animFrame);
                                                world.playerSprite.turnTo(opposite, true);
                                                closeHit = 1;
                                                nearPlayer = true;
                                            } else {
                                                world.getLayers().spawnEffect(item.getEffectType(), item.position, 0.0f);
                                            }
                                            item.bounceVelocity(this.savedSpeed, this.velocity);
                                            final int damage = item.rollHitDamage(nearPlayer);
                                            // hitPoints serves as this warrior's remaining hit
                                            // points: activate sets 20, so hits adding up to 20 or
                                            // more kill, unless rollAttackSpeed has set it higher.
                                            this.hitPoints -= damage;
                                            if (item.isLethal(damage)) {
                                                world.getCameraMode().reset();
                                            }
                                            if (this.hitPoints <= 0) {
                                                final Point velocity = this.velocity;
                                                this.velocity.y = 0;
                                                velocity.x = 0;
                                                this.setState(ActorState.DYING);
                                                item.owner.addGold(100);
                                                ++item.owner.deathVariant;
                                                playSoundThrottled(world.getMusic(), SkeletonSound.SKELETON_DEATH, now);
                                                moveY = (moveX = false);
                                                // Leaves the contact loop, so later contacts are not
                                                // processed this tick.
                                                break;
                                            }
                                            // A non-lethal hit pays 10 gold and staggers the
                                            // warrior; the sound depends on how close the player
                                            // was.
                                            item.owner.addGold(10);
                                            this.setState(ActorState.STAGGERING);
                                            if (closeHit == 0) {
                                                playSoundThrottled(world.getMusic(), randomImpactSound(), now);
                                                moveY = (moveX = false);
                                            } else {
                                                playSoundThrottled(world.getMusic(), SkeletonSound.MULCH_1, now);
                                                moveY = (moveX = false);
                                            }
                                        }
                                    } else {
                                        // Blocked-side bits stop motion into the contact: 0x8
                                        // stops negative x, 0x10 positive x, 0x4 negative y and
                                        // 0x1 positive y.
                                        if ((sides & 0x8) != 0x0 && this.velocity.x < 0) {
                                            moveX = false;
                                        } else if ((sides & 0x10) != 0x0 && this.velocity.x > 0) {
                                            moveX = false;
                                        }
                                        if ((sides & 0x4) != 0x0 && this.velocity.y < 0) {
                                            moveY = false;
                                        } else if ((sides & 0x1) != 0x0 && this.velocity.y > 0) {
                                            moveY = false;
                                        }
                                        // The cast relies on typeCode 1101 being set only by the
                                        // WarriorActor constructor. Skipped while a move goal
                                        // exists, so a step-aside goal is not replaced every tick.
                                        if (other.typeCode == 1101 && (other.state == ActorState.ATTACKING || other.state == ActorState.STAGGERING) && !this.hasMoveGoal) {
                                            this.tryStepAside(world, (WarriorActor) other, this.tmpVector);
                                            // tryStepAside writes 1 for each axis that may keep
                                            // moving; for a MAGE both are 1.
                                            moveX = (this.tmpVector.x == 1);
                                            if (this.tmpVector.y == 1) {
                                                moveY = true;
                                            } else {
                                                moveY = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // attacking is cleared when both axes may move, and set again below when a MOVING
            // warrior fails to change position.
            if (moveX && moveY) {
                this.attacking = false;
            }
            // ATTACKING and DYING changes wait for hasTarget, which is true only after the current
            // cycle wrapped. An attack ends when no blocker is left, and a finished death
            // animation makes the warrior DEAD and ends the tick before contacts are cleared and
            // super.update runs. STANDING_STILL ends as soon as no contacts remain.
            if (blockerCount == 0 && this.state == ActorState.ATTACKING && this.hasTarget) {
                this.setState(ActorState.MOVING);
            } else if (this.contactCount == 0 && this.state == ActorState.STANDING_STILL) {
                this.setState(ActorState.MOVING);
            } else if (this.state == ActorState.DYING && this.hasTarget) {
                this.setState(ActorState.DEAD);
                return;
            }
            int pushX = 0;
            int pushY = 0;
            // clipMove reports wall collisions and writes the push direction into tmpVector.
            this.collisionFlags = this.clipMove(world, this.tmpVector);
            if (this.collisionFlags != 0) {
                pushX = this.tmpVector.x;
                pushY = this.tmpVector.y;
                this.blockedFlag = ((this.collisionFlags & 0x2) != 0x0);
                // A collision without bit 0x2 drops any detour goal and unmarks its tile.
                if (!this.blockedFlag) {
                    this.clearPathGoal(world);
                }
                if (pushX != 0 && pushY != 0 && this.blockedFlag) {
                    // Blocked with push on both axes: the detour goes stepSize along the push on x
                    // and a quarter tile against it on y. With tileSize 32, position (100, 200)
                    // and push (1, 1), the goal is (196, 192).
                    this.setMoveGoal((this.position.x >> 16) + this.stepSize * pushX, (this.position.y >> 16) + (GameWorld.tileSize >> 2) * -pushY);
                } else {
                    if (pushX != 0) {
                        moveX = false;
                        // Blocked on x while not moving vertically: the detour goes stepSize
                        // toward positive y.
                        if (this.velocity.y == 0 && this.blockedFlag) {
                            this.setMoveGoal(this.position.x >> 16, (this.position.y >> 16) + this.stepSize);
                        }
                    }
                    if (pushY != 0) {
                        // Blocked on y while not moving horizontally: the detour goes stepSize
                        // toward positive x. When both pushes are set, the first branch handles it
                        // instead.
                        if (this.velocity.x == 0 && this.blockedFlag) {
                            this.setMoveGoal((this.position.x >> 16) + this.stepSize, this.position.y >> 16);
                        }
                        moveY = false;
                    }
                }
            }
            if (this.state == ActorState.MOVING) {
                // A detour goal takes priority. Otherwise the warrior heads for an exit until
                // knockedBack is set, then follows the PathState route.
                if (this.hasMoveGoal) {
                    this.pathGoal = this.moveGoal;
                    this.pathPending = true;
                } else if (!this.knockedBack) {
                    this.pathToTarget(world);
                } else {
                    this.followPath(world);
                }
            } else if (this.state == ActorState.ATTACKING) {
                this.velocity.x = 0;
                this.velocity.y = 0;
                // attackReady was raised by an earlier tick's frame advance.
                if (this.attackTarget != null && this.attackReady) {
                    this.attackTarget.onDamage(this.attackCooldown);
                    this.attackReady = false;
                    // The effect spawns halfway between the two 16.16 positions.
                    this.impactPosition.x = (this.position.x + this.attackTarget.position.x) / 2;
                    this.impactPosition.y = (this.position.y + this.attackTarget.position.y) / 2;
                    world.getLayers().spawnEffect(EffectType.IMPACT1, this.impactPosition, 0.0f);
                    if (this.attackTarget.typeCode == 2001) {
                        final SoundManager music = world.getMusic();
                        final SkeletonSound skeletonSound = SkeletonSound.BARREL_HIT;
                        // Barrel hits have their own shared 500 ms throttle; other targets play
                        // the attack sound on every hit.
                        if (now - WarriorActor.lastBarrelHitTime >= 500L) {
                            music.playSkeletonSound(skeletonSound, Priority.MEDIUM);
                            WarriorActor.lastBarrelHitTime = now;
                        }
                    } else {
                        world.getMusic().playSkeletonSound(SkeletonSound.ZOMBIE_ATTACK, Priority.HIGH);
                    }
                }
            } else if (this.state == ActorState.STAGGERING && this.hasTarget) {
                this.setState(ActorState.MOVING);
            }
            if (this.state == ActorState.MOVING) {
                // After four ticks without moving, axes that no collision pushed are retried even
                // if contacts blocked them.
                if (this.stepCounter >= 4) {
                    if (pushX == 0) {
                        moveX = true;
                    }
                    if (pushY == 0) {
                        moveY = true;
                    }
                    this.stepCounter = 0;
                }
                final int oldX = this.position.x;
                final int oldY = this.position.y;
                this.updateVelocity(world);
                if (moveX) {
                    this.position.x += this.velocity.x;
                }
                if (moveY) {
                    this.position.y += this.velocity.y;
                }
                // Dies after being stuck in place for two minutes.
                if (this.position.isAt(oldX, oldY) && this.state == ActorState.MOVING) {
                    this.attacking = true;
                    ++this.stepCounter;
                    // stuckSince goes back to 0 on any movement, so only 120000 ms of unbroken
                    // stillness counts.
                    if (this.stuckSince == 0L) {
                        this.stuckSince = now;
                    } else if (now - this.stuckSince > 120000L) {
                        this.setState(ActorState.DYING);
                    }
                } else {
                    this.stuckSince = 0L;
                }
            }
            // Runs in every living state and drops a detour goal the warrior can no longer move
            // toward.
            this.clearStuckPath(world, moveX, moveY);
            // Clears this tick's contacts so they are not handled again.
            this.contactCount = 0;
            // Advances one frame every cooldown ms of the current slot. baseU and baseV take the
            // frame being left, then textureId moves on. Reaching damage + interval wraps back to
            // damage and sets hasTarget for the cycle end; for example, MOVE_SWORDSMAN frame 97
            // wraps to 84.
            if (now - this.spawnTime >= this.attacks[this.attackIndex].cooldown) {
                this.baseU = this.textureU[this.textureId];
                this.baseV = this.textureV[this.textureId];
                ++this.textureId;
                this.hasTarget = false;
                if (this.textureId == this.attacks[this.attackIndex].damage + this.attacks[this.attackIndex].interval) {
                    this.textureId = this.attacks[this.attackIndex].damage;
                    this.hasTarget = true;
                }
                // attackReady is true only on the advance that lands on attackFrame.
                if (this.textureId == this.attackFrame) {
                    this.attackReady = true;
                } else {
                    this.attackReady = false;
                }
                this.spawnTime = now;
            }
            // Facing follows velocity at most every 500 ms, and only while MOVING.
            if (now - this.lastUpdateTime > 500L) {
                if (this.state == ActorState.MOVING) {
                    this.animFrame = this.combineDirs(this.velocity.x, this.velocity.y);
                    this.turnTo(this.animFrame, false);
                }
                this.lastUpdateTime = now;
            }
            // The base-class update runs last, after this tick's position change.
            super.update(world, now);
        } else {
            // A crate drops only if a command is pending, knockedBack is set and more than 3000 ms
            // have passed since a crate last opened (ItemCrate.getLastBlastTime()).
            if (this.pendingCommand != CrateContent.NONE && this.knockedBack && now - ItemCrate.getLastBlastTime() > 3000L) {
                world.placePickup(this.pendingCommand, this.position.x, this.position.y);
            }
            // Unmarks the detour tile before stopping.
            if (this.hasMoveGoal && this.pathGoal != null) {
                world.setTileMarked(this.pathGoal.column, this.pathGoal.row, false);
                this.hasMoveGoal = false;
            }
            this.stop();
        }
    }

    /**
     * Outside ATTACKING, drops a live detour goal and unmarks its tile when the warrior is not
     * moving, or when every axis it moves on is blocked this tick. Velocity (x, 0) with canMoveX
     * false drops the goal, while (x, y) with only canMoveX false keeps it.
     */
    protected final void clearStuckPath(final GameWorld world, final boolean canMoveX, final boolean canMoveY) {
        if (this.state != ActorState.ATTACKING && this.pathGoal != null && this.hasMoveGoal) {
            if (this.velocity.x == 0 && this.velocity.y == 0) {
                world.setTileMarked(this.pathGoal.column, this.pathGoal.row, false);
                this.hasMoveGoal = false;
                this.pathGoal = null;
                this.pathPending = false;
            } else if ((this.velocity.x == 0 || !canMoveX) && (this.velocity.y == 0 || !canMoveY)) {
                world.setTileMarked(this.pathGoal.column, this.pathGoal.row, false);
                this.hasMoveGoal = false;
                this.pathGoal = null;
                this.pathPending = false;
            }
        }
    }

    // Picks a free tile beside a busy warrior and makes it the move goal.
    protected final boolean tryStepAside(final GameWorld world, final WarriorActor warriorActor, final Point point) {
        // Returns false when the other warrior's facing is not 2, 4, 16, 18, 20, 32, 34 or 36, or
        // when both candidate tiles are taken; point is then left unwritten.
        boolean result = true;
        final int tileX = warriorActor.tile.x;
        final int tileY = warriorActor.tile.y;
        // A mage is not stepped around: both axes stay free and no goal is set.
        if (warriorActor.kind == EntityKind.MAGE) {
            point.x = 1;
            point.y = 1;
        } else {
            int stepX;
            int stepY;
            int firstX;
            int firstY;
            int secondX;
            int secondY;
            // The facing picks two diagonal candidate tiles beside the other warrior and the axis
            // to keep moving on. Facings 16, 18 and 20 use row tileY + 1 and facings 32, 34 and 36
            // use row tileY - 1, both keeping x movement. Facing 2 uses column tileX + 1 and
            // facing 4 column tileX - 1, both keeping y movement.
            switch (warriorActor.animFrame) {
                case 16:
                case 18:
                case 20:
                    firstX = tileX + 1;
                    firstY = tileY + 1;
                    secondX = tileX - 1;
                    secondY = tileY + 1;
                    stepX = 1;
                    stepY = 0;
                    break;
                case 32:
                case 34:
                case 36:
                    firstX = tileX + 1;
                    firstY = tileY - 1;
                    secondX = tileX - 1;
                    secondY = tileY - 1;
                    stepX = 1;
                    stepY = 0;
                    break;
                case 2:
                    firstX = tileX + 1;
                    firstY = tileY + 1;
                    secondX = tileX + 1;
                    secondY = tileY - 1;
                    stepX = 0;
                    stepY = 1;
                    break;
                case 4:
                    firstX = tileX - 1;
                    firstY = tileY + 1;
                    secondX = tileX - 1;
                    secondY = tileY - 1;
                    stepX = 0;
                    stepY = 1;
                    break;
                default:
                    return false;
            }
            final int tileFlags = world.getTileFlags(firstX, firstY);
            // Tile flag 0x1 or 0x8 rules a tile out, and the second candidate is tried.
            if ((tileFlags & 0x1) != 0x0 || (tileFlags & 0x8) != 0x0) {
                final int tileFlags2 = world.getTileFlags(secondX, secondY);
                if ((tileFlags2 & 0x1) != 0x0 || (tileFlags2 & 0x8) != 0x0) {
                    result = false;
                } else {
                    // The goal sits tileSize - reach into the tile, its centre for reach 16 and
                    // tileSize 32: tile (6, 8) gives (208, 272).
                    this.moveGoal.x = GameWorld.tileSize * secondX + (GameWorld.tileSize - this.reach);
                    this.moveGoal.y = GameWorld.tileSize * secondY + (GameWorld.tileSize - this.reach);
                    this.moveGoal.column = secondX;
                    this.moveGoal.row = secondY;
                    this.hasMoveGoal = true;
                    // The mark is removed by clearPathGoal, clearStuckPath or the dead branch of
                    // update.
                    world.setTileMarked(secondX, secondY, true);
                    point.x = stepX;
                    point.y = stepY;
                }
            } else {
                this.moveGoal.x = GameWorld.tileSize * firstX + (GameWorld.tileSize - this.reach);
                this.moveGoal.y = GameWorld.tileSize * firstY + (GameWorld.tileSize - this.reach);
                this.moveGoal.column = firstX;
                this.moveGoal.row = firstY;
                this.hasMoveGoal = true;
                world.setTileMarked(firstX, firstY, true);
                point.x = stepX;
                point.y = stepY;
            }
        }
        return result;
    }

    /**
     * While MOVING, steers each axis toward the goal. The goal is the target's 16.16 position,
     * with the player sprite as the default target, or pathGoal in pixels shifted into 16.16 when
     * pathPending is true. Each axis steps by speed, or by the exact remaining distance when
     * closer, so the warrior lands on the goal: with speed 117964.8 (1.8 px) and 32768 (0.5 px)
     * left, velocity becomes 32768.
     */
    protected final void updateVelocity(final GameWorld world) {
        if (this.state == ActorState.MOVING) {
            if (this.target == null) {
                this.target = world.playerSprite;
            }
            final int curX = this.position.x;
            final int curY = this.position.y;
            final int goalX;
            final int goalY;
            if (!this.pathPending) {
                goalX = this.target.position.x;
                goalY = this.target.position.y;
            } else {
                goalX = this.pathGoal.x << 16;
                goalY = this.pathGoal.y << 16;
            }
            if (curX < goalX) {
                final int distance = goalX - curX;
                if (distance < this.speed) {
                    this.velocity.x = distance;
                } else {
                    this.velocity.x = (int) this.speed;
                }
            } else if (curX > goalX) {
                final int distance = curX - goalX;
                if (distance < this.speed) {
                    this.velocity.x = -distance;
                } else {
                    this.velocity.x = -(int) this.speed;
                }
            } else {
                this.velocity.x = 0;
            }
            if (curY < goalY) {
                final int distance = goalY - curY;
                if (distance < this.speed) {
                    this.velocity.y = distance;
                } else {
                    this.velocity.y = (int) this.speed;
                }
            } else if (curY > goalY) {
                final int distance = curY - goalY;
                if (distance < this.speed) {
                    this.velocity.y = -distance;
                } else {
                    this.velocity.y = -(int) this.speed;
                }
            } else {
                this.velocity.y = 0;
            }
        } else if (this.state == ActorState.ATTACKING) {
            final Point velocity = this.velocity;
            this.velocity.y = 0;
            velocity.x = 0;
        }
    }

    /**
     * Lets Pathfinder.updateRoute advance the PathState route, then copies its result: whether a
     * target is pending, the target itself, and its blocked flag into reachedGoal.
     */
    protected final void followPath(final GameWorld world) {
        Pathfinder.updateRoute(world, this, this.pathfinder);
        this.pathPending = this.pathfinder.hasTarget;
        this.pathGoal = this.pathfinder.target;
        this.reachedGoal = this.pathfinder.blocked;
    }

    /**
     * With no exits, switches to route-following at once. Otherwise keeps one exit, chosen by
     * offsetX, as pathGoal and steers to it. On reaching the exit's tile it sets knockedBack,
     * drops the exit and asks PathState for a route in the same tick.
     */
    protected final void pathToTarget(final GameWorld world) {
        if (world.getExitCount() == 0) {
            this.knockedBack = true;
        } else {
            if (this.pathGoal == null) {
                this.pathGoal = world.getExit(this.offsetX);
            }
            if (this.tile.x == this.pathGoal.column && this.tile.y == this.pathGoal.row) {
                this.knockedBack = true;
                this.pathPending = false;
                this.pathGoal = null;
                this.followPath(world);
            } else {
                this.pathPending = true;
            }
        }
    }

    /**
     * Does nothing without a live detour goal. Otherwise unmarks the goal's tile and stops
     * steering to pathGoal, so the next MOVING tick falls back to exit or route steering.
     */
    protected final void clearPathGoal(final GameWorld world) {
        if (this.hasMoveGoal) {
            world.setTileMarked(this.moveGoal.column, this.moveGoal.row, false);
            this.hasMoveGoal = false;
            this.pathGoal = null;
            this.pathPending = false;
        }
    }

    static {
        // Captured once at class initialization from the inherited tileSize.
        SPRITE_SIZE = WarriorActor.tileSize;
        impactSounds = new SkeletonSound[]{SkeletonSound.SKELETON_IMPACT_1, SkeletonSound.SKELETON_IMPACT_2, SkeletonSound.SKELETON_IMPACT_3};
        WarriorActor.lastSoundTime = 0L;
        WarriorActor.lastBarrelHitTime = 0L;
        WarriorActor.soundCooldown = 0L;
    }
}
