package com.draledex.zombietombs.engine;

/**
 * Per-actor state holder for the waypoint pathfinding system.
 * Stores the current target node and whether movement is blocked.
 */
public final class PathState
{
    final Pathfinder owner;
    public GridEntity target;
    /**
     * hasTarget false with blocked true means the actor shares a waypoint or tile with the player
     * and should stay where it is.
     */
    public boolean hasTarget;
    public boolean blocked;

    public PathState(Pathfinder owner)
    {
        this.owner = owner;
        target = null;
        hasTarget = false;
        blocked = false;
    }

    /** Resets pathfinding state to initial defaults. */
    public final void reset()
    {
        target = null;
        hasTarget = false;
        blocked = false;
    }
}
