/*
 * Loads one level from a binary asset and runs it. loadWorld reads the version, profile, spawn
 * points, a tile-flag grid, doors, actor records, waypoints and exits, and from them builds a
 * linked sprite list, a tile mesh, a pathfinder, a camera and a HUD. startLoading hands the level
 * name to an AsyncLoader, and updateWorld polls that loader each frame. When the loader completes
 * with LOAD_OK, textures are uploaded and the state becomes RUNNING; any other result shows an
 * ErrorReporter and sets ERRORCODE. While running, updateWorld tests collisions, updates each
 * active sprite and fills drawList, which draw renders in the same frame.
 */
package com.draledex.zombietombs.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import com.draledex.zombietombs.ListNode;
import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.R;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.Rng;
import com.draledex.zombietombs.SpriteList;
import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.entities.Actor;
import com.draledex.zombietombs.entities.ActorState;
import com.draledex.zombietombs.entities.BarricadeWall;
import com.draledex.zombietombs.entities.Cooldown;
import com.draledex.zombietombs.entities.CrateContent;
import com.draledex.zombietombs.entities.DialogBox;
import com.draledex.zombietombs.entities.EmitterConfig;
import com.draledex.zombietombs.entities.GameModeButton;
import com.draledex.zombietombs.entities.Gate;
import com.draledex.zombietombs.entities.HornBlast;
import com.draledex.zombietombs.entities.HudLayer;
import com.draledex.zombietombs.entities.InformationScroll;
import com.draledex.zombietombs.entities.Item;
import com.draledex.zombietombs.entities.ItemCrate;
import com.draledex.zombietombs.entities.FloatingText;
import com.draledex.zombietombs.entities.MageEnemy;
import com.draledex.zombietombs.entities.SwingingBlade;
import com.draledex.zombietombs.entities.TextObject;
import com.draledex.zombietombs.entities.MenuState;
import com.draledex.zombietombs.entities.Necromancer;
import com.draledex.zombietombs.entities.Purse;
import com.draledex.zombietombs.entities.ShopItem;
import com.draledex.zombietombs.entities.Speed;
import com.draledex.zombietombs.entities.TitleScreen;
import com.draledex.zombietombs.entities.TrapDoor;
import com.draledex.zombietombs.entities.TutorialSprite;
import com.draledex.zombietombs.entities.WarriorActor;
import com.draledex.zombietombs.entities.ZombieAi;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Objects;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the state of one loaded level. The order of nodes in spriteList matters: firstSpriteNode
 * marks the start of the enemy block, and anchorNode ends the range of sprites that updateWorld
 * tests for collisions. tileSize and scale are static, so every instance shares the values set by
 * the most recent constructor.
 */
public class GameWorld {
    private static final String TAG = GameWorld.class.getSimpleName();

    /**
     * Pixel size of one tile on screen. It is shared by all code that converts pixel positions to
     * tile columns and rows, such as the divisions in refreshInBounds and in loadWorld.
     */
    public static int tileSize = 32;
    /**
     * Ratio of tileSize to the 32-pixel unit that level files use. File coordinates are multiplied
     * by it, so with tileSize 48 the scale is 1.5 and a file x of 64 becomes 96 pixels.
     */
    public static float scale = 1.0f;

    /**
     * Number of ZombieAi enemies created for profile 1 when the level has doors. applyEnemySpeed
     * and startDying walk the same number of nodes.
     */
    private final int clusterCount = 20;
    /**
     * Number of enemies created for every other profile when the level has doors, with the same
     * use in applyEnemySpeed and startDying.
     */
    private final int slotCount = 16;

    /**
     * Zero while no load has failed. Otherwise it holds the ordinal of the loader's LoadResult,
     * which onResume uses to bring the error screen back.
     */
    int errorCode = 0;
    /**
     * Only element 0 is read, and it is handed to the EffectPool that is created after a
     * successful load.
     */
    private int[] layerHandles = new int[3];

    public static float scrollX = 0.0f;
    public static float scrollY = 0.0f;

    private int tilesWide = 0;
    private int tilesHigh = 0;

    /**
     * Door, waypoint and exit counts as read from the level file. getWaypoint and getExit use the
     * last two as their upper bounds.
     */
    private int doorCount = 0;
    private int waypointCount = 0;
    private int exitCount = 0;

    /**
     * Sized to the sprite list once loading ends. Each running frame refills it from index 0, and
     * only the first drawCount entries are valid for draw.
     */
    private Actor[] drawList = null;
    private int drawCount = 0;

    public Pathfinder pathfinder = null;

    public Purse playerSprite = null;
    private final int spriteLimit = 7000;

    /**
     * Indexed by the id byte in each waypoint record. tileIndex holds the record's group id.
     */
    GridEntity[] waypoints = null;
    GridEntity[] exits = null;
    /**
     * One Cooldown per door record. It stays null when the level has no doors.
     */
    private Cooldown[] doors = null;

    public CameraMode cameraMode = null;
    GameOverOverlay hud = null;

    private int profileId = 0;
    private int themeId = 0;

    private EffectPool layers = null;
    private AssetManifest spriteRegistry = null;
    private SaveFile saveFile = null;
    private AsyncLoader loader = null;
    private ErrorReporter errorScreen = null;

    /**
     * Message-box texture handle, published by loadTextures so that code outside this class can
     * read it without an instance.
     */
    public static int msgBoxTexture = 0;

    /**
     * Set by setPendingSprite for a blocking sprite and consumed exactly once by
     * firePendingSprite.
     */
    private Actor pendingSprite = null;

    private SpawnController spawner = null;
    private SoundManager music = null;


    /**
     * Mode passed to startLoading. Any nonzero value enables the level title, the profile 1 and 3
     * music and lighting, and the carry-over of weapon preset 7.
     */
    private int gameMode = 0;
    /**
     * When nonzero, it replaces the profile read by the next loadWorld and is then cleared.
     * setProfileOverride sets it to 3.
     */
    private int pendingProfile = 0;

    private TutorialSprite tutorial = null;

    /**
     * Every Actor in the level. Head and tail insertion in loadWorld decide the order in which
     * sprites are updated and paired for collision tests.
     */
    SpriteList spriteList = null;
    /**
     * Only Gates, each also present in spriteList. openDoors and openDoorsWithId walk it.
     */
    SpriteList gateList = null;

    // Sprites ahead of this node take part in collision tests.
    ListNode anchorNode = null;

    /**
     * Node that was at the head of spriteList right after the enemies were pushed. It stays the
     * same node even when addSprite later inserts ahead of it.
     */
    ListNode firstSpriteNode = null;

    /**
     * One reusable crate for each CrateContent kind. placePickup moves and activates a crate only
     * when it is inactive.
     */
    ItemCrate smartBombPickup = null;
    ItemCrate carpenterPickup = null;
    ItemCrate mysteryGemPickup = null;

    private DialogBox dialogBox = null;

    /**
     * Light and position arrays for GL_LIGHT0 and GL_LIGHT1. Because the fourth component is 1,
     * OpenGL treats sunPosition and spotPosition as positional lights rather than directions.
     */
    float[] lightAmbient = new float[] { 0.2f, 0.2f, 0.001f, 1.0f };
    float[] lightDiffuse = new float[] { 0.05f, 0.05f, 0.05f, 1.0f };
    float[] whiteLight = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
    float[] lightColor = new float[] { 0.3f, 0.3f, 0.5f, 1.0f };
    float[] sunPosition = new float[] { 0.0f, 0.0f, 500.0f, 1.0f };
    float[] spotPosition = new float[] { 0.0f, 0.0f, 100.0f, 1.0f };
    float[] spotDirection = new float[] { 0.0f, 0.0f, -1.0f };

    /**
     * Starts PAUSED, so updateWorld and draw do nothing until startLoading switches the state to
     * LOADING.
     */
    public GameState state = GameState.PAUSED;

    public Game game = null;

    private GL10 glContext = null;

    public int pixelWidth = 0;
    public int pixelHeight = 0;

    /**
     * Per-tile flag words indexed [column][row]. Bit 0 is forced on for border tiles, bit 3 is
     * toggled by setTileMarked, bits 8 to 15 hold the tile texture id, and the top byte holds a
     * waypoint index.
     */
    private int[][] tileFlags = null;
    private long[][] tileLastUpdate = null;
    private long[][] tileNextUpdate = null;

