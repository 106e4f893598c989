/*
 * Places a door that starts open when told to or when its trigger wave is 0, and otherwise opens
 * once the level number equals that wave. Only an open door lets the actor with typeCode 100 use
 * it, and it is drawn only while closed. Using the door records the current level as reached for
 * the game mode in the save file. It then starts loading the target level, or the hub when that
 * target is 0. The target level number is kept in frameCount.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.SaveFile;

/**
 * Trap door through which the player leaves the level once it is open.
 */

public final class TrapDoor extends Actor
{
	/**
	 * True when the door can be used; an open door is not drawn.
	 */
	public boolean	opened;
	/**
	 * Level number at which update opens the door.
	 */
	int wave = 0;

	public TrapDoor(int level, int triggerWave, int threshold, int column, int row, boolean isOpen)
	{
		opened = false;
		// frameCount holds the target level number, used for the save flags and for loading.
		this.frameCount = level;
		this.wave = triggerWave;
		// Column and row are shifted into 16.16 fixed point.
		position.x = column << 16;
		position.y = row << 16;

		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 4; // Trapdoor texture
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		baseU = textureU[4];
		baseV = textureV[4];
		// Enlarged by half a tile in each direction; the hit box is centred on the door at this
		// size.
		spriteWidth += GameWorld.tileSize / 2;
		spriteHeight += GameWorld.tileSize / 2;
		hitMin.x = -(spriteWidth / 2);
		hitMin.y = -(spriteHeight / 2);
		hitMax.x = spriteWidth / 2;
		hitMax.y = spriteHeight / 2;
		flags = 64;
		typeCode = 6006;
		// A trigger wave of 0 opens the door whatever isOpen says; a closed door is FOR_SALE, an
		// open one NONE.
		opened = (triggerWave == 0 ? true : isOpen);
		if (opened == true) {
			state = ActorState.NONE;
		} else {
			state = ActorState.FOR_SALE;
		}
		name = "Trap Door";
		// A threshold of 0 shows the wave that opens the door; any other threshold shows LOCKED.
		if (threshold == 0) {
			label = "Open At Wave " + triggerWave;
		} else {
			label = "LOCKED";
		}
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		if (paused == false) {
			// If the save has flag 1 for the target level, dialog page 32 is shown; the door opens
			// even without a save file.
			if (opened == false && world.getLevelNumber() == this.wave) {
				final SaveFile profile = world.getSaveFile();
				if (profile != null) {
					if (profile.hasLevelFlag(this.frameCount, (byte) 1)) {
						world.getDialogBox().setPage(32);
						world.getDialogBox().activate(world);
					}
				}
				opened = true;
			}
			for (int i = 0; i < contactCount; ++i) {
				if (contacts[i].actor == null) {
					continue;
				}
				// Only a contact with typeCode 100 uses the door; the loop stops at the first such
				// contact, open or not.
				if (contacts[i].actor.typeCode == 100) {
					if (opened == true) {
						final SaveFile profile = world.getSaveFile();
						if (profile != null) {
							if (profile.hasLevelFlag(this.frameCount, (byte) 1)) {
								profile.setLevelFlag(this.frameCount, (byte) 1, Game.context);
							}
						}
						final int mode = world.getGameMode();
						final SaveFile save = world.getSaveFile();
						// Raises the stored level for this game mode, and writes the save, only
						// when the current level is higher.
						if (save != null && save.getLevelState(mode) < (byte) world.getLevelNumber()) {
							save.setLevelState(mode, (byte) world.getLevelNumber());
							save.save(Game.context);
						}
						// Loads the file named by the subtitle of the target level's registry
						// entry; target 0 loads hub.dat.
						if (this.frameCount != 0) {
							world.startLoading(world.getSpriteRegistry().getEntry(this.frameCount).subtitle,
									this.frameCount, false);
						} else {
							world.startLoading("hub.dat", 0, false);
						}
						
						// Returns without clearing contacts once loading has started.
						return;
					}
					break;
				}
			}
			contactCount = 0;
		}
	}

	@Override
	public final void draw(Renderer renderer)
	{
		if (opened == false) {
			super.draw(renderer);
		}
	}

}
