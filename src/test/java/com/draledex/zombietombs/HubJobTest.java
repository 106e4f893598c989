/*
 * Starts the game under Robolectric and checks the hub's lock display, the save file behind it and
 * the path from the hub into a level, polling frames until the world reports it is running. toHub
 * is the shared entry, also used by other tests. It waits for the title, taps its start point and
 * waits until the player sprite is the hub's HudLayer.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.entities.FloatingText;
import com.draledex.zombietombs.entities.HudLayer;
import com.draledex.zombietombs.entities.Necromancer;
import com.draledex.zombietombs.entities.TextObject;
import com.draledex.zombietombs.entities.TweenSprite;

/**
 * Title -> hub (a new save: Thesalus open, Ice Tomb grey with a lock and a tap on it loads nothing;
 * the arrows scroll) -> game-mode menu -> the level in zombie or skeleton mode. manifest.dat keeps
 * the locks: once a trap door has unlocked Ice Tomb, the next start opens its row.
 */
@RunWith(RobolectricTestRunner.class)
public class HubJobTest {
	@Test
	public void newSaveHubMenuZombies() throws Exception {
		Device d = toHub();
		// Two TweenSprite objects sit on the hub besides the lock overlays, so the count minus 2
		// is the number of locks.
		assertEquals("one lock overlay (Ice Tomb)", 1, count(d, TweenSprite.class) - 2);
		File save = new File(d.activity.getExternalFilesDir(null), "manifest.dat");
		byte[] bytes = Files.readAllBytes(save.toPath()); // header, then per entry: id, lock bits, best wave
		assertTrue("Thesalus opened by its row, Ice Tomb locked", lockBits(bytes, 1) == 0 && lockBits(bytes, 2) == 1);
		SpriteList hub = d.world().getSpriteList();
		d.play("tap 160 294", "wait 10"); // Ice Tomb: locked
		// The sprite list being the same object shows that no new world was loaded.
		assertTrue("nothing loads", running(d) && d.world().getSpriteList() == hub && d.world().getGameMode() == 0);
		d.play("hold 289 439", "wait 30", "release"); // down arrow
		int scrolled = d.game.offsetY;
		d.play("hold 289 31", "wait 40", "release"); // up arrow
		// The down arrow must scroll at least 100 pixels, and the up arrow, held longer, must
		// bring offsetY back to 0.
		assertTrue("arrows scroll the hub: " + scrolled, scrolled >= 100 && d.game.offsetY == 0);
		new TextObject(d.world(), 1, 0, 0, -1, 3).draw(Game.getSpriteBatch()); // a row with no icon draws its text
		d.play("tap 160 126"); // Thesalus
		assertTrue(d.framesUntil(600, () -> running(d) && count(d, FloatingText.class) == 2 && d.world().getGameMode() == 1));
		d.play("tap 160 147"); // Zombies
		assertTrue(d.framesUntil(600, () -> running(d) && d.world().getProfileId() == 1 && d.world().getGameMode() == 3 && d.world().playerSprite instanceof Necromancer));
		d.stop();
	}

	@Test
	public void unlockedRowAfterRestartSkeletons() {
		Device d = Device.start(); // a start; the save is written, then a trap door to Ice Tomb unlocks it
		d.world().getSaveFile().setLevelFlag(2, (byte) 1, Game.context);
		d.stop();
		Device n = toHub(); // the next start reads the save back
		assertEquals("no lock", 0, count(n, TweenSprite.class) - 2);
		n.play("tap 160 294"); // Ice Tomb
		assertTrue(n.framesUntil(600, () -> running(n) && count(n, FloatingText.class) == 2 && n.world().getGameMode() == 2));
		n.play("tap 160 357"); // Skeletons
		assertTrue(n.framesUntil(600, () -> running(n) && n.world().getProfileId() == 3 && n.world().getGameMode() == 4 && n.world().playerSprite instanceof Necromancer));
		n.stop();
	}

	static Device toHub() {
		Device d = Device.start();
		assertTrue(d.framesUntil(600, () -> running(d)));
		d.play("wait 5", "tap 160 428");
		assertTrue(d.framesUntil(600, () -> running(d) && d.world().playerSprite instanceof HudLayer));
		d.play("wait 5");
		return d;
	}

	static boolean running(Device d) {
		// A null world counts as not running.
		return d.world() != null && d.world().state == GameState.RUNNING;
	}

	static int lockBits(byte[] save, int id) {
		// Entries are 3 bytes long after a 4-byte header, and the loop stops once fewer than 3
		// bytes remain; bytes 4, 5 and 6 are the first entry's id, lock bits and best wave.
		for (int i = 4; i + 2 < save.length; i += 3)
			if (save[i] == id)
				return save[i + 1];
		// -1 means no entry has that id.
		return -1;
	}

	static int count(Device d, Class<?> type) {
		int n = 0;
		for (ListNode node = d.world().getSpriteList().head; node != null; node = node.next)
			n += type.isInstance(node.value) ? 1 : 0;
		return n;
	}
}