    /**
     * One entry per waypoint group, stored at the index equal to the group id. Entries for unused
     * indices stay null.
     */
    private SoundHandle[] spawnLinks = null;
    /**
     * Spawn records read from the level file, with their tile column and row and their pixel
     * position.
     */
    private Colour[] spawnPoints = null;
    private Colour spawnExtra = null;

    private TileMesh tileEngine = null;

    /**
     * Sprite batch fetched in loadTextures. draw needs it before it can render sprites, effects or
     * the HUD.
     */
    private Renderer renderer = null;

    /**
     * True when the level tag's bits above the low byte equal exactly 1.
     */
    private boolean extendedFormat = false;

    /**
     * Overwrites the static tileSize and scale, so later loads use the new values. tileSize 64
     * gives scale 2.0. The manifest is loaded before the save file because saveFile.load receives
     * it.
     */
    public GameWorld(Game game, int tileSize)
    {
        Log.d(TAG, "*** Create World, tile unit = " + tileSize);

        GameWorld.tileSize = tileSize;
        GameWorld.scale = tileSize / 32.0f;

        this.game = game;

        spawner = new SpawnController();
        music = new SoundManager();

        spriteRegistry = new AssetManifest();
        spriteRegistry.loadAssets();
        saveFile = new SaveFile();
        saveFile.load(spriteRegistry, Game.context);
    }

    /**
     * Runs only for profiles 1 and 3, after all sprites exist. It calls the SpriteList type
     * operations and then sets anchorNode to the first node whose typeCode is 3000, 2001, 2000,
     * 6000 or 50. If no node matches, anchorNode is left as it was; while it is null, updateWorld
     * never passes it and tests every active sprite.
     */
    private final void prepareSpriteList()
    {
        ListNode node;

        SpriteList.addFirstOfType(spriteList, 6000);
        SpriteList.addFirstOfType(spriteList, 50);
        SpriteList.addFirstOfType(spriteList, 2000);
        SpriteList.addFirstOfType(spriteList, 2001);
        SpriteList.addFirstOfType(spriteList, 3000);
        SpriteList.addFirstOfType(spriteList, 6005);
        SpriteList.addFirstOfType(spriteList, 6004);

        for (node = spriteList.head; node != null; node = node.next) {
            Actor sprite = (Actor)node.value;

            if (sprite.typeCode == 3000 ||
                    sprite.typeCode == 2001 ||
                    sprite.typeCode == 2000 ||
                    sprite.typeCode == 6000 ||
                    sprite.typeCode == 50) {
                anchorNode = node;
                break;
            }
        }

        // These two calls come after the anchor search, so they cannot change which node that
        // search chose.
        SpriteList.addLastOfType(spriteList, 6006);
        SpriteList.addLastOfType(spriteList, 6001);
    }

    /**
     * Calls updateLight only for sprites whose tile falls inside the grid. A position.x of 6553600
     * is pixel 100, which at tileSize 32 is column 3.
     */
    private final void refreshInBounds()
    {
        for (ListNode node = spriteList.head; node != null; node = node.next) {
            Actor sprite = (Actor)node.value;

            int posX = sprite.position.x >> 16;
            int posY = sprite.position.y >> 16;

            int texX = posX / tileSize;
            int texY = posY / tileSize;

            boolean inRange = true;

            if (texX < 0 || texX >= tilesWide) {
                inRange = false;
            }

            if (texY < 0 || texY >= tilesHigh) {
                inRange = false;
            }

            if (inRange) {
                sprite.updateLight(this);
            }
        }
    }

