/*
 * MIDlet entry point that keeps itself in instance, creates and starts one GameScreen on the first
 * startApp, and shows it on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

    public static CMidlet instance = null;
    public static GameScreen game = null;

    public CMidlet() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new GameScreen();
            game.start();
        }

        Display.getDisplay(instance).setCurrent(game);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
