/*
 * Static game state and helpers for quests, scripts and dialog. Quest progress lives in
 * buttonStates and is moved on by updateQuestStep. It is saved to and read back from byte arrays,
 * together with the small branchTable, in little-endian order. loadScripts cuts a packed blob into
 * per-entry byte arrays; runScript and stopScript then walk those entries to flag, spawn or remove
 * entities. updateDialog pages through strings from lastBank up to lastKeyC - 1, and finishScript
 * keeps calling updateActors while the banner stays open. All fields are static and shared, so
 * loadScripts must run before any other script method.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCount2;
    public static boolean paused2 = false;
    public static boolean exitRequested2 = false;
    public static byte playerIndex = 0;
    public static int itemNone = 0;
    public static int equippedState = 1;
    public static int kindTwo = 2;
    public static int[][] itemTable2 = new int[][]{{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1}, {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int menuIndex = 0;
    public static int defaultCount = 3;
    public static final byte[][] presetTable = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static int scrollX = 0;
    public static int listCursor = 0;
    public static int cursorX4 = 0;
    public static int cursorY4 = 0;
    public static int focusIndex2 = 0;
    public static boolean inSubMenu = false;
    public static boolean compactView = false;
    public static int selection = 0;
    public static int difficulty2 = 2;
    public static short baseSize = 14;
    public static short animDelay = 5;
    public static short fontScale = 2;
    public static short padding = 2;
    public static int levelIndex = 0;
    /**
     * Column of a levelData row that scales the quest bonus: a value of 2 multiplies each roll by
     * 3.
     */
    public static int IDX_STARS = 8;
    public static byte[] defaultHeroData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    /**
     * Stays null until assigned elsewhere; initBranches and the bonus code in updateQuestStep
     * index it by playerIndex, so it must be set before either runs.
     */
    public static byte[][] levelData = (byte[][])null;
    public static int rowCount = 1;
    public static int columnIndex = 0;
    /**
     * Two rows of two bytes, stored and read row by row as four bytes; getBranchValue and
     * setBranchValue only touch the column chosen by columnIndex.
     */
    public static byte[][] branchTable = new byte[][]{{-1, 1}, {-1, 1}};
    // number of steps each quest needs before it is done
    public static final int[] charSpacing = new int[]{1, 1, 1, 1, 1, 8, 1, 1, 1, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 2};
    // per quest: -1 not started, -2 done, otherwise the step count reached
    public static byte[] buttonStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Set only when a quest finishes by counting steps in updateQuestStep, not when it is
     * completed at once.
     */
    public static int currentQuest = 0;
    /**
     * Goes up once per quest when it leaves the -1 state, either by being started or by being
     * completed straight from -1, so it counts quests begun rather than quests finished.
     */
    public static int completedCount = 0;
    /**
     * Groups of quest indices covering 0 to 34, the same range as buttonStates; isQuestReady tests
     * one whole group at a time.
     */
    public static int[][] comboGroups = new int[][]{{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}, {12, 13}, {14, 15, 16, 17, 18}, {19, 20, 21}, {22, 23, 24, 25}, {26, 27}, {28, 29, 30}, {31, 32, 33}, {34}};
    public static int dialogY = 75;
    /**
     * One array per script, one per entry; each entry keeps its raw bytes plus two trailing bytes
     * that runScript fills with the entry's state.
     */
    public static byte[][][] scriptData;
    /**
     * Script ids in load order; findScriptIndex searches them to map an id to an index into
     * scriptData.
     */
    public static short[] objectRecords;
    /**
     * Per script: -1 after loading, 0 while running, -2 after stopScript; stopScript acts only on
     * values of 0 or more.
     */
    public static short[] tileFlags;
    /**
     * Highest key frame time found in each script while loading.
     */
    public static short[] itemRecords;
    /**
     * Per-script bits: 1 while running, 4 once stopped; when bit 2 is set, type-3 entries neither
     * spawn nor destroy entities.
     */
    public static byte[] scriptFlags;
    public static int lastSelected;
    public static int lastItem = -1;
    /**
     * Index of the dialog string currently shown; updateDialog moves it forward until it reaches
     * lastKeyC - 1.
     */
    public static int lastBank = -1;
    public static int lastKeyC = -1;
    /**
     * Amount of the current dialog line revealed so far; it grows by 3 per key press until it
     * comes within 3 of scrollTarget.
     */
    public static int frameCounter = 0;
    public static int scrollTarget = 0;
    /**
     * Speaker part of the current dialog line, the text before '#'; the exact value "NPC" selects
     * the first portrait in showNpcPortrait.
     */
    public static String statusText = "";
    public static boolean bannerVisible = false;
    /**
     * When true, the next updateDialog call loads the string at lastBank afresh and clears this
     * flag.
     */
    public static boolean gameRunning = false;
    public static int screenState = -1;
    public static int subState;
    public static Sprite[] sprites = new Sprite[60];
    public static Player2 player;
    public static int activeItem = -1;
    public static int idleTimer;
    public static Graphics screenGraphics;
    public static int menuSelection = 0;
    public static int bonusKills = 0;
    public static int bonusCoins = 0;
    public static DataInputStream dataStream;
    /**
     * One row of 29 shorts per player name; purchaseItem writes health into slot 3 and money into
     * slot 4.
     */
    public static short[][] playerStats = new short[GameCanvas.playerNames.length][29];
    public static GameCanvas instance;
    /**
     * Set to 1 by a type-1 script entry and to 2 by stopScript; finishScript loops while it stays
     * at 1.
     */
    public static int bannerState;
    public static int bitmask;
    /**
     * While true, updateDialog does nothing but reset the game state; finishScript holds it true
     * for the length of its loop.
     */
    public static boolean cameraLocked;
    public static boolean bannerPending;
    public static boolean canPaint = true;
    /**
     * loadScripts ORs one bit in here for each type-3 entry and never clears it, so bits from
     * earlier loads are kept.
     */
    public static long flagBits;
    public static int entityCount2;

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
     * Points row 0, column 0 at the first enemyTable row that belongs to the current level's quest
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
        int[] found = new int[enemyTable.length];

        for(int i = 0; i < enemyTable.length; ++i) {
            if (enemyTable[i][10] == questId && (step == -1 || enemyTable[i][9] == step)) {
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
        if (enemyTable[index][10] == questId && enemyTable[index][9] <= step) {
            return true;
        }

        return false;
    }

    /**
     * The comparison is strict: with a price of 50, a buyer holding exactly 50 gets false.
     */
    public static boolean hasEnoughCoins(int itemId, Player2 buyer) {
        if (buyer.money > enemyTable[itemId][8]) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same strict price test as hasEnoughCoins. While paused2 is set the money is not
     * taken, but the stats are still written back; the values are stored as shorts.
     */
    public static void purchaseItem(int itemId, Player2 buyer, Npc seller) {
        if (buyer.money > enemyTable[itemId][8]) {
            setShake(4);
            if (!paused2) {
                buyer.money -= enemyTable[itemId][8];
            }

            playerStats[playerIndex][4] = (short)buyer.money;
            playerStats[playerIndex][3] = (short)buyer.health;
            // When column 4 is set and a seller exists, the seller gets an event at its position
            // shifted down by 8 bits and is handed column 7; otherwise column 7 goes straight to
            // the static player, not to the buyer argument.
            if (enemyTable[itemId][4] != -1 && seller != null) {
                addEvent(1, seller.id, enemyTable[itemId][4], enemyTable[itemId][5], 0, seller.posX >> 8, seller.posY >> 8);
                seller.handleEvent(buyer, 0, seller.posX, seller.posY, enemyTable[itemId][7]);
                return;
            }

            player.applyReward(enemyTable[itemId][7], 288380461637436576L);
        }
    }

    public static int getQuestTier(int index) {
        return enemyTable[index][3];
    }

    /**
     * Out-of-range indices return a fallback (24 here, -1 in the two getters below) instead of
     * throwing.
     */
    private static int getQuestSpriteId(int index) {
        return index >= 0 && index < enemyTable.length ? enemyTable[index][0] : 24;
    }

    private static int getQuestIcon(int index) {
        return index >= 0 && index < enemyTable.length ? enemyTable[index][1] : -1;
    }

    private static int getQuestLevel(int index) {
        return index >= 0 && index < enemyTable.length ? enemyTable[index][2] : -1;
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
                if (enemyTable[indices[i]][9] == step) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Clears progress only; the step targets in charSpacing are left as they are.
     */
    private static void resetQuests() {
        for(int i = 0; i < buttonStates.length; ++i) {
            buttonStates[i] = -1;
        }

        completedCount = 0;
        System.out.println("Reset quest--------------------------DONE");
    }

    /**
     * Layout is the 35 state bytes followed by completedCount as a 4-byte little-endian int, so
     * the returned offset is offset + 39.
     */
    private static int saveQuests(byte[] data, int offset) {
        System.arraycopy(buttonStates, 0, data, offset, buttonStates.length);
        writeInt(data, offset + buttonStates.length, completedCount);
        return offset + buttonStates.length + 4;
    }

    /**
     * Reads the same layout saveQuests writes, so it must be given the offset that save used.
     */
    private static int loadQuests(byte[] data, int offset) {
        System.arraycopy(data, offset, buttonStates, 0, buttonStates.length);
        completedCount = readInt(data, offset + buttonStates.length);
        System.out.println("Load quest--------------------------DONE");
        return offset + buttonStates.length + 4;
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
        Sprite dialogSprite;
        int frame = (dialogSprite = sprites[13]).getFrame(3, 0);
        dialogSprite.drawFrame(g, frame, 67, 80, 3);
        if (hint != null) {
            sprites[24].drawModule(g, 4, 0, 122, 80, 0, 0, 0);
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
        if (buttonStates[questId] == -2) {
            return;
        }
        switch(action) {
            // A start on a quest already in progress does not return here; it breaks out and
            // reaches the completion code below.
            case 0:
                if (buttonStates[questId] == -1) {
                    ++completedCount;
                    buttonStates[questId] = 0;
                    startStage(29);
                    return;
                }
                break;
            case 1:
                break;
            case 2:
                // Advancing a quest that was never started has no effect.
                if (buttonStates[questId] == -1) {
                    return;
                }

                // Trace: quest 5 needs 8 steps. After the start it is at 0, seven advances take it
                // to 7, and the eighth reaches 8, which equals its target, so the quest becomes
                // -2.
                ++buttonStates[questId];
                if (buttonStates[questId] == charSpacing[questId]) {
                    buttonStates[questId] = -2;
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
        if (buttonStates[questId] == -1) {
            // Only a jump straight from -1 adds to the count here, so a quest is counted once
            // whichever way it ends.
            ++completedCount;
        }

        buttonStates[questId] = -2;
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
            if (buttonStates[group[i]] == -1) {
                return false;
            }

            if (requireProgress && buttonStates[group[i]] == 0) {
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

        sprites[24].drawModule(g, frame, 0, x, 150, 0, 0, 0);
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
        objectRecords = new short[scriptCount];
        itemRecords = new short[scriptCount];

        for(int script = 0; script < scriptCount; ++script) {
            short maxKeyFrame = 0;
            short scriptId = readShort(data, offset);
            offset += 2;
            objectRecords[script] = scriptId;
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
                                System.out.println("!!CCMD_NEW_START_MINIGAME, id =" + objectRecords[script] + ", key_frame_time=" + keyFrameTime);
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
        tileFlags = new short[scriptCount];
        int length = tileFlags.length;

        for(int i = 0; i < length; ++i) {
            tileFlags[i] = -1;
        }

        scriptFlags = new byte[scriptCount];
    }

    /**
     * Linear search returning the first index whose id matches, or -1 when none does.
     */
    public static int findScriptIndex(int scriptId) {
        int length = objectRecords.length;

        for(int i = 0; i < length; ++i) {
            if (objectRecords[i] == scriptId) {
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
        tileFlags[scriptIndex] = 0;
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
                    Actor actor = findEntity(readShort(entry, 2));
                    actor.flags |= 0x40000000;
                    if (actor == player) {
                        player.handleEvent(null, 28, 0, 0, 0);
                    }

                    state = 6;
                    break;
                }
                case 3: {
                    short spriteIndex = readShort(entry, 2);
                    if ((scriptFlags[scriptIndex] & 2) == 0) {
                        Actor actor;
                        // An empty sprite slot falls back to sprite 0; slots 2 and 1 also get the
                        // first entry of their appearance list.
                        if (sprites[spriteIndex] == null) {
                            actor = spawnEntity(24, 0, 0, 0);
                        } else {
                            actor = spawnEntity(24, spriteIndex, 0, 0);
                            if (spriteIndex == 2) {
                                ((Npc) actor).appearance = Assets.secondAppearances[0];
                            } else if (spriteIndex == 1) {
                                ((Npc) actor).appearance = Assets.firstAppearances[0];
                            }
                        }

                        // the entry now holds the spawned entity's id
                        writeShort(entry, 2, (short)actor.id);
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
     * Works only on a running script (tileFlags 0), so stopping one that is loaded or already
     * stopped does nothing. It sets bit 4 and clears bit 1, the reverse of runScript.
     */
    private static void stopScript(int scriptIndex) {
        if (tileFlags[scriptIndex] < 0) {
            return;
        }
        byte[][] entries = scriptData[scriptIndex];
        tileFlags[scriptIndex] = -2;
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
                    Actor actor = findEntity(readShort(entry, 2));
                    // The mask is the complement of 0x40000000, clearing exactly the bit runScript
                    // set on this entity.
                    actor.flags &= 0xbfffffff;
                    actor.handleEvent(actor, 25, 0, 0, 0);
                    break;
                }
                case 3: {
                    short entityId = readShort(entry, 2);
                    if ((scriptFlags[scriptIndex] & 2) == 0) {
                        Actor actor = findEntity(entityId);
                        // put the entity's animation index back into the entry
                        writeShort(entry, 2, (short)actor.animation.index);
                        actor.destroy(true);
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
}
