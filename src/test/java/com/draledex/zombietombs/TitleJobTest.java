/*
 * Drives the title screen frame by frame through Device taps and inspects the results through
 * sprite quad counts, Robolectric's dialog and intent shadows, and reflection into the world's
 * error screen. The exit dialog is opened early and its Exit button is pressed only at the end.
 * That way the activity finishing cannot cut the load-error checks short.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.engine.LoadResult;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.TitleScreen;

/**
 * Title screen: the spinner while title.dat loads; the title (8 sprites and the version text) drawn;
 * a tap elsewhere and a swipe do nothing; options -> credits dialog; exit -> dialog whose Rate button
 * opens the market page and whose Exit button finishes the activity. A missing level brings the
 * error screen with its code, which a pause and resume keep.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleJobTest {
	@Test
	public void titleButtonsAndLoadError() throws Exception {
		Device d = Device.start();
		d.frames(1);
		// Resetting the value before the next frame means a nonzero value afterwards proves that
		// some batch drew during that very frame.
		Game.lastDrawnBuffer = 0; // set by each batch that draws quads; while loading only the spinner has any
		d.frames(1);
		assertTrue("spinner drawn while loading", d.world().state == GameState.LOADING && Game.lastDrawnBuffer != 0);
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.RUNNING));
		d.frames(2);
		Actor title = d.world().playerSprite;
		d.world().draw(d.gl); // the title's quads, as the next frame draws them
		String version = "v" + d.activity.getPackageManager().getPackageInfo(d.activity.getPackageName(), 0).versionName;
		// Sprite 0 must hold the title's 8 quads and sprite 1 one quad per character of the
		// version text, the leading v included.
		assertTrue(title instanceof TitleScreen && Game.sprites[0].quadCount == 8 && Game.sprites[1].quadCount == version.length());

		d.play("tap 160 200", "swipe left", "wait 5"); // nothing there
		// No dialog has been shown yet in this test, so a null latest dialog proves the tap and
		// swipe opened none.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null && d.world().state == GameState.RUNNING);
		assertSame(title, d.world().playerSprite);

		d.play("tap 20 20", "wait 2"); // options, top left
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(credits.isShowing());
		assertEquals(d.activity.getString(R.string.credits_text), shadowOf(credits).getMessage().toString());
		credits.dismiss();

		d.play("tap 300 20", "wait 2"); // exit, top right
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog object shows the exit tap built its own dialog rather than showing
		// the credits one again.
		assertNotSame(credits, exit);
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Rate
		d.frames(1);
		Intent market = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());

		d.world().startLoading("missing.dat", 0, false);
		// This waits only for any state other than LOADING; that the state is ERRORCODE is checked
		// after the pause and resume.
		assertTrue(d.framesUntil(600, () -> d.world().state != GameState.LOADING));
		d.controller.pause();
		d.controller.resume();
		d.frames(2);
		MessageBox error = (MessageBox) Device.field(Device.field(d.world(), "errorScreen"), "dialog");
		d.world().draw(d.gl);
		// The expected text uses the enum ordinal of FILE_OPEN_FAILED, so reordering LoadResult
		// changes what this test expects.
		assertEquals("Load Error: " + LoadResult.FILE_OPEN_FAILED.ordinal(), error.text.toString());
		assertTrue(d.world().state == GameState.ERRORCODE && Game.sprites[1].quadCount == error.text.length());

		// The exit dialog kept since the Rate check is clicked again here; the activity is checked
		// one frame later.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Exit
		d.frames(1);
		assertTrue(d.activity.isFinishing());
		d.stop();
	}
}
