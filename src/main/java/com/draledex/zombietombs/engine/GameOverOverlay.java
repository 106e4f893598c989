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

/**
 * HUD overlay for the gold counter, the blinking spawn count, item info and buy prompts, the
 * game-over stats and a timed message.
 */
public final class GameOverOverlay {
	static final int	HALF_TILE	= GameWorld.TILE_SIZE / 2;
	static final int	TILE_SIZE	= GameWorld.TILE_SIZE;
	Game	game = null;
	NumberLabel cooldownBar = new NumberLabel(GameWorld.TILE_SIZE / 2, GameWorld.TILE_SIZE / 2, true);
	NumberLabel flashBar = new NumberLabel(GameWorld.TILE_SIZE, GameWorld.TILE_SIZE, false);
	NumberLabel roundsBar = new NumberLabel(GameWorld.TILE_SIZE, GameWorld.TILE_SIZE, false);
	NumberLabel killsBar = new NumberLabel(GameWorld.TILE_SIZE, GameWorld.TILE_SIZE, false);
	NumberLabel healthBar = new NumberLabel(GameWorld.TILE_SIZE, GameWorld.TILE_SIZE, false);
	MessageBox messageText = null;
	private String message = new String();
	private boolean showMessage = true;
	private long messageStart = 0L;
	SpinningIcon hero = new SpinningIcon();
	TweenSprite leftArrow = new TweenSprite(159, GameWorld.TILE_SIZE, GameWorld.TILE_SIZE);
	TweenSprite rightArrow = new TweenSprite(255, GameWorld.TILE_SIZE, GameWorld.TILE_SIZE);
	long lastTime = 0L;
	int baseY = 0;
	int baseX = 0;
	boolean flashing = false;
	boolean flashOn = true;
	boolean readyToFlash = true;
	boolean infoShown = false;
	boolean buyTextShown = false;
	boolean barrierShown = false;
	boolean gameOver = false;
	int infoX = 0;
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
	private boolean playerDead = false;
	Stats stats = new Stats(this);
	PendingPurchase pending = new PendingPurchase(this);


	/**
	 * msg must not be null; an empty msg turns the timed message off for good.
	 */
	public
	GameOverOverlay(final Game mainGame, final EmitterConfig config,
			final String msg) {
		game = mainGame;

		cooldownBar.setSprite(config);
		flashBar.setSprite(config);
		roundsBar.setSprite(config);
		killsBar.setSprite(config);
		healthBar.setSprite(config);

		flashBar.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		baseY = GameWorld.TILE_SIZE / 2;
		baseX = GameWorld.TILE_SIZE / 2;

		leftArrow.setSprite(config);
		rightArrow.setSprite(config);
		hero.setSprite(config);
		flashBar.setValue(1);
		flashBar.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		nameBuilder = new StringBuilder(128);
		statsBuilder = new StringBuilder(128);

		buyText = new MessageBox(Game.smallFont);
		buyText.setColor(1.0f, 1.0f, 1.0f);
		buyText.setText("Tap To Buy",
				game.screenWidth / 2,
				TextAlign.JUSTIFY_CENTRE,
				game.screenHeight);

		nameText = new MessageBox(Game.smallFont);
		nameText.setColor(1.0f, 1.0f, 1.0f);

		statsText = new MessageBox(Game.smallFont);
		statsText.setColor(1.0f, 1.0f, 1.0f);

		barrierText = new MessageBox(Game.smallFont);
		barrierText.setText("Tap Barrier To Repair",
				game.screenWidth / 2,
				TextAlign.JUSTIFY_CENTRE,
				game.screenHeight);
		barrierText.setColor(1.0f, 1.0f, 1.0f);

		roundsText = new MessageBox(Game.largeFont);
		killsText = new MessageBox(Game.largeFont);
		spareText = new MessageBox(Game.largeFont);

		leftArrow.setSize(GameWorld.TILE_SIZE << 1, GameWorld.TILE_SIZE << 1);

		gameOverText = new MessageBox(Game.largeFont);
		gameOverText.setText("Game Over", 0, TextAlign.JUSTIFY_CENTRE, game.screenHeight);
		gameOverText.setColor(1.0f, 0.0f, 0.0f);


		if (!msg.isEmpty()) {
			messageText = new MessageBox(Game.smallFont);
			message = msg;
			messageText.setText(message, game.screenWidth / 2,
					TextAlign.JUSTIFY_CENTRE, game.screenHeight);
			messageText.setColor(1.0f, 1.0f, 1.0f);
			messageText.show();
			messageText.update(System.currentTimeMillis());
		} else {
			showMessage = false;
		}
	}



