/*
 * Drives one zombie enemy through a per-update state machine. update reads the contacts gathered
 * for it, takes damage from items, attacks flagged actors and sidesteps busy zombies. It then
 * steers toward the player, an exit tile, a claimed tile or a routed node, and advances its
 * animation. setState does the entry work for each state and restarts an animation slot; a
 * finished cycle of that slot (hasTarget) ends DYING, STAGGERING and ATTACKING. setMoveType must
 * run before configureAttack for type speeds and health to apply, and activate resets hitPoints to
 * 20. The static sound timers are shared by every instance.
 */
package com.draledex.zombietombs.entities;

import java.util.Objects;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Rng;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.GridEntity;
import com.draledex.zombietombs.engine.PathState;
import com.draledex.zombietombs.engine.Pathfinder;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SoundManager;
import com.draledex.zombietombs.engine.ZombieSound;

public final class ZombieAi extends Actor {
    /**
     * Lazily built tables from an enum ordinal to the case label tested by the switches in
     * setState, applySpeed and setMoveType. An ordinal left at 0 matches no case in the first two
     * and falls to the default in setMoveType.
     */
    private static int[] stateMap;
    private static int[] speedMap;
    private static int[] moveMap;
    /**
     * One of these is picked at random for a hit that spilled no blood.
     */
    private static final ZombieSound[] painSounds = {ZombieSound.ZOMBIE_PAIN_1, ZombieSound.ZOMBIE_PAIN_2, ZombieSound.ZOMBIE_PAIN_3, ZombieSound.ZOMBIE_PAIN_4};
    /**
     * Shared by all instances: lastSoundTime and painCooldown throttle playPainSound so a new
     * sound waits out the previous sample, and lastBarrelTime allows one barrel-hit sound per 500.
     * Each constructor call resets all three.
     */
    private static long lastSoundTime = 0;
    private static long lastBarrelTime = 0;
    private static long painCooldown = 0;
    /**
     * The facing is recomputed from velocity only when more than 500 has passed since this time.
     */
    private long lastThinkTime = 0;
    /**
     * Passed to onDamage once per attack cycle; setMoveType sets it back to 5 unless the type is
     * GENERIC_MOVE2.
     */
    private int hitDamage = 5;
    /**
     * Incremented each time the zombie enters DEAD.
     */
    private Cooldown listener = null;
    /**
     * Holds 0, 4, 5 or 6. It doubles as the attack slot played while MOVING, and 5 and 6 get fixed
     * speed and health in configureAttack.
     */
    private int moveType = 0;
    /**
     * The actor chased when no path goal is in use; the first MOVING update sets it to the player
     * sprite when null.
     */
    Actor target = null;
    /**
     * Node steered to while usePath is true: pathNode, an exit from getExit, or the target copied
     * from PathState.
     */
    GridEntity pathTarget = null;
    boolean usePath = false;
    /**
     * True while pathNode holds a goal. The tile in pathNode's column and row must be unmarked
     * whenever the goal is dropped or replaced.
     */
    boolean pathSet = false;
    /**
     * Copied from PathState by refreshPath.
     */
    boolean blocked = false;
    /**
     * Set when the animation lands on attackFrame; the ATTACKING branch consumes it to deal one
     * hit.
     */
    boolean wantsHit = false;
    /**
     * Cleared at the start of each update, so only contacts seen in the same update can receive a
     * hit.
     */
    Actor attackTarget = null;
    GridEntity pathNode = new GridEntity();
    /**
     * Counts updates in which MOVING produced no movement; reaching 4 forces a retry on the free
     * axes.
     */
    int stuckTicks = 0;
    /**
     * Scratch point written both by clipMove, with the blocked directions, and by the sidestep,
     * with the push axis.
     */
    private Point probe = new Point();
    private Point savedSpeed = new Point();
    /**
     * Reused buffer for the impact effect's position, so no Point is allocated per hit.
     */
    private Point hitPosition = new Point();
    /**
     * 0 means not stuck; otherwise it is the time the current stall began.
     */
    long stuckSince = 0;
    /**
     * The texture frame on which a hit lands: 118 + 15 / 4 = 121, inside slot 1's frames.
     */
    int attackFrame = 0;
    /**
     * Pickup placed when the zombie dies after the exit phase. NONE means nothing is dropped and
     * DEAD stops the zombie at once.
     */
    private CrateContent spawnMode = CrateContent.NONE;
    private int largeSpriteSize = 0;
    /**
     * Set from bit 0x2 of the clipMove result; without it any held path goal is dropped.
     */
    private boolean hasSight = false;
    private int lastResult = 0;
    /**
     * Three tiles, so 96 pixels at tileSize 32; the offset used when clipMove blocking sets a new
     * goal.
     */
    private int stepSize = 0;
    private Pathfinder level = null;
    /**
     * Per-zombie routing state, advanced by Pathfinder.updateRoute in refreshPath.
     */
    private PathState pathfinder = null;


