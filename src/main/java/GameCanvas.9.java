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
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {


    public static int frameCount2;
    public static boolean paused = false;
    public static boolean exitRequested = false;
    public static boolean paused2 = false;
    public static boolean exitRequested2 = false;
    public static int[] keyMasks = new int[]{2, 8, 128, 512, 2, 2};
    public static byte playerIndex = 0;
    public static int difficulty = 3;
    public static int gameMode = 2;
    public static int gamePhase = 3;
    public static int coinCount = 0;
    public static int credits = 0;
    public static int scrollX = 0;
    public static int cursorY3 = 0;
    public static int[] itemList = null;

    public static short cellWidth = 2;
    public static short magicScale = 2;
    public static short animDelay = 5;
    public static short fontScale = 2;
    public static short cursorX3 = 2;
    public static short agilityScale = 3;
    public static int IDX_STARS = 8;
    public static int actionHelp = 10;
    public static byte[][] levelData = null;
    public static int chosenItemId = -1;
    public static int currentMap;
    public static int defaultAngle = 90;
    public static boolean levelLoaded = false;
    public static int confirmTextId;
    public static boolean menuLocked = false;
    /**
     * One entry per card, all starting at -1 and indexed by cardIndex in subState 29. A value of 0
     * selects hint text 1220 and any other value selects 1221. A value of -2 makes the confirm key
     * open the bonus dialog (subState 32) instead of resuming play.
     */
    public static byte[] buttonStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int cardIndex = 0;
    public static int cardScroll = 0;
    public static int menuTopY = 76;
    public static int menuTopAltY = 75;
    public static int keyCodeMenu = 78;
    public static int footerY = 91;
    public static int footerAltY = 93;
    public static int menuTick;
    public static int highlightIndex = -1;
    public static boolean menuDirty = false;
    public static int screenState = -1;
    public static int subState;
    /**
     * Row order of the pause menu. scrollCount indexes this array, and only the three rows from
     * firstVisibleItem to lastVisibleItem are drawn at once.
     */
    public static final int[] menuItemIds = {1006, 1007, 1008, 1038, 1000, 1002};
    public static int actionCount;
    public static int gemCount;
    public static int scrollCount;
    public static int firstVisibleItem;
    /**
     * The visible window always spans three rows, because every scroll step moves firstVisibleItem
     * and lastVisibleItem together or resets both.
     */
    public static int lastVisibleItem = 2;
    public static Sprite[] sprites = new Sprite[60];
    public static Player player;
    public static GameLogic logic;
    public static Vector effectQueue = new Vector<>(20);
    public static int activeItem = -1;
    public static Graphics screenGraphics;
    /**
     * needRedraw asks a screen to repaint its changing part on the next frame. firstDraw asks it
     * to also repaint its background once, after which the screen clears it.
     */
    public static boolean needRedraw = true;
    public static boolean firstDraw = true;
    /**
     * Four name slots, selected by debugFlag. Name entry accepts at most 8 characters, needs at
     * least 4 to confirm, and puts "XXX" back when entry is cancelled on an empty name.
     */
    public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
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
    private static char currentChar = '_';
    /**
     * True while the duplicate-name notice (confirmTextId 1035) is on screen. Typing is ignored
     * until the back key clears it.
     */
    private static boolean isTextInput = false;
    /**
     * Incremented by one on every drawScreen call, so it counts frames rather than clock time;
     * startStage resets it to 0.
     */
    public static long elapsedMillis;
    /**
     * Set when music is turned on from the pause menu. While it is set, the first draw of the
     * pause menu does not stop the current effect sound.
     */
    public static boolean fireHeld = false;
    /**
     * Amounts moved out of playerStats columns 21 and 10 into bonusKills and bonusCoins when play
     * resumes into subState 29 or 32. Both are zeroed right after the move.
     */
    public static int lastDeltaA = 0;
    public static int fadeLevel = 0;
    // Event table: each row holds type, owner id, value and four more parameters
    public static int[][] events = new int[20][7];
    /**
     * Number of live rows in events, at most 20. Rows at or beyond this count are stale, and new
     * events are dropped once it reaches 20.
     */
    public static int eventCount;
    /**
     * Events waiting to enter the table, taken oldest first by processEventQueue.
     */
    public static Vector pendingEvents = new Vector<>(20);
    public static long lastEventTime = 0L;
    public static Sprite activeSprite = null;
    /**
     * One row of 29 values per name slot. The bonus logic adjusts column 21 with kill counts and
     * column 10 with coin counts.
     */
    public static short[][] playerStats = new short[GameCanvas.playerNames.length][29];
    public static int animFrame;
    public static GameCanvas instance;
    /**
     * Offscreen image whose Graphics is graphicsBuffer[0]. Name entry paints its background there
     * once and copies the image to the screen on every redraw.
     */
    public static Image[] images = new Image[1];
    public static Graphics[] graphicsBuffer = new Graphics[1];
    public static boolean paintSuspended;
    public static boolean canPaint = true;
    public static int FLAG_MUSIC = 2;
    public static int FLAG_SOUND = 4;
    /**
     * Bit set of FLAG_MUSIC and FLAG_SOUND, copied from savedMode when the class initializes and
     * toggled by pause-menu items 1007 and 1008.
     */
    private static int defaultMode = GameCanvas.savedMode;
    private static int currentSound = -1;


    /**
     * Keypad multi-tap name editor for slot debugFlag. Pressing the same key cycles through that
     * key's keypadChars row. Pressing a different key commits the pending character and starts the
     * new one. Leaving the keys idle for inputTimeout also commits it. Confirm saves the name
     * unless isDuplicateName rejects it, and back deletes characters or cancels the editor.
     */
    private static void drawNameEntry2(Graphics graphics) {
        int index = -1;
        // While the duplicate notice is shown, paintConfirm draws it and needRedraw is cleared, so
        // the editor repaint below is skipped on this frame.
        if (isTextInput && needRedraw) {
            paintConfirm(graphics, false);
            needRedraw = false;
        }
        if (needRedraw) {
            needRedraw = false;
            // The black fill, portrait, title 1027 and wrapped help text 1034 go into the
            // offscreen buffer only once; later redraws just copy the image.
            if (firstDraw) {
                graphicsBuffer[0].setColor(0);
                graphicsBuffer[0].fillRect(0, 0, 128, 160);
                activeSprite.animDelay = 1;
                activeSprite.drawFrame(graphicsBuffer[0], 0, 0, 0, 0, 0, 0, 0);
                sprites[24].drawFrame(graphicsBuffer[0], 81, 0, 64, 75, 0, 0, 0);
                drawText(graphicsBuffer[0], getString(1027), 64, 13, 17, 1, 0);
                drawTextWrapped(graphicsBuffer[0], getString(1034), 64, 60, 3, 0, 8, 120, 0, 255);
                firstDraw = false;
            }
            graphics.drawImage(images[0], 0, 0, 0);
            // The confirm button appears once the committed length plus any pending character
            // reaches 4. For example, "ABC" with pending 'D' gives 3 + 1 = 4.
            if (GameCanvas.playerNames[GameCanvas.debugFlag].length() + (currentChar != '_' ? 1 : 0) >= 4) {
                drawMenuButton(graphics, 2, footerY);
            }
            drawMenuButton(graphics, 0, menuTopY);
            // At 8 characters the cursor shows a blank instead of '_', and the append paths below
            // stop adding characters.
            if (GameCanvas.playerNames[GameCanvas.debugFlag].length() >= 8) {
                currentChar = ' ';
            }
            drawText(graphics, new StringBuffer().append(GameCanvas.playerNames[GameCanvas.debugFlag]).append(currentChar).toString().toUpperCase(), 64, 90, 3, 0, 0);
        }

        // Maps the single-bit masks 2, 4, 8 ... 512 to keypad rows 0 to 8 and mask 1 to row 9. The
        // first matching test wins when several keys are held.
        if (isKeyPressed(2)) {
            index = 0;
        } else {
            if (isKeyPressed(4)) {
                index = 1;
            } else {
                if (isKeyPressed(8)) {
                    index = 2;
                } else {
                    if (isKeyPressed(16)) {
                        index = 3;
                    } else {
                        if (isKeyPressed(32)) {
                            index = 4;
                        } else {
                            if (isKeyPressed(64)) {
                                index = 5;
                            } else {
                                if (isKeyPressed(128)) {
                                    index = 6;
                                } else {
                                    if (isKeyPressed(256)) {
                                        index = 7;
                                    } else {
                                        if (isKeyPressed(512)) {
                                            index = 8;
                                        } else if (isKeyPressed(1)) {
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
                    if (lastKeyIndex > -1 && GameCanvas.playerNames[GameCanvas.debugFlag].length() < 8) {
                        StringBuffer buffer = new StringBuffer();
                        String[] names = GameCanvas.playerNames;
                        byte slot = GameCanvas.debugFlag;
                        names[slot] = buffer.append(names[slot]).append(keypadChars[lastKeyIndex][lastCharIndex]).toString();
                        lastKeyIndex = index;
                        lastCharIndex = 0;
                        currentChar = keypadChars[lastKeyIndex][lastCharIndex];
                    } else {
                        if (GameCanvas.playerNames[GameCanvas.debugFlag].length() > 8) {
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
                    if (GameCanvas.playerNames[GameCanvas.debugFlag].length() < 8) {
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
                if (GameCanvas.playerNames[GameCanvas.debugFlag].length() < 8) {
                    StringBuffer buffer = new StringBuffer();
                    String[] names = GameCanvas.playerNames;
                    byte slot = GameCanvas.debugFlag;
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
        if (isKeyPressed(65536) && GameCanvas.playerNames[GameCanvas.debugFlag].length() >= 4) {
            if (currentChar != '_') {
                StringBuffer buffer = new StringBuffer();
                String[] names = GameCanvas.playerNames;
                byte slot = GameCanvas.debugFlag;
                names[slot] = buffer.append(names[slot]).append(currentChar).toString();
            }
            playSound(18);
            // A rejected name shows notice 1035 and clears the pending state. The appended
            // character stays in the name, so the user can delete it with back.
            if (isDuplicateName(GameCanvas.debugFlag)) {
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
        if (isKeyPressed(32768)) {
            if (isTextInput) {
                isTextInput = false;
                needRedraw = true;
            } else {
                resetKeys();
                lastKeyIndex = -1;
                frameStartTime = 0L;
                if (GameCanvas.playerNames[GameCanvas.debugFlag].length() >= 1) {
                    // ' ' counts as no pending character because it is only the full-name cursor.
                    if (currentChar == '_' || currentChar == ' ') {
                        GameCanvas.playerNames[GameCanvas.debugFlag] = GameCanvas.playerNames[GameCanvas.debugFlag].substring(0, GameCanvas.playerNames[GameCanvas.debugFlag].length() - 1);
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
                        GameCanvas.playerNames[GameCanvas.debugFlag] = "XXX";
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
                activeSprite.animDelay = 1;
                activeSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                drawMenuButton(graphics, 2, footerY);
            }
            setDataValue(53, 1, 1, 1059);
            // Copies the entry picked by actionCount (row 6 or 7) into row 8 before drawing, so
            // the drawn list reflects the current choice.
            setDataValue(53, 8, 5, getDataValue(53, 6 + actionCount, 5));
            drawCommandList(graphics, identity(53));
        }
        if (isKeyPressed(3332)) {
            playSound(17);
            // Pre-increment then modulo 2 toggles the choice, for example 1 becomes 2 % 2 = 0.
            actionCount = ++actionCount % 2;
            needRedraw = true;
            return;
        }
        if (isKeyPressed(81952)) {
            playSound(18);
            if (actionCount == 0) {
                startNewGame();
                screenState = 29;
            } else {
                screenState = 28;
                actionCount = 4;
                debugFlag = 0;
            }
            requestRedraw();
        }
    }

    /**
     * Selects which playerNames slot and name-entry state are edited; the main menu sets it to 0
     * before opening name entry.
     */
    public static byte debugFlag = 0;


    /**
     * Enters the pause screen (screenState 3) with subState set to stage. Stage 0 also stops
     * sound. After a quit to the title screen (exitRequested), the menu cursor and its three-row
     * window are reset to the top.
     */
    private static void startStage(int stage) {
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
     * Records which dialog subState (29 to 33) was showing when the pause menu opened, so the
     * resume item can return there; 0 means play was running (screenState 2).
     */
    public static int menuSelection = 0;
    public static int bonusKills = 0;
    public static int bonusCoins = 0;
    /**
     * Minimum time in milliseconds the save notice of subState 31 stays on screen.
     */
    public static int pauseMillis = 1000;
    public static String message = "";
    public static int lastPickedIndex = -1;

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
                if (isKeyPressed(3332)) {
                    needRedraw = true;
                    actionCount = ++actionCount % 2;
                    playSound(17);
                    return;
                }
                if (isKeyPressed(81952)) {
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
                if (isKeyPressed(3332)) {
                    needRedraw = true;
                    actionCount = ++actionCount % 2;
                    playSound(17);
                    return;
                }
                if (isKeyPressed(81952)) {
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
            // Card hint over the game view. Body text is 1068 + cardIndex, and the title depends
            // on buttonStates[cardIndex]. Confirm (16416) opens the bonus dialog for -2 and
            // otherwise resumes play. Key 65536 opens the pause menu while menuSelection still
            // holds 29.
            case 29:
                paintSuspended = false;
                menuSelection = 29;
                canPaint = true;
                if (needRedraw) {
                    renderScreen();
                    drawQuestHint(graphics, buttonStates[cardIndex] == 0 ? 1220 : 1221, 1068 + cardIndex);
                    needRedraw = false;
                }
                firstDraw = false;
                if (isKeyPressed(16416)) {
                    if (buttonStates[cardIndex] == -2) {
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
                    if (isKeyPressed(65536)) {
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
                if (isKeyPressed(65536)) {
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
                if (isKeyPressed(16416)) {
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
                    player.handleCommand(null, 17, 0, 0, 0);
                    bonusKills = 0;
                    bonusCoins = 0;
                } else if (isKeyPressed(65536)) {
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
                if (isKeyPressed(16416)) {
                    player.onDialogConfirm(0);
                    screenState = 2;
                    subState = 0;
                    playSound(18);
                    menuSelection = 0;
                    canPaint = true;
                    clearMessage();
                } else {
                    if (isKeyPressed(65536)) {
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
                        width = sprites[24].getFrameCount(spriteIndex);
                        // Rows sit 18 pixels apart from y 60. For example, with firstVisibleItem
                        // 2, row 4 is drawn at 60 + 2 * 18 = 96.
                        rowY = 60 + (row - firstVisibleItem) * 18;
                        sprites[24].drawFrame(graphics, spriteIndex, animFrame % width, 64, rowY + 4, 3, 0, 0);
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
                if (isKeyPressed(81952)) {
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
                                        player.handleCommand(null, 17, 0, 0, 0);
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
                    if (isKeyPressed(1028)) {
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
                        if (isKeyPressed(2304)) {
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
        if (eventCount < 20) {
            events[eventCount][0] = event.type;
            events[eventCount][1] = event.ownerId;
            events[eventCount][2] = event.value;
            events[eventCount][3] = event.x;
            events[eventCount][4] = event.y;
            events[eventCount][5] = event.extra;
            events[eventCount][6] = event.timer;
            eventCount++;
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
        if (eventCount < 20) {
            events[eventCount][0] = type;
            events[eventCount][1] = ownerId;
            events[eventCount][2] = value;
            events[eventCount][3] = x;
            events[eventCount][4] = y;
            events[eventCount][5] = extra;
            events[eventCount][6] = timer;
            eventCount++;
        }
    }

    // Removes a row by moving the last row into its place; returns the index to continue from
    private static int removeEvent(int index) {
        // Rows of types 5 and 6 hold a resource id in column 2, which is released before the row
        // is overwritten.
        if (events[index][0] == 5 || events[index][0] == 6) {
            freeEventResource(events[index][2]);
        }
        eventCount--;
        // Swap-remove does not keep row order. Returning index - 1 makes the caller's i++ check
        // the moved row again. For example, with 5 rows, removing row 1 copies row 4 into it,
        // leaves 4 rows and returns 0. Removing the last row needs no copy.
        if (index < eventCount) {
            System.arraycopy(events[eventCount], 0, events[index], 0, events[eventCount].length);
            index--;
        }
        return index;
    }

    /**
     * Removes every row owned by ownerId whose type matches; type -1 matches all types.
     */
    public static void removeEvents(int ownerId, int type) {
        for (int i = 0; i < eventCount; i++) {
            if (events[i][1] == ownerId && (type == -1 || type == events[i][0])) {
                i = removeEvent(i);
            }
        }
    }
}