    /**
     * Makes one SoundHandle for each distinct non-negative group id found among the waypoints. Its
     * group is set to that id, and later waypoints with the same group reuse it. A group id of -1
     * means no group. This must run before linkSpawnPoints, which fills in the spawnPoint of each
     * handle.
     */
    private final void buildWaypointLinks()
    {
        if (waypoints != null) {
            spawnLinks = new SoundHandle[waypoints.length];

            for (int i = 0; i < waypoints.length; i++) {
                int waypoint = waypoints[i].tileIndex;

                if (waypoint != -1) {
                    if (spawnLinks[waypoint] == null) {
                        spawnLinks[waypoint] = new SoundHandle();

                        spawnLinks[waypoint].group = waypoint;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when either the spawn points or the links are missing. Null link entries are
     * stepped over by the inner check, so a link only ever receives a spawn point whose waypoint
     * group equals its own.
     */
    private final void linkSpawnPoints()
    {
        int i, j;

        if (spawnPoints != null) {
            if (spawnLinks != null) {
                for (i = 0; i < spawnLinks.length; i++) {
                    SoundHandle link = spawnLinks[i];

                    for (j = 0; j < spawnPoints.length; j++) {
                        Colour spawnPoint = spawnPoints[j];
                        // column and row locate the spawn point's tile. The top byte
                        // of that tile's flags is a waypoint index; flags 0x03000000 shifted by 24
                        // give waypoint 3. Each link takes the first spawn point whose waypoint
                        // shares its group, and later matches are ignored.
                        int cellFlags = getTileFlags(spawnPoint.column, spawnPoint.row);
                        cellFlags >>= 24;
                        GridEntity waypoint = getWaypoint(cellFlags);

                        if (waypoint != null) {
                            if (link != null) {
                                if (link.group == waypoint.tileIndex) {
                                    link.spawnPoint = spawnPoint;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies bits 8 to 15 of every tile flag word into a byte grid indexed [column][row]. Flags
     * 0x00000501 give texture id 5, and bit 0 is dropped. The mesh is built from 8 by 8 cells on a
     * 512-pixel texture, so each cell is 64 pixels wide.
     */
    private final void buildTileEngine()
    {
        int u, v;

        int[] dim = { tilesWide, tilesHigh };
        byte[][] tiles = (byte[][]) Array.newInstance(byte.class, dim);

        for (u = 0; u < tilesHigh; u++) {
            for (v = 0; v < tilesWide; v++) {
                byte texId = (byte) ((tileFlags[v][u] >> 8) & 0xFF);
                tiles[v][u] = texId;
            }
        }

        tileEngine = new TileMesh();

        GridSize gridSize = new GridSize(Objects.requireNonNull(tileEngine));

        if (profileId == 1 || profileId == 3) {
            gridSize.texCols = 8;
            gridSize.texRows = 8;
            gridSize.width = tilesWide;
            gridSize.height = tilesHigh;
            gridSize.textureWidth = 512;
            gridSize.textureHeight = 512;
            gridSize.tileSize = tileSize;
        }
        else {
            gridSize.texCols = 8;
            gridSize.texRows = 8;
            gridSize.width = tilesWide;
            gridSize.height = tilesHigh;
            gridSize.textureWidth = 512;
            gridSize.textureHeight = 512;
            gridSize.tileSize = tileSize;
        }

        // The mesh is only built here. Its buffers are uploaded later by loadTextures once a GL
        // context is available.
        tileEngine.buildMesh(this, gridSize, tiles);
    }

    /**
     * Sets every gate that is not open to OPENING. loadWorld calls it for profiles 1 and 3 when a
     * type 6006 TrapDoor was created with registryMiss set.
     */
    private void openDoors()
    {
        // gateList holds only Gates, added by the type 50 case of loadWorld, and this cast
        // relies on it.
        ListNode curr = gateList.head;
        while (curr != null) {
            Gate door = (Gate)curr.value;
            if (!door.isOpen()) {
                door.setState(ActorState.OPENING);
            }
            curr = curr.next;
        }
    }

    /**
     * Resumes only active sprites, mirroring pauseSprites. It needs a loaded world, because close
     * sets spriteList to null.
     */
    public final void resumeSprites()
    {
        ListNode curr = spriteList.head;

        while (curr != null) {
            if (((Actor)curr.value).active) {
                ((Actor)curr.value).resume();
            }
            curr = curr.next;
        }
    }

    /**
     * Pauses the music only when a track is set, so a world that has no music leaves the sound
     * manager alone.
     */
    public final void onPause()
    {
        Log.d(TAG, "*** World Pausing ***");

        if (music != null) {
            if (music.getTrack() != MusicTrack.NONE) {
                music.pauseMusic();
            }
        }
    }

    /**
     * When the last load failed, the error dialog is shown again and the state is forced back to
     * ERRORCODE, so a resume cannot fall into a RUNNING state without a level.
     */
    public final void onResume()
    {
        Log.d(TAG, "*** World Resuming ***");

        GameFlags.clear();

        if (errorCode != 0) {
            if (errorScreen != null) {
                errorScreen.show(game.viewWidth);
            }
            state = GameState.ERRORCODE;
        }
    }

    /**
     * While loading, the loader is aborted first, so it cannot finish into a world that is being
     * shut down. The state ends as CLOSED whatever it was before. Afterwards spriteList is null:
     * addSprite checks for that, but the methods that walk the list do not.
     */
    public final void close()
    {
        Log.d(TAG, "*** World Close ***");

        if (state == GameState.LOADING)
        {
            Log.d(TAG, "Abort loader...");

            if (loader != null)
            {
                loader.abort();
            }

            if (music != null)
            {
                if (music.getTrack() != MusicTrack.NONE) {
                    music.stopMusic();
                }
            }

            Log.d(TAG, "Loading aborted");
        }

        if (music != null)
        {
            music.stopMusic();
        }

        spriteList = null;

        state = GameState.CLOSED;
    }

    /**
     * Each overlay is refreshed only if it exists. tutorial is null unless loadWorld chose to show
     * it.
     */
    public final void refreshOverlays()
    {
        if (hud != null) {
            hud.refresh();
        }
        if (tutorial != null) {
            tutorial.drawHint(this);
        }
    }

    /**
     * Hands the stored sprite to the player once and then clears it. The cast needs playerSprite
     * to be the Necromancer made for a type 100 record.
     */
    public final void firePendingSprite()
    {
        if (pendingSprite != null)
        {
            pendingSprite.applyTo((Necromancer) playerSprite);
            pendingSprite = null;
        }
    }

    /**
     * No bounds check is made, so column must be below tilesWide and row below tilesHigh.
     */
    public final int getTileFlags(int column, int row)
    {
        return tileFlags[column][row];
    }

    /**
     * Returns null for any id at or above waypointCount, which includes every id when the level
     * has no waypoints.
     */
    public final GridEntity getWaypoint(int waypoint)
    {
        if (waypoint < waypointCount)
        {
            return waypoints[waypoint];
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads the level as a sequence of 4-byte ints decoded by ByteUtils.readNativeInt, plus some
     * single bytes. The order is version, tag, theme, spawn points, size, two ignored ints, tile
     * flags, doors, actor and item counts, actor records, waypoints and exits. Each validation
     * failure sets retCode and then throws, so the catch only logs. The method returns LOAD_OK
     * only when every section is read.
     */
    public final LoadResult loadWorld(String filename)
    {
        int doorsPending = 0;
        int specialBits = 0;
        LoadResult retCode = LoadResult.LOAD_OK;

        AssetManager assets = Game.context.getAssets();
        InputStream inputStream = null;
        int u, v;

        Log.d(TAG, "Load World: " + filename);
        pathfinder = new Pathfinder();
        waypoints = null;
        exits = null;
        doors = null;
        Rng.markStart(System.currentTimeMillis());

        // byteBuffer is reused for every 4-byte field and boolBuffer for every single-byte field,
        // so each value must be decoded before the next read.
        byte[] byteBuffer = new byte[4];
        byte[] boolBuffer = new byte[1];

        try {
            inputStream = assets.open(filename);

            inputStream.read(byteBuffer);
            int majorVersion = ByteUtils.readNativeInt(byteBuffer);

            inputStream.read(byteBuffer);
            int minorVersion = ByteUtils.readNativeInt(byteBuffer);

            // Only version 1.6 is accepted. Any other pair returns WRONG_VERSION before anything
            // else is read.
            if (majorVersion != 1 || minorVersion != 6) {
                retCode = LoadResult.WRONG_VERSION;
                throw new IOException("Wrong version!");
            }

            Log.d(TAG, "Version is " + majorVersion + "." + minorVersion);

            inputStream.read(byteBuffer);
            int customTag = ByteUtils.readNativeInt(byteBuffer);

            inputStream.read(byteBuffer);
            themeId = ByteUtils.readNativeInt(byteBuffer);

            // The tag packs two values. A tag of 0x0103 means extended format with profile 3,
            // while 0x0203 gives profile 3 but not extended, because the bits above the low byte
            // must equal exactly 1.
            if ((customTag >> 8) == 0x01) {
                extendedFormat = true;
            } else {
                extendedFormat = false;
            }

            int profile = customTag & 0xFF;

            if (profile != 1 &&
                    profile != 2 &&
                    profile != 3) {
                retCode = LoadResult.BAD_PROFILE;
                throw new IOException("Bad Profile Id!");
            }

            // A pending override wins over the file's profile and is used once. The file's profile
            // still has to be 1, 2 or 3 for the load to get this far.
            if (pendingProfile != 0) {
                profileId = pendingProfile;
                pendingProfile = 0;
            } else {
                profileId = profile;
            }

            inputStream.read(byteBuffer);
            int spawnCount = ByteUtils.readNativeInt(byteBuffer);

            spawnPoints = new Colour[spawnCount];
            // Each spawn record holds column, row, one ignored int, three indices and an angle,
            // seven ints in all.
            for (int s = 0; s < spawnCount; s++) {
                inputStream.read(byteBuffer);
                int xPos = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int yPos = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);

                spawnPoints[s] = new Colour();
                spawnPoints[s].column = xPos;
                spawnPoints[s].row = yPos;
                // position holds the pixel position and a height of 100 scaled below. At tile size
                // 32, tile (3, 5) gives (96, 160).
                spawnPoints[s].position[0] = (float) xPos * tileSize;
                spawnPoints[s].position[1] = (float) yPos * tileSize;
                spawnPoints[s].position[2] = 100.0f;
                spawnPoints[s].position[3] = 1.0f;

                inputStream.read(byteBuffer);
                spawnPoints[s].indices[0] = ByteUtils.readNativeInt(byteBuffer);
                inputStream.read(byteBuffer);
                spawnPoints[s].indices[1] = ByteUtils.readNativeInt(byteBuffer);
                inputStream.read(byteBuffer);
                spawnPoints[s].indices[2] = ByteUtils.readNativeInt(byteBuffer);
                inputStream.read(byteBuffer);
                spawnPoints[s].angle = ByteUtils.readNativeInt(byteBuffer);

                // The angle is scaled and then capped at 90. An angle of 80 at scale 1.5 becomes
                // 120, which is clamped to 90.
                spawnPoints[s].angle *= scale;

                if (spawnPoints[s].angle > 90.0f) {
                    spawnPoints[s].angle = 90.0f;
                }

                // The height of 100 becomes 150 at scale 1.5.
                spawnPoints[s].position[2] *= scale;
            }

            inputStream.read(byteBuffer);
            tilesWide = ByteUtils.readNativeInt(byteBuffer);

            inputStream.read(byteBuffer);
            tilesHigh = ByteUtils.readNativeInt(byteBuffer);

            // Each dimension must be from 1 to 1000 tiles. Anything else gives INVALID_WORLD_SIZE.
            if (tilesWide <= 0 || tilesHigh <= 0) {
                retCode = LoadResult.INVALID_WORLD_SIZE;
                throw new IOException("Invalid world size");
            }
            else if (tilesWide > 1000 || tilesHigh > 1000) {
                retCode = LoadResult.INVALID_WORLD_SIZE;
                throw new IOException("Invalid world size");
            }

            // A level 40 tiles wide at tileSize 32 is 1280 pixels wide. These sizes drive the
            // camera choice below.
            pixelWidth = tilesWide * tileSize;
            pixelHeight = tilesHigh * tileSize;

            // Two ints are read and discarded to keep the stream aligned with the tile flags that
            // follow.
            inputStream.read(byteBuffer);
            ByteUtils.readNativeInt(byteBuffer);

            inputStream.read(byteBuffer);
            ByteUtils.readNativeInt(byteBuffer);

            int[] tileFlagSize = { tilesWide, tilesHigh };
            // The file stores tiles row by row, since v is the outer loop, but the array is
            // indexed [column][row].
            tileFlags = (int[][]) Array.newInstance(int.class, tileFlagSize);
            for (v = 0; v < tilesHigh; v++) {
                for (u = 0; u < tilesWide; u++) {
                    inputStream.read(byteBuffer);
                    int flags = ByteUtils.readNativeInt(byteBuffer);

                    // Border tiles are always solid.
                    if (v == 0 || v == tilesHigh - 1 || u == 0 || u == tilesWide - 1) {
                        flags |= 1;
                    }

                    tileFlags[u][v] = flags;
                }
            }

            inputStream.read(byteBuffer);
            // Each door record is eight ints plus one byte, and the byte is the stuck flag.
            doorCount = ByteUtils.readNativeInt(byteBuffer);

            if (doorCount != 0) {
                doors = new Cooldown[doorCount];

                for (int d = 0; d < doorCount; d++) {
                    // A door record holds xPos and yPos, which are scaled and used as the door's x
                    // and y, then direction, three ignored ints, a stuck byte, reloadTime and one
                    // ignored int.
                    inputStream.read(byteBuffer);
                    int xPos = ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    int yPos = ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    int direction = ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(boolBuffer);

                    boolean isStuck = true;

                    // Any nonzero stuck byte counts as stuck.
                    if (boolBuffer[0] == 0) {
                        isStuck = false;
                    }

                    inputStream.read(byteBuffer);
                    int reloadTime = ByteUtils.readNativeInt(byteBuffer);

                    inputStream.read(byteBuffer);

                    // Door coordinates are scaled into pixels with truncation. A file x of 33 at
                    // scale 1.5 gives 49.
                    int xAbsolute = (int) (xPos * scale);
                    int yAbsolute = (int) (yPos * scale);

                    // The file's direction becomes the Cooldown type that openDoorFor matches, and
                    // reloadTime is stored in facing. Stuck doors are started at once.
                    doors[d] = new Cooldown(direction, isStuck);
                    doors[d].tileX = xAbsolute;
                    doors[d].tileY = yAbsolute;
                    doors[d].facing = reloadTime;

                    if (isStuck) {
                        doors[d].start();
                    }
                }
            }

            inputStream.read(byteBuffer);
            int actorCount = ByteUtils.readNativeInt(byteBuffer);

            inputStream.read(byteBuffer);
            int itemCount = ByteUtils.readNativeInt(byteBuffer);

            // Used only by the barricade size check. For 10 actors and 2 items the value is 10 + 1
            // + 6 = 17, or 37 when the level has doors.
            int listSize = actorCount + 1 + (itemCount * 3);

            if (doorCount != 0) {
                listSize += 20;
            }

            Log.d(TAG, "loading " + actorCount + " sprites.");

            spriteList = new SpriteList();
            gateList = new SpriteList();

            // One config is shared by every actor. setSprite reads it after the switch, so a type
            // 50 gate gets a frame width of 4, and the reset at the top of each record restores 16
            // for the next actor.
            EmitterConfig config = new EmitterConfig();

            config.frameHeight = 16;
            config.frameWidth = 16;
            config.sheetHeight = 1024;
            config.sheetWidth = 1024;
            config.framesPerRow = 8;
            config.frameTime = 100;

            // Each actor record holds type, x, y, an active byte, flags, three generic ints and a
            // hit-point value. Each type case reads the generic ints for its own purposes.
            for (int a = 0; a < actorCount; a++) {
                inputStream.read(byteBuffer);
                int typeId = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int xPos = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int yPos = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(boolBuffer);
                boolean isActive = true;
                if (boolBuffer[0] == 0) {
                    isActive = false;
                }

                inputStream.read(byteBuffer);
                int flags = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int linearScore = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int exponentialScore = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int scoreOffset = ByteUtils.readNativeInt(byteBuffer);

                inputStream.read(byteBuffer);
                int totalHitPoints = ByteUtils.readNativeInt(byteBuffer);

                // A file position of (64, 32) at scale 1.0 gives pixel (64, 32). It is stored as
                // 16.16 fixed point, so x becomes 4194304.
                int xAbsolute = (int) (xPos * scale);
                int yAbsolute = (int) (yPos * scale);

                config.frameHeight = 16;
                config.frameWidth = 16;

                Actor sprite = null;

                // Set when the sprite goes to the head of the sprite list.
                boolean insertAtHead = false;

                // Unknown type ids leave sprite null. Their record is still read in full, so the
                // stream stays aligned.
                switch (typeId) {
                    case 50: {
                        // The gate's hit-point value is multiplied by 100 before it reaches the
                        // Gate.
                        sprite = new Gate(totalHitPoints * 100);

                        Gate gate = (Gate)sprite;

                        gate.position.x = xAbsolute << 16;
                        gate.position.y = yAbsolute << 16;
                        gate.offsetY = flags;
                        gate.frameCount = linearScore;
                        gate.waypoint = exponentialScore;
                        gate.itemId = scoreOffset;

                        config.frameHeight = 16;
                        config.frameWidth = 4;

                        gate.snapToGrid();

                        // Gates are kept sorted by order.
                        ListNode node = gateList.head;
                        // Only the current head is compared. A gate goes to the front when the
                        // head's waypoint is larger and to the back otherwise.
                        if (node != null && ((Gate)node.value).waypoint > gate.waypoint) {
                            gateList.addFirst(gate);
                        }
                        else {
                            gateList.addLast(gate);
                        }
                        break;
                    }
                    // The player and three minion weapons. At this point playerSprite still holds
                    // the previous level's player, so weapon preset 7 carries over only when
                    // gameMode is nonzero and that player was a Necromancer whose first minion had
                    // typeId 7. Otherwise preset 0 is used.
                    case 100: {
                        sprite = new Necromancer(typeId, config);
                        sprite.position.x = 65536 * xAbsolute;
                        sprite.position.y = yAbsolute * 65536;

                        Necromancer player = (Necromancer) sprite;

                        int presetId = 0;

                        if (playerSprite != null) {
                            if (playerSprite.typeCode == 100 && gameMode != 0) {
                                if (((Necromancer) playerSprite).minions[0] != null) {
                                    if (((Necromancer) playerSprite).minions[0].typeId == 7) {
                                        presetId = 7;
                                    }
                                }
                            }
                        }

                        // Each of the three minions is added to the sprite list before the player
                        // itself. A preset that Item.createOfType cannot build aborts the load
                        // with INVALID_WEAPON.
                        for (int w = 0; w < 3; w++) {
                            player.minions[w] = Item.createOfType(presetId);

                            if (player.minions[w] == null) {
                                retCode = LoadResult.INVALID_WEAPON;
                                throw new IOException("Invalid Weapon");
                            }

                            player.minions[w].assignOwner(player);
                            player.minions[w].setSprite(config);
                            player.minions[w].init();
                            player.minions[w].typeId = presetId;
                            spriteList.addLast(player.minions[w]);
                        }

                        playerSprite = player;

                        // A zero in the record means the default: start quota 2 here and spawn speed 8 below.
                        if (linearScore != 0) {
                            if (spawner != null) {
                                spawner.setStartQuota(linearScore);
                            }
                        }
                        else {
                            if (spawner != null) {
                                spawner.setStartQuota(2);
                            }
                        }

                        if (exponentialScore == 0) {
                            spawner.setSpawnSpeed(8);
                        } else {
                            spawner.setSpawnSpeed(exponentialScore);
                        }

                        // The record's scoreOffset is passed on unchanged as the spawner
                        // difficulty.
                        spawner.setDifficulty(scoreOffset);
                        break;
                    }
                    // The HUD layer becomes the player reference. Like other active records, it is
                    // activated again after the switch.
                    case 102:
                        sprite = new HudLayer(this);
                        sprite.activate(this);
                        playerSprite = (HudLayer) sprite;
                        break;
                    // Created only when the registry entry for exponentialScore exists and is
                    // unlocked, and the save file has flag scoreOffset for that level. Otherwise
                    // nothing is added.
                    case 103: {
                        LevelEntry entry = spriteRegistry.getEntry(exponentialScore);

                        if (entry != null && entry.unlocked) {
                            if (saveFile != null) {
                                if (saveFile.hasLevelFlag(exponentialScore, (byte) scoreOffset)) {
                                    sprite = new HornBlast(linearScore, exponentialScore, scoreOffset, xAbsolute, yAbsolute);
                                    sprite.activate(this);
                                }
                            }
                        }
                        break;
                    }
                    case 1100:
                        sprite = new ZombieAi(typeId, pathfinder);
                        sprite.position.x = 65536 * xAbsolute;
                        sprite.position.y = 65536 * yAbsolute;
                        break;
                    // The barricade's wall pieces go to the head of the list. With j still 0, the
                    // check rejects any wall count that reaches listSize, so 17 walls against a
                    // listSize of 17 gives SPRITE_ARRAY_ERROR.
                    case 2000: {
                        sprite = new BarricadeWall();

                        BarricadeWall barricade = (BarricadeWall)sprite;
                        barricade.position.x = xAbsolute << 16;
                        barricade.position.y = yAbsolute << 16;

                        barricade.offsetY = flags;

                        barricade.build(this, config);

                        Actor[] wallList = barricade.getBarricades();

                        int j = 0;

                        if ((j + wallList.length) >= listSize) {
                            retCode = LoadResult.SPRITE_ARRAY_ERROR;
                            throw new IOException("Sprite array length problem");
                        }

                        for (j = 0; j < wallList.length; j++) {
                            spriteList.addFirst(wallList[j]);
                        }
                        break;
                    }
                    // linearScore chooses the item type. An unknown type aborts with
                    // INVALID_WEAPON. setOffset receives the fixed-point position.
                    case 3000: {
                        sprite = Item.createOfType(linearScore);

                        if (sprite == null) {
                            retCode = LoadResult.INVALID_WEAPON;
                            throw new IOException("Invalid weapon!");
                        }

                        sprite.position.x = xAbsolute << 16;
                        sprite.position.y = yAbsolute << 16;

                        Item pickup = (Item) sprite;
                        pickup.offsetY = flags;
                        pickup.typeId = linearScore;
                        pickup.order = exponentialScore;

                        pickup.setOffset(pickup.position.x, pickup.position.y);
                        pickup.activate(this);
                        break;
                    }
                    // The hit-point field chooses the menu class by its MenuState ordinal. Any
                    // other value is logged and falls back to a TextObject, so a sprite is still
                    // created.
                    case 3500:
                        if (totalHitPoints == MenuState.MAIN.ordinal()) {
                            sprite = new GameModeButton(this, linearScore, exponentialScore, scoreOffset, flags, yAbsolute);
                        }
                        else if (totalHitPoints == MenuState.CHOOSE_GAME_MODE.ordinal()) {
                            sprite = new FloatingText(this, linearScore, exponentialScore, scoreOffset, flags, yAbsolute);
                        }
                        else {
                            Log.d(TAG, "Warning: bad menu id: " + totalHitPoints);
                            sprite = new TextObject(this, linearScore, exponentialScore, scoreOffset, flags, yAbsolute);
                        }
                        sprite.activate(this);
                        break;
                    // Shop items go to the head, ahead of the enemy block and within the collision
                    // range.
                    case 6001:
                        sprite = new ShopItem(linearScore, new Point(xAbsolute << 16, yAbsolute << 16));
                        sprite.activate(this);
                        insertAtHead = true;
                        break;
                    // Creates no sprite. It only records whether the tutorial may be shown, and if
                    // a level has several such records, the last one decides.
                    case 6002:
                        // The tutorial is shown unless bit 0 of the save flags is set.
                        if ((saveFile.getFlags() & 1) == 0) {
                            specialBits = 1;
                        } else {
                            specialBits = 0;
                        }
                        break;
                    case 6003:
                        sprite = new TitleScreen(xAbsolute, yAbsolute);
                        playerSprite = (TitleScreen) sprite;
                        break;
                    case 6004:
                        sprite = new InformationScroll(linearScore, xAbsolute, yAbsolute);
                        break;
                    // Because && binds tighter than ||, an exponentialScore of 0 creates the trap
                    // door even when the registry entry is missing or locked. registryMiss stays
                    // true unless the save file has flag 1 for level linearScore, and a missing
                    // flag schedules openDoors.
                    case 6006: {
                        LevelEntry entry = spriteRegistry.getEntry(linearScore);

                        if (entry != null && entry.unlocked || exponentialScore == 0) {
                            boolean registryMiss = true;

                            if (saveFile != null) {
                                if (saveFile.hasLevelFlag(linearScore, (byte)1)) {
                                    registryMiss = false;
                                }
                            }
                            sprite = new TrapDoor(linearScore, exponentialScore, scoreOffset, xAbsolute, yAbsolute, registryMiss);
                            sprite.activate(this);

                            insertAtHead = true;

                            if (registryMiss) {
                                doorsPending = 1;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Applied to every created sprite. The record's flags overwrite offsetY even where
                // a case set it already, and the tile comes from the fixed-point position: pixel
                // 100 at tileSize 32 is tile 3.
                if (sprite != null) {
                    sprite.data = totalHitPoints;
                    sprite.setSprite(config);
                    sprite.offsetY = flags;

                    sprite.tile.x = (sprite.position.x >> 16) / tileSize;
                    sprite.tile.y = (sprite.position.y >> 16) / tileSize;

                    sprite.active = isActive;

                    if (insertAtHead) {
                        spriteList.addFirst(sprite);
                    }
                    else {
                        spriteList.addLast(sprite);
                    }

                    if (sprite.active) {
                        sprite.activate(this);
                    }
                }
            }

            // Restores the default frame size, which a gate may have left at a width of 4, before
            // the crates and enemies are set up.
            config.frameWidth = 16;
            config.frameHeight = 16;

            // The smart-bomb and carpenter crates go to the head, and the gem crate and dialog box
            // go to the tail. All of them stay in fields so they can be reused instead of
            // recreated.
            ItemCrate pickup = new ItemCrate(CrateContent.SMART_BOMB);
            pickup.setSprite(config);
            pickup.init();
            spriteList.addFirst(pickup);
            smartBombPickup = pickup;

            pickup = new ItemCrate(CrateContent.CARPENTER);
            pickup.setSprite(config);
            pickup.init();
            spriteList.addFirst(pickup);
            carpenterPickup = pickup;

            pickup = new ItemCrate(CrateContent.MYSTERYGEM);
            pickup.setSprite(config);
            pickup.init();
            spriteList.addLast(pickup);
            mysteryGemPickup = pickup;

            dialogBox = new DialogBox();
            dialogBox.setSprite(null);
            dialogBox.init();
            spriteList.addLast(dialogBox);

            // The tutorial appears only for profiles 1 and 3 when a type 6002 record found bit 0
            // of the save flags clear.
            boolean showTutorial = false;

            if (profileId == 1 || profileId == 3) {
                if (specialBits != 0) {
                    showTutorial = true;
                }
            }

            if (showTutorial) {
                tutorial = new TutorialSprite(config);
                tutorial.activate(this);
                spriteList.addLast(tutorial);
            }
            else {
                tutorial = null;
            }

            // Enemies are created only when the level has doors, clusterCount or slotCount of them,
            // the same counts that applyEnemySpeed and startDying use to walk them.
            if (doorCount != 0) {
                // Every enemy is created at the head, so once the loop ends the enemies form the
                // front of the list.
                if (profileId == 1) {
                    spawner.setEnemyCount(clusterCount);

                    for (int c = 0; c < clusterCount; c++) {
                        ZombieAi cluster = new ZombieAi(1100, pathfinder);

                        cluster.setSprite(config);
                        cluster.init();

                        spriteList.addFirst(cluster);
                    }
                }
                else {
                    spawner.setEnemyCount(slotCount);

                    for (int n = 0; n < slotCount; n++) {
                        // For n from 0 to 15, the mages are at n = 3, 6, 9, 12 and 15, five out of
                        // sixteen. Their SwingingBlade goes to the tail, outside the enemy block.
                        WarriorActor warrior = null;

                        // Every third enemy after the first is a mage with its own bolt.
                        if (n % 3 == 0 && n != 0) {
                            SwingingBlade special = new SwingingBlade();
                            special.setSprite(config);
                            special.init();
                            spriteList.addLast(special);

                            warrior = new MageEnemy(pathfinder, special);
                        }
                        else {
                            warrior = new WarriorActor(pathfinder);
                        }

                        warrior.setSprite(config);
                        warrior.init();

                        spriteList.addFirst(warrior);
                    }
                }
            }

            // Enemies were pushed to the head just above, so the first 20 nodes from here (profile
            // 1) or the first 16 (other profiles) are the ZombieAi or WarriorActor objects that
            // applyEnemySpeed and startDying cast without checking. Anything added to the head between
            // the enemy loop and this line would break those casts. A level without doors has no
            // enemies, and this is then just the current head.
            firstSpriteNode = spriteList.head;

            // Waypoint records are stored by their own id byte, so they may come in any order. An
            // id at or above the count gives BAD_WP_ID.
            inputStream.read(byteBuffer);
            waypointCount = ByteUtils.readNativeInt(byteBuffer);

            if (waypointCount != 0) {
                waypoints = new GridEntity[waypointCount];

                for (int e = 0; e < waypointCount; e++) {
                    inputStream.read(boolBuffer);
                    byte waypointId = boolBuffer[0];

                    if (waypointId >= waypointCount) {
                        retCode = LoadResult.BAD_WP_ID;
                        throw new IOException("WP Error!");
                    }

                    inputStream.read(byteBuffer);
                    int groupId = ByteUtils.readNativeInt(byteBuffer);

                    waypoints[waypointId] = new GridEntity();
                    waypoints[waypointId].id = waypointId;
                    waypoints[waypointId].tileIndex = groupId;

                    inputStream.read(byteBuffer);
                    waypoints[waypointId].x = ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    waypoints[waypointId].y = ByteUtils.readNativeInt(byteBuffer);

                    // Waypoint positions are only scaled. Exits below also get a tile column and
                    // row.
                    waypoints[waypointId].x = (int)(waypoints[waypointId].x * scale);
                    waypoints[waypointId].y = (int)(waypoints[waypointId].y * scale);

                    waypoints[waypointId].init();
                }
            }

            // Exit records have the same layout as waypoints. An out-of-range id gives
            // UNEXPECTED_ERROR, and that check runs after the group id has been read.
            inputStream.read(byteBuffer);
            exitCount = ByteUtils.readNativeInt(byteBuffer);

            if (exitCount != 0) {
                exits = new GridEntity[exitCount];

                for (int p = 0; p < exitCount; p++) {
                    inputStream.read(boolBuffer);
                    byte exitId = boolBuffer[0];

                    inputStream.read(byteBuffer);
                    int groupId = ByteUtils.readNativeInt(byteBuffer);

                    if (exitId >= exitCount) {
                        retCode = LoadResult.UNEXPECTED_ERROR;
                        throw new IOException("Unexpected Error 2");
                    }

                    exits[exitId] = new GridEntity();
                    exits[exitId].id = exitId;
                    exits[exitId].tileIndex = groupId;

                    inputStream.read(byteBuffer);
                    exits[exitId].x = ByteUtils.readNativeInt(byteBuffer);
                    inputStream.read(byteBuffer);
                    exits[exitId].y = ByteUtils.readNativeInt(byteBuffer);

                    exits[exitId].x = (int)(exits[exitId].x * scale);
                    exits[exitId].y = (int)(exits[exitId].y * scale);
                    // An exit at pixel x 100 with tileSize 32 is in column 3.
                    exits[exitId].column = exits[exitId].x / tileSize;
                    exits[exitId].row = exits[exitId].y / tileSize;
                    exits[exitId].init();
                }
            }

            // Needs the finished tileFlags grid.
            buildTileEngine();

            // One slot for each sprite present at this point, which is the most updateWorld can
            // add in one frame for this list.
            drawList = new Actor[spriteList.size()];

            // pathfinder is built only after tile flags, waypoints and exits are loaded.
            pathfinder.buildMasks(this);

            // The level title is used only when gameMode is nonzero. Otherwise the HUD gets an
            // empty title.
            LevelEntry entry = spriteRegistry.getEntry(gameMode);

            hud = new GameOverOverlay(game, config, gameMode != 0 ? entry.title : "");

            // For profiles 1 and 3, a level larger than the view in both directions, such as 1280
            // by 960 against an 800 by 480 view, gets a ShakeCamera; any other size gets a
            // StaticCamera. All other profiles use a FollowCamera.
            if (profileId == 1 || profileId == 3) {
                if (pixelWidth > game.viewWidth && pixelHeight > game.viewHeight)
                    cameraMode = new ShakeCamera(pixelWidth, pixelHeight);
                else
                    cameraMode = new StaticCamera(pixelWidth, pixelHeight);
            }
            else {
                cameraMode = new FollowCamera(pixelWidth, pixelHeight);
            }

            spawner.reset();

            // The order matters here: buildWaypointLinks must run before linkSpawnPoints, and
            // openDoors runs last, after the gates and links exist. Other profiles only start the
            // theme music when it is not already playing.
            if (profileId == 1 || profileId == 3) {
                if (music != null && gameMode != 0) {
                    if (profileId == 1) {
                        music.playMusic(R.raw.wind_machine);
                    } else {
                        music.playMusic(R.raw.wind_machine_2);
                    }
                }

                prepareSpriteList();

                buildWaypointLinks();

                refreshInBounds();

                linkSpawnPoints();

                if (doorsPending != 0) {
                    openDoors();
                }
            }
            else {
                if (music != null) {
                    if (music.getTrack() != MusicTrack.THEME_MUSIC) {
                        music.playMusic(R.raw.theme);
                    }
                }
            }

            Log.d(TAG, "End Load");
        }
        catch (IOException e) {
            Log.d(TAG, "ERROR: World Loader throws " + e.getMessage());
            if (inputStream == null) retCode = LoadResult.FILE_OPEN_FAILED;
        }
        finally {
            if (inputStream != null) {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return retCode;
    }

    public final GameOverOverlay getHud()
    {
        return hud;
    }

    /**
     * Sets or clears bit 3 (value 8) and leaves the other bits as they are. Flags 0x501 become
     * 0x509 when set.
     */
    public final void setTileMarked(int column, int row, boolean set)
    {
        if (set) {
            tileFlags[column][row] |= 8;
        }
        else {
            tileFlags[column][row] &= ~8;
        }
    }

    /**
     * Walks the enemy block from firstSpriteNode: 20 nodes for profile 1, 16 otherwise. The casts
     * depend on that block holding only enemies, inactive enemies are skipped, and the walk stops
     * at the end of the list.
     */
    public final void applyEnemySpeed(Speed cycle)
    {
        ListNode current = firstSpriteNode;
        int i;

        if (profileId == 1) {
            for (i = 0; i < clusterCount; i++) {
                if (current != null) {
                    ZombieAi enemy = (ZombieAi)current.value;
                    if (enemy.active) {
                        enemy.applySpeed(cycle);
                    }
                    current = current.next;
                }
            }
        }
        else {
            for (i = 0; i < slotCount; i++) {
                if (current != null) {
                    WarriorActor warrior = (WarriorActor)current.value;
                    if (warrior.active) {
                        warrior.applySpeed(cycle);
                    }
                    current = current.next;
                }
            }
        }
    }

    /**
     * xPos and yPos go straight into position, so callers must pass 16.16 fixed-point values. An
     * active crate is left where it is.
     */
    public final void placePickup(CrateContent bombType, int xPos, int yPos)
    {
        switch (bombType) {
            case MYSTERYGEM:
                if (mysteryGemPickup != null) {
                    if (!mysteryGemPickup.active) {
                        mysteryGemPickup.position.x = xPos;
                        mysteryGemPickup.position.y = yPos;

                        mysteryGemPickup.activate(this);
                    }
                }
                break;
            case CARPENTER:
                if (carpenterPickup != null) {
                    if (!carpenterPickup.active) {
                        carpenterPickup.position.x = xPos;
                        carpenterPickup.position.y = yPos;

                        carpenterPickup.activate(this);
                    }
                }
                break;
            case SMART_BOMB:
                if (smartBombPickup != null) {
                    if (!smartBombPickup.active) {
                        smartBombPickup.position.x = xPos;
                        smartBombPickup.position.y = yPos;

                        smartBombPickup.activate(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored while a load is running. Otherwise it clears any earlier error, stores the mode and
     * starts a new loader, moving it to INITIALISING only when it is STOPPED.
     */
    public final void startLoading(String levelIdentifier, int mode, boolean skipMusic)
    {
        if (state != GameState.LOADING) {
            state = GameState.LOADING;
            // A new load clears the failure of an earlier one.
            errorCode = 0;

            gameMode = mode;

            loader = new AsyncLoader(this, levelIdentifier, skipMusic);

            boolean result = loader.state == LoaderState.STOPPED;

            if (result) {
                loader.state = LoaderState.INITIALISING;
            }

            Game.postShowAd();
        }
    }

    /**
     * Does the per-frame work for the current state, and always ends by calling Rng.markEnd. draw
     * relies on the drawList and drawCount this method leaves behind, so it must run first in each
     * frame.
     */
    public final void updateWorld(GL10 gl)
    {
        long currentTime = System.currentTimeMillis();

        drawCount = 0;

        if (state == GameState.RUNNING) {
            spawner.update(this, currentTime);

            // Once the anchor node is reached, this stays true for the rest of the walk.
            boolean pastAnchor = false;

            ListNode curr = spriteList.head;

            while (curr != null) {
                Actor sprite = (Actor)curr.value;

                if (curr == anchorNode) {
                    pastAnchor = true;
                }

                if (sprite.active) {
                    if (!pastAnchor) {
                        // Each sprite before the anchor is compared with every later active sprite
                        // on the same lightLevel, so each pair is tested once. For the list A, B,
                        // C, D with anchor C, A tests B, C and D, B tests C and D, and C and D
                        // test nothing.
                        ListNode compareNode = curr.next;
                        while (compareNode != null) {
                            Actor other = (Actor)compareNode.value;
                            if (other.active) {
                                if (sprite.lightLevel == other.lightLevel) {
                                    sprite.collidesWith(other);
                                }
                            }
                            compareNode = compareNode.next;
                        }
                    }

                    sprite.update(this, currentTime);

                    // The hit box is found in pixels. A position of pixel 100 with hitMin.x of -8
                    // gives minX 92.
                    int minX = (sprite.position.x >> 16) + sprite.hitMin.x;
                    int minY = (sprite.position.y >> 16) + sprite.hitMin.y;
                    int maxX = (sprite.position.x >> 16) + sprite.hitMax.x;
                    int maxY = (sprite.position.y >> 16) + sprite.hitMax.y;

                    // Sprites for which game.intersectsView returns true are added to drawList for
                    // this frame.
                    if (game.intersectsView(minX, minY, maxX, maxY)) {
                        sprite.visible = false;
                        drawList[drawCount] = sprite;
                        drawCount++;
                    }
                    else {
                        sprite.visible = true;
                    }
                }

                curr = curr.next;
            }

            EffectNode link = layers.head;

            while (link != null) {
                link.emitter.update(this, currentTime);
                link = link.next;
            }

            if (profileId != 2) {
                hud.render(this, currentTime);
            }

            tileEngine.updateFade(currentTime);
        }
        else if (state == GameState.LOADING) {
            gl.glDisable(GL10.GL_LIGHTING);

            if (loader != null) {
                loader.update();

                boolean result = loader.state == LoaderState.COMPLETED;

                // On success, textures are uploaded before the EffectPool is created and the state
                // becomes RUNNING. On failure, the result's ordinal becomes errorCode, which
                // onResume also uses.
                if (result) {
                    if (loader.getResult() == LoadResult.LOAD_OK) {
                        loadTextures(gl);
                        layers = new EffectPool(layerHandles[0]);
                        GameFlags.clear();
                        state = GameState.RUNNING;
                    }
                    else {
                        errorCode = loader.getResult().ordinal();
                        errorScreen = new ErrorReporter(errorCode);

                        errorScreen.show(game.viewWidth);

                        state = GameState.ERRORCODE;
                    }
                }
            }
        }
        else if (state == GameState.ERRORCODE) {

        }

        Rng.markEnd(currentTime);
    }

    /**
     * Flags every unflagged door whose type equals the sprite's offsetY. It returns true only if
     * at least one door was flagged by this call, so doors that were already flagged do not count.
     */
    public final boolean openDoorFor(Actor sprite)
    {
        boolean retValue = false;

        if (doorCount != 0) {
            for (int i = 0; i < doorCount; i++) {
                Cooldown door = doors[i];
                if (door.getType() == sprite.offsetY) {
                    if (!door.isFlagged()) {
                        door.flagged = true;
                        retValue = true;
                    }
                }
            }
        }
        else {
            retValue = false;
        }

        return retValue;
    }

    public final SaveFile getSaveFile()
    {
        return saveFile;
    }

    public final GridEntity getExit(int exit)
    {
        if (exit < exitCount) {
            return exits[exit];
        }
        else {
            return null;
        }
    }

    /**
     * Head insertion places the new sprite inside the collision range, ahead of anchorNode. It
     * does not move firstSpriteNode, so the enemy block walk is unaffected.
     */
    public final void addSprite(Actor sprite)
    {
        if (spriteList != null) {
            spriteList.addFirst(sprite);
        }
    }

    /**
     * In RUNNING, it sets both lights and then draws the tiles, the drawList entries, the effects
     * and, except for profile 2, the HUD. In LOADING, it draws the loader, and in any other state
     * it draws the error dialog if one exists.
     */
    public final void draw(GL10 gl)
    {
        int i;

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        if (state == GameState.RUNNING) {
            gl.glEnable(GL10.GL_LIGHT0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightColor, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightColor, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, sunPosition, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, spotDirection, 0);
            gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF, 180.0f);

            // The spot light follows the player.
            spotPosition[0] = playerSprite.position.x >> 16;
            // The spot light sits over the player's pixel position. A position.x of 6553600 places
            // it at x 100, and its height is 100 times scale.
            spotPosition[1] = playerSprite.position.y >> 16;
            spotPosition[2] = 100.0f * GameWorld.scale;
            spotPosition[3] = 1.0f;

            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, lightAmbient, 0);
            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, lightDiffuse, 0);
            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, spotPosition, 0);
            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPOT_DIRECTION, spotDirection, 0);
            gl.glLightf(GL10.GL_LIGHT1, GL10.GL_SPOT_CUTOFF, 45.0f);

            if (tileEngine != null)
            {
                tileEngine.draw(gl);
            }

            for (i = 0; i < drawCount; i++)
            {
                drawList[i].draw(renderer);
            }

            for (EffectNode link = layers.head; link != null; link = link.next)
            {
                link.emitter.draw(renderer);
            }

            if (profileId != 2)
            {
                hud.draw(renderer);
            }

            gl.glDisable(GL10.GL_BLEND);
        }
        else if (state == GameState.LOADING) {
            if (loader != null) {
                loader.draw(gl);
            }
        }
        else if (errorScreen != null) {
            errorScreen.dialog.draw();
        }

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public final int getLevelNumber()
    {
        return spawner.getLevelNumber();
    }

    /**
     * Uploads three textures in turn: the sprite sheet, the tile sheet and the message box. It
     * then publishes their handles, fetches the renderer, uploads the tile mesh, starts the music
     * and configures the lighting. Setting inScaled to false keeps Android from resizing the
     * bitmaps for screen density. It always returns 0.
     */
    public final int loadTextures(GL10 gl)
    {
        Log.d(TAG, "enter bindElements");

        Game.reloadTextures(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.getSpriteTexture());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        Bitmap bitmap = null;

        if (profileId == 1) {
            bitmap = BitmapFactory.decodeResource(Game.context.getResources(), R.drawable.dc4_sprites, options);
        }
        else if (profileId == 3) {
            bitmap = BitmapFactory.decodeResource(Game.context.getResources(), R.drawable.dc4_sprites_set2, options);
        }
        else {
            bitmap = BitmapFactory.decodeResource(Game.context.getResources(), R.drawable.ui_sprites, options);
        }

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        bitmap.recycle();
        Log.d(TAG, "bindElements: sprite sheet loaded.");

        int tileSheet = 0;

        // Profiles 1 and 3 choose the tile sheet by theme: theme 0 and theme 3 map to the same
        // sheets in both. For any other theme, profile 1 uses ice_tomb only for theme 2 and hub
        // otherwise, while profile 3 always uses ice_tomb.
        switch (profileId) {
            case 0:
                tileSheet = R.drawable.hub;
                break;
            case 1:
                if (themeId == 0) {
                    tileSheet = R.drawable.thesalus;
                }
                else if (themeId == 3) {
                    tileSheet = R.drawable.thesalus_2;
                }
                else if (themeId == 2) {
                    tileSheet = R.drawable.ice_tomb;
                }
                else {
                    tileSheet = R.drawable.hub;
                }
                break;
            case 2:
                tileSheet = R.drawable.hub;
                break;
            case 3:
                if (themeId == 0) {
                    tileSheet = R.drawable.thesalus;
                }
                else if (themeId == 3) {
                    tileSheet = R.drawable.thesalus_2;
                }
                else {
                    tileSheet = R.drawable.ice_tomb;
                }
                break;
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.getTileTexture());

        // The GL error codes are only logged and do not stop the load.
        int errorCode = gl.glGetError();
        Log.d(TAG, "Bind texture handle, error = " + errorCode);

        Bitmap tileMap = BitmapFactory.decodeResource(Game.context.getResources(), tileSheet, options);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tileMap, 0);
        errorCode = gl.glGetError();
        Log.d(TAG, "GL Tex 2D, error = " + errorCode);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        tileMap.recycle();
        Log.d(TAG, "bindElements: loaded tile engine textures.");

        gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.getMessageBoxTexture());

        bitmap = BitmapFactory.decodeResource(Game.context.getResources(), R.drawable.msg_box, options);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        bitmap.recycle();
        Log.d(TAG, "bindElements: msg box loaded.");

        // These statics must be set before anything is drawn, because sprites and the tile mesh
        // read them rather than this instance.
        Actor.spriteTexture = Game.getSpriteTexture();
        TileMesh.textureId = Game.getTileTexture();
        msgBoxTexture = Game.getMessageBoxTexture();

        renderer = Game.getSpriteBatch();

        if (tileEngine != null) tileEngine.uploadBuffers(gl);

        if (music != null) {
            music.startMusic();
        }

        // Lighting is enabled only for profiles 1 and 3 when gameMode is nonzero. Otherwise it is
        // switched off.
        if ((profileId == 1 || profileId == 3) && gameMode != 0) {
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightColor, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightColor, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, sunPosition, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, spotDirection, 0);
            gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF, 180.0f);

            gl.glEnable(GL10.GL_LIGHT1);
            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, lightAmbient, 0);
            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPOT_DIRECTION, spotDirection, 0);
            gl.glLightf(GL10.GL_LIGHT1, GL10.GL_SPOT_CUTOFF, 45.0f);

            gl.glEnable(GL10.GL_COLOR_MATERIAL);

            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, lightColor, 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, lightColor, 0);

            gl.glShadeModel(GL10.GL_SMOOTH);
        }
        else {
            gl.glDisable(GL10.GL_LIGHTING);
        }

        Game.postHideAd();

        Log.d(TAG, "leave bindElements");

        return 0;
    }

    /**
     * Sets OPENING on every gate whose itemId, which came from the record's scoreOffset, matches,
     * including gates that are already open.
     */
    public final void openDoorsWithId(int doorId)
    {
        ListNode current = gateList.head;

        while (current != null) {
            Gate door = (Gate)current.value;
            if (door.itemId == doorId) {
                door.setState(ActorState.OPENING);
            }
            current = current.next;
        }
    }

    /**
     * Stores only blocking sprites, replacing any sprite that was still pending. It returns
     * whether the sprite was stored.
     */
    public final boolean setPendingSprite(Actor sprite)
    {
        boolean pending = false;

        if (sprite.blocking) {
            pendingSprite = sprite;
            pending = true;
        }

        return pending;
    }

    public final Game getGameRef()
    {
        return game;
    }

    /**
     * Releases the current sounds before loading the set for the profile: zombie sounds for
     * profile 1 and skeleton sounds otherwise.
     */
    public final void reloadSounds()
    {
        music.release();

        if (profileId == 1) {
            music.loadZombieSounds();
        }
        else {
            music.loadSkeletonSounds();
        }
    }

    public final ListNode getFirstSpriteNode()
    {
        return firstSpriteNode;
    }

    public final DialogBox getDialogBox()
    {
        return dialogBox;
    }

    /**
     * Makes the next loadWorld use profile 3, whatever profile its file declares.
     */
    public final void setProfileOverride()
    {
        pendingProfile = 3;
    }

    public final int getProfileId()
    {
        return profileId;
    }

    public final int getGameMode()
    {
        return gameMode;
    }

    public final SoundManager getMusic()
    {
        return music;
    }

    public final boolean isExtendedFormat()
    {
        return extendedFormat;
    }

    public final int getWaypointCount() {
        return this.waypointCount;
    }

    public final boolean isSpecialLevel()
    {
        return spawner.isSpecialLevel();
    }

    public final int getExitCount() {
        return this.exitCount;
    }

    public final EffectPool getLayers() { return this.layers; }

    public final AssetManifest getSpriteRegistry() { return spriteRegistry; }

    public final CameraMode getCameraMode() { return cameraMode; }

    public final SpriteList getSpriteList() { return spriteList; }

    public final Cooldown[] getDoors() { return doors; }

    /**
     * Walks the same enemy block as applyEnemySpeed, with the same counts and the same reliance on
     * the node order, and sets each active enemy to DYING.
     */
    public final void startDying()
    {
        ListNode current = firstSpriteNode;
        int i;

        if (profileId == 1) {
            for (i = 0; i < clusterCount; i++) {
                if (current != null) {
                    ZombieAi enemy = (ZombieAi) current.value;
                    if (enemy.active) {
                        enemy.setState(ActorState.DYING);
                    }
                    current = current.next;
                }
            }
        }
        else {
            for (i = 0; i < slotCount; i++) {
                if (current != null) {
                    WarriorActor warrior = (WarriorActor)current.value;
                    if (warrior.active) {
                        warrior.setState(ActorState.DYING);
                    }
                    current = current.next;
                }
            }
        }
    }

    /**
     * Relies on every node with typeCode 2000 being a BarricadeWall.
     */
    public final void resetBarricades()
    {
        ListNode curr = spriteList.head;

        while (curr != null)
        {
            if (curr != null)
            {
                // Every barricade is reset, active or not, while breakBarricades below
                // touches only active ones.
                if (((Actor)curr.value).typeCode == 2000)
                {
                    ((BarricadeWall)curr.value).resetAll();
                }
            }

            curr = curr.next;
        }
    }

    /**
     * Breaks only active barricades, using the same typeCode 2000 test as resetBarricades.
     */
    public final void breakBarricades()
    {
        ListNode curr = spriteList.head;

        while (curr != null)
        {
            if (curr != null)
            {
                Actor sprite = (Actor)curr.value;
                if (sprite.active && sprite.typeCode == 2000)
                {
                    ((BarricadeWall)sprite).breakAll();
                }
            }

            curr = curr.next;
        }
    }

    /**
     * Both fade methods do nothing before the tile engine is built. updateWorld advances the fade
     * each running frame.
     */
    public final void fadeTilesToRed()
    {
        if (tileEngine != null)
        {
            tileEngine.fadeToRed();
        }
    }

    public final void fadeTilesToWhite()
    {
        if (tileEngine != null)
        {
            tileEngine.fadeToWhite();
        }
    }

    /**
     * Pauses only active sprites, mirroring resumeSprites, and it needs a loaded world for the
     * same reason.
     */
    public final void pauseSprites()
    {
        ListNode curr = spriteList.head;

        while (curr != null)
        {
            if (((Actor)curr.value).active)
            {
                ((Actor)curr.value).pause();
            }

            curr = curr.next;
        }
    }
}
