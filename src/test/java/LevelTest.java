import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play from the main menu loads the first open level through loading 0 and countdown 31 to 27; a
 * level's cut-scenes (39) hand back to 27 only once every one of them has ended.
 */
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

        // Scene 0 queues scene 1 (command 101) and ends; scene 1 ends at frame 5, once.
        play(scenes(new int[] {0, 5}, new byte[][] {{101, 1, 0}, {}}), 0);
        GameDriver.waitFor(27);
        assertEquals(-2, ((short[]) GameDriver.field("scriptFrames"))[1]);
        // Scene 1 ends at frame 2 while scene 0 runs on to frame 60.
        play(scenes(new int[] {60, 2}, new byte[][] {{}, {}}), 0, 1);
        short[] counters = (short[]) GameDriver.field("scriptFrames");
        long end = System.currentTimeMillis() + 10000;
        while (counters[1] != -2 && System.currentTimeMillis() < end) {
            GameDriver.pause(20);
        }
        GameDriver.pause(300);
        assertEquals(39, GameCanvas.screenId);
        assertTrue(counters[0] >= 0);
        GameDriver.waitFor(27);
    }

    /**
     * Cut-scene data as loadScripts reads it: one camera track per scene with one key frame, at
     * frame frames[i], carrying ops[i].
     */
    private static byte[] scenes(int[] frames, byte[][] ops) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(frames.length);
        for (int i = 0; i < frames.length; i++) {
            out.write(new byte[] {(byte) i, 0, 1, 0, 0, 1, 0, 1, 0, (byte) frames[i], 0, (byte) (ops[i].length / 3)}, 0, 12);
            out.write(ops[i], 0, ops[i].length);
        }
        return out.toByteArray();
    }

    private static void play(final byte[] data, final int... scenes) {
        GameDriver.betweenFrames(new Runnable() {
            public void run() {
                GameDriver.invoke("loadScripts", (Object) data);
                for (int s : scenes) {
                    GameCanvas.startScript(s, true, true);
                }
            }
        });
    }
}
