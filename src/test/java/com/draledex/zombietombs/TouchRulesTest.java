/*
 * Feeds raw down and up MotionEvents through Device.touch straight to the game's view and reads
 * the static GameFlags after each one, with no frames drawn between gestures.
 */
package com.draledex.zombietombs;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.draledex.zombietombs.engine.GameFlags;

/**
 * GameSurfaceView turns a finger into GameFlags: 256 while down, 512 once up; a move under 32 px
 * released within 300 ms (wall clock) is a tap (64, at the release point); a move of 32 px or more
 * clears the flags and sets right 8, left 4, down 2, up 1 beyond 32 px.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchRulesTest {
	@Test
	public void tapSwipeHoldAndRelease() throws Exception {
		Device d = Device.start();
		// GameFlags is static state, so it is cleared before the first check.
		GameFlags.clear();
		d.touch(ACTION_DOWN, 100, 200);
		assertEquals("held", 256, GameFlags.get());
		assertEquals(100, GameFlags.pointerX);
		assertEquals(200, GameFlags.pointerY);
		d.touch(ACTION_UP, 131, 169);
		assertEquals("31 px at once: a tap", 64 | 512, GameFlags.get());
		assertEquals(131, GameFlags.tapX);
		assertEquals(169, GameFlags.tapY);

		// Each row holds dx, dy and the expected direction bits. 40,-40 passes 32 px on both axes,
		// giving right plus up. Exactly 32 px on one axis gives no direction, so the bound is
		// strictly greater.
		int[][] moves = { { 100, 0, 8 }, { -100, 0, 4 }, { 0, 100, 2 }, { 0, -100, 1 }, { 40, -40, 8 | 1 },
				{ 32, 0, 0 }, { 0, -32, 0 } };
		for (int[] m : moves) {
			d.touch(ACTION_DOWN, 150, 200);
			d.touch(ACTION_UP, 150 + m[0], 200 + m[1]);
			assertEquals("move " + m[0] + "," + m[1], m[2] | 512, GameFlags.get());
		}

		d.touch(ACTION_DOWN, 150, 200);
		// A real sleep, because the view times the press by the wall clock, which touch does not
		// move.
		Thread.sleep(300);
		d.touch(ACTION_UP, 160, 190);
		assertEquals("held 300 ms: released, no tap", 512, GameFlags.get());
		d.stop();
	}
}
