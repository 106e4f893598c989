/*
 * Runs the tutorial as a state machine of steps and phases, advanced by update each frame while
 * not paused. The sprite copies the player's position and hit box on every update. Each lesson
 * shows the title of a level entry (8 to 11) in a message box, fades it after 2000 and waits for
 * the player to act. A lesson not started within 5000 goes back to INITIALIZING so its message
 * shows again. The last step adds save flag 1 and the sprite then stops itself.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.MessageBox;
import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LevelEntry;
import com.draledex.zombietombs.engine.SaveFile;

/**
 * Entity that follows the player and walks them through the tutorial.
 */
public final class TutorialSprite extends Actor
{
	private TutorialStep	step		= TutorialStep.HOWTO_MOVE;
	/**
	 * Phase within the current step; setting it to INITIALIZING shows the step's message again.
	 */
	private TutorialPhase	phase		= TutorialPhase.INITIALIZING;
	/**
	 * When WAITING_FOR_USER began; 2000 after it the message fades, and at 5000 the step may
	 * retry.
	 */
	private long			phaseStartTime	= 0;
	/**
	 * When the finishing action was first seen; the step advances once enough time has passed
	 * after it.
	 */
	private long			doneStartTime	= 0;
	/**
	 * Latched flag: in HOWTO_MOVE the player has moved, in HOWTO_STOP the player has stopped;
	 * showMessage clears it.
	 */
	private boolean			moved		= false;
	private boolean			reminderShown	= false;
	private MessageBox		messageBox	= null;
	/**
	 * Last text shown, kept so drawHint can lay it out again.
	 */
	private String			hintText	= null;
	private SpinningIcon	hintPanel	= null;


	public TutorialSprite(EmitterConfig config)
	{
		this.hintPanel = new SpinningIcon();
		this.hintPanel.setSprite(config);
		// Stays stopped until HOWTO_STOP needs it.
		this.hintPanel.stop();
		this.messageBox = new MessageBox(Game.fontRenderer);
	}

	/**
	 * Shows the text of the given level entry in the message box.
	 */
	private final void showMessage(GameWorld world, int levelNumber)
	{
		// The message text is the title of a registry entry, laid out for the current view size.
		final LevelEntry level = world.getSpriteRegistry().getEntry(levelNumber);
		this.messageBox.setText(level.title, world.game.viewHeight / 2,
				TextAlign.JUSTIFY_CENTRE, world.game.viewWidth);
		this.messageBox.setColor(1.0F, 1.0F, 1.0F);
		this.messageBox.show();
		this.phase = TutorialPhase.SHOWING_MSG_BOX;
		this.moved = false;
		// Clearing these gives each shown message its own timers.
		this.phaseStartTime = 0;
		this.reminderShown = false;
		this.hintText = level.title;
	}

