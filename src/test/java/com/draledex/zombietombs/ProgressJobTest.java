package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		SaveFile save = w.getVisibility();
		TrapDoor door = find(d, TrapDoor.class);
		assertTrue(door.label.equals("Open At Wave 2") && !door.opened);
		Field hitPoints = Actor.class.getDeclaredField("moveDelay"); // the fight is not this test's job:
		hitPoints.setAccessible(true); // the player outlasts the bites, so the zombies' doors can't decide it
		hitPoints.setInt(w.playerSprite, 100000);

		List<Object> hints = new ArrayList<>(Arrays.asList(hint(d))); // the tutorial's texts as they show
		walk(d, 10, 9);
		walk(d, 13, 9); // onto the scroll
		tap(d, find(d, InformationScroll.class), 0);
		DialogBox box = w.getNullSprite();
		assertEquals("Buy axes on the walls. Hold the barricade!", text(box));
		assertTrue("parchment", shadowOf(pool(w)).wasResourcePlayed(R.raw.parchment));
		assertTrue("world paused", box.active && w.playerSprite.paused);
		d.play("tap 160 235"); // within the first second: swallowed
		assertTrue(box.active);
		d.play("wait 40", "tap 160 235");
		assertTrue("tap closes, world goes on", !box.active && !w.playerSprite.paused);

		walk(d, 6, 9); // onto the horn
		assertEquals("The horn calls the dead. Beware!", text(box));
		assertTrue("horn", shadowOf(pool(w)).wasResourcePlayed(R.raw.horn_blast));
		assertTrue("world paused", box.active && w.playerSprite.paused);
		assertFalse("horn remembered", save.hasLevelFlag(1, (byte) 4));
		d.play("wait 40", "tap 160 235");
		assertFalse(box.active);
		walk(d, 10, 9);

		// the tutorial: each step's text, then what it asks for; meanwhile throw at the zombies
		Object[] done = { null };
		aimUntil(d, () -> {
			Object h = hint(d);
			if (h == null) // between two steps
				return false;
			if (!hints.contains(h))
				hints.add(h);
			if (h != done[0]) {
				done[0] = h;
				Actor me = w.playerSprite;
				d.play(h.equals("Swipe to walk") ? "swipe up" : "tap " + ((me.position.x >> 16) - d.game.offsetX) + " "
						+ ((me.position.y >> 16) - d.game.offsetY - (h.equals("Tap to throw") ? 80 : 0)));
			}
			return h.equals("Now survive!") && kills(w) >= 2;
		});
		assertEquals(Arrays.asList("Swipe to walk", "Tap to stop", "Tap to throw", "Now survive!"), hints);
		assertEquals("tutorial done, saved", 1, save.getFlags() & 1);
		assertEquals(1, saveFile(d)[3] & 1);

		assertFalse("wave 1: door shut", door.opened);
		assertTrue("wave 2 opens the door", aimUntil(d, () -> door.opened && box.active));
		d.play("wait 2"); // the box lays out its page
		assertEquals(2, w.getSpawnCount());
		assertEquals("The trap door is open! Walk onto it.", text(box));
		long shown = System.currentTimeMillis();
		assertTrue(d.framesUntil(1500, () -> !box.active));
		assertTrue("timeout", System.currentTimeMillis() - shown > 9000 && !w.playerSprite.paused);
		boolean through = false; // onto the door (again, if a zombie was in the way)
		for (int i = 0; i < 4 && !through; i++) {
			walk(d, 15, 12);
			through = d.framesUntil(300, () -> running(d) && w.getGameMode() == 2 && w.playerSprite instanceof Necromancer);
		}
		assertTrue(through);
		assertFalse("Ice Tomb unlocked", save.hasLevelFlag(2, (byte) 1));
		assertEquals("best wave of Zombies", 2, save.getLevelState(3));
		byte[] file = saveFile(d); // header [major, minor, count, flags], then [id, flag bits (bit 0 = locked), best wave]
		assertTrue("saved", file[rec(file, 2) + 1] == 0 && file[rec(file, 3) + 2] == 2 && (file[rec(file, 1) + 1] & 4) != 0);

		d.play("wait 10");
		walk(d, 16, 10); // Ice Tomb's door: to the hub
		assertTrue(d.framesUntil(600, () -> running(d) && w.playerSprite instanceof HudLayer));
		d.play("wait 5");
		assertEquals("Ice Tomb row not grey", 1f, rowColour(d, 2), 0f);
		d.stop();

		Device n = Device.start(); // next start reads manifest.dat
		assertTrue(n.framesUntil(600, () -> running(n)));
		SaveFile again = n.world().getVisibility();
		assertTrue((again.getFlags() & 1) == 1 && !again.hasLevelFlag(2, (byte) 1) && again.getLevelState(3) == 2
				&& !again.hasLevelFlag(1, (byte) 4));
		toThesalus(n, 1f);
		assertNull("no tutorial", find(n, TutorialSprite.class));
		assertNull("no horn", find(n, HornBlast.class));
		n.stop();
	}

	/** Title -> hub (Ice Tomb's row drawn in this grey level) -> Thesalus -> Zombies. */
	static void toThesalus(Device d, float iceTombRow) {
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

	static <T> T find(Device d, Class<T> type) {
		for (ListNode node = d.world().getSpriteList().head; node != null; node = node.next)
			if (type.isInstance(node.value))
				return type.cast(node.value);
		return null;
	}

	static void tap(Device d, Actor a, int dy) {
		d.play("tap " + ((a.position.x >> 16) - d.game.offsetX) + " " + ((a.position.y >> 16) - d.game.offsetY + dy));
	}

	/** Long press on a tile (32-px file tiles at 42-px game tiles); returns when the player stops or a dialog opens. */
	static void walk(Device d, int col, int row) {
		d.play("hold " + ((col * 32 + 16) * 42 / 32 - d.game.offsetX) + " " + ((row * 32 + 16) * 42 / 32 - d.game.offsetY), "release");
		int[] last = { 0, 0 };
		d.framesUntil(300, () -> {
			Point p = d.world().playerSprite.position;
			boolean still = p.x == last[0] && p.y == last[1];
			last[0] = p.x;
			last[1] = p.y;
			return d.world().getNullSprite().active || still;
		});
	}

	/** Plays on, throwing at the nearest zombie within 200 px every 8 frames, until done (at most 1500 frames). */
	static boolean aimUntil(Device d, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 190 && !done.getAsBoolean(); i++) {
			Actor me = d.world().playerSprite, near = null;
			long best = 200 * 200;
			for (ListNode node = d.world().getSpriteList().head; node != null; node = node.next)
				if (node.value instanceof ZombieAi && ((Actor) node.value).active
						&& String.valueOf(field(node.value, "state")).matches("MOVING|ATTACKING")) {
					Actor z = (Actor) node.value;
					long dx = (z.position.x - me.position.x) >> 16, dy = (z.position.y - me.position.y) >> 16;
					if (dx * dx + dy * dy < best) {
						best = dx * dx + dy * dy;
						near = z;
					}
				}
			if (near != null && !d.world().getNullSprite().active)
				tap(d, near, 0);
			d.frames(8);
		}
		return done.getAsBoolean();
	}

	static int kills(GameWorld w) {
		return Arrays.stream(w.getDoors()).filter(Cooldown::isStarted).mapToInt(Cooldown::getCount).sum();
	}

	static Object hint(Device d) {
		TutorialSprite t = find(d, TutorialSprite.class);
		return t == null ? null : field(t, "hintText");
	}

	static String text(DialogBox box) {
		StringBuilder s = new StringBuilder();
		MessageBox[] lines = (MessageBox[]) field(box, "lineSprites");
		for (int i = 0; i < (Integer) field(box, "lineCount"); i++)
			s.append(lines[i].text);
		return s.toString().trim();
	}

	static float rowColour(Device d, int entry) {
		for (ListNode node = d.world().getSpriteList().head; node != null; node = node.next)
			if (node.value instanceof GameModeButton && ((Actor) node.value).frameCount == entry)
				return ((float[]) field(field(node.value, "messageBox"), "color"))[0];
		return -1;
	}

	static SoundPool pool(GameWorld w) {
		return (SoundPool) field(w.getMusic(), "soundPool");
	}

	static byte[] saveFile(Device d) throws Exception {
		return Files.readAllBytes(new File(d.activity.getExternalFilesDir(null), "manifest.dat").toPath());
	}

	static int rec(byte[] save, int id) {
		for (int i = 4; i + 2 < save.length; i += 3)
			if (save[i] == id)
				return i;
		throw new AssertionError("no record " + id);
	}

	static Object field(Object o, String name) {
		try {
			return Device.field(o, name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
