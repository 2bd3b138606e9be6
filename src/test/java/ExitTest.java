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
        GameDriver.pause(500);
        assertEquals(-1, ((Integer) GameDriver.field("initState")).intValue());
        assertEquals(null, GameDriver.field("keyStates"));
    }
}
