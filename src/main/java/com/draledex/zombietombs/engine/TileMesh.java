package com.draledex.zombietombs.engine;

import android.opengl.Matrix;

import com.draledex.zombietombs.Game;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class TileMesh {
	public static int textureId = 0;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private ShortBuffer indexBuffer;
	private float uStep = 0.0f, vStep = 0.0f;
	private int texCols = 0, texRows = 0;
	private int mapWidth = 0, mapHeight = 0, tileSize = 0;
	private float[] uOffsets = null;
	private float[] vOffsets = null;
	private byte[][] tileTypes = null;
	long timestamp = 0;
	boolean built = false;
	float depth = 0.0f;
	private float tintRed = 1.0f, tintGreen = 1.0f, tintBlue = 1.0f;
	private Tween fader = new Tween();
	// VBO data
	private int vertexBufferId = 0, texCoordBufferId = 0, indexBufferId = 0;
	private int vertexFloatCount = 0;
	private int indexCount = 0;
	private int texCoordFloatCount = 0;

	/**
	 * The fade starts from the current tint, so a fade already in progress continues from where it
	 * is.
	 */
	public final void fadeToRed() {
		final int FADE_TIME = 200;
		fader.startFade(tintRed, tintGreen, tintBlue, FADE_TIME);
		fader.setTarget(1.0f, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * The tint changes only while fader is running. Afterwards it keeps its last value.
	 */
	public final void updateFade(long timeStamp) {
		// Iterate tintRed, tintGreen and tintBlue according to fader
		// info, etc
		if (fader.isRunning()) {
			fader.update(timeStamp);
			tintRed = fader.red;
			tintGreen = fader.green;
			tintBlue = fader.blue;
		}
	}

	/**
	 * Upload the built mesh buffers into VBOs
	 * 
	 * @param gl
	 */
	public final void uploadBuffers(GL10 gl) {
		// Allocate buffer handles
		vertexBufferId = Game.getBufferHandles()[0];
		texCoordBufferId = Game.getBufferHandles()[1];
		indexBufferId = Game.getBufferHandles()[2];
		// This needs a GL11 context, because VBO calls are GL11-only. Call it after buildMesh,
		// since the buffers and counts come from there.
		GL11 gl11 = (GL11)gl;
		
		// upload vertex buffer
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		// Byte size is count * 32 / 8, so 640 floats upload as 2560 bytes.
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexFloatCount * Float.SIZE/Byte.SIZE, vertexBuffer, GL11.GL_STATIC_DRAW);
		// upload texture coordinates
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordFloatCount * Float.SIZE/Byte.SIZE, texCoordBuffer, GL11.GL_STATIC_DRAW);
		// upload index buffer
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexCount * Short.SIZE/Byte.SIZE, indexBuffer, GL11.GL_STATIC_DRAW);
		// Unbind buffers
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Build a VBO from a game world map
	 * 
	 * @param gameWorld
	 *            A game world that contains a map description (tile flags
	 *            etc)
	 * @param tileTypes
	 *            Tile type (texture tile index) per map position
	 * @return Always true
	 */
	public final boolean buildMesh(GameWorld gameWorld, GridSize gridSize, byte[][] tileTypes) {
		mapWidth = gridSize.width;
		mapHeight = gridSize.height;
		tileSize = gridSize.tileSize;
		int halfWidth = gridSize.tileSize / 2;
		int halfHeight = gridSize.tileSize / 2;
		int f = 0;
		// Each tile takes eight floats (four x,y corners) and six indices (two triangles). A 10x8
		// map gives 640 floats and 480 indices.
		float[] vertexCoords = new float[8 * gridSize.width * gridSize.height];
		short[] indices = new short[6 * gridSize.width * gridSize.height];
		int i = 0, index = 0, vertex = 0;// index in to indices, vertexCoords and vertex number
		float[] mModel = new float[16];
		float[] mRotation = new float[16];
		float[] outMatrix = new float[16];
		float inVector[] = new float[4], outVector[] = new float[4];

		// Build vertex coords (one quad per tile)
		float tx = 0.0f, ty = 0.0f;// loop vars
		float theta = 0.0f;
		// outer loop covers world space (rows)
		for (int y = 0; y < gridSize.height; y++) {
			tx = 0;// next row
			// inner loop covers world space (columns)
			for (int x = 0; x < gridSize.width; x++) {
				// rotation
				theta = 0.0f;
				// Only the first set bit among 0x20, 0x40 and 0x80 is used, checked in that order.
				// If none is set, the tile is not rotated.
				f = gameWorld.getTileFlags(x, y);
				// Rotate 90 degrees
				if ((f & 0x20) != 0)
					theta = 90.0f;
				// Rotate 180 degrees
				else if ((f & 0x40) != 0)
					theta = 180.0f;
				// Rotate 270 degrees
				else if ((f & 0x80) != 0)
					theta = 270.0f;
				// Set up matrix, (rotate, translate to center etc)
				Matrix.setIdentityM(mRotation, 0);
				Matrix.setIdentityM(mModel, 0);
				Matrix.setIdentityM(outMatrix, 0);
				// The quad is built around its cell centre (tx + half tile, ty + half tile), and
				// model * rotation rotates the corners about that centre before translating. This
				// keeps a rotated tile inside its own cell.
				Matrix.translateM(mModel, 0, GameWorld.tileSize / 2 + tx,
						GameWorld.tileSize / 2 + ty, 0f);// centre
				Matrix.setRotateM(mRotation, 0, theta, 0f, 0f, 1.0f);
				// Apply rotation angle
				Matrix.multiplyMM(outMatrix, 0, mModel, 0, mRotation, 0);
				// Transform vectors according to matrix
				// Top left
				inVector[0] = -halfWidth;
				inVector[1] = -halfHeight;
				inVector[2] = 0f;
				inVector[3] = 1.0f;
				Matrix.multiplyMV(outVector, 0, outMatrix, 0, inVector, 0);
				// Corners are stored top-left, top-right, bottom-left, bottom-right, so each
				// tile's triangles are (0,1,2) and (2,3,1). draw() sets clockwise front faces to
				// match this order.
				vertexCoords[index + 0] = outVector[0];// top left x
				vertexCoords[index + 1] = outVector[1];// top left y
				// Top right
				inVector[0] = halfWidth;
				inVector[1] = -halfHeight;
				inVector[2] = 0f;
				inVector[3] = 1.0f;
				Matrix.multiplyMV(outVector, 0, outMatrix, 0, inVector, 0);
				vertexCoords[index + 2] = outVector[0];// top right x
				vertexCoords[index + 3] = outVector[1];// top right y
				// bottom left
				inVector[0] = -halfWidth;
				inVector[1] = halfHeight;
				inVector[2] = 0f;
				inVector[3] = 1.0f;
				Matrix.multiplyMV(outVector, 0, outMatrix, 0, inVector, 0);
				vertexCoords[index + 4] = outVector[0];// bottom left x
				vertexCoords[index + 5] = outVector[1];// bottom left y
				// bottom right
				inVector[0] = halfWidth;
				inVector[1] = halfHeight;
				inVector[2] = 0f;
				inVector[3] = 1.0f;
				Matrix.multiplyMV(outVector, 0, outMatrix, 0, inVector, 0);
				vertexCoords[index + 6] = outVector[0];// bottom right x
				vertexCoords[index + 7] = outVector[1];// bottom right y

				// create indexing, two triangles per quad
				// top-left first tri
				indices[i + 0] = (short) (vertex + 0);
				// top-right
				indices[i + 1] = (short) (vertex + 1);
				// bottom left
				indices[i + 2] = (short) (vertex + 2);
				// bot-left second tri
				indices[i + 3] = (short) (vertex + 2);
				// bottom right
				indices[i + 4] = (short) (vertex + 3);
				// top-right again
				indices[i + 5] = (short) (vertex + 1);
				// Each tile adds 4 vertices. Indices are cast to short but drawn as
				// GL_UNSIGNED_SHORT, so vertex numbers stay valid up to 65535, which is 16384
				// tiles.
				i += 6;
				vertex += 4;
				index += 8;
				tx += GameWorld.tileSize;
			}
			ty += GameWorld.tileSize;
		}
		// Init vertex byte buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());

		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertexCoords);
		vertexBuffer.position(0);

		// Build the (short) index buffer
		ByteBuffer indexb = ByteBuffer.allocateDirect(indices.length * 2);
		indexb.order(ByteOrder.nativeOrder());
		indexBuffer = indexb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);// start from the 1st one

		// Prepare to map from 2D texture
		uStep = 1.0f / gridSize.texCols;
		vStep = 1.0f / gridSize.texRows;
		texCols = gridSize.texCols;
		texRows = gridSize.texRows;
		this.tileTypes = tileTypes;

		// Set up lists of UV start point indices for quick lookups
		uOffsets = new float[texCols * texRows];
		vOffsets = new float[texCols * texRows];
		// Generate a U offset per tile index
		for (i = 0; i < texCols * texRows; i++) {
			if (((i % texCols) * uStep) == 0.0f)
				uOffsets[i] = 0.0f;
			else
				uOffsets[i] = (i % texCols) * uStep;
		}
		// Generate a V offset per tile index
		for (i = 0; i < texCols * texRows; i++) {
			if (((i / texCols) * vStep) == 0.0f)
				vOffsets[i] = 0.0f;
			else
				vOffsets[i] = (i / texCols) * vStep;
		}

		// Generate UV coords for tiles per vertex
		float[] texCoordLookup = new float[8 * gridSize.width * gridSize.height];
		// Loops for top-left of each quad UV coord
		index = 0;// Current vertex position by index
		// This uses the same row-then-column order as the vertex loop, so each 8-float UV block
		// lines up with its tile's four vertices.
		for (int y = 0; y < gridSize.height; y++) {
			for (int x = 0; x < gridSize.width; x++) {
				// Get tile type from tile map
				byte tileType = this.tileTypes[x][y];
				int tileFlags = gameWorld.getTileFlags(x, y);
				// Calculate UV coords for each of this particular type
				// of tile's vertices (4 per quad)
				float u = 0.0f, v = 0.0f;
				float u2 = 0.0f, v2 = 0.0f;

				u = uOffsets[tileType];
				v = vOffsets[tileType];
				u2 = uOffsets[tileType] + uStep;
				v2 = vOffsets[tileType] + vStep;

				// Mirror horizontally
				if ((tileFlags & 0x10000) != 0) {
					texCoordLookup[index + 0] = u2;
					texCoordLookup[index + 1] = v;
					texCoordLookup[index + 2] = u;
					texCoordLookup[index + 3] = v;
					texCoordLookup[index + 4] = u2;
					texCoordLookup[index + 5] = v2;
					texCoordLookup[index + 6] = u;
					texCoordLookup[index + 7] = v2;
				}
				// Mirror vertically
				else if ((tileFlags & 0x20000) != 0) {
					texCoordLookup[index + 0] = u;
					texCoordLookup[index + 1] = v2;
					texCoordLookup[index + 2] = u2;
					texCoordLookup[index + 3] = v2;
					texCoordLookup[index + 4] = u;
					texCoordLookup[index + 5] = v;
					texCoordLookup[index + 6] = u2;
					texCoordLookup[index + 7] = v;
				} else {
					// Normal
					// st
					texCoordLookup[index + 0] = uOffsets[tileType];
					texCoordLookup[index + 1] = vOffsets[tileType];
					// ft
					texCoordLookup[index + 2] = uOffsets[tileType] + uStep;
					texCoordLookup[index + 3] = vOffsets[tileType];
					// sb
					texCoordLookup[index + 4] = uOffsets[tileType];
					texCoordLookup[index + 5] = vOffsets[tileType] + vStep;
					// fb
					texCoordLookup[index + 6] = uOffsets[tileType] + uStep;
					texCoordLookup[index + 7] = vOffsets[tileType] + vStep;
				}
				index += 8;
			}
		}// End looping through world map

		// Init texcoord lookups
		ByteBuffer vbuf = ByteBuffer.allocateDirect(texCoordLookup.length * 4);
		vbuf.order(ByteOrder.nativeOrder());

		texCoordBuffer = vbuf.asFloatBuffer();
		texCoordBuffer.put(texCoordLookup);
		texCoordBuffer.position(0);

		// uploadBuffers and draw use these counts. They are zero until buildMesh runs.
		vertexFloatCount = vertexCoords.length;
		indexCount = indices.length;
		texCoordFloatCount = texCoordLookup.length;
		return true;
	}

	/**
	 * Start fading to white
	 */
	public final void fadeToWhite() {
		final int FADE_TIME = 200;
		fader.startFade(tintRed, tintGreen, tintBlue, FADE_TIME);
		fader.setTarget(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/**
	 * Draw the level (2D level tiled map) using the current tint
	 * 
	 * @param gl
	 */
	public final void draw(GL10 gl) {
		GL11 gl11 = (GL11)gl;
				
		gl.glPushMatrix();
		// Point to vertices and coords
		gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		// Clockwise winding.
		gl.glFrontFace(GL10.GL_CW);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);//GL_ARRAY_BUFFER for vertex coords
		gl11.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);
		
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);//GL_ARRAY_BUFFER for UVs
		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
		gl.glColor4f(tintRed, tintGreen, tintBlue, 1.0f);
		
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		gl11.glDrawElements(GL11.GL_TRIANGLES, indexCount ,
							GL11.GL_UNSIGNED_SHORT , 0);
		// disable client states
		gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		
		// The tint is reset to white after drawing so that later draws are not coloured by it.
		gl.glPopMatrix();
		// Reset colour
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}
}
