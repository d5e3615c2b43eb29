import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one GameScreen, makes it current and starts its game thread.
 */
public final class Midlet extends MIDlet {
    private GameScreen screen;

    protected final void startApp() {
        // startApp runs again when the phone resumes the MIDlet; the game goes on as it was.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            // The game loop runs on its own thread, so startApp returns at once.
            new Thread(screen).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
