import static org.junit.Assert.*;

import org.junit.Test;

/** Stat points and skills, and the level-up they rest on: a level gained gives points to spend in the character menu. */
public class CharacterMenuTest {
    @Test
    public void levelUpPointsAreSpentInTheCharacterMenuAndNotPastZero() {
        Phone.toMainMenu();
        Phone.newHero();
        int points = GameCanvas.levelData[0][GameCanvas.IDX_BEST];
        // the hidden sequence, then 9: the hero gets the experience its level needs
        for (int d : new int[] {1, 3, 7, 9, 1, 1, 9}) {
            Phone.press(Phone.num(d));
        }
        Phone.frames(3);
        assertEquals("level 2", 2, GameCanvas.playerStats[0][2]);
        assertEquals("the next threshold from the level table", GameActor.frameTable[2][1], GameCanvas.playerStats[0][11]);
        int gained = GameCanvas.levelData[0][GameCanvas.IDX_BEST] - points;
        assertTrue("points to spend", gained > 0);

        int strength = GameCanvas.levelData[0][1];
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(33);
        Phone.press(Phone.FIRE); // into the stats tab
        for (int i = 0; i < gained + 2; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("every point went into the first stat", strength + gained, GameCanvas.levelData[0][1]);
        assertEquals("and no further than zero", 0, GameCanvas.levelData[0][GameCanvas.IDX_BEST] - points);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.statCursor);

        // skills: the chooser learns what the class and level allow
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SOFT_LEFT); // keep the spent points
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("the skills tab", 2, GameCanvas.credits);
        Phone.press(Phone.FIRE);
        Phone.press(42); // '*' opens the chooser
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("the second skill needs level 5", -1, GameCanvas.branchTable[0][0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals("the first skill is learned into the slot", 0, GameCanvas.branchTable[0][0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }
}
