/*
 * Base game object that keeps a 16.16 fixed-point position, a facing angle, tile-based wall
 * clipping, box-to-box contacts and a textured quad for batched drawing. The first constructor
 * call builds shared UV tables for a 16x16 sprite sheet, and each actor gets its own pool of
 * contact records. setSprite must run before draw because it allocates the matrices draw writes
 * through. Each frame, update eases angle toward targetAngle and clears the contact count, and
 * collidesWith then records contacts on both actors. draw turns position and angle changes since
 * the previous draw into incremental matrix updates, then writes four corners and their UVs into
 * the renderer's arrays.
 */
package com.draledex.zombietombs.entities;

import android.opengl.Matrix;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.GridEntity;

import java.nio.FloatBuffer;

public class Actor {

	public int typeCode = 0;
	public int cost = 0;
	public boolean blocking = false;
	public int ownerId = -1;
	/** The level record's fourth int. */
	public int data = 0;
	/** Sort key of for-sale items, from the level record. */
	public int order = 0;

	/**
	 * Direction bits; diagonals are ORed pairs, so dirUp | dirRight is 0x22, which turnTo maps to
	 * 45 degrees and opposite maps to 0x14.
	 */
	protected final int dirUp = 2;
	protected final int dirDown = 4;
	protected final int dirN = 8;
	protected final int dirLeft = 16;
	protected final int dirRight = 32;

	/**
	 * collidesWith only tests a pair when both actors have bit 6 set; isHidden reports bit 7.
	 */
	protected final int collideBit = 1 << 6;
	protected final int sideBit = 1 << 7;

	protected int animFrame = 0;
	protected ActorState state = ActorState.NONE;
	public int flags = 0;

	public int frameCount = 0;
	public int spriteVariant = 0;

	// Controller
	public Point velocity = new Point();
	public int offsetX = 0;
	public int offsetY = 0;

	// Transform
	public static final int tileSize;
	/**
	 * Recomputed from position by clipMove and updateLight as the pixel coordinate divided by
	 * tileSize.
	 */
	public Point tile = new Point();
	/**
	 * 16.16 fixed point: position.x >> 16 is the pixel x, so pixel 40 is stored as 40 << 16.
	 */
	public Point position = new Point();
	protected Point tileOffset = new Point();
	/**
	 * Position at the previous draw; draw moves modelMatrix only by the pixel difference from it.
	 */
	private Point lastPosition = new Point();
	/**
	 * Half-extent in pixels that clipMove adds to or subtracts from the in-tile offset to find the
	 * actor's leading edge.
	 */
	public int reach = 0;
	/**
	 * Angle already applied to rotationMatrix; draw rotates by angle minus this value.
	 */
	private float lastAngle = 0;
	protected float targetAngle = 0;
	/**
	 * Degrees added to angle on each update while turning, +5 or -5, signed for the shorter way
	 * round.
	 */
	private float turnStep = 0;
	protected float angle = 0.0f;
	protected float rotation = 0.0f;
	public float speed = 0;
	public boolean visible = false;
	private final int maxSteps = 5;

	// Combat
	public boolean attacking = false;
	protected boolean knockedBack = false;

	// Collision
	protected Contact[] contacts = null;
	public Point hitMin = new Point();
	public Point hitMax = new Point();
	protected final int sizeTiny = 1;
	protected final int sizeSmall = 4;
	protected final int sizeMedium = 8;
	protected final int sizeLarge = 16;
	protected final int sizeHuge = 32;
	/**
	 * Size of each actor's contact pool; further contacts within one frame are dropped.
	 */
	final int maxContacts = 10;

	// Rendering
	protected FloatBuffer vertexBuffer = null;
	protected FloatBuffer uvBuffer = null;
	protected float[] color = null;
	protected int textureId = 0;
	protected long spawnTime = 0;
	protected int drawWidth = 0;
	protected int drawHeight = 0;
	protected float baseU = 0.0f;
	protected float baseV = 0.0f;
	protected float cellWidthUv = 0.0f;
	protected float cellHeightUv = 0.0f;
	protected int cellWidth = 0;
	protected int cellHeight = 0;

