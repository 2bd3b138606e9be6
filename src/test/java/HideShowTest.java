/*
 * Calls hideNotify on the event thread, as the platform would, then checks that the frame counter
 * stands still for a second; showNotify, also run between frames, must bring up pause, and the
 * right soft key leaves it for gameplay.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hidden in a level (27), no frames run; shown again, pause 30 comes up over the level. */
public class HideShowTest {
    @Test
    public void hideThenShowInALevelOpensPause() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(0);
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.canvas.hideNotify();
            }
        });
        int frames = GameCanvas.frameCount;
        GameDriver.pause(1000);
        // An equal count means no frame ran while the canvas was hidden.
        assertEquals(frames, GameCanvas.frameCount);
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.canvas.showNotify();
            }
        });
        GameDriver.waitFor(30);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(27);
    }
}
