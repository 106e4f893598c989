/*
 * Renders each frame with OpenGL ES 1.x and owns the GL resources the game shares: six texture
 * names, five sprite batches and four buffer handles, all held in static arrays. onSurfaceCreated
 * picks a font size from screen size and density, generates the names, loads both fonts and the
 * spinner image, and creates or revives the GameWorld. onDrawFrame then updates and draws that
 * world and the batches under a lock on this instance. pauseGame, onResume and onDestroy take the
 * same lock, and a pause sets needsReload so the next surface creation deletes the old names
 * first. Static helpers pass store, options and ad requests to the activity held in context.
 */
package com.draledex.zombietombs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.GameState;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Scene rendering
 *
 */
public final class Game implements GLSurfaceView.Renderer
{
	private static final String tag = GLSurfaceView.Renderer.class.getSimpleName();
	/**
	 * Shortest frame in milliseconds: a 10 ms frame sleeps 15 ms more, so the loop tops out at
	 * about 40 frames a second.
	 */
	private static final int MAX_FRAME_LEN = 25;
	/**
	 * Set by the constructor; the helpers cast it to ZombieTombsActivity, so it must be that
	 * activity.
	 */
	public static Context context = null;
	private int unusedCounter = 0;
	private long frameEnd;
	/**
	 * The texture-coordinate buffer of the batch drawn last. Reset to the same -123 in
	 * onSurfaceCreated; keep both values in step.
	 */
	public static int lastDrawnBuffer = -123;
	public static int frameCount = 0;
	public static int slowFrames =  0;
	public static BitmapFont fontRenderer = null;
	public static BitmapFont bloodyFont = null;
	/**
	 * Slots are 0 sprites, 1 main font, 2 message box, 3 tiles, 4 spinner and 5 bloody font, as
	 * bound in onSurfaceCreated and the getters.
	 */
	public static int[] textures = new int[6];
	/**
	 * Batch 3 uses texture slot 4, and onDrawFrame draws batches 0, 2, 1 and 4 but not 3.
	 */
	public static Renderer[] sprites = new Renderer[5];
	public static int[] buffers = new int[4];
	/**
	 * Set by pauseGame when a world exists; onSurfaceCreated clears it after deleting the old GL
	 * names.
	 */
	private static boolean needsReload = false;
	public static boolean portrait = true;
	private static Game instance = null;
	private GameWorld world = null;

	/**
	 * Swaps in fresh names for the sprite texture (slot 0) and the tile texture (slot 3), rebuilds
	 * batch 0 on the new sprite texture and regenerates all four buffers; other textures and
	 * batches keep theirs. The new names hold no image until something uploads to them.
	 */
	public static void reloadTextures(GL10 gl)
	{
		int[] a = new int[1];
		a[0] = textures[0];
		gl.glDeleteTextures(1, a, 0);
		gl.glGenTextures(1, a, 0);
		textures[0] = a[0];
		
		sprites[0].deleteBuffers(gl);
		sprites[0] = new Renderer(textures[0], gl, 100);
		
		a[0] = textures[3];
		gl.glDeleteTextures(1, a, 0);
		gl.glGenTextures(1, a, 0);
		textures[3] = a[0];
		((GL11)gl).glDeleteBuffers(4, buffers, 0);
		((GL11)gl).glGenBuffers( 4, buffers, 0 );
	}
	
	public static boolean isUnlocked()
	{
		// Unlike showOptions and exitGame, this does not check context for null.
		return ((ZombieTombsActivity)context).hasOwnedItems();
	}

	public static final Renderer getSpriteBatch()
	{
		return sprites[0];
	}
	
	public static final Renderer getMessageBoxBatch()
	{
		return sprites[2];
	}
	
	public static final Renderer getSpinnerBatch()
	{
		return sprites[3];
	}
	
	public static final int getSpriteTexture()
	{
		return textures[0];
	}
	
	public static final int getMessageBoxTexture()
	{
		return textures[2];
	}
	
	public static final int getTileTexture()
	{
		return textures[3];
	}
	
	public static final int[] getBufferHandles()
	{
		return buffers;
	}
	
	public int viewWidth = 320;
	public int viewHeight = 480;
	public static final Game getInstance()
	{
		return instance;
	}
	/**
	 * Camera scroll in world pixels; onDrawFrame translates by their negatives, and
	 * onSurfaceCreated resets both to 0.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	
	/**
	 * Right and bottom world edges of the view, recomputed at the start of each frame from offset
	 * plus size.
	 */
	private int viewRight, viewBottom;
	static final int SHOW_AD = 1;
	static final int HIDE_AD = 2;
	static final int ORIENTATION_CHANGE = 3;
	