	// Combat
	protected AttackSlot[] attacks = null;
	protected int attackIndex = 0;

	public float alpha = 0.0f;
	public boolean active = false;
	/**
	 * Quad size in pixels that draw centres on the position.
	 */
	public int spriteWidth = tileSize;
	public int spriteHeight = tileSize;
	protected int hitPoints = 100;
	protected boolean hasTarget = false;
	public String name = new String("");
	public String label = new String("");
	public boolean paused = false;

	// Rendering pipeline matrices
	float[] modelMatrix = null;
	float[] rotationMatrix = null;
	float[] tempMatrix = null;
	float[] combinedMatrix = null;
	float[] localPoint = null;
	float[] worldPoint = null;

	// Lighting
	public int lightLevel = -1;

	private static float[] quadVerts = new float[12];
	private static float[] quadUvs = new float[8];

	public static int spriteTexture = 0;
	protected static float[] textureU = null;
	protected static float[] textureV = null;
	/**
	 * Guards the one-time build of the static UV tables.
	 */
	private static boolean texturesReady = false;

	static {
		tileSize = GameWorld.tileSize;
	}

	/**
	 * Number of filled entries in contacts; update clears it and collidesWith advances it.
	 */
	protected short contactCount;

	public Actor() {
		// Contacts are allocated once per actor and reused, so collidesWith does not allocate.
		contacts = new Contact[maxContacts];

		for (int i = 0; i < maxContacts; i++) {
			contacts[i] = new Contact(this);
		}

		contactCount = 0;

		if (!texturesReady) {
			initTextureCoords();
		}

		// Opaque white, leaving texture colours unchanged until setColor tints them.
		color = new float[4];
		color[0] = 1;
		color[1] = 1;
		color[2] = 1;
		color[3] = 1;
	}

	/**
	 * Packs the signs of dirX and dirY into bits: x uses 0x02 for positive and 0x04 for negative,
	 * y uses 0x10 and 0x20, and zero adds nothing, so (0, 0) gives 0 and (1, -1) gives 0x22.
	 */
	public static int combineDirs(int dirX, int dirY) {
		int result = 0;

		if (dirX > 0) {
			result |= 0x02;
		} else if (dirX < 0) {
			result |= 0x04;
		}

		if (dirY > 0) {
			result |= 0x10;
		} else if (dirY < 0) {
			result |= 0x20;
		}

		return result;
	}

	/**
	 * Index i maps to u = (i % 16) / 16 and v = (i / 16) / 16, so index 171 gives u 0.6875 and v
	 * 0.625.
	 */
	private static void initTextureCoords() {
		textureU = new float[256];
		textureV = new float[256];

		for (int col = 0; col < 256; col++) {
			textureU[col] = (col % 16) * 0.0625f;
		}

		for (int row = 0; row < 256; row++) {
			textureV[row] = (row / 16) * 0.0625f;
		}

		texturesReady = true;
	}

	/**
	 * Swaps each direction with its reverse, diagonals included (0x22 with 0x14, 0x24 with 0x12);
	 * any other input, 0 included, yields 0.
	 */
	public static int opposite(int direction) {
		int result = 0;

		switch (direction) {
		case 0x04:
			result = 0x02;
			break;
		case 0x02:
			result = 0x04;
			break;
		case 0x20:
			result = 0x10;
			break;
		case 0x10:
			result = 0x20;
			break;
		case 0x22:
			result = 0x14;
			break;
		case 0x14:
			result = 0x22;
			break;
		case 0x24:
			result = 0x12;
			break;
		case 0x12:
			result = 0x24;
			break;
		}

		return result;
	}

