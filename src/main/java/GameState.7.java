/*
 * Runs a MIDP canvas game as a screen state machine driven by repeated paint calls. Each paint
 * throttles to about one frame per 100 ms, advances input, then switches on nextScreen to draw the
 * current screen and read its keys. A screen moves on by assigning nextScreen, usually with
 * markDirty. Shared static fields carry state between frames: backdropDrawn gates one-time drawing
 * of static content, loadPhase holds loading progress, and saveData[saveSlot][STAT_MAP_ROW] holds
 * the current map index. After the switch, shared overlays are drawn and finishFrame closes the
 * frame.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
    /**
     * Used as the clip height and scroll height of the scrolling text on screens 22 and 26.
     */
    public static int state;
    /**
     * When the scrolling text finishes, popupTimer restarts at layoutLimit * 1000, so the scroll
     * restarts from this row.
     */
    public static int layoutLimit;
    public static boolean menuFlag = false;
    public static boolean gameFlag = false;
    public static InputController inputController;
    /**
     * The rows have 10, 10, 9 and 8 entries, so any column index must be checked against the
     * length of its own row.
     */
    public static String[][] keyboardRows = {{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"},
            {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"}, {"A", "S", "D", "F", "G", "H", "J", "K", "L"},
            {"Z", "X", "C", "V", "B", "N", "M", "-"}};
    /**
     * When true and the screen is 2, four 100x50 outlines labelled 1, 3, 7 and 9 are drawn at y =
     * 50 over the finished frame.
     */
    public static boolean showTouchZones = false;
    /**
     * On screen 2 this replaces stepGameplay with direct view moves of 3072 units per frame.
     */
    public static boolean freeCamera = false;
    public static boolean gridFlag = false;
    public static boolean overlayFlag = false;
    /**
     * Consumed on screen 2: the map row is advanced and control passes to screen 11, which saves
     * and either loads the next map or shows the ending.
     */
    public static boolean dropRequested = false;
    /**
     * First index into saveData and playerStats, so it must stay below both outer lengths.
     */
    public static byte saveSlot = 0;
    public static int ITEM_ID_COL = 1;
    public static int heroSkinIdx = 2;
    public static int heroMapIdx = 3;
    public static int mapIndex = 0;
    public static int difficulty = 1;
    public static int coinsCollected = 0;
    public static boolean firstRun = true;
    public static boolean isDirty = false;
    public static byte[][] costTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    public static short hpRegenPerVit = 2;
    public static short frameDelay = 5;
    public static short cellHeight = 2;
    public static short cursorStep = 3;
    public static int STAT_VIT = 3;
    /**
     * Index in the current save row that screen 11 clears to 0 before it loads the next map.
     */
    public static int SAVED_FLAG_INDEX = 5;
    /**
     * Index in saveData[saveSlot] of the current map. Screen 11 clamps it to sequenceBytes.length
     * - 1. sfxIds has the same 10 entries, so a clamped value also indexes sfxIds safely on screen
     * 1.
     */
    public static int STAT_MAP_ROW = 8;
    /**
     * Starts null. Screens 1, 2, 9 and 11 index it, so it must be filled before any of them runs.
     */
    public static byte[][] saveData = (byte[][]) null;
    public static int[] choices = null;
    public static int centerX = 200;
    public static int lastX = 0;
    public static int lastY = 0;
    public static int combo = 0;
    public static boolean musicEnabled = true;
    public static int fadeLevel = 0;
    public static int cursorPos, activeButton = -1, cancelButton = 1;
    public static int gridStep = 1;
    /**
     * Holds 35 entries. Screen 32 indexes it with gridAnchorX and shows string 1220 when the entry
     * is 0, otherwise 1221. With the initial -1 values that is 1221.
     */
    public static byte[] blankTile = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int gridAnchorX = 0;
    public static int completedQuests = 0;
    public static int hintY = 30;
    public static int keyDownCode = 36;
    public static int colWidth = 32;
    public static byte[][][] saveBuffer;
    public static byte[] tileFlags;
    /**
     * lineCount is the number of frames still to be blanked. Each frame with a positive value
     * paints black over everything and decrements it.
     */
    public static int lastSpawnTick, lineCount, spawnCount, dragSlot = -1;
    /**
     * Screen 27 writes 1 into the first byte before it calls saveRecords(1) on the touch path.
     */
    public static byte[] buffer = new byte[1024];
    /**
     * Selects the screen paint draws. The initial -1 falls to the default case, so only the
     * overlays and finishFrame run until something sets it.
     */
    public static int nextScreen = -1;
    public static boolean showEndCredits;
    public static boolean touchMenuOpen;
    /**
     * Index of the highlighted choice in the two-option prompts on screens 7 and 25, always 0 or 1
     * after a toggle.
     */
    public static int areaSubId, actionPending, pageEnd, itemCount, itemLimit;
    public static int lives = 3;
    public static Sprite[] fonts = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static GameWorld hero;
    public static Random random = new Random();
    public static Vector objectQueue = new Vector(20);
    public static Graphics mainGraphics;
    /**
     * Instance timestamps used only by the frame throttle at the top of paint.
     */
    public long startTime = 0L, endTime = 0L;
    public static int hitX = 0;
    public static boolean victoryShown = false;
    /**
     * Screen 7 redraws its prompt only while this is set. A toggle sets it again.
     */
    public static boolean needsRedraw = true;
    /**
     * While true, screens 1, 8 and 10 draw their static content on the next frame and clear it,
     * and screen 0 reloads the splash. Setting it again forces a full redraw.
     */
    public static boolean backdropDrawn = true;
    /**
     * Only its length is read here. It is the map count, and a map row at or past it ends the game
     * on screen 11.
     */
    public static byte[] sequenceBytes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Indexed by map row on screen 1. Each entry is passed to lookupString as the header text id.
     */
    public static int[] sfxIds = {1280, 1281, 1282, 1281, 1283, 1283, 1281, 1283, 1283, 1284};
    /**
     * Loading progress in percent. Screen 1 scales it to a 95-pixel bar, and screen 5 runs
     * loadStep until it reaches 100.
     */
    public static int loadPhase;
    public static DataInputStream inputStream;
    public static Sprite backdrop = null;
    public static short[][] playerStats = new short[GameState.playerNames.length][30];
    public static boolean gameOverShown;
    public static int blinkTick;
    public static MIDlet midlet;
    public static GameState instance;
    public static Image[] images = new Image[1];
    public static Graphics[] bufferGraphics = new Graphics[1];
    public static int ammoCount, endY;
    /**
     * Incremented on every frame of screen 15.
     */
    private static int fadeLevel2;
    /**
     * String id shown as body text on screen 1. Screen 11 picks it with randomRange(1046, 1052),
     * and screen 9 resets it to -1.
     */
    public static int cursorRow = -1;
    public static boolean cinematicSkippable;
    /**
     * Scroll position of screens 22 and 26 in thousandths of a row. It is divided by 1000 before
     * drawing.
     */
    public static int popupTimer;
    /**
     * Time of the previous paint, used to detect long gaps between frames.
     */
    public static long startMs = 0L;
    public static boolean dirty = true;
    public static int gold, hazardSpeed;
    /**
     * Bit of defaultMode that, when set, restarts music on screens 8, 18, 22 and the credits exit.
     */
    public static int modeFree = 2;
    /**
     * Bit ORed into defaultMode when sound is chosen on screen 5 or screen 7.
     */
    public static int flagSfx = 4;
    /**
     * Bit set read with modeFree and extended with flagSfx, starting from modeFree.
     */
    private static int defaultMode = modeFree;
    /**
     * When true, screen 22 does not restart music.
     */
    public static boolean suppressCreditsMusic = false;
    public static int highlightIndex = -1;

    /**
     * Each frame throttles, advances input, draws and updates one screen, then applies the
     * blanking and touch-zone overlays and calls finishFrame. Because every screen change happens
     * through nextScreen, the new screen draws on the next paint, not the current one.
     */
    public final void paint(Graphics graphics) {
        // sz is the gap in milliseconds since the previous paint started.
        long sz = (System.currentTimeMillis() - startMs);
        // after a long stall between frames, cycle the notify callbacks
        if (sz > 3000 && startMs != 0) {
            instance.hideNotify();
            instance.showNotify();
        }
        startMs = System.currentTimeMillis();
        // limit painting to one frame per 100 ms
        startTime = System.currentTimeMillis();
        // Pads short frames up to 100 ms. For example, 30 ms after endTime it sleeps 70 ms.
        // endTime takes the time after the sleep, so the next gap is counted from the end of it.
        if (startTime - endTime < 100) {
            try {
                Thread.sleep(100 - startTime + endTime);
            } catch (Exception e) {
            }
        }
        endTime = System.currentTimeMillis();
        // Input is advanced before the switch, so the key checks in every case run after this
        // frame's update.
        if (inputController != null) inputController.update();
        advanceInput();
        // Kept so helpers and the code after the switch draw on the same Graphics. Screen 22 draws
        // through it.
        mainGraphics = graphics;

        switch (nextScreen) {
            case 0:
                // Screen 0 reloads the splash only when a redraw was requested, and it clears
                // showEndCredits every frame.
                if (backdropDrawn) {
                    loadSplash();
                }
                drawMainMenu(graphics);
                showEndCredits = false;
                break;
            case 1: {
                int i = 0;
                if (backdropDrawn) {
                    // The static part of the loading screen is drawn once. Later frames only touch
                    // the progress bar and the prompt strip.
                    setupBuffers(true);
                    backdropDrawn = false;
                    fillGradient(graphics,
                            0,
                            0,
                            400,
                            240,
                            2234896,
                            5391404,
                            false, false);
                    sprites[24].drawFrame(graphics, 85, 0, 200, 23, 0, 0, 0);

                    // The map row picks an sfxIds entry, and that entry is the string id of the
                    // header.
                    int multyPlyColor = sfxIds[saveData[saveSlot][STAT_MAP_ROW]];
                    String hiline = lookupString(multyPlyColor);
                    drawAlignedText(graphics, hiline, 200, 19, 17, 0, 0);

                    int footerId = 1066;
                    drawAlignedText(graphics, lookupString(footerId), 200, 225, 17, 0, 0);

                    graphics.setColor(0xffcc77);
                    graphics.drawRoundRect(2, 35, 393, 165, 10, 10);

                    String hiline2 = lookupString(cursorRow);
                    drawWrappedText(graphics, hiline2, 200, 120, 3, 0, 8, 390, 0, 255);

                    sprites[24].drawFrame(graphics, 82, 0, 200, 190, 3, 0, 0);
                }

                int j = 0;
                // progress bar clipped to the loading percentage
                graphics.setClip(153, 187, 95 * loadPhase / 100, 6);
                sprites[24].drawFrame(graphics, 83, 0, 200, 190, 3, 0, 0);
                graphics.setClip(0, 0, 400, 240);

                // Until loading reaches 100, each frame does one resetLoading and leaves, so the
                // prompt and key check wait for completion.
                if (loadPhase < 100) {
                    resetLoading();
                    break;
                }

                ++blinkTick;

                // blinkTick % 20 is in 11..19 for 9 of every 20 frames, and the prompt is drawn
                // only then. Both branches repaint the gradient inside the strip first, so the
                // previous prompt is erased.
                if (blinkTick % 20 > 10) {
                    graphics.setClip(50, 210, 300, 30);
                    fillGradient(graphics,
                            0,
                            0,
                            400,
                            240,
                            2234896,
                            5391404,
                            false, false);
                    int promptId = 1103;
                    drawAlignedText(graphics, lookupString(promptId), 200, 220, 17, 0, 0);
                } else {
                    graphics.setClip(50, 210, 300, 30);

                    fillGradient(graphics,
                            0,
                            0,
                            400,
                            240,
                            2234896,
                            5391404,
                            false, false);
                }

                // Only the first slot whose tileFlags bit 0 is set runs its script, and tileFlags
                // must be non-null here. The paint thread then sleeps 700 ms before the map loads.
                if (wasKeyPressed(16416)) {
                    graphics.setClip(0, 0, 400, 240);

                    playEvent(18);

                    nextScreen = 2;
                    for (int slot = 0; slot < tileFlags.length; ++slot) {
                        if ((tileFlags[slot] & 0x01) != 0) {
                            runScript(slot);
                            break;
                        }
                    }
                    loadPhase = 0;
                    try {
                        Thread.sleep(700);
                    } catch (Exception e) {
                    }

                    // The map is loaded from the saved row, and the dirty flags force the gameplay
                    // screen to draw fully on its first frame.
                    loadMap(saveData[saveSlot][STAT_MAP_ROW]);
                    dirty = true;
                    highlightIndex = -1;
                    markDirty();
                }
                break;
            }
            case 2: {
                // Gameplay input is handled before any key checks, so the checks below see its
                // result.
                updateGameplayInput();
                System.currentTimeMillis();

                // Key 32768 opens screen 33 unless ammoCount is 1. In that state the same key
                // skips the intro instead, but only when cinematicSkippable is set.
                boolean isEnterKeyPressed = ammoCount != 1 && wasKeyPressed(32768);
                if (isEnterKeyPressed) {
                    playEvent(16);
                    nextScreen = 33;
                    isDirty = false;
                    firstRun = false;
                } else if (cinematicSkippable && ammoCount == 1 && wasKeyPressed(32768)) {
                    System.out.println("skip cinematic");
                    skipIntro();
                } else if (endY != 11 && wasKeyPressed(65536)) {
                    suspendGame();
                    playEvent(16);
                    openMenu(0);
                    pageEnd = 0;
                }

                if (freeCamera) {
                    // move the camera directly with the direction keys
                    if (isKeyHeld(4112)) hero.viewX -= 3072;
                    if (isKeyHeld(8256)) hero.viewX += 3072;
                    if (isKeyHeld(1028)) hero.viewY -= 3072;
                    if (isKeyHeld(2304)) hero.viewY += 3072;
                    hero.update();
                    renderCameraView();
                } else {
                    // A pending drop advances the map row before the screen change, so screen 11
                    // sees the new row. That frame skips stepGameplay.
                    if (dropRequested) {
                        ++saveData[saveSlot][STAT_MAP_ROW];
                        nextScreen = 11;
                        dropRequested = false;
                        markDirty();
                    } else {
                        stepGameplay();
                    }
                }

                // If a branch above chose another screen, the world is not rendered this frame.
                if (nextScreen != 2) {
                    break;
                }

                System.currentTimeMillis();
                renderWorld();
                System.currentTimeMillis();
                break;
            }
            case 3:
                drawGameplayScreen(graphics);
                updateGameplayInput();
                break;
            case 5:
                graphics.setClip(0, 0, 400, 240);
                graphics.fillRect(0, 0, 400, 240);
                // Splash: frame 0 of sprites[25] is drawn centred. After 41 frames the sprite is
                // freed and loading finishes at once.
                sprites[25].drawFrameAt(graphics, 0, 200, 120, 0);
                ++blinkTick;
                if (blinkTick > 40) {
                    blinkTick = 0;
                    if (sprites[25] != null) {
                        sprites[25].unload();
                        sprites[25].release();
                    }
                    sprites[25] = null;
                    // This loop ends only if loadStep keeps raising loadPhase.
                    while (loadPhase < 100) {
                        loadStep();
                    }
                    // TouchDispatcher is set up with the 400x240 canvas size before the title
                    // screen opens with music.
                    TouchDispatcher.init(midlet, instance, 400, 240);
                    loadSplash();
                    defaultMode |= flagSfx;
                    nextScreen = 8;
                    startSoundThread(22, 1);
                    loadPhase = 0;
                }

                break;
            case 7:

                // The prompt is redrawn only on a change. setColor ignores the top byte, so
                // 0xff000000 paints black.
                if (needsRedraw) {
                    needsRedraw = false;
                    graphics.setColor(0xff000000);
                    graphics.fillRect(0, 0, 400, 240);
                    setScriptValue(53, 1, 1, 1011);
                    // Copies the value read at index 6 + actionPending into index 8 of table 53,
                    // so the drawn commands follow the selected option.
                    setScriptValue(53, 8, 5, getScriptValue(53, 6 + actionPending, 5));
                    drawCommands(graphics, passThrough(53));
                }

                if (wasKeyPressed(3332)) {
                    // Toggles between 0 and 1: 0 pre-increments to 1 and 1 % 2 is 1, while 1
                    // becomes 2 and 2 % 2 is 0.
                    actionPending = ++actionPending % 2;
                    needsRedraw = true;
                } else if (wasKeyPressed(81952)) {
                    loadSoundsC();
                    // Option 0 turns on the flagSfx bit and starts music. Option 1 goes to the
                    // title screen without them.
                    if (actionPending == 0) {
                        defaultMode |= flagSfx;
                        startSoundThread(22, 1);
                    }
                    nextScreen = 8;
                    markDirty();
                }
                break;
            case 8:

                // Title screen: the backdrop and its caption are drawn once, and music restarts if
                // the modeFree bit is set.
                if (backdropDrawn) {
                    backdrop.frameDelay = 0;
                    backdrop.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                    drawAlignedText(graphics, lookupString(1285), 200, 228, 17, 0, 8);
                    backdropDrawn = false;
                    if ((defaultMode & modeFree) != 0)
                        startSoundThread(22, 1);
                }
                ++blinkTick;

                if (blinkTick % 20 > 10) {
                    // The blink uses the same 9-of-20 rule as the loading prompt, and the backdrop
                    // is redrawn inside the strip to erase it.
                    graphics.setClip(0, 216, 400, 240);

                    backdrop.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);

                    int promptId = 1023;
                    drawAlignedText(graphics, lookupString(promptId), 200, 218, 17, 0, 0);
                } else {
                    graphics.setClip(0, 216, 400, 240);
                    backdrop.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                }

                // Key 16416 goes to the main menu with the area and page reset.
                if (wasKeyPressed(16416)) {
                    nextScreen = 0;

                    areaSubId = 0;
                    pageEnd = 0;
                    markDirty();
                    graphics.setClip(0, 0, 400, 240);
                }
                break;

            case 9: {
                // Retry setup resets the run counters and lives to 3, reloads records slot 3 and
                // reloads the current map. Play resumes as screen 2 on the next frame.
                gold = 0;
                hazardSpeed = 0;
                cursorRow = -1;
                loadRecords(3);

                lastSpawnTick = 39;
                nextScreen = 2;
                clearKeys();
                itemCount = 0;
                itemLimit = 0;
                lives = 3;
                loadMap(saveData[saveSlot][STAT_MAP_ROW]);

                break;
            }
            case 10: {
                // Drawn once: after a 700 ms pause, music 15 starts and the centred message is
                // shown. The two buttons below are redrawn every frame.
                if (backdropDrawn) {
                    backdropDrawn = false;
                    try {
                        Thread.sleep(700);
                    } catch (Exception e) {
                    }
                    startSoundThread(15, 1);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 400, 240);
                    drawAlignedText(graphics, lookupString(1056), 200, 120, 17, 1, 0);
                }
                // Frame 95 is drawn while the button is held and input is enabled, otherwise frame
                // 94.
                if (InputController.isButtonHeld(12) && isInputEnabled()) {
                    sprites[24].drawFrame(graphics, 95, 0, 50, 220, 0, 0, 0);
                } else {
                    sprites[24].drawFrame(graphics, 94, 0, 50, 220, 0, 0, 0);
                }
                if (InputController.isButtonHeld(13) && isInputEnabled()) {
                    sprites[24].drawFrame(graphics, 95, 0, 350, 220, 0, 0, 0);
                } else {
                    sprites[24].drawFrame(graphics, 94, 0, 350, 220, 0, 0, 0);
                }
                drawAlignedText(graphics, lookupString(1001), 50, 220, 1, 0, 0);
                drawAlignedText(graphics, lookupString(1000), 350, 220, 1, 0, 0);

                // Key 65536 retries through screen 9. Key 32768 unloads everything and rebuilds
                // the main menu with music.
                if (wasKeyPressed(65536)) {
                    nextScreen = 9;
                    markDirty();

                } else if (wasKeyPressed(32768)) {
                    unloadAll();
                    loadSplash();

                    loadSoundsC();
                    setupBuffers(false);
                    startSoundThread(22, 1);
                    nextScreen = 0;
                    areaSubId = 0;
                    pageEnd = 0;
                    markDirty();

                }
                break;
            }
            case 11: {
                // Saves records slot 3 and unloads resources before deciding between the ending
                // and the next map.
                saveRecords(3);

                unloadAll();

                // With 10 entries in sequenceBytes, a row of 10 is clamped to 9 and the ending,
                // screen 40, is shown.
                if (saveData[saveSlot][STAT_MAP_ROW] >= sequenceBytes.length) {
                    // past the last map: stay on it and show the ending
                    saveData[saveSlot][STAT_MAP_ROW] = (byte) (sequenceBytes.length - 1);
                    pageEnd = 0;
                    nextScreen = 40;
                    areaSubId = 0;
                    showEndCredits = true;
                    victoryShown = false;
                    playEvent(7);
                    markDirty();
                } else {
                    // Next map: the saved flag is cleared, entry 29 of the slot stats is set to 1,
                    // a random tip is chosen, and the loading screen restarts from 0 after saving
                    // records slot 1.
                    saveData[saveSlot][SAVED_FLAG_INDEX] = 0;

                    playerStats[saveSlot][29] = (short) 1;

                    nextScreen = 1;
                    cursorRow = randomRange(1046, 1052);
                    loadPhase = 0;
                    saveRecords(1);
                    playEvent(7);
                }
                markDirty();
                break;
            }
            case 15: {
                ++fadeLevel2;
                backdrop.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                break;
            }
            case 16: {
                // Draws the message, saves records slot 3 and suspends play. Nothing here leaves
                // this screen.
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, 400, 240);
                graphics.setColor(0xffffffff);
                graphics.drawString(lookupString(1067), 200, 160, 17);
                saveRecords(3);
                gameOverShown = true;
                suspendGame();
                break;
            }
            case 17: {
                // Startup loading runs once and always goes on to screen 5, even after an
                // exception.
                try {
                    initSoundTables();
                    loadRecords(1);
                    fonts[0] = new Sprite(30);
                    sprites[30] = fonts[0];

                    // the "/fonts" resource holds the font sprites followed by the splash sprites
                    inputStream = new DataInputStream(getClass().getResourceAsStream("/fonts"));
                    inputStream.readInt();
                    fonts[0].decodeAndLoad(inputStream);
                    fonts[0].setFlags(2);

                    fonts[1] = new Sprite(31);
                    inputStream.readInt();
                    fonts[1].decodeAndLoad(inputStream);
                    fonts[1].setFlags(2);
                    inputStream.readByte();

                    sprites[24] = new Sprite(24);
                    inputStream.readInt();
                    sprites[24].decodeAndLoad(inputStream);
                    sprites[24].setFlags(2);
                    inputStream.readByte();

                    sprites[25] = new Sprite(25);
                    inputStream.readInt();
                    sprites[25].decodeAndLoad(inputStream);
                    sprites[25].setFlags(2);
                    inputStream.readByte();

                    // sprites[30] first aliases fonts[0] and is then replaced by a sprite read
                    // from the stream. sprites[31] aliases fonts[1] only after the stream is
                    // closed.
                    sprites[30] = new Sprite(30);
                    inputStream.readInt();
                    sprites[30].decodeAndLoad(inputStream);
                    sprites[30].setFlags(2);

                    // Runs after all sprites are decoded, so the frames it binds are loaded.
                    Sprite.bindFrames(2, 30);
                    inputStream.close();
                    inputStream = null;

                    sprites[31] = fonts[1];
                    loadPhase = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                nextScreen = 5;
                break;
            }

            case 18: {
                // Converts the first matching key into a dispatcher command, and 0 when no key
                // matches. Two different keys each map to commands 21, 32, 23 and 24.
                int command = 0;
                if (wasKeyPressed(1028)) {
                    command = 21;
                } else if (wasKeyPressed(2304)) {
                    command = 32;
                } else if (wasKeyPressed(4112)) {
                    command = 23;
                } else if (wasKeyPressed(8256)) {
                    command = 24;
                } else if (wasKeyPressed(32768)) {
                    command = 26;
                    // The splash is released on key 32768 before the dispatcher decides whether it
                    // handled the command.
                    releaseSplash();
                } else if (wasKeyPressed(81952)) {
                    command = 25;
                } else if (wasKeyPressed(51)) {
                    command = 21;
                } else if (wasKeyPressed(62)) {
                    command = 32;
                } else if (wasKeyPressed(54)) {
                    command = 23;
                } else if (wasKeyPressed(55)) {
                    command = 24;
                }

                // When the dispatcher reports the command as handled, the menu resources are
                // rebuilt and control returns to the main menu. Otherwise the dispatcher draws the
                // screen.
                boolean handled = TouchDispatcher.handleEvent(command);
                if (handled) {
                    setupBuffers(false);
                    releaseSplash();
                    loadSplash();
                    loadSoundsC();
                    if ((defaultMode & modeFree) != 0)
                        startSoundThread(22, 1);
                    nextScreen = 0;
                    areaSubId = 0;
                    touchMenuOpen = false;
                    break;
                }
                TouchDispatcher.draw(graphics);

                break;
            }

            case 22:
            // Scrolling text: screen 22 shows text 1053 with a title and up and down buttons, and
            // screen 26 shows text 1054. The splash is reloaded every frame.
            case 26: {
                loadSplash();
                graphics.setColor(0);
                graphics.setClip(0, 0, 400, 240);
                graphics.fillRect(0, 0, 400, 240);
                if (nextScreen == 22) {
                    if (!suppressCreditsMusic && (defaultMode & modeFree) != 0) startSoundThread(22, 1);
                    drawAlignedText(graphics, lookupString(1030), 200, 3 + 4, 17, 1, 0);
                    if (InputController.isButtonHeld(8) && isInputEnabled()) {
                        sprites[30].drawFrameAt(mainGraphics, 16, 200, 220, 0);
                    } else {
                        sprites[30].drawFrameAt(mainGraphics, 15, 200, 220, 0);
                    }
                    if (InputController.isButtonHeld(2) && isInputEnabled()) {
                        sprites[30].drawFrameAt(mainGraphics, 10, 200, 30, 0);
                    } else {
                        sprites[30].drawFrameAt(mainGraphics, 9, 200, 30, 0);
                    }
                }

                // The text is clipped to a band that starts at y = 40 and is state pixels high.
                graphics.setClip(0, 40, 400, state);

                int credit = nextScreen == 22 ? 1053 : 1054;
                String creditText = lookupString(credit);
                boolean finished = drawScrollingLine(mainGraphics, creditText, popupTimer / 1000, 378, 0, 40, state);
                graphics.setClip(0, 0, 400, 240);

                // While end credits are shown, key 32768 returns to the main menu when the touch
                // dispatcher is inactive, and otherwise goes to screen 27.
                if (showEndCredits) {
                    drawMenuIcon(2, keyDownCode);
                    if (wasKeyPressed(32768)) {
                        showEndCredits = false;
                        if (!TouchDispatcher.isActive()) {
                            setupBuffers(false);
                            releaseSplash();
                            loadSplash();
                            loadSoundsC();
                            if ((defaultMode & modeFree) != 0)
                                startSoundThread(22, 1);

                            nextScreen = 0;
                            areaSubId = 0;
                            markDirty();

                        } else nextScreen = 27;
                        actionPending = 0;
                    }
                } else {
                    drawMenuIcon(2, hintY);
                    if (wasKeyPressed(32768)) {
                        nextScreen = 0;
                        areaSubId = 0;
                        actionPending = 0;
                        playEvent(16);
                    }
                }

                // scroll speed depends on the held direction
                if (isKeyDown(1028) || (InputController.isButtonHeld(2) && isInputEnabled())) {
                    popupTimer -= 1000;
                } else if (isKeyDown(2304) || (InputController.isButtonHeld(8) && isInputEnabled())) {
                    popupTimer -= 4000;
                } else {
                    popupTimer -= 2000;
                }

                // Once the last row has scrolled past, the position restarts at layoutLimit rows.
                if (finished) {
                    popupTimer = layoutLimit * 1000;
                }
                break;
            }
            case 23:
                drawHelpScreen(graphics);
                break;
            case 25:
                graphics.setColor(0);
                graphics.setClip(0, 0, 400, 240);
                graphics.fillRect(0, 0, 400, 240);
                // Works like screen 7 with text 1063, but with sounds. Choice 0 goes to screen 16
                // and choice 1 goes to the main menu.
                setScriptValue(53, 1, 1, 1063);
                setScriptValue(53, 8, 5, getScriptValue(53, 6 + actionPending, 5));
                drawCommands(graphics, passThrough(53));
                if (wasKeyPressed(3332)) {
                    playEvent(17);
                    actionPending = ++actionPending % 2;
                    break;
                }
                if (wasKeyPressed(81952)) {
                    playEvent(18);
                    if (actionPending == 0) {
                        nextScreen = 16;
                        break;
                    }
                    nextScreen = 0;
                }
                break;
            case 27: {
                // On key 81952, all resources and the off-screen buffers are dropped. The touch
                // path then opens screen 18 after saving records slot 1, and the other path
                // returns to the menu.
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, 400, 240);
                drawWrappedText(graphics, lookupString(1065), 200, 120, 17, 0, 0, 360, 0, 10);
                drawMenuIcon(0, colWidth);
                if (wasKeyPressed(81952)) {
                    unloadAll();
                    images[0] = null;
                    bufferGraphics[0] = null;
                    releaseSplash();
                    if (TouchDispatcher.isActive()) {
                        enterTouchMode();
                        nextScreen = 18;
                        buffer[0] = 1;
                        saveRecords(1);
                        TouchDispatcher.showMessage(lookupString(1066), 0);
                    } else {
                        nextScreen = 0;
                        areaSubId = 0;
                        actionPending = 0;
                        leaveTouchMode();
                        reloadMenu();
                    }
                    pageEnd = 0;
                }
                break;
            }
            case 28:
                drawRecordsScreen(graphics);
                gold = 0;
                hazardSpeed = 0;
                break;
            case 29:
                drawAboutScreen(graphics);
                break;
            case 30:
                drawSettingsScreen(graphics);
                break;
            case 31:
                drawStatsScreen(graphics);
                break;
            case 32:
                // Shows message 1068 + gridAnchorX. The title depends on whether blankTile at that
                // index is 0. Key 16416 resumes play.
                drawMessageBox(graphics, blankTile[gridAnchorX] == 0 ? 1220 : 1221, 1068 + gridAnchorX);
                if (wasKeyPressed(16416)) {
                    nextScreen = 2;
                    playEvent(18);
                }
                break;
            case 33:
                drawPauseMenu(graphics);
                break;
            case 34:
                drawItemScreen(graphics, hitX);
                break;
            case 35:
                drawShopScreen(graphics);
                break;
            case 36:
                drawMapScreen(graphics);
                break;
            case 37:
                drawInventoryScreen(graphics);
                break;
            case 38:
                drawUpgradeScreen(graphics);
                break;
            case 39:
                drawQuestScreen(graphics);
                break;
            case 40:
                drawEndingScreen(graphics);
                break;
            case 100:
                // mainGraphics is the same object as graphics here, so the colour set on it
                // applies to the fill. Anchors 17 and 40 are HCENTER|TOP and RIGHT|BOTTOM.
                mainGraphics.setColor(0);
                graphics.fillRect(0, 0, 400, 240);
                graphics.setColor(0xffffffff);
                graphics.drawString("Game End", 200, 120, 17);
                graphics.drawString("Main Menu", 399, 238, 40);
                // Key 32768 rebuilds the main menu with music and resets the area and page.
                if (wasKeyPressed(32768)) {
                    unloadAll();
                    loadSplash();
                    loadSoundsC();
                    startSoundThread(22, 1);
                    nextScreen = 0;
                    areaSubId = 0;
                    pageEnd = 0;
                }
                break;
            default:
                break;
        }

        // blank out the screen while the counter runs down
        if (lineCount > 0) {
            mainGraphics.setColor(0);
            mainGraphics.setClip(0, 0, 400, 240);
            mainGraphics.fillRect(0, 0, 400, 240);
            lineCount--;
        }
        if (showTouchZones && nextScreen == 2) {
            graphics.setColor(0xff00);
            graphics.drawRect(0, 50, 100, 50);
            graphics.drawRect(100, 50, 100, 50);
            graphics.drawRect(200, 50, 100, 50);
            graphics.drawRect(300, 50, 100, 50);
            graphics.drawString("1", 25, 75, 0);
            graphics.drawString("3", 125, 75, 0);
            graphics.drawString("7", 225, 75, 0);
            graphics.drawString("9", 325, 75, 0);
        }
        // Called on every frame, including the default case.
        finishFrame();
    }
}
