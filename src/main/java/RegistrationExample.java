import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * The smallest MIDlet on RegistrationMidlet: a plain form stands where a game would be.
 */
public class RegistrationExample extends RegistrationMidlet {

    private Form form;

    protected void startApp() {
        if (form == null) {
            form = new Form("Example");
            form.append("The program runs here.");
            Display.getDisplay(this).setCurrent(form);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
