/*
 * Lays out a single line of text from a BitmapFont's glyph table and emits one coloured quad per
 * character into that font's batch. setText truncates the string to fit a width and fixes its
 * position. draw then writes glyph rectangles directly into the batch arrays. show and fadeOut
 * start a colour tween toward the set colour or toward transparent black, and update copies each
 * tween step into the colour used by draw. The colour starts as opaque white.
 */
package com.draledex.zombietombs;

import com.draledex.zombietombs.engine.Tween;

public final class MessageBox
{
	  private float[] color;
	  private BitmapFont font;
	  public int textWidth;
	  StringBuilder text;
	  public int alignOffset;
	  public int baseY;
	  int paddingX;
	  int paddingY;
	  public int lineHeight;
	  public Tween colorFade;

	  public MessageBox(BitmapFont font)
	  {
	    textWidth = 0;
	    text = new StringBuilder(32);
	    alignOffset = 0;
	    baseY = 0;
	    paddingX = 0;
	    paddingY = 0;
	    lineHeight = 0;
	    colorFade = null;

	    this.font = null;
	    color = null;

	    this.font = font;
	    color = new float[4];
	    color[3] = 1.0F;
	    color[2] = 1.0F;
	    color[1] = 1.0F;
	    color[0] = 1.0F;
	    lineHeight = this.font.lineHeight;
	    colorFade = new Tween();
	  }

	  public final int getTextWidth()
	  {
	    return textWidth;
	  }

	  public final int measure(String str)
	  {
	    float width = 0.0F;
	    for (int i = 0; i < str.length(); ++i)
		{
	      // Each char indexes font.glyphs by its distance from the space character, so only chars
	      // from space up to space plus glyphs.length minus 1 can be measured. Example: advances
	      // 7.5 and 8.25 sum to 15.75, which rounds up to 16.
	      int j = str.charAt(i) - ' ';
	      width += font.glyphs[j].advance;
	    }
	    return (int)Math.ceil(width);
	  }

	  public final void setColor(float red, float green, float blue)
	  {
	    color[0] = red;
	    color[1] = green;
	    color[2] = blue;
	    color[3] = 1.0F;
	  }

	  public final void setY(int padding)
	  {
	    paddingY = padding;
	  }

	  public final void setPosition(int offset, int maxOffset)
	  {
	    // Clamps into 0..maxOffset: -5 becomes 0, and 300 with a maxOffset of 200 becomes 200.
	    if (offset < 0) offset = 0;
	    else if (offset > maxOffset) offset = maxOffset;
	    alignOffset = offset;
	  }

	  public final void update(long elapsed)
	  {
	    if (colorFade.isRunning())
	    {
	      // Copies the tween's current channels before advancing it by elapsed, so draw uses the
	      // value from before this step.
	      color[0] = colorFade.red;
	      color[1] = colorFade.green;
	      color[2] = colorFade.blue;
	      color[3] = colorFade.alpha;
	      colorFade.update(elapsed);
	    }
	  }

	  public final void setFont(BitmapFont font)
	  {
	    this.font = font;
	    lineHeight = this.font.lineHeight;
	  }

	  public final void setText(String str, int y, TextAlign align, int maxWidth)
	  {
	    int length = str.length();

	    textWidth = 0;
	    text.setLength(0);

	    float width = 0.0F;

	    // copy glyphs while the line, with each one added, fits within the maximum width
	    for (int i = 0; i < length; ++i)
		{
	      char c = str.charAt(i);
	      int index = c - ' ';
	      Glyph glyph = font.glyphs[index];
	      float advance = glyph.advance;
	      // The test is strict, so a glyph that would end exactly at maxWidth is dropped.
	      // Everything after the first glyph that does not fit is dropped too. Example: maxWidth
	      // 20 and advances 8, 8, 8 keep two chars with width 16.
	      if (!(maxWidth > width + advance)) break;
	      text.append(c);
		 
	      width += advance;
	    }

	    textWidth = (int)Math.ceil(width);

	    // LEFT and RIGHT keep whatever alignOffset was last set, for example by setPosition.
	    switch (align)
	    {
	    case JUSTIFY_RIGHT:
	      break;
	    case JUSTIFY_LEFT:
	      break;
	    case JUSTIFY_CENTRE:
	      // Integer halving of the spare width; the example above gives (20 - 16) / 2 = 2.
	      alignOffset = (maxWidth - textWidth) / 2;
	      break;
	    case JUSTIFY_NONE:
	      alignOffset = 0;
	      break;
	    }

	    baseY = y;
	  }

	  public final void show()
	  {
	    // Starts from transparent black and fades toward whatever color holds now, which may
	    // already be values update wrote during an earlier fade.
	    colorFade.snapTo(0.0F, 0.0F, 0.0F, 0.0F, 30, 40.0F);
	    colorFade.setTarget(color[0], color[1], color[2], color[3]);
	  }

	  public final void setX(int padding)
	  {
	    paddingX = padding;
	  }

	  public final void fadeOut()
	  {
	    colorFade.snapTo(color[0], color[1], color[2], color[3], 30, 40.0F);
	    colorFade.setTarget(0.0F, 0.0F, 0.0F, 0.0F);
	  }

	  public final void draw()
	  {
	    float x = alignOffset + paddingX;
	    float y = baseY + paddingY;
	    Renderer quads = font.getBatch();
	    int i = text.length();
	    for (int j = 0; j < i; ++j)
		{
	      char c = text.charAt(j);
	      int k = c - ' ';
	      Glyph glyph = font.glyphs[k];
	      // Once the batch is full, the remaining characters are not drawn for this call.
	      if (quads.quadCount >= quads.capacity)
		  {
	        break;
	      }
	      float[] vertices = quads.getVertices();
	      int vertexOffset = quads.getVertexOffset();
	      float[] texCoords = quads.getTexCoords();
	      int texCoordOffset = quads.getTexCoordOffset();

	      float left = x;
	      float top = y + glyph.offsetY;
	      float right = left + glyph.width;
	      float bottom = top + glyph.height;

	      // Corners go top-left, top-right, bottom-left, bottom-right, the order the Renderer's
	      // index pattern expects. The pen then moves by advance, not by glyph width.
	      vertices[(vertexOffset + 0)] = left;
	      vertices[(vertexOffset + 1)] = top;
	      vertices[(vertexOffset + 2)] = right;
	      vertices[(vertexOffset + 3)] = top;
	      vertices[(vertexOffset + 4)] = left;
	      vertices[(vertexOffset + 5)] = bottom;
	      vertices[(vertexOffset + 6)] = right;
	      vertices[(vertexOffset + 7)] = bottom;

	      left = glyph.u;
	      top = glyph.v;
	      right = glyph.u + glyph.uSize;
	      bottom = glyph.v + glyph.vSize;

	      texCoords[(texCoordOffset + 0)] = left;
	      texCoords[(texCoordOffset + 1)] = top;
	      texCoords[(texCoordOffset + 2)] = right;
	      texCoords[(texCoordOffset + 3)] = top;
	      texCoords[(texCoordOffset + 4)] = left;
	      texCoords[(texCoordOffset + 5)] = bottom;
	      texCoords[(texCoordOffset + 6)] = right;
	      texCoords[(texCoordOffset + 7)] = bottom;

	      font.getBatch().addColorQuad(color);

	      x += glyph.advance;
	    }
	  }
}
