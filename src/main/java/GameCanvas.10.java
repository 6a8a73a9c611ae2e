/*
 * Draws game overlays: timed effects attached to actors, and screens described as command lists
 * packed into the short array dataTable, plus a gradient fill and a string-table loader.
 * drawEffects runs in two modes: with an actor id it draws that actor's effects, and with -1 it
 * advances every effect's timer and removes the expired ones. drawCommandList walks one list's
 * records and turns each opcode into Graphics calls or calls to drawText, drawNumber, sprite
 * drawing or another list. Effect rows, sprites, pendingIds/idleTimer and the frame counters are
 * static state shared by these methods.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

   public static GameCanvas instance;
   public static boolean paused = false;
   public static boolean paused2 = false;

    public static byte playerIndex = 0;
    public static int coinCount = 0;

    /**
     * Row chosen by coinCount and loaded into Sprite.frameData just before sprite slot 0 is drawn
     * as an effect.
     */
    public static final byte[][] frameTable = new byte[][]{
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    public static int scrollX = 0;

    public static short baseSpeed = 25;

    public static boolean awaitingConfirm = false;
    /**
     * All 35 entries start at -1.
     */
    public static byte[] buttonStates = new byte[]{
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    public static boolean bannerVisible = false;
    public static CharMap fontTable = new CharMap();
    public static Sprite[] sprites = new Sprite[60];
    public static Random random = new Random();

    /**
     * Stack whose current height is idleTimer; opcode 100 pops from it from the top down.
     */
    public static int[] pendingIds = new int[16];
    public static int idleTimer;

    public static Graphics screenGraphics;
    /**
     * One row per live effect, and only the first comboCount rows are in use: [0] effect type, [1]
     * owner actor id (-1 means drawn during the update pass), [2..6] type-specific values.
     */
    public static int[][] effects = new int[20][7];
    public static int comboCount;

    /**
     * Command lists: the first short of a list is its record count, and each record is
     * [length][opcode][args...], where length counts the opcode and its args.
     */
    public static short[] dataTable;
    /**
     * Index into dataTable of each list's record count, keyed by command id.
     */
    public static short[] commandOffsets;
    public static DataInputStream dataStream;
    public static short[][] playerStats = new short[playerNames.length][29];
    public static int blinkCounter;
    public static int animFrame;
    /**
     * Strings shown by text effects (types 5 and 6), picked by the effect's [2] value.
     */
    private static String[] effectTexts = new String[20];

    /**
     * With i equal to an actor id, draws only the effects whose owner is i. With i == -1, every
     * effect is visited, effects owned by -1 are drawn, and each timer is stepped. An effect is
     * removed once its frame passes the last one or its countdown in [5] drops below zero. Types
     * other than 1, 2, 5, 6 and 13 are skipped untouched.
     */
    public static void drawEffects(int i) {
        if (comboCount > 0) {
            for (int i2 = 0; i2 < comboCount; i2++) {
                if (i == -1 || effects[i2][1] == i) {
                    switch (effects[i2][0]) {
                        case 1: {
                            int i3 = effects[i2][2];
                            if (i3 == 0) {
                                // Only sprite slot 0 takes its frame data from frameTable, so a
                                // different coinCount changes which row is used.
                                Sprite.frameData = GameCanvas.frameTable[GameCanvas.coinCount];
                            }
                            Sprite sprite = GameCanvas.sprites[i3];
                            // A negative frame in [4] holds back drawing while the update pass
                            // still counts it up toward 0, which gives a start delay.
                            if (effects[i2][1] == i && effects[i2][4] >= 0) {
                                Actor findEntity = findEntity(i);
                                int i4 = 0;
                                // The owner's low two facing bits become the draw flags, except
                                // for sprite slot 24, which is always drawn with 0.
                                if (findEntity != null && i3 != 24) {
                                    i4 = findEntity.facing & 3;
                                }
                                sprite.draw(screenGraphics, effects[i2][3], effects[i2][4], effects[i2][5], effects[i2][6], i4, 0, 0);
                            }
                            if (i == -1) {
                                int[] iArr = effects[i2];
                                iArr[4] = iArr[4] + 1;
                                if (effects[i2][4] >= sprite.frameCount(effects[i2][3])) {
                                    // removeEvent returns the index the loop resumes from after
                                    // the ++, so the row that takes this slot is not skipped. The
                                    // break leaves only the switch.
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                            if (effects[i2][1] == i) {
                                screenGraphics.setColor(effects[i2][2]);
                                screenGraphics.drawLine(effects[i2][3], effects[i2][4], effects[i2][5], effects[i2][6]);
                            }
                            // A line effect survives a single update pass.
                            if (i == -1) {
                                i2 = removeEvent(i2);
                                break;
                            }
                            break;
                        case 5:
                            if (effects[i2][1] == i) {
                                // The alignment value depends on whether x is left of 64.
                                drawText(screenGraphics, effectTexts[effects[i2][2]], effects[i2][3], effects[i2][4], effects[i2][3] < 64 ? 36 : 40, 0, effects[i2][6]);
                            }
                            if (i == -1) {
                                int[] iArr2 = effects[i2];
                                // The floating text rises 3 pixels per update while [5] counts
                                // down. For example, [5]=10 keeps it for 11 passes and lifts it 33
                                // pixels.
                                iArr2[4] = iArr2[4] - 3;
                                effects[i2][5] = effects[i2][5] - 1;
                                if (effects[i2][5] < 0) {
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        case 6:
                            if (effects[i2][1] == i) {
                                int i5 = 0;
                                // Draw style 1 is used while more than 7 ticks remain and style 0
                                // after that.
                                if (effects[i2][5] > 7) {
                                    i5 = 1;
                                }
                                Actor findEntity2 = findEntity(i);
                                if (findEntity2 != null) {
                                    // Actor positions are fixed point with 8 fractional bits, so
                                    // >>8 gives pixels. Subtracting height anchors the text at the
                                    // actor's top, offset by [3],[4].
                                    drawText(screenGraphics, effectTexts[effects[i2][2]], effects[i2][3] + (findEntity2.posX >> 8), effects[i2][4] + ((findEntity2.posY - findEntity2.height) >> 8), effects[i2][3] + (findEntity2.posX >> 8) < 64 ? 36 : 40, i5, effects[i2][6]);
                                }
                            }
                            if (i == -1) {
                                int[] iArr3 = effects[i2];
                                iArr3[4] = iArr3[4] - 2;
                                effects[i2][5] = effects[i2][5] - 1;
                                if (effects[i2][5] < 0) {
                                    i2 = removeEvent(i2);
                                    break;
                                }
                            }
                            break;
                        case 13:
                            if (effects[i2][1] == i) {
                                int i6 = 0;
                                if (effects[i2][5] > 7) {
                                    i6 = 1;
                                }
                                Actor findEntity3 = findEntity(i);
                                if (findEntity3 != null) {
                                    drawNumber(screenGraphics, effects[i2][2], effects[i2][3] + (findEntity3.posX >> 8), effects[i2][4] + ((findEntity3.posY - findEntity3.height) >> 8), 33, i6, effects[i2][6]);
                                }
                            }
                            if (i == -1) {
                                int[] iArr4 = effects[i2];
                                iArr4[4] = iArr4[4] - 2;
                                effects[i2][5] = effects[i2][5] - 1;
                                if (effects[i2][5] < 0) {
                                    i2 = removeEvent(i2);
                                    break;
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

    /**
     * Executes the records of list commandId in order. ptr points at each record's length word,
     * and args at its opcode, so argument n is dataTable[args+n]. Translations made by the list
     * are undone at the end, so callers and nested lists keep their origin.
     */
    private static void drawCommandList(Graphics g, int commandId) {
        int offsetX = 0, offsetY = 0;
        int ptr = commandOffsets[commandId] + 1;

        for (int i = 0; i < dataTable[commandOffsets[commandId]]; ++i) {
            int args = ptr + 1; 

            switch (dataTable[args]) {
                case 1: // CMD_SETCOLOR
                    // The second word is masked because shorts sign-extend. For example, words
                    // 0x00FF and 0x8000 combine to 0xFF8000.
                    g.setColor((dataTable[args + 1] << 16) | (dataTable[args + 2] & 0xFFFF));
                    break;

                case 2: // CMD_DRAWLINE
                    g.drawLine(dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 3:  // CMD_DRAWRECT
                case 15:
                    g.drawRect(dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 4: // CMD_FILLRECT
                    g.fillRect(dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 5: // CMD_FILLTRIANGLE
                    g.fillTriangle(dataTable[args + 1], dataTable[args + 2],
                                   dataTable[args + 3], dataTable[args + 4],
                                   dataTable[args + 5], dataTable[args + 6]);
                    break;

                case 6:  // CMD_DRAWTEXT
                case 14:
                case 16:
                    drawText(g, getString(dataTable[args + 1]),
                              dataTable[args + 2], dataTable[args + 3],
                              dataTable[args + 4], dataTable[args + 5],
                              dataTable[args + 6]);
                    break;

                case 7: // CMD_DRAWSPRITE
                    // A negative animation index draws nothing. The frame is animFrame modulo the
                    // animation's frame count, so it loops continuously.
                    if (dataTable[args + 2] >= 0) {
                        int frames = sprites[dataTable[args + 1]].frameCount(dataTable[args + 2]);
                        sprites[dataTable[args + 1]].animDelay = dataTable[args + 7];
                        sprites[dataTable[args + 1]].draw(g, dataTable[args + 2], (animFrame) % frames,
                                                          dataTable[args + 4], dataTable[args + 5],
                                                          dataTable[args + 6], 0, 0);
                    }
                    break;

                case 8: // CMD_SETCLIP
                    g.setClip(dataTable[args + 1], dataTable[args + 2],
                              dataTable[args + 3], dataTable[args + 4]);
                    break;

                case 10: // CMD_DRAWNUMBER
                    drawNumber(g, dataTable[args + 1], dataTable[args + 2],
                               dataTable[args + 3], dataTable[args + 4],
                               dataTable[args + 5], dataTable[args + 6]);
                    break;

                case 11: // CMD_DRAWCHAR
                    drawText(g, String.valueOf((char)dataTable[args + 1]),
                              dataTable[args + 2], dataTable[args + 3],
                              dataTable[args + 4], dataTable[args + 5],
                              dataTable[args + 6]);
                    break;

                case 12: // CMD_DRAWTEXT_WRAPPED
                {
                    String text = getString(dataTable[args + 1]);
                    // One-shot: when bannerVisible is set, the text comes from getStringByIndex
                    // and is cut after the first '#'. With no '#', indexOf gives -1, and the whole
                    // string is kept. The flag is then cleared.
                    if (bannerVisible) {
                        text = getStringByIndex(dataTable[args + 1]);
                        bannerVisible = false;
                        text = text.substring(text.indexOf("#", 0) + 1, text.length());
                    }
                    drawTextWrapped(g, text,
                                    dataTable[args + 2], dataTable[args + 3],
                                    dataTable[args + 4], dataTable[args + 5],
                                    dataTable[args + 6], dataTable[args + 7],
                                    dataTable[args + 8], dataTable[args + 9]);
                    break;
                }

                case 17: // CMD_TRANSLATE
                    g.translate(dataTable[args + 1], dataTable[args + 2]);
                    // The offsets are accumulated so the total can be reversed after the loop.
                    offsetX += dataTable[args + 1];
                    offsetY += dataTable[args + 2];
                    break;

                case 18: // CMD_DRAWTEXT_STATS
                    drawText(g, Integer.toString(playerStats[playerIndex][dataTable[args + 1]]),
                              dataTable[args + 2], dataTable[args + 3],
                              dataTable[args + 4], dataTable[args + 5],
                              dataTable[args + 6]);
                    break;

                case 19: // CMD_CALLLIST
                    // Nested lists share the same Graphics, and each one undoes only its own
                    // translations.
                    drawCommandList(g, identity(dataTable[args + 1]));
                    break;

                case 20: // CMD_FILLBAR
                {
                    // The fill width is a percentage of the full width. For example, width 80 at
                    // 25 gives 80*25/100 = 20 pixels.
                    int barWidth = dataTable[args + 3] * dataTable[args + 5] / 100;
                    g.fillRect(dataTable[args + 1], dataTable[args + 2],
                               barWidth, dataTable[args + 4]);
                    break;
                }

                case 21: // CMD_DRAWSPRITE_CLIPPED
                case 23:
                {
                    int sclipX = g.getClipX(), sclipY = g.getClipY();
                    int sclipW = g.getClipWidth(), sclipH = g.getClipHeight();

                    // dataTable[ptr+1] is the opcode. Opcode 23 therefore draws nothing and only
                    // restores the clip.
                    if (dataTable[ptr + 1] == 21) {
                        short slot = dataTable[args + 7];
                        g.setClip(dataTable[args + 5], dataTable[args + 6], slot, dataTable[args + 8]);
                        int frames = sprites[dataTable[args + 1]].frameCount(dataTable[args + 2]);
                        sprites[dataTable[args + 1]].draw(g, dataTable[args + 2], (blinkCounter) % frames,
                                                          dataTable[args + 3], dataTable[args + 4], 0, 0, 0);
                    }
                    // The previous clip is put back so the sprite's clip rectangle does not limit
                    // the commands that follow.
                    g.setClip(sclipX, sclipY, sclipW, sclipH);
                    break;
                }

                case 22: // CMD_DRAWTEXT_STATS_WRAPPED
                    drawTextWrapped(g, getString(playerStats[playerIndex][dataTable[args + 1]]),
                                    dataTable[args + 2], dataTable[args + 3],
                                    dataTable[args + 4], dataTable[args + 5],
                                    dataTable[args + 6], dataTable[args + 7],
                                    dataTable[args + 8], dataTable[args + 9]);
                    break;

                case 100: {
                    // The record holds (x offset, y) pairs after the opcode, so length 5 gives 2
                    // pairs. Nothing happens unless the stack holds at least that many ids. Then
                    // one id is popped per pair, and the list's loop index is added to each x
                    // offset.
                    int count = (dataTable[ptr] - 1) / 2;
                    if (idleTimer >= count) {
                        for (int x = 1; x < dataTable[ptr]; x += 2) {
                            setDataValue(commandId, dataTable[args + x] + i,
                                              dataTable[args + x + 1],
                                              pendingIds[--idleTimer]);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            // Skips the length word plus the length, landing on the next record's length word.
            ptr += dataTable[ptr] + 1;
        }
        if (offsetX != 0 || offsetY != 0) {
            g.translate(-offsetX, -offsetY);
        }
    }

    /**
     * Fills the rectangle (i,i2,i3,i4) one pixel line at a time, going from colour i5 toward i6.
     * z2 selects columns along x, otherwise rows along y. Channels are stepped in fixed point with
     * 7 fractional bits. For example, black to 0xFF0000 over 255 columns gives a red step of
     * (255<<7)/255 = 128, which is one level per column. A zero extent along the gradient axis
     * throws ArithmeticException.
     */
    private static void fillGradient(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, boolean z, boolean z2) {
        int i7;
        int i8;
        int i9;
        int i10;
        int i11;
        if (z2) {
            i11 = i;
            i7 = i + i3;
            // With z, the gradient turns at the midpoint. Its steps are sized for the full length,
            // so the middle reaches about halfway between the two colours before it runs back
            // toward i5.
            i8 = z ? i + (i3 >> 1) : i7;
            i10 = i3;
        } else {
            i11 = i2;
            i7 = i2 + i4;
            i8 = z ? i2 + (i4 >> 1) : i7;
            i10 = i4;
        }
        int i12 = (i5 >> 16) & 255;
        int i13 = (i5 >> 8) & 255;
        int i14 = (i5 >> 0) & 255;
        int i15 = ((((i6 >> 16) & 255) - i12) << 7) / i10;
        int i16 = ((((i6 >> 8) & 255) - i13) << 7) / i10;
        int i17 = ((((i6 >> 0) & 255) - i14) << 7) / i10;
        int i18 = i12 << 7;
        int i19 = i13 << 7;
        int i20 = i14 << 7;
        for (int i21 = i11; i21 < i7; i21++) {
            // This is true at most once, just past the turning point, because i8 then becomes the
            // end value. Without z the turning point is the end itself, so the steps never flip.
            if (i21 > i8) {
                i9 = i7;
                i15 = -i15;
                i16 = -i16;
                i17 = -i17;
            } else {
                i9 = i8;
            }
            graphics.setColor(0xff000000 | i18 >> 7 << 16 | i19 >> 7 << 8 | i20 >> 7);
            if (z2) {
                graphics.fillRect(i21, i2, 1, i4);
            } else {
                graphics.fillRect(i, i21, i3, 1);
            }
            i18 += i15;
            i19 += i16;
            i20 += i17;
            i8 = i9;
        }
    }

    /**
     * Draws a list with its origin moved to (x,y) and restores the origin afterwards.
     */
    private static void drawCommandListAt(Graphics g, int commandId, int x, int y) {
        g.translate(x, y);
        drawCommandList(g, commandId);
        g.translate(-x, -y);
    }

    /**
     * Reads a signed 16-bit count followed by that many modified-UTF strings. Any exception,
     * including a negative count, makes the whole result null rather than a partial table.
     */
    private static String[] readStringTable(DataInputStream dataInputStream) {
        try {
            short readS16 = readS16(dataInputStream);
            String[] strArr = new String[readS16];
            String name = "LOUIS";
            for (int i = 0; i < strArr.length; i++) {
                String readUTF = dataInputStream.readUTF();
                int indexOf;
                // The loop repeats until no marker is left, so every occurrence is replaced with
                // the fixed name.
                while ((indexOf = readUTF.indexOf("\\P1")) >= 0) {
                    readUTF = new StringBuffer().append(readUTF.substring(0, indexOf)).append(name).append(readUTF.substring(indexOf + 3)).toString();
                }
                int indexOf2 = 53;
                // Only the entry at index 53 has its first "X.X.X" replaced by the application's
                // MIDlet-Version property.
                if (i == indexOf2) {
                    int indexOf3 = readUTF.indexOf("X.X.X");
                    if (indexOf3 >= 0) {
                        String appProperty = ((MIDlet) GloftDH3M.instance).getAppProperty("MIDlet-Version");
                        readUTF = new StringBuffer().append(readUTF.substring(0, indexOf3)).append(appProperty).append(readUTF.substring(indexOf3 + 5)).toString();
                    }
                }
                strArr[i] = readUTF;
            }
            // Asks for garbage collection once the temporary strings built by the replacements are
            // no longer referenced.
            System.gc();
            return strArr;
        } catch (Exception e) {
            return null;
        }
    }
}
