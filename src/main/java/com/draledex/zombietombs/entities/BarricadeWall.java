/*
 * A wall that lays three Barricade segments across a tile and lets a Necromancer repair them by
 * touching it. build snaps position to a tile centre in 16.16 fixed point, takes orientation and
 * hit box from offsetY, and places the segments one tile apart. blocksPath is the contact hook
 * that repairs one damaged segment per REPAIR sound length. breakAll and resetAll forward to every
 * segment, so build must run before them.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.ZombieSound;

public final class BarricadeWall extends Actor
{
	private final int wallWidth = 300;
	private final int barricadeCount = 3;
	private int wallThickness = 4;
	/**
	 * Set by build, so the first repair waits a full REPAIR sample length.
	 */
	private long lastRepairTime = 0;
	
    public BarricadeWall() {
        typeCode = 2000;
        flags = 64;
        hitPoints = 300;
    }

	@Override
	public final void draw(Renderer renderer) {
	}

	@Override
	protected final boolean blocksPath(GameWorld world, Actor actor) {
		// Repairs at most one damaged segment per call, at most once per REPAIR sample length, and
		// adds 10 through addGold. A locked Necromancer restores the segment fully; otherwise it
		// gets one step. The timer resets whenever the wait has passed, even if nothing was
		// repaired.
		boolean bCanRepair = false;
		final long now = System.currentTimeMillis();
		if (actor.typeCode == 100) {
			Necromancer necromancer = (Necromancer)actor;
			if (now - lastRepairTime
					> world.getMusic().sampleDurations[ZombieSound.REPAIR.ordinal()]) 
			{
				for (int i = 0; i < barricadeCount; i++) {
					if (barricades[i].isDamaged()) {
						if (necromancer.isLocked) {
							barricades[i].restore();
						} else {
							barricades[i].repairStep();
						}
						necromancer.addGold(10);
						world.getMusic().playZombieSound(ZombieSound.REPAIR, Priority.HIGH);
                        
						bCanRepair = true;
						break;
					}
				}
				lastRepairTime = now;
			}
		}
		return bCanRepair;
	}

	/**
	 * Null until build runs.
	 */
	Barricade[] barricades = null;

	public final boolean build(GameWorld world, EmitterConfig sprite) {
		Point vel = new Point();
		// The shift turns fixed point into pixels. With a tile size of 32, pixel 75 has remainder
		// 11 and snaps to 75 - 11 + 16 = 80, the tile centre.
		int nTileX = position.x >> 16;
		int nTileY = position.y >> 16;
		int nTileRemainderX = nTileX % GameWorld.tileSize;
		int nTileRemainderY = nTileY % GameWorld.tileSize;
		int nTilePosX = nTileX - nTileRemainderX + GameWorld.tileSize / 2;
		int nTilePosY = nTileY - nTileRemainderY + GameWorld.tileSize / 2;
		position.x = nTilePosX << 16;
		position.y = nTilePosY << 16;
		boolean bIsHorizontal = false;
		// Scales the field in place, so each further build scales it again.
		wallThickness = (int)Math.ceil(wallThickness * GameWorld.scale);
		
        // offsetY 0 and 1 make a horizontal wall thickened below or above, 2 and 3 a vertical wall
        // thickened right or left. vel is one pixel in fixed point toward the thick side and
        // becomes each segment's stagger push. Any other value leaves a vertical wall with zero
        // velocity and the hit box unchanged.
        switch (offsetY) {
            case 0:
                hitMin.x = -(GameWorld.tileSize + GameWorld.tileSize / 2);
                hitMax.x = GameWorld.tileSize + GameWorld.tileSize / 2;
                hitMin.y = -( GameWorld.tileSize / 2 );
                hitMax.y = GameWorld.tileSize / 2 + wallThickness;
                bIsHorizontal = true;
                vel.y = 1 << 16;
                break;
            case 1:
                hitMin.x = -(GameWorld.tileSize + GameWorld.tileSize / 2);
                hitMax.x = GameWorld.tileSize + GameWorld.tileSize / 2;
                hitMin.y = -(GameWorld.tileSize / 2 + wallThickness);
                hitMax.y = GameWorld.tileSize / 2;
                bIsHorizontal = true;
                vel.y = -(1 << 16);
                break;
            case 2:
                hitMin.y = -(GameWorld.tileSize + GameWorld.tileSize / 2);
                hitMax.y = GameWorld.tileSize + GameWorld.tileSize / 2;
                hitMin.x = -(GameWorld.tileSize / 2);
                hitMax.x = GameWorld.tileSize / 2 + wallThickness;
                vel.x = 1 << 16;
                break;
            case 3:
                hitMin.y = -(GameWorld.tileSize + GameWorld.tileSize / 2);
                hitMax.y = GameWorld.tileSize + GameWorld.tileSize / 2;
                hitMin.x = -(GameWorld.tileSize / 2 + wallThickness);
                hitMax.x = GameWorld.tileSize / 2;
                vel.x = -(1 << 16);
                break;
        }

		// Starts one tile before the centre, so the three segments sit at -1, 0 and +1 tiles along
		// the wall.
		Point pos = new Point();
		pos.x = position.x;
		pos.y = position.y;
		if (bIsHorizontal) {
			pos.x -= tileSize << 16;
		} else {
			pos.y -= tileSize << 16;
		}
		barricades = new Barricade[barricadeCount];
		for (int i = 0; i < barricadeCount; i++) {
			// The same pos object is passed each time; Barricade copies x and y, so moving pos
			// afterwards does not move segments already placed.
			barricades[i] = new Barricade(pos, bIsHorizontal, vel);
			barricades[i].setSprite(sprite);
			barricades[i].activate(world);
			if (bIsHorizontal) {
				pos.x += tileSize << 16;
			} else {
				pos.y += tileSize << 16;
			}
		}
		lastRepairTime = System.currentTimeMillis();
		return true;
	}

	public final Actor[] getBarricades() 
	{
		// Returns the live array, or null before build.
		return barricades;
	}
	
	public final void breakAll() 
	{
		for (int i = 0; i < barricadeCount; i++) {
			barricades[i].breakApart();
		}
	}
	
	public final void resetAll() 
	{
		for (int i = 0; i < barricadeCount; i++) {
			barricades[i].restore();
		}
	}
}// End Class
