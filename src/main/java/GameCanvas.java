/*
 * Holds the game's shared state as static fields of a Canvas that also implements Runnable,
 * together with helpers for items and a hidden key sequence. initItems marks each item in
 * itemTable and resolves every itemTable2 slot to an itemTable row. sumItemBonuses then adds the
 * bonus columns of those rows into the current player's playerStats row and clamps two current
 * values to their caps. handleMenuKeys is fed input once per call: it passes keys to
 * matchKeySequence until the keyMasks sequence completes, and the next recognised key picks one
 * action. The shared state between them is cursor, menuOpen, playerIndex, playerStats and the two
 * item tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all methods read and write one shared copy no matter how many canvases
 * exist.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static int gameState;
  public static int gameSubState;
  public static boolean paused = false;
  public static boolean exitRequested = false;
  /**
   * True from the call where the key sequence completes until one of the four follow-up keys is
   * pressed in handleMenuKeys.
   */
  public static boolean menuOpen = false;
  public static boolean freeMove = false;
  /**
   * Flipped by the mask-2 choice in handleMenuKeys.
   */
  public static boolean lowDetail = false;
  public static boolean paused2 = false;
  /**
   * Set to true by the mask-8 choice in handleMenuKeys.
   */
  public static boolean exitRequested2 = false;
  /**
   * Progress through the key sequence, as an index into the array given to matchKeySequence; it
   * persists between calls and returns to 0 on a wrong key or on completion.
   */
  public static int cursor = 0;
  /**
   * The six masks that must be newly pressed in this order to open the hidden menu; the masks 2,
   * 8, 128 and 512 also select the follow-up actions.
   */
  public static int[] keyMasks = {2, 8, 128, 512, 2, 2};
  /**
   * Row of playerStats that the item bonuses and menu actions change.
   */
  public static byte playerIndex = (byte) 0;
  /**
   * Column-0 value for items that isEquipped rejects, and the column-8 value of most itemTable
   * rows.
   */
  public static int itemNone = 0;
  /**
   * Column-8 value carried by the first row of each group of itemTable rows.
   */
  public static int equippedState = 1;

  /**
   * One 19-column row per item. Column 0 is rewritten by initItems (1, itemNone or 9), and columns
   * 10 to 18 are the bonuses that sumItemBonuses adds into playerStats. Rows come in groups that
   * share column 1, and within a group columns 5 to 7 and the bonuses grow from row to row.
   */
  public static int[][] itemTable = {
    {itemNone, 5, 1232, 12, 0, 1, 10, 15, equippedState, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 6, 1143, 6, 17, 1, 5, 15, itemNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 6, 1143, 6, 17, 1, 10, 15, itemNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 6, 1143, 6, 17, 1, 15, 15, itemNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 6, 1143, 6, 17, 1, 20, 15, itemNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 6, 1143, 6, 17, 1, 30, 15, itemNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 6, 1143, 6, 17, 1, 40, 15, itemNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {itemNone, 2, 1233, 12, 2, 1, 0, 300, equippedState, -1, 10, 0, 10, 0, 0, 0, 0, 0, 0},
    {itemNone, 2, 1234, 12, 2, 3, 1, 500, itemNone, -1, 20, 0, 20, 0, 0, 0, 0, 0, 0},
    {itemNone, 2, 1235, 12, 2, 5, 2, 700, itemNone, -1, 30, 0, 20, 0, 0, 0, 0, 0, 0},
    {itemNone, 2, 1236, 12, 2, 7, 3, 900, itemNone, -1, 40, 0, 30, 0, 0, 0, 0, 0, 0},
    {itemNone, 2, 1237, 12, 2, 10, 4, 1100, itemNone, -1, 50, 0, 30, 0, 0, 0, 0, 0, 0},
    {itemNone, 4, 1238, 12, 2, 1, 0, 300, equippedState, -1, 0, 3, 0, 10, 0, 0, 0, 0, 0},
    {itemNone, 4, 1239, 12, 2, 3, 1, 500, itemNone, -1, 0, 9, 0, 20, 0, 0, 0, 0, 0},
    {itemNone, 4, 1240, 12, 2, 5, 2, 700, itemNone, -1, 0, 12, 0, 30, 0, 0, 0, 0, 0},
    {itemNone, 4, 1241, 12, 2, 7, 3, 900, itemNone, -1, 0, 17, 0, 50, 0, 0, 0, 0, 0},
    {itemNone, 4, 1242, 12, 2, 10, 4, 1100, itemNone, -1, 0, 23, 0, 50, 0, 0, 0, 0, 0},
    {itemNone, 0, 1254, 12, 2, 1, 0, 300, equippedState, -1, 0, 5, 0, 0, 20, 0, 0, 0, 0},
    {itemNone, 0, 1255, 12, 2, 3, 1, 500, itemNone, -1, 0, 10, 0, 0, 30, 0, 0, 0, 0},
    {itemNone, 0, 1256, 12, 2, 5, 2, 700, itemNone, -1, 0, 15, 0, 0, 40, 0, 0, 0, 0},
    {itemNone, 0, 1257, 12, 2, 7, 3, 900, itemNone, -1, 0, 20, 0, 0, 60, 0, 0, 0, 0},
    {itemNone, 0, 1258, 12, 2, 10, 4, 1100, itemNone, -1, 0, 25, 0, 0, 100, 0, 0, 0, 0},
    {itemNone, 3, 1243, 12, 2, 1, 0, 300, equippedState, -1, 0, 0, 0, 0, 0, 20, 0, 0, 10},
    {itemNone, 3, 1244, 12, 2, 3, 1, 500, itemNone, -1, 0, 0, 0, 0, 0, 30, 0, 0, 20},
    {itemNone, 3, 1245, 12, 2, 5, 2, 700, itemNone, -1, 0, 0, 0, 0, 0, 40, 0, 0, 30},
    {itemNone, 3, 1246, 12, 2, 7, 3, 900, itemNone, -1, 0, 0, 0, 0, 0, 60, 0, 0, 50},
    {itemNone, 3, 1247, 12, 2, 10, 4, 1100, itemNone, -1, 0, 0, 0, 0, 0, 100, 0, 0, 50},
    {itemNone, 1, 1248, 12, 2, 1, 0, 500, equippedState, 0, 10, 0, 0, 0, 20, 0, 0, 0, 0},
    {itemNone, 1, 1249, 12, 2, 10, 1, 2000, itemNone, 0, 30, 0, 0, 0, 50, 0, 0, 0, 0},
    {itemNone, 1, 1252, 12, 2, 1, 0, 500, equippedState, 1, 10, 0, 0, 0, 20, 0, 0, 0, 0},
    {itemNone, 1, 1253, 12, 2, 10, 1, 2000, itemNone, 1, 30, 0, 0, 0, 50, 0, 0, 0, 0},
    {itemNone, 1, 1250, 12, 2, 1, 0, 500, equippedState, 2, 10, 0, 0, 0, 20, 0, 0, 0, 0},
    {itemNone, 1, 1251, 12, 2, 10, 1, 2000, itemNone, 2, 30, 0, 0, 0, 50, 0, 0, 0, 0},
  };
  public static int kindTwo = 2;
  public static int kindFive = 5;
  /**
   * Column of itemTable2 that holds the slot's item type (panelType in panels).
   */
  public static int kindZero = 0;
  public static int iconColumn = 1;
  public static int kindTwoIndex = 2;
  /**
   * Used as a column index: it selects column 3 of itemTable2, where the resolved itemTable row is
   * stored.
   */
  public static int difficulty = 3;
  /**
   * Six slot rows. Column 0 is the slot's item type, and column difficulty (3) holds an itemTable
   * row index or -1 for an empty slot. The game reads and writes the same table as panels.
   */
  public static int[][] itemTable2 =
  new int[][] {
    { 0, 9, 1224, -1, },
    { 1, 10, 1225, -1, },
    { 2, 12, 1227, -1, },
    { 3, 13, 1228, -1, },
    { 4, 16, 1231, -1, },
    { 5, 17, 1232, 0, },
  };
  public static int menuIndex = 0;
  public static int gameMode = 2;
  public static int gamePhase = 3;
  /**
   * Selects the frameTable row that initItems zeroes.
   */
  public static int coinCount = 0;
  public static int cursorMode = 1;
  /**
   * Two rows of 17 bytes; initItems clears row coinCount on every call.
   */
  public final static byte[][] frameTable =
  new byte[][] {
    {
      0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 ,
	0
    },
    {
      4 , 0 , 3 , 2 , 0 , 4 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 ,
	0
    },
  };
  /**
   * itemTable row whose column 0 initItems forces to 9 after the isEquipped pass.
   */
  public static int lastKey = 0;
  public static int credits = 0;
  public static int listCursor = 0;
  public static boolean inMenu = true;
  public static boolean needsRedraw = false;
  public static int cursorX4 = 0;
  public static int cursorY4 = 0;
  public static int focusIndex2 = 0;
  public static boolean inSubMenu = false;
  public static boolean compactView = false;
  public static int itemIndex = 0;
  public static int[] itemList = null;
  public static int difficulty2 = 2;
  public static byte[][] battleTable =
  new byte[][] { {5, 3, 4, 2, }, {3, 5, 3, 3, }, {2, 4, 3, 5, }, };
  public static short attackScale = 14;
  public static short cellWidth = 2;
  public static short magicScale = 2;
  public static short baseSpeed = 25;
  public static short animDelay = 5;
  public static short fontScale = 2;
  public static short gridRows = 2;
  public static short hudHeight = 15;
  public static short cursorX3 = 2;
  public static short animSpeed = 3;
  public static short agilityScale = 3;
  public static short barHeight = 2;
  public static int levelIndex = 0;
  public static int IDX_LEVEL = 1;
  public static int IDX_SCORE = 2;
  public static int IDX_LIVES = 3;
  public static int IDX_TIME = 4;
  public static int IDX_SAVED = 5;
  public static int IDX_BEST = 6;
  public static int IDX_STARS = 8;
  public static int IDX_UNLOCKED = 9;
  public static int actionHelp = 10;
  public static int actionBack = 11;
  public static byte[] defaultHeroData = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};

  public static byte[][] levelData = (byte[][]) null;
  public static int listOffset = 0;
  public static int chosenItemId = -1;
  public static int currentMap;
  public static int loadCounter = 0;
  public static int dirtyCount = 0;
  public static int tileSize = 8;
  public static int viewWidth = 90;
  public static int viewHeight = 90;
  public static int[] bitmapIndex = null;
  public static boolean dirty = false;
  public static int[] pendingCosts = new int[4];
  public static int cameraX = 0;
  public static int cameraY;
  public static int focusIndex = -1;
  public static boolean awaitingConfirm = false;
  public static int confirmCode = 0;
  public static int animStep = 1;
  public static int currentMode = 0;
  public static int activeTab = 1;
  public static int[][] skillTable =
  new int[][] {
    {
      21 , 1118 , 1119 , 603 , -1 , 251 , 251 , 3 , 10 ,
	1 , 0
    },
    {
      25 , 1124 , 1125 , 606 , -1 , 260 , 260 , 5 , 20 ,
	5 , 0
    },
    {
      31 , 1130 , 1131 , 611 , -1 , 275 , 275 , 15 , 25 ,
	15 , 0
    },
    {
      27 , 1132 , 1133 , 608 , -1 , 266 , 266 , 3 , 10 ,
	1 , 1
    },
    {
      29 , 1134 , 1135 , 610 , -1 , 272 , 272 , 5 , 20 ,
	5 , 1
    },
    {
      41 , 1116 , 1117 , 621 , -1 , 305 , 305 , 25 , 20 ,
	15 , 1
    },
    {
      42 , 1136 , 1137 , 622 , -1 , 308 , 308 , 3 , 10 ,
	1 , 2
    },
    {
      47 , 1128 , 1129 , 627 , -1 , 323 , 323 , 5 , 20 ,
	5 , 2
    },
    {
      49 , 1140 , 1141 , 629 , -1 , 329 , 329 , 25 , 25 ,
	15 , 2
    },
  };
  public static int columnIndex = 0;
  public static byte[][] branchTable =
  new byte[][] {
    { -1 , 1 , },
    { -1 , 1 , },
  };
  public static final int[] questTargets =
    new int[] {
      1 , 1 , 1 , 1 , 1 , 8 , 1 , 1 , 1 , 5 , 5 , 1 , 1 , 1 , 1 , 1
	, 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 2 , };
  public static byte[] questProgress =
  new byte[] { -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1
	, -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1
		, -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , };
  public static int currentQuest = 0;
  public static int completedCount = 0;
  /**
   * Splits the indices 0 to 34 into ten runs of consecutive values, each index appearing exactly
   * once.
   */
  public static int[][] comboGroups =
  new int[][] {
    {
      0 , 1 , 2 , 3 , 4 , 5 , },
    {
      6 , 7 , 8 , 9 , 10 , 11 , },
    {
      12 , 13 , },
    {
      14 , 15 , 16 , 17 , 18 , },
    {
      19 , 20 , 21 , },
    {
      22 , 23 , 24 , 25 , },
    {
      26 , 27 , },
    {
      28 , 29 , 30 , },
    {
      31 , 32 , 33 , },
    {
      34 , },
  };
  public static int keyCodeOk = 79;
  public static int menuTopY = 76;
  public static int dialogY = 75;
  public static int keyCodeMenu = 78;
  public static int keyCodeExit = 84;
  public static int footerY = 91;
  public static int bottomY = 93;
  public static byte scriptData[][][];
  public static short[] scriptStarts;
  public static short[] scriptEnds;
  public static short[] scriptParams;
  public static byte[] scriptFlags;
  public static int bannerSlide;
  public static int cursorY2;
  public static int lastSelected;
  public static int lastItem = -1;
  public static int lastBank = -1;
  public static int lastKeyC = -1;
  public static int frameCounter = 0;
  public static int scrollTarget = 0;
  public static String statusText = "";
  public static boolean bannerVisible = false;
  public static boolean gameRunning = false;
  public static byte[] readBuffer = new byte[1024];
  public static byte[] checkpointBuffer = new byte[2048];
  public static CharMap fontTable = new CharMap();
  public static boolean initialized = false;
  public static int screenState = -1;
  public static boolean isPlayingSound;
  public static boolean isLosing;
  public static int subState;
  public static final int menuItemIds[] = {1006, 1007, 1008, 1038, 1000, 1002};
  public static int actionCount;
  public static int gemCount;
  public static int scrollCount;
  public static int firstVisibleItem;
  public static int scrollCountInit = 2;
  public static SpriteFrame[] cellPair = new SpriteFrame[2];
  public static SpriteFrame[] sprites = new SpriteFrame[60];
  public static byte[] configBytes;
  /**
   * Tile layers: drawTile reads tile IDs from levelBlobs[layer] at index row * width + column,
   * and two transform bits per tile from levelBlobs[layer + 3]; layer 6 is the cell-type grid.
   */
  public static byte[][] levelBlobs;
  public static SpriteFrame[] equipment = new SpriteFrame[3];
  public static byte[] currentBlob;
  public static int fadeAlpha;
  public static boolean isVictory;
  public static int originX;
  public static int originY;
  public static Vehicle player;
  public static GameActor activeNpc;
  public static GameActor lastCameraTarget;
  public static Random random = new Random();
  public static Vector messages = new Vector(20);
  public static Vector clickableList = new Vector(10);
  public static int activeItem = -1;
  public static String[] menuLabels;
  public static String[] configStrings;
  public static int[] pendingIds = new int[16];
  public static int idleTimer;
  /**
   * The Graphics of the paint call in progress, stored so helpers can draw without a parameter;
   * it is only meaningful during paint.
   */
  public static Graphics screenGraphics;
  public static int[] mainMenuIds = {1026, 1027, 1146, 1038, 1002};
  public static int[] mainMenuAltIds = {1219, 1027, 1146, 1038, 1002};
  public static int[] optionMenuIds = {1026, 1027, 1146, 1028, 1038, 1002};
  public static int[] optionMenuAltIds = {1026, 1027, 1146, 1028, 1278, 1038, 1002};
  public static int[] pauseMenuIds = {1219, 1027, 1146, 1028, 1038, 1002};
  public static int[] pauseMenuAltIds = {1219, 1027, 1146, 1028, 1278, 1038, 1002};
  public static int menuCursor = 0;
  public static int menuScroll = 0;
  public static int visibleOptions = 4;
  public static final int buttonIdsA[] = {1039, 1040, 1041, 1042, 1043};
  public static int buttonSet = 1;
  public static final int buttonIdsB[] = {1007, 1008, 1030};
  public static final int buttonIdsC[] = {1007, 1008, 1030, 1147};
  public static int clickState = 0;
  public static int[] activeOptions;
  public static boolean introShown = false;
  public static int[] activeMenuItems;
  public static int dragState = 0;
  public static boolean hasSaveData = false;
  public static boolean isHovering = false;
  public static boolean busy = false;
  public static int cursorX = 0;
  public static int cursorY = 0;
  public static boolean cursorBlinkOn = false;
  public static int animIndex = 0;
  public static boolean canPaint = true;
  public static boolean firstDraw = true;
  public static int filledNameCount = 0;
  public static byte cheatFlag = 0;
  public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
  public static byte selectedSlot = 0;
  private static long lastTickTime = 0L;
  private static long tickIntervalMillis = 1000L;
  private static int pendingCharIndex = -1;
  private static int charIndexOffset = 0;
  private static char currentChar = '_';
  private static boolean isTextInput = false;
  /**
   * Letter groups indexed by keypad position, not by digit: index 0 holds only '1' and index 9
   * holds only '0', and every other group ends with its digit after the letters.
   */
  private static char[][] keypadChars = {{'1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'},
      {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
      {'w', 'x', 'y', 'z', '9'}, {'0'}};
  public static long elapsedMillis;
  public static int menuSelection = 0;
  public static int bonusKills = 0;
  public static int bonusCoins = 0;
  public static int pauseMillis = 1000;
  public static String message = "";
  public static int lastPickedIndex = -1;
  public static boolean fireHeld = false;
  public static int lastDeltaA = 0;
  public static int fadeLevel = 0;
  public static int[][] effects = new int[20][7];
  public static int comboCount;
  public static Vector eventList = new Vector(20);
  public static long lastEventTime = 0L;
  /**
   * Computed once at class load as 29 plus the length of the escaped string, so the count changes
   * whenever characters are added to that string.
   */
  public static final int specialCharCount = 29
      + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
      .length();
  public static byte[] levelTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
  public static int[] iconIds = {1280, 1281, 1282, 1281, 1283, 1283, 1281, 1283, 1283, 1284};
  public static String lastLevelName;
  public static String pendingLevelName;
  public static String creditsText;
  public static short[] dataTable;
  public static short[] commandOffsets;
  public static int loadProgress;
  public static DataInputStream dataStream;
  public static SpriteFrame activeSprite = null;
  /**
   * One row of 29 shorts for each entry of playerNames, so four rows. Stats 3 and 4 are capped by
   * stats 8 and 9 and copied into player.currentHp and currentMp, stat 21 is raised by the menu,
   * stat 11 goes to playEffect, and stats 22 to 28 receive item bonuses.
   */
  public static short[][] playerStats = new short[GameCanvas.playerNames.length][29];
  public static boolean hasIntro;
  /**
   * Set by hideNotify and cleared by showNotify, which the platform calls from its own thread
   * while run() spins on it; volatile so that loop sees the change.
   */
  public static volatile boolean hidden;
  public static int blinkCounter;
  public static int animFrame;
  public static long frameDuration;
  public static boolean isLandscape;
  public static MIDlet midlet;
  public static GameCanvas instance;
  public static Image[] images = new Image[1];
  public static Graphics[] graphicsBuffer = new Graphics[1];
  public static int bufferWidth;
  public static int bufferHeight;
  public static boolean dirtyFlag;
  private static int intScratchA[] = new int[1];
  private static int intScratchB[] = new int[1];
  private static int intScratchC[] = new int[1];
  private static int intScratchD[] = new int[1];
  public static int regionX[] = new int[1];
  public static int regionY[] = new int[1];
  public static int regionW[] = new int[1];
  public static int heights[] = new int[1];
  private static int viewX;
  public static int viewY = 0;
  private static int viewW;
  private static int viewH;
  public static int mapWidth;
  public static int mapHeight;
  public static int bannerState;
  public static int camX;
  public static int camY;
  public static int camTargetX;
  public static int camTargetY;
  public static int camSpeedX;
  public static int camSpeedY;
  public static int clipLeft;
  public static int clipRight;
  public static int clipTop;
  public static int clipBottom;
  public static MapObject focus;
  public static MapObject previousFocus;
  public static boolean isWidgetFocused;
  public static GameActor confirmMenu;
  public static int bounds[] = new int[4];
  public static int bumpX;
  public static int shakeStep;
  public static int shakeSign;
  public static int focusTimer;
  public static int camSpeedLimitX;
  public static int camSpeedLimitY;
  public static int actionType;
  public static int actionArg;
  private static int spawnCounter;
  public static int bannerMessageId = -1;
  public static boolean cameraLocked;
  public static boolean bannerPending;
  public static int popupTextId = -1;
  public static int countdownMillis;
  public static int enemyHits;
  public static Vector damageLog = new Vector(10);
  public static int currentPhase;
  public static int damageTaken;
  public static boolean needRedraw = true;
  public static int healthRegen;
  public static int lastMpShown;
  public static int lastLevelShown;
  public static MapObject[] entities;
  public static int idOffset;
  public static int entityCount;
  public static int[][] doorRects;
  public static int doorCount;
  public static long flagBits;
  public static int[] filterIds;
  public static int roomIndex;
  public static int roomCount;
  public static int roomSeed;
  /**
   * 22 slots each, sized to match keyPressTime and keyHoldTime respectively.
   */
  private static long keyPressTime[] = new long[22];
  private static long keyHoldTime[] = new long[22];
  private static int keyReleasedNow;
  private static int keyReleasedPrev;
  private static int keyDownMask = 0;
  private static int keyDownPrev = 0;
  private static int keyPressedMask = 0;
  private static int keyReleasedMask = 0;
  private static int keyLockFrames;
  private static int keyLockMask;
  public static int modeSingle = 1;
  public static int FLAG_MUSIC = 2;
  public static int FLAG_SOUND = 4;
  private static int defaultMode = GameCanvas.modeSingle;
  private static Player bgmPlayer;
  private static int currentSound = -1;
  private static ByteArrayInputStream[] soundStreams;
  private static String[] soundNames;
  public static boolean isMuted = false;
  public static int lastSoundIndex = -1;
  public static final int[] fontSizes = {9, 9};
  public static int charSpacingAdjust = -1;
  public static char[] digitBuffer = new char[16];
  public static int[] entityFlags = new int[500];
  public static int entityCount2;
  public static String currentText;
  public static int currentStringIndex = -1;
  public static String currentString = "";
  public static int lastWarningCode = -1;
  public static int currentStyle;
  private static String[] effectTexts = new String[20];
  public static int[] levelOffsets;
  public static int[] levelSizes;
  public static boolean isDirty;

  static {
    int keysOne[] = {275, 277, 278, 279, 280};
    int keysTwo[] = {16416, 1028, 2304, 8256};
    int keysThree[] = {53, 50, 56, 54};
	}

  // Advances through the given key sequence; returns true once the whole sequence has been entered.
  private static boolean matchKeySequence(int[] keys) {
	  // Input is checked only on a call where some key is newly pressed; otherwise cursor keeps
	  // its progress and the method returns false.
	  if (anyKeyJustPressed()) {
		  // A press matching the expected mask advances cursor. With keyMasks {2,8,128,512,2,2},
		  // six matching presses in a row move cursor from 0 to 6, which triggers the reset and
		  // the true result.
		  if (isKeyJustPressed(keys[cursor])) {
			  cursor++;
			  if (cursor >= keys.length) {
				// cursor goes back to 0 before success is reported, so the sequence can be entered
				// again from the start later.
				cursor = 0;
				resetKeys();
				return true;
			}
		} else {
			  // Any other press restarts from the beginning, and that press is not retried as the
			  // first key. For example, pressing 2 while cursor is 2 (expecting 128) leaves cursor
			  // at 0, not 1.
			  cursor = 0;
			  return false;
		}
		}
		return false;
	}

  // After the key sequence has been entered, one further key picks the effect to apply.
  private static void handleMenuKeys() {
		// While the menu is closed, each call passes one frame of input to the matcher; menuOpen
		// turns true only on the call that completes the sequence, so the choice is read on a
		// later call.
		if (!menuOpen) {
			menuOpen = matchKeySequence(keyMasks);
		} else {
			// Once open, the menu stays open until one of the masks 2, 8, 128 or 512 is newly
			// pressed, and other keys leave it waiting. Every branch closes it again, so one entry
			// of the sequence allows one action.
			if (isKeyJustPressed(2)) {
				lowDetail = !lowDetail;
				menuOpen = false;
			} else if (isKeyJustPressed(8)) {
				exitRequested2 = true;
				menuOpen = false;
			} else if (isKeyJustPressed(128)) {
				// playerStats holds shorts, so the compound += narrows the sum back to short, and
				// a total above 32767 wraps to a negative value. needRedraw is raised after both
				// stat-changing choices but not after the toggle or the exit request.
				playerStats[playerIndex][21] += 1000;
			    needRedraw = true;
				menuOpen = false;
			} else if (isKeyJustPressed(512)) {
				// The current player's stat 11 is passed to playEffect along with id 17.
				player.onEvent(null, 17, 0, 0, playerStats[playerIndex][11]);
				needRedraw = true;
				menuOpen = false;
			}
		}
	}

  // Adds the stat bonuses of the items referenced by panels and clamps the current values to the new maximums.
  private static void sumItemBonuses() {
	  // Stops one row short, so the last panels row (column-0 value 5) is never summed, even
	  // though initItems fills all six rows.
	  for (int i = 0; i < panels.length - 1; i++) {
	        // A slot value of -1 marks no item and is skipped, which also keeps -1 from being used
	        // as an itemTable index.
	        if (panels[i][panelSlot] > -1) {
	    	  // Bonus columns map onto stats as 14→8, 15→9, 12→22, 13→23, 10→25, 11→24, 16→26,
	    	  // 17→27 and 18→28. For example, itemTable row 17 adds 20 to stat 8, 5 to stat 24 and
	    	  // nothing else. The sums add onto what the stats already hold, so each call raises
	    	  // them again.
	    	  playerStats[playerIndex][8] += itemTable[panels[i][panelSlot]][14];
	    	  playerStats[playerIndex][9] += itemTable[panels[i][panelSlot]][15];
	    	  playerStats[playerIndex][22] += itemTable[panels[i][panelSlot]][12];
	          playerStats[playerIndex][23] += itemTable[panels[i][panelSlot]][13];
	          playerStats[playerIndex][25] += itemTable[panels[i][panelSlot]][10];
	          playerStats[playerIndex][24] += itemTable[panels[i][panelSlot]][11];
	          playerStats[playerIndex][26] += itemTable[panels[i][panelSlot]][16];
	          playerStats[playerIndex][27] += itemTable[panels[i][panelSlot]][17];
	          playerStats[playerIndex][28] += itemTable[panels[i][panelSlot]][18];
		  }
		}
	  // Clamping runs after all bonuses, so stats 3 and 4 are compared with their final caps,
	  // stats 8 and 9. For example, a stat 3 of 120 with stat 8 at 100 becomes 100. Values below
	  // the cap are left as they are.
	  if (playerStats[playerIndex][3] > playerStats[playerIndex][8]) {
		  playerStats[playerIndex][3] = playerStats[playerIndex][8];
	    }
	    if (playerStats[playerIndex][4] > playerStats[playerIndex][9]) {
	    	playerStats[playerIndex][4] = playerStats[playerIndex][9];
	    }
	    // Copied only after clamping, so this method never gives player.currentMp or
	    // player.currentHp a value above the caps.
	    player.mana = playerStats[playerIndex][4];
	    player.health = playerStats[playerIndex][3];
	}

  /**
   * Rebuilds item state. Column 0 of each itemTable row becomes 1 or itemNone according to
   * isEquipped, row lastKey is then forced to 9, row coinCount of frameTable is zeroed, and every
   * panels slot is resolved through findAvailableItem. sumItemBonuses reads the slot column
   * filled here, so its totals depend on this method having run first.
   */
  private static void initItems() {
      for (int i = 0; i < itemTable.length; i++) {
        if (isEquipped(i)) {
          itemTable[i][0] = 1;
        } else {
          itemTable[i][0] = itemNone;
        }
      }
      // Written after the loop so it overrides whatever isEquipped decided for this row; with
      // lastKey at 0 this is row 0.
      itemTable[lastKey][0] = 9;
      // Clears all 17 bytes of the selected row; with coinCount at 0 this is the first row.
      for (int i = 0; i < frameTable[coinCount].length; i++) {
        frameTable[coinCount][i] = 0;
      }
      for (int i = 0; i < panels.length; i++) {
			// Reads column panelType (0) and stores the result in column panelSlot (3), the column
			// sumItemBonuses reads; a result of -1 or lower makes sumItemBonuses skip the slot.
			panels[i][panelSlot] =
          findAvailableItem(panels[i][panelType]);
	}
      System.out.println("Init game item-----------------------------------DONE");
	}

    // ==== from GameCanvas.2.java ====
    /*
     * Holds the game's shared state as static fields and runs the hero's inventory, equipment, stats
     * and shop screens on top of it. Each item is a row of itemTable: stock in column 0, type in
     * column 1, price in column 7, class limit in column 9 and bonuses in columns 10 to 17. The six
     * panels map each equipment type to the row currently worn. Buying, selling and equipping change
     * these tables, and equipment changes go through recalcStats, which rebuilds the heroStats row for
     * the current heroType and then calls applyHeroMapping to turn worn items into look bytes and a
     * sprite mapping. Save and load helpers write the same fields in a fixed order, and the draw
     * methods paint the shop list, item details and a two-choice menu.
     */

    public static boolean exitGame = false;

    public static boolean resumePending = false;

    public static boolean soundOn = false;


    /**
     * Floor for item stock: removeStock clamps to it, and hasStock counts an item as held only
     * when its stock is above it.
     */
    public static int minStock = 0;

    /**
     * Column 8 of an item row must equal this value for isEquipped to return true;
     * findAvailableItem, listItemsOfType and isUsable all rely on that test.
     */
    public static int equippedValue = 1;

    /**
     * skinBCount and skinACount are the radices of the mapping number built by applyHeroMapping,
     * so skinA must stay below skinACount and skinB below skinBCount for each combination to give
     * a distinct mapping.
     */
    public static int skinBCount = 2;

    public static int skinACount = 5;

    // Column indices of a row in panels
    public static int panelType = 0;

    public static int panelIcon = 1;

    public static int panelName = 2;

    public static int panelSlot = 3;

    // Rows: item type, icon frame, name string id, equipped item slot
    public static int[][] panels = {
        {0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
        {4, 16, 1231, -1}, {5, 17, 1232, 0}
    };

    /**
     * lookIndexType4, lookIndexType3 and lookIndexType2 give the appearance column that
     * applyHeroMapping overwrites for worn items of type 4, 3 and 2.
     */
    public static int lookIndexType4 = 0;

    public static int lookIndexType3 = 2;

    public static int lookIndexType2 = 3;

    /**
     * Row of appearance that is edited, saved and loaded; each row holds 17 bytes, and
     * saveItemStats writes all 17.
     */
    public static int lookRow = 0;

    public static int lookRowOther = 1;

    /**
     * Only the outer reference is final; applyHeroMapping and loadItemStats still write into the
     * rows.
     */
    public static final byte[][] appearance = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * itemTable index of the potion that usePotion consumes and that drawPanels checks for the
     * type 5 panel; listItemsOfType lists it even when its column 8 matches equippedValue.
     */
    public static int potionItem = 0;


    public static int shopState = 0;

    public static int selectedPanel = 0;

    public static boolean showGold = true;

    public static boolean goldAltPosition = false;



    public static byte chosenClass = 0;

    /**
     * Per class: the four base attributes that initHero copies into heroInfo indices 1 to 4
     * (strength, agility, vitality, spirit).
     */
    public static byte[][] classStats = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};

    /**
     * Factors used by recalcStats: each derived stat is an attribute times its per-point factor,
     * plus heroStats column 2 times the per-level factor for HP, MP and regen.
     */
    public static short attackPerStrength = 14;

    public static short hpRegenPerLevel = 2;

    public static short hpRegenPerVitality = 2;

    public static short hpPerVitality = 25;

    public static short hpPerLevel = 5;

    public static short mpRegenPerLevel = 2;

    public static short mpRegenPerSpirit = 2;

    public static short mpPerSpirit = 15;

    public static short mpPerLevel = 2;

    public static short evadePerAgility = 3;

    public static short defensePerVitality = 3;

    public static short critPerAgility = 2;

    // Indices into a row of heroInfo
    public static int infoClass = 0;

    public static int infoStrength = 1;

    public static int infoAgility = 2;

    public static int infoVitality = 3;

    public static int infoSpirit = 4;

    public static int infoExtra5 = 5;

    public static int infoExtra6 = 6;

    /**
     * Indices 9 and 10 hold the skin digits that applyHeroMapping writes, and index 11 holds the
     * combined mapping byte.
     */
    public static int infoSkinB = 9;

    public static int infoSkinA = 10;

    public static int infoMapping = 11;

    /**
     * Twelve-byte template copied into a heroInfo row on reset; every byte is zero except index 8.
     */
    public static byte[] defaultHeroInfo = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};



    public static int visibleCount;

    public static int marqueeOffset = 0;

    public static int marqueeY = 0;

    public static int marqueeHeight = 8;

    public static int marqueeWidth = 90;

    /**
     * Width threshold for item names: drawSelectedItem draws names narrower than this in place,
     * and drawScrollingItemNames scrolls the others.
     */
    public static int textLimit = 90;

    public static int softKeyFrame = 91;

    public static int menuChoice;




    public static boolean hudDirty = true;

    /**
     * Writes item stock, the active appearance row and each panel's worn slot starting at offset,
     * and returns the offset just past them. The layout is 4 bytes per itemTable row, then 17
     * appearance bytes, then 4 bytes per panel, so 40 items take 160 + 17 + 24 = 201 bytes.
     * loadItemStats must read in exactly this order, with the same table sizes.
     */
    private static int saveItemStats(byte as[], int offset) {
        for (int i = 0; i < itemTable.length; i++) {
            writeInt(as, offset, itemTable[i][0]);
            offset += 4;
        }

        for (int i = 0; i < appearance[lookRow].length; i++) {
            as[offset++] = appearance[lookRow][i];
        }

        for (int i = 0; i < panels.length; i++) {
            writeInt(as, offset, panels[i][panelSlot]);
            offset += 4;
        }

        return offset;
    }

    /**
     * Reverses saveItemStats, overwriting stock counts, the active appearance row and the panel
     * slots in place. It does not call recalcStats, so derived stats and the mapping keep their
     * old values until something does.
     */
    private static int loadItemStats(byte as[], int offset) {
        for (int i = 0; i < itemTable.length; i++) {
            itemTable[i][0] = readInt(as, offset);
            offset += 4;
        }

        for (int i = 0; i < appearance[lookRow].length; i++) {
            appearance[lookRow][i] = as[offset++];
        }

        for (int i = 0; i < panels.length; i++) {
            panels[i][panelSlot] = readInt(as, offset);
            offset += 4;
        }

        return offset;
    }

    /**
     * Type 5 items stop at a stock of 20, the same cap canAfford applies in the shop; other types
     * grow without a limit here.
     */
    public static void addStock(int slotIdx) {
        if (itemTable[slotIdx][1] == 5) {
            int stock = getStock(slotIdx);
            if (stock >= 20) {
                return;
            }
        }

        itemTable[slotIdx][0]++;
    }

    /**
     * Decrements, then clamps at minStock, so removing from an empty stack leaves it at minStock
     * instead of going lower.
     */
    private static void removeStock(int slotIdx) {
        System.out.println((new StringBuffer()).append("Pickup item -----------------------: ").append(
                slotIdx).toString());
        itemTable[slotIdx][0]--;
        if (itemTable[slotIdx][0] < minStock) {
            itemTable[slotIdx][0] = minStock;
        }
    }

    private static boolean hasStock(int slotIdx) {
        if (itemTable[slotIdx][0] > minStock) {
            return true;
        }
        return false;
    }

    public static int getStock(int slotIdx) {
        return itemTable[slotIdx][0];
    }

    /**
     * Tests column 8 against equippedValue; this flag, not the panels table, is what the item
     * filters check.
     */
    private static boolean isEquipped(int slotIdx) {
        if (itemTable[slotIdx][8] == equippedValue) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first row, in table order, of the given type that the hero's class may use
     * (column 9 equal to the class, or -1) and whose column 8 matches equippedValue; returns -1 if
     * none does. Panel rows list types 0 to 5 in order, so a panel index and its type are the same
     * number. unequipItem uses this as the refill for a freed panel, so the panel can end up at
     * -1.
     */
    private static int findAvailableItem(int panelIdx) {
        for (int slotIdx = 0; slotIdx < itemTable.length; slotIdx++) {
            if (itemTable[slotIdx][1] != panelIdx) {
                continue;
            }
            if (itemTable[slotIdx][9] != -1 && itemTable[slotIdx][9] != levelData[playerIndex][infoClass]) {
                continue;
            }
            if (isEquipped(slotIdx)) {
                return slotIdx;
            }
        }

        return -1;
    }

    public static int getItemType(int slotIdx) {
        return itemTable[slotIdx][1];
    }

    private static int getItemPrice(int slotIdx) {
        return itemTable[slotIdx][7];
    }

    /**
     * Collects every row of the given type whose column 5 is at most targetValue and whose class
     * limit fits, then returns one of them picked by randomRange(0, count - 1), or -1 if there are
     * none. Example: with targetValue 3 and matching rows needing 1, 3 and 5, only the first two
     * are candidates.
     */
    public static int findItemSlot(int panelIdx, int targetValue) {
        int availableSlots[] = new int[itemTable.length];

        int count = 0;
        for (int slotIdx = 0; slotIdx < itemTable.length; slotIdx++) {
            if (itemTable[slotIdx][1] != panelIdx) {
                continue;
            }
            if (targetValue < itemTable[slotIdx][5]) {
                continue;
            }
            if (itemTable[slotIdx][9] != -1 && itemTable[slotIdx][9] != levelData[playerIndex][infoClass]) {
                continue;
            }

            availableSlots[count++] = slotIdx;
        }

        if (count == 0) {
            return -1;
        }

        int idx = randomRange(0, count - 1);
        int result = availableSlots[idx];
        return result;
    }

    public static int getItemNameId(int slotIdx) {
        return itemTable[slotIdx][2];
    }

    /**
     * Searches every panel, so an item counts as worn if any panel holds its row index.
     */
    private static boolean isInHeroSlot(int slotIdx) {
        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            if (panels[panelIdx][panelSlot] == slotIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the item in the first panel whose type equals the item's column 1, replacing whatever
     * was worn there, then rebuilds stats. Stock is not checked here.
     */
    private static void equipItem(int slotIdx) {
        int type = itemTable[slotIdx][1];

        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            if (panels[panelIdx][panelType] == type) {
                panels[panelIdx][panelSlot] = slotIdx;
                break;
            }
        }

        recalcStats();
    }

    /**
     * Clears only the first panel holding slotIdx. That panel is refilled with findAvailableItem
     * for its type, which may give -1, and stats are then rebuilt.
     */
    private static void unequipItem(int slotIdx) {

        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            if (panels[panelIdx][panelSlot] == slotIdx) {
                panels[panelIdx][panelSlot] = findAvailableItem(panels[panelIdx][panelType]);
                break;
            }
        }

        recalcStats();
    }

    /**
     * Copies each worn item's look (column 6) into the hero field its type controls. Types 0 and 1
     * set the skin digits in heroInfo, types 2 to 4 set appearance bytes, and types 5 and 6 change
     * nothing. Empty panels (-1) are skipped, so the previous value stays.
     */
    private static void applyHeroMapping() {

        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            int slotIdx = panels[panelIdx][panelSlot];
            if (slotIdx == -1) {
                continue;
            }

            int type = itemTable[slotIdx][1];
            int look = itemTable[slotIdx][6];

            switch (type) {
                case 0: // '\0'
                    levelData[playerIndex][infoSkinA] = (byte) look;
                    break;

                case 1: // '\001'
                    levelData[playerIndex][infoSkinB] = (byte) look;
                    break;

                case 2: // '\002'
                    appearance[lookRow][lookIndexType2] = (byte) look;
                    break;

                case 3: // '\003'
                    appearance[lookRow][lookIndexType3] = (byte) look;
                    break;

                case 4: // '\004'
                    appearance[lookRow][lookIndexType4] = (byte) look;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    break;

                default:
                    System.out.println((new StringBuffer()).append("----------HERO SKIN-------------NOT SUPPORT: ")
                                               .append(type).append("    ").append(look).toString());
                    break;
            }
        }

        // The mapping is a mixed-radix number of class, skinB and skinA. With skinBCount 2 and
        // skinACount 5, class 1, skinB 1 and skinA 3 give 1*10 + 1*5 + 3 = 18. The byte cast wraps
        // any value above 127 to a negative number.
        int mapping = levelData[playerIndex][infoClass] * skinBCount * skinACount + levelData[playerIndex][infoSkinB] * skinACount
                + levelData[playerIndex][infoSkinA];
        System.out.println((new StringBuffer()).append("Set hero mapping-------------------------------------- ").append(mapping).toString());
        levelData[playerIndex][infoMapping] = (byte) mapping;
    }

    /**
     * Lists the rows of one type that the hero's class may use. With stockedOnly false, a row is
     * listed when column 8 differs from equippedValue or when the row is the potion. Any other
     * row, and every row when stockedOnly is true, is listed only if its stock is above minStock.
     * Returns null instead of an empty array, so callers must test for null.
     */
    private static int[] listItemsOfType(int panelIdx, boolean stockedOnly) {
        int count = 0;
        int availableSlots[] = new int[itemTable.length];

        for (int slotIdx = 0; slotIdx < itemTable.length; slotIdx++) {
            if (itemTable[slotIdx][1] != panelIdx) {
                continue;
            }
            if (itemTable[slotIdx][9] != levelData[playerIndex][infoClass] && itemTable[slotIdx][9] != -1) {
                continue;
            }
            if (!stockedOnly && (!isEquipped(slotIdx) || slotIdx == potionItem)) {
                availableSlots[count++] = slotIdx;
                continue;
            }
            if (hasStock(slotIdx)) {
                availableSlots[count++] = slotIdx;
                continue;
            }
        }

        if (count == 0) {
            return null;
        } else {
            int result[] = new int[count];
            System.arraycopy(availableSlots, 0, result, 0, count);
            return result;
        }
    }

    /**
     * Does nothing unless a potion is in stock and HP or MP is below its maximum. Each restores
     * half of its maximum, clamped at the maximum: with maximum HP 105 and HP 80, HP becomes
     * min(80 + 52, 105) = 105. The new values are copied into hero so the actor and the stat row
     * agree, then one potion is removed.
     */
    public static void usePotion() {

        if (hasStock(potionItem) && (playerStats[playerIndex][3] < playerStats[playerIndex][8] || playerStats[playerIndex][4] < playerStats[playerIndex][9])) {
            System.out.println("Use Potion......................");
            setPendingSound(10);
            playerStats[playerIndex][3] += playerStats[playerIndex][8] >> 1;
            if (playerStats[playerIndex][3] > playerStats[playerIndex][8]) {
                playerStats[playerIndex][3] = playerStats[playerIndex][8];
            }
            player.health = playerStats[playerIndex][3];

            playerStats[playerIndex][4] += playerStats[playerIndex][9] >> 1;
            if (playerStats[playerIndex][4] > playerStats[playerIndex][9]) {
                playerStats[playerIndex][4] = playerStats[playerIndex][9];
            }
            player.mana = playerStats[playerIndex][4];

            removeStock(potionItem);
            // The texts show half of each maximum whatever the clamping allowed. posY minus height
            // is shifted as a whole, because subtraction binds tighter than >>. The MP line sits
            // 10 pixels above the HP line.
            addEvent(5, -1, registerString((new StringBuffer()).append(getString(1012)).append(" ").append(
                                                           playerStats[playerIndex][8] >> 1).toString()), player.xPos >> 8,
                              (player.yPos - player.height >> 8) - 40, 12, 8);
            addEvent(5, -1, registerString((new StringBuffer()).append(getString(1013)).append(" ").append(
                                                           playerStats[playerIndex][9] >> 1).toString()), player.xPos >> 8,
                              (player.yPos - player.height >> 8) - 40 - 10, 12, 8);
            hudDirty = true;
        }

    }

    /**
     * Pays half the price when halfPrice is set and 30 percent otherwise, both with integer
     * division: a price of 75 gives 37 or 22 gold. Stock is decremented directly, without the
     * minStock clamp of removeStock.
     */
    private static void sellItem(int slotIdx, boolean halfPrice) {
        if (hasStock(slotIdx) && itemTable[slotIdx][0] > minStock) {
            if (halfPrice) {
                playerStats[playerIndex][21] += itemTable[slotIdx][7] >> 1;
            } else {
                playerStats[playerIndex][21] += (itemTable[slotIdx][7] * 30) / 100;
            }
            itemTable[slotIdx][0]--;
            System.out.println((new StringBuffer()).append("Sell item id-----------------------------: ").append(slotIdx).toString());

            // When the last held unit of a worn item is sold, the item is taken off, and the last
            // stocked item of the same type in list order is worn instead, if there is one.
            // applyHeroMapping then refreshes the look even when nothing was swapped.
            if (!hasStock(slotIdx) && isInHeroSlot(slotIdx)) {
                unequipItem(slotIdx);
                int itemList[];
                if ((itemList = listItemsOfType(itemTable[slotIdx][1], true)) != null) {
                    equipItem(itemList[-1 + itemList.length]);
                }
            }

            applyHeroMapping();
        }
    }

    /**
     * Subtracts the price from gold (column 21) and adds one unit, only if gold covers the price.
     * The 20-unit cap on type 5 lives in canAfford and addStock; this method tests only the price.
     */
    private static void buyItem(int slotIdx) {
        if (getItemPrice(slotIdx) <= playerStats[playerIndex][21]) {
            playerStats[playerIndex][21] -= getItemPrice(slotIdx);
            itemTable[slotIdx][0]++;
            System.out.println((new StringBuffer()).append("Buy item id-----------------------------: ").append(slotIdx).toString());
        }
    }

    /**
     * True when gold covers the price, except that a type 5 item already at 20 units always
     * reports false. The list painters use this in mode 4 to choose the greyed colours.
     */
    private static boolean canAfford(int slotIdx) {
        int affordable = 0;

        affordable = (getItemPrice(slotIdx) <= playerStats[playerIndex][21]) ? 1 : 0;

        if (itemTable[slotIdx][1] == 5) {
            int stock = getStock(slotIdx);
            if (stock >= 20) {
                affordable = 0;
            }
        }

        return affordable != 0;
    }

    /**
     * True when an unflagged item (column 8 not equal to equippedValue) has any stock, when the
     * item is type 5, or when a flagged item has more than one unit. && binds tighter than ||, so
     * these are three separate cases.
     */
    private static boolean isUsable(int slotIdx) {
        if (!isEquipped(slotIdx) && getStock(slotIdx) > 0 || isSpecialItem(slotIdx) || isEquipped(slotIdx) && getStock(slotIdx) > 1) {
            return true;
        }
        return false;
    }

    private static boolean isSpecialItem(int slotIdx) {
        if (getItemType(slotIdx) == 5) {
            return true;
        }
        return false;
    }

    /**
        Xử lý hồi phục HP/MP
        */
    public static void regenerate() {
        // Adds the per-call rates from columns 26 and 27 and clamps each at its maximum. A value
        // already at or above its maximum is left alone, and hero is not updated for it.
        if (playerStats[playerIndex][3] < playerStats[playerIndex][8]) {
            playerStats[playerIndex][3] += playerStats[playerIndex][26];
            if (playerStats[playerIndex][3] > playerStats[playerIndex][8]) {
                playerStats[playerIndex][3] = playerStats[playerIndex][8];
            }
            player.health = playerStats[playerIndex][3];
        }
        if (playerStats[playerIndex][4] < playerStats[playerIndex][9]) {
            playerStats[playerIndex][4] += playerStats[playerIndex][27];
            if (playerStats[playerIndex][4] > playerStats[playerIndex][9]) {
                playerStats[playerIndex][4] = playerStats[playerIndex][9];
            }
            player.mana = playerStats[playerIndex][4];
        }
    }

    /**
        Tính toán lại toàn bộ chỉ số của nhân vật
        */
    public static void recalcStats() {
        // For class 0 with column 2 at 1 (strength 5, agility 3, vitality 4, spirit 2), maximum HP
        // becomes 4*25 + 1*5 = 105 and maximum MP becomes 2*15 + 1*2 = 32. Current HP and MP in
        // columns 3 and 4 are not lowered, even if they exceed the new maximums.
        playerStats[playerIndex][8] = (short) (levelData[playerIndex][infoVitality] * hpPerVitality + playerStats[playerIndex][2] * hpPerLevel);
        playerStats[playerIndex][9] = (short) (levelData[playerIndex][infoSpirit] * mpPerSpirit + playerStats[playerIndex][2] * mpPerLevel);

        // For the same hero, columns 22 to 25 get 9, 6, 12 and 70, column 26 gets 1*2 + 4*2 = 10
        // and column 27 gets 1*2 + 2*2 = 6.
        playerStats[playerIndex][22] = (short) (levelData[playerIndex][infoAgility] * evadePerAgility);
        playerStats[playerIndex][23] = (short) (levelData[playerIndex][infoAgility] * critPerAgility);
        playerStats[playerIndex][24] = (short) (levelData[playerIndex][infoVitality] * defensePerVitality);
        playerStats[playerIndex][25] = (short) (levelData[playerIndex][infoStrength] * attackPerStrength);
        playerStats[playerIndex][26] = (short) (playerStats[playerIndex][2] * hpRegenPerLevel + levelData[playerIndex][infoVitality] * hpRegenPerVitality);
        playerStats[playerIndex][27] = (short) (playerStats[playerIndex][2] * mpRegenPerLevel + levelData[playerIndex][infoSpirit] * mpRegenPerSpirit);
        playerStats[playerIndex][28] = 0;

        // Base values are all written before sumItemBonuses runs, and the mapping is refreshed
        // last, after the panels have been read.
        sumItemBonuses();

        applyHeroMapping();
    }

    /**
     * Stores the chosen class and its base attributes in the active row. i runs from 0 to
     * infoSpirit - 1, so classStats columns 0 to 3 land at heroInfo indices 1 to 4 before
     * initHeroStatus is called.
     */
    private static void initHero() {
        levelData[playerIndex][infoClass] = chosenClass;
        for (int i = 0; i < infoSpirit; i++) {
            levelData[playerIndex][i + 1] = classStats[chosenClass][i];
        }
        initHeroStatus();
        System.out.println("Init hero info-------------------------------------DONE");
    }

    /**
     * Starts the active hero's stat row: level 1, no experience or gold, and current HP 0, which
     * the hero's setup on the first level reads as a fresh hero and fills HP and MP to the maximums.
     */
    private static void initHeroStatus() {
        for (int i = 0; i < playerStats[playerIndex].length; i++) {
            playerStats[playerIndex][i] = 0;
        }
        playerStats[playerIndex][2] = 1;
    }

    /**
     * Overwrites only the active row with the defaults; a table that was never created stays null.
     */
    private static void resetCurrentHeroInfo() {
        if (levelData != null) {
            System.arraycopy(defaultHeroInfo, 0, levelData[playerIndex], 0, defaultHeroInfo.length);
        }
    }

    /**
     * Creates four rows if the table does not yet exist, then resets every row to the defaults.
     */
    private static void resetAllHeroInfo() {
        if (levelData == null) {
            levelData = new byte[4][defaultHeroInfo.length];
        }
        for (int i = 0; i < levelData.length; i++) {
            System.arraycopy(defaultHeroInfo, 0, levelData[i], 0, defaultHeroInfo.length);
        }
    }

    /**
     * Reads heroInfo.length rows of 12 bytes each (48 bytes for four slots) and returns the offset
     * past them; saveHeroInfo writes the same layout.
     */
    private static int loadHeroInfo(byte[] as, int offset) {
        if (levelData == null) {
            levelData = new byte[4][defaultHeroInfo.length];
        }
        for (int slot = 0; slot < levelData.length; slot++) {
            for (int i = 0; i < levelData[slot].length; i++) {
                levelData[slot][i] = as[offset++];
            }
        }
        return offset;
    }

    /**
     * Fills the table with defaults if it was never created, so a save always holds all four rows.
     */
    private static int saveHeroInfo(byte[] as, int offset) {
        if (levelData == null) {
            resetAllHeroInfo();
        }
        for (int slot = 0; slot < levelData.length; slot++) {
            for (int i = 0; i < levelData[slot].length; i++) {
                as[offset++] = levelData[slot][i];
            }
        }
        return offset;
    }

    /**
     * Clears the active slot's progress, name and info, and only then calls saveRecord(1), so the
     * write includes all three resets.
     */
    private static void deleteCurrentSlot() {
        clearCheckpoint();
        playerNames[playerIndex] = "XXX";
        resetCurrentHeroInfo();
        saveGame(1);
    }

    /**
     * Does the same for every slot at once, before a single saveRecord(1).
     */
    private static void deleteAllSlots() {
        deleteSaveData();
        for (int i = 0; i < playerNames.length; i++) {
            playerNames[i] = "XXX";
        }
        resetAllHeroInfo();
        saveGame(1);
    }

    /**
     * A slot counts as saved whenever its name differs from the "XXX" placeholder.
     */
    private static boolean hasAnySavedSlot() {
        for (int i = 0; i < playerNames.length; i++) {
            if (!playerNames[i].equals("XXX")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one row per panel, 13 pixels apart from y 33 (panel 5 at y 98), each with its icon and
     * either the panel name or the worn item's name. The selected panel uses colour 1. An empty
     * panel, or the type 5 panel when the potion is out of stock, shows string 1148.
     */
    private static void drawPanels(Graphics g, boolean showPanelNames) {
        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            sprites[28].paintModule(g, panels[panelIdx][panelIcon], 0, 7, 33 + panelIdx * 13, 0, 0, 3);
            int color;
            if (panelIdx == selectedPanel) {
                color = 1;
            } else {
                color = 0;
            }
            int textId;
            if (showPanelNames) {
                textId = panels[panelIdx][panelName];
            } else {
                int slotIdx;
                if ((slotIdx = panels[panelIdx][panelSlot]) < 0) {
                    textId = 1148;
                } else if (panels[panelIdx][panelType] == 5) {
                    if (hasStock(potionItem)) {
                        textId = getItemNameId(slotIdx);
                    } else {
                        textId = 1148;
                    }
                } else {
                    textId = getItemNameId(slotIdx);
                }
            }
            drawText(g, getString(textId), 13, 33 + panelIdx * 13 - 6, 6, 0, color);
        }
    }

    /**
     * Returns the list to its first row; both values go back together, because drawSelectedItem
     * indexes itemList with itemIndex.
     */
    private static void resetListSelection() {
        listOffset = 0;
        itemIndex = 0;
    }

    // ── Item Details (stats box) ─────────────────────────────────────
    private static void drawItemDetails(Graphics g, int slotIndex) {
        // Draws a divider, the price and one line for each positive bonus in columns 10 to 17. The
        // price follows the shop mode: mode 5 shows half and mode 1 shows 30 percent, so a price
        // of 75 shows as 37 or 22, the same two rates sellItem pays.
        int bx = 8, bw = 112;
        g.setColor(0xFFFFFF);
        g.fillRect(bx, 90, bw, 2);

        String priceTxt;
        if (credits == 5) {
            priceTxt = (new StringBuffer()).append(getString(1223)).append(": ").append(getItemPrice(slotIndex) >> 1).toString();
        } else if (credits == 1) {
            priceTxt = (new StringBuffer()).append(getString(1223)).append(": ").append((getItemPrice(slotIndex) * 30) / 100).toString();
        } else {
            priceTxt = (new StringBuffer()).append(getString(1223)).append(": ").append(getItemPrice(slotIndex)).toString();
        }

        drawText(g, priceTxt, 64, 100, 3, 1, 0);

        int y = 112;

        // Phần thưởng / stat
        for (int st = 10; st < 18; st++) {
            if (itemTable[slotIndex][st] <= 0) continue;
            String line = "" + itemTable[slotIndex][st];
            switch (st) {
                case 10:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1268)).toString();
                    break;
                case 11:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1196)).toString();
                    break;
                case 12:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1197)).toString();
                    break;
                case 13:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1194)).toString();
                    break;
                case 14:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1012)).toString();
                    break;
                case 15:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1013)).toString();
                    break;
                case 16:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1200)).toString();
                    break;
                case 17:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1201)).toString();
                    break;
            }
            drawText(g, (new StringBuffer()).append("+ ").append(line).toString(), 64, y, 3, 0, 8);
            y += 12;
        }

    }

    // Scrolls item names that are too wide for the list row
    private static void drawScrollingItemNames(Graphics g, int top) {
        // Draws only the names at least textLimit wide, which drawSelectedItem skips, sliding each
        // one across a filled box inside a clip. Rows, colours and stock labels follow the same
        // rules as drawSelectedItem so both kinds of names match.
        if (itemList != null) {
            visibleCount = itemList.length > 2 ? 2 : itemList.length;
            for (int row = listOffset; row < listOffset + visibleCount; row++) {
                int rowY = top + 70 + (row - listOffset) * 18;
                int color;
                if (itemIndex == row) {
                    color = 4;
                } else {
                    color = 8;
                }

                String s1 = getString(getItemNameId(itemList[row]));

                if (credits == 4 && !canAfford(itemList[row])) {
                    if (itemIndex == row) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                }

                if (credits != 4) {
                    s1 = (new StringBuffer()).append(s1).append(" (").append(getStock(itemList[row])).append(" )").toString();
                }

                if (measureText(s1, 0, s1.length(), 0) >= textLimit) {
                    // All long rows share one offset, which moves one pixel per long row per call
                    // and wraps from -90 back to 90, so a name re-enters from the right after it
                    // leaves on the left.
                    marqueeOffset--;
                    if (marqueeOffset <= -90) {
                        marqueeOffset = 90;
                    }
                    g.setClip(70 - marqueeWidth / 2, rowY + 2 + marqueeY, marqueeWidth, marqueeHeight);
                    g.setColor(5574929);
                    g.fillRect(70 - marqueeWidth / 2, rowY + 2 + marqueeY, marqueeWidth, marqueeHeight);
                    drawText(g, s1, 70 + marqueeOffset, rowY + 2, 3, 0, color);
                    // Restores the full 128 by 160 clip so later drawing is not cut to the marquee
                    // box.
                    g.setClip(0, 0, 128, 160);
                }
            }
        }
    }

    /**
     * Draws the chosen panel's header, up to two rows of shopItems starting at listScroll, 18
     * pixels apart from top + 70, and the details of selectedItem. The arrows appear only when
     * there is more than one item.
     */
    private static void drawSelectedItem(Graphics g, int top) {

        sprites[28].paintModule(g, panels[selectedPanel][panelIcon], 0, 45, 33, 0, 0, 3);
        drawText(g, getString(panels[selectedPanel][panelName]), 80, 27, 3, 0, 8);

        if (itemList != null) {
            if (itemList.length > 1) {
                sprites[24].paintModule(g, 86, 0, 70, top + 65, 0, 0, 3);

                sprites[24].paintModule(g, 87, 0, 70, top + 108, 0, 0, 3);
            }

            visibleCount = itemList.length > 2 ? 2 : itemList.length;

            for (int row = listOffset; row < listOffset + visibleCount; row++) {
                int rowY = top + 70 + (row - listOffset) * 18;
                sprites[28].paintModule(g, 55, 0, 70, rowY, 0, 0, 3);

                int color;
                if (itemIndex == row) {
                    color = 4;
                } else {
                    color = 8;
                }

                String s1 = getString(getItemNameId(itemList[row]));

                // In mode 4, unaffordable rows use colour 1 when selected and 6 otherwise; in
                // every other mode the stock count is appended to the name.
                if (credits == 4 && !canAfford(itemList[row])) {
                    if (itemIndex == row) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                }

                if (credits != 4) {
                    s1 = (new StringBuffer()).append(s1).append(" (").append(getStock(itemList[row])).append(" )").toString();
                }

                if (measureText(s1, 0, s1.length(), 0) < textLimit) {

                    drawText(g, s1, 70, rowY + 2, 3, 0, color);
                }

                // Marks rows that are worn, in stock and not type 5.
                if (credits != 4
                        && isInHeroSlot(itemList[row])
                        && !isSpecialItem(itemList[row])
                        && getStock(itemList[row]) > 0) {
                    sprites[24].paintModule(g, 91, 0, 8, rowY, 0, 0, 3);
                }
            }

            // selectedItem must be a valid index into shopItems here, or the lookup throws.
            drawItemDetails(g, itemList[itemIndex]);
        }
    }

    /**
     * Plays animation 2 by taking frameCounter modulo its frame count, so a count of 7 with 4
     * frames shows frame 3. Gold from column 21 is drawn at one of two positions, chosen by
     * goldAltPosition.
     */
    private static void drawHeroPortrait(Graphics g, int x, int y) {
        SpriteFrame sprite = sprites[0];
        SpriteFrame.paletteMap = player.attrs;

        sprite.setRemapIndex(levelData[playerIndex][infoMapping]);

        sprite.paintModule(screenGraphics, 2, frameCounter % sprite.getFrameModuleCount(2), x, y, 0, 0, 0);

        if (showGold) {
            if (!goldAltPosition) {
                sprites[6].paintModule(screenGraphics, 17, 0, 40, 122, 0, 0, 0);
                drawText(g, (new StringBuffer()).append("").append(playerStats[playerIndex][21]).toString(), 70, 116, 3, 0, 8);
            } else {
                sprites[6].paintModule(screenGraphics, 17, 0, 12, 131, 0, 0, 0);
                drawText(g, (new StringBuffer()).append("").append(playerStats[playerIndex][21]).toString(), 22, 134, 3, 0, 8);
            }
        }
    }

    /**
     * Two-choice dialog called every frame. It paints the full screen only while canPaint is true
     * and clears the flag at once, so later calls redraw only the soft key until canPaint is set
     * again. Returns 1 when the first option is confirmed, 0 for the second and -1 while no
     * confirm key has been pressed.
     */
    private static int updateMenu(Graphics g, String title, int item1Text, int item2Text) {
        if (canPaint) {

            canPaint = false;
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            sprites[24].paintModule(g, 92, 0, 64, 80, 0, 0, 0);

            drawTextWrapped(g, title, 64, 38, 17, 1, 0, 120, 0, 255);

            sprites[24].paintModule(g, menuChoice == 0 ? 70 : 55, 0, 64, 80, 0, 0, 0);
            sprites[24].paintModule(g, menuChoice == 1 ? 70 : 55, 0, 64, 103, 0, 0, 0);

            drawText(g, getString(item1Text), 64, 76, 3, 1, 0);
            drawText(g, getString(item2Text), 64, 100, 3, 1, 0);
        }

        drawMenuButton(g, 2, softKeyFrame);

        if (isKeyJustPressed(3332)) {
            playSound(17);
            // Toggles between 0 and 1, then calls requestRedraw after the highlight changes.
            menuChoice = ++menuChoice % 2;
            requestRedraw();
        } else if (isKeyJustPressed(81952)) {
            playSound(18);
            if (menuChoice == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        return -1;
    }

    // ==== from GameCanvas.3.java ====
    /*
     * Runs a game's four-tab character menu and the small dialogs around it, keeping all menu state in
     * static fields that persist between frames. updateCharacterMenu is called once per frame: it
     * repaints only when needRedraw is set, then reads keys through isKeyPressed and changes tabs,
     * cursors and the hero's stat and equipment tables. A pending prompt, started with showConfirm and
     * read through updateConfirm, takes over the whole frame until it is answered. The buy and sell
     * dialogs read updateMenu the same way and end by setting screenState. The static initialiser sets
     * the tables and default cursors these methods start from.
     */

    public static int frameCount2;


    public static int stateAfterInit;

    public static int buttonIndexCount;

    // Column of an itemTable2 row that holds the equipped item.
    public static int itemBeastIndex;

    public static int itemCount;

    public static int optionIndex;

    /**
     * Selected stat row on tab 0, kept within 0 to 3.
     */
    public static int statCursor;

    // True while the content of a tab has the focus instead of the tab bar.
    public static boolean focused;

    /**
     * Switches tab 0 between the four stat rows and the details view.
     */
    public static boolean showDetails;

    /**
     * Selected skill slot, an index into branchTable.
     */
    public static int skillSlot;

    /**
     * Number of listed records above the two-row window, recomputed on every draw.
     */
    public static int recordScroll;

    /**
     * Index into skillList while choosingSkill is set.
     */
    public static int skillCursor;

    public static boolean choosingSkill;


    public static int[] skillList;

    /**
     * Set when points were spent since the stat content was entered, so leaving it asks first.
     */
    public static boolean statsChanged;

    public static GameCanvas game;

    /**
     * Asks whether to sell chosenItemId, showing half the item price when credits is 5 and 30
     * percent otherwise; a price of 100 shows 50 or 30. A result of 1 calls sellItem and rebuilds
     * itemList for the type at listCursor, a result of 0 just closes, and both return screenState
     * to 36 or 33. Any other result keeps the dialog open for the next frame.
     */
    private static void showEquipDialog(Graphics graphics) {
        int r;
        if ((r = updateMenu(graphics, ((new StringBuffer().append((credits == 5) ? getString(1205) : getString(1211)).append(" ").append(getString(getItemNameId(chosenItemId))).append(" ").append(getString(1265)).append(" ").append((credits == 5) ? (getItemPrice(chosenItemId) >> 1) : ((getItemPrice(chosenItemId) * 30) / 100)).append(" ").append(getString(1143))).append("?").toString()), (credits == 5) ? 1205 : 1211, 1004)) == 0 || r == 1) {
            if (r == 1) {
                sellItem(chosenItemId, credits == 5);
                chosenItemId = -1;
                // A null list closes the submenu, so the next frame does not index an empty
                // itemList.
                itemList = listItemsOfType(listCursor, credits != 4);
                if (itemList == null) {
                    inSubMenu = false;
                }
                resetListSelection();
            }
            if (credits == 5) {
                screenState = 36;
            } else {
                screenState = 33;
            }
            requestRedraw();
        }
    }

    /**
     * Same flow as the sale prompt, but at the full item price and calling buyItem on acceptance;
     * both answers return to screenState 36.
     */
    private static void showRemoveDialog(Graphics graphics) {
        int r;
        if ((r = updateMenu(graphics, (new StringBuffer().append(getString(1204)).append(" ").append(getString(getItemNameId(chosenItemId))).append(" ").append(getString(1265)).append(" ").append(getItemPrice(chosenItemId)).append(" ").append(getString(1143)).append("?").toString()), 1204, 1004)) == 1 || r == 0) {
            if (r == 1) {
                buyItem(chosenItemId);
                chosenItemId = -1;
            }
            screenState = 36;
            requestRedraw();
        }
    }

    /**
     * Gives the focus back to the tab bar and zeroes statCursor, listCursor and cameraX, so
     * re-entering any tab starts at its first row. Other cursors such as skillSlot and itemIndex
     * are kept.
     */
    private static void resetMenuFocus() {
        focused = false;
        statCursor = 0;
        listCursor = 0;
        cameraX = 0;
        playSound(16);
        requestRedraw();
    }

    /**
     * Per-frame handler of the menu tabs selected by credits: 0 draws stats, 1 equipment slots, 2
     * skills and 3 records. A pending prompt is handled first and returns early, so no menu keys
     * are read while it shows. The panel is drawn only when needRedraw is set, while the soft keys
     * and hints are drawn every frame. With focused false the keys cycle tabs; with focused true
     * they go to the tab's content.
     */
    private static void updateCharacterMenu(Graphics graphics) {
        if (awaitingConfirm) {
            // confirmCode marks the prompt about unsaved stat changes, which can be accepted;
            // animStep marks an information prompt drawn without the accept key.
            if (focusIndex == confirmCode) {
                int result;
                // Accepting keeps the spent points and only clears the pending record.
                if ((result = updateConfirm(graphics, true)) == 1) {
                    statsChanged = false;
                    for (int i = 0; i < pendingCosts.length; i++) {
                        pendingCosts[i] = 0;
                    }
                    resetMenuFocus();
                    return;
                }
                if (result == 0) {
                    // Give back the points spent since the menu was opened.
                    statsChanged = false;
                    // pendingCosts holds negative counts, so adding it lowers each stat and
                    // subtracting it refunds the points: after two points go into stat 0,
                    // pendingCosts[0] is -2, the stat drops by 2 and column IDX_BEST rises by 2.
                    for (int i = 0; i < pendingCosts.length; i++) {
                        levelData[GameCanvas.playerIndex][i + 1] += pendingCosts[i];
                        levelData[GameCanvas.playerIndex][IDX_BEST] -= pendingCosts[i];
                        pendingCosts[i] = 0;
                    }
                    // Stats are recomputed by updateStats after the refund, as after every change
                    // to levelData in this menu.
                    recalcStats();
                    resetMenuFocus();
                    return;
                }
            } else if (focusIndex == animStep) {
                updateConfirm(graphics, false);
            }
            // An information prompt, or a prompt still waiting for an answer, ends the frame here.
            return;
        }
        // Cleared before drawing, so the panel is painted once per change; handlers set it or call
        // requestRedraw after moving a cursor.
        if (needRedraw) {
            needRedraw = false;
            graphics.setClip(0, 0, 128, 160);
            fillGradient(graphics, 0, 0, 128, 160, 2234896, 5391404, false, false);
            drawText(graphics, getString(1104 + credits), 64, 5, 17, 1, 0);
            if (!focused) {
                sprites[28].paintModule(graphics, 0, 0, 1, 5, 0, 0, 0);
                sprites[28].paintModule(graphics, 1, 0, 122, 5, 0, 0, 0);
            }
            // While the content has the focus the title frame is skipped and the panel frame stays
            // white; otherwise it is drawn in the darker colour.
            graphics.setColor(16777215);
            if (!focused) {
                graphics.drawRoundRect(6, 2, 113, 14, 6, 6);
                graphics.setColor(2103312);
            }
            graphics.drawRoundRect(2, 18, 124, 125, 10, 10);
            switch (credits) {
                case 0:
                    // The details view shows playerStats columns 22 to 27 under three headings.
                    if (showDetails) {
                        drawText(graphics, getString(1192), 64, 20, 3, 1, 0);
                        drawText(graphics, getString(1268), 5, 30, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.playerIndex][25]).toString(), 113, 30, 10, 0, 8);
                        drawText(graphics, getString(1194), 5, 40, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.playerIndex][23]).toString(), 113, 40, 10, 0, 8);
                        drawText(graphics, getString(1195), 64, 49, 3, 1, 0);
                        drawText(graphics, getString(1196), 5, 59, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.playerIndex][24]).toString(), 113, 59, 10, 0, 8);
                        drawText(graphics, getString(1197), 5, 69, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.playerIndex][22]).toString(), 113, 69, 10, 0, 8);
                        drawText(graphics, getString(1199), 64, 78, 3, 1, 0);
                        drawText(graphics, getString(1200), 5, 88, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.playerIndex][26]).toString(), 113, 88, 10, 0, 8);
                        drawText(graphics, getString(1201), 5, 98, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.playerIndex][27]).toString(), 113, 98, 10, 0, 8);
                    } else {
                        drawText(graphics, playerNames[selectedSlot].toUpperCase(), 6, 20, 6, 0, 1);
                        drawText(graphics, getString(1144), 90, 20, 3, 0, 1);
                        // The class text id is 1186 plus the hero's levelIndex value, raised by 3
                        // once player.level reaches 10; a value of 1 at level 12 gives id 1190.
                        drawText(graphics,
                                new StringBuffer().append("\n")
                                .append(getString(1186 + levelData[GameCanvas.playerIndex][levelIndex] + (player.speed >= 10 ? 3 : 0))).toString(), 90, 20, 3, 0,
                                1);
                        drawText(graphics, new StringBuffer().append(getString(1012)).append(":").toString(), 6, 45, 6, 0, 8);
                        // Shown as current/maximum pairs from playerStats columns 3 and 8, then 4
                        // and 9.
                        drawText(graphics,
                                new StringBuffer().append(playerStats[GameCanvas.playerIndex][3]).append("/").append(playerStats[GameCanvas.playerIndex][8]).toString(),
                                40, 45, 3, 0, 8);
                        drawText(graphics, new StringBuffer().append(getString(1013)).append(":").toString(), 6, 57, 6, 0, 8);
                        drawText(graphics,
                                new StringBuffer().append(playerStats[GameCanvas.playerIndex][4]).append("/").append(playerStats[GameCanvas.playerIndex][9]).toString(),
                                40, 57, 3, 0, 8);
                        sprites[13].paintModule(graphics, 19, 0, 80, 52, 0, 0, 3);
                        drawText(graphics, new StringBuffer().append("").append(player.speed).toString(), 100, 44, 3, 1, 0);
                        // Columns 10 and 11 are shown only below level 30.
                        if (player.speed < 30) {
                            drawText(graphics, new StringBuffer().append("").append(getString(1014)).toString(), 90, 57, 3, 0, 8);
                            drawText(graphics,
                                    new StringBuffer().append("\n").append(playerStats[GameCanvas.playerIndex][10]).append("/")
                                    .append(playerStats[GameCanvas.playerIndex][11]).toString(), 90, 57, 3, 0, 8);
                        }
                        // The unspent-points box and the per-row markers appear only while column
                        // IDX_BEST is above zero.
                        if (levelData[GameCanvas.playerIndex][IDX_BEST] > 0) {
                            drawTextWrapped(graphics, getString(1145), 108, 95, 3, 0, 8, 30, 0, 255);
                            drawText(graphics, new StringBuffer().append("").append(levelData[GameCanvas.playerIndex][IDX_BEST]).toString(), 107, 120, 3, 1,
                                    0);
                        }
                        // Four stat rows 17 pixels apart, using levelData columns 1 to 4, which is
                        // statCursor plus one. The selected row's label is skipped here and
                        // redrawn after the loop in another style while the content has the focus.
                        for (int i = 0; i < 4; i++) {
                            sprites[28].paintModule(graphics, 7, 0, 6, 86 + i * 17, 0, 0, 6);
                            if (statCursor != i || !focused) {
                                drawText(graphics, getString(1112 + i), 9, 86 + i * 17 - 6 - 0, 6, 0, 4);
                            }
                            drawText(graphics, new StringBuffer().append("").append(levelData[GameCanvas.playerIndex][i + 1]).toString(), 79,
                                    81 + i * 17 - 0, 3, 0, 8);
                            if (levelData[GameCanvas.playerIndex][IDX_BEST] > 0) {
                                sprites[28].paintModule(graphics, 8, 0, 87, 87 + i * 17, 0, 0, 3);
                            }
                        }
                    }
                    if (focused && !showDetails) {
                        drawText(graphics, getString(1112 + statCursor), 9, 86 + statCursor * 17 - 6 - 0, 6, 0, 1);
                        drawMenuButton(graphics, 2, bottomY);
                    }
                    break;
                case 1:
                    if (!inSubMenu) {
                        drawPanels(graphics, false);
                        drawHeroPortrait(graphics, 17, 130);
                        if (focused) {
                            drawText(graphics, getString(1276), 56, 150, 3, 0, 0);
                        }
                        break;
                    }
                    // The -20 offset is the same one passed to drawItemSelection in the key
                    // handling below.
                    drawSelectedItem(graphics, -20);
                    drawHeroPortrait(graphics, 17, 120);
                    // itemIndex must be within itemList here; the key handlers keep it there by
                    // wrapping.
                    if (isUsable(itemList[itemIndex])) {
                        drawMenuButton(graphics, 2, keyCodeExit);
                    }
                    break;
                case 2:
                    if (!choosingSkill) {
                        // One icon per branchTable entry, 27 pixels apart, with the highlight
                        // frame drawn first behind the slot at skillSlot.
                        for (int i = 0; i < branchTable.length; i++) {
                            if (i == skillSlot) {
                                sprites[28].paintModule(graphics, 23, 0, 55 + i * 27, 26, 0, 0, 0);
                            }
                            sprites[28].paintModule(graphics, getQuestSpriteId(getBranchValue(i)), 0, 55 + i * 27, 26, 0, 0, 0);
                        }
                        sprites[28].paintModule(graphics, 0, 0, 25, 23, 0, 0, 0);
                        sprites[28].paintModule(graphics, 1, 0, 103, 23, 0, 0, 0);
                        // getLearnedSkill giving -1 shows a fixed hint text instead of a skill
                        // name and description.
                        if (getBranchValue(skillSlot) == -1) {
                            drawTextWrapped(graphics, getString(1266), 64, 97, 3, 0, 8, 123, 0, 255);
                        } else {
                            drawText(graphics, getString(getQuestIcon(getBranchValue(skillSlot))), 64, 62, 3, 0, 8);
                            drawTextWrapped(graphics, getString(getQuestLevel(getBranchValue(skillSlot))), 64, 110, 3, 0, 8, 123, 0, 255);
                        }
                        drawText(graphics, getString(1142), 64, 41, 17, 0, 0);
                    }
                    if (choosingSkill) {
                        // learnable picks the header text, 1024 or 1275, the text colours, and
                        // palette 1 of sprites[28] for the icon.
                        boolean learnable = matchesQuestAt(levelData[GameCanvas.playerIndex][levelIndex], player.speed, skillList[skillCursor]);
                        int textId = 1024;
                        int color = 4;
                        if (!learnable) {
                            textId = 1275;
                            color = 7;
                        }
                        drawTextWrapped(graphics, getString(textId), 64, 41, 17, 0, color, 123, 0, 255);
                        sprites[28].paintModule(graphics, 0, 0, 50, 23, 0, 0, 0);
                        sprites[28].paintModule(graphics, 1, 0, 78, 23, 0, 0, 0);
                        sprites[28].currentPalette = learnable ? 0 : 1;
                        sprites[28].paintModule(graphics, getQuestSpriteId(skillList[skillCursor]), 0, 64, 26, 0, 0, 0);
                        drawText(graphics, getString(getQuestIcon(skillList[skillCursor])), 64, 62, 3, 0, 8);
                        drawText(graphics, new StringBuffer().append(getString(1207)).append(": ").append(getSkillCost(skillList[skillCursor])).toString(),
                                64, 72, 3, 0, 4);
                        drawTextWrapped(graphics, getString(getQuestLevel(skillList[skillCursor])), 64, 110, 3, 0, learnable ? 8 : 6, 123, 0, 255);
                        // paletteIndex lives on the shared sprite, so it is reset to 0 or every
                        // later icon drawn from sprites[28] would keep palette 1.
                        sprites[28].currentPalette = 0;
                    }
                    break;
                case 3:
                    drawRecordList(graphics);
                    break;
                default:
                    break;
            }
        }
        // This hint and the soft keys sit outside the needRedraw block and are drawn every frame.
        if (credits == 0 && focused) {
            drawText(graphics, getString(showDetails ? 1203 : 1202), 64, 150, 3, 0, 8);
        }
        drawMenuButton(graphics, 0, menuTopY);
        if (!focused) {
            drawMenuButton(graphics, 2, footerY);
        }
        // Mask 32768 backs out one level: from the skill chooser, from the tab bar out of the menu
        // to screenState 2, or from content to the tab bar, asking first when tab 0 has unsaved
        // stat changes. Inside the equipment submenu it is handled further down instead.
        if (isKeyJustPressed(32768)) {
            if (choosingSkill) {
                choosingSkill = false;
                requestRedraw();
                playSound(16);
            } else if (!focused) {
                playSound(16);
                // Leaving the menu resets the tab to 0 and drops skillList so it is rebuilt on the
                // next visit.
                screenState = 2;
                credits = 0;
                skillList = null;
                resetMenuFocus();
                canPaint = true;
                recalcStats();
            } else if (!inSubMenu) {
                if (credits == 0 && statsChanged) {
                    showConfirm(1259, confirmCode);
                } else {
                    resetMenuFocus();
                }
                requestRedraw();
                playSound(16);
            }
        }
        if (!focused) {
            // Tabs wrap in both directions over 0 to 3.
            if (isKeyJustPressed(4112)) {
                playSound(17);
                if (credits > 0) {
                    credits--;
                } else {
                    credits = 3;
                }
                requestRedraw();
            } else if (isKeyJustPressed(8256)) {
                playSound(17);
                if (credits < 3) {
                    credits++;
                } else {
                    credits = 0;
                }
                requestRedraw();
            } else if (isKeyJustPressed(81952) || isKeyJustPressed(2304)) {
                playSound(18);
                focused = true;
                if (credits == 1) {
                    resetListSelection();
                }
                needRedraw = true;
            }
            // The skill list is built the first time tab 2 is shown and kept until the menu is
            // left.
            if (credits == 2 && skillList == null) {
                skillList = findQuestIndices(levelData[GameCanvas.playerIndex][levelIndex], -1);
                skillCursor = 0;
                return;
            }
        } else if (focused) {
            if (credits == 0) {
                // Moving up from the first stat row leaves the content, with the same
                // unsaved-changes check as backing out.
                if (isKeyJustPressed(1028)) {
                    if (!showDetails) {
                        if (statCursor == 0) {
                            if (statsChanged) {
                                showConfirm(1259, confirmCode);
                                requestRedraw();
                            } else {
                                resetMenuFocus();
                            }
                        } else {
                            statCursor--;
                            needRedraw = true;
                            playSound(17);
                        }
                    }
                } else if (isKeyJustPressed(2304)) {
                    if (!showDetails) {
                        // statCursor may reach 4 here; the check after the key handling wraps it
                        // back to 0.
                        statCursor++;
                        needRedraw = true;
                        playSound(17);
                    }
                } else if (isKeyJustPressed(16416)) {
                    // Each press moves one unspent point into the selected stat and records it as
                    // -1 in pendingCosts, so a later cancel can undo it.
                    if (levelData[GameCanvas.playerIndex][IDX_BEST] > 0 && !showDetails) {
                        levelData[GameCanvas.playerIndex][statCursor + 1]++;
                        levelData[GameCanvas.playerIndex][IDX_BEST]--;
                        pendingCosts[statCursor]--;
                        playSound(18);
                        statsChanged = true;
                        recalcStats();
                        needRedraw = true;
                    }
                } else if (isKeyJustPressed(1)) {
                    playSound(18);
                    showDetails = !showDetails;
                    requestRedraw();
                } else if (isKeyJustPressed(65536) && !showDetails) {
                    // Text ids 1260 to 1263 follow statCursor and open as an information prompt
                    // without the accept key.
                    showConfirm(1260 + statCursor, animStep);
                    requestRedraw();
                }
                if (!showDetails && statCursor > 3) {
                    statCursor = 0;
                    return;
                }
            } else if (credits == 1) {
                // In the submenu the selection is drawn every frame, on top of the list painted
                // under needRedraw.
                if (inSubMenu) {
                    drawScrollingItemNames(graphics, -20);
                }
                if (isKeyJustPressed(1028)) {
                    playSound(17);
                    if (!inSubMenu) {
                        if (listCursor == 0) {
                            resetMenuFocus();
                            requestRedraw();
                            return;
                        }
                        listCursor--;
                        needRedraw = true;
                        return;
                    }
                    itemIndex--;
                    // Moving up from the first item wraps to the last and scrolls so it becomes
                    // the bottom visible row; 7 items with 5 visible rows give itemIndex 6 and
                    // listOffset 2.
                    if (itemIndex < 0) {
                        itemIndex = itemList.length - 1;
                        listOffset = itemList.length - visibleCount;
                    }
                    if (itemIndex < listOffset) {
                        listOffset = itemIndex;
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyJustPressed(2304)) {
                    playSound(17);
                    if (!inSubMenu) {
                        listCursor++;
                        // Slot rows wrap over the rows of panels.
                        if (listCursor > panels.length - 1) {
                            listCursor = 0;
                        }
                        needRedraw = true;
                        return;
                    }
                    itemIndex++;
                    // Moving down past the last item wraps to the top; otherwise the window
                    // scrolls one row once itemIndex reaches listOffset plus visibleRows.
                    if (itemIndex > itemList.length - 1) {
                        itemIndex = 0;
                        listOffset = 0;
                    }
                    if (itemIndex >= listOffset + visibleCount) {
                        listOffset++;
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyJustPressed(16416)) {
                    playSound(18);
                    if (inSubMenu) {
                        // Confirming the item already in the slot's equipped column unequips it;
                        // any other item is equipped.
                        if (panels[listCursor][panelSlot] == itemList[itemIndex]) {
                            unequipItem(itemList[itemIndex]);
                        } else {
                            equipItem(itemList[itemIndex]);
                        }
                        inSubMenu = false;
                        requestRedraw();
                        return;
                    }
                    // A null result leaves the submenu closed.
                    itemList = listItemsOfType(listCursor, true);
                    if (itemList != null) {
                        inSubMenu = true;
                        resetListSelection();
                    }
                    requestRedraw();
                    return;
                }
                if (isKeyJustPressed(1)) {
                    if (focused && !inSubMenu) {
                        playSound(18);
                        // Mask 1 on the slot list fills every slot at once through autoEquip.
                        autoEquip();
                        requestRedraw();
                        System.out.println("Auto equip item--------------------------------Done");
                        return;
                    }
                } else if (isKeyJustPressed(65536)) {
                    if (inSubMenu) {
                        if (itemList == null) {
                            return;
                        }
                        if (credits == 4 && !isUsable(itemList[itemIndex])) {
                            return;
                        }
                        // The item is stored in chosenItemId and actionCount set to 1 before
                        // screenState switches to the dialog; items that canEquip rejects open
                        // nothing.
                        actionCount = 1;
                        if (credits == 4) {
                            playSound(18);
                            screenState = 38;
                        } else {
                            if (!isUsable(itemList[itemIndex])) {
                                return;
                            }
                            playSound(18);
                            screenState = 37;
                        }
                        chosenItemId = itemList[itemIndex];
                        requestRedraw();
                        return;
                    }
                } else if (isKeyJustPressed(32768)) {
                    // Backing out of the submenu also drops itemList, which is rebuilt on the next
                    // selection.
                    playSound(16);
                    inSubMenu = false;
                    itemList = null;
                    requestRedraw();
                    return;
                }
            } else if (credits == 2) {
                // These masks move skillCursor through skillList while choosing and skillSlot
                // through the slots otherwise, wrapping at both ends.
                if (isKeyJustPressed(4112)) {
                    playSound(17);
                    if (choosingSkill) {
                        skillCursor--;
                        if (skillCursor < 0) {
                            skillCursor = skillList.length - 1;
                        }
                    } else {
                        skillSlot--;
                        if (skillSlot < 0) {
                            skillSlot = branchTable.length - 1;
                        }
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyJustPressed(8256)) {
                    playSound(17);
                    if (choosingSkill) {
                        skillCursor++;
                        skillCursor %= skillList.length;
                    } else {
                        skillSlot++;
                        skillSlot %= branchTable.length;
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyJustPressed(1028)) {
                    resetMenuFocus();
                    choosingSkill = false;
                    return;
                }
                // Mask 262144 opens the chooser; learning then needs the confirm mask and
                // canLearnSkill to accept the hero's levelIndex value, the player level and the
                // highlighted skill.
                if (isKeyJustPressed(262144)) {
                    playSound(18);
                    choosingSkill = true;
                    requestRedraw();
                    return;
                }
                if (isKeyJustPressed(16416) && choosingSkill && matchesQuestAt(levelData[GameCanvas.playerIndex][levelIndex], player.speed, skillList[skillCursor])) {
                    // The chosen skill goes into the current skillSlot and the chooser closes.
                    setBranchValue(skillSlot, skillList[skillCursor]);
                    choosingSkill = false;
                    canPaint = true;
                    requestRedraw();
                    playSound(18);
                    return;
                }
            } else if (credits == 3) {
                if (isKeyJustPressed(1028)) {
                    playSound(17);
                    // Moving up from the first record leaves the content.
                    if (cameraX == 0) {
                        resetMenuFocus();
                    } else {
                        cameraX--;
                        needRedraw = true;
                    }
                } else if (isKeyJustPressed(2304)) {
                    playSound(17);
                    cameraX++;
                    needRedraw = true;
                }
                // Moving down past completedCount - 1 wraps to 0; with completedCount 0 cameraX
                // stays at 0.
                if (cameraX > completedCount - 1) {
                    cameraX = 0;
                }
            }
        }
    }

    /**
     * Draws a two-row window over the questProgress entries that are not -1, with cameraX as the
     * selected entry counted among those. The window starts at 0 while cameraX is below 2 and at
     * cameraX - 1 after that, keeping the selection on the lower row: cameraX 3 skips two listed
     * entries, draws the third and fourth, and highlights the fourth. The highlighted entry also
     * gets its detail text through drawRecordDetail.
     */
    private static void drawRecordList(Graphics graphics) {
        int shown = 0;
        int unusedCount = 0;
        int selectedRow;
        if (cameraX < 2) {
            recordScroll = 0;
            selectedRow = cameraX;
        } else {
            recordScroll = cameraX - 2 + 1;
            selectedRow = 1;
        }
        for (int i = 0; i < questProgress.length; i++) {
            if (questProgress[i] != -1) {
                if (shown < recordScroll) {
                    shown++;
                    continue;
                }
                String name = getString(1151 + i);
                if (selectedRow == shown - recordScroll) {
                    graphics.setColor(3163474);
                    graphics.fillRect(4, 32 + 20 * selectedRow, 120, 20);
                    drawRecordDetail(graphics, i);
                }
                if (questProgress[i] == -2) {
                    drawTextWrapped(graphics, name, 5, 33 + 20 * (shown - recordScroll), 0, 0, 1, 120, 0, 255);
                } else {
                    drawTextWrapped(graphics, name, 5, 33 + 20 * (shown - recordScroll), 0, 0, 0, 120, 0, 255);
                }
                shown++;
            }
            // Stops once two rows are drawn; the check runs for hidden entries too.
            if (shown - recordScroll == 2) {
                break;
            }
        }
        // Scroll arrows appear only with more than two records; the upper one is hidden on the
        // first record.
        if (completedCount > 2) {
            if (cameraX != 0) {
                sprites[24].paintModule(graphics, 86, 0, 64, 28, 0, 0, 0);
            }
            sprites[24].paintModule(graphics, 87, 0, 64, 78, 0, 0, 0);
        }
    }

    /**
     * Draws a divider and the text of record index, from ids starting at 1068. For indices 5, 9,
     * 10 and 30 it adds a number in brackets: the questProgress value when it is zero or more, else
     * the questTargets value at the same index, so index 9 with a negative state shows (5).
     */
    private static void drawRecordDetail(Graphics graphics, int index) {
        graphics.setColor(16777215);
        graphics.fillRect(5, 85, 120, 2);
        String text = getString(1068 + index);
        if (index == 5 || index == 9 || index == 10 || index == 30) {
            if (questProgress[index] >= 0) {
                text = new StringBuffer().append(text).append(" (").append(questProgress[index]).append(")").toString();
            } else {
                text = new StringBuffer().append(text).append(" (").append(questTargets[index]).append(")").toString();
            }
        }
        drawTextWrapped(graphics, text, 64, 123, 3, 0, 8, 120, 0, 255);
    }

    /**
     * Starts a prompt: cameraY keeps the text id and focusIndex the mode that updateCharacterMenu
     * checks each frame.
     */
    private static void showConfirm(int textId, int mode) {
        cameraY = textId;
        awaitingConfirm = true;
        focusIndex = mode;
    }

    /**
     * Ends a prompt; focusIndex -1 matches neither mode.
     */
    private static void clearConfirm() {
        cameraY = -1;
        awaitingConfirm = false;
        focusIndex = -1;
    }

    // Returns 1 when accepted, 0 when cancelled and -1 while still waiting.
    private static int updateConfirm(Graphics graphics, boolean canAccept) {
        if (needRedraw) {
            needRedraw = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            sprites[24].paintModule(graphics, 92, 0, 64, 80, 0, 0, 0);
            drawTextWrapped(graphics, getString(cameraY), 64, 80, 3, 0, 8, 120, 0, 255);
        }
        drawMenuButton(graphics, 0, menuTopY);
        if (canAccept) {
            drawMenuButton(graphics, 2, footerY);
        }
        // Cancel works even when canAccept is false, so information prompts can still be closed.
        if (isKeyJustPressed(32768)) {
            requestRedraw();
            clearConfirm();
            playSound(16);
            return 0;
        }
        // Accept needs canAccept; both exits clear the prompt state and request a repaint before
        // returning.
        if (isKeyJustPressed(65536) && canAccept) {
            playSound(18);
            requestRedraw();
            clearConfirm();
            return 1;
        }
        return -1;
    }

    // Equips in every slot the item with the highest price.
    private static void autoEquip() {
        // Each panels row is a slot; slots with no candidates keep their current item.
        for (int slot = 0; slot < panels.length; slot++) {
            int[] candidates;
            if ((candidates = listItemsOfType(slot, true)) != null) {
                if (candidates.length == 1) {
                    panels[slot][panelSlot] = candidates[0];
                } else {
                    int bestPrice = getItemPrice(candidates[0]);
                    int bestItem = candidates[0];
                    for (int i = 1; i < candidates.length; i++) {
                        // The strict comparison keeps the earliest candidate when prices are
                        // equal.
                        if (bestPrice < getItemPrice(candidates[i])) {
                            bestPrice = getItemPrice(candidates[i]);
                            bestItem = candidates[i];
                        }
                    }
                    panels[slot][panelSlot] = bestItem;
                }
            }
        }
        recalcStats();
    }

    /**
     * Column 9 of a skillTable row is the cost shown in the skill chooser.
     */
    private static int getSkillCost(int skillId) {
        return skillTable[skillId][9];
    }

    static {
        GameCanvas.paused2 = false;
        GameCanvas.cursorY = 0;
        GameCanvas.keyMasks = new int[]{2, 8, 128, 512, 2, 2};
        GameCanvas.playerIndex = 0;
        GameCanvas.stateAfterInit = 1;
        GameCanvas.buttonIndexCount = 5;
        GameCanvas.itemBeastIndex = 3;
        // Six slot rows; column 0 equals the row index and column 3 starts at -1, except the last
        // row, which starts with item 0.
        GameCanvas.itemTable2 = new int[][]{new int[]{0, 9, 1224, -1}, new int[]{1, 10, 1225, -1}, new int[]{2, 12, 1227, -1}, new int[]{3, 13, 1228, -1}, new int[]{4, 16, 1231, -1}, new int[]{5, 17, 1232, 0}};
        GameCanvas.itemCount = 0;
        GameCanvas.optionIndex = 1;
        GameCanvas.cursor = 0;
        GameCanvas.credits = 0;
        GameCanvas.statCursor = 0;
        GameCanvas.listCursor = 0;
        // focused starts true, so the first menu frame opens with the stat content focused rather
        // than the tab bar.
        GameCanvas.focused = true;
        GameCanvas.showDetails = false;
        GameCanvas.skillSlot = 0;
        GameCanvas.recordScroll = 0;
        GameCanvas.skillCursor = 0;
        GameCanvas.choosingSkill = false;
        GameCanvas.inSubMenu = false;
        GameCanvas.itemIndex = 0;
        GameCanvas.itemList = null;
        GameCanvas.animDelay = 5;
        GameCanvas.fontScale = 2;
        GameCanvas.levelIndex = 0;
        GameCanvas.IDX_BEST = 6;
        // levelData starts null and the menu indexes it without a check, so it must be filled
        // before updateCharacterMenu runs.
        GameCanvas.levelData = null;
        GameCanvas.listOffset = 0;
        GameCanvas.chosenItemId = -1;
        GameCanvas.skillList = null;
        GameCanvas.statsChanged = false;
        // One pending entry per stat row, matching statCursor 0 to 3.
        GameCanvas.pendingCosts = new int[4];
        GameCanvas.cameraX = 0;
        GameCanvas.focusIndex = -1;
        GameCanvas.awaitingConfirm = false;
        // confirmCode and animStep must differ, since focusIndex is compared against both.
        GameCanvas.confirmCode = 0;
        GameCanvas.animStep = 1;
        // Two entries give two skill slots; the menu reads only the length.
        GameCanvas.branchTable = new byte[][]{new byte[]{-1, 1}, new byte[]{-1, 1}};
        // All 35 record entries start at -1, so none is listed until set, matching completedCount
        // 0.
        GameCanvas.questProgress = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        GameCanvas.completedCount = 0;
        // These four values are used here only as the last argument of drawSoftKey.
        GameCanvas.menuTopY = 76;
        GameCanvas.keyCodeExit = 84;
        GameCanvas.footerY = 91;
        GameCanvas.bottomY = 93;
        GameCanvas.screenState = -1;
        GameCanvas.sprites = new SpriteFrame[60];
        GameCanvas.needRedraw = true;
        GameCanvas.playerNames = new String[]{"XXX", "XXX", "XXX", "XXX"};
        GameCanvas.selectedSlot = 0;
        // One row of 29 shorts per name, indexed by heroIndex.
        GameCanvas.playerStats = new short[GameCanvas.playerNames.length][29];
        GameCanvas.canPaint = true;
    }

    // ==== from GameCanvas.4.java ====
    /*
     * Static game state and helpers for quests, scripts and dialog. Quest progress lives in
     * questProgress and is moved on by updateQuestStep. It is saved to and read back from byte arrays,
     * together with the small branchTable, in little-endian order. loadScripts cuts a packed blob into
     * per-entry byte arrays; runScript and stopScript then walk those entries to flag, spawn or remove
     * entities. updateDialog pages through strings from lastBank up to lastKeyC - 1, and finishScript
     * keeps calling updateActors while the banner stays open. All fields are static and shared, so
     * loadScripts must run before any other script method.
     */
    public static int defaultCount = 3;
    public static final byte[][] presetTable = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static int selection = 0;
    public static short baseSize = 14;
    public static short padding = 2;
    public static int rowCount = 1;
    /**
     * Script ids in load order; findScriptIndex searches them to map an id to an index into
     * scriptData.
     */
    public static short[] scriptIds;
    /**
     * Per script: -1 after loading, 0 while running, -2 after stopScript; stopScript acts only on
     * values of 0 or more.
     */
    public static short[] scriptFrames;
    /**
     * Highest key frame time found in each script while loading.
     */
    public static short[] itemRecords;

    /**
     * Writes the table row by row from offset and returns the offset just past it, four bytes
     * later for the 2x2 table; data must have room for all four bytes.
     */
    private static int writeBranchTable(byte[] data, int offset) {
        for(int row = 0; row < branchTable.length; ++row) {
            for(int column = 0; column < branchTable[row].length; ++column) {
                data[offset++] = branchTable[row][column];
            }
        }

        return offset;
    }

    /**
     * Reads bytes in the same row-major order writeBranchTable wrote them, so a saved table comes
     * back unchanged, and returns the offset just past it.
     */
    private static int readBranchTable(byte[] data, int offset) {
        for(int row = 0; row < branchTable.length; ++row) {
            for(int column = 0; column < branchTable[row].length; ++column) {
                branchTable[row][column] = data[offset++];
            }
        }

        return offset;
    }

    /**
     * Points row 0, column 0 at the first skillTable row that belongs to the current level's quest
     * and is at step 1, leaving it unchanged when none matches; row 1, column 0 is always cleared
     * to -1.
     */
    private static void initBranches() {
        int[] indices;
        if ((indices = findQuestIndices(levelData[playerIndex][levelIndex], 1)) != null) {
            branchTable[0][0] = (byte)indices[0];
        }

        branchTable[1][0] = -1;
    }

    /**
     * Collects matches into an array sized for every row, then copies just the filled part; a step
     * of -1 matches any step. For example, matches at rows 3 and 7 give {3, 7}. With no match it
     * returns null, not an empty array, so callers must check for null.
     */
    private static int[] findQuestIndices(int questId, int step) {
        int count = 0;
        int[] found = new int[skillTable.length];

        for(int i = 0; i < skillTable.length; ++i) {
            if (skillTable[i][10] == questId && (step == -1 || skillTable[i][9] == step)) {
                found[count++] = i;
            }
        }

        if (count == 0) {
            return null;
        } else {
            int[] result = new int[count];
            System.arraycopy(found, 0, result, 0, count);
            return result;
        }
    }

    /**
     * True when the row belongs to the quest and its step column is at or below the given step, so
     * earlier steps also match.
     */
    private static boolean matchesQuestAt(int questId, int step, int index) {
        if (skillTable[index][10] == questId && skillTable[index][9] <= step) {
            return true;
        }

        return false;
    }

    /**
     * The comparison is strict: with a price of 50, a buyer holding exactly 50 gets false.
     */
    public static boolean hasEnoughCoins(int itemId, Vehicle buyer) {
        if (buyer.mana > skillTable[itemId][8]) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same strict price test as hasEnoughCoins. While paused2 is set the money is not
     * taken, but the stats are still written back; the values are stored as shorts.
     */
    public static void purchaseItem(int itemId, Vehicle buyer, GameActor seller) {
        if (buyer.mana > skillTable[itemId][8]) {
            setShake(4);
            if (!paused2) {
                buyer.mana -= skillTable[itemId][8];
            }

            playerStats[playerIndex][4] = (short)buyer.mana;
            playerStats[playerIndex][3] = (short)buyer.health;
            // When column 4 is set and a seller exists, the seller gets an event at its position
            // shifted down by 8 bits and is handed column 7; otherwise column 7 goes straight to
            // the static player, not to the buyer argument.
            if (skillTable[itemId][4] != -1 && seller != null) {
                addEvent(1, seller.instanceId, skillTable[itemId][4], skillTable[itemId][5], 0, seller.xPos >> 8, seller.yPos >> 8);
                seller.onEvent(buyer, 0, seller.xPos, seller.yPos, skillTable[itemId][7]);
                return;
            }

            player.notifyNearby(skillTable[itemId][7], 288380461637436576L);
        }
    }

    public static int getQuestTier(int index) {
        return skillTable[index][3];
    }

    /**
     * Out-of-range indices return a fallback (24 here, -1 in the two getters below) instead of
     * throwing.
     */
    private static int getQuestSpriteId(int index) {
        return index >= 0 && index < skillTable.length ? skillTable[index][0] : 24;
    }

    private static int getQuestIcon(int index) {
        return index >= 0 && index < skillTable.length ? skillTable[index][1] : -1;
    }

    private static int getQuestLevel(int index) {
        return index >= 0 && index < skillTable.length ? skillTable[index][2] : -1;
    }

    /**
     * The column comes from the shared columnIndex, so changing columnIndex moves both this setter
     * and getBranchValue to another column.
     */
    private static void setBranchValue(int row, int value) {
        branchTable[row][columnIndex] = (byte)value;
    }

    public static int getBranchValue(int row) {
        return branchTable[row][columnIndex];
    }

    /**
     * Gathers every row of the quest whatever its step, then looks for an exact step match; gives
     * the same answer as findQuestIndices(questId, step) != null.
     */
    public static boolean hasQuestStep(int questId, int step) {
        int[] indices;
        if ((indices = findQuestIndices(questId, -1)) == null) {
            return false;
        } else {
            for(int i = 0; i < indices.length; ++i) {
                if (skillTable[indices[i]][9] == step) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Clears progress only; the step targets in questTargets are left as they are.
     */
    private static void resetQuests() {
        for(int i = 0; i < questProgress.length; ++i) {
            questProgress[i] = -1;
        }

        completedCount = 0;
        System.out.println("Reset quest--------------------------DONE");
    }

    /**
     * Layout is the 35 state bytes followed by completedCount as a 4-byte little-endian int, so
     * the returned offset is offset + 39.
     */
    private static int saveQuests(byte[] data, int offset) {
        System.arraycopy(questProgress, 0, data, offset, questProgress.length);
        writeInt(data, offset + questProgress.length, completedCount);
        return offset + questProgress.length + 4;
    }

    /**
     * Reads the same layout saveQuests writes, so it must be given the offset that save used.
     */
    private static int loadQuests(byte[] data, int offset) {
        System.arraycopy(data, offset, questProgress, 0, questProgress.length);
        completedCount = readInt(data, offset + questProgress.length);
        System.out.println("Load quest--------------------------DONE");
        return offset + questProgress.length + 4;
    }

    /**
     * A hintId below 0 means no hint; the title then moves 20 pixels down into the space the hint
     * would have used.
     */
    private static void drawQuestHint(Graphics g, int titleId, int hintId) {
        String hint = null;
        int titleOffset = 0;
        if (hintId > -1) {
            hint = getString(hintId);
        } else {
            titleOffset = 20;
        }

        drawQuestDialog(g, titleId, hint, titleOffset);
    }

    /**
     * Draws the background from sprite 13 first, then the hint wrapped to a width of 118, and the
     * title last, so the title is drawn over the rest.
     */
    private static void drawQuestDialog(Graphics g, int titleId, String hint, int titleOffset) {
        SpriteFrame dialogSprite;
        int frame = (dialogSprite = sprites[13]).getModuleFlags(3, 0);
        dialogSprite.paintFrame(g, frame, 67, 80, 3);
        if (hint != null) {
            sprites[24].paintModule(g, 4, 0, 122, 80, 0, 0, 0);
            drawTextWrapped(g, hint, 64, 79, 3, 0, 0, 118, 0, 255);
        }

        drawText(g, getString(titleId), 64, 51 + titleOffset, 3, 1, 0);
    }

    /**
     * Actions: 0 starts a quest, 1 completes it at once, 2 advances it one step; other values are
     * ignored, and a quest that is already done (-2) ignores every action. Every call first asks
     * for a redraw.
     */
    public static void updateQuestStep(int questId, int action) {
        requestRedraw();
        if (questProgress[questId] == -2) {
            return;
        }
        switch(action) {
            // A start on a quest already in progress does not return here; it breaks out and
            // reaches the completion code below.
            case 0:
                if (questProgress[questId] == -1) {
                    ++completedCount;
                    questProgress[questId] = 0;
                    currentQuest = questId;
                    startStage(29);
                    return;
                }
                break;
            case 1:
                break;
            case 2:
                // Advancing a quest that was never started has no effect.
                if (questProgress[questId] == -1) {
                    return;
                }

                // Trace: quest 5 needs 8 steps. After the start it is at 0, seven advances take it
                // to 7, and the eighth reaches 8, which equals its target, so the quest becomes
                // -2.
                ++questProgress[questId];
                if (questId < questTargets.length && questProgress[questId] == questTargets[questId]) {
                    questProgress[questId] = -2;
                    currentQuest = questId;
                    startStage(29);
                    // Each bonus is a roll from randomRange(10, 100) times stars + 1; a roll of 40
                    // with 2 stars gives 120.
                    bonusKills = randomRange(10, 100) * (levelData[playerIndex][IDX_STARS] + 1);
                    bonusCoins = randomRange(10, 100) * (levelData[playerIndex][IDX_STARS] + 1);
                    return;
                }
                // falls through
            default:
                return;
        }

        // complete the quest at once
        if (questProgress[questId] == -1) {
            // Only a jump straight from -1 adds to the count here, so a quest is counted once
            // whichever way it ends.
            ++completedCount;
        }

        questProgress[questId] = -2;
        currentQuest = questId;
        playSound(7);
        startStage(29);
        bonusKills = randomRange(10, 100) * (levelData[playerIndex][IDX_STARS] + 1);
        bonusCoins = randomRange(10, 100) * (levelData[playerIndex][IDX_STARS] + 1);
    }

    /**
     * Every quest in the group must have been started; with requireProgress it must also have
     * moved past 0, and a done quest (-2) passes both tests. The loop order does not change the
     * result.
     */
    public static boolean isQuestReady(int groupIndex, boolean requireProgress) {
        int[] group;
        for(int i = (group = comboGroups[groupIndex]).length - 1; i >= 0; --i) {
            if (questProgress[group[i]] == -1) {
                return false;
            }

            if (requireProgress && questProgress[group[i]] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Position 0 is at x 118, 1 is at x 64, and 2 or any other value is at x 2, all on row 150.
     */
    private static void drawMenuButton(Graphics g, int position, int frame) {
        int x = 2;
        switch(position) {
            case 0:
                x = 118;
                break;
            case 1:
                x = 64;
                break;
            case 2:
                x = 2;
                break;
            default:
                break;
        }

        sprites[24].paintModule(g, frame, 0, x, 150, 0, 0, 0);
    }

    // little-endian
    public static short readShort(byte[] data, int offset) {
        // Masking each byte with 255 stops sign extension; bytes {0x34, 0x12} give 0x1234.
        return (short)((data[offset++] & 255) + ((data[offset] & 255) << 8));
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte)(value & 255);
        // The value is masked before shifting, so a negative short still writes the right high
        // byte.
        data[offset] = (byte)((value & '\uff00') >> 8);
    }

    public static int readInt(byte[] data, int offset) {
        // The top byte, shifted 24 bits, carries the sign, so bytes {0xFF, 0xFF, 0xFF, 0xFF} read
        // back as -1.
        return (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset] & 255) << 24);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte)(value & 255);
        data[offset++] = (byte)((value & '\uff00') >> 8);
        data[offset++] = (byte)((value & 16711680) >> 16);
        // The cast to byte keeps only the low 8 bits of the shifted value, so the arithmetic shift
        // of a negative int still stores the right top byte.
        data[offset] = (byte)((value & -16777216) >> 24);
    }

    /**
     * Takes the length from the caller and reads no prefix; to read what writeString wrote, read
     * the short length at offset and then call this at offset + 2. The bytes are decoded with the
     * platform's default charset.
     */
    private static String readString(byte[] data, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return new String(bytes);
    }

    /**
     * Writes a 2-byte little-endian length and then the bytes, returning the offset just past
     * them.
     */
    private static int writeString(byte[] data, int offset, String text) {
        byte[] bytes = text.getBytes();
        writeShort(data, offset, (short)bytes.length);
        offset += 2;
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        int end;
        return end = offset + bytes.length;
    }

    /**
     * Layout: a count byte, then for each script a 2-byte id, a 1-byte entry count and two skipped
     * bytes. Each entry is a type byte, one skipped byte and type-specific fields, then a 2-byte
     * key frame count. Each key frame holds a 2-byte time, a command count and commands with
     * arguments of fixed size. Every entry's bytes are copied out whole, so runScript can later
     * read its fields at fixed offsets.
     */
    private static void loadScripts(byte[] data) {
        int offset = 0;
        ++offset;
        short scriptCount;
        // The count is a single signed byte read from position 0.
        scriptData = new byte[scriptCount = (short)data[0]][][];
        scriptIds = new short[scriptCount];
        itemRecords = new short[scriptCount];

        for(int script = 0; script < scriptCount; ++script) {
            short maxKeyFrame = 0;
            short scriptId = readShort(data, offset);
            offset += 2;
            scriptIds[script] = scriptId;
            byte entryCount = data[offset++];
            offset += 2;
            scriptData[script] = new byte[entryCount][];

            for(int entry = 0; entry < entryCount; ++entry) {
                int entryStart = offset;
                byte entryType = data[offset++];
                ++offset;
                switch(entryType) {
                    case 2:
                        offset += 2;
                        break;
                    case 3: {
                        short flagIndex = readShort(data, offset);
                        offset += 2;
                        // A Java long shift uses only the low 6 bits of the count; a flag index of
                        // 3 sets bit 3.
                        flagBits |= 1L << flagIndex;
                        break;
                    }
                    default:
                        break;
                }

                short keyFrameCount = readShort(data, offset);
                offset += 2;

                for(int keyFrame = 0; keyFrame < keyFrameCount; ++keyFrame) {
                    short keyFrameTime = readShort(data, offset);
                    offset += 2;
                    if (keyFrameTime > maxKeyFrame) {
                        maxKeyFrame = keyFrameTime;
                    }

                    byte commandCount = data[offset++];

                    // skip each command's arguments
                    for(int command = 0; command < commandCount; ++command) {
                        // Opcodes not listed here are taken to have no argument bytes; a wrong
                        // size for any opcode shifts every later read out of line.
                        switch(data[offset++] & 255) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                offset += 2;
                                offset += 2;
                                break;
                            case 22:
                            case 42:
                                ++offset;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                offset += 4;
                                break;
                            case 32:
                                offset += 2;
                                break;
                            // Opcode 39 skips two bytes of its own and then falls into the 4-byte
                            // skip below, 6 bytes in all.
                            case 39:
                                offset += 2;
                                // falls through
                            case 38:
                            case 124:
                            case 125:
                                offset += 2;
                                offset += 2;
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 110:
                            case 111:
                            case 112:
                            case 113:
                            case 114:
                            case 121:
                                offset += 2;
                                break;
                            case 106:
                                offset += 2;
                                break;
                            case 116:
                                System.out.println("!!CCMD_NEW_START_MINIGAME, id =" + scriptIds[script] + ", key_frame_time=" + keyFrameTime);
                                offset += 2;
                                offset += 2;
                                break;
                            case 130:
                            case 132:
                            case 133:
                            case 134:
                                offset += 2;
                                break;
                            case 131:
                            case 135:
                            case 136:
                                offset += 4;
                                break;
                            case 137:
                                offset += 4;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Covers everything from the type byte to the end of the last command, so the copy
                // below holds the whole entry.
                int entryLength = offset - entryStart;
                // two extra bytes at the end hold the entry's runtime state
                scriptData[script][entry] = new byte[entryLength + 2];
                System.arraycopy(data, entryStart, scriptData[script][entry], 0, entryLength);
            }

            // maxKeyFrame starts at 0, so a script with no key frames, or only negative times,
            // records 0.
            itemRecords[script] = maxKeyFrame;
        }

        // Every script starts at -1 (loaded, not running), and all scriptFlags bits start cleared.
        scriptFrames = new short[scriptCount];
        int length = scriptFrames.length;

        for(int i = 0; i < length; ++i) {
            scriptFrames[i] = -1;
        }

        scriptFlags = new byte[scriptCount];
    }

    /**
     * Linear search returning the first index whose id matches, or -1 when none does.
     */
    public static int findScriptIndex(int scriptId) {
        int length = scriptIds.length;

        for(int i = 0; i < length; ++i) {
            if (scriptIds[i] == scriptId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Does nothing while the player's health is 0 or less. Marks the script as running and clears
     * the dialog range, then gives each entry a state of 4, or 6 for types 2 and 3, stored in its
     * last two bytes.
     */
    public static void runScript(int scriptIndex) {
        if (player.health <= 0) {
            return;
        }
        byte[][] entries = scriptData[scriptIndex];
        scriptFrames[scriptIndex] = 0;
        scriptFlags[scriptIndex] = (byte)(scriptFlags[scriptIndex] | 1);
        bannerPending = true;
        int entryCount = entries.length;
        lastItem = -1;
        lastBank = -1;
        lastKeyC = -1;

        for(int i = 0; i < entryCount; ++i) {
            byte[] entry = entries[i];
            byte entryType = entry[0];
            int state = 4;
            switch(entryType) {
                case 1:
                    bannerState = 1;
                    break;
                case 2: {
                    // Reads the 2-byte field after the type byte and the skipped byte, as an
                    // entity id.
                    MapObject actor = findEntity(readShort(entry, 2));
                    actor.flags |= 0x40000000;
                    if (actor == player) {
                        player.onEvent(null, 28, 0, 0, 0);
                    }

                    state = 6;
                    break;
                }
                case 3: {
                    short spriteIndex = readShort(entry, 2);
                    if ((scriptFlags[scriptIndex] & 2) == 0) {
                        MapObject actor;
                        // An empty sprite slot falls back to sprite 0; slots 2 and 1 also get the
                        // first entry of their appearance list.
                        if (sprites[spriteIndex] == null) {
                            actor = spawnEntity(24, 0, 0, 0);
                        } else {
                            actor = spawnEntity(24, spriteIndex, 0, 0);
                            if (spriteIndex == 2) {
                                ((GameActor) actor).attrs = Soldier.frameSetSmall[0];
                            } else if (spriteIndex == 1) {
                                ((GameActor) actor).attrs = Soldier.frameSetSpecial[0];
                            }
                        }

                        // the entry now holds the spawned entity's id
                        writeShort(entry, 2, (short)actor.instanceId);
                        actor.flags |= 0x40002300;
                    }

                    state = 6;
                    break;
                }
                default:
                    break;
            }

            writeShort(entry, entry.length - 2, (short)state);
        }
    }

    /**
     * Works only on a running script (scriptFrames 0), so stopping one that is loaded or already
     * stopped does nothing. It sets bit 4 and clears bit 1, the reverse of runScript.
     */
    private static void stopScript(int scriptIndex) {
        if (scriptFrames[scriptIndex] < 0) {
            return;
        }
        byte[][] entries = scriptData[scriptIndex];
        scriptFrames[scriptIndex] = -2;
        scriptFlags[scriptIndex] = (byte)(scriptFlags[scriptIndex] | 4);
        scriptFlags[scriptIndex] = (byte)(scriptFlags[scriptIndex] & ~1);
        int entryCount = entries.length;

        for(int i = 0; i < entryCount; ++i) {
            byte[] entry = entries[i];
            switch(entry[0]) {
                case 1:
                    // The banner is only marked closed when lastSelected is 1 or less.
                    if (lastSelected <= 1) {
                        bannerState = 2;
                    }
                    break;
                case 2: {
                    MapObject actor = findEntity(readShort(entry, 2));
                    if (actor == null) {
                        break;
                    }
                    // The mask is the complement of 0x40000000, clearing exactly the bit runScript
                    // set on this entity.
                    actor.flags &= 0xbfffffff;
                    actor.onEvent(actor, 25, 0, 0, 0);
                    break;
                }
                case 3: {
                    short entityId = readShort(entry, 2);
                    if ((scriptFlags[scriptIndex] & 2) == 0) {
                        MapObject actor = findEntity(entityId);
                        if (actor == null) {
                            break;
                        }
                        // put the entity's animation index back into the entry
                        writeShort(entry, 2, (short)actor.sprite.type);
                        actor.deactivate(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns to screen state 2, substate 0, drops the active item and turns painting back on.
     */
    private static void resetGameState() {
        activeItem = -1;
        screenState = 2;
        subState = 0;
        playSound(18);
        menuSelection = 0;
        canPaint = true;
    }

    /**
     * The two values passed to setDataValue are chosen only by whether the speaker text is exactly
     * "NPC".
     */
    private static void showNpcPortrait() {
        if (statusText.equals("NPC")) {
            setDataValue(activeItem, 4, 1, 1269);
        } else {
            setDataValue(activeItem, 4, 1, 1061);
        }

    }

    /**
     * Runs once per frame while a dialog is shown. Pressing the first key set reveals 3 more steps
     * of the line, or moves to the next string once the line is nearly done. The second key, while
     * the banner is open, ends the dialog at once. Each frame then pushes the current string index
     * and frameCounter into activeItem.
     */
    private static void updateDialog() {
        int separator;
        String line;
        if (!cameraLocked) {
            if (gameRunning) {
                gameRunning = false;
                line = getStringByIndex(lastBank);
                // text before '#' is the speaker
                if ((separator = line.indexOf("#", 0)) != -1) {
                    statusText = line.substring(0, separator);
                } else {
                    statusText = "";
                }

                // With no '#' the separator is -1, so substring(0) keeps the whole line;
                // "Bob#Hello" gives speaker "Bob" and text "Hello".
                line = line.substring(separator + 1, line.length());
                layoutLines(line, 95, 0);
                frameCounter = 0;
                scrollTarget = entityCount2 / 2;
            }

            if (isKeyJustPressed(16416)) {
                requestRedraw();
                // With scrollTarget 10 and frameCounter 6, 6 + 3 < 10 so the counter grows to 9;
                // on the next press 9 + 3 >= 10, so the next string is loaded.
                if (frameCounter + 3 >= scrollTarget) {
                    // lastKeyC is one past the last string, so reaching lastKeyC - 1 ends the
                    // dialog instead of reading on.
                    if (lastBank == lastKeyC - 1) {
                        resetGameState();
                        return;
                    }

                    ++lastBank;
                    line = getStringByIndex(lastBank);
                    if ((separator = line.indexOf("#", 0)) != -1) {
                        statusText = line.substring(0, separator);
                    } else {
                        statusText = "";
                    }

                    line = line.substring(separator + 1, line.length());
                    layoutLines(line, 95, 0);
                    frameCounter = 0;
                    scrollTarget = entityCount2 / 2;
                    playSound(17);
                } else {
                    frameCounter += 3;
                    playSound(17);
                }
            } else if (isKeyJustPressed(32768) && bannerState == 1) {
                requestRedraw();
                resetGameState();
                finishScript();
                playSound(18);
                return;
            }

            bannerVisible = true;
            activeItem = identity(6);
            showNpcPortrait();
            setDataValue(activeItem, 3, 1, lastBank);
            setDataValue(activeItem, 3, 2, 9);
            setDataValue(activeItem, 3, 6, 8);
            setDataValue(activeItem, 3, 3, 32);
            setDataValue(activeItem, 3, 9, 3);
            setDataValue(activeItem, 3, 7, 95);
            setDataValue(activeItem, 3, 8, frameCounter);
            if (bannerState == 1) {
                // dialogY is passed as the frame argument of drawMenuButton; position 0 puts the
                // button at the right.
                drawMenuButton(screenGraphics, 0, dialogY);
            }

        } else {
            resetGameState();
        }
    }

    /**
     * Script action 3: closes the cutscene banner, as stopScript does for a banner entry.
     */
    private static void runSpecialEvent() {
        bannerState = 2;
    }

    /**
     * Script opcode 127, the counterpart of opcode 126: shows the HUD again.
     */
    private static void resumeControl() {
        hudVisible = true;
    }

    /**
     * Opens quest hint screen 32 for the given quest.
     */
    private static void showHint(int quest) {
        currentQuest = quest;
        screenState = 32;
        requestRedraw();
    }

    /**
     * Forgets the dialog range and reveal progress, but keeps statusText and bannerState.
     */
    private static void clearDialogState() {
        lastBank = -1;
        lastKeyC = -1;
        frameCounter = 0;
    }

    /**
     * Blocks the caller, calling updateActors while the banner is open and the screen is in state
     * 2; the loop itself changes neither value, so it ends only when updateActors changes one of
     * them. cameraLocked stays set the whole time, so updateDialog only resets the state instead
     * of paging.
     */
    private static void finishScript() {
        cameraLocked = true;

        while(bannerState == 1 && screenState == 2) {
            updateActors();
            idleTimer = 0;
        }

        cameraLocked = false;
        bannerPending = false;
        resetGameState();
    }

    // ==== from GameCanvas.5.java ====
    /*
     * Holds the game's shared state in static fields and runs two kinds of per-frame logic over it: a
     * keyframed script interpreter and a two-mode item list screen. updateScripts walks every running
     * script's tracks. It fires the opcodes whose keyframe matches the current frame, then moves the
     * camera or an entity a share of the way toward the next movement target. It saves each track's
     * read offset in the track's last two bytes, so the next call resumes there. paintTitle repaints
     * the list screen only while needRedraw is set, then reads key presses itself and changes the
     * category, item, mode or screenState. Both parts talk to the rest of the game only through these
     * statics and helper calls.
     */


    /**
     * Every field is static, so the interpreter and the list screen read and write the same
     * process-wide state directly rather than through an object.
     */
    public static int currentLevel;
    public static int score;
    public static boolean gameOver = false;
    public static int[] categoryMasks = {2, 8, 128, 512, 2, 2};
    public static int lives = 2;
    public static int maxLives = 5;
    /**
     * Six rows that listCursor walks through in paintTitle, wrapping at both ends. The first value
     * of each row equals that row's index.
     */
    public static int[][] categoryTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int speed = 1;
    public static int hintIndex = 0;
    /**
     * Set only while paintTitle calls the item drawing helpers in modes 4 and 5, and cleared right
     * after those calls.
     */
    public static boolean listDrawing = false;
    public static int itemColumns = 2;
    public static byte pendingAction = 0;
    public static short statHealth = 14;
    public static short statAttack = 2;
    public static short statDefense = 5;
    public static short statAgility = 2;
    public static short statLuck = 2;
    public static int itemSpacing = 8;
    public static int listX = 0;
    public static int rowHeight = 8;
    public static int listY = 90;
    public static int highlighted = -1;
    public static int highlightTimer = 0;
    public static int pageCount = 1;
    public static int dialogueId = 0;
    public static int labelOk = 79;
    /**
     * labelBack, footerY and keyCodeExit are passed as the last argument to drawMenuButton in
     * paintTitle.
     */
    public static int labelBack = 76;
    /**
     * Set to its argument by script action 23 of opcode 38.
     */
    public static int pendingTrigger;
    /**
     * Reset at the start of each updateScripts call, then counts the camera tracks processed in
     * that call.
     */
    public static int cameraScriptCount;
    /**
     * nextMap is the first string of the dialog opcode 137 opened last; with lastKeyC it is
     * compared against the opcode's arguments, so a repeated request for the same dialog is
     * ignored. -1 means none has been requested yet.
     */
    public static int nextMap = -1;
    public static boolean textPending = false;
    public static boolean levelEnded;
    /**
     * Holds entities whose 0x10 flag a script set. Each is added at most once because of the
     * contains checks, and opcode 112 removes it when it clears that flag.
     */
    /**
     * Handle returned by openDialog(6) in the script actions, used by the setDialogParam calls
     * that follow it.
     */
    public static int dialogId = -1;
    public static boolean inCutscene = false;
    /**
     * skipRequested asks opcode 137 to abort its script, while skipLocked, toggled by opcode 138,
     * blocks that abort. Taking a skip clears both.
     */
    public static boolean skipRequested = false;
    public static boolean skipLocked = false;
    public static SpriteFrame overlaySprite = null;
    /**
     * Scales the countdown of opcode 39 action 7: each frame subtracts arg2 * frameTime, cast back
     * to int.
     */
    public static long frameTime;
    /**
     * camX and camY are moved by camera tracks. cameraJump is raised when one step reaches
     * 128 horizontally or 150 vertically, and nothing here clears it. cameraMode is set to 1
     * whenever a camera track runs.
     */
    public static boolean cameraJump;
    public static int cameraMode;
    /**
     * When set, opcode 124 spawns no effect.
     */
    public static boolean effectsDisabled;
    /**
     * Cleared by opcode 126 whenever a block containing it is parsed.
     */
    public static boolean hudVisible;
    /**
     * -1 means no countdown. Opcode 39 action 7 sets the id and keeps lowering countdownValue from
     * 260000.
     */
    public static int countdownId = -1;
    public static int countdownValue;
    /**
     * Set to its argument by script action 21 of opcode 38.
     */
    public static int pendingEvent;

    // Advances every running script by one frame. Returns the number of running
    // foreground scripts, or -1 when a map change or a skip interrupted them.
    private static int updateScripts() {
        // Counts only scripts without flag bit 2. It is the return value unless a map change or
        // skip returns -1 first.
        int running = 0;
        cameraScriptCount = 0;
        int count = scriptIds.length;
        for (int script = 0; script < count; script++) {
            // A negative frame means the script is idle and all of its tracks are skipped.
            if (scriptFrames[script] >= 0) {
                if ((scriptFlags[script] & 2) == 0) {
                    running++;
                }
                // Stays true only if no processed track has a keyframe still ahead. A track whose
                // entity cannot be found leaves it unchanged.
                boolean finished = true;
                byte[][] tracks = scriptData[script];
                // Post-increment: frame is this update's value, and the stored counter already
                // points at the next one. A script at 0 handles frame 0 now and frame 1 on the
                // next call.
                short frame = scriptFrames[script]++;
                for (byte[] track : tracks) {
                    // type 1 drives the camera, types 2 and 3 drive an entity
                    byte type = track[0];
                    // Stays null for tracks that are not type 2 or 3. That is why the movement
                    // step at the end uses camX and camY for type 1 instead of an entity.
                    MapObject entity = null;
                    switch (type) {
                        case 2:
                        case 3:
                            {
                                // When the id does not resolve, this break leaves the switch and
                                // skips the whole track for this frame, leaving its saved offset
                                // untouched.
                                if ((entity = findEntity(readShort(track, 2))) == null) {
                                    break;
                                }
                                // Marks the entity as driven by a script.
                                entity.flags |= 0x40000000;
                                // onScriptStart runs on every frame this track is processed while
                                // bit 0x10000 of the entity's flags is clear.
                                if ((entity.flags & 0x10000) == 0) {
                                    entity.activate();
                                }
                            }
                        // Types 2 and 3 fall through into this block once their entity is
                        // resolved. Every other type, including camera type 1, enters it directly.
                        default:
                            {
                                // the last two bytes of a track hold the read position
                                int pos = readShort(track, track.length - 2);
                                // end stops the scan before the two offset bytes. Starting at the
                                // saved offset means blocks already passed are not read again.
                                int end = track.length - 2;
                                int targetX = 0;
                                int targetY = 0;
                                // targetFrame stays -1 unless an op supplies a movement target,
                                // and then the camera or entity is not moved this frame.
                                short targetFrame = -1;
                                // Each block is a 2-byte keyframe, a 1-byte op count, then the ops
                                // with their inline arguments. The loop walks blocks until one
                                // supplies a movement target.
                                while (pos < end) {
                                    short keyFrame = readShort(track, pos);
                                    // A keyframe still in the future keeps the script alive. When
                                    // it is exactly the next frame, this block's start is saved so
                                    // the next call begins here. For example, at frame 4 a block
                                    // keyed 5 is saved, but one keyed 9 is not.
                                    if (frame < keyFrame) {
                                        finished = false;
                                        if (frame + 1 == keyFrame) {
                                            writeShort(track, track.length - 2, (short) pos);
                                        }
                                    }
                                    pos += 2;
                                    byte opCount = track[pos++];
                                    boolean hasTarget = false;
                                    // Every op's arguments are consumed even when its keyframe is
                                    // not current, because that is the only way to reach the next
                                    // op or block.
                                    for (int op = 0; op < opCount; op++) {
                                        int opcode;
                                        // Masking with 0xff reads the opcode as unsigned, so
                                        // stored values above 127, such as 133 to 138, match their
                                        // cases.
                                        switch (opcode = track[pos++] & 0xff) {
                                            case 11:
                                            case 12:
                                            case 21:
                                            case 31:
                                            case 41:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    // Absolute targets count for any block at or ahead
                                                    // of the current frame. The first one found becomes
                                                    // the point to reach at that keyframe, and opcode 12
                                                    // subtracts 64 from x and 75 from y first.
                                                    if (keyFrame >= frame) {
                                                        targetX = arg1;
                                                        targetY = arg2;
                                                        if (opcode == 12) {
                                                            targetX -= 64;
                                                            targetY -= 75;
                                                        }
                                                        targetFrame = keyFrame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 22:
                                            case 42:
                                                {
                                                    int newState = track[pos++] & 0xff;
                                                    // Fires only on the exact keyframe and skips
                                                    // setState when the entity is already in that state.
                                                    // Entering state 3 or 4 while drawn with sprites[8]
                                                    // also shows hint 4.
                                                    if (keyFrame == frame) {
                                                        if (newState != entity.state) {
                                                            ((GameActor) entity).setState(newState);
                                                        }
                                                        if (entity.sprite == sprites[8] && (newState == 3 || newState == 4)) {
                                                            showHint(4);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 23:
                                            case 43:
                                                {
                                                    int mask = readInt(track, pos);
                                                    pos += 4;
                                                    if (keyFrame == frame) {
                                                        // Bit 0x800000 in the stored mask is replaced by bit
                                                        // 8 before use. For example, 0x800001 becomes 0x9
                                                        // and is then ORed into the flags.
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | 8;
                                                        }
                                                        entity.flags |= mask;
                                                    }
                                                    break;
                                                }
                                            case 24:
                                            case 44:
                                                {
                                                    int mask = readInt(track, pos);
                                                    pos += 4;
                                                    if (keyFrame == frame) {
                                                        // Same bit translation as opcodes 23 and 43, but the
                                                        // resulting mask is cleared from the flags instead.
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | 8;
                                                        }
                                                        entity.flags &= ~mask;
                                                    }
                                                    break;
                                                }
                                            case 32:
                                                // Only steps past a 2-byte argument.
                                                pos += 2;
                                                break;
                                            case 38:
                                                {
                                                    int action = readShort(track, pos);
                                                    pos += 2;
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Action ids are taken as absolute values, so -7
                                                        // behaves like 7.
                                                        if (action < 0) {
                                                            action = -action;
                                                        }
                                                        switch (action) {
                                                            case 1:
                                                                // Opens dialog 6 with arg1 as parameter 3, and for a
                                                                // type 8 entity also with its params[11] as
                                                                // parameter 2. The same arg1 is queued as event 6,
                                                                // and the player receives event 26.
                                                                dialogId = identity(6);
                                                                setDataValue(dialogId, 3, 1, arg1);
                                                                if (entity != null && entity.kind == 8) {
                                                                    setDataValue(dialogId, 2, 1, entity.data[11]);
                                                                }
                                                                setAction((byte) 6, arg1);
                                                                player.onEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2:
                                                                setAction((byte) 4, -1);
                                                                break;
                                                            case 3:
                                                                runSpecialEvent();
                                                                break;
                                                            case 7:
                                                                {
                                                                    acquireEntity(arg1);
                                                                    break;
                                                                }
                                                            case 8:
                                                                {
                                                                    MapObject target;
                                                                    if ((target = acquireEntityFlagged(arg1, false)) != null) {
                                                                        target.flags |= 0x80;
                                                                    }
                                                                    break;
                                                                }
                                                            case 14:
                                                                setAction((byte) 18, arg1);
                                                                break;
                                                            case 15:
                                                                setAction((byte) 19, arg1);
                                                                break;
                                                            case 17:
                                                                {
                                                                    int index;
                                                                    // Stops the script with id arg1. A negative index,
                                                                    // meaning the id was not found, is ignored.
                                                                    if ((index = findScriptIndex(arg1)) >= 0) {
                                                                        stopScript(index);
                                                                    }
                                                                    break;
                                                                }
                                                            case 18:
                                                                {
                                                                    // Ends the level and returns at once. Later tracks
                                                                    // and scripts are not advanced in this call, and
                                                                    // this script's finished check is skipped.
                                                                    autoSave();
                                                                    inCutscene = false;
                                                                    screenState = 40;
                                                                    levelEnded = true;
                                                                    playSound(7);
                                                                    requestRedraw();
                                                                    return running;
                                                                }
                                                            case 21:
                                                                pendingEvent = arg1;
                                                                break;
                                                            case 23:
                                                                pendingTrigger = arg1;
                                                                break;
                                                            case 24:
                                                                // Only the argument -1 raises counter 14 by one; any
                                                                // other value does nothing.
                                                                if (arg1 == -1) {
                                                                    updateQuestStep(14, 2);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 39:
                                                {
                                                    // Three shorts are always consumed. Actions 1, 3, 4
                                                    // and 5 fire only on the exact keyframe, while
                                                    // action 7 also keeps running on every later frame.
                                                    short action = readShort(track, pos);
                                                    pos += 2;
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        switch (action) {
                                                            case 1:
                                                                dialogId = identity(6);
                                                                // Same as action 1 of opcode 38, except that
                                                                // parameter 2 comes from arg2 rather than from the
                                                                // entity.
                                                                setDataValue(dialogId, 2, 1, arg2);
                                                                setDataValue(dialogId, 3, 1, arg1);
                                                                setAction((byte) 6, arg1);
                                                                player.onEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 3:
                                                                {
                                                                    MapObject target;
                                                                    if ((target = findEntity(arg1)) != null) {
                                                                        // ORs arg2 into the target's flags. Only when arg2
                                                                        // is exactly 16 and the target has bit 0x10000 is it
                                                                        // also added to activeEntities, and never twice.
                                                                        target.flags |= arg2;
                                                                    }
                                                                    if (arg2 == 16 && target != null
                                                                            && (target.flags & 0x10000) != 0
                                                                            && !clickableList.contains(target)) {
                                                                        clickableList.addElement(target);
                                                                    }
                                                                    break;
                                                                }
                                                            case 4:
                                                                {
                                                                    MapObject target;
                                                                    if ((target = findEntity(arg1)) != null) {
                                                                        target.flags &= ~arg2;
                                                                    }
                                                                    break;
                                                                }
                                                            case 5:
                                                                {
                                                                    MapObject target;
                                                                    // Only a Vehicle (hero) target is affected. setAction(0) is
                                                                    // issued before the requested action.
                                                                    if ((target = findEntity(arg1)) instanceof Vehicle) {
                                                                        ((Vehicle) target).setState(0);
                                                                        ((Vehicle) target).setState(arg2);
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // For example, with arg2 = 2 and frameTime = 40, the
                                                    // keyframe sets 260000 and subtracts 80, giving
                                                    // 259920. Each later frame subtracts another 80.
                                                    if (frame >= keyFrame && action == 7) {
                                                        countdownId = arg1;
                                                        if (keyFrame == frame) {
                                                            countdownValue = 260000;
                                                        }
                                                        countdownValue = (int) (countdownValue - arg2 * frameTime);
                                                    }
                                                    break;
                                                }
                                            case 101:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Same effect as action 7 of opcode 38, in an
                                                        // encoding with a single argument.
                                                        acquireEntity(arg1);
                                                    }
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    MapObject target;
                                                    // Same effect as action 8 of opcode 38: the entity
                                                    // with id arg1, when found, gets flag 0x80.
                                                    if (keyFrame == frame && (target = acquireEntityFlagged(arg1, false)) != null) {
                                                        target.flags |= 0x80;
                                                    }
                                                    break;
                                                }
                                            case 103:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        playSound(arg1);
                                                    }
                                                    break;
                                                }
                                            case 104:
                                                // Steps past its 2-byte argument; progress is
                                                // committed only on the exact keyframe.
                                                pos += 2;
                                                if (keyFrame == frame) {
                                                    autoSave();
                                                }
                                                break;
                                            case 106:
                                                pos += 2;
                                                break;
                                            case 107:
                                                // Opcodes from here act on this track's own entity,
                                                // mostly only on the exact keyframe.
                                                if (keyFrame == frame) {
                                                    entity.flags |= 0x800;
                                                }
                                                break;
                                            case 108:
                                                if (keyFrame == frame) {
                                                    entity.deactivate(false);
                                                    entity.flags |= 0x80;
                                                }
                                                break;
                                            case 109:
                                                if (keyFrame == frame) {
                                                    entity.deactivate(true);
                                                }
                                                break;
                                            case 110:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Passes arg1 to the entity as event 22.
                                                        entity.onEvent(null, 22, 0, 0, arg1);
                                                    }
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Sets the given flags. If they include 0x10, the
                                                        // entity also joins activeEntities unless it is
                                                        // already there.
                                                        entity.flags |= arg1;
                                                        if ((arg1 & 0x10) != 0 && !clickableList.contains(entity)) {
                                                            clickableList.addElement(entity);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 112:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Clears the given flags. Clearing 0x10 also takes
                                                        // the entity out of activeEntities.
                                                        entity.flags &= ~arg1;
                                                        if ((arg1 & 0x10) != 0) {
                                                            clickableList.removeElement(entity);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 113:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    // Counts only for blocks whose keyframe has already
                                                    // passed. x is the entity's whole-pixel position
                                                    // plus arg1 times (keyFrame - frame + 1): keyframe 3
                                                    // at frame 5 gives a multiplier of -1.
                                                    if (keyFrame < frame) {
                                                        targetX = (entity.xPos >> 8) + arg1 * (keyFrame - frame + 1);
                                                        targetY = entity.yPos >> 8;
                                                        targetFrame = frame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 114:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    // Vertical relative move for a passed keyframe.
                                                    // targetFrame is the current frame, so the step's
                                                    // divisor is 1, and the entity lands arg1 pixels
                                                    // away with its sub-pixel bits dropped.
                                                    if (keyFrame < frame) {
                                                        targetX = entity.xPos >> 8;
                                                        targetY = (entity.yPos >> 8) + arg1;
                                                        targetFrame = frame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 115:
                                                // Holds position: the target is where the camera or
                                                // entity already is, so it stays still until the
                                                // keyframe, and later blocks are not reached.
                                                if (keyFrame >= frame) {
                                                    if (type == 1) {
                                                        targetX = camX;
                                                        targetY = camY;
                                                    } else {
                                                        targetX = entity.xPos >> 8;
                                                        targetY = entity.yPos >> 8;
                                                    }
                                                    targetFrame = keyFrame;
                                                    hasTarget = true;
                                                }
                                                break;
                                            case 117:
                                                if (keyFrame == frame) {
                                                    // Opcodes 117 and 118 set and clear entity flag
                                                    // 0x200000 on the exact keyframe.
                                                    entity.flags |= 0x200000;
                                                }
                                                break;
                                            case 118:
                                                if (keyFrame == frame) {
                                                    entity.flags &= ~0x200000;
                                                }
                                                break;
                                            case 121:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        ((GameActor) entity).setBehavior(arg1);
                                                    }
                                                    break;
                                                }
                                            case 124:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame && !effectsDisabled) {
                                                        // Spawns effect 7 tied to the entity's id, or to -1
                                                        // when entity flag 8 is set, unless effectsDisabled
                                                        // is on.
                                                        addEvent(7, (entity.flags & 8) == 0 ? entity.instanceId : -1, arg1, 0, 0, arg2, 1);
                                                    }
                                                    break;
                                                }
                                            case 125:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    // Target relative to the entity's whole-pixel
                                                    // position as read on this frame, applied to any
                                                    // block at or ahead of the current frame.
                                                    if (keyFrame >= frame) {
                                                        targetX = (entity.xPos >> 8) + arg1;
                                                        targetY = (entity.yPos >> 8) + arg2;
                                                        targetFrame = keyFrame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 126:
                                                // Runs whenever the block is parsed, without a
                                                // keyframe check.
                                                hudVisible = false;
                                                break;
                                            case 127:
                                                if (keyFrame == frame) {
                                                    resumeControl();
                                                }
                                                break;
                                            case 128:
                                                if (keyFrame == frame) {
                                                    // Toggles, so two such keyframes restore the earlier
                                                    // value; opcode 129 does the same for scriptedInput.
                                                    Vehicle.isPaused = !Vehicle.isPaused;
                                                }
                                                break;
                                            case 129:
                                                if (keyFrame == frame) {
                                                    Vehicle.isBusy = !Vehicle.isBusy;
                                                }
                                                break;
                                            case 133:
                                            case 134:
                                                dialogueId = readShort(track, pos);
                                                pos += 2;
                                                // Runs whenever the block is parsed, with no
                                                // keyframe check. It stores the offset just past the
                                                // id as the track's resume point and ends the block
                                                // scan through hasTarget, without moving anything
                                                // unless an earlier op set a target.
                                                updateQuestStep(dialogueId, 0);
                                                writeShort(track, track.length - 2, (short) pos);
                                                hasTarget = true;
                                                playSound(8);
                                                break;
                                            case 135:
                                            case 136:
                                                dialogueId = readShort(track, pos);
                                                pos += 2;
                                                pos += 2;
                                                // Starts dialogue mode 1 after skipping a second
                                                // short, also with no keyframe check, and the scan
                                                // continues.
                                                updateQuestStep(dialogueId, 1);
                                                break;
                                            case 137:
                                                {
                                                    // Checked before the arguments are read. A pending
                                                    // skip that is not locked stops this script and
                                                    // returns -1 without any map change.
                                                    if (skipRequested && !skipLocked) {
                                                        stopScript(script);
                                                        skipLocked = false;
                                                        skipRequested = false;
                                                        return -1;
                                                    }
                                                    short map = readShort(track, pos);
                                                    pos += 2;
                                                    short spawn = readShort(track, pos);
                                                    pos += 2;
                                                    // A request for the destination already stored is
                                                    // ignored, and parsing continues with the next op.
                                                    if (map == nextMap && spawn == lastKeyC) {
                                                        break;
                                                    }
                                                    // Opens the dialog of strings map to spawn - 1 on
                                                    // pause sub-state 30 and returns -1 with gameRunning
                                                    // set. Other tracks and scripts are not advanced in
                                                    // this call.
                                                    nextMap = map;
                                                    lastKeyC = spawn;
                                                    lastBank = nextMap;
                                                    requestRedraw();
                                                    startStage(30);
                                                    gameRunning = true;
                                                    return -1;
                                                }
                                            case 138:
                                                // Toggled each time the block is parsed, with no
                                                // keyframe check.
                                                skipLocked = !skipLocked;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Blocks without a target only fire their ops, and the scan
                                    // moves on to the next block.
                                    if (!hasTarget) {
                                        continue;
                                    }
                                    // A block due now that also has a target: the following block
                                    // becomes the resume point if it is keyed to the next frame,
                                    // because this one is not needed again.
                                    if (frame == keyFrame && pos < end) {
                                        finished = false;
                                        if (frame + 1 == readShort(track, pos)) {
                                            writeShort(track, track.length - 2, (short) pos);
                                        }
                                    }
                                    // The scan stops at the first block that supplies a target.
                                    break;
                                }
                                if (type == 1) {
                                    cameraScriptCount++;
                                    cameraMode = 1;
                                    if (targetFrame >= 0) {
                                        // The remaining distance is split evenly over the frames
                                        // left, counting this one. With the camera at 0, target
                                        // 100 at keyframe 10 and frame 6, the step is 100/5 = 20.
                                        // The next frame gives (100-20)/4 = 20, and at frame 10
                                        // the divisor is 1, so the camera lands on 100.
                                        int stepX = (targetX - camX) / (targetFrame - frame + 1);
                                        int stepY = (targetY - camY) / (targetFrame - frame + 1);
                                        // A single step of 128 or more horizontally, or 150 or
                                        // more vertically, raises cameraJump.
                                        if (stepX >= 128 || stepX <= -128 || stepY >= 150 || stepY <= -150) {
                                            cameraJump = true;
                                        }
                                        camX += stepX;
                                        camY += stepY;
                                    }
                                } else if (entity != null && targetFrame >= 0) {
                                    // Entity coordinates carry 8 fractional bits, so the pixel
                                    // target is shifted up to match. Pixel 10 becomes 2560, and
                                    // the same even split as the camera then applies.
                                    int fixedX = targetX << 8;
                                    int fixedY = targetY << 8;
                                    entity.xPos += (fixedX - entity.xPos) / (targetFrame - frame + 1);
                                    entity.yPos += (fixedY - entity.yPos) / (targetFrame - frame + 1);
                                    entity.computeBox();
                                }
                                break;
                            }
                    }
                }
                // A script ends when none of its tracks had a future keyframe. A script with flag
                // bit 2 is stopped and then restarted right away, so it loops.
                if (finished) {
                    stopScript(script);
                    if ((scriptFlags[script] & 2) != 0) {
                        runScript(script);
                    }
                }
            }
        }
        return running;
    }

    /**
     * Draws the two-mode item list screen and handles its input in the same call. The static
     * frame, title and list are repainted only while needRedraw is set, and the selection and
     * buttons are drawn on every call. Keys either browse categories and items while inMenu is
     * true, or otherwise switch credits between 4 and 5.
     */
    private static void paintTitle(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
            // The clip and the gradient cover 128 by 160, the area all the other coordinates here
            // assume.
            g.setClip(0, 0, 128, 160);
            fillGradient(g, 0, 0, 128, 160, 2234896, 5391404, false, false);
            if (!inMenu) {
                sprites[28].paintModule(g, 0, 0, 1, 5, 0, 0, 0);
                sprites[28].paintModule(g, 1, 0, 122, 5, 0, 0, 0);
            }
            // credits is 4 or 5 here, which selects string 1204 or 1205.
            drawText(g, getString(1204 + (credits - 4)), 64, 5, 17, 1, 0);
            g.setColor(16777215);
            if (!inMenu) {
                g.drawRoundRect(6, 2, 113, 14, 6, 6);
                g.setColor(2103312);
            }
            g.drawRoundRect(2, 18, 124, 125, 10, 10);
            sprites[28].paintModule(g, 0, 0, 30, 25, 0, 0, 0);
            sprites[28].paintModule(g, 1, 0, 115, 25, 0, 0, 0);
            // Mode 4 shows the confirm button only for an affordable item, and mode 5 only when in
            // the list and the item is usable. listDrawing brackets the drawing helpers.
            switch (credits) {
                case 4:
                    listDrawing = true;
                    drawSelectedItem(g, -20);
                    drawHeroPortrait(g, 17, 120);
                    if (itemList != null && canAfford(itemList[itemIndex])) {
                        drawMenuButton(g, 2, footerY);
                    }
                    listDrawing = false;
                    break;
                case 5:
                    listDrawing = true;
                    drawSelectedItem(g, -20);
                    drawHeroPortrait(g, 17, 120);
                    if (inMenu && itemList != null && isUsable(itemList[itemIndex])) {
                        drawMenuButton(g, 2, keyCodeExit);
                    }
                    listDrawing = false;
                    break;
                default:
                    break;
            }
        }
        // Drawn outside the needRedraw block, so the selection is refreshed on every call.
        drawScrollingItemNames(g, -20);
        drawMenuButton(g, 0, labelBack);
        if (!inMenu) {
            drawMenuButton(g, 2, footerY);
        }
        if (inMenu) { // listována kategorie
            // Both directions wrap across the categoryTable rows, reset scrolling and rebuild
            // itemList. The second argument is true in mode 5.
            if (isKeyJustPressed(0x1010)) {
                playSound(17);
                listCursor--;
                if (listCursor < 0) {
                    listCursor = categoryTable.length - 1;
                }
                resetListSelection();
                itemList = listItemsOfType(listCursor, credits != 4);
                needRedraw = true;
            } else if (isKeyJustPressed(0x2040)) {
                playSound(17);
                listCursor++;
                if (listCursor > categoryTable.length - 1) {
                    listCursor = 0;
                }
                resetListSelection();
                itemList = listItemsOfType(listCursor, credits != 4);
                needRedraw = true;
            }

            if (isKeyJustPressed(0x404)) {
                // listován seznam předmětů
                if (itemList != null) {
                    playSound(17);
                    // With 10 items and visibleRows 4, moving back from 0 wraps to 9 with scrollX
                    // 6, which shows items 6 to 9. Moving back from 6 with scrollX 6 then sets
                    // scrollX to 5.
                    itemIndex--;
                    if (itemIndex < 0) {
                        itemIndex = itemList.length - 1;
                        listOffset = itemList.length - visibleCount;
                    }
                    if (itemIndex < listOffset) {
                        listOffset = itemIndex;
                    }
                    needRedraw = true;
                }
            } else if (isKeyJustPressed(0x900)) {
                if (itemList != null) {
                    playSound(17);
                    // Moving forward from 3 with scrollX 0 reaches 4, which is past the window, so
                    // scrollX becomes 1. Moving forward from the last item returns to 0 with
                    // scrollX 0.
                    itemIndex++;
                    if (itemIndex > itemList.length - 1) {
                        itemIndex = 0;
                        listOffset = 0;
                    }
                    if (itemIndex >= listOffset + visibleCount) {
                        listOffset++;
                    }
                    needRedraw = true;
                }
            } else if (isKeyJustPressed(0x10000)) {
                // Confirm: mode 4 needs canAfford and leads to screenState 38, while mode 5 needs
                // isUsable and leads to 37. A failed check returns with no sound and no change.
                if (itemList == null) {
                    return;
                }
                if (credits == 4 && !canAfford(itemList[itemIndex])) {
                    return;
                }
                actionCount = 1;
                if (credits == 4) {
                    screenState = 38;
                } else {
                    if (!isUsable(itemList[itemIndex])) {
                        return;
                    }
                    screenState = 37;
                }
                playSound(18);
                chosenItemId = itemList[itemIndex];
                needRedraw = true;
            }
        } else if (!isKeyJustPressed(0x10) && !isKeyJustPressed(0x1000)) {
            // Outside the list, either pair of side keys toggles the mode, and 0x14020 enters the
            // list.
            if (!isKeyJustPressed(0x40) && !isKeyJustPressed(0x2000)) {
                if (isKeyJustPressed(0x14020)) {
                    playSound(18);
                    inMenu = true;
                    resetListSelection();
                    requestRedraw();
                }
            } else {
                playSound(17);
                // Increment, % 2, then + 4 flips the mode: 4 becomes 5 (4, 5, 1, 5) and 5 becomes
                // 4 (6, 0, 4).
                credits++;
                credits = credits % 2;
                credits = credits + 4;
                resetListSelection();
                itemList = listItemsOfType(listCursor, credits != 4);
                needRedraw = true;
            }
        } else {
            playSound(17);
            // The decrement flips the same way: 4 gives 3, 1, 5, and 5 gives 4, 0, 4.
            credits--;
            credits = credits % 2;
            credits = credits + 4;
            resetListSelection();
            itemList = listItemsOfType(listCursor, credits != 4);
            needRedraw = true;
        }

        // The 0x8000 key backs out. From the mode row it leaves the screen with screenState 2 and
        // credits 0. From the list it returns to the mode row at category 0, item 0. Both paths
        // play sound 16, and the second path plays it twice.
        if (isKeyJustPressed(0x8000)) {
            playSound(16);
            if (!inMenu) {
                screenState = 2;
                canPaint = true;
                credits = 0;
                requestRedraw();
                return;
            }

            inMenu = false;
            listCursor = 0;
            // The list is rebuilt for category 0, so it is ready when the list is entered again.
            itemList = listItemsOfType(listCursor, credits != 4);
            requestRedraw();
            playSound(16);
            itemIndex = 0;
        }
    }

    /**
     * Returns the screen to category 0 with the list that mode 4 uses, since false is what credits
     * != 4 gives when credits is 4. itemIndex and scrollX are left as they are.
     */
    public static void resetMenu() {
        listCursor = 0;
        itemList = listItemsOfType(listCursor, false);
    }

    // ==== from GameCanvas.6.java ====
    /*
     * Holds the game's shared state in static fields and saves it to the "DH3" record store. Record 1
     * is a profile: per-slot stats from offset 56, then hero data and slot names. Each hero slot has
     * its own checkpoint record, at id currentHeroId + 2, holding item stats, quests, branch table,
     * world flag, stage, script flags, camera bounds and every entity's state. saveGame and loadSave
     * pick which parts to handle with mode bit 1 (profile) and bit 2 (checkpoint). Each writer must
     * keep the exact order its reader uses. The class also maps shifted pixel coordinates onto a grid
     * of 11-unit cells and reads little-endian values from streams.
     */
    public static int frameCount;
    public static boolean gamePaused = false;
    public static int bestCross = 2;
    public static int bestTurn = 2;
    public static short bestArc = 2;
    public static short levelCount = 2;
    public static short difficultyLevel = 2;
    public static int tileOrigin = 0;
    public static int animPhase = 0;
    public static int stageIndex;
    public static boolean worldFlipped;
    public static int lastBonusKills = 0;
    public static int lastBonusCoins = 0;
    /**
     * One-element arrays, filled by resetView with the grid width and height.
     */
    public static int[] gridWidthRef = new int[1];
    public static int[] gridHeightRef = new int[1];
    public static int spawnIndex;

    private static void writeStateBuffer() {
        // Stats are stored from offset 56.
        int pos = 56;
        // Pending bonuses are folded into stat columns 21 and 10 before serializing. For example,
        // bonusKills 3 added to a stored 10 gives 13.
        if (bonusKills > 0) {
            playerStats[playerIndex][21] = (short) (playerStats[playerIndex][21] + bonusKills);
        }
        if (bonusCoins > 0) {
            playerStats[playerIndex][10] = (short) (playerStats[playerIndex][10] + bonusCoins);
            player.onEvent(null, 17, 0, 0, 0);
        }
        // The last values are kept and the counters zeroed, so a second save does not add the same
        // bonus again.
        lastBonusKills = bonusKills;
        lastBonusCoins = bonusCoins;
        bonusKills = 0;
        bonusCoins = 0;
        for (int i = 0; i < playerStats.length; i++) {
            for (int j = 0; j < playerStats[i].length; j++) {
                writeShort(readBuffer, pos, playerStats[i][j]);
                pos += 2;
            }
        }
        // Slot names follow the hero data, so any change in the length of that block moves every
        // name.
        int namePos = saveHeroInfo(readBuffer, pos);
        for (int i = 0; i < playerNames.length; i++) {
            namePos = writeString(readBuffer, namePos, playerNames[i]);
        }
    }

    private static void readStateBuffer() {
        int pos = 56;
        for (int i = 0; i < playerStats.length; i++) {
            for (int j = 0; j < playerStats[i].length; j++) {
                playerStats[i][j] = readShort(readBuffer, pos);
                pos += 2;
            }
        }
        int namePos = loadHeroInfo(readBuffer, pos);
        if (playerNames == null) {
            playerNames = new String[4];
        }
        // Each name is read as a 2-byte length followed by that many bytes, so writeString must
        // produce the same layout.
        for (int i = 0; i < playerNames.length; i++) {
            int len = readShort(readBuffer, namePos);
            namePos += 2;
            playerNames[i] = readString(readBuffer, namePos, len);
            namePos += len;
        }
    }

    /**
     * The field order here must match readCheckpoint exactly, since neither side stores tags or
     * lengths.
     */
    private static void writeCheckpoint() {
        int pos2 = saveItemStats(checkpointBuffer, 0);
        int pos3 = saveQuests(checkpointBuffer, pos2);
        int pos = writeBranchTable(checkpointBuffer, pos3);
        checkpointBuffer[pos++] = (byte) (worldFlipped ? 1 : 0);
        // Fixed -1 marker byte, which readCheckpoint steps over without checking.
        checkpointBuffer[pos++] = -1;
        checkpointBuffer[pos++] = (byte) stageIndex;
        for (int i = 0; i < scriptFlags.length; i++) {
            checkpointBuffer[pos++] = scriptFlags[i];
        }
        // A missing confirmMenu is stored as id 0.
        writeShort(checkpointBuffer, pos, confirmMenu == null ? (short) 0 : (short) confirmMenu.instanceId);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) clipLeft);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) clipRight);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) clipTop);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) clipBottom);
        pos += 2;
        // Entity states are written in list order, and readCheckpoint reads them back by position.
        for (int i = 0; i < entityCount; i++) {
            pos = entities[i].save(checkpointBuffer, pos);
        }
        System.out.println(new StringBuffer().append("SaveCheckpoint, size:").append(pos).toString());
    }

    private static void readCheckpoint() {
        stopSound();
        int pos2 = loadItemStats(checkpointBuffer, 0);
        int pos3 = loadQuests(checkpointBuffer, pos2);
        int pos = readBranchTable(checkpointBuffer, pos3);
        // Every script is stopped and bit 1 (value 2) of its flags cleared before the level is
        // reset.
        for (int i = 0; i < scriptData.length; i++) {
            scriptFlags[i] = (byte) (scriptFlags[i] & -3);
            stopScript(i);
        }
        resetLevelState();
        for (int i = 0; i < doorCount; i++) {
            doorRects[i][4] = 0;
        }
        focus = player;
        // If the stored world flag differs from the current one, resetObjectFlags puts entities
        // back into the unflipped state. The stored byte itself is never assigned to worldFlipped.
        if (checkpointBuffer[pos++] != (worldFlipped ? 1 : 0)) {
            resetObjectFlags();
        }
        // Skips the marker byte written as -1.
        pos++;
        stageIndex = checkpointBuffer[pos++];
        messages.removeAllElements();
        clickableList.removeAllElements();
        for (int i = 0; i < scriptFlags.length; i++) {
            scriptFlags[i] = checkpointBuffer[pos++];
            // Bit 1 is cleared again on the restored flags, so no script is left marked by that
            // bit after loading.
            scriptFlags[i] = (byte) (scriptFlags[i] & -3);
        }
        for (int i = 0; i < entityCount; i++) {
            // Entities with the top flag bit set are removed before states are read. The index is
            // stepped back because removal shifts the list.
            if ((entities[i].flags & 0x80000000) != 0) {
                removeEntity(entities[i]);
                i--;
            }
        }
        confirmMenu = (GameActor) findEntity(readShort(checkpointBuffer, pos));
        pos += 2;
        clipLeft = readShort(checkpointBuffer, pos);
        pos += 2;
        clipRight = readShort(checkpointBuffer, pos);
        pos += 2;
        clipTop = readShort(checkpointBuffer, pos);
        pos += 2;
        clipBottom = readShort(checkpointBuffer, pos);
        pos += 2;
        // Reads one state per remaining entity in order, so the list must line up with the one
        // that was saved.
        for (int i = 0; i < entityCount; i++) {
            pos = entities[i].load(checkpointBuffer, pos);
        }
        // Health and energy come from stat columns 8 and 9 of the current hero's row.
        player.health = playerStats[playerIndex][8];
        player.mana = playerStats[playerIndex][9];
        player.onEvent(null, 21, 0, 0, 0);
        player.setAnimation(0);
        isWidgetFocused = true;
        bannerState = 0;
        // Camera, collisions and actors are refreshed only after all saved fields are restored.
        updateCamera();
        resolveCollisions();
        updateActors();
        dirtyFlag = true;
        System.out.println(new StringBuffer().append("LoadCheckpoint, size:").append(pos).toString());
        player.reset();
        applyHeroMapping();
        clearDialogState();
    }

    private static void loadSave(int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            int numRecords = store.getNumRecords();
            // An empty store is first filled by saveGame with the current state, and nothing is
            // read back.
            if (numRecords <= 0) {
                store.closeRecordStore();
                saveGame(mode);
            } else {
                if ((mode & 1) != 0) {
                    store.getRecord(1, readBuffer, 0);
                    readStateBuffer();
                }
                // A checkpoint is loaded only if the hero's saved flag is 1, so an empty slot is
                // never parsed.
                if ((mode & 2) != 0 && levelData[playerIndex][IDX_SAVED] == 1) {
                    store.getRecord(playerIndex + 2, checkpointBuffer, 0);
                    readCheckpoint();
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveGame(int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            int numRecords = store.getNumRecords();
            if (numRecords <= 0) {
                // Record 1 holds the profile, records 2 and up one checkpoint per slot.
                for (int i = 0; i <= playerNames.length; i++) {
                    store.addRecord(null, 0, 0);
                }
            }
            // With mode 3, the checkpoint is written first and the profile second.
            if ((mode & 2) != 0) {
                writeCheckpoint();
                store.setRecord(playerIndex + 2, checkpointBuffer, 0, checkpointBuffer.length);
                levelData[playerIndex][IDX_SAVED] = 1;
            }
            if ((mode & 1) != 0) {
                writeStateBuffer();
                store.setRecord(1, readBuffer, 0, readBuffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearCheckpoint() {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            int numRecords = store.getNumRecords();
            if (numRecords > 0) {
                // Empties only this hero's checkpoint record; heroInfo's saved flag is left as it
                // is.
                store.setRecord(playerIndex + 2, null, 0, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteSaveData() {
        try {
            RecordStore.deleteRecordStore("DH3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        if (!initialized) {
            initialized = true;
        }
        frameCount = 105;
        // Gives 127 with frameCount at 105.
        frameCount2 = 22 + frameCount;
        try {
            // The created player is not kept.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/icon.png");
            Manager.createPlayer(resourceAsStream, "audio/midi");
        } catch (Exception e) {
        }
    }

    // Little-endian readers.
    public static int readU16(DataInputStream din) throws IOException {
        int out = 0;
        // If the stream is at its end, read() returns -1, which the mask turns into 255.
        out |= din.read() & 255;
        return out | ((din.read() & 255) << 8);
    }

    public static short readS16(DataInputStream din) throws IOException {
        int out = 0;
        out |= (short) (din.read() & 255);
        // The final cast gives the sign: bytes 0xFE, 0xFF read as -2, while readU16 returns 65534
        // for the same bytes.
        return (short) (out | ((din.read() & 255) << 8));
    }

    public static int readU32(DataInputStream din) throws IOException {
        int out = 0;
        out |= din.read() & 255;
        out |= (din.read() & 255) << 8;
        out |= (din.read() & 255) << 16;
        // The fourth byte lands in the sign bit, so values above 0x7FFFFFFF come back negative.
        return out | ((din.read() & 255) << 24);
    }

    private static byte[] readBytes(DataInputStream in, int length) {
        byte[] slice_buf = new byte[length];
        try {
            // Errors are swallowed.
            in.readFully(slice_buf);
        } catch (Exception e) {
        }
        return slice_buf;
    }

    public static byte tileAtPixel(int x, int y) {
        // Drops the low 8 bits of each coordinate before the cell lookup.
        int idx = cellIndexAt(x >> 8, y >> 8);
        return tileTypeByIndex(idx);
    }

    // Out-of-range cells read as 30, unset (-1) cells as 31.
    public static byte tileTypeByIndex(int idx) {
        // The -1 that cellIndexAt returns for points off the grid also falls into this branch.
        if (idx < 0 || idx >= currentBlob.length) {
            return 30;
        }
        return currentBlob[idx] == -1 ? (byte) 31 : currentBlob[idx];
    }

    public static int cellIndexAt(int x, int y) {
        int rx = x - originX;
        int ry = y - originY;
        if (rx < 0 || ry < 0) {
            return -1;
        }
        // Cells are 11 units wide. For example, x = 26 with origin 0 gives column 2, and with a
        // width of 10, row 1 gives index 1*10+2 = 12.
        int rx_round = rx / 11;
        int ry_round = ry / 11;
        if (rx_round >= mapWidth || ry_round >= mapHeight) {
            return -1;
        }
        return ry_round * mapWidth + rx_round;
    }

    private static void setTileByIndex(int idx, byte state) {
        // Writes outside the blob are ignored silently.
        if (idx < 0 || idx >= currentBlob.length) {
            return;
        }
        currentBlob[idx] = state;
    }

    private static void setTileAt(int x, int y, byte state) {
        int idx = cellIndexAt(x >> 8, y >> 8);
        setTileByIndex(idx, state);
    }

    public static void resetView() {
        originX = 0;
        currentBlob = levelBlobs[6];
        clipLeft = originX;
        // Camera range is the grid's extent minus a fixed margin. For example, 20 columns give 220
        // - 128 = 92 as the maximum x.
        clipRight = clipLeft + mapWidth * 11 - 128;
        clipTop = originY;
        clipBottom = clipTop + mapHeight * 11 - 150;
        isWidgetFocused = true;
        updateCamera();
        dirtyFlag = true;
        gridWidthRef[0] = mapWidth;
        gridHeightRef[0] = mapHeight;
    }

    // Clears the world flag and resets each entity's state flags to match.
    private static void resetObjectFlags() {
        worldFlipped = false;
        // worldFlipped was just cleared, so both sprites always get variant 0 here.
        int variant = worldFlipped ? 1 : 0;
        sprites[0].currentPalette = variant;
        sprites[1].currentPalette = variant;
        for (int i = 0; i < entityCount; i++) {
            MapObject entity = entities[i];
            // Entities with bit 8 set have bit 27 cleared and are reset if bit 22 is set.
            if ((entity.flags & 256) != 0) {
                entity.flags &= -134217729;
                if ((entity.flags & 4194304) != 0) {
                    entity.reset();
                }
            } else {
                // For other entities, bit 23 stays set only when bits 7 and 16 are both set. Then
                // bit 27 is set and bit 16 cleared.
                if ((entity.flags & 128) == 0 || (entity.flags & 65536) == 0) {
                    entity.flags &= -8388609;
                } else {
                    entity.flags |= 8388608;
                }
                entity.flags |= 134217728;
                entity.flags &= -65537;
            }
        }
        // Column 4 of every door rectangle is zeroed, as readCheckpoint also does.
        for (int i = 0; i < doorCount; i++) {
            doorRects[i][4] = 0;
        }
        dirtyFlag = true;
    }

    // ==== from GameCanvas.7.java ====
    /*
     * Runs the game's screens as one state machine driven by paint: every repaint first refreshes the
     * key state, then the switch on screenState draws the current screen and reads this frame's
     * just-pressed keys. A screen moves on by writing a new screenState and usually calling
     * requestRedraw or setting firstDraw, so the next screen takes over from the next paint. All state
     * is held in static fields, which the helper methods here and the other classes read and write
     * directly. needRedraw and firstDraw make most screens paint their static layout once and then
     * update only the parts that change. Every frame ends with the optional black overlay and
     * playPending, whatever the screen. The screen is always treated as 128 by 160 pixels.
     */


    /**
     * Holds no per-object state: everything is static, and instance and midlet keep references to the
     * running canvas and MIDlet for calls such as MenuDialog.startDisplay.
     */
    public static boolean hudActive = false;
    /**
     * While above zero, each paint covers the finished frame with black and counts down by one.
     */
    public static int blackFrames;
    /**
     * Set when the last level is cleared; on screens 22 and 26 it selects the soft key position
     * and the exit path, and screen 0 clears it.
     */
    public static boolean gameFinished;
    public static int actionCounter;
    public static int lastVisibleItem = 2;
    /**
     * Maps a level number to the string id of its title shown on loading screen 1, so it must be
     * at least as long as levelTable.
     */
    public static int[] levelTitleIds = {1280, 1281, 1282, 1281, 1283, 1283, 1281, 1283, 1283, 1284};
    public static int currentAction;
    private static int busyFrames;
    public static int bannerMessage = -1;

    /**
     * Called by the platform for each repaint; updateKeyState runs first so every isKeyJustPressed
     * below sees this frame's input.
     */
    public final void paint(Graphics g) {
        updateKeyState();
        screenGraphics = g;
        // Each case is one screen; a transition made by writing screenState takes effect on the
        // next paint, not within this one.
        switch (screenState) {
            case 0:
                // loadSplash runs only while firstDraw is still set; gameFinished is cleared on
                // every title frame.
                if (firstDraw) {
                    loadSplash();
                }
                drawLoadScreen(g);
                gameFinished = false;
                break;
            case 1:
                {
                    // The full loading layout is painted once, with the title picked from
                    // levelTitleIds by the current level number, then only the bar and the prompt
                    // area are redrawn.
                    if (firstDraw) {
                        initTileBuffers(true);
                        firstDraw = false;
                        fillGradient(g, 0, 0, 128, 160, 2234896, 5391404, false, false);
                        sprites[24].paintModule(g, 85, 0, 64, 8, 0, 0, 0);
                        drawText(g, getString(levelTitleIds[levelData[playerIndex][IDX_STARS]]), 64, 5, 17, 0, 0);
                        drawText(g, getString(1066), 64, 112, 17, 0, 0);
                        g.setColor(16764023);
                        g.drawRoundRect(2, 15, 123, 142, 10, 10);
                        drawTextWrapped(g, getString(bannerMessage), 64, 65, 3, 0, 8, 118, 0, 255);
                        sprites[24].paintModule(g, 82, 0, 64, 128, 3, 0, 0);
                    }
                    // loading bar
                    g.setClip(29, 125, 70 * loadProgress / 100, 6);
                    sprites[24].paintModule(g, 83, 0, 64, 128, 3, 0, 0);
                    g.setClip(0, 0, 128, 160);
                    // Until loading is done one step runs per frame and the break skips the
                    // prompt, so the start key cannot be taken early.
                    if (loadProgress < 100) {
                        processLoadStep();
                        break;
                    }
                    // The prompt shows when blinkCounter modulo 100 lies from 51 to 99, 49 frames
                    // in every 100; in both branches the clipped strip is first repainted with the
                    // gradient to erase the last frame.
                    if (++blinkCounter % 100 > 50) {
                        g.setClip(5, 136, 118, 19);
                        fillGradient(g, 0, 0, 128, 160, 2234896, 5391404, false, false);
                        drawTextWrapped(g, getString(1103), 64, 136, 17, 0, 0, 118, 0, 255);
                    } else {
                        g.setClip(5, 136, 118, 19);
                        fillGradient(g, 0, 0, 128, 160, 2234896, 5391404, false, false);
                    }
                    if (isKeyJustPressed(16416)) {
                        playSound(18);
                        screenState = 2;
                        // The break means only the first flagged script is started.
                        for (int i = 0; i < scriptFlags.length; i++) {
                            if ((scriptFlags[i] & 1) != 0) {
                                runScript(i);
                                break;
                            }
                        }
                        // Reset here so the next loading screen starts from an empty bar.
                        loadProgress = 0;
                        try {
                            // Blocks the paint thread for 700 ms before the level starts; an
                            // interruption is ignored.
                            Thread.sleep(700L);
                        } catch (Exception e) {}
                        onKeyTap(levelData[playerIndex][IDX_STARS]);
                        canPaint = true;
                        currentStringIndex = -1;
                        requestRedraw();
                    }
                    break;
                }
            case 2:
                {
                    handleMenuKeys();
                    System.currentTimeMillis();
                    // Key mask 32768 pauses unless bannerState is 1; with bannerState 1 it skips
                    // only when bannerPending is set, and is otherwise ignored this frame.
                    if (bannerState != 1 && isKeyJustPressed(32768)) {
                        playSound(16);
                        screenState = 33;
                        hudActive = false;
                        inMenu = false;
                    } else if (bannerPending && bannerState == 1 && isKeyJustPressed(32768)) {
                        System.out.println("skip cinematic");
                        finishScript();
                    } else if (currentAction != 11 && isKeyJustPressed(65536)) {
                        stopSound();
                        playSound(16);
                        startStage(0);
                        gemCount = 0;
                    }
                    // The four direction tests are independent, so opposite keys cancel and two
                    // perpendicular keys move diagonally in the same frame.
                    if (freeMove) {
                        if (isKeyActive(4112)) {
                            player.xPos -= 3072;
                        }
                        if (isKeyActive(8256)) {
                            player.xPos += 3072;
                        }
                        if (isKeyActive(1028)) {
                            player.yPos -= 3072;
                        }
                        if (isKeyActive(2304)) {
                            player.yPos += 3072;
                        }
                        player.runAction();
                        updateCamera();
                    } else if (exitRequested) {
                        levelData[playerIndex][IDX_STARS]++;
                        screenState = 11;
                        exitRequested = false;
                        requestRedraw();
                    } else {
                        updateActors();
                    }
                    // Pausing or leaving the level changes screenState above, and the level is
                    // then not rendered in this frame.
                    if (screenState != 2) {
                        break;
                    }
                    System.currentTimeMillis();
                    renderScreen();
                    System.currentTimeMillis();
                    break;
                }
            case 3:
                drawScreen(g);
                handleMenuKeys();
                break;
            case 5:
                // Shows frame 0 of sprite 25 centred for 40 frames, then frees that sprite, runs
                // all remaining load steps inside this frame, starts MenuDialog's display and
                // moves to screen 7.
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                sprites[25].paintFrame(g, 0, 64, 80, 0);
                if (++blinkCounter > 40) {
                    blinkCounter = 0;
                    if (sprites[25] != null) {
                        sprites[25].reset();
                        sprites[25].clearImages();
                    }
                    sprites[25] = null;
                    while (loadProgress < 100) {
                        processCommonLoadStep();
                    }
                    MenuDialog.startDisplay(midlet, instance, 128, 160);
                    loadSplash();
                    screenState = 7;
                    loadSplash();
                    loadProgress = 0;
                }
                break;
            case 7:
                // A two-option question redrawn only on change: record 53 gets text 1011 and the
                // label of the selected option before drawCommandList draws it.
                if (needRedraw) {
                    needRedraw = false;
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 128, 160);
                    setDataValue(53, 1, 1, 1011);
                    // The label comes from entry 6 + actionCount, so option 0 shows entry 6 and
                    // option 1 entry 7.
                    setDataValue(53, 8, 5, getDataValue(53, 6 + actionCount, 5));
                    drawCommandList(g, identity(53));
                    drawMenuButton(screenGraphics, 2, footerY);
                }
                if (isKeyJustPressed(3332)) {
                    actionCount = (actionCount + 1) % 2;
                    needRedraw = true;
                    break;
                }
                // Confirming option 0 adds FLAG_SOUND and starts track 22; either option then goes
                // to screen 8.
                if (isKeyJustPressed(81952)) {
                    loadSounds2();
                    if (actionCount == 0) {
                        defaultMode |= FLAG_SOUND;
                        playAsync(22, 1);
                    }
                    screenState = 8;
                    requestRedraw();
                }
                break;
            case 8:
                // The background and text are drawn once; the prompt blinks, visible when
                // blinkCounter modulo 20 is 11 to 19, and confirming returns to title screen 0.
                if (firstDraw) {
                    activeSprite.currentPalette = 0;
                    activeSprite.paintModule(g, 0, 0, 0, 0, 0, 0, 0);
                    drawText(g, getString(1285), 64, 148, 17, 0, 8);
                    firstDraw = false;
                    playAsync(22, 1);
                }
                if (++blinkCounter % 20 > 10) {
                    g.setClip(2, 133, 124, 10);
                    activeSprite.paintModule(g, 0, 0, 0, 0, 0, 0, 0);
                    drawText(g, getString(1023), 64, 135, 17, 0, 0);
                } else {
                    g.setClip(2, 133, 124, 10);
                    activeSprite.paintModule(g, 0, 0, 0, 0, 0, 0, 0);
                }
                if (isKeyJustPressed(16416)) {
                    screenState = 0;
                    actionType = 0;
                    gemCount = 0;
                    requestRedraw();
                }
                break;
            case 9:
                // Retries the current level: counters are reset, loadSave(3) reloads, and the
                // level restarts directly on play screen 2 without drawing anything this frame.
                healthRegen = 0;
                lastMpShown = 0;
                bannerMessage = -1;
                loadSave(3);
                bannerSlide = 27;
                screenState = 2;
                resetKeys();
                actionCounter = 0;
                scrollCount = 0;
                lastVisibleItem = 2;
                onKeyTap(levelData[playerIndex][IDX_STARS]);
                break;
            case 10:
                // Drawn once after a 700 ms pause; key mask 65536 retries through screen 9 and key
                // mask 32768 unloads the level and goes back to the title with music.
                if (firstDraw) {
                    firstDraw = false;
                    try {
                        Thread.sleep(700L);
                    } catch (Exception e) {}
                    playAsync(15, 1);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawText(g, getString(1056), 64, 80, 17, 1, 0);
                    drawLabels(g, 1000, 1001);
                }
                if (isKeyJustPressed(65536)) {
                    screenState = 9;
                    requestRedraw();
                    break;
                }
                if (isKeyJustPressed(32768)) {
                    unloadLevel();
                    loadSplash();
                    loadSounds2();
                    initTileBuffers(false);
                    playAsync(22, 1);
                    screenState = 0;
                    actionType = 0;
                    gemCount = 0;
                    requestRedraw();
                }
                break;
            case 11:
                // The level is unloaded first; finishing the last level, for example when the
                // level number reaches 10 with ten levels, caps it back to 9 and goes to all-clear
                // screen 40.
                unloadLevel();
                if (levelData[playerIndex][IDX_STARS] >= levelTable.length) {
                    levelData[playerIndex][IDX_STARS] = (byte) (levelTable.length - 1);
                    gemCount = 0;
                    screenState = 40;
                    actionType = 0;
                    gameFinished = true;
                    introShown = false;
                    playSound(7);
                    requestRedraw();
                } else {
                    // Otherwise the saved flag is cleared, loading screen 1 opens with a random
                    // banner between 1046 and 1052, and slot 1 is saved.
                    levelData[playerIndex][IDX_SAVED] = 0;
                    screenState = 1;
                    bannerMessage = randomRange(1046, 1052);
                    loadProgress = 0;
                    saveGame(1);
                    playSound(7);
                }
                requestRedraw();
                break;
            case 15:
                // Counts frames spent on this screen while it draws activeSprite.
                busyFrames++;
                activeSprite.paintModule(g, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 16:
                {
                    // Draws its message, saves with saveGame(3) and stops sound on every frame; no
                    // key leaves this screen here.
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(-1);
                    g.drawString(getString(1067), 64, 106, 17);
                    saveGame(3);
                    hasIntro = true;
                    stopSound();
                    break;
                }
            case 17:
                // Reads the sprites from the /fonts resource in a fixed order, each block led by
                // an int and some separated by a single byte, so the reads must match the file
                // layout; any exception is printed and the screen still moves on to 5.
                try {
                    initSoundSlots();
                    loadSave(1);
                    SpriteFrame font = cellPair[0] = new SpriteFrame(30);
                    sprites[30] = cellPair[0];
                    dataStream = new DataInputStream(getClass().getResourceAsStream("/fonts"));
                    dataStream.readInt();
                    font.load(dataStream);
                    font.selectCache(2);
                    SpriteFrame font2 = new SpriteFrame(31);
                    cellPair[1] = font2;
                    dataStream.readInt();
                    font2.load(dataStream);
                    font2.selectCache(2);
                    dataStream.readByte();
                    SpriteFrame spr3 = new SpriteFrame(24);
                    sprites[24] = spr3;
                    dataStream.readInt();
                    spr3.load(dataStream);
                    spr3.selectCache(2);
                    dataStream.readByte();
                    SpriteFrame spr4 = new SpriteFrame(25);
                    sprites[25] = spr4;
                    dataStream.readInt();
                    spr4.load(dataStream);
                    spr4.selectCache(2);
                    // fonts[0] doubles as sprites[30] from the start, while fonts[1] is entered as
                    // sprites[31] only after the stream has been closed.
                    SpriteFrame.initCache(2, 30);
                    dataStream.close();
                    dataStream = null;
                    sprites[31] = cellPair[1];
                    loadProgress = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                screenState = 5;
                break;
            case 18:
                {
                    // Turns this frame's first just-pressed key mask or key code into the value
                    // passed to MenuDialog.tryChoice; the order of the tests decides which key
                    // wins, and 0 is passed when none matched.
                    int key = 0;
                    if (isKeyJustPressed(1028)) {
                        key = 21;
                    } else if (isKeyJustPressed(2304)) {
                        key = 32;
                    } else if (isKeyJustPressed(4112)) {
                        key = 23;
                    } else if (isKeyJustPressed(8256)) {
                        key = 24;
                    } else if (isKeyJustPressed(32768)) {
                        key = 26;
                        unloadSplash();
                    } else if (isKeyJustPressed(81952)) {
                        key = 25;
                    } else if (isKeyJustPressed(51)) {
                        key = 21;
                    } else if (isKeyJustPressed(58)) {
                        key = 32;
                    } else if (isKeyJustPressed(55)) {
                        key = 23;
                    } else if (isKeyJustPressed(54)) {
                        key = 24;
                    }
                    boolean chosen = MenuDialog.tryChoice(key);
                    // An accepted choice rebuilds the title resources, restarts music when
                    // FLAG_MUSIC is set and returns to screen 0; otherwise the dialog is drawn
                    // again.
                    if (chosen) {
                        initTileBuffers(false);
                        unloadSplash();
                        loadSplash();
                        loadSounds2();
                        if ((defaultMode & FLAG_MUSIC) != 0) {
                            playAsync(22, 1);
                        }
                        screenState = 0;
                        actionType = 0;
                        isLosing = false;
                        break;
                    }
                    MenuDialog.drawDialog(g);
                    break;
                }
            case 22:
            case 26:
                {
                    // Screens 22 and 26 share this scrolling text; only 22 adds a heading, two
                    // frame sprites and music unless muted, and each shows its own text, 1053 or
                    // 1054.
                    loadSplash();
                    g.setColor(0);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    if (screenState == 22) {
                        if (!isMuted && (defaultMode & FLAG_MUSIC) != 0) {
                            playAsync(22, 1);
                        }
                        drawText(g, getString(1030), 64, 7, 17, 1, 0);
                        sprites[24].paintModule(g, 86, 0, 64, 20, 0, 0, 0);
                        sprites[24].paintModule(g, 87, 0, 64, 135, 0, 0, 0);
                    }
                    g.setClip(0, 22, 128, frameCount);
                    int textId;
                    if (screenState == 22) {
                        textId = 1053;
                    } else {
                        textId = 1054;
                    }
                    // drawScrollingList returns true once the text has run out, which makes the
                    // list restart below.
                    boolean finished = drawScrollingList(screenGraphics, getString(textId), countdownMillis / 1000, 117, 0, 22, frameCount);
                    g.setClip(0, 0, 128, 160);
                    // After the game has been finished, the back key returns to the title, or to
                    // screen 27 when MenuDialog is active; otherwise it opens screen 35.
                    if (gameFinished) {
                        drawMenuButton(g, 0, dialogY);
                        if (isKeyJustPressed(32768)) {
                            gameFinished = false;
                            if (!MenuDialog.isActive()) {
                                initTileBuffers(false);
                                unloadSplash();
                                loadSplash();
                                loadSounds2();
                                if ((defaultMode & FLAG_MUSIC) != 0) {
                                    playAsync(22, 1);
                                }
                                screenState = 0;
                                actionType = 0;
                                requestRedraw();
                            } else {
                                screenState = 27;
                            }
                            actionCount = 0;
                        }
                    } else {
                        drawMenuButton(g, 0, menuTopY);
                        if (isKeyJustPressed(32768)) {
                            screenState = 35;
                            actionCount = 0;
                            playSound(16);
                        }
                    }
                    // scroll on, faster while the key is held
                    if (!isKeyHeld(1028)) {
                        if (isKeyHeld(2304)) {
                            countdownMillis -= 4000;
                        } else {
                            countdownMillis -= 2000;
                        }
                    }
                    if (finished) {
                        countdownMillis = frameCount2 * 1000;
                    }
                    break;
                }
            case 23:
                drawMainMenu(g);
                break;
            case 25:
                // The same two-option layout as screen 7, redrawn every frame; confirming option 0
                // goes to screen 16 and option 1 to title screen 0.
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                setDataValue(53, 1, 1, 1063);
                setDataValue(53, 8, 5, getDataValue(53, 6 + actionCount, 5));
                drawCommandList(g, identity(53));
                drawMenuButton(screenGraphics, 2, footerY);
                if (isKeyJustPressed(3332)) {
                    playSound(17);
                    actionCount = (actionCount + 1) % 2;
                    break;
                }
                if (isKeyJustPressed(81952)) {
                    playSound(18);
                    if (actionCount == 0) {
                        screenState = 16;
                        break;
                    }
                    screenState = 0;
                }
                break;
            case 27:
                {
                    // On confirm, the level, the off-screen image and its Graphics and the splash
                    // are released; with MenuDialog active the dialog screen 18 is prepared and
                    // slot 1 is saved, otherwise all game state is reset and the title reloaded.
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 128, 160);
                    drawTextWrapped(g, getString(1065), 64, 80, 17, 0, 0, 88, 0, 10);
                    drawMenuButton(g, 2, footerY);
                    if (isKeyJustPressed(81952)) {
                        unloadLevel();
                        images[0] = null;
                        graphicsBuffer[0] = null;
                        unloadSplash();
                        if (MenuDialog.isActive()) {
                            prepareDialog();
                            screenState = 18;
                            readBuffer[0] = 1;
                            saveGame(1);
                            MenuDialog.show(getString(1066), 0);
                        } else {
                            screenState = 0;
                            actionType = 0;
                            actionCount = 0;
                            resetGameState();
                            reloadTitle();
                        }
                        gemCount = 0;
                    }
                    break;
                }
            case 28:
                // Besides drawing, this screen zeroes healthRegen and lastMpShown on every frame.
                drawNameEntry(g);
                healthRegen = 0;
                lastMpShown = 0;
                break;
            case 29:
                drawSoundOptions(g);
                break;
            case 30:
                drawNameEntry2(g);
                break;
            case 31:
                drawMainMenu2(g);
                break;
            case 32:
                // The hint text is 1068 plus the quest number, and the start key returns to play
                // screen 2.
                drawQuestHint(g, questProgress[currentQuest] == 0 ? 1220 : 1221, 1068 + currentQuest);
                if (isKeyJustPressed(16416)) {
                    screenState = 2;
                    playSound(18);
                }
                break;
            case 33:
                updateCharacterMenu(g);
                break;
            case 34:
                drawPagedList(g, menuCursor);
                break;
            case 35:
                drawOptionsMenu(g);
                break;
            case 36:
                paintTitle(g);
                break;
            case 37:
                showEquipDialog(g);
                break;
            case 38:
                showRemoveDialog(g);
                break;
            case 39:
                drawConfirmMenu(g);
                break;
            case 40:
                drawTitleScreen(g);
                break;
            // A plain end screen with fixed English strings; key mask 32768 unloads the level and
            // restarts the title with music.
            case 100:
                screenGraphics.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(-1);
                g.drawString("Game End", 64, 80, 17);
                g.drawString("Main Menu", 127, 158, 40);
                if (isKeyJustPressed(32768)) {
                    unloadLevel();
                    loadSplash();
                    loadSounds2();
                    playAsync(22, 1);
                    screenState = 0;
                    actionType = 0;
                    gemCount = 0;
                }
                break;
            default:
                break;
        }
        // blank the screen for a few frames after a transition
        if (blackFrames > 0) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.fillRect(0, 0, 128, 160);
            blackFrames--;
        }
        // Runs once per paint after all drawing, whatever screen was shown.
        playPending();
    }

    /**
     * Starts a new game at level 0 on loading screen 1; hero and item setup runs only when the
     * menu entry at the gemCount cursor is not 1026, which is read before gemCount is cleared.
     */
    private static void resetGame() {
        scrollCount = 0;
        lastVisibleItem = 2;
        unloadSplash();
        resetLevelState();
        levelData[playerIndex][IDX_STARS] = 0;
        screenState = 1;
        bannerMessage = randomRange(1046, 1052);
        playSound(17);
        if (activeMenuItems[gemCount] != 1026) {
            initHero();
            initItems();
        }
        actionCount = 0;
        gemCount = 0;
        actionCounter = 0;
        requestRedraw();
    }

    /**
     * When slot 0 is marked as saved, play resumes through loading screen 1 without resetting
     * anything; otherwise slot 0 becomes a new profile and resetGame starts it.
     */
    private static void resetSlot() {
        if (levelData[0][IDX_SAVED] == 1) {
            playerIndex = 0;
            selectedSlot = 0;
            screenState = 1;
            bannerMessage = randomRange(1046, 1052);
            loadProgress = 0;
            return;
        }
        healthRegen = 0;
        lastMpShown = 0;
        playerIndex = 0;
        selectedSlot = 0;
        chosenClass = 0;
        String playerName = "ARTHUR";
        playerNames[playerIndex] = playerName;
        // append a counter until the name differs from the other slots
        int count = 0;
        boolean isValid = false;
        // Slots 1 to 3 are compared in upper case with slot 0; on a match slot 0 becomes the base
        // name plus the pass count and the check repeats, so if slot 1 holds ARTHUR and slot 2
        // ARTHUR1, the passes give ARTHUR1, then ARTHUR2, then stop.
        while (!isValid) {
            count++;
            isValid = true;
            for (int i = 1; i < playerNames.length; i++) {
                if (playerNames[i].toUpperCase().equals(playerNames[playerIndex])) {
                    playerNames[playerIndex] = playerName + count;
                    isValid = false;
                }
            }
        }
        levelData[playerIndex][levelIndex] = 0;
        resetGame();
    }

    /**
     * Shows text 1212 plus the given index, titled 1039 plus the same index, ten lines per page,
     * with actionCount as the page shown; it is redrawn only when needRedraw is set.
     */
    private static void drawPagedList(Graphics graphics, int textId) {
        if (lastWarningCode < 1) {
            lastWarningCode = 1;
        }
        if (needRedraw) {
            needRedraw = false;
            graphics.setColor(5391404);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            drawTextWrapped(graphics, getString(1039 + textId), 64, 13, 3, 1, 0, 117, 0, 255);
            graphics.setColor(16777215);
            graphics.fillRect(4, 24, 120, 2);
            String text = getString(1212 + textId);
            layoutLines(text, 117, 0);
            // ten lines per page
            pageCount = entityCount2 / 2 / 10;
            if (pageCount * 10 < entityCount2 / 2) {
                pageCount++;
            }
            drawTextWrapped(graphics, text, 64, 36, 17, 0, 0, 117, 10 * actionCount, 10);
            if (pageCount > 1) {
                drawText(graphics, (actionCount + 1) + " / " + pageCount, 64, 138, 17, 1, 0);
            }
            // The two arrow sprites appear only when there are more than ten lines, that is more
            // than one page.
            if (entityCount2 > 20) {
                sprites[24].paintModule(graphics, 88, 0, 49, 142, 0, 0, 0);
                sprites[24].paintModule(graphics, 89, 0, 79, 142, 0, 0, 0);
            }
            drawMenuButton(graphics, 0, menuTopY);
        }
        // Left and right wrap around the pages: from page 0 of 3, (0 - 1 + 3) % 3 gives page 2;
        // with a single page the keys do nothing.
        if (isKeyJustPressed(4112) && pageCount > 1) {
            playSound(17);
            needRedraw = true;
            actionCount = (actionCount - 1 + pageCount) % pageCount;
        } else if (isKeyJustPressed(8256) && pageCount > 1) {
            playSound(17);
            needRedraw = true;
            actionCount = (actionCount + 1) % pageCount;
        } else if (isKeyJustPressed(32768)) {
            requestRedraw();
            if (screenState == 34) {
                screenState = 23;
                firstDraw = true;
                needRedraw = true;
            }
            playSound(16);
        }
        lastWarningCode = -1;
    }

    // ==== from GameCanvas.8.java ====
    /*
     * Runs the title, main menu, options, confirmation, load/menu-list, slot selection and choice
     * screens as static per-frame handlers that draw into a Graphics and then poll for key presses.
     * Every handler follows the same pattern: when needRedraw is set it repaints, doing the full
     * background only while firstDraw is also set, then clears the flag; a key press moves a cursor
     * field and sets needRedraw, or assigns screenState and calls requestRedraw so the next screen
     * starts with a full repaint. All state is held in shared static fields, and several of them
     * (actionCount, selectedSlot, gemCount, clickState) are reused with different meanings by different
     * screens. Handlers read sprites[24], activeSprite, images[0] and graphicsBuffer[0], which must
     * already be loaded before they run.
     */


    // Title/menu/save flow.
    public static boolean optionFlag = false;
    public static boolean renderFlag = false;
    public static boolean updateFlag = false;
    public static int defaultLevel = 3;
    public static int frameTick = 0;
    public static int offsetX = 0;
    public static int stepSize = 1;
    public static int scoreTotal = 0;
    public static short rowSpacing = 2;
    public static short columnSpacing = 2;
    public static short maxRows = 5;
    public static short margin = 2;
    public static int fontHeight = 11;
    public static byte[][] tileData = (byte[][]) null;
    public static int tileCount = 0;
    public static int panelHeight = 90;
    public static int scrollOffset = 0;
    public static int timerValue;
    public static int statusBarY = 93;
    public static int statusValue;
    public static boolean levelLoaded = false;
    public static Vector pendingEvents = new Vector<>(20);
    /**
     * One row of 29 shorts per slot, sized from playerNames so both arrays always have the same
     * length.
     */
    public static short[][] playerData = new short[GameCanvas.playerNames.length][29];

    /**
     * Draws the five-row list of buttonIdsA with the selected row on frame 70 and text colour 4,
     * the other rows on frame 55 and colour 0. The rows sit 20 px apart starting at y 40, with the
     * text 6 px above each plate centre. It then handles cursor movement with wrap-around, a back
     * key that goes to screen 0 (when paused from screen 23) or to screen 3, and two keys that
     * open screen 34.
     */
    private static void drawMainMenu(Graphics graphics) {
        // The black fill and title are drawn only on a full repaint, since firstDraw stays false
        // until requestRedraw is called.
        if (GameCanvas.needRedraw && GameCanvas.firstDraw) {
            GameCanvas.firstDraw = false;
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            GameCanvas.drawText(graphics, GameCanvas.getString(1038), 64, 2, 17, 1, 0);
        }
        // Keep the cursor inside the window of visible rows.
        if (GameCanvas.menuCursor > GameCanvas.visibleOptions) {
            GameCanvas.visibleOptions++;
            GameCanvas.menuScroll++;
        }
        // These four checks move the inclusive window [menuScroll, visibleOptions] to follow the
        // cursor. Jumping to row 0 resets it to [0, 4], and jumping to the last row (4) sets it to
        // [0, 4] as well, because menuScroll = 4 - 4.
        if (GameCanvas.menuCursor < GameCanvas.menuScroll) {
            GameCanvas.visibleOptions--;
            GameCanvas.menuScroll--;
        }
        if (GameCanvas.menuCursor == 0) {
            GameCanvas.visibleOptions = 4;
            GameCanvas.menuScroll = 0;
        }
        if (GameCanvas.menuCursor == GameCanvas.buttonIdsA.length - 1) {
            GameCanvas.visibleOptions = GameCanvas.menuCursor;
            GameCanvas.menuScroll = GameCanvas.menuCursor - 4;
        }
        if (GameCanvas.needRedraw) {
            for (int row = GameCanvas.menuScroll; row <= GameCanvas.visibleOptions; ++row) {
                // Cleared inside the loop, so when the window is empty the flag stays set and the
                // screen is redrawn again next frame.
                GameCanvas.needRedraw = false;
                int n2 = 0;
                int n3 = 0;
                if (GameCanvas.menuCursor != row) {
                    n2 = 55;
                    n3 = 0;
                } else {
                    n2 = 70;
                    n3 = 4;
                }
                GameCanvas.sprites[24].paintFrame(graphics, GameCanvas.sprites[24].getModuleFlags(n2, 0), 64, 40 + (row - GameCanvas.menuScroll) * 20, 3);
                GameCanvas.drawText(graphics, GameCanvas.getString(GameCanvas.buttonIdsA[row]), 64, 40 + (row - GameCanvas.menuScroll) * 20 - 6, 3, 0, n3);
            }
            GameCanvas.sprites[24].paintModule(graphics, 86, 0, 64, 18, 0, 0, 0);
            GameCanvas.sprites[24].paintModule(graphics, 87, 0, 64, 138, 0, 0, 0);
        }
        GameCanvas.drawMenuButton(graphics, 0, GameCanvas.menuTopY);
        GameCanvas.drawMenuButton(graphics, 2, GameCanvas.footerY);
        if (GameCanvas.isKeyJustPressed(1028)) {
            GameCanvas.needRedraw = true;
            --GameCanvas.menuCursor;
            // Moving back from row 0 wraps to the last row, 4; moving forward from row 4 wraps to
            // 0 below.
            if (GameCanvas.menuCursor < 0) {
                GameCanvas.menuCursor = GameCanvas.buttonIdsA.length - 1;
            }
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.needRedraw = true;
            ++GameCanvas.menuCursor;
            if (GameCanvas.menuCursor > GameCanvas.buttonIdsA.length - 1) {
                GameCanvas.menuCursor = 0;
            }
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(32768)) {
            // Screen 23 with paused set is reached from the menu-list entry 1038, so back returns
            // to the menu list (screen 0) there, and to screen 3 in every other case.
            if (GameCanvas.screenState == 23 && GameCanvas.paused) {
                GameCanvas.screenState = 0;
                GameCanvas.needRedraw = true;
                GameCanvas.actionCount = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.playSound(16);
            } else {
                GameCanvas.screenState = 3;
                GameCanvas.firstDraw = true;
                GameCanvas.needRedraw = true;
                GameCanvas.subState = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.playSound(16);
            }
            GameCanvas.requestRedraw();
        } else if (GameCanvas.isKeyJustPressed(16416) || GameCanvas.isKeyJustPressed(65536)) {
            GameCanvas.actionCount = 0;
            GameCanvas.screenState = 34;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(18);
        }
    }

    /**
     * Draws a vertically centred list of option buttons, where the list gains entry 1147 when a
     * saved hero exists, and applies the selected option on confirm. Entries 1007 and 1008 show
     * on/off text from defaultMode and toggle its FLAG_MUSIC and FLAG_SOUND bits in place, 1147
     * opens screen 39, and 1030 starts screen 22 with a fresh countdown. The back key returns to
     * screen 0.
     */
    private static void drawOptionsMenu(Graphics graphics) {
        int n;
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            // The list is chosen again on every repaint, so its length can change between frames;
            // clickState is only wrapped when the cursor moves.
            if (GameCanvas.hasAnySavedSlot()) {
                GameCanvas.activeOptions = GameCanvas.buttonIdsC;
            } else {
                GameCanvas.activeOptions = buttonIdsB;
            }
            // Centres the rows, which are 20 px apart, on the 160 px screen. For 3 options: (160 -
            // 2*20)/2 = 60, giving rows at 60, 80 and 100. For 4 options: (160 - 60)/2 = 50.
            n = (160 - (GameCanvas.activeOptions.length - 1) * 20) / 2;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.currentPalette = 1;
                GameCanvas.activeSprite.paintModule(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.drawText(graphics, GameCanvas.getString(1146), 64, 2, 17, 1, 0);
                // The end-cap animations sit 15 px above the first row and 15 px below the
                // mirrored position 160 - n.
                GameCanvas.sprites[24].paintModule(graphics, 86, 0, 64, n - 15, 0, 0, 0);
                GameCanvas.sprites[24].paintModule(graphics, 87, 0, 64, 160 - n + 15, 0, 0, 0);
                GameCanvas.drawMenuButton(graphics, 0, menuTopY);
                GameCanvas.drawMenuButton(graphics, 2, footerY);
            }
            for (int i = 0; i < GameCanvas.activeOptions.length; ++i) {
                int n2 = 0;
                int n3 = 0;
                if (GameCanvas.clickState != i) {
                    n2 = 55;
                    n3 = 0;
                } else {
                    n2 = 70;
                    n3 = 4;
                }
                GameCanvas.sprites[24].paintFrame(graphics, GameCanvas.sprites[24].getModuleFlags(n2, 0), 64, n + i * 20, 3);
                String string = GameCanvas.getString(GameCanvas.activeOptions[i]);
                if (GameCanvas.activeOptions[i] == 1007) {
                    // 1010 is appended when the bit is set and 1009 when it is clear; the same
                    // pair is used for both toggles.
                    if ((GameCanvas.defaultMode & FLAG_MUSIC) != 0) {
                        string = string + ": " + GameCanvas.getString(1010);
                    } else {
                        string = string + ": " + GameCanvas.getString(1009);
                    }
                } else if (GameCanvas.activeOptions[i] == 1008) {
                    if ((GameCanvas.defaultMode & FLAG_SOUND) != 0) {
                        string = string + ": " + GameCanvas.getString(1010);
                    } else {
                        string = string + ": " + GameCanvas.getString(1009);
                    }
                }
                GameCanvas.drawText(graphics, string, 64, n + i * 20 - 6, 3, 0, n3);
            }
        }
        if (GameCanvas.isKeyJustPressed(1028)) {
            --GameCanvas.clickState;
            if (GameCanvas.clickState < 0) {
                GameCanvas.clickState = GameCanvas.activeOptions.length - 1;
            }
            GameCanvas.needRedraw = true;
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            ++GameCanvas.clickState;
            if (GameCanvas.clickState > GameCanvas.activeOptions.length - 1) {
                GameCanvas.clickState = 0;
            }
            GameCanvas.needRedraw = true;
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(81952)) {
            if (GameCanvas.activeOptions[GameCanvas.clickState] == 1007) {
                if ((GameCanvas.defaultMode & FLAG_MUSIC) != 0) {
                    // Turning music off stops playback at once. Turning it on loads the sounds
                    // first, then restarts track 22 through playAsync.
                    GameCanvas.defaultMode &= ~FLAG_MUSIC;
                    GameCanvas.stopSound();
                } else {
                    GameCanvas.defaultMode |= FLAG_MUSIC;
                    GameCanvas.loadSounds2();
                    GameCanvas.playAsync(22, 1);
                }
            } else if (GameCanvas.activeOptions[GameCanvas.clickState] == 1008) {
                if ((GameCanvas.defaultMode & FLAG_SOUND) != 0) {
                    GameCanvas.defaultMode &= ~FLAG_SOUND;
                } else {
                    // When sound is switched on, the current sound is stopped, the bit is set, and
                    // then effect 18 is played.
                    GameCanvas.stopSound();
                    GameCanvas.defaultMode |= FLAG_SOUND;
                    GameCanvas.playSound(18);
                }
            } else if (GameCanvas.activeOptions[GameCanvas.clickState] == 1147) {
                GameCanvas.playSound(18);
                GameCanvas.screenState = 39;
                GameCanvas.actionCount = 1;
                GameCanvas.clickState = 0;
            } else if (GameCanvas.activeOptions[GameCanvas.clickState] == 1030) {
                if ((GameCanvas.defaultMode & FLAG_MUSIC) != 0) {
                    GameCanvas.playAsync(22, 1);
                } else {
                    GameCanvas.playSound(18);
                }
                GameCanvas.screenState = 22;
                // Same countdown start as the title screen: frameCount2 seconds expressed in
                // milliseconds.
                GameCanvas.countdownMillis = frameCount2 * 1000;
            }
            GameCanvas.requestRedraw();
        } else if (GameCanvas.isKeyJustPressed(32768)) {
            GameCanvas.screenState = 0;
            GameCanvas.actionCount = 0;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(16);
        }
    }

    /**
     * Shows a two-choice prompt built from data table 53 and toggles between the choices.
     * Confirming choice 0 calls resetAllSlots, and either choice then goes to screen 35.
     */
    private static void drawConfirmMenu(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.currentPalette = 1;
                GameCanvas.activeSprite.paintModule(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.drawMenuButton(graphics, 2, footerY);
            }
            // Before drawing, entry 8 of table 53 is overwritten with entry 6 or entry 7, chosen
            // by actionCount, so the drawn command list reflects the current choice.
            GameCanvas.setDataValue(53, 1, 1, 1218);
            GameCanvas.setDataValue(53, 8, 5, GameCanvas.getDataValue(53, 6 + GameCanvas.actionCount, 5));
            GameCanvas.drawCommandList(graphics, GameCanvas.identity(53));
        }
        if (GameCanvas.isKeyJustPressed(3332)) {
            GameCanvas.playSound(17);
            // Pre-increment then modulo keeps actionCount at 0 or 1: from 1 it becomes 2 % 2 = 0.
            GameCanvas.actionCount = ++GameCanvas.actionCount % 2;
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(81952)) {
            GameCanvas.playSound(18);
            if (GameCanvas.actionCount == 0) {
                GameCanvas.deleteAllSlots();
            }
            GameCanvas.screenState = 35;
            GameCanvas.requestRedraw();
        }
    }

    /**
     * Two-stage screen. The first confirm press switches from text 1286 to text 1270. The second
     * releases the level, the off-screen buffer and the splash, reloads the splash, sounds and
     * tile buffers, starts track 22 and enters screen 22 with the menu cursor (gemCount) reset.
     */
    private static void drawTitleScreen(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            // -16777216 is 0xFF000000, opaque black as an ARGB int.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            if (!GameCanvas.introShown) {
                GameCanvas.drawTextWrapped(graphics, GameCanvas.getString(1286), 64, 31, 17, 0, 8, 88, 0, 10);
            } else {
                GameCanvas.drawTextWrapped(graphics, GameCanvas.getString(1270), 64, 75, 17, 1, 1, 88, 0, 10);
            }
            GameCanvas.drawMenuButton(graphics, 0, dialogY);
        }
        if (GameCanvas.isKeyJustPressed(32768)) {
            if (!GameCanvas.introShown) {
                GameCanvas.introShown = true;
            } else {
                GameCanvas.unloadLevel();
                // The off-screen image is dropped here, so drawLoadScreen must find a new
                // images[0]/graphicsBuffer[0] before it paints into them.
                GameCanvas.images[0] = null;
                GameCanvas.graphicsBuffer[0] = null;
                GameCanvas.unloadSplash();
                GameCanvas.loadSplash();
                GameCanvas.loadSounds2();
                GameCanvas.initTileBuffers(false);
                GameCanvas.playAsync(22, 1);
                GameCanvas.screenState = 22;
                GameCanvas.countdownMillis = frameCount2 * 1000;
                GameCanvas.gemCount = 0;
                GameCanvas.subState = 0;
            }
            GameCanvas.requestRedraw();
        }
    }

    /**
     * Draws a four-row scrolling window over activeMenuItems. The background and unselected plates
     * are painted once into the off-screen buffer, which is then copied to the screen on each
     * redraw before the highlight and labels are drawn on top. It also blinks a cursor beside any
     * 1028 entry while readBuffer[0] is zero. The confirm key dispatches on the selected text id
     * to slot creation, slot selection (screen 28), screens 25, 35 or 23, the secondary link, or
     * startNewGame.
     */
    private static void drawLoadScreen(Graphics graphics) {
        cursorBlink: {
            if (GameCanvas.needRedraw) {
                // n is the visible row count and n2 the y of the first row. Both are computed only
                // on a full repaint and computed again below when they are still zero.
                int n = 0;
                int n2 = 0;
                if (GameCanvas.firstDraw) {
                    GameCanvas.firstDraw = false;
                    // With the primary link enabled, the lists that include 1028 are used. Within
                    // each pair, the variant with a saved hero lacks 1219 and the alternate
                    // variant adds 1278 when the secondary link is enabled.
                    GameCanvas.hasSaveData = MenuDialog.isPrimaryLinkEnabled();
                    if (GameCanvas.hasSaveData) {
                        if (!GameCanvas.hasAnySavedSlot()) {
                            if (MenuDialog.isSecondaryLinkEnabled()) {
                                GameCanvas.activeMenuItems = GameCanvas.pauseMenuAltIds;
                            } else {
                                GameCanvas.activeMenuItems = GameCanvas.pauseMenuIds;
                            }
                        } else if (MenuDialog.isSecondaryLinkEnabled()) {
                            GameCanvas.activeMenuItems = GameCanvas.optionMenuAltIds;
                        } else {
                            GameCanvas.activeMenuItems = GameCanvas.optionMenuIds;
                        }
                    } else if (!GameCanvas.hasAnySavedSlot()) {
                        GameCanvas.activeMenuItems = GameCanvas.mainMenuAltIds;
                    } else {
                        GameCanvas.activeMenuItems = GameCanvas.mainMenuIds;
                    }
                    n = Math.min(4, GameCanvas.activeMenuItems.length);
                    // Rows are 18 px apart and centred: with 4 rows, n2 = (160 - 3*18)/2 = 53.
                    n2 = 0 + (160 - (n - 1) * 18) / 2;
                    GameCanvas.paintSplash(GameCanvas.graphicsBuffer[0]);
                    switch (GameCanvas.subState) {
                        case 0: {
                            if (GameCanvas.gemCount < n) {
                                GameCanvas.dragState = 0;
                            } else {
                                // Scrolls so that the cursor sits on the last visible row. For
                                // example, with 6 items and gemCount 5, dragState = 5 - 4 + 1 = 2,
                                // so items 2 to 5 are shown and the highlight is on row 3.
                                GameCanvas.dragState = GameCanvas.gemCount - n + 1;
                            }
                            for (int i = 0; i < n; ++i) {
                                if (GameCanvas.hasSaveData) {
                                    if (GameCanvas.activeMenuItems[GameCanvas.dragState + i] == 1028) {
                                        GameCanvas.cursorX = 71;
                                        GameCanvas.cursorY = n2 - 8 + i * 18 + 0;
                                    }
                                }
                                GameCanvas.sprites[24].paintModule(GameCanvas.graphicsBuffer[0], 55, 0, 63, n2 - 2 + i * 18, 3, 0, 0);
                            }
                            break;
                        }
                    }
                }
                graphics.setClip(0, 0, 128, 160);
                // Restores the cached background, which removes the old highlight and labels
                // before they are redrawn.
                graphics.drawImage(GameCanvas.images[0], 0, 0, 0);
                if (n == 0) {
                    n = Math.min(4, GameCanvas.activeMenuItems.length);
                }
                if (n2 == 0) {
                    n2 = 0 + (160 - (n - 1) * 18) / 2;
                }
                if (GameCanvas.gemCount < n) {
                    GameCanvas.dragState = 0;
                } else {
                    GameCanvas.dragState = GameCanvas.gemCount - n + 1;
                }
                for (int i = 0; i < n; ++i) {
                    int n3 = 0;
                    if (GameCanvas.hasSaveData) {
                        if (GameCanvas.activeMenuItems[GameCanvas.dragState + i] == 1028) {
                            // Colour 3 is used for the 1028 and 1278 entries. The 1028 row also
                            // records where the blinking cursor goes: x 71, at the text baseline.
                            n3 = 3;
                            GameCanvas.cursorX = 71;
                            GameCanvas.cursorY = n2 - 8 + i * 18 + 0;
                        } else if (GameCanvas.activeMenuItems[GameCanvas.dragState + i] == 1278) {
                            n3 = 3;
                        }
                    }
                    if (GameCanvas.gemCount == GameCanvas.dragState + i) {
                        int n4 = GameCanvas.sprites[24].getModuleFlags(70, 0);
                        GameCanvas.sprites[24].paintFrame(graphics, n4, 63, n2 - 2 + (GameCanvas.gemCount - GameCanvas.dragState) * 18, 3);
                        // animIndex keeps the highlight's y so that erasing the blinking cursor
                        // can redraw the highlight without working out the row again.
                        GameCanvas.animIndex = n2 - 2 + (GameCanvas.gemCount - GameCanvas.dragState) * 18;
                    }
                    GameCanvas.drawText(graphics, GameCanvas.getString(GameCanvas.activeMenuItems[GameCanvas.dragState + i]), 63, n2 - 8 + i * 18, 3, 0, n3);
                }
            }
            if (GameCanvas.hasSaveData) {
                // A non-zero readBuffer[0] skips the blink; it is set by startNewGame.
                if (readBuffer[0] != 0) break cursorBlink;
                // Counter values 6 to 9 out of each 10 show the cursor and 0 to 5 hide it. The
                // cursorBlinkOn flag makes each change draw only once.
                if (++GameCanvas.blinkCounter % 10 > 5) {
                    if (!GameCanvas.cursorBlinkOn) {
                        GameCanvas.sprites[24].paintModule(graphics, 68, ++GameCanvas.blinkCounter % GameCanvas.sprites[24].getFrameModuleCount(68), GameCanvas.cursorX, GameCanvas.cursorY, 0, 0, 0);
                        GameCanvas.cursorBlinkOn = true;
                    }
                } else if (GameCanvas.cursorBlinkOn) {
                    GameCanvas.cursorBlinkOn = false;
                    if (!GameCanvas.needRedraw) {
                        // Hiding the cursor repaints only a 23x11 strip from x 111 out of the
                        // cached image, then draws the highlight again because the copy covers it.
                        graphics.setClip(111, GameCanvas.cursorY, 23, 11);
                        if (GameCanvas.activeSprite != null) {
                            graphics.drawImage(GameCanvas.images[0], 0, 0, 0);
                            GameCanvas.sprites[24].paintFrame(graphics, GameCanvas.sprites[24].getModuleFlags(70, 0), 63, GameCanvas.animIndex, 3);
                        }
                        graphics.setClip(0, 0, 128, 160);
                    }
                }
            }
        }
        GameCanvas.needRedraw = false;
        GameCanvas.drawMenuButton(graphics, 2, footerY);
        if (GameCanvas.isKeyJustPressed(1028)) {
            // Moving back from 0 wraps to the last item; moving forward wraps through the modulo
            // on the next branch.
            --GameCanvas.gemCount;
            if (GameCanvas.gemCount < 0) {
                GameCanvas.gemCount = GameCanvas.activeMenuItems.length - 1;
            }
            if (GameCanvas.gemCount < 0) {
                GameCanvas.gemCount = GameCanvas.activeMenuItems.length - 1;
            }
            GameCanvas.playSound(17);
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.gemCount = ++GameCanvas.gemCount % GameCanvas.activeMenuItems.length;
            GameCanvas.playSound(17);
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(81952)) {
            GameCanvas.requestRedraw();
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1219) {
                // isHovering records whether slot 0 is still empty when creating a slot.
                if (GameCanvas.playerNames[0].equals("XXX")) {
                    GameCanvas.isHovering = true;
                } else {
                    GameCanvas.isHovering = false;
                }
                GameCanvas.resetSlot();
            } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1027 && GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1026) {
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1002) {
                    GameCanvas.screenState = 25;
                    GameCanvas.actionCount = 1;
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1146) {
                    GameCanvas.screenState = 35;
                    GameCanvas.clickState = 0;
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1278) {
                    GameCanvas.stopSound();
                    MenuDialog.openSecondaryLink();
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1028) {
                    GameCanvas.stopSound();
                    GameCanvas.startNewGame();
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1038) {
                    GameCanvas.screenState = 23;
                    GameCanvas.actionCount = 0;
                    GameCanvas.paused = true;
                }
            } else {
                // For 1026 only filled slots can be chosen, so the cursor starts on the first slot
                // holding a name. For 1027 it starts on slot 0 with actionCount 4.
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                    GameCanvas.screenState = 28;
                    GameCanvas.busy = false;
                    GameCanvas.actionCount = 0;
                    GameCanvas.selectedSlot = 0;
                    GameCanvas.filledNameCount = 0;
                    for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
                        if (!GameCanvas.playerNames[i].equals("XXX")) {
                            ++GameCanvas.filledNameCount;
                        }
                    }
                    // Move to the first slot that holds a name.
                    do {
                        --GameCanvas.actionCount;
                        ++GameCanvas.selectedSlot;
                        if (GameCanvas.actionCount > 0) continue;
                        // When the counter reaches 0 it resets to 4 with slot 0, so the pair
                        // always satisfies actionCount + selectedSlot == 4. Starting from 0/0, the
                        // first pass lands on 4/0, and if slot 0 is empty the next pass gives 3/1.
                        GameCanvas.actionCount = 4;
                        GameCanvas.selectedSlot = 0;
                    } while (GameCanvas.playerNames[GameCanvas.selectedSlot].equals("XXX"));
                } else {
                    GameCanvas.screenState = 28;
                    GameCanvas.actionCount = 4;
                    GameCanvas.selectedSlot = 0;
                }
                GameCanvas.isHovering = false;
                GameCanvas.loadProgress = 0;
            }
            GameCanvas.playSound(18);
        }
    }

    /**
     * Leaves the menus for the game: it stops audio, releases sprite sets 2 and 3, the off-screen
     * buffer, the splash and the last sound, and sets screen 18. It then marks readBuffer[0] and
     * saves with argument 1 before opening the secondary link or showing prompt 1066, depending on
     * isLosing.
     */
    private static void startNewGame() {
        GameCanvas.stopSound();
        SpriteFrame.clearCache(2);
        SpriteFrame.clearCache(3);
        GameCanvas.images[0] = null;
        GameCanvas.graphicsBuffer[0] = null;
        GameCanvas.unloadSplash();
        GameCanvas.releaseLastSound();
        GameCanvas.screenState = 18;
        readBuffer[0] = 1;
        GameCanvas.saveGame(1);
        if (GameCanvas.isLosing) {
            MenuDialog.openSecondaryLink();
        } else {
            MenuDialog.show(GameCanvas.getString(1066), 0);
        }
    }

    /**
     * Frees sound and the sprite caches before the promotion dialog, as startNewGame does.
     */
    private static void prepareDialog() {
        stopSound();
        SpriteFrame.clearCache(2);
        SpriteFrame.clearCache(3);
        releaseLastSound();
    }

    /**
     * Rebuilds the title: splash, title music track 22 and the screen buffers, then plays it.
     */
    private static void reloadTitle() {
        loadSplash();
        loadSounds2();
        initTileBuffers(false);
        playAsync(22, 1);
    }

    /**
     * Called on every screen change so that the next handler call repaints its background as well
     * as its changing content.
     */
    public static void requestRedraw() {
        needRedraw = true;
        firstDraw = true;
    }

    /**
     * Lists the four slots, showing a name or a "slot N" label for each, and moves between them
     * with selectedSlot/actionCount. When the menu entry is 1026, empty slots are skipped and drawn
     * in colour 1. Confirming with 1026 goes to screen 1 with a random banner; otherwise a filled
     * slot goes to screen 31 and an empty one to screen 29. The chosen index is stored in
     * playerIndex.
     */
    private static void drawNameEntry(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.currentPalette = 1;
                GameCanvas.activeSprite.paintModule(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.sprites[24].paintModule(graphics, 81, 0, 64, 75, 0, 0, 0);
                // The end caps are omitted only for 1026 with at most one filled slot, where there
                // is nothing to move between.
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1026 || GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026 && GameCanvas.filledNameCount > 1) {
                    GameCanvas.sprites[24].paintModule(graphics, 86, 0, 64, 40, 0, 0, 0);
                    GameCanvas.sprites[24].paintModule(graphics, 87, 0, 64, 125, 0, 0, 0);
                }
                GameCanvas.drawMenuButton(graphics, 2, footerY);
                GameCanvas.drawMenuButton(graphics, 0, menuTopY);
            }
            // Entry 4 of table 53's sibling table 71 is set from entry 4 - actionCount, which
            // equals selectedSlot, so it follows the selected slot.
            GameCanvas.setDataValue(71, 4, 5, GameCanvas.getDataValue(71, 4 - GameCanvas.actionCount, 5));
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                GameCanvas.setDataValue(71, 5, 1, 1026);
            } else {
                GameCanvas.setDataValue(71, 5, 1, 1027);
            }
            GameCanvas.drawCommandListAt(graphics, GameCanvas.identity(71), 0, 0);
            for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
                if (!GameCanvas.playerNames[i].equals("XXX")) {
                    // Slot rows are 20 px apart starting at y 49; filled names are upper-cased
                    // only for display.
                    GameCanvas.drawText(graphics, GameCanvas.playerNames[i].toUpperCase(), 64, 49 + i * 20, 17, 0, 0);
                    continue;
                }
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                    GameCanvas.drawText(graphics, (GameCanvas.getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 64, 49 + i * 20, 17, 0, 1);
                    continue;
                }
                GameCanvas.drawText(graphics, (GameCanvas.getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 64, 49 + i * 20, 17, 0, 0);
            }
        }
        if (GameCanvas.isKeyJustPressed(81952)) {
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                GameCanvas.screenState = 1;
                GameCanvas.bannerMessage = GameCanvas.randomRange(1046, 1052);
            } else {
                if (!GameCanvas.playerNames[GameCanvas.selectedSlot].equals("XXX")) {
                    GameCanvas.screenState = 31;
                    GameCanvas.actionCount = 1;
                } else {
                    GameCanvas.screenState = 29;
                }
                GameCanvas.cheatFlag = 0;
            }
            GameCanvas.playSound(18);
            GameCanvas.playerIndex = GameCanvas.selectedSlot;
            GameCanvas.requestRedraw();
        }
        if (GameCanvas.isKeyJustPressed(32768)) {
            GameCanvas.screenState = 0;
            GameCanvas.actionCount = 0;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(16);
        }
        if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.playSound(17);
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                do {
                    --GameCanvas.actionCount;
                    ++GameCanvas.selectedSlot;
                    // Forward movement decrements actionCount and increments selectedSlot, resetting
                    // to 4/0 after slot 3. In 1026 mode it keeps going until it reaches a filled
                    // slot.
                    if (GameCanvas.actionCount > 0) continue;
                    GameCanvas.actionCount = 4;
                    GameCanvas.selectedSlot = 0;
                } while (GameCanvas.playerNames[GameCanvas.selectedSlot].equals("XXX"));
            } else {
                --GameCanvas.actionCount;
                ++GameCanvas.selectedSlot;
                if (GameCanvas.actionCount <= 0) {
                    GameCanvas.actionCount = 4;
                    GameCanvas.selectedSlot = 0;
                }
            }
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(1028)) {
            GameCanvas.playSound(17);
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                do {
                    ++GameCanvas.actionCount;
                    --GameCanvas.selectedSlot;
                    if (GameCanvas.actionCount < 5) continue;
                    // Backward movement is the mirror image: after slot 0 it wraps to slot 3,
                    // where actionCount is 1, so the sum stays 4.
                    GameCanvas.actionCount = 1;
                    GameCanvas.selectedSlot = 3;
                } while (GameCanvas.playerNames[GameCanvas.selectedSlot].equals("XXX"));
            } else {
                ++GameCanvas.actionCount;
                --GameCanvas.selectedSlot;
                if (GameCanvas.actionCount >= 5) {
                    GameCanvas.actionCount = 1;
                    GameCanvas.selectedSlot = 3;
                }
            }
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Offers three entries, texts 1186 to 1188, with the current one on frame 70 and colour 1.
     * Confirming claims the slot in selectedSlot by replacing "XXX" with an empty name, stores the
     * choice in defaultHero and goes to screen 30. Back returns to slot selection at slot 0.
     */
    private static void drawSoundOptions(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.currentPalette = 1;
                GameCanvas.activeSprite.paintModule(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.sprites[24].paintModule(graphics, 81, 0, 64, 75, 0, 0, 0);
                GameCanvas.drawText(graphics, GameCanvas.getString(1027), 64, 13, 17, 1, 0);
                GameCanvas.drawTextWrapped(graphics, GameCanvas.getString(1033), 64, 46, 3, 1, 2, 118, 0, 255);
                GameCanvas.sprites[24].paintModule(graphics, 86, 0, 64, 60, 0, 0, 0);
                GameCanvas.sprites[24].paintModule(graphics, 87, 0, 64, 126, 0, 0, 0);
                GameCanvas.drawMenuButton(graphics, 2, footerY);
                GameCanvas.drawMenuButton(graphics, 0, menuTopY);
            }
            for (int i = 0; i <= 2; ++i) {
                if (i == GameCanvas.cheatFlag) {
                    GameCanvas.sprites[24].paintModule(graphics, 70, 0, 63, 75 + i * 20, 3, 0, 0);
                    GameCanvas.drawText(graphics, GameCanvas.getString(1186 + i), 63, 68 + i * 20, 3, 1, 1);
                    continue;
                }
                GameCanvas.sprites[24].paintModule(graphics, 55, 0, 63, 75 + i * 20, 3, 0, 0);
                GameCanvas.drawText(graphics, GameCanvas.getString(1186 + i), 63, 68 + i * 20, 3, 1, 2);
            }
        }
        if (GameCanvas.isKeyJustPressed(81952)) {
            // Once the slot holds "" it no longer matches "XXX", so the other screens treat it as
            // used.
            GameCanvas.playerNames[GameCanvas.selectedSlot] = "";
            GameCanvas.chosenClass = GameCanvas.cheatFlag;
            GameCanvas.screenState = 30;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(18);
        } else if (GameCanvas.isKeyJustPressed(32768)) {
            GameCanvas.screenState = 28;
            GameCanvas.actionCount = 4;
            GameCanvas.selectedSlot = 0;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(16);
        } else if (GameCanvas.isKeyJustPressed(1028)) {
            GameCanvas.playSound(17);
            --GameCanvas.cheatFlag;
            if (GameCanvas.cheatFlag < 0) {
                GameCanvas.cheatFlag = 2;
            }
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.playSound(17);
            ++GameCanvas.cheatFlag;
            if (GameCanvas.cheatFlag > 2) {
                GameCanvas.cheatFlag = 0;
            }
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Compares the name in slot n against every other slot, ignoring case, and returns true at the
     * first match. Slot n is never compared with itself, and two empty strings or two "XXX"
     * placeholders also count as a match.
     */
    private static boolean isDuplicateName(int n) {
        for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
            if (!GameCanvas.playerNames[i].toUpperCase().equals(GameCanvas.playerNames[n].toUpperCase()) || i == n) continue;
            return true;
        }
        return false;
    }

    // ==== from GameCanvas.9.java ====
    /*
     * Drives a 128 by 160 screen through several state-machine screens kept entirely in static fields:
     * a keypad name-entry editor, a two-choice main menu, and an in-game pause and dialog screen
     * chosen by subState, plus a timed event table. Each screen method runs once per frame with a
     * Graphics. It repaints its changing part only when needRedraw is set, paints its background only
     * when firstDraw is set, and then polls isKeyPressed to change screenState, subState or shared
     * counters such as actionCount. A screen switch is made by assigning screenState and subState and
     * calling requestRedraw. Events enter the table directly through addEvent, or through
     * pendingEvents, which processEventQueue drains one entry per half second; both paths first drop
     * the owner's older rows of types 6 and 13.
     */
    public static int defaultAngle = 90;
    public static int confirmTextId;
    public static boolean menuLocked = false;
    public static int cardIndex = 0;
    public static int cardScroll = 0;
    public static int menuTopAltY = 75;
    public static int footerAltY = 93;
    public static int menuTick;
    public static int highlightIndex = -1;
    public static boolean menuDirty = false;
    public static Vector effectQueue = new Vector<>(20);
    /**
     * Time of the last keypad press in name entry; 0 means no pending character is waiting to be
     * committed.
     */
    private static long frameStartTime = 0L;
    /**
     * Idle time in milliseconds after which the pending multi-tap character is appended to the
     * name.
     */
    private static long inputTimeout = 1000L;
    private static int lastKeyIndex = -1;
    /**
     * lastKeyIndex is the keypadChars row of the key being tapped, or -1 when none is pending.
     * lastCharIndex is the position within that row. currentChar is the pending character, '_'
     * when nothing is pending and ' ' when the name is full.
     */
    private static int lastCharIndex = 0;
    public static boolean paintSuspended;


    /**
     * Keypad multi-tap name editor for slot selectedSlot. Pressing the same key cycles through that
     * key's keypadChars row. Pressing a different key commits the pending character and starts the
     * new one. Leaving the keys idle for inputTimeout also commits it. Confirm saves the name
     * unless isDuplicateName rejects it, and back deletes characters or cancels the editor.
     */
    private static void drawNameEntry2(Graphics graphics) {
        int index = -1;
        // While the duplicate notice is shown, paintConfirm draws it and needRedraw is cleared, so
        // the editor repaint below is skipped on this frame.
        if (isTextInput && needRedraw) {
            updateConfirm(graphics, false);
            needRedraw = false;
        }
        if (needRedraw) {
            needRedraw = false;
            // The black fill, portrait, title 1027 and wrapped help text 1034 go into the
            // offscreen buffer only once; later redraws just copy the image.
            if (firstDraw) {
                graphicsBuffer[0].setColor(0);
                graphicsBuffer[0].fillRect(0, 0, 128, 160);
                activeSprite.currentPalette = 1;
                activeSprite.paintModule(graphicsBuffer[0], 0, 0, 0, 0, 0, 0, 0);
                sprites[24].paintModule(graphicsBuffer[0], 81, 0, 64, 75, 0, 0, 0);
                drawText(graphicsBuffer[0], getString(1027), 64, 13, 17, 1, 0);
                drawTextWrapped(graphicsBuffer[0], getString(1034), 64, 60, 3, 0, 8, 120, 0, 255);
                firstDraw = false;
            }
            graphics.drawImage(images[0], 0, 0, 0);
            // The confirm button appears once the committed length plus any pending character
            // reaches 4. For example, "ABC" with pending 'D' gives 3 + 1 = 4.
            if (GameCanvas.playerNames[GameCanvas.selectedSlot].length() + (currentChar != '_' ? 1 : 0) >= 4) {
                drawMenuButton(graphics, 2, footerY);
            }
            drawMenuButton(graphics, 0, menuTopY);
            // At 8 characters the cursor shows a blank instead of '_', and the append paths below
            // stop adding characters.
            if (GameCanvas.playerNames[GameCanvas.selectedSlot].length() >= 8) {
                currentChar = ' ';
            }
            drawText(graphics, new StringBuffer().append(GameCanvas.playerNames[GameCanvas.selectedSlot]).append(currentChar).toString().toUpperCase(), 64, 90, 3, 0, 0);
        }

        // Maps the single-bit masks 2, 4, 8 ... 512 to keypad rows 0 to 8 and mask 1 to row 9. The
        // first matching test wins when several keys are held.
        if (isKeyJustPressed(2)) {
            index = 0;
        } else {
            if (isKeyJustPressed(4)) {
                index = 1;
            } else {
                if (isKeyJustPressed(8)) {
                    index = 2;
                } else {
                    if (isKeyJustPressed(16)) {
                        index = 3;
                    } else {
                        if (isKeyJustPressed(32)) {
                            index = 4;
                        } else {
                            if (isKeyJustPressed(64)) {
                                index = 5;
                            } else {
                                if (isKeyJustPressed(128)) {
                                    index = 6;
                                } else {
                                    if (isKeyJustPressed(256)) {
                                        index = 7;
                                    } else {
                                        if (isKeyJustPressed(512)) {
                                            index = 8;
                                        } else if (isKeyJustPressed(1)) {
                                            index = 9;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!isTextInput) {
            if (index != -1) {
                needRedraw = true;
                // Every press restarts the idle timer, so a character commits only inputTimeout
                // after the last tap.
                frameStartTime = System.currentTimeMillis();
                if (lastKeyIndex != index) {
                    // A different key while a character is pending commits it first. For example,
                    // with row 2 at position 1 pending, pressing row 3 appends keypadChars[2][1]
                    // and makes keypadChars[3][0] pending.
                    if (lastKeyIndex > -1 && GameCanvas.playerNames[GameCanvas.selectedSlot].length() < 8) {
                        StringBuffer buffer = new StringBuffer();
                        String[] names = GameCanvas.playerNames;
                        byte slot = GameCanvas.selectedSlot;
                        names[slot] = buffer.append(names[slot]).append(keypadChars[lastKeyIndex][lastCharIndex]).toString();
                        lastKeyIndex = index;
                        lastCharIndex = 0;
                        currentChar = keypadChars[lastKeyIndex][lastCharIndex];
                    } else {
                        if (GameCanvas.playerNames[GameCanvas.selectedSlot].length() > 8) {
                            lastKeyIndex = -1;
                            frameStartTime = 0L;
                        } else {
                            lastKeyIndex = index;
                            lastCharIndex = 0;
                            currentChar = keypadChars[lastKeyIndex][lastCharIndex];
                        }
                    }
                } else {
                    // Same key again advances within its row and wraps to the first character
                    // after the last one.
                    if (GameCanvas.playerNames[GameCanvas.selectedSlot].length() < 8) {
                        if (++lastCharIndex > keypadChars[lastKeyIndex].length - 1) {
                            lastCharIndex = 0;
                        }
                        currentChar = keypadChars[lastKeyIndex][lastCharIndex];
                    }
                }
            }
            // Commit the pending character once the key has been idle long enough
            if (frameStartTime > 0L && frameStartTime + inputTimeout < System.currentTimeMillis()) {
                // If the name already holds 8 characters, the pending character is kept and this
                // check simply repeats on later frames.
                if (GameCanvas.playerNames[GameCanvas.selectedSlot].length() < 8) {
                    StringBuffer buffer = new StringBuffer();
                    String[] names = GameCanvas.playerNames;
                    byte slot = GameCanvas.selectedSlot;
                    names[slot] = buffer.append(names[slot]).append(keypadChars[lastKeyIndex][lastCharIndex]).toString();
                    lastKeyIndex = -1;
                    frameStartTime = 0L;
                    currentChar = '_';
                    needRedraw = true;
                }
            }
        }

        // Confirm needs 4 committed characters. A pending character is appended first even if the
        // idle timer has not run out.
        if (isKeyJustPressed(65536) && GameCanvas.playerNames[GameCanvas.selectedSlot].length() >= 4) {
            if (currentChar != '_') {
                StringBuffer buffer = new StringBuffer();
                String[] names = GameCanvas.playerNames;
                byte slot = GameCanvas.selectedSlot;
                names[slot] = buffer.append(names[slot]).append(currentChar).toString();
            }
            playSound(18);
            // A rejected name shows notice 1035 and clears the pending state. The appended
            // character stays in the name, so the user can delete it with back.
            if (isDuplicateName(GameCanvas.selectedSlot)) {
                confirmTextId = 1035;
                isTextInput = true;
                needRedraw = true;
                currentChar = '_';
                resetKeys();
                lastKeyIndex = -1;
                frameStartTime = 0L;
            } else {
                frameStartTime = 0L;
                lastKeyIndex = -1;
                currentChar = '_';
                // An accepted name resets the game state and then calls saveGame(1).
                resetGame();
                saveGame(1);
            }
        }

        // Back first closes the duplicate notice if shown. Otherwise it discards a pending
        // character, or deletes the last committed one when nothing is pending. On an empty name
        // with nothing pending, it restores "XXX" and leaves to screenState 29.
        if (isKeyJustPressed(32768)) {
            if (isTextInput) {
                isTextInput = false;
                needRedraw = true;
            } else {
                resetKeys();
                lastKeyIndex = -1;
                frameStartTime = 0L;
                if (GameCanvas.playerNames[GameCanvas.selectedSlot].length() >= 1) {
                    // ' ' counts as no pending character because it is only the full-name cursor.
                    if (currentChar == '_' || currentChar == ' ') {
                        GameCanvas.playerNames[GameCanvas.selectedSlot] = GameCanvas.playerNames[GameCanvas.selectedSlot].substring(0, GameCanvas.playerNames[GameCanvas.selectedSlot].length() - 1);
                        lastKeyIndex = -1;
                        frameStartTime = 0L;
                        currentChar = '_';
                        needRedraw = true;
                    } else {
                        currentChar = '_';
                        needRedraw = true;
                    }
                } else {
                    if (currentChar != '_') {
                        currentChar = '_';
                        needRedraw = true;
                    } else {
                        GameCanvas.playerNames[GameCanvas.selectedSlot] = "XXX";
                        screenState = 29;
                        actionCount = 4;
                        requestRedraw();
                    }
                }
            }
            playSound(16);
        }
    }


    /**
     * Two-choice menu built from data set 53 with title 1059. Mask 3332 toggles actionCount
     * between 0 and 1. Confirm with 0 starts a new game in screenState 29. Confirm with 1 opens
     * name entry (screenState 28) on slot 0 with actionCount 4.
     */
    private static void drawMainMenu2(Graphics graphics) {
        if (needRedraw) {
            needRedraw = false;
            if (firstDraw) {
                firstDraw = false;
                activeSprite.currentPalette = 1;
                activeSprite.paintModule(graphics, 0, 0, 0, 0, 0, 0, 0);
                drawMenuButton(graphics, 2, footerY);
            }
            setDataValue(53, 1, 1, 1059);
            // Copies the entry picked by actionCount (row 6 or 7) into row 8 before drawing, so
            // the drawn list reflects the current choice.
            setDataValue(53, 8, 5, getDataValue(53, 6 + actionCount, 5));
            drawCommandList(graphics, identity(53));
        }
        if (isKeyJustPressed(3332)) {
            playSound(17);
            // Pre-increment then modulo 2 toggles the choice, for example 1 becomes 2 % 2 = 0.
            actionCount = ++actionCount % 2;
            needRedraw = true;
            return;
        }
        if (isKeyJustPressed(81952)) {
            playSound(18);
            if (actionCount == 0) {
                startNewGame();
                screenState = 29;
            } else {
                screenState = 28;
                actionCount = 4;
                selectedSlot = 0;
            }
            requestRedraw();
        }
    }


    /**
     * Enters the pause screen (screenState 3) with subState set to stage. Stage 0 also stops
     * sound. After a quit to the title screen (exitRequested), the menu cursor and its three-row
     * window are reset to the top.
     */
    public static void startStage(int stage) {
        if (stage == 0) {
            stopSound();
        }
        gemCount = 0;
        screenState = 3;
        subState = stage;
        if (exitRequested) {
            scrollCount = 0;
            firstVisibleItem = 0;
            lastVisibleItem = 2;
        }
        exitRequested = false;
        elapsedMillis = 0L;
        requestRedraw();
    }

    /**
     * Supplies the title index and body text shown by the generic dialog in subState 33;
     * clearMessage empties both after confirm.
     */
    public static void setMessage(int index, String text) {
        lastPickedIndex = index;
        message = text;
    }

    private static void clearMessage() {
        lastPickedIndex = -1;
        message = "";
    }

    /**
     * Per-frame handler for the pause screen, dispatching on subState. Cases 23 and 24 are yes/no
     * confirmations, 28 forwards to the main menu, 29 to 33 are dialogs over the game view, and
     * the default is the scrolling pause menu.
     */
    private static void drawScreen(Graphics graphics) {
        if (firstDraw) {
            graphics.setColor(0);
            // Dialog substates clear only from y 27 down, leaving the top 27 rows of the screen
            // untouched.
            if (subState == 30 || subState == 29 || subState == 33 || subState == 31 || subState == 32) {
                graphics.fillRect(0, 27, 128, 133);
            } else {
                graphics.fillRect(0, 0, 128, 160);
            }
        }
        elapsedMillis += 1L;
        switch (subState) {
            // subState 8 draws nothing and reads no keys.
            case 8:
                return;
            // Confirmation titled 1063. Choice 0 switches to screenState 16, and choice 1 returns
            // to the pause menu. Item 1002 opens it with actionCount 1, so the second choice is
            // highlighted first.
            case 23:
                if (needRedraw) {
                    needRedraw = false;
                    firstDraw = false;
                    setDataValue(53, 1, 1, 1063);
                    setDataValue(53, 8, 5, getDataValue(53, 6 + actionCount, 5));
                    drawCommandList(graphics, identity(53));
                    drawMenuButton(graphics, 2, footerY);
                }
                if (isKeyJustPressed(3332)) {
                    needRedraw = true;
                    actionCount = ++actionCount % 2;
                    playSound(17);
                    return;
                }
                if (isKeyJustPressed(81952)) {
                    if (actionCount == 0) {
                        screenState = 16;
                    } else {
                        startStage(0);
                    }
                    requestRedraw();
                    playSound(18);
                    return;
                }
                break;
            // Confirmation titled 1060. Choice 0 saves, tears down the level, sound and effects,
            // loads the splash and its sounds, and goes to screenState 0. It sets exitRequested so
            // the next startStage resets the menu cursor. Choice 1 returns to the pause menu.
            case 24:
                if (needRedraw) {
                    needRedraw = false;
                    firstDraw = false;
                    setDataValue(53, 1, 1, 1060);
                    setDataValue(53, 8, 5, getDataValue(53, 6 + actionCount, 5));
                    drawCommandList(graphics, identity(53));
                    drawMenuButton(graphics, 2, footerY);
                }
                if (isKeyJustPressed(3332)) {
                    needRedraw = true;
                    actionCount = ++actionCount % 2;
                    playSound(17);
                    return;
                }
                if (isKeyJustPressed(81952)) {
                    if (actionCount == 0) {
                        saveGame(3);
                        unloadLevel();
                        releaseMusicSounds();
                        releaseEffects();
                        loadSplash();
                        loadSounds2();
                        // Title music starts only when the music bit is on.
                        if ((defaultMode & FLAG_MUSIC) != 0) {
                            playAsync(22, 1);
                        }
                        initTileBuffers(false);
                        screenState = 0;
                        subState = 0;
                        gemCount = 0;
                        exitRequested = true;
                    } else {
                        startStage(0);
                        exitRequested = false;
                        playSound(18);
                    }
                    requestRedraw();
                    return;
                }
                break;
            // Forces a full main-menu repaint on every frame, drawn onto screenGraphics.
            case 28:
                firstDraw = true;
                needRedraw = true;
                paused = false;
                drawMainMenu(screenGraphics);
                return;
            // Card hint over the game view. Body text is 1068 + currentQuest, and the title depends
            // on questProgress[currentQuest]. Confirm (16416) opens the bonus dialog for -2 and
            // otherwise resumes play. Key 65536 opens the pause menu while menuSelection still
            // holds 29.
            case 29:
                paintSuspended = false;
                menuSelection = 29;
                canPaint = true;
                if (needRedraw) {
                    renderScreen();
                    drawQuestHint(graphics, questProgress[currentQuest] == 0 ? 1220 : 1221, 1068 + currentQuest);
                    needRedraw = false;
                }
                firstDraw = false;
                if (isKeyJustPressed(16416)) {
                    if (questProgress[currentQuest] == -2) {
                        subState = 32;
                    } else {
                        screenState = 2;
                        subState = 0;
                    }
                    playSound(18);
                    menuSelection = 0;
                    canPaint = true;
                    firstDraw = true;
                    needRedraw = true;
                } else {
                    if (isKeyJustPressed(65536)) {
                        firstDraw = true;
                        needRedraw = true;
                        screenState = 3;
                        subState = 0;
                    }
                }
                drawMenuButton(screenGraphics, 2, keyCodeMenu);
                return;
            // Runs updateDialog every frame but repaints the game view only when activeItem is not
            // -1.
            case 30:
                menuSelection = 30;
                updateDialog();
                if (needRedraw && activeItem != -1) {
                    needRedraw = false;
                    renderScreen();
                }
                firstDraw = false;
                if (isKeyJustPressed(65536)) {
                    requestRedraw();
                    screenState = 3;
                    subState = 0;
                }
                drawMenuButton(screenGraphics, 2, keyCodeMenu);
                return;
            // The first frame only draws notice 1222 and returns, so the notice is on screen
            // before the blocking save that runs on the next frame.
            case 31:
                menuSelection = 31;
                if (firstDraw) {
                    firstDraw = false;
                    renderScreen();
                    drawQuestHint(graphics, 1222, -1);
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                saveGame(3);
                // Keep the notice on screen for at least pauseMillis
                if (System.currentTimeMillis() - currentTimeMillis < pauseMillis) {
                    try {
                        // Sleeps for the rest of pauseMillis. For example, a save taking 300 ms
                        // leads to a 700 ms sleep; a save of 1000 ms or more skips the sleep.
                        Thread.sleep(pauseMillis - System.currentTimeMillis() + currentTimeMillis);
                    } catch (Exception ex) {
                    }
                }
                screenState = 2;
                subState = 0;
                menuSelection = 0;
                canPaint = true;
                requestRedraw();
                return;
            // Shows +bonusKills with label 1143 and +bonusCoins with label 1018, redrawn every
            // frame. Confirm adds them back to playerStats columns 21 and 10 and sends command 17
            // to the player.
            case 32:
                menuSelection = 32;
                canPaint = true;
                renderScreen();
                drawQuestDialog(graphics, 1264, new StringBuffer().append("\n+").append(bonusKills).append(" ").append(getString(1143)).append("\n").append("+").append(bonusCoins).append(" ").append(getString(1018)).toString(), 0);
                if (isKeyJustPressed(16416)) {
                    screenState = 2;
                    subState = 0;
                    playSound(18);
                    menuSelection = 0;
                    canPaint = true;
                    if (bonusKills > 0) {
                        playerStats[playerIndex][21] += bonusKills;
                    }
                    if (bonusCoins > 0) {
                        playerStats[playerIndex][10] += bonusCoins;
                    }
                    player.onEvent(null, 17, 0, 0, 0);
                    bonusKills = 0;
                    bonusCoins = 0;
                } else if (isKeyJustPressed(65536)) {
                    screenState = 3;
                    subState = 0;
                }
                drawMenuButton(screenGraphics, 2, keyCodeMenu);
                return;
            // Generic dialog filled by setMessage. Confirm calls onDialogConfirm(0), resumes play
            // and empties the message; key 65536 opens the pause menu instead.
            case 33:
                menuSelection = 33;
                renderScreen();
                drawQuestDialog(graphics, lastPickedIndex, message, 0);
                if (isKeyJustPressed(16416)) {
                    player.setState(0);
                    screenState = 2;
                    subState = 0;
                    playSound(18);
                    menuSelection = 0;
                    canPaint = true;
                    clearMessage();
                } else {
                    if (isKeyJustPressed(65536)) {
                        screenState = 3;
                        subState = 0;
                    }
                }
                drawMenuButton(screenGraphics, 2, keyCodeMenu);
                return;
            default: {
                if (needRedraw) {
                    needRedraw = false;
                    int width;
                    String label;
                    int row;
                    int rowY;
                    int spriteIndex;
                    int tone;
                    if (firstDraw) {
                        firstDraw = false;
                        // On the first draw, a sound whose id falls in either effect range is
                        // stopped when the sound bit is on, unless fireHeld is set.
                        if ((isEffectRangeA(currentSound) || isEffectRangeB(currentSound)) && (defaultMode & FLAG_SOUND) != 0 && !fireHeld) {
                            stopSound();
                            fireHeld = false;
                        }
                        drawCommandList(graphics, identity(72));
                        drawText(graphics, getString(1005), 64, 33, 3, 1, 0);
                    }
                    int slot = 0;
                    // Selected rows use sprite set 70 and text tone 4, and other rows use set 55
                    // and tone 0. animFrame modulo the set's frame count animates the row
                    // background.
                    for (row = firstVisibleItem; row <= lastVisibleItem; row++) {
                        if (row == scrollCount) {
                            tone = 4;
                            spriteIndex = 70;
                        } else {
                            tone = 0;
                            spriteIndex = 55;
                        }
                        width = sprites[24].getFrameModuleCount(spriteIndex);
                        // Rows sit 18 pixels apart from y 60. For example, with firstVisibleItem
                        // 2, row 4 is drawn at 60 + 2 * 18 = 96.
                        rowY = 60 + (row - firstVisibleItem) * 18;
                        sprites[24].paintModule(graphics, spriteIndex, animFrame % width, 64, rowY + 4, 3, 0, 0);
                        label = getString(menuItemIds[row]);
                        // The music and sound rows append string 1010 when their bit is set and
                        // string 1009 when it is clear.
                        if (menuItemIds[row] == 1007) {
                            if ((defaultMode & FLAG_MUSIC) != 0) {
                                label = new StringBuffer().append(label).append(": ").append(getString(1010)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(": ").append(getString(1009)).toString();
                            }
                        } else if (menuItemIds[row] == 1008) {
                            if ((defaultMode & FLAG_SOUND) != 0) {
                                label = new StringBuffer().append(label).append(": ").append(getString(1010)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(": ").append(getString(1009)).toString();
                            }
                        }
                        drawText(graphics, label, 64, rowY - 2, 3, 0, tone);
                    }
                }
                if (isKeyJustPressed(81952)) {
                    switch (menuItemIds[scrollCount]) {
                        case 1000:
                            subState = 24;
                            actionCount = 1;
                            playSound(18);
                            break;
                        case 1002:
                            subState = 23;
                            actionCount = 1;
                            break;
                        // Resume. From play it returns to screenState 2. From a dialog it returns
                        // to the remembered subState through startStage. Music on passes
                        // levelData[playerIndex][IDX_STARS] to onKeyTap; otherwise sound 16 plays.
                        case 1006:
                            canPaint = true;
                            if (menuSelection == 0) {
                                screenState = 2;
                            } else {
                                if (menuSelection == 32 || menuSelection == 29) {
                                    if (lastDeltaA > 0) {
                                        bonusKills = lastDeltaA;
                                        // Taking these amounts out of playerStats here and adding
                                        // them back when the bonus dialog is confirmed leaves the
                                        // totals unchanged overall.
                                        playerStats[playerIndex][21] -= lastDeltaA;
                                    }
                                    if (fadeLevel > 0) {
                                        bonusCoins = fadeLevel;
                                        playerStats[playerIndex][10] -= fadeLevel;
                                        player.onEvent(null, 17, 0, 0, 0);
                                    }
                                    lastDeltaA = 0;
                                    fadeLevel = 0;
                                }
                                startStage(menuSelection);
                                menuSelection = 0;
                            }
                            stopSound();
                            if ((defaultMode & FLAG_MUSIC) != 0) {
                                onKeyTap(levelData[playerIndex][IDX_STARS]);
                                break;
                            }
                            playSound(16);
                            break;
                        // Turning music on plays sound 15 and sets fireHeld; turning it off stops
                        // the current sound.
                        case 1007:
                            if ((defaultMode & FLAG_MUSIC) != 0) {
                                defaultMode &= ~FLAG_MUSIC;
                                stopSound();
                                break;
                            } else {
                                defaultMode |= FLAG_MUSIC;
                                playSound(15);
                                fireHeld = true;
                                break;
                            }
                        // Turning sound on stops the current sound, then plays 18 as feedback;
                        // turning it off plays nothing.
                        case 1008:
                            if ((defaultMode & FLAG_SOUND) != 0) {
                                defaultMode &= ~FLAG_SOUND;
                                break;
                            } else {
                                stopSound();
                                defaultMode |= FLAG_SOUND;
                                playSound(18);
                                break;
                            }
                        // subState 28 hands every later frame to drawMainMenu.
                        case 1038:
                            subState = 28;
                            actionCount = 0;
                            playSound(18);
                            break;
                    }
                    requestRedraw();
                } else {
                    // Moving up from the first row wraps to the last and shows the last three
                    // rows: scrollCount 5 gives the window 3 to 5. Moving above the window slides
                    // it up by one.
                    if (isKeyJustPressed(1028)) {
                        scrollCount--;
                        if (scrollCount < 0) {
                            scrollCount = menuItemIds.length - 1;
                            lastVisibleItem = scrollCount;
                            firstVisibleItem = lastVisibleItem - 2;
                        }
                        if (scrollCount < firstVisibleItem) {
                            firstVisibleItem--;
                            lastVisibleItem--;
                        }
                        needRedraw = true;
                        playSound(17);
                    } else {
                        // Moving down from the last row wraps to 0 and resets the window to 0 to
                        // 2. Moving below the window slides it down; for example, scrollCount 3
                        // with window 0 to 2 gives window 1 to 3.
                        if (isKeyJustPressed(2304)) {
                            scrollCount = ++scrollCount % menuItemIds.length;
                            if (scrollCount == 0) {
                                firstVisibleItem = 0;
                                lastVisibleItem = 2;
                            }
                            if (scrollCount > lastVisibleItem) {
                                lastVisibleItem++;
                                firstVisibleItem++;
                            }
                            needRedraw = true;
                            playSound(17);
                        }
                    }
                }
                drawMenuButton(graphics, 2, footerY);
                break;
            }
        }
    }

    /**
     * Removes and returns the oldest pending event; the caller must first check that the queue is
     * not empty.
     */
    private static GameEvent takeEvent() {
        GameEvent event = (GameEvent) pendingEvents.elementAt(0);
        pendingEvents.removeElementAt(0);
        return event;
    }

    // Moves at most one pending event into the event table every 500 ms
    private static void processEventQueue() {
        if (pendingEvents.size() == 0) {
            return;
        }
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - lastEventTime) < 500L) {
            return;
        }
        GameEvent event;
        // Like addEvent, this clears the owner's rows of types 6 and 13 before inserting. When the
        // table is full, the event is still consumed and lost.
        removeEvents((event = takeEvent()).ownerId, 6);
        removeEvents(event.ownerId, 13);
        if (comboCount < 20) {
            effects[comboCount][0] = event.type;
            effects[comboCount][1] = event.ownerId;
            effects[comboCount][2] = event.value;
            effects[comboCount][3] = event.x;
            effects[comboCount][4] = event.y;
            effects[comboCount][5] = event.extra;
            effects[comboCount][6] = event.timer;
            comboCount++;
        }
        // The timestamp is taken after the insert, so a second queued event waits a further 500 ms
        // before it enters the table.
        lastEventTime = System.currentTimeMillis();
    }

    /**
     * An event of type 5, 6 or 13 with an owner other than -1 first removes that owner's rows of
     * types 6 and 13. After the call the owner has at most one row of each of those types, while
     * type 5 rows stay. When 20 rows are live, the event is dropped silently.
     */
    public static void addEvent(int type, int ownerId, int value, int x, int y, int extra, int timer) {
        if ((type == 6 || type == 5 || type == 13) && ownerId != -1) {
            removeEvents(ownerId, 6);
            removeEvents(ownerId, 13);
        }
        if (comboCount < 20) {
            effects[comboCount][0] = type;
            effects[comboCount][1] = ownerId;
            effects[comboCount][2] = value;
            effects[comboCount][3] = x;
            effects[comboCount][4] = y;
            effects[comboCount][5] = extra;
            effects[comboCount][6] = timer;
            comboCount++;
        }
    }

    // Removes a row by moving the last row into its place; returns the index to continue from
    private static int removeEvent(int index) {
        // Rows of types 5 and 6 hold a resource id in column 2, which is released before the row
        // is overwritten.
        if (effects[index][0] == 5 || effects[index][0] == 6) {
            releaseString(effects[index][2]);
        }
        comboCount--;
        // Swap-remove does not keep row order. Returning index - 1 makes the caller's i++ check
        // the moved row again. For example, with 5 rows, removing row 1 copies row 4 into it,
        // leaves 4 rows and returns 0. Removing the last row needs no copy.
        if (index < comboCount) {
            System.arraycopy(effects[comboCount], 0, effects[index], 0, effects[comboCount].length);
            index--;
        }
        return index;
    }

    /**
     * Removes every row owned by ownerId whose type matches; type -1 matches all types.
     */
    public static void removeEvents(int ownerId, int type) {
        for (int i = 0; i < comboCount; i++) {
            if (effects[i][1] == ownerId && (type == -1 || type == effects[i][0])) {
                i = removeEvent(i);
            }
        }
    }

    // ==== from GameCanvas.10.java ====
    /*
     * Draws game overlays: timed effects attached to actors, and screens described as command lists
     * packed into the short array dataTable, plus a gradient fill and a string-table loader.
     * drawEffects runs in two modes: with an actor id it draws that actor's effects, and with -1 it
     * advances every effect's timer and removes the expired ones. drawCommandList walks one list's
     * records and turns each opcode into Graphics calls or calls to drawText, drawNumber, sprite
     * drawing or another list. Effect rows, sprites, pendingIds/idleTimer and the frame counters are
     * static state shared by these methods.
     */

    /**
     * With i equal to an actor id, draws only the effects whose owner is i. With i == -1, every
     * effect is visited, effects owned by -1 are drawn, and each timer is stepped. An effect is
     * removed once its frame passes the last one or its countdown in [5] drops below zero. Types
     * other than 1, 2, 5, 6 and 13 are skipped untouched.
     */
    public static void drawEffects(int i) {
        if (comboCount > 0) {
            for (int i2 = 0; i2 < comboCount; i2++) {
                if (i == -1 || effects[i2][1] == i) {
                    switch (effects[i2][0]) {
                        case 1: {
                            int i3 = effects[i2][2];
                            if (i3 == 0) {
                                // Only sprite slot 0 takes its frame data from frameTable, so a
                                // different coinCount changes which row is used.
                                SpriteFrame.paletteMap = GameCanvas.frameTable[GameCanvas.coinCount];
                            }
                            SpriteFrame sprite = GameCanvas.sprites[i3];
                            // A negative frame in [4] holds back drawing while the update pass
                            // still counts it up toward 0, which gives a start delay.
                            if (effects[i2][1] == i && effects[i2][4] >= 0) {
                                MapObject findEntity = findEntity(i);
                                int i4 = 0;
                                // The owner's low two facing bits become the draw flags, except
                                // for sprite slot 24, which is always drawn with 0.
                                if (findEntity != null && i3 != 24) {
                                    i4 = findEntity.flags & 3;
                                }
                                sprite.paintModule(screenGraphics, effects[i2][3], effects[i2][4], effects[i2][5], effects[i2][6], i4, 0, 0);
                            }
                            if (i == -1) {
                                int[] iArr = effects[i2];
                                iArr[4] = iArr[4] + 1;
                                if (effects[i2][4] >= sprite.getFrameModuleCount(effects[i2][3])) {
                                    // removeEvent returns the index the loop resumes from after
                                    // the ++, so the row that takes this slot is not skipped. The
                                    // break leaves only the switch.
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                            if (effects[i2][1] == i) {
                                screenGraphics.setColor(effects[i2][2]);
                                screenGraphics.drawLine(effects[i2][3], effects[i2][4], effects[i2][5], effects[i2][6]);
                            }
                            // A line effect survives a single update pass.
                            if (i == -1) {
                                i2 = removeEvent(i2);
                                break;
                            }
                            break;
                        case 5:
                            if (effects[i2][1] == i) {
                                // The alignment value depends on whether x is left of 64.
                                drawText(screenGraphics, effectTexts[effects[i2][2]], effects[i2][3], effects[i2][4], effects[i2][3] < 64 ? 36 : 40, 0, effects[i2][6]);
                            }
                            if (i == -1) {
                                int[] iArr2 = effects[i2];
                                // The floating text rises 3 pixels per update while [5] counts
                                // down. For example, [5]=10 keeps it for 11 passes and lifts it 33
                                // pixels.
                                iArr2[4] = iArr2[4] - 3;
                                effects[i2][5] = effects[i2][5] - 1;
                                if (effects[i2][5] < 0) {
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        case 6:
                            if (effects[i2][1] == i) {
                                int i5 = 0;
                                // Draw style 1 is used while more than 7 ticks remain and style 0
                                // after that.
                                if (effects[i2][5] > 7) {
                                    i5 = 1;
                                }
                                MapObject findEntity2 = findEntity(i);
                                if (findEntity2 != null) {
                                    // Actor positions are fixed point with 8 fractional bits, so
                                    // >>8 gives pixels. Subtracting height anchors the text at the
                                    // actor's top, offset by [3],[4].
                                    drawText(screenGraphics, effectTexts[effects[i2][2]], effects[i2][3] + (findEntity2.xPos >> 8), effects[i2][4] + ((findEntity2.yPos - findEntity2.height) >> 8), effects[i2][3] + (findEntity2.xPos >> 8) < 64 ? 36 : 40, i5, effects[i2][6]);
                                }
                            }
                            if (i == -1) {
                                int[] iArr3 = effects[i2];
                                iArr3[4] = iArr3[4] - 2;
                                effects[i2][5] = effects[i2][5] - 1;
                                if (effects[i2][5] < 0) {
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        case 13:
                            if (effects[i2][1] == i) {
                                int i6 = 0;
                                if (effects[i2][5] > 7) {
                                    i6 = 1;
                                }
                                MapObject findEntity3 = findEntity(i);
                                if (findEntity3 != null) {
                                    drawNumber(screenGraphics, effects[i2][2], effects[i2][3] + (findEntity3.xPos >> 8), effects[i2][4] + ((findEntity3.yPos - findEntity3.height) >> 8), 33, i6, effects[i2][6]);
                                }
                            }
                            if (i == -1) {
                                int[] iArr4 = effects[i2];
                                iArr4[4] = iArr4[4] - 2;
                                effects[i2][5] = effects[i2][5] - 1;
                                if (effects[i2][5] < 0) {
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Executes the records of list commandId in order. ptr points at each record's length word,
     * and args at its opcode, so argument n is dataTable[args+n]. Translations made by the list
     * are undone at the end, so callers and nested lists keep their origin.
     */
    private static void drawCommandList(Graphics g, int commandId) {
        int offsetX = 0, offsetY = 0;
        int ptr = commandOffsets[commandId] + 1;

        for (int i = 0; i < dataTable[commandOffsets[commandId]]; ++i) {
            int args = ptr + 1; 

            switch (dataTable[args]) {
                case 1: // CMD_SETCOLOR
                    // The second word is masked because shorts sign-extend. For example, words
                    // 0x00FF and 0x8000 combine to 0xFF8000.
                    g.setColor((dataTable[args + 1] << 16) | (dataTable[args + 2] & 0xFFFF));
                    break;

                case 2: // CMD_DRAWLINE
                    g.drawLine(dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 3:  // CMD_DRAWRECT
                case 15:
                    g.drawRect(dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 4: // CMD_FILLRECT
                    g.fillRect(dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 5: // CMD_FILLTRIANGLE
                    g.fillTriangle(dataTable[args + 1], dataTable[args + 2],
                                   dataTable[args + 3], dataTable[args + 4],
                                   dataTable[args + 5], dataTable[args + 6]);
                    break;

                case 6:  // CMD_DRAWTEXT
                case 14:
                case 16:
                    drawText(g, getString(dataTable[args + 1]),
                              dataTable[args + 2], dataTable[args + 3],
                              dataTable[args + 4], dataTable[args + 5],
                              dataTable[args + 6]);
                    break;

                case 7: // CMD_DRAWSPRITE
                    // A negative animation index draws nothing. The frame is animFrame modulo the
                    // animation's frame count, so it loops continuously.
                    if (dataTable[args + 2] >= 0) {
                        int frames = sprites[dataTable[args + 1]].getFrameModuleCount(dataTable[args + 2]);
                        sprites[dataTable[args + 1]].currentPalette = dataTable[args + 7];
                        sprites[dataTable[args + 1]].paintModule(g, dataTable[args + 2], (animFrame) % frames,
                                                          dataTable[args + 4], dataTable[args + 5],
                                                          dataTable[args + 6], 0, 0);
                    }
                    break;

                case 8: // CMD_SETCLIP
                    g.setClip(dataTable[args + 1], dataTable[args + 2],
                              dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 10: // CMD_DRAWNUMBER
                    drawNumber(g, dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4],
                               dataTable[args + 5], dataTable[args + 6]);
                    break;

                case 11: // CMD_DRAWCHAR
                    drawText(g, String.valueOf((char)dataTable[args + 1]),
                              dataTable[args + 2], dataTable[args + 3],
                              dataTable[args + 4], dataTable[args + 5],
                              dataTable[args + 6]);
                    break;

                case 12: // CMD_DRAWTEXT_WRAPPED
                {
                    String text = getString(dataTable[args + 1]);
                    // One-shot: when bannerVisible is set, the text comes from getStringByIndex
                    // and is cut after the first '#'. With no '#', indexOf gives -1, and the whole
                    // string is kept. The flag is then cleared.
                    if (bannerVisible) {
                        text = getStringByIndex(dataTable[args + 1]);
                        bannerVisible = false;
                        text = text.substring(text.indexOf("#", 0) + 1, text.length());
                    }
                    drawTextWrapped(g, text,
                                    dataTable[args + 2], dataTable[args + 3],
                                    dataTable[args + 4], dataTable[args + 5],
                                    dataTable[args + 6], dataTable[args + 7],
                                    dataTable[args + 8], dataTable[args + 9]);
                    break;
                }

                case 17: // CMD_TRANSLATE
                    g.translate(dataTable[args + 1], dataTable[args + 2]);
                    // The offsets are accumulated so the total can be reversed after the loop.
                    offsetX += dataTable[args + 1];
                    offsetY += dataTable[args + 2];
                    break;

                case 18: // CMD_DRAWTEXT_STATS
                    drawText(g, Integer.toString(playerStats[playerIndex][dataTable[args + 1]]),
                              dataTable[args + 2], dataTable[args + 3],
                              dataTable[args + 4], dataTable[args + 5],
                              dataTable[args + 6]);
                    break;

                case 19: // CMD_CALLLIST
                    // Nested lists share the same Graphics, and each one undoes only its own
                    // translations.
                    drawCommandList(g, identity(dataTable[args + 1]));
                    break;

                case 20: // CMD_FILLBAR
                {
                    // The fill width is a percentage of the full width. For example, width 80 at
                    // 25 gives 80*25/100 = 20 pixels.
                    int barWidth = dataTable[args + 3] * dataTable[args + 5] / 100;
                    g.fillRect(dataTable[args + 1], dataTable[args + 2],
                               barWidth, dataTable[args + 4]);
                    break;
                }

                case 21: // CMD_DRAWSPRITE_CLIPPED
                case 23:
                {
                    int sclipX = g.getClipX(), sclipY = g.getClipY();
                    int sclipW = g.getClipWidth(), sclipH = g.getClipHeight();

                    // dataTable[ptr+1] is the opcode. Opcode 23 therefore draws nothing and only
                    // restores the clip.
                    if (dataTable[ptr + 1] == 21) {
                        short slot = dataTable[args + 7];
                        g.setClip(dataTable[args + 5], dataTable[args + 6], slot, dataTable[args + 8]);
                        int frames = sprites[dataTable[args + 1]].getFrameModuleCount(dataTable[args + 2]);
                        sprites[dataTable[args + 1]].paintModule(g, dataTable[args + 2], (blinkCounter) % frames,
                                                          dataTable[args + 3], dataTable[args + 4], 0, 0, 0);
                    }
                    // The previous clip is put back so the sprite's clip rectangle does not limit
                    // the commands that follow.
                    g.setClip(sclipX, sclipY, sclipW, sclipH);
                    break;
                }

                case 22: // CMD_DRAWTEXT_STATS_WRAPPED
                    drawTextWrapped(g, getString(playerStats[playerIndex][dataTable[args + 1]]),
                                    dataTable[args + 2], dataTable[args + 3],
                                    dataTable[args + 4], dataTable[args + 5],
                                    dataTable[args + 6], dataTable[args + 7],
                                    dataTable[args + 8], dataTable[args + 9]);
                    break;

                case 100: {
                    // The record holds (x offset, y) pairs after the opcode, so length 5 gives 2
                    // pairs. Nothing happens unless the stack holds at least that many ids. Then
                    // one id is popped per pair, and the list's loop index is added to each x
                    // offset.
                    int count = (dataTable[ptr] - 1) / 2;
                    if (idleTimer >= count) {
                        for (int x = 1; x < dataTable[ptr]; x += 2) {
                            setDataValue(commandId, dataTable[args + x] + i,
                                              dataTable[args + x + 1],
                                              pendingIds[--idleTimer]);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            // Skips the length word plus the length, landing on the next record's length word.
            ptr += dataTable[ptr] + 1;
        }
        if (offsetX != 0 || offsetY != 0) {
            g.translate(-offsetX, -offsetY);
        }
    }

    /**
     * Fills the rectangle (i,i2,i3,i4) one pixel line at a time, going from colour i5 toward i6.
     * z2 selects columns along x, otherwise rows along y. Channels are stepped in fixed point with
     * 7 fractional bits. For example, black to 0xFF0000 over 255 columns gives a red step of
     * (255<<7)/255 = 128, which is one level per column. A zero extent along the gradient axis
     * throws ArithmeticException.
     */
    private static void fillGradient(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, boolean z, boolean z2) {
        int i7;
        int i8;
        int i9;
        int i10;
        int i11;
        if (z2) {
            i11 = i;
            i7 = i + i3;
            // With z, the gradient turns at the midpoint. Its steps are sized for the full length,
            // so the middle reaches about halfway between the two colours before it runs back
            // toward i5.
            i8 = z ? i + (i3 >> 1) : i7;
            i10 = i3;
        } else {
            i11 = i2;
            i7 = i2 + i4;
            i8 = z ? i2 + (i4 >> 1) : i7;
            i10 = i4;
        }
        int i12 = (i5 >> 16) & 255;
        int i13 = (i5 >> 8) & 255;
        int i14 = (i5 >> 0) & 255;
        int i15 = ((((i6 >> 16) & 255) - i12) << 7) / i10;
        int i16 = ((((i6 >> 8) & 255) - i13) << 7) / i10;
        int i17 = ((((i6 >> 0) & 255) - i14) << 7) / i10;
        int i18 = i12 << 7;
        int i19 = i13 << 7;
        int i20 = i14 << 7;
        for (int i21 = i11; i21 < i7; i21++) {
            // This is true at most once, just past the turning point, because i8 then becomes the
            // end value. Without z the turning point is the end itself, so the steps never flip.
            if (i21 > i8) {
                i9 = i7;
                i15 = -i15;
                i16 = -i16;
                i17 = -i17;
            } else {
                i9 = i8;
            }
            graphics.setColor(0xff000000 | i18 >> 7 << 16 | i19 >> 7 << 8 | i20 >> 7);
            if (z2) {
                graphics.fillRect(i21, i2, 1, i4);
            } else {
                graphics.fillRect(i, i21, i3, 1);
            }
            i18 += i15;
            i19 += i16;
            i20 += i17;
            i8 = i9;
        }
    }

    /**
     * Draws a list with its origin moved to (x,y) and restores the origin afterwards.
     */
    private static void drawCommandListAt(Graphics g, int commandId, int x, int y) {
        g.translate(x, y);
        drawCommandList(g, commandId);
        g.translate(-x, -y);
    }

    /**
     * Reads a signed 16-bit count followed by that many modified-UTF strings. Any exception,
     * including a negative count, makes the whole result null rather than a partial table.
     */
    private static String[] readStringTable(DataInputStream dataInputStream) {
        try {
            short readS16 = readS16(dataInputStream);
            String[] strArr = new String[readS16];
            String name = "LOUIS";
            for (int i = 0; i < strArr.length; i++) {
                String readUTF = dataInputStream.readUTF();
                int indexOf;
                // The loop repeats until no marker is left, so every occurrence is replaced with
                // the fixed name.
                while ((indexOf = readUTF.indexOf("\\P1")) >= 0) {
                    readUTF = new StringBuffer().append(readUTF.substring(0, indexOf)).append(name).append(readUTF.substring(indexOf + 3)).toString();
                }
                int indexOf2 = 53;
                // Only the entry at index 53 has its first "X.X.X" replaced by the application's
                // MIDlet-Version property.
                if (i == indexOf2) {
                    int indexOf3 = readUTF.indexOf("X.X.X");
                    if (indexOf3 >= 0) {
                        String appProperty = ((MIDlet) GloftDH3M.instance).getAppProperty("MIDlet-Version");
                        readUTF = new StringBuffer().append(readUTF.substring(0, indexOf3)).append(appProperty).append(readUTF.substring(indexOf3 + 5)).toString();
                    }
                }
                strArr[i] = readUTF;
            }
            // Asks for garbage collection once the temporary strings built by the replacements are
            // no longer referenced.
            System.gc();
            return strArr;
        } catch (Exception e) {
            return null;
        }
    }

    // ==== from GameCanvas.11.java ====
    /*
     * Runs a game canvas whose state lives in static fields shared by every method, with its own
     * thread repainting frames until an exit link appears. Level loading is split into small steps:
     * each call to processLoadStep does the work chosen by loadProgress and then advances it, so the
     * loop can draw between steps. The steps first parse the level resource, then stream sprites from
     * the "/sprites" packs, then build equipment sprites, sounds and actor state.
     * processCommonLoadStep walks the shared config and common sprites the same way, one unit per
     * call. unloadLevel and resetLevelState clear per-level data before the next load, and hideNotify
     * and showNotify pause, save and restore around visibility changes.
     */
    public static int soundMask = 2;

	// Performs one step of level loading; loadProgress selects the step.
	private static void processLoadStep() {
		// Collects garbage before every step, so memory freed by the previous step is reclaimed
		// before the next allocation.
		System.gc();
		try {
			// This branch streams sprite records. It decrements here and the final += 2 adds back,
			// so each record advances loadProgress by a net 1: 18 becomes 19, then 20. The branch
			// therefore repeats until the pack terminator forces 80.
			if (loadProgress > 16 && loadProgress < 80) {
				loadProgress--;
				if (dataStream == null) {
					dataStream = new DataInputStream( instance.getClass( ).getResourceAsStream( "/sprites" ) );
				}
				byte index;
				if (( index = dataStream.readByte() ) >= 0) {
					int length;
					if (( length = dataStream.readInt() ) > 0) {
						// The sprite is needed by this level. It is read from the stream only if
						// not already loaded; otherwise its bytes are skipped so the stream stays
						// aligned on the next record.
						if (( flagBits & 1L << index ) != 0 && index < sprites.length) {
							if (!sprites[ index ].loaded) {
								System.out.println( "Loading sprite id = " + index );
								sprites[ index ].load( dataStream );
							} else {
								dataStream.skipBytes( length );
							}
						} else {
							if (index < sprites.length) {
								if (sprites[ index ] != null) {
									sprites[ index ].reset();
									sprites[ index ].clearImages();
								}
								sprites[ index ] = null;
							} 
							else {
								// An id beyond the sprites array costs a second decrement, so this
								// call leaves loadProgress unchanged.
								loadProgress--;
							}
							dataStream.skipBytes( length );
						}
						System.gc();
					} else if ( length == 0 ) {
						// A zero-length record makes the id share sprites[0]'s object instead of
						// reading data.
						sprites[ index ] = sprites[ 0 ]; 
					}
				} else if ( index <= -2 ) {
					// A byte of -2 or lower switches to pack "/sprites" plus its negation; for
					// example, -3 opens "/sprites3".
					dataStream.close();
					dataStream = null;
					System.gc();
					System.out.println( "Open stream: /sprites" + (-index) );
					dataStream = new DataInputStream( "".getClass( ).getResourceAsStream( "/sprites" + (-index) ) );
					// Pack 8 begins with module mappings: records of sprite id, module count, and
					// length-prefixed byte arrays for each module, ended by a negative id. Sprite
					// records follow in the later calls.
					if (-index == 8) {
						
						do {
							if (( index = dataStream.readByte() ) >= 0) {
								System.out.println( "-----Load module mapping for sprite: " + index );
								byte nModules = dataStream.readByte();
								sprites[ index ].initRemap( nModules );
								for (int m = 0; m < nModules; m++) {
									byte[] array = new byte[ dataStream.readInt() ];
									dataStream.readFully( array );
									sprites[ index ].loadRemap( m, array );
								}
							}
						}
						while (index >= 0);
					}
				} else {
					// A byte of exactly -1 ends streaming. 80 plus the final 2 makes the next call
					// run case 82.
					loadProgress = 80;
					dataStream.close();
					dataStream = null;
					System.gc();
					SpriteFrame.initCache( 0, 40 );
					SpriteFrame.initCache( 3, 35 );
				}
			} else {
				// Only even values reach the switch. 12 reads and discards a byte, and 14 does
				// nothing but advance.
				switch (loadProgress) {
					case 0: {
						// Releases sound, splash and the previous level first, then fills every
						// empty sprite slot so the streaming steps can test loaded on any id.
						stopSound();
						releaseLastSound();
						unloadSplash();
						unloadLevel();
						System.gc();
						for( int i = 0; i < sprites.length; ++i ) {
							if( sprites[ i ] == null ) {
		                        sprites[ i ] = new SpriteFrame( i );
							}
		                }
						menuSelection = 0;
						break;
					}
					case 2: {
						// Picks the level file from the player's stored value; a stored 0 opens
						// "/l1".
						dataStream = new DataInputStream( instance.getClass( ).getResourceAsStream( "/l" + (levelData[ playerIndex ][ IDX_STARS] + 1) ) );
						break;
					}
					case 4: {
						// Entity data is an int length followed by that many bytes, which
						// loadEntities consumes.
						int size = dataStream.readInt();
						randomRange( 0, 2 );
						long start = 0;
						loadEntities( dataStream, size );
						break;
					}
					case 6: {
						int size = dataStream.readInt();
						loadScripts( readBytes( dataStream, size ) );
						break;
					}
					case 8: {
						menuLabels = readStringTable( dataStream );
						break;
					}
					case 10: {
						levelBlobs = new byte[ 7 ][ ];
						// Type 0 reads the block inline. Type 2 reads a resource name and takes
						// the block from that resource. Any other type skips the block, leaving
						// levelBlobs[6] and blob null.
						int type = dataStream.readUnsignedByte();
						DataInputStream stream = dataStream;
						if (type == 2 ) {
	                        String name = dataStream.readUTF();
	                        stream = new DataInputStream( instance.getClass( ).getResourceAsStream( name ) );
						}
						if (type == 0 || type == 2 ) {
	                        mapWidth = readS16( stream );
	                        mapHeight = readS16( stream );
	                        int size = stream.readInt();
	                        levelBlobs[ 0 ] = readBytes( stream, size );
	                        size = stream.readInt();
	                        levelBlobs[ 3 ] = readBytes( stream, size );
	                        pendingLevelName = stream.readUTF();
	                        size = stream.readInt();
	                        levelBlobs[ 1 ] = readBytes( stream, size );
	                        size = stream.readInt();
	                        levelBlobs[ 4 ] = readBytes( stream, size );
	                        creditsText = stream.readUTF();
	                        size = stream.readInt();
	                        currentBlob = levelBlobs[ 6 ] = readBytes( stream, size );
	                        if (type == 2 )
	                            stream.close( );
						}
	                    // The two leading short values become the size of region 0, and the same
	                    // two values feed the clip bounds at step 94.
	                    currentBlob = levelBlobs[ 6 ];
	                    regionX[ 0 ] = 0;
	                    regionY[ 0 ] = 1;
	                    regionW[ 0 ] = mapWidth;
	                    heights[ 0 ] = mapHeight;
	                    break;
					}
					case 12: {
						dataStream.readUnsignedByte();
						break;
					}
					case 16: {
						dataStream.close();
						dataStream = null;
						break;
					}
					case 82: {
						// From here the "/sprites" streaming has finished and the level resource
						// stream is already closed at step 16.
						equipment[ 0 ] = new SpriteFrame( 200 );
						SpriteFrame sprite = equipment[ 0 ];
						SpriteFrame alias = sprite;
						sprite.load( pendingLevelName);
						alias.selectCache( 1 );
						lastLevelName = pendingLevelName;
						pendingLevelName = null;
	                    break;
					}
					case 84: {
						// Equal names reuse slot 0 instead of building a second sprite. A null
						// lastLevelName always builds a new one.
						if( lastLevelName == null || creditsText.compareTo( lastLevelName ) != 0 ) {
							equipment[ 1 ] = new SpriteFrame( 201 );
							SpriteFrame sprite2 = equipment[ 1 ];
							SpriteFrame alias = sprite2;
							sprite2.load( creditsText );
							alias.selectCache( 1 );
	                    } else {
	                        equipment[ 1 ] = equipment[ 0 ];
	                    }
	                    creditsText = null;
	                    break;
					}
					case 86: {
						System.out.println( "Load level sound" );
						loadSounds();
	                    break;
					}
					case 94: {
						SpriteFrame.initCache( 1, 30 );
						clipLeft = 0;
						// Both use an origin of 0; resetLevelState computes the same bounds offset
						// by originX and originY. With mapWidth 20 this gives 20 * 11 - 128 =
						// 92.
						clipRight = mapWidth * 11 - 128;
						clipTop = 0;
						clipBottom = mapHeight * 11 - 150;
						break;
					}
					case 96: {
						// Clears every slot that was never loaded. This only drops the array
						// references and does not release frames.
						for (int i = 0; i < sprites.length; ++i) {
                            if (sprites[ i ] != null && !sprites[ i ].loaded ) {
                                sprites[ i ] = null;
							}
						}
						for (int j = 0; j < entityCount; ++j) {
							MapObject actor;
							( actor = entities[ j ] ).reset();
							// Each actor is ticked once. State 1 actors are killed and given flag
							// 0x80. State 0 actors carrying flag 0x10 lose it and have tile 20
							// written at their tile position.
							if ( actor.state == 1) {
								actor.deactivate(true);
								actor.flags |= 0x80;
							}
							if ( actor.state == 0 && ( actor.flags & 0x10 ) != 0) {
								actor.flags &= ~0x10;
								setTileAt(actor.xPos, actor.yPos, (byte) 20);
							}
						}
						// The hero is not a static blocker: it keeps flag 0x10, which terrain push-out
						// (resolveTerrain, resolveCollisions) needs; the lowDetail cheat is what skips it.
						player.flags |= 0x10;
						// A pending room position is applied only when both values are positive,
						// scaled by 256; for example, 3 and 5 become 768 and 1280. It is then
						// cleared so it applies once.
						if( roomIndex > 0 && roomCount > 0 ) {
							player.setPosition( roomIndex << 8, roomCount << 8 );
							roomIndex = 0;
							roomCount = 0;
							if( roomSeed >= 0 ) {
								player.heading = roomSeed;
								player.steer( 0 );
							}
						}
						filterIds = null;
						bannerState = 0;
						break;
					}
					case 98: {
						setKeyLock( -1, 1 );
						isWidgetFocused = true;
						updateCamera();
						// A stored 1 restores save slot 3 and sets screen state 1. Anything else
						// writes slot 3 from the freshly loaded level.
						if (levelData[ playerIndex ][ IDX_SAVED] == 1) {
							loadSave( 3 );
							screenState = 1;
						} else {
							saveGame( 3 );
						}
						if (sprites[ 20 ] != null) {
							sprites[ 20 ].currentPalette = 0;
						}
						updateCamera();
						resolveCollisions();
						dirtyFlag = true;
						applyHeroMapping();
						break;
					}
				}
			}
		} catch (Exception err) {
			// A failing step is only printed. loadProgress still advances below, so the step is
			// skipped rather than retried.
			err.printStackTrace();
		}
		loadProgress += 2;
	}
	
	private static void onKeyTap(int keyIndex) {
		// A tap is forwarded as a press, giving direction 1.
		queueKeyEvent(keyIndex, false );
	}
	
	/**
	 * Direction is 1 for a press and -1 for a release. Key codes 0 and 2 play sound 12; 1, 3 and 6
	 * play 11; 4, 5, 7, 8 and 9 play 13. Other codes do nothing.
	 */
	private static void queueKeyEvent(int keyCode, boolean released) {
		int dir = -1;
		if( ! released ) {
            dir = 1;
		}
		if( ( defaultMode & soundMask ) != 0) {
			switch ( keyCode + 1) {
				case 1:
				case 3: {
					playAsync( 12, dir );
					return;
				}
				case 2:
				case 4:
				case 7: {
					playAsync( 11, dir );
					return;
				}
				case 5:
				case 6:
				case 8:
				case 9:
				case 10: {
					playAsync( 13, dir );
					break;
				}
			}
		}
	}
	
	/**
	 * Zeroes the current player's stats and the read buffer, runs resetQuests, then writes -1 at
	 * offset 157 after the clear so that value survives it.
	 */
	private static void resetSpriteCache() {
		for (int j = 0; j < playerStats[ playerIndex ].length; ++j) {
			playerStats[ playerIndex ][ j ] = 0;
		}
		for (int k = 1; k < readBuffer.length; ++k) {
			readBuffer[ k ] = 0;
		}
		resetQuests();
		writeShort(readBuffer, 157, (short)-1);
	}
	
	/**
	 * Puts per-level globals back to their idle values. The clip bounds are recomputed from
	 * originX, originY and the level's two size values, so those must already hold the wanted
	 * level.
	 */
	private static void resetLevelState() {
		setAction( (byte) 0, 0 );
		cameraLocked = false;
		activeItem = -1;
		currentText = null;
		popupTextId = -1;
		activeNpc = null; 
		Soldier.guardTarget = null;
		Vehicle.isPaused = false;
		Vehicle.isBusy = false;
		Vehicle.moveTarget = null;
		Vehicle.lockId = -1;
		for (int k = 0; k < effectTexts.length; ++k) {
			effectTexts[ k ] = null;
		}
		comboCount = 0;
		focus = null;
		previousFocus = null;
		confirmMenu = null;
		shakeSign = 0;
		bumpX = 0;
		shakeStep = 0;
		clipLeft = originX;
		clipRight = originX + mapWidth * 11 - 128;
		clipTop = originY;
		clipBottom = originY + mapHeight * 11 - 150;
		paused2 = false;
		currentPhase = 0;
	}
	
	/**
	 * Calls resetLevelState first so the clip bounds still use the old origin and sizes before
	 * they are cleared below.
	 */
	private static void unloadLevel() {
		resetLevelState();
		SpriteFrame.releaseCache( 1 );
		SpriteFrame.releaseCache( 0 );
		for( int itr = 0;	itr < sprites.length;	++itr ) {
    		// Sprites 24, 30 and 31 are kept across levels; paintSplash draws from sprite 24.
    		if( itr != 24 && itr != 30  && itr != 31
            	&& sprites[ itr ] != null ) {
                sprites[itr ].reset();
                sprites[itr ].clearImages();
                sprites[itr ] = null;
			}
    	}
        levelBlobs = null;
        currentBlob = null;
        scriptData = null;
        scriptIds = null;
        scriptFrames = null;
        itemRecords = null;
        scriptFlags = null;
        entityCount = 0;
        entities = null;
        doorCount = 0;
        doorRects = null;
        damageLog.removeAllElements();
        messages.removeAllElements();
        clickableList.removeAllElements();
        player = null;
        menuLabels = null;
        
        stopSound();
        
        isVictory = false;
        originX = 0;
        originY = 0;
        for( int itr = 0;	itr < graphicsBuffer.length;	++itr ) {
    		if( graphicsBuffer[ itr ] != null ) {
                graphicsBuffer[itr ].setColor( 0 );
                graphicsBuffer[itr ].fillRect( 0, 0, bufferWidth, bufferHeight );
			}
    	}
        sprites[ 0 ] = null;
        sprites[ 23 ] = null;
        SpriteFrame.releaseCache( 3 );
        try {
            System.gc();
            Thread.sleep( 1L );
		} catch (final Exception ex3) {}
        lastDeltaA = 0;
        fadeLevel = 0;
		busy = false;
		System.gc();
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private static int identity( int index ) {
		return index;
	}
	
	// Position of a value inside a record: two header entries, then length-prefixed sections.
	private static int getDataIndex (int a, int b, int c)
    {
        // Worked example: offset 10 and b = 2. The address starts at 12. dataTable[11] = 3 moves
        // it to 16, and dataTable[15] = 1 moves it to 18, so the result is 18 + c.
        int address = commandOffsets[ a ];
        ++address;
        ++address;
        for (int i = 0; i < b; i++) {
            address += (dataTable[ address - 1] + 1);
        }
        return address + c;
    }
	
	/**
	 * The value is narrowed to a short, so 70000 is stored as 4464.
	 */
	private static void setDataValue (int a, int b, int c, int value)
    {
        dataTable[ getDataIndex (a, b, c) ] = (short) value;
        if (getDataIndex (a, b, c) == 19) {
        	 new Exception().printStackTrace();
        }
    }
	
	/**
	 * The compound addition narrows to a short, wrapping past 32767.
	 */
	private static void addDataValue (int a, int b, int c, int value) {
        dataTable[ getDataIndex (a, b, c) ] += (short) value;
    }
	
	private static short getDataValue (int a, int b, int c) {
        return  dataTable[ getDataIndex (a, b, c) ];
    }

	// Performs one step of loading the common data; loadProgress selects the step.
	private static void processCommonLoadStep() {
		try {
			// The first call reads the whole "/config" resource in one step. The read order below
			// must match the file layout exactly: header, strings, stat, level and item tables,
			// two lists, command offsets, data table and level offsets and sizes.
			if (loadProgress <= 0) {
				dataStream = new DataInputStream( instance.getClass( ).getResourceAsStream( "/config" ) );
				int headerLength;
				configBytes = new byte[ headerLength = dataStream.readUnsignedByte() ];
				dataStream.readFully( configBytes );
				configStrings = readStringTable( dataStream );
				short statRows = dataStream.readShort();
				short statCols = dataStream.readShort();
				GameActor.frameTable = new short[ statRows ][ statCols ];
				for (int i = 0; i < statRows; i++) {
					for (int k = 0; k < statCols; k++) {
						GameActor.frameTable[ i ][ k ] = dataStream.readShort();
					}
				}
				// Three scratch rows with the same width as the stat table.
				GameActor.tileRows = new short[ 3 ][ statCols ];
				short levelRows = dataStream.readShort();
				short levelCols = dataStream.readShort();
				GameActor.altFrames = new short[ levelRows ][ levelCols ];
				for (int i = 0; i < levelRows; i++) {
					for (int k = 0; k < levelCols; k++) {
						GameActor.altFrames[ i ][ k ] = dataStream.readShort();
					}
				}
				short itemRows = dataStream.readShort();
				short itemCols = dataStream.readShort();
				GameActor.layouts = new short[ itemRows ][ itemCols ];
				for (int i = 0; i < itemRows; i++) {
					for (int k = 0; k < itemCols; k++) {
						GameActor.layouts[ i ][ k ] = dataStream.readShort();
					}
				}
				GameActor.animTable2 = new short[ dataStream.readShort() ];
				for (int i = 0; i < GameActor.animTable2.length; i++) {
					GameActor.animTable2[ i ] = dataStream.readShort();
				}
				GameActor.frameData = new short[ dataStream.readShort() ];
				for (int i = 0; i < GameActor.frameData.length; i++) {
					GameActor.frameData[ i ] = dataStream.readShort();
				}
				commandOffsets = new short[ dataStream.readShort() ];
				for (int i = 0; i < commandOffsets.length; i++) {
					commandOffsets[ i ] = dataStream.readShort();
				}
				dataTable = new short[ dataStream.readShort() ];
				for (int i = 0; i < dataTable.length; i++) {
					dataTable[ i ] = dataStream.readShort();
				}
				// Counts for these two arrays are read as signed bytes, so a count above 127 would
				// come back negative.
				levelOffsets = new int[ dataStream.readByte() ];
				for (int i = 0; i < levelOffsets.length; i++) {
					levelOffsets[ i ] = dataStream.readInt();
				}
				levelSizes = new int[ dataStream.readByte() ];
				for (int i = 0; i < levelSizes.length; i++) {
					levelSizes[ i ] = dataStream.readInt();
				}
				dataStream.close();
				dataStream = null;
			} else if (loadProgress <= 2) {
				// Steps 1 and 2 only reset actionCount.
				actionCount = 0;
			} else if (loadProgress <= 80) {
				// Sprite streaming runs only if some stream is open here; otherwise it jumps to 80
				// so the next call runs loadCommonData.
				if (dataStream == null) {
					loadProgress = 80;
				} else {
					byte index;
					if (( index = dataStream.readByte() ) >= 0) {
						int length = dataStream.readInt();
						System.out.println( "Loading common sprite id = " + index );
						if (length > 0) {
							sprites[ index ] = new SpriteFrame( index );
							sprites[ index ].load( dataStream );
						} else if (length == 0) {
							sprites[ index ] = sprites[ 0 ];
						}
					} else if (index <= -2) {
						// Unlike processLoadStep, every non-negative id gets a new Sprite, with no
						// bounds or flag check.
						dataStream.close();
						dataStream = null;
						System.gc();
						dataStream = new DataInputStream( "".getClass( ).getResourceAsStream( "/sprites" + (-index) ) );
					} else {
						// A byte of -1 ends the common sprites; 80 plus the increment lands on 81.
						dataStream.close();
						dataStream = null;
						loadProgress = 80;
					}
				}
			} else if (loadProgress <= 81) {
				// Steps 81, 82 and 83 each run one finishing call. Values past 83 only increment.
				loadExtraSounds();
			} else if (loadProgress <= 82) {
				loadSounds2();
			} else if (loadProgress <= 83) {
				initTileBuffers( false );
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		// Exceptions are printed and the step still advances, so a failed step is skipped.
		loadProgress++;
	}

	/**
	 * Releases the splash frames and buffers and drops the reference; it can be called repeatedly.
	 */
	private static void unloadSplash() {
		if (activeSprite != null) {
			activeSprite.reset();
			activeSprite.clearImages();
		}
		activeSprite = null;
	}

	/**
	 * Loads "/splash" only when no splash sprite exists, so repeated calls are harmless.
	 */
	private static void loadSplash() {
		try {
			if (activeSprite == null) {
				activeSprite = new SpriteFrame( -1 );
				dataStream = new DataInputStream( "".getClass( ).getResourceAsStream( "/splash" ) );
				activeSprite.read( dataStream );
				dataStream.close();
				dataStream = null;
				activeSprite.selectCache( 3 );
				SpriteFrame.initCache( 3, 35 );
			}
			return;
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}
	}

	/**
	 * Draws from sprite 24, so that sprite must be loaded. unloadLevel keeps it for this reason.
	 */
	private static void paintSplash(Graphics graphics) {
		if (activeSprite != null) {
			activeSprite.currentPalette = 1;
			activeSprite.paintModule( graphics, 0, 0, 0, 0, 0, 0, 0 );
		}
		SpriteFrame sprite;
		int frame = ( sprite = sprites[ 24 ] ).getModuleFlags( 71, 0 );
		sprite.paintFrame( graphics, frame, 0, 10, 0 );
		sprite.paintFrame( graphics, sprite.getModuleFlags( 72, 0 ), 64, 10, 0 );
		sprite.paintFrame( graphics, sprite.getModuleFlags( 73, 0 ), 0, 114, 0 );
		sprite.paintFrame( graphics, sprite.getModuleFlags( 74, 0 ), 64, 114, 0 );
		sprites[ 24 ].paintRegion( graphics, 39, 59, 30, 2 );
		sprites[ 24 ].paintRegion( graphics, 39, 59, 117, 0 );
	}

	private static void freeSplash() {
		unloadSplash();
		System.gc();
	}

	public final void run() {
		screenState = 17;
		hasIntro = false;
		// Targets one frame every 125 ms.
		long nextFrame = System.currentTimeMillis() + 125L;
		while (!hasIntro) {
			// While hidden the loop keeps cycling without painting until showNotify clears the
			// flag.
			if (hidden) {
				continue;
			}
			long frameStart = System.currentTimeMillis();
			animFrame++;
			System.currentTimeMillis();
			repaint();
			serviceRepaints();
			Thread.yield();
			System.currentTimeMillis();
			// Waits out the rest of the 125 ms only while loadProgress is 0. During loading,
			// frames run back to back so steps advance faster. For example, a paint ending 40 ms
			// into the frame waits about 85 ms more.
			while (System.currentTimeMillis() < nextFrame && loadProgress == 0 && System.currentTimeMillis() >= nextFrame - 125L) {
				Thread.yield();
			}
			nextFrame = System.currentTimeMillis() + 125L;
			// A non-null exit link ends the loop after this frame.
			if (MenuDialog.url != null) {
				hasIntro = true;
			}
			frameDuration = System.currentTimeMillis() - frameStart;
		}
		// isLandscape guards the platform request so it runs once, and it is reset to false if the
		// request throws.
		if (MenuDialog.url != null && !isLandscape) {
			try {
				isLandscape = true;
				((MIDlet) GloftDH3M.instance).platformRequest( MenuDialog.url );
			} catch (Exception err) {
				isLandscape = false;
			}
		}
		// Clears the display and tells the MIDlet manager the application is finished.
		Display.getDisplay( midlet ).setCurrent( null );
		midlet.notifyDestroyed();
	}

	/**
	 * Marks the canvas hidden so run stops painting, pauses sound and saves if play is in
	 * progress.
	 */
	public final void hideNotify() {
		super.hideNotify();
		hidden = true;
		stopExceptLast();
		autoSave();
	}

	/**
	 * Saves only in screen states 2 and 3, into slot 3.
	 */
	private static void autoSave() {
		if (screenState == 3 || screenState == 2) {
			saveGame( 3 );
		}
	}

	/**
	 * Clears hidden and resumes sound.
	 */
	public final void showNotify() {
		hidden = false;
		restoreSound();
		// State 2, or state 3 with sub-state 30, takes the pause path at the end. Every other
		// state resets its counters and keys and redraws without pausing.
		if (screenState != 2 && (screenState != 3 || subState != 30)) {
			// In state 3, sub-states 23–25 set actionCount to 1, 26 sets it to 0, and 29–33 reopen
			// the pause with option 0.
			if (screenState == 3) {
				if (subState != 25 && subState != 24 && subState != 23) {
					if (subState == 26) {
						actionCount = 0;
					} else if (subState == 29 || subState == 30 || subState == 31 || subState == 32 || subState == 33) {
						startStage( 0 );
					}
				} else {
					actionCount = 1;
				}
			} else if (screenState != 25 && screenState != 31 && screenState != 39) {
				if (screenState == 7) {
					actionCount = 0;
				}
			} else {
				actionCount = 1;
			}
			healthRegen = 0;
			lastMpShown = 0;
			resetKeys();
			requestRedraw();
			return;
		}
		// Sub-state 30 preselects menu entry 30 before the pause is entered.
		if (subState == 30) {
			menuSelection = 30;
		}
		requestRedraw();
		startStage( 0 );
	}

    // ==== from GameCanvas.12.java ====
    /*
     * Renders a scrolling tile map through a buffer image that wraps in both axes, moves a camera
     * toward a focus actor with eased, capped speed, and runs the per-frame actor update and
     * depth-sorted drawing. All state is static and shared. updateActors advances actors, trigger
     * regions and scripts, then calls updateCamera, which leaves the view box in bounds. isInRegion,
     * updateTriggers and sortDrawList then test against that box. drawTileLayer needs initTileBuffers
     * to have built the buffer and screenGraphics to be set, and it repaints only newly exposed tile
     * columns and rows unless dirtyFlag asks for a full repaint.
     */

    /**
     * A tile byte whose top four bits are all set, that is IDs 240 to 255, is not drawn by
     * drawTile.
     */
    private static final int MAPDATA_HIDDEN = 240;

    /**
     * Passed as the second argument of getDataValue and setDataValue when setAction handles action
     * 6.
     */
    private static final int DATA_SKILL = 2;

    public static int packetSize = 0;

    /**
     * Places a 128 by 150 pixel view at screen y 27 and sizes the tile buffer. 143 is 13 tiles of
     * 11 pixels, matching the columns tx1 to tx1 + 12 that drawTileLayer keeps. Either value of
     * tallBuffer gives a height of 165, 15 tiles, matching rows ty1 to ty1 + 14.
     */
    private static void initTileBuffers(boolean tallBuffer) {
        viewX = 0;
        viewY = 27;
        viewW = 128;
        viewH = 150;
        bufferWidth = 143;
        if (!tallBuffer)
            bufferHeight = 165;
        else
            bufferHeight = 165;
        for (int i = 0; i < 1; i++) {
            // Only the height is compared because the width never changes. A freshly built image
            // stays black until drawTileLayer runs with dirtyFlag set.
            if (images[i] == null || bufferHeight != images[i].getHeight()) {
                images[i] = Image.createImage(bufferWidth, bufferHeight);
                graphicsBuffer[i] = images[i].getGraphics();
                graphicsBuffer[i].setColor(0);
                graphicsBuffer[i].fillRect(0, 0, bufferWidth, bufferHeight);
            }
        }
    }

    /**
     * Draws the 128 by 150 view whose top-left map pixel is (x, y) from the buffer of this layer
     * onto screenGraphics. Tile (c, r) is kept at buffer pixel (c * 11 mod bufferWidth, r * 11 mod
     * bufferHeight), so scrolling repaints only tiles that came into range, and the blit starts at
     * x mod bufferWidth.
     */
    private static void drawTileLayer(int x, int y, int layer) {
        // Division truncates toward zero, so for negative coordinates one more tile is
        // subtracted to keep the left and top edges covered.
        int tx1 = x / 11;
        if (x < 0)
            tx1 -= 1;
        int ty1 = y / 11;
        if (y < 0)
            ty1 -= 1;
        // 128 / 11 + 1 gives tx2 = tx1 + 12 and 150 / 11 + 1 gives ty2 = ty1 + 14, an inclusive
        // span of 13 columns and 15 rows.
        int tx2 = tx1 + viewW / 11 + 1;
        int ty2 = ty1 + viewH / 11 + 1;
        if (dirtyFlag) {
            drawTileRegion(graphicsBuffer[layer], tx1, ty1, tx2, ty2, regionX[layer], regionY[layer], regionW[layer],
                    heights[layer]);
            intScratchA[layer] = tx1;
            intScratchB[layer] = ty1;
            intScratchC[layer] = tx2;
            intScratchD[layer] = ty2;
            dirtyFlag = false;
        } else {
            // redraw offscreen image with new tiles
            if (intScratchA[layer] != tx1 || intScratchC[layer] != tx2) {
                int i;
                int fx;
                // Moving left, the new columns run from tx1 to the old first column minus one;
                // otherwise from the old last column plus one to tx2. Old 5..17 and new 6..18
                // repaints column 18 alone, over all rows ty1..ty2.
                if (intScratchA[layer] >= tx1 && intScratchC[layer] >= tx2) { // left scroll
                    fx = tx1;
                    i = intScratchA[layer] - 1;
                } else { // right scroll
                    fx = intScratchC[layer] + 1;
                    i = tx2;
                }
                drawTileRegion(graphicsBuffer[layer], fx, ty1, i, ty2, regionX[layer], regionY[layer], regionW[layer],
                        heights[layer]);
                intScratchA[layer] = tx1;
                intScratchC[layer] = tx2;
            }
            // Rows are handled after columns and use the new column span, so the corner tiles of a
            // diagonal scroll are painted too.
            if (intScratchB[layer] != ty1 || intScratchD[layer] != ty2) {
                int i;
                int fy;
                if (intScratchB[layer] >= ty1 && intScratchD[layer] >= ty2) { // up scroll
                    fy = ty1;
                    i = intScratchB[layer] - 1;
                } else { // down scroll
                    fy = intScratchD[layer] + 1;
                    i = ty2;
                }
                drawTileRegion(graphicsBuffer[layer], tx1, fy, tx2, i, regionX[layer], regionY[layer], regionW[layer],
                        heights[layer]);
                intScratchB[layer] = ty1;
                intScratchD[layer] = ty2;
            }
        }
        // Java's % keeps the sign of x, so negative remainders are moved into 0..bufferWidth - 1
        // and 0..bufferHeight - 1.
        int ox = x % bufferWidth, oy = y % bufferHeight;
        if (ox < 0)
            ox += bufferWidth; // wrap around x
        if (oy < 0)
            oy += bufferHeight; // wrap around y
        // ox2 and oy2 are where the right and bottom edges land in the buffer; if they fall at or
        // before ox and oy, the view crosses a buffer edge and is drawn in two or four pieces.
        // With ox = 100, ox2 = 228 % 143 = 85, so 43 columns come from 100..142 and 85 from 0..84,
        // placed at screen x + 43.
        int ox2 = (ox + viewW) % bufferWidth, oy2 = (oy + viewH) % bufferHeight;
        if (ox2 > ox) {
            if (oy2 > oy) // no wrap
                screenGraphics.drawRegion(images[layer], ox, oy, viewW, viewH, 0, viewX, viewY,
                        0);
            else { // wraps vertically
                screenGraphics.drawRegion(images[layer], ox, oy, viewW, viewH - oy2, 0, viewX,
                        viewY, 0);
                screenGraphics.drawRegion(images[layer], ox, 0, viewW, oy2, 0, viewX,
                        viewY + viewH - oy2, 0);
            }
        } else {
            if (oy2 > oy) { // wraps horizontally
                screenGraphics.drawRegion(images[layer], ox, oy, viewW - ox2, viewH, 0, viewX,
                        viewY, 0);
                screenGraphics.drawRegion(images[layer], 0, oy, ox2, viewH, 0,
                        viewX + viewW - ox2, viewY, 0);
            } else { // wraps both ways
                screenGraphics.drawRegion(images[layer], ox, oy, viewW - ox2, viewH - oy2, 0,
                        viewX, viewY, 0);
                screenGraphics.drawRegion(images[layer], ox, 0, viewW - ox2, oy2, 0, viewX,
                        viewY + viewH - oy2, 0);
                screenGraphics.drawRegion(images[layer], 0, oy, ox2, viewH - oy2, 0,
                        viewX + viewW - ox2, viewY, 0);
                screenGraphics.drawRegion(images[layer], 0, 0, ox2, oy2, 0, viewX + viewW - ox2,
                        viewY + viewH - oy2, 0);
            }
        }
    }

    /**
     * Paints columns x1..x2 and rows y1..y2 inclusive into the buffer, drawing layers tileSet
     * through tile0 in order per cell so later layers cover earlier ones. The map wraps: w and h
     * are its size in tiles, and coordinates outside it are taken modulo that size.
     */
    private static void drawTileRegion(Graphics graphicsObject, int x1, int y1, int x2, int y2, int tileSet, int tile0,
                                       int w, int h) {

        // Buffer pixel of the first cell, at a multiple of 11 taken modulo the buffer size.
        int ty1 = y1 * 11 % bufferHeight, tx1 = x1 * 11 % bufferWidth;
        // Moves x1 into 0..w - 1 and x2 by the same amount, keeping the span. With w = 20 and x1 =
        // -2, painting starts at column 18, and ri drops back to column 0 of the same row once cx
        // reaches 20.
        if (x1 < 0 || x1 >= w) {
            int x0;
            if ((x0 = x1 % w) < 0) {
                x0 += w;
                tx1 = (bufferWidth + tx1) % bufferWidth;
            }
            x2 += x0 - x1; // same offset
            x1 = x0;
        }
        if (y1 < 0 || y1 >= h) {
            int y0;
            if ((y0 = y1 % h) < 0) {
                y0 += h;
                ty1 = (bufferHeight + ty1) % bufferHeight;
            }
            y2 += y0 - y1; // same offset
            y1 = y0;
        }
        int renderX;
        for (int cy = y1; cy <= y2; cy++) {
            renderX = tx1;
            final int renderY = ty1;
            // Row-major index of the first cell; rows at or past h wrap to the top.
            int ri = (cy >= h ? cy % h : cy) * w + x1; // tile render index
            for (int cx = x1; cx <= x2; cx++) {
                if (cx == w)
                    ri -= w;

                {
                    // render tile
                    for (int layer = tileSet; layer <= tile0; layer++)
                        drawTile(graphicsObject, layer, ri, renderX, renderY);
                }
                ri++;
                // Buffer x moves 11 pixels per tile and wraps, matching the layout drawTileLayer
                // blits from.
                if ((renderX += 11) >= bufferWidth)
                    renderX -= bufferWidth;
            }
            if ((ty1 += 11) >= bufferHeight)
                ty1 -= bufferHeight;
        }
    }

    /**
     * Draws one map cell of a layer at buffer pixel (renderX, renderY), using that layer's sprite
     * and the cell's two transform bits.
     */
    private static void drawTile(Graphics graphicsObject, int layer, int ri, int renderX, int renderY) {

        int tileID;
        // The byte is read unsigned. Cells with IDs 240 to 255 are skipped, so whatever the buffer
        // held there stays.
        if (((tileID = levelBlobs[layer][ri] & 0xFF) & MAPDATA_HIDDEN) != MAPDATA_HIDDEN) {
            int transform = 0;
            int drawX = renderX;
            int drawY = renderY;
            // transform bits, two per tile, are packed in layer + 3
            byte transformBits = levelBlobs[layer + 3][ri >> 2];
            // Four cells share a byte, high bits first: ri & 3 = 0 uses 0x80 and 0x40, ri & 3 = 3
            // uses 0x02 and 0x01. Shift binds looser than minus, so this is 1 << (7 - 2 * (ri &
            // 3)).
            int mask = 1 << 7 - ((ri & 3) << 1);
            // The first bit gives transform 2 and moves the draw point down one tile. The second
            // adds transform 1 and moves it right one tile. Both set give transform 3.
            if ((transformBits & mask) != 0) {
                transform = 2;
                drawY += 11;
            }
            if ((transformBits & (mask >> 1)) != 0) {
                transform |= 1;
                drawX += 11;
            }
            equipment[layer].paintFrame(graphicsObject, tileID, drawX, drawY,
                    transform);
        }
    }

    /**
     * Starts a vertical shake; updateCamera flips its sign every frame and shrinks it by one on
     * each positive frame. Amplitude 3 adds -3, +2, -2, +1, -1 and then 0 to camY, then stops.
     */
    public static void setShake(int shake) {
        shakeSign = 1;
        shakeStep = shake;
    }

    /**
     * Runs once per frame. It moves camX and camY toward the target with capped acceleration and
     * stops at wall tiles, where tileAtPixel returns 30, tested against the previous frame's
     * bounds. It then adds bumpX and the shake, clamps, and rebuilds bounds for the next frame and
     * for isInRegion. Actor positions are 8.8 fixed point and are shifted right by 8 to get
     * pixels.
     */
    private static void updateCamera() {
        switch (bannerState) {
            // State 1 skips tracking and easing; shake, clamping and bounds still run.
            case 1: {
                break;
            }
            default: {
                // Default cap of 11 pixels per frame; centerOnFocus replaces it.
                camSpeedLimitX = camSpeedLimitY = 11;
                if (confirmMenu != null && confirmMenu.state != 0)
                    confirmMenu.updateInteraction();
                else
                    centerOnFocus();
                if (isWidgetFocused) { // instantly snap to designated positions
                    camX = camTargetX;
                    camY = camTargetY;
                    isWidgetFocused = false;
                    camSpeedX = camSpeedY = 0;
                } else {
                    if (focus == player) {
                        // In state 2 the target is left as it is, and the state returns to 0 once
                        // the camera sits exactly on it.
                        if (bannerState == 2) {
                            if (camX == camTargetX && camY == camTargetY)
                                bannerState = 0;
                        } else if ((player.state == 0 || player.state == 156 || player.state == 111)
                                && actionType != 7) {
                            // Past this check the player's state changed at most one frame ago.
                            // Staying longer in this state stops the camera and leaves the switch,
                            // which also skips the focusTimer countdown.
                            if (blinkCounter - player.lastFrame > 1) {
                                camSpeedX = camSpeedY = 0;
                                break;
                            }
                            // A camera already at rest stays where it is.
                            if (camSpeedX == 0 && camSpeedY == 0 && blinkCounter - player.lastFrame < 8)
                                break;
                            // Coming from state 0 or 156, the target becomes the player's current
                            // spot instead of the look-ahead point. 64 and 75 centre it in the 128
                            // by 150 view, raised by 10 pixels plus the height posZ.
                            if (player.prevState == 0 || player.prevState == 156) {
                                camTargetX = player.xPos >> 8;
                                camTargetY = (player.yPos >> 8) - 10 - (player.height >> 8);
                                camTargetX -= 64;
                                camTargetY -= 75;
                            }
                        }
                    }
                    // The speed changes by 3 per frame toward the target and is capped; within
                    // twice the cap, the cap becomes half the distance. With cap 11 and dx = 10
                    // the cap drops to 5 and speed goes to 3. Then dx = 7 gives cap 3, dx = 4
                    // gives 2, dx = 2 and 1 give 1, and at dx = 0 cap and speed are 0.
                    int dx = camTargetX - camX;
                    int dy = camTargetY - camY;
                    if (Math.abs(dx) <= camSpeedLimitX * 2) {
                        // slow down when close to the target
                        if (Math.abs(dx) > 1)
                            camSpeedLimitX = Math.abs(dx) / 2;
                        else
                            camSpeedLimitX = Math.abs(dx);
                    }

                    camSpeedX += dx > 0 ? 3 : -3;
                    camSpeedX = clamp(camSpeedX, -camSpeedLimitX, camSpeedLimitX);
                    // The leading edge of the previous bounds, moved by the speed in 8.8, is
                    // probed at the top and bottom rows. A wall stops the camera flush with it.
                    // Moving right with ex = 300, the wall column starts at 297 and camX becomes
                    // 169, so the view ends at 296. Moving left with ex = 300, camX becomes 308,
                    // just past that column.
                    if (camSpeedX != 0) {
                        int edge;
                        int tx;
                        if (tileAtPixel((tx = bounds[edge = camSpeedX > 0 ? 2 : 0] + (camSpeedX << 8)),
                                bounds[1]) == 30
                                || tileAtPixel(tx, bounds[3]) == 30) { // blocked by a wall tile
                            int ex;
                            ex = tx >> 8;
                            camX = camSpeedX > 0 ? ex - (ex % 11) - 128
                                    : ex + 11 - (ex + 11) % 11; // align to box edge
                            camSpeedX = 0;
                        }
                    }

                    // Same easing and wall stop vertically, with 150 as the view height.
                    if (Math.abs(dy) <= camSpeedLimitY * 2) {
                        // slow down when close to the target
                        if (Math.abs(dy) > 1)
                            camSpeedLimitY = Math.abs(dy) / 2;
                        else
                            camSpeedLimitY = Math.abs(dy);
                    }
                    camSpeedY += dy > 0 ? 3 : -3;
                    camSpeedY = clamp(camSpeedY, -camSpeedLimitY, camSpeedLimitY);
                    if (camSpeedY != 0) {
                        int ty;
                        int edge;
                        if (tileAtPixel(bounds[0],
                                (ty = bounds[edge = camSpeedY > 0 ? 3 : 1] + (camSpeedY << 8))) == 30
                                || tileAtPixel(bounds[2], ty) == 30) {
                            int ey;
                            ey = ty >> 8;
                            camY = camSpeedY > 0 ? ey - (ey % 11) - 150
                                    : ey + 11 - (ey + 11) % 11; // align to box edge
                            camSpeedY = 0;
                        }
                    }
                    camX += camSpeedX;
                    camY += camSpeedY;
                }
                // Counts down only on frames where both speeds are 0 and the focus is not a GameActor
                // with nonzero moveMode. At 0, focus returns to the player with a snap on the next
                // frame, unless the player already has it.
                if (focusTimer > 0 && camSpeedX == 0 && camSpeedY == 0
                        && (!(focus instanceof GameActor) || ((GameActor) focus).speed2 == 0)
                        && --focusTimer == 0) {
                    setFocus(player, true, 0);
                }
                break;
            }
        }

        // Shake step, see setShake; each value is added to camY itself rather than held as a
        // separate offset.
        if (shakeSign != 0) {
            shakeSign = -shakeSign;
            shakeStep = -shakeStep;
            if (shakeStep > 0) {
                shakeStep--;
            }
            if (shakeStep == 0) {
                shakeSign = 0;
            }
        }
        camX += bumpX;
        camY += shakeStep;
        // Clamping after the shake keeps the shake from pushing the view past its limits.
        camX = clamp(camX, clipLeft, clipRight);
        camY = clamp(camY, clipTop, clipBottom);
        bounds[0] = camX << 8;
        bounds[1] = camY << 8;
        bounds[2] = (camX + 127) << 8;
        bounds[3] = (camY + 149) << 8;
    }

    /**
     * Sets the camera target to the focus point minus half the view, raised by posZ plus 10
     * pixels. The cap is 9 for the player's look-ahead point and 22 for another actor. When
     * freeMove is set the cap is 11 and the player is followed whatever the focus.
     */
    public static void centerOnFocus() {
        if (focus == player || freeMove) { // follow the player
            camSpeedLimitX = camSpeedLimitY = 9;
            camTargetX = player.offsetX(5120) >> 8;
            camTargetY = (player.offsetY(5120) >> 8) - 10 - (player.height >> 8);
            if (freeMove) {
                camSpeedLimitX = camSpeedLimitY = 11;
            }
        } else { // follow another actor
            camTargetX = focus.xPos >> 8;
            camTargetY = ((focus.yPos - focus.height) >> 8) - 10;
            camSpeedLimitX = camSpeedLimitY = 22;
        }
        camTargetX -= 64;
        camTargetY -= 75;
    }

    // moves the camera out of blocking tiles when two corners of the view lie on them
    private static void resolveCollisions() {
        int px;
        int py;

        // Each flag is 1 when that corner of bounds lies on a wall tile: PLL top-left, PLR
        // top-right, PLLT bottom-left, PLLB bottom-right.
        int PLL = (tileAtPixel(bounds[0], bounds[1]) == 30 ? 1 : 0);
        int PLR = (tileAtPixel(bounds[2], bounds[1]) == 30 ? 1 : 0);
        int PLLT = (tileAtPixel(bounds[0], bounds[3]) == 30 ? 1 : 0);
        int PLLB = (tileAtPixel(bounds[2], bounds[3]) == 30 ? 1 : 0);

        int step;
        // Both left corners blocked pushes right, scanning from the left edge; otherwise both
        // right corners blocked pushes left from the right edge. The scan steps one tile (2816 =
        // 11 << 8) at a time until the column is free at both top and bottom.
        if ((step = PLL & PLLT) != 0 || PLR != 0 & PLLB != 0) // left or right side blocked
        {
            step = step != 0 ? 2816 : -2816; // one tile in fixed point
            px = step > 0 ? bounds[0] : bounds[2];
            int dx;
            for (dx = step; tileAtPixel(px + dx, bounds[1]) == 30
                    && tileAtPixel(px + dx, bounds[3]) == 30; dx += step) {
            }

            // Snaps to the tile grid. With the left edge at pixel 100, the remainder is 256, so
            // the first step becomes 10 pixels and the edge lands on 110. With the right edge at
            // 227, -2816 minus (-2816 + 1792 + 256) gives -8, leaving it at 219, the last pixel
            // before 220.
            if (step > 0)
                dx -= px % step;
            else
                dx -= step + px % step + 256;
            px = dx >> 8;

            // bounds moves with the camera so the vertical check sees the shifted box.
            camX += px;
            bounds[0] += dx;
            bounds[2] += dx;
        }
        // Top corners blocked pushes down and bottom corners blocked pushes up, snapped the same
        // way.
        if ((step = PLL & PLR) != 0 || PLLT != 0 & PLLB != 0) // top or bottom side blocked
        {
            step = step != 0 ? 2816 : -2816;
            py = step > 0 ? bounds[1] : bounds[3];
            int dy;
            for (dy = step; tileAtPixel(bounds[0], py + dy) == 30
                    && tileAtPixel(bounds[2], py + dy) == 30; dy += step) {
            }

            if (step > 0)
                dy -= py % step;
            else
                dy -= (step + py % step + 256);

            py = dy >> 8;
            camY += py;
            bounds[1] += dy;
            bounds[3] += dy;
        }
    }

    /**
     * Tests a region against the view box left by the last updateCamera, in the same 8.8 units as
     * actor positions.
     */
    public static boolean isInRegion(int[] region) // checks the region against the view bounds
    {
        return MapObject.intersects(region, bounds);
    }

    /**
     * A null actor brings back the previous focus, or the player if there is none, without
     * recording a new previous one. A different actor takes focus and the old one is kept for
     * restoring. Passing the current focus changes nothing, flags included. scrollToFocus makes
     * the next camera update snap, and flags becomes focusTimer.
     */
    public static void setFocus(MapObject newFocus, boolean scrollToFocus, int flags) {
        if (newFocus == null) // restore the old focus
        {
            focus = previousFocus;
            isWidgetFocused = scrollToFocus;
            if (focus == null)
                focus = player;
            focusTimer = flags;
        } else if (newFocus != focus) {
            previousFocus = focus;
            focus = newFocus;
            isWidgetFocused = scrollToFocus;
            focusTimer = flags;
        }
    }

    /**
     * The upper bound is applied last, so when min exceeds max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Starts an action and resets actionCounter; updateActors carries the action out each tick.
     * The parameter hides the field, hence the class-qualified name. Action 18 counts down by 2
     * from 64 to -22, and 19 counts up by 2 from 0 to 64.
     */
    public static void setAction(byte actionType, int arg) {
        GameCanvas.actionType = actionType;
        actionArg = arg;
        actionCounter = 0;
        if (GameCanvas.actionType == 18) {
            actionCounter = 64;
        } else if (GameCanvas.actionType == 10)
            return;
        else if (GameCanvas.actionType == 11)
            setKeyLock(-1, 3);
        else if (GameCanvas.actionType == 6) {
            // Action 6 writes fixed values into the data of activeItem. The value at DATA_SKILL,
            // field 1, chooses between the 22, 22, 95 set and the 11, 11, 106 set.
            setDataValue(activeItem, 3, 8, 0);
            int wtype = -1;
            switch (getDataValue(activeItem, DATA_SKILL, 1)) {
                case 1061: {
                    wtype = 36;
                    break;
                }
                default:
                    break;
            }

            if (wtype >= 0) {
                setDataValue(activeItem, DATA_SKILL, 2, 22);
                setDataValue(activeItem, 3, 2, 22);
                setDataValue(activeItem, 3, 7, 95);
            } else {
                setDataValue(activeItem, DATA_SKILL, 2, 11);
                setDataValue(activeItem, 3, 2, 11);
                setDataValue(activeItem, 3, 7, 106);
            }

            return;
        }
    }

    /**
     * One game tick. An action may replace or cut short the tick. Otherwise every actor in
     * messages gets beginUpdate and refreshState, triggers are checked, inactive actors are
     * dropped and the rest run AI and update. Scripts, the camera and finishFrame then run in that
     * order, so the camera follows this tick's positions.
     */
    private static void updateActors() {
        MapObject le;
        if (actionType != 0) {
            boolean onlyFlagged = false;
            switch (actionType) {
                // Action 4 turns into 5 and, with an argument above 0, updates that actor alone.
                // The tick then gives beginUpdate only to entities with 0x40010000 flags and
                // counts the frame. Action 5 ends on the next tick.
                case 4: {
                    setAction((byte) 5, actionArg);
                    if (actionArg > 0) {
                        findEntity(actionArg).runAction();
                        onlyFlagged = true;
                    }
                }
                break;
                case 5: {
                    setAction((byte) 0, 0);
                }
                break;
                case 6: {
                    // Unless cameraLocked is set, the whole tick is skipped, counter included, for
                    // the first four ticks and while drawTextItem returns 0. Afterwards activeItem
                    // is cleared and activeNpc, if any, interacts with the player; a new action
                    // started there ends the tick.
                    actionCounter++;
                    if (!cameraLocked && (actionCounter <= 4
                            || drawTextItem(identity(6), 3, getDataValue(6, 3, 1)) == 0)) {
                        return;
                    }
                    setAction((byte) 0, 0);
                    activeItem = -1;
                    if (activeNpc != null) {
                        activeNpc.onEvent(player, 1, 0, 0, 0);
                        if (actionType != 0)
                            return;
                    }
                }
                break;
                case 9: {
                    // Action 9 moves only the camera and ends once both speeds reach 0.
                    updateCamera();
                    if (camSpeedX == 0 && camSpeedY == 0) {
                        setAction((byte) 0, 0);
                    }
                    return;
                }
                case 18: {
                    // Actions 18 and 19 run the normal tick while their counters move by 2, and
                    // end on the tick the bound is reached.
                    if (actionCounter > -22) {
                        actionCounter -= 2;
                        break;
                    }
                    setAction((byte) 0, 0);
                }
                break;
                case 19: {
                    if (actionCounter < 64) {
                        actionCounter += 2;
                        break;
                    }
                    setAction((byte) 0, 0);
                }
                break;
                default:
                    break;
            }
            if (onlyFlagged) {
                for (int i = 0; i < entityCount; i++) {
                    if (((le = entities[i]).flags & 0x40010000) != 0) {
                        le.advanceFrame();
                    }
                }
                blinkCounter++;
                return;
            }
        }

        blinkCounter++;
        {
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                (le = (MapObject) messages.elementAt(i)).advanceFrame();
                le.tickReturn();
            }
            updateTriggers();

            int max = messages.size();
            for (int i = 0; i < max; i++) {
                // An actor stays only when its masked flags equal exactly 0x10000 or it is
                // persistent. i and max step back so the actor that slides into slot i is not
                // skipped.
                if (((le = (MapObject) messages.elementAt(i)).flags & 0x8030000) != 0x10000 && !le.returning) {
                    // drop actors that are no longer active
                    clickableList.removeElement(le);
                    messages.removeElementAt(i--);
                    max--;
                } else if ((le.flags & 0x40000000) == 0 && (le.flags & 0x10000) != 0) {
                    boolean updatable = actionType != 23 || (!(le instanceof PassiveActor) && le.kind != 13);
                    if (le instanceof GameActor && updatable) {
                        GameActor lj;
                        (lj = (GameActor) le).updateMovement();
                        if (!lowDetail || lj.kind != 1) {
                            lj.resolveTerrain();
                            lj.resolveCollisions();
                        }
                    }

                    if (updatable)
                        le.runAction();
                }
            }
        }
        updateScripts();
        updateCamera();
        processEventQueue();
    }

    /**
     * The first tick a trigger rectangle overlaps the view, entities inside it with none of the
     * 0x8030080 flags get onRegionEnter. The first tick it leaves the view, actors in messages
     * inside it with none of the 0x8000080 flags are deactivated. The mark in index 4 makes each
     * happen once per entry and exit.
     */
    private static void updateTriggers() {
        int[] region;
        for (int i = 0; i < doorCount; i++) // updating trigger regions
        {
            if (isInRegion(region = doorRects[i])) // inside the view
            {
                if (doorRects[i][4] == 0) {
                    doorRects[i][4] = 0x10000; // mark the region as entered
                    for (int k = 0; k < entityCount; k++) {
                        MapObject le;
                        if (((le = entities[k]).flags & 0x8030080) == 0
                                && MapObject.containsPoint(le.xPos, le.yPos, region))
                            le.activate();
                    }
                }
            } else if (doorRects[i][4] != 0) {
                doorRects[i][4] = 0;
                for (int k = 0, size = messages.size(); k < size; k++) {
                    MapObject le;
                    if (((le = (MapObject) messages.elementAt(k)).flags & 0x8000080) == 0
                            && MapObject.containsPoint(le.xPos, le.yPos, region))
                        le.deactivate(false);
                }
            }
        }
    }

    /**
     * True when a is drawn before b: smaller posY first, and at equal posY the smaller posZ first.
     */
    private static boolean isAbove(MapObject a, MapObject b) {
        if (a.yPos < b.yPos)
            return true;
        if (a.yPos == b.yPos && a.height < b.height) // same spot higher shows
            return true;
        return false;
    }

    /**
     * Draws visible entities: those with a sprite, none of the 0x8000008 flags, and either type 15
     * or bounds overlapping the view. The list has three parts: 0x1000 actors in [0, backCount)
     * and the rest in [backCount, sortedEnd), each sorted with isAbove, then 0x800 actors in
     * [sortedEnd, size) ordered by posY.
     */
    private static void sortDrawList() {
        MapObject le;
        int size;

        int backCount = 0;
        int sortedEnd = 0;

        enemyHits = 0;
        damageLog.removeAllElements();

        for (int i = 0; i < entityCount; i++) {
            if ((le = entities[i]).sprite != null
                    && (le.flags & 0x8000008) == 0 &&
                    (le.kind == 15 || isInRegion(le.computeBox()))) {
                int y = le.yPos;

                // 0x4000 actors are drawn at once, under every listed actor; this flag takes
                // precedence over 0x800 and 0x1000.
                if ((le.flags & 0x4000) != 0) // drawn at once, unsorted
                    le.paint(screenGraphics);
                else if ((le.flags & 0x800) != 0) { // after the sorted actors, ordered by y
                    int pos = sortedEnd;
                    size = damageLog.size();
                    // Equal posY goes after existing entries, so ties keep entity order.
                    for (; pos < size && y >= ((MapObject) damageLog.elementAt(pos)).yPos; pos++) {
                    }
                    damageLog.insertElementAt(le, pos);
                } else if ((le.flags & 0x1000) != 0) { // before the other sorted actors
                    int pos;
                    for (pos = 0; pos < backCount && !isAbove(le, ((MapObject) damageLog.elementAt(pos))); pos++) {
                    }
                    damageLog.insertElementAt(le, pos);
                    // A back insertion shifts both later parts, so both counts grow.
                    backCount++;
                    sortedEnd++;
                } else {
                    int pos;
                    for (pos = backCount; pos < sortedEnd && !isAbove(le, ((MapObject) damageLog.elementAt(pos))); pos++) {
                    }
                    damageLog.insertElementAt(le, pos);
                    sortedEnd++;
                }
            }
        }
        size = damageLog.size();
        for (int i = 0; i < size; i++) {
            ((MapObject) damageLog.elementAt(i)).paint(screenGraphics);
        }
    }

    // ==== from GameCanvas.13.java ====
    /*
     * Runs a J2ME game screen through static state that every method shares. Level bytes pass through
     * loadEntities into createEntity and assignSpriteType, which build actors, keep door areas as
     * separate rectangles and leave the entity table sorted by id so that findEntity can bisect it.
     * spawnEntity and cloneEntity append entries with the next free id. renderScreen draws the world,
     * HUD, banner, dialogue box and spotlight each frame, and drawHud repaints its strip only when
     * shown values change. Key handlers only set bits, and updateKeyState must run once per tick to
     * turn them into pressed and released edges; initSoundSlots must run before either sound loader.
     */
    public static boolean suspended = false;
    public static int soundSetting = 0;
    public static int volumeLevel = 3;
    public static int hudCounter = 0;
    public static int languageCode = 0;
    public static int scrollLimit = 90;
    public static int upY = 84;
    public static boolean enterSaveSlot = false;
    public static boolean loadPending = false;
    public static boolean resetPending = false;
    public static int lastHpShown;

    /**
     * Drawing order matters: the world comes first, then the HUD and banner, title text, dialogue
     * box and spotlight, each painting over earlier layers. Clip rectangles switch between the
     * full 128x160 screen, the 27-pixel HUD strip and the play area that starts at y 27.
     */
    private static void renderScreen() {
        String txt;
        Graphics g = screenGraphics;

        // --- Draw world ---
        if (actionType != 20) {
            // While currentPhase is positive, the play area is filled black instead of drawn, one
            // frame per count. On the frame it reaches zero, setAction(5, actionArg) is called and
            // actionCounter becomes 255. A currentPhase of 3 gives three black frames.
            if (currentPhase > 0) {
                // Blank the play area while the transition counts down
                g.setColor(0X000000);
                g.fillRect(0, 27, 128, 150);
                if (--currentPhase == 0) {
                    setAction((byte) 5, actionArg);
                    actionCounter = 255;
                }
            } else {
                drawTileLayer(camX - originX, camY - originY, 0);
            }
            g.setClip(0, 27, 128, 150);
            // Shifts the origin so that sprites drawn at world pixel positions land below the HUD.
            // The matching translate after it must undo this exactly, because later layers draw in
            // screen coordinates on the same Graphics.
            g.translate(-camX, -camY + 27);
            sortDrawList();
            drawEffects(-1);
            g.translate(camX, camY - 27);
        }
        g.setClip(0, 0, 128, 160);

        // --- Player HP/MP refill ---
        if (Vehicle.refillPending && actionType == 0 && screenState == 2) {
            // Refill runs only while Vehicle.refillPending is set, actionType is 0 and screenState
            // is 2. HP rises by hpRegen per frame and is clamped to the column 8 cap on the same
            // frame: hp 95, cap 100 and regen 10 give 105, then 100.
            if (player.health < playerStats[playerIndex][8]) {
                player.health += Vehicle.hpRefillStep;
            }
            if (player.health >= playerStats[playerIndex][8]) {
                player.health = playerStats[playerIndex][8];
            }
            // MP is clamped the same way; the flag clears once both values sit at their caps.
            if (player.mana < playerStats[playerIndex][9]) {
                player.mana += Vehicle.mpRefillStep;
            }
            if (player.mana >= playerStats[playerIndex][9]) {
                player.mana = playerStats[playerIndex][9];
            }
            if (player.health >= playerStats[playerIndex][8] &&
                    player.mana >= playerStats[playerIndex][9]) {
                Vehicle.refillPending = false;
            }
        }

        // --- Notification banner slide animation ---
        if (bannerState == 1 && bannerSlide < 27) {
            // Slides in by 4 per frame while bannerState is 1 and stops at the first value of 27
            // or more: from 0 it goes 4, 8 and on to 28.
            bannerSlide += 4;
        }
        drawHud(g);

        if (bannerSlide > 0) {
            // While any part of the banner is out, the bottom 20 rows are cleared every frame
            // before the buttons are drawn.
            g.setColor(0xFF000000);
            g.fillRect(0, 140, 128, 20);

            if (bannerState != 1) {
                // sliding out
                bannerSlide -= 4;
                // Text is drawn only while the slide value is above 75. Once it falls to 0 or
                // below, the message id is cleared and canPaint makes drawHud repaint on its next
                // call.
                if (bannerSlide > 75) {
                    if (bannerMessage >= 0) {
                        txt = getString(bannerMessage);
                        drawTextWrapped(g, txt,
                                64, 53,
                                17, 1, 0,
                                106, 0, 0XFF);
                    }
                } else if (bannerSlide <= 0) {
                    bannerMessage = -1;
                    canPaint = true;
                }
            } else if (bannerSlide >= 27) {
                // Once the banner is fully in, the extra button appears only while bannerPending
                // is set.
                if (bannerPending) {
                    drawMenuButton(g, 0, dialogY);
                }
            }
            drawMenuButton(g, 2, keyCodeMenu);
        }

        // --- Title text (popupTextId = string ID to show) ---
        if (popupTextId > 0) {
            // popupTextId is used as a string id and shown for one frame only, since it is reset
            // to -1 after drawing. Its y comes from countdownMillis in whole seconds, so 3500 ms
            // draws at y 3.
            g.setClip(0, 60, 128, 200);
            drawTextWrapped(g, getString(popupTextId),
                    64, countdownMillis / 1000,
                    17, 1, 0,
                    117, 0, 50);
            g.setClip(0, 0, 128, 160);
            popupTextId = -1;
        }

        // --- Dialogue/speech box ---
        if (activeItem != -1) {
            g.setClip(0, 0, 128, 160);

            int dialogStr = activeItem;
            // While actionCounter is 0, 1 or 2 and activeNpc differs from lastCameraTarget,
            // identity(18), identity(19) and identity(20) replace activeItem as frames. Reaching 2
            // records the NPC, so the same speaker does not replay the slide.
            if (actionCounter < 3 && lastCameraTarget != activeNpc) {
                if (actionCounter == 0) {
                    dialogStr = identity(18);
                } else if (actionCounter == 1) {
                    dialogStr = identity(19);
                } else if (actionCounter == 2) {
                    dialogStr = identity(20);
                    lastCameraTarget = activeNpc;
                }
                if (activeNpc != null) {
                    // box slides from the NPC position toward the top centre
                    int boxX = (activeNpc.xPos >> 8) - camX;
                    // Positions are fixed point, so >> 8 gives pixels. The box starts 20 pixels
                    // above the NPC, but never above the play area top at 27.
                    int boxY = (activeNpc.yPos >> 8) - camY - 20;
                    if (boxY < 27) boxY = 27;
                    // Interpolates from the NPC toward x 64, y 0 by actionCounter/3: with boxX 10,
                    // step 1 gives 10 + 54 * 1 / 3 = 28.
                    setDataValue(dialogStr, 0, 1,
                            boxX + (64 - boxX) * actionCounter / 3);
                    setDataValue(dialogStr, 0, 2,
                            boxY + (0 - boxY) * actionCounter / 3);
                }
            }
            drawCommandList(g, dialogStr);
        } else {
            // Kept in step while no dialogue is open, so a later dialogue with the same NPC skips
            // the slide.
            lastCameraTarget = activeNpc;
        }

        // --- Spotlight on the action target ---
        if (actionType == 18 || actionType == 19) {
            int sx, sy;
            // A positive actionArg names the entity to light, by id, converted to screen pixels;
            // otherwise the light sits at the fixed point 64, 75.
            if (actionArg > 0) {
                MapObject targ = findEntity(actionArg);
                sx = (targ.xPos >> 8) - camX;
                sy = (targ.yPos >> 8) - camY;
            } else {
                sx = 64;
                sy = 75;
            }
            drawSpotlight(g, sx, sy, actionCounter);
        }
    }

    /**
     * Menu buttons are drawn every frame in screenState 2. The 27-row strip is repainted only when
     * canPaint is set, either by a change in HP, MP or column 10 since the last paint or by other
     * code. canPaint is cleared after painting, so unchanged frames skip this work.
     */
    private static void drawHud(Graphics g) {
        if (screenState == 2) {
            drawMenuButton(g, 0, keyCodeOk);
            drawMenuButton(g, 2, keyCodeMenu);
        }

        if (lastHpShown != player.health || lastMpShown != player.mana || lastLevelShown != playerStats[playerIndex][10]) {
            canPaint = true;
        }
        if (canPaint) {
            g.setClip(0, 0, 128, 27);
            if (lastHpShown != player.health) {
                lastHpShown = player.health;
            }
            if (lastMpShown != player.mana) {
                lastMpShown = player.mana;
            }
            if (lastLevelShown != playerStats[playerIndex][10]) {
                lastLevelShown = playerStats[playerIndex][10];
            }
            if (damageTaken == 0) {
                damageTaken--;
            }
            // Item slots: icon frame and usable/greyed state
            for (int i = 0; i < branchTable.length; i++) {
                // Each slot writes row i+1 of identity(22). An empty slot (-1) shows frame 24 with
                // field 7 set to 1. A filled slot shows its item's icon, with field 7 set to 0
                // only when canUseItem allows the item.
                setDataValue(identity(22), i + 1, 2, branchTable[i][0] < 0 ? 24 : getQuestSpriteId(getBranchValue(i)));
                if (branchTable[i][0] != -1) {
                    setDataValue(identity(22), i + 1, 7, hasEnoughCoins(branchTable[i][0], player) ? 0 : 1);
                } else {
                    setDataValue(identity(22), i + 1, 7, 1);
                }
            }
            // Copies live HP and MP back into the stats row so that it matches what is shown.
            playerStats[playerIndex][3] = (short) player.health;
            playerStats[playerIndex][4] = (short) player.mana;
            // Bars are 30 pixels long and use integer division, so HP 50 of 200 gives 7; the caps
            // in columns 8 and 9 must be nonzero or this throws ArithmeticException.
            int hpBar = player.health * 30 / playerStats[playerIndex][8];
            setDataValue(identity(23), 3, 7, hpBar);
            int mpBar = player.mana * 30 / playerStats[playerIndex][9];
            setDataValue(identity(23), 4, 7, mpBar);
            int fillBar;
            // The third bar fills up to 20 pixels from column 10 over column 11, and a zero column
            // 11 counts as empty. The rest is 23 minus the fill, and both are clamped. Column 10
            // at 30 of 60 gives fill 10 and rest 13.
            if (playerStats[playerIndex][11] == 0) {
                fillBar = 0;
            } else {
                fillBar = playerStats[playerIndex][10] * 20 / playerStats[playerIndex][11];
            }
            int restBar = 23 - fillBar;
            setDataValue(identity(23), 5, 6, restBar > 0 ? restBar > 23 ? 23 : restBar : 0);
            setDataValue(identity(23), 5, 8, fillBar > 0 ? fillBar > 20 ? 20 : fillBar : 0);
            drawCommandList(g, identity(23));
            drawText(g, "" + getStock(hudCounter), 118, 0, 5, 0, 8);
            drawText(g, "" + playerStats[playerIndex][21], 65, 15, 5, 0, 8);
            // Each repaint with damageTaken above zero uses up one count and draws identity(43).
            if (damageTaken > 0) {
                damageTaken--;
                drawCommandList(g, identity(43));
            }
            canPaint = false;
            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * The first argument is drawn at the right edge and the second at the left, both on the bottom
     * line at y 150.
     */
    private static void drawLabels(Graphics g, int rightStr, int leftStr) {
        String s1 = getString(leftStr);
        String s2 = getString(rightStr);
        drawText(g, s1, 1, 150, 4, 0, 0);
        drawText(g, s2, 127, 150, 8, 0, 0);
    }

    /**
     * Reads totalSize bytes from dis and rebuilds the entity table and door list from them,
     * resetting flagBits to a fixed start value. Any exception ends parsing silently and keeps the
     * actors built before it.
     */
    private static void loadEntities(DataInputStream dis, int totalSize) {
        try {
            short pos = 0;        // read cursor
            flagBits = 0x99003940L;
            byte[] rawLevel = new byte[totalSize];
            dis.readFully(rawLevel);
            entities = new MapObject[300];
            entityCount = 0;
            doorRects = new int[15][];
            doorCount = 0;
            MapObject actor;
            // Each record: a length byte followed by that many little-endian shorts
            while (pos < totalSize) {
                int len;
                // A record is an unsigned count byte followed by that many shorts, low byte first:
                // the bytes 0x2C, 0x01 make 300. The & 0xFF keeps bytes above 127 from
                // sign-extending.
                short[] mega2Array = new short[len = (rawLevel[pos++] & 0x00FF)];
                for (int ppos = 0; ppos < len; ppos++) {
                    mega2Array[ppos] = (short) ((0x00FF & rawLevel[pos++]) | ((0x00FF & rawLevel[pos++]) << 8));
                }
                actor = createEntity(mega2Array);
                // For Soldier actors other than type 1, filterIds is scanned in order, and the
                // first entry whose value or negation equals the id decides. A positive match
                // keeps the actor, a negated match drops it, and no match drops it too. With {-7,
                // 7}, id 7 is dropped because -7 comes first.
                if (filterIds != null && actor.kind != 1
                        && actor instanceof Soldier) {
                    boolean keep = false;
                    for (int i = 0; i < filterIds.length; i++) {
                        if (actor.instanceId == filterIds[i]) {
                            keep = true;
                            break;
                        } else if (actor.instanceId == -filterIds[i]) {
                            keep = false;
                            break;
                        }
                    }
                    if (!keep) {
                        continue;
                    }
                }
                // Type 83 records become door rectangles instead of entities; params 3 and 4 are
                // shifted into the same fixed-point scale as the position to give the far corner.
                if (actor.kind == 83) {
                    doorRects[doorCount] = new int[5];
                    doorRects[doorCount][0] = actor.xPos; // x1
                    doorRects[doorCount][1] = actor.yPos; // y1
                    doorRects[doorCount][2] = (actor.xPos + (actor.data[3] << 8)); // x2
                    doorRects[doorCount][3] = (actor.yPos + (actor.data[4] << 8)); // y2
                    doorCount++;
                } else {
                    entities[entityCount++] = actor;
                }
                // Filtered-out actors never reach this line, so their sprites set no bit.
                if (actor.sprite != null) flagBits |= 1L << actor.sprite.type;
            }

            // Sorting the whole table restores id order for findEntity and sets idOffset.
            sortEntities(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The record holds the type at index 0, the id at index 1 and params after them. Params needs
     * at least three entries, since indexes 0 to 2 are always read. The class follows the type,
     * and a type 1 record also becomes the global player, so with several the last one loaded
     * wins.
     */
    private static MapObject createEntity(short[] megaArray) {
        int pos = 0;
        MapObject actor;

        short type = megaArray[pos++]; // +0: type code
        short id = megaArray[pos++]; // +1: entity ID
        short[] params = new short[megaArray.length - 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = megaArray[pos++];
        }
        switch (type) {
            case 1:
                actor = player = new Vehicle();
                break;

            case 2:
            case 8:
            case 15:
            case 21:
            case 28:
            case 31:
            case 44:
            case 48:
            case 63:
            case 86:
            case 90:
            case 108:
                actor = new GameActor();
                break;

            case 5:
            case 7:
            case 10:
            case 39:
            case 43:
            case 47:
            case 58:
                actor = new Soldier();
                break;

            case 24: // uses NPC behaviour if flag 0x10 set
                // Type 24 becomes a GameActor only when bit 0x10 of params[2] is set.
                actor = (params[2] & 0x10) != 0 ? new GameActor() : new MapObject();
                break;

            default:
                actor = new MapObject();
                break;
        }
        actor.kind = type;
        actor.instanceId = id;
        actor.data = params;

        // Position stored in tile units; convert to fixed-point coordinates (<<8)
        actor.startX = actor.xPos = actor.data[0] << 8;
        // The start position is also kept as homeX and homeY. Flags then take params[2] masked to
        // 16 bits, so a negative short such as -1 adds 0xFFFF and does not set bit 31, which
        // updateEntities reads as a removal mark.
        actor.startY = actor.yPos = actor.data[1] << 8;

        // Flags come from params[2] (low 16 bits)
        actor.flags |= (actor.data[2] & 0x0000FFFF);

        // Resolve the sprite for this type
        assignSpriteType(type, actor);

        // setup gets params[3] only when a fourth param exists and a sprite was found.
        if (actor.data.length > 3 && actor.sprite != null) actor.setAnimation(actor.data[3]);
        return actor;
    }

    /**
     * Per-tick pass over all entities: removes flagged ones and resets the rest as needed.
     */
    private static void updateEntities() {
        MapObject actor;
        boolean needsReset;

        for (int i = 0; i < entityCount; i++) {
            actor = entities[i];
            needsReset = false;

            // An entity whose top two flag bits are 1 and 0 is removed, except type 24.
            // spawnEntity sets 0x80000080, so a spawned entity is removed by the next pass unless
            // bit 0x40000000 is set first.
            if ((actor.flags & 0XC0000000) == 0x80000000
                    && actor.kind != 24) {
                removeEntity(actor);
                i--; // reprocess the slot that shifted into place
                continue;
            }
            // Non-player Soldiers are deactivated and marked 0x10 on every pass. Type 31 actors,
            // which createEntity makes as GameActor so the cast holds, get their sprite re-resolved,
            // flags 0x20000 and 0x08 cleared, stage 0 and a reset.
            if (actor instanceof Soldier && actor.kind != 1) {
                needsReset = false;
                actor.flags |= 0x10;
                ((Soldier) actor).deactivate(false);
            } else if (actor.kind == 31) {
                needsReset = true;
            }
            if (needsReset) {
                assignSpriteType(actor.kind, actor);
                actor.flags &= ~0x20000;
                actor.flags &= ~0x08;
                ((GameActor) actor).setState(0);
                actor.reset();
            }
        }
    }

    /**
     * Removes an entity from the table, moving the last entry into its slot and re-sorting.
     */
    public static void removeEntity(MapObject actor) {
        // Scans from the end; the last entry fills the freed slot, and sorting from the slot
        // before it puts entries back in id order and recomputes idOffset.
        for (int i = entityCount; --i >= 0; ) {
            if (entities[i] == actor) {
                --entityCount;
                entities[i] = entities[entityCount];
                entities[entityCount] = null;
                if (entityCount > 0) sortEntities(Math.max(i - 1, 0));
                return;
            }
        }
    }

    /**
     * Creates and registers a new entity of the given type at the given position.
     *
     * @param type   actor type to instantiate
     * @param sprite {@link #sprites} slot, or -1 to leave the sprite unset
     * @param x      x position
     * @param y      y position
     */
    public static GameActor spawnEntity(int type, int sprite, int x, int y) {
        // Type 10 makes a Soldier marked 0x10, and any other type a GameActor. The id is idOffset
        // + entityCount, one past the highest, so the table stays sorted without a sort.
        GameActor actor;
        if (type == 10) {
            (actor = new Soldier()).flags |= 0x10;
        } else {
            actor = new GameActor();
        }
        actor.instanceId = idOffset + entityCount;
        entities[entityCount++] = actor;
        actor.kind = type;
        if (sprite != -1) {
            actor.sprite = sprites[sprite];
        }
        actor.flags |= 0X80000080;
        actor.xPos = x;
        actor.yPos = y;

        // Type 10 skips reset; every spawn then runs activate, refresh and setStage(0) in that
        // order.
        if (type != 10) actor.reset();
        actor.activate();
        actor.activate();
        actor.setState(0);
        return actor;
    }

    /**
     * Copies an actor's type, flags and params onto an existing asset entity, or onto a
     * new one when {@code dstId} is -1.
     */
    public static Soldier cloneEntity(int srcId, int dstId) {
        // Both sides are looked up by id, so a missing source leaves dst unchanged, and a dstId of
        // -1 appends a new Soldier with the next free id. Params are copied element by element, so
        // later edits to the clone do not reach the source, and pathData is cleared.
        MapObject src = (GameActor) findEntity(srcId);
        Soldier dst = null;
        if (dstId == -1) {
            (dst = new Soldier()).instanceId = idOffset + entityCount;
            entities[entityCount++] = dst;
        } else {
            dst = (Soldier) findEntity(dstId);
        }

        if (src != null) {
            dst.kind = src.kind;
            dst.originalType = src.kind;
            dst.flags = src.flags;
            dst.data = new short[src.data.length];
            dst.pathData = null;
            System.arraycopy(src.data, 0, dst.data, 0, dst.data.length);
        }
        return dst;
    }

    /**
     * Resolves an actor's {@link Sprite} from its {@code type} and, for some types, a
     * per-instance params field; falls back to the {@link #configBytes} mapping.
     */
    public static void assignSpriteType(int type, MapObject actor) {
        // The sprite is cleared first so that the configBytes fallback applies whenever no branch
        // sets one. Types 0, 48 and 90 use params[4], type 8 params[12] and type 7 params[10].
        // Type 28 picks slot 6 when params[4] is 1 and slot 9 otherwise. Type 40 gets slot 6 only
        // when params[8] is 1, type 23 gets slot 24 unless params[9] is 1 or 2, and type 27 sets
        // nothing.
        actor.sprite = null;
        if (1 == type) flagBits |= ((long) 0x01L) << 23;
        if (0 == type) {
            actor.sprite = sprites[actor.data[4]];
        } else if (8 == type) {
            short chestSprites = actor.data[12];
            actor.sprite = sprites[chestSprites];
        } else if (28 == type) {
            if (actor.data[4] == 1)
                actor.sprite = sprites[6];
            else
                actor.sprite = sprites[9];
        } else if (90 == type) {
            short blockSprites = actor.data[4];
            actor.sprite = sprites[blockSprites];
        } else if (48 == type) {
            actor.sprite = sprites[actor.data[4]];
        } else if (40 == type) {
            if (actor.data[8] == 1) actor.sprite = sprites[6];
        } else if (23 == type) {
            if (!(actor.data[9] == 1 || actor.data[9] == 2)) {
                actor.sprite = sprites[24];
            }
        } else if (27 == type) {
            if (actor.data[5] == 11) {
            }
        } else if (7 == type) {
            short chestSprites = actor.data[10];
            actor.sprite = sprites[chestSprites];
        }
        // Fall back to data-file sprite mapping if no explicit sprite was assigned
        byte spriteId = configBytes[actor.kind];
        // The fallback indexes configBytes by actor.type, not the type argument; a type 23 actor
        // whose params[9] is 1 gets the default slot when that entry is 0 or more.
        if (actor.sprite == null && spriteId >= 0) actor.sprite = sprites[spriteId];
    }

    /**
     * Sorts {@link #entities} from {@code fromIndex} to the end by ascending id and
     * recomputes {@link #idOffset}.
     */
    private static void sortEntities(int fromIndex) {
        // Exchange sort, quadratic in the entries after fromIndex; entries before fromIndex must
        // already be in place and smaller. Ids {3, 8, 5} from 0: i=0 leaves 3 and i=1 swaps 8 and
        // 5, giving {3, 5, 8}. At least one entity must exist, since idOffset reads the last
        // entry.
        MapObject tmp;
        int i, j;
        for (i = fromIndex; i < entityCount - 1; i++) {
            for (j = i; j < entityCount; j++) {
                if (entities[i].instanceId > entities[j].instanceId) {
                    tmp = entities[i];
                    entities[i] = entities[j];
                    entities[j] = tmp;
                }
            }
        }

        idOffset = entities[entityCount - 1].instanceId - entityCount + 1;
    }

    /**
     * Finds an entity by id with a binary search over {@link #entities}, which is kept
     * sorted by ascending id. Returns null if no entity has that id.
     */
    public static MapObject findEntity(int id) {
        // Non-positive ids never match. Ids are distinct, ascending and at least 1, so id n sits
        // at index n-1 or lower and at index n - idOffset or higher; hb and lb bound the search
        // with these limits.
        if (id <= 0) return null;

        int hb, lb;
        int midpoint; // current candidate index
        int prevMidpoint;

        hb = Math.min(entityCount - 1, id);
        lb = Math.max(0, id - idOffset - 1);
        // Bounds move to the midpoint itself, not past it, so the loop ends when the next midpoint
        // equals the current one. Ids {2, 4, 6, 9} give idOffset 6; a search for 4 starts at index
        // 3 (id 9), then tries index 1, which matches.
        for (midpoint = hb; lb <= hb; ) {
            int xid = entities[midpoint].instanceId;
            if (xid > id) {
                hb = midpoint;
            } else if (xid < id) {
                lb = midpoint;
            } else {
                return entities[midpoint];
            }
            // Compute new midpoint from hb/lb; stop if it's not moving
            prevMidpoint = (midpoint == (midpoint = (lb + hb) / 2)) ? -1 : midpoint;
            // The line before assigns the new midpoint and compares it with the old one in one
            // expression; -1 means the midpoint did not move.
            if (prevMidpoint == -1) break; // not found
        }
        return null;
    }

    /**
     * Finds a live entity by id and refreshes it. If there is none, runs the entity's
     * script when its state is negative.
     */
    public static MapObject acquireEntity(int id) {
        MapObject actor;
        int index;
        if (id <= 0) {
            return null;
        }
        // An entity with bit 31 set counts as absent. When none is live and the id has a script
        // index whose scriptFrames entry is negative, that script runs and null is still returned.
        if ((actor = findEntity(id)) != null && (actor.flags & 0x80000000) == 0) {
            actor.activate();
            return actor;
        }
        if ((index = findScriptIndex(id)) >= 0 && scriptFrames[index] < 0) {
            runScript(index);
        }
        return null;
    }

    /**
     * Finds a live entity by id and sets its lock. If there is none, clears bit 0x02 of
     * the entity's script flags.
     */
    public static MapObject acquireEntityFlagged(int id, boolean locked) {
        MapObject actor;
        int index;
        if (id <= 0) return null;
        if ((actor = findEntity(id)) != null && (actor.flags & 0x80000000) == 0) {
            actor.deactivate(locked);
            return actor;
        }
        // Only bit 0x02 is cleared; the other script flags are kept.
        if ((index = findScriptIndex(id)) >= 0) scriptFlags[index] &= ~0x02;

        return null;
    }

    /**
     * Must be called once per tick before keys are read. A key pressed and released between two
     * ticks is not lost: the release waits in keyReleasedNow, so the next tick reports the key
     * just pressed and the one after removes it and reports it released.
     */
    private static void updateKeyState() {
        keyDownMask &= ~keyReleasedPrev; // apply releases deferred from last frame
        keyReleasedPrev = keyReleasedNow;
        keyReleasedNow = 0;
        keyPressedMask = ~keyDownPrev & keyDownMask; // newly pressed
        keyReleasedMask = keyDownPrev & ~keyDownMask; // newly released
        keyDownPrev = keyDownMask;
        // Goes below zero freely; only its sign matters for the lock.
        keyLockFrames--;
    }

    public final void keyPressed(int keyCode) {
        int key2 = mapKeyCode(keyCode);
        // Masked keys are ignored entirely while the lock runs, so neither a press nor a release
        // is recorded.
        if (keyLockFrames > 0 && (keyLockMask & key2) != 0) {
            return;
        }
        keyDownMask |= key2;
        // Cancels a release queued on the last tick, so a quick re-press stays held.
        keyReleasedPrev &= ~key2; // cancel any pending release
        int bit = highestBitIndex(key2);
        // keyHoldTime gets the blinkCounter interval since this key's previous press. An unmapped
        // key yields 0, and highestBitIndex(0) returns 0, so its timing lands in slot 0 along with
        // key bit 0.
        keyHoldTime[bit] = blinkCounter - keyPressTime[bit];
        keyPressTime[bit] = blinkCounter;
    }

    public final void keyRepeated(int keyCode) {

    }

    public final void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (keyLockFrames > 0 && (keyLockMask & key) != 0) {
            return;
        }
        // A release for a key that the last tick never saw as held is queued instead of applied,
        // so the press still shows up as one just-pressed tick.
        if ((key & keyDownPrev) == 0) {
            // not seen as held yet: release on the next frame
            keyReleasedNow |= key;
        } else {
            keyDownMask &= ~key;
        }
    }

    /**
     * tickMask chooses the keys to ignore and key is how many ticks the lock lasts, so
     * setKeyLock(0x20, 5) blocks bit 0x20 for five updateKeyState calls. Clearing the masked keys
     * now stops a key held at lock time from staying down.
     */
    public static void setKeyLock(int tickMask, int key) {
        keyLockMask = tickMask;
        keyLockFrames = key;
        clearKeys(keyLockMask);
    }

    public static boolean isKeyHeld(int keyBit) {
        return (keyDownMask & keyBit) != 0;
    }

    public static boolean isKeyJustPressed(int keyBit) {
        return (keyPressedMask & keyBit) != 0;
    }

    /**
     * True for keys held now or newly pressed this tick.
     */
    public static boolean isKeyActive(int keyBit) {
        return (((keyDownMask | keyPressedMask) & keyBit) != 0);
    }

    public static boolean anyKeyJustPressed() {
        return keyPressedMask != 0;
    }

    /**
     * Leaves the lock and the key timing arrays unchanged.
     */
    private static void resetKeys() {
        keyDownMask = 0;
        keyDownPrev = 0;
        keyPressedMask = 0;
        keyReleasedMask = 0;
        keyReleasedPrev = 0;
        keyReleasedNow = 0;
    }

    /**
     * Clears all key state for the masked keys.
     */
    private static void clearKeys(int keyMask) {
        System.out.println(" clearKey " + keyMask);
        int inv = ~keyMask;
        keyPressedMask &= inv;
        keyReleasedNow &= inv;
        keyReleasedPrev &= inv;
        keyDownMask &= inv;
        keyDownPrev &= inv;
        keyReleasedMask &= inv;
    }

    private static int mapKeyCode(int keyCode) {
        // Negative device codes fold onto the positive ones. Digit codes 48 to 57 ('0' to '9') map
        // to bits 0 to 9, 42 ('*') to bit 18 and 35 ('#') to bit 19. Codes 1 to 7 map to bits 10
        // to 16, and 9 and 11 share bit 21. Any other code gives 0, which sets nothing.
        if (keyCode < 0) keyCode = -keyCode;
        switch (keyCode) {
            case 48:
                return 0x0001;
            case 49:
                return 0x0002;
            case 50:
                return 0x0004;
            case 51:
                return 0x0008;
            case 52:
                return 0x0010;
            case 53:
                return 0x0020;
            case 54:
                return 0x0040;
            case 55:
                return 0x0080;
            case 56:
                return 0x0100;
            case 57:
                return 0x0200;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
            case 1:
                return 0x0400;
            case 2:
                return 0x0800;
            case 5:
                return 0x4000;
            case 6:
                return 0x10000;
            case 7:
                return 0x8000;
            case 9:
            case 11:
                return 0x200000;
            case 3:
                return 0x1000;
            case 4:
                return 0x2000;
            default:
                return 0;
        }
    }

    /**
     * Returns the index of the highest set bit of a positive mask by halving the range four times;
     * for a single-bit key mask that is the bit's own index. For bit 21: start at 2^24 with 16,
     * miss so 2^20, hit so 20 and 2^22, miss so 2^21, hit so 21. Zero and negative masks return 0.
     */
    private static int highestBitIndex(int mask) {
        // Binary search for the most significant set bit
        int b;
        int v;
        if (mask >= 0x10000) {
            v = 0x1000 * 0x1000;
            b = 16;
        } else {
            v = 0x0100;
            b = 0;
        }
        if (mask >= v) {
            b += 8;
            v <<= 4;
        } else {
            v >>= 4;
        }
        if (mask >= v) {
            b += 4;
            v <<= 2;
        } else {
            v >>= 2;
        }
        if (mask >= v) {
            b += 2;
            v <<= 1;
        } else {
            v >>= 1;
        }
        if (mask >= v) {
            b += 1;
        }
        return b;
    }

    /**
     * Bounds are inclusive and may come in either order: (3, 1) becomes 1 to 3 and returns |r| % 3
     * + 1.
     */
    public static int randomRange(int lowerBound, int upperBound) {
        if (upperBound == lowerBound) return lowerBound;
        else if (upperBound < lowerBound) {
            int swap = lowerBound;
            lowerBound = upperBound;
            upperBound = swap;
        }
        int ur;

        if ((ur = random.nextInt()) < 0) ur = -ur;
        return (ur % (upperBound - lowerBound + 1)) + lowerBound;
    }

    /**
     * Must run before loadSounds or loadExtraSounds, which write into these arrays.
     */
    private static void initSoundSlots() {
        soundStreams = new ByteArrayInputStream[16 + 7];
        soundNames = new String[16 + 7];
    }

    /**
     * Reads 16 entries from the /sound resource, each a UTF name, an int length and that many
     * bytes, and keeps each clip as its own in-memory stream with its name at the same index. The
     * leading slash makes the path absolute, so the class used to load it does not matter. A
     * collection is requested before each allocation, and an exception prints its trace and keeps
     * the slots read so far.
     */
    private static void loadSounds() {
        ByteArrayInputStream bais;
        byte[] data;

        try {
            DataInputStream sfxStream = new DataInputStream(
                    ("/sound").getClass().getResourceAsStream(("/sound")));
            for (int i = 0; i < 16; i++) {
                System.gc();
                String soundName;
                soundName = sfxStream.readUTF();
                data = new byte[sfxStream.readInt()];
                sfxStream.readFully(data, 0, data.length);
                bais = new ByteArrayInputStream(data);
                soundNames[i] = soundName;
                soundStreams[i] = bais;
            }
            sfxStream.close();
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same format as loadSounds, reading three entries from /sound3 into slots 16 to 18.
     */
    private static void loadExtraSounds() {
        ByteArrayInputStream bais;
        byte[] data;

        try {
            DataInputStream sfxStream = new DataInputStream(
                    ("/sound3").getClass().getResourceAsStream(("/sound3")));
            for (int i = 0; i < 3; i++) {
                System.gc();
                String soundName;
                soundName = sfxStream.readUTF();
                data = new byte[sfxStream.readInt()];
                sfxStream.readFully(data, 0, data.length);
                bais = new ByteArrayInputStream(data);
                soundNames[i + 16] = soundName;
                soundStreams[i + 16] = bais;
            }
            sfxStream.close();
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==== from GameCanvas.14.java ====
    /*
     * Holds the game screen's shared static state and provides its sound playback, bitmap-font text
     * drawing, string table lookup, word wrapping and angle math. Sounds are kept as in-memory streams
     * indexed by sound id. playSound passes an id to a short-lived thread that closes the previous
     * Player and opens a new one, and the isMuted flag stops two such threads from starting at once.
     * Text is drawn glyph by glyph through the per-font sprite in cellPair, with fontTable turning
     * characters into frame indices. layoutLines caches wrap boundaries in entityFlags for the last
     * text it saw, and drawTextWrapped and drawScrollingList walk those boundaries two entries per
     * line. The trig helpers need levelOffsets and levelSizes filled before first use.
     */


    /**
     * Every member shown is static, so all callers share one copy of the sound, text and layout state.
     */

    /**
     * Loads the single sound stored in the /sound2 resource into slot 22, and only once: a
     * non-null slot 22 returns at once. The resource holds a UTF content type, an int length and
     * that many bytes. releaseLastSound clears the slot so a later call loads it again.
     */
    private static void loadSounds2() {
        if (soundStreams[22] != null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream("/sound2".getClass().getResourceAsStream("/sound2"));
            for (int i = 0; i < 1; ++i) {
                System.gc();
                soundNames[22 + i] = stream.readUTF();
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data, 0, data.length);
                soundStreams[22 + i] = new ByteArrayInputStream(data);
            }
            stream.close();
            // currentSound is cleared after loading, so restoreSound will not replay an earlier id
            // 22.
            currentSound = -1;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void releaseLastSound() {
        soundStreams[22] = null;
    }

    /**
     * Clears slots 19 to 21, the same ids isEffectRangeB matches.
     */
    private static void releaseMusicSounds() {
        int i = 19;
        do {
            soundStreams[i] = null;
        }
        while (++i <= 21);
    }

    /**
     * Closes the active Player and drops every stream; close errors are ignored so the slots are
     * cleared regardless.
     */
    private static void releaseAll() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.close();
            } catch (Exception ignored) {
            }
        }
        for (int i = 0; i < soundStreams.length; ++i) {
            soundStreams[i] = null;
        }
        bgmPlayer = null;
    }

    /**
     * Clears slots 0 to 15 and the bgmPlayer reference; unlike releaseAll, it does not call close.
     */
    private static void releaseEffects() {
        for (int i = 0; i < 16; ++i) {
            soundStreams[i] = null;
        }
        bgmPlayer = null;
    }

    private static boolean isEffectRangeA(int soundId) {
        return soundId >= 11 && soundId <= 15;
    }

    private static boolean isEffectRangeB(int soundId) {
        return soundId >= 19 && soundId <= 21;
    }

    /**
     * True for ids below 19 except 11, 12 and 13; canPlay exempts 15 separately.
     */
    private static boolean isSfxRange(int soundId) {
        return soundId != 12 && soundId != 13 && soundId != 11 && soundId < 19;
    }

    /**
     * Plays the id once on its own thread if canPlay allows it; a call made while another start is
     * in progress may be dropped.
     */
    public static void playSound(int soundId) {
        playAsync(soundId, 1);
    }

    private static boolean isSoundEnabled() {
        return (defaultMode & FLAG_SOUND) != 0 || (defaultMode & FLAG_MUSIC) != 0;
    }

    /**
     * Returns false for negative ids, for ids whose flag bit is off, and while a started Player
     * (Player.STARTED) is playing id 22 or one of the ranged ids, so those are never
     * cut off. Example: with defaultMode holding only FLAG_SOUND (4), id 20 fails the music check,
     * id 5 passes, and id 22 passes because it is in no range.
     */
    private static boolean canPlay(int soundId) {
        if (!isSoundEnabled() || soundId < 0) {
            return false;
        }
        if ((defaultMode & FLAG_MUSIC) == 0 && (isEffectRangeB(soundId) || isEffectRangeA(soundId))) {
            return false;
        }
        if ((defaultMode & FLAG_SOUND) == 0 && isSfxRange(soundId) && soundId != 15) {
            return false;
        }
        // a sound of these groups that is still playing is not cut off
        if (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED
                && (currentSound == 22 || isEffectRangeA(currentSound) || isEffectRangeB(currentSound))) {
            return false;
        }
        return true;
    }

    /**
     * Starts playback on a new thread so Manager.createPlayer and start do not block the caller.
     * isMuted is set before the thread starts and cleared when playSoundNow returns. A call that
     * finds it set yields once and gives up if it is still set, so the newer sound is dropped
     * rather than queued.
     */
    private static void playAsync(int soundId, int loops) {
        if (!canPlay(soundId)) {
            return;
        }
        try {
            if (isMuted) {
                Thread.yield();
                if (isMuted) {
                    return;
                }
            }
            // Copied into locals that the anonymous Runnable's initializer copies into its own
            // fields.
            int sound = soundId;
            int loopTimes = loops;
            isMuted = true;
            (new Thread(new Runnable() {
                private final int soundId;
                private final int loopCount;

                {
                    this.soundId = sound;
                    this.loopCount = loopTimes;
                }

                public final void run() {
                    GameCanvas.playSoundNow(this.soundId, this.loopCount);
                    // Cleared however playSoundNow ended, because playSoundNow catches its own
                    // exceptions.
                    GameCanvas.isMuted = false;
                }
            })).start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Closes any current player and rewinds the chosen stream with reset so it plays from the
     * start. It then creates a Player with the stored content type and starts it. currentSound is
     * set only after start succeeds, so on failure it stays -1 from stopSound.
     */
    public static void playSoundNow(int soundId, int loopCount) {
        stopSound();
        System.out.println(new StringBuffer().append("Play Sound-----------------------------------: ").append(soundId).toString());
        try {
            soundStreams[soundId].reset();
            bgmPlayer = Manager.createPlayer(soundStreams[soundId], soundNames[soundId]);
            // setLoopCount rejects 0, so zero and negative counts both become -1, which loops
            // without end; playSound passes 1 for a single play.
            if (loopCount <= 0) {
                loopCount = -1;
            }
            bgmPlayer.setLoopCount(loopCount);
            bgmPlayer.start();
            Thread.yield();
            currentSound = soundId;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Clears currentSound first, stops the player only if it is started (state 400), and always
     * closes it; the result is always -1. A caller that needs the old currentSound must read it
     * beforehand, as stopExceptLast does.
     */
    private static int stopSound() {
        try {
            currentSound = -1;
            if (bgmPlayer == null) {
                return -1;
            }
            if (bgmPlayer.getState() == Player.STARTED) {
                bgmPlayer.stop();
                System.out.println(new StringBuffer().append("Stop sound ---------------------------------------- :").append(currentSound).toString());
            }
            bgmPlayer.close();
            bgmPlayer = null;
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stops playback but keeps currentSound at 22 when that id was playing, so restoreSound can
     * start it again; any other id is forgotten.
     */
    private static void stopExceptLast() {
        int keep = -1;
        if (currentSound == 22) {
            keep = 22;
        }
        stopSound();
        currentSound = keep;
    }

    /**
     * Replays only id 22, through playSound, so it still passes canPlay and the isMuted check.
     */
    private static void restoreSound() {
        if (currentSound == 22) {
            playSound(currentSound);
        }
    }

    /**
     * Stores an id for playPending. A newer request overwrites the older one, except that 16 never
     * replaces an already pending id and 9 does not replace a pending 2. Example: pending 2
     * followed by 9 keeps 2; nothing pending followed by 16 stores 16.
     */
    public static void setPendingSound(int soundId) {
        if (soundId == 16 && lastSoundIndex != -1 || soundId == 9 && lastSoundIndex == 2 || soundId == 16 && lastSoundIndex == 6) {
            return;
        }
        lastSoundIndex = soundId;
    }

    /**
     * Plays the stored id at most once and clears it, so repeated calls in later frames do nothing
     * until a new id is set.
     */
    private static void playPending() {
        if (lastSoundIndex == -1) {
            return;
        }
        playSound(lastSoundIndex);
        lastSoundIndex = -1;
    }

    // ---- Text rendering ----
    private static int drawText(Graphics g, String txt, int x, int y, int anchor, int type, int style) {
        // Returns x unchanged for null text; otherwise returns the pen x just past the last glyph.
        return txt == null ? x : drawTextRange(g, txt, x, y, anchor, type, style, 0, txt.length());
    }

    /**
     * Draws characters pos up to endIdx of txt with sprite cellPair[type] and returns the pen x
     * after the last one; a negative style draws nothing. A backslash takes the next character as
     * a digit palette, so a backslash followed by 3 selects palette 3. A '^' is replaced inline by
     * the upper-cased player name, and endIdx grows by the name length minus one so the range
     * still ends at the same source character.
     */
    private static int drawTextRange(Graphics g, String txt, int x, int y, int anchor, int type, int style, int pos, int endIdx) {
        if (txt == null || style < 0) return x;
        try {
            int anchorIdx = anchor;
            // Anchor bits follow Graphics: 1 is HCENTER and 8 is RIGHT. With either bit set, x
            // moves left by half the measured width (rounded up) or by all of it. Example: width
            // 21 centred on x 64 starts at 64 - 11 = 53.
            if ((anchorIdx & 9) != 0) {
                int w = measureText(txt, pos, endIdx, type);
                x = (anchorIdx & 1) != 0 ? x - (w + 1 >> 1) : x - w;
            }
            // Graphics.BOTTOM: y moves up one line height so the glyphs sit above y.
            if ((anchorIdx & Graphics.BOTTOM) != 0)
                y -= fontSizes[type];
            int startX = x;
            cellPair[type].currentPalette = style;
            currentStyle = style;
            for (int i = pos; i < endIdx; i++) {
                char ch = txt.charAt(i);
                // A newline returns to the starting x and steps down by the line height plus 2.
                if (ch == '\n') {
                    x = startX;
                    y += fontSizes[type] + 2;
                } else {
                    if (ch == '\\') {
                        // a backslash is followed by a style digit
                        i++;
                        currentStyle = txt.charAt(i) - 48;
                        cellPair[type].currentPalette = currentStyle;
                    } else if (ch == '^') {
                        // '^' stands for the current player name
                        String left = txt.substring(0, i);
                        String right = txt.substring(i + 1, txt.length());
                        txt = new StringBuffer().append(left)
                        .append(playerNames[selectedSlot].toUpperCase())
                        .append(right).toString();
                        // i is stepped back so the loop's i++ lands on the same index, which now
                        // holds the first character of the name.
                        i--;
                        endIdx += playerNames[selectedSlot].length() - 1;
                        continue;
                    }
                    int extraGap = 0;
                    // Spaces and the escape character are not drawn, but the pen still advances by
                    // their glyph width.
                    if (ch != ' ' && ch != '\\') {
                        cellPair[type].paintFrame(g, fontTable.lookup(ch), x, y, extraGap);
                    }
                    x += extraGap + charWidth(ch, type);
                }
            }
        } catch (Exception ex) {
            // A failure partway, such as an index past the end, is logged and the x reached so far
            // is returned.
            ex.printStackTrace();
        }
        return x;
    }

    /**
     * Draws a decimal integer without building a String. Digits go into digitBuffer lowest first
     * and are drawn in reverse order, and digit frames are char - 33, bypassing fontTable.
     * Example: -405 fills '5', '0', '4', draws frame 12 for the minus sign, then the frames for 4,
     * 0 and 5; '0' (48) uses frame 15.
     */
    private static int drawNumber(Graphics g, int num, int x, int y, int anchor, int type, int style) {
        if (style < 0) return x;
        int count = 0;
        int absNum = num;
        if (num < 0) absNum = -num;
        do {
            digitBuffer[count++] = (char)(48 + absNum % 10);
            absNum /= 10;
        }
        while (absNum > 0);
        int totalW = 0;
        try {
            // The width used for centring or right alignment includes the minus sign when the
            // number is negative.
            if ((anchor & 9) != 0) {
                if (num < 0) {
                    totalW += charWidth('-', type);
                }
                for (int i = 0; i < count; i++) {
                    totalW += charWidth(digitBuffer[i], type);
                }
                x = (anchor & 1) != 0 ? x - (totalW + 1 >> 1) : x - totalW;
            }
            if ((anchor & 32) != 0) {
                y -= fontSizes[type];
            }
            SpriteFrame cell = cellPair[type];
            cell.currentPalette = style;
            if (num < 0) {
                cell.paintFrame(g, 12, x, y, 0);
                x += charWidth('-', type);
            }
            for (int j = count - 1; j >= 0; j--) {
                cell.paintFrame(g, digitBuffer[j] - 33, x, y, 0);
                x += charWidth(digitBuffer[j], type);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return x;
    }

    /**
     * Sums glyph widths of characters pos up to end without drawing; a '^' adds the width of the
     * current player name instead of a glyph.
     */
    private static int measureText(String txt, int pos, int end, int type) {
        int totalW = 0;
        for (int i = pos; i < end; i++) {
            char ch = txt.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == '^') {
                totalW += measureText(playerNames[selectedSlot], 0, playerNames[selectedSlot].length(), type);
            } else {
                totalW += charWidth(ch, type);
            }
        }
        return totalW;
    }

    /**
     * Width of the character's frame in the font's sprite plus charSpacingAdjust.
     */
    private static int charWidth(int ch, int type) {
        int idx = fontTable.lookup(ch);
        int w = cellPair[type].getFrameExtra(idx);
        return w + charSpacingAdjust;
    }

    // ---- String table ----

    private static String[] splitString(String s, int sep) {
        // The first pass counts the pieces: one per separator found, plus the final piece. A
        // trailing separator adds no empty piece, because the loop stops once i reaches len.
        // Examples: "AB " gives ["AB"], "A  B" gives ["A", "", "B"], and an empty string gives an
        // empty array.
        int sepCount = 0;
        int len = s.length();
        int i = 0;
        while (i < len) {
            int idx = s.indexOf(sep, i);
            sepCount++;
            if (idx == -1)break;
            i = idx + 1;
        }
        String[] result = new String[sepCount];
        int p = 0;
        int offset = 0;
        int count = 0;
        while (offset < len) {
            int sepIdx = s.indexOf(sep, offset);
            // indexOf returns -1 when no separator is left, which is below p, so the last piece
            // runs to the end.
            if (sepIdx < p)sepIdx = len;
            result[count] = s.substring(p, sepIdx);
            offset = p = sepIdx + 1;
            count++;
        }
        return result;
    }

    /**
     * Replaces every '^' with the upper-cased current player name; for example "HI ^" with the
     * name "ann" becomes "HI ANN".
     */
    private static String replaceCaret(String txt) {
        int i = 0;
        while (i < txt.length()) {
            char ch = txt.charAt(i);
            if (ch == '^') {
                String left = txt.substring(0, i);
                String right = txt.substring(i + 1, txt.length());
                txt = new StringBuffer().append(left).append(playerNames[selectedSlot].toUpperCase()).append(right).toString();
            }
            i++;
        }
        return txt;
    }

    /**
     * Word-wraps txt into entityFlags as pairs of start and end-exclusive indices, one pair per
     * output line, and sets entityCount2. Text is split into source lines at '\n', and each source
     * line into words at spaces. Words are added while the running width, counting a space before
     * each word, stays within maxW. An empty source line is stored as the pair -2, -2.
     */
    private static void layoutLines(String txt, int maxW, int type) {
        // Compares references, so the same object returns at once and can be passed every frame,
        // while an equal string in a new object is laid out again; null keeps the old layout.
        if (currentText == txt || txt == null) return;
        currentText = txt;
        txt = txt.toUpperCase();
        int totalLen = 0;
        int pos = 0;
        String[] lines = splitString(txt, 10);
        int segOffset = 0;
        int runOffset = 0;
        int pos2 = 0; /* entityFlags index */
        int li = 0;
        int lineCount = lines.length;
        while (li < lineCount) {
            if (lines[li].length() == 0) {
                entityFlags[pos2] = -2;
                entityFlags[pos2 + 1] = -2;
                pos2 += 2;
            } else {
                String[] words = splitString(lines[li], 32);
                int skip = 0;
                char firstCh = lines[li].charAt(0);
                if (firstCh == ' ') skip = -1;
                int runW = 0;
                int wordLen = 0;
                int wi = 0;
                int wiEnd = words.length;
                while (wi < wiEnd) {
                    wordLen += words[wi].length();
                    runW += charWidth(' ', type) + measureText(words[wi], 0, words[wi].length(), type);
                    if (wi < words.length - 1) {
                        int nextRunW = runW + charWidth(' ', type) + measureText(words[wi + 1], 0, words[wi + 1].length(), type);
                        if (nextRunW > maxW) {
                            runW = 0;
                            // segOffset + li turns a position in this source line into a position
                            // in the whole text, since li newline characters precede it. Example:
                            // "AB\nCD EF" with a wide maxW gives the pairs 0,2 and 3,8.
                            entityFlags[pos2] = segOffset + li + skip;
                            entityFlags[pos2 + 1] = segOffset + li + wordLen + wi;
                            skip = wordLen + wi + 1;
                            pos2 += 2;
                        }
                    } else {
                        // A trailing space on a line longer than one character is counted into
                        // wordLen, so the range ends after it.
                        if (lines[li].length() > 1 && lines[li].charAt(lines[li].length() - 1) == ' ') wordLen++;
                        entityFlags[pos2] = segOffset + li + skip;
                        entityFlags[pos2 + 1] = segOffset + li + wordLen + wi;
                        pos2 += 2;
                    }
                    wi++;
                }
                segOffset += lines[li].length();
            }
            li++;
        }
        // entityCount2 is twice the number of output lines, because each line takes a start entry
        // and an end entry.
        entityCount2 = pos2;
    }

    // ---- String access ----

    private static String getStringByIndex(int id) {
        // Caches only the most recent id; a different id resolves the string again and runs
        // replaceCaret. Unknown ids give an empty string, where getString returns null. The cache
        // is keyed by id alone, so a player-name change shows only after another id is requested.
        if (id != currentStringIndex) {
            String res = "";
            if (id >= 1000) {
                int idx = id - 1000;
                if (idx < configStrings.length) {
                    res = configStrings[idx];
                }
            } else if (id >= 0 && id < menuLabels.length) {
                res = menuLabels[id];
            }
            currentStringIndex = id;
            currentString = replaceCaret(res);
        }
        return currentString;
    }

    /**
     * Ids of 1000 and up index configStrings at id - 1000, and ids 0 to menuLabels.length - 1
     * index menuLabels; anything else, including negatives, returns null. Unlike getStringByIndex,
     * '^' is left in place.
     */
    public static String getString(int id) {
        if (id >= 1000) {
            int idx = id - 1000;
            if (idx < configStrings.length) {
                return configStrings[idx];
            }
        } else if (id >= 0 && id < menuLabels.length) {
            return menuLabels[id];
        }
        return null;
    }

    /**
     * Lays out string param with the wrap width from slot 7 and the font type from slot 5 of (grp,
     * item), and records param in slot 1. When isKeyJustPressed(32116) holds, the line count in
     * slot 8 advances by the step in slot 9. If that would reach the end, slot 8 resets to 0 and
     * the result is 1. Example: 6 lines (entityCount2 12), slot 8 at 3 and step 3 give 6 * 2 >=
     * 12, so it returns 1.
     */
    private static int drawTextItem(int grp, int item, int param) {
        layoutLines(getString(param), getDataValue(grp, item, 7), getDataValue(grp, item, 5));
        setDataValue(grp, item, 1, param);
        int input = 32116;
        if (isKeyJustPressed(input)) {
            short speed = getDataValue(grp, item, 9);
            int next = getDataValue(grp, item, 8) + speed;
            if (next * 2 >= entityCount2) {
                setDataValue(grp, item, 8, 0);
                setKeyLock(16416, 4);
                return 1;
            }
            addDataValue(grp, item, 8, speed);
            setKeyLock(input, 2);
        }
        return 0;
    }

    /**
     * Draw word-wrapped text within a range of lines.
     * @return true if the lines in range were drawn whole, false if drawing stopped at the character limit.
     */
    private static boolean drawTextWrapped(Graphics g, String txt, int x, int y, int anchor, int type, int cursor, int maxW, int skip, int count) {
        if (txt == null) return true;
        layoutLines(txt, maxW, type);
        if (entityCount2 <= 0) return true;
        // Bit 2 (VCENTER) lifts the block by half its height and bit 32 (BOTTOM) by its full
        // height, where entityCount2 / 2 is the line count and each line takes the font height
        // plus lastWarningCode.
        if ((anchor & 2) != 0)
            y -= (fontSizes[type] + lastWarningCode) * entityCount2 / 2 / 2;
        else if ((anchor & 32) != 0)
            y -= (fontSizes[type] + lastWarningCode) * entityCount2 / 2;
        // skip is the first line and count the number of lines; the shift turns line numbers into
        // entityFlags indices. Example: skip 2 and count 3 give endLine 8 (capped at entityCount2
        // - 1), so the pairs at 4, 6 and 8 are drawn.
        int endLine = Math.min(skip + count - 1 << 1, entityCount2 - 1);
        int cy = y;
        // The character budget starts at the end index of the last line.
        int totalChars = entityFlags[entityCount2 - 1];
        int style = 0;
        currentStyle = cursor;
        int i = skip << 1;
        while (i <= endLine) {
            // A line that fits in the remaining budget is drawn whole and subtracted from it. The
            // first line that does not fit is drawn only up to the budget, and the call ends with
            // false.
            if (entityFlags[i + 1] - entityFlags[i] + 1 < totalChars) {
                // Lines outside the visible band are not drawn but still advance cy, so later
                // lines keep their positions.
                if ((cy >= 0 && cy <= 160 && !isDirty) || (isDirty && cy > 140 && cy < 160)) {
                    style = drawTextRange(g, txt, x, cy, anchor, type, currentStyle, entityFlags[i], entityFlags[i + 1]);
                    totalChars -= entityFlags[i + 1] - entityFlags[i] + 1;
                }
                if (style != -1) cy += fontSizes[type] + lastWarningCode;
                i += 2;
            } else {
                if ((cy >= 0 && cy <= 160 && !isDirty) || (isDirty && cy > 140 && cy < 160))
                    drawTextRange(g, txt, x, cy, anchor, type, currentStyle, entityFlags[i], entityFlags[i] + totalChars);
                return false;
            }
        }
        return true;
    }

    /** Scroll through wrapped text line by line using an off-screen buffer. Returns true if the position is outside the text. */
    private static boolean drawScrollingList(Graphics g, String txt, int baseY, int maxW, int type, int clipTop, int clipBot) {
        int lineH = 15;
        // scrollInterval is frameCount rounded up to the next multiple of 15 above it, and it is
        // the wrap height of the off-screen ring. Example: frameCount 100 gives (6 + 1) * 15 =
        // 105.
        int scrollInterval = (frameCount / lineH + 1) * lineH;
        layoutLines(txt, maxW, type);
        int scrollPos = (frameCount2 - baseY) / lineH * 2;
        // Up to 20 entries (10 lines) past the text still count as in range; anything beyond that,
        // or above baseY, returns true.
        if (scrollPos >= entityCount2 + 20 || scrollPos < 0) return true;
        // The line's slot in the ring is line * 15 modulo scrollInterval. It is cleared to black
        // and redrawn centred at x 62, since anchor 17 is HCENTER | TOP.
        int yOff = scrollPos / 2 * lineH % scrollInterval;
        Graphics graphics0 = graphicsBuffer[0];
        graphics0.setColor(0x000000);
        graphics0.fillRect(0, yOff, 128, lineH);
        drawTextRange(graphics0, txt, 62, yOff + 2, 17, type, 0, entityFlags[scrollPos], entityFlags[scrollPos + 1]);
        // The buffer image is drawn at baseY - clipTop wrapped into the interval, plus a second
        // copy one interval lower when the first does not reach clipBot.
        int clipY = (baseY - clipTop) % scrollInterval;
        g.drawImage(images[0], 0, clipY + clipTop, 20);
        if (clipY + scrollInterval < clipBot) {
            g.drawImage(images[0], 0, clipY + clipTop + scrollInterval, 20);
        }
        return false;
    }

    // ---- Text segment pool ----

    public static int registerString(String str) {
        // Stores the upper-cased text in the first free slot and returns that index as the handle.
        // When all 20 slots are taken nothing is stored and 20 is returned, which is not a valid
        // index for releaseString.
        int idx = 0;
        while (idx < effectTexts.length) {
            if (effectTexts[idx] == null) {
                effectTexts[idx] = str.toUpperCase();
                break;
            }
            idx++;
        }
        return idx;
    }

    /**
     * Frees the slot so registerString can reuse it; freeing an already free slot changes nothing.
     */
    private static void releaseString(int handle) {
        effectTexts[handle] = null;
    }

    // ---- Math ----

    /** Table lookup: sine (radius=true) or cosine (false) of the given angle in degrees. */
    public static int sinDegrees(int angle, boolean radius) {
        // Folds any angle into 0 to 90 and looks it up in levelOffsets, so the table needs entries
        // 0 to 90 and results carry its fixed-point scale. For sine, angles past 180 drop by 180
        // with a negated sign, and angles past 90 mirror to 180 - a: 210 becomes
        // -levelOffsets[30]. Cosine reads index 90 - a after folding: 120 mirrors to 60 with sign
        // -1, giving -levelOffsets[30].
        int sign = 1;
        // Exactly 360 and -360 skip the modulo: 360 folds like any angle past 180, and -360
        // becomes 0 after adding 360.
        if (angle > 360 || angle < -360) angle %= 360;
        if (angle < 0) angle += 360;
        if (radius) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) angle = 180 - angle;
            return sign * levelOffsets[angle];
        } else {
            if (angle > 180) angle = 360 - angle;
            if (angle > 90) {
                angle = 180 - angle;
                sign = -1;
            }
            return sign * levelOffsets[90 - angle];
        }
    }

    /** Compute angle from (0,0) to (x,y) using lookup table. Returns 0-359. */
    public static int angleOf(int x, int y) {
        // Works on |x| and |y| in the first quadrant and records the signs in rx and ry to map the
        // result back.
        int rx = 0;
        int ry = 0;
        if (x < 0) {
            x = 0 - x;
            rx = 1;
        }
        if (y < 0) {
            y = 0 - y;
            ry = 1;
        }
        // Points on an axis skip the table; (0, 0) returns 90.
        if (x == 0) {
            if (ry == 1) return 270;
            return 90;
        }
        if (y == 0) {
            if (rx == 1) return 180;
            return 0;
        }
        // The slope y / x in Q16 is compared against levelSizes, and i stops at the first boundary
        // above the slope, or at 90 if there is none; x equal to y gives a slope of 65536.
        int slope = (y << 16) / x;
        int i = 1;
        while (i < 90) {
            if (slope < levelSizes[i]) break;
            i++;
        }
        // Quadrant mapping: (+,+) gives i, (+,-) gives 360 - i, (-,+) gives 180 - i and (-,-)
        // gives 180 + i; for example i = 30 with both signs negative returns 210.
        if (rx == 0) {
            if (ry == 0) return i;
            return 360 - i;
        }
        if (ry == 0) return 180 - i;
        return 180 + i;
    }

    /** Draw spotlight ring + corner fills around focus point. */
    private static void drawSpotlight(Graphics g, int ox, int oy, int radius) {
        // Blacks out everything outside a circle of radius r around (ox, oy) on a 128 by 160 area.
        // Rings from r up to r * 277 >> 8 cover the round edge, and they are drawn three times,
        // shifted one pixel left and right, to close gaps. Triangles fill the corners of the 2r
        // square, and rectangles cover the rest. A negative radius is treated as 0.
        if (radius < 0) radius = 0;
        int r = radius;
        int cs = 150 * r >> 8;
        g.setColor(0x000000);
        int i = r;
        while (i < r * 277 >> 8) {
            g.drawArc(ox - i, oy - i, 2 * i, 2 * i, 0, 360);
            i++;
        }
        i = r;
        while (i <= r * 277 >> 8) {
            g.drawArc(ox - i - 1, oy - i, 2 * i, 2 * i, 0, 360);
            i++;
        }
        i = r;
        while (i <= r * 277 >> 8) {
            g.drawArc(ox - i + 1, oy - i, 2 * i, 2 * i, 0, 360);
            i++;
        }
        // Each corner triangle has legs cs = 150 * r >> 8; r = 40 gives cs = 23, and rings 40 to
        // 43.
        g.fillTriangle(ox + r - cs, oy - r, ox + r, oy - r, ox + r, oy - r + cs);
        g.fillTriangle(ox + r - cs, oy + r, ox + r, oy + r, ox + r, oy + r - cs);
        g.fillTriangle(ox - r + cs, oy + r, ox - r, oy + r, ox - r, oy + r - cs);
        g.fillTriangle(ox - r + cs, oy - r, ox - r, oy - r, ox - r, oy - r + cs);
        // Each bar is drawn only when its size is positive; for example oy 30 with r 40 skips the
        // top bar.
        if (oy - r > 0) g.fillRect(0, 0, 128, oy - r);
        if (ox - r > 0) g.fillRect(0, 0, ox - r, 160);
        if (128 - ox + r > 0) g.fillRect(ox + r, 0, 128 - ox + r, 160);
        if (160 - oy + r > 0) g.fillRect(0, oy + r, 128, 160 - oy + r);
    }

    // ---- State the actor classes keep in GameCanvas ----

    /**
     * Written by the triggers of types 9 and 13 on every check (MapObject.checkTrigger): 1 or 2
     * while the player is inside a type 9 or type 13 trigger, 0 when outside, so the last trigger
     * checked wins. Nothing reads it.
     */
    public static byte alertLevel;
    /**
     * Set to -1 by an exit trigger (MapObject.checkTrigger type 2) just before the level is left
     * through screenState 11. Nothing reads it.
     */
    public static int pendingTarget;
    /**
     * Flag bits raised during the level; a kind 31 actor sets bit 1 when it is hit
     * (GameActor.onEvent). Nothing reads them.
     */
    public static int levelFlags;

    public static void setLevelFlag(int flag) {
        levelFlags |= flag;
    }
    /**
     * Called with -1 by an action 4 trigger (MapObject.checkTrigger) right after it sets
     * screenState to 10, the game-over screen. The value is not kept; like the other screen
     * changes this requests a redraw, so screen 10 paints its layout on its first frame.
     */
    public static void setResult(int result) {
        requestRedraw();
    }
    /**
     * While nonzero, a type 12 trigger (MapObject.checkTrigger) holds its sweep line where it is.
     * Nothing sets it.
     */
    public static int waveActive;
    /**
     * While set, the hero's paint draws no marker at the hero's feet, whatever showMarker says.
     * Nothing sets it.
     */
    public static boolean hideMarker;
    /**
     * branchTable row (skill slot) the hero casts with key '*' (mask 0x40000).
     */
    public static int primarySkillSlot = 0;
    /**
     * branchTable row (skill slot) the hero casts with key '0' (mask 1).
     */
    public static int secondarySkillSlot = 1;
    /**
     * Control mode the hero's state changes ask for (Vehicle.onNotify): 4 while a skill picks and
     * hits its target (code 600, and codes 601-633 for classes other than 1 and 2), 0 while classes
     * 1 and 2 cast (codes 601-633), and -1 when a hold or carry ends (codes 107, 150, 152) or the
     * hero lands on the ground (codes 105, 110). Nothing reads it.
     */
    public static int controlMode = -1;

    public static void setControlMode(int mode) {
        controlMode = mode;
    }
    /**
     * While set (and hideMarker is not), the hero's paint draws sprites[24] animation 90 at the
     * hero's feet before the hero. Nothing sets it.
     */
    public static boolean showMarker;
    /**
     * Set by the hero on every frame of a rail ride (Vehicle state 125). Nothing reads or clears it.
     */
    public static boolean ziplineActive;
}
