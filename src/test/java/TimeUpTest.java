import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Level 1 is a countdown level (mode 2, 40 s): left standing, it warns at 0:30 and fails to 33 at 0.
 * Level 0 (mode 1) at its 5999 s limit shows 43, which key 5 leaves for 33.
 */
public class TimeUpTest {
    @Test
    public void standingStillRunsOutOfTime() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(1);
        int warnings = 0;
        Object notice = null;
        long end = System.currentTimeMillis() + 50000;
        while (GameCanvas.screenId == 27 && System.currentTimeMillis() < end) {
            Object shown = GameDriver.field("notificationText");
            if (shown != null && shown != notice && ((Integer) GameDriver.field("lastSoundId")).intValue() == 30) {
                warnings++;
            }
            notice = shown;
            GameDriver.pause(20);
        }
        GameDriver.waitFor(33);
        assertEquals(1, warnings);
        assertFalse((Boolean) GameDriver.field("levelCleared"));

        GameDriver.enterLevel(0);
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.setField("timerRunning", Boolean.TRUE);
                GameDriver.setField("elapsedTime", Long.valueOf(5998500L));
            }
        });
        GameDriver.waitFor(43);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(33);
    }
}
