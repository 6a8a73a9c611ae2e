/*
 * Checks Frame.loadText's line ranges on a text with two newlines and a long sentence. It then
 * paints a ScrollingText into an off-screen 320x240 image to track its top lit row as scroll is
 * called. The text must enter at the bottom of the 20-to-140 view, move up with the scroll, and be
 * gone after its end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollingTextTest {
    @BeforeClass
    public static void startHost() {
        // the MIDP fonts and images need the emulator's device
        org.microemu.app.Headless.main(new String[0]);
    }

    /**
     * The highest screen row of the view (y 20 to 140) that holds a lit pixel, or -1. It looks
     * below the view's top 10 rows.
     */
    private static int topLitRow(ScrollingText text) {
        Image screen = Image.createImage(320, 240);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        text.paint(g);
        int[] row = new int[320];
        // Starts at row 30, ten rows into the view, and returns the first row with a non-black
        // pixel; the mask drops the alpha byte.
        for (int y = 30; y < 20 + 120; y++) {
            screen.getRGB(row, 0, 320, 0, y, 320, 1);
            for (int x = 0; x < 320; x++) {
                if ((row[x] & 0xFFFFFF) != 0) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void splitsTextIntoLinesAndScrollsThemUp() {
        String story = "The first line\nthe second line\nand a third one that is long enough to wrap past the"
                + " width of the view on its own";
        short[] lines = new Frame().loadText(story, 320, 0);
        assertTrue("newlines and the wrap give at least four lines", lines[0] >= 4);
        assertEquals("The first line", story.substring(lines[1], lines[2]));
        assertEquals("the second line", story.substring(lines[3], lines[4]));

        ScrollingText text = new ScrollingText();
        text.init(story, 0, 20, 128, 120, 16, new Frame(), false, false);
        assertEquals("nothing shows before the scroll", -1, topLitRow(text));
        text.scroll(6);
        int first = topLitRow(text);
        // After one scroll(6), the top lit row must lie in the last ten rows of the view, below
        // 130.
        assertTrue("the first line enters at the bottom of the given view: " + first, first > 20 + 120 - 10);
        for (int i = 0; i < 25; i++) {
            text.scroll(2);
        }
        int later = topLitRow(text);
        // Twenty-five scroll(2) calls add 50, so the top lit row must sit 50 pixels higher, within
        // 1.
        assertEquals("the text moved up by the scroll", first - 50, later, 1);
        for (int i = 0; i < 60; i++) {
            text.scroll(6);
        }
        assertEquals("without wrapAround the text does not start over after its end", -1, topLitRow(text));
    }
}
