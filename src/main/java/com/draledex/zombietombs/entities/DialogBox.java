/*
 * Shows a modal text box that pauses the world until it times out or is tapped. activate stamps
 * lastTick, pauses other sprites and plays a parchment or horn sound. Each update then re-wraps
 * the text into at most maxLines MessageBox lines, centres them in the view and sizes the box
 * around them. draw fills the box quad and renders the lines in black. Text comes from a
 * sprite-registry entry's title when textId is nonzero, otherwise from the text field. Both
 * closing paths resume sprites, clear GameFlags and call stop.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.MessageBox;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.TextAlign;
import com.draledex.zombietombs.engine.GameFlags;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LevelEntry;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SkeletonSound;
import com.draledex.zombietombs.engine.ZombieSound;

public final class DialogBox extends Actor {
    /**
     * Caps the line sprites allocated per box; wrapping stops once lineCount reaches it, and any
     * text left over is not shown.
     */
    static int maxLines = 4;
    /**
     * Divisor for the padding: at a 600 px width, 600 / 20 * 2 reserves 60 px out of each line's
     * width.
     */
    int charWidth = 20;
    /**
     * Nonzero selects a registry entry's title as the text; setText resets it to 0.
     */
    int textId = 0;
    int lineCount = 0;
    int boxWidth = 0;
    int boxHeight = 0;
    /**
     * Activation time in milliseconds, the base for both the display timeout and the one-second
     * input guard.
     */
    long lastTick = 0;
    int lineHeight = 0;
    /**
     * Time the box stays open without input: 10 s by default, 5 s after useShortDisplay.
     */
    private int displayMillis = 10000;
    MessageBox[] lineSprites = null;
    String text = new String();
    private SoundCue soundCue = SoundCue.PAPER_RUSTLE;
    public DialogBox() {
        textId = 0;
        lineSprites = new MessageBox[maxLines];
        for (int count = 0; count < maxLines; count++) {
            lineSprites[count] = new MessageBox(Game.fontRenderer);
        }
        // Every line uses Game.fontRenderer, so the first line's height stands for all of them.
        lineHeight = lineSprites[0].lineHeight;
        typeCode = 6005;
    }
    public final void setSoundCue(final SoundCue soundCueT) {
        soundCue = soundCueT;
    }
    /**
     * Ignored, because the box is drawn from its own quad and line sprites.
     */
    @Override
    public final void setSprite(final EmitterConfig spriteT) { }
    /**
     * Sets active, which update requires before it does any work. Sprites stay paused until a
     * closing path in update resumes them. Zombie sounds play for profile id 1, and skeleton
     * sounds for any other id.
     */
    @Override
    public final void activate(final GameWorld gameWorldT) {
        lastTick = System.currentTimeMillis();
        gameWorldT.pauseSprites();
        if (soundCue == SoundCue.PAPER_RUSTLE) {
            if (gameWorldT.getProfileId() == 1) {
                gameWorldT.getMusic().playZombieSound(ZombieSound.PARCHMENT, 
                                           Priority.HIGH);
            } else {
                gameWorldT.getMusic().playSkeletonSound(SkeletonSound.PARCHMENT, 
                                           Priority.HIGH);
            }
        } else {
            if (gameWorldT.getProfileId() == 1) {
            gameWorldT.getMusic().playZombieSound(ZombieSound.HORN_BLAST, 
                                       Priority.HIGH);
            } else {
                gameWorldT.getMusic().playSkeletonSound(SkeletonSound.HORN_BLAST, 
                                           Priority.HIGH);
            }
        }
        active = true;
    }
    @Override
    public final void update(final GameWorld gameWorldT, final long nowTime) {
        if (active) {
            final long elapsed = nowTime - lastTick;
            // Strictly more than displayMillis must pass; the box then closes the same way a tap
            // closes it.
            if (elapsed > displayMillis) {
                gameWorldT.resumeSprites();
                GameFlags.clear();
                stop();
            } else {
                // Layout is rebuilt on every update, so a new text or page, or a changed view
                // size, takes effect on the next frame.
                StringBuilder word = new StringBuilder(128);
                String inText = "";
                StringBuilder wordActual = new StringBuilder(64);
                if (textId != 0) {
                    final LevelEntry entry = gameWorldT.getSpriteRegistry()
                            .getEntry(textId);
                    inText = entry.title;
                } else {
                    inText = text;
                }
                lineCount = 0;
                int margin = 0;
                int testWidth = 0;
                int wordWidth = 0;
                int screenWidth = 0;
                screenWidth = gameWorldT.game.viewWidth;
                // Line width is capped at 600 px even on wider views, while the lines themselves
                // are still centred across the full view width.
                screenWidth = screenWidth > 600 ? 600 : screenWidth;
                final int padding = screenWidth / charWidth * 2;
                word.setLength(0);
                wordActual.setLength(0);
                // Wrap the text word by word into at most maxLines lines
                for (int count = 0; count < inText.length(); count++) {
                    // The last character is flushed as part of the final word. If that word does
                    // not fit, the current line is emitted and the word goes on a line of its own,
                    // but only while a line sprite is left and the word fits alone.
                    if (count == inText.length() - 1) {
                        wordActual.append(inText.charAt(count));
                        wordWidth = lineSprites[0].measure(wordActual.
                                toString());
                        testWidth = margin + padding
                                + wordWidth;
                        if (testWidth < screenWidth) {
                            word.append(wordActual);
                            lineSprites[lineCount].setText(word.toString(),
                                       0, TextAlign.JUSTIFY_CENTRE, 
                                       gameWorldT.game.viewWidth);
                            lineSprites[lineCount].
                                       setX(gameWorldT.game.offsetX);
                            lineCount++;
                        } else {
                            lineSprites[lineCount].setText(word.toString(),
                                       0, TextAlign.JUSTIFY_CENTRE, 
                                       gameWorldT.game.viewWidth);
                            lineSprites[lineCount].
                                setX(gameWorldT.game.offsetX);
                            lineCount++;
                            if (lineCount < maxLines && wordWidth +
                                    padding < screenWidth) {
                                lineSprites[lineCount].setText(wordActual.
                                        toString(), 0, 
                                        TextAlign.JUSTIFY_CENTRE, 
                                        gameWorldT.game.viewWidth);
                                lineSprites[lineCount].setX(gameWorldT.
                                        game.offsetX);
                                lineCount++;
                            }
                        }
                    } else {
                        if (inText.charAt(count) == ' ' ||
                            inText.charAt(count) == '!' || 
                            inText.charAt(count) == '.') {
                            StringBuilder temp = new StringBuilder(32);
                            temp.append(wordActual.toString());
                            temp.append(inText.charAt(count));
                            wordWidth = lineSprites[0].measure(temp.toString());
                            testWidth = margin + padding 
                                    + wordWidth;
                            // The fit test adds only this word's measured width to margin, so
                            // margin must grow by that same width once the word is accepted.
                            if (testWidth < screenWidth) {
                                word.append(wordActual);
                                word.append(inText.charAt(count));
                                wordActual.setLength(0);
                                margin += wordWidth;
                            } else {
                                // On overflow the finished line is emitted and the overflowing
                                // word starts the next one, with margin reset to its width. A line
                                // of one character or less is not emitted here.
                                if (word.length() > 1) {
                                    lineSprites[lineCount].
                                        setText(word.toString(), 0,
                                            TextAlign.JUSTIFY_CENTRE,
                                            gameWorldT.game.viewWidth);
                                    lineSprites[lineCount].
                                        setX(gameWorldT.game.offsetX);
                                    lineCount++;
                                    word.setLength(0);
                                    word.append(wordActual);
                                    word.append(inText.charAt(count));
                                    wordActual.setLength(0);
                                    margin = 0 + wordWidth;
                                    // Stops reading text as soon as every line sprite is used.
                                    if (lineCount == maxLines) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            wordActual.append(inText.charAt(count));
                        }
                    }
                }
                // Vertical centring, e.g. viewHeight 480 and three lines of 30 px: height 90,
                // offsetY 240 - 45 = 195, so the lines sit at 195, 225 and 255.
                final int height = lineCount * lineHeight;
                final int offsetY = gameWorldT.game.viewHeight / 2 - height / 2;
                int yPos = 0;
                for (int count = 0; count < lineCount; count++) {
                    // Each line keeps the camera offset in Y and its position within the view in
                    // baseY.
                    lineSprites[count].setY(gameWorldT.game.offsetY);
                    lineSprites[count].baseY = offsetY + yPos;
                    yPos += lineHeight;
                }
                boxWidth = screenWidth;
                // Three extra line heights frame the text: three 30 px lines give a 180 px box.
                boxHeight = lineHeight * 3 + height;
                final int xPos = gameWorldT.game.offsetX 
                        + gameWorldT.game.viewWidth / 2;
                yPos = gameWorldT.game.offsetY + offsetY + height / 2;
                // Position is stored as 16.16 fixed point; draw shifts it back down.
                position.x = xPos << 16;
                position.y = yPos << 16;
                // The hit box is centred on position and matches the quad that draw fills.
                hitMin.x = -(boxWidth / 2);
                hitMin.y = -(boxHeight / 2);
                hitMax.x = boxWidth / 2;
                hitMax.y = boxHeight / 2;
                // Input in the first second is discarded, so a stale tap cannot close the box.
                // After that, flag bit 0x40 with tapY inside the box's vertical span closes it.
                if (nowTime - lastTick > 1000L) {
                    if ((GameFlags.get() & 0x40) != 0) {
                        // Compared in view coordinates: with offsetY 195, height 90 and boxHeight
                        // 180, the span is 150 to 330 with both ends excluded.
                        if (GameFlags.tapY > offsetY + height / 2 - boxHeight / 2
                                && GameFlags.tapY < offsetY + height / 2 + boxHeight / 2) {
                            gameWorldT.resumeSprites();
                            GameFlags.clear();
                            stop();
                        }
                    }
                } else {
                    GameFlags.clear();
                }
            }
        }
    }
    @Override
    public final void draw(final Renderer renderer) {
        // Converts the fixed-point centre back to pixels; the quad uses the full 0 to 1 texture
        // range and the actor's color.
        float startX = (position.x >> 16) - boxWidth / 2;
        float startY = (position.y >> 16) - boxHeight / 2;
        float endX = startX + boxWidth;
        float endY = startY + boxHeight;
        Game.getMessageBoxBatch().drawQuad(startX, startY, endX, endY,
                            0.0f, 0.0f, 1.0f, 1.0f, color);
        for (int count = 0; count < lineCount; count++) {
            // Lines are set to black on every draw.
            lineSprites[count].setColor(0.0f, 0.0f, 0.0f);
            lineSprites[count].draw();
        }
    }
    /**
     * Clearing textId makes this literal text win over any page set earlier.
     */
    public final void setText(final String textT) {
        text = textT;
        textId = 0;
    }
    /**
     * A nonzero id takes priority over text until setText is called.
     */
    public final void setPage(final int idT) {
        textId = idT;
    }
    public final void useShortDisplay() {
        displayMillis = 5000;
    }
}
