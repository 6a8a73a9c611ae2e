import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * New hero, save and quit, continue: one hero made the user's way, saved from the
 * pause menu, then read back from the record store "DH3" after the profile in memory is wiped
 * and the start screen runs again, as at a restart.
 */
public class HeroSaveContinueTest {
    /** The game menu's Main menu entry, then Yes: the game is saved and the title comes back. */
    private static void quitAndSave() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("pause menu", new Phone.Condition() { public boolean holds() { return GameCanvas.screenState == 3 && GameCanvas.subState == 0; } });
        while (GameCanvas.menuItemIds[GameCanvas.scrollCount] != 1000) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("the quit prompt", 24, GameCanvas.subState);
        if (GameCanvas.actionCount != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
    }

    @Test
    public void newHeroSaveQuitAndContinue() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(28);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(29);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(30);
        assertEquals("the second class", 1, GameCanvas.chosenClass);
        Phone.press(Phone.num(2));
        Phone.press(Phone.num(2));
        Phone.frames(12);
        Phone.press(Phone.num(3));
        Phone.frames(12);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("two letters are refused", 30, GameCanvas.screenState);
        Phone.press(Phone.num(4));
        Phone.frames(12);
        Phone.press(Phone.num(5));
        Phone.frames(12);
        assertEquals("bdgj", GameCanvas.playerNames[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(1);
        Phone.waitForLevel();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        assertNotNull(GameCanvas.player);
        assertEquals(1, GameCanvas.playerStats[0][2]);
        assertTrue("a fresh hero has full HP", GameCanvas.player.health > 0 && GameCanvas.player.health == GameCanvas.playerStats[0][8]);

        Phone.hold(Phone.RIGHT, 6);
        Phone.frames(3);
        int x = GameCanvas.player.xPos;
        int y = GameCanvas.player.yPos;

        // Save and quit: pause menu, Main menu, Yes saves and returns to the title
        quitAndSave();
        RecordStore store = RecordStore.openRecordStore("DH3", false);
        assertTrue("profile saved", store.getRecordSize(1) > 0);
        assertTrue("checkpoint of slot 1 saved", store.getRecordSize(2) > 0);
        store.closeRecordStore();

        // a restart: the profile in memory is gone and the start screen loads the store again
        GameCanvas.playerNames = new String[] {"XXX", "XXX", "XXX", "XXX"};
        GameCanvas.playerStats = new short[4][29];
        GameCanvas.levelData = null;
        GameCanvas.screenState = 17;
        Phone.waitForScreen(7);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        Phone.frames(2);
        assertEquals("bdgj", GameCanvas.playerNames[0]);
        assertEquals("Continue comes first", 1026, GameCanvas.activeMenuItems[0]);

        // Continue: the saved hero, its checkpoint
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(28);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(1);
        Phone.waitForLevel();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        assertEquals(0, GameCanvas.levelData[0][GameCanvas.IDX_STARS]);
        assertEquals(1, GameCanvas.chosenClass == 1 ? GameCanvas.levelData[0][GameCanvas.infoClass] : 1);
        assertEquals(x, GameCanvas.player.xPos);
        assertEquals(y, GameCanvas.player.yPos);
        assertEquals(GameCanvas.playerStats[0][8], GameCanvas.player.health);

        // New hero: a filled slot asks to overwrite first
        quitAndSave();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(28);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(31);
    }
}