    /**
     * Speeds are 16.16 fixed point, where 65536 is one pixel per update. hitPoints becomes the hit
     * points that projectile damage in update consumes.
     */
    public final void configureAttack(int wave, float bonusSpeed, int healthPerWave, float speedFactor) {
        // For example, wave 4 with healthPerWave 15 gives 60. The moveType 5 and 6 branches below
        // replace this value.
        this.hitPoints = wave * healthPerWave;
        // A nonzero speedFactor counts as pixels per update and returns early, which skips the
        // roll, the moveType overrides and bonusSpeed. For example, 1.5 gives 98304 before
        // scaling.
        if (speedFactor != 0.0f) {
            this.speed = 65536.0f * speedFactor;
            this.speed *= GameWorld.scale;
            return;
        }
        // The roll picks the base speed. A roll of 9 gives 2.3 pixels per update after wave 3,
        // else 1.9. A roll of 8 gives 1.8, and any other roll gives 1.6.
        long roll = Rng.next() % 10;
        if (roll >= 9) {
            if (wave > 3) {
                this.speed = 150732.8f;
            } else {
                this.speed = 124518.4f;
            }
        } else if (roll > 7) {
            this.speed = 117964.8f;
        } else {
            this.speed = 104857.6f;
        }
        // Reads the moveType set by setMoveType. Type 6 moves 2.8 pixels per update, and type 5
        // moves 0.5 with wave * 8 + 20 health (44 at wave 3).
        if (this.moveType == 6) {
            this.speed = 183500.8f;
            this.hitPoints = wave * 10 + 20;
        } else if (this.moveType == 5) {
            this.speed = 32768.0f;
            this.hitPoints = wave * 8 + 20;
        }
        // bonusSpeed is added raw, in the same 16.16 units, only while the speed is under 5 pixels
        // per update (327680), and before scaling.
        if (this.speed < 327680.0f) {
            this.speed += bonusSpeed;
        }
        // Scaling comes last, so the roll, the override and the bonus are all multiplied by
        // GameWorld.scale.
        this.speed *= GameWorld.scale;
    }

    public final void setDeathListener(Cooldown killCounter) {
        this.listener = killCounter;
    }

    public final void applySpeed(final Speed newSpeed) {
        // knockedBack is set by update once the zombie reaches its exit tile or the world has no
        // exits; before that, this call changes nothing.
        if (this.knockedBack) {
            // SLOW is about a third of a pixel per update, MEDIUM 1.3 and FAST 2.8. NONE maps to
            // 1, which has no case, so the current speed is kept.
            switch (getSpeedMap()[newSpeed.ordinal()]) {
                case 2: {
                    this.speed = 21845.334f;
                    break;
                }
                case 3: {
                    this.speed = 85196.8f;
                    break;
                }
                case 4: {
                    this.speed = 183500.8f;
                    break;
                }
            }
        }
    }

    @Override
    public final void setState(final ActorState state) {
        // Entering the current state again does nothing, so the animation is not restarted.
        // activate's setState(MOVING) therefore takes effect only when the zombie is not already
        // MOVING.
        if (this.state != state) {
            // Labels: 2 is MOVING, 3 ATTACKING, 4 STANDING_STILL, 8 STAGGERING, 9 DYING and 10
            // DEAD. Other states only get the common tail below.
            switch (getStateMap()[state.ordinal()]) {
                case 2: {
                    this.flags |= 0x40;
                    // MOVING plays the slot matching the movement type: 0, 4, 5 or 6.
                    this.attackIndex = this.moveType;
                    break;
                }
                // Saves velocity in savedSpeed. STAGGERING later reads it back shifted left by
                // 16, and the item bounce also receives it.
                case 3: {
                    this.flags |= 0x40;
                    this.savedSpeed.x = this.velocity.x;
                    this.savedSpeed.y = this.velocity.y;
                    this.attackIndex = 1;
                    break;
                }
                case 4: {
                    // STANDING_STILL halts at once. update leaves it as soon as no contacts
                    // remain.
                    this.velocity.y = 0;
                    this.velocity.x = 0;
                    break;
                }
                case 8: {
                    // STAGGERING plays slot 3; update moves the zombie by this velocity until one
                    // cycle finishes, then returns to MOVING.
                    this.attackIndex = 3;
                    this.velocity.x = this.savedSpeed.x << 16;
                    this.velocity.y = this.savedSpeed.y << 16;
                    break;
                }
                case 9: {
                    this.attackIndex = 2;
                    // DYING clears bit 0x40, which MOVING and ATTACKING set, and plays slot 2.
                    // update moves to DEAD after one cycle.
                    this.flags &= 0xFFFFFFBF;
                    this.velocity.y = 0;
                    this.velocity.x = 0;
                    break;
                }
                case 10: {
                    // DEAD counts a kill each time it is entered. With a pickup pending, the
                    // zombie is not stopped here: update's DEAD branch places the pickup and then
                    // stops it.
                    if (this.listener != null) {
                        this.listener.increment();
                    }
                    if (this.spawnMode == CrateContent.NONE) {
                        this.stop();
                        break;
                    }
                    break;
                }
            }
            this.state = state;
            // Every transition restarts the new slot at its first frame. spawnTime 0 lets the next
            // update advance a frame at once. hasTarget false marks the cycle unfinished, so exits
            // waiting on a finished cycle wait a full cycle again.
            this.textureId = this.attacks[this.attackIndex].damage;
            this.spawnTime = 0;
            this.hasTarget = false;
        }
    }

    /**
     * GENERIC_MOVE2 gets the larger sprite size, largeSpriteSize, and deals 21 per hit instead of 5. GORILLA
     * and any unmapped type fall to the default, moveType 6.
     */
    public final void setMoveType(MovementType movementType, CrateContent crateContent) {
        // Size and damage are reset first, so a type change does not keep GENERIC_MOVE2's large
        // sprite or 21 damage.
        this.spriteWidth = GameWorld.tileSize;
        this.spriteHeight = GameWorld.tileSize;
        this.hitDamage = 5;
        switch (getMoveMap()[movementType.ordinal()]) {
            case 1: {
                // GENERIC_MOVE1 plays slot 0 and keeps the speed rolled in configureAttack.
                this.moveType = 0;
                break;
            }
            case 2: {
                this.spriteHeight = this.spriteWidth = this.largeSpriteSize;
                this.moveType = 5;
                this.hitDamage = 21;
                break;
            }
            case 3: {
                // SLIDER plays slot 4 and has no speed or health override in configureAttack.
                this.moveType = 4;
                break;
            }

            default:
                this.moveType = 6;
                break;
        }
        this.spawnMode = crateContent;
    }

