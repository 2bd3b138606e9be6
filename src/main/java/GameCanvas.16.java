/*
 * Runs a MIDP canvas game. The platform calls paint on each repaint, which latches key input,
 * measures frame time and hands control to update, while run reschedules itself through
 * Display.callSerially to pace frames and shuts the MIDlet down once runState turns negative. Key
 * events write keyBuffer, and paint copies it into keyStates so that isKeyHeld and isKeyPressed
 * see one stable snapshot per frame. Math helpers use 8 fractional bits and a circle of angleRange
 * units backed by sineTable and a lazily built arcTable. Packed resource files with an offset
 * header are opened by openStream, positioned by seekEntry and read by readEntry, and may span
 * numbered part files.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so the loop, input, math and resource helpers are called as class
 * methods; only lastFrameTime lives on the instance.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas instance;
    private static boolean resumePending;
    private static boolean hidden;
    static int gameState;
    private static short[] shortTable;
    private static short[] shortBuffer;
    private static int[] intTable;
    private static int[] intBuffer;
    private static int[] intList;
    private static final int[] constantTable;
    static int status;
    private static int timer;
    private static int timerLimit;
    private static byte mode;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static long startTime;
    private static long elapsedTime;
    static int offsetX;
    static int offsetY;
    private static int[][] grid;
    public static int[] values;
    public static boolean enabled;
    private static String text;
    private static byte[] data;
    public static boolean active;
    private static short shortValue;
    private static short[] shortList;
    public static final int[] constants;
    public static boolean visible;
    private static short[] indices;
    private static char lastChar;
    public static SpriteFont[] sprites;
    private static byte[][] chunks;
    static GameModule module;
    public static byte option;
    private static int currentStep;
    private static int resumeStep;
    public static Graphics graphics = null;
    private static Graphics backGraphics = null;
    private static Graphics currentGraphics = null;
    /**
     * While true, paint skips the frame and run only sleeps 1 ms per tick.
     */
    static boolean paused;
    /**
     * A negative value makes the next run tick release buffers and destroy the MIDlet.
     */
    private static int runState;
    private static long currentTime;
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    private static Display display;
    private static boolean rendering;
    private static MIDlet midlet;
    /**
     * Target milliseconds per frame, about 12 frames per second.
     */
    private static int frameDelay = 83;
    private long lastFrameTime;
    /**
     * -1 paces frames by frameDelay, 0 only yields, and a positive value sleeps that fixed time
     * instead.
     */
    private static int sleepOverride = -1;
    /**
     * Milliseconds between the last two painted frames, clamped to 0..1000.
     */
    static int frameDelta;
    private static long previousTime;
    private static int totalTime;
    private static int frameCount;
    private static byte[] keyStates;
    private static byte[] keyBuffer;
    /**
     * While positive, all key state is cleared every frame; Integer.MAX_VALUE blocks keys until it
     * is reset, because that value is never decremented.
     */
    private static int keyBlockTime;
    private static Hashtable keyMap;
    private static Hashtable secondaryKeyMap;
    private static int keyCount = 24;
    private static int arcSteps = 256;
    private static Random random;
    private static int[] sineTable;
    private static int[] arcTable;
    /**
     * Must stay declared above the angle constants, because their static initializers read it;
     * sin's masking also needs it to be a power of two.
     */
    private static int angleRange = 256;
    /**
     * With 256 units per turn: 90 gives 64, 180 gives 128, 270 gives 192, 360 gives 256.
     */
    static final int angle90 = degreesToAngle(90);
    static final int angle180 = degreesToAngle(180);
    private static int angle270 = degreesToAngle(270);
    static final int angle360 = degreesToAngle(360);
    private static InputStream resourceStream;
    private static boolean markSupported;
    private static String resourceName;
    private static int resourceIndex;
    private static int resourceSize;
    private static int[] resourceOffsets;
    private static String requestedName;
    private static InputStream dataStream;
    private static int resourceType;
    private static byte[] resourceBytes;
    private static int resourceBytesOffset;
    /**
     * Byte position within the current resourceStream; seekEntry skips forward from it.
     */
    private static int streamPos;
    private static short entryCount;
    private static int entryType;
    private static boolean entryFlag;
    private static byte[][] strings;

    /**
     * Restarts every frame clock at the current time after a pause, so the first frame's delta
     * does not include the hidden period, and drops keys that were held across it.
     */
    public final void showNotify() {
        GameCanvas gameCanvas = this;
        hidden = false;
        Game.onShow();
        if (paused) {
            long now = System.currentTimeMillis();
            currentTime = now;
            previousTime = now;
            gameCanvas.lastFrameTime = now;
            paused = false;
            gameCanvas.updateFullScreen();
            if (!rendering) {
                gameCanvas.repaint();
            }
            clearKeyStates();
        }

        if (gameState != -1) {
            resumePending = true;
            // When isLocked reports true, the step current at showing is stored in resumeStep.
            if (isLocked()) {
                resumeStep = currentStep;
            }
        }

    }

    public final void sizeChanged(int width, int height) {
    }

    /**
     * Forces full-screen mode and makes this canvas current again if another displayable has taken
     * over.
     */
    private void updateFullScreen() {
        this.setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }

    }

    protected static final void requestExit() {
        runState = -1;
    }

    /**
     * One tick of the loop on the event thread: it paints synchronously with serviceRepaints,
     * sleeps away the rest of frameDelay and queues itself again.
     */
    public final void run() {
        try {
            rendering = false;
            if (runState >= 0) {
                if (!paused) {
                    this.repaint();
                    this.serviceRepaints();
                    long now = System.currentTimeMillis();
                    // If the clock went backwards, clamping keeps now - lastFrameTime from going
                    // negative, so the full frameDelay is slept.
                    this.lastFrameTime = Math.min(this.lastFrameTime, now);
                    if (sleepOverride >= 0) {
                        if (sleepOverride == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepOverride);
                        }
                    } else {
                        // lastFrameTime was stamped after the previous sleep, so the difference is
                        // roughly the paint time; a 30 ms paint sleeps 53 ms, and anything over 82
                        // ms still sleeps 1 ms.
                        Thread.sleep(Math.max(1L, frameDelay - (now - this.lastFrameTime)));
                    }

                    this.lastFrameTime = System.currentTimeMillis();
                } else {
                    this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }

                // Queuing the next tick keeps the loop alive; reaching the code below means the
                // game is ending.
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            runState = -1;
        }

        keyStates = null;
        keyBuffer = null;
        strings = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * The rendering flag prevents a nested frame if paint is re-entered while update is still
     * running.
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        if (!paused && !rendering) {
            rendering = true;

            // Positive buffer values count the frames a key is held, negative ones mark a release.
            for (int key = 0; key < keyCount; key++) {
                // Example: a press sets the buffer to 1, this frame snapshots 1 (pressed) and the
                // buffer becomes 2; later frames snapshot 2, 3… (held); a release snapshots a
                // negative value (not held) and the buffer returns to 0.
                keyStates[key] = keyBuffer[key];
                if (keyBuffer[key] != 0) {
                    if (keyBuffer[key] < 0) {
                        keyBuffer[key] = 0;
                    } else if (keyBuffer[key] < 126) {
                        keyBuffer[key]++;
                        // keys from index 18 on are released automatically after one frame
                        if (key >= 18) {
                            keyBuffer[key] = (byte) (-keyBuffer[key]);
                        }
                    }
                }
            }

            if (keyBlockTime > 0) {
                if (keyBlockTime != Integer.MAX_VALUE) {
                    keyBlockTime -= frameDelta;
                }
                clearKeyStates();
            }

            // A negative delta happens when the system clock moves back; capping at 1000 keeps a
            // long stall from advancing the game by more than one second.
            if ((frameDelta = (int) ((currentTime = System.currentTimeMillis()) - previousTime)) < 0) {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            previousTime = currentTime;
            totalTime += frameDelta;
            frameCount++;

            try {
                // update draws through the static graphics field; any exception from it ends the
                // loop on the next run tick.
                backGraphics = g;
                graphics = g;
                this.update();
            } catch (Exception e) {
                runState = -1;
            }

            rendering = false;
            currentGraphics = null;
        }

    }

    /**
     * Repeat events while a key is already held are ignored, because only an idle or released slot
     * starts a new press; a release not yet seen by paint is reset first, so a quick re-press
     * still counts as a fresh press.
     */
    protected final void keyPressed(int keyCode) {
        byte key = keyIndex(keyCode);
        if (keyBuffer != null) {
            if (keyBuffer[key] <= 0) {
                if (keyBuffer[key] < 0) {
                    keyBuffer[key] = 0;
                }

                if (keyBuffer[key] < 126) {
                    keyBuffer[key]++;
                }

            }
        }
    }

    /**
     * Negating keeps the hold count's magnitude, so paint can still see the release in that
     * frame's snapshot.
     */
    protected final void keyReleased(int keyCode) {
        byte key = keyIndex(keyCode);
        if (keyBuffer != null && keyBuffer[key] > 0) {
            keyBuffer[key] = (byte) (-keyBuffer[key]);
        }

    }

    /**
     * keyMap is checked before secondaryKeyMap; unknown codes, or a missing keyMap, fall to slot
     * 0.
     */
    private static byte keyIndex(int keyCode) {
        Integer code = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        } else {
            Integer index = (Integer) keyMap.get(code);
            if (index != null) {
                return index.byteValue();
            } else {
                index = (Integer) secondaryKeyMap.get(code);
                return index != null ? index.byteValue() : 0;
            }
        }
    }

    private static void clearKeyStates() {
        if (keyStates != null && keyBuffer != null) {
            for (int key = 0; key < keyCount; ++key) {
                keyStates[key] = keyBuffer[key] = 0;
            }
        }

    }

    /**
     * True from the first frame after a press for as long as the key stays down.
     */
    public static boolean isKeyHeld(int key) {
        return keyStates[key] > 0;
    }

    /**
     * True only in the first frame after a press, when the snapshot count is exactly 1.
     */
    public static boolean isKeyPressed(int key) {
        return keyStates[key] == 1;
    }

    /**
     * Rounds an 8-bit fixed-point value to an integer with half rounded up: 384 (1.5) gives 2, and
     * -384 gives -1 through the arithmetic shift.
     */
    static final int roundFixed(int value) {
        return value + 128 >> 8;
    }

    /**
     * When max exceeds min, the result lies in [min, max): for 3 and 7, value % 4 is 0..3, giving
     * 3..6; equal bounds return max without using the generator.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }

            return min + value % (max - min);
        }

        return max;
    }

    /**
     * Integer division truncates, so degrees that are not a multiple of 45 lose their fraction.
     */
    private static int degreesToAngle(final int degrees) {
        return (degrees * angleRange) / 360;
    }

    /**
     * Uses cos a = sin(angle90 - a); arguments past angle90 reach sin as negative angles.
     */
    static final int cos(final int angle) {
        return sin(angle90 - angle);
    }

    /**
     * sineTable must hold angle90 + 1 first-quadrant entries; the other quadrants are mirrored
     * onto it.
     */
    static int sin(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        // Masking wraps into one turn, so 300 becomes 44.
        angle &= angle360 - 1;
        if (angle <= angle90) {
            return sineTable[angle];
        } else if (angle < angle180) {
            angle = angle180 - angle;
            return -sineTable[angle];
        } else if (angle <= angle270) {
            angle -= angle180;
            return -sineTable[angle];
        } else {
            // For 200 this branch looks up sineTable[56].
            angle = angle360 - angle;
            return sineTable[angle];
        }

    }

    /**
     * Cotangent in 8-bit fixed point; where sine is zero it returns Integer.MAX_VALUE, so searches
     * treat that angle as larger than any value.
     */
    private static int cot(int angle) {
        int sine = sin(angle);
        if (sine == 0) {
            return Integer.MAX_VALUE;
        } else {
            int cosine = cos(angle);
            return (cosine << 8) / sine;
        }
    }

    /**
     * Bisection narrows [low, high] to adjacent angles: low moves up while value exceeds
     * cot(middle), otherwise high moves down; the final check returns high once value reaches
     * cot(high).
     */
    private static int searchAngle(int low, int high, int value) {
        while (low + 1 < high) {
            int middle = low + high >> 1;
            if (value > cot(middle)) {
                low = middle;
            } else {
                high = middle;
            }
        }

        if (value >= cot(high)) {
            return high;
        }

        return low;
    }

    /**
     * Two-argument angle lookup in angle units; arcTable is filled on the first call and reused
     * afterwards.
     */
    private static int arc(int x, int y) {
        if (arcTable == null) {
            arcTable = new int[arcSteps + 1];

            for (int index = 0; index < arcSteps + 1; ++index) {
                int steps = arcSteps;
                int ratio = index;
                int divisor = steps;
                // Since steps and index are never negative and divisor equals arcSteps, only the
                // first branch runs: index 0 stores 0, and any other index stores searchAngle(0,
                // angle90, index).
                arcTable[index] = steps > 0
                        ? (ratio > 0
                        ? searchAngle(0, angle90, ratio * arcSteps / divisor)
                        : (ratio == 0 ? 0 : searchAngle(angle270, angle360, ratio * arcSteps / divisor)))
                        : (divisor == 0
                        ? (ratio > 0 ? angle90 : (ratio == 0 ? 0 : angle270))
                        : (ratio > 0
                        ? searchAngle(angle90, angle180, ratio * arcSteps / divisor)
                        : (ratio == 0 ? angle180 : searchAngle(angle180, angle270, ratio * arcSteps / divisor))));
            }
        }

        // Points on the y axis are answered directly; the origin yields 0.
        if (x == 0) {
            if (y > 0) {
                return angle90;
            } else {
                return y == 0 ? 0 : angle270;
            }
        } else if (x > 0) {
            // Dividing the smaller coordinate by the larger keeps the index within 0..arcSteps: x
            // = 10, y = 5 reads arcTable[128], while x = 5, y = 10 gives angle90 - arcTable[128].
            // Coordinates must stay under Integer.MAX_VALUE / 256 so the product fits an int.
            if (y >= 0) {
                return x >= y ? arcTable[y * arcSteps / x] : angle90 - arcTable[x * arcSteps / y];
            } else {
                int negY = -y;
                return x >= negY ? angle360 - arcTable[negY * arcSteps / x] : angle270 + arcTable[x * arcSteps / negY];
            }
        } else {
            int negX = -x;
            if (y >= 0) {
                return negX >= y ? angle180 - arcTable[y * arcSteps / negX] : angle90 + arcTable[negX * arcSteps / y];
            } else {
                int negY = -y;
                return negX >= negY ? angle180 + arcTable[negY * arcSteps / negX] : angle270 - arcTable[negX * arcSteps / negY];
            }
        }

    }

    /**
     * Boxes are {left, top, right, bottom} with inclusive edges, so touching boxes count:
     * {0,0,10,10} and {10,5,20,15} intersect.
     */
    static final boolean intersects(int[] first, int[] second) {
        if (first[2] < second[0]) {
            return false;
        } else if (first[0] > second[2]) {
            return false;
        } else if (first[3] < second[1]) {
            return false;
        } else {
            return first[1] <= second[3];
        }
    }

    /**
     * Fixed-point division rounded to nearest: it divides twice the scaled value, adds one and
     * halves. For 3 and 2, 1536 / 2 + 1 = 769, and 769 >> 1 = 384, which is 1.5. The long math
     * avoids overflow from the shift, and a zero divisor throws ArithmeticException.
     */
    private static int divideFixed(int value, int divisor) {
        return (int) (((long) value << 8 << 1) / (long) divisor + 1L) >> 1;
    }

    static final int abs(int value) {
        return Math.abs(value);
    }

    /**
     * Reopens only when no stream exists or the name differs; resourceType 1 makes createStream
     * read from the classpath.
     */
    private static void openResource(String name) {
        if (resourceStream == null || name == null || name.compareTo(resourceName) != 0) {
            resourceType = 1;
            openStream(name, 0, (byte[]) (null), 0);
        }

    }

    /**
     * Reuses the open stream when both name and part match; the same name with another part closes
     * only the stream and keeps the header offsets, while a different name discards both.
     */
    private static InputStream openStream(String name, final int part, final byte[] bytes, final int itemId) {
        requestedName = name;
        resourceBytes = null;
        resourceBytesOffset = 0;
        if (resourceStream != null) {
            if (name != null && name.compareTo(resourceName) == 0) {
                if (resourceIndex == part) {
                    return resourceStream;
                }

                closeStream();
            } else {
                resetResource();
            }
        }

        if (resourceStream == null) {
            try {
                // Later parts are separate files named name.part, for example data.2.
                if (part > 0) {
                    name = new StringBuffer().append(name).append(".").append(part).toString();
                }
                final InputStream inputStream = createStream(name);
                resourceIndex = part;
                markSupported = inputStream.markSupported();
                if (part == 0) {
                    // header: 16-bit entry count followed by 32-bit little-endian entry offsets
                    resourceName = name;
                    // The size of part 0 is later used by seekEntry as the length of every part.
                    resourceSize = inputStream.available();
                    int count = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                    entryCount = (short) count;
                    inputStream.available();
                    resourceOffsets = new int[count];

                    for (int i = 0; i < count; ++i) {
                        resourceOffsets[i] = (inputStream.read() & 0xff)
                                + ((inputStream.read() & 0xff) << 8)
                                + ((inputStream.read() & 0xff) << 16)
                                + ((inputStream.read() & 0xff) << 24);
                    }

                    // streamPos takes the first entry offset, which matches the stream position
                    // when the header of 2 + 4 * count bytes ends where entry 0 begins.
                    streamPos = resourceOffsets[0];
                } else {
                    streamPos = 0;
                }

                resourceStream = inputStream;
            } catch (Throwable e) {
            }
        }

        return resourceStream;
    }

    /**
     * resourceName and resourceOffsets are kept, so another part of the same file can be opened
     * afterwards.
     */
    private static void closeStream() {
        try {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Throwable e) {
                }

                resourceStream = null;
                dataStream = null;
            }
        } catch (Throwable e) {
        }

    }

    private static void resetResource() {
        closeStream();
        resourceName = null;
        resourceOffsets = null;
    }

    /**
     * The length is the next offset minus this offset minus the type byte, so resourceOffsets
     * needs an entry + 1 element marking the end.
     */
    private static int seekEntry(int entry) {
        int offset = resourceOffsets[entry];
        int length = resourceOffsets[entry + 1] - offset - 1;
        int part = 0;

        try {
            // Offsets past one part's size fall into later parts: with parts of 1000 bytes, offset
            // 2500 becomes part 2 at offset 500.
            while (offset > resourceSize) {
                offset -= resourceSize;
                part++;
            }

            InputStream stream = openStream(resourceName, part, (byte[]) (null), 0);
            stream.available();
            // Streams can only skip forward, so a target behind the current position reopens the
            // part from its start.
            if (streamPos > offset) {
                closeStream();
                stream = openStream(resourceName, part, (byte[]) (null), 0);
            }

            stream.skip(offset - streamPos);
            // An entry's first byte is its type; the data follows it.
            byte type = (byte) stream.read();
            entryType = type;
            if (type >= 127) {
                entryType -= 127;
                entryFlag = true;
            }

            entryFlag = false;
            // The position is now just past the type byte; the length is returned even if reading
            // failed.
            streamPos = offset + 1;
        } catch (Throwable e) {
        }

        return length;
    }

    /**
     * Reads the whole entry into a new array, moving on to the next part file whenever the current
     * one runs out first.
     */
    private static byte[] readEntry(final String path, final int entry, final boolean flag) {
        byte[] array = null;
        openResource(path);

        try {
            int size = seekEntry(entry);
            InputStream stream = resourceStream;
            int available = stream.available();
            int pos = 0;
            array = new byte[size];

            while (size > 0) {
                // Each read is capped by what the current part reports as available; at end of
                // stream the partly filled array is returned.
                int read = readSafely(stream, array, pos, Math.min(size, available));
                pos += read;
                streamPos += read;
                size -= read;
                if (size == 0 || read == -1) {
                    return array;
                }

                // the entry continues in the next part file
                stream = openStream(path, resourceIndex + 1, (byte[]) (null), 0);
                available = stream.available();
            }
        } catch (Throwable e) {
        }

        return array;
    }

    /**
     * Turns an IOException into -1, so callers treat it like end of stream.
     */
    private static int readSafely(InputStream stream, byte[] buffer, int offset, int size) {
        try {
            return stream.read(buffer, offset, size);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Type 3 reads resourceBytes from resourceBytesOffset, type 1 reads a classpath resource
     * through String's class, and any other type yields null.
     */
    private static InputStream createStream(final String path) {
        InputStream stream = null;
        if (resourceType == 3) {
            stream = new ByteArrayInputStream(resourceBytes, resourceBytesOffset, resourceBytes.length - resourceBytesOffset);
        } else if (resourceType != 2 && resourceType == 1) {
            stream = "".getClass().getResourceAsStream(path);
        }

        return stream;
    }

    private static void releaseResource() {
        resetResource();
        if (resourceType == 3) {
            resourceBytes = null;
        }
        System.gc();
    }

    private static byte[] loadEntry(int entry) {
        return readEntry(resourceName, entry, false);
    }

    /**
     * Reads from dataStream rather than resourceStream; streamPos advances even when the read
     * fails or returns -1.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return value;
    }

    /**
     * Loops until length bytes are read and reports length even if an exception cut the read
     * short.
     */
    private static int readBytes(byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = dataStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        streamPos += length;
        return length;
    }

    private static Object loadObject(int entry) {
        ByteArrayInputStream stream;
        return parseObject(stream = new ByteArrayInputStream(loadEntry(entry)));
    }

    /**
     * Format: a count byte, then for each string a length byte followed by that many UTF-8 bytes,
     * so each string is at most 255 bytes; loading happens once, until run clears strings at exit.
     */
    private static void loadStrings(String path) {
        if (strings == null) {
            // dataStream is saved and restored so that a read already in progress on it is not
            // disturbed.
            InputStream previousStream = dataStream;
            dataStream = createStream(path);
            int count = readByte();
            strings = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                strings[i] = new byte[length];
                readBytes(strings[i], 0, length);
            }
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = previousStream;
        }
    }

    /**
     * loadStrings must have run first; an index past the end, or bytes that fail to decode, give
     * an empty string.
     */
    static String getString(int index) {
        if (index >= strings.length) {
            return "";
        }
        try {
            return new String(strings[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int getCanvasWidth() {
        return screenWidth;
    }

    static final int getCanvasHeight() {
        return screenHeight;
    }

    static final int getClipOriginX() {
        return SpriteFont.width;
    }

    static final void collectGarbage() {
        System.gc();
    }

    /**
     * Packs the components as 0xRRGGBB; each must stay within 0..255, or its bits spill into the
     * neighbouring channel.
     */
    private static void setColor(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    static final void setCurrentClip(int x, int y, int width, int height) {
        setClip(graphics, x, y, width, height);
    }

    // Drawing is rotated by 90 degrees: logical x runs along the screen's y axis.
    static final int getClipX(Graphics g) {
        return g.getClipY();
    }

    /**
     * Inverts the rotation: with SpriteFont.width 240, a screen clip at x 200 with width 40 is
     * logical y 0.
     */
    static final int getClipY(Graphics g) {
        return SpriteFont.width - g.getClipX() - g.getClipWidth();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipHeight();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * Logical (x 10, y 20, w 50, h 30) with width 240 becomes screen x 190, y 10, width 30, height
     * 50.
     */
    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(SpriteFont.width - y - height, x, height, width);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(SpriteFont.width - y - height, x, height, width);
    }

    static final boolean hasGraphics(Graphics g) {
        return g != null;
    }

    private static void drawCurrentLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    /**
     * The extra -1 maps logical y 0 onto the last screen column, width - 1, because a line covers
     * single pixels rather than a span.
     */
    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(SpriteFont.width - y1 - 1, x1, SpriteFont.width - y2 - 1, x2);
    }

    private static void fillCurrentRect(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(SpriteFont.width - y - height, x, height, width);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(screenHeight - y - height, x, height, width);
    }

    /**
     * Angles are in degrees as for Graphics; the start is shifted by -90 to follow the rotated
     * axes.
     */
    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(SpriteFont.width - y - height, x, height, width, startAngle - 90, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(SpriteFont.width - y - height, x, height, width, startAngle - 90, arcAngle);
    }

    /**
     * Text is drawn unrotated, directly in screen coordinates, and failures are ignored.
     */
    private static void drawString(String str, int x, int y, int anchor) {
        int textAnchor = anchor;
        // VCENTER is not allowed for text, BASELINE is used instead
        if ((anchor & 2) != 0) {
            // Clearing bit 2 and setting 64 turns HCENTER|VCENTER (3) into HCENTER|BASELINE (65).
            textAnchor = anchor & -3 | 64;
        }

        try {
            graphics.drawString(str, x, y, textAnchor);
        } catch (Exception e) {
        }

    }

    /**
     * The rotated path draws the full image through drawRegion with transform 0; exceptions are
     * swallowed, so a null image or a bad anchor draws nothing.
     */
    static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean rotated) {
        try {
            if (rotated) {
                int width = image.getWidth();
                int height = image.getHeight();
                drawRegion(image, 0, 0, width, height, 0, x, y, anchor, true);
            } else {
                g.drawImage(image, x, y, anchor);
            }
        } catch (Exception e) {
        }

    }
}
