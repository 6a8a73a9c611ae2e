/*
 * Holds the game screen's shared static state and provides its sound playback, bitmap-font text
 * drawing, string table lookup, word wrapping and angle math. Sounds are kept as in-memory streams
 * indexed by sound id. playSound passes an id to a short-lived thread that closes the previous
 * Player and opens a new one, and the isMuted flag stops two such threads from starting at once.
 * Text is drawn glyph by glyph through the per-font sprite in cellPair, with fontTable turning
 * characters into frame indices. layoutLines caches wrap boundaries in entityFlags for the last
 * text it saw, and drawTextWrapped and drawScrollingList walk those boundaries two entries per
 * line. The trig helpers need levelOffsets and levelSizes filled before first use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member shown is static, so all callers share one copy of the sound, text and layout state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int frameCount;
    public static int frameCount2;
    public static boolean exitRequested2 = false;
    public static int credits = 0;
    public static int scrollX = 0;
    public static short cellWidth = 2;
    public static short fontScale = 2;
    public static short gridRows = 2;
    public static short agilityScale = 3;
    public static int[] bitmapIndex = null;
    public static boolean dirty = false;
    public static int[] pendingCosts = new int[4];
    public static final int[] charSpacing = new int[] {
            1, 1, 1, 1, 1, 8, 1, 1, 1, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 2
    };
    public static byte[] buttonStates = new byte[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static int bottomY = 93;
    public static int bannerSlide;
    public static int cursorY2;
    public static int lastSelected;
    public static int lastItem = -1;
    public static int lastBank = -1;
    public static int lastKeyC = -1;
    public static int frameCounter = 0;
    /**
     * Turns a character into the frame index used with the glyph sprites; charWidth and
     * drawTextRange both go through it, so measured and drawn glyphs agree.
     */
    public static CharMap fontTable = new CharMap();
    // one glyph sprite per font
    public static Sprite[] cellPair = new Sprite[2];
    public static Vector messages = new Vector( 20  );

    // --- String tables ---
    public static String[] menuLabels;
    /**
     * Ids from 1000 up are looked up here at id - 1000, while lower ids index menuLabels.
     */
    public static String[] configStrings;

    /**
     * Every entry is at least 1000, so getString resolves these in configStrings, for example 1027
     * gives configStrings[27].
     */
    public static int[] pauseMenuAltIds = new int[] {
            1219, 1027, 1146, 1028, 1278, 1038, 1002
    }
    ;
    /**
     * Ids 1039 to 1043 resolve to configStrings entries 39 to 43.
     */
    public static final int[] buttonIdsA = new int[] {
            1039, 1040, 1041, 1042, 1043
    } ;

    // --- Player names ---
    public static String[] playerNames = new String[] {
            "XXX", "XXX",
            "XXX", "XXX"
    }
    ;
    // index of the current entry in playerNames
    public static byte debugFlag = 0;
    /**
     * One row of 29 shorts per playerNames entry; the row count is fixed from the array length
     * when the class loads.
     */
    public static short[][] playerStats = new short[playerNames.length][29];

    public static GameCanvas instance;
    /**
     * drawScrollingList renders a line through graphicsBuffer[0] and then blits images[0], so
     * these two slots are used as a pair.
     */
    public static Image[] images = new Image[1];
    public static Graphics[] graphicsBuffer = new Graphics[1];
    public static Actor focus;
    public static int bitmask;

    /**
     * Bits tested against defaultMode. With FLAG_MUSIC clear, ids 11 to 15 and 19 to 21 are
     * refused. With FLAG_SOUND clear, ids below 19 other than 11, 12, 13 and 15 are refused, so id
     * 14 needs both bits.
     */
    public static int FLAG_MUSIC = 2;
    public static int FLAG_SOUND = 4;

    /**
     * Bit set of FLAG_MUSIC and FLAG_SOUND read by canPlay; with both bits clear no sound plays at
     * all.
     */
    private static int defaultMode = modeSingle;
    /**
     * The only Player in use; playSoundNow closes the previous one before creating the next, so at
     * most one sound plays at a time.
     */
    private static Player bgmPlayer;
    private static int currentSound = -1;              // currently playing sound index (-1 = none)

    /**
     * Encoded sound data indexed by sound id; a null slot means the sound is not loaded. Playing a
     * null slot fails inside playSoundNow and is only logged.
     */
    private static ByteArrayInputStream[] soundStreams;
    private static String[] soundNames;                // content type per sound
    public static boolean isMuted = false;             // set while a playback thread is starting

    public static int lastSoundIndex = -1;             // deferred sound index (-1 = none)
    /**
     * Line height per font type, used for BOTTOM anchoring and for the newline step, which adds 2
     * more pixels.
     */
    public static final int[] fontSizes = new int[] {
            9, 9
    }
    ;
    /**
     * Added to every glyph frame width in charWidth, so -1 packs glyphs one pixel tighter than
     * their frames.
     */
    public static int charSpacingAdjust = -1;
    /** Scratch buffer for the digits of a number. */
    public static char[] digitBuffer = new char[16];
    /** Line-wrap boundaries: start and end index per line. */
    public static int[] entityFlags = new int[500];

    public static int entityCount2;              // number of valid entries in entityFlags
    public static String currentText;            // text last laid out into entityFlags
    public static int currentStringIndex = -1;   // cached string index for currentString (-1 = invalid)
    public static String currentString = "";     // cached resolved string for currentStringIndex
    public static int lastWarningCode = -1;      // extra line spacing
    public static int currentStyle;              // current text style
    /**
     * Pool of 20 slots for registerString; a null slot is free.
     */
    private static String[] effectTexts = new String[20];
    public static int[] levelOffsets;            // sine table, 0 to 90 degrees
    public static int[] levelSizes;              // slope boundary values (Q16 fixed-point)
    /**
     * When set, drawTextWrapped only draws lines whose y lies strictly between 140 and 160,
     * instead of the whole 0 to 160 band.
     */
    public static boolean isDirty;

    /**
     * Loads the single sound stored in the /sound2 resource into slot 22, and only once: a
     * non-null slot 22 returns at once. The resource holds a UTF content type, an int length and
     * that many bytes. releaseLastSound clears the slot so a later call loads it again.
     */
    private static void loadSounds2() {
        if (soundStreams[22] != null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream("/sound2".getClass().getResourceAsStream("/sound2"));
            for (int i = 0; i < 1; ++i) {
                System.gc();
                soundNames[22 + i] = stream.readUTF();
                byte[] data = new byte[stream.readInt()];
                stream.read(data, 0, data.length);
                soundStreams[22 + i] = new ByteArrayInputStream(data);
            }
            stream.close();
            // currentSound is cleared after loading, so restoreSound will not replay an earlier id
            // 22.
            currentSound = -1;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void releaseLastSound() {
        soundStreams[22] = null;
    }

    /**
     * Clears slots 19 to 21, the same ids isEffectRangeB matches.
     */
    private static void releaseMusicSounds() {
        int i = 19;
        do {
            soundStreams[i] = null;
        }
        while (++i <= 21);
    }

    /**
     * Closes the active Player and drops every stream; close errors are ignored so the slots are
     * cleared regardless.
     */
    private static void releaseAll() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.close();
            } catch (Exception ignored) {
            }
        }
        for (int i = 0; i < soundStreams.length; ++i) {
            soundStreams[i] = null;
        }
        bgmPlayer = null;
    }

    /**
     * Clears slots 0 to 15 and the bgmPlayer reference; unlike releaseAll, it does not call close.
     */
    private static void releaseEffects() {
        for (int i = 0; i < 16; ++i) {
            soundStreams[i] = null;
        }
        bgmPlayer = null;
    }

    private static boolean isEffectRangeA(int soundId) {
        return soundId >= 11 && soundId <= 15;
    }

    private static boolean isEffectRangeB(int soundId) {
        return soundId >= 19 && soundId <= 21;
    }

    /**
     * True for ids below 19 except 11, 12 and 13; canPlay exempts 15 separately.
     */
    private static boolean isSfxRange(int soundId) {
        return soundId != 12 && soundId != 13 && soundId != 11 && soundId < 19;
    }

    /**
     * Plays the id once on its own thread if canPlay allows it; a call made while another start is
     * in progress may be dropped.
     */
    public static void playSound(int soundId) {
        playAsync(soundId, 1);
    }

    private static boolean isSoundEnabled() {
        return (defaultMode & FLAG_SOUND) != 0 || (defaultMode & FLAG_MUSIC) != 0;
    }

    /**
     * Returns false for negative ids, for ids whose flag bit is off, and while a started Player
     * (state 400 is Player.STARTED) is playing id 22 or one of the ranged ids, so those are never
     * cut off. Example: with defaultMode holding only FLAG_SOUND (4), id 20 fails the music check,
     * id 5 passes, and id 22 passes because it is in no range.
     */
    private static boolean canPlay(int soundId) {
        if (!isSoundEnabled() || soundId < 0) {
            return false;
        }
        if ((defaultMode & FLAG_MUSIC) == 0 && (isEffectRangeB(soundId) || isEffectRangeA(soundId))) {
            return false;
        }
        if ((defaultMode & FLAG_SOUND) == 0 && isSfxRange(soundId) && soundId != 15) {
            return false;
        }
        // a sound of these groups that is still playing is not cut off
        if (bgmPlayer != null && bgmPlayer.getState() == 400
                && (currentSound == 22 || isEffectRangeA(currentSound) || isEffectRangeB(currentSound))) {
            return false;
        }
        return true;
    }

    /**
     * Starts playback on a new thread so Manager.createPlayer and start do not block the caller.
     * isMuted is set before the thread starts and cleared when playSoundNow returns. A call that
     * finds it set yields once and gives up if it is still set, so the newer sound is dropped
     * rather than queued.
     */
    private static void playAsync(int soundId, int loops) {
        if (!canPlay(soundId)) {
            return;
        }
        try {
            if (isMuted) {
                Thread.yield();
                if (isMuted) {
                    return;
                }
            }
            // Copied into locals that the anonymous Runnable's initializer copies into its own
            // fields.
            int sound = soundId;
            int loopTimes = loops;
            isMuted = true;
            (new Thread(new Runnable() {
                private final int soundId;
                private final int loopCount;

                {
                    this.soundId = sound;
                    this.loopCount = loopTimes;
                }

                public final void run() {
                    GameCanvas.playSoundNow(this.soundId, this.loopCount);
                    // Cleared however playSoundNow ended, because playSoundNow catches its own
                    // exceptions.
                    GameCanvas.isMuted = false;
                }
            })).start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Closes any current player and rewinds the chosen stream with reset so it plays from the
     * start. It then creates a Player with the stored content type and starts it. currentSound is
     * set only after start succeeds, so on failure it stays -1 from stopSound.
     */
    public static void playSoundNow(int soundId, int loopCount) {
        stopSound();
        System.out.println(new StringBuffer().append("Play Sound-----------------------------------: ").append(soundId).toString());
        try {
            soundStreams[soundId].reset();
            bgmPlayer = Manager.createPlayer(soundStreams[soundId], soundNames[soundId]);
            // setLoopCount rejects 0, so zero and negative counts both become -1, which loops
            // without end; playSound passes 1 for a single play.
            if (loopCount <= 0) {
                loopCount = -1;
            }
            bgmPlayer.setLoopCount(loopCount);
            bgmPlayer.start();
            Thread.yield();
            currentSound = soundId;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Clears currentSound first, stops the player only if it is started (state 400), and always
     * closes it; the result is always -1. A caller that needs the old currentSound must read it
     * beforehand, as stopExceptLast does.
     */
    private static int stopSound() {
        try {
            currentSound = -1;
            if (bgmPlayer == null) {
                return -1;
            }
            if (bgmPlayer.getState() == 400) {
                bgmPlayer.stop();
                System.out.println(new StringBuffer().append("Stop sound ---------------------------------------- :").append(currentSound).toString());
            }
            bgmPlayer.close();
            bgmPlayer = null;
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stops playback but keeps currentSound at 22 when that id was playing, so restoreSound can
     * start it again; any other id is forgotten.
     */
    private static void stopExceptLast() {
        int keep = -1;
        if (currentSound == 22) {
            keep = 22;
        }
        stopSound();
        currentSound = keep;
    }

    /**
     * Replays only id 22, through playSound, so it still passes canPlay and the isMuted check.
     */
    private static void restoreSound() {
        if (currentSound == 22) {
            playSound(currentSound);
        }
    }

    /**
     * Stores an id for playPending. A newer request overwrites the older one, except that 16 never
     * replaces an already pending id and 9 does not replace a pending 2. Example: pending 2
     * followed by 9 keeps 2; nothing pending followed by 16 stores 16.
     */
    public static void setPendingSound(int soundId) {
        if (soundId == 16 && lastSoundIndex != -1 || soundId == 9 && lastSoundIndex == 2 || soundId == 16 && lastSoundIndex == 6) {
            return;
        }
        lastSoundIndex = soundId;
    }

    /**
     * Plays the stored id at most once and clears it, so repeated calls in later frames do nothing
     * until a new id is set.
     */
    private static void playPending() {
        if (lastSoundIndex == -1) {
            return;
        }
        playSound(lastSoundIndex);
        lastSoundIndex = -1;
    }

    // ---- Text rendering ----
    private static int drawText(Graphics g, String txt, int x, int y, int anchor, int type, int style) {
        // Returns x unchanged for null text; otherwise returns the pen x just past the last glyph.
        return txt == null ? x : drawTextRange(g, txt, x, y, anchor, type, style, 0, txt.length());
    }

    /**
     * Draws characters pos up to endIdx of txt with sprite cellPair[type] and returns the pen x
     * after the last one; a negative style draws nothing. A backslash takes the next character as
     * a digit palette, so a backslash followed by 3 selects palette 3. A '^' is replaced inline by
     * the upper-cased player name, and endIdx grows by the name length minus one so the range
     * still ends at the same source character.
     */
    private static int drawTextRange(Graphics g, String txt, int x, int y, int anchor, int type, int style, int pos, int endIdx) {
        if (txt == null || style < 0) return x;
        try {
            int anchorIdx = anchor;
            // Anchor bits follow Graphics: 1 is HCENTER and 8 is RIGHT. With either bit set, x
            // moves left by half the measured width (rounded up) or by all of it. Example: width
            // 21 centred on x 64 starts at 64 - 11 = 53.
            if ((anchorIdx & 9) != 0) {
                int w = measureText(txt, pos, endIdx, type);
                x = (anchorIdx & 1) != 0 ? x - (w + 1 >> 1) : x - w;
            }
            // 32 is Graphics.BOTTOM: y moves up one line height so the glyphs sit above y.
            if ((anchorIdx & 32) != 0)
                y -= fontSizes[type];
            int startX = x;
            cellPair[type].palette = style;
            currentStyle = style;
            for (int i = pos; i < endIdx; i++) {
                char ch = txt.charAt(i);
                // A newline returns to the starting x and steps down by the line height plus 2.
                if (ch == '\n') {
                    x = startX;
                    y += fontSizes[type] + 2;
                } else {
                    if (ch == '\\') {
                        // a backslash is followed by a style digit
                        i++;
                        currentStyle = txt.charAt(i) - 48;
                        cellPair[type].palette = currentStyle;
                    } else if (ch == '^') {
                        // '^' stands for the current player name
                        String left = txt.substring(0, i);
                        String right = txt.substring(i + 1, txt.length());
                        txt = new StringBuffer().append(left)
                        .append(playerNames[debugFlag].toUpperCase())
                        .append(right).toString();
                        // i is stepped back so the loop's i++ lands on the same index, which now
                        // holds the first character of the name.
                        i--;
                        endIdx += playerNames[debugFlag].length() - 1;
                        continue;
                    }
                    int extraGap = 0;
                    // Spaces and the escape character are not drawn, but the pen still advances by
                    // their glyph width.
                    if (ch != ' ' && ch != ' ' && ch != '\\') {
                        cellPair[type].drawFrame(g, fontTable.lookup(ch), x, y, extraGap);
                    }
                    x = ch == ' ' ? x + extraGap + charWidth(ch, type)
                    : x + extraGap + charWidth(ch, type);
                }
            }
        } catch (Exception ex) {
            // A failure partway, such as an index past the end, is logged and the x reached so far
            // is returned.
            ex.printStackTrace();
        }
        return x;
    }

    /**
     * Draws a decimal integer without building a String. Digits go into digitBuffer lowest first
     * and are drawn in reverse order, and digit frames are char - 33, bypassing fontTable.
     * Example: -405 fills '5', '0', '4', draws frame 12 for the minus sign, then the frames for 4,
     * 0 and 5; '0' (48) uses frame 15.
     */
    private static int drawNumber(Graphics g, int num, int x, int y, int anchor, int type, int style) {
        if (style < 0) return x;
        int count = 0;
        int absNum = num;
        if (num < 0) absNum = -num;
        do {
            digitBuffer[count++] = (char)(48 + absNum % 10);
            absNum /= 10;
        }
        while (absNum > 0);
        int totalW = 0;
        try {
            // The width used for centring or right alignment includes the minus sign when the
            // number is negative.
            if ((anchor & 9) != 0) {
                if (num < 0) {
                    totalW += charWidth('-', type);
                }
                for (int i = 0; i < count; i++) {
                    totalW += charWidth(digitBuffer[i], type);
                }
                x = (anchor & 1) != 0 ? x - (totalW + 1 >> 1) : x - totalW;
            }
            if ((anchor & 32) != 0) {
                y -= fontSizes[type];
            }
            Sprite cell = cellPair[type];
            cell.palette = style;
            if (num < 0) {
                cell.drawFrame(g, 12, x, y, 0);
                x += charWidth('-', type);
            }
            for (int j = count - 1; j >= 0; j--) {
                cell.drawFrame(g, digitBuffer[j] - 33, x, y, 0);
                x += charWidth(digitBuffer[j], type);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return x;
    }

    /**
     * Sums glyph widths of characters pos up to end without drawing; a '^' adds the width of the
     * current player name instead of a glyph.
     */
    private static int measureText(String txt, int pos, int end, int type) {
        int totalW = 0;
        for (int i = pos; i < end; i++) {
            char ch = txt.charAt(i);
            if (ch == '\\') {
                i += 2;
            } else if (ch == '^') {
                ++i;
                totalW += measureText(playerNames[debugFlag], 0, playerNames[debugFlag].length(), type);
            } else {
                totalW += charWidth(ch, type);
            }
        }
        return totalW;
    }

    /**
     * Width of the character's frame in the font's sprite plus charSpacingAdjust.
     */
    private static int charWidth(int ch, int type) {
        int idx = fontTable.lookup(ch);
        int w = cellPair[type].frameWidth(idx);
        return w + charSpacingAdjust;
    }

    // ---- String table ----

    private static String[] splitString(String s, int sep) {
        // The first pass counts the pieces: one per separator found, plus the final piece. A
        // trailing separator adds no empty piece, because the loop stops once i reaches len.
        // Examples: "AB " gives ["AB"], "A  B" gives ["A", "", "B"], and an empty string gives an
        // empty array.
        int sepCount = 0;
        int len = s.length();
        int i = 0;
        while (i < len) {
            int idx = s.indexOf(sep, i);
            sepCount++;
            if (idx == -1)break;
            i = idx + 1;
        }
        String[] result = new String[sepCount];
        int p = 0;
        int offset = 0;
        int count = 0;
        while (offset < len) {
            int sepIdx = s.indexOf(sep, offset);
            // indexOf returns -1 when no separator is left, which is below p, so the last piece
            // runs to the end.
            if (sepIdx < p)sepIdx = len;
            result[count] = s.substring(p, sepIdx);
            offset = p = sepIdx + 1;
            count++;
        }
        return result;
    }

    /**
     * Replaces every '^' with the upper-cased current player name; for example "HI ^" with the
     * name "ann" becomes "HI ANN".
     */
    private static String replaceCaret(String txt) {
        int i = 0;
        while (i < txt.length()) {
            char ch = txt.charAt(i);
            if (ch == '^') {
                String left = txt.substring(0, i);
                String right = txt.substring(i + 1, txt.length());
                txt = new StringBuffer().append(left).append(playerNames[debugFlag].toUpperCase()).append(right).toString();
            }
            i++;
        }
        return txt;
    }

    /**
     * Word-wraps txt into entityFlags as pairs of start and end-exclusive indices, one pair per
     * output line, and sets entityCount2. Text is split into source lines at '\n', and each source
     * line into words at spaces. Words are added while the running width, counting a space before
     * each word, stays within maxW. An empty source line is stored as the pair -2, -2.
     */
    private static void layoutLines(String txt, int maxW, int type) {
        // Compares references, so the same object returns at once and can be passed every frame,
        // while an equal string in a new object is laid out again; null keeps the old layout.
        if (currentText == txt || txt == null) return;
        currentText = txt;
        txt = txt.toUpperCase();
        int totalLen = 0;
        int pos = 0;
        String[] lines = splitString(txt, 10);
        int segOffset = 0;
        int runOffset = 0;
        int pos2 = 0; /* entityFlags index */
        int li = 0;
        int lineCount = lines.length;
        while (li < lineCount) {
            if (lines[li].length() == 0) {
                entityFlags[pos2] = -2;
                entityFlags[pos2 + 1] = -2;
                pos2 += 2;
            } else {
                String[] words = splitString(lines[li], 32);
                int skip = 0;
                char firstCh = lines[li].charAt(0);
                if (firstCh == ' ') skip = -1;
                int runW = 0;
                int wordLen = 0;
                int wi = 0;
                int wiEnd = words.length;
                while (wi < wiEnd) {
                    wordLen += words[wi].length();
                    runW += charWidth(' ', type) + measureText(words[wi], 0, words[wi].length(), type);
                    if (wi < words.length - 1) {
                        int nextRunW = runW + charWidth(' ', type) + measureText(words[wi + 1], 0, words[wi + 1].length(), type);
                        if (nextRunW > maxW) {
                            runW = 0;
                            // segOffset + li turns a position in this source line into a position
                            // in the whole text, since li newline characters precede it. Example:
                            // "AB\nCD EF" with a wide maxW gives the pairs 0,2 and 3,8.
                            entityFlags[pos2] = segOffset + li + skip;
                            entityFlags[pos2 + 1] = segOffset + li + wordLen + wi;
                            skip = wordLen + wi + 1;
                            pos2 += 2;
                        }
                    } else {
                        // A trailing space on a line longer than one character is counted into
                        // wordLen, so the range ends after it.
                        if (lines[li].length() > 1 && lines[li].charAt(lines[li].length() - 1) == ' ') wordLen++;
                        entityFlags[pos2] = segOffset + li + skip;
                        entityFlags[pos2 + 1] = segOffset + li + wordLen + wi;
                        pos2 += 2;
                    }
                    wi++;
                }
                segOffset += lines[li].length();
            }
            li++;
        }
        // entityCount2 is twice the number of output lines, because each line takes a start entry
        // and an end entry.
        entityCount2 = pos2;
    }

    // ---- String access ----

    private static String getStringByIndex(int id) {
        // Caches only the most recent id; a different id resolves the string again and runs
        // replaceCaret. Unknown ids give an empty string, where getString returns null. The cache
        // is keyed by id alone, so a player-name change shows only after another id is requested.
        if (id != currentStringIndex) {
            String res = "";
            if (id >= 1000) {
                int idx = id - 1000;
                if (idx < configStrings.length) {
                    res = configStrings[idx];
                }
            } else if (id >= 0 && id < menuLabels.length) {
                res = menuLabels[id];
            }
            currentStringIndex = id;
            currentString = replaceCaret(res);
        }
        return currentString;
    }

    /**
     * Ids of 1000 and up index configStrings at id - 1000, and ids 0 to menuLabels.length - 1
     * index menuLabels; anything else, including negatives, returns null. Unlike getStringByIndex,
     * '^' is left in place.
     */
    public static String getString(int id) {
        if (id >= 1000) {
            int idx = id - 1000;
            if (idx < configStrings.length) {
                return configStrings[idx];
            }
        } else if (id >= 0 && id < menuLabels.length) {
            return menuLabels[id];
        }
        return null;
    }

    /**
     * Lays out string param with the wrap width from slot 7 and the font type from slot 5 of (grp,
     * item), and records param in slot 1. When isKeyJustPressed(32116) holds, the line count in
     * slot 8 advances by the step in slot 9. If that would reach the end, slot 8 resets to 0 and
     * the result is 1. Example: 6 lines (entityCount2 12), slot 8 at 3 and step 3 give 6 * 2 >=
     * 12, so it returns 1.
     */
    private static int drawTextItem(int grp, int item, int param) {
        layoutLines(getString(param), getDataValue(grp, item, 7), getDataValue(grp, item, 5));
        setDataValue(grp, item, 1, param);
        int input = 32116;
        if (isKeyJustPressed(input)) {
            short speed = getDataValue(grp, item, 9);
            int next = getDataValue(grp, item, 8) + speed;
            if (next * 2 >= entityCount2) {
                setDataValue(grp, item, 8, 0);
                setKeyLock(16416, 4);
                return 1;
            }
            addDataValue(grp, item, 8, speed);
            setKeyLock(input, 2);
        }
        return 0;
    }

    /**
     * Draw word-wrapped text within a range of lines.
     * @return true if the lines in range were drawn whole, false if drawing stopped at the character limit.
     */
    private static boolean drawTextWrapped(Graphics g, String txt, int x, int y, int anchor, int type, int cursor, int maxW, int skip, int count) {
        if (txt == null) return true;
        layoutLines(txt, maxW, type);
        if (entityCount2 <= 0) return true;
        // Bit 2 (VCENTER) lifts the block by half its height and bit 32 (BOTTOM) by its full
        // height, where entityCount2 / 2 is the line count and each line takes the font height
        // plus lastWarningCode.
        if ((anchor & 2) != 0)
            y -= (fontSizes[type] + lastWarningCode) * entityCount2 / 2 / 2;
        else if ((anchor & 32) != 0)
            y -= (fontSizes[type] + lastWarningCode) * entityCount2 / 2;
        // skip is the first line and count the number of lines; the shift turns line numbers into
        // entityFlags indices. Example: skip 2 and count 3 give endLine 8 (capped at entityCount2
        // - 1), so the pairs at 4, 6 and 8 are drawn.
        int endLine = Math.min(skip + count - 1 << 1, entityCount2 - 1);
        int cy = y;
        // The character budget starts at the end index of the last line.
        int totalChars = entityFlags[entityCount2 - 1];
        int style = 0;
        currentStyle = cursor;
        int i = skip << 1;
        while (i <= endLine) {
            // A line that fits in the remaining budget is drawn whole and subtracted from it. The
            // first line that does not fit is drawn only up to the budget, and the call ends with
            // false.
            if (entityFlags[i + 1] - entityFlags[i] + 1 < totalChars) {
                // Lines outside the visible band are not drawn but still advance cy, so later
                // lines keep their positions.
                if ((cy >= 0 && cy <= 160 && !isDirty) || (isDirty && cy > 140 && cy < 160)) {
                    style = drawTextRange(g, txt, x, cy, anchor, type, currentStyle, entityFlags[i], entityFlags[i + 1]);
                    totalChars -= entityFlags[i + 1] - entityFlags[i] + 1;
                }
                if (style != -1) cy += fontSizes[type] + lastWarningCode;
                i += 2;
            } else {
                if ((cy >= 0 && cy <= 160 && !isDirty) || (isDirty && cy > 140 && cy < 160))
                    drawTextRange(g, txt, x, cy, anchor, type, currentStyle, entityFlags[i], entityFlags[i] + totalChars);
                return false;
            }
        }
        return true;
    }

    /** Scroll through wrapped text line by line using an off-screen buffer. Returns true if the position is outside the text. */
    private static boolean drawScrollingList(Graphics g, String txt, int baseY, int maxW, int type, int clipTop, int clipBot) {
        int lineH = 15;
        // scrollInterval is frameCount rounded up to the next multiple of 15 above it, and it is
        // the wrap height of the off-screen ring. Example: frameCount 100 gives (6 + 1) * 15 =
        // 105.
        int scrollInterval = (frameCount / lineH + 1) * lineH;
        layoutLines(txt, maxW, type);
        int scrollPos = (frameCount2 - baseY) / lineH * 2;
        // Up to 20 entries (10 lines) past the text still count as in range; anything beyond that,
        // or above baseY, returns true.
        if (scrollPos >= entityCount2 + 20 || scrollPos < 0) return true;
        // The line's slot in the ring is line * 15 modulo scrollInterval. It is cleared to black
        // and redrawn centred at x 62, since anchor 17 is HCENTER | TOP.
        int yOff = scrollPos / 2 * lineH % scrollInterval;
        Graphics graphics0 = graphicsBuffer[0];
        graphics0.setColor(0x000000);
        graphics0.fillRect(0, yOff, 128, lineH);
        drawTextRange(graphics0, txt, 62, yOff + 2, 17, type, 0, entityFlags[scrollPos], entityFlags[scrollPos + 1]);
        // The buffer image is drawn at baseY - clipTop wrapped into the interval, plus a second
        // copy one interval lower when the first does not reach clipBot.
        int clipY = (baseY - clipTop) % scrollInterval;
        g.drawImage(images[0], 0, clipY + clipTop, 20);
        if (clipY + scrollInterval < clipBot) {
            g.drawImage(images[0], 0, clipY + clipTop + scrollInterval, 20);
        }
        return false;
    }

    // ---- Text segment pool ----

    public static int registerString(String str) {
        // Stores the upper-cased text in the first free slot and returns that index as the handle.
        // When all 20 slots are taken nothing is stored and 20 is returned, which is not a valid
        // index for releaseString.
        int idx = 0;
        while (idx < effectTexts.length) {
            if (effectTexts[idx] == null) {
                effectTexts[idx] = str.toUpperCase();
                break;
            }
            idx++;
        }
        return idx;
    }

    /**
     * Frees the slot so registerString can reuse it; freeing an already free slot changes nothing.
     */
    private static void releaseString(int handle) {
        effectTexts[handle] = null;
    }

    // ---- Math ----

    /** Table lookup: sine (radius=true) or cosine (false) of the given angle in degrees. */
    public static int sinDegrees(int angle, boolean radius) {
        // Folds any angle into 0 to 90 and looks it up in levelOffsets, so the table needs entries
        // 0 to 90 and results carry its fixed-point scale. For sine, angles past 180 drop by 180
        // with a negated sign, and angles past 90 mirror to 180 - a: 210 becomes
        // -levelOffsets[30]. Cosine reads index 90 - a after folding: 120 mirrors to 60 with sign
        // -1, giving -levelOffsets[30].
        int sign = 1;
        // Exactly 360 and -360 skip the modulo: 360 folds like any angle past 180, and -360
        // becomes 0 after adding 360.
        if (angle > 360 || angle < -360) angle %= 360;
        if (angle < 0) angle += 360;
        if (radius) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) angle = 180 - angle;
            return sign * levelOffsets[angle];
        } else {
            if (angle > 180) angle = 360 - angle;
            if (angle > 90) {
                angle = 180 - angle;
                sign = -1;
            }
            return sign * levelOffsets[90 - angle];
        }
    }

    /** Compute angle from (0,0) to (x,y) using lookup table. Returns 0-359. */
    public static int angleOf(int x, int y) {
        // Works on |x| and |y| in the first quadrant and records the signs in rx and ry to map the
        // result back.
        int rx = 0;
        int ry = 0;
        if (x < 0) {
            x = 0 - x;
            rx = 1;
        }
        if (y < 0) {
            y = 0 - y;
            ry = 1;
        }
        // Points on an axis skip the table; (0, 0) returns 90.
        if (x == 0) {
            if (ry == 1) return 270;
            return 90;
        }
        if (y == 0) {
            if (rx == 1) return 180;
            return 0;
        }
        // The slope y / x in Q16 is compared against levelSizes, and i stops at the first boundary
        // above the slope, or at 90 if there is none; x equal to y gives a slope of 65536.
        int slope = (y << 16) / x;
        int i = 1;
        while (i < 90) {
            if (slope < levelSizes[i]) break;
            i++;
        }
        // Quadrant mapping: (+,+) gives i, (+,-) gives 360 - i, (-,+) gives 180 - i and (-,-)
        // gives 180 + i; for example i = 30 with both signs negative returns 210.
        if (rx == 0) {
            if (ry == 0) return i;
            return 360 - i;
        }
        if (ry == 0) return 180 - i;
        return 180 + i;
    }

    /** Draw spotlight ring + corner fills around focus point. */
    private static void drawSpotlight(Graphics g, int ox, int oy, int radius) {
        // Blacks out everything outside a circle of radius r around (ox, oy) on a 128 by 160 area.
        // Rings from r up to r * 277 >> 8 cover the round edge, and they are drawn three times,
        // shifted one pixel left and right, to close gaps. Triangles fill the corners of the 2r
        // square, and rectangles cover the rest. A negative radius is treated as 0.
        if (radius < 0) radius = 0;
        int r = radius;
        int cs = 150 * r >> 8;
        g.setColor(0x000000);
        int i = r;
        while (i < r * 277 >> 8) {
            g.drawArc(ox - i, oy - i, 2 * i, 2 * i, 0, 360);
            i++;
        }
        i = r;
        while (i <= r * 277 >> 8) {
            g.drawArc(ox - i - 1, oy - i, 2 * i, 2 * i, 0, 360);
            i++;
        }
        i = r;
        while (i <= r * 277 >> 8) {
            g.drawArc(ox - i + 1, oy - i, 2 * i, 2 * i, 0, 360);
            i++;
        }
        // Each corner triangle has legs cs = 150 * r >> 8; r = 40 gives cs = 23, and rings 40 to
        // 43.
        g.fillTriangle(ox + r - cs, oy - r, ox + r, oy - r, ox + r, oy - r + cs);
        g.fillTriangle(ox + r - cs, oy + r, ox + r, oy + r, ox + r, oy + r - cs);
        g.fillTriangle(ox - r + cs, oy + r, ox - r, oy + r, ox - r, oy + r - cs);
        g.fillTriangle(ox - r + cs, oy - r, ox - r, oy - r, ox - r, oy - r + cs);
        // Each bar is drawn only when its size is positive; for example oy 30 with r 40 skips the
        // top bar.
        if (oy - r > 0) g.fillRect(0, 0, 128, oy - r);
        if (ox - r > 0) g.fillRect(0, 0, ox - r, 160);
        if (128 - ox + r > 0) g.fillRect(ox + r, 0, 128 - ox + r, 160);
        if (160 - oy + r > 0) g.fillRect(0, oy + r, 128, 160 - oy + r);
    }

}
