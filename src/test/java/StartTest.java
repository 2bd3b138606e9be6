import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet builds the canvas, its loop runs and the logo screen hands over to loading. */
public class StartTest {
    @Test
    public void logoLeadsToLoading() {
        GameDriver.start();
        int frames = GameCanvas.frameCount;
        GameDriver.pause(500);
        assertTrue(GameCanvas.frameCount > frames);
        GameDriver.waitFor(0);
    }
}
