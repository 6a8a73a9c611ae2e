/*
 * Walks a new hero into the Soldier until screenState reads 10, twice. After the first game over,
 * the left soft key must bring play back with the hero at its starting point, with full HP and
 * still level 1. After the second, the right soft key must reach screen 0 with player set to null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The Soldier beats the hero; game over offers a retry from the checkpoint, or the title. */
public class GameOverTest {
    private static void dieAtTheSoldier() {
        Phone.toSoldier();
        Phone.waitUntil("game over", new Phone.Condition() { public boolean holds() { return GameCanvas.screenState == 10; } });
        Phone.frames(8);
    }

    @Test
    public void retryRestartsFromTheCheckpointAndTheOtherChoiceReturnsToTheTitle() {
        Phone.toMainMenu();
        Phone.newHero();
        // Start position and max HP are taken before any damage, to compare with after the retry.
        int x = GameCanvas.player.xPos, y = GameCanvas.player.yPos, maxHp = GameCanvas.playerStats[0][8];
        dieAtTheSoldier();
        Phone.press(Phone.SOFT_LEFT); // retry
        Phone.waitForScreen(2);
        Phone.frames(3);
        assertEquals("back at the checkpoint", x, GameCanvas.player.xPos);
        assertEquals(y, GameCanvas.player.yPos);
        assertEquals("full HP", maxHp, GameCanvas.player.health);
        assertEquals("the hero's level is kept", 1, GameCanvas.playerStats[0][2]);
        dieAtTheSoldier();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        assertNull("the level is unloaded", GameCanvas.player);
    }
}
