/*
 * Holds the game's shared state in static fields and saves it to the "DH3" record store. Record 1
 * is a profile: per-slot stats from offset 56, then hero data and slot names. Each hero slot has
 * its own checkpoint record, at id currentHeroId + 2, holding item stats, quests, branch table,
 * world flag, stage, script flags, camera bounds and every entity's state. saveGame and loadSave
 * pick which parts to handle with mode bit 1 (profile) and bit 2 (checkpoint). Each writer must
 * keep the exact order its reader uses. The class also maps shifted pixel coordinates onto a grid
 * of 11-unit cells and reads little-endian values from streams.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCount;
    public static int frameCount2;
    public static boolean gamePaused = false;
    public static byte currentHeroId = 0;
    public static int bestCross = 2;
    public static int bestTurn = 2;
    public static short bestArc = 2;
    public static short levelCount = 2;
    public static short difficultyLevel = 2;
    /**
     * Column indexes into each heroInfo row; IDX_SAVED marks whether that hero's checkpoint record
     * holds data.
     */
    public static int IDX_LEVEL = 1;
    public static int IDX_SCORE = 2;
    public static int IDX_LIVES = 3;
    public static int IDX_TIME = 4;
    public static int IDX_SAVED = 5;
    public static int IDX_BEST = 6;
    public static int IDX_STARS = 8;
    public static int IDX_UNLOCKED = 9;
    public static byte[][] heroInfo = (byte[][]) null;
    public static int tileOrigin = 0;
    public static int tileSize = 8;
    public static int animStep = 1;
    public static int animPhase = 0;
    public static int animSpeed = 1;
    public static short[] objectRecords;
    public static short[] scriptData;
    public static byte[] scriptFlags;
    public static byte[] readBuffer = new byte[1024];
    public static byte[] checkpointBuffer = new byte[2048];
    public static CharMap fontTable = new CharMap();
    public static boolean initialized = false;
    public static Sprite[] cellPair = new Sprite[2];
    public static byte[][] levelBlobs;
    public static Sprite[] sprites = new Sprite[3];
    public static byte[] currentBlob;
    public static int stageIndex;
    public static boolean worldFlipped;
    public static int mapOriginX;
    public static int mapOriginY;
    public static Player2 player;
    public static Vector messages = new Vector(20);
    public static Vector clickableList = new Vector(10);
    public static String[] slotNames = {"XXX", "XXX", "XXX", "XXX"};
    public static int bonusKills = 0;
    public static int bonusCoins = 0;
    public static int lastBonusKills = 0;
    public static int lastBonusCoins = 0;
    public static DataInputStream dataStream;
    /**
     * One row of 29 shorts per slot name. With 4 names that is 116 shorts, or 232 bytes, so the
     * profile stats fill readBuffer bytes 56 to 287.
     */
    public static short[][] playerStats = new short[GameCanvas.slotNames.length][29];
    public static GameCanvas instance;
    public static boolean dirtyFlag;
    /**
     * One-element arrays, filled by resetView with the grid width and height.
     */
    public static int[] gridWidthRef = new int[1];
    public static int[] gridHeightRef = new int[1];
    /**
     * These two fields serve as the grid's width and height in cells, as cellIndexAt and resetView
     * use them.
     */
    public static int attackTimer;
    public static int defendTimer;
    public static int bannerState;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Actor focus;
    public static boolean isWidgetFocused;
    public static Npc confirmMenu;
    public static int spawnIndex;
    public static Actor[] entities;
    public static int entityCount;
    public static int[][] doorRects;
    public static int doorCount;

    private static void writeStateBuffer() {
        // Stats are stored from offset 56.
        int pos = 56;
        // Pending bonuses are folded into stat columns 21 and 10 before serializing. For example,
        // bonusKills 3 added to a stored 10 gives 13.
        if (bonusKills > 0) {
            playerStats[currentHeroId][21] = (short) (playerStats[currentHeroId][21] + bonusKills);
        }
        if (bonusCoins > 0) {
            playerStats[currentHeroId][10] = (short) (playerStats[currentHeroId][10] + bonusCoins);
            player.handleEvent(null, 17, 0, 0, 0);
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
        int namePos = writeHeroData(readBuffer, pos);
        for (int i = 0; i < slotNames.length; i++) {
            namePos = writeString(readBuffer, namePos, slotNames[i]);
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
        int namePos = readHeroData(readBuffer, pos);
        if (slotNames == null) {
            slotNames = new String[4];
        }
        // Each name is read as a 2-byte length followed by that many bytes, so writeString must
        // produce the same layout.
        for (int i = 0; i < slotNames.length; i++) {
            int len = readShort(readBuffer, namePos);
            namePos += 2;
            slotNames[i] = readString(readBuffer, namePos, len);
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
        writeShort(checkpointBuffer, pos, confirmMenu == null ? (short) 0 : (short) confirmMenu.entityId);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMinX);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMaxX);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMinY);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMaxY);
        pos += 2;
        // Entity states are written in list order, and readCheckpoint reads them back by position.
        for (int i = 0; i < entityCount; i++) {
            pos = entities[i].writeState(checkpointBuffer, pos);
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
        confirmMenu = (Npc) findEntity(readShort(checkpointBuffer, pos));
        pos += 2;
        cameraMinX = readShort(checkpointBuffer, pos);
        pos += 2;
        cameraMaxX = readShort(checkpointBuffer, pos);
        pos += 2;
        cameraMinY = readShort(checkpointBuffer, pos);
        pos += 2;
        cameraMaxY = readShort(checkpointBuffer, pos);
        pos += 2;
        // Reads one state per remaining entity in order, so the list must line up with the one
        // that was saved.
        for (int i = 0; i < entityCount; i++) {
            pos = entities[i].readState(checkpointBuffer, pos);
        }
        // Health and energy come from stat columns 8 and 9 of the current hero's row.
        player.health = playerStats[currentHeroId][8];
        player.energy = playerStats[currentHeroId][9];
        player.handleEvent(null, 21, 0, 0, 0);
        player.setAnimation(0);
        isWidgetFocused = true;
        bannerState = 0;
        // Camera, collisions and actors are refreshed only after all saved fields are restored.
        updateCamera();
        resolveCollisions();
        updateActors();
        dirtyFlag = true;
        System.out.println(new StringBuffer().append("LoadCheckpoint, size:").append(pos).toString());
        player.refreshState();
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
                saveGame(mode);
            } else {
                if ((mode & 1) != 0) {
                    store.getRecord(1, readBuffer, 0);
                    readStateBuffer();
                }
                // A checkpoint is loaded only if the hero's saved flag is 1, so an empty slot is
                // never parsed.
                if ((mode & 2) != 0 && heroInfo[currentHeroId][IDX_SAVED] == 1) {
                    store.getRecord(currentHeroId + 2, checkpointBuffer, 0);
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
                for (int i = 0; i <= slotNames.length; i++) {
                    store.addRecord(null, 0, 0);
                }
            }
            // With mode 3, the checkpoint is written first and the profile second.
            if ((mode & 2) != 0) {
                writeCheckpoint();
                store.setRecord(currentHeroId + 2, checkpointBuffer, 0, checkpointBuffer.length);
                heroInfo[currentHeroId][IDX_SAVED] = 1;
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
                store.setRecord(currentHeroId + 2, null, 0, 0);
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
            // A single read may fill fewer than length bytes; the rest stay zero, and errors are
            // swallowed.
            in.read(slice_buf);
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
        int rx = x - mapOriginX;
        int ry = y - mapOriginY;
        if (rx < 0 || ry < 0) {
            return -1;
        }
        // Cells are 11 units wide. For example, x = 26 with origin 0 gives column 2, and with a
        // width of 10, row 1 gives index 1*10+2 = 12.
        int rx_round = rx / 11;
        int ry_round = ry / 11;
        if (rx_round >= attackTimer || ry_round >= defendTimer) {
            return -1;
        }
        return ry_round * attackTimer + rx_round;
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

    private static void resetView() {
        mapOriginX = 0;
        currentBlob = levelBlobs[6];
        cameraMinX = mapOriginX;
        // Camera range is the grid's extent minus a fixed margin. For example, 20 columns give 220
        // - 128 = 92 as the maximum x.
        cameraMaxX = cameraMinX + attackTimer * 11 - 128;
        cameraMinY = mapOriginY;
        cameraMaxY = cameraMinY + defendTimer * 11 - 150;
        isWidgetFocused = true;
        updateCamera();
        dirtyFlag = true;
        gridWidthRef[0] = attackTimer;
        gridHeightRef[0] = defendTimer;
    }

    // Clears the world flag and resets each entity's state flags to match.
    private static void resetObjectFlags() {
        worldFlipped = false;
        // worldFlipped was just cleared, so both sprites always get variant 0 here.
        int variant = worldFlipped ? 1 : 0;
        sprites[0].variant = variant;
        sprites[1].variant = variant;
        for (int i = 0; i < entityCount; i++) {
            Actor entity = entities[i];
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
}
