import org.junit.Test;

/** Level 1 by keys: its launcher jumps the hazard, and a rider who leans in the air lands and finishes. */
public class ObstacleTest {
    @Test
    public void levelOneIsFinishedOverItsHazard() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(1);
        GameDriver.rideToFinish(false);
    }
}
