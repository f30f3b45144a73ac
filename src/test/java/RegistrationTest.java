/*
 * Drives the registration wrapper's example MIDlet through repeated launches that share record
 * stores under TrialTest's HOME, following it through screen titles and the wrapper's text field.
 * On the third launch a registration form appears. With the SMS connection's paid flag off, the
 * right soft key's send fails and the form stays. With the flag on, the form returns to the
 * example and a later launch opens on SplashCanvas. Record 1 of "smyzgf_gamer1" is checked on both
 * paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** The registration wrapper, through its example MIDlet, over several launches (see TrialTest). */
public class RegistrationTest {

    @After
    public void reset() throws Exception {
        // Quits any running MIDlet, turns payment off and deletes the store files, so each test
        // starts with no launches counted.
        new TrialTest().reset();
    }

    @Test
    public void launchThreeOpensTheFormWhichStaysWithoutPaymentUntilCancelQuits() {
        for (int i = 1; i <= 2; i++) {
            TrialTest.launch("RegistrationExample");
            // The wait gives a form time to appear if one would, before the title is read; the
            // first two launches must still show the example.
            Emu.sleep(2500);
            assertEquals("launch " + i, "Example", title());
            TrialTest.quit();
        }
        TrialTest.launch("RegistrationExample");
        Emu.sleep(1200);
        assertEquals("Example", title());
        assertTrue("form", waitForTitle("软件注册"));
        TrialTest.soft("SOFT2");
        Emu.sleep(1000);
        assertEquals("软件注册", title());
        assertEquals("短信发送失败，请重试。", text());
        // After the failed send the counter reads 3 and the flag stays false.
        assertEquals("3 false", TrialTest.record("smyzgf_gamer1"));
        MIDlet midlet = Emu.midlet();
        TrialTest.soft("SOFT1");
        assertTrue("quit", TrialTest.ended(midlet));
    }

    @Test
    public void twoRepliesRegisterAndARegisteredLaunchShowsTheSplash() throws Exception {
        for (int i = 1; i <= 2; i++) {
            TrialTest.launch("RegistrationExample");
            TrialTest.quit();
        }
        TrialTest.launch("RegistrationExample");
        assertTrue("form", waitForTitle("软件注册"));
        TrialTest.paid(true);
        TrialTest.soft("SOFT2");
        assertTrue("back", waitForTitle("Example"));
        assertTrue(text().startsWith("短信验证成功一条"));
        assertEquals("3 true", TrialTest.record("smyzgf_gamer1"));
        TrialTest.quit();
        TrialTest.paid(false);
        TrialTest.launch("RegistrationExample");
        assertTrue(TrialTest.waitForScreen("SplashCanvas", 3500));
        assertNotNull(Emu.call("RegistrationMidlet", "getImage", Emu.midlet()));
        Emu.press('5');
        assertEquals("Example", title());
    }

    private static boolean waitForTitle(final String title) {
        return Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(title());
            }
        }, 3500);
    }

    private static String title() {
        return Emu.current() instanceof Screen ? ((Screen) Emu.current()).getTitle() : null;
    }

    private static String text() {
        return ((TextField) Emu.call("RegistrationMidlet", "getTextField")).getString();
    }
}
