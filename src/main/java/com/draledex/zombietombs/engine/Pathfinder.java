package com.draledex.zombietombs.engine;

import java.lang.reflect.Array;

import com.draledex.zombietombs.ListNode;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.Gate;

/**
 * Waypoint-based circular graph pathfinder for monsters and allies.
 * Navigates a ring of GridEntity waypoints using clockwise or counterclockwise
 * traversal. A pre-built gate index bitmask controls which paths are blocked.
 */
public final class Pathfinder
{
    // Bitmask arrays for blocked paths, indexed by [from][to] waypoint pairs.
    // Built once per level via buildMasks().
    private long[][] clockwiseMask = null;
    /**
     * Bit j of mask[from][to] is set when a gate on waypoint j lies on that route.
     */
    private long[][] anticlockwiseMask = null;

    /**
     * Updates the pathfinding target for the given actor.
     * The algorithm determines which direction around the circular graph
     * is shortest between the player's position and the actor's current
     * waypoint, then sets the next target node accordingly.
     */
    public static void updateRoute(GameWorld world, Actor me, PathState pathState)
    {
        if (world.isExtendedFormat())
        {
            final Actor player = world.playerSprite;

            final int maxWaypoints = world.getWaypointCount();
            if (maxWaypoints == 0)
                return;

            // The top byte of the tile flags holds the waypoint index, bit 2 marks a tile in transit.
            final int tileInfo1 = world.getTileFlags(me.tile.x, me.tile.y);
            final int fromWaypoint = (tileInfo1 >> 24);
            final boolean inTransit = (tileInfo1 & (1 << 2)) != 0;

            final int tileInfo2 = world.getTileFlags(player.tile.x, player.tile.y);
            final int toWaypoint = (tileInfo2 >> 24);

            final GridEntity fromWp = world.getWaypoint(fromWaypoint);
            final GridEntity toWp = world.getWaypoint(toWaypoint);
            // A tileIndex of -1 means no tile, so it never counts as shared.
            final boolean sameTile = (fromWp.tileIndex != -1) && (fromWp.tileIndex == toWp.tileIndex);

            // Don't move when actor and player share a waypoint or a tile.
            if((fromWaypoint == toWaypoint) || sameTile)
            {
                pathState.hasTarget = false;
                pathState.blocked = true;
                return;
            }

            // When we're not transitioning between waypoints...
            if(inTransit == false)
            {
                // Start from the current waypoint if there is no target yet, or after being blocked.
                if(pathState.target == null || pathState.blocked)
                    pathState.target = world.getWaypoint(fromWaypoint);

                // Determine best route from one waypoint to another.
                int minNeighbour = 0;
                int maxNeighbour = 0;

                // The neighbour pair is read from the current target unless the target's id
                // matches fromWp's id or tileIndex. In that case fromWp's own pair is used,
                // and the pair is then ordered min ≤ max.
                if(pathState.target.id != fromWp.id && pathState.target.id != fromWp.tileIndex)
                {
                    minNeighbour = pathState.target.tileIndex;
                    maxNeighbour = pathState.target.id;
                }
                else
                {
                    minNeighbour = fromWp.tileIndex;
                    maxNeighbour = fromWp.id;
                }

                if(minNeighbour > maxNeighbour)
                {
                    int temp = maxNeighbour;
                    maxNeighbour = minNeighbour;
                    minNeighbour = temp;
                }

                // Take the shorter way round the ring unless a gate blocks it.
                final int countA = fromWaypoint - toWaypoint;
                final int countB = maxWaypoints - fromWaypoint;
                final int countC = ((fromWaypoint > toWaypoint) ? (countB + toWaypoint) : (toWaypoint - fromWaypoint));
                final int countD = ((toWaypoint > fromWaypoint) ? (countA + maxWaypoints) : fromWaypoint - toWaypoint);
                // The shorter direction is taken unless it is blocked, in which case the other is
                // taken. A tie (countC == countD) is treated as anticlockwise-shorter.
                boolean moveClockwise = ((countC < countD) ? (world.pathfinder.isPathBlocked(world, fromWaypoint, toWaypoint, true) == false) : world.pathfinder.isPathBlocked(world, fromWaypoint, toWaypoint, false) == true);

                // Clockwise takes the larger neighbour, wrapping to the smaller when the larger is
                // the last index. Anticlockwise takes the smaller, wrapping when it is 0. For
                // example, with 8 waypoints the pair (0,7) gives 0 clockwise and 7 anticlockwise.
                pathState.target = world.getWaypoint(moveClockwise ? ((maxNeighbour == (maxWaypoints - 1)) ? minNeighbour : maxNeighbour) : ((minNeighbour == 0) ? maxNeighbour : minNeighbour));
                pathState.blocked = false;                                        // Target graph direction not necessarily blocked.
                pathState.hasTarget = true;
                return;
            }
            else
            {
                if(pathState.target == null)
                    return;

                // Only re-route while the target belongs to the current waypoint.
                if(fromWaypoint != pathState.target.id)
                    return;

                // Monster is in transition, so attempt to choose whether to continue or return to prior waypoint.
                final int countA = fromWaypoint - toWaypoint;
                final int countB = maxWaypoints - fromWaypoint;
                final int countC = ((fromWaypoint > toWaypoint) ? (countB + toWaypoint) : (toWaypoint - fromWaypoint));
                final int countD = ((toWaypoint > fromWaypoint) ? (countA + maxWaypoints) : (fromWaypoint - toWaypoint));

                boolean moveClockwise = ((countC < countD) ? (world.pathfinder.isPathBlocked(world, fromWaypoint, toWaypoint, true) == false) : world.pathfinder.isPathBlocked(world, fromWaypoint, toWaypoint, false) == true);

                // Step to the neighbouring waypoint in the chosen direction, wrapping round the ring.
                int nextWaypoint;
                if(moveClockwise)
                {
                    // The step wraps round the ring: with 8 waypoints, clockwise from 7 gives 0
                    // and anticlockwise from 0 gives 7.
                    nextWaypoint = fromWaypoint + 1;
                    if(nextWaypoint == maxWaypoints)
                        nextWaypoint = 0;
                }
                else
                {
                    nextWaypoint = fromWaypoint - 1;
                    if(nextWaypoint < 0)
                        nextWaypoint = maxWaypoints - 1;
                }

                pathState.target = world.getWaypoint(nextWaypoint);
                pathState.blocked = false;
            }
        }
        else
        {
            final Actor player = world.playerSprite;

            final int maxWaypoints = world.getWaypointCount();
            if(maxWaypoints == 0)
                return;

            // position of monster on the arena.
            final int tileInfo1 = world.getTileFlags(me.tile.x, me.tile.y);
            final int fromWaypoint = tileInfo1 >> 24;
            final boolean inTransit = (tileInfo1 & (1 << 2)) != 0;

            // waypoint of the player that the monster is hunting.
            final int tileInfo2 = world.getTileFlags(player.tile.x, player.tile.y);
            final int toWaypoint = tileInfo2 >> 24;

            final GridEntity fromWp = world.getWaypoint(fromWaypoint);
            final GridEntity toWp = world.getWaypoint(toWaypoint);
            final boolean sameTile = (fromWp.tileIndex != -1) && (fromWp.tileIndex == toWp.tileIndex);

            // Stop monster from moving if it shares a waypoint or a tile with the player.
            if((fromWaypoint == toWaypoint) || sameTile)
            {
                pathState.hasTarget = false;
                pathState.blocked = true;
                return;
            }

            // since the monster is in transition, honour its chosen destination.
            if(inTransit == true)
            {
                // A target that does not belong to the current waypoint is left as it is while the
                // actor is in transit.
                if(pathState.target == null || (pathState.target.id != fromWaypoint))
                    return;

                // This branch moves one index toward the player's waypoint by plain comparison,
                // without taking the ring's short way round.
                if(toWaypoint > fromWaypoint)
                    pathState.target = world.getWaypoint(fromWaypoint + 1);
                else
                    pathState.target = world.getWaypoint(fromWaypoint - 1);
                pathState.hasTarget = true;
                return;
            }
            else
            {
                // monster is not in transition, so allow it to choose its destination.
                if(pathState.target == null)
                    pathState.target = world.getWaypoint(fromWaypoint);
                else if(pathState.blocked == true)
                {
                    // After being blocked, the actor restarts from fromWp.tileIndex, or from the
                    // index after it when the player's waypoint is higher.
                    if(toWaypoint > fromWaypoint)
                        pathState.target = world.getWaypoint(fromWp.tileIndex + 1);
                    else
                        pathState.target = world.getWaypoint(fromWp.tileIndex);

                    pathState.blocked = false;
                }
            }
        }
        // Reached only by the non-extended branch when the actor is not in transit.
        pathState.hasTarget = true;
    }

