import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's exit prompt 18: Yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void yesEndsTheMidlet() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(18);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(-1, ((Integer) GameDriver.field("initState")).intValue());
        // The loop sees the negative state on its next tick and lets go of the key buffers.
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.field("keyStates") != null && System.currentTimeMillis() < end) {
            GameDriver.pause(50);
        }
        assertEquals(null, GameDriver.field("keyStates"));
    }
}
