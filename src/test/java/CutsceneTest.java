/*
 * Starts a new hero in level 1 and walks it right toward the trigger until bannerState reads 1. It
 * then checks that script 21's frame counter and the camera advance, and that the right soft key
 * stops the script at -2, sets bannerState to 2 and leaves screenState at 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A trigger starts the level's cutscene (a camera track); the skip key ends it. */
public class CutsceneTest {
    @Test
    public void theSkipKeyEndsTheCutscene() {
        Phone.toMainMenu();
        Phone.newHero();
        Phone.walkTo(40, 30);
        // Up to 30 two-frame steps right, stopping as soon as bannerState turns 1; if it never
        // does, the assert below fails.
        for (int i = 0; i < 30 && GameCanvas.bannerState != 1; i++) { // towards the trigger
            Phone.hold(Phone.RIGHT, 2);
        }
        final int script = GameCanvas.findScriptIndex(21);
        assertEquals("a cutscene runs", 1, GameCanvas.bannerState);
        int cameraX = GameCanvas.camX;
        Phone.frames(4);
        assertTrue("its keyframes advance", GameCanvas.scriptFrames[script] > 0);
        assertTrue("its camera track pans the view", GameCanvas.camX < cameraX);
        // Four frames keep the counter under 40, so the skip is tried while the track is still
        // running.
        assertTrue("far from its last keyframe, 80", GameCanvas.scriptFrames[script] < 40);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("skipped: the script is stopped", -2, GameCanvas.scriptFrames[script]);
        assertEquals("the cinematic is over", 2, GameCanvas.bannerState);
        assertEquals("play goes on", 2, GameCanvas.screenState);
    }
}
