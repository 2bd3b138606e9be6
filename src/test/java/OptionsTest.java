import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options 4 and controls 16: each change reaches the saved record. */
public class OptionsTest {
    private static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Trail2D", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    private static int changedBytes(byte[] a, byte[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void soundToggleAndControlsAreSaved() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.openFromMainMenu(2, 4);
        assertTrue((Boolean) GameDriver.field("effectsEnabled"));
        // The cursor starts on the first entry, the sound toggle; each toggle writes the save.
        GameDriver.press(GameDriver.SELECT);
        assertFalse((Boolean) GameDriver.field("effectsEnabled"));
        byte[] before = saved();
        GameDriver.press(GameDriver.SELECT);
        assertTrue((Boolean) GameDriver.field("effectsEnabled"));
        byte[] after = saved();
        assertEquals(1, changedBytes(before, after));

        // Entry 1058 is the fourth below: the controls screen picks the other key map and saves it.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(16);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(4);
        assertEquals(1, GameCanvas.controlScheme);
        assertEquals(1, changedBytes(after, saved()));
    }
}
