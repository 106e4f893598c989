package com.draledex.zombietombs.engine;

import android.util.Log;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.ListNode;
import com.draledex.zombietombs.Rng;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.Cooldown;
import com.draledex.zombietombs.entities.CrateContent;
import com.draledex.zombietombs.entities.EntityKind;
import com.draledex.zombietombs.entities.MovementType;
import com.draledex.zombietombs.entities.Side;
import com.draledex.zombietombs.entities.WarriorActor;
import com.draledex.zombietombs.entities.ZombieAi;

/**
 * Manages zombie wave progression, tracks level completion,
 * and activates spawn cooldowns to signal Zombie Ai to start moving.
 *
 */
public class SpawnController
{
    private static final String TAG = SpawnController.class.getSimpleName();

    /** Time between the end of a level and the start of the next one. */
    private final int nextLevelDelay = 9000;

    /** Idle time between random background groans */
    private final int groanInterval = 6000;

    /** Ambient undead vocalisations (zombies) */
    private static final ZombieSound[] groanSounds = 
    {
        ZombieSound.ZOMBIE_GROAN_1,
        ZombieSound.ZOMBIE_GROAN_2,
        ZombieSound.ZOMBIE_GROAN_3,
        ZombieSound.BELL_1,
    };

    /** Ambient undead vocalisations (skeletons) */
    private static final SkeletonSound[] skeletonSounds =
    {
        SkeletonSound.SKELETON_AMBIENT_1,
        SkeletonSound.SKELETON_AMBIENT_2,
        SkeletonSound.SKELETON_AMBIENT_3,
        SkeletonSound.BELL_1,
    };

    private SpawnState state = SpawnState.SPAWNING;

    private int spawnBatchSize = 0;

    private int zombieQuota = 0;

    private int baseQuota = 0;

    private int quotaStep = 3;

    private int batchCount = 0;

    private ListNode nextNode = null;

    private int spawnedCount = 0;

    private long levelEndTime = 0;

    private int levelNumber = 1;

    private int startQuota = 0;

    private int spawnSpeed = 8; // zombie spawn speed

    private boolean specialLevel = false;

    private float scrollOffset = 0.0f;

    private float difficulty = 0.0f;

    private int skipCounter = 0;

    private int skipInterval = 0;

    private long lastGroanTime = 0;
	
	/**
	 * The roll falls in 0..levelNumber+14 and only 0..9 yield a pickup, so crates thin out as
	 * levels rise: at level 1 that is 10 of 16 values, at level 11 it is 10 of 26. 0 gives a
	 * carpenter, 1 a smart bomb and 2..9 a mystery gem.
	 */
	private final CrateContent randomPickup()
	{
		long chance = (Rng.next() % (levelNumber + 15));
		CrateContent type = CrateContent.NONE;
		if (chance < 10)
		{
			if (chance == 0)
				type = CrateContent.CARPENTER;
			else
			if (chance == 1)
				type = CrateContent.SMART_BOMB;              
			else
				type = CrateContent.MYSTERYGEM;
		}
		return type;
	}

    public SpawnController()
    {
        spawnBatchSize = 20;
        startQuota = 2;                                               // Initial level one quota.
        zombieQuota = startQuota;                                     // First level target zombie quota.
        // The skip interval is drawn modulo 5 here, while reset() and each new level draw it
        // modulo 30.
        skipInterval = (int)Rng.next() % 5;                           // How many zombies out a batch to skip before spawning the next one.
    }

    /**
     * Resets spawn controller to initial state.
     */
    public final void reset()
    {
        // Batch size, speed, difficulty, skipCounter and baseQuota keep their values. A quota set
        // through setStartQuota takes effect from here.
        batchCount = 0;
        nextNode = null;
        zombieQuota = startQuota;
        levelNumber = 1;
        levelEndTime = 0;
        state = SpawnState.SPAWNING;                                             // start first level
        spawnedCount = 0;                                                             // No zombies spawned yet (New Level)
        skipInterval = (int)Rng.next() % 30;                                          // How many zombies out a batch to skip before spawning the next one.
        scrollOffset = 0.0f;
        specialLevel = false;
        quotaStep = 3;                                                                // Start increment with level 1 quota
    }

    /**
     * Set number of enemies spawned before returning to the start of the sprite list.
     * @param batchSize Number of enemies per batch.
     */
    public final void setEnemyCount(int batchSize) { spawnBatchSize = batchSize; }