	/**
	 * Clears item info and the pending purchase only; barrierShown and gameOver are left as they
	 * are.
	 */
	public
	void reset() {
		hero.stop();
		infoShown = false;
		buyTextShown = false;
		pending.amountPaid = 0;
		pending.item = null;
	}







	/**
	 * Only the first call counts, so the 12 s game-over timer is never restarted. It shares
	 * lastTime with the spawn-count flash.
	 */
	public
	void startGameOver(final int mode, final int roundNum, final long now) {
		if (!gameOver) {
			gameOver = true;
			lastTime = now;
			stats.rounds = roundNum;
			stats.level = mode;
			stats.kills = 0;
		}
	}






	/**
	 * The pending purchase is always updated, but the text is rebuilt only while infoShown is
	 * false. A second item keeps the first item's text until reset or refresh.
	 */
	public
	void showItem(final Actor item, final int amountPaid) {
		pending.item = item;
		pending.amountPaid = amountPaid;



		if (!infoShown) {
			nameBuilder.setLength(0);
			nameBuilder.append(item.name);

			if (item.cost > 0) {
				nameBuilder.append(" ");
				nameBuilder.append("[Cost: ");
				nameBuilder.append(item.cost);
				nameBuilder.append("]");
			}

			// An actor with health 3000 is read as an Item weapon; any other type here throws
			// ClassCastException.
			if (item.health == 3000) {
				final Item itemPickup = (Item)item;
				statsBuilder.setLength(0);
				statsBuilder.append("Damage: ");
				statsBuilder.append(itemPickup.minRange);
				statsBuilder.append(" - ");
				statsBuilder.append(itemPickup.range);
				// Uses an offset of three text widths instead of two to leave room for the damage
				// line.
				infoX = game.screenWidth - (nameText.textWidth * 3);
			} else {
				statsBuilder.setLength(0);
				infoX = game.screenWidth - (nameText.textWidth * 2);
			}

			nameText.setText(nameBuilder.toString(), infoX, TextAlign.JUSTIFY_CENTRE,
					game.screenHeight);
			statsText.setText(statsBuilder.toString(), infoX + nameText.textWidth,
					TextAlign.JUSTIFY_CENTRE, game.screenHeight);
			infoShown = true;
		}

		if (!buyTextShown) {
			hero.position.x = item.position.x;
			hero.position.y = item.position.y;

			// The prompt appears only once the amount paid covers the cost. A free item shows its
			// own label instead of "Tap To Buy".
			if (amountPaid >= item.cost) {
				if (item.isHidden()) {
					hero.activate(null);
				}

				if (item.cost > 0) {
					buyText.setText("Tap To Buy", game.screenWidth / 2, TextAlign.JUSTIFY_CENTRE,
							game.screenHeight);
				} else {
					buyText.setText(item.label, game.screenWidth / 2, TextAlign.JUSTIFY_CENTRE,
							game.screenHeight);
				}

				buyTextShown = true;
			}
		}
	}


