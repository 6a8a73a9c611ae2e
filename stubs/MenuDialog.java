import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the maker's promotion-link ("more games") service, an ad service that is not part
 * of this game. GameCanvas calls it under three names (MenuDialog, AppDescriptor, ExitLink.url);
 * this one class answers all of them: no link is enabled, so no dialog is active, no choice is
 * pending and no URL is ever requested, and the menus show without those items.
 */
public final class MenuDialog {
    /** The page the game leaves for when set; the service never sets it. */
    public static String url = null;

    public static void startDisplay(MIDlet midlet, GameCanvas canvas, int width, int height) {
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean isPrimaryLinkEnabled() {
        return false;
    }

    public static boolean isSecondaryLinkEnabled() {
        return false;
    }

    public static void openSecondaryLink() {
    }

    public static void show(String message, int mode) {
    }

    /** With no dialog shown, any key leaves screen 18 as a finished choice. */
    public static boolean tryChoice(int key) {
        return true;
    }

    public static void drawDialog(Graphics g) {
    }
}
