/*
 * Ties the MIDlet lifecycle to a GameScreen: the constructor builds it on this MIDlet's display,
 * startApp starts the game, and destroyApp resets it.
 */
package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class BoidsMIDlet extends MIDlet {

    public static GameScreen canvas;

    /// Constructor
    public BoidsMIDlet() {
        canvas = new GameScreen(this, Display.getDisplay(this));
    }

    /// Init
    public void startApp() {
        canvas.startGame();
    }

    /// Pause (does nothing)
    public void pauseApp() {
    }

    /// Destroy
    public void destroyApp(boolean unconditional) {
        canvas.resetGame();
    }

    /// Quit this MIDlet
    public final void quit() {
        // Resets the game first, because the platform does not call destroyApp after
        // notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
