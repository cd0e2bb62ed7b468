import javax.microedition.lcdui.Graphics;

/**
 * The game screen MainCanvas hands over to at its state 11. It holds the registers every game
 * class shares (vars, flags, sprites), the command queue, and runs the game's own screen state
 * vars[146].
 */
public class GameState
{
	public MainCanvas host;
	public Graphics graphics;
	public SpriteRenderer renderer;
	public MapCache spriteLoader;
	public ByteBufferWriter sink;
	public short screenWidth;
	public short screenHeight;

	// registers
	public int[] vars = new int[259];
	public boolean[] flags = new boolean[82];
	public Sprite2[] sprites = new Sprite2[82];
	public Sprite2[] slots = new Sprite2[4];
	public Sprite2[] icons = new Sprite2[440];
	// input queue, vars[239] entries
	public int[] commands = new int[8];
	// queued message popups (text ids), started one at a time by showNextMessage
	public int[] messages = new int[8];
	public int messageCount;

	// menu script
	public short[][][] scriptTable;
	public short[][] currentScript;
	public int sceneId;
	public short[] stack = new short[8];
	public int stackTop = -1;
	public int selected;
	public boolean selectPending;
	public int currentSoundId;
	public int phase;
	public int subMode;
	public int lastKey;
	public long soundTime;
	public long elapsedMs;
	public long timerA;
	public long timerB;
	public int roundCounter;
	public int pauseState;
	public int timer;
	public int stage;
	public String version;
	public short[] dotText;
	public short[] dashText;
	public short[] commaText;
	public String currentLabel = "";
	public int currentId;
	public String[] labels;
	public int[] ids;
	public int[] frozenFlags;
	public int[] freezeTimers;
	public int[] drainValues;

	// save data
	public byte[] saveBuffer = new byte[15000];
	public int saveStatus;
	public byte savedNibble;
	public int modeA;
	public int modeB;
	public short[] counters;
	public int[] savedKinds = new int[512];
	public int[] savedX = new int[512];
	public int[] savedY = new int[512];
	public int[] savedFlags = new int[512];
	public int[] savedHealth = new int[512];
	// tables the save keeps a place for that no part of this game fills: written and read empty
	public int[] extra = new int[0];
	public int[] slotsA = new int[0];
	public int[] slotsB = new int[0];
	public int[] slotsC = new int[0];
	public int[] slotsD = new int[0];
	public int[] slotsE = new int[0];
	public int[] tableD = new int[0];
	public int[] ordersA = new int[0];
	public int[] ordersB = new int[0];
	public int[] ordersC = new int[0];
	public int[] ordersD = new int[0];
	public int[] ordersE = new int[0];
	public int[] ordersF = new int[0];
	public int levelCount;
	public int bonusA;
	public int bonusB;
	public int bonusC;
	public int bonusD;
	public int bonusE;
	public int countA;
	public int countB;
	public int countC;
	public int countD;
	public int savedWeek;
	public long savedTotalTicks;
	public long savedStepTicks;
	public short[] savedTiles;
	// the level being loaded continues the saved game (the continue rows of the Play and level lists)
	public boolean continuePending;

	// pad and panel images
	public byte[] palette;
	public byte[][][] frames;
	public byte[][] patterns;

	// map
	public int archive;
	public short mapWidth;
	public short mapHeight;
	public int mapSize;
	public int tileCols;
	public int tileRows;
	public int tileFrames;
	public short[] tiles;
	public short[] underTiles;
	public short[][] records;
	public int recordSplit;
	public short[][] triggerRules;
	public short[] spriteIds;
	public byte[] spriteMeta;
	public int scrollX;
	public int scrollY;
	public int drawX;
	public int drawY;
	public int drawRight;
	public int drawBottom;
	public short[][] rectQueue = new short[30][4];
	public int rectCount;
	public int startFlags;

	// calendar and money
	public int balance;
	public int weekOfMonth;
	public int weightA;
	public int weightB;
	public int weightC;
	public int weightD;
	public long stepTicks;
	public long tileTicks;
	public long totalTicks;
	public long timeoutStamp;

	// per-item tables of the level
	public byte[] slotKinds;
	public int[] stunTimers;
	public short[] weights;
	public byte[] types;
	public byte[] baseChance;
	public byte[] bonusFlag;
	public short[] delays;
	public int[] burnTimers;
	public int[] slotLevels;
	public int[] costs;
	public int[] poisonTimers;
	public byte[] groups;
	public int[] bonuses;
	public byte[] statusFlags;
	public int[][] itemStats;

