import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 1: riding into its hazard crashes (28), and 42 puts the rider back at the checkpoint he passed. */
public class CrashTest {
    @Test
    public void crashRespawnsAtTheCheckpointWithPickupsKept() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(1);
        GameDriver.canvas.keyPressed(GameDriver.UP);
        GameDriver.waitFor(28);
        GameDriver.canvas.keyReleased(GameDriver.UP);
        GameDriver.waitFor(27);
        assertEquals(380, GameCanvas.player.posX);
        assertEquals(3, GameCanvas.lives);
        assertEquals(1, GameCanvas.bombs);
        assertEquals(1, ((Integer) GameDriver.field("retryCount")).intValue());
    }
}
