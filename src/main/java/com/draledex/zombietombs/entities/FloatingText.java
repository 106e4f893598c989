/*
 * Shows a level entry's title as a centred text line with a large icon, looked up on each update
 * from the world's sprite registry by frameCount. When the save file has levelFlag set for
 * levelId, the text and icon are greyed out; otherwise the text is red and the icon keeps full
 * colour. A hit while that flag is unset looks up levelId's own entry and starts loading it with
 * that entry's subtitle, first calling setProfileOverride when levelFlag is 2.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LevelEntry;

public final class FloatingText extends TextObject
{
	private TweenSprite shadowSprite = null;
	private boolean highlighted = false;

	public FloatingText(GameWorld world, int title, int type, final int state, final int kind, int y)
	{
		super(world, title, type, state, kind, y);

		final float u = uCoords[9];
		final float v = vCoords[9];
		// The shadow sprite is built only here. If the flag becomes set after construction, update
		// turns highlighted true while shadowSprite stays null, and drawSprite then skips it.
		if (world.getSaveFile().hasLevelFlag(levelId, levelFlag)) {
			shadowSprite = new TweenSprite(u, v, 1.0f / 4.0f, 1.0f / 4.0f, 256, 256);
			shadowSprite.setSprite(null);
			shadowSprite.setCollidable();
			shadowSprite.setChild(this);
			shadowSprite.activate(null);
			world.addSprite(shadowSprite);
			highlighted = true;
		}
		iconSprite.setSize(256.0f, 256.0f);
		iconSprite.cellWidthUv = 1.0f / 4.0f;
		iconSprite.cellHeightUv = 1.0f / 4.0f;
		world.addSprite(iconSprite);

		messageBox.setFont(Game.fontRenderer);
	}

	private static void drawSprite(TweenSprite sprite, int y, int x)
	{
		if (sprite != null) {
			Game game = Game.getInstance();
			// Each sprite is four tiles square; with tileSize 64 that is 256, and its centre goes
			// 128 to the right of game.offsetX plus x.
			final int inc = GameWorld.tileSize * 4;
			sprite.setSize((float)inc, (float)inc);
			sprite.setViewOffset(game.offsetX + inc / 2 + x, y);
		}
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		LevelEntry levelEntry = world.getSpriteRegistry().getEntry(frameCount);
		if (levelEntry != null) {
			final int labelWidth = messageBox.measure(levelEntry.title);
			int leftMargin;
			// Only a 64-pixel tile size gets a one-tile left margin; every other size draws with
			// none.
			if (GameWorld.tileSize == 64) {
				leftMargin = GameWorld.tileSize;
			} else {
				leftMargin = 0;
			}
			position.x = ((world.game.viewWidth / 4) + leftMargin + (GameWorld.tileSize / 2)) << 16;
			final int y = (position.y >> 16) - messageBox.lineHeight / 2;
			final int width = labelWidth;
			hitMin.x = 0;
			hitMin.y = -(Actor.tileSize / 2);
			hitMax.x = width;
			hitMax.y = (Actor.tileSize / 2);
			messageBox.setText(levelEntry.title, y, TextAlign.JUSTIFY_CENTRE, world.game.viewWidth);
			messageBox.setX(0);
			// position.x ends as the text's alignment offset, shifted into the same 16.16 form as
			// the other positions.
			position.x = messageBox.alignOffset << 16;

			if (world.getSaveFile().hasLevelFlag(levelId, levelFlag)) {
				messageBox.setColor(0.5f, 0.5f, 0.5f);
				if (iconSprite != null) {
					iconSprite.setColor(0.5f, 0.5f, 0.5f, 1.0f);
				}
				highlighted = true;
			} else {
				messageBox.setColor(1.0f, 0.0f, 0.0f);
				if (iconSprite != null) {
					iconSprite.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				}
			}
			if (iconSprite != null) {
				drawSprite(iconSprite, y, leftMargin);
				if (highlighted) {
					drawSprite(shadowSprite, y, leftMargin);
				}
			}
		}
		if (!hit || world.getSaveFile().hasLevelFlag(levelId, levelFlag)) {
			return;
		}
		final LevelEntry levelEntry2 = world.getSpriteRegistry().getEntry(levelId);
		if (levelEntry2 == null) {
			return;
		}
		if (levelFlag == 2) {
			world.setProfileOverride();
		}
		world.startLoading(levelEntry2.subtitle, levelId, false);
	}

	@Override
	public final void draw(Renderer renderer)
	{
		messageBox.draw();
	}
}
