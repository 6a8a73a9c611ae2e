/*
 * Runs the game's per-frame screen logic and its short-lived visual effects on a canvas, with all
 * state held in static fields so every call shares it. drawScreen switches on areaSubId to draw
 * and handle input for the option list, confirmation dialogs and result screens. It changes
 * screens by writing nextScreen and areaSubId, and it uses needsRedraw and backdropDrawn so static
 * parts are drawn once per change. Effects live in effectQueue, a fixed 20-row int table:
 * addEffect and processEffectQueue append rows, removeEffect swap-removes them, and drawEffects
 * draws rows by owner and, when called with -1, ages and expires every row.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so every instance and thread reads and writes the same screen, menu and
 * effect state.
 */
public final class GameState extends Canvas implements Runnable {
   public static int currentState;
   public static boolean paused = false;
   public static boolean backgroundDrawn = false;
   public static InputController input;
   public static boolean stopped = false;
   public static byte saveSlot = 0;
   public static int[][] slotTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
         {4, 16, 1231, -1}, {5, 17, 1232, 0}};
   public static int gridRows = 2;
   public static int gridCols = 3;
   public static int mapIndex = 0;
   /**
    * Row mapIndex is assigned to Sprite.palette when a type-1 effect draws sprite 0.
    */
   public static final byte[][] paletteTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
         {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
   public static int cursorX = 0;
   public static int cursorY = 0;
   public static int scrollOffset = 0;
   public static short marginX = 2;
   public static short lineHeight = 25;
   public static short marginY = 2;
   public static int scale = 1;
   public static int STAT_MAP_ROW = 8;
   public static byte[][] saveData = null;
   public static boolean loaded = false;
   public static int pageX = 0;
   public static int pageY = 0;
   public static int selection = 0;
   public static boolean firstFrame = true;
   public static int pendingKey = -1;
   public static int dirIndex = 0;
   /**
    * dirState[0][dirIndex] picks the directionFrames row drawn on sub-screen 30.
    */
   public static byte[][] dirState = {{-1, 1}, {-1, 1}};
   /**
    * Indexed by questIndex on sub-screen 29: 0 selects title 1220 and any other value selects
    * 1221; -2 sends confirmation to sub-screen 32.
    */
   public static byte[] blankTile = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static int questIndex = 0;
   public static int menuOffset = 0;
   public static int keyRightCode = 34;
   public static int keyLeftCode = 32;
   public static int anchorX;
   public static int anchorY;
   public static int activeMenuType = -1;
   public static int nextScreen = -1;
   /**
    * Selects the branch of drawScreen; values with no case of their own fall through to the option
    * list.
    */
   public static int areaSubId;
   /**
    * Option list in display order; itemCount is the cursor into it, and itemLimit..lastVisible is
    * the four-row window shown on screen.
    */
   public static final int[] hudIds = new int[]{1006, 1007, 1008, 1038, 1000, 1002};
   /**
    * Two-way choice on sub-screens 23 and 24, always 0 or 1 after a toggle; the option list sets
    * it to 1 on entry, so the second choice starts selected.
    */
   public static int actionPending;
   public static int menuStep;
   /**
    * Window starts at rows 0..3; the movement code keeps lastVisible - itemLimit at 3.
    */
   public static int itemCount;
   public static int itemLimit;
   public static int lastVisible = 3;
   public static Sprite[] sprites = new Sprite[60];
   public static Player hero;
   public static Random random = new Random();
   public static Vector activeEntities = new Vector(20);
   public static int activeEffect = -1;
   public static Graphics mainGraphics;
   /**
    * When true, the next frame redraws the static content of the current sub-screen and then
    * clears this flag.
    */
   public static boolean needsRedraw = true;
   /**
    * When true, drawScreen first clears the backdrop, and some sub-screens also redraw their
    * headers.
    */
   public static boolean backdropDrawn = true;
   public static long elapsed;
   /**
    * Holds the number of the result sub-screen (29 to 33) last shown, or 0; option 1006 passes a
    * non-zero value to startLevel.
    */
   public static int kills = 0;
   /**
    * Pending amount added to playerStats column 21 when sub-screen 32 is confirmed.
    */
   public static int deaths = 0;
   /**
    * Pending amount added to playerStats column 10 when sub-screen 32 is confirmed.
    */
   public static int gainedGems = 0;
   /**
    * Minimum time, in ms, that sub-screen 31 stays up while it saves.
    */
   public static int frameDelayMs = 1000;
   public static String messageText = "";
   public static int messageId = -1;
   /**
    * Amounts option 1006 takes back out of playerStats columns 21 and 10 before it restarts from
    * sub-screen 29 or 32.
    */
   public static int lastXp = 0;
   public static int bestLevel = 0;
   // each row: type, owner id, then four or five type-specific values
   public static int[][] effectQueue = new int[20][7];
   /**
    * Rows at index effectCount or above are stale and never read.
    */
   public static int effectCount;
   /**
    * FIFO of EffectRecord objects waiting to be moved into effectQueue by processEffectQueue.
    */
   public static Vector effectPool = new Vector(20);
   /**
    * Time at which processEffectQueue last moved a pooled record; it spaces those moves by 500 ms.
    */
   public static long bestTime = 0L;
   public static DataInputStream inputStream;
   /**
    * One row of 30 counters per save slot, indexed by saveSlot.
    */
   public static short[][] playerStats = new short[saveNames.length][30];
   public static int animFrame;
   public static MIDlet midlet;
   public static boolean showHint;
   public static boolean dirty = true;
   public static int flagMusic = 2;
   public static int flagSfx = 4;
   /**
    * Bit set holding the flagMusic and flagSfx switches that the option list toggles.
    */
   private static int defaultMode = modeFree;
   /**
    * Text table indexed by column 2 of type 5 and type 6 effect rows.
    */
   private static String[] effectTexts = new String[20];

   /**
    * Runs one frame of the current sub-screen. Heavy drawing sits behind needsRedraw, and an early
    * return skips the remaining key checks for that frame.
    */
   private static void drawScreen(Graphics graphics) {
      if(backdropDrawn) {
         graphics.setColor(0);
         // On the result sub-screens 29 to 33, the clear covers only y 39..239 (201 rows starting
         // at 39), so the top 39 rows stay as drawn.
         if(areaSubId == 30 || areaSubId == 29 || areaSubId == 33 || areaSubId == 31 || areaSubId == 32) {
            graphics.fillRect(0, 39, 400, 201);
         } else {
            graphics.fillRect(0, 0, 400, 240);
         }
      }

      // Frame counter; it advances even on sub-screen 8, which draws nothing further.
      ++elapsed;
      switch(areaSubId) {
      case 8:
         return;
      case 23:
         if(needsRedraw) {
            needsRedraw = false;
            backdropDrawn = false;
            setScriptValue(53, 1, 1, 1063);
            // Copies the script-53 value at position 6 + actionPending into position 8, so the
            // drawn dialog follows the current choice.
            setScriptValue(53, 8, 5, getScriptValue(53, 6 + actionPending, 5));
            drawCommands(graphics, passThrough(53));
         }

         if(wasKeyPressed('\u0d04')) {
            needsRedraw = true;
            // Evaluates to (old + 1) % 2, so the choice flips: 1 becomes 2 % 2 = 0, and 0 becomes
            // 1.
            actionPending = ++actionPending % 2;
            playEvent(17);
            // Returning here stops the same frame from also treating the key as a confirmation.
            return;
         }

         if(wasKeyPressed(81952)) {
            // Choice 0 moves to screen 16; choice 1 calls startLevel(0).
            if(actionPending == 0) {
               nextScreen = 16;
            } else {
               startLevel(0);
            }

            markDirty();
            playEvent(18);
         }
         break;
      case 24:
         if(needsRedraw) {
            needsRedraw = false;
            backdropDrawn = false;
            setScriptValue(53, 1, 1, 1060);
            setScriptValue(53, 8, 5, getScriptValue(53, 6 + actionPending, 5));
            drawCommands(graphics, passThrough(53));
         }

         if(wasKeyPressed('\u0d04')) {
            needsRedraw = true;
            actionPending = ++actionPending % 2;
            playEvent(17);
            return;
         }

         if(wasKeyPressed(81952)) {
            // Choice 0 saves the records, tears down and reloads the splash and sounds, starts
            // music only if the music bit is set, and resets to screen 0 with the menu cursor at
            // step 0.
            if(actionPending == 0) {
               saveRecords(3);
               unloadAll();
               lastSpawnTick();
               releaseSoundsLow();
               loadSplash();
               loadSoundsC();
               if((defaultMode & flagMusic) != 0) {
                  startSoundThread(22, 1);
               }

               setupBuffers(false);
               nextScreen = 0;
               areaSubId = 0;
               menuStep = 0;
               backgroundDrawn = true;
            } else {
               startLevel(0);
               backgroundDrawn = false;
               playEvent(18);
            }

            markDirty();
         }
         break;
      case 28:
         // Forces a full redraw for whichever screen comes next; drawLevelMenu then draws this
         // sub-screen every frame.
         backdropDrawn = true;
         needsRedraw = true;
         paused = false;
         drawLevelMenu(mainGraphics);
         return;
      case 29:
         showHint = false;
         kills = 29;
         dirty = true;
         if(needsRedraw) {
            render();
            // The title depends on blankTile[questIndex], and the body text id is 1068 +
            // questIndex, so questIndex 2 shows text 1070.
            drawQuestTitle(graphics, blankTile[questIndex] == 0?1220:1221, 1068 + questIndex);
            needsRedraw = false;
         }

         backdropDrawn = false;
         if(wasKeyPressed(16416)) {
            if(blankTile[questIndex] == -2) {
               areaSubId = 32;
            } else {
               nextScreen = 2;
               areaSubId = 0;
            }

            playEvent(18);
            kills = 0;
            dirty = true;
            backdropDrawn = true;
            needsRedraw = true;
         } else if(wasKeyPressed(65536)) {
            backdropDrawn = true;
            needsRedraw = true;
            nextScreen = 3;
            areaSubId = 0;
         }

         drawMenuIcon(0, keyRightCode);
         return;
      case 30:
         kills = 30;
         updateTutorial();
         if(needsRedraw && activeEffect != -1) {
            needsRedraw = false;
            render();
         }

         backdropDrawn = false;
         if(activeMenuType == 24) {
            sprites[30].drawFrame(mainGraphics, 8, 60, 180, 3);
            // Each pair shows its alternate frame only on every tenth animFrame value; for example
            // frame 20 draws 22 and frame 21 draws 21.
            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 22, 30, 180, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 21, 30, 180, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 24, 90, 180, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 23, 90, 180, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 10, 60, 150, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 9, 60, 150, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 16, 60, 210, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 15, 60, 210, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 12, 37, 157, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 11, 37, 157, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 14, 83, 157, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 13, 83, 157, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 20, 37, 203, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 19, 37, 203, 0);
            }

            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 18, 83, 203, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, 17, 83, 203, 0);
            }
         }

         if(activeMenuType == 25) {
            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, 7, 340, 180, 3);
            } else {
               sprites[30].drawFrame(mainGraphics, 6, 340, 180, 3);
            }
         }

         if(activeMenuType == 26) {
            if(animFrame % 10 == 0) {
               sprites[30].drawFrame(mainGraphics, directionFrames[dirState[0][dirIndex]][0] + 1, 322, 163, 0);
            } else {
               sprites[30].drawFrame(mainGraphics, directionFrames[dirState[0][dirIndex]][0], 322, 163, 0);
            }
         }

         if(wasKeyPressed(65536)) {
            markDirty();
            nextScreen = 3;
            areaSubId = 0;
         }

         drawMenuIcon(0, keyRightCode);
         return;
      case 31:
         kills = 31;
         // The first frame only draws the title and returns, so the title is on screen before the
         // blocking save on the next frame.
         if(backdropDrawn) {
            backdropDrawn = false;
            render();
            drawQuestTitle(graphics, 1222, -1);
            return;
         }

         long startTime = System.currentTimeMillis();
         saveRecords(3);
         // keep this screen up for at least frameDelayMs
         if(System.currentTimeMillis() - startTime < frameDelayMs) {
            try {
               Thread.sleep(frameDelayMs - System.currentTimeMillis() + startTime);
            } catch (Exception ignored) {
               ;
            }
         }

         nextScreen = 2;
         areaSubId = 0;
         kills = 0;
         dirty = true;
         markDirty();
         return;
      case 32:
         kills = 32;
         dirty = true;
         // Redrawn every frame because render and the dialog are not guarded by needsRedraw.
         render();
         drawQuestDialog(graphics, 1264, "\n+" + deaths + " " + lookupString(1143) + "\n" + "+" + gainedGems + " " + lookupString(1018), 0);
         if(wasKeyPressed(16416)) {
            nextScreen = 2;
            areaSubId = 0;
            playEvent(18);
            kills = 0;
            dirty = true;
            // Only positive pending amounts are committed, and then both are cleared so a second
            // confirmation adds nothing.
            if(deaths > 0) {
               playerStats[saveSlot][21] += deaths;
            }

            if(gainedGems > 0) {
               playerStats[saveSlot][10] += gainedGems;
            }

            hero.handleEvent(null, 17, 0, 0, 0);
            deaths = 0;
            gainedGems = 0;
         } else if(wasKeyPressed(65536)) {
            nextScreen = 3;
            areaSubId = 0;
         }

         drawMenuIcon(0, keyRightCode);
         return;
      case 33:
         kills = 33;
         render();
         drawQuestDialog(graphics, messageId, messageText, 0);
         // Confirming resets the hero state and clears the status before returning to screen 2;
         // the other paths break out of the switch.
         if(wasKeyPressed(16416)) {
            hero.resetState(0);
            nextScreen = 2;
            areaSubId = 0;
            playEvent(18);
            kills = 0;
            dirty = true;
            clearStatus();
            return;
         } else {
            if(wasKeyPressed(65536)) {
               nextScreen = 3;
               areaSubId = 0;
            }
            break;
         }
      default:
         if(needsRedraw) {
            needsRedraw = false;
            int i = 0;
            // The backdrop and header are drawn only when backdropDrawn is set; the rows below are
            // redrawn on every needsRedraw.
            if(backdropDrawn) {
               backdropDrawn = false;
               drawCommands(graphics, passThrough(72));
               drawAlignedText(graphics, lookupString(1005), 200, 33, 3, 1, 0);
            }

            for(int row = itemLimit; row <= lastVisible; ++row) {
               int textStyle;
               int animId;
               // The selected row uses animation 70 and text style 4; all other rows use 55 and
               // style 0.
               if(row == itemCount) {
                  textStyle = 4;
                  animId = 70;
               } else {
                  textStyle = 0;
                  animId = 55;
               }

               int frameCount = sprites[24].getFrameCount(animId);
               // Rows are 30 px apart from y 80 within the window; for example itemLimit 2 and row
               // 4 give rowY 140, with the animation drawn 6 px lower.
               int rowY = 80 + (row - itemLimit) * 30;
               sprites[24].drawAnimation(graphics, animId, animFrame % frameCount, 200, 6 + rowY, 3, 0, 0);
               String label = lookupString(hudIds[row]);
               // The music and sound rows append string 1010 when their bit is set and 1009 when
               // it is clear.
               if(hudIds[row] == 1007) {
                  if((defaultMode & flagMusic) != 0) {
                     label = label + ": " + lookupString(1010);
                  } else {
                     label = label + ": " + lookupString(1009);
                  }
               } else if(hudIds[row] == 1008) {
                  if((defaultMode & flagSfx) != 0) {
                     label = label + ": " + lookupString(1010);
                  } else {
                     label = label + ": " + lookupString(1009);
                  }
               }

               drawAlignedText(graphics, label, 200, 0 + rowY, 3, 0, textStyle);
            }
         }

         // The two arrow frames are drawn every frame, outside needsRedraw, so the held-button
         // blink can change without a full redraw.
         if(InputController.isButtonHeld(2) && isBlinkVisible()) {
            sprites[30].drawFrame(mainGraphics, 10, 200, 55, 0);
         } else {
            sprites[30].drawFrame(mainGraphics, 9, 200, 55, 0);
         }

         if(InputController.isButtonHeld(8) && isBlinkVisible()) {
            sprites[30].drawFrame(mainGraphics, 16, 200, 205, 0);
         } else {
            sprites[30].drawFrame(mainGraphics, 15, 200, 205, 0);
         }

         if(wasKeyPressed(81952)) {
            // The action is chosen by the option id under the cursor, not by its row position.
            switch(hudIds[itemCount]) {
            case 1000:
               areaSubId = 24;
               actionPending = 1;
               playEvent(18);
               break;
            case 1002:
               areaSubId = 23;
               actionPending = 1;
               break;
            case 1006:
               dirty = true;
               // With no result sub-screen recorded, this goes to screen 2. Otherwise pending
               // amounts are moved back out of playerStats into deaths and gainedGems, and the
               // recorded level is restarted.
               if(kills == 0) {
                  nextScreen = 2;
               } else {
                  // For example, lastXp 5 sets deaths to 5 and lowers column 21 by 5, so
                  // confirming sub-screen 32 again adds exactly those 5 back.
                  if(kills == 32 || kills == 29) {
                     if(lastXp > 0) {
                        deaths = lastXp;
                        playerStats[saveSlot][21] -= lastXp;
                     }

                     if(bestLevel > 0) {
                        gainedGems = bestLevel;
                        playerStats[saveSlot][10] -= bestLevel;
                        hero.handleEvent(null, 17, 0, 0, 0);
                     }

                     lastXp = 0;
                     bestLevel = 0;
                  }

                  startLevel(kills);
                  kills = 0;
               }

               stopSound();
               // With music on, this plays the map value stored at row STAT_MAP_ROW of the current
               // slot's saveData; otherwise it plays event 16.
               if((defaultMode & flagMusic) != 0) {
                  pressKey(saveData[saveSlot][STAT_MAP_ROW]);
               } else {
                  playEvent(16);
               }
               break;
            case 1007:
               // Flips the music bit; turning it off also stops the current sound.
               if((defaultMode & flagMusic) != 0) {
                  defaultMode &= ~flagMusic;
                  stopSound();
               } else {
                  defaultMode |= flagMusic;
                  playEvent(15);
               }
               break;
            case 1008:
               // Flips the sound bit; turning it on stops any playing sound before the
               // confirmation event.
               if((defaultMode & flagSfx) != 0) {
                  defaultMode &= ~flagSfx;
               } else {
                  stopSound();
                  defaultMode |= flagSfx;
                  playEvent(18);
               }
               break;
            case 1038:
               areaSubId = 28;
               actionPending = 0;
               playEvent(18);
               break;
            default:
               break;
            }

            markDirty();
            return;
         }

         if(wasKeyPressed(1028)) {
            --itemCount;
            // Moving up from row 0 wraps to the last option and places the window at its end; with
            // 6 options, itemCount becomes 5 and the window becomes rows 2..5.
            if(itemCount < 0) {
               itemCount = hudIds.length - 1;
               lastVisible = itemCount;
               itemLimit = lastVisible - 3;
            }

            // Scrolls the window up one row when the cursor moves above it.
            if(itemCount < itemLimit) {
               --itemLimit;
               --lastVisible;
            }

            needsRedraw = true;
            playEvent(17);
            return;
         }

         if(wasKeyPressed(2304)) {
            itemCount = ++itemCount % hudIds.length;
            // Moving down from the last option wraps to 0 and resets the window to rows 0..3.
            if(itemCount == 0) {
               itemLimit = 0;
               lastVisible = 3;
            }

            // Scrolls the window down one row; for example, cursor 3 to 4 with window 0..3 gives
            // window 1..4.
            if(itemCount > lastVisible) {
               ++lastVisible;
               ++itemLimit;
            }

            needsRedraw = true;
            playEvent(17);
            return;
         }
      }

   }

   /**
    * Takes the oldest record; the caller must ensure the pool is not empty, as processEffectQueue
    * does by checking its size.
    */
   private static EffectRecord popEffectRecord() {
      EffectRecord record = (EffectRecord)effectPool.elementAt(0);
      effectPool.removeElementAt(0);
      return record;
   }

   // moves at most one pooled record into the queue every 500 ms
   private static void processEffectQueue() {
      if(effectPool.size() != 0) {
         long sinceLast;
         // Rate limit: returns without work until 500 ms have passed since bestTime.
         if((sinceLast = System.currentTimeMillis() - bestTime) < 500L) {
            return;
         }

         EffectRecord record = popEffectRecord();
         // Like addEffect, this drops the owner's existing type 6 and 13 rows first, so each owner
         // has at most one floating label or number.
         removeEffectsFor(record.ownerId, 6);
         removeEffectsFor(record.ownerId, 13);
         // With a full queue the record is discarded, yet bestTime is still reset below.
         if(effectCount < 20) {
            effectQueue[effectCount][0] = record.type;
            effectQueue[effectCount][1] = record.ownerId;
            effectQueue[effectCount][2] = record.value;
            effectQueue[effectCount][3] = record.x;
            effectQueue[effectCount][4] = record.y;
            effectQueue[effectCount][5] = record.life;
            effectQueue[effectCount][6] = record.extra;
            ++effectCount;
         }

         bestTime = System.currentTimeMillis();
      }
   }

   /**
    * Appends one row, with the values stored in columns 0..6 in argument order; when all 20 rows
    * are in use the effect is ignored.
    */
   public static void addEffect(int type, int ownerId, int value, int x, int y, int life, int extra) {
      // Types 5, 6 and 13 with a real owner replace that owner's earlier type 6 and 13 rows; owner
      // -1 never triggers this.
      if((type == 6 || type == 5 || type == 13) && ownerId != -1) {
         removeEffectsFor(ownerId, 6);
         removeEffectsFor(ownerId, 13);
      }

      if(effectCount < 20) {
         effectQueue[effectCount][0] = type;
         effectQueue[effectCount][1] = ownerId;
         effectQueue[effectCount][2] = value;
         effectQueue[effectCount][3] = x;
         effectQueue[effectCount][4] = y;
         effectQueue[effectCount][5] = life;
         effectQueue[effectCount][6] = extra;
         ++effectCount;
      }

   }

   // replaces the entry with the last one; returns the index the caller's loop should continue from
   private static int removeEffect(int index) {
      // For types 5 and 6, column 2 is passed to freeHandle before the row is overwritten.
      if(effectQueue[index][0] == 5 || effectQueue[index][0] == 6) {
         freeHandle(effectQueue[index][2]);
      }

      --effectCount;
      // Row order is not kept. For example, with 5 rows, removing index 1 copies row 4 into 1 and
      // returns 0, so the caller's ++ checks the moved row next. Removing the last row copies
      // nothing and returns its own index, which ends the loop.
      if(index < effectCount) {
         System.arraycopy(effectQueue[effectCount], 0, effectQueue[index], 0, effectQueue[effectCount].length);
         --index;
      }

      return index;
   }

   /**
    * Removes every row of the owner; type -1 matches any type.
    */
   public static void removeEffectsFor(int ownerId, int type) {
      for(int index = 0; index < effectCount; ++index) {
         if(effectQueue[index][1] == ownerId && (type == -1 || type == effectQueue[index][0])) {
            index = removeEffect(index);
         }
      }

   }

   // ownerId -1 advances and expires all effects
   public static void drawEffects(int ownerId) {
      // A specific owner only draws that owner's rows. With -1 it draws only rows whose owner is
      // -1, but it ages and expires every row.
      if(effectCount > 0) {
         for(int index = 0; index < effectCount; ++index) {
            if(ownerId == -1 || effectQueue[index][1] == ownerId) {
               int code;
               Sprite sprite;
               switch(effectQueue[index][0]) {
               // Column 2 is the sprite index, 3 the animation, 4 the frame and 5..6 the position.
               // A negative frame delays drawing until ticks raise it to 0, and the row is removed
               // once the frame reaches the animation's frame count.
               case 1:
                  if((code = effectQueue[index][2]) == 0) {
                     Sprite.palette = paletteTable[mapIndex];
                  }

                  sprite = sprites[code];
                  if(effectQueue[index][1] == ownerId && effectQueue[index][4] >= 0) {
                     Objective target;
                     int direction = 0;
                     // The facing comes from the low two bits of the owner's flags, except for
                     // sprite 24, which is always drawn with facing 0.
                     if((target = findObject(ownerId)) != null && code != 24) {
                        direction = target.flags & 3;
                     }

                     sprite.drawAnimation(mainGraphics, effectQueue[index][3], effectQueue[index][4], effectQueue[index][5], effectQueue[index][6], direction, 0, 0);
                  }

                  if(ownerId == -1) {
                     ++effectQueue[index][4];
                     if(effectQueue[index][4] >= sprite.getFrameCount(effectQueue[index][3])) {
                        index = removeEffect(index);
                     }
                  }
                  break;
               // Column 2 is the colour and 3..6 are the line end points; the row lasts for a
               // single tick.
               case 2:
                  if(effectQueue[index][1] == ownerId) {
                     mainGraphics.setColor(effectQueue[index][2]);
                     mainGraphics.drawLine(effectQueue[index][3], effectQueue[index][4], effectQueue[index][5], effectQueue[index][6]);
                  }

                  if(ownerId == -1) {
                     index = removeEffect(index);
                  }
                  break;
               case 5:
                  if(effectQueue[index][1] == ownerId) {
                     code = 33;
                     int heroX;
                     // worldX carries 8 fraction bits, so >> 8 gives pixels. Under 133 selects
                     // anchor code 36, over 266 selects 40, and otherwise 33 is used; worldX 40000
                     // gives 156, so 33.
                     if((heroX = hero.worldX >> 8) < 133) {
                        code = 36;
                     } else if(heroX > 266) {
                        code = 40;
                     }

                     drawAlignedText(mainGraphics, effectTexts[effectQueue[index][2]], effectQueue[index][3], effectQueue[index][4], code, 0, effectQueue[index][6]);
                  }

                  if(ownerId == -1) {
                     // The fixed-position text rises 3 px per tick, and column 5 counts its
                     // remaining ticks down to removal below 0.
                     effectQueue[index][4] -= 3;
                     if(--effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                     }
                  }
                  break;
               case 6:
                  if(effectQueue[index][1] == ownerId) {
                     boolean highlighted = false;
                     // Drawn highlighted while more than 7 ticks remain.
                     if(effectQueue[index][5] > 7) {
                        highlighted = true;
                     }

                     Objective target;
                     if((target = findObject(ownerId)) != null) {
                        code = 33;
                        int heroX;
                        if((heroX = hero.worldX >> 8) < 133) {
                           code = 36;
                        } else if(heroX > 266) {
                           code = 40;
                        }

                        // The text sits at the owner's position plus the offsets in columns 3..4.
                        // Subtraction binds tighter than the shift, so the y value is (posY -
                        // posZ) >> 8.
                        drawAlignedText(mainGraphics, effectTexts[effectQueue[index][2]], (target.posX >> 8) + effectQueue[index][3], (target.posY - target.posZ >> 8) + effectQueue[index][4], code, highlighted?1:0, effectQueue[index][6]);
                     }
                  }

                  if(ownerId == -1) {
                     // Owner-relative labels rise 2 px per tick.
                     effectQueue[index][4] -= 2;
                     if(--effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                     }
                  }
                  break;
               case 13:
                  if(effectQueue[index][1] == ownerId) {
                     boolean highlighted = false;
                     if(effectQueue[index][5] > 7) {
                        highlighted = true;
                     }

                     Objective target;
                     if((target = findObject(ownerId)) != null) {
                        // Column 2 holds the number itself, drawn with fixed anchor code 33 at the
                        // same owner-relative position as type 6.
                        drawNumber(mainGraphics, effectQueue[index][2], (target.posX >> 8) + effectQueue[index][3], (target.posY - target.posZ >> 8) + effectQueue[index][4], 33, highlighted?1:0, effectQueue[index][6]);
                     }
                  }

                  if(ownerId == -1) {
                     effectQueue[index][4] -= 2;
                     if(--effectQueue[index][5] < 0) {
                        index = removeEffect(index);
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

}
