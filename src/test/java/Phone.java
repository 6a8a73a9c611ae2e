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
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenState + ", load " + GameCanvas.loadProgress + ")");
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

    /** A key held down for n frames, then released. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void waitForScreen(final int screen) {
        waitUntil("screen " + screen, new Condition() { public boolean holds() { return GameCanvas.screenState == screen; } });
    }

    /** Waits until the loading screen has run its last step, and the key lock that step sets. */
    static void waitForLevel() {
        waitUntil("level loaded", new Condition() { public boolean holds() { return GameCanvas.loadProgress >= 100; } });
        frames(3);
    }

    /** From the start: the sound prompt answered yes, the splash, then the main menu. */
    static void toMainMenu() {
        start();
        waitForScreen(7);
        press(FIRE);
        waitForScreen(8);
        press(FIRE);
        waitForScreen(0);
        frames(2);
    }

    /** From the main menu with no saved hero: New game, slot 1, the first class, name "BDGJ". */
    static void newHero() {
        press(DOWN);
        press(FIRE);
        waitForScreen(28);
        press(FIRE);
        waitForScreen(29);
        press(FIRE);
        waitForScreen(30);
        for (int key = 2; key <= 5; key++) {
            press(num(key));
            frames(12);
        }
        press(SOFT_LEFT);
        waitForScreen(1);
        waitForLevel();
        press(FIRE);
        waitForScreen(2);
        frames(3);
    }

    /** Walks the hero, row first, until it stands within a few pixels of (x, y) on the map. */
    static void walkTo(int x, int y) {
        for (int i = 0; i < 60; i++) {
            int dx = x - (GameCanvas.player.xPos >> 8), dy = y - (GameCanvas.player.yPos >> 8);
            if (Math.abs(dy) >= 4) {
                hold(dy > 0 ? DOWN : UP, 2);
            } else if (Math.abs(dx) >= 4) {
                hold(dx > 0 ? RIGHT : LEFT, 2);
            } else {
                return;
            }
        }
    }

    /** From level 1's start: to the Soldier's row, a few steps to its left. */
    static MapObject toSoldier() {
        hold(DOWN, 35);
        hold(RIGHT, 40);
        MapObject soldier = GameCanvas.findEntity(5);
        walkTo((soldier.xPos >> 8) - 16, soldier.yPos >> 8);
        walkTo((soldier.xPos >> 8) - 16, soldier.yPos >> 8); // it may have moved
        return soldier;
    }

    /** A key pressed for one frame and released, as on the keypad. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** A static field of GameCanvas, private ones included. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(int digit) {
        return Canvas.KEY_NUM0 + digit;
    }
}
