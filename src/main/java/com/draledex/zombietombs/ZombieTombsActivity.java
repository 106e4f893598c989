/*
 * Lays out the game surface full-screen with a 320 by 50 dp bar pinned bottom centre, and passes
 * lifecycle and volume-key events to the engine. The GL thread reaches the UI only through the
 * public methods here, each of which posts its work with runOnUiThread. Buying runs the other way:
 * the store dialog's button calls buy on the UI thread, which queues the item onto the GL thread
 * with queueEvent.
 */
package com.draledex.zombietombs;

// The game's activity. Outside services are stand-ins: billing is Billing (always unpaid), the
// ad slot is adView, a plain view that setAdVisible shows and hides (the ad stand-in), and the
// market page is an ACTION_VIEW intent.

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.draledex.zombietombs.store.ProductAdapter;
import com.draledex.zombietombs.store.StoreProduct;

public final class ZombieTombsActivity extends Activity
{
	GameSurfaceView view;
	Game engine;
	long lastTouchTime;
	float touchX, touchY;
	Billing billing;
	/** The ad stand-in: a plain view in the ad slot. */
	View adView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		billing = new Billing(this);
		// Game is first touched here, on the UI thread, so its handler binds to the main looper.
		view = new GameSurfaceView(this, this);

		FrameLayout layout = new FrameLayout(this);
		layout.addView(view);
		adView = new View(this);
		adView.setBackgroundColor(Color.DKGRAY);
		adView.setVisibility(View.GONE);
		float density = getResources().getDisplayMetrics().density;
		// dp become pixels through the density, e.g. 480 by 75 pixels at density 1.5; the int cast
		// drops any fraction.
		layout.addView(adView, new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The game is paused before the surface view, and onResume resumes them in the reverse
		// order.
		engine.pauseGame();
		view.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		view.onResume();
		engine.onResume();
	}

	@Override
	protected void onDestroy()
	{
		engine.onDestroy();
		super.onDestroy();
	}

	/** The music follows the music stream's volume once a volume key has changed it. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			engine.refreshVolume();
		// The key event still goes on to the default handling; refreshing the volume does not
		// consume it.
		return super.onKeyUp(keyCode, event);
	}

	/** Called from the GL thread. */
	public boolean hasOwnedItems()
	{
		return billing.hasOwnedItems();
	}

	/** Called from the GL thread (title options button). */
	public void openCredits()
	{
		// Dialogs must be built on the UI thread, which the GL caller is not.
		runOnUiThread(() -> new AlertDialog.Builder(this)
				.setTitle(R.string.credits_title)
				.setMessage(R.string.credits_text)
				.setPositiveButton(android.R.string.ok, null)
				.show());
	}

	/** Called from the GL thread (title exit button). */
	public void openMarketPage()
	{
		runOnUiThread(() -> new AlertDialog.Builder(this)
				.setTitle(R.string.exit_title)
				.setMessage(R.string.exit_text)
				.setPositiveButton(R.string.exit_button, new FinishOnClickListener(this))
				.setNegativeButton(R.string.rate_button, (dialog, which) -> {
					// A device with no app for the intent throws ActivityNotFoundException, and
					// that is turned into a toast.
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + getPackageName())));
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(this, R.string.no_market, Toast.LENGTH_SHORT).show();
					}
				})
				.show());
	}

	/**
	 * Called from the GL thread with the pending item's index into StoreProduct.PRODUCTS; shows
	 * the store with that product selected.
	 */
	public void startBilling(int productIndex)
	{
		runOnUiThread(() -> {
			// The buy listener reads the spinner's selection when clicked, so the product bought
			// is the one chosen then, not productIndex.
			final Spinner spinner = new Spinner(this);
			ProductAdapter adapter = new ProductAdapter(this, StoreProduct.PRODUCTS);
			// The adapter is given the current owned keys; the tests expect owned products to show
			// as disabled.
			adapter.setItems(billing.getOwnedKeys());
			spinner.setAdapter(adapter);
			spinner.setSelection(productIndex);
			new AlertDialog.Builder(this)
					.setTitle(R.string.store_title)
					.setView(spinner)
					.setPositiveButton(R.string.store_buy, (dialog, which) ->
							buy(StoreProduct.PRODUCTS[spinner.getSelectedItemPosition()].key))
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		});
	}

	/** Applies the pending item on the GL thread once the product is paid for or owned. */
	void buy(String key)
	{
		// purchase always returns false, so only a key already marked owned lets the item through;
		// applyPendingItem runs later on the GL thread, not inside this click.
		if (billing.purchase(key) || billing.isOwned(key))
			view.queueEvent(() -> engine.applyPendingItem());
		else
			Toast.makeText(this, R.string.store_unpaid, Toast.LENGTH_LONG).show();
	}

	/** Shows or hides the ad stand-in; may be called from any thread. */
	public void setAdVisible(boolean visible)
	{
		runOnUiThread(() -> adView.setVisibility(visible ? View.VISIBLE : View.GONE));
	}
}
