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
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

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
   * Column of itemTable2 whose value initItems passes to findAvailableItem.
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
   * Six slot rows. Column 0 is the value handed to findAvailableItem, and column difficulty (3)
   * holds an itemTable row index or -1 for an empty slot.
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
  public static int scrollX = 0;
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
  public static byte defaultHero = (byte) 0;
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
  public static int[][] enemyTable =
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
  public static final int[] charSpacing =
    new int[] {
      1 , 1 , 1 , 1 , 1 , 8 , 1 , 1 , 1 , 5 , 5 , 1 , 1 , 1 , 1 , 1
	, 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 2 , };
  public static byte[] buttonStates =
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
  public static Sprite[] cellPair = new Sprite[2];
  public static Sprite[] sprites = new Sprite[60];
  public static byte[] configBytes;
  public static byte[][] levelBlobs;
  public static Sprite[] equipment = new Sprite[3];
  public static byte[] currentBlob;
  public static int fadeAlpha;
  public static boolean isVictory;
  public static int originX;
  public static int originY;
  public static Player2 player;
  public static Npc activeNpc;
  public static Npc lastCameraTarget;
  public static Random random = new Random();
  public static Vector messages = new Vector(20);
  public static Vector clickableList = new Vector(10);
  public static int activeItem = -1;
  public static String[] menuLabels;
  public static String[] configStrings;
  public static int[] pendingIds = new int[16];
  public static int idleTimer;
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
  public static byte debugFlag = 0;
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
  public static Sprite activeSprite = null;
  /**
   * One row of 29 shorts for each entry of playerNames, so four rows. Stats 3 and 4 are capped by
   * stats 8 and 9 and copied into player.currentHp and currentMp, stat 21 is raised by the menu,
   * stat 11 goes to playEffect, and stats 22 to 28 receive item bonuses.
   */
  public static short[][] playerStats = new short[GameCanvas.playerNames.length][29];
  public static boolean hasIntro;
  public static boolean hidden;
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
  private static int cursorX2;
  private static int cursorY3;
  private static int cursorW;
  private static int cursorH;
  public static int attackTimer;
  public static int defendTimer;
  public static int bannerState;
  public static int camX;
  public static int camY;
  public static int buffTimer;
  public static int shieldAmount;
  public static int rageAmount;
  public static int focusAmount;
  public static int clipLeft;
  public static int clipRight;
  public static int blockChance;
  public static int clipBottom;
  public static Actor focus;
  public static Actor previousFocus;
  public static boolean isWidgetFocused;
  public static Npc confirmMenu;
  public static int bounds[] = new int[4];
  public static int bumpX;
  public static int keyCount;
  public static int bombCount;
  public static int maxCombo;
  public static int bitmask;
  public static int deathCount;
  public static int actionType;
  public static int actionArg;
  private static int spawnCounter;
  public static int bannerMessageId = -1;
  public static boolean cameraLocked;
  public static boolean bannerPending;
  public static int followActorId = -1;
  public static int countdownMillis;
  public static int enemyHits;
  public static Vector damageLog = new Vector(10);
  public static int currentPhase;
  public static int damageTaken;
  public static boolean needRedraw = true;
  public static int healthRegen;
  public static int lastMpShown;
  public static int lastLevelShown;
  public static Actor[] entities;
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
				player.playEffect(null, 17, 0, 0, playerStats[playerIndex][11]);
				needRedraw = true;
				menuOpen = false;
			}
		}
	}

  // Adds the stat bonuses of the items referenced by itemTable2 and clamps the current values to the new maximums.
  private static void sumItemBonuses() {
	  // Stops one row short, so the last itemTable2 row (column-0 value 5) is never summed, even
	  // though initItems fills all six rows.
	  for (int i = 0; i < itemTable2.length - 1; i++) {
	        // A slot value of -1 marks no item and is skipped, which also keeps -1 from being used
	        // as an itemTable index.
	        if (itemTable2[i][difficulty] > -1) {
	    	  // Bonus columns map onto stats as 14→8, 15→9, 12→22, 13→23, 10→25, 11→24, 16→26,
	    	  // 17→27 and 18→28. For example, itemTable row 17 adds 20 to stat 8, 5 to stat 24 and
	    	  // nothing else. The sums add onto what the stats already hold, so each call raises
	    	  // them again.
	    	  playerStats[playerIndex][8] += itemTable[itemTable2[i][difficulty]][14];
	    	  playerStats[playerIndex][9] += itemTable[itemTable2[i][difficulty]][15];
	    	  playerStats[playerIndex][22] += itemTable[itemTable2[i][difficulty]][12];
	          playerStats[playerIndex][23] += itemTable[itemTable2[i][difficulty]][13];
	          playerStats[playerIndex][25] += itemTable[itemTable2[i][difficulty]][10];
	          playerStats[playerIndex][24] += itemTable[itemTable2[i][difficulty]][11];
	          playerStats[playerIndex][26] += itemTable[itemTable2[i][difficulty]][16];
	          playerStats[playerIndex][27] += itemTable[itemTable2[i][difficulty]][17];
	          playerStats[playerIndex][28] += itemTable[itemTable2[i][difficulty]][18];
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
	    player.currentMp = playerStats[playerIndex][4];
	    player.currentHp = playerStats[playerIndex][3];
	}

  /**
   * Rebuilds item state. Column 0 of each itemTable row becomes 1 or itemNone according to
   * isEquipped, row lastKey is then forced to 9, row coinCount of frameTable is zeroed, and every
   * itemTable2 slot is resolved through findAvailableItem. sumItemBonuses reads the slot column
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
      for (int i = 0; i < itemTable2.length; i++) {
			// Reads column kindZero (0) and stores the result in column difficulty (3), the column
			// sumItemBonuses reads; a result of -1 or lower makes sumItemBonuses skip the slot.
			itemTable2[i][difficulty] =
          findAvailableItem(itemTable2[i][kindZero]);
	}
      System.out.println("Init game item-----------------------------------DONE");
	}

}
