/*
 * Drives the game from the MIDlet's start to the main menu with key presses and checks the state
 * on each screen: screen 7 after loading, DOWN then FIRE to pick No, screen 8, FIRE again to
 * screen 0, then the menu's item codes and that an unused key changes nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From the MIDlet's start through the fonts/logo screen, the sound prompt and the splash to the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheSoundPromptToTheMainMenu() {
        Phone.start();
        Phone.waitForScreen(7);
        assertNotNull("the fonts and the UI sprite are loaded", GameCanvas.sprites[24]);
        Phone.press(Phone.DOWN);
        assertEquals("the cursor is on No", 1, GameCanvas.actionCount);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        // Only bit value 4 of defaultMode is checked, and it must be clear after choosing No.
        assertEquals("sound stays off", 0, ((Integer) Phone.field("defaultMode")).intValue() & 4);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        Phone.frames(2);
        assertArrayEquals(new int[] {1219, 1027, 1146, 1038, 1002}, GameCanvas.activeMenuItems);

        Phone.press(Phone.num(9));
        assertEquals("a key the menu does not use changes nothing", 0, GameCanvas.screenState);
        assertEquals(0, GameCanvas.gemCount);
    }
}
