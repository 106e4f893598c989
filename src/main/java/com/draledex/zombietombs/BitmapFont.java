/*
 * Uploads a glyph sheet into the bound GL texture and parses its metrics XML into a Glyph table
 * indexed from ' '. It then turns the pixel metrics into texture coordinates and font-size pixels.
 * loadFont needs the GL context current on its thread. glyphs is replaced only after every entry
 * is scaled, so the old table stays in use until the new one is complete.
 */
package com.draledex.zombietombs;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * A glyph sheet and its metrics. The metrics are an XML resource in AngelCode BMFont naming,
 * read by attribute name:
 * <font><info size/><common lineHeight scaleW scaleH/><chars><char id x y width height yoffset
 * xadvance/>...</chars></font>. Glyphs are indexed by char - ' ' and scaled to the font size.
 */
public final class BitmapFont
{
	/** Every code from ' ' to '~' has a glyph; a code the metrics lack gets an empty one. */
	public Glyph[] glyphs = new Glyph[0];
	public int lineHeight = 0;
	private Renderer batch = null;

	/** The quad batch the text of this font is written into. */
	public final Renderer getBatch()
	{
		return batch;
	}

	/**
	 * Runs on the GL thread for every new surface. The meaning of the callers' flag is not
	 * known; both fonts are filtered linearly.
	 */
	public final void loadFont(GL10 gl, Renderer batch, int textureName, int drawableId, int xmlId, boolean flag, int fontSize)
	{
		this.batch = batch;
		Resources res = Game.context.getResources();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the bitmap at its file size, so x, y, scaleW and scaleH in the
		// metrics match its pixels.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId, options);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		bitmap.recycle();

		int size = 0, rawLineHeight = 0;
		// Starting at 1 keeps a file without a common tag from dividing by zero.
		float sheetW = 1.0f, sheetH = 1.0f;
		Glyph[] table = new Glyph['~' - ' ' + 1];
		XmlResourceParser parser = res.getXml(xmlId);
		try
		{
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = parser.getName();
				if (tag.equals("info"))
					size = attr(parser, "size");
				else if (tag.equals("common"))
				{
					rawLineHeight = attr(parser, "lineHeight");
					sheetW = attr(parser, "scaleW");
					sheetH = attr(parser, "scaleH");
				}
				else if (tag.equals("char"))
				{
					// Codes below ' ' are dropped; codes above '~' grow the table to fit.
					int index = attr(parser, "id") - ' ';
					if (index < 0)
						continue;
					if (index >= table.length)
						table = Arrays.copyOf(table, index + 1);
					Glyph glyph = new Glyph();
					// Pixel values for now; scaled below once the whole file is read.
					glyph.u = attr(parser, "x");
					glyph.v = attr(parser, "y");
					glyph.width = attr(parser, "width");
					glyph.height = attr(parser, "height");
					glyph.offsetY = attr(parser, "yoffset");
					glyph.advance = attr(parser, "xadvance");
					table[index] = glyph;
				}
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			throw new RuntimeException("Bad font metrics " + res.getResourceName(xmlId), e);
		}
		finally
		{
			parser.close();
		}

		// Metrics drawn at size 32 with fontSize 16 give a scale of 0.5, so an xadvance of 20
		// becomes 10; a missing or zero size keeps the pixel values.
		float scale = size > 0 ? (float) fontSize / size : 1.0f;
		// Gaps get empty glyphs that advance as far as the space does, or 0 if the space is
		// missing too.
		float spaceAdvance = table[0] != null ? table[0].advance : 0.0f;
		for (int i = 0; i < table.length; ++i)
		{
			Glyph glyph = table[i];
			if (glyph == null)
			{
				glyph = new Glyph();
				glyph.advance = spaceAdvance;
				table[i] = glyph;
			}
			// uSize and vSize use the width and height before scaling: a 16 px glyph on a 256 px
			// sheet gets 0.0625.
			glyph.uSize = glyph.width / sheetW;
			glyph.vSize = glyph.height / sheetH;
			glyph.u /= sheetW;
			glyph.v /= sheetH;
			glyph.width *= scale;
			glyph.height *= scale;
			glyph.offsetY *= scale;
			glyph.advance *= scale;
		}
		glyphs = table;
		lineHeight = Math.round(rawLineHeight * scale);
	}

	private static int attr(XmlResourceParser parser, String name)
	{
		String value = parser.getAttributeValue(null, name);
		// A missing attribute reads as 0; a non-integer throws NumberFormatException, which the
		// catch above does not take, though finally still closes the parser.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
}
