import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 10: riding into its timed hazard while it is up crashes (28), and 42 puts the rider back at
 * the checkpoint he passed; waiting there until it is down, he passes before it rises again.
 */
public class CrashTest {
    /** The timed hazard's state: 1 up, 0 down. */
    private static int hazardState() throws Exception {
        java.lang.reflect.Field state = GameObject.class.getDeclaredField("state");
        state.setAccessible(true);
        for (GameObject o = GameObject.layers[1]; o != null; o = o.next) {
            if (o.type == 240) {
                return state.getInt(o);
            }
        }
        throw new AssertionError("no timed hazard");
    }

    @Test
    public void crashRespawnsAtTheCheckpointAndAWaitingRiderPasses() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(10);
        GameDriver.canvas.keyPressed(GameDriver.UP);
        GameDriver.waitFor(28);
        GameDriver.canvas.keyReleased(GameDriver.UP);
        GameDriver.waitFor(27);
        assertEquals(380, GameCanvas.player.posX);
        assertEquals(3, GameCanvas.coinsTaken);
        assertEquals(1, GameCanvas.specialsTaken);
        assertEquals(1, ((Integer) GameDriver.field("retryCount")).intValue());
        long end = System.currentTimeMillis() + 10000;
        while (hazardState() != 0 && System.currentTimeMillis() < end) {
            GameDriver.pause(50);
        }
        // A rider sees it go down and sets off half a second later.
        GameDriver.pause(500);
        GameDriver.rideToFinish(false);
    }
}
