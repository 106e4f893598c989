/*
 * Runs the title screen as an actor. Each update rebuilds the layout of its tween sprites from the
 * view size and orientation, then handles a pending tap on the hub, options or exit button. It
 * then pulses the hub button's colour, blinks the two prompts and turns the two rings in opposite
 * directions. Sprite positions are centres in 16.16 fixed point with the view offset added, and
 * the phase field holds the effects back for the first update.
 */
package com.draledex.zombietombs.entities;

import android.content.pm.PackageManager;
import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.MessageBox;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.engine.GameFlags;
import com.draledex.zombietombs.engine.GameWorld;

public final class TitleScreen extends Purse {
	private float pulseAngle = 0.0f;
	private float fadeAngle = 360.0f;
	
	TweenSprite	ringA = null;
	TweenSprite	ringB = null;
	TweenSprite	banner = null;
	TweenSprite	wideBanner = null;
	TweenSprite	focus = null;
	
	TweenSprite leftPrompt = null;
	TweenSprite rightPrompt = null;
	TweenSprite hubButton = null;
	TweenSprite optionsButton = null;
	TweenSprite exitButton = null;
	
	private long startTime = 0;
	private boolean blinking = false;
	private boolean blinkOn = false;
	private int blinkCount = 0;
	private long lastBlinkTime = 0;
	
	private int buttonSize = 0;
	private ScreenPhase phase = ScreenPhase.PREAMBLE;
	private boolean hubHighlighted = false;
	
	private MessageBox font = null;
	
	public TitleScreen(int x, int y) {
		// Positions are kept in 16.16 fixed point; update re-centres this on the view every frame.
		position.x = x << 16;
		position.y = y << 16;
		
		font = new MessageBox(Game.fontRenderer);
		
		//Setup sprites, their sizes and positions are set on update
		leftPrompt = new TweenSprite(0.5f, 0.0f, 0.25f, 0.0625f, 256, 64);
		rightPrompt = new TweenSprite(0.75f, 0.0f, 0.25f, 0.0625f, 256, 64);
		hubButton = new TweenSprite(0.5f, 0.0625f, 0.125f, 0.0625f, 128, 64);

		// The float arguments pick regions of the shared sheet; the pixel sizes passed here are
		// replaced by setSize on the first update.
		ringA = new TweenSprite(0.0f, 0.0f, 0.25f, 0.25f, 128, 64);
		ringB = new TweenSprite(0.0f, 0.0f, 0.25f, 0.25f, 128, 64);
		wideBanner = new TweenSprite(0.0f, 0.5f, 0.25f, 0.5f, 128, 64);
		banner = new TweenSprite(0.0f, 0.25f, 0.5f, 0.25f, 128, 64);
		
		optionsButton = new TweenSprite(0.5f, 0.5f, 0.25f, 0.25f, 128, 64);
		exitButton = new TweenSprite(0.75f, 0.5f, 0.25f, 0.25f, 128, 64);

		//Clear sprites
		wideBanner.setSprite(null);
		banner.setSprite(null);
		ringA.setSprite(null);
		ringB.setSprite(null);
		leftPrompt.setSprite(null);
		rightPrompt.setSprite(null);
		hubButton.setSprite(null);
		
		//Activate the sprites
		leftPrompt.activate(null);
		rightPrompt.activate(null);
		hubButton.activate(null);
		ringA.activate(null);
		ringB.activate(null);
		banner.activate(null);
		wideBanner.activate(null);
		optionsButton.setSprite(null);
		optionsButton.activate(null);
		exitButton.setSprite(null);
		exitButton.activate(null);
		
		//Assure defaults
		leftPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		rightPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		
		startTime = System.currentTimeMillis();
		
		buttonSize = GameWorld.tileSize * 3;
	}
	
	/**
	 * Ignores any sprite given, so draw shows only the tween sprites and the version text.
	 */
	@Override
	public final void setSprite(EmitterConfig spriteToDraw) { }
	
