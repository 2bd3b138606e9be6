import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0 ridden by keys from Play: start line, pickups, checkpoint, finish, results and tally. */
public class RideTest {
    @Test
    public void level0RiddenToTheTallySavesStarsMoneyAndOpensLevel1() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(37);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(27);
        GameDriver.canvas.keyPressed(GameDriver.UP);
        GameDriver.waitFor(29);
        GameDriver.canvas.keyReleased(GameDriver.UP);
        assertEquals(3, GameCanvas.coinsTaken);
        assertEquals(1, GameCanvas.specialsTaken);
        GameDriver.pause(2000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(34);
        // 34 takes select after 20 frames.
        GameDriver.pause(1000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(35);
        // Select skips the count-up and adds the total at once.
        GameDriver.press(GameDriver.SELECT);
        assertTrue(((Integer) GameDriver.field("money")).intValue() > 0);
        assertEquals(3, ((byte[]) GameDriver.field("levelScores"))[0]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(36);
        // Level 1 needs one star; it is the next level Play picks.
        GameCanvas.currentLevel = 0;
        GameDriver.invoke("pickStartLevel");
        assertEquals(1, GameCanvas.currentLevel);
    }
}