	/**
	 * Created when the class initializes, so its messages run on the looper of the thread that
	 * first loads Game.
	 */
	static Handler handler = new MessageHandler();
	
	public static void showOptions()
	{
		if(context != null)
		{
			((ZombieTombsActivity)context).openCredits();
		}
	}
	
	public static void exitGame()
	{
		if(context != null)
		{
			((ZombieTombsActivity)context).openMarketPage();
		}
	}
	
	/**
	 * SoundManager calls this before it uses context. Nothing needs doing.
	 */
	public static void checkInit()
	{
	}
	
	public static void postShowAd()
	{
		// Queued so MessageHandler changes the ad view on the handler's thread.
		handler.sendEmptyMessage(SHOW_AD);
	}

	public static void postHideAd()
	{
		handler.sendEmptyMessage(HIDE_AD);
	}
	
	public Game(Context c)
	{
		super();
		context = c;
		instance = this;
	}
	
	public final void pauseGame()
	{
		// Shares the lock with onDrawFrame; queued ad messages are dropped so none run after the
		// pause.
		synchronized(this)
		{
			if(world != null)
			{
				world.onPause();
				needsReload = true;
			}
			handler.removeMessages(SHOW_AD);
			handler.removeMessages(HIDE_AD);
		}
	}
	
	
	public final void requestUnlock(Actor a)
	{
		ZombieTombsActivity activity = ((ZombieTombsActivity)context);
		
		// Billing starts for the actor's ownerId only if the world accepts it as the pending
		// sprite; world must already exist.
		if(world.setPendingSprite(a))
			activity.startBilling(a.ownerId);
	}
	
	public final boolean intersectsView(int left, int top, int right, int bottom)
	{
		// Edges are inclusive: with offsetX 0 and viewWidth 320, viewRight is 320, so a box with
		// left 320 still counts as visible. It uses the bounds set at the start of the last frame.
		if(bottom < offsetY || top > viewBottom || right < offsetX || left > viewRight)
			return false;
		return true;
	}
	
	public final void onResume()
	{
		synchronized(this)
		{
			if(world != null)
				world.onResume();
		}
	}
	
	public final void onDestroy()
	{
		synchronized (this)
		{
			if(world != null)
				world.close();
		}
	}
	
	final void loadTitleScreen()
	{
		if(world != null)
		{
			world.startLoading("title.dat", 0, false);
		}
	}
	
	public final void applyPendingItem()
	{
		world.firePendingSprite();
	}
	
	public final void refreshVolume()
	{
		if(world != null)
		{
			world.getMusic().updateVolume();
		}
	}
	
