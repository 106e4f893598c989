package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Tween;

/**
 * Sprite whose RGBA color can be animated by a Tween. The current color is copied into color[] on
 * every update.
 */
public final class TweenSprite extends Actor {
	int frameIndex;
	float scaleX;
	float scaleY;
	float offset;
	
	private Actor child;
	private Tween tween;
	
	float red;
	float green;
	float blue;
	float alpha2;

	/**
	 * Setup a tween sprite from a region of the spritesheet whose color can be tweened.
	 * 
	 * @param baseCoordU    Base UV Coordinate X on spritesheet
	 * @param baseCoordV    Base UV Coordinate Y on spritesheet
	 * @param coordSizeX    UV Coordinate size X on spritesheet
	 * @param coordSizeY    UV Coordinate size Y on spritesheet
	 * @param width         Width in pixels
	 * @param height        Height in pixels
	 */
	public TweenSprite(float baseCoordU, float baseCoordV, float coordSizeX, float coordSizeY, int width, int height) {
		frameIndex = 0;
		scaleX = GameWorld.tileSize;
		scaleY = GameWorld.tileSize;
		spriteWidth = width;
		spriteHeight = height;
		// These overwrite the tile-size values above, so scale starts equal to the pixel size.
		scaleX = width;
		scaleY = height;
		offset = 0;
		
		child = null;
		baseU = baseCoordU;
		baseV = baseCoordV;
		cellWidthUv = coordSizeX;
		cellHeightUv = coordSizeY;
		tween = new Tween();
		
		alpha2 = 1.0f;
		blue = 1.0f;
		green = 1.0f;
		red = 1.0f;
		updateBounds();
		active = true;
	}
	
	/**
	 * Initialize a tween sprite from a sprite index
	 * @param spriteId      Default sprite index
	 * @param width         Width in pixels
	 * @param height        Height in pixels
	 */
	public TweenSprite(int spriteId, int width, int height) {
		frameIndex = 0;
		scaleX = GameWorld.tileSize;
		scaleY = GameWorld.tileSize;
		spriteWidth = width;
		spriteHeight = height;
		scaleX = width;
		scaleY = height;
		offset = 0;
		
		frameIndex = spriteId;
		tween = new Tween();
		
		alpha2 = 1.0f;
		blue = 1.0f;
		green = 1.0f;
		red = 1.0f;
		// spriteId must be a valid index into textureU and textureV.
		baseU = textureU[frameIndex];
		baseV = textureV[frameIndex];
		updateBounds();
		active = true;
	}
	
	/**
	 * Update hitboxes of this sprite to new width/height
	 */
	private void updateBounds() {
		// Integer halving: an odd width of 33 gives bounds -16..16.
		int halfWidth = spriteWidth / 2;
		int halfHeight = spriteHeight / 2;
		hitMin.x = -halfWidth;
		hitMin.y = -halfHeight;
		hitMax.x = halfWidth;
		hitMax.y = halfHeight;
	}
	
	/**
	 * Set the angle of this sprite
	 * @param angle New angle value
	 */
	public final void setAngle(float angle) {
		// Stores into angle, not into any color. The title screen passes ring rotation through it.
		this.angle = angle;
	}
	
	/**
	 * Resize
	 * @param size New width in pixels
	 * @param sizeY New height in pixels
	 */
	public final void setSize(float size, float sizeY) {
		scaleX = size;
		scaleY = sizeY;
		// The casts truncate, so a size of 100.7 gives a 100-pixel hitbox while scaleX keeps
		// 100.7.
		spriteWidth = (int) size;
		spriteHeight = (int) sizeY;
		updateBounds();
	}

	@Override
	public final void setColor(final float r, final float g, final float b, final float a) {
		// While a tween runs, direct color sets are dropped and the tween output wins.
		if (!tween.isRunning()) {
			red = r;
			green = g;
			blue = b;
			alpha2 = a;
		}
	}
	
	/**
	 * Starts tweening from the current color to the target color.
	 * @param r Red
	 * @param g Green
	 * @param b Blue
	 * @param a Alpha
	 * @param speed Tween speed
	 */
	public final void tweenColor(final float r, final float g, final float b, final float a, final TweenSpeed speed) {
		// FAST falls to the default branch and keeps 10.
		float smoothingValue = 10.0f;
		switch (speed) {
		case SLOW:
			smoothingValue = 200.0f;
			break;
		case DEFAULT:
			smoothingValue = 20.0f;
			break;
		default:
			break;
		}
		// Starts from the color currently held, so a new tween continues from what is shown.
		tween.snapTo(red, green, blue, alpha2, 10, smoothingValue);
		tween.setTarget(r, g, b, a);
	}
	
	/**
	 * Move the sprite to the given pixel position, stored as 16.16 fixed point
	 * @param x Desired X position in pixels
	 * @param y Desired Y position in pixels
	 */
	public final void setViewOffset(int x, int y) {
		// Converts to 16.16 fixed point: 5 becomes 327680. Beyond ±32767 pixels the shift
		// overflows.
		position.x = x << 16;
		position.y = y << 16;
	}
	
	/**
	 * Fade in from transparent black to white with the given speed
	 */
	public final void fadeIn(final TweenSpeed speed) {
		// Starts at all zero and ends at opaque white. FAST and SLOW both get 200 here.
		if (speed == TweenSpeed.DEFAULT) {
			tween.snapTo(0.f, 0.f, 0.f, 0.f, 10, 20.f);
		} else {
			tween.snapTo(0.f, 0.f, 0.f, 0.f, 10, 200.f);
		}
		tween.setTarget(1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	@Override
	public final void update(GameWorld gw, final long updateTime) {
		// Tween output is copied only while it runs, but color[] is rewritten every update. A
		// setColor therefore shows on the next update.
		if (tween.isRunning()) {
			//Set correct color values to target
			tween.update(updateTime);
			
			red = tween.red;
			green = tween.green;
			blue = tween.blue;
			alpha2 = tween.alpha;
		}
		
		color[0] = red;
		color[1] = green;
		color[2] = blue;
		color[3] = alpha2;
	}
	
	@Override
	public final boolean blocksPath(GameWorld gw, Actor source) {
		// The child's answer is not used. This sprite always reports that it blocks.
		if (child != null) {
			child.blocksPath(gw, source);
		}
		return true;
	}
	
	/**
	 * Change frame
	 * @param spriteId
	 */
	public final void setFrame(int spriteId) {
		// Sets textureId. frameIndex keeps its constructor value.
		baseU = textureU[spriteId];
		baseV = textureV[spriteId];
		textureId = spriteId;
	}
	
	public final boolean isTweening() {
		return tween.isRunning();
	}
	
	public final boolean isHit(int x, int y) {
		int vx = x;
		int vy = y;
		// The bounds are exclusive. At x=100 with width 64, left is 68 and only 69..131 hit.
		int left = (position.x >> 16) - (spriteWidth / 2);
		int top = (position.y >> 16) - (spriteHeight / 2);
		return vx > left && vx < left + spriteWidth && vy > top && vy < top + spriteHeight;
	}
	
	public final void setChild(Actor sp) {
		child = sp;
	}
	
	public final void finishTween() {
		tween.finish();
	}
	
	public final void setCollidable() {
		// Bit 6, value 64.
		flags |= collideBit;
	}
}
