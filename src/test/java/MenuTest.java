import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts and its loop runs; logo, loading, the sound prompt, the title and the main
 * menu, by keys.
 */
public class MenuTest {
    @Test
    public void soundPromptNoLeadsToMainMenuWithSoundOff() {
        GameDriver.start();
        int frames = GameCanvas.frameCount;
        GameDriver.pause(500);
        assertTrue(GameCanvas.frameCount > frames);
        GameDriver.waitFor(1);
        // The prompt starts on Yes; up moves to No.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(2);
        assertFalse((Boolean) GameDriver.field("effectsEnabled"));
        assertFalse((Boolean) GameDriver.field("musicEnabled"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(3);
    }
}
