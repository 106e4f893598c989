/*
 * Places an actor at a tile position given in pixels, and it spins 5 degrees on each update. In
 * blocksPath, when the save file exists and flag flagIndex is already set for levelId, it sets
 * that flag again with Game.context. It then opens the world's dialog box on page frameCount with
 * the horn-blast sound cue. In every case blocksPath then stops the actor and reports it as
 * blocking.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.SaveFile;

public final class HornBlast extends Actor
{
	protected float timer = 0.0f;
	private byte flagIndex = 0;
	int levelId = 0;

	public HornBlast(int type, int level, int dir, int x, int y)
	{
		frameCount = type;
		levelId = level;
		// dir is narrowed to a byte, so values outside -128 to 127 wrap.
		flagIndex = (byte)dir;
		flags = 64;
		typeCode = 103;
		position.x = x << 16;
		position.y = y << 16;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 0;
		attacks[0].interval = 0;
		attacks[0].cooldown = 100;
		baseU = textureU[0];
		baseV = textureV[0];
		hitMin.x = -(GameWorld.tileSize / 2);
		hitMin.y = -(GameWorld.tileSize / 2);
		hitMax.x = GameWorld.tileSize / 2;
		hitMax.y = GameWorld.tileSize / 2;
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		angle += 5.f;
	}

	@Override
	public final boolean blocksPath(GameWorld world, Actor actor)
	{
		SaveFile saveFile = world.getSaveFile();
		if (saveFile != null && saveFile.hasLevelFlag(levelId, flagIndex)) {
			saveFile.setLevelFlag(levelId, flagIndex, Game.context);
			world.getDialogBox().setPage(frameCount);
			world.getDialogBox().setSoundCue(SoundCue.HORN_BLAST);
			world.getDialogBox().activate(world);
		}
		stop();
		return true;
	}
}