	// cells, units and hazards
	public byte[] cellFlags = new byte[512];
	public byte[] unitKinds = new byte[512];
	public byte[] unitX = new byte[512];
	public byte[] unitY = new byte[512];
	public int[] unitHealth = new int[512];
	public byte[][] kindTable;
	public byte[][] unitData;
	public Sprite[] unitSprites;
	public int tickCounter;
	public int maxX;
	public int maxY;
	public byte[] spriteFlags;
	public short[] spriteData;
	public Sprite pendingCellSprite;
	public Sprite pendingCellEffect;
	public Sprite projectileSprite;
	public short[] projectileRect;
	public int projectileTimer;
	public Sprite[] slotSprites;
	public Sprite[] slotEffects;
	public byte[] slotEffectTimers;
	public int[] slotUnit;
	public int[] projectileTargets;
	public Sprite[] targetSprites;
	public byte[] targetTimers;
	public int[] targetUnit;
	public Sprite[] throwSprites;
	public int[] shakeTargets;
	public int[] throwUnits;
	public int activeThrows;
	public int pendingThrows;
	public int[] specialTargets;
	public int shakeX;
	public int shakeY;
	public byte[] pendingCell;
	public int slotAlertTimer;
	public int targetAlertTimer;
	public int pendingCellTimer;
	public int effectTimer;
	public int shotCount;
	// modeA and modeB as GameView reads them (GameController.syncState keeps them equal)
	public int syncedModeA;
	public int syncedModeB;
	public int headerIndex;
	public int cursorY;
	public int selectedY;
	public long elapsed;
	public int[] scores = new int[10];
	// the 24x24 images a slot sprite cycles through while flags[18] is set, and each slot's turn
	public Sprite2[] overrideImages = new Sprite2[3];
	public int[] overrideCounters = new int[3];

	// touch pad
	public boolean backPressed;
	public Sprite2 menuSprite;
	public Sprite2 menuBar;
	public int selectedMenu;
	public ControlPad pad;
	// the lit parts of the pad for its codes 4 up, 5 down, 6 left, 7 right and 8 select
	public Sprite2[] padLit;
	public int padPressed;

	// set while the map itself takes the keys, so the overlays' close paths that call
	// ActionController.handleInput do not take their own soft key a second time
	public boolean mapInput;

	private long frameTime;
	private boolean paused;
	private int loadStep;

	// site map and catalogue (BattleController)
	public int selectedUnit;
	public byte[] unitRows;
	public byte[] unitCounts;
	public int[] pending;
	public int[] hits;
	public int drainTotal;
	public int playerScore;
	public boolean inputLocked;
	public int[] lineColors;
	public int[] groupSizes;
	public boolean[][] segmentFlags;
	public byte[][][] lineX;
	public byte[][][] lineY;
	public byte[] labelX;
	public byte[] labelY;
	public byte[] markKinds;
	public byte[] markX;
	public byte[] markY;
	public byte[] siteX;
	public byte[] siteY;
	public Sprite2[] markSprites;
	public Sprite2[] iconSprites;
	public Sprite currentSiteSprite;
	public Sprite attackerSprite;
	public int fullRedraw;
	public int cursorState;
	public int infoPage;

	public GameState(MainCanvas host)
	{
		this.host = host;
	}

	public void start()
	{
		screenWidth = (short) host.width;
		screenHeight = (short) host.height;
		renderer = new SpriteRenderer(this);
		// the arrows drawn beside menu lists, menu text, the records and the help book
		for (int slot : new int[] { 5, 8, 9, 20 })
		{
			sprites[slot] = new Sprite2(host, this);
			sprites[slot].loadImage("ARROW" + slot);
		}
		spriteLoader = new MapCache(this);
		dashText = encodeText("-");
		// ten campaign levels, the first unlocked until a saved header says more
		vars[179] = 10;
		vars[142] = 1;
		GameController.getInstance(this).syncState(false, false);
		frameTime = System.currentTimeMillis();
		if (host.hasPointerEvents())
		{
			menuSprite = remapSprite(null, (short) 8001, (byte) -1, null);
			menuBar = remapSprite(null, (short) 8006, (byte) -1, null);
			padLit = new Sprite2[5];
			short[] lit = { 8004, 8005, 8002, 8003, 8007 };
			for (int i = 0; i < lit.length; i++)
				padLit[i] = remapSprite(null, lit[i], (byte) -1, null);
			pad = new ControlPad(this, 0);
			pad.menuOpen = true;
		}
		vars[146] = 20;
		GameController.getInstance(this).startMenu(0);
	}

