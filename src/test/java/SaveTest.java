import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A level finished (by touch on the accelerate element) and a bike bought are saved; a restart's
 * loadSave brings them back, and bike select 9 opens on the bike bought.
 */
public class SaveTest {
    @Test
    public void starsMoneyAndBikeComeBackThroughLoadSave() {
        GameDriver.toMainMenu();
        GameDriver.enterLevel(0);
        // Element 32 (accelerate) at logical (365, 208), which the device shows at (32, 365).
        GameDriver.canvas.pointerPressed(32, 365);
        GameDriver.waitFor(29);
        GameDriver.canvas.pointerReleased(32, 365);
        GameDriver.pause(2000);
        int[] screens = {34, 35, 35, 36, 11};
        for (int i = 0; i < screens.length; i++) {
            // 29 and 34 take select after 20 frames.
            GameDriver.pause(1000);
            GameDriver.press(GameDriver.SELECT);
            GameDriver.waitFor(screens[i]);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(8);
        // Bike select 9 (the hub opens on its last entry; down wraps to the first): buy bike 1.
        GameDriver.setField("money", Integer.valueOf(9999));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(9);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(8);
        int money = ((Integer) GameDriver.field("money")).intValue();

        // Restart: the memory copy back to its defaults, then loadSave reads the record.
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.invoke("resetSave");
                GameDriver.setField("saveLoaded", Boolean.FALSE);
                GameDriver.invoke("loadSave");
            }
        });
        assertEquals(3, ((byte[]) GameDriver.field("levelScores"))[0]);
        assertEquals(4499, money);
        assertEquals(money, ((Integer) GameDriver.field("money")).intValue());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(9);
        assertEquals(1, ((Integer) GameDriver.field("browsedSet")).intValue());
    }
}
