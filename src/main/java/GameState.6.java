/*
 * Holds the game's shared state in static fields and drives the item menu, the save system and the
 * terrain grid. `drawMenu` runs each frame: it repaints the static panel only when `needsRedraw`
 * is set, draws the buttons in their held or released state, and then turns key presses into
 * changes of mode, category, selection or a pending chat. Saves go to the record store "DH3":
 * record 1 holds the packed settings, and record `saveSlot + 2` holds the packed checkpoint of
 * each slot. Each pack method writes a field order that its unpack method reads back in the same
 * order. Terrain queries turn fixed-point positions into indices of a row-major grid of 22-pixel
 * cells.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas whose constructor publishes itself through `instance`; almost everything
 * else is static, so all callers share one copy.
 */
public final class GameState extends Canvas
implements Runnable {

    /**
     * The constructor sets `panelTop` to 150 and `panelBottom` to 40 below it, which is 190.
     */
    public static int panelTop;
    public static int panelBottom;
    public static InputController input;
    public static boolean isPaused = false;
    public static boolean isRunning = false;
    public static byte saveSlot = 0;
    public static int soundVolume = 5;

    /**
     * Only the row count of this table is used here: `drawMenu` cycles `cacheIndex3` through 0 to
     * `appData.length - 1`, which is 0 to 5.
     */
    public static int[][] appData = new int[][]{
      {0, 9, 1224, -1},
      {1, 10, 1225, -1},
      {2, 12, 1227, -1},
      {3, 13, 1228, -1},
      {4, 16, 1231, -1},
      {5, 17, 1232, 0}
    };

    /**
     * In `drawMenu`, `cacheIndex3` is the current category, `cacheIndex2` is the selected position
     * in `cache1`, `phase` is the first visible row, and `lastScore` is the number of visible
     * rows.
     */
    public static int menuSelection = 0;
    public static int menuColumns = 2;
    public static int mode = 0;
    public static int cacheIndex3 = 0;
    /**
     * In `drawMenu` this flag means focus is inside the list. While it is false, left and right
     * switch between modes 4 and 5 instead of moving through categories.
     */
    public static boolean isMusicOn = true;
    public static boolean isSoundOn = false;
    public static int cacheIndex2 = 0;
    public static int[] cache1 = null;
    public static short scrollStepX = 2;
    public static short scrollStepY = 2;
    public static int levelIndex = 2;
    public static int scoreIndex = 4;
    /**
     * `saveRecords` sets this column of `saveData` to 1 for a slot once its checkpoint is written,
     * and `loadRecords` checks it before reading the checkpoint back.
     */
    public static int savedIndex = 5;
    public static int timeIndex = 6;
    public static int healthIndex = 8;
    public static int armorIndex = 9;
    public static int coinsIndex = 10;
    public static int killsIndex = 11;
    public static byte[][] saveData = (byte[][]) null;
    public static int phase = 0;
    public static int findIndex = -1;
    public static int lastScore;
    public static int[] itemCache = null;
    public static int frameCounter = 0;
    public static int tickCounter = 0;
    public static String name = "";
    public static int speedFactor = 1;
    public static int offsetCounter = 0;
    public static int stepSize = 1;
    public static byte[] slotMarkers = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int titleIconY = 30;
    public static int selectIconY = 42;
    public static int backIconY = 32;
    public static short[] itemTypes;
    public static short[] itemIds;
    public static byte[] itemFlags;
    /**
     * `packSettings` starts writing at offset 56. The 4×30 shorts of `slotStats` take 240 bytes,
     * so the progress data and names begin at offset 296.
     */
    public static byte[] settingsBuffer = new byte[1024];
    /**
     * The whole 2048 bytes are stored as the checkpoint record, whatever size `packCheckpoint`
     * actually used.
     */
    public static byte[] checkpointBuffer = new byte[2048];
    public static GameContext context = new GameContext();
    public static boolean initialized = false;
    public static int showChat = -1;
    public static int menuStringCursor;
    public static Sprite[] uiSprites = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][] mapLayers;
    public static Sprite[] cursorSprites = new Sprite[3];
    public static byte[] dataBytes;
    public static int areaIndex;
    public static boolean switchState;
    public static int originX;
    public static int originY;
    public static Hero hero;
    public static Vector effectList = new Vector(20);
    public static Vector eventList = new Vector(10);
    public static Graphics mainGraphics;
    public static boolean needsRedraw = true;
    public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
    public static int pendingPoints = 0;
    public static int pendingCoins = 0;
    public static int lastPoints = 0;
    public static int lastCoins = 0;
    public static DataInputStream dataStream;
    /**
     * One row of 30 shorts per save slot. In the code shown, index 8 is health, 9 is armor, 10
     * collects coins, 21 collects points, and 29 holds a flag that stops checkpoint loading after
     * the trigger block.
     */
    public static short[][] slotStats = new short[GameState.playerNames.length][30];
    public static MIDlet midlet;
    public static GameState instance;
    public static boolean mapDirty;
    /**
     * Single-element arrays that `initMapView` fills with the map size, so callers can read the
     * values through a shared reference.
     */
    public static int[] maxColsOut = new int[1];
    public static int[] maxRowsOut = new int[1];
    public static int mapColumns;
    public static int mapRows;
    public static int scrollDelay;
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    public static GameObject focusObject;
    public static boolean cameraDirty;
    public static Actor activeActor;
    public static boolean showTransition = true;
    public static GameObject[] objects;
    public static int objectCount;
    public static int[][] triggerData;
    public static int triggerCount;

  /**
   * Draws and runs the item menu for modes 4 and 5. The background, title and list are drawn only
   * on frames where `needsRedraw` is set; the buttons and input handling run every frame.
   */
  private static void drawMenu(Graphics g)
  {
    // Cleared before drawing, so the static layer is painted once. Every branch below that changes
    // the list, mode or selection sets the flag again.
    if (needsRedraw) {
      needsRedraw = false;
      g.setClip(0, 0, 400, 240);

      fillGradient(g, 0, 0, 400, 240, 2234896, 5391404, false, false);
      drawText(g, lookupString(1204 + (mode - 4)), 200, 13, 17, 1, 0);
      g.setColor(16777215);
      if (!isMusicOn) {
        g.drawRoundRect(133, 5, 135, 25, 6, 6);
        g.setColor(2103312);
      }
      g.drawRoundRect(15, 38, 370, 155, 10, 10);

      switch (mode) {
      case 4:
        drawBagList(g, -20);
        drawHud(g, 50, 150);
        if ((cache1 != null) && (canAfford(cache1[cacheIndex2]))) {
        }
        break;
      case 5:
        drawBagList(g, -20);
        drawHud(g, 50, 150);
        if ((isMusicOn) && (cache1 != null) && (hasUsableCopy(cache1[cacheIndex2]))) {
          drawMenuIcon(0, selectIconY);
        }
        break;
      default:
        break;
      }
    }

    drawMenuIcon(2, titleIconY);
    if (!isMusicOn) {
      drawMenuIcon(0, backIconY);
    }

    // Each button has a pair of tiles: the even tile (22 or 24) is shown while its key is held and
    // input is enabled, otherwise the odd tile (21 or 23). Outside the list, the buttons sit near
    // the top corners; inside the list, they move lower and inward.
    if (!isMusicOn) {
      if (InputController.isButtonHeld(4) && isInputEnabled())
        sprites[30].drawTile(mainGraphics, 22, 20, 20, 0);
      else {
        sprites[30].drawTile(mainGraphics, 21, 20, 20, 0);
      }

      if (InputController.isButtonHeld(6) && isInputEnabled())
        sprites[30].drawTile(g, 24, 380, 20, 0);
      else {
        sprites[30].drawTile(g, 23, 380, 20, 0);
      }
    }
    else
    {
      if (InputController.isButtonHeld(4) && isInputEnabled())
        sprites[30].drawTile(mainGraphics, 22, 70, 60, 0);
      else {
        sprites[30].drawTile(mainGraphics, 21, 70, 60, 0);
      }

      if (InputController.isButtonHeld(6) && isInputEnabled())
        sprites[30].drawTile(g, 24, 330, 60, 0);
      else {
        sprites[30].drawTile(g, 23, 330, 60, 0);
      }

      // The up and down arrows are drawn only when the list has more than three entries.
      if (cache1 != null && cache1.length > 3) {
        if (InputController.isButtonHeld(2) && isInputEnabled())
          sprites[30].drawTile(mainGraphics, 10, 200, 70, 0);
        else {
          sprites[30].drawTile(mainGraphics, 9, 200, 70, 0);
        }

        if (InputController.isButtonHeld(8) && isInputEnabled())
          sprites[30].drawTile(mainGraphics, 16, 200, 175, 0);
        else
          sprites[30].drawTile(mainGraphics, 15, 200, 175, 0);
      }
    }
    if ((mode == 4) && (cache1 != null) && (canAfford(cache1[cacheIndex2]))) {
      drawMenuIcon(0, backIconY);
    }

    if (isMusicOn)
    {
      // left / right: switch category
      if (wasKeyPressed(4112)) {
        isSoundOn = true;
        playEvent(17);
        // Category wrap: with six rows in `appData`, stepping left from 0 gives -1, which becomes
        // 5.
        cacheIndex3 -= 1;
        if (cacheIndex3 < 0)
          cacheIndex3 = (appData.length - 1);
        resetScroll();
        // The list is rebuilt for the new category, with the second argument true only in mode 5.
        cache1 = listItemsOfType(cacheIndex3, mode != 4);
        needsRedraw = true;
      }
      else if (wasKeyPressed(8256)) {
        isSoundOn = true;
        playEvent(17);
        cacheIndex3 += 1;
        if (cacheIndex3 > appData.length - 1)
          cacheIndex3 = 0;
        resetScroll();
        cache1 = listItemsOfType(cacheIndex3, mode != 4);
        needsRedraw = true;
      }

      // up / down: move through the list, fire: pick the item
      if (wasKeyPressed(1028)) {
        if (cache1 != null) {
          playEvent(17);
          cacheIndex2 -= 1;
          // Wrapping from the first entry to the last also moves the window to the end. For
          // example, with 10 entries and `lastScore` 4, `cacheIndex2` becomes 9 and `phase`
          // becomes 6, so rows 6 to 9 are visible.
          if (cacheIndex2 < 0) {
            cacheIndex2 = (cache1.length - 1);
            phase = (cache1.length - lastScore);
          }
          // Keeps the selection inside the window when moving up past its first row.
          if (cacheIndex2 < phase) {
            phase = cacheIndex2;
          }
          needsRedraw = true;
        }
      } else if (wasKeyPressed(2304)) {
        if (cache1 != null) {
          playEvent(17);
          cacheIndex2 += 1;
          if (cacheIndex2 > cache1.length - 1) {
            cacheIndex2 = 0;
            phase = 0;
          }
          // Scrolls one row when the selection passes the bottom of the window. For example, with
          // `phase` 0 and `lastScore` 4, moving to entry 4 sets `phase` to 1.
          if (cacheIndex2 >= phase + lastScore) {
            phase += 1;
          }
          needsRedraw = true;
        }
      } else if (wasKeyPressed(65536)) {
        // Fire does nothing without a list. In mode 4 the entry must pass `canAfford`, and in mode
        // 5 it must pass `hasUsableCopy`. When the check passes, chat 38 or 37 is queued and
        // `findIndex` records the chosen item.
        if (cache1 == null)
          return;
        if ((mode == 4) && (!canAfford(cache1[cacheIndex2]))) {
          return;
        }
        menuStringCursor = 1;
        if (mode == 4) {
          showChat = 38;
        } else {
          if (!hasUsableCopy(cache1[cacheIndex2])) {
            return;
          }
          showChat = 37;
        }
        playEvent(18);
        findIndex = cache1[cacheIndex2];
        needsRedraw = true;
      }
    }
    else if ((!wasKeyPressed(16)) && (!wasKeyPressed(4096))) {
      if ((!wasKeyPressed(64)) && (!wasKeyPressed(8192))) {
        if (wasKeyPressed(81952)) {
          playEvent(18);
          isMusicOn = true;
          resetScroll();
          refreshScreen();
        }
      } else {
        // toggle between the two list modes (4 and 5)
        isSoundOn = true;
        playEvent(17);
        // Toggle arithmetic: mode 4 gives 5 % 2 = 1, plus 4, which is 5. Mode 5 gives 6 % 2 = 0,
        // plus 4, which is 4.
        mode += 1;
        mode %= 2;
        mode += 4;
        resetScroll();
        cache1 = listItemsOfType(cacheIndex3, mode != 4);
        needsRedraw = true;
      }
    } else {
      isSoundOn = true;
      playEvent(17);
      // From mode 4 this gives 3 % 2 = 1, so 5; from mode 5 it gives 4 % 2 = 0, so 4. With only
      // two modes, both directions toggle.
      mode -= 1;
      mode %= 2;
      mode += 4;
      resetScroll();
      cache1 = listItemsOfType(cacheIndex3, mode != 4);
      needsRedraw = true;
    }

    // Back outside the list leaves the menu, setting mode 0 and chat 2. Back inside the list only
    // returns focus outward, resetting the category and selection to 0.
    if (wasKeyPressed(32768)) {
      isSoundOn = true;
      playEvent(16);
      if (!isMusicOn) {
        showChat = 2;
        showTransition = true;
        mode = 0;
        refreshScreen();
        return;
      }
      isMusicOn = false;

      cacheIndex3 = 0;
      cache1 = listItemsOfType(cacheIndex3, mode != 4);
      refreshScreen();

      playEvent(16);
      cacheIndex2 = 0;
    }
  }

  /**
   * Rebuilds the list for category 0 with the flag false, which is the same argument `drawMenu`
   * passes in mode 4.
   */
  public static void resetStage() {
    cacheIndex3 = 0;
    cache1 = listItemsOfType(cacheIndex3, false);
  }

    /**
     * Before serialising, pending points and coins are added to the current slot (indices 21 and
     * 10), copied into `lastPoints` and `lastCoins`, and then zeroed, so each pending amount is
     * added only once. Field order must match `unpackSettings`.
     */
    private static void packSettings() {
        int pos = 56;
        if (pendingPoints > 0) {
            slotStats[saveSlot][21] += pendingPoints;
        }

        if (pendingCoins > 0) {
            slotStats[saveSlot][10] += pendingCoins;
            // The hero receives event 17 only when coins were actually added.
            hero.handleEvent(null, 17, 0, 0, 0);
        }

        lastPoints = pendingPoints;
        lastCoins = pendingCoins;
        pendingPoints = 0;
        pendingCoins = 0;

        for(int i = 0; i < slotStats.length; ++i) {
            for(int j = 0; j < slotStats[i].length; ++j) {
                writeShort(settingsBuffer, pos, slotStats[i][j]);
                pos += 2;
            }
        }

        pos = saveProgress(settingsBuffer, pos);

        for(int i = 0; i < playerNames.length; ++i) {
            pos = writeString(settingsBuffer, pos, playerNames[i]);
        }
    }

    /**
     * Reads back exactly what `packSettings` wrote, in the same order and from the same offset 56.
     * It does not restore the pending counters.
     */
    private static void unpackSettings() {
       int pos = 56;

       for(int i1 = 0; i1 < slotStats.length; ++i1) {
          for(int i2 = 0; i2 < slotStats[i1].length; ++i2) {
             slotStats[i1][i2] = readShort(settingsBuffer, pos);
             pos += 2;
          }
       }

       pos = loadProgress(settingsBuffer, pos);

       // Recreates the four name slots if the array was cleared, so the loop below has somewhere
       // to store them.
       if (playerNames == null)
          playerNames = new String[4];

       // each name is stored as a length followed by its bytes
       for(int i = 0; i < playerNames.length; ++i) {
          short length = readShort(settingsBuffer, pos);
          pos += 2;
          playerNames[i] = readString(settingsBuffer, pos, length);
          pos += length;
       }
    }

  /**
   * Layout: level header, map state and triggers; a switch byte; a constant -1 byte; the area
   * byte; one byte per item flag; five shorts (active actor id, or 0 when there is none, then the
   * four camera bounds); then each object's own `save` data.
   */
  private static void packCheckpoint()
  {
    int pos = writeLevelHeader(checkpointBuffer, 0);
    pos = writeMapState(checkpointBuffer, pos);
    pos = writeTriggers(checkpointBuffer, pos);

    checkpointBuffer[pos++] = (byte)(switchState ? 1 : 0);
    checkpointBuffer[pos++] = -1;
    checkpointBuffer[pos++] = (byte)areaIndex;

    for (int i = 0; i < itemFlags.length; i++) {
      checkpointBuffer[pos++] = itemFlags[i];
    }

    writeShort(checkpointBuffer, pos, activeActor == null ? (short)0 : (short)activeActor.id);
    pos += 2;
    writeShort(checkpointBuffer, pos, (short)minCameraX);
    pos += 2;
    writeShort(checkpointBuffer, pos, (short)maxCameraX);
    pos += 2;
    writeShort(checkpointBuffer, pos, (short)minCameraY);
    pos += 2;
    writeShort(checkpointBuffer, pos, (short)maxCameraY);
    pos += 2;

    for (int i = 0; i < objectCount; i++) {
      pos = objects[i].save(checkpointBuffer, pos);
    }
    System.out.println("SaveCheckpoint, size:" + pos);
  }

  /**
   * Reads the checkpoint in the order `packCheckpoint` wrote it. When slot stat 29 is 1, it
   * returns right after the trigger block and leaves the rest of the current state in place.
   */
  private static void unpackCheckpoint()
  {
    prepareCheckpointLoad();

    int pos = readLevelHeader(checkpointBuffer, 0);
    pos = readMapState(checkpointBuffer, pos);
    pos = readTriggers(checkpointBuffer, pos);

    if (slotStats[saveSlot][29] == 1) {
      return;
    }

    // Bit 2 of every item flag is cleared and the item refreshed before the objects are reset.
    for (int i = 0; i < itemIds.length; i++) {
      itemFlags[i] &= ~2;
      updateItem(i);
    }

    resetLevelObjects();

    for (int i = 0; i < triggerCount; i++) {
      triggerData[i][4] = 0;
    }

    focusObject = hero;

    // If the stored switch byte differs from the current `switchState`, `resetObjectFlags` runs,
    // which also forces `switchState` to false.
    if (checkpointBuffer[(pos++)] != (switchState ? 1 : 0)) {
      resetObjectFlags();
    }
    // Skips the constant -1 byte written by `packCheckpoint`.
    pos++;
    areaIndex = checkpointBuffer[(pos++)];

    effectList.removeAllElements();
    eventList.removeAllElements();

    // Item flags are taken from the buffer, with bit 2 cleared again after the copy.
    for (int i = 0; i < itemFlags.length; i++) {
      itemFlags[i] = checkpointBuffer[(pos++)];
      itemFlags[i] &= ~2;
    }

    // drop objects flagged for removal; removeObject shifts the array
    for (int i = 0; i < objectCount; i++) {
      // Objects whose sign bit is set are removed before the per-object load loop; the `i--`
      // re-checks the index that a later object now occupies.
      if ((objects[i].flags & 0x80000000) != 0) {
        removeObject(objects[i]);
        i--;
      }
    }

    // The stored id is resolved back to an object through `findObject` and cast to `Actor`.
    activeActor = (Actor)findObject(readShort(checkpointBuffer, pos));
    pos += 2;
    minCameraX = readShort(checkpointBuffer, pos);
    pos += 2;
    maxCameraX = readShort(checkpointBuffer, pos);
    pos += 2;
    minCameraY = readShort(checkpointBuffer, pos);
    pos += 2;
    maxCameraY = readShort(checkpointBuffer, pos);
    pos += 2;

    for (int i = 0; i < objectCount; i++) {
      pos = objects[i].load(checkpointBuffer, pos);
    }

    // Health and armor come from the slot stats, not from the checkpoint bytes.
    hero.health = slotStats[saveSlot][8];
    hero.armor = slotStats[saveSlot][9];
    hero.handleEvent(null, 21, 0, 0, 0);
    hero.setAction(0);

    // Once positions and bounds are restored, the camera, layers and objects are recomputed and
    // the map is marked for redraw.
    cameraDirty = true;
    scrollDelay = 0;
    updateCamera();
    refreshLayers();
    refreshObjects();
    mapDirty = true;
    System.out.println("LoadCheckpoint, size:" + pos);
    hero.afterLoad();
    updateStatus();
    resetInput();
  }

    // bit 1: settings (record 1), bit 2: checkpoint of the current slot (record slot + 2)
    private static void loadRecords(int who) {
        try {
            RecordStore handle = RecordStore.openRecordStore("DH3", true);
            int records = handle.getNumRecords();
            if (records <= 0) {
                handle.closeRecordStore();
                saveRecords(who);
            } else {
                if ((who & 1) != 0) {
                    handle.getRecord(1, settingsBuffer, 0);
                    unpackSettings();
                }

                if ((who & 2) != 0 && (saveData[saveSlot][savedIndex] == 1 || slotStats[saveSlot][29] == 1)) {
                    handle.getRecord(saveSlot + 2, checkpointBuffer, 0);
                    unpackCheckpoint();
                }

                handle.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On first use it creates `playerNames.length + 1` empty records, numbered 1 to 5: record 1
     * for settings and records 2 to 5 for slots 0 to 3. The checkpoint is packed before the
     * settings, and its saved flag is set only after `setRecord` succeeds.
     */
    public static void saveRecords(int who) {
        try {
            RecordStore r = RecordStore.openRecordStore("DH3", true);
            int records = r.getNumRecords();
            if (records <= 0) {
                for(int i = 0; i <= playerNames.length; ++i) {
                    r.addRecord((byte[])null, 0, 0);
                }
            }
            if((who & 2) != 0) {
                packCheckpoint();
                r.setRecord(saveSlot + 2, checkpointBuffer, 0, checkpointBuffer.length);
                saveData[saveSlot][savedIndex] = 1;
            }
            if((who & 1) != 0) {
                packSettings();
                r.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
            }
            r.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current slot's checkpoint record with empty data, but only when the store
     * already has records. `saveData` is left unchanged.
     */
    private static void clearSaveSlot() {
        try {
            RecordStore r = RecordStore.openRecordStore("DH3", true);
            int records = r.getNumRecords();
            if (records > 0) {
                r.setRecord(saveSlot + 2, (byte[])null, 0, 0);
            }

            r.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the whole store. The next open creates it empty, and `saveRecords` then recreates
     * the five records.
     */
    private static void deleteAllRecords() {
        try {
            RecordStore.deleteRecordStore("DH3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each construction replaces `instance` and creates a new `InputController`. The `initialized`
     * flag only changes from false to true.
     */
    public GameState() {
      this.setFullScreenMode(true);
      instance = this;
      if (!initialized) {
        initialized = true;
      }
      input = InputController.create(this);
      panelTop = 150;
      panelBottom = 40 + panelTop;
    }

  /**
   * Input counts as enabled only in touch phases 0 and 2; any other phase returns false.
   */
  private static boolean isInputEnabled()
  {
    if ((InputController.touchPhase != 0) && (InputController.touchPhase != 2)) {
      return false;
    }
    return true;
  }

  /**
   * True only during touch phase 1 with the point strictly inside the rectangle, so points on the
   * edges do not count.
   */
  private static boolean isPressedIn(int x, int y, int w, int h) {
    if ((InputController.touchPhase == 1) && (InputController.touchX > x) && (InputController.touchX < x + w) && (InputController.touchY > y) && (InputController.touchY < y + h)) {
      return true;
    }
    return false;
  }

  /**
   * The same strict bounds test as `isPressedIn`, but it accepts the phases allowed by
   * `isInputEnabled`.
   */
  private static boolean isTappedIn(int x, int y, int w, int h)
  {
    if ((isInputEnabled()) && (InputController.touchX > x) && (InputController.touchX < x + w) && (InputController.touchY > y) && (InputController.touchY < y + h)) {
      return true;
    }
    return false;
  }

  /**
   * Little-endian: the bytes 0x34 then 0x12 give 0x1234, which is 4660. At end of stream, `read`
   * returns -1, which the mask turns into 0xFF.
   */
  public static int readUnsignedShort(DataInputStream dis) throws IOException {
    return (dis.read() & 0xFF) + ((dis.read() & 0xFF) << 8);
  }

  /**
   * Same byte order, narrowed to a signed short, so 0xFF 0xFF gives -1.
   */
  public static short readShort(DataInputStream dis) throws IOException {
    return (short)((dis.read() & 0xFF) + ((dis.read() & 0xFF) << 8));
  }

  /**
   * Four little-endian bytes: the lowest byte comes first and the highest byte is shifted left by
   * 24.
   */
  public static int readInt(DataInputStream dis) throws IOException {
    return (dis.read() & 0xFF) + ((dis.read() & 0xFF) << 8) + ((dis.read() & 0xFF) << 16)
            + ((dis.read() & 0xFF) << 24);
  }

  /**
   * Any exception is ignored.
   */
  private static byte[] readBytes(DataInputStream dis, int length) {
    byte[] out = new byte[length];
    try {
      dis.readFully(out);
    }
    catch (Exception localException) {
    }
    return out;
  }

  /**
   * Positions carry 8 fractional bits, so `>> 8` gives pixels. For example, x = 5632 becomes pixel
   * 22, which is column 1 when `originX` is 0.
   */
  public static byte getTerrainAt(int x, int y)
  {
    return getTerrainByIndex(cellIndexAt(x >> 8, y >> 8));
  }

  /**
   * A cell holding -1 reads as 31. Any index outside `dataBytes`, including the -1 from
   * `cellIndexAt`, reads as 30.
   */
  public static byte getTerrainByIndex(int index)
  {
    if ((index >= 0) && (index < dataBytes.length)) {
      if (dataBytes[index] == -1) {
        return 31;
      }
      return dataBytes[index];
    }
    return 30;
  }

  // map cells are 22 pixels square
  public static int cellIndexAt(int x, int y)
  {
    int dx = x - originX;
    int dy = y - originY;
    if ((dx >= 0) && (dy >= 0)) {
      int column = dx / 22;
      int row = dy / 22;
      if ((column < mapColumns) && (row < mapRows)) {
        return row * mapColumns + column;
      }
    }
    return -1;
  }

  /**
   * Out-of-range indices, including -1, are ignored.
   */
  private static void setTerrainByIndex(int index, byte value) {
    if ((index >= 0) && (index < dataBytes.length)) {
      dataBytes[index] = value;
    }
  }

  private static void setTerrainAt(int x, int y, byte value)
  {
    setTerrainByIndex(cellIndexAt(x >> 8, y >> 8), value);
  }

  /**
   * Terrain reads switch to layer 6. `originX` is reset to 0 but `originY` keeps its value.
   */
  private static void initMapView()
  {
    originX = 0;

    dataBytes = mapLayers[6];

    minCameraX = originX;
    // The camera range is the map size in pixels minus the view: 400 wide and 201 high. For
    // example, 30 columns give 660 - 400 = 260.
    maxCameraX = minCameraX + mapColumns * 22 - 400;
    minCameraY = originY;
    maxCameraY = minCameraY + mapRows * 22 - 201;

    cameraDirty = true;
    updateCamera();
    mapDirty = true;

    maxColsOut[0] = mapColumns;
    maxRowsOut[0] = mapRows;
  }

  /**
   * `switchState` is set to false just before `delay` is computed, so both cursor sprites always
   * get a frame delay of 0.
   */
  private static void resetObjectFlags()
  {
    switchState = false;
    int delay = switchState ? 1 : 0;
    cursorSprites[0].frameDelay = delay;
    cursorSprites[1].frameDelay = delay;

    for (int j = 0; j < objectCount; j++) {
      GameObject n;
      // Objects with bit 0x100 lose bit 0x08000000 (`0xf7ffffff` is its complement) and call
      // `restoreState` when bit 0x400000 is set. All other objects get 0x800000 set only when both
      // 0x80 and 0x10000 are set, then 0x08000000 is set and 0x10000 cleared.
      if (((n = objects[j]).flags & 0x100) != 0) {
        n.flags &= 0xf7ffffff;
        if ((n.flags & 0x400000) != 0)
          n.restoreState();
      }
      else {
        if (((n.flags & 0x80) != 0) && ((n.flags & 0x10000) != 0))
          n.flags |= 0x800000;
        else {
          n.flags &= ~0x800000;
        }
        n.flags |= 0x8000000;
        n.flags &= ~0x10000;
      }
    }

    // Zeroes column 4 of every trigger, the same reset `unpackCheckpoint` performs.
    for (int j = 0; j < triggerCount; j++) {
      triggerData[j][4] = 0;
    }

    mapDirty = true;
  }

}
