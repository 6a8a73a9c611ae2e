/*
 * Game-wide static state lives on this Canvas subclass, which plays sounds and draws bitmap-font
 * text and simple geometry. Sounds play through MMAPI Players built from in-memory clips:
 * startSoundThread hands playSound to a worker thread, and playSound always stops the previous
 * player first. Text drawing honours two inline markers: a backslash followed by a digit switches
 * the font frame, and '^' stands for the current player's name. layoutText word-wraps a string
 * into start/end offset pairs in lineBreaks and sets lineCount2, and drawWrappedText, drawTextBox
 * and drawScrollingLine read those pairs afterwards. sinOrCos and angleOf work in whole degrees
 * through the indexesA and indexesB lookup tables.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {

   /**
    * drawScrollingLine rounds this up to a ring-buffer height in steps of 15 pixels: (state / 15 +
    * 1) * 15, so 20 gives 30 and 30 gives 45.
    */
   public static int state = 0;
   /**
    * drawScrollingLine picks its text line from (scrollY - y) / 15, so each 15 pixels of scroll
    * moves forward one line.
    */
   public static int scrollY;
   public static int ITEM_ID_COL = 1;

   public static int counterR = 0;
   public static int counterS = 0;

   public static int[] cachedBytes = null;

   public static short cellHeight = 2;
   public static short colCount = 2;
   public static final int[] letterSpacings =
       {1, 1, 1, 1, 1, 8, 1, 1, 1, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

   public static byte[] arTrans = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
           -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

   public static short[] enVector;

   public static int dragSlot = -1;
   public static int focBanID = -1;
   public static int hoverSlot = -1;

   /**
    * Turns a character into the glyph index used by the fonts Sprites, both for drawing and for
    * charAdvance.
    */
   public static CharMap charLookup = new CharMap();
   /**
    * Indexed by fontID; lineHeights has the same length, so fontID must be 0 or 1.
    */
   public static Sprite[] fonts = new Sprite[2];
   public static Random random = new Random();
   public static Vector objectList = new Vector<>(20);

   /**
    * String IDs below 1000 index stringTable; IDs of 1000 and above index extraStrings after 1000
    * is subtracted.
    */
   public static String[] stringTable;
   public static String[] extraStrings;

   public static final int[] eventIds = {1039, 1040, 1041, 1042, 1043};

   /**
    * classIndex chooses which entry replaces the '^' marker in drawn and measured text.
    */
   public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
   public static byte classIndex = 0;
   /**
    * One row of 30 stats for each entry of playerNames.
    */
   public static short[][] playerStats = new short[GameState.playerNames.length][30];

   public static MIDlet midlet;
   public static GameState instance;
   /**
    * drawScrollingLine paints text through bufferGraphics[0] and then copies images[0] onto the
    * screen.
    */
   public static Image[] images = new Image[1];
   public static Graphics[] bufferGraphics = new Graphics[1];

   /* Music Flag. */
   public static int musicEnable = 2;
   /**
    * repeatSound replays only when this value and musicEnable share at least one set bit.
    */
   private static int flagMusic = modeFree;

   //record player
   private static Player currentPlayer;

   /**
    * Holds -1 whenever no player is running; playSound sets it only after start() has returned
    * without an exception.
    */
   private static int currentSoundId = -1;

   /**
    * soundClips and soundNames are parallel arrays indexed by sound ID; each name is passed as the
    * content type to Manager.createPlayer.
    */
   private static ByteArrayInputStream[] soundClips;
   private static String[] soundNames;

   /**
    * Set before a starter thread is launched and cleared by that thread once playSound returns, so
    * at most one start runs at a time.
    */
   public static boolean soundThreadRunning = false;

   //Last sound Id
   public static int lastSoundIndex = -1;

   /**
    * Pixel height of each font's line; a newline inside drawTextRange adds 2 more, wrapped lines
    * add levelCap.
    */
   final public static int[] lineHeights = {9, 9};
   /**
    * Added to every glyph advance by charAdvance, so -1 pulls each character one pixel closer to
    * the one before it.
    */
   public static int choiceIndex = -1;
   /**
    * Holds the digits of a number lowest first; 16 places cover the 10 digits of any int.
    */
   public static char[] digitBuffer = new char[16];
   /**
    * Pairs of start and end offsets, one pair per laid-out line; a pair of -2 marks a blank line.
    * 500 entries hold at most 250 lines.
    */
   public static int[] lineBreaks = new int[500];
   /**
    * Number of lineBreaks entries written, which is twice the number of lines.
    */
   public static int lineCount2;
   /**
    * Last string laid out; it is compared by reference, so an equal but distinct String is laid
    * out again.
    */
   public static String hintText;
   public static int highlightIndex = -1;
   public static String bannerText = "";

   //TextBox
   public static int levelCap = 2;
   public static int bonusLevel;

   /**
    * Twenty slots handed out by allocHandle and cleared by freeHandle.
    */
   private static String[] arCachedStr = new String[20];

   /**
    * indexesA holds sine values for 0 to 90 degrees; indexesB is compared with (opy << 16) / opx,
    * so its entries share that 65536 scale and it needs at least 90 of them.
    */
   public static int[] indexesA;
   public static int[] indexesB;

   /**
    * When true, wrapped text is drawn only at y from 192 to 210; when false, at any y from 0 to
    * 240.
    */
   public static boolean clipped;

   /**
    * A request made while another start is still in progress is dropped rather than queued, and
    * any exception is ignored.
    */
   private static void startSoundThread(final int sound, final int loop) {

       if (!canPlaySound(sound))
           return;

       try {
           // another sound is still being started
           if (soundThreadRunning) {
               // Yielding once lets the running starter thread finish before the flag is checked
               // again.
               Thread.yield();
               if (soundThreadRunning) {
                   return;
               }
           }

           //start sound
           soundThreadRunning = true;
           // The worker copies sound and loop into its own fields and clears soundThreadRunning
           // only after playSound has returned.
           new Thread(new Runnable() {
               private final int soundIndex = sound;
               private final int repeatCount = loop;

               public final void run() {
                   playSound(soundIndex, repeatCount);
                   //stop switch flag
                   soundThreadRunning = false;
               }
           }).start();
       } catch (Exception exx) {
       }
   }

   /**
    * Each call closes the current player and builds a fresh one from the stored clip.
    */
   public static void playSound(int index, int repeat) {

       try {

           stopSound();
           System.out.println("Play Sound-----------------------------------: " + index);
           // The same ByteArrayInputStream serves every play of this clip, so it must be rewound
           // before a new player reads it.
           soundClips[index].reset();
           currentPlayer = Manager.createPlayer(soundClips[index], soundNames[index]);

           // set how many times to loop
           if (repeat <= 0) {
               // MMAPI rejects a loop count of 0 and treats -1 as endless, so 0 or less means loop
               // forever and a positive value is the number of plays.
               repeat = -1; //loop indefinitely
           }

           currentPlayer.setLoopCount(repeat);
           //start playing the media
           currentPlayer.start();
           Thread.yield();

           currentSoundId = index;
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   /**
    * Always returns -1 and always clears currentSoundId, even when there is no player.
    */
   private static int stopSound() {

       try {
           currentSoundId = -1;//Reset
           if (currentPlayer == null)
               return -1;

           // Only a started player needs stop(); close() then frees the player in every state.
           if (currentPlayer.getState() == Player.STARTED) {
               currentPlayer.stop();
                System.out.println("Stop sound ---------------------------------------- :" + currentSoundId);
           }
           currentPlayer.close();
           currentPlayer = null;
       } catch (Exception exe) {
           exe.printStackTrace();
       }

       return -1;
   }

   /**
    * Stops playback; if sound 22 was current, its ID is kept so repeatSound can play it again.
    */
   private static void resetSoundState() {

       int nextId = -1;
       // sound 22 stays marked as current across the reset
       if (currentSoundId == 22) {
           nextId = currentSoundId;
       }

       stopSound();
       currentSoundId = nextId;
   }

   private static void repeatSound() {

       if (currentSoundId == 22 && (flagMusic & musicEnable) != 0) {
           playEvent(currentSoundId);
       }
   }

   // Queues a sound to be played later; some combinations with the already queued sound are dropped.
   public static void setPendingSound(int soundId) {
       // Sound 16 is dropped while any sound is queued, and sound 9 is dropped while sound 2 is
       // queued; every other ID replaces the queued one.
       if ((soundId == 16 && lastSoundIndex != -1)
               || (soundId == 9 && lastSoundIndex == 2)
               || (soundId == 16 && lastSoundIndex == 6)) {
           return;
       }
       lastSoundIndex = soundId;

   }

   //play Sound Event
   private static void playPendingSound() {

       // Plays the queued sound once, then empties the queue.
       if (lastSoundIndex == -1)
           return;
       playEvent(lastSoundIndex);
       lastSoundIndex = -1;//reset
   }

   private static int drawAlignedText(Graphics g, String text, int x, int y, int anchor, int fontID, int fontFrame) {

       if (text == null)
           return x;
       // The whole string is drawn, with its length used as the end index.
       return drawTextRange(g, text, x, y, anchor, fontID, fontFrame, 0, text.length());
   }

   /**
    * Returns the pen x after the last glyph so callers can keep drawing on the same line. The loop
    * runs from offset up to len, so len works as an end index. Any exception is printed, and the x
    * reached so far is returned.
    */
   private static int drawTextRange(Graphics g, String text, int x, int y, int anchor, int fontID, int fontFrame, int offset, int len) {

       if (text == null || fontFrame < 0)
           return x;

       try {
           int ch = 0;

           //check Alignment
           if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {

               int width = measureText(text, offset, len, fontID);

               if ((anchor & Graphics.HCENTER) != 0) {//HCenter

                   // Centring moves left by half the width, rounded up: a width of 25 moves x back
                   // by 13.
                   x -= (width + 1) >> 1;
               } else {

                   x -= width;
               }
           }

           if ((anchor & Graphics.BOTTOM) != 0) {
               y -= lineHeights[fontID];
           }

           int startX = x;
           fonts[fontID].frame = fontFrame;
           // Stores the active frame so that a backslash switch made here stays in bonusLevel
           // after the call.
           bonusLevel = fontFrame;

           for (int i = offset; i < len; i++) {

               if ((ch = text.charAt(i)) == '\n') {

                   x = startX;
                   y += lineHeights[fontID] + 2;
                   continue;
               } else if (ch == '\\') {

                   // a backslash and a digit switch the font frame
                   i++;
                   // The character after the backslash is read as a digit: '3' minus 48 gives
                   // frame 3.
                   bonusLevel = text.charAt(i) - 48;
                   fonts[fontID].frame = bonusLevel;
               } else if (ch == '^') {

                   // '^' is replaced by the player's name
                   text = text.substring(0, i)
                           + playerNames[classIndex].toUpperCase()
                           + text.substring(i + 1, text.length());

                   // After the splice, i-- makes the loop's i++ land on the first letter of the
                   // inserted name. len grows by the name length minus one, so a three-letter name
                   // adds 2.
                   i--;
                   len += playerNames[classIndex].length() - 1;
                   continue;
               }

               int spacing = 0;

               // Spaces and backslashes are not drawn, but the pen still moves on by their
               // advance.
               if (ch != ' ' && ch != 32 && ch != '\\') {
                   fonts[fontID].draw(g, charLookup.glyphIndex(ch), x, y, 0);
               }

               if (ch == ' ') {
                   x += charAdvance(ch, fontID) + spacing;
               } else if (ch == '\u0e2d') {
                   x += charAdvance(ch, fontID) + spacing;
               } else {
                   x += charAdvance(ch, fontID);
               }
           }//for
       } catch (Exception e) {
           e.printStackTrace();
       }
       return x;
   }

   /**
    * Returns the pen x after the last digit. The do/while still writes one digit when the value is
    * 0.
    */
   private static int drawNumber(Graphics g, int value, int x, int y, int anchor, int fontID, int fontFrame) {

       if (fontFrame < 0) {
           return x;
       }

       int abs = value;
       int digitCount = 0;
       boolean negative = false;

       if (value < 0) {
           abs = -value;
           negative = true;
       }

       //digits are stored from the lowest one
       do {
           // -305 is stored as '5', '0', '3' and drawn in reverse order, after the minus sign.
           digitBuffer[digitCount++] = (char) ('0' + (abs % 10));
       } while ((abs /= 10) > 0);

       int width = 0;

       try {
           //check Alignment
           if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {

               //Init Width
               if (negative) {
                   width += charAdvance('-', fontID);
               }

               for (int i = 0; i < digitCount; i++) {
                   width += charAdvance(digitBuffer[i], fontID);
               }

               if ((anchor & Graphics.HCENTER) != 0) {
                   x -= (width + 1) >> 1;
               } else {
                   x -= width;
               }
           }

           if ((anchor & Graphics.BOTTOM) >= Graphics.BOTTOM) {
               y -= lineHeights[fontID];
           }

           //draw string
           Sprite settings = fonts[fontID];
           settings.frame = fontFrame;

           if (negative) {
               // Glyph indices are the character code minus 0x21, so '-' (0x2D) is glyph 12 and
               // '0' (0x30) is glyph 15, matching the digit loop below.
               settings.draw(g, 12, x, y, 0);
               x += charAdvance('-', fontID);
           }

           for (int i = digitCount - 1; i >= 0; i--) {
               settings.draw(g, digitBuffer[i] - 0x21, x, y, 0);
               x += charAdvance(digitBuffer[i], fontID);
           }
       } catch (Exception exe) {
           exe.printStackTrace();
       }

       return x;

   }

   /**
    * Sums advances from startIdx up to endIdx, exclusive; a '^' counts as the width of the current
    * player's name, found by measuring that name with this same method.
    */
   private static int measureText(String s, int startIdx, int endIdx, int fontID) {

       int width = 0;
       int ch = 0;

       for (int i = startIdx; i < endIdx; i++) {
           if ((ch = s.charAt(i)) == '\\') {
               i++;
           } else if (ch == '^') {
               width += measureText(playerNames[classIndex], 0, playerNames[classIndex].length(), fontID);
           }else {

               width += charAdvance(ch, fontID);
           }
       }

       return width;
   }

   //check Advance
   private static int charAdvance(int ch, int bm) {
       // The space between letters is included, so a string's width is the sum of its glyph
       // advances, each adjusted by choiceIndex.
       return fonts[bm].getAdvance(charLookup.glyphIndex(ch)) + choiceIndex;
   }

   /**
    * key is a character code (10 or 0x20 here). A first pass counts the pieces and a second fills
    * them; a trailing separator adds no empty piece, two separators in a row make one, and an
    * empty string yields an empty array. For "AB CD" split on 32 the result is "AB", "CD".
    */
   private static String[] splitText(String st, int key) {

       int count = 0, e, s;
       int len = st.length();
       for (s = 0; s < len; s = e + 1) {
           e = st.indexOf(key, s);
           count++;

           if (e == -1) {
               break;
           }
       }

       String[] result = new String[count];

       s = 0;
       for (int t = 0, s1 = 0, e1 = 0; s1 < len; t++) {
           // indexOf returns -1 once no separator is left, which is below s, so the final piece
           // runs to the end of the string.
           if ((e1 = st.indexOf(key, s1)) < s) {
               e1 = len;
           }

           result[t] = st.substring(s, e1);
           s = s1 = e1 + 1;
       }

       return result;
   }

   /**
    * Replaces every '^' with the current player's name in capitals; scanning goes on after each
    * splice.
    */
   private static String replaceMarkers(String src) {

       char ch;
       for (int i = 0; i < src.length(); i++) {
           if ((ch = src.charAt(i)) == '^') {
               src = (new StringBuffer(src.substring(0, i)).
                       append(playerNames[classIndex].toUpperCase()).
                       append(src.substring(i + 1, src.length())).
                       toString());
           }
       }
       return src;
   }

   ////Layout text
   private static void layoutText(String s, int layout, int fontID) {

       if (hintText == s || s == null) {
           return;
       }

       hintText = s;

       s = s.toUpperCase();

       String lines[] = splitText(s, 10);
       int totalLeft = 0;
       int sumlineLen = 0;
       int startLine = 0;
       int k = 0;
       String parts[];
       for (int startIdx = 0, endIdx = lines.length, j = 0; j < endIdx; j++) {
           if (lines[j].length() == 0) {
               // blank line
               lineBreaks[k] = lineBreaks[k + 1] = -2;
               k += 2;
           } else {
               parts = splitText(lines[j], 0x20);
               startLine = 0;
               if (lines[j].charAt(0) == 0x20) {
                   startLine = -1;
               }
               totalLeft = 0;
               sumlineLen = 0;

               for (int i = 0; i < parts.length; i++) {

                   sumlineLen += parts[i].length();
                   totalLeft += charAdvance(0x20, fontID) + measureText(parts[i], 0, parts[i].length(), fontID);

                   if (i < parts.length - 1) {

                       // the next word does not fit on this line any more
                       if ((totalLeft + charAdvance(0x20, fontID) + measureText(parts[i + 1], 0, parts[i + 1].length(), fontID)) > layout) {

                           totalLeft = 0;

                           // For "HELLO BIG WORLD", if WORLD no longer fits after BIG, this pair
                           // is 0 to 9 ("HELLO BIG"). startLine becomes 10, the letters plus the
                           // two spaces so far, and the last pair below is 10 to 15.
                           lineBreaks[k] = startIdx + j + startLine;
                           lineBreaks[k + 1] = startIdx + j + sumlineLen + i;
                           startLine = sumlineLen + i + 1;
                           k += 2;
                       }
                   } else {
                       //Final Words of each line.
                       if (lines[j].length() > 1
                               && lines[j].charAt(lines[j].length() - 1) == 0x20) {
                           //if Char at last is ' '

                           sumlineLen++;
                       }

                       lineBreaks[k] = startIdx + j + startLine;
                       lineBreaks[k + 1] = startIdx + j + sumlineLen + i;
                       k += 2;
                   }
               }

               // Carries this line's length forward so the next line's offsets start after it.
               startIdx += lines[j].length();
           }
       }//for
       //Set total line count
       lineCount2 = k;
   }

   //Generate text to render
   private static String getText(int stringID) {

       if (stringID != highlightIndex) {

           highlightIndex = stringID;

           if (stringID >= 1000) {
               stringID -= 1000;
               bannerText = stringID < extraStrings.length ? extraStrings[stringID] : "";
           } else {

               bannerText = stringID >= 0 && stringID < stringTable.length ? stringTable[stringID] : "";
           }

           bannerText = replaceMarkers(bannerText);
       }

       return bannerText;
   }

   /**
    * Returns null for an ID out of range; layoutText ignores null and keeps the previous layout.
    */
   public static String lookupString(int stringID) {

       if (stringID >= 1000) {

           int index = stringID - 1000;
           if (index < extraStrings.length) {
               return extraStrings[index];
           }
       } else if (stringID >= 0 && stringID < stringTable.length) {
           return stringTable[stringID];
       }
       return null;
   }

   // Lays out the text box text and turns the page when the key is pressed; returns 1 after the last page.
   private static int drawTextBox(int dID, int slot, int textID) {

       // The dep values at fields 7 and 5 are the wrap width and font ID; field 8 holds the first
       // line shown and field 9 the number of lines per page.
       layoutText(lookupString(textID), getDepValue(dID, slot, 7), getDepValue(dID, slot, 5));
       setDepValue(dID, slot, 1, textID);

       if (isKeyPressed(32116)) {
           short pageLines = getDepValue(dID, slot, 9);
           short firstLine;

           // Lines are compared as entry pairs: with 3 lines a page and lineCount2 of 14 (7
           // lines), firstLine goes 0, 3, 6, and at 6 the sum 18 reaches 14, so paging resets and
           // ends.
           if (((firstLine = getDepValue(dID, slot, 8)) + pageLines) * 2 >= lineCount2) {

               setDepValue(dID, slot, 8, 0);
               setKeyLock(16416, 4);
               return 1;
           }
           addDepValue(dID, slot, 8, pageLines);

           //set key stop
           setKeyLock(32116, 2);
       }

       return 0;
   }

   ////Draw Wrapped Text
   private static boolean drawWrappedText(Graphics g, String s, int x, int y, int anchor, int drawBMID,
           int color, int layout, int startLine, int numLines) {

       if (s == null) {
           return true;
       }

       layoutText(s, layout, drawBMID);

       if (lineCount2 <= 0) {
           return true;
       }

       if ((anchor & Graphics.VCENTER) != 0) {
           // With 3 lines (lineCount2 6), a 9-pixel height and levelCap 2, VCENTER lifts y by 66 /
           // 4 = 16 and BOTTOM lifts it by 33.
           y -= (lineHeights[drawBMID] + levelCap) * lineCount2 / 2 / 2;
       } else if ((anchor & Graphics.BOTTOM) != 0) {
           y -= (lineHeights[drawBMID] + levelCap) * lineCount2 / 2;
       }

       int alignY = y;

       // The shift binds after the addition, so this is (startLine + numLines - 1) * 2, capped at
       // the last entry; startLine 1 with numLines 2 covers entries 2 and 4.
       int ee = Math.min(startLine + numLines - 1 << 1, lineCount2 - 1);
       // Starts at the end offset of the last line; each line drawn subtracts its length plus one
       // separator.
       int charLeft = lineBreaks[lineCount2 - 1], ss = 0;

       bonusLevel = color;

       int i = startLine << 1;
       while (i <= ee) {
           if (charLeft > (lineBreaks[i + 1] - lineBreaks[i]) + 1) {

               if ((alignY >= 0 && alignY <= 240) && (clipped == false) || (clipped == true && alignY > 0xBF && alignY < 0xD3)) {
                   ss = drawTextRange(g, s, x, alignY, anchor, drawBMID, bonusLevel, lineBreaks[i], lineBreaks[i + 1]);

                   charLeft -= (lineBreaks[i + 1] - lineBreaks[i]) + 1;
               }

               if (ss != -1) {
                   alignY += lineHeights[drawBMID] + levelCap;
               }

               i += 2;
               continue;
           }

           // last line: only the remaining characters are drawn
           if ((alignY >= 0 && alignY <= 240) && (clipped == false) || (clipped == true && alignY > 0xBF && alignY < 0xD3)) {
               // Only charLeft characters of this line are drawn, counted from its start offset.
               drawTextRange(g, s, x, alignY, anchor, drawBMID, bonusLevel, lineBreaks[i], lineBreaks[i] + charLeft);
           }

           return false;
       }

       return true;
   }

   /**
    * Keeps a ring buffer one line tall per 15-pixel row. On each call it redraws the line that
    * belongs at this y into that buffer, then copies the buffer to the screen. Returns true when
    * the computed line index is negative or past lineCount2 + 40, and false otherwise.
    */
   private static boolean drawScrollingLine(Graphics g, String s, int y, int layout, int drawBMID, int top, int realClip) {

       int bufferHeight = (state / 15 + 1) * 15;

       layoutText(s, layout, drawBMID);

       int textIdx = (scrollY - y) / 15 * 2;
       if (textIdx >= (lineCount2 + 40) || textIdx < 0) {
           return true;
       }
       //Scroll text in TEMP
       int lineY = textIdx / 2 * 15 % bufferHeight;
       bufferGraphics[0].setColor(0x0);
       bufferGraphics[0].fillRect(0, lineY, 400, 15);
       drawTextRange(bufferGraphics[0], s, 200, lineY + 2 /* 2 pixel offset*/, Graphics.HCENTER | Graphics.TOP, drawBMID, 0, lineBreaks[textIdx], lineBreaks[textIdx + 1]);

       // The copy is placed so that buffer rows line up with screen rows; a second copy one
       // buffer-height lower fills the rest when the first does not reach realClip.
       int offset = (y - top) % bufferHeight;

       g.drawImage(images[0], 0, offset + top, Graphics.TOP | Graphics.LEFT);

       if ((offset + bufferHeight) < realClip) {
           g.drawImage(images[0], 0, offset + top + bufferHeight, Graphics.TOP | Graphics.LEFT);

       }

       return false;
   }

   /**
    * Stores an uppercase copy of the string in the first free slot and returns its index; when all
    * 20 slots are taken nothing is stored and 20 is returned.
    */
   public static int allocHandle(String st) {

       int handle = 0;
       for (; handle < arCachedStr.length; handle++) {
           if (arCachedStr[handle] == null) {
               arCachedStr[handle] = st.toUpperCase();

               break;
           }
       }
       return handle;
   }

   /**
    * handle must lie between 0 and 19, or an ArrayIndexOutOfBoundsException is thrown.
    */
   private static void freeHandle(int handle) {
       arCachedStr[handle] = null;
   }


   /**
    * Angles are brought into 0 to 360 (-450 becomes 270) and then folded into 0 to 90 for
    * indexesA. direction true gives sine; false gives cosine, read as the sine of 90 minus the
    * angle. Cosine of 210 folds to 30 with a minus sign and returns -indexesA[60].
    */
   public static int sinOrCos(int angle, boolean direction) {

       if (angle > 360 || angle < -360) {
           angle %= 360;
       }
       if (angle < 0) {
           angle = 360 + angle;
       }

       if (direction) {//sin

           int s = 1;

           if (angle > 180) {
               s = -1;
               angle -= 180;
           }

           if (angle > 90) {
               angle = 180 - angle;
           }

           return indexesA[angle] * s;
       } else {//cos
           int s = 1;

           if (angle > 180) {
               angle = 360 - angle;
           }

           if (angle > 90) {
               angle = 180 - angle;
               s = -1;
           }

           return indexesA[90 - angle] * s;
       }
   }

   /**
    * Returns whole degrees counter-clockwise from the positive x axis, with positive y at 90.
    * Points on an axis return exact values, and (0, 0) gives 90. Otherwise the first degree i from
    * 1 to 89 whose table tangent is above opy/opx, or 90 if there is none, is mirrored into the
    * right quadrant: (-10, 10) gives 180 - i.
    */
   public static int angleOf(int opx, int opy) {

       int fylsx = 0, fylsy = 0;
       if (opx < 0) {
           fylsx = 1;
           opx = 0 - opx;
       }
       if (opy < 0) {

           fylsy = 1;
           opy = 0 - opy;
       }

       if (opx == 0) {

           if (fylsy == 1) {
               return 270;
           } else {
               return 90;
           }
       } else if (opy == 0) {
           if (fylsx == 1) {
               return 180;
           } else {
               return 0;
           }
       }
       int tan = (opy << 16) / opx;
       //Calculate
       int i = 1;
       for (;; i++) {

           if (i >= 90) {
               break;
           } else if (tan < indexesB[i]) {
               break;
           }
       }
       if (fylsx == 0) {
           if (fylsy == 0) {
               return i;
           } else {
               return 360 - i;
           }
       } else if (fylsy == 0) {
           return 180 - i;
       } else {
           return 180 + i;
       }
   }

   // Darkens everything outside a circle of the given radius.
   private static void drawSpotlight(Graphics g, int orgX, int orgY, int radius) {

       radius = Math.max(radius, 0);

       // 150/256 of the radius: radius 100 gives 58, the leg of each corner triangle.
       int orange = 150 * radius >> 0x08;
       int i;

       g.setColor(0x000000);

       // Rings run from radius to about 1.08 times radius (100 to 108); the two passes shifted one
       // pixel left and right cover gaps between the concentric arcs. 0x168 is 360, a full circle.
       for (i = radius; i < (radius * 277 >> 8); i++) {
           g.drawArc(orgX - i, orgY - i, 2 * i, 2 * i, 0, 0x168);
       }

       for (i = radius; i <= (radius * 277 >> 8); i++) {
           g.drawArc(orgX - i - 1, orgY - i, 2 * i, 2 * i, 0, 0x168);
       }

       for (i = radius; i <= (radius * 277 >> 8); i++) {
           g.drawArc(orgX - i + 1, orgY - i, 2 * i, 2 * i, 0, 0x168);
       }

       // The four triangles darken the corners of the circle's bounding square that the rings do
       // not reach.
       g.fillTriangle(orgX + radius - orange, orgY - radius,
               orgX + radius, orgY - radius, orgX + radius, orgY
               - radius + orange);

       g.fillTriangle(orgX + radius - orange, orgY + radius,
               orgX + radius, orgY + radius, orgX + radius, orgY
               + radius - orange);

       g.fillTriangle(orgX - radius + orange, orgY + radius,
               orgX - radius, orgY + radius, orgX - radius, orgY
               + radius - orange);

       g.fillTriangle(orgX - radius + orange, orgY - radius,
               orgX - radius, orgY - radius, orgX - radius, orgY
               - radius + orange);

       // Four rectangles darken the screen above, left of, right of and below the bounding square.
       if ((orgY - radius) > 0) {
           g.fillRect(0, 0, 400, orgY - radius);
       }

       if ((orgX - radius) > 0) {
           g.fillRect(0, 0, orgX - radius, 240);
       }

       if ((400 - orgX + radius) > 0) {

           g.fillRect(orgX + radius, 0, 400 - orgX + radius, 240);
       }

       if ((240 - orgY + radius) > 0) {
           g.fillRect(0, orgY + radius, 400, 240 - orgY + radius);
       }

   }

}
