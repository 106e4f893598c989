/*
 * Writes hand-built level files into a temporary zip laid out like an APK, adds it to the game's
 * assets and checks loadWorld's result for each fault. It then watches the running world fall into
 * the error screen and leave it on a good load. level builds the little-endian byte layout the
 * loader reads, with one field changed per file, and add stores each file under assets/ so the
 * AssetManager can open it by its bare name.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.LoadResult;

/**
 * GameWorld.loadWorld refuses a bad level file with its LoadResult, and a failed load shows the
 * error screen ("Load Error: " + the result's ordinal) until a later load succeeds. The bad files
 * are written at test time into an asset package added to the game's AssetManager; its title.dat
 * replaces the game's own.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadRulesTest {
	@Test
	public void badFilesGiveTheirResultAndTheErrorScreen() throws Exception {
		Device d = Device.start();
		// deleteOnExit removes the package when the JVM exits.
		File apk = File.createTempFile("levels", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// Each file departs from a loadable level in one field only: minor version, profile,
			// map size or waypoint id.
			add(zip, "version.dat", level(5, 2, 3, 0)); // version 1.5
			add(zip, "profile.dat", level(6, 4, 3, 0));
			add(zip, "size.dat", level(6, 2, 0, 0));
			add(zip, "title.dat", level(6, 2, 3, 1)); // waypoint id 1 of 1
		}
		// The package is added before any frame runs, so the world's first title load reads this
		// bad title.dat and not the game's own.
		Game.context.getAssets().addAssetPath(apk.getPath());
		GameWorld w = d.world(); // its title load starts on the first frame
		assertEquals(LoadResult.WRONG_VERSION, w.loadWorld("version.dat"));
		assertEquals(LoadResult.BAD_PROFILE, w.loadWorld("profile.dat"));
		assertEquals(LoadResult.INVALID_WORLD_SIZE, w.loadWorld("size.dat"));
		assertEquals(LoadResult.BAD_WP_ID, w.loadWorld("title.dat"));
		// A name found in no asset package yields FILE_OPEN_FAILED.
		assertEquals(LoadResult.FILE_OPEN_FAILED, w.loadWorld("missing.dat"));

		assertTrue("the start's load fails", d.framesUntil(600, () -> w.state == GameState.ERRORCODE));
		d.frames(1);
		String shown = "Load Error: " + LoadResult.BAD_WP_ID.ordinal();
		// Each character is drawn as one quad of 6 indices; with a one-digit ordinal the text has
		// 13 characters, so 78 indices are expected.
		assertEquals("one glyph quad per character of " + shown, 6 * shown.length(), d.device.drawnIndices);

		w.startLoading("hub.dat", 0, false);
		assertTrue(d.framesUntil(600, () -> w.state == GameState.RUNNING));
		// Pausing and resuming must not bring the earlier failure back.
		d.controller.pause().resume();
		assertEquals("a later good load forgets the failure", GameState.RUNNING, w.state);
		d.stop();
	}

	/** A level in /work/shared/tools/level_format.py's layout: empty size x size map, one waypoint. */
	static byte[] level(int minor, int profile, int size, int waypointId) {
		// The fixed fields take far less than 128 bytes, and each map cell is a 4-byte int, so
		// size 3 adds 36 bytes; the bytes after the last field stay zero.
		ByteBuffer b = ByteBuffer.allocate(128 + 4 * size * size).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(minor).putInt(profile).putInt(0).putInt(0); // version, tag, theme, lights
		b.putInt(size).putInt(size).putInt(0).putInt(0);
		for (int i = 0; i < size * size; i++)
			b.putInt(0);
		b.putInt(0).putInt(0).putInt(0); // doors, actors, items
		// The waypoint count, a one-byte id, then three ints.
		b.putInt(1).put((byte) waypointId).putInt(-1).putInt(16).putInt(16);
		b.putInt(0); // exits
		return b.array();
	}

	static void add(ZipOutputStream zip, String name, byte[] data) throws Exception {
		// Entries go under assets/, the directory inside an added package that the AssetManager
		// opens names from.
		zip.putNextEntry(new ZipEntry("assets/" + name));
		zip.write(data);
		zip.closeEntry();
	}
}
