import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play from the main menu loads the first open level through loading 0 and countdown 31 to 27. */
public class LevelTest {
    @Test
    public void playReachesGameplayWithTheBikeOnTheTrack() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(37);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(27);
        GameDriver.pause(2000);
        // The bike rests with its wheel line on the ground, the top of track row 10.
        assertEquals(200, GameCanvas.player.posY);
    }
}
