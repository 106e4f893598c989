/*
 * Draws the in-game HUD overlay: gold, level number, weapon icon and arrow, purchase and repair
 * prompts, a timed start-up message, and the game-over stats screen. Each frame, render positions
 * elements relative to the view offset and advances the timers, and draw paints whatever the flags
 * allow. showPurchase, hidePurchase and refresh share the infoShown and buyTextShown flags.
 * showDeath latches the game-over state and starts the clock that render uses to lay out stats,
 * record a new best level and, after twelve seconds, load the title.
 */
package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.MessageBox;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.EmitterConfig;
import com.draledex.zombietombs.entities.Item;
import com.draledex.zombietombs.entities.Necromancer;
import com.draledex.zombietombs.entities.NumberLabel;
import com.draledex.zombietombs.entities.SoundCue;
import com.draledex.zombietombs.entities.SpinningIcon;
import com.draledex.zombietombs.entities.TweenSprite;

public final class GameOverOverlay {
	static final int	HALF_TILE	= GameWorld.tileSize / 2;
	static final int	TILE_SIZE	= GameWorld.tileSize;
	Game	game = null;
	NumberLabel goldLabel = new NumberLabel(GameWorld.tileSize / 2, GameWorld.tileSize / 2, true);
	NumberLabel levelLabel = new NumberLabel(GameWorld.tileSize, GameWorld.tileSize, false);
	NumberLabel roundsBar = new NumberLabel(GameWorld.tileSize, GameWorld.tileSize, false);
	NumberLabel killsBar = new NumberLabel(GameWorld.tileSize, GameWorld.tileSize, false);
	NumberLabel bestLevelLabel = new NumberLabel(GameWorld.tileSize, GameWorld.tileSize, false);
	MessageBox messageText = null;
	private String message = "";
	private boolean showMessage = true;
	/**
	 * Zero means the message clock has not started; the first render with showMessage set fills it
	 * in.
	 */
	private long messageStart = 0L;
	SpinningIcon itemMarker = new SpinningIcon();
	TweenSprite weaponIcon = new TweenSprite(159, GameWorld.tileSize, GameWorld.tileSize);
	TweenSprite rightArrow = new TweenSprite(255, GameWorld.tileSize, GameWorld.tileSize);
	/**
	 * Shared timer: the death time while gameOver is set, otherwise the last level-label flash
	 * toggle.
	 */
	long lastTime = 0L;
	int baseY = 0;
	int baseX = 0;
	boolean flashing = false;
	/**
	 * The level label is drawn only while this is true, so toggling it makes the label blink.
	 */
	boolean flashOn = true;
	/**
	 * Set by NEW_LEVEL_START; the flash keeps toggling until this is true and the label is in its
	 * off phase.
	 */
	boolean readyToFlash = true;
	boolean infoShown = false;
	boolean buyTextShown = false;
	boolean barrierShown = false;
	boolean gameOver = false;
	int infoY = 0;
	StringBuilder nameBuilder = null;
	StringBuilder statsBuilder = null;
	MessageBox nameText = null;
	MessageBox statsText = null;
	MessageBox buyText = null;
	MessageBox barrierText = null;
	MessageBox gameOverText = null;
	MessageBox roundsText = null;
	MessageBox killsText = null;
	MessageBox spareText = null;
	/**
	 * Copied each game-over frame from the world dialog box; while true the stats text is not
	 * drawn.
	 */
	private boolean dialogShown = false;
	Stats stats = new Stats(this);
	PendingPurchase pending = new PendingPurchase(this);