	/**
	 * Checks whether this frame's velocity carries the leading edge out of the actor's tile and,
	 * if so, reads the neighbouring tile flags. Returns the flags of a solid tile (bit 0x01) that
	 * stops the move, or 0, and writes -1, 0 or 1 per axis into delta for a blocked direction.
	 * delta is left untouched when velocity is zero.
	 */
	public final int clipMove(GameWorld world, Point delta) {
		int result = 0;
		int moveX = 0;
		int moveY = 0;

		int posX = position.x >> 16;
		int posY = position.y >> 16;

		tile.x = posX / GameWorld.tileSize;
		tile.y = posY / GameWorld.tileSize;

		tileOffset.x = posX % GameWorld.tileSize;
		tileOffset.y = posY % GameWorld.tileSize;

		if (!Point.isZero(velocity)) {
			// A negative feet value or a head past tileSize means the body overlaps the next
			// column or row; if tileSize were 32, offset 30 with reach 4 gives headX 34, which
			// sets nearRight.
			int feetX = tileOffset.x - reach;
			int feetY = tileOffset.y - reach;
			int headX = tileOffset.x + reach;
			int headY = tileOffset.y + reach;

			boolean nearLeft = false;
			boolean nearRight = false;
			boolean nearBottom = false;
			boolean nearTop = false;

			if (feetX < 0) {
				nearLeft = true;
			} else if (headX > GameWorld.tileSize) {
				nearRight = true;
			}

			if (feetY < 0) {
				nearBottom = true;
			} else if (headY > GameWorld.tileSize) {
				nearTop = true;
			}

			int checkX = reach;
			int checkY = reach;
			int dirX = 0;
			int dirY = 0;

			if (velocity.x != 0) {
				dirX = 1;
			}

			if (velocity.y != 0) {
				dirY = 1;
			}

			if (velocity.x < 0) {
				checkX = -checkX;
				dirX = -dirX;
			}

			if (velocity.y < 0) {
				checkY = -checkY;
				dirY = -dirY;
			}

			// Leading edge in fixed point: offset plus or minus reach, plus the velocity step, so
			// velocity uses the same 16.16 units as position.
			int frontX = checkX << 16;
			frontX += tileOffset.x << 16;
			frontX += velocity.x;

			int frontY = tileOffset.y << 16;
			frontY += velocity.y;
			frontY += checkY << 16;

			int frontTileX = frontX >> 16;
			int frontTileY = frontY >> 16;

			boolean needCheckX = false;
			boolean needCheckY = false;

			// An axis needs a tile check only when the leading edge leaves the tile, that is below
			// 0 or at tileSize or beyond.
			if (frontTileX < GameWorld.tileSize)
				needCheckX = frontTileX < 0;
			else {
				needCheckX = true;
			}

			if (frontTileY < GameWorld.tileSize)
				needCheckY = frontTileY < 0;
			else {
				needCheckY = true;
			}

			if (needCheckX) {
				int tileX = tile.x + dirX;
				int tileY = tile.y;

				int aheadFlags = world.getTileFlags(tileX, tileY);
				int aheadMove;

				// Only a solid tile ahead yields a move sign and its flags; otherwise this axis
				// reports nothing unless the overlapped neighbour row is solid.
				if ((aheadFlags & 0x01) != 0) {
					aheadMove = dirX;
				} else {
					aheadFlags = 0;
					aheadMove = 0;
				}

				// A solid tile in the row the actor overlaps also blocks the move
				if (nearTop) {
					tileY = tile.y + 1;
					result = world.getTileFlags(tileX, tileY);
					moveX = dirX;

					if ((result & 0x01) == 0) {
						result = aheadFlags;
						moveX = aheadMove;
					}
				} else if (nearBottom) {
					tileY = tile.y - 1;
					result = world.getTileFlags(tileX, tileY);
					moveX = dirX;

					if ((result & 0x01) == 0) {
						result = aheadFlags;
						moveX = aheadMove;
					}
				} else {
					result = aheadFlags;
					moveX = aheadMove;
				}
			}

			if (needCheckY) {
				int tileX = tile.x;
				int tileY = tile.y + dirY;

				int aheadFlags = world.getTileFlags(tileX, tileY);
				int aheadMove;

				if ((aheadFlags & 0x01) != 0) {
					aheadMove = dirY;
				} else {
					// When the tile is not solid, the X-axis result is kept so that a blocked X
					// move is still returned.
					aheadFlags = result;
					aheadMove = 0;
				}

				// A solid tile in the column the actor overlaps also blocks the move
				if (nearLeft) {
					tileX = tile.x - 1;
					result = world.getTileFlags(tileX, tileY);
					moveY = dirY;

					if ((result & 0x01) == 0) {
						result = aheadFlags;
						moveY = aheadMove;
					}
				} else if (nearRight) {
					tileX = tile.x + 1;
					result = world.getTileFlags(tileX, tileY);
					moveY = dirY;

					if ((result & 0x01) == 0) {
						result = aheadFlags;
						moveY = aheadMove;
					}
				} else {
					result = aheadFlags;
					moveY = aheadMove;
				}
			}

			delta.x = moveX;
			delta.y = moveY;
		}

		return result;
	}

