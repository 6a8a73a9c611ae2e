import static org.junit.Assert.*;

import org.junit.Test;

/** J8 scripts and dialogs: talking to the NPC runs its script, which opens its paged dialog; the confirm key pages and closes it. */
public class TalkTest {
    @Test
    public void talkingRunsTheScriptAndItsPagedDialog() {
        Phone.toMainMenu();
        Phone.newHero();
        Phone.frames(5);
        assertTrue("the level's start script made the NPC reachable", GameCanvas.clickableList.contains(GameCanvas.findEntity(2)));
        for (int i = 0; i < 20 && GameCanvas.screenState == 2; i++) { // towards the NPC, talking
            Phone.hold(Phone.RIGHT, 3);
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitUntil("the dialog", new Phone.Condition() { public boolean holds() { return GameCanvas.screenState == 3 && GameCanvas.subState == 30; } });
        assertEquals("the script's first string", 0, GameCanvas.lastBank);
        assertEquals("two strings", 2, GameCanvas.lastKeyC);
        Phone.press(Phone.FIRE);
        assertEquals("paged", 1, GameCanvas.lastBank);
        GloftDH3M.gameCanvas.keyPressed(Phone.FIRE);
        Phone.waitForScreen(2);
        GloftDH3M.gameCanvas.keyReleased(Phone.FIRE);
    }
}
