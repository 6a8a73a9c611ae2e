/*
 * Plays through all ten levels, walking each to its exit. After level 1, IDX_STARS must read 1,
 * the banner must be one of the loading texts, and record 1 of "DH3" must exist. After the last
 * exit, screen 40 shows with gameFinished set, and two right soft keys lead to screen 22.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The exit completes a level, the next one loads with a banner and the profile saved; after level 10 the all-clear screen, then the credits. */
public class LevelCompleteTest {
    /**
     * Walks right, then down, in four-frame holds until the hero's map pixel (position shifted
     * right by 8) reaches (x, y). Each leg stops after 40 holds, or once play leaves screen 2 as
     * an exit loads the next level.
     */
    private static void walkTo(int x, int y) {
        for (int i = 0; i < 40 && GameCanvas.screenState == 2 && (GameCanvas.player.xPos >> 8) < x; i++) {
            Phone.hold(Phone.RIGHT, 4);
        }
        for (int i = 0; i < 40 && GameCanvas.screenState == 2 && (GameCanvas.player.yPos >> 8) < y; i++) {
            Phone.hold(Phone.DOWN, 4);
        }
    }

    private static void startLevel() {
        Phone.waitForScreen(1);
        Phone.waitForLevel();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
    }

    @Test
    public void exitsLeadThroughAllLevelsToTheEnd() throws Exception {
        Phone.toMainMenu();
        Phone.newHero();
        Phone.hold(Phone.DOWN, 20); // below the NPCs' row
        walkTo(180, 175);
        Phone.waitForScreen(1);
        assertEquals("the second level", 1, GameCanvas.levelData[0][GameCanvas.IDX_STARS]);
        assertTrue("a banner from the loading texts", GameCanvas.bannerMessage >= 1046 && GameCanvas.bannerMessage <= 1052);
        RecordStore store = RecordStore.openRecordStore("DH3", false);
        assertTrue("the profile is saved", store.getRecordSize(1) > 0);
        store.closeRecordStore();
        // Nine passes, levels 2 to 10, each left by the same point (75, 125).
        for (int level = 1; level < 10; level++) {
            startLevel();
            walkTo(75, 125);
        }
        Phone.waitForScreen(40);
        assertTrue(GameCanvas.gameFinished);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the end text, then the thanks", 40, GameCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(22);
    }
}