    @Override
    public final void activate(final GameWorld gameWorld) {
        // Clears every per-life field: the contact list, the chase target, path goals, phase and
        // stall counters, and the PathState route. A reused zombie then starts fresh. animFrame 16
        // is one of the direction codes the sidestep switch reads.
        this.contactCount = 0;
        this.target = null;
        this.active = true;
        this.pathTarget = null;
        this.knockedBack = false;
        this.usePath = false;
        this.pathSet = false;
        this.animFrame = 16;
        this.flags |= 0x40;
        // configureAttack overwrites this only when called after activate.
        this.hitPoints = 20;
        this.blocked = false;
        this.wantsHit = false;
        this.attackTarget = null;
        this.stuckTicks = 0;
        this.stuckSince = 0L;
        this.pathfinder.reset();
        this.hasTarget = false;
        // From DEAD, the constructor's state, this runs the MOVING entry work and restarts the
        // animation.
        this.setState(ActorState.MOVING);
    }

    public ZombieAi(final int typeId, final Pathfinder level) {
        super();
        this.level = level;
        // A new zombie starts DEAD, so update runs only the DEAD branch until activate.
        this.state = ActorState.DEAD;
        this.rotation = 0.0f;
        // typeCode holds the type code passed in. Contact handling compares this field against codes
        // such as 1100.
        this.typeCode = typeId;
        // 76 is 0x4C, which already includes bit 0x40 that setState sets for MOVING and ATTACKING
        // and clears for DYING.
        this.flags = 76;
        this.spriteWidth = tileSize;
        this.spriteHeight = tileSize;
        this.reach = tileSize / 2;
        // Each AttackSlot serves as an animation clip. damage is its first texture frame, interval
        // its frame count and cooldown the time each frame is shown. attackIndex picks the slot:
        // moveType while moving, 1 attacking, 3 staggering and 2 dying.
        this.attacks = new AttackSlot[7];
        this.attacks[0] = new AttackSlot(this);
        this.attacks[0].damage = 54;
        this.attacks[0].interval = 16;
        this.attacks[0].cooldown = 60;
        this.attacks[1] = new AttackSlot(this);
        this.attacks[1].damage = 118;
        this.attacks[1].interval = 15;
        this.attacks[1].cooldown = 80;
        // Slot 1 spans frames 118 to 132, so frame 121 comes once per attack cycle.
        this.attackFrame = this.attacks[1].damage + this.attacks[1].interval / 4;
        this.attacks[2] = new AttackSlot(this);
        this.attacks[2].damage = 144;
        this.attacks[2].interval = 15;
        this.attacks[2].cooldown = 110;
        this.attacks[3] = new AttackSlot(this);
        this.attacks[3].damage = 133;
        this.attacks[3].interval = 11;
        this.attacks[3].cooldown = 70;
        this.attacks[4] = new AttackSlot(this);
        this.attacks[4].damage = 70;
        this.attacks[4].interval = 17;
        this.attacks[4].cooldown = 90;
        this.attacks[5] = new AttackSlot(this);
        this.attacks[5].damage = 87;
        this.attacks[5].interval = 16;
        this.attacks[5].cooldown = 120;
        this.attacks[6] = new AttackSlot(this);
        this.attacks[6].damage = 103;
        this.attacks[6].interval = 15;
        this.attacks[6].cooldown = 30;
        this.textureId = this.attacks[0].damage;
        // The hit box spans plus or minus (reach - 4) around the position; at reach 16 that is -12
        // to 12 on each axis.
        this.hitMin.x = -(this.reach - 4);
        this.hitMin.y = -(this.reach - 4);
        this.hitMax.x = this.reach - 4;
        this.hitMax.y = this.reach - 4;
        // Half a pixel per update until configureAttack sets the real speed.
        this.speed = 32768.0f;
        // With tileSize 32, 32 / 3 is 10 in integer math, so largeSpriteSize is 42.
        this.largeSpriteSize = (int) Math.ceil(GameWorld.tileSize / 3) + GameWorld.tileSize;
        this.lastThinkTime = System.currentTimeMillis();
        this.hitPoints = 10;
        // These are static, so building any zombie also resets the sound throttles of all existing
        // ones.
        ZombieAi.lastSoundTime = 0;
        ZombieAi.painCooldown = 0;
        ZombieAi.lastBarrelTime = 0;
        this.stepSize = GameWorld.tileSize * 3;
        // A null level throws NullPointerException here, before the zombie can be used.
        this.pathfinder = new PathState(Objects.requireNonNull(this.level));
    }

    /**
     * x and y are pixel coordinates (the integer part of the 16.16 position). For example, x 200
     * at tileSize 32 gives column 6.
     */
    private void setPathGoal(final GameWorld gameWorld, final int x, final int y) {
        // A goal already held gives its tile back before it is replaced.
        if (this.pathSet) {
            gameWorld.setTileMarked(this.pathNode.column, this.pathNode.row, false);
        }
        this.pathNode.x = x;
        this.pathNode.y = y;
        // The goal's tile indices are kept in column and row so the tile can be unmarked later.
        this.pathNode.column = x / GameWorld.tileSize;
        this.pathNode.row = y / GameWorld.tileSize;
        this.pathSet = true;
    }

