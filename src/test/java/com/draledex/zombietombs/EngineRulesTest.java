/*
 * Loads thesalus.dat straight into the world without drawing a frame, then checks its rules by
 * calling engine objects directly, with reflection for private fields and methods. The wave
 * section drives the spawner with its own clock in 8 s steps and kills zombies by hand, so frame
 * timing plays no part. doorRespawnTimeout checks a Cooldown on its own.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LoadResult;
import com.draledex.zombietombs.engine.PathState;
import com.draledex.zombietombs.engine.Pathfinder;
import com.draledex.zombietombs.engine.SpawnController;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.ActorState;
import com.draledex.zombietombs.entities.Cooldown;
import com.draledex.zombietombs.entities.Gate;
import com.draledex.zombietombs.entities.ZombieAi;

/**
 * Rules of a loaded dungeon (thesalus.dat, zombies): the collision order of the sprite list, the
 * waypoint routes, the spawn doors' waves and quotas, gates on routes past 32 waypoints, and a
 * door's 7 s respawn timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	@Test
	public void thesalusOrderRoutesAndWaves() throws Exception {
		Device d = Device.start();
		GameWorld w = d.world(); // no frame is drawn: its title load never starts
		assertEquals(LoadResult.LOAD_OK, w.loadWorld("thesalus.dat"));

		// Only nodes ahead of the first crate, gate, barricade or item start collision pairs.
		List<Integer> types = new ArrayList<>();
		for (ListNode n = w.getSpriteList().head; n != null; n = n.next)
			types.add(((Actor) n.value).typeCode);
		int anchor = 0;
		// The anchor is the first index that holds one of the listed static type codes.
		while (!List.of(6000, 50, 2000, 2001, 3000).contains(types.get(anchor)))
			anchor++;
		// For each listed code, being below 2000 and not 50 must match lying before the anchor, so
		// every such actor sits on the side its code decides.
		for (int i = 0; i < types.size(); i++)
			if (List.of(100, 1100, 6000, 50, 2000, 2001, 3000, 6005, 6004).contains(types.get(i)))
				assertEquals("moving actors before the anchor, static ones after: " + types, types.get(i) < 2000 && types.get(i) != 50, i < anchor);
		// The first 20 nodes must all share one type code.
		assertEquals("enemies at the head", List.of(1100), types.subList(0, 20).stream().distinct().toList());
		assertEquals(List.of(6006, 6001), types.subList(types.size() - 2, types.size()));

		// Waypoint routes: the player is south of the barricade (waypoint 1).
		ZombieAi z = (ZombieAi) w.getFirstSpriteNode().value;
		PathState route = new PathState(w.pathfinder);
		z.tile.x = 10;
		z.tile.y = 3; // north room
		Pathfinder.updateRoute(w, z, route);
		assertTrue("to the north waypoint", route.hasTarget && route.target == w.getWaypoint(0));
		z.tile.y = 6; // the gap's north tile
		Pathfinder.updateRoute(w, z, route);
		assertTrue("through the gap", route.hasTarget && route.target == w.getWaypoint(1));
		z.tile.y = 9; // the player's side
		Pathfinder.updateRoute(w, z, route);
		assertTrue("no route: chases the player", !route.hasTarget && route.blocked);

		// Waves (the world's spawner, stepped with a game time of its own; frames pass the wall clock): doors
		// time out after 7 s; each level spawns its quota, kills end it, the next starts 9 s later.
		Field f = GameWorld.class.getDeclaredField("spawner");
		f.setAccessible(true);
		SpawnController spawner = (SpawnController) f.get(w);
		long t = System.currentTimeMillis();
		int[] quota = { 2, 3, 4, 3, 7 }; // file: 2; +1 to level 3; level 4 special (3); then level 3's + 3
		for (int level = 1; level <= 5; level++) {
			assertEquals(level, w.getLevelNumber());
			assertEquals(level == 4, spawner.isSpecialLevel());
			// 150 steps of 8 s each make 1200 s of game time, far past any door's 7 s timeout, so
			// every door spawns all it may.
			for (int i = 0; i < 150; i++)
				spawner.update(w, t += 8000);
			List<ZombieAi> up = new ArrayList<>();
			for (ListNode n = w.getSpriteList().head; n != null; n = n.next)
				if (n.value instanceof ZombieAi && ((Actor) n.value).active)
					up.add((ZombieAi) n.value);
			assertEquals("level " + level, quota[level - 1], up.size());
			for (ZombieAi zombie : up) {
				int door = 0; // thesalus.dat gives door i exit i
				// A zombie is matched to the door whose tile, shifted into 16.16 fixed point,
				// equals its position, so it must not have moved since it spawned.
				while (w.getDoors()[door].tileX << 16 != zombie.position.x || w.getDoors()[door].tileY << 16 != zombie.position.y)
					door++;
				assertEquals("walks to its door's exit", door, zombie.offsetX);
				assertNotNull(w.getExit(zombie.offsetX));
				zombie.setState(ActorState.DEAD); // counted by its door
				zombie.update(w, t);
			}
			// One more 8 s step must not start the next level; the 9 s step after it does, which
			// the level check at the top of the loop verifies.
			spawner.update(w, t += 8000);
			assertEquals(level, w.getLevelNumber());
			spawner.update(w, t += 9000);
		}

		// 40 waypoints: a gate on waypoint 33 blocks route 32 -> 35, one on waypoint 1 does not.
		SpriteList gates = new SpriteList();
		Gate far = new Gate(0), near = new Gate(0);
		far.waypoint = 33;
		near.waypoint = 1;
		near.itemId = 1;
		gates.addLast(far);
		gates.addLast(near);
		// The world's gate list and waypoint count are replaced by reflection, then the masks are
		// rebuilt so the new gates count.
		Device.declared(w, "gateList").set(w, gates);
		Device.declared(w, "waypointCount").set(w, 40);
		w.pathfinder.buildMasks(w);
		Method blocked = Pathfinder.class.getDeclaredMethod("isPathBlocked", GameWorld.class, int.class, int.class, boolean.class);
		blocked.setAccessible(true);
		// Route 32 to 35 is blocked by the far gate; once that gate is OPENING it no longer
		// blocks.
		assertEquals(true, blocked.invoke(w.pathfinder, w, 32, 35, true));
		far.setState(ActorState.OPENING);
		assertEquals(false, blocked.invoke(w.pathfinder, w, 32, 35, true));
		d.stop();
	}

	@Test
	public void doorRespawnTimeout() {
		long before = System.currentTimeMillis();
		Cooldown door = new Cooldown(0, true);
		long after = System.currentTimeMillis();
		assertTrue("the first call after start", door.isExpired(before));
		// The door is built between before and after, so its 7 s timeout ends somewhere between
		// before + 7000 and after + 7001.
		assertFalse(door.isExpired(before + 7000));
		assertTrue(door.isExpired(after + 7001));
		door.reset();
		assertTrue(door.isExpired(0));
		assertFalse(door.isExpired(before));
	}
}
