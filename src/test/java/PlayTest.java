/*
 * Runs four tests in name order on one hero made once in @BeforeClass, so each test starts where
 * the previous one left the hero. They cover movement and the camera, a pot broken near (45, 160)
 * and its drops collected, hiding and showing the canvas, and the hidden key sequence that adds
 * gold. Map pixels are positions shifted right by 8.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Moving in level 1 and picking up what a broken pot drops, hiding and showing the game, the hidden key sequence: one new hero, in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void newHeroInLevelOne() {
        Phone.toMainMenu();
        Phone.newHero();
    }

    @Test
    public void play1DirectionKeysMoveTheHeroAndTheCameraFollows() {
        int x = GameCanvas.player.xPos;
        int y = GameCanvas.player.yPos;
        int cameraX = GameCanvas.camX;
        Phone.hold(Phone.RIGHT, 10);
        Phone.frames(3);
        assertTrue("right moves right", GameCanvas.player.xPos > x);
        assertEquals(y, GameCanvas.player.yPos);
        assertTrue("the camera follows", GameCanvas.camX > cameraX);
        Phone.hold(Phone.num(8), 10);
        assertTrue("8 moves down", GameCanvas.player.yPos > y);
        Phone.hold(Phone.LEFT, 80);
        // LEFT is held long enough to reach the border, so this checks where the wall stops the
        // hero, not how far it walked.
        assertTrue("the border wall stops the hero", (GameCanvas.player.xPos >> 8) > 11);
        assertTrue("the camera stays in the map", GameCanvas.camX >= 0);
    }

    @Test
    public void play2PotBreaksIntoPickupsTheHeroCollects() {
        Phone.walkTo(45, 160);
        // Column 0 of every itemTable row is summed before the pot is broken and subtracted after
        // the walk. A negative result means some item count rose; gold is profile field 21.
        int gold = GameCanvas.playerStats[0][21], stock = 0;
        for (int i = 0; i < GameCanvas.itemTable.length; i++) {
            stock += GameCanvas.itemTable[i][0];
        }
        Phone.hold(Phone.RIGHT, 1); // face the pot
        Phone.press(Phone.FIRE);
        Phone.frames(6);
        Phone.hold(Phone.RIGHT, 12);
        for (int i = 0; i < GameCanvas.itemTable.length; i++) {
            stock -= GameCanvas.itemTable[i][0];
        }
        assertTrue("gold or an item count rose", GameCanvas.playerStats[0][21] > gold || stock < 0);
    }

    @Test
    public void play3HidingPausesAndSavesShowingReturnsToThePauseScreen() throws Exception {
        int x = GameCanvas.player.xPos;
        // hideNotify is called directly, as the platform would when the app is hidden. IDX_SAVED
        // must already be 1 when the call returns, before any frame runs.
        GloftDH3M.gameCanvas.hideNotify();
        assertTrue("the checkpoint is saved", GameCanvas.levelData[0][GameCanvas.IDX_SAVED] == 1);
        Phone.frames(3);
        GloftDH3M.gameCanvas.showNotify();
        Phone.waitUntil("the pause menu", new Phone.Condition() { public boolean holds() { return GameCanvas.screenState == 3 && GameCanvas.subState == 0; } });
        Phone.frames(3);
        assertEquals("Resume is the first entry", 0, GameCanvas.scrollCount);
        Phone.press(Phone.FIRE); // Resume
        Phone.waitForScreen(2);
        assertEquals("play goes on where it was", x, GameCanvas.player.xPos);
    }

    private static void keys(int... digits) {
        for (int d : digits) {
            Phone.press(Phone.num(d));
        }
    }

    @Test
    public void play4TheKeySequenceOnlyInFullAndInOrder() {
        short gold = GameCanvas.playerStats[0][21];
        // Five right keys, then 5: the wrong last key leaves the menu closed, and the following 7
        // adds no gold.
        keys(1, 3, 7, 9, 1, 5);
        assertFalse("a wrong key starts it over", GameCanvas.menuOpen);
        keys(7);
        assertEquals(gold, GameCanvas.playerStats[0][21]);
        keys(3, 1, 7, 9, 1, 1);
        assertFalse("out of order", GameCanvas.menuOpen);
        keys(1, 3, 7, 9, 1, 1);
        assertTrue(GameCanvas.menuOpen);
        keys(7);
        assertFalse(GameCanvas.menuOpen);
        assertEquals("7 after the sequence adds 1000 gold", gold + 1000, GameCanvas.playerStats[0][21]);
    }
}
