/*
 * Runs the menu screens of a canvas-based game and keeps the static state they share. The screens
 * are a paged text viewer, a scrolling level list, a settings list, a yes/no confirmation, a
 * two-step intro and the main menu grid, plus the routines that start or continue a game. Each
 * draw routine repaints only when needsRedraw is set, and repaints the full background only when
 * backdropDrawn is also set. It then polls wasKeyPressed with a bit mask and moves its own cursor
 * field (pageEnd, hitX, pendingOp or actionPending). A screen changes by assigning nextScreen and
 * calling markDirty, so the next routine draws from scratch. Option lists hold ids that go to
 * lookupString for labels and decide which action a confirm key takes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Canvas and implements Runnable, but every member shown is static. All screens therefore
 * read and write one shared set of fields, and a value left by one screen, such as actionPending
 * or pendingOp, carries into the next.
 */
public final class GameState extends Canvas implements Runnable {
   public static int state;
   public static int layoutLimit;
   public static boolean paused = false;
   public static InputController inputHandler;
   /**
    * The rows have 10, 10, 9 and 8 entries, so code that walks this table must check each row's
    * own length.
    */
   public static String[][] keyLayout = new String[][]{{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"}, {"A", "S", "D", "F", "G", "H", "J", "K", "L"}, {"Z", "X", "C", "V", "B", "N", "M", "-"}};
   public static boolean musicOn = false;
   public static byte saveSlot = 0;
   public static int gameMode = 1;
   public static int speedLevel = 2;
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int scrollOffset = 0;
   public static byte defaultHero = 0;
   public static short heroSkinIdx = 2;
   public static short skinColumns = 5;
   public static short equippedHeroSkin = 2;
   public static int HERO_CLASS_IDX = 0;
   public static int SAVED_FLAG_INDEX = 5;
   public static int STAT_MAP_ROW = 8;
   /**
    * Indexed as saveData[slot][field], with HERO_CLASS_IDX, SAVED_FLAG_INDEX and STAT_MAP_ROW as
    * field indexes. It starts null, so initGame and beginPlay need it filled before they run.
    */
   public static byte[][] saveData = (byte[][])null;
   public static int selectedSlot = -1;
   public static int lastScore;
   public static int[] scoreTable = null;
   public static int timeLimit = 200;
   public static int spawnCount = 0;
   public static int spawnTimer = 0;
   public static boolean firstRun = true;
   public static int worldIndex;
   public static int pendingWorld = -1;
   public static int worldProgress = 0;
   /**
    * All 35 entries start at -1.
    */
   public static byte[] slotStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static int hintY = 0x1E;
   public static int keyDownCode = 0x24;
   public static int backX = 0x20;
   public static int backY = 0x28;
   public static byte[] buffer = new byte[1024];
   /**
    * Id of the screen to show next. Every menu routine here switches screens only by writing this
    * field.
    */
   public static int nextScreen = -1;
   public static boolean flagT;
   public static int activeButton;
   public static int actionPending;
   public static int pageEnd;
   public static int itemCount;
   public static int score;
   public static int lives = 3;
   /**
    * The menus here draw their frames from sprites[24] (list rows and the blinking cursor) and
    * sprites[30] (grid tiles, buttons and arrows).
    */
   public static Sprite[] sprites = new Sprite[60];
   public static Random random = new Random();
   public static Vector activeEntities = new Vector(20);
   public static Graphics mainGraphics;
   /**
    * One of these six lists becomes currentOptions in drawMainMenu. The first four entries fill
    * the 2x2 grid, and the entries after them can be reached with the cursor. The lists differ in
    * their first id (1026 or 1219) and in whether they include 1028 and 1278.
    */
   public static int[] keysPrimary = new int[]{1026, 1027, 1146, 1030, 1038, 1002};
   public static int[] keysAll = new int[]{1219, 1027, 1146, 1030, 1038, 1002};
   public static int[] keysExtra = new int[]{1026, 1027, 1146, 1030, 1028, 1038, 1002};
   public static int[] keysFull = new int[]{1026, 1027, 1146, 1030, 1028, 1278, 1038, 1002};
   public static int[] keysAlt = new int[]{1219, 1027, 1146, 1030, 1028, 1038, 1002};
   public static int[] keysMenu = new int[]{1219, 1027, 1146, 1030, 1028, 1278, 1038, 1002};
   public static int hitX = 0;
   public static int hitY = 0;
   /**
    * levelWindowEnd and hitY bound the five visible rows of the level list, and hitX is the
    * highlighted row inside them.
    */
   public static int levelWindowEnd = 4;
   public static final int[] levelMenuIds = new int[]{1039, 1040, 1041, 1042, 1043};
   public static int defaultIndex = 1;
   public static final int[] confirmIds = new int[]{1007, 1008};
   public static final int[] confirmIdsExt = new int[]{1007, 1008, 1147};
   public static int pendingOp = 0;
   public static int[] activeOptions;
   public static boolean flagV = false;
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
   /**
    * "XXX" marks an empty name slot. updateMainMenu compares against it to count filled slots and
    * to skip empty ones.
    */
   public static String[] playerNames = new String[]{"XXX", "XXX", "XXX", "XXX"};
   public static byte classIndex = 0;
   public static int loadPhase;
   public static Sprite backdrop = null;
   /**
    * One row of 30 stat values for each name slot, so the row count follows playerNames.length.
    */
   public static short[][] playerStats = new short[GameState.playerNames.length][30];
   public static int blinkTick;
   public static MIDlet midlet;
   public static Image[] images = new Image[1];
   public static Graphics[] bufferGraphics = new Graphics[1];
   public static int cursorRow = -1;
   public static int popupTimer;
   public static int gold;
   public static int hazardSpeed;
   /**
    * flagMusic and flagSfx are single bits tested against defaultMode; drawSettingsMenu sets and
    * clears them.
    */
   public static int flagMusic = 2;
   public static int flagSfx = 4;
   private static int defaultMode = modeFree;
   public static int lineCount2;

   private static void initGame() {
      score = 0;
      lives = 3;
      releaseSplashAndCollect();
      resetLevelState();
      saveData[saveSlot][STAT_MAP_ROW] = 0;
      playerStats[saveSlot][29] = 0;
      nextScreen = 1;
      // cursorRow is set the same way beginPlay sets it when continuing from a saved game.
      cursorRow = randomRange(1046, 1052);
      playEvent(17);
      // This reads the menu entry still selected at pageEnd, so it must run before pageEnd is
      // reset below. When the chosen entry was 1026, progress and items are kept.
      if(currentOptions[pageEnd] != 1026) {
         resetProgress();
         initItems();
      }

      // Clears the menu cursors so the next menu opens at its first entry.
      actionPending = 0;
      pageEnd = 0;
      itemCount = 0;
      markDirty();
   }

   /**
    * Continues a game when slot 0's saved flag is 1: it goes straight to screen 1 with loadPhase 0
    * and skips initGame. Otherwise it sets up a fresh slot 0 with a default name, then calls
    * initGame.
    */
   private static void beginPlay() {
      if(saveData[0][SAVED_FLAG_INDEX] == 1) {
         saveSlot = 0;
         classIndex = 0;
         nextScreen = 1;
         cursorRow = randomRange(1046, 1052);
         loadPhase = 0;
      } else {
         gold = 0;
         hazardSpeed = 0;
         saveSlot = 0;
         classIndex = 0;
         defaultHero = 0;
         String name = "ARTHUR";
         playerNames[saveSlot] = name;
         int suffix = 0;

         // append a growing number until the name differs from every other slot
         boolean unique = false;
         // Each retry appends the counter to the base name, not to the last result. For example,
         // with other slots "XXX", "arthur", "XXX", the uppercase "ARTHUR" matches, so the name
         // becomes "ARTHUR1". The next pass finds no match and stops.
         while(!unique) {
            ++suffix;
            unique = true;

            // Starts at 1 because saveSlot was just set to 0, so the slot is never compared with
            // itself.
            for(int other = 1; other < playerNames.length; ++other) {
               if(playerNames[other].toUpperCase().equals(playerNames[saveSlot])) {
                  playerNames[saveSlot] = new StringBuffer().append(name).append(suffix).toString();
                  unique = false;
               }
            }
         }

         saveData[saveSlot][HERO_CLASS_IDX] = 0;
         initGame();
      }

   }

   /**
    * i selects both the title id (1039 + i) and the body text id (1212 + i). The page counter
    * lives in actionPending and the page count in defaultIndex.
    */
   private static void drawPageMenu(Graphics graphics, int i) {
      if(needsRedraw) {
         needsRedraw = false;
         graphics.setColor(5391404);
         graphics.setClip(0, 0, 400, 240);
         graphics.fillRect(0, 0, 400, 240);
         drawAlignedText(graphics, lookupString(1039 + i), 200, 7, 17, 1, 0);
         graphics.setColor(16777215);
         graphics.fillRect(12, 20, 376, 2);
         String text = lookupString(1212 + i);
         layoutText(text, 378, 0);
         // Ceiling division of lineCount2 / 2 by 12, where lineCount2 is filled by layoutText. For
         // example, lineCount2 = 50 gives 25, then 25 / 12 = 2, and since 24 < 25 the result is 3
         // pages.
         defaultIndex = lineCount2 / 2 / 12;
         if(defaultIndex * 12 < lineCount2 / 2) {
            ++defaultIndex;
         }

         // The offset actionPending * 12 moves the text 12 units for each page.
         drawWrappedText(graphics, text, 200, 58, 17, 0, 0, 378, actionPending * 12, 12);
         // The indicator is 1-based, so page index 1 of 3 shows "2 / 3". It appears only when
         // there is more than one page.
         if(defaultIndex > 1) {
            drawAlignedText(graphics, new StringBuffer().append(actionPending + 1).append(" / ").append(defaultIndex).toString(), 200, 211, 17, 1, 0);
         }
      }

      // Scroll arrows appear only when lineCount2 exceeds 24. Each arrow shows its pressed frame
      // while its button is held and touchPhase is not -1.
      if(lineCount2 > 24) {
         if(InputController.isButtonHeld(4) && InputController.touchPhase != -1) {
            sprites[30].drawFrame(mainGraphics, 22, 160, 216, 0);
         } else {
            sprites[30].drawFrame(mainGraphics, 21, 160, 216, 0);
         }

         if(InputController.isButtonHeld(6) && InputController.touchPhase != -1) {
            sprites[30].drawFrame(mainGraphics, 24, 240, 216, 0);
         } else {
            sprites[30].drawFrame(mainGraphics, 23, 240, 216, 0);
         }
      }

      drawMenuIcon(2, hintY);
      if(wasKeyPressed(4112) && defaultIndex > 1) {
         playEvent(17);
         needsRedraw = true;
         // Wraps backwards. From page 0 of 3, (0 - 1 + 3) % 3 = 2. The defaultIndex > 1 guard also
         // keeps the modulo away from a zero page count.
         actionPending = (actionPending - 1 + defaultIndex) % defaultIndex;
      } else if(wasKeyPressed(8256) && defaultIndex > 1) {
         playEvent(17);
         needsRedraw = true;
         actionPending = (actionPending + 1) % defaultIndex;
      } else if(wasKeyPressed(32768)) {
         markDirty();
         // When the viewer was opened from the level list (screen 34), back returns to screen 23.
         // Otherwise only the dirty flags and sound change.
         if(nextScreen == 34) {
            nextScreen = 23;
            backdropDrawn = true;
            needsRedraw = true;
         }

         playEvent(16);
      }

   }

   private static void drawLevelMenu(Graphics graphics) {
      if(needsRedraw && backdropDrawn) {
         backdropDrawn = false;
         graphics.setColor(0);
         graphics.setClip(0, 0, 400, 240);
         graphics.fillRect(0, 0, 400, 240);
         drawAlignedText(graphics, lookupString(1038), 200, 2, 17, 1, 0);
      }

      // These four checks keep hitX inside the five-row window [hitY, levelWindowEnd]. They slide
      // the window one row when the cursor leaves it and snap it to the top or bottom when the
      // cursor wraps to the first or last id.
      if(hitX > levelWindowEnd) {
         ++levelWindowEnd;
         ++hitY;
      }

      if(hitX < hitY) {
         --levelWindowEnd;
         --hitY;
      }

      if(hitX == 0) {
         levelWindowEnd = 4;
         hitY = 0;
      }

      if(hitX == levelMenuIds.length - 1) {
         levelWindowEnd = hitX;
         hitY = hitX - 4;
      }

      if(needsRedraw) {
         // Only rows inside the window are drawn, 30 pixels apart starting at y = 60. The
         // highlighted row uses the row-70 frame and a text offset of 4.
         for(int row = hitY; row <= levelWindowEnd; ++row) {
            needsRedraw = false;
            int frame;
            int textOffset;
            if(hitX != row) {
               frame = sprites[24].frameIndex(55, 0);
               textOffset = 0;
            } else {
               frame = sprites[24].frameIndex(70, 0);
               textOffset = 4;
            }

            sprites[24].drawFrame(graphics, frame, 200, 60 + (row - hitY) * 30, 3);
            drawAlignedText(graphics, lookupString(levelMenuIds[row]), 200, 60 + (row - hitY) * 30 - 6, 3, 0, textOffset);
         }
      }

      drawMenuIcon(2, hintY);
      if(wasKeyPressed(1028)) {
         needsRedraw = true;
         --hitX;
         if(hitX < 0) {
            hitX = levelMenuIds.length - 1;
         }

         playEvent(17);
      } else if(wasKeyPressed(2304)) {
         needsRedraw = true;
         ++hitX;
         if(hitX > levelMenuIds.length - 1) {
            hitX = 0;
         }

         playEvent(17);
      } else if(wasKeyPressed(32768)) {
         // paused is set when the main menu opens this list, so back then returns to screen 0.
         // Otherwise it goes to screen 3 with activeButton reset.
         if(nextScreen == 23 && paused) {
            nextScreen = 0;
            needsRedraw = true;
            actionPending = 0;
            hitX = 0;
            playEvent(16);
         } else {
            nextScreen = 3;
            backdropDrawn = true;
            needsRedraw = true;
            activeButton = 0;
            hitX = 0;
            playEvent(16);
         }

         markDirty();
      } else if(wasKeyPressed(16416) || wasKeyPressed(65536)) {
         actionPending = 0;
         nextScreen = 34;
         markDirty();
         playEvent(18);
      }

   }

   /**
    * The 1147 entry is offered only when hasAnySave() is true. pendingOp indexes activeOptions,
    * which is rebuilt on every repaint.
    */
   private static void drawSettingsMenu(Graphics graphics) {
      if(needsRedraw) {
         needsRedraw = false;
         if(hasAnySave()) {
            activeOptions = confirmIdsExt;
         } else {
            activeOptions = confirmIds;
         }

         // Centers the rows vertically. Two options give (240 - 30) / 2 = 105, and three give (240
         // - 60) / 2 = 90.
         int top = (240 - (activeOptions.length - 1) * 30) / 2;
         if(backdropDrawn) {
            backdropDrawn = false;
            backdrop.frameDelay = 1;
            backdrop.drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
            drawAlignedText(graphics, lookupString(1146), 200, 2, 17, 1, 0);
         }

         for(int row = 0; row < activeOptions.length; ++row) {
            int frame;
            int textOffset;
            if(pendingOp != row) {
               frame = sprites[24].frameIndex(55, 0);
               textOffset = 0;
            } else {
               frame = sprites[24].frameIndex(70, 0);
               textOffset = 4;
            }

            sprites[24].drawFrame(graphics, frame, 200, top + row * 30, 3);
            String label = lookupString(activeOptions[row]);
            // The two audio entries get ": " plus the label for id 1010 when their bit is set in
            // defaultMode, and id 1009 when it is clear.
            if(activeOptions[row] == 1007) {
               if((defaultMode & flagMusic) != 0) {
                  label = new StringBuffer().append(label).append(": ").append(lookupString(1010)).toString();
               } else {
                  label = new StringBuffer().append(label).append(": ").append(lookupString(1009)).toString();
               }
            } else if(activeOptions[row] == 1008) {
               if((defaultMode & flagSfx) != 0) {
                  label = new StringBuffer().append(label).append(": ").append(lookupString(1010)).toString();
               } else {
                  label = new StringBuffer().append(label).append(": ").append(lookupString(1009)).toString();
               }
            }

            drawAlignedText(graphics, label, 200, top + row * 30 - 6, 3, 0, textOffset);
         }
      }

      drawMenuIcon(2, hintY);
      if(wasKeyPressed(1028)) {
         --pendingOp;
         if(pendingOp < 0) {
            pendingOp = activeOptions.length - 1;
         }

         needsRedraw = true;
         playEvent(17);
      } else if(wasKeyPressed(2304)) {
         ++pendingOp;
         if(pendingOp > activeOptions.length - 1) {
            pendingOp = 0;
         }

         needsRedraw = true;
         playEvent(17);
      } else if(wasKeyPressed(81952)) {
         if(activeOptions[pendingOp] == 1007) {
            // Turning music off stops the sound at once. Turning it on loads sounds before
            // startSoundThread(22, 1) is called.
            if((defaultMode & flagMusic) != 0) {
               defaultMode &= ~flagMusic;
               stopSound();
            } else {
               defaultMode |= flagMusic;
               loadSoundsC();
               startSoundThread(22, 1);
            }
         } else if(activeOptions[pendingOp] == 1008) {
            if((defaultMode & flagSfx) != 0) {
               defaultMode &= ~flagSfx;
            } else {
               // Sound is stopped before the bit is set, then playEvent(18) runs with effects
               // already enabled.
               stopSound();
               defaultMode |= flagSfx;
               playEvent(18);
            }
         } else if(activeOptions[pendingOp] == 1147) {
            playEvent(18);
            // Opens screen 39 with actionPending = 1 as the starting answer in drawYesNoMenu, so
            // an immediate confirm there does not reset saves.
            nextScreen = 39;
            actionPending = 1;
            pendingOp = 0;
         }

         markDirty();
      } else if(wasKeyPressed(32768)) {
         nextScreen = 0;
         actionPending = 0;
         markDirty();
         playEvent(16);
      }

   }

   /**
    * actionPending holds the answer (0 or 1) and selects which script value is copied into entry 8
    * of table 53 before drawCommands draws it.
    */
   private static void drawYesNoMenu(Graphics graphics) {
      if(needsRedraw) {
         needsRedraw = false;
         if(backdropDrawn) {
            backdropDrawn = false;
            backdrop.frameDelay = 1;
            backdrop.drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
         }

         setScriptValue(53, 1, 1, 1218);
         setScriptValue(53, 8, 5, getScriptValue(53, 6 + actionPending, 5));
         drawCommands(graphics, passThrough(53));
      }

      if(wasKeyPressed(3332)) {
         playEvent(17);
         // Pre-increment then modulo toggles between 0 and 1, so 0 becomes 1 and 1 becomes 0.
         actionPending = ++actionPending % 2;
         needsRedraw = true;
      } else if(wasKeyPressed(81952)) {
         playEvent(18);
         // Only answer 0 calls resetAllSaves. Both answers then go to screen 35, the settings
         // list.
         if(actionPending == 0) {
            resetAllSaves();
         }

         nextScreen = 35;
         markDirty();
      }

   }

   /**
    * Works in two steps through flagV. The first confirm switches to the second text. The second
    * confirm rebuilds sprites, buffers and sounds, then moves to screen 22 with popupTimer =
    * layoutLimit * 1000.
    */
   private static void drawIntroScreen(Graphics graphics) {
      if(needsRedraw) {
         needsRedraw = false;
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 400, 240);
         if(!flagV) {
            drawWrappedText(graphics, lookupString(1286), 200, 50, 17, 0, 8, 360, 0, 10);
         } else {
            drawWrappedText(graphics, lookupString(1270), 200, 100, 17, 1, 1, 360, 0, 10);
         }
      }

      drawMenuIcon(2, keyDownCode);
      if(wasKeyPressed(32768)) {
         if(flagV) {
            unloadAll();
            images[0] = null;
            bufferGraphics[0] = null;
            releaseSplash();
            loadSplash();
            loadSoundsC();
            setupBuffers(false);
            startSoundThread(22, 1);
            nextScreen = 22;
            popupTimer = layoutLimit * 1000;
            pageEnd = 0;
            activeButton = 0;
         } else {
            flagV = true;
         }

         markDirty();
      }

   }

   private static void drawMainMenu(Graphics graphics) {
      if(needsRedraw) {
         // The list is chosen from hasContinue, hasAnySave and hasSecondOption. hasContinue is
         // refreshed only later, during a full repaint, so this choice uses the value left by the
         // previous repaint.
         if(hasContinue) {
            if(!hasAnySave()) {
               if(TouchDispatcher.hasSecondOption()) {
                  currentOptions = keysMenu;
               } else {
                  currentOptions = keysAlt;
               }
            } else if(TouchDispatcher.hasSecondOption()) {
               currentOptions = keysFull;
            } else {
               currentOptions = keysExtra;
            }
         } else if(!hasAnySave()) {
            currentOptions = keysAll;
         } else {
            currentOptions = keysPrimary;
         }

         if(backdropDrawn) {
            hasContinue = TouchDispatcher.hasFirstOption();
            bufferGraphics[0].setColor(60, 30, 0);
            bufferGraphics[0].fillRect(0, 0, 400, 240);

            // Grid index is (row << 1) + col, giving 0 1 on the top row and 2 3 below. Tiles sit
            // at x = 160 + col * 100 and y = 30 + row * 70, and each label is centered 48 and 28
            // pixels inside its tile.
            for(int col = 0; col < 2; ++col) {
               for(int row = 0; row < 2; ++row) {
                  sprites[30].drawFrame(bufferGraphics[0], 69 + ((row << 1) + col), 160 + col * 100, 30 + row * 70, 0);
                  drawWrappedText(bufferGraphics[0], lookupString(currentOptions[(row << 1) + col]), 160 + col * 100 + 50 - 2, 30 + row * 70 + 35 - 7, 3, 1, 0, 90, 0, 2);
               }
            }

            sprites[30].drawFrame(bufferGraphics[0], 79, 80, 100, 0);
            if(TouchDispatcher.hasFirstOption()) {
               sprites[30].drawFrame(bufferGraphics[0], 77, 5, 195, 0);
               drawWrappedText(bufferGraphics[0], lookupString(1028), 52, 215, 3, 1, 3, 100, 0, 2);
            }

            if(TouchDispatcher.hasSecondOption()) {
               sprites[30].drawFrame(bufferGraphics[0], 77, 115, 195, 0);
               drawWrappedText(bufferGraphics[0], lookupString(1278), 162, 215, 3, 1, 3, 100, 0, 2);
            }

            sprites[30].drawFrame(bufferGraphics[0], 40, 330, 220, 0);
            sprites[30].drawFrame(bufferGraphics[0], 80, 380, 220, 0);
         }

         // Highlighting is drawn only when InputController.lastValue matches pageEnd. The selected
         // grid tile uses frames 73 to 76 in place of 69 to 72.
         if(InputController.lastValue == pageEnd) {
            for(int col = 0; col < 2; ++col) {
               for(int row = 0; row < 2; ++row) {
                  if(pageEnd == (row << 1) + col) {
                     sprites[30].drawFrame(bufferGraphics[0], 73 + ((row << 1) + col), 160 + col * 100, 30 + row * 70, 0);
                     drawWrappedText(bufferGraphics[0], lookupString(currentOptions[(row << 1) + col]), 160 + col * 100 + 50 - 2, 30 + row * 70 + 35 - 7, 3, 1, 0, 90, 0, 2);
                  }
               }
            }

            // Cursor positions 4 and 5 belong to the two optional buttons, which switch to frame
            // 78 when selected.
            if(TouchDispatcher.hasFirstOption() && pageEnd == 4) {
               sprites[30].drawFrame(bufferGraphics[0], 78, 5, 195, 0);
               drawWrappedText(bufferGraphics[0], lookupString(1028), 52, 215, 3, 1, 3, 100, 0, 2);
            }

            if(TouchDispatcher.hasSecondOption() && pageEnd == 5) {
               sprites[30].drawFrame(bufferGraphics[0], 78, 115, 195, 0);
               drawWrappedText(bufferGraphics[0], lookupString(1278), 162, 215, 3, 1, 3, 100, 0, 2);
            }

            // index of the first button after the optional ones
            int firstButton = TouchDispatcher.hasFirstOption() && TouchDispatcher.hasSecondOption() ? 6 : TouchDispatcher.hasFirstOption() ? 5 : 4;

            // With both optional buttons present, firstButton is 6, so the two corner buttons are
            // selected at positions 6 and 7. With only the first present they are at 5 and 6, and
            // with neither at 4 and 5.
            if(pageEnd == firstButton) {
               sprites[30].drawFrame(bufferGraphics[0], 41, 330, 220, 0);
            }

            if(pageEnd == firstButton + 1) {
               sprites[30].drawFrame(bufferGraphics[0], 81, 380, 220, 0);
            }
         }

         // All menu drawing goes to the offscreen image, and this single copy puts it on screen.
         graphics.drawImage(images[0], 0, 0, 0);
      }

   }

   private static void updateMainMenu(Graphics graphics) {
      drawMainMenu(graphics);
      menuX = 40;
      menuY = 170;
      // The cursor blinks only while hasContinue is set and buffer[0] is 0. enterGameplay sets
      // buffer[0] to 1, which stops the blinking.
      if(hasContinue && buffer[0] == 0) {
         ++blinkTick;
         // Ticks whose remainder mod 10 is 6 to 9 show the cursor and 0 to 5 hide it. The
         // cursorVisible flag makes each phase draw or erase only once.
         if(blinkTick % 10 > 5) {
            if(!cursorVisible) {
               ++blinkTick;
               sprites[24].drawAnimation(graphics, 68, blinkTick % sprites[24].frameCount(68), menuX, menuY, 0, 0, 0);
               cursorVisible = true;
            }
         } else if(cursorVisible) {
            cursorVisible = false;
            if(!needsRedraw) {
               // Erases the cursor by copying back a 35x20 region of the offscreen image at menuX,
               // menuY, then restores the full clip.
               graphics.setClip(menuX, menuY, 0x23, 0x14);
               if(backdrop != null) {
                  graphics.drawImage(images[0], 0, 0, 0);
               }

               graphics.setClip(0, 0, 400, 240);
            }
         }
      }

      // Cleared after drawing so the next tick repaints only if a key handler below sets it again.
      needsRedraw = false;
      if(wasKeyPressed(1028)) {
         --pageEnd;
         if(pageEnd < 0) {
            pageEnd = currentOptions.length - 1;
         }

         if(pageEnd < 0) {
            pageEnd = currentOptions.length - 1;
         }

         playEvent(17);
         needsRedraw = true;
      } else if(wasKeyPressed(2304)) {
         // Down wraps with modulo. With six options, pageEnd 5 becomes 0.
         pageEnd = ++pageEnd % currentOptions.length;
         playEvent(17);
         needsRedraw = true;
      } else if(wasKeyPressed(81952)) {
         markDirty();
         if(currentOptions[pageEnd] == 1219) {
            // Slot 0 still holding "XXX" means no name was entered. beginPlay then runs with
            // nameUnset recording that.
            if(playerNames[0].equals("XXX")) {
               nameUnset = true;
            } else {
               nameUnset = false;
            }

            beginPlay();
         } else if(currentOptions[pageEnd] != 1027 && currentOptions[pageEnd] != 1026) {
            if(currentOptions[pageEnd] == 1002) {
               nextScreen = 25;
               actionPending = 1;
            } else if(currentOptions[pageEnd] == 1146) {
               nextScreen = 35;
               pendingOp = 0;
            } else if(currentOptions[pageEnd] == 1278) {
               stopSound();
               TouchDispatcher.launch();
            } else if(currentOptions[pageEnd] == 1028) {
               stopSound();
               enterGameplay();
            } else if(currentOptions[pageEnd] == 1030) {
               if((defaultMode & flagMusic) != 0) {
                  startSoundThread(22, 1);
               } else {
                  playEvent(18);
               }

               nextScreen = 22;
               popupTimer = layoutLimit * 1000;
            } else if(currentOptions[pageEnd] == 1038) {
               nextScreen = 23;
               actionPending = 0;
               paused = true;
            }
         } else {
            if(currentOptions[pageEnd] == 1026) {
               nextScreen = 28;
               nameSelected = false;
               actionPending = 0;
               classIndex = 0;
               filledNameCount = 0;

               for(int idx = 0; idx < playerNames.length; ++idx) {
                  if(!playerNames[idx].equals("XXX")) {
                     ++filledNameCount;
                  }
               }

               // Moves to the first filled name slot, starting at slot 0. For example, with names
               // {"XXX", "AAA", "XXX", "XXX"}, the first pass resets to slot 0, which is empty.
               // The next pass reaches slot 1 and stops with classIndex 1 and actionPending 3.
               do {
                  --actionPending;
                  ++classIndex;
                  if(actionPending <= 0) {
                     actionPending = 4;
                     classIndex = 0;
                  }
               } while(playerNames[classIndex].equals("XXX"));
            } else {
               // Entry 1027 opens the same screen 28 with actionPending 4 and classIndex 0,
               // without counting filled names.
               nextScreen = 28;
               actionPending = 4;
               classIndex = 0;
            }

            nameUnset = false;
            loadPhase = 0;
         }

         playEvent(18);
      }

   }

   /**
    * Releases menu resources in a fixed order before leaving the menus. It stops sound, unloads
    * sprite groups 2 and 3, drops the offscreen image and graphics, releases the splash and
    * unloads sound. It then marks screen 18, sets buffer[0] to 1 and calls saveRecords(1) before
    * the launch or the prompt.
    */
   private static void enterGameplay() {
      stopSound();
      Sprite.unload(2);
      Sprite.unload(3);
      images[0] = null;
      bufferGraphics[0] = null;
      releaseSplash();
      unloadSoundC();
      nextScreen = 18;
      buffer[0] = 1;
      saveRecords(1);
      if(flagT) {
         TouchDispatcher.launch();
      } else {
         TouchDispatcher.showPrompt(lookupString(1066), 0);
      }

   }

   /**
    * Sets both repaint flags, so the next draw routine repaints its background and its contents.
    * Every screen change here calls this after writing nextScreen.
    */
   public static void markDirty() {
      needsRedraw = true;
      backdropDrawn = true;
   }
}
