package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the Game canvas once and makes it current.
 */
public class GameMidlet extends MIDlet {

    /**
     * startApp runs again after each pause, so the Game is built only on the first call.
     */
    protected void startApp() {
        if (Game.getInstance() == null) {
            new Game(this).start();
        }
        Display.getDisplay(this).setCurrent(Game.getInstance());
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        Game.getInstance().running = false;
    }
}
