package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameWorld;
import java.text.DecimalFormat;

/**
 * Draws an integer value as a row of digit sprites
 */
public final class NumberLabel extends Actor {
	int spacing;
	String text;
	DecimalFormat format;
	private int lastValue;
	private int textWidth;
	float redScale;
	float greenScale;
	float blueScale;
	float alphaScale;
	
	public NumberLabel(int width, int height, boolean forceFullValues) {
		//Init vars
		lastValue = -1;
		textWidth = 0;
		text = new String();
		spacing = 0;
		format = null;
		
		spriteWidth = width;
		spriteHeight = height;
		spacing = 0;
		redScale = 1.0f;
		greenScale = 1.0f;
		blueScale = 1.0f;
		alphaScale = 1.0f;
		
		//Zero-padded six digit format, or plain digits
		if (forceFullValues) {
			// Pads to at least six digits: 42 becomes "000042". Longer values print in full.
			format = new DecimalFormat("000000");
		}
		else {
			format = new DecimalFormat();
		}
		// Turns off separators, because draw maps every character as a digit.
		format.setGroupingUsed(false);
	}
	
	@Override
	public final void setColor(final float r, final float g, final float b, final float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}
	
	public final void setPosition(int x, int y) {
		position.x = x;
		position.y = y;
	}
	
	@Override
	public final void update(GameWorld gw, final long updateTime) { }
	
	@Override
	public final void draw(Renderer renderer) {
		//Draw texture data for each char
		int actualWidth = spriteWidth - spacing;
		// Here position is plain pixels, not 16.16, matching setPosition.
		int dx = position.x - spriteWidth / 2;
		int dy = position.y - spriteHeight / 2;
		for (int c = 0; c < text.length(); c++) {
			// '0' maps to 178 and '9' to 187. A minus sign from a negative value maps to 175.
			int chIndex = (int) (text.charAt(c) - 48) + 178;
			float dw = dx;
			float dh = dy + spriteHeight;
			float dx2 = dx + actualWidth;
			float dy2 = dy;
			float u = textureU[chIndex];
			float v = textureV[chIndex];
			float u2 = u + cellWidthUv;
			float v2 = v + cellHeightUv;
			renderer.drawQuad(dw, dy2, dx2, dh, u, v, u2, v2, color);
			dx += actualWidth;
		}
	}
	
	/**
	 * Set number value to draw, only needs to be done on change
	 * @param value
	 */
	public final void setValue(int value) {
		if (lastValue != value) {
			text = format.format(value);
			lastValue = value;
			//Calculate text width to center it
			textWidth = (text.length()) * (spriteWidth - spacing);
		}
	}
	
	public final int getTextWidth() {
		return textWidth;
	}
}
