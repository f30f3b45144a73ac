import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Two launches on one phone: the level a new game reaches is saved and listed the next time. */
public class ProgressTest {

    @Test
    public void aReachedLevelIsListedOnTheNextLaunch() {
        System.setProperty("user.home", new File("target/rms-progress-" + System.nanoTime()).getAbsolutePath());
        launch();
        MenuTest.to(Emu.FIRE, 1);
        MenuTest.to(Emu.FIRE, 2);
        MenuTest.to(Emu.FIRE, 10);
        for (int i = 0; i < 10 && MenuTest.state() == 10; i++) {
            Emu.press('5');
        }
        assertTrue(Emu.waitFor("GameCanvas", "state", 14, 10000));
        // Exit from the pause menu, confirmed: the MIDlet ends
        MenuTest.pause();
        Emu.press(Emu.UP);
        MenuTest.to(Emu.FIRE, 7);
        final MIDlet first = Emu.midlet();
        Emu.press(Emu.FIRE);
        assertTrue("ended", Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != first;
            }
        }, 5000));

        launch();
        assertEquals(1, Emu.num("GameCanvas", "unlockedLevels"));
        MenuTest.to(Emu.FIRE, 1);
        MenuTest.to(Emu.FIRE, 2);
        // the level list opens only with a level unlocked
        Emu.press(Emu.DOWN);
        MenuTest.to(Emu.FIRE, 3);
    }

    /** A launch whose record stores are files under user.home, kept from launch to launch. */
    private static void launch() {
        Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320", "Idhun"});
        assertTrue("sound question", Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "stepCounter") == 10;
            }
        }, 30000));
    }
}