	public void onUpdate()
	{
		// The screen's drawers step menu selections while they paint, so the last frame must be
		// painted before the next update moves anything. The paint drops the host's tap, so it is
		// kept for readInput.
		boolean released = host.pointerReleased;
		host.serviceRepaints();
		host.pointerReleased = released;
		long now = System.currentTimeMillis();
		int delta = (int) (now - frameTime);
		frameTime = now;
		if (paused)
			return;
		readInput();
		GameController gc = GameController.getInstance(this);
		switch (vars[146])
		{
		case 20:
		case 15:
		case 19:
			if (flags[60] || vars[91] != 0)
			{
				overMenu(delta);
				break;
			}
			gc.tick(delta);
			gc.repeatMusic();
			break;
		case 13:
			if (flags[36])
			{
				vars[146] = 15;
				gc.startMenu(2);
			}
			else
				loadLevel();
			break;
		case 12:
			vars[146] = 9;
			vars[36] = -1;
			flags[5] = false;
			GameEngine.getInstance(this).requestRedraw();
			break;
		case 9:
			gc.addTime(delta);
			if (flags[40])
				gc.updateMessage(delta);
			else if (flags[21])
				gc.updateReport(delta);
			else if (flags[12])
				ActionHandler.getInstance(this).processCommands(delta);
			else if (flags[60])
				ActionHandler.getInstance(this).processAboutCommands(delta);
			else if (flags[34])
				BattleController.getInstance(this).update(delta);
			else if (flags[5])
				gc.updateHelpBook(delta);
			else
			{
				mapInput = true;
				ActionController.getInstance(this).handleInput();
				mapInput = false;
			}
			GameView.getInstance(this).tick(delta, flags[40] || flags[21] || flags[12] || flags[60] || flags[34]);
			int week = vars[178];
			GameEngine.getInstance(this).advanceTime(delta);
			if (vars[178] != week)
				weekPassed();
			GameEngine.getInstance(this).updateView();
			gc.updateBlink(delta);
			gc.repeatMusic();
			if (vars[178] != week)
				checkResult();
			break;
		case 10:
			gc.addTime(delta);
			BattleController.getInstance(this).tick(delta);
			break;
		case 14:
			BattleController.getInstance(this).processEvents(delta);
			break;
		case 16:
			if (!inputLocked)
				BattleController.getInstance(this).showTitle();
			else if (vars[239] > 0)
				BattleController.getInstance(this).resetState(commands[0]);
			break;
		case 666:
			host.exitCode = 22;
			host.onAction(70);
			break;
		}
		vars[239] = 0;
	}

	public void renderFrame(Graphics g)
	{
		graphics = g;
		switch (vars[146])
		{
		case 19:
			GameEngine.getInstance(this).drawFrame();
			GameView.getInstance(this).drawFrame();
			GameView.getInstance(this).drawPanel();
			GameController.getInstance(this).drawScene();
			drawOverMenu();
			break;
		case 20:
		case 15:
			renderer.setColor(0);
			renderer.fillRect(0, 0, screenWidth, screenHeight);
			GameView.getInstance(this).drawPanel();
			GameController.getInstance(this).drawScene();
			drawOverMenu();
			break;
		case 9:
			GameEngine.getInstance(this).drawFrame();
			GameView.getInstance(this).drawFrame();
			GameController.getInstance(this).drawFrame();
			if (flags[40])
				GameController.getInstance(this).paintMessage();
			else if (flags[21])
				GameController.getInstance(this).drawReport();
			else if (flags[12])
				ActionHandler.getInstance(this).redraw();
			else if (flags[60])
				ActionHandler.getInstance(this).drawAbout();
			else if (flags[34])
				BattleController.getInstance(this).drawCataloguePanel();
			else if (flags[5])
				GameController.getInstance(this).drawHelpBook();
			break;
		case 10:
			GameController.getInstance(this).drawFrame();
			BattleController.getInstance(this).render();
			break;
		case 14:
			BattleController.getInstance(this).drawResultScreen();
			break;
		case 16:
			BattleController.getInstance(this).drawTitle();
			break;
		default:
			renderer.setColor(0);
			renderer.fillRect(0, 0, screenWidth, screenHeight);
			break;
		}
		if (pad != null)
			drawPad();
	}

