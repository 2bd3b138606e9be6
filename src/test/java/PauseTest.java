import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause 30 by the left soft key in play; restart (2073) confirmed Yes in 25 starts the level again. */
public class PauseTest {
    @Test
    public void restartConfirmedStartsTheLevelAgain() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(0);
        GameDriver.canvas.keyPressed(GameDriver.UP);
        GameDriver.pause(1200);
        GameDriver.canvas.keyReleased(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(30);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(25);
        assertEquals(4, ((Integer) GameDriver.field("dialogId")).intValue());
        // The cursor starts on No; up moves it to Yes.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(37);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(27);
        assertEquals(100, GameCanvas.player.posX);
        assertEquals(0, GameCanvas.coinsTaken);
        assertEquals(0, ((Integer) GameDriver.field("retryCount")).intValue());
    }
}
