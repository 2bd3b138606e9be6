/*
 * Opens help and its text from the main menu, backing out one screen per right soft press, then
 * opens about and reads its scroll offset by reflection before and after a one-second pause.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help 5 with its text 17, and about 6, whose credits scroll up by themselves. */
public class HelpAboutTest {
    @Test
    public void helpTextAndCredits() {
        GameDriver.toMainMenu();
        GameDriver.openFromMainMenu(3, 5);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(17);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(5);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(3);

        GameDriver.openFromMainMenu(4, 6);
        int start = ((Integer) GameDriver.field("scrollY")).intValue();
        GameDriver.pause(1000);
        // A smaller scrollY after that second shows the credits moved up with no key pressed; an
        // unchanged value fails the test.
        assertTrue(((Integer) GameDriver.field("scrollY")).intValue() < start);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(3);
    }
}
