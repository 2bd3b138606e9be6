import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The career hub 8 and its screens: bikes 9, upgrades 10, outfits 12, awards 11, chapters 13, levels 14. */
public class CareerTest {
    /** The hub's cursor starts on its last entry, race; down wraps to bikes, then goes on. */
    private static void openFromHub(int downs, int screen) {
        for (int i = 0; i < downs; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(screen);
    }

    private static void backTo(int screen) {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(screen);
    }

    @Test
    public void hubEntriesOpenTheirScreens() {
        GameDriver.toMainMenu();
        GameDriver.openFromMainMenu(1, 8);
        openFromHub(1, 9);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, ((Integer) GameDriver.field("browsedSet")).intValue());
        backTo(8);
        openFromHub(2, 10);
        backTo(8);
        openFromHub(3, 12);
        backTo(8);
        openFromHub(4, 11);
        backTo(8);

        // Race: the tutorial prompt (dialog 3) starts on No, which goes to chapter select.
        openFromHub(0, 15);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(13);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(14);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameCanvas.currentLevel);
        backTo(13);
        backTo(8);
    }
}