	public void stop() {
		active = false;
		state = ActorState.NONE;
	}

	public void setColor(float red, float green, float blue, float alpha) {
		color[0] = red;
		color[1] = green;
		color[2] = blue;
		color[3] = alpha;
	}

	public void onDamage(int amount) {
	}

	/**
	 * Sets targetAngle for the eight direction values and leaves it unchanged for any other value.
	 * With immediate the facing snaps; otherwise turnStep becomes 5 degrees in the shorter
	 * direction and angle restarts from the old target. Turning from 0 to 270 gives a difference
	 * of 270, so the step flips to -5 and update steps through 360, 355 and so on.
	 */
	protected final void turnTo(int direction, boolean immediate) {
		float oldAngle = targetAngle;

		switch (direction) {
		case dirUp:
			targetAngle = 90.0f;

			break;
		case dirDown:
			targetAngle = 270.0f;

			break;
		case dirLeft:
			targetAngle = 180.0f;

			break;
		case dirRight:
			targetAngle = 0.0f;

			break;
		case dirUp | dirRight:
			targetAngle = 45.0f;

			break;
		case dirDown | dirRight:
			targetAngle = 315.0f;

			break;
		case dirUp | dirLeft:
			targetAngle = 135.0f;

			break;
		case dirDown | dirLeft:
			targetAngle = 225.0f;

			break;
		}

		if (!immediate) {
			int deltaAngle = 0;

			if (oldAngle != targetAngle) {
				deltaAngle = (int) Math.abs(targetAngle - oldAngle);

				if (targetAngle > oldAngle) {
					turnStep = 5.0f;
				} else {
					turnStep = -5.0f;
				}

				if (deltaAngle > 180) {
					turnStep = -turnStep;
				}

				angle = oldAngle;
			}
		} else {
			angle = targetAngle;
			turnStep = 0;
		}
	}

	public void setState(ActorState state) {
		this.state = state;
	}

	public void applyTo(Necromancer necro) {
	}

	/**
	 * A null config keeps the previous cell sizes but still resets the matrices and spawnTime.
	 */
	public void setSprite(EmitterConfig config) {
		if (config != null) {
			cellWidthUv = 1.0f / config.frameWidth;
			cellHeightUv = 1.0f / config.frameHeight;

			cellWidth = config.frameWidth;
			cellHeight = config.frameHeight;

			drawWidth = config.sheetWidth;
			drawHeight = config.sheetHeight;
		}

		spawnTime = System.currentTimeMillis();

		modelMatrix = new float[16];
		rotationMatrix = new float[16];
		combinedMatrix = new float[16];
		tempMatrix = new float[16];
		localPoint = new float[4];
		worldPoint = new float[4];

		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.setIdentityM(combinedMatrix, 0);

		lastPosition.x = position.x;
		lastPosition.y = position.y;

		// The rotation matrix starts over, so the next draw applies the whole angle again.
		Matrix.setRotateM(rotationMatrix, 0, rotation, 0, 0, 1);
		lastAngle = 0;

		// The model matrix starts at the current pixel position, matching lastPosition, so the
		// first draw adds no further translation.
		Matrix.translateM(modelMatrix, 0, position.x >> 16, position.y >> 16, 0);
	}

	/** Runs after setSprite on pooled actors, which start inactive; nothing more to do here. */
	public void init() {
	}

