/*
 * Turns taps into actions on the actors the cursor touches, and scrolls a shared camera offset up
 * or down while an on-screen arrow is held. Each update first handles the contacts gathered since
 * the last one, using the action flag set by the previous tap. It then reads the pointer flags
 * from GameFlags, places both arrows at the right edge of the view and hands the player position
 * to the camera mode. The camera offset is static, so every instance and every getCameraOffset
 * caller share one Point.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameFlags;
import com.draledex.zombietombs.engine.GameWorld;

/**
 * Cursor that follows taps and passes them to touched actors, with two
 * arrows that scroll the camera up and down.
 */

public final class HudLayer extends Purse
{
	/**
	 * Passed to both arrow sprites, and half of it insets each arrow from the view edges.
	 */
	private static final int	arrowSpacingX	= GameWorld.tileSize + GameWorld.tileSize / 2;
	private static final int	arrowSpacingY	= GameWorld.tileSize + GameWorld.tileSize / 2;
	/**
	 * Reset to x 0 and y half the view height by the constructor and on any view resize.
	 */
	static Point				cameraOffset	= new Point();
	int							slotIndex		= -1;
	int							slotOffset		= 0;
	/**
	 * Set by a tap at the end of update and read at the start of the next update, so the tap acts
	 * on the contacts found at the tap position.
	 */
	boolean						actionPressed	= false;
	boolean						arrowsVisible		= true;	// Arrows are drawn while true.
	TweenSprite					leftArrow		= null;
	TweenSprite					rightArrow		= null;
	/**
	 * View size at the last update; a change recentres the camera offset.
	 */
	private int					lastViewWidth	= 0;
	private int					lastViewHeight	= 0;

	public HudLayer(GameWorld world)
	{
		this.position.x = 0;
		// Position is kept in 16.16 fixed point; the division happens before the shift, so a
		// 480-pixel view gives 240 << 16.
		this.position.y = world.game.viewHeight / 2 << 16;
		cameraOffset.x = 0;
		cameraOffset.y = world.game.viewHeight / 2;
		// Bit 64 marks actors that respond to a tap; update calls blocksPath only on contacts with
		// this bit.
		this.flags = 64;
		this.reach = Actor.tileSize / 2;
		this.hitMin.x = -this.reach;
		this.hitMin.y = -this.reach;
		this.hitMax.x = this.reach;
		this.hitMax.y = this.reach;
		this.typeCode = 102;
		this.leftArrow = new TweenSprite(0.625F, 0.0625F, 0.0625F, 0.0625F, arrowSpacingX, arrowSpacingY);
		this.leftArrow.setSprite(null);
		this.rightArrow = new TweenSprite(0.625F, 0.0625F, 0.0625F, 0.0625F, arrowSpacingX, arrowSpacingY);
		this.rightArrow.setSprite(null);
		// The second arrow is the first one turned half a turn, so it points the other way.
		this.rightArrow.setAngle(180.0F);
		lastViewWidth = world.game.viewWidth;
		lastViewHeight = world.game.viewHeight;
	}

	/**
	 * Returns the shared Point itself, so a caller that changes it moves the camera.
	 */
	public final static Point getCameraOffset()
	{
		return HudLayer.cameraOffset;
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		// Recentres on a view size change so the scroll limits below match the new height.
		if (world.game.viewWidth != lastViewWidth || world.game.viewHeight != lastViewHeight) {
			cameraOffset.x = 0;
			cameraOffset.y = world.game.viewHeight / 2;
			lastViewWidth = world.game.viewWidth;
			lastViewHeight = world.game.viewHeight;
		}
		this.position.x >>= 16;
		this.position.y >>= 16;
		this.position.x = cameraOffset.x;
		this.position.y = cameraOffset.y;
		// For an ItemCrate, which sets bit 64, blocksPath opens the crate, so a tap on a crate
		// opens it on the following update.
		for (int i = 0; i < this.contactCount; ++i) {
			if (this.contacts[i].actor != null) {
				final Actor a = this.contacts[i].actor;
				if (a.active == true) {
					if ((a.flags & 64) != 0) {
						if (this.actionPressed == true) {
							a.blocksPath(world, this);
						}
					}
				}
			}
		}
		this.contactCount = 0; // Reset contacts.
		final int buttons = GameFlags.get();
		this.actionPressed = false;
		// Bit 0x100 means the pointer is held: an arrow scrolls 4 pixels per update, staying at
		// least half a view from each end of the level; for a 480-pixel view and a 1000-pixel
		// level, y stays within 240..760.
		if ((buttons & 0x100) != 0) {
			if (this.leftArrow.isHit(GameFlags.pointerX + world.game.offsetX, GameFlags.pointerY + world.game.offsetY)) {
				if (cameraOffset.y > world.game.viewHeight / 2) {
					cameraOffset.y -= 4;
				}
			} else if (this.rightArrow.isHit(GameFlags.pointerX + world.game.offsetX, GameFlags.pointerY + world.game.offsetY)) {
				if (world.pixelHeight - world.game.viewHeight / 2 > cameraOffset.y) {
					cameraOffset.y += 4;
				}
			}
		} else if ((buttons & 0x200) != 0) {
			GameFlags.unset(256);
		}
		// Clearing bit 0x40 consumes the tap so it is handled once; the cursor jumps to the tap
		// point in world pixels.
		if ((buttons & 0x40) != 0) {
			GameFlags.unset(64);
			final int cx = GameFlags.tapX + world.game.offsetX;
			int cy = GameFlags.tapY + world.game.offsetY;
			this.position.x = cx;
			this.position.y = cy;
			this.actionPressed = true;
		}
		// The left arrow sits half a spacing below the top of the view and the right arrow half a
		// spacing above its bottom.
		leftArrow.setViewOffset(world.game.offsetX + cameraOffset.x + world.game.viewWidth - arrowSpacingX / 2,
			cameraOffset.y - world.game.viewHeight / 2 + arrowSpacingY / 2);
		rightArrow.setViewOffset(world.game.offsetX + cameraOffset.x + world.game.viewWidth - arrowSpacingX / 2,
			cameraOffset.y + world.game.viewHeight / 2 - arrowSpacingY / 2);
		// When the camera mode reports that the level fits the view height, there is nothing to
		// scroll and the arrows are hidden.
		if (world.getCameraMode().fitsHeight(world.game.viewHeight) == true) {
			this.arrowsVisible = false;
		}
		world.cameraMode.apply(world.game, world.playerSprite.position.x, world.playerSprite.position.y);
		// Back to 16.16 fixed point, the form the constructor also uses.
		this.position.x <<= 16;
		this.position.y <<= 16;
	}

	@Override
	public final void draw(Renderer renderer)
	{
		if (this.arrowsVisible == true) {
			this.leftArrow.draw(renderer);
			this.rightArrow.draw(renderer);
		}
	}

}