	private long frameStart = 0;
	@Override
	public final void onDrawFrame(GL10 gl)
	{
		// Timed before the clear so the whole frame counts toward MAX_FRAME_LEN.
		frameStart = SystemClock.uptimeMillis();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// world must exist here; onSurfaceCreated creates it before the first frame.
		synchronized(this)
		{
			viewRight = offsetX + viewWidth;
			viewBottom = offsetY + viewHeight;
			world.updateWorld(gl);
			// Reset each frame so the camera translation does not build up.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// With the y-down projection, world point (offsetX, offsetY) lands at the top-left
			// corner of the screen.
			gl.glTranslatef(-offsetX, -offsetY, 0.0f);
			world.draw(gl);
			// Blending is on only for the batches; the world draws with it off.
			gl.glEnable(GL10.GL_BLEND);
			
			// Later batches draw over earlier ones: sprites, then message box, main font and
			// bloody font.
			sprites[0].draw(gl);
			sprites[2].draw(gl);
			sprites[1].draw(gl);
			sprites[4].draw(gl);
			
			gl.glDisable(GL10.GL_BLEND);
		}
	    frameEnd = SystemClock.uptimeMillis();
	    long frameDuration = frameEnd - frameStart;
	    if(frameDuration < MAX_FRAME_LEN)
	    {
	    	// An interrupt cuts the sleep short, and the catch sets the interrupt flag again for
	    	// the caller.
	    	try
	    	{
	    		Thread.sleep(MAX_FRAME_LEN - frameDuration);
	    	}
	    	catch(InterruptedException ex){Thread.currentThread().interrupt();}
    	}
	    else
	    {
	    	// Counts frames of 25 ms or more; onSurfaceCreated resets it.
	    	slowFrames++;
	    }
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		this.viewWidth = width;
		this.viewHeight = height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Bottom at height and top at 0 give one unit per pixel, with y growing downward.
		GLU.gluOrtho2D(gl, 0.0f, this.viewWidth, this.viewHeight, 0.0f);
		
		Configuration config = context.getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
			portrait = true;
		else
			portrait = false;
		if(world != null)
			world.refreshOverlays();
		
		// MessageHandler takes no action for this code beyond clearing queued copies.
		handler.sendEmptyMessage(ORIENTATION_CHANGE);
	}
	
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Large or xlarge screens use 64. Otherwise medium density gets 42, high 48, and xhigh 64
		// on a normal screen or 48 elsewhere, while any other density gets 32. So an xhigh small
		// screen gets 48.
		int fontSize = 32;
		GL11 gl11 = (GL11) gl;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.viewWidth = dm.widthPixels;
		this.viewHeight = dm.heightPixels;
		Configuration screenConfig = context.getResources().getConfiguration();
		int screenSize = screenConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean largeUi = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
								screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if(!largeUi)
		{
			int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
			switch(densityDpi)
			{
				case DisplayMetrics.DENSITY_MEDIUM:
				{
					fontSize = 42;
					break;
				}
				case DisplayMetrics.DENSITY_HIGH:
				{ 
					fontSize = 48;
					break;
				}
				case DisplayMetrics.DENSITY_XHIGH:
				{
					if(screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
						fontSize = 64;
					else
						fontSize = 48;
					break;
				}
				default:
				{
					fontSize = 32;
					break;
				}
			}
		}
		else
		{
			fontSize = 64;
		}
		if(screenConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			portrait = true;
		else
			portrait = false;
		// Deletes the names from before the pause before new ones are generated below.
		if(needsReload)
		{
			gl.glDeleteTextures(6, textures, 0);
			for(int i = 0; i < 5; ++i)
			{
				if(sprites[i] != null)
					sprites[i].deleteBuffers(gl);
			}
			
			gl11.glDeleteBuffers(4, buffers, 0);
			needsReload = false;
		}
		// All six names are regenerated on each surface creation, so every batch is rebuilt on the
		// new names.
		gl.glGenTextures(6, textures, 0);
		sprites[0] = new Renderer(textures[0], gl, 100);
		sprites[1] = new Renderer(textures[1], gl, 110);
		sprites[2] = new Renderer(textures[2], gl, 1);
		sprites[3] = new Renderer(textures[4], gl, 1);
		sprites[4] = new Renderer(textures[5], gl, 35);
		gl11.glGenBuffers( 4, buffers, 0 );
		
		// Each font object is made once, then reloaded into its new texture at the chosen size
		// every time.
		if(fontRenderer == null)
			fontRenderer = new BitmapFont();
		fontRenderer.loadFont(gl, sprites[1], textures[1], R.drawable.bmp_font, R.xml.font_metrics, true, fontSize);
		if(bloodyFont == null)
			bloodyFont = new BitmapFont();
		bloodyFont.loadFont(gl, sprites[4], textures[5], R.drawable.bloody, R.xml.bloody, false, fontSize);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]);
		BitmapFactory.Options fact = new BitmapFactory.Options();
		// Keeps the spinner bitmap at its pixel size instead of scaling it for screen density.
		fact.inScaled = false;
		Bitmap b = BitmapFactory.decodeResource(context.getResources(),
		        R.drawable.spinner, fact);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
		        GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
		        GL10.GL_LINEAR);
		// texImage2D has copied the pixels to GL, so the bitmap can be freed.
		b.recycle();
		frameCount = 0;
		slowFrames = 0;
		offsetY = offsetX = 0;
		lastDrawnBuffer = -123;
		// Sets the defaults each frame relies on: blending off until onDrawFrame turns it on,
		// standard alpha blending, 2D textures on, and depth test and lighting off.
		gl.glDisable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		synchronized(this)
		{
			// A new world starts loading the title. A surviving world that is not mid-load
			// re-uploads its textures into the new names, and a world still loading is left alone.
			if(world == null || world.state == GameState.CLOSED)
			{
				world = new GameWorld(this, fontSize);
				if(world != null)
					world.startLoading("title.dat", 0, true);
			}
			else if(world.state != GameState.LOADING)
				world.loadTextures(gl);
		}
		frameStart = System.currentTimeMillis();
	}
}