	public void activate(GameWorld world) {
		active = true;
	}

	/**
	 * Steps angle by turnStep until it is within one step of targetAngle, then snaps to it.
	 * Wrapping sets 360 and above back to 0, and sets 0 and below up to 360 unless the target is
	 * 0, so a turn can end at 0. Inactive or dead actors keep their angle and contacts.
	 */
	public void update(GameWorld world, long delta) {
		if (active) {
			if (state != ActorState.DEAD) {
				if (angle != targetAngle) {
					if (Math.abs(angle - targetAngle) < Math.abs(turnStep)) {
						angle = targetAngle;
					} else {
						angle += turnStep;

						if (angle >= 360) {
							angle = 0;
						} else if (angle <= 0 && targetAngle != 0) {
							angle = 360;
						}
					}
				}

				// Contacts are per frame; collision checks after this call refill them.
				contactCount = 0;
			}
		}
	}

	/**
	 * Appends one quad only when the renderer still has room below its capacity. The four corners
	 * of a spriteWidth by spriteHeight box centred on the origin are transformed into world space.
	 */
	public void draw(Renderer renderer) {
		if (active) {
			int vbCount = renderer.quadCount;
			int vbIndicesPerElement = renderer.capacity;

			// Sprites past the renderer's capacity are skipped.
			if (vbCount < vbIndicesPerElement) {
				float[] vertexBuffer = renderer.getVertices();
				int vPos = renderer.getVertexOffset();
				float[] uvBuffer = renderer.getTexCoords();
				int uvPos = renderer.getTexCoordOffset();

				// Uses the difference of whole-pixel positions, so fractional movement carries
				// over until it crosses a pixel.
				int translateX = (position.x >> 16) - (lastPosition.x >> 16);
				int translateY = (position.y >> 16) - (lastPosition.y >> 16);

				Matrix.translateM(modelMatrix, 0, translateX, translateY, 0);

				lastPosition.x = position.x;
				lastPosition.y = position.y;

				if (angle != lastAngle) {
					float deltaAngle = angle - lastAngle;

					Matrix.rotateM(rotationMatrix, 0, deltaAngle, 0, 0, 1);

					lastAngle = angle;
				}

				// Model times rotation turns the quad about its own centre before moving it into
				// place.
				Matrix.multiplyMM(combinedMatrix, 0, modelMatrix, 0, rotationMatrix, 0);

				// Integer division, so a width of 33 gives a half width of 16.
				float halfW = spriteWidth / 2;
				float halfH = spriteHeight / 2;

				localPoint[0] = -halfW;
				localPoint[1] = -halfH;
				localPoint[2] = 0;
				localPoint[3] = 1;

				Matrix.multiplyMV(worldPoint, 0, combinedMatrix, 0, localPoint, 0);

				// Corners are written in the order (-halfW, -halfH), (halfW, -halfH), (-halfW,
				// halfH), (halfW, halfH), two floats each.
				vertexBuffer[vPos + 0] = worldPoint[0];
				vertexBuffer[vPos + 1] = worldPoint[1];

				localPoint[0] = halfW;
				localPoint[1] = -halfH;
				localPoint[2] = 0;
				localPoint[3] = 1;

				Matrix.multiplyMV(worldPoint, 0, combinedMatrix, 0, localPoint, 0);

				vertexBuffer[vPos + 2] = worldPoint[0];
				vertexBuffer[vPos + 3] = worldPoint[1];

				localPoint[0] = -halfW;
				localPoint[1] = halfH;
				localPoint[2] = 0;
				localPoint[3] = 1;

				Matrix.multiplyMV(worldPoint, 0, combinedMatrix, 0, localPoint, 0);

				vertexBuffer[vPos + 4] = worldPoint[0];
				vertexBuffer[vPos + 5] = worldPoint[1];

				localPoint[0] = halfW;
				localPoint[1] = halfH;
				localPoint[2] = 0;
				localPoint[3] = 1;

				Matrix.multiplyMV(worldPoint, 0, combinedMatrix, 0, localPoint, 0);

				vertexBuffer[vPos + 6] = worldPoint[0];
				vertexBuffer[vPos + 7] = worldPoint[1];

				// UVs cover one sheet cell starting at baseU and baseV, in the same corner order
				// as the vertices.
				float u1 = baseU + cellWidthUv;
				float v1 = baseV + cellHeightUv;

				uvBuffer[uvPos + 0] = baseU;
				uvBuffer[uvPos + 1] = baseV;
				uvBuffer[uvPos + 2] = u1;
				uvBuffer[uvPos + 3] = baseV;
				uvBuffer[uvPos + 4] = baseU;
				uvBuffer[uvPos + 5] = v1;
				uvBuffer[uvPos + 6] = u1;
				uvBuffer[uvPos + 7] = v1;

				renderer.addColorQuad(color);
			}
		}
	}

