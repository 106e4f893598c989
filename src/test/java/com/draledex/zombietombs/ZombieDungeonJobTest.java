/*
 * Plays a full run through Device: three taps walk from the title to the hub to the Zombies
 * dungeon. Weapons are then thrown, and the player's health is forced by reflection so that
 * exactly one zombie dies before the player does. The HUD, dialog, sound shadow and saved
 * manifest.dat bytes confirm the result, and the test then waits for the title to return. The tap
 * coordinates assume the display size Device.start reports.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.media.SoundPool;

import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.MusicTrack;
import com.draledex.zombietombs.entities.Necromancer;
import com.draledex.zombietombs.entities.TitleScreen;
import com.draledex.zombietombs.entities.ZombieAi;

/**
 * Issue 9: from the hub's first row and "Zombies" the dungeon loads with music and HUD; a throw
 * at a zombie breaking in at the barricade kills it for gold; the player is bitten to death, the
 * best wave goes to the save file with the horn and a dialog, and the title comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ZombieDungeonJobTest {
	@Test
	public void zombieDungeonFromHubToGameOver() throws Exception {
		Device d = Device.start();
		assertTrue(d.framesUntil(600, () -> d.world() != null && d.world().state == GameState.RUNNING));
		tapAndLoad(d, 160, 428); // title: hub
		tapAndLoad(d, 160, 126); // hub row 1: Thesalus
		tapAndLoad(d, 160, 147); // Zombies
		GameWorld w = d.world();
		Necromancer p = (Necromancer) w.playerSprite;
		Object hud = w.getHud();
		assertEquals(3, w.getGameMode());
		assertEquals(MusicTrack.WIND_MACHINE, w.getMusic().getTrack());
		d.play("wait 2");
		assertEquals("Zombies", field(field(hud, "messageText"), "text").toString());
		assertEquals("000200", field(field(hud, "goldLabel"), "text"));
		assertEquals("1", field(field(hud, "levelLabel"), "text"));
		// framesUntil is used with a supplier that always returns false, so it runs all 40 frames
		// and ORs each minion's active flag into thrown every frame.
		boolean[] thrown = new boolean[p.minions.length]; // each weapon seen in flight over 40 frames
		d.play(throwUp(d, p));
		d.framesUntil(40, () -> {
			for (int i = 0; i < thrown.length; i++)
				thrown[i] |= p.minions[i].active;
			return false;
		});
		assertEquals("one tap throws one weapon", "[true, false, false]", Arrays.toString(thrown));

		// A zombie from the north door comes down to the barricade above the player: throw at it. Till
		// it dies the player outlasts the bites (the other door's zombie may come first).
		health(p, 100000);
		// Up to 1800 frames, about 29 s of game time at 16 ms per frame.
		assertTrue("a zombie breaks in from the north", d.framesUntil(1800, () -> zombieAbove(w, p) != null));
		// The loop ends after 3000 frames or once deathVariant turns nonzero. Each pass throws at
		// a zombie above if there is one, then waits 12 frames.
		for (int start = d.frames; d.frames - start < 3000 && (int) field(p, "deathVariant") == 0; d.play("wait 12")) {
			ZombieAi above = zombieAbove(w, p);
			if (above != null)
				ProgressJobTest.throwAt(d, above);
		}
		assertEquals("one kill", 1, field(p, "deathVariant"));
		// Gold started at 200, as the HUD showed, so at least 300 means the 100 reward arrived;
		// more is allowed.
		assertTrue("kill pays 100 gold", p.getGold() >= 300);
		health(p, 40); // his own again
		d.play("wait 2");
		// The label pads gold to six digits, for example 300 as 000300.
		assertEquals(String.format("%06d", p.getGold()), field(field(hud, "goldLabel"), "text"));

		// The other door's zombie bites the player to death: game over, best wave saved.
		assertTrue("player dies", d.framesUntil(3000, () -> (boolean) field(hud, "gameOver")));
		d.play("wait 2");
		assertEquals("kills shown", "1", field(field(hud, "roundsBar"), "text"));
		assertEquals("wave shown", "1", field(field(hud, "killsBar"), "text"));
		MessageBox title = (MessageBox) field(hud, "gameOverText"), kills = (MessageBox) field(hud, "killsText"), rounds = (MessageBox) field(hud, "roundsText");
		// A larger baseY lies lower on screen, so the rows must descend as title, kills, rounds,
		// and the last must end within the display height.
		assertTrue("rows below the title", title.baseY < kills.baseY && kills.baseY < rounds.baseY && rounds.baseY + rounds.lineHeight <= d.height);
		assertTrue("best-wave dialog", d.framesUntil(200, () -> w.getDialogBox().active));
		assertEquals("Level 1 is your best for this dungeon!", field(w.getDialogBox(), "text"));
		assertTrue("horn", shadowOf((SoundPool) field(w.getMusic(), "soundPool")).wasResourcePlayed(R.raw.horn_blast));
		// The file is readable here because Device.start marked external storage as mounted.
		byte[] save = Files.readAllBytes(new File(d.activity.getExternalFilesDir(null), "manifest.dat").toPath());
		// The scan skips 4 bytes, then steps through 3-byte records until one starts with 3, the
		// game mode getGameMode returned; that record's third byte is the best wave. If no record
		// matches, the index runs off the array and the test throws.
		int rec = 4;
		while (save[rec] != 3)
			rec += 3;
		assertEquals("best wave of the Zombies mode saved", 1, save[rec + 2]);

		assertTrue("title screen back", d.framesUntil(2400,
				() -> w.state == GameState.RUNNING && w.playerSprite instanceof TitleScreen));
		d.stop();
	}

	static void tapAndLoad(Device d, int x, int y) {
		// Loading must start and then finish within 600 frames each, so a tap that misses its
		// button fails at the first assertion.
		d.play("wait 30", "tap " + x + " " + y);
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.LOADING));
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.RUNNING));
	}

	/** A tap 150 px above the player. */
	static String throwUp(Device d, Necromancer p) {
		// Shifting right by 16 drops the fraction of the fixed-point position, giving whole
		// pixels; for example, 0x00A00000 becomes 160. The camera offset then turns world pixels
		// into screen pixels, and 150 is taken off y to aim above.
		return "tap " + ((p.position.x >> 16) - d.game.offsetX) + " " + ((p.position.y >> 16) - d.game.offsetY - 150);
	}

	/** An active zombie in the player's column above the barricade row's bottom, or null. */
	static ZombieAi zombieAbove(GameWorld w, Necromancer p) {
		for (ListNode n = w.getFirstSpriteNode(); n != null; n = n.next)
			if (n.value instanceof ZombieAi) {
				ZombieAi z = (ZombieAi) n.value;
				// The zombie must be active and in the player's tile column, so one from the other
				// door is ignored until it lines up.
				if (z.active && z.tile.x == p.tile.x && z.tile.y <= 7)
					return z;
			}
		return null;
	}

	/** Sets the player's health (the Necromancer keeps it in hitPoints; 40 is full). */
	static void health(Necromancer p, int hp) {
		BuyingJobTest.set(p, "hitPoints", hp);
	}

	static Object field(Object o, String name) {
		try {
			return Device.field(o, name);
		} catch (ReflectiveOperationException e) {
			// The checked reflection exception is wrapped so this helper can run inside the
			// BooleanSupplier lambdas given to framesUntil, which cannot throw it.
			throw new IllegalStateException(e);
		}
	}
}
