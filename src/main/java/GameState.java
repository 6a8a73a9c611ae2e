/*
 * Holds the program's shared state as static fields of one Canvas subclass: lookup tables for
 * units, items, levels, key lists and text, plus counters, flags, buffers and resource slots that
 * any code reads and writes directly. Static initializers run top to bottom when the class loads,
 * so constants such as kindNone, STATE_EQUIPPED and the playerNames array sit above the tables
 * built from them. The one method, matchKeySequence, moves the shared keyIndex through a
 * caller-supplied key sequence on each call. It starts over on a wrong key and returns true once
 * the whole sequence has been entered.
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
 * The class extends Canvas and implements Runnable, yet almost every member is static and so
 * shared by all instances; startTime and endTime are the only per-object fields.
 */
public final class GameState extends Canvas implements Runnable {

    public static int state;
    public static int layoutLimit;
    public static boolean paused = false;
    public static boolean backgroundDrawn = false;

    public static InputController inputHandler;

    // Virtual keyboard layout characters
    public static String[][] keyLayout = new String[][]{
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"},
        {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
        {"A", "S", "D", "F", "G", "H", "J", "K", "L"},
        {"Z", "X", "C", "V", "B", "N", "M", "-"}
    };

    public static boolean awaitingKey = false;
    public static boolean isZoomed = false;
    public static boolean musicOn = false;
    public static boolean needsRedraw2 = false;
    public static boolean dropRequested = false;

    // Position reached in the key sequence being matched
    public static int keyIndex = 0;
    public static int[] directionMasks = {2, 8, 128, 2, 128, 8};

    public static byte saveSlot = 0;

    /**
     * Neither this nor STATE_EQUIPPED is final, and unitTable copies their values (0 and 1) when
     * the class loads, so assigning either one later leaves the table unchanged; Java also rejects
     * using them by simple name in an initializer placed above their declaration.
     */
    public static int kindNone = 0;
    /**
     * Column 8 of unitTable holds this value in the first row of each run of rows sharing a
     * column-1 value, and kindNone in every other row of that run.
     */
    public static int STATE_EQUIPPED = 1;

    // Unit table, 19 values per entry
    public static int[][] unitTable = new int[][]{
        {kindNone, 5, 1232, 12, 0, 1, 10, 15, STATE_EQUIPPED, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 6, 1143, 6, 17, 1, 5, 15, kindNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 6, 1143, 6, 17, 1, 10, 15, kindNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 6, 1143, 6, 17, 1, 15, 15, kindNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 6, 1143, 6, 17, 1, 20, 15, kindNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 6, 1143, 6, 17, 1, 30, 15, kindNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 6, 1143, 6, 17, 1, 40, 15, kindNone, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {kindNone, 2, 1233, 12, 2, 1, 0, 300, STATE_EQUIPPED, -1, 10, 0, 10, 0, 0, 0, 0, 0, 0},
        {kindNone, 2, 1234, 12, 2, 3, 1, 500, kindNone, -1, 20, 0, 20, 0, 0, 0, 0, 0, 0},
        {kindNone, 2, 1235, 12, 2, 5, 2, 700, kindNone, -1, 30, 0, 20, 0, 0, 0, 0, 0, 0},
        {kindNone, 2, 1236, 12, 2, 7, 3, 900, kindNone, -1, 40, 0, 30, 0, 0, 0, 0, 0, 0},
        {kindNone, 2, 1237, 12, 2, 10, 4, 1100, kindNone, -1, 50, 0, 30, 0, 0, 0, 0, 0, 0},
        {kindNone, 4, 1238, 12, 2, 1, 0, 300, STATE_EQUIPPED, -1, 0, 3, 0, 10, 0, 0, 0, 0, 0},
        {kindNone, 4, 1239, 12, 2, 3, 1, 500, kindNone, -1, 0, 9, 0, 20, 0, 0, 0, 0, 0},
        {kindNone, 4, 1240, 12, 2, 5, 2, 700, kindNone, -1, 0, 12, 0, 30, 0, 0, 0, 0, 0},
        {kindNone, 4, 1241, 12, 2, 7, 3, 900, kindNone, -1, 0, 17, 0, 50, 0, 0, 0, 0, 0},
        {kindNone, 4, 1242, 12, 2, 10, 4, 1100, kindNone, -1, 0, 23, 0, 50, 0, 0, 0, 0, 0},
        {kindNone, 0, 1254, 12, 2, 1, 0, 300, STATE_EQUIPPED, -1, 0, 5, 0, 0, 20, 0, 0, 0, 0},
        {kindNone, 0, 1255, 12, 2, 3, 1, 500, kindNone, -1, 0, 10, 0, 0, 30, 0, 0, 0, 0},
        {kindNone, 0, 1256, 12, 2, 5, 2, 700, kindNone, -1, 0, 15, 0, 0, 40, 0, 0, 0, 0},
        {kindNone, 0, 1257, 12, 2, 7, 3, 900, kindNone, -1, 0, 20, 0, 0, 60, 0, 0, 0, 0},
        {kindNone, 0, 1258, 12, 2, 10, 4, 1100, kindNone, -1, 0, 25, 0, 0, 100, 0, 0, 0, 0},
        {kindNone, 3, 1243, 12, 2, 1, 0, 300, STATE_EQUIPPED, -1, 0, 0, 0, 0, 0, 20, 0, 0, 10},
        {kindNone, 3, 1244, 12, 2, 3, 1, 500, kindNone, -1, 0, 0, 0, 0, 0, 30, 0, 0, 20},
        {kindNone, 3, 1245, 12, 2, 5, 2, 700, kindNone, -1, 0, 0, 0, 0, 0, 40, 0, 0, 30},
        {kindNone, 3, 1246, 12, 2, 7, 3, 900, kindNone, -1, 0, 0, 0, 0, 0, 60, 0, 0, 50},
        {kindNone, 3, 1247, 12, 2, 10, 4, 1100, kindNone, -1, 0, 0, 0, 0, 0, 100, 0, 0, 50},
        {kindNone, 1, 1248, 12, 2, 1, 0, 500, STATE_EQUIPPED, 0, 10, 0, 0, 0, 20, 0, 0, 0, 0},
        {kindNone, 1, 1249, 12, 2, 10, 1, 2000, kindNone, 0, 30, 0, 0, 0, 50, 0, 0, 0, 0},
        {kindNone, 1, 1252, 12, 2, 1, 0, 500, STATE_EQUIPPED, 1, 10, 0, 0, 0, 20, 0, 0, 0, 0},
        {kindNone, 1, 1253, 12, 2, 10, 1, 2000, kindNone, 1, 30, 0, 0, 0, 50, 0, 0, 0, 0},
        {kindNone, 1, 1250, 12, 2, 1, 0, 500, STATE_EQUIPPED, 2, 10, 0, 0, 0, 20, 0, 0, 0, 0},
        {kindNone, 1, 1251, 12, 2, 10, 1, 2000, kindNone, 2, 30, 0, 0, 0, 50, 0, 0, 0, 0}
    };
    /**
     * These column constants name the four positions of each itemTable row; none of them is final.
     */
    public static int kindTwo = 2;
    public static int kindFive = 5;
    public static int ITEM_TYPE_COL = 0;
    public static int ITEM_ID_COL = 1;
    public static int NAME_COL = 2;
    public static int SLOT_ITEM_COL = 3;
    /**
     * Six rows of four values each. Column 0 equals the row's own index (0 to 5), so a row found
     * by index can be checked against it. Column 3 is -1 in every row except the last, which holds
     * 0.
     */
    public static int[][] itemTable = new int[][]{
        {0, 9, 1224, -1},
        {1, 10, 1225, -1},
        {2, 12, 1227, -1},
        {3, 13, 1228, -1},
        {4, 16, 1231, -1},
        {5, 17, 1232, 0}
    };
    public static int SLOT_TYPE_4 = 0;
    public static int heroSkinIdx = 2;
    public static int heroMapIdx = 3;
    public static int mapIndex = 0;
    public static int difficulty = 1;

    /**
     * The final modifier fixes only the array reference; the bytes in both 17-entry rows can still
     * be overwritten.
     */
    public static final byte[][] frameData = new byte[][]{
        {0,0,0,0, 0, 0, 0, 0, 0,  0,    0,   0,    0,0,0,0, 0},
        {4,0,3,2, 0, 4, 0, 0, 0,  0,    0,  0,    0,0,0,0, 0}
    };
    public static int coinsCollected = 0;
    public static int counterR = 0;
    public static int counterS = 0;
    public static int counterT = 0;
    public static boolean firstRun = true;
    public static boolean isDirty = false;
    public static int counterU = 0;
    public static int counterV = 0;
    public static int coinCount = 0;

    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static boolean flagL = false;

    public static int counterX = 0;

    public static int[] cachedBytes = null;

    public static int maxLives = 2;
    public static byte defaultHero = 0;
    /**
     * Three rows of four bytes each, so valid indices are [0..2][0..3].
     */
    public static byte[][] costTable = {{5,3,4,2},{3,5,3,3},{2,4,3,5}};

    public static short dmgPerLevel = 2;
    public static short cellWidth = 2;
    public static short hpRegenPerVit = 2;
    public static short hpPerVit = 25;
    public static short frameDelay = 5;
    public static short cellHeight = 2;
    public static short colCount = 2;
    public static short barHeight = 15;
    public static short borderWidth = 2;
    public static short cursorStep = 3;
    public static short cursorSize = 3;
    public static short accPerAgi = 2;

    /**
     * These index constants run from 0 to 11, which fits the twelve bytes of defaultHeroData;
     * index 7 has no named constant.
     */
    public static int HERO_CLASS_IDX = 0;
    public static int STAT_LEVEL = 1;
    public static int STAT_AGI = 2;
    public static int STAT_VIT = 3;
    public static int STAT_LEVEL2 = 4;
    public static int SAVED_FLAG_INDEX = 5;
    public static int STAT_HP = 6;
    public static int STAT_MAP_ROW = 8;
    public static int MAP_HAIR = 9;
    public static int MAP_SKIN = 10;
    public static int MAP_KEY = 11;

    /**
     * Byte 8, the STAT_MAP_ROW position, starts at 1 and every other byte starts at 0.
     */
    public static byte[] defaultHeroData = {0,0,0,0,0,0,0,0,1,0,0,0};

    /**
     * This stays null until some code assigns a table, so any read before that throws
     * NullPointerException.
     */
    public static byte[][] saveData = (byte[][]) null;
    public static int phase = 0;
    public static int currentLevel = -1;
    public static int lastScore;

    public static int[] choices = null;
    public static boolean confirmMode = false;
    public static int[] keyStates = new int[4];
    public static int centerX = 200;
    public static int lastX = 0;
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int streakCount = 0;
    public static int bonusPoints = 0;
    public static int cursorX = 0;
    public static int combo = 0;
    public static String currentText = "";
    public static boolean musicEnabled = true;
    public static int fadeLevel = 0;
    public static int cursorPos;
    public static int activeButton = -1;
    public static boolean debugOverlay = false;
    public static int confirmButton = 0;
    public static int cancelButton = 1;
    public static int cursorSlot = 0;
    public static int gridStep = 1;

    /**
     * Nine rows of eleven ints, with the last column grouping the rows in threes as 0, 1 and 2.
     * Literals with a leading zero such as 03 are octal in Java; 03 and 05 still equal 3 and 5,
     * but writing 08 or 09 the same way will not compile.
     */
    public static int[][] levelConfigA = new int[][]{
    {21,1118,1119,603,-1,251,251,03,10,1,0},
    {25,1124,1125,606,-1,260,260,05,20,5,0},
    {31,1130,1131,611,-1,275,275,15,25,15,0},
    {27,1132,1133,608,-1,266,266,03,10,1,1},
    {29,1134,1135,610,-1,272,272,05,20,5,1},
    {41,1116,1117,621,-1,305,305,25,20,15,1},
    {42,1136,1137,622,-1,308,308,03,10,1,2},
    {47,1128,1129,627,-1,323,323,05,20,5,2},
    {49,1140,1141,629,-1,329,329,25,25,15,2}
    };
    /**
     * This table has the same shape and last-column grouping as levelConfigA, but different values
     * in column 0 and in several of columns 1 to 3.
     */
    public static int[][] levelConfigB = new int[][]{
    {51,1118,1119,603,-1,251,251,03,10,1,0},
    {61,1124,1125,606,-1,260,260,05,20,5,0},
    {63,1130,1131,611,-1,275,275,15,25,15,0},
    {53,1132,1133,608,-1,266,266,03,10,1,1},
    {65,1118,1119,610,-1,272,272,05,20,5,1},
    {59,1118,1119,621,-1,305,305,25,20,15,1},
    {47,1136,1137,622,-1,308,308,03,10,1,2},
    {49,1128,1129,627,-1,323,323,05,20,5,2},
    {57,1118,1119,629,-1,329,329,25,25,15,2}
    };

    public static int dirIndex = 0;
    /**
     * Two rows of two bytes, each row starting as {-1, 1}.
     */
    public static byte[][] dirState = new byte[][]{{-1,1},{-1,1}};

    /**
     * Thirty entries; the final modifier does not stop elements from being changed.
     */
    public static final int[] letterSpacings = {1,1,1,1,1,8,1,1,1,5,5,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,2};
    /**
     * Thirty-five bytes, all -1.
     */
    public static byte[] blankTile = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};

    public static int gridAnchorX = 0;
    public static int completedQuests = 0;

    /**
     * Splits the indices 0 to 34 into ten consecutive groups of sizes 6, 6, 2, 5, 3, 4, 2, 3, 3
     * and 1; each index appears exactly once.
     */
    public static int[][] groupTable = {{0,1,2,3,4,5},{6,7,8,9,10,11},{12,13},{14,15,16,17,18},{19,20,21},{22,23,24,25},{26,27},{28,29,30},{31,32,33},{34}};

    public static int keyUpCode = 38;
    public static int hintY = 30;
    public static int keyDownCode = 36;
    public static int keyRightCode = 34;
    public static int bottomRowY = 42;
    public static int colWidth = 32;
    public static int backY = 40;

    /**
     * These arrays have no initializer and stay null until code assigns them.
     */
    public static byte[][][] bitmapPlanes;
    public static short[] objectIds;
    public static short[] heightArray;
    public static short[] objectY;
    public static byte[] byteTable;

    public static int lastSpawnTick;
    public static int spawnCount;
    public static int lineCount;
    public static int lastSoundIndex = -1;
    public static int activeMenuType = -1;
    public static int dragSlot = -1;
    public static int pressTicks = 0;
    public static int auxCounter = 0;
    public static String statusText = "";
    public static boolean inputLocked = false;
    public static boolean inputReady = false;

    /**
     * Fixed scratch sizes of 1024 and 2048 bytes; neither grows.
     */
    public static byte[] buffer = new byte[1024];
    public static byte[] checkpointBuffer = new byte[1024 * 2];
    public static GlyphMap charLookup = new GlyphMap();

    public static boolean busy = false;
    public static int nextScreen = -1;
    public static boolean flagS;
    public static boolean flagT;
    public static int areaSubId;
    public static final int[] hudIds = {1006,1007,1008,1038,1000,1002};
    public static int actionPending;
    public static int pageEnd;
    public static int itemCount;
    public static int itemLimit;
    public static int lives = 3;

    /**
     * Sprite arrays are created with every slot null; each slot has to be filled before it is
     * drawn.
     */
    public static Sprite[] fonts = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static byte[] configData;
    public static byte[][] mapLayers;
    public static Sprite[] cursorSprites = new Sprite[3];
    public static byte[] dataBytes;
    public static int loadedCount;
    public static boolean flagU;
    public static int originX;
    public static int originY;
    public static GameWorld hero;
    public static Actor exitPortal;
    public static Actor bottomLayer;
    /**
     * A single generator is created at class load and shared, so every draw from it advances the
     * same sequence.
     */
    public static Random random = new Random();
    /**
     * 20 and 10 are only starting capacities, since a Vector grows as elements are added.
     */
    public static Vector activeEntities = new Vector(20);
    public static Vector removedObjects = new Vector(10);
    public static int activeEffect = -1;
    public static String[] stringTable;
    public static String[] extraStrings;
    public static int[] slotState = new int[16];
    public static int frameTotal;
    public static Graphics mainGraphics;
    public long startTime = 0;
    public long endTime = 0;

    /**
     * These six id lists differ only in their first entry (1026 or 1219) and in whether 1028 and
     * 1278 are present; all of them end with 1038 and 1002.
     */
    public static int[] keysPrimary = {1026, 1027, 1146, 1030, 1038, 1002};
    public static int[] keysAlt = {1219, 1027, 1146, 1030, 1038, 1002};
    public static int[] keysExtra = {1026, 1027, 1146, 1030, 1028, 1038, 1002};
    public static int[] keysFull = {1026, 1027, 1146, 1030, 1028, 1278, 1038, 1002};
    public static int[] keysMenu = {1219, 1027, 1146, 1030, 1028, 1038, 1002};
    public static int[] keysAll = {1219, 1027, 1146, 1030, 1028, 1278, 1038, 1002};

    public static int hitY = 0;
    public static int levelWindowStart = 0;
    /**
     * Together with levelWindowStart, this value spans indices 0 to 4, the five entries of
     * levelMenuIds.
     */
    public static int levelWindowEnd = 4;

    public static final int[] levelMenuIds = {1039, 1040, 1041, 1042, 1043};
    public static int defaultIndex = 1;
    public static final int[] confirmIds = {1007, 1008};
    /**
     * This list is confirmIds with one more id appended.
     */
    public static final int[] confirmIdsExt = {1007, 1008, 1147};
    public static int pendingOp = 0;

    public static int[] activeOptions;
    public static boolean showPrimaryPanel = false;
    public static int[] currentOptions;
    public static boolean hasContinue = false;
    public static boolean nameUnset = false;
    public static boolean nameSelected = false;
    public static int menuX = 0;
    public static int menuY = 0;
    public static boolean cursorVisible = false;
    public static boolean needsRedraw = true;
    public static boolean backdropDrawn = true;
    public static int filledNameCount = 0;
    public static byte cursorRow2 = 0;
    /**
     * Four entries, each starting as "XXX"; playerStats below takes its row count from this
     * array's length.
     */
    public static String[] playerNames = { "XXX", "XXX","XXX", "XXX"};
    public static byte cursorCol2 = 0;

    private static long lastFrameTime = 0;
    /**
     * Starts at 1000, the same value as the public frameDelayMs, but the two are separate fields.
     */
    private static long frameDelayMs2 = 1000;
    private static int cachedIndex = -1;
    private static int cacheCount = 0;
    private static char separatorChar = '_';
    private static boolean confirmMode2 = false;

    // Multi-tap letters per numeric key
    private static char[][] multiTapChars = {{'1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
                                                   {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {'0'}};

    public static int focusIndex = -1;
    public static int prevCol = -1;
    public static int nextFocus = -1;
    public static int lastFocus = -1;
    public static long elapsed;
    public static int kills = 0;
    public static int deaths = 0;
    public static int gainedGems = 0;
    public static int frameDelayMs = 1000;
    public static String messageText = "";
    public static int messageId = -1;
    public static int lastXp = 0;
    public static int bestLevel = 0;
    /**
     * Twenty rows of seven ints, which matches the twenty slots of effectTexts and the starting
     * capacity of effectPool.
     */
    public static int[][] effectQueue = new int[20][7];
    public static int bootPhase;
    public static Vector effectPool = new Vector(20);
    public static long bestTime = 0;

    /**
     * Computed once at class load as 29 plus the literal's length. All 34 characters fall in the
     * Basic Multilingual Plane, so each counts as one char and the result is 63. The source must
     * be compiled with the encoding it was saved in, or the literal and this count will change.
     */
    public static final int textLength = 29+"¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßü←↑→↓♀♂".length();

    public static byte[] sequenceBytes = {1,2,3,4,5,6,7,8,9,10};
    /**
     * Both this array and sequenceBytes hold ten entries.
     */
    public static int[] sfxIds = {1280,1281,1282,1281,1283,1283,1281,1283,1283,1284};

    public static String titleText;
    public static String helpText;
    public static String footerText;
    public static short[] scriptData;
    public static short[] scriptOffsets;
    public static int loadPhase;
    public static DataInputStream inputStream;
    public static Sprite backdrop = null;
    /**
     * The size is read from playerNames.length when this line runs, giving 4 rows of 30 shorts.
     * Resizing playerNames later does not resize this array.
     */
    public static short[][] playerStats = new short[GameState.playerNames.length][30];
    public static boolean flagC;
    public static boolean flagD;
    public static int blinkTick;
    public static int animFrame;
    public static long frameTimeMs;
    public static boolean flagE;
    public static MIDlet midlet;
    public static GameState instance;

    /**
     * One-element arrays; code holding the reference can replace the element at index 0, and every
     * other reader sees the new value.
     */
    public static Image[] images = new Image[1];
    public static Graphics[] bufferGraphics = new Graphics[1];
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean flagF;

    /**
     * Each of these holds a single int at index 0, so a method given one of the arrays can store a
     * value that its caller reads back.
     */
    private static int[] lastX0 = new int[1];
    private static int[] lastY0 = new int[1];
    private static int[] lastX1 = new int[1];
    private static int[] lastY1 = new int[1];

    public static int[] sizeBufferA = new int[1];
    public static int[] sizeBufferB = new int[1];
    public static int[] maxColsOut = new int[1];
    public static int[] maxRowsOut = new int[1];

    private static int regionX, regionY, regionW, regionH;

    public static int bonusCount;
    public static int bossHp;
    public static int ammoCount;
    public static int cameraX;
    public static int cameraY;
    public static int enemySpeed;
    public static int shotCount;
    public static int shieldTicks;
    public static int powerLevel;
    public static int comboCount;
    public static int maxCameraX;
    public static int menuOffset;
    public static int bonusStage;
    public static GameObject activeObject;
    public static GameObject nextMenu;
    public static boolean cameraDirty;
    public static Actor cameraTarget;
    public static int[] slotValues = new int[4];
    public static int cameraDriftX;
    public static int actionArg;
    public static int actionSet;
    public static int focusTimer;
    public static int maxStepX;
    public static int endX;
    public static int endY;
    public static int moveCount;

    private static int fadeLevel2;

    public static int cursorRow = -1;
    public static boolean dirtyFlag;
    public static boolean flagI;
    public static int cursorCol = -1;
    public static int popupTimer;
    public static int colSpan;
    public static long startMs = 0;

    public static Vector dirtyRegions = new Vector(10);

    public static int foodCount;
    public static int foodSpeed;
    public static boolean dirty = true;
    public static int gold;
    public static int hazardSpeed;
    public static int exitCount;
    public static GameObject[] allObjects;
    public static int objectIdBase;
    public static int objectCount;
    public static int[][] cellStates;
    public static int cellCount;
    public static long eventFlags;
    public static int[] activeLevelIds;
    public static int trailLength;
    public static int trailStep;
    public static int trailLimit;

    /**
     * Both arrays have 22 slots, so any key index used with them must be in the range 0 to 21.
     */
    private static long[] keyPressTime = new long[22];
    private static long[] keyHoldTime = new long[22];
    private static int keysReleasedNow;
    private static int keysClearedMask;
    private static int bufferA = 0;
    private static int bufferB = 0;
    private static int bufferC = 0;
    private static int bufferD = 0;
    private static int bufferHead;
    private static int bufferTail;

    /**
     * These are the distinct bits 1, 2 and 4, so they can be OR-ed together into one int and each
     * bit tested on its own.
     */
    public static int modeFree = 1;
    public static int flagMusic = 2;
    public static int flagSfx = 4;

    /**
     * Copies modeFree's value (1) at class load; a later change to modeFree does not change this
     * field.
     */
    private static int defaultMode = modeFree;

    private static Player currentPlayer;
    private static int currentSoundId = -1;
    private static ByteArrayInputStream[] soundClips;
    private static String[] soundNames;

    public static boolean flagK2 = false;
    public static int lastChoice = -1;
    /**
     * Two line heights of 9; only the reference is final, so the values can still be changed.
     */
    public static final int[] lineHeights = new int[]{9,9};
    public static int choiceIndex = -1;
    /**
     * Sixteen chars are enough for any int written in decimal, including the minus sign, which
     * needs at most 11.
     */
    public static char[] digitBuffer = new char[16];
    /**
     * A fixed capacity of 500 entries; any index of 500 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] lineBreaks = new int[500];
    public static int lineCount2;
    public static String hintText;
    public static int highlightIndex = -1;
    public static String bannerText = "";
    public static int levelCap = 2;
    public static int bonusLevel;

    private static String[] effectTexts = new String[20];

    public static int[] indexesA;
    public static int[] indexesB;
    public static boolean clipped;

    static {
        int[] ids = {275, 277, 278, 279, 280};
        int[] masks = {16416, 1028, 2304, 8256};
        int[] keyCodes = {53, 50, 56, 54};
    }

    // Advances through the given key sequence; true once all keys have been entered in order
    private static boolean matchKeySequence(int[] seq) {
        // Calls made while no key is pressed leave keyIndex where it is, so a sequence can be
        // typed slowly across many frames.
        if (anyKeyPressed()) {
            // keyIndex is a static field shared by every caller. It must be below seq.length here,
            // or indexing seq throws, which can happen if a longer sequence left progress behind
            // before a shorter one is checked.
            if (!wasKeyPressed(seq[keyIndex])) {
                // A wrong key resets progress without re-testing it against seq[0], so a key that
                // matches the sequence's first element only counts when it is pressed again. With
                // seq = {a, b}, pressing a, a, b gives 1, then 0, then 0 again, not a match.
                keyIndex = 0;
                return false;
            }
            // With seq = {a, b}, pressing a raises keyIndex to 1 and returns false, and pressing b
            // raises it to 2, which is at least the length, so this branch is taken.
            if (++keyIndex >= seq.length) {
                keyIndex = 0;
                // Progress is set to zero before clearKeys runs, so the next call begins a fresh
                // match whatever key state remains.
                clearKeys();
                return true;
            }
        }
        // This is reached both when no key is pressed and after a correct key that has not yet
        // finished the sequence.
        return false;
    }

}