	@Override
	public final void update(GameWorld gw, final long updateTime) {
		//Update version text
		String versionText = "v";
		// The package version name is appended to the text; if the lookup throws, the text stays
		// just "v".
		try {
			versionText = versionText + Game.context.getPackageManager().getPackageInfo(Game.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		font.setText(versionText, 0, TextAlign.JUSTIFY_NONE, gw.game.viewWidth);
		final int versionOffsetLength = font.measure(versionText);
		// The text is placed flush right, at viewWidth minus its measured width, and baseY puts it
		// one line height above the bottom of the view.
		this.font.setPosition(gw.game.viewWidth - versionOffsetLength, gw.game.viewWidth);
		this.font.setX(gw.game.offsetX);
		this.font.baseY = gw.game.viewHeight - this.font.lineHeight;
		this.font.setY(gw.game.offsetY);
		this.font.setColor(0.5f, 0.5f, 0.5f);
		
		if (Game.portrait) {
			//Stack the prompts vertically, scaled to the view width
			int promptWidth = gw.game.viewWidth;
			// The prompt height keeps the 256:64 aspect at full view width; for example, a
			// 720-wide view gives floor(64 * 2.8125) = 180.
			int promptHeight = (int) Math.floor(64.0f * ((float) gw.game.viewWidth / 256.0f));
			int centerX = gw.game.viewWidth / 2;
			int centerY = gw.game.viewHeight / 2;
			int offsetX = gw.game.offsetX;
			int offsetY = gw.game.offsetY;
			int viewWidth = gw.game.viewWidth;
			
			leftPrompt.setSize(promptWidth, promptHeight);
			// Both prompts share the centre x and are stacked, meeting at the view's vertical
			// centre.
			leftPrompt.setViewOffset(offsetX + centerX, offsetY + centerY - (promptHeight / 2));
			rightPrompt.setSize(promptWidth, promptHeight);
			rightPrompt.setViewOffset(offsetX + centerX, offsetY + centerY + (promptHeight / 2));

			ringA.setSize(viewWidth, viewWidth);
			ringA.setViewOffset(offsetX + centerX, offsetY + centerY);
			ringB.setSize(viewWidth, viewWidth);
			ringB.setViewOffset(offsetX + centerX, offsetY + centerY);
			// The variable is reused for the wide banner, which keeps a 256:512 aspect, for
			// example 1440 high for a 720-wide view.
			promptHeight = (int) Math.floor(512.0f * ((float) gw.game.viewWidth / 256.0f));
			wideBanner.setSize(viewWidth, promptHeight);
			wideBanner.setViewOffset(offsetX + gw.game.viewWidth / 2, offsetY + gw.game.viewHeight / 2);
			// focus picks the banner that draw uses: wideBanner in portrait, banner in landscape.
			focus = wideBanner;
			hubButton.setSize(GameWorld.tileSize * 4, GameWorld.tileSize * 2);
			hubButton.setViewOffset(offsetX + centerX, offsetY + gw.game.viewHeight - GameWorld.tileSize);
			optionsButton.setSize(buttonSize, buttonSize);
			optionsButton.setViewOffset(offsetX + (buttonSize / 2), offsetY + (buttonSize / 2));
			exitButton.setSize(buttonSize, buttonSize);
			// Exit is shifted by viewWidth - buttonSize so its right edge meets the view's right
			// edge, while options sits in the top-left corner.
			exitButton.setViewOffset(offsetX + (buttonSize / 2) + (gw.game.viewWidth - buttonSize), offsetY + (buttonSize / 2));
		}
		else {
			//Scale a set width, center
			int promptWidth = 256;
			int promptHeight = 64;
			// For example, a 400-wide view gives 200x64 prompts, an 800-wide view keeps 256x64 and
			// a 1200-wide view gets 512x128.
			if (gw.game.viewWidth < 512) {
				//Small screen: half the view width
				promptWidth = gw.game.viewWidth / 2;
			}
			else if (gw.game.viewWidth > 1024) {
				//Large screen: double size
				promptWidth = 512;
				promptHeight = 128;
			}
			// Positions are centres (isHit measures half a size each way), so offsetting the
			// prompts by half a width either side of the middle puts them edge to edge; for
			// example, the centres are 272 and 528 in an 800-wide view.
			int centerX = gw.game.viewWidth / 2 - promptWidth / 2;
			int centerY = gw.game.viewHeight / 2;
			int offsetX = gw.game.offsetX;
			int offsetY = gw.game.offsetY;
			int viewWidth = gw.game.viewWidth;
			int viewHeight = gw.game.viewHeight;
			
			ringA.setSize(viewHeight, viewHeight);
			ringA.setViewOffset(offsetX + viewWidth / 2, offsetY + centerY);
			ringB.setSize(viewHeight, viewHeight);
			ringB.setViewOffset(offsetX + viewWidth / 2, offsetY + centerY);
			
			banner.setSize(viewWidth, viewHeight);
			banner.setViewOffset(offsetX + viewWidth / 2, offsetY + centerY);
			banner.setAngle(0.0f);
			focus = banner;
			
			leftPrompt.setSize(promptWidth, promptHeight);
			leftPrompt.setViewOffset(offsetX + centerX, offsetY + centerY);
			centerX = gw.game.viewWidth / 2 + promptWidth / 2;
			rightPrompt.setSize(promptWidth, promptHeight);
			rightPrompt.setViewOffset(offsetX + centerX, offsetY + centerY);
			hubButton.setSize(GameWorld.tileSize * 4, GameWorld.tileSize * 2);
			hubButton.setViewOffset(offsetX + (gw.game.viewWidth / 2), offsetY + gw.game.viewHeight - GameWorld.tileSize);

			optionsButton.setSize(buttonSize, buttonSize);
			optionsButton.setViewOffset(offsetX + (buttonSize / 2), offsetY + (buttonSize / 2));
			exitButton.setSize(buttonSize, buttonSize);
			exitButton.setViewOffset(offsetX + (buttonSize / 2) + (gw.game.viewWidth - buttonSize), offsetY + (buttonSize / 2));
		}
		
		//Handle touch input on the buttons
		if ((GameFlags.get() & 0x40) != 0) {
			// Bit 0x40 signals a tap and unset(64) clears that same bit, so each tap is handled
			// once; the view offset is added so tap coordinates match sprite positions.
			GameFlags.unset(64);
			final int viewX = GameFlags.tapX + gw.game.offsetX;
			final int viewY = GameFlags.tapY + gw.game.offsetY;
			// The else-if chain tests hub, options and exit in that order, so at most one button
			// acts per tap.
			if (hubButton.isHit(viewX, viewY)) {
				gw.startLoading("hub.dat", 0, false);
			}
			else if (optionsButton.isHit(viewX, viewY)) {
				Game.showOptions();
			}
			else if (exitButton.isHit(viewX, viewY)) {
				Game.exitGame();
			}
		}
		// The actor's own hitbox is rebuilt every update as a square reaching one tile each way
		// from the view centre.
		reach = GameWorld.tileSize;
		hitMin.x = -reach;
		hitMin.y = -reach;
		hitMax.x = reach;
		hitMax.y = reach;
		position.x = (gw.game.offsetX + (gw.game.viewWidth / 2)) << 16;
		position.y = (gw.game.offsetY + (gw.game.viewHeight / 2)) << 16;
		
		// Only these three sprites get update calls, which copy their current colour, including a
		// running tween's value, into the draw colour.
		leftPrompt.update(gw, updateTime);
		rightPrompt.update(gw, updateTime);
		hubButton.update(gw, updateTime);
		
		// The first update only switches to MAINSEQ and resets both prompts to red; highlighting
		// and blinking start on the next update.
		if (phase == ScreenPhase.PREAMBLE) {
			phase = ScreenPhase.MAINSEQ;
			leftPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
			rightPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		}
		else {
			// Each time the hub button's tween ends, a slow tween starts toward the other colour,
			// so it keeps pulsing between white and red.
			if (!hubHighlighted) {
				if (!hubButton.isTweening()) {
					hubHighlighted = true;
					hubButton.tweenColor(1.f, 1.f, 1.f, 1.f, TweenSpeed.SLOW);
				} 
			}
			else {
				if (!hubButton.isTweening()) {
					hubHighlighted = false;
					hubButton.tweenColor(1.f, 0.f, 0.f, 1.f, TweenSpeed.SLOW);
				}
			}
			if (blinking) {
				// A blink flips both prompts once more than 60 units of updateTime have passed
				// since lastBlinkTime; blinking stops after the sixteenth flip, when blinkCount
				// reaches 16.
				if (updateTime - lastBlinkTime > 60) {
					if (!blinkOn) {
						leftPrompt.setColor(1.0f, 1.0f, 1.0f, 1.0f);
						rightPrompt.setColor(1.0f, 1.0f, 1.0f, 1.0f);
						blinkOn = true;
					}
					else {
						leftPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
						rightPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
						blinkOn = false;
					}
					blinkCount++;
					if (blinkCount > 15) {
						blinking = false;
						startTime = updateTime;
						rightPrompt.setColor(1.0f, 0.0f, 0.0f, 1.0f);
					}
					else lastBlinkTime = updateTime;
				}
			}
		}
		
		//Rotate rings in opposite directions
		ringA.setAngle(pulseAngle);
		ringB.setAngle(fadeAngle);
		pulseAngle += 0.1f;
		fadeAngle -= 0.1f;
		
		//Wrap angles
		if (pulseAngle >= 360.0f) pulseAngle = 0.0f;
		if (fadeAngle < 0.0f) fadeAngle = 360.0f;
		
		// A blink run restarts when the rounded-up ring angle is a multiple of 30, but only if
		// none is active; for example, an angle just above 29 ceils to 30.
		if (Math.ceil(pulseAngle) % 30.0f == 0.0f && !blinking) {
			blinking = true;
			blinkOn = false;
			blinkCount = 0;
		}
	}
	
	@Override
	public final void draw(Renderer renderer) {
		// focus is assigned only in update, so draw relies on an update having run first; the
		// banner is drawn first and the version text last.
		focus.draw(renderer);
		
		ringA.draw(renderer);
		ringB.draw(renderer);
		
		leftPrompt.draw(renderer);
		rightPrompt.draw(renderer);
		hubButton.draw(renderer);
		optionsButton.draw(renderer);
		exitButton.draw(renderer);
		
		font.draw();
	}
}
