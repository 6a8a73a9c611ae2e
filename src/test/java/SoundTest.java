import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * With sound off the menus start no player; with sound on they start players from the sound
 * packs through javax.microedition.media. The headless host has no audio line, so the clips fail
 * there, and the game goes on.
 */
public class SoundTest {
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private static boolean played(int sound) {
        boolean found = out.toString().contains("Play Sound-----------------------------------: " + sound);
        out.reset();
        return found;
    }

    @Test
    public void soundOffPlaysNothingSoundOnPlaysTheMenuSounds() {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(out, true) {
            public void println(String x) { super.println(x); console.println(x); }
        });
        Phone.start();
        Phone.waitForScreen(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // No
        Phone.waitForScreen(8);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.frames(2);
        assertFalse("sound off: no player", played(17));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(35);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Sound on
        Phone.frames(2);
        assertTrue("the sound switched on plays", played(18));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        Phone.frames(5);
        Phone.press(Phone.DOWN);
        Phone.frames(2);
        assertTrue("the cursor sound", played(17));
        assertEquals("a failed clip leaves the menu running", 3, GameCanvas.gemCount);
    }
}