	@Override
	public final void update(GameWorld world, long now)
	{
		Necromancer player;

		if (this.paused == false) {
			player = (Necromancer) world.playerSprite;
			// Copying the player's hit box and position keeps contacts and drawing where the
			// player is.
			this.hitMin.x = player.hitMin.x;
			this.hitMin.y = player.hitMin.y;
			this.hitMax.x = player.hitMax.x;
			this.hitMax.y = player.hitMax.y;
			this.position.x = player.position.x;
			this.position.y = player.position.y;
			switch (step) {
				case HOWTO_MOVE:
					switch (phase) {
						case INITIALIZING:
							showMessage(world, 8);
							break;

						case SHOWING_MSG_BOX:
							if (this.messageBox != null) {
								// Waits until the message's colour fade ends before timing the
								// player.
								if (this.messageBox.colorFade.isRunning() == false) {
									this.phase = TutorialPhase.WAITING_FOR_USER;
									this.phaseStartTime = now;
								}
							}
							break;

						case WAITING_FOR_USER:
							player = (Necromancer) world.playerSprite;
							if (Point.isZero(player.velocity) == false) {
								this.moved = true;
							}
							if (now - this.phaseStartTime >= 2000 && this.reminderShown == false) {
								this.messageBox.fadeOut();
								this.reminderShown = true;
							}
							// At 5000, no movement shows the message again; movement seen and
							// still going advances the step; movement seen but now stopped waits
							// for the next move.
							if (now - this.phaseStartTime >= 5000) {
								if (this.moved == false) {
									this.phase = TutorialPhase.INITIALIZING;
								} else if (Point.isZero(player.velocity) == false) {
									this.step = TutorialStep.HOWTO_STOP;
									this.phase = TutorialPhase.INITIALIZING;
								}
							}
							break;
					}
					// Pinned to the camera offset so the box stays in view as the camera moves.
					this.messageBox.setY(world.game.offsetY);
					this.messageBox.setX(world.game.offsetX);
					this.messageBox.update(now);
					break;
				case HOWTO_STOP:
					player = (Necromancer) world.playerSprite;
					switch (this.phase) {
						case INITIALIZING:
							showMessage(world, 9);
							this.doneStartTime = 0;
							break;

						case SHOWING_MSG_BOX:
							if (this.messageBox.colorFade.isRunning() == false) {
								this.phase = TutorialPhase.WAITING_FOR_USER;
								this.hintPanel.activate(world);
								this.hintPanel.position.x = player.position.x;
								this.hintPanel.position.y = player.position.y;
								this.phaseStartTime = now;
							}
							break;

						case WAITING_FOR_USER:
							this.hintPanel.position.x = player.position.x;
							this.hintPanel.position.y = player.position.y;
							this.hintPanel.update(null, now);
							// A stop, once seen, is latched in moved; if the player stops at 7000,
							// doneStartTime becomes 7000 and the step moves to HOWTO_SHOOT on the
							// first update after 9000.
							if (Point.isZero(player.velocity) == true || this.moved == true) {
								this.moved = true;
								this.hintPanel.stop();
								if (this.doneStartTime == 0) {
									this.doneStartTime = now;
								} else if (now - this.doneStartTime > 2000) {
									this.step = TutorialStep.HOWTO_SHOOT;
									this.phase = TutorialPhase.INITIALIZING;
								}
							}
							if (now - this.phaseStartTime >= 2000 && this.reminderShown == false) {
								this.messageBox.fadeOut();
								this.reminderShown = true;
							}
							if (now - this.phaseStartTime >= 5000 && this.moved == false) {
								this.hintPanel.stop();
								this.phase = TutorialPhase.INITIALIZING;
							}
							break;
					}
					this.messageBox.setY(world.game.offsetY);
					this.messageBox.setX(world.game.offsetX);
					this.messageBox.update(now);
					break;
				case HOWTO_SET_WP:
					break;
				case HOWTO_SHOOT:
					switch (this.phase) {
						case INITIALIZING:
							showMessage(world, 10);
							this.doneStartTime = 0;
							break;

						case SHOWING_MSG_BOX:
							// This step starts timing the player at once, without waiting for the
							// fade to end.
							this.phase = TutorialPhase.WAITING_FOR_USER;
							this.phaseStartTime = now;
							break;

						case WAITING_FOR_USER:
							player = (Necromancer) world.playerSprite;
							if (now - this.phaseStartTime >= 2000 && this.reminderShown == false) {
								this.messageBox.fadeOut();
								this.reminderShown = true;
							}
							// Any active minion starts a 5000 timer; once started, it keeps
							// running even if the minions go away.
							if (player.anyMinionActive() == true || this.doneStartTime != 0) {
								if (this.doneStartTime == 0) {
									this.doneStartTime = now;
								} else if (now - this.doneStartTime > 5000) {
									this.moved = true;
									this.step = TutorialStep.END_LESSONS_MSG;
									this.phase = TutorialPhase.INITIALIZING;
								}
							}
							// Retries only if no minion was seen by then.
							if (now - this.phaseStartTime >= 5000 && this.doneStartTime == 0
								&& this.moved == false) {
								this.phase = TutorialPhase.INITIALIZING;
							}
							break;
					}
					this.messageBox.setY(world.game.offsetY);
					this.messageBox.setX(world.game.offsetX);
					this.messageBox.update(now);
					break;
				case FINAL_TIPS:
					break;
				case END_LESSONS_MSG:
					switch (this.phase) {
						case INITIALIZING:
							showMessage(world, 11);
							final SaveFile save = world.getSaveFile();
							if (save != null) {
								// Flag 1 is added to the save as soon as this message appears.
								save.addFlags((byte) 1, Game.context);
							}
							// showMessage zeroes phaseStartTime, so it is set again here for the
							// 2000 wait.
							this.phaseStartTime = now;
							this.doneStartTime = 0;
							break;
						case SHOWING_MSG_BOX:
							// This step never enters WAITING_FOR_USER: it fades the message more
							// than 2000 after showing it, then moves to DONE more than 3000 later.
							if (this.doneStartTime == 0) {
								if (now - this.phaseStartTime > 2000) {
									this.doneStartTime = now;
									this.messageBox.fadeOut();
								}
							} else if (now - this.doneStartTime > 3000) {
								this.step = TutorialStep.DONE;
							}
							break;
					}
					this.messageBox.setY(world.game.offsetY);
					this.messageBox.setX(world.game.offsetX);
					this.messageBox.update(now);
					break;
				case DONE:
					this.stop();
					break;
			}
		}
	}

	@Override
	public final void draw(Renderer renderer)
	{
		if (this.paused == false) {
			// The hint icon is drawn only while active; the message box is drawn on every unpaused
			// frame.
			if (this.hintPanel != null) {
				if (this.hintPanel.active == true) {
					this.hintPanel.draw(renderer);
				}
			}
			this.messageBox.draw();
		}
	}

	/**
	 * Lays out the current hint text again.
	 */
	public final void drawHint(GameWorld world)
	{
		// Does nothing while the sprite is inactive or before any message has been shown; the
		// layout uses the current view width and half the view height.
		if (this.active == false || this.hintText == null) {
			return;
		}
		this.messageBox.setText(this.hintText, world.game.viewHeight / 2,
				TextAlign.JUSTIFY_CENTRE, world.game.viewWidth);
	}

}
