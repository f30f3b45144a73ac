/*
 * Concrete midlet that owns a single GameCanvas. The first startApp creates it full screen, shows
 * it and runs it on its own thread. Later startApp calls, such as after a pause, only flag a
 * redraw and show it again. Commands are ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class Idhun extends TrialMidlet implements CommandListener {

    private GameCanvas game = null;

    public void destroyApp(boolean unconditional) {
        try {
            Display.getDisplay(this).setCurrent(null);
            notifyDestroyed();

        } catch (Exception e) {
        }
    }

    public void commandAction(Command c, Displayable d) {
    }

    protected void pauseApp() {
        notifyPaused();
    }

    protected void startApp() {
        if (game == null) {
            game = new GameCanvas(this);
            game.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(game);
            try {
                new Thread(game).start();
            } catch (Error x) {
                destroyApp(false);
                notifyDestroyed();
            }
        } else {
            // needRedraw is static, so it is set on the class rather than on this instance.
            GameCanvas.needRedraw = true;
            Display.getDisplay(this).setCurrent(game);
        }
    }

    
}
