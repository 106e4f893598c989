/*
 * Boots the game through Device and passes only if the world reaches RUNNING within 600 frames,
 * the title level's load messages were logged, and further frames still issue GL calls.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.draledex.zombietombs.engine.GameState;

/** The game starts on the device stand-in: title.dat loads, the world runs and frames are drawn. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void titleLoadsAndFramesAreDrawn() {
		Device d = Device.start();
		assertTrue("world reaches RUNNING",
				d.framesUntil(600, () -> d.world() != null && d.world().state == GameState.RUNNING));
		assertTrue(logged("Load World: title.dat") && logged("End Load"));
		// The GL call count is read before waiting, so the 10 frames that follow must raise it.
		int calls = d.device.calls.get();
		d.play("wait 10");
		assertTrue("frames draw", d.device.calls.get() > calls && d.world().state == GameState.RUNNING);
		d.stop();
	}

	static boolean logged(String msg) {
		// Matches a whole log message exactly, not a substring, over every tag and level ShadowLog
		// captured.
		return ShadowLog.getLogs().stream().anyMatch(l -> msg.equals(l.msg));
	}
}
