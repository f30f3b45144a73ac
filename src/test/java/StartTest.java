import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts in the emulator and goes through loading, splash and title to the sound question. */
public class StartTest {

    @Test
    public void startUpReachesTheSoundQuestionAndAKeyTheMainMenu() {
        Emu.start("Idhun");
        assertTrue("sound question", Emu.waitFor("GameCanvas", "stepCounter", 10, 30000));
        assertTrue(Emu.num("GameCanvas", "state") == 0);
        Emu.press('5');
        assertTrue("main menu", Emu.waitFor("GameCanvas", "state", 1, 5000));
    }
}