    private static void playPainSound(final SoundManager soundManager, final ZombieSound zombieSound, final long now) {
        // Example: a sample of duration 800 played at 1000 drops a call at 1500 and lets one
        // through at 1800.
        if (now - ZombieAi.lastSoundTime >= ZombieAi.painCooldown) {
            soundManager.playZombieSound(zombieSound, Priority.MEDIUM);
            ZombieAi.lastSoundTime = now;
            // The cooldown becomes the duration of the sample just played, looked up by its
            // ordinal. The next throttled sound from any zombie waits until that sample ends.
            ZombieAi.painCooldown = soundManager.sampleDurations[zombieSound.ordinal()];
        }
    }

    private final void refreshPath(final GameWorld gameWorld) {
        final Pathfinder worldPathfinder = gameWorld.pathfinder;
        // The static updateRoute advances this zombie's PathState. Its hasTarget, target and
        // blocked are then mirrored into the fields that the steering code reads.
        Pathfinder.updateRoute(gameWorld, this, this.pathfinder);
        this.usePath = this.pathfinder.hasTarget;
        this.pathTarget = this.pathfinder.target;
        this.blocked = this.pathfinder.blocked;
    }

    @Override
    public final void update(final GameWorld gameWorld, final long now) {
        // A paused zombie skips movement, animation and the base update entirely.
        if (this.paused) {
            return;
        }
        this.updateLight(gameWorld);
        if (this.state == ActorState.DEAD) {
            // The pickup drops only after the exit phase (knockedBack), and only when more than
            // 3000 has passed since ItemCrate's last blast.
            if (this.spawnMode != CrateContent.NONE && this.knockedBack && now - ItemCrate.getLastBlastTime() > 3000L) {
                gameWorld.placePickup(this.spawnMode, this.position.x, this.position.y);
            }
            // Release the marked tile of the route target so it is not left claimed by a dead
            // zombie.
            if (this.pathSet && this.pathTarget != null) {
                gameWorld.setTileMarked(this.pathTarget.column, this.pathTarget.row, false);
                this.pathSet = false;
            }
            this.stop();
            return;
        }
        this.attackTarget = null;
        // 1 means the axis may move this update. Contacts, clipMove and the stall logic below
        // clear or restore these.
        int canMoveX = 1;
        int canMoveY = 1;
        // Counts contacts flagged 0x2, so an attack can end once none are touching.
        int blockerCount = 0;
        for (int i = 0; i < this.contactCount; ++i) {
            if (this.contacts[i].actor != null) {
                final Actor other = this.contacts[i].actor;
                if (other.active) {
                    final byte sides = this.contacts[i].blockedSides;
                    // Contacts are filtered by the other actor's typeCode. 2000 is handled only
                    // while knockedBack, 2001 only while not knockedBack, and 6000 or more is
                    // ignored.
                    if (other.typeCode != 2000 || this.knockedBack) {
                        if (other.typeCode != 2001 || !this.knockedBack) {
                            if (other.typeCode >= 6000) {
                                continue;
                            }
                            // Flag 0x2 marks something to attack. While attacking, keep hitting
                            // it. If its hitPoints is still positive, start an attack unless
                            // staggering. If its typeCode is 100, stand still against it.
                            if ((other.flags & 0x2) != 0x0) {
                                ++blockerCount;
                                if (this.state == ActorState.ATTACKING) {
                                    this.attackTarget = other;
                                }
                                else if (other.hitPoints > 0) {
                                    if (this.state != ActorState.STAGGERING) {
                                        this.attackTarget = other;
                                        this.setState(ActorState.ATTACKING);
                                    }
                                }
                                else if (other.typeCode == 100) {
                                    this.setState(ActorState.STANDING_STILL);
                                }
                            }
                            else if ((other.flags & 0x20) != 0x0 && this.state != ActorState.DYING) {
                                // Any active contact with flag 0x20 must be an Item, or this cast
                                // throws. Only items in ATTACKING or DYING state deal damage;
                                // others are skipped.
                                final Item item = (Item) other;
                                if (item.state != ActorState.ATTACKING && item.state != ActorState.DYING) {
                                    continue;
                                }
                                item.stop();
                                final int playerX = gameWorld.playerSprite.position.x >> 16;
                                final int playerY = gameWorld.playerSprite.position.y >> 16;
                                final int selfX = this.position.x >> 16;
                                final int selfY = this.position.y >> 16;
                                int bloodSpilled = 0;
                                boolean hit = false;
                                // Manhattan distance in pixels. For example, a player 40 right and
                                // 10 down is at 50, under 64 at tileSize 32. That counts as a
                                // close hit: blood, the player turns to the opposite of the
                                // zombie's facing, and rollHitDamage receives true.
                                if (Math.abs(playerX - selfX) + Math.abs(playerY - selfY) < ZombieAi.tileSize * 2) {
                                    gameWorld.getLayers().spawnEffect(EffectType.BLOOD, item.position, this.angle + this.rotation);
                                    final int opposite = opposite(this.animFrame);
                                    gameWorld.playerSprite.turnTo(opposite, true);
                                    hit = true;
                                    bloodSpilled = 1;
                                }
                                else if (!gameWorld.isSpecialLevel()) {
                                    gameWorld.getLayers().spawnEffect(item.getEffectType(), item.position, 0.0f);
                                }
                                else {
                                    gameWorld.getLayers().spawnEffect(EffectType.BLOOD, item.position, this.angle + this.rotation);
                                    bloodSpilled = 1;
                                }
                                item.bounceVelocity(this.savedSpeed, this.velocity);
                                final int rollHitDamage = item.rollHitDamage(hit);
                                // Here hitPoints is this zombie's remaining health.
                                // configureAttack sets it from the wave.
                                this.hitPoints -= rollHitDamage;
                                // A lethal roll resets the camera mode, whether or not the zombie
                                // dies.
                                if (item.isLethal(rollHitDamage)) {
                                    gameWorld.getCameraMode().reset();
                                }
                                // On death the owner gets 100 gold and deathVariant rises by one.
                                // break leaves the contact loop, so later contacts in this update
                                // are not processed.
                                if (this.hitPoints <= 0) {
                                    this.velocity.y = 0;
                                    this.velocity.x = 0;
                                    this.setState(ActorState.DYING);
                                    item.owner.addGold(100);
                                    ++item.owner.deathVariant;
                                    // The tank type's death sound bypasses the shared pain
                                    // throttle; other deaths use it.
                                    if (this.moveType == 5) {
                                        gameWorld.getMusic().playZombieSound(ZombieSound.TANK_ZOMBIE_DEATH, Priority.HIGH);
                                    }
                                    else {
                                        playPainSound(gameWorld.getMusic(), ZombieSound.ZOMBIE_DEATH, now);
                                    }
                                    canMoveX = 0;
                                    canMoveY = 0;
                                    break;
                                }
                                // A survivor pays 10 gold and staggers. The sound is mulch when
                                // blood was spilled, otherwise a random pain sound, both
                                // throttled.
                                item.owner.addGold(10);
                                this.setState(ActorState.STAGGERING);
                                if (bloodSpilled == 0) {
                                    final SoundManager music = gameWorld.getMusic();
                                    final int painIndex = (int) Rng.next() % ZombieAi.painSounds.length;
                                    playPainSound(music, ZombieAi.painSounds[painIndex], now);
                                }
                                else {
                                    playPainSound(gameWorld.getMusic(), ZombieSound.MULCH_1, now);
                                }
                                // Both axes stay frozen for the rest of this update.
                                canMoveX = 0;
                                canMoveY = 0;
                            }
                            else {
                                // Bits in blockedSides: 0x8 blocks negative x, 0x10 positive x,
                                // 0x4 negative y and 0x1 positive y. Only movement toward a
                                // blocked side stops, so moving away is still allowed.
                                if ((sides & 0x8) != 0x0 && this.velocity.x < 0) {
                                    canMoveX = 0;
                                }
                                else if ((sides & 0x10) != 0x0 && this.velocity.x > 0) {
                                    canMoveX = 0;
                                }
                                if ((sides & 0x4) != 0x0 && this.velocity.y < 0) {
                                    canMoveY = 0;
                                }
                                else if ((sides & 0x1) != 0x0 && this.velocity.y > 0) {
                                    canMoveY = 0;
                                }
                                // Only an attacking or staggering actor with typeCode 1100 triggers
                                // the sidestep, and only while no path goal is held. The cast
                                // below requires every actor with typeCode 1100 to be a ZombieAi.
                                if (other.typeCode != 1100 || (other.state != ActorState.ATTACKING && other.state != ActorState.STAGGERING) || this.pathSet) {
                                    continue;
                                }
                                // Step aside from a busy zombie by claiming a free tile next to it.
                                final ZombieAi zombieAi = (ZombieAi) other;
                                final Point probe = this.probe;
                                int tileX = zombieAi.tile.x;
                                int tileY = zombieAi.tile.y;
                                int pushX = 0;
                                int pushY = 0;
                                probeTiles:
                                {
                                    int firstX;
                                    int firstY;
                                    int secondY;
                                    // Candidate tiles follow the other zombie's animFrame. Code 2
                                    // tries (x+1, y+1) then (x+1, y-1), pushing on y. Code 4 tries
                                    // (x-1, y+1) then (x-1, y-1), pushing on y. Code 16 tries
                                    // (x+1, y+1) then (x-1, y+1), pushing on x. Code 32 tries
                                    // (x+1, y-1) then (x-1, y-1), pushing on x. Any other code
                                    // claims nothing.
                                    switch (zombieAi.animFrame) {
                                        case 2: {
                                            firstX = tileX + 1;
                                            firstY = tileY + 1;
                                            secondY = tileY - 1;
                                            pushY = 1;
                                            tileX = firstX;
                                            break;
                                        }
                                        case 4: {
                                            firstX = tileX - 1;
                                            firstY = tileY + 1;
                                            secondY = tileY - 1;
                                            pushY = 1;
                                            tileX = firstX;
                                            break;
                                        }
                                        case 16: {
                                            firstX = tileX + 1;
                                            firstY = tileY + 1;
                                            tileX--;
                                            pushX = 1;
                                            secondY = firstY;
                                            break;
                                        }
                                        case 32: {
                                            firstX = tileX + 1;
                                            firstY = tileY - 1;
                                            tileX--;
                                            pushX = 1;
                                            secondY = firstY;
                                            break;
                                        }
                                        default:
                                            break probeTiles;
                                    }
                                    final int tileFlags = gameWorld.getTileFlags(firstX, firstY);
                                    // A tile is free when bits 0x1 and 0x8 are both clear. The
                                    // goal is tile * tileSize + (tileSize - reach); tile 6 at 32
                                    // with reach 16 gives 208.
                                    if ((tileFlags & 0x1) == 0x0 && (tileFlags & 0x8) == 0x0) {
                                        this.pathNode.x = GameWorld.tileSize * firstX + (GameWorld.tileSize - this.reach);
                                        this.pathNode.y = GameWorld.tileSize * firstY + (GameWorld.tileSize - this.reach);
                                        this.pathNode.column = firstX;
                                        this.pathNode.row = firstY;
                                        this.pathSet = true;
                                        // The claimed tile is marked in the world and stays marked
                                        // until a later step unmarks it when the goal is dropped.
                                        gameWorld.setTileMarked(firstX, firstY, true);
                                        probe.x = pushX;
                                        probe.y = pushY;
                                    }
                                    else {
                                        // The second candidate is tried only when the first is
                                        // taken. If both are taken, probe keeps whatever it held
                                        // before.
                                        final int tileFlags2 = gameWorld.getTileFlags(tileX, secondY);
                                        if ((tileFlags2 & 0x1) == 0x0 && (tileFlags2 & 0x8) == 0x0) {
                                            this.pathNode.x = GameWorld.tileSize * tileX + (GameWorld.tileSize - this.reach);
                                            this.pathNode.y = GameWorld.tileSize * secondY + (GameWorld.tileSize - this.reach);
                                            this.pathNode.column = tileX;
                                            this.pathNode.row = secondY;
                                            this.pathSet = true;
                                            gameWorld.setTileMarked(tileX, secondY, true);
                                            probe.x = pushX;
                                            probe.y = pushY;
                                        }
                                    }
                                }
                                // Movement is limited to the push axis; push on y gives (0, 1),
                                // freezing x. This overwrites the blockedSides results gathered so
                                // far.
                                canMoveX = ((this.probe.x == 1) ? 1 : 0);
                                canMoveY = ((this.probe.y == 1) ? 1 : 0);
                            }
                        }
                    }
                }
            }
        }
        // attacking is cleared only when both axes are free; the stall check sets it again.
        if (canMoveX != 0 && canMoveY != 0) {
            this.attacking = false;
        }
        // These exits wait for a finished animation cycle (hasTarget), except STANDING_STILL,
        // which ends as soon as no contacts remain.
        if (blockerCount == 0 && this.state == ActorState.ATTACKING && this.hasTarget) {
            this.setState(ActorState.MOVING);
        }
        else if (this.contactCount == 0 && this.state == ActorState.STANDING_STILL) {
            this.setState(ActorState.MOVING);
        }
        else if (this.state == ActorState.DYING && this.hasTarget) {
            this.setState(ActorState.DEAD);
        }
        int dirX = 0;
        int dirY = 0;
        // A nonzero result means clipMove found blocking, with the blocked directions left in
        // probe. Bit 0x2 sets hasSight, and a goal is dropped without it.
        this.lastResult = this.clipMove(gameWorld, this.probe);
        if (this.lastResult != 0) {
            dirX = this.probe.x;
            dirY = this.probe.y;
            this.hasSight = ((this.lastResult & 0x2) != 0x0);
            if (!this.hasSight && this.pathSet) {
                gameWorld.setTileMarked(this.pathNode.column, this.pathNode.row, false);
                this.pathSet = false;
                this.pathTarget = null;
                this.usePath = false;
            }
            // When both axes are blocked, the goal moves stepSize along dirX and a quarter tile
            // against dirY. At tileSize 32, from (100, 200) with direction (1, 1), that gives
            // (196, 192).
            if (dirX != 0 && dirY != 0 && this.hasSight) {
                this.setPathGoal(gameWorld, (this.position.x >> 16) + this.stepSize * dirX, (this.position.y >> 16) + (GameWorld.tileSize >> 2) * -dirY);
            }
            else {
                // A single blocked axis is frozen. If the zombie is not moving on the other axis,
                // the goal moves stepSize forward along that axis: x blocked at (100, 200) gives
                // (100, 296).
                if (dirX != 0) {
                    canMoveX = 0;
                    if (this.velocity.y == 0 && this.hasSight) {
                        this.setPathGoal(gameWorld, this.position.x >> 16, (this.position.y >> 16) + this.stepSize);
                    }
                }
                if (dirY != 0) {
                    canMoveY = 0;
                    if (this.velocity.x == 0 && this.hasSight) {
                        this.setPathGoal(gameWorld, (this.position.x >> 16) + this.stepSize, this.position.y >> 16);
                    }
                }
            }
        }
        // A held goal wins. Otherwise the zombie first heads for an exit. Reaching that exit's
        // tile, or having no exits, sets knockedBack, after which refreshPath routes it every
        // update.
        if (this.state == ActorState.MOVING) {
            if (this.pathSet) {
                this.pathTarget = this.pathNode;
                this.usePath = true;
            }
            else if (!this.knockedBack) {
                if (gameWorld.getExitCount() == 0) {
                    this.knockedBack = true;
                }
                else {
                    if (this.pathTarget == null) {
                        // The exit is chosen once and kept until its tile is reached.
                        this.pathTarget = gameWorld.getExit(this.offsetX);
                    }
                    if (this.tile.x == this.pathTarget.column && this.tile.y == this.pathTarget.row) {
                        this.knockedBack = true;
                        this.usePath = false;
                        this.pathTarget = null;
                        // The route is computed immediately, so the new path already applies in
                        // this update.
                        this.refreshPath(gameWorld);
                    }
                    else {
                        this.usePath = true;
                    }
                }
            }
            else {
                this.refreshPath(gameWorld);
            }
        }
        else if (this.state == ActorState.ATTACKING) {
            this.velocity.y = 0;
            this.velocity.x = 0;
            // wantsHit is set only on frame attackFrame and is cleared here after one hit, so each
            // attack cycle deals hitDamage at most once.
            if (this.attackTarget != null && this.wantsHit) {
                this.attackTarget.onDamage(this.hitDamage);
                this.wantsHit = false;
                // The midpoint of the two 16.16 positions: 100 << 16 and 120 << 16 give 110 << 16.
                this.hitPosition.x = (this.position.x + this.attackTarget.position.x) / 2;
                this.hitPosition.y = (this.position.y + this.attackTarget.position.y) / 2;
                gameWorld.getLayers().spawnEffect(EffectType.IMPACT1, this.hitPosition, 0.0f);
                if (this.attackTarget.typeCode == 2001) {
                    final SoundManager music2 = gameWorld.getMusic();
                    final ZombieSound barrelHit = ZombieSound.BARREL_HIT;
                    // Barrel hits (typeCode 2001) share one 500 ms throttle across all zombies.
                    if (now - ZombieAi.lastBarrelTime >= 500L) {
                        music2.playZombieSound(barrelHit, Priority.MEDIUM);
                        ZombieAi.lastBarrelTime = now;
                    }
                }
                else {
                    // The ordinary attack sound is not throttled.
                    gameWorld.getMusic().playZombieSound(ZombieSound.ZOMBIE_ATTACK, Priority.HIGH);
                }
            }
        }
        else if (this.state == ActorState.STAGGERING) {
            // The stagger lasts one cycle of slot 3, drifting by velocity on the axes left free.
            if (this.hasTarget) {
                this.setState(ActorState.MOVING);
            }
            else {
                if (canMoveX != 0) {
                    final Point position = this.position;
                    position.x += this.velocity.x;
                }
                if (canMoveY != 0) {
                    final Point position = this.position;
                    position.y += this.velocity.y;
                }
            }
        }
        if (this.state == ActorState.MOVING) {
            // After 4 stalled updates, axes that clipMove did not block are re-enabled, so earlier
            // contact blocking no longer holds the zombie still.
            if (this.stuckTicks >= 4) {
                if (dirX == 0) {
                    canMoveX = 1;
                }
                if (dirY == 0) {
                    canMoveY = 1;
                }
                this.stuckTicks = 0;
            }
            final int startX = this.position.x;
            final int startY = this.position.y;
            if (this.state == ActorState.MOVING) {
                if (this.target == null) {
                    this.target = gameWorld.playerSprite;
                }
                final int currentX = this.position.x;
                final int currentY = this.position.y;
                int goalX;
                int goalY;
                // Goals are compared in 16.16. The target's position already is, while pathTarget
                // holds pixels and is shifted by 16.
                if (!this.usePath) {
                    goalX = this.target.position.x;
                    goalY = this.target.position.y;
                }
                else {
                    goalX = this.pathTarget.x << 16;
                    goalY = this.pathTarget.y << 16;
                }
                int distance;
                // Each axis moves by the smaller of the remaining distance and the speed, so the
                // zombie lands exactly on the goal. The cast drops the fraction: at speed
                // 104857.6, a distance of 65536 gives 65536 and 200000 gives 104857.
                if (currentX < goalX) {
                    distance = goalX - currentX;
                    if (distance < this.speed) {
                        this.velocity.x = distance;
                    }
                    else {
                        this.velocity.x = (int) this.speed;
                    }
                }
                else if (currentX > goalX) {
                    distance = currentX - goalX;
                    if (distance < this.speed) {
                        this.velocity.x = -distance;
                    }
                    else {
                        this.velocity.x = -(int) this.speed;
                    }
                }
                else {
                    this.velocity.x = 0;
                }
                if (currentY < goalY) {
                    distance = goalY - currentY;
                    if (distance < this.speed) {
                        this.velocity.y = distance;
                    }
                    else {
                        this.velocity.y = (int) this.speed;
                    }
                }
                else if (currentY > goalY) {
                    distance = currentY - goalY;
                    if (distance < this.speed) {
                        this.velocity.y = -distance;
                    }
                    else {
                        this.velocity.y = -(int) this.speed;
                    }
                }
                else {
                    this.velocity.y = 0;
                }
            }
            else if (this.state == ActorState.ATTACKING) {
                this.velocity.y = 0;
                this.velocity.x = 0;
            }
            if (canMoveX != 0) {
                final Point position = this.position;
                position.x += this.velocity.x;
            }
            if (canMoveY != 0) {
                final Point position = this.position;
                position.y += this.velocity.y;
            }
            // An update with no movement while MOVING counts as stalled. A stall lasting more than
            // 120000 past stuckSince sends the zombie to DYING, and any movement clears
            // stuckSince.
            if (this.position.isAt(startX, startY) && this.state == ActorState.MOVING) {
                this.attacking = true;
                ++this.stuckTicks;
                if (this.stuckSince == 0L) {
                    this.stuckSince = now;
                }
                else if (now - this.stuckSince > 120000L) {
                    this.setState(ActorState.DYING);
                }
            }
            else {
                this.stuckSince = 0L;
            }
        }
        // When not attacking, a goal is released once no axis can make progress, meaning each axis
        // has zero velocity or is blocked.
        if (this.state != ActorState.ATTACKING && this.pathTarget != null && this.pathSet && ((this.velocity.x == 0 && this.velocity.y == 0) || ((this.velocity.x == 0 || canMoveX == 0) && (this.velocity.y == 0 || canMoveY == 0)))) {
            gameWorld.setTileMarked(this.pathTarget.column, this.pathTarget.row, false);
            this.pathSet = false;
            this.pathTarget = null;
            this.usePath = false;
        }
        // Contacts are consumed here, so the next update sees only contacts added after this one.
        this.contactCount = 0;
        // baseU and baseV come from the frame shown before the step. Reaching first frame + count
        // wraps back: slot 1's 118 to 132 wraps at 133. hasTarget then stays true until the next
        // frame step.
        if (now - this.spawnTime >= this.attacks[this.attackIndex].cooldown) {
            this.baseU = this.textureU[this.textureId];
            this.baseV = this.textureV[this.textureId];
            ++this.textureId;
            this.hasTarget = false;
            if (this.textureId == this.attacks[this.attackIndex].damage + this.attacks[this.attackIndex].interval) {
                this.textureId = this.attacks[this.attackIndex].damage;
                this.hasTarget = true;
            }
            // Only slot 1 contains frame 121, so only ATTACKING ever sets wantsHit.
            if (this.textureId == this.attackFrame) {
                this.wantsHit = true;
            }
            else {
                this.wantsHit = false;
            }
            this.spawnTime = now;
        }
        // The facing follows the signs of velocity, updated at most every 500 and only while
        // MOVING.
        if (now - this.lastThinkTime > 500L) {
            if (this.state == ActorState.MOVING) {
                this.animFrame = combineDirs(this.velocity.x, this.velocity.y);
                this.turnTo(this.animFrame, false);
            }
            this.lastThinkTime = now;
        }
        // The base update runs last, after this update's position, velocity and frame changes.
        super.update(gameWorld, now);
    }

