import javax.microedition.lcdui.Canvas;

/**
 * Starts the real MIDlet the way the emulator does, without a window (MicroEmulator's Headless,
 * --rms memory), and drives its canvas with key presses as a user would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    /** Starts GloftDH3M once and waits until its canvas runs. */
    static GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "GloftDH3M.jad", "GloftDH3M"});
            waitUntil("the canvas", new Condition() { public boolean holds() { return GloftDH3M.gameCanvas != null; } });
            canvas = GloftDH3M.gameCanvas;
        }
        return canvas;
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
        }
    }

    /** Lets the game loop run about n frames. */
    static void frames(int n) {
        try {
            Thread.sleep(n * 130L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key pressed for one frame and released, as on the keypad. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static int num(int digit) {
        return Canvas.KEY_NUM0 + digit;
    }
}
