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
        MenuTest.to('5', 1);
    }
}