    private static int[] getStateMap() {
        int[] stateMap;
        // Built on first use and cached in the static field.
        if ((stateMap = ZombieAi.stateMap) != null) {
            return stateMap;
        }
        stateMap = new int[ActorState.values().length];
        // Each entry is guarded so a constant missing from the loaded enum leaves its slot at 0
        // instead of failing.
        try {
            stateMap[ActorState.ATTACKING.ordinal()] = 3;
        } catch (final NoSuchFieldError noSuchFieldError) {}
        try {
            stateMap[ActorState.BACKTRACKING.ordinal()] = 12;
        } catch (final NoSuchFieldError noSuchFieldError2) {}
        try {
            stateMap[ActorState.DEAD.ordinal()] = 10;
        } catch (final NoSuchFieldError noSuchFieldError3) {}
        try {
            stateMap[ActorState.DYING.ordinal()] = 9;
        } catch (final NoSuchFieldError noSuchFieldError4) {}
        try {
            stateMap[ActorState.FOR_SALE.ordinal()] = 13;
        } catch (final NoSuchFieldError noSuchFieldError5) {}
        try {
            stateMap[ActorState.MOVING.ordinal()] = 2;
        } catch (final NoSuchFieldError noSuchFieldError6) {}
        try {
            stateMap[ActorState.NAVIGATING_OBSTACLE.ordinal()] = 15;
        } catch (final NoSuchFieldError noSuchFieldError7) {}
        try {
            stateMap[ActorState.NONE.ordinal()] = 1;
        } catch (final NoSuchFieldError noSuchFieldError8) {}
        try {
            stateMap[ActorState.OPENED.ordinal()] = 7;
        } catch (final NoSuchFieldError noSuchFieldError9) {}
        try {
            stateMap[ActorState.OPENING.ordinal()] = 6;
        } catch (final NoSuchFieldError noSuchFieldError10) {}
        try {
            stateMap[ActorState.RESPAWNING.ordinal()] = 11;
        } catch (final NoSuchFieldError noSuchFieldError11) {}
        try {
            stateMap[ActorState.STAGGERING.ordinal()] = 8;
        } catch (final NoSuchFieldError noSuchFieldError12) {}
        try {
            stateMap[ActorState.STANDING_STILL.ordinal()] = 4;
        } catch (final NoSuchFieldError noSuchFieldError13) {}
        try {
            stateMap[ActorState.TAUNTING.ordinal()] = 14;
        } catch (final NoSuchFieldError noSuchFieldError14) {}
        try {
            stateMap[ActorState.THROWING_WEAPON.ordinal()] = 5;
        } catch (final NoSuchFieldError noSuchFieldError15) {}
        return ZombieAi.stateMap = stateMap;
    }

