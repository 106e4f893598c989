/*
 * Holds one spawn slot: a pixel position and a facing, which attachTo or attachZombie copy onto an
 * actor, plus a death counter and a timer. Attaching registers the slot as the actor's death
 * listener, and MageEnemy calls increment on that listener when it reaches DEAD, which raises
 * getCount. isExpired returns true once after construction, reset or a first start. After that it
 * returns true only when more than 7000 ms have passed since lastTime, which attaching and reset
 * move forward.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.GameWorld;

public final class Cooldown {
    private boolean started;
    long lastTime;
    private int type;
    private int elapsedTicks;
    private int hitCount;
    public int tileX;
    public int tileY;
    public int facing;
    public int frame;


    private boolean firstRun;
    public boolean flagged;
    private final int timeoutMs = 7000;

    public Cooldown()
    {
        started = false;
        lastTime = 0L;
        elapsedTicks = 0;
        hitCount = 0;
        tileX = 0;
        tileY = 0;
        facing = -1;
        frame = 0;
        firstRun = true;
    }

    /**
     * Does the default field setup, then stores type, copies started into flagged as well, and
     * starts the timer at the current time.
     */
    public Cooldown(int type, boolean started)
    {
        this.started = false;
        lastTime = 0L;
        elapsedTicks = 0;
        hitCount = 0;
        tileX = 0;
        tileY = 0;
        facing = -1;
        frame = 0;
        firstRun = true;
        this.type = type;
        this.started = started;
        flagged = started;
        lastTime = System.currentTimeMillis();
        firstRun = true;
    }

    public final void reset()
    {
        hitCount = 0;
        lastTime = System.currentTimeMillis();
        firstRun = true;
    }

    public final void attachTo(WarriorActor actor, float factor, int amount, GameWorld world, long time)
    {
        // Positions are 16.16 fixed point, so the pixel value is shifted left 16; the tile index
        // is the pixel value divided by tileSize.
        actor.position.x = tileX << 16;
        actor.position.y = tileY << 16;
        actor.tile.x = tileX / GameWorld.tileSize;
        actor.tile.y = tileY / GameWorld.tileSize;
        actor.offsetX = facing;
        actor.setDeathListener(this);
        actor.activate(world);
        actor.rollAttackSpeed(world.getLevelNumber(), factor, amount);
        // Moving lastTime to the given time makes isExpired wait a full 7000 ms from this attach,
        // unless firstRun is still set.
        lastTime = time;
    }

    public final void attachZombie(ZombieAi zombie, float factor, int amount, GameWorld world, long time, float extra)
    {
        zombie.position.x = tileX << 16;
        zombie.position.y = tileY << 16;
        zombie.tile.x = tileX / GameWorld.tileSize;
        zombie.tile.y = tileY / GameWorld.tileSize;
        zombie.offsetX = facing;
        zombie.setDeathListener(this);
        zombie.activate(world);
        zombie.configureAttack(world.getLevelNumber(), factor, amount, extra);
        lastTime = time;
    }

    public final boolean isExpired(long now)
    {
        if(firstRun)
        {
            firstRun = false;
            return true;
        }
        // The test is strictly greater: with lastTime 1000, now 8000 gives 7000 and false, while
        // now 8001 gives true.
        if(now - lastTime > timeoutMs)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean isStarted()
    {
        return started;
    }

    public final void start()
    {
        // Does nothing if already started, so a second call keeps both the count and the timer.
        if(!started)
        {
            lastTime = System.currentTimeMillis();
            elapsedTicks = 0;
            hitCount = 0;
            started = true;
            firstRun = true;
        }
    }

    public final int getType()
    {
        return type;
    }

    public final boolean isFlagged()
    {
        return flagged;
    }

    public final void increment()
    {
        hitCount++;
    }

    public final int getCount()
    {
        return hitCount;
    }
}
