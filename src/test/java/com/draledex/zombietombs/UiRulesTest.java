/*
 * Unit-level checks on text, quads, tweens, sprites and the store adapter, built without starting
 * the activity; only font() constructs a Game first. Font expectations are recomputed from the XML
 * itself by regex, so a changed font file needs no test edit. A DeviceGl records the GL calls and
 * drawn index counts that the batch tests read.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.widget.FrameLayout;

import com.draledex.zombietombs.engine.Tween;
import com.draledex.zombietombs.entities.EmitterConfig;
import com.draledex.zombietombs.entities.Gate;
import com.draledex.zombietombs.store.ProductAdapter;
import com.draledex.zombietombs.store.StoreProduct;

/**
 * Text and quads: BitmapFont scales res/xml/font_metrics.xml to the font size; MessageBox lays a
 * line out (width, alignment, padding) and writes one glyph quad per character until the batch is
 * full, and cuts a line at its width; a full Renderer batch refuses quads and draws what it holds.
 * Fades stop at their target; a sprite set again keeps its angle. The store list disables owned
 * managed products.
 */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a fresh instance for each test method, so this counter and drawnIndices reflect
	 * only the running test.
	 */
	DeviceGl device = new DeviceGl();

	@Test
	public void fontMetricsScaleToTheFontSize() throws Exception {
		BitmapFont font = font(100);
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/font_metrics.xml")));
		// Glyph sizes are scaled from the font's own size to the 42 passed in font(). Texture
		// coordinates are instead divided by the atlas size and are not scaled.
		float scale = 42f / attr(xml, "<info", "size");
		assertEquals(Math.round(attr(xml, "<common", "lineHeight") * scale), font.lineHeight);
		float w = attr(xml, "<common", "scaleW"), h = attr(xml, "<common", "scaleH");
		Matcher m = Pattern.compile("<char [^>]*>").matcher(xml);
		int n = 0;
		for (; m.find(); n++) {
			String c = m.group();
			// Glyphs are indexed from the space character, so id 65 ('A') lands at slot 33.
			Glyph g = font.glyphs[attr(c, "", "id") - ' '];
			float[] want = { attr(c, "", "xadvance") * scale, attr(c, "", "width") * scale, attr(c, "", "height") * scale,
					attr(c, "", "yoffset") * scale, attr(c, "", "x") / w, attr(c, "", "y") / h, attr(c, "", "width") / w,
					attr(c, "", "height") / h };
			float[] got = { g.advance, g.width, g.height, g.offsetY, g.u, g.v, g.uSize, g.vSize };
			// Arrays.equals compares floats exactly, so the font must reach each value with the
			// same single float multiply or divide as here.
			assertTrue(c, Arrays.equals(want, got));
		}
		assertEquals("every code from ' ' to '~'", 95, n);
	}

	@Test
	public void messageBoxLayoutAlignmentAndFullBatch() {
		// A batch of 4 quads is small enough that the five-letter text drawn later overflows it.
		BitmapFont font = font(4);
		Glyph a = font.glyphs['A' - ' '], b = font.glyphs['B' - ' '];
		MessageBox box = new MessageBox(font);
		box.setText("AB", 10, TextAlign.JUSTIFY_CENTRE, 200);
		int width = (int) Math.ceil(a.advance + b.advance);
		assertEquals(width, box.getTextWidth());
		assertEquals(width, box.measure("AB"));
		// Integer division: a width of 21 gives (200 - 21) / 2 = 89.
		assertEquals("centred", (200 - width) / 2, box.alignOffset);
		box.setPosition(-5, 50);
		// The assertions after setPosition tie the offset to the position, not the alignment. x -5
		// gives 0, and after x 80 both left and right justification give 50.
		assertEquals(0, box.alignOffset);
		box.setPosition(80, 50);
		box.setText("AB", 10, TextAlign.JUSTIFY_LEFT, 200);
		box.setText("AB", 10, TextAlign.JUSTIFY_RIGHT, 200);
		assertEquals("left and right keep the offset", 50, box.alignOffset);
		box.setX(3);
		box.setY(4);
		box.draw();
		float[] v = font.getBatch().getVertices();
		assertEquals(2, font.getBatch().quadCount);
		// The test expects x to be 3 from setX plus the offset 50. It expects y to be 4 from setY
		// plus the 10 passed to setText, plus the glyph's offsetY. The vertices are x,y pairs, so
		// these six floats are three corners.
		assertTrue(Arrays.equals(new float[] { 53, 14 + a.offsetY, 53 + a.width, 14 + a.offsetY, 53, 14 + a.offsetY + a.height },
				Arrays.copyOf(v, 6)));
		// v[8] is B's first x, so each quad takes 8 floats (four x,y corners).
		assertEquals("B follows A's advance", 53 + a.advance, v[8], 0f);
		// Drawing empties the batch, so the Hello quads start counting from zero.
		font.getBatch().draw(device.gl);
		box.setText("Hello", 0, TextAlign.JUSTIFY_NONE, 200);
		assertEquals(0, box.alignOffset);
		box.draw();
		assertEquals("the batch holds 4: the rest is dropped", 4, font.getBatch().quadCount);
		box.setText("ABAB", 0, TextAlign.JUSTIFY_NONE, width + 1);
		// A limit of width + 1 fits AB but no third glyph, so the text is cut to AB and its
		// measured width is unchanged.
		assertEquals("cut where the line is full", "AB " + width, box.text + " " + box.getTextWidth());
	}

	@Test
	public void fadesStopAtTheirTarget() {
		Tween half = new Tween(), exact = new Tween();
		// Half moves 0.5 in 10 steps of 0.05 and exact moves 0.5 in 2 steps of 0.25. Ten float
		// steps of 0.05 need not sum to exactly 0.5, so the final equality relies on the tween
		// clamping to its target. The 12 updates outlast both fades.
		half.snapTo(1, 1, 1, 1, 0, 10);
		half.setTarget(1, 1, 1, 0.5f); // to half alpha, in steps of 0.05
		exact.snapTo(0, 0, 0, 0, 0, 2);
		exact.setTarget(0, 0, 0, 0.5f); // two steps of 0.25 land on it
		for (int t = 1; t <= 12; t++) {
			half.update(t);
			exact.update(t);
			assertTrue("never past the target", half.alpha >= 0.5f && exact.alpha <= 0.5f);
		}
		assertTrue(!half.isRunning() && half.alpha == 0.5f && !exact.isRunning() && exact.alpha == 0.5f);
	}

	@Test
	public void aSpriteSetAgainKeepsItsAngle() throws Exception {
		// A two-quad batch, room for both draws compared below.
		Renderer batch = new Renderer(1, device.gl, 2);
		EmitterConfig sheet = new EmitterConfig();
		sheet.frameWidth = sheet.frameHeight = 16;
		Gate gate = new Gate(100);
		gate.setSprite(sheet);
		gate.active = true;
		// angle is private, so it is set by reflection. At 90, any reset by setSprite would show
		// as differing vertices.
		Device.declared(gate, "angle").set(gate, 90f);
		gate.draw(batch);
		gate.setSprite(sheet);
		gate.draw(batch);
		float[] v = batch.getVertices();
		assertTrue("turned the same both times", Arrays.equals(Arrays.copyOfRange(v, 0, 8), Arrays.copyOfRange(v, 8, 16)));
	}

	@Test
	public void fullBatchRefusesQuadsAndDrawsWhatItHolds() {
		Renderer batch = new Renderer(7, device.gl, 2);
		float[] white = { 1, 1, 1, 1 };
		assertTrue(batch.drawQuad(0, 0, 8, 8, 0, 0, 1, 1, white));
		// Even an all-zero array counts toward the batch's capacity.
		assertTrue(batch.drawQuad(new float[12], white));
		assertFalse(batch.drawQuad(1, 1, 9, 9, 0, 0, 1, 1, white));
		assertFalse(batch.addColorQuad(white));
		assertEquals(16, batch.getVertexOffset());
		batch.draw(device.gl);
		// 12 indices for two quads means 6 per quad, that is, two triangles each.
		assertEquals("two quads drawn", 12, device.drawnIndices);
		int calls = device.calls.get();
		batch.draw(device.gl);
		assertEquals("emptied: nothing to draw", calls, device.calls.get());
		assertTrue(batch.drawQuad(0, 0, 8, 8, 0, 0, 1, 1, white));
		batch.draw(device.gl);
		assertEquals(6, device.drawnIndices);
	}

	@Test
	public void ownedManagedProductsAreDisabled() {
		ProductAdapter adapter = new ProductAdapter(app, StoreProduct.PRODUCTS);
		// setItems receives the keys of owned products, and only PRODUCTS[1] is listed, so only
		// row 1 may turn disabled.
		adapter.setItems(Arrays.asList(StoreProduct.PRODUCTS[1].key));
		assertEquals(app.getString(StoreProduct.PRODUCTS[1].labelRes), adapter.getItem(1));
		assertTrue(adapter.isEnabled(0) && !adapter.isEnabled(1) && adapter.isEnabled(2));
		FrameLayout parent = new FrameLayout(app);
		assertFalse(adapter.getDropDownView(1, null, parent).isEnabled());
		assertTrue(adapter.getDropDownView(2, null, parent).isEnabled());
	}

	/** The game's text font at the size the game picks on this (mdpi) screen, over a batch of this size. */
	BitmapFont font(int capacity) {
		// The new Game is not kept, so only what its constructor leaves in static state can reach
		// loadFont.
		new Game(app);
		BitmapFont font = new BitmapFont();
		font.loadFont(device.gl, new Renderer(1, device.gl, capacity), 1, R.drawable.bmp_font, R.xml.font_metrics, true, 42);
		return font;
	}

	static int attr(String xml, String tag, String name) {
		// The pattern needs a space before the name, so it matches whole attribute names only. It
		// allows negative values. With an empty tag it searches the given string, here a single
		// char element. A missing attribute fails the test instead of returning a default.
		Matcher m = Pattern.compile(tag + "[^>]* " + name + "=\"(-?\\d+)\"").matcher(xml);
		assertTrue(name, m.find());
		return Integer.parseInt(m.group(1));
	}
}
