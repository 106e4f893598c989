// Phone stand-in (stubs/device, compiled with the tests only): the device and its driver.
// Starts ZombieTombsActivity under Robolectric, plays the GL thread (onSurfaceCreated,
// onSurfaceChanged, then onDrawFrame frame after frame on DeviceGl, idling the main looper 16 ms
// per frame) and the touch screen (typed commands -> MotionEvents for GameSurfaceView.onTouchEvent).
// Commands, one per line: tap X Y | swipe up|down|left|right | hold X Y | release | wait N | quit
// (N in frames; '#' starts a comment). main() reads them from standard input; tests call play().
package com.draledex.zombietombs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.draledex.zombietombs.engine.GameWorld;

@RunWith(RobolectricTestRunner.class)
public class Device {
	/** Game time per frame; the looper's clock (SystemClock, System.currentTimeMillis) moves by this. */
	public static final int FRAME_MS = 16;

	public ActivityController<ZombieTombsActivity> controller;
	public ZombieTombsActivity activity;
	public Game game;
	public DeviceGl device = new DeviceGl();
	public GL10 gl = device.gl;
	public int width, height, frames;
	/** Run after each frame (a test watches the game with it), or null. */
	public Runnable eachFrame;
	private float downX, downY;
	private long downTime = -1, downWall;

	/** exec:java entry: runs the game on the commands read from standard input. */
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Device.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.out.println((r.getRunCount() - r.getFailureCount()) + " passed, " + r.getFailureCount() + " failed");
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** Run by main() only (surefire's default includes skip this class). */
	@Test
	public void fromStandardInput() throws IOException {
		Device d = start();
		d.play(new BufferedReader(new InputStreamReader(System.in)));
		d.stop();
	}

	/** Starts the activity and the GL surface (display size of the Robolectric device); no frame drawn yet. */
	public static Device start() {
		ShadowLog.stream = System.out;
		// Tracks last an hour: each end of a looping track doubles the shadow player's queued events.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage: SaveFile writes manifest.dat
		Device d = new Device();
		d.controller = Robolectric.buildActivity(ZombieTombsActivity.class).setup();
		d.activity = d.controller.get();
		d.game = d.activity.engine;
		DisplayMetrics dm = d.activity.getResources().getDisplayMetrics();
		d.width = dm.widthPixels;
		d.height = dm.heightPixels;
		d.game.onSurfaceCreated(d.gl, null);
		d.game.onSurfaceChanged(d.gl, d.width, d.height);
		System.out.println("Device: started " + d.width + "x" + d.height);
		return d;
	}

	/** The Game's world (its private GameWorld field), or null. */
	public GameWorld world() {
		try {
			for (Field f : Game.class.getDeclaredFields())
				if (f.getType() == GameWorld.class) {
					f.setAccessible(true);
					return (GameWorld) f.get(game);
				}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	/** A private field of o (or of its superclasses), read by reflection. */
	public static Object field(Object o, String name) throws ReflectiveOperationException {
		return declared(o, name).get(o);
	}

	/** The field of o (or of its superclasses) by that name, made accessible. */
	public static Field declared(Object o, String name) throws NoSuchFieldException {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** Turns the phone (portrait <-> landscape): the configuration changes, then the surface gets the swapped size. */
	public void rotate() {
		RuntimeEnvironment.setQualifiers(height > width ? "+land" : "+port");
		controller.configurationChange();
		int w = width;
		width = height;
		height = w;
		game.onSurfaceChanged(gl, width, height);
	}

	/** The surface is created again (as after a pause) on a fresh GL context; later frames draw on it. */
	public void newSurface() {
		device = new DeviceGl();
		gl = device.gl;
		game.onSurfaceCreated(gl, null);
		game.onSurfaceChanged(gl, width, height);
	}

	/** Draws n frames; between frames the main looper runs FRAME_MS of tasks and the loader thread gets real time. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.onDrawFrame(gl);
			frames++;
			ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
			if (eachFrame != null)
				eachFrame.run();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Draws frames until done holds (checked before each frame) or max frames passed; returns done. */
	public boolean framesUntil(int max, BooleanSupplier done) {
		for (int i = 0; i < max; i++) {
			if (done.getAsBoolean())
				return true;
			frames(1);
		}
		return done.getAsBoolean();
	}

	/** Runs commands in order; stops at quit. Returns false if quit was read. */
	public boolean play(String... commands) {
		for (String c : commands)
			if (!command(c))
				return false;
		return true;
	}

	/** Runs commands until quit or end of input; a bad command is reported and skipped. */
	public void play(BufferedReader in) throws IOException {
		for (String line; (line = in.readLine()) != null;) {
			try {
				if (!command(line))
					return;
			} catch (IllegalArgumentException e) {
				System.out.println("Device: " + e.getMessage());
			}
		}
		System.out.println("Device: end of input");
	}

	/** One command (see the top of this file). Returns false for quit; throws on a bad command. */
	public boolean command(String line) {
		String[] w = line.trim().split("\\s+");
		if (w[0].isEmpty() || w[0].startsWith("#"))
			return true;
		System.out.println("Device: " + line.trim() + " (frame " + frames + ")");
		try {
			switch (w[0]) {
			case "quit":
				return false;
			case "wait":
				frames(Integer.parseInt(w[1]));
				return true;
			case "tap": // down and at once up in place: under 300 ms and 32 px even on a busy machine
				touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				touch(MotionEvent.ACTION_UP, downX, downY);
				frames(3);
				return true;
			case "swipe": // 100 px from the screen's centre, over 3 frames
				int dx = 0, dy = 0;
				switch (w[1]) {
				case "up": dy = -100; break;
				case "down": dy = 100; break;
				case "left": dx = -100; break;
				case "right": dx = 100; break;
				default: throw new IllegalArgumentException("bad direction: " + line);
				}
				float x = width / 2f, y = height / 2f;
				touch(MotionEvent.ACTION_DOWN, x, y);
				frames(1);
				touch(MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f);
				frames(1);
				touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
				frames(1);
				touch(MotionEvent.ACTION_UP, x + dx, y + dy);
				frames(1);
				return true;
			case "hold": // finger stays down until release
				touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				frames(1);
				return true;
			case "release": // held at least 320 ms on both clocks (GameSurfaceView times with the wall clock), so never a tap
				if (downTime < 0)
					throw new IllegalArgumentException("release: no finger is down");
				while (SystemClock.uptimeMillis() - downTime < 320 || System.currentTimeMillis() - downWall < 320)
					frames(1);
				touch(MotionEvent.ACTION_UP, downX, downY);
				frames(1);
				return true;
			default:
				throw new IllegalArgumentException("unknown command: " + line.trim());
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalArgumentException("bad command: " + line.trim());
		}
	}

	/** Sends one MotionEvent at (x, y) to the game's view. */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
			downX = x;
			downY = y;
		}
		MotionEvent e = MotionEvent.obtain(downTime < 0 ? now : downTime, now, action, x, y, 0);
		activity.view.onTouchEvent(e);
		e.recycle();
		if (action == MotionEvent.ACTION_DOWN) // after the view took its time stamp
			downWall = System.currentTimeMillis();
		if (action == MotionEvent.ACTION_UP)
			downTime = -1;
	}

	/** Pauses, stops and destroys the activity; prints the frame count and the world's state. */
	public void stop() {
		GameWorld w = world();
		System.out.println("Device: " + frames + " frames, world " + (w == null ? "none" : w.state));
		controller.pause().stop().destroy();
	}
}
