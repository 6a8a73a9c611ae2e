/*
 * Holds the game's shared static state on a MIDP Canvas. It turns level bytes into an object table
 * sorted by id, keeps that table in order as objects are spawned, cloned and removed, draws the
 * status bar, tracks keys per frame and decides which sounds may play. loadLevel passes each
 * record through createObject and assignBlock. sortObjects then sets objectIdBase, which
 * findObject relies on to search and which spawnObject and cloneObject use to hand out the next
 * id. Key callbacks set bits that advanceInput turns into per-frame press and release masks.
 * initSoundTables must run before any sound loader.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameState extends Canvas implements Runnable {
    public static int phase;
    public static boolean paused = false;
    public static boolean initialized = false;
    public static InputController inputHandler;
    public static boolean started = false;
    public static byte saveSlot = 0;
    public static int level = 1;
    public static int difficulty = 2;
    public static int stage = 1;
    public static int score = 0;
    public static int page = 1;
    public static int coinsCollected = 0;
    public static int round = 0;
    public static int step = 0;
    public static boolean loaded = false;
    public static byte selectedIndex = 0;
    public static byte[][] statTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    public static short startPower = 2;
    public static short startGuard = 2;
    public static short startRange = 3;
    public static short startSpeed = 3;
    public static short startCharge = 2;
    public static int[] slotValues = null;
    public static int[] slotCounts = new int[4];
    public static boolean firstRun = true;
    public static boolean menuOpen = false;
    /**
     * Each row is one HUD item slot. A first entry below zero marks the slot empty, and renderHud
     * then draws sprite 24 with flag 1.
     */
    public static byte[][] dirState = {{-1, 1}, {-1, 1}};
    public static int keyUpCode = 38;
    public static int keyDownCode = 30;
    public static int keyLeftCode = 36;
    public static int keyRightCode = 34;
    public static int keyFireCode = 42;
    public static int keyMenuCode = 32;
    public static int keyBackCode = 40;
    public static short[] heightArray;
    public static byte[] tileFlags;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    public static boolean soundLoaded = false;
    public static int nextScreen = -1;
    /**
     * Indexed by sprite numbers taken from object data and configData, so those numbers must stay
     * below 60.
     */
    public static Sprite[] sprites = new Sprite[60];
    /**
     * Indexed by object type. A non-negative entry is the sprite index that assignBlock falls back
     * to.
     */
    public static byte[] configData;
    public static GameWorld hero;
    public static Random random = new Random();
    public long lastTick = 0L;
    public static int[] eventIds = {1219, 1027, 1146, 1030, 1028, 1278, 1038, 1002};
    public static final int[] bonusIds = {1039, 1040, 1041, 1042, 1043};
    private static char cursorChar = '_';
    public static DataInputStream levelStream;
    public static Sprite currentSprite = null;
    /**
     * One row of 30 stats per save slot. renderHud reads columns 3, 4, 8 to 11 and 21 of the row
     * chosen by saveSlot.
     */
    public static short[][] playerStats = new short[playerNames.length][30];
    public static int blinkTick;
    public static int frameCount;
    public static int foodSpeed;
    public static boolean dirty = true;
    public static int gold;
    public static int hazardSpeed;
    public static int exitCount;
    /**
     * Live objects sit in slots 0 to objectCount-1 in ascending id order, so findObject can
     * binary-search them. Capacity is 300 and nothing here checks it.
     */
    public static GameObject[] allObjects;
    /**
     * Set by sortObjects so that objectIdBase + objectCount is one above the highest id.
     * spawnObject and cloneObject use that sum as the next id.
     */
    public static int objectIdBase;
    public static int objectCount;
    /**
     * Up to 15 rectangles built from type 83 records: x, y, right and bottom in the same shifted
     * units as object positions. The fifth entry stays zero here.
     */
    public static int[][] cellStates;
    public static int cellCount;
    /**
     * One bit per sprite index used by a kept object, plus bit 23 whenever a type 1 object gets
     * its sprite.
     */
    public static long eventFlags;
    public static int[] activeLevelIds;
    /**
     * Indexed by the bit number highestBit returns for a key mask. Masks from keyToMask reach bit
     * 21, hence 22 entries.
     */
    private static long[] keyPressTime = new long[22];
    private static long[] keyHoldTime = new long[22];
    /**
     * Keys released before any frame saw them held. advanceInput moves them into keysClearedMask,
     * so they stay down for exactly one frame.
     */
    private static int keysReleasedNow;
    private static int keysClearedMask;
    /**
     * Key bit masks: held now (bufferA), held at the last advanceInput (bufferB), newly pressed
     * this frame (bufferC) and newly released this frame (bufferD).
     */
    private static int bufferA = 0;
    private static int bufferB = 0;
    private static int bufferC = 0;
    private static int bufferD = 0;
    /**
     * While bufferHead is above zero, key events for bits in bufferTail are ignored. advanceInput
     * lowers bufferHead once per call.
     */
    private static int bufferHead;
    private static int bufferTail;
    public static int flagMusic = 2;
    public static int flagSfx = 4;
    private static int defaultMode = modeFree;
    private static Player soundPlayer;
    private static int currentSoundId = -1;
    private static ByteArrayInputStream[] soundClips;
    private static String[] soundNames;

    /**
     * Redraws the top 39-pixel band only when dirty is set, or when the hero's gold or speed or
     * playerStats column 10 differs from its cached copy. Unchanged frames therefore skip all HUD
     * drawing.
     */
    private static void renderHud(Graphics g) {
        int drawnW = 0;
        int expRatio = 0;
        int hpRatio = 0;

        // Re-check changes
        if (gold != hero.gold || hazardSpeed != hero.speed || exitCount != playerStats[saveSlot][10])
            dirty = true;

        if (dirty) {
            // Drawing is limited to the HUD band, and the clip is reset to the full 400x240 screen
            // at the end.
            g.setClip(0, 0, 400, 39);

            if (gold != hero.gold)         gold = hero.gold;
            if (hazardSpeed != hero.speed)        hazardSpeed = hero.speed;
            if (exitCount != playerStats[saveSlot][10]) exitCount = playerStats[saveSlot][10];
            // A zero countdown becomes -1, which the foodSpeed > 0 test below treats the same as
            // zero.
            if (foodSpeed == 0) foodSpeed--;

            // HUD item slots
            for (int i = 0; i < dirState.length; i++) {
                // Icon sprite
                setScriptValue(passThrough(22), i + 1, 2, dirState[i][0] < 0 ? 24 : getQuestSprite(getDirState(i)));
                // Flag 7 is 0 only when the slot holds an item and hasEnoughCoins is true for it.
                // Empty slots always get 1.
                if (dirState[i][0] != -1)
                    setScriptValue(passThrough(22), i + 1, 7, hasEnoughCoins(dirState[i][0], hero) ? 0 : 1);
                else
                    setScriptValue(passThrough(22), i + 1, 7, 1);
            }

            // Save to player stats
            playerStats[saveSlot][3] = (short) hero.gold;
            playerStats[saveSlot][4] = (short) hero.speed;

            // Bar segments
            int hpPx = (90 * hero.gold) / playerStats[saveSlot][8];
            setScriptValue(passThrough(23), 3, 7, hpPx);

            int healPx = (90 * hero.speed) / playerStats[saveSlot][9];
            setScriptValue(passThrough(23), 4, 7, healPx);

            // A zero in column 11 gives 0 instead of a division. Otherwise, 10 of 20 gives
            // 34*10/20 = 17.
            hpRatio = playerStats[saveSlot][11] == 0
                ? 0
                : (34 * playerStats[saveSlot][10]) / playerStats[saveSlot][11];

            // The two widths are complementary: a ratio of 17 gives drawnW 39-17 = 22 and expRatio
            // 17. Each is then clamped, to 0..39 and to 0..34.
            drawnW = 39 - hpRatio;
            drawnW = drawnW > 0 ? (drawnW > 39 ? 39 : drawnW) : 0;

            expRatio = hpRatio;
            expRatio = expRatio > 0 ? (expRatio > 34 ? 34 : expRatio) : 0;

            setScriptValue(passThrough(23), 5, 6, drawnW);
            setScriptValue(passThrough(23), 5, 8, expRatio);

            drawCommands(g, passThrough(23));

            drawAlignedText(g, "" + getItemCount(coinsCollected), 295, 20, 5, 0, 8);
            drawAlignedText(g, "" + playerStats[saveSlot][21], 180, 2, 5, 0, 8);

            // Each dirty redraw draws list 43 and lowers foodSpeed by one until it reaches zero.
            if (foodSpeed > 0) {
                foodSpeed--;
                drawCommands(g, passThrough(43));
            }

            dirty = false;
            g.setClip(0, 0, 400, 240);
        }

        // Drawn on every call, outside the dirty check, whenever nextScreen is 2.
        if (nextScreen == 2) {
            drawMenuIcon(0, keyRightCode);
            drawMenuIcon(2, keyUpCode);
        }
    }
    /**
     * Reads totalLen bytes from dis, rebuilds the object table and region list from them, then
     * sorts the table by id. Any exception ends parsing silently, leaving whatever was already
     * read.
     */
    private static void loadLevel(DataInputStream dis, int totalLen) {
        try {
            // Reset to a fixed base mask before per-sprite bits are added below.
            eventFlags = 2566928704L;
            byte[] rawLevel = new byte[totalLen];
            dis.readFully(rawLevel);
            allObjects = new GameObject[300];
            objectCount = 0;
            cellStates = new int[15][];
            cellCount = 0;

            short offset = 0;
            while (offset < totalLen) {
                // Read object data block
                int blockLen = rawLevel[offset++] & 0xFF;
                short[] blockData = new short[blockLen];
                for (int i = 0; i < blockLen; i++) {
                    blockData[i] = (short) ((rawLevel[offset++] & 0xFF) | ((rawLevel[offset++] & 0xFF) << 8));
                }

                GameObject obj = createObject(blockData);

                // Skip objects not in the active list
                if (activeLevelIds != null && obj.type != 1 && obj instanceof GameConfig) {
                    boolean active = false;
                    for (int j = 0; j < activeLevelIds.length; j++) {
                        if (obj.id == activeLevelIds[j]) {
                            active = true;
                            break;
                        } else if (obj.id == -activeLevelIds[j]) {
                            active = false;
                            break;
                        }
                    }
                    if (!active) continue;
                }

                // Store special objects as cell regions
                if (obj.type == 83) {
                    cellStates[cellCount] = new int[5];
                    cellStates[cellCount][0] = obj.x;
                    cellStates[cellCount][1] = obj.y;
                    cellStates[cellCount][2] = obj.x + (obj.data[3] << 8);
                    cellStates[cellCount][3] = obj.y + (obj.data[4] << 8);
                    cellCount++;
                } else {
                    allObjects[objectCount++] = obj;
                }

                // Skipped records never reach this line, so only kept objects mark their sprite in
                // eventFlags.
                if (obj.sprite != null)
                    eventFlags |= 1L << obj.sprite.index;
            }

            // Sorting also sets objectIdBase, which the id lookups and spawns depend on.
            sortObjects(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds an object from one record. The first short is the type, the second the id, and the
     * rest becomes data, whose first three entries are x, y and flag bits.
     */
    private static GameObject createObject(short[] data) {
        int idx = 0;
        short type = data[idx++];
        short id   = data[idx++];

        // Copy remaining data
        short[] dataCopy = new short[data.length - 2];
        for (int i = 0; i < dataCopy.length; i++)
            dataCopy[i] = data[idx++];

        GameObject obj;
        switch (type) {
            case 0:
                obj = new GameObject();
                break;
            case 1:
                // A type 1 record also becomes the static hero, so a later one replaces an earlier
                // one.
                obj = hero = new GameWorld();
                break;
            case 2: case 8: case 15: case 21: case 28:
            case 31: case 44: case 48: case 63: case 86: case 90: case 108:
                obj = new Actor();
                break;
            case 5: case 7: case 10: case 39: case 43: case 47: case 58:
                obj = new GameConfig();
                break;
            case 24:
                // Type 24 is an Actor only when bit 0x10 of its flag word is set.
                obj = (dataCopy[2] & 0x10) != 0 ? new Actor() : new GameObject();
                break;
            default:
                obj = new GameObject();
                break;
        }

        obj.type = type;
        obj.id   = id;
        obj.data = dataCopy;
        // Positions are stored shifted left by 8, so a data x of 10 becomes 2560, and prevX starts
        // equal to x.
        obj.prevX = obj.x = obj.data[0] << 8;
        obj.prevY = obj.y = obj.data[1] << 8;
        obj.flags |= obj.data[2] & 0xFFFF;

        // Sprite choice needs type and data already set, and setSubtype below needs the sprite.
        assignBlock(type, obj);

        if (obj.data.length > 3 && obj.sprite != null)
            obj.setSubtype(obj.data[3]);

        return obj;
    }

    private static void updateObjects() {
        for (int i = 0; i < objectCount; i++) {
            GameObject obj = allObjects[i];

            // Objects whose top two flag bits are 1 then 0 are removed, except type 24. i steps
            // back because removal moves another object into this slot.
            if ((obj.flags & 0xC0000000) == 0x80000000 && obj.type != 24) {
                removeObject(obj);
                i--;
                continue;
            }

            boolean reset = false;
            // Non-hero GameConfig objects get flag 16 and stop blocking. Type 31 objects are
            // rebuilt below.
            if (obj instanceof GameConfig && obj.type != 1) {
                reset = false;
                obj.flags |= 16;
                GameConfig bc = (GameConfig) obj;
                bc.setBlocking(false);
            } else if (obj.type == 31) {
                reset = true;
            }

            // A rebuild reassigns the sprite, clears flag bits 0x20000 and 8, and returns the
            // Actor to state 0 before reset().
            if (reset) {
                assignBlock(obj.type, obj);
                obj.flags &= ~0x20000;
                obj.flags &= ~8;
                ((Actor) obj).setState(0);
                obj.reset();
            }
        }
    }

    /**
     * Moves the last object into the freed slot, then re-sorts from one slot earlier to restore id
     * order. An object that is not found leaves the table unchanged.
     */
    public static void removeObject(GameObject obj) {
        int i = objectCount;
        while (--i >= 0) {
            if (allObjects[i] == obj) {
                objectCount--;
                allObjects[i] = allObjects[objectCount];
                allObjects[objectCount] = null;
                if (objectCount > 0) sortObjects(Math.max(i - 1, 0));
                return;
            }
        }
    }

    /**
     * Appends a new Actor, or a GameConfig for type 10, with the next free id. Because that id
     * exceeds every existing one, the table stays sorted without a re-sort.
     */
    public static Actor spawnObject(int type, int spriteId, int spriteX, int spriteY) {
        Actor res;
        if (type == 10) {
            GameConfig bc = new GameConfig();
            res = bc;
            bc.flags |= 0x10;
        } else {
            res = new Actor();
        }
        res.id = objectIdBase + objectCount;
        allObjects[objectCount++] = res;

        res.type = type;
        if (spriteId != -1) res.sprite = sprites[spriteId];
        // Sets bit 31, which acquireObject and lookupObject test before using an object, together
        // with bit 0x80.
        res.flags |= 0x80000080;
        res.x = spriteX;
        res.y = spriteY;
        // Type 10 skips reset(), but every type still runs init, activate and setState(0) in that
        // order.
        if (type != 10) res.reset();
        res.init();
        res.activate();
        res.setState(0);

        return res;
    }

    /**
     * Copies type (also into baseType), flags and a fresh copy of data from srcId into dstId. When
     * dstId is -1, the target is a new GameConfig appended with the next id. Position and sprite
     * are not copied, and a missing source leaves the destination untouched.
     */
    public static GameConfig cloneObject(int srcId, int dstId) {
        GameObject src = (Actor) findObject(srcId);
        GameConfig dst = null;

        if (dstId == -1) {
            dst = new GameConfig();
            dst.id = objectIdBase + objectCount;
            allObjects[objectCount++] = dst;
        } else {
            dst = (GameConfig) findObject(dstId);
        }

        if (src != null) {
            dst.type = src.type;
            dst.baseType = src.type;
            dst.flags = src.flags;
            dst.data = new short[src.data.length];
            ((Actor) dst).target = null;
            System.arraycopy(src.data, 0, dst.data, 0, dst.data.length);
        }

        return dst;
    }

    /**
     * Picks obj.sprite from a per-type data field or a fixed index, for example type 28 with
     * data[4] of 1 gives sprites[6] and otherwise sprites[9]. Types still without a sprite fall
     * back to configData[obj.type] when that entry is not negative.
     */
    public static void assignBlock(int type, GameObject obj) {
        obj.sprite = null;

        if (1 == type)
            eventFlags |= 0x800000L;

        switch (type) {
            case 0:
                obj.sprite = sprites[obj.data[4]];
                break;
            case 8:
                obj.sprite = sprites[obj.data[12]];
                break;
            case 28:
                if (obj.data[4] == 1)
                    obj.sprite = sprites[6];
                else obj.sprite = sprites[9];
                break;
            case 90:
                obj.sprite = sprites[obj.data[4]];
                break;
            case 48:
                obj.sprite = sprites[obj.data[4]];
                break;
            case 40:
                if (obj.data[8] == 1)
                    obj.sprite = sprites[6];
                break;
            case 23:
                if (obj.data[9] != 1 && obj.data[9] != 2)
                    obj.sprite = sprites[24];
                break;
            case 27:
                if (obj.data[5] == 11) {
                }
                break;
            case 7:
                obj.sprite = sprites[obj.data[10]];
                break;
        }

        // Uses obj.type rather than the parameter. Every caller here passes the same value.
        byte blockId = configData[obj.type];
        if (obj.sprite == null && blockId >= 0)
            obj.sprite = sprites[blockId];
    }
    /**
     * Exchange sort by ascending id from startFrom on, assuming earlier slots are already in
     * place. It then sets objectIdBase: ids 5, 9 and 12 give 12 - 3 + 1 = 10, so the next spawn
     * gets 13. Needs at least one object.
     */
    private static void sortObjects(int startFrom) {
        for (int i = startFrom; i < objectCount - 1; i++) {
            for (int j = i; j < objectCount; j++) {
                if (allObjects[i].id > allObjects[j].id) {
                    GameObject tmp = allObjects[i];
                    allObjects[i] = allObjects[j];
                    allObjects[j] = tmp;
                }
            }
        }
        objectIdBase = allObjects[objectCount - 1].id - objectCount + 1;
    }

    /**
     * Binary search over the id-sorted table. It first probes at hi, moves lo or hi to each probe
     * and stops when the midpoint repeats. Ids of zero or below return null at once.
     */
    public static GameObject findObject(int id) {
        if (id <= 0)
            return null;

        int hi = Math.min(objectCount - 1, id);
        int lo = Math.max(0, id - objectIdBase - 1);

        int result = hi;
        while (lo <= hi) {
            if (allObjects[result].id > id) {
                hi = result;
            } else if (allObjects[result].id < id) {
                lo = result;
            } else {
                return allObjects[result];
            }

            int next = (lo + hi) / 2;
            if (result == next)
                break;
            result = next;
        }
        return null;
    }

    /**
     * Activates and returns an object whose bit 31 is clear. Otherwise, if findQuestIndex knows
     * the id and its heightArray entry is negative, it runs that script and returns null.
     */
    public static GameObject acquireObject(int id) {
        if (id > 0) {
            GameObject obj = findObject(id);
            if (obj != null && (obj.flags & 0x80000000) == 0) {
                obj.activate();
                return obj;
            }

            int questIdx = findQuestIndex(id);
            if (questIdx >= 0 && heightArray[questIdx] < 0)
                runScript(questIdx);
        }
        return null;
    }

    /**
     * Works like acquireObject but sets the object's enabled state. For an id known only through
     * findQuestIndex, it clears the value-2 bit of that tileFlags entry instead.
     */
    public static GameObject lookupObject(int id, boolean state) {
        if (id > 0) {
            GameObject obj = findObject(id);
            if (obj != null && (obj.flags & 0x80000000) == 0) {
                obj.setEnabled(state);
                return obj;
            }

            int questIdx = findQuestIndex(id);
            if (questIdx >= 0)
                tileFlags[questIdx] &= ~2;
        }
        return null;
    }

    /**
     * Call once per frame before reading keys, to work out which keys went down and up since the
     * last call. A tap pressed and released between frames stays in bufferA for one call, so
     * wasKeyPressed sees it, and is cleared on the next call.
     */
    private static void advanceInput() {
        bufferA &= ~keysClearedMask;
        keysClearedMask = keysReleasedNow;
        keysReleasedNow = 0;
        // Pressed means held now but not at the last call, and released means the reverse.
        bufferC = ~bufferB & bufferA;
        bufferD = bufferB & ~bufferA;
        bufferB = bufferA;
        bufferHead--;
    }

    /**
     * Ignored unless InputController.keyHeld is set, and also ignored for keys locked by
     * setKeyLock. keyHoldTime records the blinkTick gap since the same key was last pressed.
     */
    public final void keyPressed(int keyCode) {
        if (!InputController.keyHeld) return;

        int flag = keyToMask(keyCode);
        if (bufferHead > 0 && (bufferTail & flag) != 0) return;

        bufferA |= flag;
        // A new press cancels any pending clear left by an earlier quick release.
        keysClearedMask &= ~flag;

        int idx = highestBit(flag);
        keyHoldTime[idx] = blinkTick - keyPressTime[idx];
        keyPressTime[idx] = blinkTick;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        int flag = keyToMask(keyCode);
        if (bufferHead > 0 && (bufferTail & flag) != 0) return;

        // A key that no frame has yet seen held is queued in keysReleasedNow instead of being
        // cleared, so the press is not lost.
        if ((flag & bufferB) == 0) {
            keysReleasedNow |= flag;
        } else {
            bufferA &= ~flag;
        }
    }

    /**
     * Ignores the keys in tail for the next head calls of advanceInput and drops their current
     * state.
     */
    public static void setKeyLock(int tail, int head) {
        bufferTail = tail;
        bufferHead = head;
        clearKeyBits(bufferTail);
    }

    private static boolean isKeyDown(int mask) {
        return (bufferA & mask) != 0;
    }

    public static boolean wasKeyPressed(int mask) {
        return (bufferC & mask) != 0;
    }

    public static boolean isKeyHeldOrPressed(int mask) {
        return ((bufferA | bufferC) & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return bufferC != 0;
    }

    public static void clearKeys() {
        int result = 0;
        bufferD = result;
        bufferC = result;
        bufferB = result;
        bufferA = result;
        keysClearedMask = result;
        keysReleasedNow = result;
    }

    private static void clearKeyBits(int mask) {
        System.out.println(" clearKey " + mask);

        int inv = ~mask;
        bufferA &= inv;
        bufferB &= inv;
        bufferC &= inv;
        bufferD &= inv;
        keysClearedMask &= inv;
        keysReleasedNow &= inv;
    }

    /**
     * Gives each supported key code its own bit, turning negative codes positive first. Codes 9
     * and 11 share a bit, and unknown codes give 0, which no mask test matches.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) keyCode = -keyCode;
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 2:  return 4096;
            case 1:  return 1024;
            case 5:  return 8192;
            case 6:  return 2048;
            case 21: return 65536;
            case 20: return 16384;
            case 9: case 11: return 2097152;
            case 22: return 32768;
            case 42: return 262144;
            case 35: return 524288;
            default: return 0;
        }
    }

    public final void pointerPressed(int x, int y) {
        inputHandler.onPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        inputHandler.onRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        inputHandler.onDrag(x, y);
    }

    /**
     * Returns the index of the highest set bit, narrowing by 16, 8, 4, 2 and 1 bits. For 32 the
     * thresholds run 256, then 16 (match, pos 4), then 64, then 32 (match, pos 5). Values below 2,
     * including 0, give 0.
     */
    private static int highestBit(int value) {
        int pos = 0;
        int threshold;
        if (value >= 65536) {
            pos = 16;
            threshold = 16777216;
        } else {
            threshold = 256;
        }

        int shifted;
        if (value >= threshold) {
            pos += 8;
            shifted = threshold << 4;
        } else {
            shifted = threshold >> 4;
        }

        if (value >= shifted) {
            pos += 4;
            threshold = shifted << 2;
        } else {
            threshold = shifted >> 2;
        }

        if (value >= threshold) {
            pos += 2;
            shifted = threshold << 1;
        } else {
            shifted = threshold >> 1;
        }

        if (value >= shifted) {
            pos++;
        }

        return pos;
    }

    /**
     * Returns a value from the smaller bound to the larger, both included, in either argument
     * order. For 3 and 7, the non-negative draw is taken modulo 5 and then shifted up by 3.
     */
    public static int randomRange(int a, int b) {
        if (b == a) return a;
        if (b < a) { int t = a; a = b; b = t; }

        int val = random.nextInt();
        if (val < 0) val = -val;

        val %= b - a + 1;
        val += a;
        return val;
    }

    /**
     * Must run before any loader or release method, since they all index these 23-slot arrays.
     */
    private static void initSoundTables() {
        soundClips = new ByteArrayInputStream[23];
        soundNames = new String[23];
    }

    /**
     * Reads 16 records from the /sound resource into slots 0 to 15. Each record is a UTF name, an
     * int length and that many bytes, wrapped in a stream. A failure is printed and leaves the
     * later slots empty.
     */
    private static void loadSoundsA() {
        try {
            DataInputStream dis = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));

            for (int i = 0; i < 16; i++) {
                System.gc();
                soundNames[i] = dis.readUTF();
                byte[] data = new byte[dis.readInt()];
                dis.readFully(data, 0, data.length);
                soundClips[i] = new ByteArrayInputStream(data);
            }

            dis.close();
            currentSoundId = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same record format as loadSoundsA, filling slots 16 to 18 from /sound3.
     */
    private static void loadSoundsB() {
        try {
            DataInputStream dis = new DataInputStream("/sound3".getClass().getResourceAsStream("/sound3"));

            for (int i = 0; i < 3; i++) {
                System.gc();
                soundNames[16 + i] = dis.readUTF();
                byte[] data = new byte[dis.readInt()];
                dis.readFully(data, 0, data.length);
                soundClips[16 + i] = new ByteArrayInputStream(data);
            }

            dis.close();
            currentSoundId = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills slot 22 from /sound2. It returns at once while that clip is still loaded, and
     * unloadSoundC lets it load again.
     */
    private static void loadSoundsC() {
        if (soundClips[22] != null) return;

        try {
            DataInputStream dis = new DataInputStream("/sound2".getClass().getResourceAsStream("/sound2"));

            for (int i = 0; i < 1; i++) {
                System.gc();
                soundNames[22 + i] = dis.readUTF();
                byte[] data = new byte[dis.readInt()];
                dis.readFully(data, 0, data.length);
                soundClips[22 + i] = new ByteArrayInputStream(data);
            }

            dis.close();
            currentSoundId = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void unloadSoundC() {
        soundClips[22] = null;
    }

    private static void unloadSoundsHigh() {
        soundClips[19] = null;
        soundClips[20] = null;
        soundClips[21] = null;
    }

    /**
     * Closes the player and drops every clip. releaseSoundsLow drops only slots 0 to 15 and the
     * player reference, without closing the player.
     */
    private static void releaseSounds() {
        if (soundPlayer != null) {
            try { soundPlayer.close(); } catch (Exception ex) {}
        }
        for (int i = 0; i < soundClips.length; i++)
            soundClips[i] = null;
        soundPlayer = null;
    }

    private static void releaseSoundsLow() {
        for (int i = 0; i < 16; i++)
            soundClips[i] = null;
        soundPlayer = null;
    }

    /**
     * Groups used by canPlaySound: A covers 11 to 15, B covers 19 to 21, and C covers every id
     * below 19 except 11, 12 and 13. So 14 and 15 belong to both A and C.
     */
    private static boolean isSoundGroupA(int id) {
        return id >= 11 && id <= 15;
    }

    private static boolean isSoundGroupB(int id) {
        return id >= 19 && id <= 21;
    }

    private static boolean isSoundGroupC(int id) {
        if (id != 12 && id != 13 && id != 11)
            return id < 19;
        return false;
    }

    public static void playEvent(int id) {
        startSoundThread(id, 1);
    }

    /**
     * Sound is on if either the music bit or the effects bit is set in defaultMode.
     */
    private static boolean soundEnabled() {
        return (defaultMode & flagSfx) != 0 || (defaultMode & flagMusic) != 0;
    }

    /**
     * With music off, groups A and B are refused, and with effects off, group C is refused except
     * id 15. While a clip is playing, clip 22 or a group A or B clip blocks everything, and a
     * group C clip blocks another group C one: with clip 5 playing, 7 is refused.
     */
    private static boolean canPlaySound(int id) {
        if (!soundEnabled() || id < 0) return false;

        if ((defaultMode & flagMusic) == 0 && (isSoundGroupB(id) || isSoundGroupA(id)))
            return false;

        if ((defaultMode & flagSfx) == 0 && isSoundGroupC(id) && id != 15)
            return false;

        if (soundPlayer != null && soundPlayer.getState() == Player.STARTED) {
            if (currentSoundId == 22
                    || isSoundGroupA(currentSoundId)
                    || isSoundGroupB(currentSoundId))
                return false;
            if (isSoundGroupC(id) && isSoundGroupC(currentSoundId))
                return false;
        }

        return true;
    }

}