	/**
	 * msg must be non-null because isEmpty is called on it; an empty msg leaves messageText null
	 * and showMessage false, and every later use of messageText is guarded by showMessage.
	 */
	public
	GameOverOverlay(final Game mainGame, final EmitterConfig config,
			final String msg) {
		game = mainGame;

		goldLabel.setSprite(config);
		levelLabel.setSprite(config);
		roundsBar.setSprite(config);
		killsBar.setSprite(config);
		bestLevelLabel.setSprite(config);

		levelLabel.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		baseY = GameWorld.tileSize / 2;
		baseX = GameWorld.tileSize / 2;

		weaponIcon.setSprite(config);
		rightArrow.setSprite(config);
		itemMarker.setSprite(config);
		levelLabel.setValue(1);
		levelLabel.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		nameBuilder = new StringBuilder(128);
		statsBuilder = new StringBuilder(128);

		buyText = new MessageBox(Game.fontRenderer);
		buyText.setColor(1.0f, 1.0f, 1.0f);
		buyText.setText("Tap To Buy",
				game.viewHeight / 2,
				TextAlign.JUSTIFY_CENTRE,
				game.viewWidth);

		nameText = new MessageBox(Game.fontRenderer);
		nameText.setColor(1.0f, 1.0f, 1.0f);

		statsText = new MessageBox(Game.fontRenderer);
		statsText.setColor(1.0f, 1.0f, 1.0f);

		barrierText = new MessageBox(Game.fontRenderer);
		barrierText.setText("Tap Barrier To Repair",
				game.viewHeight / 2,
				TextAlign.JUSTIFY_CENTRE,
				game.viewWidth);
		barrierText.setColor(1.0f, 1.0f, 1.0f);

		roundsText = new MessageBox(Game.bloodyFont);
		killsText = new MessageBox(Game.bloodyFont);
		spareText = new MessageBox(Game.bloodyFont);

		// Shifting left by one doubles the tile size, so the icon spans two tiles each way.
		weaponIcon.setSize(GameWorld.tileSize << 1, GameWorld.tileSize << 1);

		gameOverText = new MessageBox(Game.bloodyFont);
		gameOverText.setText("Game Over", 0, TextAlign.JUSTIFY_CENTRE, game.viewWidth);
		gameOverText.setColor(1.0f, 0.0f, 0.0f);


		if (!msg.isEmpty()) {
			messageText = new MessageBox(Game.fontRenderer);
			message = msg;
			messageText.setText(message, game.viewHeight / 2,
					TextAlign.JUSTIFY_CENTRE, game.viewWidth);
			messageText.setColor(1.0f, 1.0f, 1.0f);
			messageText.show();
			messageText.update(System.currentTimeMillis());
		} else {
			showMessage = false;
		}
	}



	/**
	 * Clearing both flags makes the next showPurchase rebuild the info and buy text from scratch.
	 */
	public
	void hidePurchase() {
		itemMarker.stop();
		infoShown = false;
		buyTextShown = false;
		pending.amountPaid = 0;
		pending.item = null;
	}







	/**
	 * Only the first call counts, so lastTime stays at the moment of death for the 2 and 12 second
	 * checks in render; the mode value is stored as stats.level.
	 */
	public
	void showDeath(final int mode, final int roundNum, final long now) {
		if (!gameOver) {
			gameOver = true;
			lastTime = now;
			stats.rounds = roundNum;
			stats.level = mode;
			stats.kills = 0;
		}
	}






	/**
	 * Safe to call every frame: the info text is built once until hidePurchase, and the buy prompt
	 * appears only once payment covers the cost. Example: cost 50 with amountPaid 30 shows the
	 * name and cost but no prompt; a later call with 50 adds it.
	 */
	public
	void showPurchase(final Actor item, final int amountPaid) {
		pending.item = item;
		pending.amountPaid = amountPaid;



		if (!infoShown) {
			nameBuilder.setLength(0);
			nameBuilder.append(item.name);

			// Free items get no cost tag.
			if (item.cost > 0) {
				nameBuilder.append(" ");
				nameBuilder.append("[Cost: ");
				nameBuilder.append(item.cost);
				nameBuilder.append("]");
			}

			// An actor with typeCode 3000 is read as an Item weapon; any other type here throws
			// ClassCastException.
			if (item.typeCode == 3000) {
				final Item itemPickup = (Item)item;
				statsBuilder.setLength(0);
				statsBuilder.append("Damage: ");
				statsBuilder.append(itemPickup.minRange);
				statsBuilder.append(" - ");
				statsBuilder.append(itemPickup.range);
				// Uses an offset of three line heights instead of two to leave room for the damage
				// line.
				infoY = game.viewHeight - (nameText.lineHeight * 3);
			} else {
				statsBuilder.setLength(0);
				infoY = game.viewHeight - (nameText.lineHeight * 2);
			}

			nameText.setText(nameBuilder.toString(), infoY, TextAlign.JUSTIFY_CENTRE,
					game.viewWidth);
			statsText.setText(statsBuilder.toString(), infoY + nameText.lineHeight,
					TextAlign.JUSTIFY_CENTRE, game.viewWidth);
			infoShown = true;
		}

		if (!buyTextShown) {
			// The marker follows the item on each call until the buy prompt is shown.
			itemMarker.position.x = item.position.x;
			itemMarker.position.y = item.position.y;

			if (amountPaid >= item.cost) {
				// The marker is started only for hidden items.
				if (item.isHidden()) {
					itemMarker.activate(null);
				}

				if (item.cost > 0) {
					buyText.setText("Tap To Buy", game.viewHeight / 2, TextAlign.JUSTIFY_CENTRE,
							game.viewWidth);
				} else {
					// Free items show their own label instead of a buy prompt.
					buyText.setText(item.label, game.viewHeight / 2, TextAlign.JUSTIFY_CENTRE,
							game.viewWidth);
				}

				buyTextShown = true;
			}
		}
	}


