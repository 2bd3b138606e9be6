import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 14 (mode 3, pass score 80) by keys: accelerate onto its launcher, press 0 for a trick once
 * in the air, keep the bike level by leaning until it lands, and the finish is passed on the trick.
 */
public class TrickTest {
    @Test
    public void aTrickInTheAirPassesTheScoreLevel() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(14);
        GameDriver.rideToFinish(true);
        assertTrue(((Integer) GameDriver.field("score")).intValue() >= 80);
        assertTrue(((byte[]) GameDriver.field("levelScores"))[14] > 0);
        GameDriver.pause(2000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(34);
    }
}
