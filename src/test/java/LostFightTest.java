import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fight the player does not fight back in is lost, and the game goes back to the main menu. */
public class LostFightTest {

    @Test
    public void aLostFightEndsAtTheMainMenu() {
        // A hero already down to 1 hp goes into the fight and does not fight back.
        FightTest.startFight(1);
        assertTrue("lost", Emu.waitFor("GameCanvas", "battle.mode", 4, 60000));
        Emu.shot("fight-lost");
        for (int i = 0; i < 20 && Emu.num("GameCanvas", "state") != 1; i++) {
            Emu.press('5');
            Emu.sleep(500);
        }
        assertEquals(1, Emu.num("GameCanvas", "state"));
    }
}
