/*
 * Plays the Zombies dungeon of Thesalus from the title through simulated taps, swipes and holds,
 * then restarts the device to check what the save kept. The helpers turn world positions into
 * screen taps by shifting out the low 16 bits and subtracting the camera offset; walkTo, aimUntil
 * and throwAt build movement and fighting on top of that. Actors are found by scanning the sprite
 * list for a class, and private fields are read by reflection through field. still keeps its
 * record in one static array, so it follows one player at a time and expects to be called once a
 * frame.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.media.SoundPool;

import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.SaveFile;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.Cooldown;
import com.draledex.zombietombs.entities.DialogBox;
import com.draledex.zombietombs.entities.GameModeButton;
import com.draledex.zombietombs.entities.HornBlast;
import com.draledex.zombietombs.entities.HudLayer;
import com.draledex.zombietombs.entities.InformationScroll;
import com.draledex.zombietombs.entities.Necromancer;
import com.draledex.zombietombs.entities.TrapDoor;
import com.draledex.zombietombs.entities.TutorialSprite;
import com.draledex.zombietombs.entities.WarriorActor;
import com.draledex.zombietombs.entities.ZombieAi;

/**
 * Thesalus (Zombies) from the title: the tutorial's four steps as the player does them, the
 * scroll's and the horn's dialogs (text, sound, paused world, closed by a tap or by the timeout),
 * the trap door opening at wave 2 onto Ice Tomb, whose door leads back to the hub with Ice Tomb
 * unlocked. After a restart the save still holds the unlock, the best wave and the flags: no
 * tutorial, no horn.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressJobTest {
	@Test
	public void trapDoorDialogsTutorialAndSaveSurviveRestart() throws Exception {
		Device d = Device.start();
		toThesalus(d, 0.5f);
		GameWorld w = d.world();
		SaveFile save = w.getSaveFile();
		// The door's label and state are read before any wave, so its opening at wave 2 is a
		// change the test observes.
		TrapDoor door = find(d, TrapDoor.class);
		assertTrue(door.label.equals("Open At Wave 2") && !door.opened);
		// the fight is not this test's job: the player outlasts the bites, so the zombies' doors can't decide it
		ZombieDungeonJobTest.health((Necromancer) w.playerSprite, 100000);

		List<Object> hints = new ArrayList<>(); // the tutorial's texts as they show
		// eachFrame runs once per frame and keeps each tutorial text the first time it shows, so
		// the list records the order in which they appeared.
		d.eachFrame = () -> {
			Object h = hint(d);
			if (h != null && !hints.contains(h))
				hints.add(h);
		};
		// Run once by hand so the hint already on screen is recorded before the first frame of
		// walking.
		d.eachFrame.run();
		walk(d, 10, 9);
		InformationScroll scroll = find(d, InformationScroll.class);
		// The walk ends once the player's target is the scroll, which means he has stepped onto
		// it.
		walk(d, 13, 9, () -> field(w.playerSprite, "target") == scroll); // onto the scroll
		tap(d, scroll, 0);
		DialogBox box = w.getDialogBox();
		assertEquals("Buy axes on the walls. Hold the barricade!", text(box));
		assertTrue("parchment", shadowOf(pool(w)).wasResourcePlayed(R.raw.parchment));
		assertTrue("world paused", box.active && w.playerSprite.paused);
		d.play("tap 160 235"); // within the first second: swallowed
		assertTrue(box.active);
		// The 40-frame wait gets past the period in which taps are swallowed, so this tap closes
		// the box.
		d.play("wait 40", "tap 160 235");
		assertTrue("tap closes, world goes on", !box.active && !w.playerSprite.paused);

		walk(d, 6, 9, () -> box.active); // onto the horn
		assertEquals("The horn calls the dead. Beware!", text(box));
		assertTrue("horn", shadowOf(pool(w)).wasResourcePlayed(R.raw.horn_blast));
		assertTrue("world paused", box.active && w.playerSprite.paused);
		assertFalse("horn remembered", save.hasLevelFlag(1, (byte) 4));
		d.play("wait 40", "tap 160 235");
		assertFalse(box.active);
		walk(d, 10, 9);

		// the tutorial: what each step asks for, again while the step stays; then throw at the zombies
		// (wave 2 starts 9 s after wave 1's second kill: the door is still shut when the lesson ends)
		Object[] done = { null, 0 };
		// done holds the hint last acted on and the frame it was acted on; an action is repeated
		// when the hint changes or after 200 frames on the same one, so a hint acted on at frame
		// 500 is acted on again at frame 701.
		aimUntil(d, () -> "Now survive!".equals(hint(d)), () -> {
			Object h = hint(d);
			if (h == null) // between two steps
				return false;
			if (h != done[0] || d.frames - (int) done[1] > 200) {
				done[0] = h;
				done[1] = d.frames;
				Actor me = w.playerSprite;
				// The walking step gets a swipe; the other steps tap the player's own screen
				// position, and the throwing step taps 80 px above him.
				d.play(h.equals("Swipe to walk") ? "swipe up" : "tap " + ((me.position.x >> 16) - d.game.offsetX) + " "
						+ ((me.position.y >> 16) - d.game.offsetY - (h.equals("Tap to throw") ? 80 : 0)));
			}
			// The loop ends only when the last hint shows and at least two kills are counted, the
			// second kill starting wave 2's timer.
			return h.equals("Now survive!") && kills(w) >= 2;
		});
		d.eachFrame = null;
		assertEquals(Arrays.asList("Swipe to walk", "Tap to stop", "Tap to throw", "Now survive!"), hints);
		// The tutorial bit is checked in memory and in the file, where byte 3 holds the header
		// flags.
		assertEquals("tutorial done, saved", 1, save.getFlags() & 1);
		assertEquals(1, saveFile(d)[3] & 1);

		assertFalse("wave 1: door shut", door.opened);
		// aim always holds here, so throwing goes on until the door has opened and its dialog is
		// up.
		assertTrue("wave 2 opens the door", aimUntil(d, () -> true, () -> door.opened && box.active));
		d.play("wait 2"); // the box lays out its page
		assertEquals(2, w.getLevelNumber());
		assertEquals("The trap door is open! Walk onto it.", text(box));
		// Real time is measured, not frames: the box must close by itself, and only after more
		// than 9 s.
		long shown = System.currentTimeMillis();
		assertTrue(d.framesUntil(1500, () -> !box.active));
		assertTrue("timeout", System.currentTimeMillis() - shown > 9000 && !w.playerSprite.paused);
		// Stepping onto the door starts a load, and the walk stops because the state leaves
		// RUNNING.
		walk(d, 15, 12, () -> w.state != GameState.RUNNING); // onto the door
		assertTrue(d.framesUntil(600, () -> running(d) && w.getGameMode() == 2 && w.playerSprite instanceof Necromancer));
		assertFalse("Ice Tomb unlocked", save.hasLevelFlag(2, (byte) 1));
		assertEquals("best wave of Zombies", 2, save.getLevelState(3));
		byte[] file = saveFile(d); // header [major, minor, count, flags], then [id, flag bits (bit 0 = locked), best wave]
		// rec finds each record's offset: Ice Tomb's flag byte must be 0, the Zombies record's
		// best wave 2, and level 1's flags must carry bit 4.
		assertTrue("saved", file[rec(file, 2) + 1] == 0 && file[rec(file, 3) + 2] == 2 && (file[rec(file, 1) + 1] & 4) != 0);

		d.play("wait 10");
		walk(d, 16, 10, () -> w.state != GameState.RUNNING); // Ice Tomb's door: to the hub
		assertTrue(d.framesUntil(600, () -> running(d) && w.playerSprite instanceof HudLayer));
		d.play("wait 5");
		assertEquals("Ice Tomb row not grey", 1f, rowColour(d, 2), 0f);
		d.stop();

		// The second Device starts from the manifest.dat the first one left behind.
		Device n = Device.start(); // next start reads manifest.dat
		assertTrue(n.framesUntil(600, () -> running(n)));
		SaveFile again = n.world().getSaveFile();
		assertTrue((again.getFlags() & 1) == 1 && !again.hasLevelFlag(2, (byte) 1) && again.getLevelState(3) == 2
				&& !again.hasLevelFlag(1, (byte) 4));
		// Ice Tomb's row is now expected at full colour, 1, instead of 0.5.
		toThesalus(n, 1f);
		assertNull("no tutorial", find(n, TutorialSprite.class));
		assertNull("no horn", find(n, HornBlast.class));
		n.stop();
	}

	/** Title -> hub (Ice Tomb's row drawn in this grey level) -> Thesalus -> Zombies. */
	static void toThesalus(Device d, float iceTombRow) {
		// Each wait gives the new screen frames to run before the next tap lands on it.
		assertTrue(d.framesUntil(600, () -> running(d)));
		d.play("wait 30", "tap 160 428");
		assertTrue(d.framesUntil(600, () -> running(d) && d.world().playerSprite instanceof HudLayer));
		d.play("wait 30");
		assertEquals(iceTombRow, rowColour(d, 2), 0f);
		d.play("tap 160 126");
		assertTrue(d.framesUntil(600, () -> running(d) && d.world().getGameMode() == 1));
		d.play("wait 30", "tap 160 147");
		assertTrue(d.framesUntil(600, () -> running(d) && d.world().playerSprite instanceof Necromancer));
		d.play("wait 10");
	}

	static boolean running(Device d) {
		return d.world() != null && d.world().state == GameState.RUNNING;
	}

	/**
	 * Returns the first sprite of that type in list order, or null.
	 */
	static <T> T find(Device d, Class<T> type) {
		for (ListNode node = d.world().getSpriteList().head; node != null; node = node.next)
			if (type.isInstance(node.value))
				return type.cast(node.value);
		return null;
	}

	/**
	 * dy moves the tap vertically from the actor's screen position.
	 */
	static void tap(Device d, Actor a, int dy) {
		d.play("tap " + ((a.position.x >> 16) - d.game.offsetX) + " " + ((a.position.y >> 16) - d.game.offsetY + dy));
	}

	/** Walks to the middle of a tile (32-px file tiles at 42-px game tiles): see walkTo. */
	static void walk(Device d, int col, int row) {
		// File tiles are 32 px and game tiles 42 px, so a tile's centre col * 32 + 16 is scaled by
		// 42 / 32, multiplied first to keep precision: column 10 gives 336 * 42 / 32 = 441.
		int x = (col * 32 + 16) * 42 / 32, y = (row * 32 + 16) * 42 / 32;
		// Done once the player is within 2 px of the point on both axes.
		walkTo(d, x, y, () -> Math.abs((d.world().playerSprite.position.x >> 16) - x) <= 2
				&& Math.abs((d.world().playerSprite.position.y >> 16) - y) <= 2);
	}

	static void walk(Device d, int col, int row, BooleanSupplier done) {
		walkTo(d, (col * 32 + 16) * 42 / 32, (row * 32 + 16) * 42 / 32, done);
	}

	/**
	 * Walks (hold, release) towards the world point (x, y) until done holds, in steps whose targets
	 * are on the screen. Where a step stops short, a zombie is in the way: the next step starts
	 * with a throw at the nearest enemy within two tiles. A dialog on the way is closed once it
	 * takes taps. Fails if done does not hold within 3000 frames.
	 */
	static void walkTo(Device d, int x, int y, BooleanSupplier done) {
		boolean stuck = false;
		// start is fixed at entry, so the 3000-frame limit covers the whole walk, not one step.
		for (int start = d.frames; !done.getAsBoolean();) {
			assertTrue("walk to " + x + "," + y, d.frames - start < 3000);
			GameWorld w = d.world();
			// While a load runs or a dialog is open, the walker waits 70 frames and then taps the
			// box if one is open, otherwise waits no further.
			if (w.state != GameState.RUNNING || w.getDialogBox().active) {
				d.play("wait 70", w.getDialogBox().active ? "tap 160 235" : "wait 0");
				continue;
			}
			// An enemy within 84 px, two game tiles, is targeted only after a step that fell
			// short.
			Actor p = w.playerSprite, near = stuck ? nearestEnemy(w, 84) : null;
			if (near != null)
				throwAt(d, near);
			// Before a new step the player must come to rest within 60 frames; if he does not, or
			// done already holds, the loop starts over.
			if (!d.framesUntil(60, () -> done.getAsBoolean() || still(d, p)) || done.getAsBoolean())
				continue;
			// The target is clamped to the screen with a 16 px margin, so a far point becomes the
			// nearest on-screen point and the walk proceeds in steps; on a 320-px screen an x -
			// offsetX of 500 becomes 304.
			int sx = Math.max(16, Math.min(d.width - 16, x - d.game.offsetX)), sy = Math.max(16, Math.min(d.height - 16, y - d.game.offsetY));
			int stepX = sx + d.game.offsetX, stepY = sy + d.game.offsetY;
			d.play("hold " + sx + " " + sy, "release");
			d.framesUntil(300, () -> done.getAsBoolean() || w.getDialogBox().active || still(d, p));
			// stuck is set when the player stopped more than 2 px from this step's target.
			stuck = Math.abs((p.position.x >> 16) - stepX) > 2 || Math.abs((p.position.y >> 16) - stepY) > 2;
		}
	}

	/** Whether the player has stood still for the last three frames (checked once a frame). */
	static boolean still(Device d, Actor p) {
		// last holds x, y and the frame at which they last changed; a frame count below the stored
		// one, as on a new device, also resets it.
		int[] last = stillSince;
		if (p.position.x != last[0] || p.position.y != last[1] || d.frames < last[2]) {
			last[0] = p.position.x;
			last[1] = p.position.y;
			last[2] = d.frames;
		}
		// True once three frames pass unchanged: a position first seen at frame 100 gives true
		// from frame 103.
		return d.frames - last[2] >= 3;
	}

	/**
	 * Shared by every call of still, across devices.
	 */
	private static final int[] stillSince = new int[3];

	/** Plays on until done (checked each frame, at most 3000 frames); while aim holds, throws at the nearest zombie within 200 px every 8 frames. */
	static boolean aimUntil(Device d, BooleanSupplier aim, BooleanSupplier done) {
		// thrown starts at the first frame, so the first throw can come 8 frames in.
		for (int start = d.frames, thrown = start; d.frames - start < 3000 && !done.getAsBoolean(); d.frames(1)) {
			// The nearest enemy is only searched for once 8 frames have passed since the last
			// throw.
			Actor near = d.frames - thrown >= 8 ? nearestEnemy(d.world(), 200) : null;
			// Only zombies are aimed at, and never while a dialog is open.
			if (near instanceof ZombieAi && !d.world().getDialogBox().active && aim.getAsBoolean()) {
				throwAt(d, near);
				thrown = d.frames;
			}
		}
		return done.getAsBoolean();
	}

	/** The nearest enemy that walks or attacks within range px of the player, or null. */
	static Actor nearestEnemy(GameWorld w, int range) {
		Actor me = w.playerSprite, near = null;
		// Distances are compared squared to avoid a square root; range is cast to long before
		// squaring.
		long best = (long) range * range;
		// Only active warriors and zombies whose state, read by reflection and compared by name,
		// is MOVING or ATTACKING are considered.
		for (ListNode node = w.getSpriteList().head; node != null; node = node.next)
			if ((node.value instanceof ZombieAi || node.value instanceof WarriorActor) && ((Actor) node.value).active
					&& String.valueOf(field(node.value, "state")).matches("MOVING|ATTACKING")) {
				Actor z = (Actor) node.value;
				// Shifting by 16 turns the positions into pixels before squaring.
				long dx = (z.position.x - me.position.x) >> 16, dy = (z.position.y - me.position.y) >> 16;
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					near = z;
				}
			}
		return near;
	}

	/** A tap 100 px from the player towards a (outside the box where a tap stops him): a throw at it. */
	static void throwAt(Device d, Actor a) {
		Actor me = d.world().playerSprite;
		// l is at least 1, so an enemy on the player's own pixel gives a zero offset rather than a
		// division by zero.
		double dx = (a.position.x - me.position.x) >> 16, dy = (a.position.y - me.position.y) >> 16, l = Math.max(1, Math.hypot(dx, dy));
		// The tap lands 100 px along the direction to the enemy: one 30 px right and 40 px down
		// gives a tap 60 px right and 80 px down of the player.
		d.play("tap " + (int) ((me.position.x >> 16) - d.game.offsetX + 100 * dx / l) + " "
				+ (int) ((me.position.y >> 16) - d.game.offsetY + 100 * dy / l));
	}

	static int kills(GameWorld w) {
		// Kills are the summed counts of the doors whose cooldown has started.
		return Arrays.stream(w.getDoors()).filter(Cooldown::isStarted).mapToInt(Cooldown::getCount).sum();
	}

	static Object hint(Device d) {
		TutorialSprite t = find(d, TutorialSprite.class);
		// Null when no TutorialSprite is in the sprite list.
		return t == null ? null : field(t, "hintText");
	}

	static String text(DialogBox box) {
		StringBuilder s = new StringBuilder();
		// Only the first lineCount line sprites belong to the current page; their texts are joined
		// and the result trimmed.
		MessageBox[] lines = (MessageBox[]) field(box, "lineSprites");
		for (int i = 0; i < (Integer) field(box, "lineCount"); i++)
			s.append(lines[i].text);
		return s.toString().trim();
	}

	static float rowColour(Device d, int entry) {
		// The GameModeButton whose frameCount equals entry is that row; the first component of its
		// message colour is returned, or -1 when no such row exists.
		for (ListNode node = d.world().getSpriteList().head; node != null; node = node.next)
			if (node.value instanceof GameModeButton && ((Actor) node.value).frameCount == entry)
				return ((float[]) field(field(node.value, "messageBox"), "color"))[0];
		return -1;
	}

	static SoundPool pool(GameWorld w) {
		return (SoundPool) field(w.getMusic(), "soundPool");
	}

	static byte[] saveFile(Device d) throws Exception {
		// Read straight from the external files directory the game saves manifest.dat to.
		return Files.readAllBytes(new File(d.activity.getExternalFilesDir(null), "manifest.dat").toPath());
	}

	static int rec(byte[] save, int id) {
		// Records start after the 4-byte header and take 3 bytes each; the loop stops before a
		// record that would not fit, then fails the test.
		for (int i = 4; i + 2 < save.length; i += 3)
			if (save[i] == id)
				return i;
		throw new AssertionError("no record " + id);
	}

	static Object field(Object o, String name) {
		try {
			// The checked reflective exception is wrapped so the helper can be called inside
			// lambdas.
			return Device.field(o, name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
