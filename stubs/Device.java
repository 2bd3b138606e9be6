import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the setup call of the maker's portal module (see DeviceInfo): with the links off
 * there is nothing to set up.
 */
public final class Device {
    public static void setup(MIDlet midlet, Object canvas, int width, int height) {
    }
}
