/*
 * Runs the game MIDlet over several launches and checks its trial licence through the screen shown
 * and record 1 of "yzgf_try". Each launch points user.home at HOME and starts the headless
 * emulator with file record stores, so counts persist between launches. reset quits, turns payment
 * off and deletes HOME after every test. On the third launch HelpCanvas follows the game. With
 * payment off, '5' leaves it there; with payment on, the game returns and the flag is saved as
 * true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The trial licence of Idhun over several launches. Launches share record stores on file under a
 * temporary home, as launches on one phone do; the helpers here serve RegistrationTest too.
 */
public class TrialTest {

    /**
     * One directory per run, named from nanoTime, so store files from earlier runs add no launches
     * to this one.
     */
    static final File HOME = new File("target/rms-" + System.nanoTime());

    @After
    public void reset() throws Exception {
        quit();
        paid(false);
        delete(HOME);
    }

    @Test
    public void launchThreeAsksToBuyAndWithoutPaymentKeepsAskingUntilTheRightSoftKeyQuits() {
        for (int i = 1; i <= 2; i++) {
            launch("Idhun");
            // The wait gives a purchase screen time to appear, if one would, before the screen is
            // checked.
            Emu.sleep(2500);
            assertEquals("launch " + i, "GameCanvas", screen());
            quit();
        }
        launch("Idhun");
        Emu.sleep(1200);
        assertEquals("GameCanvas", screen());
        assertTrue("purchase screen", waitForScreen("HelpCanvas", 2000));
        Emu.press('5');
        Emu.sleep(1000);
        assertEquals("HelpCanvas", screen());
        assertEquals("3 false", record("yzgf_try"));
        MIDlet midlet = Emu.midlet();
        Emu.press(Emu.SOFT_RIGHT);
        assertTrue("quit", ended(midlet));
    }

    @Test
    public void aPaidPurchaseRecordsItBringsTheGameBackAndEndsThePrompts() throws Exception {
        launch("Idhun");
        quit();
        launch("Idhun");
        quit();
        launch("Idhun");
        assertTrue(waitForScreen("HelpCanvas", 3500));
        paid(true);
        Emu.press('5');
        assertTrue("game back", waitForScreen("GameCanvas", 3000));
        assertEquals("3 true", record("yzgf_try"));
        quit();
        paid(false);
        launch("Idhun");
        Emu.sleep(2500);
        assertEquals("GameCanvas", screen());
        assertEquals("3 true", record("yzgf_try"));
    }

    /** Starts a MIDlet as a new launch on the phone whose record stores live under HOME. */
    static void launch(String midlet) {
        System.setProperty("user.home", HOME.getAbsolutePath());
        Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320", midlet});
        // A launch counts as started once the MIDlet has set a displayable, waited for up to 20 s.
        assertTrue(Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emu.current() != null;
            }
        }, 20000));
    }

    static void quit() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            // The 200 ms pause lets the emulator act on the MIDlet's end before the next launch or
            // check.
            midlet.notifyDestroyed();
            Emu.sleep(200);
        }
    }

    static boolean ended(final MIDlet midlet) {
        return Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 3000);
    }

    /** Switches the billing SMS stand-in between paid and unpaid. */
    static void paid(boolean paid) throws Exception {
        // This is the private static paid flag of the emulator's SMS Connection class; its send
        // throws an IOException while the flag is false.
        Field f = Class.forName("org.microemu.cldc.sms.Connection").getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    /** Record 1 of a licence store as "counter flag". */
    static String record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // The record holds an int counter followed by a boolean flag, so "3 false" is a
            // counter of 3, not paid.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            return in.readInt() + " " + in.readBoolean();
        } catch (Exception e) {
            throw new IllegalStateException(store, e);
        }
    }

    static String screen() {
        return Emu.current().getClass().getName();
    }

    static boolean waitForScreen(final String name, long millis) {
        return Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen().equals(name);
            }
        }, millis);
    }

    /** Presses the device's soft button ("SOFT1" left, "SOFT2" right), which runs its command. */
    static void soft(String name) {
        Device device = DeviceFactory.getDevice();
        // Each soft button whose name matches gets a press and a release through the J2SE input
        // method.
        for (Object b : device.getSoftButtons()) {
            if (((SoftButton) b).getName().equals(name)) {
                J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
                input.buttonPressed((J2SEButton) b, '\0');
                input.buttonReleased((J2SEButton) b, '\0');
            }
        }
        Emu.sleep(200);
    }

    /**
     * Depth first: entries go before their directory, since File.delete does not remove a
     * directory that still has entries.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
