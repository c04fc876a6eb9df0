/*
 * Runs one level of a physics-based game on a 128x128 pixel screen. enterLevel reads the level
 * record, builds tile terrain and entities in an Engine and places the TileMap camera. tick then
 * advances the simulation by stepsPerFrame sub-steps per frame and applies the change held in
 * nextState; paint draws the world, HUD, toolbar or message box; onKey and onKeyUp drive the state
 * machine kept in state. Before a run the player places units from the unitTable inventory and
 * moves or removes them through toolbars, state 2 is the run itself, and states 7 to 9 show
 * notices and end prompts. Positions are fixed point at 2048 world units per pixel, with 16-pixel
 * tiles; confirming in state 1 snapshots the setup into savedState, which loadSave restores on
 * restart, and each activation during a run is recorded as a (tick, index) pair so a replay can
 * fire it again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All level state lives in instance fields, but the tile shapes, menu rows, float texts and
 * scratch vectors are static and so shared by every instance.
 */
final class GameController {
	private Audio audio = null;
	/**
	 * Number of simulation sub-steps run per tick; the scroll constants below and the per-paint
	 * counters for banners, float texts and the pointer animation are multiplied by it. The final
	 * constants are computed once at class initialisation, so a later change to this field does
	 * not reach them.
	 */
	public static int stepsPerFrame = 2;
	/**
	 * Which end prompt showPrompt or endRun put up: on dismissal 1 marks the run failed, 5 makes
	 * dismissal call endRun again, and -1 means no prompt.
	 */
	private byte promptCode = -1;
	boolean runFailed = false;
	/**
	 * Current screen state; most handlers write nextState and tick makes it current through
	 * applyNextState. 0 restarts the level, 2 is the running simulation, 3 and 5 show toolbars
	 * built by buildMenu, 6 pans the camera freely, 7 is entered by showNotice and 9 by
	 * showPrompt.
	 */
	byte state;
	byte nextState;
	/**
	 * A second state that tick applies right after nextState within the same tick; -1 means none.
	 */
	private byte queuedState;
	/**
	 * Set when the message box changes, so the next paint in states 7 and 9 redraws the world and
	 * HUD behind the box.
	 */
	boolean needsRedraw = false;
	/**
	 * Counts run sub-steps in which players[0] is in mode 0, or in mode 1 with subState 2;
	 * reaching exactly 60 sets finished.
	 */
	private int timer;
	/**
	 * Run sub-steps since the last reset in tick; reaching 66 ends the run, and the HUD time bar
	 * shrinks as it grows.
	 */
	public int ticks;
	/**
	 * Sub-steps since the run started; replay events and recorded activations are keyed by this
	 * value.
	 */
	public int elapsedTicks;
	/**
	 * Script number that tick launches once when it is 0 or more; 16 is excluded there and is
	 * launched by endRun directly.
	 */
	public byte endCode;
	public boolean isReplay = false;
	/**
	 * Once true, tick stops resetting ticks, so the run ends 66 sub-steps later; it also lets the
	 * HUD bar show with a zero score.
	 */
	private boolean finished = true;
	private boolean forceReload = false;
	private boolean panLeft;
	private boolean panRight;
	private boolean panUp;
	private boolean panDown;
	/**
	 * 80 pixels: how far beyond camX/camY the camera aims in state 6 for each held pan direction.
	 */
	private final static int panDistance = 40 * stepsPerFrame;
	/**
	 * 512: in updateCamera a step is distance * speed >> 10, so this moves half the remaining
	 * distance per call; 100 px away gives 51200 >> 10 = 50 px.
	 */
	private final static int scrollSlow = 1024 * stepsPerFrame / 4;
	/**
	 * 61440: cap on distance * speed, so a slow scroll moves at most 61440 >> 10 = 60 px per call.
	 */
	private final static int scrollCap = 30720 * stepsPerFrame;
	/**
	 * 1024: with this speed the step equals the whole remaining distance, limited only by
	 * scrollFastMax.
	 */
	private final static int scrollSlowMax = 1024 * stepsPerFrame / 2;
	/**
	 * 40960: caps that targeted scroll at 40960 >> 10 = 40 px per call.
	 */
	private final static int scrollFastMax = 20480 * stepsPerFrame;
	/**
	 * Top-left pixel of the 128x128 view in map pixels, kept between 0 and the map size minus 128
	 * by updateCamera.
	 */
	private int camX;
	private int camY;
	/**
	 * While true, updateCamera leaves the camera and viewBounds untouched.
	 */
	public boolean busy = false;
	/**
	 * View rectangle in world units {left, top, right, bottom}, rewritten by updateCamera and used
	 * for visibility tests.
	 */
	public static int[] viewBounds = new int[4];
	/**
	 * Map pixel the camera centres on in states 7 and 8 when set; -1 in either coordinate means no
	 * target.
	 */
	private int targetX = -1;
	private int targetY = -1;
	/**
	 * Map size in 16-pixel tiles, copied from the TileMap in readSpawns.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * One static body per tile shape, built once by initShapes and opened on the current world in
	 * buildTerrain.
	 */
	private static StaticBody[] tileBodies;
	private static Shape[] shapeTemplates;
	/**
	 * Per-edge flags for each tile shape, one per polygon vertex, alongside one flag per shape in
	 * shapeFlag; both are passed to Engine.addTerrain.
	 */
	private static boolean[][] shapeFlags;
	private static boolean[] shapeFlag;
	private TileMap camera;
	public Engine world;
	/**
	 * Body that nodeAt returns for indices that are not entities, so saved constraints and joints
	 * attached to no entity can be rebuilt.
	 */
	private StaticBody anchorBody;
	private int gravity = 100000;
	public Game[] players;
	public Creature[] entities;
	public int entityCount;
	/**
	 * Inventory rows {kind, count, flag}: count is how many more of that kind may be placed, and
	 * flag 1 marks the rows appended by loadLevelFile.
	 */
	private int[][] unitTable;
	private int unitCount;
	/**
	 * Last id handed out by addEntity; ids are unique per entity, except that an actor and its
	 * partner block share one.
	 */
	private int idCounter;
	/**
	 * Index into entities of the creature the arrows and action bar act on, or -1.
	 */
	public int focusIdx;
	/**
	 * Index of the entity marked selected by the level data or the snapshot, or -1; removeEntity
	 * keeps it pointing at the same entity when earlier entries shift.
	 */
	public int selIdx;
	/**
	 * Per-call movement in moveFocus in world units: starts at 1024, half a pixel, and grows while
	 * a pan key is held.
	 */
	private int scrollSpeed;
	/**
	 * Index of the kind-2 block that shares the selected entity's id, found by updatePartnerIdx.
	 */
	private int partnerIdx;
	/**
	 * Two world-unit rectangles {left, top, right, bottom} from computeSlots: entries 0-3 bound
	 * the selected entity and 4-7 its partner in moveFocus.
	 */
	private int[] playerBounds;
	/**
	 * Marker indices into Level.entries read from the level record; computeSlots turns them into
	 * playerBounds.
	 */
	private int slotA;
	private int slotB;
	private int slotC;
	private int slotD;
	/**
	 * Number of entities whose ready flag is set; it enables the focus-cycling keys and the action
	 * bar entries.
	 */
	private int readyCount;
	/**
	 * Entity in state 5 inside the view that is nearest players[0], or -1; the run's confirm key
	 * activates it.
	 */
	private int closestIdx;
	private int animFrame = 0;
	private int animTimer = 0;
	/**
	 * Arrow bits around the focused entity: 1 left, 2 right, 4 up, 8 down; moveFocus clears the
	 * bits at a limit.
	 */
	private int dirMask;
	/**
	 * Score at which the run ends at once and endRun shows prompt 4.
	 */
	private static int scoreLimit = 10000000;
	public Creature exitEntity;
	public int requiredTime;
	public int requiredJumps;
	public int requiredHits;
	public int requiredLives;
	public int requiredCoins;
	public int requiredBonuses;
	public int requiredAmmo;
	public int requiredGems;
	public int score;
	public boolean hasBossLevel;
	/**
	 * Path from the level file: loadLevelFile stores marker indices, computeSlots replaces each
	 * pair with world coordinates, and applyNextState turns them into player path segments.
	 */
	private int[] pathPoints;
	/**
	 * Path mode byte from the level file, -1 when the level has no path.
	 */
	private byte pathMode = -1;
	/**
	 * Rope joint between a selected kind-6 block and players[0].units[6]; it is removed when the
	 * run starts.
	 */
	public Joint grapple;
	/**
	 * Toolbar image ids indexed by an action row's kind, 0 to 6.
	 */
	private final static int[] actionIcons = {30, 34, 33, 32, 29, 31, 37};
	/**
	 * Toolbar rows {kind, frame style, disabled, unit index}; kind -2 is an inventory row, -1 a
	 * separator and 0-6 an action.
	 */
	private static byte[][] menuRows = new byte[30][4];
	private int menuCount;
	private int menuCursor;
	private boolean cursorBlink;
	private int blinkTimer;
	private int menuMaxRows;
	/**
	 * Rows that fit on one toolbar page, derived in buildMenu from the width of image 35.
	 */
	private int menuPerPage;
	private int menuScroll;
	private boolean menuScrollable;
	/**
	 * Pixels the message box still sits below msgBaseY; paint slides it up 32 px per paint.
	 */
	private int msgOffset = 0;
	private int msgBaseY = 0;
	private byte msgType;
	private int msgLineH;
	private MenuList msgBox;
	/**
	 * Ring capacity; head equal to tail means empty, so with 2 slots at most one float text is
	 * live at a time.
	 */
	private final static int floatTextCap = 2;
	/**
	 * Rows {x, y, value, remaining life}, drawn and aged in drawWorld.
	 */
	private static int[][] floatTexts = new int[floatTextCap][4];
	private int floatHead;
	private int floatTail;
	/**
	 * String ids for banners 0-4; banner 5 uses a literal text instead.
	 */
	private static int[] bannerTexts = {39, 40, 41, 42, 43, -1};
	private byte banner;
	/**
	 * Banner animation clock, -1 when idle; paintHud advances it until 44.
	 */
	private int bannerTimer;
	/**
	 * Frame 0-3 of the hit effect drawn at hitPos, -1 when idle.
	 */
	private int hitFrame;
	private Vec2 hitPos = new Vec2();
	/**
	 * False from run start until saveSession has written; saveSession writes only while it is
	 * false.
	 */
	private boolean saveReady = true;
	/**
	 * Snapshot of the setup taken on confirm in state 1; a restart restores it through loadSave so
	 * placed units survive.
	 */
	private byte[] savedState;
	/**
	 * Recording of the last run: a short length, the snapshot bytes, then one (short tick, byte
	 * entity index) record per activation; a replay reads it back.
	 */
	public static byte[] savedData = null;
	private DataInputStream saveReader;
	private DataOutputStream saveWriter;
	private ByteArrayOutputStream saveBuffer;
	/**
	 * Tick and entity index of the next replay event; nextEventTick stays -1 once the records run
	 * out.
	 */
	private int nextEventTick;
	private int nextEventIdx;
	public static boolean cheatActive = false;
	/**
	 * The last ten key codes, newest first.
	 */
	private static int[] inputHistory = new int[10];
	private boolean hasSave;
	/**
	 * Six-byte spawn rows from the level file: [1] start marker, [2] kind, [3] end marker, [4]
	 * role, [5] fixed flag.
	 */
	private byte[][] spawnTable;
	/**
	 * Per-spawn rows {kind, x, y, role, fixed flag} from readSpawns in map pixels; dropped once
	 * entities exist.
	 */
	private int[][] spawnList;
	/**
	 * Shared scratch vector; buildEntities, updateClosest, drawWorld and moveFocus overwrite it,
	 * so its value cannot be held across those calls.
	 */
	private static Vec2 tmpPoint = new Vec2();
	/**
	 * Scratch pixel points for drawShapes; a shape definition may have at most 32 coordinate rows.
	 */
	private static Vec2[] drawPoints = new Vec2[32];
	private static Rotation rotation = new Rotation();
	/**
	 * Image ids that type-3 shape definitions select by index.
	 */
	private static int[] spriteIds = {86};
	/**
	 * Simulation bounds in world units: the view, widened to cover the selected entity and, in
	 * some modes, the player.
	 */
	private static int[] boundsRect = new int[4];
	/**
	 * Rope length read from the snapshot and put back on the rebuilt grapple in enterLevel.
	 */
	private int savedRopeLength;
	private static Vec2 tmpPoint2 = new Vec2();

	public GameController(Audio audio)
	{
		this.audio = audio;
		// anchorBody is opened without a world or shape template; its shape spans 10240 world
		// units, 5 pixels, each way.
		this.anchorBody = new StaticBody();
		this.anchorBody.open(null, null);
		int[] extents = this.anchorBody.shape.extents;
		extents[0] = -10240;
		extents[1] = -10240;
		extents[2] = 10240;
		extents[3] = 10240;
		// drawPoints is static, so each new controller reallocates the shared scratch points.
		for(int i = 0; i < drawPoints.length; i++)
		{
			drawPoints[i] = new Vec2();
		}
		// A new controller starts without a recorded run.
		savedData = null;
	}

	/**
	 * Sets up the level. When resuming, the world, terrain and inventory bounds from the last play
	 * are kept and only entities are rebuilt; otherwise everything is loaded fresh. Every
	 * exception is swallowed, skipping the remaining steps, and true is returned either way.
	 */
	public final boolean enterLevel(boolean resuming, boolean replay)
	{
		Script.setHost(this);
		try
		{
			this.isReplay = replay;
			// A replay first restores the snapshot at the head of the recording, then
			// readSaveHeader reads the first event.
			if(this.isReplay)
			{
				try
				{
					this.saveReader = new DataInputStream(new ByteArrayInputStream(savedData));
					short len = this.saveReader.readShort();
					this.savedState = null;
					this.savedState = new byte[len];
					this.saveReader.readFully(this.savedState, 0, len);
					this.readSaveHeader();
				}
				catch(Exception ex){}
			}
			// From here the snapshot decides whether entities come from the level data or from
			// loadSave.
			this.hasSave = savedState != null;
			state = 1;
			nextState = 1;
			queuedState = -1;
			grapple = null;
			exitEntity = null;
			Actor.flashTimer = 0;
			this.elapsedTicks = 0;
			closestIdx = -1;
			selIdx = -1;
			partnerIdx = -1;
			Audio.suspended = false;
			busy = false;
			targetX = -1;
			targetY = -1;
			runFailed = false;
			finished = false;
			floatHead = 0;
			floatTail = 0;
			bannerTimer = -1;
			hitFrame = -1;
			// A fresh world must exist before the level is read, because readSpawns calls
			// world.init.
			if(!resuming)
			{
				world = new Engine();
				world.configure((byte)0, 204, 164709, 40);
				world.setGravity(new Vec2(0, gravity));
			}
			if(!resuming)
			{
				loadLevelFile();
			}

			// players is allocated before the TileMap is created; readSpawns writes players[0],
			// and buildTerrain later relies on the map size readSpawns sets.
			players = new Game[1];
			camera = new TileMap(this, Audio.levelId);
			int screenWidth = 128, screenHeight = 128;
			TileMap.viewWidth = screenWidth;
			TileMap.viewHeight = screenHeight;
			{
				// The off-screen tile buffer is one tile larger than the screen each way, 144x144
				// or 9x9 tiles for the 128x128 view, and is only recreated when that size would
				// change.
				if(TileMap.buffer == null || screenWidth + 16 != TileMap.bufferWidth || screenHeight + 16 != TileMap.bufferHeight)
				{
					TileMap.bufferWidth = screenWidth + 16;
					TileMap.bufferHeight = screenHeight + 16;
					TileMap.bufferCols = (byte)(TileMap.bufferWidth / 16);
					TileMap.bufferRows = (byte)(TileMap.bufferHeight / 16);
					TileMap.buffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
					TileMap.bufferGraphics = TileMap.buffer.getGraphics();
				}
			}
			TileMap.centerX = 64;
			TileMap.centerY = 64;
			if(!resuming)
			{
				// buildTerrain needs mapWidth, mapHeight and the camera's tiles.
				buildTerrain();
			}
			if(!resuming)
			{
				// Converts the marker indices read by loadLevelFile into world coordinates, so it
				// must follow loadLevelFile.
				computeSlots();
			}
			// Without a snapshot entities are built from the level data; with one, loadSave
			// recreates them and the inventory.
			if(!hasSave)
			{
				buildEntities();
			}
			if(hasSave)
			{
				loadSave();
			}

			// A selected kind-6 block gets a rope joint to players[0].units[6]; when restoring,
			// the saved rope length is applied to it.
			if(selIdx != -1 && entities[selIdx].getKind() == 6)
			{
				grapple = new Joint((Block)entities[selIdx], players[0].units[6], new Vec2(0, 12288), new Vec2(-4096, 0), 10240, 40960, 40960);
				world.addJoint(grapple);
				if(hasSave)
				{
					grapple.setLength(savedRopeLength);
				}
				players[0].setMode((byte)5);
			}

			findExit();
			if(selIdx != -1)
			{
				// The selected entity is made not ready before readyCount is counted, which leaves
				// it out of focus cycling.
				entities[selIdx].setReady(false);
			}
			updatePartnerIdx();
			// The raw spawn data has been consumed by buildEntities and is dropped.
			spawnList = null;
			spawnTable = null;
			setFocus(selIdx);
			readyCount = 0;
			// readyCount is recomputed from the entities, replacing the increments made by
			// addEntity.
			for(int i = 0; i < entityCount; i++)
			{
				if(entities[i].isReady())
				{
					readyCount++;
				}
			}
			// endCode -1 suppresses the level's start script on a resume, a forced reload or in
			// mode 2.
			if(resuming || forceReload || audio.mode == 2)
			{
				forceReload = false;
				endCode = -1;
			}
			// The camera snaps straight to its target, then the buffer origin is clamped so the
			// 9x9 tile buffer stays inside the map.
			updateCamera(true);
			updateBounds();
			camera.scrollTo(camX + 64, camY + 64);
			TileMap cam = camera;
			// The origin tile is the scroll position minus the screen centre (64, 64), in tiles;
			// for example scrollX 200 gives (200 - 64) / 16 = 8.
			TileMap.originCol = (short)((cam.scrollX - TileMap.centerX) / 16);
			TileMap.originRow = (short)((cam.scrollY - TileMap.centerY) / 16);
			{
				if(TileMap.originCol < 0)
				{
					TileMap.originCol = 0;
				}
				if(TileMap.originRow < 0)
				{
					TileMap.originRow = 0;
				}
				if(TileMap.originCol + TileMap.bufferCols > cam.cols)
				{
					TileMap.originCol = (byte)(cam.cols - TileMap.bufferCols);
				}
				if(TileMap.originRow + TileMap.bufferRows > cam.rows)
				{
					TileMap.originRow = (byte)(cam.rows - TileMap.bufferRows);
				}
			}
			// Half the buffer rounded down to whole tiles: 144 >> 1 = 72, and >> 4 << 4 gives 64.
			TileMap.wrapX = TileMap.bufferWidth >> 1 >> 4 << 4;
			TileMap.wrapY = TileMap.bufferHeight >> 1 >> 4 << 4;
			cam.setViewport(TileMap.originCol, TileMap.originRow, TileMap.bufferCols, TileMap.bufferRows);
			camera.render();
		}
		catch(Exception ex)
		{
		}
		// Runs after a failure too; the pan flags are cleared so a direction held before the level
		// does not pan it.
		System.gc();
		Audio.clearKeyQueue();
		clearPan();
		return true;
	}

