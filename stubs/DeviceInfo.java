import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's in-game portal and link module (a "more games" page and a menu
 * shortcut), which is not to be had. Its links and shortcut are off, so the main menu lists
 * neither entry; the page draws nothing and takes no key.
 */
public final class DeviceInfo {
    public static boolean isLinkEnabled() {
        return false;
    }

    public static boolean isShortcutEnabled() {
        return false;
    }

    /** The layouts are drawn as the data places them. */
    public static boolean isTallScreen() {
        return true;
    }

    public static boolean isWideScreen() {
        return true;
    }

    public static void open(String url, int mode) {
    }

    public static void reset() {
    }

    /** Nothing is open, so no key is taken. */
    public static boolean handleKey(int key) {
        return false;
    }

    public static void paint(Graphics g) {
    }

    public static void onPointerPressed(int x, int y) {
    }

    public static void onPointerReleased(int x, int y) {
    }

    public static void onPointerDragged(int x, int y) {
    }
}
