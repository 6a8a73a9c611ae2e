/*
 * Opens Options from the main menu and checks its three entries. It reads the private defaultMode
 * field by reflection: FIRE on the first entry flips the FLAG_MUSIC bit and then back, and FIRE on
 * the second flips FLAG_SOUND. The sound flip must still hold after leaving to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The options screen toggles music and sound. */
public class OptionsTest {
    private static int mode() {
        return ((Integer) Phone.field("defaultMode")).intValue();
    }

    @Test
    public void musicAndSoundToggle() {
        Phone.toMainMenu();
        while (GameCanvas.activeMenuItems[GameCanvas.gemCount] != 1146) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(35);
        assertArrayEquals(new int[] {1007, 1008, 1030}, GameCanvas.activeOptions);
        int before = mode();
        Phone.press(Phone.FIRE);
        // The XOR with the flag means only that one bit may change.
        assertEquals("music toggles", (before ^ GameCanvas.FLAG_MUSIC), mode());
        Phone.press(Phone.FIRE);
        assertEquals("and back", before, mode());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("sound toggles", (before ^ GameCanvas.FLAG_SOUND), mode());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        assertEquals("the choice stays when the screen is left", (before ^ GameCanvas.FLAG_SOUND), mode());
    }
}