	/**
	 * Keeps the last entity of kind 40, or null when none exists.
	 */
	private void findExit()
	{
		exitEntity = null;
		for(int z = 0; z < entityCount; z++)
		{
			if(entities[z].getKind() == 40)
			{
				exitEntity = entities[z];
			}
		}
	}

	/**
	 * Builds the 22 tile collision shapes once for all controllers: indices 0-9 share the full
	 * square and 10-21 use triangles and half-height quads, each corner at ±16 in the units given
	 * to Trig.preparePoints. Each shapeFlags row has one boolean per polygon vertex, and
	 * buildTerrain later opens one body per template on the current world.
	 */
	public static void initShapes()
	{
		tileBodies = new StaticBody[22];
		shapeTemplates = new Shape[tileBodies.length];
		shapeFlags = new boolean[tileBodies.length][];
		shapeFlag = new boolean[tileBodies.length];

		Vec2[] quad = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(16, 16),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(quad);

		Vec2[] triLeftTop = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(triLeftTop);

		Vec2[] triRightBottom = new Vec2[]
				{
						new Vec2(-16, 16),
						new Vec2(16, -16),
						new Vec2(16, 16)
				};
		Trig.preparePoints(triRightBottom);

		Vec2[] triRightTop = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(16, 16)
				};
		Trig.preparePoints(triRightTop);

