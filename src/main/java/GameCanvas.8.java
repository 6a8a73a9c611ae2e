/*
 * Runs the title, main menu, options, confirmation, load/menu-list, slot selection and choice
 * screens as static per-frame handlers that draw into a Graphics and then poll for key presses.
 * Every handler follows the same pattern: when needRedraw is set it repaints, doing the full
 * background only while firstDraw is also set, then clears the flag; a key press moves a cursor
 * field and sets needRedraw, or assigns screenState and calls requestRedraw so the next screen
 * starts with a full repaint. All state is held in shared static fields, and several of them
 * (actionCount, debugFlag, gemCount, clickState) are reused with different meanings by different
 * screens. Handlers read sprites[24], activeSprite, images[0] and graphicsBuffer[0], which must
 * already be loaded before they run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Title/menu/save flow.
public final class GameCanvas
extends Canvas
implements Runnable {
    public static int frameCount2;
    /**
     * Set by the menu-list entry 1038 (moving to screen 23) and checked by drawMainMenu when going
     * back, so it can return to screen 0 instead of screen 3.
     */
    public static boolean paused = false;
    public static boolean optionFlag = false;
    public static boolean renderFlag = false;
    public static boolean updateFlag = false;
    /**
     * Slot index copied from debugFlag when a slot is confirmed in drawNameEntry.
     */
    public static byte playerIndex = 0;
    public static int defaultLevel = 3;
    public static int frameTick = 0;
    public static int offsetX = 0;
    public static int stepSize = 1;
    public static int scoreTotal = 0;
    /**
     * Receives cheatFlag (0 to 2) when drawSoundOptions confirms its choice.
     */
    public static byte defaultHero = 0;
    public static short rowSpacing = 2;
    public static short columnSpacing = 2;
    public static short maxRows = 5;
    public static short padding = 2;
    public static short margin = 2;
    public static int fontHeight = 11;
    public static byte[][] tileData = (byte[][]) null;
    public static int tileCount = 0;
    public static int panelHeight = 90;
    public static int scrollOffset = 0;
    public static int timerValue;
    /**
     * Y position given to drawMenuButton for button 0 on most menus; dialogY serves the same role
     * on the title screen.
     */
    public static int menuTopY = 76;
    public static int dialogY = 75;
    /**
     * Y position given to drawMenuButton for button 2 on every menu here.
     */
    public static int footerY = 91;
    public static int statusBarY = 93;
    public static int statusValue;
    public static boolean levelLoaded = false;
    /**
     * drawLoadScreen reads only element 0: a non-zero value stops the cursor blink, and
     * startNewGame sets it to 1 before saving.
     */
    public static byte[] readBuffer = new byte[1024];
    /**
     * Current screen number. The handlers here move it between values such as 0, 3, 22, 23, 25, 28
     * to 31, 34, 35 and 39.
     */
    public static int screenState = -1;
    public static boolean isLosing;
    public static int subState;
    /**
     * Shared counter whose meaning depends on the screen: the 0/1 choice in drawConfirmMenu, and
     * in drawNameEntry the mirror of debugFlag, kept so that actionCount + debugFlag == 4.
     */
    public static int actionCount;
    /**
     * Cursor index into activeMenuItems on the load/menu-list screen; it wraps at both ends.
     */
    public static int gemCount;
    public static Sprite[] sprites = new Sprite[60];
    public static Vector pendingEvents = new Vector<>(20);
    /**
     * Six alternative lists of text ids for the menu list; drawLoadScreen picks one from
     * hasSaveData, hasSavedHero and the secondary link flag.
     */
    public static int[] mainMenuIds = {1026, 1027, 1146, 1038, 1002};
    public static int[] mainMenuAltIds = {1219, 1027, 1146, 1038, 1002};
    public static int[] optionMenuIds = {1026, 1027, 1146, 1028, 1038, 1002};
    public static int[] optionMenuAltIds = {1026, 1027, 1146, 1028, 1278, 1038, 1002};
    public static int[] pauseMenuIds = {1219, 1027, 1146, 1028, 1038, 1002};
    public static int[] pauseMenuAltIds = {1219, 1027, 1146, 1028, 1278, 1038, 1002};
    /**
     * Cursor row in drawMainMenu, ranging over buttonIdsA with wrap-around.
     */
    public static int menuCursor = 0;
    /**
     * First visible row in drawMainMenu; visibleOptions is the last visible row, inclusive.
     */
    public static int menuScroll = 0;
    public static int visibleOptions = 4;
    public static final int[] buttonIdsA = {1039, 1040, 1041, 1042, 1043};
    public static final int[] buttonIdsB = {1007, 1008, 1030};
    public static final int[] buttonIdsC = {1007, 1008, 1030, 1147};
    /**
     * Cursor index into activeOptions in drawOptionsMenu.
     */
    public static int clickState = 0;
    public static int[] activeOptions;
    public static boolean introShown = false;
    public static int[] activeMenuItems;
    /**
     * Index of the first menu item drawn in the four-row window of drawLoadScreen.
     */
    public static int dragState = 0;
    /**
     * Result of AppDescriptor.isPrimaryLinkEnabled, refreshed on each full repaint of
     * drawLoadScreen.
     */
    public static boolean hasSaveData = false;
    public static boolean isHovering = false;
    public static boolean busy = false;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static boolean cursorBlinkOn = false;
    public static int animIndex = 0;
    /**
     * needRedraw asks for the changing part of a screen to be repainted; firstDraw additionally
     * asks for the static background. requestRedraw sets both.
     */
    public static boolean needRedraw = true;
    public static boolean firstDraw = true;
    public static int filledNameCount = 0;
    /**
     * Current choice (0 to 2) in drawSoundOptions, wrapping in both directions.
     */
    public static byte cheatFlag = 0;
    /**
     * The text "XXX" marks an empty slot. Every slot test in this class compares against it, and
     * drawSoundOptions replaces it with an empty string to claim a slot.
     */
    public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
    /**
     * Slot index (0 to 3) being browsed in drawNameEntry.
     */
    public static byte debugFlag = 0;
    public static int loadProgress;
    public static Sprite activeSprite = null;
    /**
     * One row of 29 shorts per slot, sized from playerNames so both arrays always have the same
     * length.
     */
    public static short[][] playerData = new short[GameCanvas.playerNames.length][29];
    /**
     * Incremented on every blink check in drawLoadScreen; its remainder modulo 10 decides whether
     * the cursor is shown.
     */
    public static int blinkCounter;
    public static GameCanvas instance;
    /**
     * Single off-screen image with its Graphics; drawLoadScreen paints the menu background into it
     * once and then copies it to the screen on every redraw.
     */
    public static Image[] images = new Image[1];
    public static Graphics[] graphicsBuffer = new Graphics[1];
    public static int bannerMessage = -1;
    public static int countdownMillis;
    /**
     * Bit masks tested against defaultMode: FLAG_MUSIC gates the looping track started by
     * playAsync(22, 1), and FLAG_SOUND is the second toggle on the options screen.
     */
    public static int FLAG_MUSIC = 2;
    public static int FLAG_SOUND = 4;
    private static int defaultMode = GameCanvas.initialSettings;

    /**
     * Draws the five-row list of buttonIdsA with the selected row on frame 70 and text colour 4,
     * the other rows on frame 55 and colour 0. The rows sit 20 px apart starting at y 40, with the
     * text 6 px above each plate centre. It then handles cursor movement with wrap-around, a back
     * key that goes to screen 0 (when paused from screen 23) or to screen 3, and two keys that
     * open screen 34.
     */
    private static void drawMainMenu(Graphics graphics) {
        // The black fill and title are drawn only on a full repaint, since firstDraw stays false
        // until requestRedraw is called.
        if (GameCanvas.needRedraw && GameCanvas.firstDraw) {
            GameCanvas.firstDraw = false;
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            GameCanvas.drawText(graphics, GameCanvas.getString(1038), 64, 2, 17, 1, 0);
        }
        // Keep the cursor inside the window of visible rows.
        if (GameCanvas.menuCursor > GameCanvas.visibleOptions) {
            GameCanvas.visibleOptions++;
            GameCanvas.menuScroll++;
        }
        // These four checks move the inclusive window [menuScroll, visibleOptions] to follow the
        // cursor. Jumping to row 0 resets it to [0, 4], and jumping to the last row (4) sets it to
        // [0, 4] as well, because menuScroll = 4 - 4.
        if (GameCanvas.menuCursor < GameCanvas.menuScroll) {
            GameCanvas.visibleOptions--;
            GameCanvas.menuScroll--;
        }
        if (GameCanvas.menuCursor == 0) {
            GameCanvas.visibleOptions = 4;
            GameCanvas.menuScroll = 0;
        }
        if (GameCanvas.menuCursor == GameCanvas.buttonIdsA.length - 1) {
            GameCanvas.visibleOptions = GameCanvas.menuCursor;
            GameCanvas.menuScroll = GameCanvas.menuCursor - 4;
        }
        if (GameCanvas.needRedraw) {
            for (int row = GameCanvas.menuScroll; row <= GameCanvas.visibleOptions; ++row) {
                // Cleared inside the loop, so when the window is empty the flag stays set and the
                // screen is redrawn again next frame.
                GameCanvas.needRedraw = false;
                int n2 = 0;
                int n3 = 0;
                if (GameCanvas.menuCursor != row) {
                    n2 = 55;
                    n3 = 0;
                } else {
                    n2 = 70;
                    n3 = 4;
                }
                GameCanvas.sprites[24].drawFrame(graphics, GameCanvas.sprites[24].getFrame(n2, 0), 64, 40 + (row - GameCanvas.menuScroll) * 20, 3);
                GameCanvas.drawText(graphics, GameCanvas.getString(GameCanvas.buttonIdsA[row]), 64, 40 + (row - GameCanvas.menuScroll) * 20 - 6, 3, 0, n3);
            }
            GameCanvas.sprites[24].drawAnim(graphics, 86, 0, 64, 18, 0, 0, 0);
            GameCanvas.sprites[24].drawAnim(graphics, 87, 0, 64, 138, 0, 0, 0);
        }
        GameCanvas.drawMenuButton(graphics, 0, GameCanvas.menuTopY);
        GameCanvas.drawMenuButton(graphics, 2, GameCanvas.footerY);
        if (GameCanvas.isKeyJustPressed(1028)) {
            GameCanvas.needRedraw = true;
            --GameCanvas.menuCursor;
            // Moving back from row 0 wraps to the last row, 4; moving forward from row 4 wraps to
            // 0 below.
            if (GameCanvas.menuCursor < 0) {
                GameCanvas.menuCursor = GameCanvas.buttonIdsA.length - 1;
            }
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.needRedraw = true;
            ++GameCanvas.menuCursor;
            if (GameCanvas.menuCursor > GameCanvas.buttonIdsA.length - 1) {
                GameCanvas.menuCursor = 0;
            }
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(32768)) {
            // Screen 23 with paused set is reached from the menu-list entry 1038, so back returns
            // to the menu list (screen 0) there, and to screen 3 in every other case.
            if (GameCanvas.screenState == 23 && GameCanvas.paused) {
                GameCanvas.screenState = 0;
                GameCanvas.needRedraw = true;
                GameCanvas.actionCount = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.playSound(16);
            } else {
                GameCanvas.screenState = 3;
                GameCanvas.firstDraw = true;
                GameCanvas.needRedraw = true;
                GameCanvas.subState = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.playSound(16);
            }
            GameCanvas.requestRedraw();
        } else if (GameCanvas.isKeyJustPressed(16416) || GameCanvas.isKeyJustPressed(65536)) {
            GameCanvas.actionCount = 0;
            GameCanvas.screenState = 34;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(18);
        }
    }

    /**
     * Draws a vertically centred list of option buttons, where the list gains entry 1147 when a
     * saved hero exists, and applies the selected option on confirm. Entries 1007 and 1008 show
     * on/off text from defaultMode and toggle its FLAG_MUSIC and FLAG_SOUND bits in place, 1147
     * opens screen 39, and 1030 starts screen 22 with a fresh countdown. The back key returns to
     * screen 0.
     */
    private static void drawOptionsMenu(Graphics graphics) {
        int n;
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            // The list is chosen again on every repaint, so its length can change between frames;
            // clickState is only wrapped when the cursor moves.
            if (GameCanvas.hasSavedHero()) {
                GameCanvas.activeOptions = GameCanvas.buttonIdsC;
            } else {
                GameCanvas.activeOptions = buttonIdsB;
            }
            // Centres the rows, which are 20 px apart, on the 160 px screen. For 3 options: (160 -
            // 2*20)/2 = 60, giving rows at 60, 80 and 100. For 4 options: (160 - 60)/2 = 50.
            n = (160 - (GameCanvas.activeOptions.length - 1) * 20) / 2;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.drawMode = 1;
                GameCanvas.activeSprite.drawAnim(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.drawText(graphics, GameCanvas.getString(1146), 64, 2, 17, 1, 0);
                // The end-cap animations sit 15 px above the first row and 15 px below the
                // mirrored position 160 - n.
                GameCanvas.sprites[24].drawAnim(graphics, 86, 0, 64, n - 15, 0, 0, 0);
                GameCanvas.sprites[24].drawAnim(graphics, 87, 0, 64, 160 - n + 15, 0, 0, 0);
                GameCanvas.drawMenuButton(graphics, 0, menuTopY);
                GameCanvas.drawMenuButton(graphics, 2, footerY);
            }
            for (int i = 0; i < GameCanvas.activeOptions.length; ++i) {
                int n2 = 0;
                int n3 = 0;
                if (GameCanvas.clickState != i) {
                    n2 = 55;
                    n3 = 0;
                } else {
                    n2 = 70;
                    n3 = 4;
                }
                GameCanvas.sprites[24].drawFrame(graphics, GameCanvas.sprites[24].getFrame(n2, 0), 64, n + i * 20, 3);
                String string = GameCanvas.getString(GameCanvas.activeOptions[i]);
                if (GameCanvas.activeOptions[i] == 1007) {
                    // 1010 is appended when the bit is set and 1009 when it is clear; the same
                    // pair is used for both toggles.
                    if ((GameCanvas.defaultMode & FLAG_MUSIC) != 0) {
                        string = string + ": " + GameCanvas.getString(1010);
                    } else {
                        string = string + ": " + GameCanvas.getString(1009);
                    }
                } else if (GameCanvas.activeOptions[i] == 1008) {
                    if ((GameCanvas.defaultMode & FLAG_SOUND) != 0) {
                        string = string + ": " + GameCanvas.getString(1010);
                    } else {
                        string = string + ": " + GameCanvas.getString(1009);
                    }
                }
                GameCanvas.drawText(graphics, string, 64, n + i * 20 - 6, 3, 0, n3);
            }
        }
        if (GameCanvas.isKeyJustPressed(1028)) {
            --GameCanvas.clickState;
            if (GameCanvas.clickState < 0) {
                GameCanvas.clickState = GameCanvas.activeOptions.length - 1;
            }
            GameCanvas.needRedraw = true;
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            ++GameCanvas.clickState;
            if (GameCanvas.clickState > GameCanvas.activeOptions.length - 1) {
                GameCanvas.clickState = 0;
            }
            GameCanvas.needRedraw = true;
            GameCanvas.playSound(17);
        } else if (GameCanvas.isKeyJustPressed(81952)) {
            if (GameCanvas.activeOptions[GameCanvas.clickState] == 1007) {
                if ((GameCanvas.defaultMode & FLAG_MUSIC) != 0) {
                    // Turning music off stops playback at once. Turning it on loads the sounds
                    // first, then restarts track 22 through playAsync.
                    GameCanvas.defaultMode &= ~FLAG_MUSIC;
                    GameCanvas.stopSound();
                } else {
                    GameCanvas.defaultMode |= FLAG_MUSIC;
                    GameCanvas.loadSounds2();
                    GameCanvas.playAsync(22, 1);
                }
            } else if (GameCanvas.activeOptions[GameCanvas.clickState] == 1008) {
                if ((GameCanvas.defaultMode & FLAG_SOUND) != 0) {
                    GameCanvas.defaultMode &= ~FLAG_SOUND;
                } else {
                    // When sound is switched on, the current sound is stopped, the bit is set, and
                    // then effect 18 is played.
                    GameCanvas.stopSound();
                    GameCanvas.defaultMode |= FLAG_SOUND;
                    GameCanvas.playSound(18);
                }
            } else if (GameCanvas.activeOptions[GameCanvas.clickState] == 1147) {
                GameCanvas.playSound(18);
                GameCanvas.screenState = 39;
                GameCanvas.actionCount = 1;
                GameCanvas.clickState = 0;
            } else if (GameCanvas.activeOptions[GameCanvas.clickState] == 1030) {
                if ((GameCanvas.defaultMode & FLAG_MUSIC) != 0) {
                    GameCanvas.playAsync(22, 1);
                } else {
                    GameCanvas.playSound(18);
                }
                GameCanvas.screenState = 22;
                // Same countdown start as the title screen: frameCount2 seconds expressed in
                // milliseconds.
                GameCanvas.countdownMillis = frameCount2 * 1000;
            }
            GameCanvas.requestRedraw();
        } else if (GameCanvas.isKeyJustPressed(32768)) {
            GameCanvas.screenState = 0;
            GameCanvas.actionCount = 0;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(16);
        }
    }

    /**
     * Shows a two-choice prompt built from data table 53 and toggles between the choices.
     * Confirming choice 0 calls resetAllSlots, and either choice then goes to screen 35.
     */
    private static void drawConfirmMenu(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.drawMode = 1;
                GameCanvas.activeSprite.drawAnim(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.drawMenuButton(graphics, 2, footerY);
            }
            // Before drawing, entry 8 of table 53 is overwritten with entry 6 or entry 7, chosen
            // by actionCount, so the drawn command list reflects the current choice.
            GameCanvas.setDataValue(53, 1, 1, 1218);
            GameCanvas.setDataValue(53, 8, 5, GameCanvas.getDataValue(53, 6 + GameCanvas.actionCount, 5));
            GameCanvas.drawCommandList(graphics, GameCanvas.identity(53));
        }
        if (GameCanvas.isKeyJustPressed(3332)) {
            GameCanvas.playSound(17);
            // Pre-increment then modulo keeps actionCount at 0 or 1: from 1 it becomes 2 % 2 = 0.
            GameCanvas.actionCount = ++GameCanvas.actionCount % 2;
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(81952)) {
            GameCanvas.playSound(18);
            if (GameCanvas.actionCount == 0) {
                GameCanvas.resetAllSlots();
            }
            GameCanvas.screenState = 35;
            GameCanvas.requestRedraw();
        }
    }

    /**
     * Two-stage screen. The first confirm press switches from text 1286 to text 1270. The second
     * releases the level, the off-screen buffer and the splash, reloads the splash, sounds and
     * tile buffers, starts track 22 and enters screen 22 with the menu cursor (gemCount) reset.
     */
    private static void drawTitleScreen(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            // -16777216 is 0xFF000000, opaque black as an ARGB int.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            if (!GameCanvas.introShown) {
                GameCanvas.drawTextWrapped(graphics, GameCanvas.getString(1286), 64, 31, 17, 0, 8, 88, 0, 10);
            } else {
                GameCanvas.drawTextWrapped(graphics, GameCanvas.getString(1270), 64, 75, 17, 1, 1, 88, 0, 10);
            }
            GameCanvas.drawMenuButton(graphics, 0, dialogY);
        }
        if (GameCanvas.isKeyJustPressed(32768)) {
            if (!GameCanvas.introShown) {
                GameCanvas.introShown = true;
            } else {
                GameCanvas.unloadLevel();
                // The off-screen image is dropped here, so drawLoadScreen must find a new
                // images[0]/graphicsBuffer[0] before it paints into them.
                GameCanvas.images[0] = null;
                GameCanvas.graphicsBuffer[0] = null;
                GameCanvas.unloadSplash();
                GameCanvas.loadSplash();
                GameCanvas.loadSounds2();
                GameCanvas.initTileBuffers(false);
                GameCanvas.playAsync(22, 1);
                GameCanvas.screenState = 22;
                GameCanvas.countdownMillis = frameCount2 * 1000;
                GameCanvas.gemCount = 0;
                GameCanvas.subState = 0;
            }
            GameCanvas.requestRedraw();
        }
    }

    /**
     * Draws a four-row scrolling window over activeMenuItems. The background and unselected plates
     * are painted once into the off-screen buffer, which is then copied to the screen on each
     * redraw before the highlight and labels are drawn on top. It also blinks a cursor beside any
     * 1028 entry while readBuffer[0] is zero. The confirm key dispatches on the selected text id
     * to slot creation, slot selection (screen 28), screens 25, 35 or 23, the secondary link, or
     * startNewGame.
     */
    private static void drawLoadScreen(Graphics graphics) {
        cursorBlink: {
            if (GameCanvas.needRedraw) {
                // n is the visible row count and n2 the y of the first row. Both are computed only
                // on a full repaint and computed again below when they are still zero.
                int n = 0;
                int n2 = 0;
                if (GameCanvas.firstDraw) {
                    GameCanvas.firstDraw = false;
                    // With the primary link enabled, the lists that include 1028 are used. Within
                    // each pair, the variant with a saved hero lacks 1219 and the alternate
                    // variant adds 1278 when the secondary link is enabled.
                    GameCanvas.hasSaveData = AppDescriptor.isPrimaryLinkEnabled();
                    if (GameCanvas.hasSaveData) {
                        if (!GameCanvas.hasSavedHero()) {
                            if (AppDescriptor.isSecondaryLinkEnabled()) {
                                GameCanvas.activeMenuItems = GameCanvas.pauseMenuAltIds;
                            } else {
                                GameCanvas.activeMenuItems = GameCanvas.pauseMenuIds;
                            }
                        } else if (AppDescriptor.isSecondaryLinkEnabled()) {
                            GameCanvas.activeMenuItems = GameCanvas.optionMenuAltIds;
                        } else {
                            GameCanvas.activeMenuItems = GameCanvas.optionMenuIds;
                        }
                    } else if (!GameCanvas.hasSavedHero()) {
                        GameCanvas.activeMenuItems = GameCanvas.mainMenuAltIds;
                    } else {
                        GameCanvas.activeMenuItems = GameCanvas.mainMenuIds;
                    }
                    n = Math.min(4, GameCanvas.activeMenuItems.length);
                    // Rows are 18 px apart and centred: with 4 rows, n2 = (160 - 3*18)/2 = 53.
                    n2 = 0 + (160 - (n - 1) * 18) / 2;
                    GameCanvas.paintSplash(GameCanvas.graphicsBuffer[0]);
                    switch (GameCanvas.subState) {
                        case 0: {
                            if (GameCanvas.gemCount < n) {
                                GameCanvas.dragState = 0;
                            } else {
                                // Scrolls so that the cursor sits on the last visible row. For
                                // example, with 6 items and gemCount 5, dragState = 5 - 4 + 1 = 2,
                                // so items 2 to 5 are shown and the highlight is on row 3.
                                GameCanvas.dragState = GameCanvas.gemCount - n + 1;
                            }
                            for (int i = 0; i < n; ++i) {
                                if (GameCanvas.hasSaveData) {
                                    if (GameCanvas.activeMenuItems[GameCanvas.dragState + i] == 1028) {
                                        GameCanvas.cursorX = 71;
                                        GameCanvas.cursorY = n2 - 8 + i * 18 + 0;
                                    }
                                }
                                GameCanvas.sprites[24].drawAnim(GameCanvas.graphicsBuffer[0], 55, 0, 63, n2 - 2 + i * 18, 3, 0, 0);
                            }
                            break;
                        }
                    }
                }
                graphics.setClip(0, 0, 128, 160);
                // Restores the cached background, which removes the old highlight and labels
                // before they are redrawn.
                graphics.drawImage(GameCanvas.images[0], 0, 0, 0);
                if (n == 0) {
                    n = Math.min(4, GameCanvas.activeMenuItems.length);
                }
                if (n2 == 0) {
                    n2 = 0 + (160 - (n - 1) * 18) / 2;
                }
                if (GameCanvas.gemCount < n) {
                    GameCanvas.dragState = 0;
                } else {
                    GameCanvas.dragState = GameCanvas.gemCount - n + 1;
                }
                for (int i = 0; i < n; ++i) {
                    int n3 = 0;
                    if (GameCanvas.hasSaveData) {
                        if (GameCanvas.activeMenuItems[GameCanvas.dragState + i] == 1028) {
                            // Colour 3 is used for the 1028 and 1278 entries. The 1028 row also
                            // records where the blinking cursor goes: x 71, at the text baseline.
                            n3 = 3;
                            GameCanvas.cursorX = 71;
                            GameCanvas.cursorY = n2 - 8 + i * 18 + 0;
                        } else if (GameCanvas.activeMenuItems[GameCanvas.dragState + i] == 1278) {
                            n3 = 3;
                        }
                    }
                    if (GameCanvas.gemCount == GameCanvas.dragState + i) {
                        int n4 = GameCanvas.sprites[24].getFrame(70, 0);
                        GameCanvas.sprites[24].drawFrame(graphics, n4, 63, n2 - 2 + (GameCanvas.gemCount - GameCanvas.dragState) * 18, 3);
                        // animIndex keeps the highlight's y so that erasing the blinking cursor
                        // can redraw the highlight without working out the row again.
                        GameCanvas.animIndex = n2 - 2 + (GameCanvas.gemCount - GameCanvas.dragState) * 18;
                    }
                    GameCanvas.drawText(graphics, GameCanvas.getString(GameCanvas.activeMenuItems[GameCanvas.dragState + i]), 63, n2 - 8 + i * 18, 3, 0, n3);
                }
            }
            if (GameCanvas.hasSaveData) {
                // A non-zero readBuffer[0] skips the blink; it is set by startNewGame.
                if (readBuffer[0] != 0) break cursorBlink;
                // Counter values 6 to 9 out of each 10 show the cursor and 0 to 5 hide it. The
                // cursorBlinkOn flag makes each change draw only once.
                if (++GameCanvas.blinkCounter % 10 > 5) {
                    if (!GameCanvas.cursorBlinkOn) {
                        GameCanvas.sprites[24].drawAnim(graphics, 68, ++GameCanvas.blinkCounter % GameCanvas.sprites[24].getFrameCount(68), GameCanvas.cursorX, GameCanvas.cursorY, 0, 0, 0);
                        GameCanvas.cursorBlinkOn = true;
                    }
                } else if (GameCanvas.cursorBlinkOn) {
                    GameCanvas.cursorBlinkOn = false;
                    if (!GameCanvas.needRedraw) {
                        // Hiding the cursor repaints only a 23x11 strip from x 111 out of the
                        // cached image, then draws the highlight again because the copy covers it.
                        graphics.setClip(111, GameCanvas.cursorY, 23, 11);
                        if (GameCanvas.activeSprite != null) {
                            graphics.drawImage(GameCanvas.images[0], 0, 0, 0);
                            GameCanvas.sprites[24].drawFrame(graphics, GameCanvas.sprites[24].getFrame(70, 0), 63, GameCanvas.animIndex, 3);
                        }
                        graphics.setClip(0, 0, 128, 160);
                    }
                }
            }
        }
        GameCanvas.needRedraw = false;
        GameCanvas.drawMenuButton(graphics, 2, footerY);
        if (GameCanvas.isKeyJustPressed(1028)) {
            // Moving back from 0 wraps to the last item; moving forward wraps through the modulo
            // on the next branch.
            --GameCanvas.gemCount;
            if (GameCanvas.gemCount < 0) {
                GameCanvas.gemCount = GameCanvas.activeMenuItems.length - 1;
            }
            if (GameCanvas.gemCount < 0) {
                GameCanvas.gemCount = GameCanvas.activeMenuItems.length - 1;
            }
            GameCanvas.playSound(17);
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.gemCount = ++GameCanvas.gemCount % GameCanvas.activeMenuItems.length;
            GameCanvas.playSound(17);
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(81952)) {
            GameCanvas.requestRedraw();
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1219) {
                // isHovering records whether slot 0 is still empty when creating a slot.
                if (GameCanvas.playerNames[0].equals("XXX")) {
                    GameCanvas.isHovering = true;
                } else {
                    GameCanvas.isHovering = false;
                }
                GameCanvas.createPlayerSlot();
            } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1027 && GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1026) {
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1002) {
                    GameCanvas.screenState = 25;
                    GameCanvas.actionCount = 1;
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1146) {
                    GameCanvas.screenState = 35;
                    GameCanvas.clickState = 0;
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1278) {
                    GameCanvas.stopSound();
                    AppDescriptor.openSecondaryLink();
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1028) {
                    GameCanvas.stopSound();
                    GameCanvas.startNewGame();
                } else if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1038) {
                    GameCanvas.screenState = 23;
                    GameCanvas.actionCount = 0;
                    GameCanvas.paused = true;
                }
            } else {
                // For 1026 only filled slots can be chosen, so the cursor starts on the first slot
                // holding a name. For 1027 it starts on slot 0 with actionCount 4.
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                    GameCanvas.screenState = 28;
                    GameCanvas.busy = false;
                    GameCanvas.actionCount = 0;
                    GameCanvas.debugFlag = 0;
                    GameCanvas.filledNameCount = 0;
                    for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
                        if (!GameCanvas.playerNames[i].equals("XXX")) {
                            ++GameCanvas.filledNameCount;
                        }
                    }
                    // Move to the first slot that holds a name.
                    do {
                        --GameCanvas.actionCount;
                        ++GameCanvas.debugFlag;
                        if (GameCanvas.actionCount > 0) continue;
                        // When the counter reaches 0 it resets to 4 with slot 0, so the pair
                        // always satisfies actionCount + debugFlag == 4. Starting from 0/0, the
                        // first pass lands on 4/0, and if slot 0 is empty the next pass gives 3/1.
                        GameCanvas.actionCount = 4;
                        GameCanvas.debugFlag = 0;
                    } while (GameCanvas.playerNames[GameCanvas.debugFlag].equals("XXX"));
                } else {
                    GameCanvas.screenState = 28;
                    GameCanvas.actionCount = 4;
                    GameCanvas.debugFlag = 0;
                }
                GameCanvas.isHovering = false;
                GameCanvas.loadProgress = 0;
            }
            GameCanvas.playSound(18);
        }
    }

    /**
     * Leaves the menus for the game: it stops audio, releases sprite sets 2 and 3, the off-screen
     * buffer, the splash and the last sound, and sets screen 18. It then marks readBuffer[0] and
     * saves with argument 1 before opening the secondary link or showing prompt 1066, depending on
     * isLosing.
     */
    private static void startNewGame() {
        GameCanvas.stopSound();
        Sprite.release(2);
        Sprite.release(3);
        GameCanvas.images[0] = null;
        GameCanvas.graphicsBuffer[0] = null;
        GameCanvas.unloadSplash();
        GameCanvas.releaseLastSound();
        GameCanvas.screenState = 18;
        readBuffer[0] = 1;
        GameCanvas.saveGame(1);
        if (GameCanvas.isLosing) {
            AppDescriptor.openSecondaryLink();
        } else {
            AppDescriptor.showPrompt(GameCanvas.getString(1066), 0);
        }
    }

    /**
     * Called on every screen change so that the next handler call repaints its background as well
     * as its changing content.
     */
    public static void requestRedraw() {
        needRedraw = true;
        firstDraw = true;
    }

    /**
     * Lists the four slots, showing a name or a "slot N" label for each, and moves between them
     * with debugFlag/actionCount. When the menu entry is 1026, empty slots are skipped and drawn
     * in colour 1. Confirming with 1026 goes to screen 1 with a random banner; otherwise a filled
     * slot goes to screen 31 and an empty one to screen 29. The chosen index is stored in
     * playerIndex.
     */
    private static void drawNameEntry(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.drawMode = 1;
                GameCanvas.activeSprite.drawAnim(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.sprites[24].drawAnim(graphics, 81, 0, 64, 75, 0, 0, 0);
                // The end caps are omitted only for 1026 with at most one filled slot, where there
                // is nothing to move between.
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1026 || GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026 && GameCanvas.filledNameCount > 1) {
                    GameCanvas.sprites[24].drawAnim(graphics, 86, 0, 64, 40, 0, 0, 0);
                    GameCanvas.sprites[24].drawAnim(graphics, 87, 0, 64, 125, 0, 0, 0);
                }
                GameCanvas.drawMenuButton(graphics, 2, footerY);
                GameCanvas.drawMenuButton(graphics, 0, menuTopY);
            }
            // Entry 4 of table 53's sibling table 71 is set from entry 4 - actionCount, which
            // equals debugFlag, so it follows the selected slot.
            GameCanvas.setDataValue(71, 4, 5, GameCanvas.getDataValue(71, 4 - GameCanvas.actionCount, 5));
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                GameCanvas.setDataValue(71, 5, 1, 1026);
            } else {
                GameCanvas.setDataValue(71, 5, 1, 1027);
            }
            GameCanvas.drawHeroPortrait(graphics, GameCanvas.identity(71), 0, 0);
            for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
                if (!GameCanvas.playerNames[i].equals("XXX")) {
                    // Slot rows are 20 px apart starting at y 49; filled names are upper-cased
                    // only for display.
                    GameCanvas.drawText(graphics, GameCanvas.playerNames[i].toUpperCase(), 64, 49 + i * 20, 17, 0, 0);
                    continue;
                }
                if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                    GameCanvas.drawText(graphics, (GameCanvas.getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 64, 49 + i * 20, 17, 0, 1);
                    continue;
                }
                GameCanvas.drawText(graphics, (GameCanvas.getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 64, 49 + i * 20, 17, 0, 0);
            }
        }
        if (GameCanvas.isKeyJustPressed(81952)) {
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                GameCanvas.screenState = 1;
                GameCanvas.bannerMessage = GameCanvas.randomRange(1046, 1052);
            } else {
                if (!GameCanvas.playerNames[GameCanvas.debugFlag].equals("XXX")) {
                    GameCanvas.screenState = 31;
                    GameCanvas.actionCount = 1;
                } else {
                    GameCanvas.screenState = 29;
                }
                GameCanvas.cheatFlag = 0;
            }
            GameCanvas.playSound(18);
            GameCanvas.playerIndex = GameCanvas.debugFlag;
            GameCanvas.requestRedraw();
        }
        if (GameCanvas.isKeyJustPressed(32768)) {
            GameCanvas.screenState = 0;
            GameCanvas.actionCount = 0;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(16);
        }
        if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.playSound(17);
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                do {
                    --GameCanvas.actionCount;
                    ++GameCanvas.debugFlag;
                    // Forward movement decrements actionCount and increments debugFlag, resetting
                    // to 4/0 after slot 3. In 1026 mode it keeps going until it reaches a filled
                    // slot.
                    if (GameCanvas.actionCount > 0) continue;
                    GameCanvas.actionCount = 4;
                    GameCanvas.debugFlag = 0;
                } while (GameCanvas.playerNames[GameCanvas.debugFlag].equals("XXX"));
            } else {
                --GameCanvas.actionCount;
                ++GameCanvas.debugFlag;
                if (GameCanvas.actionCount <= 0) {
                    GameCanvas.actionCount = 4;
                    GameCanvas.debugFlag = 0;
                }
            }
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(1028)) {
            GameCanvas.playSound(17);
            if (GameCanvas.activeMenuItems[GameCanvas.gemCount] == 1026) {
                do {
                    ++GameCanvas.actionCount;
                    --GameCanvas.debugFlag;
                    if (GameCanvas.actionCount < 5) continue;
                    // Backward movement is the mirror image: after slot 0 it wraps to slot 3,
                    // where actionCount is 1, so the sum stays 4.
                    GameCanvas.actionCount = 1;
                    GameCanvas.debugFlag = 3;
                } while (GameCanvas.playerNames[GameCanvas.debugFlag].equals("XXX"));
            } else {
                ++GameCanvas.actionCount;
                --GameCanvas.debugFlag;
                if (GameCanvas.actionCount >= 5) {
                    GameCanvas.actionCount = 1;
                    GameCanvas.debugFlag = 3;
                }
            }
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Offers three entries, texts 1186 to 1188, with the current one on frame 70 and colour 1.
     * Confirming claims the slot in debugFlag by replacing "XXX" with an empty name, stores the
     * choice in defaultHero and goes to screen 30. Back returns to slot selection at slot 0.
     */
    private static void drawSoundOptions(Graphics graphics) {
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            if (GameCanvas.firstDraw) {
                GameCanvas.firstDraw = false;
                GameCanvas.activeSprite.drawMode = 1;
                GameCanvas.activeSprite.drawAnim(graphics, 0, 0, 0, 0, 0, 0, 0);
                GameCanvas.sprites[24].drawAnim(graphics, 81, 0, 64, 75, 0, 0, 0);
                GameCanvas.drawText(graphics, GameCanvas.getString(1027), 64, 13, 17, 1, 0);
                GameCanvas.drawTextWrapped(graphics, GameCanvas.getString(1033), 64, 46, 3, 1, 2, 118, 0, 255);
                GameCanvas.sprites[24].drawAnim(graphics, 86, 0, 64, 60, 0, 0, 0);
                GameCanvas.sprites[24].drawAnim(graphics, 87, 0, 64, 126, 0, 0, 0);
                GameCanvas.drawMenuButton(graphics, 2, footerY);
                GameCanvas.drawMenuButton(graphics, 0, menuTopY);
            }
            for (int i = 0; i <= 2; ++i) {
                if (i == GameCanvas.cheatFlag) {
                    GameCanvas.sprites[24].drawAnim(graphics, 70, 0, 63, 75 + i * 20, 3, 0, 0);
                    GameCanvas.drawText(graphics, GameCanvas.getString(1186 + i), 63, 68 + i * 20, 3, 1, 1);
                    continue;
                }
                GameCanvas.sprites[24].drawAnim(graphics, 55, 0, 63, 75 + i * 20, 3, 0, 0);
                GameCanvas.drawText(graphics, GameCanvas.getString(1186 + i), 63, 68 + i * 20, 3, 1, 2);
            }
        }
        if (GameCanvas.isKeyJustPressed(81952)) {
            // Once the slot holds "" it no longer matches "XXX", so the other screens treat it as
            // used.
            GameCanvas.playerNames[GameCanvas.debugFlag] = "";
            GameCanvas.defaultHero = GameCanvas.cheatFlag;
            GameCanvas.screenState = 30;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(18);
        } else if (GameCanvas.isKeyJustPressed(32768)) {
            GameCanvas.screenState = 28;
            GameCanvas.actionCount = 4;
            GameCanvas.debugFlag = 0;
            GameCanvas.requestRedraw();
            GameCanvas.playSound(16);
        } else if (GameCanvas.isKeyJustPressed(1028)) {
            GameCanvas.playSound(17);
            --GameCanvas.cheatFlag;
            if (GameCanvas.cheatFlag < 0) {
                GameCanvas.cheatFlag = 2;
            }
            GameCanvas.needRedraw = true;
        } else if (GameCanvas.isKeyJustPressed(2304)) {
            GameCanvas.playSound(17);
            ++GameCanvas.cheatFlag;
            if (GameCanvas.cheatFlag > 2) {
                GameCanvas.cheatFlag = 0;
            }
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Compares the name in slot n against every other slot, ignoring case, and returns true at the
     * first match. Slot n is never compared with itself, and two empty strings or two "XXX"
     * placeholders also count as a match.
     */
    private static boolean isDuplicateName(int n) {
        for (int i = 0; i < GameCanvas.playerNames.length; ++i) {
            if (!GameCanvas.playerNames[i].toUpperCase().equals(GameCanvas.playerNames[n].toUpperCase()) || i == n) continue;
            return true;
        }
        return false;
    }

}
