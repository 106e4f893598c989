/*
 * Actor that draws a message box and, when kind indexes the icon tables, a 128 by 128 icon cut
 * from a texture atlas. A type of 1 also records the level flag in the save file.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.MessageBox;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.SaveFile;

public class TextObject extends Actor
{
	protected static int count = 0;
	/**
	 * Parallel tables indexed by kind give the top-left of an atlas cell in eighths; kind 2 maps
	 * to u 0.75 and v 0.375.
	 */
	protected static float[] uCoords = new float[] { 0.5f, 0.625f, 0.75f,
		    0.875f, 0.25f, 0.375f, 0.25f, 0.5f, 0.75f, 0.0f };
	protected static float[] vCoords = new float[] { 0.375f, 0.375f, 0.375f,
		    0.375f, 0.5f, 0.5f, 0.625f, 0.125f, 0.125f, 0.5f };
	protected final int layer = 9;
	protected TweenSprite iconSprite = null;
	/**
	 * Reads Game.fontRenderer at construction, so build this after onSurfaceCreated has set it.
	 */
	MessageBox messageBox = new MessageBox(Game.fontRenderer);;
	boolean hit = false;
	boolean dead = false;
	int levelId = 0;
	int kind = 0;
	int mode = 0;
	public byte levelFlag = 0;
	
	public TextObject(GameWorld world, int id, int type, int state, int kind, int y)
	{
		super();
		// id serves as both frameCount and levelId.
		frameCount = id;
		mode = type;
		levelFlag = (byte) state;
		this.levelId = id;
		this.kind = kind;
		flags = 0x40;
		// Shifts y into the upper 16 bits; y 3 gives 196608.
		position.y = y << 16;
		typeCode = 3500;

		if(type == 1)
		{
			SaveFile visibility = world.getSaveFile();
			visibility.setLevelFlag(id, levelFlag, Game.context);
		}
		// A kind of -1 or one outside the table leaves iconSprite null, and draw skips it.
		if(kind != -1 && kind < uCoords.length)
		{
			float u = uCoords[kind];
			float v = vCoords[kind];
			iconSprite = new TweenSprite(u, v, 0.125f, 0.125f,
				    128, 128);
			iconSprite.setSprite(null);
			iconSprite.setCollidable();
			iconSprite.setChild(this);
			iconSprite.activate(null);
		}
	}

	@Override
	public void draw(Renderer sprites)
	{
		messageBox.draw();
		if (iconSprite != null)
			iconSprite.draw(sprites);
	}

	@Override
	public final boolean blocksPath(GameWorld w, Actor from)
	{
		// Every path check marks this object hit and reports the path as blocked.
		hit = true;
		return true;
	}
}