    /**
     * Determines if the direct path between two waypoints is blocked by a gate.
     * Uses pre-built bitmask arrays for O(1) lookup.
     *
     * @param world     Current world state with effect list containing gates.
     * @param fromIndex Starting waypoint index.
     * @param toIndex   Target waypoint index.
     * @param clockwise True to check the clockwise direction, false for counterclockwise.
     * @return True if a gate blocks this route.
     */
    private boolean isPathBlocked(GameWorld world, int fromIndex, int toIndex, boolean clockwise)
    {
        // Precondition: buildMasks has run for the current waypoint count, otherwise this lookup
        // throws. clockwise true reads the clockwise mask.
        long value = (clockwise ? clockwiseMask[fromIndex][toIndex] : anticlockwiseMask[fromIndex][toIndex]);
        ListNode node2 = world.gateList.head;

        boolean result = false;
        // Only gates whose isOpen() returns false are tested. The first match returns
        // true, and an empty effect list returns false.
        while(node2 != null)
        {
            final Gate gateSprite = (Gate)node2.value;
            if(gateSprite.isOpen() == false)
            {
                if(((1L << gateSprite.waypoint) & value) != 0)
                {
                    result = true;
                    break;
                }
            }
            node2 = node2.next;
        }
        return result;
    }

    /** Builds the clockwise and anticlockwise bitmask arrays for the current level's effects and waypoints. */
    public final void buildMasks(GameWorld world)
    {
        final int maxWaypoints = world.getWaypointCount();
        final int[] dimsA = new int[2];
        final int[] dimsB = new int[2];

        dimsA[0] = maxWaypoints;
        dimsA[1] = maxWaypoints;

        dimsB[0] = maxWaypoints;
        dimsB[1] = maxWaypoints;

        // Both masks are reallocated on every call, sized waypointCount by waypointCount.
        clockwiseMask = (long[][])Array.newInstance(long.class, dimsA);
        anticlockwiseMask = (long[][])Array.newInstance(long.class, dimsB);

        for (int h = 0; h < maxWaypoints; h++)
        {
            for (int c = 0; c < maxWaypoints; c++)
            {
                clockwiseMask[h][c] = 0L;
                anticlockwiseMask[h][c] = 0L;

                // Door sitting on the destination waypoint, if any; doors with the same item id are used on the route.
                Gate matchingDoor = null;

                // find matching one.
                for(ListNode node2 = world.gateList.head; node2 != null; node2 = node2.next)
                {
                    if(((Gate)node2.value).waypoint == c)
                    {
                        matchingDoor = (Gate)node2.value;
                        break;
                    }
                }

                // check all waypoints on this route clockwise to see if any will block progress.
                for(ListNode node2 = world.gateList.head; node2 != null; node2 = node2.next)
                {
                    // The walk runs from h toward c, stepping +1 and wrapping maxWaypoints to 0; c
                    // itself is never checked unless reached after a wrap. With 6 waypoints, h=4
                    // and c=1 visits 4, 5 and 0. When h equals c the mask stays 0.
                    int j = h;

                    while(j != c)
                    {
                        if(j == maxWaypoints)
                            j = 0;
                        else if(j < 0)
                            j = maxWaypoints - 1;

                        if(j == ((Gate)node2.value).waypoint)
                        {
                            // Another door is on the actors route, the start door only counts if the item ids match.
                            if((h != j) && (c != j))
                                clockwiseMask[h][c] |= (1L << j);
                            else if(matchingDoor != null)
                            {
                                if(h == j)
                                {
                                    if(((Gate)node2.value).itemId == matchingDoor.itemId)
                                        clockwiseMask[h][c] |= (1L << j);
                                }
                            }
                        }

                        if(j != c)
                            j += 1;
                    }
                }

                // Same as above but move anti-clockwise instead.
                for(ListNode node2 = world.gateList.head; node2 != null; node2 = node2.next)
                {
                    // The walk steps −1 and wraps −1 to maxWaypoints−1. With 6 waypoints, h=1 and
                    // c=4 visits 1, 0 and 5.
                    int j = h;
                    while(j != c)
                    {
                        if(j == maxWaypoints)
                            j = 0;
                        else if (j < 0)
                            j = maxWaypoints - 1;

                        if(j == ((Gate)node2.value).waypoint)
                        {
                            // Another door is on the actors route, the start door only counts if the item ids match.
                            if((h != j) && (c != j))
                                anticlockwiseMask[h][c] |= (1L << j);
                            else if(matchingDoor != null)
                            {
                                if(h == j)
                                {
                                    if(((Gate)node2.value).itemId == matchingDoor.itemId)
                                        anticlockwiseMask[h][c] |= (1L << j);
                                }
                            }
                        }

                        if (j != c)
                            j -= 1;
                    }
                }
            }
        }
    }
}
