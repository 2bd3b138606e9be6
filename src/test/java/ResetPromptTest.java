import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The reset prompt 19 that options list once a level has a score. */
public class ResetPromptTest {
    @Test
    public void yesClearsTheScores() {
        GameDriver.toMainMenu();
        // A player who has finished level 0: the options list the reset entry 1057 last.
        ((byte[]) GameDriver.field("levelScores"))[0] = 0;
        GameDriver.openFromMainMenu(2, 4);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(19);
        // The prompt starts on No; up moves to Yes, which clears the scores and returns.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(4);
        assertEquals(-2, ((byte[]) GameDriver.field("levelScores"))[0]);
    }
}