    /**
     * Main update loop for spawning enemies and advancing levels.
     * @param world     Current world state.
     * @param gameTime  Current game time in milliseconds.
     */
    public final void update(GameWorld world, long gameTime)
    {
        // Need at least one cooldown to continue
        Cooldown[] cooldowns = world.getDoors();
        if(cooldowns == null)
            return;

        final int cooldownCount = cooldowns.length;
        // Doors are updated on every call, even when there are none.
        if(cooldownCount == 0)
            return;

        if(state == SpawnState.SPAWNING)
        {
            int count = 0;
            boolean levelDone = false; 
            // Each started door gets at most one spawn per call. count is a running total of door
            // counts over the started doors visited so far.
            for(int i = 0; i < cooldownCount; i++)
            {
                final Cooldown door = cooldowns[i];

                if((door.isStarted() == false) && (door.flagged == true))
                    door.start();

                // Check if any cooldowns have been started.
                if(door.isStarted() == false)
                    continue;

                count += door.getCount();
                // The level ends as soon as the running total reaches the quota, and the doors
                // after this one are not visited on this call.
                if(count >= zombieQuota)
                {
                    Log.d(TAG, "All zombies dead, end of level.");
                    levelDone = true;                                  // Quota reached, level done
                    // A special level ends by restoring the quota saved when it began, so the next
                    // normal level grows from the pre-special figure.
                    if(specialLevel)
                    {
                        Log.d(TAG, "Restore default colour, inc speed");
                        zombieQuota = baseQuota;
                        world.fadeTilesToWhite();
                    }

                    // The offset grows on completing even levels: 6553.6 after level 2, 13107.2
                    // after level 4, and every door attach receives it.
                    if((levelNumber % 2) == 0)
                        scrollOffset += 6553.6f;
                    break;
                }

                // Reset to the beginning of sprite list?
                if(batchCount >= spawnBatchSize)
                {
                    batchCount = 0;
                    nextNode = world.getFirstSpriteNode();
                }

                // The walk starts from the list head when a level begins, after reset(), or when
                // the previous spawn stepped off the end of the list.
                if(nextNode == null)
                    nextNode = world.getFirstSpriteNode();

                // Attach up to spawnBatchSize amount of inactive sprite nodes to this cooldown
                final Actor actor = (Actor)nextNode.value;
                // nextNode advances only after a spawn. An active actor therefore holds the walk
                // here for every door until it goes inactive or the batch wraps.
                if((actor.active == false) && (spawnedCount < zombieQuota))
                {
                    // Check if enough time has passed for this cooldown to expire.
                    if(door.isExpired(gameTime) == true)
                    {
                        // Skip a few spawn opportunities between spawns.
                        if(skipCounter < skipInterval)
                        {
                            // A consumed opportunity skips the batch and node advance, so the same
                            // actor is tried again on the next expired door.
                            skipCounter++;
                            continue;
                        }

                        spawnedCount++;
                        // Used only on a special level, where the spawn that reaches the quota
                        // carries the carpenter crate.
                        final boolean isLastZombie = (spawnedCount >= zombieQuota);

                        // Activate specific actor types; type id 1100 is a zombie.
                        if(actor.typeCode == 1100)
                        {
                            // Any other type id is cast to WarriorActor, and an actor of another
                            // class throws ClassCastException there.
                            final ZombieAi zombie = (ZombieAi) actor;

                            CrateContent contents = CrateContent.NONE;

                            if(specialLevel)
                            {
                                if(isLastZombie)
                                    contents = CrateContent.CARPENTER;

                                zombie.setMoveType(MovementType.GORILLA, contents);		
                            }
                            else if(levelNumber == 1)
                            {
                                zombie.setMoveType(MovementType.GENERIC_MOVE1, randomPickup());
                            }
                            else if(levelNumber == 2)
                            {
                                zombie.setMoveType(MovementType.SLIDER, randomPickup());
                            }
                            else
                            {
                                // From level 3 the roll picks one of four moves. Slot 3 becomes
                                // GORILLA only above level 5 and when a second roll lands in its
                                // upper half; otherwise it becomes SLIDER.
                                final long monsterType = Rng.next() % 4;
                                switch((int) monsterType)
                                {
                                    case 0:
                                    default:
                                        zombie.setMoveType(MovementType.GENERIC_MOVE1, randomPickup());
                                        break;
                                    case 1:
                                        zombie.setMoveType(MovementType.GENERIC_MOVE2, randomPickup());
                                        break;
                                    case 2:
                                        zombie.setMoveType(MovementType.SLIDER, randomPickup());
                                        break;
                                    case 3:
                                        if((levelNumber > 5) && ((Rng.next() % 4) >= 2))
                                            zombie.setMoveType(MovementType.GORILLA, randomPickup());
                                        else
                                            zombie.setMoveType(MovementType.SLIDER, randomPickup());
                                        break;
                                }
                            }

                            // Only zombies receive the difficulty value; warriors are attached
                            // without it.
                            door.attachZombie(zombie, scrollOffset, spawnSpeed, world, gameTime, difficulty);
                        }
                        else
                        {
                            // Warriors and mages.
                            final WarriorActor warrior = (WarriorActor)actor;

                            final long monsterType = Rng.next() % 2;
                            if(warrior.kind == EntityKind.WARRIOR)
                            {
                                if(monsterType == 0)
                                    warrior.setClassAndCommand(Side.HAMMERMAN, randomPickup());
                                else
                                    warrior.setClassAndCommand(Side.SWORDSMAN, randomPickup());
                            }
                            else
                            {
                                // Below level 4 mages are always the plain class, and from level 4
                                // the roll picks between MAGE and ARCHMAGE.
                                if((monsterType == 0) || (levelNumber < 4))
                                    warrior.setClassAndCommand(Side.MAGE, randomPickup());
                                else
                                    warrior.setClassAndCommand(Side.ARCHMAGE, randomPickup());
                            }

                            door.attachTo(warrior, scrollOffset, spawnSpeed, world, gameTime);
                        }

                        batchCount++;
                        nextNode = nextNode.next;

                        // reset zombie skip counter and find next zombie that needs activating.
                        skipCounter = 0;
                    }
                }
            }

            if(levelDone == true)
            {
                // Marks the start of the gap that the BETWEEN_LEVELS branch measures.
                levelEndTime = gameTime;
                state = SpawnState.BETWEEN_LEVELS;
                world.getMusic().playZombieSound(ZombieSound.LEVEL_COMPLETE, Priority.HIGH);
                Game.postShowAd();
            }
            else
            {
                // Random zombie background groan.
                if((spawnedCount > 0) && (gameTime - lastGroanTime) > groanInterval)
                {
                    if(((int)Rng.next() % 10) > 8)
                    {
                        world.getMusic().playZombieSound(groanSounds[(int)Rng.next() % groanSounds.length], Priority.LOW);

                        lastGroanTime = gameTime;
                    }
                }
            }
        }
        else if(state == SpawnState.BETWEEN_LEVELS)
        {
            // Timeline with nextLevelDelay 9000: nothing happens for 0–2999 ms, the run-in event
            // fires on every call for 3000–8999 ms, and the next level starts at 9000 ms.
            final long timeSinceLevelEnd = (gameTime - levelEndTime);

            // Show the run-in message from 3000ms until the next level starts.
            if(timeSinceLevelEnd < nextLevelDelay)
            {
                // 3000ms, show level graphic.
                if(timeSinceLevelEnd >= (nextLevelDelay / 3))
                    world.getHud().onLevelEvent(LevelEvent.RUN_IN_TO_NEXT_LEVEL);
            }
            else 
            {
                // Reset active cooldowns to new level start.
                for(int i = 0; i < cooldownCount; i++)
                {
                    final Cooldown door = cooldowns[i];
                    // Flagged doors are restarted, then every door is reset for the new level.
                    if(door.flagged == true)
                        door.start();
                    door.reset();
                }
                levelNumber++;

                // Every 4th level (4, 8, 12…) becomes special, but only when the profile id is 1.
                // The quota is swapped for quotaStep (3, then 4, 5… for later special levels), and
                // the current quota is kept in baseQuota.
                if(((levelNumber % 4) == 0) && (world.getProfileId() == 1))
                {
                    baseQuota = zombieQuota;
                    zombieQuota = quotaStep;
                    quotaStep++;
                    specialLevel = true;
                    world.fadeTilesToRed();
                    world.breakBarricades();
                    world.getMusic().playZombieSound(ZombieSound.NEW_LEVEL_SPECIAL, Priority.HIGH);
                }
                else
                {
                    specialLevel = false;

                    // Increase zombie quota per level at different rates.
                    if(levelNumber < 4)
                        zombieQuota += 1;
                    else if(levelNumber >= 4)
                        zombieQuota += 3;

                    world.getMusic().playZombieSound(ZombieSound.NEW_LEVEL_NORMAL, Priority.HIGH);
                }

                // These counters are cleared before the state flips back, so the new level walks
                // from the list head with no spawns counted.
                skipInterval = (int)Rng.next() % 30; // How many zombies out a batch to skip before spawning the next one.
                skipCounter = 0;

                batchCount = 0;
                spawnedCount = 0;
                nextNode = world.getFirstSpriteNode();
                state = SpawnState.SPAWNING;
				
                world.playerSprite.setLevel(levelNumber);
                world.getHud().onLevelEvent(LevelEvent.NEW_LEVEL_START);
                Game.postHideAd();
                Log.d(TAG, "Level " + levelNumber + " Started...");
            }
        }
    }

    /**
     * Current zombie level
     * @return Current level
     */
    public final int getLevelNumber() { return levelNumber; }

    /**
     * Set the first zombie level quota count.
     * @param quota Zombie quota for level 1
     */
    public final void setStartQuota(int quota) { startQuota = quota; }

    /**
     * Set the rate at which zombies spawn from the doors.
     * @param speed Spawn speed.
     */
    public final void setSpawnSpeed(int speed) { spawnSpeed = speed; }
	
    /** Whether the current level is a special level. */
    public final boolean isSpecialLevel() { return specialLevel; }
	
    /**
     * Set the level difficulty.
     * @param difficulty Game difficulty.
     */
    public final void setDifficulty(int difficulty)
    {
        // Values other than 0, 1 or 2 leave the previous difficulty in place.
        switch(difficulty)
        {
            case 0:
                this.difficulty = 0.0f;
                break;
            case 1:
                this.difficulty = 1.0f;
                break;
            case 2:
                this.difficulty = 1.5f;
                break;
        }
    }
}