	/**
	 * Edges that only touch count as overlap. On a hit each actor records the other with side
	 * flags, 0x08 and 0x10 on X and 0x01 and 0x04 on Y, the two actors getting opposite bits. When
	 * both boxes are square, only the axis with the larger overlap measure is flagged; otherwise
	 * both axes can be flagged.
	 */
	public final boolean collidesWith(Actor other) {
		boolean collided = false;

		if ((other.flags & collideBit) != 0) {
			if ((this.flags & collideBit) != 0) {
				final int thisX = position.x >> 16;
				final int thisY = position.y >> 16;
				final int otherX = other.position.x >> 16;
				final int otherY = other.position.y >> 16;

				byte thisContactFlags = 0;
				byte otherContactFlags = 0;

				// Hit box bounds are offsets from the pixel position, so hitMin.x -16 at x 100
				// gives a left edge of 84.
				int thisAbsLeft = hitMin.x + thisX;
				int otherAbsLeft = other.hitMin.x + otherX;
				int thisAbsRight = hitMax.x + thisX;
				int otherAbsRight = other.hitMax.x + otherX;
				int thisAbsBottom = hitMin.y + thisY;
				int otherAbsBottom = other.hitMin.y + otherY;
				int thisAbsTop = hitMax.y + thisY;
				int otherAbsTop = other.hitMax.y + otherY;

				if (!(thisAbsTop < otherAbsBottom)) {
					if (!(thisAbsBottom > otherAbsTop)) {
						if (!(thisAbsRight < otherAbsLeft)) {
							if (!(thisAbsLeft > otherAbsRight)) {
								boolean resolveX = false;
								boolean resolveY = false;

								int thisWidth = hitMax.x - hitMin.x;
								int thisHeight = hitMax.y - hitMin.y;
								int otherWidth = other.hitMax.x - other.hitMin.x;
								int otherHeight = other.hitMax.y - other.hitMin.y;

								if (thisWidth == thisHeight && otherWidth == otherHeight) {
									int xOverlap = 0;

									if (thisAbsLeft < otherAbsLeft) {
										xOverlap = otherAbsRight - thisAbsLeft;
									} else {
										xOverlap = thisAbsRight - otherAbsLeft;
									}

									int yOverlap = 0;

									if (thisAbsBottom < otherAbsBottom) {
										yOverlap = otherAbsTop - thisAbsBottom;
									} else {
										yOverlap = thisAbsTop - otherAbsBottom;
									}

									if (xOverlap > yOverlap) {
										resolveX = true;
									} else {
										resolveY = true;
									}
								} else {
									resolveX = true;
									resolveY = true;
								}

								// If this box lies further right on both edges, it gets 0x08 and
								// the other gets 0x10; the reverse applies when it lies further
								// left, and equal edges take the first branch.
								if (thisAbsLeft >= otherAbsLeft && thisAbsRight >= otherAbsRight && resolveX) {
									otherContactFlags |= 0x10;
									thisContactFlags |= 0x08;
								} else if (thisAbsLeft <= otherAbsLeft && thisAbsRight <= otherAbsRight && resolveX) {
									thisContactFlags |= 0x10;
									otherContactFlags |= 0x08;
								}

								if (thisAbsBottom >= otherAbsBottom && thisAbsTop >= otherAbsTop && resolveY) {
									otherContactFlags |= 0x01;
									thisContactFlags |= 0x04;
								} else if (thisAbsBottom <= otherAbsBottom && thisAbsTop <= otherAbsTop && resolveY) {
									thisContactFlags |= 0x01;
									otherContactFlags |= 0x04;
								}

								// Each side records independently; a full pool drops only that
								// side's record, and the method still returns true.
								if (contactCount < maxContacts) {
									contacts[contactCount].actor = other;
									contacts[contactCount].blockedSides = thisContactFlags;
									contactCount += 1;
								}

								if (other.contactCount < maxContacts) {
									other.contacts[other.contactCount].actor = this;
									other.contacts[other.contactCount].blockedSides = otherContactFlags;
									other.contactCount += 1;
								}

								collided = true;
							}
						}
					}
				}
			}
		}

		return collided;
	}

