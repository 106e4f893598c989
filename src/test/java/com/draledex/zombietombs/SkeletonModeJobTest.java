/*
 * Follows the Skeletons mode from the title to game over, observing the world through reflection
 * and Robolectric shadows. A create listener collects every MediaPlayer's shadow, so the newest
 * one shows the dungeon's music. The enemies are the first 16 sprite nodes, and striking scans
 * them each frame to record whether a warrior attacked from close by. The player's health is
 * raised while the mage is fought, then set back so the warriors can kill him, and the save file
 * is read directly for the best wave.
 */
package com.draledex.zombietombs;

import static com.draledex.zombietombs.ZombieDungeonJobTest.field;
import static com.draledex.zombietombs.ZombieDungeonJobTest.health;
import static com.draledex.zombietombs.ZombieDungeonJobTest.tapAndLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import android.media.SoundPool;

import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.ActorState;
import com.draledex.zombietombs.entities.MageEnemy;
import com.draledex.zombietombs.entities.Necromancer;
import com.draledex.zombietombs.entities.SwingingBlade;
import com.draledex.zombietombs.entities.WarriorActor;

/**
 * Issue 10: hub row 1 and "Skeletons" load the dungeon as profile 3 (its music, the skeleton
 * sounds) with 16 warriors, every third a mage with its bolt. A mage's bolt flies, hurts the
 * player and is reset; thrown weapons kill the mage for gold and a kill; a warrior comes to the
 * player and strikes him to death; the best wave is saved for the Skeletons mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SkeletonModeJobTest {
	@Test
	public void skeletonModeFromHubToGameOver() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is set before Device.start, so players made during startup are captured
		// too.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		Device d = Device.start();
		assertTrue(d.framesUntil(600, () -> d.world() != null && d.world().state == GameState.RUNNING));
		tapAndLoad(d, 160, 428); // title: hub
		tapAndLoad(d, 160, 126); // hub row 1: Thesalus
		tapAndLoad(d, 160, 357); // Skeletons
		GameWorld w = d.world();
		Necromancer p = (Necromancer) w.playerSprite;
		assertEquals(3, w.getProfileId());
		assertEquals(4, w.getGameMode());
		// The most recently created player is the one the dungeon started.
		assertEquals("skeleton music", R.raw.wind_machine_2, players.get(players.size() - 1).getSourceResId());
		List<WarriorActor> enemies = new ArrayList<>();
		// The first 16 nodes from getFirstSpriteNode are taken as the warriors; a node of another
		// type there fails the cast.
		for (ListNode n = w.getFirstSpriteNode(); enemies.size() < 16; n = n.next)
			enemies.add((WarriorActor) n.value);
		// Every third warrior is a mage, so 16 give 5: positions 3, 6, 9, 12 and 15.
		assertEquals("5 mages", 5, enemies.stream().filter(e -> e instanceof MageEnemy).count());
		List<Actor> bolts = new ArrayList<>();
		for (ListNode n = w.getSpriteList().head; n != null; n = n.next)
			if (n.value instanceof SwingingBlade)
				bolts.add((Actor) n.value);
		assertEquals("a bolt per mage", 5, bolts.size());

		// Out of the doors: a mage fires its bolt, which hits the player and is reset. Till the mage
		// dies the player outlasts the strikes (a warrior may come first).
		health(p, 100000);
		// flew remembers whether any bolt was ever active; the wait ends once none is active after
		// one was and the player has lost health.
		boolean[] flew = { false };
		assertTrue("bolt flies, hits and is reset", d.framesUntil(3000, () -> {
			boolean flying = bolts.stream().anyMatch(b -> b.active);
			flew[0] |= flying;
			return flew[0] && !flying && (int) field(p, "hitPoints") < 100000;
		}));
		// Throws at the mage kill it: gold and a kill. Meanwhile a warrior comes and strikes.
		boolean[] struck = { false };
		// The fight lasts until deathVariant, checked below as the kill count, leaves 0, or 3000
		// frames pass.
		for (int start = d.frames; d.frames - start < 3000 && (int) field(p, "deathVariant") == 0;) {
			// Only mages that are attacking are thrown at, once per 12-frame slice.
			for (WarriorActor e : enemies)
				if (e instanceof MageEnemy && e.active && field(e, "state") == ActorState.ATTACKING)
					ProgressJobTest.throwAt(d, e);
			// struck is ORed on every frame, so one strike anywhere in the slice is remembered.
			d.framesUntil(12, () -> struck[0] |= striking(enemies, p));
		}
		assertEquals("one kill", 1, field(p, "deathVariant"));
		assertTrue("kill pays 100 gold", p.getGold() >= 300);
		health(p, 40); // his own again
		ShadowSoundPool sounds = shadowOf((SoundPool) field(w.getMusic(), "soundPool"));
		assertTrue("skeleton sounds", sounds.wasResourcePlayed(R.raw.skel_fireball) && sounds.wasResourcePlayed(R.raw.skel_death));

		// The warrior strikes the player to death: game over, best wave saved for Skeletons.
		assertTrue("player dies", d.framesUntil(3000, () -> (struck[0] |= striking(enemies, p)) && (boolean) field(w.getHud(), "gameOver")));
		assertTrue("best-wave dialog", d.framesUntil(200, () -> w.getDialogBox().active));
		byte[] save = Files.readAllBytes(new File(d.activity.getExternalFilesDir(null), "manifest.dat").toPath());
		// Records start at offset 4 and take 3 bytes; the loop seeks id 4, and a save without that
		// record runs past the array and throws ArrayIndexOutOfBoundsException.
		int rec = 4;
		while (save[rec] != 4)
			rec += 3;
		// Byte 2 of the record is the best wave.
		assertEquals("best wave of the Skeletons mode saved", 1, save[rec + 2]);
		d.stop();
	}

	/** A warrior (not a mage) attacking within two tiles of the player. */
	static boolean striking(List<WarriorActor> enemies, Necromancer p) {
		// Distance counts tiles on both axes together: one across and one down makes 2, still
		// close enough.
		for (WarriorActor e : enemies)
			if (!(e instanceof MageEnemy) && e.active && field(e, "state") == ActorState.ATTACKING
					&& Math.abs(e.tile.x - p.tile.x) + Math.abs(e.tile.y - p.tile.y) <= 2)
				return true;
		return false;
	}
}
