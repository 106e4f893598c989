/*
 * Exercises SaveFile and AssetManifest outside a running game. setUp marks external storage
 * mounted, creates a Game with the application and loads the shipped level manifest. The first
 * test builds the expected fresh save byte by byte from the manifest's lockable entries, then sets
 * flags and best waves, reloads, and finally changes the version byte to see the save replaced.
 * The second reads entries by position and id, then feeds its own XML through useManifest, which
 * swaps Game.context for a wrapper whose Resources hand out a proxy parser.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Xml;

import com.draledex.zombietombs.engine.AssetManifest;
import com.draledex.zombietombs.engine.LevelEntry;
import com.draledex.zombietombs.engine.SaveFile;

/**
 * manifest.dat (SaveFile) and the level manifest res/xml/ui_assets.xml (AssetManifest): a new save
 * holds one locked record per lockable entry; lock bit 0 only clears, other flags OR in; header
 * flags and each dungeon's best wave read back; another version is discarded. The manifest keeps
 * its entries in order and by id, stops at an asset beyond its count, and finds no entry in slots
 * it did not fill.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRulesTest {
	Application app = RuntimeEnvironment.getApplication();
	File file;
	AssetManifest manifest = new AssetManifest();

	@Before
	public void setUp() {
		// Storage is marked mounted before anything reads or writes manifest.dat.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Game(app);
		manifest.loadAssets();
		// The path the save is written to, read back directly by the test.
		file = new File(app.getExternalFilesDir(null), "manifest.dat");
	}

	@Test
	public void saveWritesBitsAndBestWavesAndReadsThemBack() throws Exception {
		SaveFile save = new SaveFile();
		assertTrue(save.load(manifest, app));
		ByteArrayOutputStream fresh = new ByteArrayOutputStream();
		// The expected body: for each entry whose unlocked is true, a 3-byte record of id, flags 1
		// (locked) and best wave 0.
		for (LevelEntry e : manifest.getAssets())
			if (e.unlocked) // lockable
				fresh.write(new byte[] { (byte) e.levelId, 1, 0 });
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Byte 2 is the record count and byte 3 the header flags; with 4 lockable entries the
		// string is "4,0".
		assertEquals("count, flags", fresh.size() / 3 + ",0", bytes[2] + "," + bytes[3]);
		assertArrayEquals(fresh.toByteArray(), java.util.Arrays.copyOfRange(bytes, 4, bytes.length));

		assertTrue(save.setLevelFlag(2, (byte) 1, app)); // opens Ice Tomb
		save.setLevelFlag(2, (byte) 1, app); // bit 0 only clears
		assertTrue(save.setLevelFlag(4, (byte) 2, app));
		// An id with no record in the save reports false.
		assertFalse(save.setLevelFlag(99, (byte) 2, app));
		save.addFlags((byte) 1, app);
		// setLevelState takes no context; the explicit save below writes these values and the
		// flags to the file.
		save.setLevelState(1, (byte) 5);
		save.setLevelState(2, (byte) 3);
		save.save(app);

		SaveFile back = new SaveFile();
		assertTrue(back.load(manifest, app));
		assertEquals(1, back.getFlags());
		assertTrue("Thesalus still locked", back.hasLevelFlag(1, (byte) 1));
		assertFalse("Ice Tomb open", back.hasLevelFlag(2, (byte) 1));
		assertFalse("flag 2 set", back.hasLevelFlag(4, (byte) 2));
		assertTrue("flag 2 not set", back.hasLevelFlag(3, (byte) 2));
		assertTrue("a level not in the save has every flag", back.hasLevelFlag(99, (byte) 1));
		// Level 3 has a record but no best wave yet and 99 has none, so both read 0.
		assertEquals("best waves per dungeon", "5,3,0,0", back.getLevelState(1) + "," + back.getLevelState(2) + ","
				+ back.getLevelState(3) + "," + back.getLevelState(99));

		bytes[0] = 9; // another version: the save is replaced by a fresh one
		Files.write(file.toPath(), bytes);
		SaveFile other = new SaveFile();
		assertTrue(other.load(manifest, app));
		assertTrue(other.hasLevelFlag(2, (byte) 1) && other.getLevelState(1) == 0 && other.getFlags() == 0);
		// The replacement is again a 4-byte header plus one 3-byte record per lockable entry.
		assertEquals(4 + fresh.size(), file.length());
	}

	@Test
	public void manifestEntriesByPositionAndIdAndCountMismatch() throws Exception {
		LevelEntry[] all = manifest.getAssets();
		// Position 1 holds id 2, so lookup by id returns the same object as the array.
		assertSame(all[1], manifest.getEntry(2));
		assertEquals("Ice Tomb ice_tomb.dat JUSTIFY_CENTRE true",
				all[1].title + " " + all[1].subtitle + " " + all[1].alignment + " " + all[1].unlocked);
		// Id 8 is present but not lockable; id 77 is absent and gives null.
		assertFalse(manifest.getEntry(8).unlocked);
		assertNull(manifest.getEntry(77));

		// count is 2 with three assets listed: parsing must stop after the second.
		useManifest("<manifest><assets count=\"2\">"
				+ "<asset id=\"5\" title=\"A\" subtitle=\"a.dat\" align=\"right\" lockable=\"true\"/>"
				+ "<asset id=\"6\" title=\"B\" subtitle=\"b.dat\" align=\"left\"/>"
				+ "<asset id=\"7\" title=\"C\" subtitle=\"c.dat\" align=\"centre\"/></assets></manifest>");
		AssetManifest short2 = new AssetManifest();
		short2.loadAssets();
		assertEquals("parsing stops at the third asset", 2, short2.getAssets().length);
		LevelEntry a = short2.getEntry(5), b = short2.getEntry(6);
		assertEquals("A a.dat JUSTIFY_RIGHT true B b.dat JUSTIFY_LEFT false", a.title + " " + a.subtitle + " "
				+ a.alignment + " " + a.unlocked + " " + b.title + " " + b.subtitle + " " + b.alignment + " " + b.unlocked);
		assertNull(short2.getEntry(7));

		// count is 3 with one asset: the other slots stay empty, and a manifest that never loaded
		// finds nothing.
		useManifest("<manifest><assets count=\"3\"><asset id=\"5\" title=\"A\" subtitle=\"a.dat\" align=\"right\"/></assets></manifest>");
		AssetManifest fewer = new AssetManifest();
		fewer.loadAssets();
		assertTrue("fewer assets than the count, or none loaded: no entry",
				fewer.getEntry(5) != null && fewer.getEntry(6) == null && new AssetManifest().getEntry(5) == null);
	}

	/** Makes Game.context's resources hand out this text as R.xml.ui_assets. */
	void useManifest(String xml) throws Exception {
		// A real pull parser reads the text; the proxy forwards every call to it except close,
		// which is ignored, and the three-argument getAttributeIntValue and
		// getAttributeBooleanValue, which are answered from the named attribute or the given
		// default when it is absent.
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { XmlResourceParser.class }, (o, m, a) -> {
					if (m.getName().equals("close"))
						return null;
					if (m.getName().matches("getAttribute(Int|Boolean)Value") && a.length == 3) {
						String v = p.getAttributeValue(null, (String) a[1]);
						return v == null ? a[2] : m.getReturnType() == int.class ? (Object) Integer.valueOf(v) : Boolean.valueOf(v);
					}
					return m.invoke(p, a);
				});
		Resources res = app.getResources();
		// Resources built on the application's assets and configuration, with getXml returning the
		// proxy for any id.
		Resources fake = new Resources(app.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				return parser;
			}
		};
		// Only Game.context is replaced, so code reading resources through it gets the fake while
		// the test's application keeps its own.
		Game.context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return fake;
			}
		};
	}
}
