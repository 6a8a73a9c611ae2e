/*
 * A Canvas whose static handlers run, one frame at a time, a row of menu screens. These are a
 * four-slot player list, a three-option pick, name entry by on-screen keys or number-key
 * multi-tap, and a two-choice menu. Each handler repaints only when needsRedraw is set, and it
 * paints the full backdrop only while backdropDrawn is set. It then reads key masks and asks for a
 * screen change by setting nextScreen and calling markDirty(). The screens share classIndex, the
 * chosen slot in playerNames where "XXX" marks an empty slot. They also share actionPending, which
 * the slot menu keeps equal to 4 minus classIndex. startLevel, setStatus and clearStatus reset the
 * level counters and the status message.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable
{
    public static int gameMode;
    public static boolean backgroundDrawn = false;

    // on-screen keyboard rows; "-" is the delete key
    public static String[][] keyLayout = {
            {"0","1","2","3","4","5","6","7","8","9"},
            {"Q","W","E","R","T","Y","U","I","O","P"},
            {"A","S","D","F","G","H","J","K","L"},
            {"Z","X","C","V","B","N","M","-"}
    };

    public static boolean paused = false;
    public static int[] keySequence = {2, 8, 128, 2, 128, 8};
    public static byte saveSlot = 0;
    public static int pageCur = 1;
    public static int pageLimit = 2;
    public static int pageSize = 3;
    public static int pageOffset = 0;
    public static int pageDelta = 1;
    public static int counterV = 0;
    public static byte defaultHero = 0;
    public static short fillWidth = 2;
    public static short fillHeight = 5;
    public static short fillStepX = 2;
    public static short fillStepY = 2;
    public static int lastChoice = -1;
    public static int[] itemBuffer = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean musicEnabled = true;
    public static int cursorPos;
    public static byte[] slotStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int hintY = 30;
    public static int colWidth = 32;
    public static int nextScreen = -1;
    public static int areaSubId;
    /**
     * Shared per-screen counter: the slot list counts it 4..1 against classIndex, and the
     * two-choice menu toggles it 0/1.
     */
    public static int actionPending;
    public static int pageEnd;
    public static int itemCount;
    public static int itemLimit;
    public static int lives = 3;
    public static Sprite[] sprites = new Sprite[60];
    public static Random random = new Random();
    public static Vector activeEntities = new Vector<>(20);
    public static int[] menuTextIds;
    /**
     * Set to ask the current handler to repaint its changing parts on the next frame. Handlers
     * clear it before drawing.
     */
    public static boolean needsRedraw = true;
    /**
     * While true, the next repaint also draws the backdrop and the static frame. The handler then
     * clears it, so this full paint happens once per screen entry.
     */
    public static boolean backdropDrawn = true;
    public static byte cursorRow2 = 0;
    /**
     * "XXX" marks an empty slot. Name entry sets a slot to "" before typing and back to "XXX" on
     * cancel.
     */
    public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
    public static byte classIndex = 0;
    /**
     * Time of the last multi-tap key press. 0 means no character is waiting to be committed.
     */
    private static long lastFrameTime = 0L;
    /**
     * Idle time in milliseconds after which the pending multi-tap character is appended to the
     * name.
     */
    private static long frameDelayMs2 = 1000L;
    /**
     * Multi-tap group being cycled, or -1 when none. cacheCount is the index of the character
     * inside that group.
     */
    private static int cachedIndex = -1;
    private static int cacheCount = 0;
    /**
     * Drawn right after the name: '_' as the cursor, the pending multi-tap character, or ' ' once
     * the name holds 8 characters.
     */
    private static char separatorChar = '_';
    /**
     * True while the duplicate-name message is shown. Typing is then ignored and the back key only
     * closes the message.
     */
    private static boolean confirmMode = false;
    /**
     * focusIndex/prevCol hold the last key that was pressed; nextFocus/lastFocus hold the key
     * being touched; -1 means none.
     */
    public static int focusIndex = -1;
    public static int prevCol = -1;
    public static int nextFocus = -1;
    public static int lastFocus = -1;
    public static long elapsed;
    public static String messageText = "";
    public static int messageId = -1;
    public static Sprite backdrop = null;
    /**
     * One row of 30 values per name slot. It depends on playerNames being initialised first, which
     * static field order guarantees here.
     */
    public static short[][] playerStats = new short[GameState.playerNames.length][30];
    public static MIDlet midlet;
    /**
     * Off-screen image for the name-entry keyboard. bufferGraphics[0] must draw into images[0],
     * because the keys are drawn through one and blitted from the other.
     */
    public static Image[] images = new Image[1];
    public static Graphics[] bufferGraphics = new Graphics[1];
    public static int cursorRow = -1;

    /**
     * Slot list. It draws the four names and moves the selection with wrap-around. On confirm it
     * stores the slot in saveSlot and picks the next screen from the mode and from whether the
     * slot is empty.
     */
    private static void handleMenu(Graphics g)
    {
        if(needsRedraw)
        {
            needsRedraw = false;

            if(backdropDrawn)
            {
                backdropDrawn = false;
                backdrop.drawMode = 1;
                backdrop.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);

                sprites[24].drawFrame(g, 81, 0, 200, 100, 0, 0, 0);
            }

            // 4 - actionPending equals classIndex, so the value of script 71 at the selected
            // slot's entry is copied into entry 4. The drawn highlight then follows the selection.
            setScriptValue(71, 4, 5, getScriptValue(71, 4-actionPending, 5));

            if(menuTextIds[pageEnd] == 1026)
            {
                setScriptValue(71, 5, 1, 1026);
            }

            else
            {
                setScriptValue(71, 5, 1, 1027);
            }

          drawTranslated(g, passThrough(71), 0, 0);

             // An empty slot shows string 1277 plus its 1-based number, e.g. slot index 2 gives
             // "... 3" at y = 76 + 60 = 136. In mode 1026 the last argument changes from 0 to 1.
             for(int i = 0; i < playerNames.length; ++i)
             {
                if (!playerNames[i].equals("XXX"))
                {
                    drawAlignedText(g, playerNames[i].toUpperCase(), 200, 76 + 30 * i, 17, 0, 0);
                } else if (menuTextIds[pageEnd] == 1026)
                {
                    drawAlignedText(g, (lookupString(1277) + " " + Integer.toString(i+1)).toUpperCase(), 200, 76+(30*i), 17, 0, 1);

                }
                else
                {
                    drawAlignedText(g, (lookupString(1277)+" "+(Integer.toString(i+1))).toUpperCase(), 200, 76+(30*i), 17, 0 , 0);
                }
            }
        }

        drawMenuIcon(2, hintY);

        if(wasKeyPressed(81952))
            {
                if(menuTextIds[pageEnd] == 1026)
                {
                    nextScreen = 1;
                    // Mode 1026 goes to screen 1 with a random value from randomRange(1046, 1052).
                    cursorRow = randomRange(1046, 1052);
                }
                else
                {
                    if (!playerNames[classIndex].equals("XXX"))
                    {
                        nextScreen = 31;
                        // An occupied slot goes to screen 31 and an empty one to screen 29.
                        // cursorRow2 is reset so the next screen opens on its first option.
                        actionPending = 1;
                    } else
                    {
                        nextScreen = 29;
                    }
                    cursorRow2 = 0;
                }

                playEvent(0x12);
                saveSlot = classIndex;
                markDirty();
            }

            if(wasKeyPressed(0x8000)) {
                nextScreen = 0;
                actionPending = 0;
                markDirty();
                playEvent(16);
            }

            if(wasKeyPressed(2304))
            {
                playEvent(17);

                // when loading, skip the empty slots
                if(menuTextIds[pageEnd] == 1026)
                {
                    // The step runs before the emptiness test, so the current slot is always left.
                    // Example: classIndex 3, actionPending 1 becomes 4 and 0, which the wrap turns
                    // into 0 and 4 before indexing.
                    do {
                        actionPending--;
                        classIndex++;

                        if (actionPending <= 0)
                        {
                            actionPending = 4;
                            classIndex = 0;
                        }
                    }
                    while(playerNames[classIndex].equals("XXX"));
                }

                else
                {
                    // Counting actionPending down while classIndex counts up keeps their sum at 4.
                    // The wrap restores the start state 0/4.
                    actionPending--;
                    classIndex++;

                    if (actionPending <= 0)
                    {
                        actionPending = 4;
                        classIndex = 0;
                    }
                }

                needsRedraw = true;
                return;
            }

        if(wasKeyPressed(1028))
            {
                playEvent(17);

                if(menuTextIds[pageEnd] == 1026)
                {
                    // Moves up with the same skip. From classIndex 0/actionPending 4 the step
                    // gives -1/5, which wraps to slot 3 with actionPending 1 before playerNames is
                    // read.
                    do {
                        actionPending++;
                        classIndex--;

                        if (actionPending >= 5)
                        {
                            actionPending = 1;
                            classIndex = 3;
                        }
                    }
                    while(playerNames[classIndex].equals("XXX"));
                }

                else
                {

                    actionPending++;
                    classIndex--;

                    if (actionPending >= 5)
                    {
                        actionPending = 1;
                        classIndex = 3;
                    }

                }

                needsRedraw = true;
            }
    }

    /**
     * Three-option pick shown before naming. cursorRow2 wraps over 0..2. On confirm it becomes
     * defaultHero and the chosen slot is set to "" so name entry starts from an empty string.
     */
    private static void handleDifficultyMenu(Graphics g)
    {
        if(needsRedraw)
        {
            needsRedraw = false;

            if(backdropDrawn)
            {
                backdropDrawn = false;
                backdrop.drawMode = 1;
                backdrop.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);

                sprites[24].drawFrame(g, 81, 0, 200, 100, 0, 0, 0);

                drawAlignedText(g, lookupString(1027), 200, 15, 17, 1, 0);

                drawWrappedText(g, lookupString(1033), 200, 70, 3, 1, 2, 390, 0, 255);

            }

            // The selected row uses frame 70 and text style 1, the others frame 55 and style 2.
            // Text sits 5 pixels above the sprite centre (105 vs 110 + 30*i).
            for(int i = 0; i <= 2; ++i)
            {
                if(i == cursorRow2)
                {
                    sprites[24].drawFrame(g, 70, 0, 200, 110 + 30 * i, 3, 0, 0);
                    drawAlignedText(g, lookupString(1186+i), 200, 105+(30*i), 3, 1, 1);
                }else
                {
                    sprites[24].drawFrame(g, 55, 0, 200, 110 + 30 * i, 3, 0, 0);
                    drawAlignedText(g, lookupString(1186+i), 200, 105+(30*i), 3, 1, 2);
                }
            }
        }

        drawMenuIcon(2, hintY);

        if(wasKeyPressed(81952))
        {
            playerNames[classIndex] = "";

            defaultHero = cursorRow2;

            nextScreen = 30;

            markDirty();
            playEvent(18);
            return;
        }

        if(wasKeyPressed(0x8000))
        {
            nextScreen = 28;
            // Back returns to screen 28 with classIndex 0 and actionPending 4, the state the slot
            // list expects.
            actionPending = 4;
            classIndex = 0;
            markDirty();
            playEvent(16);
            return;
        }

        if(wasKeyPressed(1028))
        {
            playEvent(17);
            --cursorRow2;

            if(cursorRow2 < 0)
            {
                cursorRow2 = 2;
            }

            needsRedraw = true;
            return;
        }

        if(wasKeyPressed(2304))
        {
            playEvent(17);
            ++cursorRow2;

            if(cursorRow2 > 2)
            {
                cursorRow2 = 0;
            }

            needsRedraw = true;
        }
    }

    /**
     * Hit-tests the on-screen keyboard. Each key is a 30x30 box centred at (j3 + 30*col, 90 +
     * 30*row). A touch on a key other than the hovered one moves the hover and remembers the old
     * one, so both get repainted. A press applies the key to the name.
     */
    private static void handleKeyboard()
    {
        int j3 = 65;
        int col = 10;

        for(int j1 = 0; j1 < 4; j1++)
        {
            for(int i2 = 0; i2 < col; i2++)
            {
                if(((nextFocus != j1) || (lastFocus != i2)) && isTappedIn((j3 + (30 * i2)) - 15, (90 + (30 * j1)) - 15, 30, 30))
                {
                    needsRedraw = true;
                    focusIndex = nextFocus;
                    prevCol = lastFocus;
                    nextFocus = j1;
                    lastFocus = i2;
                }

                if(isPressedIn((j3 + (30 * i2)) - 15, (90 + (30 * j1)) - 15, 30, 30))
                {
                    needsRedraw = true;
                    nextFocus = -1;
                    lastFocus = -1;
                    focusIndex = j1;
                    prevCol = i2;
                    // The entry is compared by reference with the literal "-". This matches only
                    // because both are the same interned literal.
                    if(keyLayout[j1][i2] == "-")
                    {
                        if(playerNames[classIndex].length() >= 1)
                        {
                            playerNames[classIndex] = playerNames[classIndex].substring(0, playerNames[classIndex].length() - 1);
                        }
                    }
                    else
                    if(playerNames[classIndex].length() < 8)
                    {
                        playerNames[classIndex] = playerNames[classIndex] + keyLayout[j1][i2];
                    }

                    separatorChar = '_';
                    InputController.pointerX = -1;
                }
            }

            // rows below the first are shifted right and one key shorter
            if(j1 > 0)
            {
                // The shift happens after a row is scanned and only from row 1 on. Rows 0 and 1
                // start at x 65 with 10 keys, row 2 at 80 with 9, and row 3 at 95 with 8, matching
                // keyLayout's row lengths.
                j3 += 15;
                col--;
            }
        }
    }

    /**
     * Returns true when another slot holds the same name, ignoring case. Empty slots hold "XXX",
     * so a name "xxx" also counts as a duplicate.
     */
    private static boolean isDuplicateName(int idx)
    {

        for(int i = 0; i < playerNames.length; i++)
        {
            if(playerNames[i].toUpperCase().equals(playerNames[idx].toUpperCase()))
            {
                if(i != idx)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Name entry. It handles the touch keyboard and then, when a repaint is due, draws either the
     * duplicate message or the keyboard. It then runs the multi-tap state machine, and on accept
     * it stores, checks and saves the name.
     */
    private static void handleNameEntry(Graphics g)
    {
        int nextCol = -1;

        if(!confirmMode)
        {
            handleKeyboard();
        }

        // While the duplicate message is up it is repainted through updateMenu and needsRedraw is
        // cleared, so the keyboard drawing below is skipped.
        if(confirmMode && needsRedraw)
        {
            updateMenu(g, false);
            needsRedraw = false;
        }

        if(needsRedraw)
        {
            needsRedraw = false;

            // All keys are drawn once into the off-screen buffer on a black 400x240 fill. Later
            // repaints blit that image and overdraw only the touched and last pressed keys.
            if(backdropDrawn)
            {
                bufferGraphics[0].setColor(0);
                bufferGraphics[0].fillRect(0, 0, 400, 240);

                backdrop.drawMode = 1;
                backdrop.drawFrame(bufferGraphics[0], 0, 0, 0, 0, 0, 0, 0);

                sprites[24].drawFrame(bufferGraphics[0], 81, 0, 200, 100, 0, 0, 0);

                drawAlignedText(bufferGraphics[0], lookupString(1027), 200, 15, 17, 1, 0);

                int j3 = 65;

                int col = 10;
                for(int j1 = 0; j1 < 4; j1++)
                {
                    for(int i2 = 0; i2 < col; i2++)
                    {
                        sprites[30].drawTile(bufferGraphics[0], 25, j3 + (30 * i2), 90 + (30 * j1), 0);
                        if(keyLayout[j1][i2] == "-")
                        {
                            sprites[30].drawTile(bufferGraphics[0], 29, j3 + (30 * i2), 90 + (30 * j1), 0);
                        }
                        else
                        {
                            drawAlignedText(bufferGraphics[0], keyLayout[j1][i2], j3 + (30 * i2), (90 + (30 * j1)) - 4, 17, 1, 0);
                        }
                    }

                    if(j1 > 0)
                    {
                        j3 += 15;
                        col--;
                    }
                }
                drawWrappedText(bufferGraphics[0], lookupString(1034), 200, 60, 3, 0, 8, 320, 0, 255);
                backdropDrawn = false;
            }

            g.drawImage(images[0], 0, 0, 0);

            int j3 = 65;

            int col = 10;
            for(int j1 = 0; j1 < 4; j1++)
            {
                for(int i2 = 0; i2 < col; i2++)
                {
                    // The touched key gets tile 26 only while the touch is still inside it.
                    // Otherwise the last pressed key is redrawn in the normal tile 25, clearing
                    // its earlier highlight.
                    if((j1 == nextFocus) && (i2 == lastFocus) && isTappedIn((j3 + (30 * i2)) - 15, (90 + (30 * j1)) - 15, 30, 30))
                    {
                        sprites[30].drawTile(g, 26, j3 + (30 * i2), 90 + (30 * j1), 0);
                    }
                    else
                    if((j1 == focusIndex) && (i2 == prevCol))
                    {
                        sprites[30].drawTile(g, 25, j3 + (30 * i2), 90 + (30 * j1), 0);
                    }
                    if(keyLayout[j1][i2] == "-")
                    {
                        sprites[30].drawTile(g, 29, j3 + (30 * i2), 90 + (30 * j1), 0);
                    }
                    else
                    if(((j1 == nextFocus) && (i2 == lastFocus)) || ((j1 == focusIndex) && (i2 == prevCol)))
                    {
                        drawAlignedText(g, keyLayout[j1][i2], j3 + (30 * i2), (90 + (30 * j1)) - 4, 17, 1, 0);
                    }
                }

                if(j1 > 0)
                {
                    j3 += 15;
                    col--;
                }
            }

            if (playerNames[classIndex].length() >= 8)
            {
                separatorChar = ' ';
            }

            drawAlignedText(g, (playerNames[classIndex]+separatorChar).toUpperCase(), 200, 40, 3, 0, 0);
        }

        // The accept icon appears only from 4 characters, the same minimum the accept key checks.
        if (playerNames[classIndex].length() >= 4 && !confirmMode)
        {
            drawMenuIcon(0, colWidth);
        }

        drawMenuIcon(2, hintY);

        // number keys select a multi-tap group
        if(wasKeyPressed(0x2))
            nextCol = 0;
        else
            if(wasKeyPressed(0x4))
                nextCol = 1;
            else
                if(wasKeyPressed(0x8))
                    nextCol = 2;
                else
                    if(wasKeyPressed(0x10))
                        nextCol = 3;
                    else
                        if(wasKeyPressed(0x20))
                            nextCol = 4;
                        else
                            if(wasKeyPressed(0x40))
                                nextCol = 5;
                            else
                                if(wasKeyPressed(0x80))
                                    nextCol = 6;
                                else
                                    if(wasKeyPressed(0x100))
                                        nextCol = 7;
                                    else
                                        if(wasKeyPressed(0x200))
                                            nextCol = 8;
                                        else
                                            if(wasKeyPressed(0x1))
                                                nextCol = 9;

        if(!confirmMode)
        {

            if(nextCol != -1)
            {
                needsRedraw = true;

                // Each number-key press restarts the idle timer. Example: pressing 0x8 twice
                // within a second sets cachedIndex 2 and cacheCount 1. After 1000 ms idle,
                // multiTapChars[2][1] is appended.
                lastFrameTime = System.currentTimeMillis();

                if(cachedIndex != nextCol)
                {
                    // another key: commit the pending character and start a new cycle
                    if((cachedIndex > -1) && (playerNames[classIndex].length() < 8))
                    {
                        playerNames[classIndex] = playerNames[classIndex] + (multiTapChars[cachedIndex][cacheCount]);
                        cachedIndex = nextCol;
                        cacheCount = 0;
                        separatorChar = multiTapChars[cachedIndex][cacheCount];
                    } else
                    if(playerNames[classIndex].length() > 8)
                    {
                        cachedIndex = -1;
                        lastFrameTime = 0L;
                    } else
                    {
                        cachedIndex = nextCol;
                        cacheCount = 0;
                        separatorChar = multiTapChars[cachedIndex][cacheCount];
                    }

                } else
                if(playerNames[classIndex].length() < 8)
                {
                    // same key again: cycle through its characters
                    cacheCount++;
                    // Wraps past the group's last character back to its first.
                    if(cacheCount > multiTapChars[cachedIndex].length - 1)
                    {
                        cacheCount = 0;
                    }
                    separatorChar = multiTapChars[cachedIndex][cacheCount];
                }
            }

            // commit the pending character once the key has been idle long enough
            if(lastFrameTime > 0L)
            {
                // Commits only when strictly more than frameDelayMs2 has passed and the name still
                // has room. cachedIndex and lastFrameTime are then reset so nothing is committed
                // twice.
                if(lastFrameTime + frameDelayMs2 < System.currentTimeMillis() && playerNames[classIndex].length() < 8)
                {
                    playerNames[classIndex] = playerNames[classIndex] + (multiTapChars[cachedIndex][cacheCount]);
                    cachedIndex = -1;
                    lastFrameTime = 0L;
                    separatorChar = '_';
                    needsRedraw = true;
                }
            }
        }

        if(wasKeyPressed(0x10000) && playerNames[classIndex].length() >= 4)
        {
            // A pending multi-tap character shown as the separator is kept by appending it. At 8
            // characters the separator is ' ', which the trim below removes on success.
            if(separatorChar != '_')
            {
                playerNames[classIndex] += String.valueOf(separatorChar);
            }

            playEvent(18);

            if(isDuplicateName(classIndex))
            {
                // Shows message 1035 and drops any pending multi-tap input. The appended character
                // stays in the name.
                cursorPos = 1035;
                confirmMode = true;
                needsRedraw = true;
                separatorChar = '_';
                clearKeys();
                cachedIndex = -1;
                lastFrameTime = 0L;
            } else
            {
                needsRedraw = true;
                // The length is checked again after trim, because removed spaces can take the name
                // below 4. In that case the screen stays open without saving.
                playerNames[classIndex] = playerNames[classIndex].trim();
                separatorChar = '_';
                if(playerNames[classIndex].length() >= 4)
                {
                    lastFrameTime = 0L;
                    cachedIndex = -1;
                    separatorChar = '_';
                    initGame();
                    saveRecords(1);
                }
            }
        }

        if(wasKeyPressed(0x8000))
        {
            if(confirmMode)
            {
                confirmMode = false;
                needsRedraw = true;
            }
            else
            {
                clearKeys();
                cachedIndex = -1;
                lastFrameTime = 0L;
                // Cancel puts the slot back to empty and returns to screen 29.
                playerNames[classIndex] = "XXX";
                nextScreen = 29;
                actionPending = 4;
                markDirty();
            }
            playEvent(16);
        }
    }

    /**
     * Two-choice menu. actionPending selects the option, and the value of script 53 at entry 6 +
     * actionPending is copied into entry 8 to show it.
     */
    private static void handleResultMenu(Graphics g)
    {
        if(needsRedraw)
        {
            needsRedraw = false;

            if(backdropDrawn)
            {
                backdropDrawn = false;
                backdrop.drawMode = 1;
                backdrop.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);
            }
            setScriptValue(53, 1, 1, 1059);
            setScriptValue(53, 8, 5, getScriptValue(53, 6 + actionPending, 5));
            drawCommands(g, passThrough(53));
        }

        if(wasKeyPressed(3332))
        {
            playEvent(17);
            // The increment happens before the modulo, so 0 becomes 1 and 1 becomes 0.
            actionPending = ++actionPending % 2;
            needsRedraw = true;
            return;
        }

        if(wasKeyPressed(81952))
        {
            playEvent(18);
            if(actionPending == 0)
            {
                // Choice 0 starts a new save and goes to screen 29. Choice 1 returns to the slot
                // list at slot 0 with actionPending 4.
                startNewSave();
                nextScreen = 29;
            }

            else
            {
                nextScreen = 28;
                actionPending = 4;
                classIndex = 0;
            }

            markDirty();
        }
    }

    /**
     * Prepares a level start on screen 3 with areaSubId set to the level. Level 0 also stops the
     * sound. When backgroundDrawn is set, item counters and lives are reset to 0, 0 and 3 before
     * the flag is cleared.
     */
    private static void startLevel(int level)
    {
        if(level == 0)
        {
            stopSound();
        }

        pageEnd = 0;
        nextScreen = 3;
        areaSubId = level;

        if(backgroundDrawn)
        {
            itemCount = 0;
            itemLimit = 0;
            lives = 3;
        }

        backgroundDrawn = false;
        elapsed = 0L;
        markDirty();
    }

    /**
     * Stores the status message id and text. clearStatus resets them to -1 and "", which is the
     * no-message state.
     */
    public static void setStatus(int enum_1, String text)
    {
        messageId = enum_1;
        messageText = text;
    }

    private static void clearStatus()
    {
        messageId = -1;
        messageText = "";
    }
}