	public
	void render(final GameWorld world, final long now) {
		final Necromancer player = (Necromancer)world.playerSprite;
		goldLabel.setValue(player.getGold());


		// Right-aligns the gold count; if the text would start at or left of zero, the label keeps
		// its previous position.
		final int goldX = game.offsetX + game.viewWidth - goldLabel.getTextWidth();
		final int goldY = game.offsetY + (GameWorld.tileSize / 2);

		if (goldX > 0) {
			goldLabel.setPosition(goldX, goldY);
		}

		final int tempY = game.offsetY + baseY;
		final int tempX = game.offsetX + baseX;
		levelLabel.setPosition(tempX, tempY);
		// The weapon icon sits 5 pixels right of the level number.
		weaponIcon.setViewOffset(tempX +levelLabel.getTextWidth() + 5, tempY);

		// Requires the player to have at least one minion.
		weaponIcon.setFrame(player.minions[0].getSpriteId());

		weaponIcon.setAngle(90.0f);
		rightArrow.setViewOffset(tempX +game.viewWidth - GameWorld.tileSize, tempY);

		// Toggles once per second. It stops only when flashOn is false and readyToFlash is true;
		// the label then turns red again, shows the new level number and becomes visible.
		if (flashing && (now - lastTime > 1000L)) {
			if (flashOn || !readyToFlash) {
				flashOn = !flashOn;
				lastTime = now;
			} else {
				flashing = false;
				levelLabel.setColor(1.0f, 0.0f, 0.0f, 1.0f);
				levelLabel.setValue(world.getLevelNumber());
				flashOn = true;
			}
		}

		if (itemMarker.active) {
			itemMarker.update(null, now);

		}

		if (gameOver) {
			dialogShown = world.getDialogBox().active;

			// For the first two seconds after death, and whenever the dialog is up, the stats
			// screen is laid out again.
			if ((now - lastTime <= 2000L) || dialogShown) {
				final int id = world.getGameMode();
				final SaveFile save = world.getSaveFile();
				final byte levelValue = save.getLevelState(id);

				final int statsOffset = GameWorld.tileSize + GameWorld.tileSize / 2;

				gameOverText.setText("Game Over", 0, TextAlign.JUSTIFY_CENTRE, game.viewWidth);
				roundsText.setText("Rounds: ", 0, TextAlign.JUSTIFY_NONE, game.viewWidth);
				killsText.setText("Kills: ", 0, TextAlign.JUSTIFY_CENTRE, game.viewWidth);
				roundsText.setY(game.offsetY);
				roundsText.setX(game.offsetX);
				killsText.setY(game.offsetY);
				killsText.setX(game.offsetX);
				gameOverText.setY(game.offsetY);
				gameOverText.setX(game.offsetX);
				gameOverText.baseY = statsOffset;

				roundsText.setPosition(GameWorld.tileSize / 2, game.viewWidth);
				killsText.setPosition(GameWorld.tileSize / 2, game.viewWidth);
				spareText.setPosition(GameWorld.tileSize / 2, game.viewWidth);
				bestLevelLabel.setValue(levelValue);

				// requiredSpace ends up as the widest of the three number labels, so the numbers
				// share one right-aligned column.
				int requiredSpace = bestLevelLabel.getTextWidth();

				roundsBar.setValue(stats.rounds);

				if (roundsBar.getTextWidth() > requiredSpace) {
					requiredSpace = roundsBar.getTextWidth();
				}

				killsBar.setValue(stats.level);

				if (killsBar.getTextWidth() > requiredSpace) {
					requiredSpace = killsBar.getTextWidth();
				}

				final int killsX = killsText.lineHeight;
				int spaceForBars = GameWorld.tileSize / 2 + (statsOffset + gameOverText.lineHeight);
				// The rows go down the screen. Example with TILE_SIZE 32, a 200-high title and an
				// 800-high screen: 16+48+200=264, so (800-264)/3=178. That is not above 200, so
				// this becomes 216 and (800-216)/3=194.
				int centralRegion = (game.viewHeight - spaceForBars) / 3;

				// rows would not fit below the title: measure from the title height alone
				if (centralRegion <= gameOverText.lineHeight) {
					centralRegion = gameOverText.lineHeight;
					spaceForBars = centralRegion + GameWorld.tileSize / 2;
					centralRegion = (game.viewHeight - spaceForBars) / 3;
					gameOverText.setText("Game Over", 0, TextAlign.JUSTIFY_CENTRE,
							game.viewWidth);
				}

				final int killsWhiteSpaceLeft = centralRegion / 2;
				// Centres a text line vertically in a row: with centralRegion 178 and lineHeight
				// 40 this gives 89 - 20 = 69.
				final int killsInvertedOffset = killsWhiteSpaceLeft- (killsX / 2);


				final int spaceBetweenBars = centralRegion / 2;
				final int tempBars = centralRegion * 3;

				// This clamp runs after the row offsets above are fixed, so it moves only the
				// second row. With a 32 tile, any region whose triple exceeds 128 becomes 48.
				if (GameWorld.tileSize + tempBars > game.viewHeight) {
					centralRegion = GameWorld.tileSize;
				} else if (tempBars > GameWorld.tileSize * 4) {
					centralRegion = GameWorld.tileSize + GameWorld.tileSize / 2;
				}


				int roundsOffset = requiredSpace;
				// Free width beside the numbers. If it exceeds three tiles, two tiles are removed
				// and the rest halved to indent the text and numbers. Example: width 480, numbers
				// 40 and lineHeight 40 give (400 - 64) / 2 = 168, which puts the numbers at
				// offsetX + 272.
				int topTextSpace = game.viewWidth- roundsOffset - roundsText.lineHeight;

				if (topTextSpace > GameWorld.tileSize * 3) {
					topTextSpace -= GameWorld.tileSize * 2;
					topTextSpace /= 2;
					roundsOffset += topTextSpace;
					roundsText.setPosition(topTextSpace, game.viewWidth);
					killsText.setPosition(topTextSpace, game.viewWidth);
					spareText.setPosition(topTextSpace, game.viewWidth);
				}


				// killsText sits in the first row and roundsText one centralRegion lower; each bar
				// is placed at the middle of its row.
				killsText.baseY = spaceForBars + killsInvertedOffset;
				roundsBar.setPosition(game.offsetX + game.viewWidth-  roundsOffset, game.offsetY +spaceForBars +spaceBetweenBars);
				roundsText.baseY = spaceForBars +centralRegion +killsInvertedOffset;
				killsBar.setPosition(game.offsetX + game.viewWidth-  roundsOffset, spaceForBars +centralRegion +game.offsetY +spaceBetweenBars);
				Game.postShowAd();


			} else {
				final int mode = world.getGameMode();
				final SaveFile save = world.getSaveFile();

				// The stored best is written and announced only when beaten; afterwards the values
				// are equal, so this block does not run again for the same result.
				if (save.getLevelState(mode) < (byte)stats.level) {
					save.setLevelState(mode, (byte)stats.level);
					save.save(Game.context);

					world.getDialogBox().setText("Level " + stats.level + " is your best for this dungeon!");
					world.getDialogBox().useShortDisplay();

					world.getDialogBox().setSoundCue(SoundCue.HORN_BLAST);
					world.getDialogBox().activate(world);

					dialogShown = true;
				}

				Game.postShowAd();
			}

			// After twelve seconds the title is loaded, and the return skips the message update
			// for this frame.
			if (now - lastTime > 12000L) {
				world.startLoading("title.dat", 0, false);
				return;
			}
		} else {
			if (infoShown) {

				nameText.setY(game.offsetY);
				nameText.setX(game.offsetX);
				statsText.setY(game.offsetY);
				statsText.setX(game.offsetX);
			}

			if (buyTextShown) {
				buyText.setY(game.offsetY);
				buyText.setX(game.offsetX);
				buyText.baseY = game.viewHeight - buyText.lineHeight;
			} else if (barrierShown) {

				// The repair prompt is positioned only when no buy prompt is shown.
				barrierText.baseY = game.viewHeight - barrierText.lineHeight;
				barrierText.setY(game.offsetY);
				barrierText.setX(game.offsetX);
			}
		}

		if (showMessage) {
			if (messageStart == 0L) {
				messageStart = System.currentTimeMillis();
			} else {
				// Starts from the wall clock but is then measured against now. Once past 3000 ms a
				// fade-out is started whenever none is running, and the message is dropped at the
				// first idle frame at or past 4000 ms.
				final long duration = now - messageStart;

				if (!messageText.colorFade.isRunning()) {
					if (duration > 3000L) {
						messageText.fadeOut();
					}

					if (duration >= 4000L) {
						showMessage = false;
					}
				}
			}

			messageText.setY(game.offsetY);
			messageText.setX(game.offsetX);
			messageText.update(now);
		}
	}


