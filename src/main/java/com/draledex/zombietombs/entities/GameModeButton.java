/*
 * Lists one game mode as a tappable menu entry built on TextObject. The constructor registers the
 * icon sprite, and it adds an extra overlay sprite from texture slot 9 only when the save file
 * already has this entry's level flag. Each update looks up the registry entry numbered by
 * frameCount, lays out its title, tints it grey or white, and places the icon and overlay. A hit
 * then starts loading menu_game_mode.dat for levelId unless the flag is set.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LevelEntry;

public final class GameModeButton extends TextObject {
	private TweenSprite overlay = null;
	private boolean hasOverlay = false;
	public GameModeButton(final GameWorld gameWorld,
			                  final int level,
			                  final int type,
			                  final int state,
			                  final int kind,
			                  final int y) {
        super(gameWorld, level, type, state, kind, y);
        float u;
        float v;
		u = uCoords[9];
		v = vCoords[9];
		// The flag is checked once here, and hasOverlay records the outcome so that update never
		// touches a null overlay.
		if (gameWorld.getSaveFile().hasLevelFlag(this.levelId, this.levelFlag)) {
		    overlay = new TweenSprite(u, v, 0.25f, 0.25f, 128, 128);
		    overlay.setSprite(null);
		    overlay.setCollidable();
		    overlay.setChild(this);
		    overlay.activate(null);
		    gameWorld.addSprite(overlay);
		    hasOverlay = true;
		}
		gameWorld.addSprite(iconSprite);
		typeCode = 3501;
	}
	/**
	 * Size is a quarter of the view width capped at two and a half tiles: with tileSize 64 and
	 * viewWidth 800, 200 is capped to 160, and the sprite is centred at offsetX + 80 + xT.
	 */
	private static void positionOverlay(final TweenSprite overlayT,
			final int yT,
			final int xT) {
		final Game gameT = Game.getInstance();
		int overlaySize = gameT.viewWidth / 4;
		final int largeTile = GameWorld.tileSize * 2 +
			                  GameWorld.tileSize / 2;
		overlaySize = overlaySize > largeTile ? largeTile : 
	                                                     overlaySize;
		overlayT.setSize(overlaySize, overlaySize);
		overlayT.setViewOffset(gameT.offsetX + overlaySize / 2 + xT,
        		                 yT);
	}
	@Override
	public final void update(final GameWorld gameWorld,
			               final long nowTimeT) {
		// A missing entry skips all layout, but the hit check below still runs.
		final LevelEntry entry = gameWorld.getSpriteRegistry().getEntry(frameCount);
	    int xT = 0;
	    int yT = 0;
	    if (entry != null) {
	    	final int characterWidth = messageBox.measure(entry.title);
	    	// Items shift right by one tile only when tiles are 64 px.
	    	final int tileOffset = GameWorld.tileSize == 64 ? 
	                          GameWorld.tileSize : 0;
	        // For viewWidth 800 and tileSize 64 this is 200 + 64 + 32 = 296 px, kept in 16.16
	        // fixed point.
	        position.x = (gameWorld.game.viewWidth / 4 +
	        		 tileOffset + 
	                          GameWorld.tileSize / 2) << 16;
	        xT = position.x >> 16;
	        yT = (position.y >> 16) - messageBox.lineHeight / 2;
	        hitMin.x = 0;
	        hitMin.y = -(tileSize / 2);
	        hitMax.x = characterWidth;
	        hitMax.y = tileSize / 2;
	         messageBox.setText(entry.title, yT, TextAlign.JUSTIFY_CENTRE,
	                 gameWorld.game.viewWidth);
	         messageBox.setX(0);
	         messageBox.setPosition(xT, gameWorld.game.viewWidth);
	         // Grey marks an entry that is unlocked and already flagged; every other entry is
	         // white.
	         if (entry.unlocked  && 
        		 gameWorld.getSaveFile().hasLevelFlag(levelId, levelFlag)) {
		         messageBox.setColor(0.5f, 0.5f, 0.5f);
		         if (iconSprite != null) {
		        	 iconSprite.setColor(0.5f, 0.5f, 0.5f, 1.0f);
		         }
	         } else {
		         messageBox.setColor(1.0f, 1.0f, 1.0f);
		         if (iconSprite != null) {
		        	 iconSprite.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		         }
	         }
             if (iconSprite != null) {
                 positionOverlay(iconSprite,
            		              yT,
                		          tileOffset);
             }
             if (hasOverlay) {
                 positionOverlay(overlay,
            		              yT,
                		          tileOffset);
             }
	    }
		// hit is cleared on every update, so each hit is acted on at most once.
		if (hit && !gameWorld.getSaveFile().hasLevelFlag(levelId, levelFlag)) {
			gameWorld.startLoading("menu_game_mode.dat", levelId, false);
		}
		hit = false;
	}
	@Override
	public final void draw(final Renderer renderer) {
        messageBox.draw();
	}
}
