/*
 * Drives one Device through the title, the hub and a zombie dungeon, checking ad visibility, music
 * and effect playback, the rotated layout, pause and resume, surface recreation, GL buffer
 * unbinding, track replacement and shutdown during a load. The device is stepped with frames and
 * framesUntil, and private engine state (music player, sound pool, loader thread, tile mesh) is
 * read by reflection through Device.field. The music and played helpers ask Robolectric's shadows
 * of the SoundManager's MediaPlayer and SoundPool what the platform was told to play. The steps
 * build on each other: the SoundManager captured on the title is reused in the dungeon and for the
 * track switch.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;

import com.draledex.zombietombs.engine.GameFlags;
import com.draledex.zombietombs.engine.GameState;
import com.draledex.zombietombs.engine.MusicTrack;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.SkeletonSound;
import com.draledex.zombietombs.engine.SoundManager;
import com.draledex.zombietombs.engine.TileMesh;
import com.draledex.zombietombs.engine.ZombieSound;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.HudLayer;

/**
 * The ad slot shows while a level loads and hides when it runs; the title plays the theme with the
 * skeleton effects, a zombie dungeon the wind with the zombie effects at the music stream's volume.
 * In the dungeon: a rotation lays the HUD message out for the new width; pause pauses the music,
 * resume clears the touch flags, a new surface reloads the GL data and the level and its music go
 * on; the map unbinds its buffers; a new track releases the old one, whatever it was; destroying the activity during a load aborts the loader and stops the music.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobTest {
	@Test
	public void pauseResumeRotateSoundAndAds() throws Exception {
		Device d = Device.start();
		// The ad check comes two frames in, while the title level is still loading.
		d.frames(2);
		assertEquals("ad shown while loading", View.VISIBLE, d.activity.adView.getVisibility());
		// framesUntil steps at most 600 frames and returns whether the condition came true, so a
		// title that never reaches RUNNING fails here.
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.RUNNING));
		// Visibility is read two frames after RUNNING is first seen, not on the same frame.
		d.frames(2);
		assertEquals("ad hidden once running", View.GONE, d.activity.adView.getVisibility());
		assertTrue(music(d, R.raw.theme));
		SoundManager sound = d.world().getMusic();
		sound.playSkeletonSound(SkeletonSound.FIREBALL, Priority.HIGH);
		// HIGH priority must reach the SoundPool as priority 2; the LOW play in the dungeon must
		// arrive as 0.
		assertEquals(2, played(d, R.raw.skel_fireball).priority);

		d.play("tap 160 428"); // hub, Thesalus, Zombies
		// The hub is recognised by its player sprite being a HudLayer, as the state alone is
		// RUNNING on every level.
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.RUNNING && d.world().playerSprite instanceof HudLayer));
		d.play("wait 2", "tap 160 126");
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.RUNNING && d.world().getGameMode() == 1));
		d.play("wait 2", "tap 160 147");
		// Game mode 1 is reached from the hub's first row and mode 3 is the Zombies dungeon, where
		// the wind track and zombie effects apply.
		assertTrue(d.framesUntil(600, () -> d.world().state == GameState.RUNNING && d.world().getGameMode() == 3));
		d.frames(2);
		MessageBox message = (MessageBox) Device.field(d.world().getHud(), "messageText"); // the level's title, 3 s
		// After rotation the width is 470, so the centred title must be laid out again: a text 200
		// px wide would get an offset of (470 - 200) / 2 = 135.
		d.rotate();
		assertTrue(!Game.portrait && d.game.viewWidth == 470 && message.alignOffset == (470 - message.textWidth) / 2);
		assertTrue(music(d, R.raw.wind_machine));
		AudioManager audio = (AudioManager) d.activity.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to 3 and a volume-key release is delivered, so the next effect's
		// left volume must be 3 / max; with a maximum of 15 that is 0.2.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		d.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		sound.playZombieSound(ZombieSound.NUKE, Priority.LOW);
		Playback nuke = played(d, R.raw.nuke);
		assertTrue(nuke.priority == 0 && nuke.leftVolume == 3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		// The player and the sprite batch are taken before pausing, so after the new surface the
		// test can tell the world kept its actors while the GL objects were rebuilt.
		Actor player = d.world().playerSprite;
		Renderer sprites = Game.getSpriteBatch();
		d.controller.pause();
		assertFalse("music paused", music(d, R.raw.wind_machine));
		// A touch flag is raised before resume so that resume clearing it shows up as 0.
		GameFlags.set(64);
		d.controller.resume();
		assertEquals(0, GameFlags.get());
		// newSurface stands for a lost GL context; the five frames give the world time to reload
		// its GL data and go on running.
		d.newSurface();
		d.frames(5);
		assertTrue(d.world().state == GameState.RUNNING && d.world().playerSprite == player && music(d, R.raw.wind_machine));
		assertTrue("sprite batch rebuilt and used", Game.getSpriteBatch() != sprites && Device.field(d.world(), "renderer") == Game.getSpriteBatch());
		Map<Integer, Integer> bound = new HashMap<>();
		// The proxy forwards every GL11 call to the device's GL and records, for each buffer
		// target, the last buffer bound; drawing the tile mesh through it must leave both the
		// array and element targets at 0.
		GL10 watched = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
			if (method.getName().equals("glBindBuffer"))
				bound.put((Integer) args[0], (Integer) args[1]);
			return method.invoke(d.gl, args);
		});
		((TileMesh) Device.field(d.world(), "tileEngine")).draw(watched);
		assertEquals("the map leaves no buffer bound for what is drawn after it",
				Map.of(GL11.GL_ARRAY_BUFFER, 0, GL11.GL_ELEMENT_ARRAY_BUFFER, 0), bound);
		sound.playMusic(R.raw.groan_1); // a track other than the theme and the wind
		// The player for the other track is fetched before it is replaced, so its shadow can be
		// checked once the wind track takes over.
		MediaPlayer other = (MediaPlayer) Device.field(sound, "musicPlayer");
		sound.playMusic(R.raw.wind_machine);
		assertEquals("the other track is released", ShadowMediaPlayer.State.END, shadowOf(other).getState());

		// A new load is started so that stop falls while the loader thread is working.
		d.world().startLoading("hub.dat", 0, false);
		d.frames(1); // the loader thread starts
		// Two reflective hops reach the thread: the world's loader, then that loader's thread.
		Thread loader = (Thread) Device.field(Device.field(d.world(), "loader"), "thread");
		// stop must not return before the loader thread has ended, and it must leave the world
		// CLOSED with no track.
		d.stop();
		assertFalse("load aborted and waited for", loader.isAlive());
		assertTrue(d.world().state == GameState.CLOSED && d.world().getMusic().getTrack() == MusicTrack.NONE);
	}

	/** Whether the music player plays the track. */
	static boolean music(Device d, int track) throws ReflectiveOperationException {
		// False for a paused or stopped player, and for one playing any other raw resource.
		MediaPlayer player = (MediaPlayer) Device.field(d.world().getMusic(), "musicPlayer");
		return player.isPlaying() && shadowOf(player).getSourceResId() == track;
	}

	/** The last play of an effect resource on the world's current sound pool. */
	static Playback played(Device d, int resource) throws ReflectiveOperationException {
		SoundPool pool = (SoundPool) Device.field(d.world().getMusic(), "soundPool");
		// The last entry is the newest play of that resource; a resource that was never played
		// gives an empty list and get fails with an exception.
		java.util.List<Playback> plays = shadowOf(pool).getResourcePlaybacks(resource);
		return plays.get(plays.size() - 1);
	}
}
