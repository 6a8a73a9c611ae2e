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
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds no per-object state: everything is static, and instance and midlet keep references to the
 * running canvas and MIDlet for calls such as MenuDialog.startDisplay.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Clip height of the scrolling text area on screens 22 and 26; the list is drawn from y 22
     * down to 22 plus this value.
     */
    public static int scrollAreaHeight;
    /**
     * Restart point of the scrolling list in whole units: when the list ends, countdownMillis is
     * reset to scrollStart * 1000.
     */
    public static int scrollStart;
    /**
     * When set, screen 2 moves the player directly by 3072 per frame on the arrow key masks and
     * skips both updateActors and the exitRequested check.
     */
    public static boolean freeMove = false;
    public static boolean paused = false;
    /**
     * Read only by screen 2, and only while freeMove is off; it raises the level number once, then
     * is cleared.
     */
    public static boolean exitRequested = false;
    /**
     * Row index into levelData and slot index into playerNames; resetSlot always sets it to 0.
     */
    public static byte playerIndex = 0;
    public static int difficulty = 3;
    public static int[][] itemTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int menuIndex = 0;
    public static int gameMode = 2;
    public static int gamePhase = 3;
    public static int coinCount = 0;
    public static final byte[][] frameTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static int scrollX = 0;
    public static boolean inMenu = true;
    public static boolean hudActive = false;
    public static byte defaultHero = 0;
    public static byte[][] battleTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    public static short cellWidth = 2;
    public static short magicScale = 2;
    public static short animDelay = 5;
    public static short fontScale = 2;
    public static short animSpeed = 3;
    public static int levelIndex = 0;
    /**
     * Column of a levelData row holding the saved flag: screen 11 clears it and resetSlot resumes
     * slot 0 when it equals 1.
     */
    public static int IDX_SAVED = 5;
    /**
     * Column of a levelData row holding the current level number, which indexes levelTitleIds, is
     * passed to startLevel and is capped by levelTable.length on screen 11.
     */
    public static int IDX_STARS = 8;
    public static int actionHelp = 10;
    public static int actionBack = 11;
    /**
     * Stays null until filled elsewhere, so screens 1, 2, 9 and 11 and resetGame need it loaded
     * before they run.
     */
    public static byte[][] levelData = null;
    public static int loadCounter = 0;
    public static int dirtyCount = 0;
    public static int tileSize = 8;
    public static int viewWidth = 90;
    public static int viewHeight = 90;
    public static int cameraX = 0;
    public static int cameraY;
    public static int focusIndex = -1;
    public static int animStep = 1;
    public static int activeTab = 1;
    /**
     * One state per quest, all -1 at start; screen 32 shows hint text 1220 when the entry for
     * currentQuest is 0 and 1221 otherwise.
     */
    public static byte[] buttonStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int currentQuest = 0;
    public static int completedCount = 0;
    /**
     * menuTopY, dialogY and footerY are the y positions handed to drawSoftKey by the screens
     * below.
     */
    public static int menuTopY = 76;
    public static int dialogY = 75;
    public static int keyCodeMenu = 78;
    public static int footerY = 91;
    public static int bottomY = 93;
    /**
     * On screen 1 only the first index whose bit 0 is set has its script run when play starts.
     */
    public static byte[] scriptFlags;
    public static int bannerSlide;
    /**
     * While above zero, each paint covers the finished frame with black and counts down by one.
     */
    public static int blackFrames;
    public static int lastSelected;
    public static int lastItem = -1;
    public static int frameCounter = 0;
    public static boolean bannerVisible = false;
    /**
     * Screen 27 writes 1 into the first byte just before saveGame(1).
     */
    public static byte[] readBuffer = new byte[1024];
    public static CharMap fontTable = new CharMap();
    /**
     * Starts at -1, which matches no case, so paint draws nothing until another part of the
     * program picks a screen.
     */
    public static int screenState = -1;
    /**
     * Set when the last level is cleared; on screens 22 and 26 it selects the soft key position
     * and the exit path, and screen 0 clears it.
     */
    public static boolean gameFinished;
    public static boolean isLosing;
    public static int actionType;
    /**
     * Used as a two-option cursor on screens 7 and 25, toggled modulo 2, and as the page index in
     * drawPagedList.
     */
    public static int actionCount;
    public static int gemCount;
    public static int actionCounter;
    public static int scrollCount;
    public static int lastVisibleItem = 2;
    public static Sprite[] fonts = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static Player player;
    public static Vector messages = new Vector(20);
    /**
     * The Graphics of the paint call in progress, stored so helpers can draw without a parameter;
     * it is only meaningful during paint.
     */
    public static Graphics g;
    public static int menuCursor = 0;
    public static int pageCount = 1;
    public static boolean introShown = false;
    public static int[] activeMenuItems;
    /**
     * needRedraw and firstDraw gate drawing of the static layout, so a screen that sets either
     * gets a full redraw on its next frame.
     */
    public static boolean needRedraw = true;
    public static boolean firstDraw = true;
    public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
    public static byte debugFlag = 0;
    /**
     * Its length, 10, is the number of levels; screen 11 ends the game once the level number
     * reaches it.
     */
    public static byte[] levelTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Maps a level number to the string id of its title shown on loading screen 1, so it must be
     * at least as long as levelTable.
     */
    public static int[] levelTitleIds = {1280, 1281, 1282, 1281, 1283, 1283, 1281, 1283, 1283, 1284};
    /**
     * Loading percentage from 0 to 100: screen 1 performs one processLoadStep per frame until 100,
     * while screen 5 loops loadStep inside a single frame.
     */
    public static int loadProgress;
    public static DataInputStream dataStream;
    public static Sprite activeSprite = null;
    /**
     * Sized once at class load as one row of 29 shorts per name slot, four rows.
     */
    public static short[][] playerStats = new short[GameCanvas.playerNames.length][29];
    public static boolean hasIntro;
    public static int blinkCounter;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Image[] images = new Image[1];
    public static Graphics[] graphicsBuffer = new Graphics[1];
    /**
     * On screen 2, a value of 1 together with bannerPending lets key mask 32768 skip the
     * cinematic; any other value makes that key open pause screen 33.
     */
    public static int bannerState;
    public static int currentAction;
    private static int busyFrames;
    public static int bannerMessage = -1;
    public static boolean bannerPending;
    /**
     * Scroll position in thousandths: screens 22 and 26 pass countdownMillis / 1000 as the list
     * offset, so 10000 becomes 4000 after three normal frames and the offset moves from 10 to 4.
     */
    public static int countdownMillis;
    public static boolean canPaint = true;
    public static int healthRegen;
    public static int lastMpShown;
    public static int FLAG_MUSIC = 2;
    public static int FLAG_SOUND = 4;
    /**
     * Bit mask of FLAG_MUSIC and FLAG_SOUND; music on the menu paths starts only when the
     * FLAG_MUSIC bit is set.
     */
    private static int defaultMode = GameCanvas.initialSoundFlags;
    public static boolean isMuted = false;
    /**
     * Filled by layoutLines; drawPagedList uses half of it as the number of text lines.
     */
    public static int lineCount;
    public static int currentStringIndex = -1;
    /**
     * drawPagedList raises this to at least 1 while it runs and puts it back to -1 before
     * returning.
     */
    public static int lastWarningCode = -1;

    /**
     * Called by the platform for each repaint; updateKeyState runs first so every isKeyJustPressed
     * below sees this frame's input.
     */
    public final void paint(Graphics g) {
        updateKeyState();
        GameCanvas.g = g;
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
                        sprites[24].draw(g, 85, 0, 64, 8, 0, 0, 0);
                        drawText(g, getString(levelTitleIds[levelData[playerIndex][IDX_STARS]]), 64, 5, 17, 0, 0);
                        drawText(g, getString(1066), 64, 112, 17, 0, 0);
                        g.setColor(16764023);
                        g.drawRoundRect(2, 15, 123, 142, 10, 10);
                        drawTextWrapped(g, getString(bannerMessage), 64, 65, 3, 0, 8, 118, 0, 255);
                        sprites[24].draw(g, 82, 0, 64, 128, 3, 0, 0);
                    }
                    // loading bar
                    g.setClip(29, 125, 70 * loadProgress / 100, 6);
                    sprites[24].draw(g, 83, 0, 64, 128, 3, 0, 0);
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
                        startLevel(levelData[playerIndex][IDX_STARS]);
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
                            player.posX -= 3072;
                        }
                        if (isKeyActive(8256)) {
                            player.posX += 3072;
                        }
                        if (isKeyActive(1028)) {
                            player.posY -= 3072;
                        }
                        if (isKeyActive(2304)) {
                            player.posY += 3072;
                        }
                        player.update();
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
                drawItemShop(g);
                handleMenuKeys();
                break;
            case 5:
                // Shows frame 0 of sprite 25 centred for 40 frames, then frees that sprite, runs
                // all remaining load steps inside this frame, starts MenuDialog's display and
                // moves to screen 7.
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                sprites[25].drawFrame(g, 0, 64, 80, 0);
                if (++blinkCounter > 40) {
                    blinkCounter = 0;
                    if (sprites[25] != null) {
                        sprites[25].release();
                        sprites[25].clear();
                    }
                    sprites[25] = null;
                    while (loadProgress < 100) {
                        loadStep();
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
                    drawSoftKey(GameCanvas.g, 2, footerY);
                }
                if (isKeyJustPressed(3332)) {
                    actionCount = (actionCount + 1) % 2;
                    needRedraw = true;
                    break;
                }
                // Confirming option 0 adds FLAG_SOUND and starts track 22; either option then goes
                // to screen 8.
                if (isKeyJustPressed(81952)) {
                    initSoundSlots();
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
                    activeSprite.animDelay = 0;
                    activeSprite.draw(g, 0, 0, 0, 0, 0, 0, 0);
                    drawText(g, getString(1285), 64, 148, 17, 0, 8);
                    firstDraw = false;
                    playAsync(22, 1);
                }
                if (++blinkCounter % 20 > 10) {
                    g.setClip(2, 133, 124, 10);
                    activeSprite.draw(g, 0, 0, 0, 0, 0, 0, 0);
                    drawText(g, getString(1023), 64, 135, 17, 0, 0);
                } else {
                    g.setClip(2, 133, 124, 10);
                    activeSprite.draw(g, 0, 0, 0, 0, 0, 0, 0);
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
                resetSpriteCache();
                actionCounter = 0;
                scrollCount = 0;
                lastVisibleItem = 2;
                startLevel(levelData[playerIndex][IDX_STARS]);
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
                    initSoundSlots();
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
                activeSprite.draw(g, 0, 0, 0, 0, 0, 0, 0);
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
                    prepareLoading();
                    loadSave(1);
                    Sprite font = fonts[0] = new Sprite(30);
                    sprites[30] = fonts[0];
                    dataStream = new DataInputStream(getClass().getResourceAsStream("/fonts"));
                    dataStream.readInt();
                    font.load(dataStream);
                    font.setMode(2);
                    Sprite font2 = new Sprite(31);
                    fonts[1] = font2;
                    dataStream.readInt();
                    font2.load(dataStream);
                    font2.setMode(2);
                    dataStream.readByte();
                    Sprite spr3 = new Sprite(24);
                    sprites[24] = spr3;
                    dataStream.readInt();
                    spr3.load(dataStream);
                    spr3.setMode(2);
                    dataStream.readByte();
                    Sprite spr4 = new Sprite(25);
                    sprites[25] = spr4;
                    dataStream.readInt();
                    spr4.load(dataStream);
                    spr4.setMode(2);
                    // fonts[0] doubles as sprites[30] from the start, while fonts[1] is entered as
                    // sprites[31] only after the stream has been closed.
                    Sprite.setSlots(2, 30);
                    dataStream.close();
                    dataStream = null;
                    sprites[31] = fonts[1];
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
                        initSoundSlots();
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
                        sprites[24].draw(g, 86, 0, 64, 20, 0, 0, 0);
                        sprites[24].draw(g, 87, 0, 64, 135, 0, 0, 0);
                    }
                    g.setClip(0, 22, 128, scrollAreaHeight);
                    int textId;
                    if (screenState == 22) {
                        textId = 1053;
                    } else {
                        textId = 1054;
                    }
                    // drawScrollingList returns true once the text has run out, which makes the
                    // list restart below.
                    boolean finished = drawScrollingList(GameCanvas.g, getString(textId), countdownMillis / 1000, 117, 0, 22, scrollAreaHeight);
                    g.setClip(0, 0, 128, 160);
                    // After the game has been finished, the back key returns to the title, or to
                    // screen 27 when MenuDialog is active; otherwise it opens screen 35.
                    if (gameFinished) {
                        drawSoftKey(g, 0, dialogY);
                        if (isKeyJustPressed(32768)) {
                            gameFinished = false;
                            if (!MenuDialog.isActive()) {
                                initTileBuffers(false);
                                unloadSplash();
                                loadSplash();
                                initSoundSlots();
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
                        drawSoftKey(g, 0, menuTopY);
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
                        countdownMillis = scrollStart * 1000;
                    }
                    break;
                }
            case 23:
                drawGameOver(g);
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
                drawSoftKey(GameCanvas.g, 2, footerY);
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
                    drawSoftKey(g, 2, footerY);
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
                drawSelectedItem(g);
                healthRegen = 0;
                lastMpShown = 0;
                break;
            case 29:
                drawVolumeScreen(g);
                break;
            case 30:
                drawInfoScreen(g);
                break;
            case 31:
                drawGameOverMenu(g);
                break;
            case 32:
                // The hint text is 1068 plus the quest number, and the start key returns to play
                // screen 2.
                drawQuestHint(g, buttonStates[currentQuest] == 0 ? 1220 : 1221, 1068 + currentQuest);
                if (isKeyJustPressed(16416)) {
                    screenState = 2;
                    playSound(18);
                }
                break;
            case 33:
                drawPauseMenu(g);
                break;
            case 34:
                drawPagedList(g, menuCursor);
                break;
            case 35:
                drawMessage(g);
                break;
            case 36:
                drawFadeIn(g);
                break;
            case 37:
                drawCountdown(g);
                break;
            case 38:
                drawColorSelect(g);
                break;
            case 39:
                drawModelSelect(g);
                break;
            case 40:
                drawAllClear(g);
                break;
            // A plain end screen with fixed English strings; key mask 32768 unloads the level and
            // restarts the title with music.
            case 100:
                GameCanvas.g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(-1);
                g.drawString("Game End", 64, 80, 17);
                g.drawString("Main Menu", 127, 158, 40);
                if (isKeyJustPressed(32768)) {
                    unloadLevel();
                    loadSplash();
                    initSoundSlots();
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
            GameCanvas.g.setColor(0);
            GameCanvas.g.setClip(0, 0, 128, 160);
            GameCanvas.g.fillRect(0, 0, 128, 160);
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
        resetPlayer();
        resetInventory();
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
            debugFlag = 0;
            screenState = 1;
            bannerMessage = randomRange(1046, 1052);
            loadProgress = 0;
            return;
        }
        healthRegen = 0;
        lastMpShown = 0;
        playerIndex = 0;
        debugFlag = 0;
        defaultHero = 0;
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
            pageCount = lineCount / 2 / 10;
            if (pageCount * 10 < lineCount / 2) {
                pageCount++;
            }
            drawTextWrapped(graphics, text, 64, 36, 17, 0, 0, 117, 10 * actionCount, 10);
            if (pageCount > 1) {
                drawText(graphics, (actionCount + 1) + " / " + pageCount, 64, 138, 17, 1, 0);
            }
            // The two arrow sprites appear only when there are more than ten lines, that is more
            // than one page.
            if (lineCount > 20) {
                sprites[24].draw(graphics, 88, 0, 49, 142, 0, 0, 0);
                sprites[24].draw(graphics, 89, 0, 79, 142, 0, 0, 0);
            }
            drawSoftKey(graphics, 0, menuTopY);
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
}