	public void onLevelEvent(final LevelEvent event) {
		switch (event) {
		case RUN_IN_TO_NEXT_LEVEL:
			// Ignored while a flash is already running. It starts with the label white and hidden,
			// and readyToFlash false keeps it blinking until NEW_LEVEL_START arrives.
			if (!flashing) {
				lastTime = System.currentTimeMillis();
				flashing = true;
				flashOn = false;
				readyToFlash = false;
				levelLabel.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			}

			break;

		case NEW_LEVEL_START:
			readyToFlash = true;
			break;

		case NONE:
		default:
			break;
		}
	}


	public void draw(final Renderer renderer) {
		this.weaponIcon.draw(renderer);
		this.rightArrow.draw(renderer);
		this.goldLabel.draw(renderer);

		if (this.flashOn) {
			this.levelLabel.draw(renderer);
		}

		// In game over, the purchase, repair and marker elements are skipped.
		if (gameOver) {
			if (!dialogShown) {
				gameOverText.draw();
				roundsText.draw();
				killsText.draw();
				killsBar.draw(renderer);
				roundsBar.draw(renderer);
			}
		} else {
			if (itemMarker.active) {
				itemMarker.draw(renderer);
			}

			if (infoShown) {
				nameText.draw();
				statsText.draw();
			}

			if (buyTextShown) {
				buyText.draw();
			}

			if (barrierShown) {
				barrierText.draw();
			}
		}

		if (showMessage) {
			messageText.draw();
		}
	}


	public void showRepair() {
		barrierShown = true;
	}

	public void hideRepair() {
		barrierShown = false;
	}

	/**
	 * Re-lays out the purchase and message text using the current view size. hidePurchase also
	 * stops the marker, and showPurchase restarts it only for a hidden item that is paid for.
	 */
	public void refresh() {
		if (infoShown) {
			// redraw info board text; reset() clears the pending purchase, so keep it first
			final Actor item = pending.item;
			final int amountPaid = pending.amountPaid;
			hidePurchase();

			if (item != null) {
				infoShown = false;
				buyTextShown = false;
				showPurchase(item, amountPaid);
			}
		}

		if (showMessage) {
			// redraw message text
			messageText.setText(message, game.viewHeight / 2,
					TextAlign.JUSTIFY_CENTRE, game.viewWidth);
		}
	}
}
