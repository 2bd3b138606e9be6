import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts GloftMOTR in MicroEmulator inside the test's JVM, as the README's headless command does,
 * and drives it as a player does, through GameCanvas's key handling. All game state is static, so
 * each test class runs in a JVM of its own (surefire reuseForks false).
 */
final class GameDriver {
    static final int SELECT = -5;
    static final int UP = -1;
    static final int LEFT_SOFT = -6;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int RIGHT_SOFT = -7;

    static GameCanvas canvas;

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "240", "400", "--rms", "memory",
                        "--appclassloader", "system", "GloftMOTR"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        waitFor(40);
        canvas = (GameCanvas) Display.getDisplay(GameCanvas.gameMidlet).getCurrent();
    }

    /** Starts the game and answers the sound prompt with Yes and the title with select. */
    static void toMainMenu() {
        start();
        waitFor(1);
        press(SELECT);
        waitFor(2);
        press(SELECT);
        waitFor(3);
    }

    /** Moves the main menu's cursor down by entries and selects, then waits for the screen. */
    static void openFromMainMenu(int entries, int screen) {
        for (int i = 0; i < entries; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(screen);
    }

    /** A private static field of GameCanvas, for what the screens change and show nowhere else. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private static field of GameCanvas, as the code that chooses a level would. */
    static void setField(String name, Object value) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private static method of GameCanvas. */
    static Object invoke(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(name);
    }

    /**
     * Starts level k as level select 14 does (its chapter and column, loadLevel, initLevelState)
     * and closes the briefing: returns in gameplay 27.
     */
    static void enterLevel(final int k) {
        betweenFrames(new Runnable() {
            public void run() {
                GameCanvas.selectedChapter = k / 5;
                setField("selectedLevel", Integer.valueOf(k % 5));
                invoke("loadLevel", Integer.valueOf(k));
                invoke("initLevelState");
            }
        });
        waitFor(0);
        waitFor(37);
        press(SELECT);
        waitFor(27);
    }

    /**
     * Runs the task on the event thread between two frames, as the platform calls the canvas, and
     * waits until it has run.
     */
    static void betweenFrames(final Runnable task) {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(GameCanvas.gameMidlet).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets frames run until the current screen is the one given; fails after 10 seconds. */
    static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.screenId != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; on " + GameCanvas.screenId);
            }
            pause(50);
        }
        pause(300);
    }

    /**
     * Holds accelerate and keeps the bike level in the air by the lean keys, as a rider does
     * (heading 1-17 is nose up: lean forward; 19-35 nose down: lean back), until the finish (29);
     * with trick, presses 0 once the bike has been in the air 200 ms.
     */
    static void rideToFinish(boolean trick) {
        java.lang.reflect.Field heading;
        try {
            heading = GameObject.class.getDeclaredField("heading");
            heading.setAccessible(true);
            canvas.keyPressed(UP);
            int held = 0;
            long end = System.currentTimeMillis() + 10000;
            while (GameCanvas.screenId == 27 && System.currentTimeMillis() < end) {
                if (trick && GameCanvas.airTime >= 200) {
                    canvas.keyPressed(48);
                    pause(100);
                    canvas.keyReleased(48);
                    trick = false;
                }
                int h = heading.getInt(null);
                int key = GameCanvas.airTime == 0 || h == 0 || h == 18 ? 0 : h < 18 ? RIGHT : LEFT;
                if (key != held) {
                    if (held != 0) {
                        canvas.keyReleased(held);
                    }
                    if (key != 0) {
                        canvas.keyPressed(key);
                    }
                    held = key;
                }
                pause(10);
            }
            waitFor(29);
            canvas.keyReleased(UP);
            if (held != 0) {
                canvas.keyReleased(held);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, with frames running in between. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        pause(200);
        canvas.keyReleased(keyCode);
        pause(200);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
