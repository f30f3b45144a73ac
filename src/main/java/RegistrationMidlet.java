/*
 * Abstract midlet that decides at construction whether to demand registration, using a record
 * holding a run counter int followed by a purchased boolean. Each construction without the flag
 * increments and rewrites the counter. Once the counter reaches 3, a OnceTask is scheduled after
 * two seconds; on the registration form, OK starts a VerifyTask thread and Cancel exits. When the
 * flag is set, an ImageLoadTask runs after two seconds instead. Static bridges expose the form
 * text, display and previous screen to these helper tasks.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public abstract class RegistrationMidlet extends MIDlet implements CommandListener {

    private Command okCommand;
    private Command cancelCommand;
    private OnceTask timerTask;
    private Image image;
    private static Display display;
    private static Displayable previousDisplayable;
    private static TextField textField;
    private Canvas canvas;

    public RegistrationMidlet() {
        // shouldShowRegistration rewrites the counter first, so the readFlag and readCounter calls
        // below see the updated record.
        if (shouldShowRegistration()) {
            timerTask = new OnceTask(this);
            new Timer().schedule(timerTask, 2000);
        } else if (!readFlag()) {
            // Reached below the threshold; the counter read here is the value just written, or 0
            // if the record could not be read.
            int counter = readCounter();
            while (counter == 0) {
                notifyDestroyed();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else {
            new Timer().schedule(new ImageLoadTask(this, null), 2000);
        }
    }

    /**
     * Reads a UTF string from record 1 of a separate store and returns its bytes in the platform
     * default encoding, or null if reading throws IOException.
     */
    private byte[] readSavedBytes() {
        RecordFile file = new RecordFile();
        file.setStoreName("smyzgf_gamer2");
        file.setRecordId(1);
        DataInputStream in = file.readRecord();
        try {
            String savedString = in.readUTF();
            in.close();
            return savedString.getBytes();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads past the leading counter int to reach the boolean; a missing record or a read failure
     * counts as false.
     */
    private boolean readFlag() {
        RecordFile file = new RecordFile();
        file.setStoreName("smyzgf_gamer1");
        file.setRecordId(1);
        DataInputStream in = file.readRecord();
        if (in != null) {
            try {
                in.readInt();
                boolean flag = in.readBoolean();
                in.close();
                return flag;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns only the leading int; a missing record or a read failure yields 0.
     */
    private int readCounter() {
        RecordFile file = new RecordFile();
        file.setStoreName("smyzgf_gamer1");
        file.setRecordId(1);
        DataInputStream in = file.readRecord();
        if (in != null) {
            try {
                int counter = in.readInt();
                in.close();
                return counter;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    private boolean shouldShowRegistration() {
        // A set flag returns before any write, so the counter stops growing once purchased.
        // Otherwise the record is rewritten with the flag false, so a stored 2 becomes 3, which
        // meets the threshold.
        RecordFile file = new RecordFile();
        file.setStoreName("smyzgf_gamer1");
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
        if (counter >= computeThreshold()) {
            return true;
        } else {
            return false;
        }
    }

    // first value that is neither below 2 nor even, i.e. 3
    private int computeThreshold() {
        int i = 0;
        while(i/2==0 || i%2 ==0) {
            i++;
        }
        return i;
    }

    private void showRegistrationForm() {
        Form registrationForm = new Form("软件注册");
        // The form itself is reachable only through the static textField, which
        // showSmsVerifiedMessage later rewrites; the maximum size of 200 must fit the initial
        // text, or the MIDP constructor throws IllegalArgumentException.
        textField = new TextField("", "感谢使用星海工作室出品的游戏。\n"
                + "\n"
                + "您的2次试用已经结束。如果希望继续体验本游戏需要发送两条短信购买本游戏。购买成功后永久免费使用。\n"
                + "\n"
                + "资费2元/条，由移动代收。\n"
                + "感谢您的支持!",
                200, TextField.ANY);
        registrationForm.append(textField);
        display = Display.getDisplay(this);
        // The current screen is saved before switching so that restoreDisplay can return to it.
        previousDisplayable = display.getCurrent();
        display.setCurrent(registrationForm);
        okCommand = new Command("确定", Command.OK, 0);
        cancelCommand = new Command("取消", Command.CANCEL, 0);
        registrationForm.addCommand(okCommand);
        registrationForm.addCommand(cancelCommand);
        registrationForm.setCommandListener(this);
    }

    private void showGameCanvas() {
        // The null check means repeated calls, or a canvas already supplied through setCanvas,
        // show nothing new.
        if (canvas == null) {
            canvas = new SplashCanvas(this);
            canvas.setFullScreenMode(true);
            display = Display.getDisplay(this);
            previousDisplayable = display.getCurrent();
            display.setCurrent(canvas);
            canvas.repaint();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(okCommand)) {
            // Verification runs on a new thread so this event callback returns at once; every OK
            // press starts another thread.
            new Thread(new VerifyTask(this)).start();
        } else if (c.equals(cancelCommand)) {
            notifyDestroyed();
        }
    }

    /**
     * Because the fields are static, this restores whichever screen the last showRegistrationForm
     * or showGameCanvas saved, and it does nothing before either has run.
     */
    public static void restoreDisplay() {
        if (display != null) {
            display.setCurrent(previousDisplayable);
        }
    }

    /**
     * Requires showRegistrationForm to have run first, since that is where textField is set.
     */
    public static void showSmsVerifiedMessage() {
        textField.setString("短信验证成功一条，还需发送一次，进行最终验证。\n");
    }

    /**
     * These static bridges let helper tasks reach private members of a given instance.
     */
    static void openRegistrationForm(RegistrationMidlet aThis) {
        aThis.showRegistrationForm();
    }

    static Image getImage(RegistrationMidlet aThis) {
        return aThis.image;
    }

    static void setCanvas(RegistrationMidlet aThis, Canvas canvas) {
        aThis.canvas = canvas;
    }

    static void openGameCanvas(RegistrationMidlet aThis) {
        aThis.showGameCanvas();
    }

    static byte[] getSavedBytes(RegistrationMidlet aThis) {
        return aThis.readSavedBytes();
    }

    static void setImage(RegistrationMidlet aThis, Image image) {
        aThis.image = image;
    }

    static TextField getTextField() {
        return textField;
    }

    static Display getDisplay() {
        return display;
    }

    static Displayable getPreviousDisplayable() {
        return previousDisplayable;
    }

}