    private static int[] getSpeedMap() {
        int[] speedMap;
        if ((speedMap = ZombieAi.speedMap) != null) {
            return speedMap;
        }
        speedMap = new int[Speed.values().length];
        try {
            speedMap[Speed.FAST.ordinal()] = 4;
        } catch (final NoSuchFieldError noSuchFieldError) {}
        try {
            speedMap[Speed.MEDIUM.ordinal()] = 3;
        } catch (final NoSuchFieldError noSuchFieldError2) {}
        try {
            speedMap[Speed.NONE.ordinal()] = 1;
        } catch (final NoSuchFieldError noSuchFieldError3) {}
        try {
            speedMap[Speed.SLOW.ordinal()] = 2;
        } catch (final NoSuchFieldError noSuchFieldError4) {}
        return ZombieAi.speedMap = speedMap;
    }

    private static int[] getMoveMap() {
        int[] moveMap;
        if ((moveMap = ZombieAi.moveMap) != null) {
            return moveMap;
        }
        moveMap = new int[MovementType.values().length];
        try {
            moveMap[MovementType.GENERIC_MOVE1.ordinal()] = 1;
        } catch (final NoSuchFieldError noSuchFieldError) {}
        try {
            moveMap[MovementType.GENERIC_MOVE2.ordinal()] = 2;
        } catch (final NoSuchFieldError noSuchFieldError2) {}
        try {
            // Label 4 has no case in setMoveType, so GORILLA takes the default there.
            moveMap[MovementType.GORILLA.ordinal()] = 4;
        } catch (final NoSuchFieldError noSuchFieldError3) {}
        try {
            moveMap[MovementType.SLIDER.ordinal()] = 3;
        } catch (final NoSuchFieldError noSuchFieldError4) {}
        return ZombieAi.moveMap = moveMap;
    }
}
