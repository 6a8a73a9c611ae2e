/*
 * Drives the main menu from the title. The gemCount cursor wraps, the help pages wrap through
 * actionCount, and About under Options scrolls the credits by lowering countdownMillis. At the
 * exit prompt, No keeps the MIDlet and Yes ends it. Entries are found by their text ids, not by
 * their positions.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's cursor, the paged help, the scrolling credits and the exit prompt. */
public class MainMenuTest {
    /**
     * Presses DOWN until the entry under the cursor has the given id, then selects it, so the test
     * does not depend on the order of the entries.
     */
    private static void select(int item) {
        while (GameCanvas.activeMenuItems[GameCanvas.gemCount] != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void helpCreditsAndExit() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.gemCount);
        Phone.press(Phone.UP);
        // From index 1, the first UP reaches 0 and the second wraps to 4, the last entry.
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", 4, GameCanvas.gemCount);

        // Help: the topic list, then the first topic's pages, left and right wrapping
        select(1038);
        Phone.waitForScreen(23);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(34);
        assertTrue("the controls text fills two pages", (Integer) Phone.field("pageCount") >= 2);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.actionCount);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // From page 1, the first LEFT reaches page 0 and the second wraps to pageCount - 1.
        assertEquals("left from the first page wraps to the last", (Integer) Phone.field("pageCount") - 1, GameCanvas.actionCount);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(23);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);

        // Credits: Options, then About scrolls the text until the back key
        select(1146);
        Phone.waitForScreen(35);
        while (GameCanvas.activeOptions[GameCanvas.clickState] != 1030) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(22);
        int start = GameCanvas.countdownMillis;
        Phone.frames(5);
        assertTrue("the credits scroll", GameCanvas.countdownMillis < start);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(35);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);

        // Exit: No returns to the menu, Yes ends the MIDlet
        select(1002);
        Phone.waitForScreen(25);
        // The prompt's cursor is actionCount, and 1 is the choice that returns to the menu, so
        // DOWN is pressed only when the cursor is elsewhere.
        if (GameCanvas.actionCount != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        // The same MIDlet instance is still current, so No did not end it.
        assertSame(GloftDH3M.instance, MIDletBridge.getCurrentMIDlet());
        select(1002);
        Phone.waitForScreen(25);
        if (GameCanvas.actionCount != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the MIDlet ends", new Phone.Condition() {
            public boolean holds() { return !(MIDletBridge.getCurrentMIDlet() instanceof GloftDH3M); }
        });
    }
}
