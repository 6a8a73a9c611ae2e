/*
 * Holds the game's shared static state and the helpers that work on it: quest progress, small
 * menus and dialogs drawn on a 400x240 screen, little-endian byte packing for saves, and the scene
 * scripts. parseScripts cuts the raw script bytes into one block per scene, and runScript later
 * walks a plane's blocks, flagging or spawning objects and writing a resume offset into each
 * block's last two bytes. Quest progress lives in blankTile: -1 means not started, 0 and up counts
 * steps, -2 means finished. onQuestAction changes it, drawQuestList shows it, and
 * saveQuests/loadQuests keep it across sessions through writeInt/readInt. drawQuestList also fills
 * the fields that drawScrollingText reads, so it has to run first in a frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {

    public static int state;
    public static boolean backgroundDrawn = false;
    public static InputController inputHandler;


    public static boolean musicOn = false;


    public static boolean needsRedraw2 = false;

    public static int[] directionMasks = {0x2, 0x8, 0x80, 0x2, 0x80, 0x8};

    public static byte saveSlot = 0;

    public static int kindNone = 0;

    public static int STATE_EQUIPPED = 1;

    public static int kindTwo = 2;




    public static int ITEM_ID_COL = 1;

    public static int SLOT_ITEM_COL = 3;

    /**
     * Column 0 equals the row index. refreshBestResults overwrites column SLOT_ITEM_COL of a row
     * with the chosen item id, and rows it finds nothing for keep their current value (-1, or 0
     * for the last row).
     */
    public static int[][] itemTable = {
            {0, 9, 0x4c8, -1},
            {1, 10, 0x4c9, -1},
            {2, 12, 0x4cb, -1},
            {3, 13, 0x4cc, -1},
            {4, 16, 0x4cf, -1},
            {5, 17, 0x4d0, 0}};

    public static int heroMapIdx = 3;

    public static final byte[][] frameData = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    public static int counterS = 0;

    public static int counterT = 0;

    public static boolean firstRun = true;

    public static boolean isDirty = false;

    public static int counterU = 0;

    public static int counterV = 0;

    public static int coinCount = 0;


    public static boolean flagJ = false;

    public static boolean flagK = false;

    public static int counterX = 0;

    public static short dmgPerLevel = 2;


    public static short frameDelay = 5;

    public static short cellHeight = 2;

    public static int HERO_CLASS_IDX = 0;

    public static int STAT_MAP_ROW = 8;

    /**
     * Twelve bytes for one save row; only index 8, which is STAT_MAP_ROW, starts at 1, and
     * onQuestAction's reward formula adds one to that entry.
     */
    public static byte[] defaultHeroData = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};

    /**
     * Rows are picked by saveSlot; resetDirState reads column HERO_CLASS_IDX and onQuestAction
     * reads column STAT_MAP_ROW from the current row.
     */
    public static byte[][] saveData = null;

    public static int[] choices = null;


    /**
     * Current x of the marquee text; drawScrollingText moves it one pixel left per call while the
     * text is wider than its box.
     */
    public static int centerX = 200;

    /**
     * lastX, missCount, hitCount and textHeight below give the marquee box's left edge, width,
     * baseline y and height; drawQuestList sets them for the highlighted quest row.
     */
    public static int lastX = 0;

    public static int hitCount = 0;

    public static int missCount = 0;

    public static int textHeight = 0;

    public static int bonusPoints = 0;

    public static int cursorX = 0;

    public static int combo = 0;

    /**
     * Text drawn by drawScrollingText; drawQuestList replaces it with the selected quest's name.
     */
    public static String currentText = "";

    /**
     * While true, drawScrollingText keeps moving the text; it is cleared once the text fits its
     * box, and resetTextState sets it again.
     */
    public static boolean musicEnabled = true;

    /**
     * Index of the selected entry among started quests; drawQuestList turns it into a scroll
     * offset and a highlighted row.
     */
    public static int fadeLevel = 0;


    /**
     * String id that updateMenu draws; setPendingAction sets it and clearPendingAction puts it
     * back to -1.
     */
    public static int cursorPos;

    public static int activeButton = -1;

    public static boolean debugOverlay = false;







    public static int dirIndex = 0;

    /**
     * Two rows of two bytes, read and written at column dirIndex; saveDirState and loadDirState
     * move all four bytes in row order.
     */
    public static byte[][] dirState = {{-1, 1}, {-1, 1}};


    public static final int[] letterSpacings = {1, 1, 1, 1, 1, 8, 1, 1, 1, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

    /**
     * One entry per quest: -1 not started, 0 and up counts progress steps, -2 finished; its length
     * sets how many bytes saveQuests writes.
     */
    public static byte[] blankTile = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public static int gridAnchorX = 0;

    /**
     * Counts quests that left the -1 state; a quest that goes from -1 to 0 and later to -2 is
     * counted once.
     */
    public static int completedQuests = 0;

    /**
     * Each row lists blankTile indices that isGroupComplete checks together; every index 0 to 34
     * appears exactly once.
     */
    public static int[][] groupTable = {
            {0, 1, 2, 3, 4, 5},
            {6, 7, 8, 9, 10, 11},
            {12, 13,},
            {14, 15, 16, 17, 18,},
            {19, 20, 21},
            {22, 23, 24, 25,},
            {26, 27},
            {28, 29, 30},
            {31, 32, 33},
            {34}};

    public static int hintY = 30;
    public static int colWidth = 32;

    /**
     * Indexed [plane][scene]; each block holds a scene's raw bytes plus two trailing bytes in
     * which runScript stores its next offset.
     */
    public static byte[][][] bitmapPlanes;

    /**
     * Object id per plane, matched by findQuestIndex.
     */
    public static short[] objectIds;

    /**
     * Set to -1 for every plane by parseScripts and to 0 by runScript for a plane that has run.
     */
    public static short[] heightArray;

    /**
     * Largest key-frame time found across all scenes of each plane.
     */
    public static short[] objectY;

    /**
     * Bit 0 is set when runScript runs a plane; while bit 1 is set, runScript skips spawning for
     * type-3 scenes.
     */
    public static byte[] tileFlags;

    public static int lastSoundIndex = -1;

    public static int activeMenuType = -1;

    public static int dragSlot = -1;

    public static int nextScreen = -1;

    public static int areaSubId;

    public static Sprite[] sprites = new Sprite[60];

    public static GameWorld hero;

    public static Graphics mainGraphics;

    public static boolean needsRedraw = true;


    private static char separatorChar = '_';

    public static int deaths = 0;

    public static int gainedGems = 0;

    public static DataInputStream inputStream;

    /**
     * Rows are picked by saveSlot; buyItem writes lives into index 3 and coins into index 4.
     */
    public static short[][] playerStats = new short[GameState.playerNames.length][30];


    public static MIDlet midlet;

    public static int ammoCount;

    public static int auxValue;

    public static boolean flagI;

    /**
     * parseScripts sets one bit here for each type-3 scene, using the short stored in that scene's
     * header.
     */
    public static long eventFlags;


    /**
     * Restores the marquee fields to their starting values and turns scrolling back on, so the
     * next drawScrollingText call starts at x 200.
     */
    private static void resetTextState() {
        centerX = 200;
        lastX = 0;
        hitCount = 0;
        missCount = 0;
        textHeight = 0;
        bonusPoints = 0;
        cursorX = 1;
        combo = 3163474;
        currentText = "";
        musicEnabled = true;
    }

    /**
     * Only draws while musicEnabled is set. With lastX 20, missCount 360 and a text 500 pixels
     * wide, centerX drops by one per call until centerX + 500 < 20, then jumps to 380 so the text
     * comes back in from the right edge.
     */
    private static void drawScrollingText(Graphics mainGraphics2) {
        if (musicEnabled) {
            int l;
            // A text no wider than the box stops scrolling for good and is pinned at the box's
            // left edge.
            if ((l = measureText(currentText, 0, currentText.length(),bonusPoints)) <= missCount) {
                musicEnabled = false;
                centerX = lastX;
            } else {
                centerX--;
                if (centerX + l < lastX) {
                    centerX = lastX + missCount;
                }
            }
            // The clip reaches 5 pixels above the baseline and is 10 pixels taller than
            // textHeight; afterwards it goes back to the full 400x240 screen so later drawing is
            // not cut off.
            mainGraphics2.setClip(lastX, hitCount - 5, missCount, textHeight + 10);
            mainGraphics2.setColor(combo);
            drawAlignedText(mainGraphics2, currentText, centerX, hitCount, 0, bonusPoints, cursorX);
            mainGraphics2.setClip(0, 0, 400, 240);
        }
    }

    /**
     * Shows at most three started quests (entries other than -1), scrolled so that the selected
     * one stays visible.
     */
    private static void drawQuestList(Graphics mainGraphics2) {
        int i1 = 0;
        int j1 = 0;
        int activeSlot;
        // Indices 0 to 2 need no scrolling and the row equals the index. From 3 on, the view skips
        // fadeLevel - 2 started quests and the selection sits on the bottom row; for example,
        // fadeLevel 4 gives counterV 2 and shows started quests 2, 3 and 4 with the last one
        // highlighted.
        if (GameState.fadeLevel < 3) {
            counterV = 0;
            activeSlot = GameState.fadeLevel;
        } else {
            counterV = (GameState.fadeLevel - 3) + 1;
            activeSlot = 2;
        }
        for (int k1 = 0; k1 < blankTile.length; k1++) {
            if (blankTile[k1] != -1) {
                // Started quests before the scroll offset are counted but not drawn.
                if (i1 >= counterV) {
                    String s1 = lookupString(1151 + k1);
                    // Only the highlighted row draws the detail panel and loads its name into the
                    // marquee fields, so drawScrollingText can scroll a name that is too long.
                    if (activeSlot == i1 - counterV) {
                        mainGraphics2.setColor(3163474);
                        mainGraphics2.fillRect(17, 70 + (30 * activeSlot) - 5, 366, 35);
                        drawQuestDetail(mainGraphics2, k1);
                        currentText = s1;
                        hitCount = 80 + (30 * activeSlot);
                        lastX = 20;
                        combo = 3163474;
                        bonusPoints = 0;
                        missCount = 360;
                        textHeight = 30;
                        // Finished quests (-2) are drawn with style 1 both in the marquee and in
                        // the list row.
                        if (blankTile[k1] == -2) {
                            cursorX = 1;
                        } else {
                            cursorX = 0;
                        }
                    }
                    int i2;
                    if (blankTile[k1] == -2) {
                        i2 = 1;
                    } else {
                        i2 = 0;
                    }
                    mainGraphics2.setClip(20, 80 + (30 * (i1 - counterV)) - 5, 360, 40);
                    drawAlignedText(mainGraphics2, s1, 20, 80 + (30 * (i1 - counterV)), 0, 0, i2);
                    mainGraphics2.setClip(0, 0, 400, 240);
                }
                i1++;
            }
            // Stops once three rows are drawn; shorter lists simply run to the end of blankTile.
            if (i1 - counterV == 3) {
                break;
            }
        }
    }

    /**
     * Draws the quest's description string. For quests 5, 9, 10 and 30 it adds a count: the
     * current progress while the quest is under way, otherwise the letterSpacings value for that
     * quest.
     */
    private static void drawQuestDetail(Graphics mainGraphics2, int j1) {
        mainGraphics2.setColor(0xffffff);
        String s1 = lookupString(1068 + j1);
        if (j1 == 5 || j1 == 9 || j1 == 10 || j1 == 30) {
            if (blankTile[j1] >= 0) {
                s1 = s1 + " (" + blankTile[j1] + ")";
            } else {
                s1 = s1 + " (" + letterSpacings[j1] + ")";
            }
        }
        drawWrappedText(mainGraphics2, s1, 200, 212, 3, 0, 8, 305, 0, 255);
    }

    /**
     * Queues a message id and a button action for updateMenu to show; clearPendingAction undoes
     * all three fields.
     */
    private static void setPendingAction(int msgId, int action) {
        cursorPos = msgId;
        debugOverlay = true;
        activeButton = action;
    }

    private static void clearPendingAction() {
        cursorPos = -1;
        debugOverlay = false;
        activeButton = -1;
    }

    /**
     * The full-screen background and message are drawn only on the first call after needsRedraw is
     * set; the icons are redrawn on every call. Returns 0 for button mask 32768, 1 for mask 65536
     * (only when flag is true), and -1 while waiting; both answers clear the pending action.
     */
    private static int updateMenu(Graphics mainGraphics2, boolean flag) {
        if (needsRedraw) {
            needsRedraw = false;
            mainGraphics2.setColor(0x0);
            mainGraphics2.fillRect(0, 0, 400, 240);
            sprites[24].draw(mainGraphics2, 92, 0, 200, 120, 0, 0, 0);
            drawWrappedText(mainGraphics2, lookupString(cursorPos), 200, 120, 3, 0, 8, 305, 0, 255);
        }
        drawMenuIcon(2, hintY);
        if (flag) {
            drawMenuIcon(0, colWidth);
        }
        if (isButtonPressed(32768)) {
            markDirty();
            clearPendingAction();
            playEvent(16);
            return 0;
        }
        if (isButtonPressed(65536) && flag) {
            playEvent(18);
            markDirty();
            clearPendingAction();
            return 1;
        }
        return -1;
    }

    /**
     * For each itemTable row, keeps the candidate with the highest getItemPrice, then recalculates
     * hero stats. Because the comparison is strict, the earliest candidate wins a tie: prices 5,
     * 7, 7 pick the second one.
     */
    private static void refreshBestResults() {
        for (int i = 0; i < itemTable.length; i++) {
            int results[];
            if ((results = listItemsOfType(i, true)) != null) {
                if (results.length == 1) {
                    itemTable[i][SLOT_ITEM_COL] = results[0];
                } else {
                    int bestPrice = getItemPrice(results[0]);
                    int bestId = results[0];
                    for (int j = 1; j < results.length; j++) {
                        if (bestPrice < getItemPrice(results[j])) {
                            bestPrice = getItemPrice(results[j]);
                            bestId = results[j];
                        }
                    }
                    itemTable[i][SLOT_ITEM_COL] = bestId;
                }
            }
        }
        recalcHeroStats();
    }

    private static int getQuestLevel(int questIdx) {
        return levelConfigA[questIdx][9];
    }

    /**
     * Writes all four dirState bytes row by row from offset and returns the offset just past them;
     * loadDirState reads them back in the same order.
     */
    private static int saveDirState(byte[] data, int offset) {
        for (int i = 0; i < dirState.length; i++) {
            for (int j = 0; j < dirState[i].length; j++) {
                data[offset++] = dirState[i][j];
            }
        }
        return offset;
    }

    private static int loadDirState(byte[] data, int offset) {
        for (int i = 0; i < dirState.length; i++) {
            for (int j = 0; j < dirState[i].length; j++) {
                dirState[i][j] = data[offset++];
            }
        }
        return offset;
    }

    /**
     * Points dirState[0][0] at the first level-1 quest of the current hero's class; if there is
     * none, the old value stays. dirState[1][0] is always cleared to -1.
     */
    private static void resetDirState() {
        int ai[];
        if ((ai = findQuestIndices(saveData[saveSlot][HERO_CLASS_IDX], 1)) != null) {
            dirState[0][0] = (byte) ai[0];
        }
        dirState[1][0] = -1;
    }

    /**
     * Keeps levelConfigA rows whose column 10 equals type and, unless level is -1, whose column 9
     * equals level. Returns the matching indices in order, trimmed to size, or null when nothing
     * matches; for example, matches at rows 2 and 7 give {2, 7}.
     */
    private static int[] findQuestIndices(int type, int level) {
        int counter = 0;
        int ai[] = new int[GameState.levelConfigA.length];
        for (int i = 0; i < GameState.levelConfigA.length; i++) {
            if (GameState.levelConfigA[i][10] == type
                    && (level == -1 || GameState.levelConfigA[i][9] == level)) {
                ai[counter++] = i;
            }
        }
        if (counter == 0)
            return null;
        int ai1[] = new int[counter];
        System.arraycopy(ai, 0, ai1, 0, counter);
        return ai1;
    }

    /**
     * Unlike findQuestIndices, this accepts any level up to and including the given one.
     */
    private static boolean isQuestAtLevel(int type, int level, int questIdx) {
        if (GameState.levelConfigA[questIdx][10] == type && GameState.levelConfigA[questIdx][9] <= level) {
            return true;
        }
        return false;
    }

    /**
     * Needs strictly more coins than the cost in column 8; an exact match returns false.
     */
    public static boolean hasEnoughCoins(int questIdx, GameWorld player) {
        if (player.coins > GameState.levelConfigA[questIdx][8]) {
            return true;
        }
        return false;
    }

    /**
     * Charges and applies the row's effect only when coins exceed column 8, the same test as
     * hasEnoughCoins.
     */
    public static void buyItem(int questIdx, GameWorld hero2, Actor obj) {
        if (hero2.coins > (GameState.levelConfigA[questIdx][8])) {
            GameState.setAction(4);
            // While needsRedraw2 is set the purchase still takes effect, but no coins are taken.
            if (!GameState.needsRedraw2)
                hero2.coins -= (GameState.levelConfigA[questIdx][8]);
            // Copies the current coins and lives into this save slot's stats row as shorts.
            GameState.playerStats[saveSlot][4] = (short) hero2.coins;
            GameState.playerStats[saveSlot][3] = (short) hero2.lives;
            // With an effect id in column 4 and a target object, the effect is placed at the
            // object's position shifted right by 8, while applyEffect gets the unshifted position.
            // Otherwise the message goes to the static hero, not to hero2.
            if (GameState.levelConfigA[questIdx][4] != -1 && obj != null) {
                addEffect(1, obj.id, GameState.levelConfigA[questIdx][4],
                        GameState.levelConfigA[questIdx][5], 0, obj.posX >> 8, obj.posY >> 8);
                obj.applyEffect(hero2, 0, obj.posX, obj.posY, GameState.levelConfigA[questIdx][7]);
            } else {
                hero.showMessage(GameState.levelConfigA[questIdx][7], 288380461637436576L);
            }
        }
    }

    public static int getQuestCost(int questIdx) {
        return GameState.levelConfigA[questIdx][3];
    }

    /**
     * Out-of-range indices give 0x18 here and -1 from getQuestX and getQuestY, rather than
     * throwing.
     */
    private static int getQuestSprite(int questIdx) {
        if (questIdx < 0 || questIdx >= GameState.levelConfigA.length)
            return 0x18;
        return GameState.levelConfigA[questIdx][0];
    }

    private static int getQuestX(int questIdx) {
        if (questIdx < 0 || questIdx >= GameState.levelConfigA.length)
            return -1;
        return GameState.levelConfigA[questIdx][1];
    }

    private static int getQuestY(int questIdx) {
        if (questIdx < 0 || questIdx >= GameState.levelConfigA.length)
            return -1;
        return GameState.levelConfigA[questIdx][2];
    }

    /**
     * Both accessors use column dirIndex, so changing dirIndex switches every row to the other
     * column at once.
     */
    private static void setDirState(int i, int j) {
        dirState[i][dirIndex] = (byte) j;
    }

    public static int getDirState(int i) {
        return dirState[i][dirIndex];
    }

    /**
     * Gives the same answer as findQuestIndices(type, level) != null.
     */
    public static boolean hasQuestWithLevel(int type, int level) {
        int[] questIndices = findQuestIndices(type, -1);
        if (questIndices == null) {
            return false;
        }
        for (int i = 0; i < questIndices.length; i++) {
            if (GameState.levelConfigA[(questIndices[i])][9] == level) {
                return true;
            }
        }
        return false;
    }

    private static void resetQuests() {
        for (int i = 0; i < blankTile.length; i++) {
            blankTile[i] = -1;
        }
        completedQuests = 0;
        System.out.println("Reset quest--------------------------DONE");
    }

    /**
     * Writes the quest bytes and then a 4-byte count, 39 bytes in all for 35 quests; loadQuests
     * must read at the same offset in the same order.
     */
    private static int saveQuests(byte[] data, int offset) {
        System.arraycopy(blankTile, 0, data, offset, blankTile.length);
        writeInt(data, offset + blankTile.length, completedQuests);
        return offset + blankTile.length + 4;
    }

    private static int loadQuests(byte[] data, int offset) {
        System.arraycopy(data, offset, blankTile, 0, blankTile.length);
        completedQuests = readInt(data, offset + blankTile.length);
        System.out.println("Load quest--------------------------DONE");
        return offset + blankTile.length + 4;
    }

    /**
     * A negative description id draws only the title, moved down 20 pixels to fill the empty
     * space.
     */
    private static void drawQuestTitle(Graphics mainGraphics2, int questNameId, int questDescId) {
        int i1 = 0;
        String s1 = null;
        if (questDescId > -1) {
            s1 = lookupString(questDescId);
        } else {
            i1 = 20;
        }
        drawQuestDialog(mainGraphics2, questNameId, s1, i1);
    }

    /**
     * Always draws frame 0 of sprite 13 centred; the panel and wrapped description appear only
     * when a description string is given.
     */
    private static void drawQuestDialog(Graphics mainGraphics2, int questNameId, String s1, int i1) {
        Sprite sprite;
        int j = (sprite = GameState.sprites[13]).getFrame(3, 0);
        sprite.draw(mainGraphics2, j, 199, 120, 3);
        if (s1 != null) {
            GameState.sprites[0x18].draw(mainGraphics2, 96, 0, 370, 145, 0, 0, 0);
            drawWrappedText(mainGraphics2, s1, 200, 120, 3, 0, 0, 390, 0, 255);
        }
        drawAlignedText(mainGraphics2, lookupString(questNameId), 200, 93 + i1, 3, 1, 0);
    }

    /**
     * actionType 0 starts a quest, 1 finishes it at once, and 2 adds one step. Finished quests
     * (-2) ignore every action.
     */
    public static void onQuestAction(int questId, int actionType) {
        GameState.markDirty();
        if (blankTile[questId] == -2) {
            return;
        }

        switch (actionType) {
            case 0:
                // Starting a quest that is not fresh (-1) falls through to the shared finish code
                // below.
                if (blankTile[questId] == -1) {
                    completedQuests++;
                    blankTile[questId] = 0;
                    startLevel(29);
                    return;
                }
                break;
            case 1:
                break;
            case 2:
                // Steps on a quest that was never started are ignored. A step that does not reach
                // the target falls into default and returns with only the count raised.
                if (blankTile[questId] == -1) {
                    return;
                }
                blankTile[questId]++;
                // Reaching the target finishes the quest without playing event 7: with a target of
                // 5, the fifth step turns 4 into 5 and then into -2.
                if (questId < letterSpacings.length && blankTile[questId] == letterSpacings[questId]) {
                    blankTile[questId] = -2;
                    gridAnchorX = questId;
                    startLevel(29);
                    // The reward scales with the save row's STAT_MAP_ROW value plus one; a value
                    // of 2 and a roll of 40 gives 120.
                    deaths = randomRange(10, 100) * (saveData[saveSlot][STAT_MAP_ROW] + 1);
                    gainedGems = randomRange(10, 100) * (saveData[saveSlot][STAT_MAP_ROW] + 1);
                    return;
                }
            default:
                return;
        }
        // A quest finished straight from -1 is counted here, because it skipped the start that
        // would have counted it.
        if (blankTile[questId] == -1) {
            completedQuests++;
        }
        blankTile[questId] = -2;
        GameState.playEvent(7);
        startLevel(29);
        deaths = randomRange(10, 100) * (saveData[saveSlot][STAT_MAP_ROW] + 1);
        gainedGems = randomRange(10, 100) * (saveData[saveSlot][STAT_MAP_ROW] + 1);
    }

    /**
     * Returns false if any quest in the group is still -1; with checkIncomplete set, a quest at
     * progress 0 also fails. Finished quests and quests with progress above 0 pass.
     */
    public static boolean isGroupComplete(int groupIdx, boolean checkIncomplete) {
        int ai[];
        for (int i = 0; i < (ai = groupTable[groupIdx]).length; i++) {
            if (blankTile[ai[i]] == -1) {
                return false;
            }
            if (checkIncomplete && blankTile[ai[i]] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Button 0 sits at x 21, button 1 at x 200 and button 2 at x 379, all at y 221; the frame is
     * i1, plus one while the matching key is held and input is enabled.
     */
    private static void drawMenuIcon(int buttonIdx, int i1) {
        int i;
        int j;
        int k;
        switch (buttonIdx) {
            case 0:
                i = 21;
                j = 0xdd;
                k = i;
                break;
            case 1:
                i = 200;
                j = 0xdd;
                k = i;
                break;
            case 2:
                i = 379;
                j = 0xdd;
                k = i;
                break;
            default:
                k = 21;
                i = 21;
                j = 221;
                break;
        }
        if ((((InputController.isButtonHeld(13) && buttonIdx == 2) || (InputController.isButtonHeld(12) && buttonIdx == 0))) && GameState.isInputEnabled()) {
            i1++;
        }
        // On screens 2 and 3 the icons move to the top corners: the left one to (31, 19), the
        // right one to (369, 19). The right one stays at the bottom when screen 3 has areaSubId
        // 28.
        if (buttonIdx == 0 && (nextScreen == 2 || nextScreen == 3)) {
            k = 31;
            j = 19;
            i = k;
        } else if (buttonIdx == 2 && (nextScreen == 2 || (nextScreen == 3 && areaSubId != 28))) {
            k = i - 10;
            j = 19;
            i = k;
        } else {
            i = k;
        }
        sprites[30].draw(GameState.mainGraphics, i1, k, j, 0);
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234, which is 4660.
     */
    public static short readShort(byte[] data, int i1) {
        return (short) ((data[i1++] & 0xff) + ((data[i1] & 0xff) << 8));
    }

    public static void writeShort(byte[] data, int i1, short word0) {
        data[i1++] = (byte) (word0 & 0xff);
        data[i1] = (byte) ((word0 & 0xff00) >> 8);
    }

    /**
     * Little-endian over four bytes, the lowest byte first, matching writeInt.
     */
    public static int readInt(byte[] data, int i1) {
        return (data[i1++] & 0xff)
                + ((data[i1++] & 0xff) << 8)
                + ((data[i1++] & 0xff) << 16)
                + ((data[i1] & 0xff) << 24);
    }

    public static void writeInt(byte[] data, int i1, int i) {
        data[i1++] = (byte) (i & 0xff);
        data[i1++] = (byte) ((i & 0xff00) >> 8);
        data[i1++] = (byte) ((i & 0xff0000) >> 16);
        data[i1] = (byte) ((i & 0xff000000) >> 24);
    }

    /**
     * Reads no length prefix; the caller passes the byte count and the platform's default charset
     * decodes it.
     */
    private static String readBytesAsString(byte[] data, int i1, int count) {
        byte[] abyte0 = new byte[count];
        System.arraycopy(data, i1, abyte0, 0, count);
        return new String(abyte0);
    }

    /**
     * Writes a 2-byte little-endian length and then the default-charset bytes, and returns the
     * offset after the last one; a 3-byte string at offset 10 returns 15.
     */
    private static int writeString(byte[] data, int i1, String s1) {
        byte[] abyte0 = s1.getBytes();
        writeShort(data, i1, (short) abyte0.length);
        i1 += 2;
        System.arraycopy(abyte0, 0, data, i1, abyte0.length);
        i1 += abyte0.length;
        return i1;
    }

    // Splits the script data into one command block per scene; each block gets two spare bytes at its end.
    private static void parseScripts(byte[] abyte0) {
        // Byte 0 holds the plane count, so reading starts at offset 1.
        int j = 0;
        j++;
        short nObjScripts = (short) abyte0[0];
        bitmapPlanes = new byte[nObjScripts][][];
        objectIds = new short[nObjScripts];
        objectY = new short[nObjScripts];
        for (int plane = 0; plane < nObjScripts; plane++) {
            short maxTime = 0;
            short objectId = readShort(abyte0, j);
            j += 2;
            objectIds[plane] = objectId;
            byte sceneCount = abyte0[j++];
            // Skips two header bytes after the scene count.
            j += 2;
            bitmapPlanes[plane] = new byte[sceneCount][];
            for (int iScene = 0; iScene < sceneCount; iScene++) {
                int sceneStart = j;
                byte type = abyte0[j++];
                // Every scene header has one unused byte after its type; type 2 adds two more, and
                // type 3 adds a short that sets a bit in eventFlags (5 sets bit 5, value 32). Java
                // uses only the low six bits of the shift count on a long.
                j++;
                switch (type) {
                    case 2:
                        j += 2;
                        break;
                    default:
                        break;

                    case 3:
                        short opcode9 = readShort(abyte0, j);
                        j += 2;
                        eventFlags |= (long) 1 << opcode9;
                        break;
                }
                // The command count always sits right after the header: at offset 4 for plain
                // scenes and at offset 6 for types 2 and 3, which are the same offsets runScript
                // stores in next.
                short nCmds = readShort(abyte0, j);
                j += 2;
                for (int iCmd = 0; iCmd < nCmds; iCmd++) {
                    short time = readShort(abyte0, j);
                    j += 2;
                    if (time > maxTime)
                        maxTime = time;
                    byte nArgs = abyte0[j++];
                    // Arguments are only skipped here, so each opcode's operand width must be
                    // exact or every later scene will be cut at the wrong place. Unknown opcodes
                    // count as having no operands.
                    for (int iArg = 0; iArg < nArgs; iArg++) {
                        switch (abyte0[j++] & 0xff) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                j += 2;
                                j += 2;
                                break;

                            case 22:
                            case 42:
                                j++;
                                break;

                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                j += 4;
                                break;

                            case 32:
                                j += 2;
                                break;

                            // Opcode 39 takes six operand bytes: two here and four more in the
                            // cases it falls into.
                            case 39:
                                j += 2;
                                // falls through
                            case 38:
                            case 124:
                            case 125:
                                j += 2;
                                j += 2;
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
                                j += 2;
                                break;

                            case 106:
                                j += 2;
                                break;

                            case 116:
                                System.out.println((new StringBuffer()).append("!!CCMD_NEW_START_MINIGAME, id =").append(objectIds[plane]).append(", key_frame_time=").append(time).toString());
                                j += 2;
                                j += 2;
                                break;

                            case 130:
                            case 132:
                            case 133:
                            case 134:
                                j += 2;
                                break;

                            case 131:
                            case 135:
                            case 136:
                                j += 4;
                                break;

                            case 137:
                                j += 4;
                                break;

                            default:
                                break;
                        }
                    }
                }


                // A plain scene with no commands takes 4 bytes and gets a 6-byte block.
                int sceneSize = j - sceneStart;
                bitmapPlanes[plane][iScene] = new byte[sceneSize + 2];
                System.arraycopy(abyte0, sceneStart, bitmapPlanes[plane][iScene], 0, sceneSize);
            }

            objectY[plane] = maxTime;
        }

        // Each plane starts at -1 in heightArray and with no flags in tileFlags until runScript
        // marks it.
        heightArray = new short[nObjScripts];
        int len = heightArray.length;
        for (int i1 = 0; i1 < len; i1++) {
            heightArray[i1] = -1;
        }

        tileFlags = new byte[nObjScripts];
    }

    /**
     * Linear search of the plane ids; it returns -1 when there is no match and needs parseScripts
     * to have run, since objectIds is only assigned there.
     */
    public static int findQuestIndex(int objectId) {
        int length = objectIds.length;
        for (int idx = 0; idx < length; idx++) {
            if (objectIds[idx] == objectId) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Does nothing once the hero has no lives left. Otherwise it marks the plane as run, resets
     * the sound, menu and drag selections to -1, and handles each scene block by its type byte.
     */
    public static void runScript(int plane) {
        if (hero.lives <= 0) {
            return;
        }
        byte[][] bs = bitmapPlanes[plane];
        heightArray[plane] = 0;
        tileFlags[plane] |= 1;
        flagI = true;
        int length = bs.length;
        lastSoundIndex = -1;
        activeMenuType = -1;
        dragSlot = -1;
        for (int i = 0; i < length; i++) {
            byte[] bs1;
            byte cmd = (bs1 = bs[i])[0];
            // next is the offset just past the scene header, 4 by default; it is written into the
            // block's two spare bytes at the end of each pass.
            int next = 4;
            switch (cmd) {
                default:
                    break;

                case 1:
                    ammoCount = 1;
                    break;

                case 2: {
                    short id;
                    // Type 2: sets bit 30 in the flags of the object whose id is stored at bytes
                    // 2-3, and also calls performAction with 28 when that object is the hero.
                    GameObject object = findObject(id = readShort(bs1, 2));
                    GameObject other = object;
                    object.flags |= 1 << 30;
                    if (other == hero) {
                        hero.performAction(null, 28, 0, 0, 0);
                    }
                    next = 6;
                    break;
                }

                case 3: {
                    GameObject object;
                    short id = readShort(bs1, 2);
                    // Type 3 spawns a new object unless bit 1 of this plane's tileFlags is set; an
                    // empty sprite slot spawns with id 0 instead of the stored id.
                    if ((tileFlags[plane] & 2) == 0) {
                        if (sprites[id] == null) {
                            object = spawnObject(24, 0, 0, 0);
                        } else {
                            object = spawnObject(24, id, 0, 0);
                            if (id == 2) {
                                ((Actor) object).sprite = GameConfig.spriteSetA[0];
                            } else if (id == 1) {
                                ((Actor) object).sprite = GameConfig.spriteSetC[0];
                            }
                        }
                        // The new object's id replaces bytes 2-3 of the stored block.
                        writeShort(bs1, 2, (short) object.id);
                        object.flags |= 0x40002300;
                    }
                }
                next = 6;
                break;
            }
            writeShort(bs1, bs1.length - 2, (short) next);
        }
    }

}
