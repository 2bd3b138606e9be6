import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Logo, loading, the sound prompt, the title and the main menu, by keys. */
public class MenuTest {
    @Test
    public void soundPromptNoLeadsToMainMenuWithSoundOff() {
        GameDriver.start();
        GameDriver.waitFor(1);
        // The prompt starts on Yes; up moves to No.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(2);
        assertFalse((Boolean) GameDriver.field("effectsEnabled"));
        assertFalse((Boolean) GameDriver.field("musicEnabled"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(3);
        assertEquals(3, GameCanvas.screenId);
    }
}
