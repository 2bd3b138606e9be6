import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. All game state is static in GameCanvas, so the canvas is built once, on the first
 * start; it makes itself current and runs its own loop. Pausing is left to the canvas's
 * hideNotify and showNotify.
 */
public final class GloftMOTR extends MIDlet {
    protected void startApp() {
        if (GameCanvas.gameMidlet == null) {
            GameCanvas.gameMidlet = this;
            new GameCanvas(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.requestExit();
    }
}
