/*
 * Base midlet that counts launches in a record (an int counter, then a purchased flag). From the
 * third unflagged launch on, it fills the static SMS settings and schedules a SplashTask that
 * shows a HelpCanvas after two seconds. Otherwise the constructor does nothing further, and the
 * lifecycle methods are empty, so subclasses supply the running app.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TrialMidlet extends MIDlet {

    public static String smsNumber;
    public static String channelId;
    public static String productCode;
    private SplashTask timerTask;
    private Display display;
    private Displayable previousDisplayable;

    public TrialMidlet() {
        // The static settings are assigned only here, so they stay null on launches below the
        // limit or once the flag is set.
        if (checkTrial()) {
            smsNumber = "10600000000";
            channelId = "2";
            productCode = "YOUR_PRODUCT_CODE";
            timerTask = new SplashTask(this);
            new Timer().schedule(timerTask, 2000);
        }
    }

    /**
     * A set flag skips counting entirely. Otherwise the counter, starting from 0 for a missing
     * record, is incremented and rewritten with the flag false; launch 1 writes 1, and launch 3
     * writes 3 and returns true since 3 > 2.
     */
    private boolean checkTrial() {
        RecordFile file = new RecordFile();
        file.setStoreName("yzgf_try");
        file.setRecordId(1);
        int counter = 0;
        boolean flag = false;
        DataInputStream in = file.readRecord();
        if (in != null) {
            try {
                counter = in.readInt();
                flag = in.readBoolean();
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (flag) {
            return false;
        }
        counter++;
        DataOutputStream out = file.openOutput();
        if (out != null) {
            try {
                out.writeInt(counter);
                out.writeBoolean(false);
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (counter > 2) {
            return true;
        } else {
            return false;
        }
    }

    private void showInfoCanvas() {
        Canvas infoCanvas = new HelpCanvas(this);
        display = Display.getDisplay(this);
        // The current screen is saved before switching so that the getPreviousDisplayable bridge
        // can hand it back.
        previousDisplayable = display.getCurrent();
        infoCanvas.setFullScreenMode(true);
        display.setCurrent(infoCanvas);
        infoCanvas.repaint();
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    }

    static void openInfoCanvas(TrialMidlet aThis) {
        aThis.showInfoCanvas();
    }

    static Display getDisplay(TrialMidlet aThis) {
        return aThis.display;
    }

    static Displayable getPreviousDisplayable(TrialMidlet aThis) {
        return aThis.previousDisplayable;
    }
}
