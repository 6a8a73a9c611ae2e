import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text renderer for ScrollingText: loadText word-wraps a string to a width and returns the line
 * data, drawLine draws lines of it with the MIDP font.
 */
public final class Frame {
    private Font font = Font.getDefaultFont();

    /**
     * Returns {line count, start0, end0, start1, end1, ...}: each line's character range in text.
     * A line breaks at '\n' or before the word that would pass width; the style picks the font.
     */
    public final short[] loadText(String text, int width, int style) {
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        short[] lines = new short[1 + 2 * (text.length() + 1)];
        int count = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && end < text.length() && text.charAt(end) != '\n') {
                end++;
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
            if (end == text.length()) {
                break;
            }
        }
        lines[0] = (short) count;
        return lines;
    }

    /** Draws count lines of text from line on, one font height apart, in white. */
    public final void drawLine(Graphics g, String text, short[] lines, int x, int y, int line, int count, int anchor) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int i = line; i < line + count && i < lines[0]; i++) {
            int start = lines[1 + 2 * i];
            g.drawSubstring(text, start, lines[2 + 2 * i] - start, x, y + (i - line) * font.getHeight(), anchor);
        }
    }
}
