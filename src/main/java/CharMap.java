/**
 * Glyph lookup for the bitmap fonts: the frame of the font sprite that draws a character. The
 * fonts hold one frame per printable ASCII character from '!' to '~', in code order, then a blank
 * frame; lower case is drawn with the upper-case frames and any other character with the blank.
 */
public final class CharMap {
    public final int lookup(char c) {
        return lookup((int) c);
    }

    public final int lookup(int c) {
        if (c >= 'a' && c <= 'z') {
            c -= 'a' - 'A';
        }
        return c >= '!' && c <= '~' ? c - '!' : '~' - '!' + 1;
    }
}
