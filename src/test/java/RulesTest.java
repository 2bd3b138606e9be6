import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The results' rules: stars by time in mode 1 and by score in mode 3; mode 3 below its pass score is not cleared. */
public class RulesTest {
    private static int starsFor(final String field, final Object value) {
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.setField(field, value);
                GameDriver.invoke("finishLevel", Boolean.TRUE);
            }
        });
        return ((Integer) GameDriver.field("starCount")).intValue();
    }

    @Test
    public void starsAndPassScoreFollowTheLevelsMode() {
        GameDriver.toMainMenu();
        // Level 14 is a score level (mode 3) that needs 80; reaching its finish with no score fails.
        GameDriver.enterLevel(14);
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.invoke("finishStage");
            }
        });
        GameDriver.waitFor(33);
        assertEquals(3, starsFor("score", Integer.valueOf(240)));
        assertEquals(2, starsFor("score", Integer.valueOf(239)));
        assertEquals(0, starsFor("score", Integer.valueOf(79)));

        // Level 0 is a time level (mode 1): 3, 2 and 1 stars up to 30, 45 and 60 seconds.
        GameDriver.enterLevel(0);
        assertEquals(3, starsFor("elapsedTime", Long.valueOf(30000)));
        assertEquals(2, starsFor("elapsedTime", Long.valueOf(30001)));
        assertEquals(0, starsFor("elapsedTime", Long.valueOf(60001)));
    }
}
