package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LevelEntry;

/**
 * Menu button for a game mode and level; it gets a second overlay sprite only when the mode and
 * level are visible at construction.
 */
public final class GameModeButton extends TextObject {
	private TweenSprite overlay = null;
	private boolean hasOverlay = false;
	public GameModeButton(final GameWorld gameWorld,
			                  final int level,
			                  final int x,
			                  final int y,
			                  final int gameMode,
			                  final int labelId) {
        super(gameWorld, level, x, y, gameMode, labelId);
        float u;
        float v;
		u = iconU[9];
		v = iconV[9];
		// Visibility is checked only here, so the overlay never appears later; hasOverlay keeps
		// update from touching a null overlay.
		if (gameWorld.getVisibility().isVisible(this.gameMode, this.level)) {
		    overlay = new TweenSprite(u, v, 0.25f, 0.25f, 128, 128);
		    overlay.setSprite(null);
		    overlay.markDirty();
		    overlay.setChild(this);
		    overlay.activate(null);
		    gameWorld.addSprite(overlay);
		    hasOverlay = true;
		}
		gameWorld.addSprite(sprite);
		health = 3501;
	}
	/**
	 * The overlay is a quarter of the screen width, capped at 2.5 tiles; width 800 with 64-pixel
	 * tiles gives min(200, 160) = 160.
	 */
	private static void positionOverlay(final TweenSprite overlayT,
			final int xT,
			final int yT) {
		final Game gameT = Game.getInstance();
		int overlaySize = gameT.width / 4;
		final int largeTile = GameWorld.tileSize * 2 +
			                  GameWorld.tileSize / 2;
		overlaySize = overlaySize > largeTile ? largeTile : 
	                                                     overlaySize;
		overlayT.setSize(overlaySize, overlaySize);
		overlayT.setViewOffset(gameT.offsetX + overlaySize / 2 + yT,
        		                 xT);
	}
	@Override
	public final void update(final GameWorld gameWorld,
			               final long nowTimeT) {
		final LevelEntry entry = gameWorld.getSpriteRegistry().getEntry(entryId);
	    int xT = 0;
	    int yT = 0;
	    if (entry != null) {
	    	final int characterWidth = textBox.measure(entry.title);
	    	// The extra tile of offset applies only when tiles are 64 pixels; any other tile size
	    	// adds 0.
	    	final int tileOffset = GameWorld.tileSize == 64 ? 
	                          GameWorld.tileSize : 0;
	        // position holds 16.16 fixed point: shift left 16 to store pixels, right 16 to read
	        // them.
	        position.x = (gameWorld.game.width / 4 +
	        		 tileOffset + 
	                          GameWorld.tileSize / 2) << 16;
	        xT = position.x >> 16;
	        yT = (position.y >> 16) - textBox.height / 2;
	        hitMin.x = 0;
	        hitMin.y = -(tileSize / 2);
	        hitMax.x = characterWidth;
	        hitMax.y = tileSize / 2;
	         textBox.setText(entry.title, yT, TextAlign.JUSTIFY_CENTRE,
	                 gameWorld.game.width);
	         textBox.setCenterX(0);
	         textBox.setPosition(xT, gameWorld.game.width);
	         // Unlocked, visible entries are dimmed to half grey; all others draw at full white.
	         if (entry.unlocked  && 
        		 gameWorld.getVisibility().isVisible(gameMode, level)) {
		         textBox.setColor(0.5f, 0.5f, 0.5f);
		         if (sprite != null) {
		        	 sprite.setColor(0.5f, 0.5f, 0.5f, 1.0f);
		         }
	         } else {
		         textBox.setColor(1.0f, 1.0f, 1.0f);
		         if (sprite != null) {
		        	 sprite.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		         }
	         }
             if (sprite != null) {
                 positionOverlay(sprite,
            		              yT,
                		          tileOffset);
             }
             if (hasOverlay) {
                 positionOverlay(overlay,
            		              yT,
                		          tileOffset);
             }
	    }
		// A pending flag starts a load only while the mode is not visible; the flag is cleared
		// every update, so one flag triggers at most one load.
		if (pendingSave && !gameWorld.getVisibility().isVisible(gameMode, level)) {
			currentMode = gameMode;
			gameWorld.startLoading("menu_game_mode.dat", gameMode, false);
		}
		pendingSave = false;
	}
	@Override
	public final void draw(final Renderer renderer) {
        textBox.draw();
	}
}