	protected boolean blocksPath(GameWorld world, Actor other) {
		return false;
	}

	public void onReady() {
	}

	/**
	 * Turns the clipMove result into per-axis multipliers: 0 where the move runs into a solid tile
	 * in the direction of velocity, 1 elsewhere. With velocity.x -3, nonzero flags and delta.x -1,
	 * delta.x becomes 0, while a delta.y of 0 becomes 1.
	 */
	protected final void adjustMove(GameWorld world, Point delta) {
		int clipFlags = clipMove(world, delta);

		boolean skipX = true;
		boolean skipY = true;

		if (clipFlags != 0) {
			int deltaX = delta.x;
			int deltaY = delta.y;

			if (deltaX != 0) {
				if (deltaX < 0 && velocity.x < 0) {
					skipX = false;
				} else if (deltaX > 0 && velocity.x > 0) {
					skipX = false;
				}
			}

			if (deltaY != 0) {
				if (deltaY < 0 && velocity.y < 0) {
					skipY = false;
				} else if (deltaY > 0 && velocity.y > 0) {
					skipY = false;
				}
			}
		}

		if (skipX) {
			delta.x = 1;
		} else {
			delta.x = 0;
		}

		if (skipY) {
			delta.y = 1;
		} else {
			delta.y = 0;
		}
	}

	/**
	 * Works like turnTo without the snap option: the modulo keeps the target below 360, and any
	 * change starts an eased turn from the old target.
	 */
	protected final void faceDirection(int direction) {
		float oldAngle = targetAngle;

		switch (direction) {
		case dirUp:
			targetAngle = 90.0f;

			break;
		case dirDown:
			targetAngle = 270.0f;

			break;
		case dirLeft:
			targetAngle = 180.0f;

			break;
		case dirRight:
			targetAngle = 0.0f;

			break;
		case dirUp | dirRight:
			targetAngle = 45.0f;

			break;
		case dirDown | dirRight:
			targetAngle = 315.0f;

			break;
		case dirUp | dirLeft:
			targetAngle = 135.0f;

			break;
		case dirDown | dirLeft:
			targetAngle = 225.0f;

			break;
		}

		targetAngle += 0.0f;
		targetAngle %= 360.0f;

		if (oldAngle != targetAngle) {
			float deltaAngle = Math.abs(targetAngle - oldAngle);

			if (targetAngle > oldAngle) {
				turnStep = 5.0f;
			} else {
				turnStep = -5.0f;
			}

			if (deltaAngle > 180.0f) {
				turnStep = -turnStep;
			}

			angle = oldAngle;
		}
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/**
	 * The top byte of the tile flags selects a waypoint, and its tileIndex becomes lightLevel;
	 * with no waypoint, lightLevel keeps its previous value.
	 */
	public final void updateLight(GameWorld world) {
		tile.x = (position.x >> 16) / GameWorld.tileSize;
		tile.y = (position.y >> 16) / GameWorld.tileSize;

		int tileFlags = world.getTileFlags(tile.x, tile.y);
		GridEntity entity = world.getWaypoint(tileFlags >> 24);

		if (entity != null) {
			lightLevel = entity.tileIndex;
		}
	}

	public final boolean isHidden() {
		return (flags & sideBit) != 0;
	}
}