		Vec2[] triLeftBottom = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, 16),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(triLeftBottom);

		Vec2[] triMidRight = new Vec2[]
				{
						new Vec2(-16, 16),
						new Vec2(16, 0),
						new Vec2(16, 16)
				};
		Trig.preparePoints(triMidRight);

		Vec2[] quadMidLeft = new Vec2[]
				{
						new Vec2(-16, 0),
						new Vec2(16, -16),
						new Vec2(16, 16),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(quadMidLeft);

		Vec2[] quadMidRight = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(16, 0),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(quadMidRight);

		Vec2[] triTopLeftMid = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(-16, 0)
				};
		Trig.preparePoints(triTopLeftMid);

		Vec2[] triTopRightMid = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(16, 0)
				};
		Trig.preparePoints(triTopRightMid);

		Vec2[] quadMidBottom = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, -16),
						new Vec2(16, 16),
						new Vec2(-16, 0)
				};
		Trig.preparePoints(quadMidBottom);

		Vec2[] quadMidTop = new Vec2[]
				{
						new Vec2(-16, -16),
						new Vec2(16, 0),
						new Vec2(16, 16),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(quadMidTop);

		Vec2[] triMidBottom = new Vec2[]
				{
						new Vec2(-16, 0),
						new Vec2(16, 16),
						new Vec2(-16, 16)
				};
		Trig.preparePoints(triMidBottom);

		shapeTemplates[0] = new Shape(quad, false);
		shapeFlags[0] = new boolean[] {true, false, false, false};
		shapeFlag[0] = false;

		shapeTemplates[1] = new Shape(quad, false);
		shapeFlags[1] = new boolean[] {true, false, false, true};
		shapeFlag[1] = true;

		shapeTemplates[2] = new Shape(quad, false);
		shapeFlags[2] = new boolean[] {true, true, false, false};
		shapeFlag[2] = true;

		shapeTemplates[3] = new Shape(quad, false);
		shapeFlags[3] = new boolean[] {false, true, false, false};
		shapeFlag[3] = false;

		shapeTemplates[4] = new Shape(quad, false);
		shapeFlags[4] = new boolean[] {false, false, false, true};
		shapeFlag[4] = false;

		shapeTemplates[5] = new Shape(quad, false);
		shapeFlags[5] = new boolean[] {false, false, true, false};
		shapeFlag[5] = false;

		shapeTemplates[6] = new Shape(quad, false);
		shapeFlags[6] = new boolean[] {true, false, true, true};
		shapeFlag[6] = true;

		shapeTemplates[7] = new Shape(quad, false);
		shapeFlags[7] = new boolean[] {true, false, true, false};
		shapeFlag[7] = false;

		shapeTemplates[8] = new Shape(quad, false);
		shapeFlags[8] = new boolean[] {true, true, true, false};
		shapeFlag[8] = true;

		shapeTemplates[9] = new Shape(quad, false);
		shapeFlags[9] = new boolean[] {true, true, true, true};
		shapeFlag[9] = true;

		shapeTemplates[10] = new Shape(triRightBottom, false);
		shapeFlags[10] = new boolean[] {true, false, false};
		shapeFlag[10] = true;

		shapeTemplates[11] = new Shape(triLeftTop, false);
		shapeFlags[11] = new boolean[] {false, true, false};
		shapeFlag[11] = true;

		shapeTemplates[12] = new Shape(triRightTop, false);
		shapeFlags[12] = new boolean[] {false, false, true};
		shapeFlag[12] = true;

		shapeTemplates[13] = new Shape(triLeftBottom, false);
		shapeFlags[13] = new boolean[] {true, false, false};
		shapeFlag[13] = true;

		shapeTemplates[14] = new Shape(triMidRight, false);
		shapeFlags[14] = new boolean[] {true, false, false};
		shapeFlag[14] = true;

		shapeTemplates[15] = new Shape(quadMidLeft, false);
		shapeFlags[15] = new boolean[] {true, false, false, false};
		shapeFlag[15] = true;

		shapeTemplates[16] = new Shape(quadMidRight, false);
		shapeFlags[16] = new boolean[] {false, false, true, false};
		shapeFlag[16] = true;

		shapeTemplates[17] = new Shape(triTopLeftMid, false);
		shapeFlags[17] = new boolean[] {false, true, false};
		shapeFlag[17] = true;

		shapeTemplates[18] = new Shape(triTopRightMid, false);
		shapeFlags[18] = new boolean[] {false, false, true};
		shapeFlag[18] = true;

		shapeTemplates[19] = new Shape(quadMidBottom, false);
		shapeFlags[19] = new boolean[] {false, false, true, false};
		shapeFlag[19] = true;

		shapeTemplates[20] = new Shape(quadMidTop, false);
		shapeFlags[20] = new boolean[] {true, false, false, false};
		shapeFlag[20] = true;

		shapeTemplates[21] = new Shape(triMidBottom, false);
		shapeFlags[21] = new boolean[] {true, false, false};
		shapeFlag[21] = true;

		// The bodies get layer 3 but no world yet; buildTerrain opens them for each level.
		for(int t = 0; t < tileBodies.length; t++)
		{
			tileBodies[t] = new StaticBody();
			tileBodies[t].layer = 3;
		}
	}

	/**
	 * Sets the map pixel that updateCamera centres on in states 7 and 8; -1 clears it.
	 */
	public final void setTarget(int tx, int ty)
	{
		targetX = tx;
		targetY = ty;
	}

	/**
	 * Returns true once the camera is within 1 pixel of where updateCamera would place it for the
	 * target, and at once when no target is set.
	 */
	public final boolean isCameraAtTarget()
	{
		if(targetX == -1 || targetY == -1)
		{
			return true;
		}
		// Same centring and clamping as updateCamera; minX and minY hold the largest allowed
		// top-left corner, e.g. a 40-tile map gives 640 - 128 = 512.
		int cx = targetX - 64;
		int cy = targetY - 64;
		int minX = (mapWidth << 4) - 128;
		int minY = (mapHeight << 4) - 128;
		int x = cx > minX ? minX : cx < 0 ? 0 : cx;
		int y = cy > minY ? minY : cy < 0 ? 0 : cy;
		// On a map narrower than 128 px, minX is negative and is replaced by 0 here.
		if(x < 0)
		{
			x = 0;
		}
		return (camX >= x - 1 && camX <= x + 1 && camY >= y - 1 && camY <= y + 1);
	}

	/**
	 * Moves camX/camY toward a target chosen by state and rewrites viewBounds. snap jumps there at
	 * once; otherwise step = distance * speed >> 10, clamped by maxSpeed and then by the distance
	 * itself, and when both steps round to zero the camera lands exactly on the target.
	 */
	private void updateCamera(boolean snap)
	{
		if(busy)
		{
			return;
		}
		Vec2 target = null;
		int cx = 0, cy = 0;
		int speed = scrollSlow;
		int maxSpeed = scrollCap;

		// State 3 keeps the camera still, states 4 and 5 follow the focused entity, and state 6
		// aims 80 px beyond the camera in each held pan direction at speed 512.
		switch(state)
		{
		case 1:
			if(selIdx != -1)
			{
				target = entities[selIdx].getPosition();
			}
			else
			{
				target = players[0].getPosition();
			}
			break;
		case 2:
			target = players[0].getPosition();
			break;
		case 3:
			return;
		case 4:
		case 5:
			target = entities[focusIdx].getPosition();
			break;
		case 6:
			cx = camX;
			cy = camY;
			if(panLeft) cx -= panDistance;
			if(panRight) cx += panDistance;
			if(panUp) cy -= panDistance;
			if(panDown) cy += panDistance;
			speed = 512;
			break;
		case 7:
		case 8:
			// In states 7 and 8, endCode 16 or a pending hint follows the player; otherwise a set
			// target wins, scrolled with the faster targeted speeds.
			if(endCode == 16)
			{
				target = players[0].getPosition();
			}
			else if(Audio.levelId != 0 && state == 7 && !Script.isAnyActive() && audio.hintPending)
			{
				target = players[0].getPosition();
			}
			else if(targetX != -1 && targetY != -1)
			{
				cx = targetX - 64;
				cy = targetY - 64;
				speed = scrollSlowMax;
				maxSpeed = scrollFastMax;
			}
			else if(selIdx != -1)
			{
				target = entities[selIdx].getPosition();
			}
			else
			{
				target = players[0].getPosition();
			}
			break;
		case 9:
			if(players[0].mode == 0 && selIdx != -1)
			{
				target = entities[selIdx].getPosition();
			}
			else
			{
				target = players[0].getPosition();
			}
			break;
		}

		if(target != null)
		{
			// Targets are world positions: >> 11 converts them to pixels and subtracting 64
			// centres them in the view.
			cx = (target.xComponent >> 11) - 64;
			cy = (target.yComponent >> 11) - 64;
		}

		int minX = (mapWidth << 4) - 128;
		int minY = (mapHeight << 4) - 128;
		// Clamped so the view never shows beyond the map.
		int finalX = cx > minX ? minX : cx < 0 ? 0 : cx;
		int finalY = cy > minY ? minY : cy < 0 ? 0 : cy;

		if(snap)
		{
			camX = finalX;
			camY = finalY;
		}
		else
		{
			// At the slow speed, dx 100 gives 100 * 512 = 51200, under the 61440 cap, so stepX is
			// 50; at dx 1, 512 >> 10 = 0 and the snap below finishes the move.
			int dx = finalX - camX;
			int dy = finalY - camY;
			int vx = dx * speed;
			int vy = dy * speed;
			vx = vx > maxSpeed ? maxSpeed : vx < -maxSpeed ? -maxSpeed : vx;
			vy = vy > maxSpeed ? maxSpeed : vy < -maxSpeed ? -maxSpeed : vy;
			int stepX = vx >> 10;
			int stepY = vy >> 10;
			// never overshoot the remaining distance
			if((stepX > 0 ? stepX : -stepX) > (dx > 0 ? dx : -dx))
			{
				stepX = dx;
			}
			if((stepY > 0 ? stepY : -stepY) > (dy > 0 ? dy : -dy))
			{
				stepY = dy;
			}
			camX += stepX;
			camY += stepY;
			if(stepX == 0 && stepY == 0)
			{
				camX = finalX;
				camY = finalY;
			}
		}

		// viewBounds is rewritten on every call because tick, updateClosest and drawWorld test
		// visibility against it.
		viewBounds[0] = camX << 11;
		viewBounds[1] = camY << 11;
		viewBounds[2] = (camX + 128) << 11;
		viewBounds[3] = (camY + 128) << 11;
	}

	/**
	 * Sets the physics bounds: the view in world units, widened to cover the selected entity
	 * unless players[0] is in mode 4, and the player on level 0 or in mode 5. tick updates only
	 * entities and players overlapping world.getBounds().
	 */
	private void updateBounds()
	{
		boundsRect[0] = camX << 11;
		boundsRect[1] = camY << 11;
		boundsRect[2] = (camX + 128) << 11;
		boundsRect[3] = (camY + 128) << 11;

		if(selIdx != -1 && players[0].mode != 4)
		{
			int[] selBounds = entities[selIdx].getBounds();
			if(selBounds[0] < boundsRect[0]) boundsRect[0] = selBounds[0];
			if(selBounds[1] < boundsRect[1]) boundsRect[1] = selBounds[1];
			if(selBounds[2] > boundsRect[2]) boundsRect[2] = selBounds[2];
			if(selBounds[3] > boundsRect[3]) boundsRect[3] = selBounds[3];
		}

		if(Audio.levelId == 0 || players[0].mode == 5)
		{
			int[] playerBounds = players[0].getBounds();
			if(playerBounds[0] < boundsRect[0]) boundsRect[0] = playerBounds[0];
			if(playerBounds[1] < boundsRect[1]) boundsRect[1] = playerBounds[1];
			if(playerBounds[2] > boundsRect[2]) boundsRect[2] = playerBounds[2];
			if(playerBounds[3] > boundsRect[3]) boundsRect[3] = playerBounds[3];
		}

		world.setBounds(boundsRect);
	}

	/**
	 * Releases all four pan directions; used on level entry and when a message box takes key-up
	 * events.
	 */
	public final void clearPan()
	{
		panDown = false;
		panUp = false;
		panRight = false;
		panLeft = false;
	}

	/**
	 * Reads the spawn list that follows the tile data: sizes the world from the map, then reads
	 * entries of kind, data, x, y, state and saved-data bytes. Entries are kept in spawnList only
	 * when there is no snapshot; the kind-0 entry creates players[0], mirrored unless its state
	 * byte is 3. A read error stops reading silently.
	 */
	public final void readSpawns(DataInputStream stream, TileMap map)
	{
		try
		{
			this.mapWidth = map.cols;
			this.mapHeight = map.rows;

			// World size is the map in world units: tiles << 15, which is 16 px * 2048.
			world.init(15, this.mapWidth << 15, this.mapHeight << 15, 64, 64, 32, 32);

			int entryCount = stream.readUnsignedByte();
			this.spawnList = null;
			if(!hasSave)
			{
				spawnList = new int[entryCount][5];
			}
			for(int i = 0; i < entryCount; i++)
			{
				byte kind = stream.readByte();
				byte entityData = stream.readByte();
				short posX = stream.readShort();
				short posY = stream.readShort();
				byte state = stream.readByte();
				byte savedEntityData = stream.readByte();

				if(!hasSave)
				{
					spawnList[i][0] = kind;
					spawnList[i][1] = posX;
					spawnList[i][2] = posY;
					// Column 3 takes the entry's last byte and column 4 its second byte;
					// buildEntities reads column 3 as the role and column 4 as the fixed flag.
					spawnList[i][3] = savedEntityData;
					spawnList[i][4] = entityData;
				}

				if(kind == 0)
				{
					Unit.setMirrored(state != 3);
					Vec2 spawnPos = new Vec2(toWorld(posX), toWorld(posY));
					// 65536 world units is 32 pixels, so the player starts 32 px above its spawn
					// point.
					spawnPos.yComponent -= 65536;
					this.players[0] = new Game(this, spawnPos);
				}
			}
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Turns the four marker indices into world-coordinate corners in playerBounds, and replaces
	 * each path marker index with its marker's world x and y.
	 */
	private void computeSlots()
	{
		this.playerBounds = new int[8];
		this.playerBounds[0] = toWorld(Level.entries[this.slotA].x);
		this.playerBounds[1] = toWorld(Level.entries[this.slotA].y);
		this.playerBounds[2] = toWorld(Level.entries[this.slotB].x);
		this.playerBounds[3] = toWorld(Level.entries[this.slotB].y);
		this.playerBounds[4] = toWorld(Level.entries[this.slotC].x);
		this.playerBounds[5] = toWorld(Level.entries[this.slotC].y);
		this.playerBounds[6] = toWorld(Level.entries[this.slotD].x);
		this.playerBounds[7] = toWorld(Level.entries[this.slotD].y);

		if(this.pathPoints != null)
		{
			for(int i = 0; i < this.pathPoints.length; i += 2)
			{
				// Each even slot holds a marker index on entry and its x on exit; the following
				// slot receives y.
				int entryIndex = this.pathPoints[i];
				this.pathPoints[i] = toWorld(Level.entries[entryIndex].x);
				this.pathPoints[i + 1] = toWorld(Level.entries[entryIndex].y);
			}
		}
	}

	/**
	 * The level file holds consecutive records, each led by an unsigned short length. Records
	 * before Audio.levelId are skipped. A read failure leaves fields at whatever was already
	 * read.
	 */
	private void loadLevelFile()
	{
		DataInputStream levelStream = null;
		try
		{
			levelStream = new DataInputStream(Main.app.getClass().getResourceAsStream("/l"));

			for(int i = 0; i < Audio.levelId; i++)
			{
				levelStream.skipBytes(levelStream.readUnsignedShort());
			}

			// Skips this record's own length field before the four marker indices.
			levelStream.skipBytes(2);
			this.slotA = levelStream.readUnsignedByte();
			this.slotB = levelStream.readUnsignedByte();
			this.slotC = levelStream.readUnsignedByte();
			this.slotD = levelStream.readUnsignedByte();
			levelStream.skipBytes(2);
			levelStream.readUnsignedByte();

			this.requiredTime = levelStream.readInt();
			this.requiredJumps = levelStream.readInt();
			this.requiredHits = levelStream.readInt();
			this.requiredLives = levelStream.readUnsignedByte();
			this.requiredCoins = levelStream.readUnsignedByte();
			this.requiredBonuses = levelStream.readUnsignedByte();
			this.requiredAmmo = levelStream.readUnsignedByte();
			this.requiredGems = levelStream.readUnsignedByte();
			this.score = levelStream.readInt();
			this.hasBossLevel = false;

			this.endCode = levelStream.readByte();
			this.unitCount = levelStream.readUnsignedShort();
			// Eight spare rows are reserved for the fixed entries appended below.
			this.unitTable = new int[this.unitCount + 8][3];

			for(int i = 0; i < this.unitCount; i++)
			{
				this.unitTable[i][0] = levelStream.readUnsignedByte();
				this.unitTable[i][1] = levelStream.readUnsignedByte();
				this.unitTable[i][2] = levelStream.readUnsignedByte();

				if(this.unitTable[i][0] == -1)
				{
					this.unitTable[i][1] = 0;
				}
			}

			// Appended rows get count 9 and flag 1, so compactUnits drops them except in mode 2
			// for unlocked kinds, where each row either stays or overrides the count of an earlier
			// row of the same kind.
			this.unitTable[this.unitCount++][0] = 1;
			this.unitTable[this.unitCount++][0] = 22;
			this.unitTable[this.unitCount++][0] = 11;
			this.unitTable[this.unitCount++][0] = 12;
			this.unitTable[this.unitCount++][0] = 13;
			this.unitTable[this.unitCount++][0] = 10;
			this.unitTable[this.unitCount++][0] = 17;
			this.unitTable[this.unitCount++][0] = 18;

			for(int i = this.unitCount - 8; i < this.unitCount; i++)
			{
				this.unitTable[i][1] = 9;
				this.unitTable[i][2] = 1;
			}

			compactUnits();

			// Entity ids restart from 1 for this level.
			this.idCounter = 0;
			int spawnCount = levelStream.readUnsignedShort();
			this.spawnTable = new byte[spawnCount][6];

			for(int i = 0; i < spawnCount; i++)
			{
				for(int o = 0; o < 6; o++)
				{
					this.spawnTable[i][o] = levelStream.readByte();
				}
			}

			// A path block holds a mode byte, a skipped short and a point count; each point byte
			// lands in an even slot of pathPoints, which computeSlots later replaces with x and y.
			int pathFlag = levelStream.readUnsignedShort();
			if(pathFlag == 1)
			{
				this.pathMode = levelStream.readByte();
				levelStream.readShort();

				int pathLen = levelStream.readUnsignedShort();
				this.pathPoints = new int[pathLen * 2];
				for(int i = 0; i < pathLen; i++)
				{
					this.pathPoints[i << 1] = levelStream.readByte();
				}
			}
		}
		catch(Exception ex) {}
		finally
		{
			// Closing runs even after a read failure; if the resource is missing, the close fails
			// and the exception is swallowed.
			try
			{
				levelStream.close();
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Entity slots a kind needs: none for kind 0 or below, two for kind 3 because addEntity adds a
	 * partner block, one otherwise.
	 */
	private int weightOf(byte kind)
	{
		return (kind <= 0) ? 0 : (kind == 3) ? 2 : 1;
	}

	/**
	 * Creates all level entities. The entities array is sized first as inventory counts times
	 * weight plus every spawn, so placing every inventory unit later fits; then spawnList entries
	 * and spawnTable entries are added in that order.
	 */
	private void buildEntities()
	{
		int total = 0;
		for(int i = 0; i < this.unitCount; i++)
		{
			total += weightOf((byte)unitTable[i][0]) * unitTable[i][1];
		}
		for(int i = 0; i < this.spawnList.length; i++)
		{
			total += weightOf((byte)spawnList[i][0]);
		}
		for(int i = 0; i < this.spawnTable.length; i++)
		{
			total += weightOf(spawnTable[i][2]);
		}

		this.entities = new Creature[total];
		this.entityCount = 0;

		for(int i = 0; i < this.spawnList.length; i++)
		{
			byte kind = (byte)spawnList[i][0];
			int posX = spawnList[i][1];
			int posY = spawnList[i][2];
			byte role = (byte)spawnList[i][3];
			byte fixedFlag = (byte)spawnList[i][4];
			boolean movable = fixedFlag == 0;
			boolean selected = role == 1;
			boolean pinned = role == 2;

			// Kinds 37 to 40 are never ready, and kind 40 also marks hasBossLevel.
			if(kind == 40)
			{
				hasBossLevel = true;
				movable = false;
			}
			if(kind == 37 || kind == 38 || kind == 39)
			{
				movable = false;
			}

			if(kind > 0)
			{
				Vec2 spawnPos = tmpPoint;
				spawnPos.setXY(toWorld(posX), toWorld(posY));

				// Ground-resting kinds are raised by the lowest point of their shape so its bottom
				// sits on the spawn point; a lowest point at y 8192 moves the entity up 4 px.
				if(Creature.restsOnGround[kind])
				{
					Shape shapeRef = Creature.isActorKind[kind] ? Actor.shapes[kind] : Block.shapes[kind];
					Vec2[] points = shapeRef.points;
					int maxY = Integer.MIN_VALUE;
					for(int p = 0; p < points.length; p++)
					{
						if(points[p].yComponent > maxY)
						{
							maxY = points[p].yComponent;
						}
					}
					if(maxY != Integer.MIN_VALUE)
					{
						spawnPos.yComponent -= maxY;
					}
				}

				int newIdx = addEntity(kind, movable, spawnPos, 0, null);
				if(selected)
				{
					selIdx = newIdx;
				}
				if(pinned)
				{
					entities[newIdx].setPinned(true);
				}
			}
		}

		for(int i = 0; i < this.spawnTable.length; i++)
		{
			// Marker indices are stored as signed bytes; & 0xFF reads them as 0-255.
			int startMarker = spawnTable[i][1] & 0xFF;
			byte kind = spawnTable[i][2];
			int endMarker = spawnTable[i][3] & 0xFF;
			int startX = toWorld(Level.entries[startMarker].x);
			int startY = toWorld(Level.entries[startMarker].y);
			int endX = toWorld(Level.entries[endMarker].x);
			int endY = toWorld(Level.entries[endMarker].y);
			byte role = spawnTable[i][4];
			byte fixedFlag = spawnTable[i][5];
			boolean movable = fixedFlag == 0;
			boolean selected = role == 1;
			boolean pinned = role == 2;

			if(kind > 0)
			{
				// Both ends of a kind 3 are raised 1024 world units, half a pixel.
				if(kind == 3)
				{
					startY -= 1024;
					endY -= 1024;
				}

				// The entity goes to the end marker, and the start marker positions the kind-3
				// partner block.
				int newIdx = addEntity(kind, movable, new Vec2(endX, endY), 0, new Vec2(startX, startY));
				if(selected)
				{
					selIdx = newIdx;
				}
				if(pinned)
				{
					entities[newIdx].setPinned(true);
				}
			}
		}
	}

	/**
	 * Converts the TileMap into per-tile shape indices for the engine, opens every tile body on
	 * the current world and hands them to addTerrain with 32768 world units (16 px) per tile.
	 */
	private void buildTerrain()
	{
		byte[][] tileMap = new byte[this.mapWidth][this.mapHeight];
		for(int tx = 0; tx < this.mapWidth; tx++)
		{
			for(int ty = 0; ty < this.mapHeight; ty++)
			{
				TileMap map = this.camera;
				int tileIdx = ty * map.cols + tx;
				int tile = map.tiles[tileIdx] & 0xff;
				// high tile bits are packed in a separate array
				if(map.extraBits != 0)
				{
					// Each extraData byte covers 2^extraShift tiles; with extraShift 3, tile 19
					// lies in byte 2 at bit offset 3, and the masked bits are added to the tile
					// value from bit 8 up.
					int word = tileIdx >> map.extraShift;
					int bit = tileIdx - (word << map.extraShift);
					tile += (map.extraData[word] & 0xff & map.extraMask << bit) >> bit << 8;
				}
				// A tile type of 1 becomes shape index 0, while type 0 or tile 255 becomes -1.
				tileMap[tx][ty] = (byte)((tile == 255 ? (byte)0 : map.tileTypes[tile]) - 1);
			}
		}
		for(int i = 0; i < tileBodies.length; i++)
		{
			tileBodies[i].open(this.world, shapeTemplates[i]);
		}
		world.addTerrain(32768, tileMap, tileBodies, shapeFlags, shapeFlag);
	}

	/**
	 * Adds one creature, or for kind 3 an Actor plus a kind-2 Block joined to it, and returns the
	 * index of the first. The id is the next idCounter value no entity already uses, so ids
	 * restored by loadSave are skipped; readyCount rises once per ready part, and entities must
	 * already have room.
	 */
	private int addEntity(byte kind, boolean movable, Vec2 pos, int angle, Vec2 partnerPos)
	{
		boolean isDuplicate;
		do
		{
			this.idCounter++;
			isDuplicate = false;
			for(int i = 0; i < this.entityCount && !isDuplicate; i++)
			{
				if(this.entities[i].getId() == this.idCounter)
				{
					isDuplicate = true;
				}
			}
		} while(isDuplicate);

		int id = this.idCounter;
		int index = this.entityCount;
		Creature entity;

		if(Creature.isActorKind[kind])
		{
			entity = new Actor(this, kind, id);
		}
		else
		{
			entity = new Block(this, kind, id);
		}

		entity.init(pos, angle);
		entity.setReady(movable);
		// These kinds start pinned whatever the level data says.
		if(kind == 11 || kind == 12 || kind == 13 || kind == 17)
		{
			entity.setPinned(true);
		}

		if(movable)
		{
			readyCount++;
		}
		entities[this.entityCount++] = entity;

		// The partner shares the actor's id, which removeEntity uses to remove both together.
		if(kind == 3)
		{
			Actor actor = (Actor)entity;
			Block block = new Block(this, (byte)2, id);
			block.init(partnerPos, 0);
			block.setReady(movable);
			if(movable)
			{
				readyCount++;
			}
			entities[this.entityCount++] = block;
			Vec2 pivotA = new Vec2(0, 0);
			Vec2 pivotB = new Vec2(0, 0);
			Joint joint = new Joint(actor, block, pivotA, pivotB, 33792, 71680, 0);
			actor.joint = joint;
			world.addJoint(joint);
		}

		return index;
	}

	/**
	 * Picks the entity in state 5 inside the view that is nearest players[0] by squared distance.
	 * The current pick is kept unless it left state 5 or another candidate is strictly closer, so
	 * ties keep it.
	 */
	private void updateClosest()
	{
		if(closestIdx != -1 && this.entities[closestIdx].getState() != 5)
		{
			this.closestIdx = -1;
		}

		long minLen = Long.MAX_VALUE;
		if(closestIdx != -1)
		{
			Vec2 vec1 = tmpPoint;
			vec1.set(this.players[0].getPosition());
			vec1.subtract(this.entities[closestIdx].getPosition());
			minLen = vec1.lengthSquared();
		}

		for(int i = 0; i < this.entityCount; i++)
		{
			if(this.entities[i].getState() == 5 && Trig.overlaps(viewBounds, this.entities[i].getBounds()))
			{
				Vec2 vec1 = tmpPoint;
				vec1.set(this.players[0].getPosition());
				vec1.subtract(this.entities[i].getPosition());
				long len;
				if((len = vec1.lengthSquared()) < minLen)
				{
					minLen = len;
					this.closestIdx = i;
				}
			}
		}
	}

	/**
	 * Reads the next replay event as a short tick and an unsigned byte index; at the end of the
	 * data nextEventTick stays -1, which tick never matches.
	 */
	private void readSaveHeader()
	{
		this.nextEventTick = -1;
		try
		{
			this.nextEventTick = this.saveReader.readShort();
			this.nextEventIdx = this.saveReader.readByte() & 0xFF;
		}
		catch(Exception ex) {}
	}

	/**
	 * Closes a run. A live recording is first copied into savedData. Level 0 hands over to
	 * audio.startGame; other levels may launch script 16 or an unlock notice first, each setting
	 * endCode 16 so the next call goes on to the end prompt: 4 at the score limit, 3 on
	 * completion, 2 if the level was scored before, 1 otherwise.
	 */
	public final void endRun()
	{
		if(!this.isReplay && this.saveWriter != null)
		{
			try
			{
				savedData = this.saveBuffer.toByteArray();
				this.saveBuffer.close();
			}
			catch(Exception ex) {}
		}

		if(Audio.levelId == 0)
		{
			Script.stopAll();
			Audio.introPlayed = true;
			this.audio.saveData(1);
			dispose(false);
			this.audio.startGame(false);
			return;
		}

		for(int i = 0; i < this.players.length; i++)
		{
			this.players[i].resetState();
		}

		boolean completed = this.audio.canProceed();
		if(completed && this.audio.levelIndex == 2 && this.endCode != 16 && this.audio.mode != 2)
		{
			Script.launch(16);
			this.endCode = 16;
			return;
		}

		// Only the first locked kind that has a text shows a notice, and its prompt code 5 makes
		// dismissal call endRun again.
		if(!this.isReplay && completed && this.audio.levelIndex > 2 && this.endCode != 16)
		{
			for(int i = 0; i < this.entityCount; i++)
			{
				byte entityKind = this.entities[i].getKind();
				if(!Creature.unlocked[entityKind])
				{
					int text = -1;
					switch(entityKind)
					{
						case 10:
							text = 74;
							break;
						case 11:
							text = 70;
							break;
						case 12:
						case 13:
							text = 71;
							break;
						case 17:
							text = 73;
							break;
					}

					if(text != -1)
					{
						showText(Audio.getString(text), 1);
						this.nextState = 9;
						this.promptCode = 5;
						this.endCode = 16;
						return;
					}
				}
			}
		}

		if(this.players[0].getScore() >= scoreLimit)
		{
			this.showPrompt((byte)4);
		}
		else if(completed)
		{
			this.showPrompt((byte)3);
		}
		else if(Audio.levelScores[this.audio.levelIndex] > 0)
		{
			this.showPrompt((byte)2);
		}
		else
		{
			this.showPrompt((byte)1);
		}

		// A replay moves straight into the prompt state and confirms it, so it ends without input.
		if(this.isReplay)
		{
			state = nextState;
			onKey(0, 3);
		}
	}

	/**
	 * Writes progress after a run and returns true only when the score beat Audio.levelBest. In
	 * mode 1 a completed level also marks the tutorial done at level index 2, unlocks every kind
	 * present, sets the star and played flags and raises the stored score; slot 3 is saved for new
	 * unlocks and slot 1 for other changes, with Audio.suspended set while saving.
	 */
	public final boolean checkUnlocks()
	{
		boolean success = false;

		boolean levelScoreChanged = this.audio.canProceed();
		boolean unlocked = false;

		if(levelScoreChanged && this.players[0].getScore() > Audio.levelBest[this.audio.levelIndex])
		{
			Audio.levelBest[this.audio.levelIndex] = this.players[0].getScore();
			unlocked = true;
			success = true;
		}

		// Outside mode 1, slot 1 is saved even when nothing changed.
		if(this.audio.mode != 1)
		{
			Audio.suspended = true;
			Audio.repaintNow();
			this.audio.saveData(1);
			Audio.suspended = false;
			return success;
		}

		boolean newUnlock = false;

		if(levelScoreChanged && this.audio.levelIndex == 2 && !Audio.tutorialDone)
		{
			Audio.tutorialDone = true;
			unlocked = true;
		}

		if(levelScoreChanged && this.audio.levelIndex == 2)
		{
			this.audio.updateFreePlayItem();
		}

		if(levelScoreChanged)
		{
			for(int i = 0; i < this.entityCount; i++)
			{
				byte kind = this.entities[i].getKind();
				if(!Creature.unlocked[kind])
				{
					Creature.unlocked[kind] = true;
					newUnlock = true;
				}
			}
		}

		if(levelScoreChanged && (Audio.levelStars[this.audio.levelIndex] != 1 || Audio.levelPlayed[this.audio.levelIndex] != 1))
		{
			Audio.levelStars[this.audio.levelIndex] = 1;
			Audio.levelPlayed[this.audio.levelIndex] = 1;
			unlocked = true;
		}

		if(levelScoreChanged && this.players[0].getScore() > Audio.levelScores[this.audio.levelIndex])
		{
			Audio.levelScores[this.audio.levelIndex] = this.players[0].getScore();
			unlocked = true;
		}

		if(newUnlock || unlocked)
		{
			Audio.suspended = true;
			Audio.repaintNow();
		}

		if(newUnlock)
		{
			this.audio.saveData(3);
		}

		if(unlocked)
		{
			this.audio.saveData(1);
		}

		Audio.suspended = false;
		return success;
	}

	/**
	 * Advances one frame. In states 1-5 and 8 it runs stepsPerFrame sub-steps, each doing the
	 * replay event, the closest-entity update in the run, the focus tick in states 1 and 4, entity
	 * updates, player preUpdate, world.step, player update and postUpdate, then the run counters
	 * and scripts. States 7 and 9 only repeat message scrolling, and pending state changes are
	 * applied last.
	 */
	public final void tick()
	{
		try
		{
			stateSwitch:
			switch(this.state)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
				try
				{
					// Level 0 ends after more than 66 sub-steps of play.
					if(Audio.levelId == 0 && isPlayingState() && this.elapsedTicks > 66)
					{
						endRun();
						break;
					}

					for(int z = 0; z < stepsPerFrame; z++)
					{
						// Replay events fire at the sub-step they were recorded at, since both use
						// elapsedTicks.
						if(this.isReplay && isPlayingState() && this.nextEventTick == this.elapsedTicks)
						{
							this.entities[this.nextEventIdx].activate();
							readSaveHeader();
						}

						if(this.state == 2)
						{
							updateClosest();
						}
						if(this.focusIdx != -1 && (this.state == 1 || this.state == 4))
						{
							this.entities[this.focusIdx].tick();
						}

						for(int i = 0; i < this.entityCount; i++)
						{
							// Only entities overlapping the bounds set by updateBounds are
							// updated.
							if(Trig.overlaps(this.world.getBounds(), this.entities[i].getBounds()))
							{
								this.entities[i].update();
							}
						}

						for(int i = 0; i < this.players.length; i++)
						{
							if(Trig.overlaps(this.world.getBounds(), this.players[i].getBounds()))
							{
								this.players[i].preUpdate();
							}
						}

						world.step();

						for(int i = 0; i < this.players.length; i++)
						{
							if(Trig.overlaps(this.world.getBounds(), this.players[i].getBounds()))
							{
								this.players[i].update();
							}
							this.players[i].postUpdate();
						}

						if(isPlayingState())
						{
							this.elapsedTicks++;

							// A sub-step with players[0] in mode 0, or mode 1 with subState 2,
							// counts toward the 60 that set finished; break stateSwitch skips the
							// rest of the frame, scripts included.
							boolean isStuck = (this.players[0].mode == 0 || (this.players[0].mode == 1 && this.players[0].subState == 2)) ? true : false;
							if(isStuck && ++this.timer == 60)
							{
								this.finished = true;
								break stateSwitch;
							}

							// The run ends when ticks reaches 66; while not finished it is reset
							// whenever players[0].stepCount exceeds 2 (on level 0 only outside
							// mode 4), so the run ends after 66 sub-steps without a reset.
							this.ticks++;
							if(this.ticks == 66 || this.players[0].getScore() >= scoreLimit)
							{
								endRun();
								break stateSwitch;
							}
							if(!this.finished && this.players[0].stepCount > 2 && (Audio.levelId != 0 || this.players[0].mode != 4))
							{
								this.ticks = 0;
							}
							if(Actor.flashTimer > 0)
							{
								Actor.flashTimer--;
							}
						}
						Script.updateAll();
					}
					// The level's start script is launched once, after the sub-steps of the first
					// frame that gets here, and endCode is cleared.
					if(this.endCode >= 0 && this.endCode != 16 && this.audio.mode != 2)
					{
						Script.launch(this.endCode);
						this.endCode = -1;
					}
				}
				catch(Exception ex) {}
				break;

			case 7:
			case 9:
				// Message states only animate the box; the simulation does not advance.
				this.msgBox.repeatScroll();
				break;
			}

			if(this.nextState != this.state)
			{
				// queuedState is read before applyNextState because a restart (nextState 0) goes
				// through enterLevel, which resets queuedState to -1.
				byte queued = this.queuedState;
				applyNextState();
				if(queued != -1)
				{
					this.nextState = queued;
					applyNextState();
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Performs the entry work for nextState and then makes it current; leaving a message state
	 * drops msgBox.
	 */
	private void applyNextState()
	{
		if(this.state == 7 || this.state == 9)
		{
			this.msgBox = null;
		}

		switch(this.nextState)
		{
		case 0:
			restart(isReplay);
			break;

		case 1:
			setFocus(selIdx);
			break;

		case 2:
			// Starting the run unpauses every entity; a rope is removed and puts players[0] in
			// mode 4, otherwise forces are reset and any level path is converted to segments.
			for(int i = 0; i < this.entityCount; i++)
			{
				this.entities[i].unpause();
			}

			if(this.grapple != null)
			{
				world.removeJoint(this.grapple);
				this.grapple = null;
				this.players[0].setMode((byte)4);
			}
			else
			{
				this.players[0].resetForces();

				if(this.pathMode != -1)
				{
					Vec2 pos = this.players[0].getPosition();
					int prevX = 0;
					int prevY = 0;
					// Segment 0 is {0, 0, 0}; segment i comes from path point i-1 relative to the
					// player and raised 65536 units (32 px), the previous relative point, 1600 <<
					// 10 and the previous segment's first value.
					int[][] segments = new int[this.pathPoints.length / 2 + 1][];
					for(int i = 0; i < segments.length; i++)
					{
						if(i == 0)
						{
							prevX = 0;
							prevY = 0;
							segments[i] = new int[] {0, 0, 0};
						}
						else
						{
							segments[i] = Game.computeSegment(this.pathPoints[i - 1 << 1] - pos.xComponent, this.pathPoints[(i - 1 << 1) + 1] - 65536 - pos.yComponent, prevX, prevY, 1600 << 10, segments[i - 1][0]);
							prevX = this.pathPoints[i - 1 << 1] - pos.xComponent;
							prevY = this.pathPoints[(i - 1 << 1) + 1] - 65536 - pos.yComponent;
						}
					}
					this.players[0].setPath(this.pathMode, segments);
				}
			}

			this.elapsedTicks = 0;
			setFocus(-1);
			this.timer = 0;
			this.ticks = 0;
			// Outside replay a fresh recording begins with the snapshot, and saveSession may write
			// once during this run.
			this.saveReady = false;
			if(this.isReplay)
			{
				this.saveReady = true;
			}
			if(!this.isReplay && this.savedState != null)
			{
				writeSave();
			}
			break;

		case 3:
		case 4:
		case 5:
			buildMenu(this.nextState, this.state, -1);
			break;
		}

		// Leaving state 7 queues state 8 for the next tick, so the after-notice handling runs even
		// when another state was requested.
		if(this.state == 7 && this.nextState != 7)
		{
			this.state = this.nextState;
			this.nextState = 8;
		}
		else
		{
			this.state = this.nextState;
		}
	}

	/**
	 * Returns 32767 when the node is not an entity, for example anchorBody. nodeAt maps that value
	 * back.
	 */
	private int indexOfNode(Body node)
	{
		int result = 32767;
		for(int i = 0; i < this.entityCount && result == 32767; i++)
		{
			if(node == this.entities[i])
			{
				result = i;
			}
		}
		return result;
	}

	/**
	 * Inverse of indexOfNode. 32767 is saved with writeByte, which keeps the low byte 0xFF;
	 * readByte returns -1, and the index >= 0 test maps it to anchorBody.
	 */
	private Body nodeAt(int index)
	{
		Body result = this.anchorBody;
		if(index != 32767 && index >= 0)
		{
			result = (Body)this.entities[index];
		}
		return result;
	}

	/**
	 * Saves slot 2 once per run in mode 1; saveReady blocks repeats until applyNextState clears it
	 * at the next run start.
	 */
	public final void saveSession()
	{
		if(!this.saveReady && this.audio.mode == 1)
		{
			Audio.suspended = true;
			Audio.repaintNow();
			this.audio.saveData(2);
			Audio.suspended = false;
			this.saveReady = true;
		}
	}

	/**
	 * Rebuilds the setup from savedState in the order onKey wrote it: selected index, rope length,
	 * player units, entity array size and entities with their stored ids, pair constraints,
	 * joints, then the inventory. Existing entities are released first, and a read error stops
	 * partway.
	 */
	private void loadSave()
	{
		if(this.savedState == null)
		{
			return;
		}

		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.savedState));

			for(int i = 0; i < this.entityCount; i++)
			{
				this.entities[i].release();
				this.entities[i] = null;
			}
			this.unitTable = null;
			this.unitCount = 0;
			this.idCounter = 0;
			this.selIdx = stream.readByte();
			this.savedRopeLength = stream.readInt();

			for(int i = 0; i < this.players[0].units.length; i++)
			{
				if(this.players[0].units[i] != null)
				{
					this.players[0].units[i].load(stream);
				}
			}

			// Array length and count are stored separately, so the restored array keeps room for
			// units still in the inventory.
			this.entities = new Creature[stream.readUnsignedByte()];
			this.entityCount = stream.readUnsignedByte();

			for(int i = 0; i < this.entityCount; i++)
			{
				byte kind;
				if((kind = stream.readByte()) == 40)
				{
					this.hasBossLevel = true;
				}
				byte readId = stream.readByte();

				Creature creature;
				if(Creature.isActorKind[kind])
				{
					creature = new Actor(this, kind, readId);
				}
				else
				{
					creature = new Block(this, kind, readId);
				}
				creature.load(stream);
				this.entities[i] = creature;
			}

			int pairCount = stream.readUnsignedByte();
			for(int i = 0; i < pairCount; i++)
			{
				byte typeA = stream.readByte();
				byte typeB = stream.readByte();
				Vec2 pivotA = new Vec2(stream.readInt(), stream.readInt());
				Vec2 pivotB = new Vec2(stream.readInt(), stream.readInt());
				PairConstraint constraint;
				((Actor)(constraint = new PairConstraint(nodeAt(typeA), nodeAt(typeB), pivotA, pivotB)).bodyA).constraint = constraint;
				world.addConstraint(constraint);
			}

			int jointCount = stream.readUnsignedByte();
			for(int i = 0; i < jointCount; i++)
			{
				byte typeA = stream.readByte();
				byte typeB = stream.readByte();
				Vec2 pivotA = new Vec2(stream.readInt(), stream.readInt());
				Vec2 pivotB = new Vec2(stream.readInt(), stream.readInt());
				Joint joint;
				joint = new Joint(nodeAt(typeA), nodeAt(typeB), pivotA, pivotB, stream.readInt(), stream.readInt(), stream.readInt());
				joint.setMode(stream.readByte());
				((Actor)joint.bodyA).joint = joint;
				world.addJoint(joint);
			}

			for(int i = 0; i < this.unitCount; i++)
			{
				this.unitTable[i] = null;
			}
			this.unitCount = stream.readUnsignedByte();
			this.unitTable = new int[this.unitCount][];

			for(int i = 0; i < this.unitCount; i++)
			{
				this.unitTable[i] = new int[] {stream.readByte(), stream.readByte(), stream.readByte()};
			}
		}
		catch(Exception ex) {}
	}

	public final void clearSaveData()
	{
		this.savedState = null;
	}

	/**
	 * True while the run is active or is about to start, so input and HUD treat a pending run as
	 * running.
	 */
	public final boolean isPlayingState()
	{
		if(nextState == 2 || state == 2)
		{
			return true;
		}
		return false;
	}

	public final void requestPlayState()
	{
		if(!isPlayingState())
		{
			nextState = 2;
		}
	}

	public final void requestMenu()
	{
		if(state != 8)
		{
			nextState = 8;
		}
	}

	/**
	 * Goes back to state 1 unless a run is about to start.
	 */
	public final void requestReturn()
	{
		if(nextState != 2)
		{
			nextState = 1;
		}
	}

	/**
	 * Starts the recording with the snapshot length and bytes; onKey appends one (tick, index)
	 * record per activation, and endRun copies the buffer into savedData.
	 */
	private void writeSave()
	{
		try
		{
			this.saveBuffer = new ByteArrayOutputStream();
			this.saveWriter = new DataOutputStream(this.saveBuffer);
			this.saveWriter.writeShort(this.savedState.length);
			this.saveWriter.write(this.savedState);
		}
		catch(Exception ex) {}
	}

	/**
	 * Tears down the level. hasSave true keeps the world object and the entity array for an
	 * in-place rebuild, only clearing and stopping the world; false also releases resources and
	 * drops world, entities, path and inventory.
	 */
	public final void dispose(boolean hasSave)
	{
		this.msgBox = null;
		if(!hasSave)
		{
			Resources.release();
			this.pathPoints = null;
			this.unitTable = null;
			this.playerBounds = null;
			this.world = null;
			this.entities = null;
		}
		else
		{
			this.world.clear();
			this.world.reset();
			this.world.stop();
			for(int i = 0; i < this.entityCount; i++)
			{
				this.entities[i] = null;
			}
		}
		this.entityCount = 0;
		this.exitEntity = null;
		this.camera = null;
		this.players = null;
		this.grapple = null;
		this.exitEntity = null;
		this.scrollSpeed = 1024;
		this.saveReader = null;
		this.saveWriter = null;
		this.saveBuffer = null;
	}

	/**
	 * With a snapshot the world is reused and loadSave restores the setup; without one everything
	 * reloads, and forceReload, taken from replay, suppresses the start script.
	 */
	public final void restart(boolean replay)
	{
		boolean hasSaved = true;
		if(this.savedState == null)
		{
			hasSaved = false;
			this.forceReload = replay;
		}
		dispose(hasSaved);
		enterLevel(hasSaved, replay);
	}

	/**
	 * Draws a frame. States 7 and 9 redraw the world only when needsRedraw is set and then draw
	 * the sliding message box; other states draw the world and HUD, plus the toolbar in states 3
	 * to 5.
	 */
	public final void paint(Graphics g1)
	{
		Graphics g = g1;
		if(this.state == 7 || this.state == 9)
		{
			if(this.needsRedraw)
			{
				this.needsRedraw = false;
				drawWorld(g);
				paintHud(g);
			}
			if(this.msgBox != null)
			{
				// The box starts msgOffset below its place, 40 plus the height of image 139; with
				// a 10-px image that is 50, then 18, then 0. Each step requests a redraw so the
				// old box position is painted over.
				if(this.msgOffset > 0)
				{
					this.msgOffset -= 32;
					this.needsRedraw = true;
					if(this.msgOffset < 0)
					{
						this.msgOffset = 0;
					}
				}
				this.msgBox.top = this.msgBaseY + this.msgOffset;

				// message box frame
				int y = this.msgBox.top - 7;
				g.drawImage(Audio.getImage(17), 1, y, 20);
				int startBoxX = 1 + Audio.getImage(17).getWidth();
				int endBoxX = 127 - Audio.getImage(18).getWidth();
				int boxHeight = Audio.getImage(18).getHeight();
				g.setColor(0xFFFFFF);
				g.fillRect(startBoxX, y, endBoxX - startBoxX, boxHeight);
				g.setColor(0);
				g.drawLine(startBoxX, y, endBoxX, y);
				g.drawLine(startBoxX, y + boxHeight - 1, endBoxX, y + boxHeight - 1);
				g.drawImage(Audio.getImage(18), 127 - Audio.getImage(18).getWidth(), y, 20);

				this.msgBox.paint(g);

				// msgType 0 puts image 140 at the right edge (BOTTOM | RIGHT), any other value
				// image 139 at the left (BOTTOM | LEFT).
				if(this.msgType == 0)
				{
					g.drawImage(Audio.images[140], 118, y + 1, 40);
				}
				else
				{
					g.drawImage(Audio.images[139], 14, y + 1, 36);
				}

				// While a script runs in state 7, icon 13 is added at the right.
				if(this.state == 7)
				{
					paintIcon(g, 12, true);
					if(Script.isAnyActive())
					{
						paintIcon(g, 13, false);
						return;
					}
				}
				else if(this.state == 9)
				{
					paintIcon(g, 12, true);
				}
			}
			return;
		}

		drawWorld(g);
		paintHud(g);

		if(this.state == 3 || this.state == 5 || this.state == 4)
		{
			try
			{
				Image leftToolbarChain = Audio.getImage(19);
				Image middleToolbarChain = Audio.getImage(20);
				Image rightToolbarChain = Audio.getImage(21);
				// Toolbar frame at y 105: left and right end images with the middle image tiled
				// between them.
				g.drawImage(leftToolbarChain, 0, 105, 20);
				tileHorizontal(g, middleToolbarChain, leftToolbarChain.getWidth(), 128 - rightToolbarChain.getWidth(), 105, 16);
				g.drawImage(rightToolbarChain, 128 - rightToolbarChain.getWidth(), 105, 20);

				int slotY = 116;
				// Slots are 17 px apart; a scrolling bar centres one page, a fixed bar starts at x
				// 12.
				int slotX = this.menuScrollable ? (128 - this.menuPerPage * 17 + 3) / 2 + 7 : 12;

				if(this.menuScrollable)
				{
					if(this.menuScroll > 0)
					{
						g.drawImage(Audio.getImage(35), 4, slotY, 6);
					}
					if(this.menuScroll + this.menuPerPage < this.menuCount)
					{
						g.drawImage(Audio.getImage(36), 124, slotY, 10);
					}
				}

				// A scrolling bar draws only the rows of the current page.
				int endCount = this.menuScrollable ? this.menuScroll + this.menuPerPage : this.menuCount;
				for(int k = this.menuScroll; k < endCount; k++)
				{
					byte[] entry = menuRows[k];

					if(entry[0] == -1)
					{
						// On a fixed bar a separator pushes the remaining rows to the right end:
						// slotX = 116 - (menuCount - k - 2) * 17. In state 3 with two inventory
						// rows the separator is k 2 of 6, giving 82, so the three actions sit at
						// 82, 99 and 116.
						if(!this.menuScrollable)
						{
							slotX = 116 - (this.menuCount - k - 2) * 17;
						}
					}
					else
					{
						boolean isHighlighted = this.menuCursor == k;
						boolean isDisabled = (entry[2] == 1);

						// The blink countdown drops once per drawn row, so it lasts fewer paints
						// on longer bars.
						if(this.cursorBlink && this.blinkTimer > 0)
						{
							this.blinkTimer--;
							if(this.blinkTimer <= 0)
							{
								this.cursorBlink = false;
							}
						}

						// Frame style 0 picks the disabled, blinking-highlight or normal frame;
						// style 1 has one frame and style 2 none.
						if(entry[1] == 0)
						{
							g.drawImage(Audio.getImage(isDisabled ? 24 : (isHighlighted && this.cursorBlink) ? 23 : 22), slotX, slotY, 3);
						}
						else if(entry[1] == 1)
						{
							g.drawImage(Audio.getImage(25), slotX, slotY, 3);
						}

						// Inventory rows show the unit kind's image (kind + 37) and its remaining
						// count; action rows use actionIcons.
						if(entry[0] == -2)
						{
							g.drawImage(Audio.getImage(this.unitTable[entry[3]][0] + 38 - 1), slotX, slotY, 3);
						}
						else
						{
							g.drawImage(Audio.getImage(actionIcons[entry[0]]), slotX, slotY, 3);
						}

						if(entry[0] == -2)
						{
							TextDraw.drawText(2, String.valueOf(this.unitTable[entry[3]][1]), slotX + 7 - 1, slotY + 7, 40);
						}

						// The highlight overlay differs between framed rows and inventory rows.
						if(isHighlighted)
						{
							if(entry[1] == 0 || entry[1] == 1)
							{
								g.drawImage(Audio.getImage(27), slotX, slotY, 3);
							}
							else if(entry[1] == 2)
							{
								g.drawImage(Audio.getImage(28), slotX, slotY, 3);
							}
						}

						slotX += 17;
					}
				}
			}
			catch(Exception ex)
			{
			}
			return;
		}
	}

	/**
	 * Repeats tile from startX to endX on row y, clipped to that span so the last copy is cut off;
	 * the clip keeps the full 128-pixel height by offsetting with the translation, and the
	 * caller's clip is restored afterwards. Reversed ends are swapped with an XOR swap, and LEFT
	 * (0x04) is always added to the anchor.
	 */
	public static void tileHorizontal(Graphics g, Image tile, int startX, int endX, int y, int anchor)
	{
		if(startX > endX)
		{
			startX = startX ^ endX;
			endX = startX ^ endX;
			startX = startX ^ endX;
		}
		int step = tile.getWidth();
		g.getTranslateX();
		int ty = g.getTranslateY();

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(startX, -ty, endX - startX, 128);

		int drawX = startX;
		while(drawX < endX)
		{
			g.drawImage(tile, drawX, y, anchor | 0x04);
			drawX += step;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Vertical counterpart: copies tile down from startY to endY centred on x with HCENTER | TOP
	 * (17), clipped to that span and the full 128-pixel width.
	 */
	public static void tileVertical(Graphics g, Image tile, int x, int startY, int endY, int anchor)
	{
		int step = tile.getHeight();
		int tx = g.getTranslateX();
		g.getTranslateY();

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(-tx, startY, 128, endY - startY);

		int drawY = startY;
		while(drawY < endY)
		{
			g.drawImage(tile, x, drawY, 17);
			drawY += step;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
	{
		g.setColor(color);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Draws the world in order: tile buffer, ropes, entities, float texts, players, grapple end,
	 * hit effect, pointer and focus arrows. Nothing is drawn while a state change is pending.
	 * Everything after the tile buffer is in map pixels through a translate by -camX, -camY that
	 * is undone at the end.
	 */
	private void drawWorld(Graphics graphics)
	{
		try
		{
			if(this.state != this.nextState)
			{
				return;
			}
			updateCamera(false);
			updateBounds();

			int scrollX = this.camera.scrollX;
			int scrollY = this.camera.scrollY;
			int targetPxX = camX + 64;
			int targetPxY = camY + 64;
			// The tile map is scrolled toward camX + 64, camY + 64 by at most 16 px, one tile, per
			// render call, x first and then y.
			while(scrollX < targetPxX)
			{
				scrollX += 16;
				if(scrollX > targetPxX)
				{
					scrollX = targetPxX;
				}
				camera.scrollTo(scrollX, scrollY);
				camera.render();
			}
			while(scrollX > targetPxX)
			{
				scrollX -= 16;
				if(scrollX < targetPxX)
				{
					scrollX = targetPxX;
				}
				camera.scrollTo(scrollX, scrollY);
				camera.render();
			}
			while(scrollY < targetPxY)
			{
				scrollY += 16;
				if(scrollY > targetPxY)
				{
					scrollY = targetPxY;
				}
				camera.scrollTo(scrollX, scrollY);
				camera.render();
			}
			while(scrollY > targetPxY)
			{
				scrollY -= 16;
				if(scrollY < targetPxY)
				{
					scrollY = targetPxY;
				}
				camera.scrollTo(scrollX, scrollY);
				camera.render();
			}

			TileMap cam = this.camera;
			int drawX = -cam.pixelOffsetX + (TileMap.originCol << 4);
			int drawY = -cam.pixelOffsetY + (TileMap.originRow << 4);
			// The tile buffer wraps, so it is blitted four times, offset by the buffer size minus
			// wrapX or wrapY, to cover the view whatever its origin.
			graphics.drawImage(TileMap.buffer, drawX - TileMap.wrapX, drawY - TileMap.wrapY, 0x14);
			graphics.drawImage(TileMap.buffer, drawX + (TileMap.bufferWidth - TileMap.wrapX), drawY - TileMap.wrapY, 0x14);
			graphics.drawImage(TileMap.buffer, drawX - TileMap.wrapX, drawY + (TileMap.bufferHeight - TileMap.wrapY), 0x14);
			graphics.drawImage(TileMap.buffer, drawX + (TileMap.bufferWidth - TileMap.wrapX), drawY + (TileMap.bufferHeight - TileMap.wrapY), 0x14);

			graphics.translate(-this.camX, -this.camY);

			// Joints are drawn as dark bands with a lighter centre line; joints shorter than 102
			// world units are skipped.
			for(int i = 0; i < world.jointCount; i++)
			{
				Joint joint = world.joints[i];
				if(Trig.overlaps(viewBounds, joint.getBounds()))
				{
					Vec2 pointA = joint.getAnchorA();
					Vec2 pointB = joint.getAnchorB();
					int distance;
					if((distance = Trig.length(pointB.xComponent - pointA.xComponent, pointB.yComponent - pointA.yComponent)) >= 102)
					{
						// Half width is 314572800 / length, clamped to 341-4096: a 102400-unit (50
						// px) joint gets 3072, 1.5 px, and a 1000000-unit joint would get 314,
						// raised to 341.
						int halfWidth;
						if((halfWidth = (int)((314572800L) / distance)) < 341)
						{
							halfWidth = 341;
						}
						if(halfWidth > 4096)
						{
							halfWidth = 4096;
						}
						// (offX, offY) is the perpendicular (dy, -dx) scaled to halfWidth; the two
						// triangles fill the quad between both ends.
						int offX = (int)((long)(pointB.yComponent - pointA.yComponent) * halfWidth / distance);
						int offY = (int)((long)(pointA.xComponent - pointB.xComponent) * halfWidth / distance);
						int leftTopX = (pointA.xComponent - offX) >> 11;
						int leftTopY = (pointA.yComponent - offY) >> 11;
						int leftBottomX = (pointA.xComponent + offX) >> 11;
						int leftBottomY = (pointA.yComponent + offY) >> 11;
						int rightTopX = (pointB.xComponent - offX) >> 11;
						int rightTopY = (pointB.yComponent - offY) >> 11;
						int rightBottomX = (pointB.xComponent + offX) >> 11;
						int rightBottomY = (pointB.yComponent + offY) >> 11;
						fillTriangle(graphics, leftTopX, leftTopY, rightTopX, rightTopY, rightBottomX, rightBottomY, 0xFF000000);
						fillTriangle(graphics, leftBottomX, leftBottomY, leftTopX, leftTopY, rightBottomX, rightBottomY, 0xFF000000);
						int midTopX = (pointA.xComponent - (offX >> 1)) >> 11;
						int midTopY = (pointA.yComponent - (offY >> 1)) >> 11;
						int midBottomX = (pointB.xComponent - (offX >> 1)) >> 11;
						int midBottomY = (pointB.yComponent - (offY >> 1)) >> 11;
						graphics.setColor(-6776680);
						graphics.drawLine(midTopX, midTopY, midBottomX, midBottomY);
					}
				}
			}

			for(int i = 0; i < this.entityCount; i++)
			{
				if(Trig.overlaps(viewBounds, this.entities[i].getBounds()))
				{
					this.entities[i].paint(graphics);
				}
			}

			// Float texts rise stepsPerFrame px per paint and lose stepsPerFrame of their 30 life,
			// so they last 15 paints at 2 sub-steps; an expired entry is dropped by advancing
			// floatHead.
			for(int idx = this.floatHead; idx != this.floatTail; idx = ++idx == floatTextCap ? 0 : idx)
			{
				int[] entry = floatTexts[idx];
				TextDraw.drawShadowText(1, String.valueOf(entry[2]), entry[0], entry[1], 0x03);
				entry[3] -= stepsPerFrame;
				if(entry[3] <= 0)
				{
					this.floatHead++;
					if(this.floatHead == floatTextCap)
					{
						this.floatHead = 0;
					}
				}
				else
				{
					entry[1] -= 1 * stepsPerFrame;
				}
			}

			for(int i = 0; i < this.players.length; i++)
			{
				// On level 0 players are drawn even outside the view.
				if((Audio.levelId == 0) || Trig.overlaps(viewBounds, this.players[i].getBounds()))
				{
					this.players[i].paint(graphics);
				}
			}

			if(grapple != null)
			{
				Vec2 anchor = grapple.getAnchorB();
				graphics.drawImage(Audio.getImage(94), anchor.xComponent >> 11, anchor.yComponent >> 11, 0x03);
			}

			if(this.hitFrame != -1)
			{
				int ax = hitPos.xComponent >> 11;
				int ay = hitPos.yComponent >> 11;
				graphics.drawImage(Audio.getImage(156 + this.hitFrame), ax, ay, 3);
				// The hit effect shows images 156 to 159, one per paint.
				if(++this.hitFrame >= 4)
				{
					this.hitFrame = -1;
				}
			}

			// The pointer marks the closest activatable entity outside replay, or sits 15 px
			// (30720 units) above the player on a path level in state 1.
			if((!this.isReplay && this.closestIdx != -1) || (this.state == 1 && this.pathMode != -1))
			{
				Vec2 anchor;
				if(this.state == 1 && this.pathMode != -1)
				{
					anchor = tmpPoint;
					anchor.set(this.players[0].getPosition());
					anchor.yComponent -= 30720;
				}
				else
				{
					anchor = this.entities[this.closestIdx].getPosition();
				}

				// animTimer grows by stepsPerFrame and the frame advances when it exceeds 3, every
				// second paint at 2 sub-steps; frames 0-3 show images 83, 84, 85, 84.
				this.animTimer += stepsPerFrame;
				if(this.animTimer > 3)
				{
					this.animFrame++;
					if(this.animFrame >= 4)
					{
						this.animFrame = 0;
					}
					this.animTimer = 0;
				}

				int ax = anchor.xComponent >> 11;
				int ay = anchor.yComponent >> 11;
				int frame = 83 + (this.animFrame == 3 ? 1 : this.animFrame);
				graphics.drawImage(Audio.getImage(frame), ax, ay - 11, 0x21);
			}

			if(this.focusIdx != -1)
			{
				Creature focused = this.entities[this.focusIdx];
				if(this.state == 4 && focused.getState() == 3)
				{
					Vec2 pos = focused.getAnchor();
					graphics.drawImage(Audio.getImage(88), pos.xComponent >> 11, pos.yComponent >> 11, 0x03);
				}

				// In states 1 and 4 an arrow is drawn 15 px from the focused anchor for each set
				// bit of dirMask; for a kind-6 block with a rope the up and down arrows move to
				// the rope end at 5 px.
				if(this.state == 4 || this.state == 1)
				{
					Vec2 pos = focused.getAnchor();
					int ax = pos.xComponent >> 11;
					int ay = pos.yComponent >> 11;
					int offset = 15;
					if((this.dirMask & 0x01) > 0)
					{
						graphics.drawImage(Audio.getImage(78), ax - 15, ay, 0x0A);
					}
					if((this.dirMask & 0x02) > 0)
					{
						graphics.drawImage(Audio.getImage(80), ax + 15, ay, 0x06);
					}
					if(focused.getKind() == 6 && this.grapple != null)
					{
						Vec2 target = this.grapple.getAnchorB();
						ax = target.xComponent >> 11;
						ay = target.yComponent >> 11;
						offset = 5;
					}
					if((this.dirMask & 0x04) > 0)
					{
						graphics.drawImage(Audio.getImage(79), ax, ay - offset, 0x21);
					}
					if((this.dirMask & 0x08) > 0)
					{
						graphics.drawImage(Audio.getImage(81), ax, ay + offset, 0x11);
					}
				}
				else if(this.state == 5 || this.state == 4)
				{
					Vec2 pos = focused.getAnchor();
					graphics.drawImage(Audio.getImage(82), pos.xComponent >> 11, pos.yComponent >> 11, 0x03);
				}
			}

			graphics.translate(this.camX, this.camY);
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Starts the four-frame hit effect at pos unless one is already running; hits during it are
	 * ignored.
	 */
	public final void startHitEffect(Vec2 pos)
	{
		if(this.hitFrame == -1)
		{
			this.hitFrame = 0;
			this.hitPos.set(pos);
		}
	}

	/**
	 * Draws screen-space overlays: on level 0 only the right icon outside state 7; otherwise
	 * banner, score, the time bar during a run, pan arrows in state 6, corner icons and the replay
	 * marker.
	 */
	private void paintHud(Graphics g)
	{
		try
		{
			if(Audio.levelId == 0)
			{
				if(state != 7)
				{
					paintIcon(g, 13, false);
				}
				return;
			}

			if(this.bannerTimer != -1)
			{
				String bannerText = null;
				int startX;
				if(this.banner == 5)
				{
					bannerText = "BRUTALITY MODE";
				}
				else
				{
					bannerText = Audio.getString(bannerTexts[this.banner]);
				}
				// The text is drawn centred on its x, so startX = -width / 2 puts it just off the
				// left edge.
				startX = -TextDraw.textWidth(0, bannerText) >> 1;

				// slide in, hold, slide out
				int phase;
				if(this.bannerTimer <= 8)
				{
					phase = this.bannerTimer;
				}
				else if(this.bannerTimer <= 36)
				{
					phase = 8;
				}
				else
				{
					phase = this.bannerTimer - 28;
				}

				// textX = startX + (64 - startX) * phase / 8. For a 60-px text, startX is -30:
				// phase 0 gives -30, phase 8 centres it at 64, and the last drawn phase 14 (timer
				// 42) gives -30 + 94 * 14 / 8 = 134, past the right edge.
				int textX = startX + ((64 - startX) * phase / 8);
				TextDraw.drawText(0, bannerText, textX, 64, 0x03);
				this.bannerTimer += stepsPerFrame;
				if(this.bannerTimer >= 44)
				{
					this.bannerTimer = -1;
				}
			}

			int score = players[0].getScore();
			TextDraw.drawText(0, String.valueOf(score), 1, -3, 0x14);

			// The time bar shows during a run once ticks is positive and either a score exists or
			// the run is finished.
			if(Audio.levelId != 0 && isPlayingState() && this.ticks > 0 && (score > 0 || this.finished))
			{
				// On level 1 a pending hint opens notice 5 once elapsedTicks exceeds 10 and ticks
				// exceeds 11.
				if(Audio.levelId == 1 && !this.finished && audio.hintPending && this.elapsedTicks > 10 && this.ticks > 11)
				{
					showNotice(5, 1);
				}

				// remaining time bar
				int maxBarWidth = 128 - ((Audio.getImage(15).getWidth() + 4) << 1);
				int handleWidth = maxBarWidth - 2;
				// scale is the remaining share of 66 ticks in 1/1024ths: at ticks 33, (33 << 10) /
				// 66 = 512, half the handle width.
				int scale = ((66 - this.ticks) << 10) / 66;
				int barWidth = (scale * handleWidth) >> 10;

				int barXWithMargin = 64 - (maxBarWidth >> 1);
				g.drawImage(Audio.getImage(89), barXWithMargin, 118, 0x14);
				g.drawImage(Audio.getImage(90), barXWithMargin + maxBarWidth - Audio.getImage(90).getWidth(), 118, 0x14);

				int toolbarChainLeft = barXWithMargin + Audio.getImage(89).getWidth();
				// The filled part ends with knob image 92, never left of barXWithMargin + 3, and
				// image 93 fills the rest up to the right end image.
				int toolbarChainRight = barXWithMargin + 1 + barWidth - Audio.getImage(92).getWidth();
				if(toolbarChainRight < barXWithMargin + 3)
				{
					toolbarChainRight = barXWithMargin + 3;
				}
				tileHorizontal(g, Audio.getImage(91), toolbarChainLeft, toolbarChainRight, 118, 0x10);
				g.drawImage(Audio.getImage(92), toolbarChainRight, 118, 0x14);
				toolbarChainLeft = toolbarChainRight + Audio.getImage(92).getWidth();
				toolbarChainRight = barXWithMargin + maxBarWidth - Audio.getImage(90).getWidth();
				if(toolbarChainRight < toolbarChainLeft)
				{
					toolbarChainRight = toolbarChainLeft;
				}
				tileHorizontal(g, Audio.getImage(93), toolbarChainLeft, toolbarChainRight, 118, 0x10);
			}

			if(this.state == 6)
			{
				g.drawImage(Audio.getImage(78), 1, 64, 6);
				g.drawImage(Audio.getImage(79), 64, 1, 0x11);
				g.drawImage(Audio.getImage(80), 127, 64, 0x0A);
				g.drawImage(Audio.getImage(81), 64, 127, 0x21);
			}
			// The right icon is 13 in state 8 and during a replay run, 16 after the tutorial
			// outside replay, and 87 during a live run before the tutorial is done.
			if((this.state == 1 || this.state == 2 || this.state == 8))
			{
				paintIcon(g, 15, true);
				if(this.state == 8)
				{
					paintIcon(g, 13, false);
				}
				else if((Audio.tutorialDone && !this.isReplay))
				{
					paintIcon(g, 16, false);
				}
				else if(isPlayingState() && this.isReplay)
				{
					paintIcon(g, 13, false);
				}
				else if(isPlayingState())
				{
					paintIcon(g, 87, false);
				}
			}
			else if(this.state == 6)
			{
				paintIcon(g, 13, false);
			}

			if(this.isReplay)
			{
				// The replay marker alternates images 153 and 154 with Audio.frameCount.
				g.drawImage(Audio.getImage(153 + Audio.frameCount % 2), 128, 0, 0x18);
			}

		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Draws an icon in the bottom-left (BOTTOM | LEFT) or bottom-right (BOTTOM | RIGHT) corner of
	 * the 128-pixel screen.
	 */
	private static void paintIcon(Graphics g1, int iconId, boolean left)
	{
		Graphics g = g1;
		if(left)
		{
			g.drawImage(Audio.getImage(iconId), 0, 127, 0x24);
		}
		else
		{
			g.drawImage(Audio.getImage(iconId), 127, 127, 0x28);
		}
	}

	/**
	 * Opens end prompt 1-4 and records it in promptCode; code 3 appends string 68 after a '|' when
	 * the score beats levelBest. State 9 is entered on the next tick.
	 */
	private void showPrompt(byte state)
	{
		String promptText = "";
		switch(state)
		{
		case 1:
			promptText = Audio.getString(61);
			break;
		case 2:
			promptText = Audio.getString(36);
			break;
		case 3:
			promptText = Audio.getString(63);
			if(this.players[0].getScore() > Audio.levelBest[this.audio.levelIndex])
			{
				promptText = new StringBuffer().append(promptText).append("|").append(Audio.strings[68]).toString();
			}
			break;
		case 4:
			promptText = Audio.getString(62);
			break;
		}
		showText(promptText, 1);
		this.promptCode = state;
		this.nextState = 9;
	}

	/**
	 * Shows text textId from the current level's table and switches to state 7; isStart selects
	 * the text alignment and the side of the box icon.
	 */
	public final void showNotice(int textId, int isStart)
	{
		showText(new StringBuffer().append("").append(Audio.getTableString(Audio.levelId, textId)).toString(), isStart);
		this.nextState = 7;
	}

	/**
	 * Builds msgBox as a 102-px list at x 13 whose top is 128 - 34 = 94, one item per wrapped
	 * line, then starts it msgOffset below that so paint slides it in.
	 */
	private void showText(String s, int isStart)
	{
		msgLineH = 26;
		int boxHeight = 8 + msgLineH;
		this.msgBox = new MenuList(13, 128 - boxHeight, 102, msgLineH, -1);

		String[] lines = TextDraw.wrap(s, 102, 1);
		for(int i = 0; i < lines.length; i++)
		{
			MenuItem item;
			(item = new MenuItem((byte)1, lines[i])).setAlignment(isStart == 0 ? 1 : 33);
			this.msgBox.addItem(item);
		}
		this.msgBox.style = 2;
		this.msgBox.wrapAround = false;
		this.msgBox.kind = 22;
		this.msgBox.host = this.audio;
		this.msgBox.layout();
		this.msgOffset = 40 + Audio.images[139].getHeight();
		this.msgBaseY = this.msgBox.top;
		this.msgType = (byte)isStart;
		this.needsRedraw = true;
	}

	/**
	 * Moves the cursor back one row, wrapping to the last row and its page, and recurses past
	 * separators. A bar of one row or none is left alone; the recursion needs at least one
	 * non-separator row.
	 */
	private void scrollMenuUp()
	{
		if(this.menuCount <= 1)
		{
			return;
		}
		if(--this.menuCursor < 0)
		{
			this.menuCursor = this.menuCount - 1;
			if(this.menuScrollable)
			{
				this.menuScroll = this.menuCursor - this.menuPerPage + 1;
			}
			else
			{
				this.menuScroll = 0;
			}
		}
		else if(this.menuScrollable && this.menuCursor < this.menuScroll)
		{
			this.menuScroll = this.menuCursor;
		}
		if(menuRows[this.menuCursor][0] == -1)
		{
			scrollMenuUp();
		}
	}

	/**
	 * Forward counterpart: wraps to row 0 and page 0, scrolls one row when the cursor leaves the
	 * page, and skips separators.
	 */
	private void scrollMenuDown()
	{
		if(this.menuCount <= 1)
		{
			return;
		}
		if(++this.menuCursor >= this.menuCount)
		{
			this.menuCursor = 0;
			this.menuScroll = 0;
		}
		else if(this.menuScrollable && this.menuScroll + this.menuPerPage <= this.menuCursor)
		{
			this.menuScroll++;
		}
		if(menuRows[this.menuCursor][0] == -1)
		{
			scrollMenuDown();
		}
	}

	/**
	 * Fills menuRows for state 3 (inventory rows, a separator, then actions 3, 6 and 5) or states
	 * 4 and 5 (actions 2, 1, 0, a separator, action 4); any other state gives an empty bar. idx,
	 * when not -1 and not a separator, sets the cursor, which is then clamped and moved off a
	 * separator.
	 */
	private void buildMenu(int state, int prevState, int idx)
	{
		if(state != prevState)
		{
			this.cursorBlink = false;
			this.blinkTimer = -1;
		}
		this.menuCount = 0;

		Image slotImg = Audio.getImage(35);
		this.menuMaxRows = 6;
		// Page size from the arrow image width: with an 8-px image, (120 - 16) / 17 = 6 rows.
		this.menuPerPage = (120 - (slotImg.getWidth() << 1)) / 17;

		// Only the disabled flag is cleared here; kind and style are overwritten row by row below.
		for(int i = 0; i < menuRows.length; i++)
		{
			menuRows[i][2] = (byte)0;
		}

		// row layout: 0 kind, 1 frame style, 2 disabled, 3 unit index
		if(state == 3)
		{
			for(int i = 0; i < this.unitCount; i++)
			{
				menuRows[this.menuCount][0] = (byte)-2;
				menuRows[this.menuCount][1] = (byte)2;
				menuRows[this.menuCount][3] = (byte)i;
				this.menuCount++;
			}

			menuRows[this.menuCount++][0] = (byte)-1;

			menuRows[this.menuCount][0] = (byte)3;
			menuRows[this.menuCount][1] = (byte)0;
			// Action 3 is disabled with no ready entity; action 1 below needs two, and action 0
			// needs a focus whose id is not the selected entity's.
			if(this.readyCount == 0)
			{
				menuRows[this.menuCount][2] = (byte)1;
			}
			this.menuCount++;

			menuRows[this.menuCount][0] = (byte)6;
			menuRows[this.menuCount++][1] = (byte)0;

			menuRows[this.menuCount][0] = (byte)5;
			menuRows[this.menuCount++][1] = (byte)1;

			this.menuCursor = this.menuCount - 1;
		}
		else if(state != 5 && state != 4)
		{
			this.menuCount = 0;
		}
		else
		{
			menuRows[this.menuCount][0] = (byte)2;
			menuRows[this.menuCount++][1] = (byte)0;

			menuRows[this.menuCount][0] = (byte)1;
			menuRows[this.menuCount][1] = (byte)0;
			if(this.readyCount <= 1)
			{
				menuRows[this.menuCount][2] = (byte)1;
			}
			this.menuCount++;

			menuRows[this.menuCount][0] = (byte)0;
			menuRows[this.menuCount][1] = (byte)0;
			boolean canRemove;
			if(this.focusIdx == -1)
			{
				canRemove = false;
			}
			else
			{
				int focusedId = this.entities[this.focusIdx].getId();
				canRemove = !(this.selIdx != -1 && focusedId == this.entities[this.selIdx].getId());
			}
			if(!canRemove)
			{
				menuRows[this.menuCount][2] = (byte)1;
			}
			this.menuCount++;

			menuRows[this.menuCount++][0] = (byte)-1;

			menuRows[this.menuCount][0] = (byte)4;
			menuRows[this.menuCount++][1] = (byte)0;

			// State 4 starts on row 0 and blinks; coming from state 3 the cursor is set to
			// menuCount - 2, the separator, so the final check moves it on to action 4.
			if(state == 4)
			{
				this.menuCursor = 0;
				this.cursorBlink = true;
			}
			else if(prevState == 3)
			{
				this.menuCursor = this.menuCount - 2;
			}
		}

		this.menuScroll = 0;
		this.menuScrollable = (this.menuCount > this.menuMaxRows) ? true : false;
		// Above menuMaxRows (6) rows the bar scrolls and separators are removed; the compacted
		// 20-row table replaces the static menuRows.
		if(this.menuScrollable)
		{
			// drop separators when the bar scrolls
			int kept = 0;
			byte[][] compacted = new byte[20][4];
			for(int i = 0; i < this.menuCount; i++)
			{
				if(menuRows[i][0] != -1)
				{
					for(int z = 0; z < 4; z++)
					{
						compacted[kept][z] = menuRows[i][z];
					}
					kept++;
				}
			}
			this.menuCount = kept;
			menuRows = compacted;
		}

		if(idx != -1 && menuRows[idx][0] != -1)
		{
			this.menuCursor = idx;
		}

		if(this.menuCursor < 0)
		{
			this.menuCursor = 0;
			this.menuScroll = 0;
		}
		else if(this.menuCursor >= this.menuCount)
		{
			this.menuCursor = this.menuCount - 1;
			if(this.menuScrollable)
			{
				this.menuScroll = this.menuCursor - this.menuPerPage + 1;
			}
			else
			{
				this.menuScroll = 0;
			}
		}
		else if(this.menuScrollable && this.menuCursor > this.menuPerPage + this.menuScroll)
		{
			this.menuScroll = this.menuCursor - (this.menuPerPage - 1);
		}

		if(menuRows[this.menuCursor][0] == -1)
		{
			scrollMenuDown();
		}
	}

	/**
	 * Runs the highlighted row unless it is disabled, starting a 10-count cursor blink.
	 */
	private void activateMenuItem()
	{
		byte[] entry;
		if((entry = menuRows[this.menuCursor])[2] == 1)
		{
			return;
		}

		this.cursorBlink = true;
		this.blinkTimer = 10;

		switch(this.state)
		{
		case 3:
			switch(entry[0])
			{
			case -2:
				{
					// place the new unit at the centre of the view
					Vec2 center = new Vec2(viewBounds[2] + viewBounds[0] >> 1, viewBounds[3] + viewBounds[1] >> 1);
					// The new unit is focused, one is taken from its inventory row, emptied rows
					// are compacted away, and it enters state 3 while state 4 moves it.
					setFocus(addEntity((byte)this.unitTable[entry[3]][0], true, center, 0, center));
					this.unitTable[entry[3]][1]--;
					compactUnits();
					this.entities[this.focusIdx].setState((byte)3);
					this.nextState = 4;
					return;
				}
			case 3:
				if(this.readyCount > 0)
				{
					// Without a usable focus the first ready entity is focused before the action
					// bar opens.
					if(this.focusIdx == -1 || this.focusIdx == this.selIdx)
					{
						setFocus(-1);
						for(int i = 0; i < this.entityCount && this.focusIdx == -1; i++)
						{
							if(this.entities[i].isReady())
							{
								setFocus(i);
							}
						}
					}
					this.nextState = 5;
				}
				break;
			case 5:
				this.nextState = 1;
				return;
			case 6:
				this.nextState = 6;
				return;
			}
			return;

		case 5:
			switch(entry[0])
			{
			// The rebuilt bar keeps the cursor index.
			case 0:
				removeEntity(this.focusIdx);
				buildMenu(this.state, this.state, this.menuCursor);
				return;

			case 1:
				if(this.readyCount > 1)
				{
					selectNextFocus();
					buildMenu(this.state, this.state, this.menuCursor);
					return;
				}
				break;

			case 2:
				this.nextState = 4;
				return;

			case 4:
				this.nextState = 3;
				return;

			case 5:
				this.nextState = 1;
				break;
			}
			break;
		}
	}

	/**
	 * Writes the snapshot as level id byte, short length and bytes; nothing is written when there
	 * is no snapshot.
	 */
	public final void saveState(DataOutputStream out)
	{
		try
		{
			if(this.savedState == null)
			{
				return;
			}
			out.writeByte(Audio.levelId);
			out.writeShort(this.savedState.length);
			out.write(this.savedState);
		}
		catch(Exception ex) {}
	}

	/**
	 * A snapshot saved for a different level is ignored and leaves savedState null.
	 */
	public final void loadState(DataInputStream stream)
	{
		try
		{
			this.savedState = null;

			byte levelId = stream.readByte();
			if(Audio.levelId != levelId)
			{
				return;
			}

			this.savedState = new byte[stream.readShort()];
			stream.readFully(this.savedState);
		}
		catch(Exception ex) {}
	}

	/**
	 * Reads drawing definitions after one skipped byte and a count byte. Rows per type: 1 is {1,
	 * colour}, {x, y}, {radius}, {start, end}; 3 is {3, image id from spriteIds}, {x, y}; 4 is {4,
	 * colour}, {x1, y1}, {x2, y2}; 0 and 2 are {type}, one or two {x, y} pairs, then points {x, y,
	 * colour}. Another type leaves a null entry, and a read error returns null.
	 */
	public static int[][][] readShapeDefs(DataInputStream stream)
	{
		try
		{
			stream.readByte();
			int index = 0;
			int[][][] shapeDefs = new int[stream.readByte()][][];
			for(int i = 0; i < shapeDefs.length; i++)
			{
				byte type;
				if((type = stream.readByte()) == 1)
				{
					shapeDefs[i] = new int[][] {
							{type, stream.readInt()},
							{stream.readByte(), stream.readByte()},
							{stream.readByte()},
							{stream.readShort(), stream.readShort()}};
				}
				else if(type == 3)
				{
					shapeDefs[i] = new int[][] {
							{type, spriteIds[stream.readByte()]},
							{stream.readByte(), stream.readByte()}};
				}
				else if(type == 4)
				{
					shapeDefs[i] = new int[][] {
							{type, stream.readInt()},
							{stream.readByte(), stream.readByte()},
							{stream.readByte(), stream.readByte()}};
				}
				else if(type == 0 || type == 2)
				{
					byte pointCount = stream.readByte();
					int pairCount = ((type == 0) ? 1 : 2);
					shapeDefs[i] = new int[pointCount + 1 + pairCount][];
					shapeDefs[i][0] = new int[] {type};
					for(int j = 0; j < pairCount; j++)
					{
						shapeDefs[i][j + 1] = new int[] {stream.readByte(), stream.readByte()};
					}
					for(int j = 0; j < pointCount; j++)
					{
						shapeDefs[i][j + 1 + pairCount] = new int[] {stream.readByte(), stream.readByte(), stream.readInt()};
					}
				}
			}
			return shapeDefs;
		}
		catch(Exception ex) {}
		return null;
	}

	/**
	 * Skips one leading byte and reads a point list; returns null on a read error.
	 */
	public static Vec2[] readPolyline(DataInputStream stream)
	{
		try
		{
			stream.readByte();
			int index = 0;
			Vec2[] points = readPoints(stream);
			return points;
		}
		catch(Exception ex) {}
		return null;
	}

	/**
	 * Same reading as readPolyline: one skipped byte, then a point list, or null on a read error.
	 */
	public static Vec2[] readPolygon(DataInputStream stream)
	{
		try
		{
			stream.readByte();
			int index = 0;
			Vec2[] points = readPoints(stream);
			return points;
		}
		catch(Exception ex) {}
		return null;
	}

	/**
	 * Reads a count byte and that many signed (x, y) byte pairs, each shifted left 10, so one unit
	 * is 1024 world units, half a pixel.
	 */
	private static Vec2[] readPoints(DataInputStream stream) throws IOException
	{
		byte cnt = stream.readByte();
		Vec2[] points = new Vec2[cnt];
		for(int j = 0; j < cnt; j++)
		{
			byte x = stream.readByte();
			byte y = stream.readByte();
			points[j] = new Vec2(x << 10, y << 10);
		}
		return points;
	}

	/**
	 * Draws definitions from readShapeDefs rotated by angle about origin and tinted: each
	 * coordinate row is rotated, offset by origin and converted to pixels into drawPoints, then
	 * drawn according to its type.
	 */
	public final void drawShapes(Graphics g, int[][][] defs, Vec2 origin, int angle, int tint)
	{
		rotation.setAngle(angle);
		int degrees = Trig.toDegrees(angle) >> 10;

		for(int i = 0; i < defs.length; i++)
		{
			int[][] def = defs[i];
			int kind = def[0][0];
			int pointCount = 0;

			// Types 0, 2, 3 and 4 transform every row after the header; type 1 only its centre
			// row.
			if(kind == 0 || kind == 2 || kind == 3 || kind == 4)
			{
				pointCount = def.length - 1;
			}
			else if(kind == 1)
			{
				pointCount = 1;
			}

			pointCount++;
			for(int j = 1; j < pointCount; j++)
			{
				Vec2 pt;
				(pt = drawPoints[j - 1]).setXY(def[j][0], def[j][1]);
				pt.transform(rotation);
				pt.add(origin);
				pt.xComponent = pt.xComponent >> 11;
				pt.yComponent = pt.yComponent >> 11;
			}

			// Type 0 is a closed fan around drawPoints[0]: the first triangle joins the last point
			// to point 1, the rest join neighbours, each in the colour of its point k.
			if(kind == 0)
			{
				int prev = def.length - 2;
				for(int k = 1; k < def.length - 1; k++)
				{
					fillTriangle(g, drawPoints[0].xComponent,
							drawPoints[0].yComponent,
							drawPoints[prev].xComponent,
							drawPoints[prev].yComponent,
							drawPoints[k].xComponent,
							drawPoints[k].yComponent,
							blendColor(def[k + 1][2], tint));
					prev = k;
				}
			}
			else if(kind == 2)
			{
				// Type 2 is an open fan from drawPoints[0] starting at drawPoints[1], so with two
				// header pairs the first triangle uses the second pair.
				int prev = 1;
				for(int k = 2; k < def.length - 1; k++)
				{
					fillTriangle(g, drawPoints[0].xComponent,
							drawPoints[0].yComponent,
							drawPoints[prev].xComponent,
							drawPoints[prev].yComponent,
							drawPoints[k].xComponent,
							drawPoints[k].yComponent,
							blendColor(def[k + 1][2], tint));
					prev = k;
				}
			}
			else if(kind == 1)
			{
				g.setColor(blendColor(def[0][1], tint));
				Vec2 center = drawPoints[0];
				// Row 2 holds the diameter-like value, halved: 20 gives 20 << 9 >> 10 = 10. The
				// arc start turns with the shape as 180 + start - degrees.
				int radius = def[2][0] << 9 >> 10;
				g.fillArc(center.xComponent - radius, center.yComponent - radius, radius << 1, radius << 1, 180 + def[3][0] - degrees, def[3][1] - def[3][0]);
			}
			else if(kind == 3)
			{
				g.drawImage(Audio.getImage(def[0][1]), drawPoints[0].xComponent, drawPoints[0].yComponent, 0x03);
			}
			else if(kind == 4)
			{
				g.setColor(blendColor(def[0][1], tint));
				g.drawLine(drawPoints[0].xComponent, drawPoints[0].yComponent, drawPoints[1].xComponent, drawPoints[1].yComponent);
			}
		}
	}

	/**
	 * Multiplies each channel by the tint's channel over 255 and forces full alpha; a white tint
	 * returns color untouched, alpha included. Example: 0xFF8040 with tint 0x808080 gives
	 * 0xFF804020.
	 */
	private static int blendColor(int color, int tint)
	{
		if((tint & 0xFFFFFF) == 0xFFFFFF)
		{
			return color;
		}
		return (0xFF000000
				+ (((color >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255) << 16)
				+ (((color >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255) << 8)
				+ (color & 0xFF) * (tint & 0xFF) / 255);
	}

	/**
	 * Queues a value to rise from 5 px above (x, y) for 30 life units; when tail meets head the
	 * oldest entry is dropped by advancing floatHead.
	 */
	public final void pushFloatText(int x, int y, int value)
	{
		floatTexts[floatTail][0] = x;
		floatTexts[floatTail][1] = y - 5;
		floatTexts[floatTail][2] = value;
		floatTexts[floatTail][3] = 30;
		floatTail++;
		if(floatTail == floatTextCap)
		{
			floatTail = 0;
		}
		if(floatTail == floatHead)
		{
			floatHead++;
			if(floatHead == floatTextCap)
			{
				floatHead = 0;
			}
		}
	}

	/**
	 * Starts banner 0-5 from the left; paintHud animates it.
	 */
	public final void showBanner(byte banner)
	{
		this.banner = banner;
		this.bannerTimer = 0;
	}

	/**
	 * Handles a key press by state. key 1 opens the in-game menu, key 2 acts as back, keys 18 and
	 * 19 jump to focus cycling and the inventory bar once the tutorial is done, and type 3
	 * confirms; types 4 to 7 then set pan flags unless a handler returned.
	 */
	public final void onKey(int key, int type)
	{
		try
		{
			int keyCode = key;
			// The history shifts one place, dropping the oldest code.
			for(int i = inputHistory.length - 1; i > 0; i--)
			{
				inputHistory[i] = inputHistory[i - 1];
			}
			inputHistory[0] = keyCode;
			// A fixed seven-key sequence, newest first, toggles cheatActive and shows banner 5.
			if(inputHistory[0] == 9 && inputHistory[1] == 11 && inputHistory[2] == 17 && inputHistory[3] == 15 && inputHistory[4] == 17 && inputHistory[5] == 11 && inputHistory[6] == 9)
			{
				cheatActive = !cheatActive;
				showBanner((byte)5);
			}

			switch(this.state)
			{
			case 1:
				// On level 0 only key 2 is handled, and it ends the level.
				if(Audio.levelId == 0)
				{
					if(key == 2)
					{
						endRun();
					}
					return;
				}

				if(key == 1)
				{
					this.audio.showInGameMenu();
					return;
				}
				if(Audio.tutorialDone && key == 2)
				{
					this.nextState = 3;
					return;
				}
				if(Audio.tutorialDone && key == 18)
				{
					if(this.readyCount > 0)
					{
						if(this.focusIdx == -1 || !this.entities[this.focusIdx].isReady())
						{
							selectNextFocus();
						}
						this.nextState = 4;
					}
					return;
				}
				if(Audio.tutorialDone && key == 19)
				{
					this.nextState = 3;
					this.state = 3;
					buildMenu(this.state, this.state, 0);
					return;
				}
				// Confirm in state 1 starts the run after this snapshot; loadSave reads the same
				// layout, so both must change together.
				if(type == 3)
				{
					// snapshot the current setup so a retry can restore it
					this.savedState = null;
					try
					{
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						DataOutputStream out;
						(out = new DataOutputStream(buffer)).writeByte(this.selIdx);
						// -1 records that no rope existed.
						if(this.grapple != null)
						{
							out.writeInt(this.grapple.getLength());
						}
						else
						{
							out.writeInt(-1);
						}
						for(int i = 0; i < this.players[0].units.length; i++)
						{
							if(this.players[0].units[i] != null)
							{
								this.players[0].units[i].save(out);
							}
						}
						// Counts and indices are single bytes; loadSave reads the counts back
						// unsigned.
						out.writeByte(this.entities.length);
						out.writeByte(this.entityCount);
						for(int i = 0; i < this.entityCount; i++)
						{
							out.writeByte(this.entities[i].getKind());
							out.writeByte(this.entities[i].getId());
							this.entities[i].save(out);
						}

						// Constraints attached to players[0] are skipped, and they are counted
						// first because the count precedes the records.
						int count = 0;
						for(int i = 0; i < this.world.constraintCount; i++)
						{
							if(!this.players[0].isAttached(this.world.constraints[i]))
							{
								count++;
							}
						}

						out.writeByte(count);
						for(int i = 0; i < this.world.constraintCount; i++)
						{
							PairConstraint constraint = this.world.constraints[i];
							if(!this.players[0].isAttached(constraint))
							{
								// indexOfNode gives 32767 for anchorBody, which writeByte stores
								// as 0xFF.
								out.writeByte(indexOfNode(constraint.bodyA));
								out.writeByte(indexOfNode(constraint.bodyB));
								Vec2 pa = constraint.getAnchorA();
								out.writeInt(pa.xComponent);
								out.writeInt(pa.yComponent);
								Vec2 pb = constraint.getAnchorB();
								out.writeInt(pb.xComponent);
								out.writeInt(pb.yComponent);
							}
						}

						// The rope is skipped; enterLevel rebuilds it from selIdx and the saved
						// length.
						int jointCount = 0;
						for(int i = 0; i < this.world.jointCount; i++)
						{
							if(this.world.joints[i] != this.grapple)
							{
								jointCount++;
							}
						}

						out.writeByte(jointCount);
						for(int i = 0; i < this.world.jointCount; i++)
						{
							Joint joint;
							if((joint = this.world.joints[i]) != this.grapple)
							{
								out.writeByte(indexOfNode(joint.bodyA));
								out.writeByte(indexOfNode(joint.bodyB));
								Vec2 pa = joint.getPivotA();
								out.writeInt(pa.xComponent);
								out.writeInt(pa.yComponent);
								Vec2 pb = joint.getPivotB();
								out.writeInt(pb.xComponent);
								out.writeInt(pb.yComponent);
								out.writeInt(joint.getStiffness());
								out.writeInt(joint.getDamping());
								out.writeInt(joint.getLength());
								out.writeByte(joint.getMode());
							}
						}

						out.writeByte(this.unitCount);
						for(int i = 0; i < this.unitCount; i++)
						{
							out.writeByte(this.unitTable[i][0]);
							out.writeByte(this.unitTable[i][1]);
							out.writeByte(this.unitTable[i][2]);
						}
						out.flush();
						this.savedState = buffer.toByteArray();
					}
					catch(Exception ex)
					{
					}
					requestPlayState();
				}
				break;

			case 2:
				if(Audio.levelId == 0)
				{
					if(key == 2)
					{
						endRun();
					}
					return;
				}

				if(key == 1)
				{
					this.audio.showInGameMenu();
					return;
				}
				// In a replay, back opens the level-end menu instead of restarting.
				if(key == 2 && this.isReplay)
				{
					this.audio.showLevelEndMenu(this.audio.mode == 1 && this.audio.levelPassed);
					return;
				}
				if(key == 2)
				{
					// Back during a live run restarts the level from its snapshot; with the
					// tutorial done the inventory bar opens right after.
					this.nextState = 0;
					this.ticks = 0;
					if(Audio.tutorialDone)
					{
						this.queuedState = 3;
					}
					return;
				}
				// Confirm activates the closest entity and appends (tick, index) to the recording
				// so a replay can repeat it.
				if(type == 3 && this.closestIdx != -1 && !this.isReplay)
				{
					this.entities[this.closestIdx].activate();
					if(this.saveWriter != null)
					{
						this.saveWriter.writeShort(this.elapsedTicks);
						this.saveWriter.writeByte(this.closestIdx);
					}
					updateClosest();
				}
				break;

			case 3:
			case 5:
				// Key 19 rebuilds the bar in place and sets both state and nextState, so no
				// transition runs.
				if(this.state == 5 && key == 19)
				{
					this.nextState = 3;
					this.state = 3;
					buildMenu(this.state, this.state, 0);
					return;
				}
				if(key == 2)
				{
					this.nextState = 1;
					return;
				}
				if(key == 18)
				{
					if(this.readyCount > 0)
					{
						selectNextFocus();
						this.nextState = 4;
					}
					return;
				}
				switch(type)
				{
				case 3:
					activateMenuItem();
					break;
				case 6:
					scrollMenuUp();
					break;
				case 7:
					scrollMenuDown();
					break;
				}
				break;

			case 4:
				// Keys are ignored while the focused entity is in state 3, which a newly placed
				// unit starts in.
				if(this.entities[this.focusIdx].getState() != 3)
				{
					if(key == 18)
					{
						if(this.readyCount > 1)
						{
							selectNextFocus();
						}
						return;
					}
					if(key == 19)
					{
						this.nextState = 3;
						this.state = 3;
						buildMenu(this.state, this.state, 0);
						return;
					}
					if(key == 2)
					{
						this.nextState = 1;
						return;
					}
					if(type == 3)
					{
						this.nextState = 5;
						return;
					}
				}
				break;

			case 6:
				if(type == 3)
				{
					this.nextState = 3;
					return;
				}
				if(key == 2)
				{
					this.nextState = 1;
					return;
				}
				break;

			case 7:
				// Keys other than key 1 and confirm either cancel a running script with key 2 or
				// scroll the text with up and down.
				if(key != 1 && type != 3)
				{
					if(Script.isAnyActive() && key == 2)
					{
						Script.stopAll();
						requestReturn();
						if(this.endCode == 16 || Audio.levelId == 0)
						{
							endRun();
							this.endCode = -1;
						}
						this.state = 8;
						return;
					}
					switch(type)
					{
					case 4:
					case 5:
						this.msgBox.handleKey(key, type);
						break;
					}
					break;
				}
				// Confirm after a pending hint returns directly to the run.
				if(Audio.levelId != 0 && !Script.isAnyActive() && this.audio.hintPending)
				{
					this.audio.hintPending = false;
					this.state = 2;
					this.nextState = 2;
					return;
				}

				// With endCode 16, confirm ends the run once the script from Script.findActive(0)
				// has no more code.
				if(this.endCode == 16 && !Script.findActive(0).hasMoreCode())
				{
					Script.stopAll();
					endRun();
					this.endCode = -1;
					this.state = 8;
					return;
				}

				this.nextState = 8;
				return;

			case 8:
				if(Audio.levelId != 0 && key == 1)
				{
					this.audio.showInGameMenu();
					return;
				}
				if(key == 2)
				{
					Script.stopAll();
					requestReturn();
					if(this.endCode != 16 && Audio.levelId != 0)
					{
						return;
					}
					endRun();
					this.endCode = -1;
					return;
				}
				break;

			case 9:
				// Confirm or key 1 closes the prompt: code 5 calls endRun, other codes open the
				// stats, with code 1 marking the run failed.
				if(key == 1 || type == 3)
				{
					if(this.promptCode == 5)
					{
						endRun();
					}
					else
					{
						this.msgBox = null;
						if(this.promptCode == 1)
						{
							this.runFailed = true;
						}
						this.audio.showStats();
						this.promptCode = -1;
					}
				}
				switch(type)
				{
				case 4:
				case 5:
					this.msgBox.handleKey(key, type);
					break;
				}
				break;
			}

			// Directions set pan flags read by updateCamera in state 6 and by moveFocus; onKeyUp
			// clears them.
			switch(type)
			{
			case 4: // up
				panUp = true;
				break;
			case 5: // down
				panDown = true;
				return;
			case 6: // left
				panLeft = true;
				break;
			case 7: // right
				panRight = true;
				break;
			default:
				return;
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Removes inventory rows with no count left and rows flagged 1, except that in mode 2 a
	 * flagged row of an unlocked kind either replaces the count of an earlier row of the same kind
	 * or stays. After each removal the scan restarts from row 0 because the rows shift down by
	 * one.
	 */
	private void compactUnits()
	{
		boolean changed = true;
		while(changed)
		{
			changed = false;
			for(int i = 0; i < this.unitCount; i++)
			{
				boolean remove = false;

				if(this.unitTable[i][1] <= 0)
				{
					remove = true;
				}
				else if(this.unitTable[i][2] == 1)
				{
					if(this.audio.mode == 2 && Creature.unlocked[this.unitTable[i][0]])
					{
						// merge into an earlier entry of the same kind
						int kindCopy = this.unitTable[i][0];
						for(int j = 0; j < i; j++)
						{
							if(this.unitTable[j][0] == kindCopy)
							{
								this.unitTable[j][1] = this.unitTable[i][1];
								remove = true;
								break;
							}
						}
					}
					else
					{
						remove = true;
					}
				}

				if(remove)
				{
					for(int j = i + 1; j < this.unitCount; j++)
					{
						this.unitTable[j - 1] = this.unitTable[j];
					}
					this.unitTable[--this.unitCount] = null;
					changed = true;
					break;
				}
			}
		}
	}

	/**
	 * Removes the entity owning node; bodies not in entities are ignored.
	 */
	public final void onNodeSelected(Body node)
	{
		int index;
		if((index = indexOfNode(node)) == 32767)
		{
			return;
		}
		removeEntity(index);
	}

	/**
	 * Removes every entity sharing the id of the one at index, so a kind-3 actor and its partner
	 * go together, and returns one unit of that kind to the inventory, a kind-2 partner counting
	 * as kind 3. selIdx and the focus are adjusted to the shifted indices.
	 */
	private void removeEntity(int index)
	{
		byte kind = this.entities[index].getKind();
		int id = this.entities[index].getId();
		if(kind == 2)
		{
			kind = 3;
		}

		for(int i = 0; i < this.entityCount; i++)
		{
			if(this.entities[i].getId() == id)
			{
				if(this.entities[i].isReady())
				{
					this.readyCount--;
				}
				this.entityCount--;
				this.entities[i].release();
				for(int j = i; j < this.entityCount; j++)
				{
					this.entities[j] = this.entities[j + 1];
				}
				this.entities[this.entityCount] = null;
				if(i == this.selIdx)
				{
					this.selIdx = -1;
				}
				else if(i < this.selIdx)
				{
					this.selIdx--;
				}
				updatePartnerIdx();
				// i steps back because the next entity has moved into this slot.
				i--;
			}
		}

		boolean found = false;
		for(int i = 0; i < this.unitCount && !found; i++)
		{
			if(this.unitTable[i][0] == kind)
			{
				this.unitTable[i][1]++;
				found = true;
			}
		}

		if(!found)
		{
			// When the table is full it grows by one row.
			if(this.unitCount == this.unitTable.length)
			{
				int[][] aux = new int[this.unitCount + 1][];
				System.arraycopy(this.unitTable, 0, aux, 0, this.unitCount);
				this.unitTable = aux;
			}
			this.unitTable[this.unitCount++] = new int[] {kind, 1, 0};
		}

		if(this.closestIdx >= this.entityCount)
		{
			this.closestIdx = -1;
		}
		if(this.focusIdx >= this.entityCount)
		{
			setFocus(this.entityCount - 1);
		}
		// Focus moves to the next ready entity after the one before the old focus; with none
		// ready, state 5 falls back to the inventory bar.
		if(this.readyCount > 0)
		{
			setFocus(this.focusIdx - 1);
			selectNextFocus();
		}
		if(this.readyCount == 0 && this.state == 5)
		{
			this.nextState = 3;
		}
	}

	/**
	 * Sets the focused index; a real index shows all four arrows and ticks that entity once.
	 */
	private void setFocus(int index)
	{
		this.focusIdx = index;
		if(this.focusIdx > -1)
		{
			this.dirMask = 15;
			this.entities[this.focusIdx].tick();
		}
	}

	/**
	 * Clears only set bits of flag, since a plain XOR would turn clear bits on.
	 */
	private void clearDir(byte flag)
	{
		if((this.dirMask & flag) > 0)
		{
			this.dirMask ^= flag;
		}
	}

	/**
	 * Finds the kind-2 entity sharing the selected entity's id; partnerIdx keeps its old value
	 * when none matches.
	 */
	private void updatePartnerIdx()
	{
		if(this.selIdx == -1)
		{
			return;
		}
		int selId = this.entities[this.selIdx].getId();
		for(int i = 0; i < this.entityCount; i++)
		{
			int id = this.entities[i].getId();
			boolean isPartner = this.entities[i].getKind() == 2;
			if(id == selId && isPartner)
			{
				this.partnerIdx = i;
				return;
			}
		}
	}

	/**
	 * Advances focusIdx to the next ready entity, wrapping to 0, and resets scrollSpeed. Callers
	 * check readyCount first, because with no ready entity the loop never ends.
	 */
	private void selectNextFocus()
	{
		// A negative focus starts the search at slot 0.
		if(this.focusIdx < 0)
		{
			this.focusIdx = -1;
		}
		do
		{
			if(++this.focusIdx == this.entityCount)
			{
				setFocus(0);
			}
		} while(!this.entities[this.focusIdx].isReady());
		this.scrollSpeed = 1024;
	}

	/**
	 * Applies held pan keys to target for the focused creature and reports whether target moved.
	 * The step grows by 1024 per call up to 15360 (7.5 px), target is clamped so bounds stay
	 * inside the map, and the selected entity or its partner is also kept in its playerBounds
	 * rectangle. dirMask is recomputed before the no-move check.
	 */
	public final boolean moveFocus(Vec2 target, int[] bounds, Creature creature)
	{
		tmpPoint2.set(target);
		byte kind = creature.getKind();

		if(this.scrollSpeed < 15360 && (panLeft || panRight || panUp || panDown))
		{
			this.scrollSpeed += 1024;
			if(this.scrollSpeed > 15360)
			{
				this.scrollSpeed = 15360;
			}
		}
		if(panLeft)
		{
			target.xComponent -= this.scrollSpeed;
		}
		if(panRight)
		{
			target.xComponent += this.scrollSpeed;
		}
		if(panUp)
		{
			target.yComponent -= this.scrollSpeed;
		}
		if(panDown)
		{
			target.yComponent += this.scrollSpeed;
		}

		// bounds are offsets from target: with bounds[0] at -10240, target x cannot go below
		// 10240, keeping the left edge at 0.
		if(target.xComponent + bounds[0] < 0)
		{
			target.xComponent = -bounds[0];
		}
		if(target.yComponent + bounds[1] < 0)
		{
			target.yComponent = -bounds[1];
		}
		int maxX = this.mapWidth << 15;
		if(target.xComponent + bounds[2] > maxX)
		{
			target.xComponent = maxX - bounds[2];
		}
		int maxY = this.mapHeight << 15;
		if(target.yComponent + bounds[3] > maxY)
		{
			target.yComponent = maxY - bounds[3];
		}

		int areaIdx = -1;
		if(this.selIdx != -1 && this.entities[this.selIdx] == creature)
		{
			areaIdx = 0;
		}
		else if(this.partnerIdx != -1 && this.entities[this.partnerIdx] == creature)
		{
			areaIdx = 4;
		}

		// Outside a run, kind 11 is moved at once through a fresh copy of target.
		if(creature.getKind() == 11 && this.state != 2)
		{
			Vec2 pt;
			(pt = new Vec2()).set(target);
			((Block)creature).setPosition(pt);
		}

		this.dirMask = 0x0F;
		if(areaIdx != -1)
		{
			if(target.xComponent <= this.playerBounds[areaIdx])
			{
				clearDir((byte)0x01);
			}
			if(target.xComponent >= this.playerBounds[areaIdx + 2])
			{
				clearDir((byte)0x02);
			}

			if(kind == 6)
			{
				if(this.grapple != null)
				{
					int length;
					if((length = this.grapple.getLength()) <= 10240)
					{
						clearDir((byte)0x04);
					}
					if(length >= 122880)
					{
						clearDir((byte)0x08);
					}
				}
				else
				{
					clearDir((byte)0x04);
					clearDir((byte)0x08);
				}
			}
			else
			{
				if(target.yComponent <= this.playerBounds[areaIdx + 1])
				{
					clearDir((byte)0x04);
				}
				if(target.yComponent >= this.playerBounds[areaIdx + 3])
				{
					clearDir((byte)0x08);
				}
			}
		}

		// tmpPoint2 holds target from the start; an unchanged target returns false before the
		// rectangle clamp.
		if(tmpPoint2.xComponent == target.xComponent && tmpPoint2.yComponent == target.yComponent)
		{
			return false;
		}

		if(areaIdx != -1)
		{
			if(target.xComponent < this.playerBounds[areaIdx])
			{
				target.xComponent = this.playerBounds[areaIdx];
			}
			if(target.yComponent < this.playerBounds[areaIdx + 1])
			{
				target.yComponent = this.playerBounds[areaIdx + 1];
			}
			if(target.xComponent > this.playerBounds[areaIdx + 2])
			{
				target.xComponent = this.playerBounds[areaIdx + 2];
			}
			if(target.yComponent > this.playerBounds[areaIdx + 3])
			{
				target.yComponent = this.playerBounds[areaIdx + 3];
			}
		}

		boolean isSpecial;
		// Kind 2 and 3 parts are pulled back toward their partner once they are 307200 units (150
		// px) apart.
		if(isSpecial = ((kind == 2 || kind == 3) ? true : false))
		{
			int id = creature.getId();
			Body other = null;
			for(int j = 0; j < this.entityCount; j++)
			{
				if(this.entities[j].getId() == id && this.entities[j] != creature)
				{
					other = (Body)this.entities[j];
					break;
				}
			}

			// keep linked parts within reach of each other
			Vec2 otherPos;
			(otherPos = tmpPoint).set(other.position);
			otherPos.subtract(target);
			int dist;
			if(!otherPos.isZero() && (dist = otherPos.normalize()) >= 307200L)
			{
				otherPos.scale(1448);
				otherPos.scale(this.scrollSpeed);
				target.add(otherPos);
			}
		}

		// Kind 6 only moves sideways; up and down change the rope by 4096 units (2 px) per call
		// within 10240 to 122880 (5 to 60 px), the same limits that clear the arrows above.
		if(kind == 6)
		{
			target.yComponent = tmpPoint2.yComponent;
			if(this.grapple != null)
			{
				int dir;
				if(panUp)
				{
					dir = -1;
				}
				else if(panDown)
				{
					dir = 1;
				}
				else
				{
					dir = 0;
				}

				this.grapple.setLength(this.grapple.getLength() + (dir << 12));
				if(this.grapple.getLength() < 10240)
				{
					this.grapple.setLength(10240);
				}
				if(this.grapple.getLength() > 122880)
				{
					this.grapple.setLength(122880);
				}
			}
		}

		return true;
	}

	/**
	 * Releases a direction. In message states, releasing up or down stops msgBox scrolling and all
	 * pan flags are cleared; otherwise only the released direction stops, and scrollSpeed returns
	 * to 1024 once none is held.
	 */
	public final void onKeyUp(int key, int type)
	{
		try
		{
			if(this.state == 7 || this.state == 9)
			{
				switch(type)
				{
				case 4:
				case 5:
					this.msgBox.direction = 0;
					break;
				}
				clearPan();
				return;
			}

			switch(type)
			{
			case 4: // up
				panUp = false;
				break;
			case 5: // down
				panDown = false;
				break;
			case 6: // left
				panLeft = false;
				break;
			case 7: // right
				panRight = false;
				break;
			}

			if(!panLeft && !panRight && !panUp && !panDown)
			{
				this.scrollSpeed = 1024;
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * World units to pixels at 2048 per pixel, rounding toward negative infinity.
	 */
	public static final int toPixels(int world)
	{
		return world >> 11;
	}

	/**
	 * Pixels to world units plus 512, a quarter pixel: 10 becomes 20992, and toPixels gives back
	 * 10.
	 */
	private static int toWorld(int pixel)
	{
		return ((pixel << 11) + 512);
	}

}
