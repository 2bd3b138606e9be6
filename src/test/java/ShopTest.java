import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The upgrade shop 10 and the outfit shop 12 by keys alone: down chooses slot 0, select opens its
 * options, right shows option 1, select asks to buy it and the left soft key buys it; the game
 * goes on running and back leaves to the career hub 8.
 */
public class ShopTest {
    private static void buySlot0Option1(String slotField) {
        GameDriver.press(GameDriver.SELECT);
        assertEquals(-1, ((Integer) GameDriver.field(slotField)).intValue());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, ((Integer) GameDriver.field(slotField)).intValue());
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        int money = ((Integer) GameDriver.field("money")).intValue();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(((Integer) GameDriver.field("money")).intValue() < money);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(8);
        assertEquals(0, ((Integer) GameDriver.field("initState")).intValue());
    }

    @Test
    public void anOptionIsBoughtInEachShopByKeys() {
        GameDriver.toMainMenu();
        GameDriver.openFromMainMenu(1, 8);
        GameDriver.setField("money", Integer.valueOf(99999));
        // The hub opens on its last entry; down wraps to bikes, then upgrades, then outfits.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(10);
        buySlot0Option1("cursor");
        int set = ((Integer) GameDriver.field("selectedSet")).intValue();
        assertEquals(3, ((byte[][][]) GameDriver.field("bikeUpgrades"))[set][0][0] & 3);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(12);
        buySlot0Option1("selectedSlot");
        assertEquals(3, ((byte[][]) GameDriver.field("outfit"))[0][0] & 3);
    }
}
