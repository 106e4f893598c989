/*
 * Batches textured, per-vertex-coloured quads into CPU arrays and draws them all with one indexed
 * call through four OpenGL vertex buffer objects. Each quad takes 8 position floats, 8 texture
 * floats, 16 colour floats and 6 indices, with one running offset per array. drawQuad writes all
 * three arrays, while addColorQuad writes only colour after a caller has filled the other two
 * through the exposed arrays and offsets. draw uploads just the used prefix, renders and resets
 * the offsets, so quads queue until the next draw or until capacity is reached.
 */
package com.draledex.zombietombs;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class Renderer
{

	private int vertexBufferId = 0, texCoordBufferId = 0, indexBufferId = 0,
			colorBufferId = 0;

	private float[] vertices = null, texCoords = null, colors = null;
	private short[] indices = null;

	private int vertexOffset = 0, texCoordOffset = 0, indexCount = 0,
			colorOffset = 0;

	public int quadCount = 0;

	private int textureId = 0;

	public int capacity = 0;

	private FloatBuffer vertexBuffer, texCoordBuffer, colorBuffer;
	private ShortBuffer indexBuffer;

	public Renderer(int textureId, GL10 gl, int capacity)
	{
		int iI = 0, iV = 0;

		this.capacity = capacity;
		vertices = new float[this.capacity * 8];
		texCoords = new float[this.capacity * 8];
		indices = new short[this.capacity * 6];
		colors = new float[this.capacity * 4 * 4];

		// Quad i uses vertices 4i..4i+3 as triangles (0,1,2) and (2,3,1). The 16-bit indices are
		// read as unsigned by draw, so vertex numbers fit only while capacity * 4 <= 65536.
		for (int i = 0; i < capacity; ++i)
		{
			indices[iI + 0] = (short) (iV + 0);
			indices[iI + 1] = (short) (iV + 1);
			indices[iI + 2] = (short) (iV + 2);
			indices[iI + 3] = (short) (iV + 2);
			indices[iI + 4] = (short) (iV + 3);
			indices[iI + 5] = (short) (iV + 1);
			iI += 6;
			iV += 4;
		}

		// OpenGL reads from direct buffers in native byte order; at 4 bytes per float the vertex
		// buffer holds capacity * 32 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuffer.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		((Buffer) texCoordBuffer).position(0);

		byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuffer.asShortBuffer();
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);

		byteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		colorBuffer = byteBuffer.asFloatBuffer();

		this.textureId = textureId;
		GL11 gl11 = (GL11) gl;

		int[] buffer = new int[1];

		gl11.glGenBuffers(1, buffer, 0);
		vertexBufferId = buffer[0]; // return the saved buffer id

		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		// Uploading the full-size arrays sizes each GPU buffer for capacity quads. draw later
		// overwrites only the used prefix with glBufferSubData, which cannot grow a buffer.
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.length * 4,
				vertexBuffer, GL11.GL_DYNAMIC_DRAW);

		gl11.glGenBuffers(1, buffer, 0);
		texCoordBufferId = buffer[0];

		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.length * 4,
				texCoordBuffer, GL11.GL_DYNAMIC_DRAW);

		gl11.glGenBuffers(1, buffer, 0);
		indexBufferId = buffer[0];

		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// The index pattern never changes after construction, unlike the three per-draw buffers.
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2,
				indexBuffer, GL11.GL_STATIC_DRAW);

		gl11.glGenBuffers(1, buffer, 0);
		colorBufferId = buffer[0];

		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, colors.length * 4, colorBuffer,
				GL11.GL_DYNAMIC_DRAW);

		// Leaving both targets unbound means later gl*Pointer calls elsewhere take client memory
		// addresses, not offsets into these buffers.
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Releases all four buffer names; after this, draw would bind names that no longer exist.
	 */
	public final void deleteBuffers(GL10 gl)
	{
		GL11 gl11 = (GL11) gl;
		int[] buffer = { vertexBufferId };
		gl11.glDeleteBuffers(1, buffer, 0);
		buffer[0] = texCoordBufferId;
		gl11.glDeleteBuffers(1, buffer, 0);
		buffer[0] = colorBufferId;
		gl11.glDeleteBuffers(1, buffer, 0);
		buffer[0] = indexBufferId;
		gl11.glDeleteBuffers(1, buffer, 0);
	}

	/**
	 * Corners (x1,y1), (x2,y1), (x1,y2), (x2,y2) with matching texture corners, and the same
	 * colour on every vertex.
	 */
	public final boolean drawQuad(float x1, float y1, float x2, float y2,
			float u1, float v1, float u2, float v2, float[] color)
	{
		// A full batch rejects the quad and returns false; the caller can draw and retry.
		if (quadCount >= capacity) return false;
		vertices[(vertexOffset + 0)] = x1;
		vertices[(vertexOffset + 1)] = y1;
		vertices[(vertexOffset + 2)] = x2;
		vertices[(vertexOffset + 3)] = y1;
		vertices[(vertexOffset + 4)] = x1;
		vertices[(vertexOffset + 5)] = y2;
		vertices[(vertexOffset + 6)] = x2;
		vertices[(vertexOffset + 7)] = y2;
		vertexOffset += 8;
		texCoords[(texCoordOffset + 0)] = u1;
		texCoords[(texCoordOffset + 1)] = v1;
		texCoords[(texCoordOffset + 2)] = u2;
		texCoords[(texCoordOffset + 3)] = v1;
		texCoords[(texCoordOffset + 4)] = u1;
		texCoords[(texCoordOffset + 5)] = v2;
		texCoords[(texCoordOffset + 6)] = u2;
		texCoords[(texCoordOffset + 7)] = v2;
		texCoordOffset += 8;
		indexCount += 6;
		colors[(colorOffset + 0)] = color[0];
		colors[(colorOffset + 1)] = color[1];
		colors[(colorOffset + 2)] = color[2];
		colors[(colorOffset + 3)] = color[3];
		colors[(colorOffset + 4)] = color[0];
		colors[(colorOffset + 5)] = color[1];
		colors[(colorOffset + 6)] = color[2];
		colors[(colorOffset + 7)] = color[3];
		colors[(colorOffset + 8)] = color[0];
		colors[(colorOffset + 9)] = color[1];
		colors[(colorOffset + 10)] = color[2];
		colors[(colorOffset + 11)] = color[3];
		colors[(colorOffset + 12)] = color[0];
		colors[(colorOffset + 13)] = color[1];
		colors[(colorOffset + 14)] = color[2];
		colors[(colorOffset + 15)] = color[3];
		colorOffset += 16;
		++quadCount;
		return true;
	}

	public final boolean addColorQuad(float[] color)
	{
		if (quadCount >= capacity) return false;

		// Writes colour only. The caller must already have filled the 8 vertex and 8 texture
		// floats at getVertexOffset() and getTexCoordOffset(), as MessageBox.draw does,
		// because this call moves past them.
		vertexOffset += 8;
		texCoordOffset += 8;
		// Advances every offset by one quad so all arrays stay in step with quadCount.
		indexCount += 6;

		colors[(colorOffset + 0)] = color[0];
		colors[(colorOffset + 1)] = color[1];
		colors[(colorOffset + 2)] = color[2];
		colors[(colorOffset + 3)] = color[3];
		colors[(colorOffset + 4)] = color[0];
		colors[(colorOffset + 5)] = color[1];
		colors[(colorOffset + 6)] = color[2];
		colors[(colorOffset + 7)] = color[3];
		colors[(colorOffset + 8)] = color[0];
		colors[(colorOffset + 9)] = color[1];
		colors[(colorOffset + 10)] = color[2];
		colors[(colorOffset + 11)] = color[3];
		colors[(colorOffset + 12)] = color[0];
		colors[(colorOffset + 13)] = color[1];
		colors[(colorOffset + 14)] = color[2];
		colors[(colorOffset + 15)] = color[3];
		colorOffset += 16;
		++quadCount;
		return true;
	}

	/**
	 * positions holds x,y,z per vertex, and z at 2, 5, 8 and 11 is ignored, so at least 11 floats
	 * are needed.
	 */
	public final boolean drawQuad(float[] positions, float[] color)
	{
		if (quadCount >= capacity) return false;
		vertices[(vertexOffset + 0)] = positions[0];
		vertices[(vertexOffset + 1)] = positions[1];
		vertices[(vertexOffset + 2)] = positions[3];
		vertices[(vertexOffset + 3)] = positions[4];
		vertices[(vertexOffset + 4)] = positions[6];
		vertices[(vertexOffset + 5)] = positions[7];
		vertices[(vertexOffset + 6)] = positions[9];
		vertices[(vertexOffset + 7)] = positions[10];
		vertexOffset += 8;
		// Maps the whole texture, 0..1 on both axes, onto the quad.
		texCoords[(texCoordOffset + 0)] = 0.0F;
		texCoords[(texCoordOffset + 1)] = 0.0F;
		texCoords[(texCoordOffset + 2)] = 1.0F;
		texCoords[(texCoordOffset + 3)] = 0.0F;
		texCoords[(texCoordOffset + 4)] = 0.0F;
		texCoords[(texCoordOffset + 5)] = 1.0F;
		texCoords[(texCoordOffset + 6)] = 1.0F;
		texCoords[(texCoordOffset + 7)] = 1.0F;
		texCoordOffset += 8;
		indexCount += 6;
		colors[(colorOffset + 0)] = color[0];
		colors[(colorOffset + 1)] = color[1];
		colors[(colorOffset + 2)] = color[2];
		colors[(colorOffset + 3)] = color[3];
		colors[(colorOffset + 4)] = color[0];
		colors[(colorOffset + 5)] = color[1];
		colors[(colorOffset + 6)] = color[2];
		colors[(colorOffset + 7)] = color[3];
		colors[(colorOffset + 8)] = color[0];
		colors[(colorOffset + 9)] = color[1];
		colors[(colorOffset + 10)] = color[2];
		colors[(colorOffset + 11)] = color[3];
		colors[(colorOffset + 12)] = color[0];
		colors[(colorOffset + 13)] = color[1];
		colors[(colorOffset + 14)] = color[2];
		colors[(colorOffset + 15)] = color[3];
		colorOffset += 16;
		++quadCount;
		return true;
	}

	public final float[] getVertices()
	{
		return vertices;
	}

	public final int getVertexOffset()
	{
		return vertexOffset;
	}

	public final void draw(GL10 gl)
	{
		// An empty batch issues no GL calls and leaves the offsets untouched.
		if (quadCount != 0)
		{
			gl.glPushMatrix();
			GL11 gl11 = (GL11) gl;
			gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			gl11.glEnableClientState(GL11.GL_COLOR_ARRAY);
			gl11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);

			// Clockwise triangles count as front faces, which matters only if face culling is on.
			gl11.glFrontFace(GL11.GL_CW);

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			// put writes from the buffer's current position, which the constructor and the
			// previous draw left at 0. Resetting it afterwards makes glBufferSubData read from the
			// start.
			vertexBuffer.put(vertices, 0, vertexOffset);
			((Buffer) vertexBuffer).position(0);
			// Uploads only the floats in use. With 3 quads that is 24 floats or 96 bytes here, 192
			// bytes of colour, and 18 indices drawn.
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, vertexOffset * 4,
					vertexBuffer);
			gl11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			// Records this batch's texture-coordinate buffer in a static field on Game.
			Game.lastDrawnBuffer = texCoordBufferId;
			texCoordBuffer.put(texCoords, 0, texCoordOffset);
			((Buffer) texCoordBuffer).position(0);
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, texCoordOffset * 4,
					texCoordBuffer);
			gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);
			colorBuffer.put(colors, 0, colorOffset);
			((Buffer) colorBuffer).position(0);
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, colorOffset * 4,
					colorBuffer);
			gl11.glColorPointer(4, GL11.GL_FLOAT, 0, 0);

			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			// The final 0 is a byte offset into the bound index buffer, not a client pointer.
			gl11.glDrawElements(GL11.GL_TRIANGLES, indexCount,
					GL11.GL_UNSIGNED_SHORT, 0);

			// Disabling the arrays and unbinding both targets lets later GL code start without
			// this batch's arrays or buffers bound.
			gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			gl11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			gl11.glDisableClientState(GL11.GL_COLOR_ARRAY);
			
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			
			// Resetting every counter empties the batch so the same arrays are refilled from the
			// start for the next frame.
			vertexOffset = (quadCount = 0);
			texCoordOffset = 0;
			indexCount = 0;
			colorOffset = 0;
			gl.glPopMatrix();

		}
	}

	public final float[] getTexCoords()
	{
		return texCoords;
	}

	public final int getTexCoordOffset()
	{
		return texCoordOffset;
	}
}