	public
	void render(final GameWorld world, final long now) {
		final Necromancer player = (Necromancer)world.playerSprite;
		cooldownBar.setValue(player.getGold());


		final int cooldownX = game.offsetX + game.screenHeight - cooldownBar.initTextureCoords();
		final int cooldownY = game.offsetY + (GameWorld.TILE_SIZE / 2);

		// Keeps the last position when the gold label is too wide for the space.
		if (cooldownX > 0) {
			cooldownBar.setPosition(cooldownX, cooldownY);
		}

		final int baseTilePosY = GameWorld.TILE_SIZE;
		final int tempY = game.offsetY + baseY;
		final int tempX = game.offsetX + baseX;
		flashBar.setPosition(tempX, tempY);
		leftArrow.setViewOffset(tempX +flashBar.initTextureCoords() + 5, tempY);

		leftArrow.setFrame(player.minions[0].getSpriteId());

		leftArrow.setOpacity(90.0f);
		rightArrow.setViewOffset(tempX +game.screenHeight - GameWorld.TILE_SIZE, tempY);

		// Toggles every second while not ready. Once NEW_LEVEL_START sets readyToFlash, it stops
		// only during an off phase, then shows red again with the new spawn count.
		if (flashing && (now - lastTime > 1000L)) {
			if (flashOn || !readyToFlash) {
				flashOn = !flashOn;
				lastTime = now;
			} else {
				flashing = false;
				flashBar.setColor(1.0f, 0.0f, 0.0f, 1.0f);
				flashBar.setValue(world.getSpawnCount());
				flashOn = true;
			}
		}

		if (hero.active) {
			hero.update(null, now);

		}

		if (gameOver) {
			playerDead = world.getHud().active;

			// For the first 2 s, or while the HUD is active, this lays out the stats. After that
			// it records the best level, which can activate the HUD and bring this branch back.
			if ((now - lastTime <= 2000L) || playerDead) {
				final int id = world.getProfileId();
				final SaveFile save = world.getVisibility();
				final byte levelValue = save.getLevelState(id);

				final int statsOffset = GameWorld.TILE_SIZE + GameWorld.TILE_SIZE / 2;

				gameOverText.setText("Game Over", 0, TextAlign.JUSTIFY_CENTRE, game.screenHeight);
				roundsText.setText("Rounds: ", 0, TextAlign.JUSTIFY_NONE, game.screenHeight);
				killsText.setText("Kills: ", 0, TextAlign.JUSTIFY_CENTRE, game.screenHeight);
				roundsText.setY(game.offsetY);
				roundsText.setX(game.offsetX);
				killsText.setY(game.offsetY);
				killsText.setX(game.offsetX);
				gameOverText.setY(game.offsetY);
				gameOverText.setX(game.offsetX);
				gameOverText.x = statsOffset;

				roundsText.setPosition(GameWorld.TILE_SIZE / 2, game.screenHeight);
				killsText.setPosition(GameWorld.TILE_SIZE / 2, game.screenHeight);
				spareText.setPosition(GameWorld.TILE_SIZE / 2, game.screenHeight);
				healthBar.setValue(levelValue);

				// requiredSpace ends up as the widest of the three number labels.
				int requiredSpace = healthBar.initTextureCoords();

				roundsBar.setValue(stats.rounds);

				if (roundsBar.initTextureCoords() > requiredSpace) {
					requiredSpace = roundsBar.initTextureCoords();
				}

				// killsBar shows stats.level, not kills.
				killsBar.setValue(stats.level);

				if (killsBar.initTextureCoords() > requiredSpace) {
					requiredSpace = killsBar.initTextureCoords();
				}

				final int killsX = killsText.textWidth;
				int spaceForBars = GameWorld.TILE_SIZE / 2 + (statsOffset + gameOverText.textWidth);
				// Example with TILE_SIZE 32, a 200-wide title and an 800-wide screen:
				// 16+48+200=264, so (800-264)/3=178. That is not above 200, so this becomes 216
				// and (800-216)/3=194.
				int centralRegion = (game.screenWidth - spaceForBars) / 3;

				// rows would not fit below the title: measure from the title width alone
				if (centralRegion <= gameOverText.textWidth) {
					centralRegion = 0 +gameOverText.textWidth;
					spaceForBars = centralRegion + GameWorld.TILE_SIZE / 2;
					centralRegion = (game.screenWidth - spaceForBars) / 3;
					gameOverText.setText("Game Over", 0, TextAlign.JUSTIFY_CENTRE,
							game.screenHeight);
				}

				// These and spaceBetweenBars use centralRegion before the clamp below changes it.
				final int killsWhiteSpaceLeft = centralRegion / 2;
				final int killsInvertedOffset = killsWhiteSpaceLeft- (killsX / 2);


				final int spaceBetweenBars = centralRegion / 2;
				final int tempBars = centralRegion * 3;

				if (GameWorld.TILE_SIZE + tempBars > game.screenWidth) {
					centralRegion = GameWorld.TILE_SIZE;
				} else if (tempBars > GameWorld.TILE_SIZE * 4) {
					centralRegion = GameWorld.TILE_SIZE + GameWorld.TILE_SIZE / 2;
				}


				int roundsOffset = requiredSpace;
				int topTextSpace = game.screenHeight- roundsOffset - roundsText.getHeight();

				// With more than three tiles free, two tiles are removed and the rest is halved to
				// centre the rows.
				if (topTextSpace > GameWorld.TILE_SIZE * 3) {
					topTextSpace -= GameWorld.TILE_SIZE * 2;
					topTextSpace /= 2;
					roundsOffset += topTextSpace;
					roundsText.setPosition(topTextSpace, game.screenHeight);
					killsText.setPosition(topTextSpace, game.screenHeight);
					spareText.setPosition(topTextSpace, game.screenHeight);
				}


				killsText.x = spaceForBars + killsInvertedOffset;
				roundsBar.setPosition(game.offsetX + game.screenHeight-  roundsOffset, game.offsetY +spaceForBars +spaceBetweenBars);
				roundsText.x = spaceForBars +centralRegion +killsInvertedOffset;
				killsBar.setPosition(game.offsetX + game.screenHeight-  roundsOffset, spaceForBars +centralRegion +game.offsetY +spaceBetweenBars);
				world.getGame();
				Game.refreshState();


			} else {
				final int count = world.getProfileId();
				final SaveFile vis = world.getVisibility();

				// The level is stored as a byte, so the comparison uses the signed byte value.
				// Saving only on a new best means the horn and message fire once.
				if (vis.getLevelState(count) < (byte)stats.level) {
					vis.setLevelState(count, (byte)stats.level);
					Game.saveState();
					vis.save(Game.context);

					world.getHud().showMessage("Level " + stats.level + " is your best for this dungeon!");
					world.getHud().flush();

					world.getHud().playSound(SoundCue.HORN_BLAST);
					world.getHud().activate(world);

					playerDead = true;
				}

				Game.refreshState();
			}

			// After 12 s the title loads and the return skips the message update for this frame.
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
				buyText.x = game.screenWidth - buyText.textWidth;
			} else if (barrierShown) {

				barrierText.x = game.screenWidth- barrierText.textWidth;
				barrierText.setY(game.offsetY);
				barrierText.setX(game.offsetX);
			}
		}