	/**
	 * The touch pad where ControlPad.handlePress looks for it: the arrows in the bottom left
	 * corner, 14 pixels above the bottom, and the select button at the right from the pad's
	 * middle down. The part held down is drawn lit.
	 */
	void drawPad()
	{
		int y = screenHeight - 14 - menuSprite.height();
		int x = screenWidth - menuBar.width() - 5;
		renderer.setClip(0, 0, screenWidth, screenHeight);
		renderer.drawAnchored(menuSprite, 0, y, Graphics.TOP | Graphics.LEFT);
		renderer.drawAnchored(menuBar, x, y + menuSprite.height() / 2, Graphics.TOP | Graphics.LEFT);
		int[] at = { 29, 9, 29, 65, 9, 27, 67, 27, x, menuSprite.height() / 2 };
		if (padPressed >= 4 && padPressed <= 8)
			renderer.drawAnchored(padLit[padPressed - 4], at[(padPressed - 4) * 2], y + at[(padPressed - 4) * 2 + 1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A pad part is pressed (ControlPad.handlePress): it shows lit until it is let go.
	 */
	public void pressPad(int code)
	{
		padPressed = code;
	}

	/**
	 * A pad part is let go (ControlPad.commitAction): it presses the key it stands for, so that
	 * readInput turns it into the command that key gives. 1 and 3 are the soft keys, 4 to 8 the
	 * pad's keys up, down, left, right and fire.
	 */
	public void releasePad(int code)
	{
		int[] keys = { 0, -6, 0, -7, pad.keyUp, pad.keyDown, pad.keyLeft, pad.keyRight, pad.keyFire };
		padPressed = 0;
		host.keyPressed(keys[code]);
		GameEngine.getInstance(this).invalidate(0, screenHeight - 14 - menuSprite.height(), screenWidth, menuSprite.height());
	}

	/**
	 * About (ActionHandler.openAbout, flags[60]) or the help book (ActionHandler.openHelpBook,
	 * vars[91]) opened from a menu entry takes the keys as it does over the map; a soft key closes
	 * the book and leaves the menu at the scene it was opened from.
	 */
	void overMenu(int delta)
	{
		if (flags[60])
		{
			ActionHandler.getInstance(this).processAboutCommands(delta);
			return;
		}
		for (int i = 0; i < vars[239]; i++)
			if (commands[i] == 5 || commands[i] == 7)
			{
				vars[91] = 0;
				vars[126] = 0;
				return;
			}
		GameController.getInstance(this).updateHelpBook(delta);
	}

	/**
	 * About or the help book over the menu panel, drawn as over the map.
	 */
	void drawOverMenu()
	{
		if (flags[60])
			ActionHandler.getInstance(this).drawAbout();
		else if (vars[91] != 0)
			GameController.getInstance(this).drawHelpBook();
	}

	public void onRestore()
	{
		paused = false;
		frameTime = System.currentTimeMillis();
		if (vars[146] == 9)
			GameEngine.getInstance(this).requestRedraw();
	}

	public void onHide()
	{
		paused = true;
		host.stopSound();
	}

	/**
	 * Turns the host's key flags, the touch pad and a tap on the bottom text rows or on a menu
	 * list into commands: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 7 the soft keys. Each press
	 * is taken once.
	 */
	void readInput()
	{
		vars[239] = 0;
		boolean padTaken = false;
		if (pad != null && host.pointerHeld && !host.previousPointerDown)
			pad.handlePress(host.pointerX, host.pointerY);
		if (pad != null && host.pointerReleased)
			padTaken = pad.commitAction(host.pointerX, host.pointerY);
		if (host.keyUp || host.key2)
			addCommand(0);
		if (host.keyDown || host.key8)
			addCommand(1);
		if (host.keyLeft || host.key4)
			addCommand(2);
		if (host.keyRight || host.key6)
			addCommand(3);
		if (host.keyFire || host.key5)
			addCommand(4);
		if (host.keyLeftSoft)
			addCommand(5);
		if (host.keyRightSoft)
			addCommand(7);
		host.keyUp = host.key2 = host.keyDown = host.key8 = false;
		host.keyLeft = host.key4 = host.keyRight = host.key6 = false;
		host.keyFire = host.key5 = host.keyLeftSoft = host.keyRightSoft = false;
		if (host.pointerReleased && !padTaken)
		{
			int x = host.pointerX;
			int y = host.pointerY;
			if (y > screenHeight - lineHeight() * 3 && x < screenWidth / 3)
				addCommand(5);
			else if (y > screenHeight - lineHeight() * 3 && x > (screenWidth << 1) / 3)
				addCommand(7);
			else if ((vars[146] == 20 || vars[146] == 15 || vars[146] == 19) && currentScript != null)
				for (int i = 0; i < currentScript.length; i++)
					if (currentScript[i][0] == 1 || currentScript[i][0] == 2 || currentScript[i][0] == 4)
						tapList(i, x, y);
		}
	}

	/**
	 * A tap on the list of cell i of the menu panel. GameView.drawItemList draws the selected
	 * entry on row 0 and the entries after it on rows 20 pixels apart below, text bottom on the
	 * row's foot, four rows at most, passing over entries 1 and 4 of the main menu's first list.
	 * A tap on row 0 chooses the entry; a tap on a row below steps the selection down to it.
	 */
	void tapList(int i, int x, int y)
	{
		short[] cell = currentScript[i];
		int w = Math.max(screenWidth, 128) * 3 / 4 + lineHeight();
		int top = screenHeight - 13 - 120 - 4 + 44 - 2 - 20 + (vars[10] < 3 ? (3 - vars[10]) / 2 * 20 : 0);
		if (x < (screenWidth - w) / 2 || x > (screenWidth + w) / 2 || y <= top || y > top + 4 * 20)
			return;
		int row = (y - top - 1) / 20;
		if (row == 0)
		{
			addCommand(4);
			return;
		}
		// one step a row, so the steps pass over what the list passes over
		vars[95] = i;
		for (int r = 0; r < row; r++)
			GameController.getInstance(this).moveInCell(cell, 1, 0);
		vars[95] = -1;
	}

	/**
	 * The level ActionHandler.startLevel has read (vars[180], map variant vars[96]), one step per
	 * frame: the map panel below the 24-row header and above the 15-row footer, the map and its
	 * tile images; the visitors (UnitController, stages 10, 20 and 30); the hazard slots
	 * (GameView, stages 25, 30 and 35); the HUD and pad images. A level that continues the saved
	 * game then reads the save back over it (GameController.syncAll). Play starts at 9.
	 */
	void loadLevel()
	{
		GameEngine engine = GameEngine.getInstance(this);
		switch (loadStep++)
		{
		case 0:
			engine.setViewBounds(0, 24, screenWidth, screenHeight - 24 - 15, 0, 0);
			engine.loadObjects(vars[96], vars[180]);
			engine.loadMap(vars[96], 0);
			loadCatalogue();
			placeHeadquarters();
			countA = countB = countC = countD = 0;
			maxX = vars[3];
			maxY = vars[4] + vars[2];
			mapSize = tileCols - 1;
			changeStage(10);
			break;
		case 1:
		case 2:
		case 3:
			UnitController.getInstance(this).advanceState();
			if (stage == 40)
				changeStage(25);
			break;
		case 4:
		case 5:
		case 6:
			GameView.getInstance(this).advanceState();
			break;
		default:
			// the site map's data, which the monthly timers and resetAll read while the level is played
			BattleController.getInstance(this).loadSiteMap();
			GameController.getInstance(this).initSprites();
			GameController.getInstance(this).initButtons();
			GameController.getInstance(this).resetAll();
			ActionHandler.getInstance(this).initKeys();
			if (continuePending)
			{
				continuePending = false;
				GameController.getInstance(this).syncAll(false);
			}
			loadStep = 0;
			changeStage(0);
			flags[5] = false;
			vars[146] = 9;
			vars[36] = -1;
			engine.requestRedraw();
			break;
		}
	}

	/**
	 * At the end of each week of play: the level is lost when the money is below -250
	 * (GameEngine.isGameOver) or has stayed below -3000 for 32 weeks (checkTimeout), and won when
	 * the score reaches the target (isTargetReached). Either leaves the map for the result screen
	 * (vars[146] 14, flags[73] won), headed by texts vars[12] and vars[98] with the score, which a
	 * won campaign level keeps in scores, the records' table, where it is higher.
	 */
	void checkResult()
	{
		GameEngine engine = GameEngine.getInstance(this);
		boolean lost = engine.isGameOver() || engine.checkTimeout();
		if (!lost && !engine.isTargetReached())
			return;
		flags[73] = !lost;
		flags[40] = flags[21] = flags[12] = flags[34] = flags[60] = false;
		vars[91] = 0;
		messageCount = 0;
		ActionController.getInstance(this).finish();
		BattleController.getInstance(this).loadResultImages();
		vars[90] = vars[12];
		vars[145] = vars[98];
		playerScore = vars[224];
		// a won campaign level's best score stands in its row of the records; free play (-1) has none
		if (flags[73] && vars[180] >= 0 && playerScore > scores[vars[180]])
			scores[vars[180]] = playerScore;
		vars[146] = 14;
	}

	/**
	 * The building catalogue kindTable from FILE 5206: u8 rows, u8 columns, then the rows, and the
	 * images its panel (BattleController.drawCataloguePanel) and the action pad draw. The level starts
	 * with none of its units built.
	 */
	void loadCatalogue()
	{
		byte[] data = readFile(archive, "FILE", 5206, 0);
		kindTable = new byte[data[0] & 255][data[1] & 255];
		for (int i = 0; i < kindTable.length; i++)
			System.arraycopy(data, 2 + i * kindTable[i].length, kindTable[i], 0, kindTable[i].length);
		unitCounts = new byte[kindTable.length];
		BattleController.getInstance(this).loadSprites();
		// the arrows left, right, up and down, and the action pad's slot, whose image ids
		// nothing names: empty images
		sprites[8] = new Sprite2(host, this);
		sprites[5] = new Sprite2(host, this);
		sprites[20] = new Sprite2(host, this);
		sprites[9] = new Sprite2(host, this);
		sprites[17] = new Sprite2(host, this);
	}

	/**
	 * The HQ stands where the map shows its tier 0-1 block (top-left tile 332): vars[211] and
	 * vars[206] keep its cell for GameEngine.updateDifficulty, which redraws it by tier, and unit 0
	 * is the HQ, catalogue row 106, the unit the hazards pass by. Its tile images, whose ids
	 * nothing names, are empty images.
	 */
	void placeHeadquarters()
	{
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] == 332)
			{
				vars[211] = i / tileRows;
				vars[206] = i % tileRows;
				unitKinds[0] = 106;
				unitX[0] = (byte) vars[211];
				unitY[0] = (byte) vars[206];
				unitHealth[0] = 100;
				cellFlags[0] = 0;
			}
		ActionController.getInstance(this).recount();
		for (int tier = 332; tier <= 364; tier += 16)
			for (int j = 0; j < 3; j++)
			{
				icons[tier + j] = new Sprite2(host, this);
				icons[tier + 8 + j] = new Sprite2(host, this);
			}
	}

	/**
	 * A week has passed (GameEngine.advanceTime). In the level's event week (advanceDayIfDue:
	 * first at vars[181], then every vars[21] weeks) the map's hazards start, each as far as its
	 * own rule lets it: a unit's path cell is taken (GameView.maybeAutoAttack), units catch
	 * (maybeCatch) and spread (maybeSpread) from score 1200, and the ground shakes (startShake).
	 * At a month's end each of the four meters that runs low is counted for the help book's advice
	 * page: countA meter 99, countB 176, countC 222, countD 185 (updateScore's weights A to D);
	 * the second time a meter is counted its advice (316, 314, 315, 313) comes up as a message.
	 */
	void weekPassed()
	{
		GameEngine engine = GameEngine.getInstance(this);
		GameView view = GameView.getInstance(this);
		if (engine.isEventDue())
		{
			view.maybeAutoAttack();
			view.maybeCatch();
			view.maybeSpread();
			view.startShake();
		}
		if (weekOfMonth == 1)
		{
			if (engine.isMoraleLow() && ++countA == 2)
				queueEvent(2, 316, 0);
			if (engine.hasLowWater() && ++countB == 2)
				queueEvent(2, 314, 0);
			if (engine.hasLowMeterC() && ++countC == 2)
				queueEvent(2, 315, 0);
			if (engine.hasLowFood() && ++countD == 2)
				queueEvent(2, 313, 0);
			showNextMessage();
		}
	}

	public void clearInput()
	{
		vars[239] = 0;
	}

	void addCommand(int code)
	{
		if (vars[239] < commands.length)
			commands[vars[239]++] = code;
	}

	/**
	 * FILE n is the raw entry V_BIN_nn named after n - 5000, two digits at least (5000 is
	 * V_BIN_00, 5207 is V_BIN_207). Returns null when the entry is missing.
	 */
	public byte[] readFile(int archive, String type, int id, int length)
	{
		int n = id - 5000;
		ResourceReader r = host.loadRaw("V_BIN_" + (n < 10 ? "0" : "") + n);
		if (r == null)
			return null;
		return r.data;
	}

	public int lineHeight()
	{
		return host.cellHeight;
	}

	public int textWidth(String s)
	{
		return host.measureText(s, 1, false);
	}

	public int textWidth(int id)
	{
		return textWidth(getText(id));
	}

	/**
	 * Ids from 1000 on name texts of the host's own screens through CodeMapper's second table:
	 * 1003 is the buy label (422, as on the exit screen), 1004 the exit screen's label for going
	 * back to the game (388).
	 */
	public String getText(int id)
	{
		return host.getText(id < 1000 ? id : CodeMapper.mapExtendedCode(id));
	}

	/**
	 * The anchor is a Graphics anchor: HCENTER and RIGHT move x back by half or all of the text
	 * width, VCENTER and BOTTOM move y up by half or all of the line height.
	 */
	public void drawText(String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= textWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= textWidth(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight() >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight();
		host.drawText(graphics, s, x, y, 1, 16, 0, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawText(short[] s, int x, int y, int anchor)
	{
		char[] c = new char[s.length];
		for (int i = 0; i < s.length; i++)
			c[i] = (char) s[i];
		drawText(new String(c), x, y, anchor);
	}

	public short[] encodeText(String s)
	{
		short[] out = new short[s.length()];
		for (int i = 0; i < out.length; i++)
			out[i] = (short) s.charAt(i);
		return out;
	}

	public String lookupString(int code)
	{
		return String.valueOf((char) code);
	}

	public void drawTextById(int id, int x, int y, int anchor)
	{
		drawText(getText(id), x, y, anchor);
	}

	public void drawNumber(int value, int x, int y, int anchor)
	{
		drawText("" + value, x, y, anchor);
	}

	public int countLines(int id, int w)
	{
		return host.wrapText(host.getText(id), w, 16, 1).length;
	}

	public void drawWrappedText(int id, int x, int y, int w, int h, int first, int anchor)
	{
		drawWrappedText(id, x, y, w, h, first, anchor, false, 0);
	}

	public void drawWrappedText(int id, int x, int y, int w, int h, int first, int anchor, boolean clip)
	{
		drawWrappedText(id, x, y, w, h, first, anchor, clip, 0);
	}

	/**
	 * Draws text id wrapped to width w, from line first down while lines fit in h. Lines are
	 * lineHeight()+3 apart, or one and a half line heights with spacing 1. With clip the text is
	 * also clipped to the box.
	 */
	public void drawWrappedText(int id, int x, int y, int w, int h, int first, int anchor, boolean clip, int spacing)
	{
		String[] lines = host.wrapText(host.getText(id), w, 16, 1);
		int step = spacing == 1 ? lineHeight() + (lineHeight() >> 1) : lineHeight() + 3;
		if ((anchor & Graphics.HCENTER) != 0)
			x += w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x += w;
		for (int i = first; i < lines.length && (i - first + 1) * step - 3 <= h; i++)
		{
			if (clip)
				graphics.setClip(x, y, w, h);
			drawText(lines[i], x, y + (i - first) * step, anchor);
		}
	}

	/**
	 * A two-pixel dark frame with a black outline around the panel x, y, w, h.
	 */
	public void drawFrame(int x, int y, int w, int h)
	{
		renderer.setColor(2645201);
		renderer.setPenColor(2645201);
		renderer.drawRect(x + 1, y + 1, w - 3, h - 3);
		renderer.drawRect(x + 2, y + 2, w - 5, h - 5);
		renderer.setColor(0);
		renderer.setPenColor(0);
		renderer.drawRect(x, y, w - 1, h - 1);
	}

	public void drawIconAt(Sprite2 icon, int frame, int flip, int x, int y, int anchor)
	{
		if (icon != null)
			renderer.drawAnchored(icon, x, y, anchor);
	}

	public int nextRandom()
	{
		return host.nextRandom(0x7FFFFFF);
	}

	/**
	 * The sprite is loaded by its numeric id. palette, when given, recolours it through
	 * GameCanvas's palette loader.
	 */
	public Sprite2 remapSprite(Sprite2 s, short id, byte variant, byte[] palette)
	{
		if (s == null)
			s = new Sprite2(host, this);
		s.loadSpriteShort(host, "FILE", id);
		return s;
	}

	public void changeStage(int n)
	{
		stage = n;
	}

	/**
	 * Shows the save progress bar at once: the sync runs inside one frame, so the bar is drawn and
	 * flushed here.
	 */
	public void reportProgress(int percent)
	{
		vars[110] = percent;
		host.repaint();
		host.serviceRepaints();
	}

	public void queueEvent(int kind, int id, int a)
	{
		queueEvent(kind, id, a, 0);
	}

	/**
	 * Kind 2 posts message text id; showNextMessage opens it once no message is showing.
	 */
	public void queueEvent(int kind, int id, int a, int b)
	{
		if (kind == 2 && messageCount < messages.length)
			messages[messageCount++] = id;
	}

	/**
	 * Opens the next queued message when none is showing.
	 */
	public void showNextMessage()
	{
		if (flags[40] || messageCount == 0)
			return;
		vars[193] = messages[0];
		messageCount--;
		System.arraycopy(messages, 1, messages, 0, messageCount);
		vars[20] = vars[36];
		vars[36] = -1;
		vars[236] = 0;
		flags[7] = false;
		flags[38] = true;
		flags[40] = true;
		GameController.getInstance(this).layoutMessage();
	}

	public void scheduleEvent(int delay)
	{
		timer = delay;
	}

	/**
	 * The pause menu over the map (menu context 1, screen 19).
	 */
	public void openMenu()
	{
		vars[146] = 19;
		GameController.getInstance(this).startMenu(1);
	}

	public void refreshLayout()
	{
		BattleController.getInstance(this).setText(vars[193]);
	}

	/**
	 * Reads the scene table of menu context id from FILE 5300+id: u8 scene count, then per scene
	 * u8 cell count and per cell u8 length and that many big-endian shorts.
	 */
	public void enterScreen(int id)
	{
		ByteStreamReader reader = new ByteStreamReader();
		reader.setData(readFile(archive, "FILE", 5300 + id, 0), 0);
		scriptTable = new short[reader.readChar()][][];
		for (int i = 0; i < scriptTable.length; i++)
		{
			scriptTable[i] = new short[reader.readChar()][];
			for (int j = 0; j < scriptTable[i].length; j++)
			{
				scriptTable[i][j] = new short[reader.readChar()];
				for (int k = 0; k < scriptTable[i][j].length; k++)
					scriptTable[i][j][k] = reader.readShort();
			}
		}
		reader.clear();
		// With a buy setup for the menus (C2M-BuySetup with "menu" and a C2M-URL for the
		// language), the main menu's play list ends in a buy entry: the buy label 1003, staying in
		// the scene, action 6 (the buy request).
		if (id == 2 && host.hasBuyOption(true))
		{
			short[] list = scriptTable[2][1];
			scriptTable[2][1] = new short[list.length + 3];
			System.arraycopy(list, 0, scriptTable[2][1], 0, list.length);
			scriptTable[2][1][list.length] = 1003;
			scriptTable[2][1][list.length + 1] = 2;
			scriptTable[2][1][list.length + 2] = 6;
		}
	}

	/**
	 * Paints the map into the rect x, y, w, h of the panel buffer buf, whose pixel bx, by shows
	 * panel pixel bx - ox, by - oy. The map lies on the panel at vars[139], vars[138]; each cell
	 * shows icons[tile] over black.
	 */
	public void paintMap(Sprite2 buf, int x, int y, int w, int h, int ox, int oy)
	{
		buf.fillRect(x, y, w, h);
		int left = x - ox - vars[139];
		int top = y - oy - vars[138];
		for (int col = Math.max(0, left / 24); col < tileCols && col * 24 < left + w; col++)
			for (int row = Math.max(0, top / 24); row < tileRows && row * 24 < top + h; row++)
			{
				Sprite2 icon = icons[tiles[col * tileRows + row]];
				int cx = col * 24 - left + x;
				int cy = row * 24 - top + y;
				int cx0 = Math.max(cx, x);
				int cy0 = Math.max(cy, y);
				int cw = Math.min(cx + 24, x + w) - cx0;
				int ch = Math.min(cy + 24, y + h) - cy0;
				if (icon != null && cw > 0 && ch > 0)
					buf.drawSprite(icon, cx0, cy0, cx0 - cx, cy0 - cy, cw, ch);
			}
	}

	public void setTypeTable(byte[] table)
	{
		spriteMeta = table;
	}

	public void releaseSpriteAt(Sprite2[] cache, int index)
	{
		if (cache[index] != null)
			cache[index].unload();
		cache[index] = null;
	}

	/**
	 * Loads the image of each id into cache, reusing entries already loaded. Returns the cache.
	 */
	public Sprite2[] buildSprites(byte mode, Sprite2[] cache, short[] ids, short[][] rules, short[] spriteIds, byte[] spriteMeta)
	{
		if (ids == null)
			return cache;
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] < 0 || cache[ids[i]] != null)
				continue;
			cache[ids[i]] = new Sprite2(host, this);
			cache[ids[i]].loadSpriteShort(host, "FILE", spriteIds == null ? ids[i] : spriteIds[ids[i]]);
		}
		return cache;
	}

	public void invalidateTile(short tile, int x, int y)
	{
		GameEngine.getInstance(this).invalidate(x * 24 - scrollX, y * 24 - scrollY + 24, 24, 24);
	}

	/**
	 * The drawing transform of a tile-table image code: its low three bits (see
	 * SpriteRenderer.drawFlipped).
	 */
	public int transformOf(short code)
	{
		return code & 7;
	}

	/**
	 * Loads each image of a sprite kind that is listed in ids and not loaded yet, by the image
	 * number in its spec. Returns images.
	 */
	public Sprite2[] loadImages(byte kind, Sprite2[] images, short[] ids, short[][] specs, byte variant, short[] samples)
	{
		for (int i = 0; i < ids.length; i++)
			if (ids[i] >= 0 && images[ids[i]] == null)
				images[ids[i]] = remapSprite(null, specs[ids[i]][0], variant, null);
		return images;
	}

	public long currentTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * The catalogue price in tens (kindTable[row][4]) of the row that builds tile code code, 0 when
	 * no row does.
	 */
	public int getCost(int code)
	{
		for (int i = 0; i < kindTable.length; i++)
			if ((kindTable[i][12] & 255) == code)
				return kindTable[i][4] & 255;
		return 0;
	}
}
