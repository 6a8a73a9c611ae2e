/*
 * Talks to an NPC in level one with one new hero, then takes the quest the talk starts as far as
 * one kill. The tests share the game's state and run in name order, so talk2 begins where talk1's
 * dialog ends, on the quest card.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking runs the NPC's script and its paged dialog, then the quest it starts: one new hero. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    @BeforeClass
    public static void newHeroInLevelOne() {
        Phone.toMainMenu();
        Phone.newHero();
        Phone.frames(5);
    }

    @Test
    public void talk1TalkingRunsTheScriptAndItsPagedDialog() {
        assertTrue("the level's start script made the NPC reachable", GameCanvas.clickableList.contains(GameCanvas.findEntity(2)));
        // Each try steps right for three frames and presses FIRE, stopping once the screen leaves
        // 2 or after 20 tries; waitUntil then demands the dialog.
        for (int i = 0; i < 20 && GameCanvas.screenState == 2; i++) { // towards the NPC, talking
            Phone.hold(Phone.RIGHT, 3);
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitUntil("the dialog", new Phone.Condition() { public boolean holds() { return GameCanvas.screenState == 3 && GameCanvas.subState == 30; } });
        // lastBank counts the dialog's page, going from 0 to 1 after one FIRE.
        assertEquals("the script's first string", 0, GameCanvas.lastBank);
        assertEquals("two strings", 2, GameCanvas.lastKeyC);
        Phone.press(Phone.FIRE);
        assertEquals("paged", 1, GameCanvas.lastBank);
        // FIRE is held down through the wait for screen 2 and released only after it.
        GloftDH3M.gameCanvas.keyPressed(Phone.FIRE);
        Phone.waitForScreen(2);
        GloftDH3M.gameCanvas.keyReleased(Phone.FIRE);
    }

    @Test
    public void talk2TheScriptStartsTheQuestAndAKillAdvancesIt() {
        Phone.waitUntil("the quest card", new Phone.Condition() { public boolean holds() { return GameCanvas.screenState == 3 && GameCanvas.subState == 29; } });
        assertEquals("the card shows the started quest", 10, GameCanvas.currentQuest);
        assertEquals("started", 0, GameCanvas.questProgress[10]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.hold(Phone.LEFT, 10);
        MapObject soldier = Phone.toSoldier();
        Phone.hold(Phone.RIGHT, 1);
        // At most 12 hits of three frames each, stopping once the soldier's state is -2.
        for (int i = 0; i < 12 && soldier.state != -2; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
        assertEquals("one guard of five beaten", 1, GameCanvas.questProgress[10]);
    }
}