		if (showMessage) {
			// The first frame starts the clock from wall time, so now is expected on the same
			// clock.
			if (messageStart == 0L) {
				messageStart = System.currentTimeMillis();
			} else {
				final long duration = now - messageStart;

				// No timing happens while a fade runs. The message hides after 3 s and stops
				// drawing at 4 s.
				if (!messageText.fadeTween.isRunning()) {
					if (duration > 3000L) {
						messageText.hide();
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


	/**
	 * RUN_IN_TO_NEXT_LEVEL starts a blink with the bar hidden and white, ignored if already
	 * blinking. NEW_LEVEL_START lets the blink end.
	 */
	public void onFade(final LevelEvent event) {
		switch (event) {
		case RUN_IN_TO_NEXT_LEVEL:
			if (!flashing) {
				lastTime = System.currentTimeMillis();
				flashing = true;
				flashOn = false;
				readyToFlash = false;
				flashBar.setColor(1.0f, 1.0f, 1.0f, 1.0f);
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
		this.leftArrow.draw(renderer);
		this.rightArrow.draw(renderer);
		this.cooldownBar.draw(renderer);

		if (this.flashOn) {
			this.flashBar.draw(renderer);
		}

		if (gameOver) {
			// While the HUD is showing the best-level message, the stats stay hidden.
			if (!playerDead) {
				gameOverText.draw();
				roundsText.draw();
				killsText.draw();
				killsBar.draw(renderer);
				roundsBar.draw(renderer);
			}
		} else {
			if (hero.active) {
				hero.draw(renderer);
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


	public void showBarrier() {
		barrierShown = true;
	}

	public void hideBarrier() {
		barrierShown = false;
	}

	/**
	 * Runs setText again with the current screen size for the item info and the message.
	 */
	public void refresh() {
		if (infoShown) {
			// redraw info board text; reset() clears the pending purchase, so keep it first
			final Actor item = pending.item;
			final int amountPaid = pending.amountPaid;
			reset();

			if (item != null) {
				infoShown = false;
				buyTextShown = false;
				showItem(item, amountPaid);
			}
		}

		if (showMessage) {
			// redraw message text
			messageText.setText(message, game.screenWidth / 2,
					TextAlign.JUSTIFY_CENTRE, game.screenHeight);
		}
	}
}
