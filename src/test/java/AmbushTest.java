/*
 * Drives a new game in the emulator to stage (7,8) and reads the game's state through Emu's field
 * paths. Entering the code flips level.active, so a first walk down must start no fight. A second
 * entry flips it back, and the same walk must then start one with all three lanes filled. The test
 * then sets the lane and checks lane clamping and the mana cost of key 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The random encounter of stage (7,8): one step down starts a three-lane fight, unless the
 * 9-1-7-3-1 code has turned encounters off.
 */
public class AmbushTest {

    @Test
    public void theCodeTurnsEncountersOffAndOnAndAnEncounterFillsThreeLanes() throws Throwable {
        Emu.newGame();
        StageTest.enter(7, 8);

        Emu.keys("91731");
        // Emu.num reads a boolean as 1 or 0, so 0 means encounters are off.
        assertEquals(0, Emu.num("GameCanvas", "level.active"));
        Emu.walk(Emu.DOWN, 2, 3);
        Emu.sleep(1000);
        // The pause gives a fight time to start; battle.mode -1 means none did.
        assertEquals(-1, Emu.num("GameCanvas", "battle.mode"));

        // Going back up makes the next step down onto (2,3) a fresh trigger.
        Emu.walk(Emu.UP, 2, 2);
        Emu.keys("91731");
        assertEquals(1, Emu.num("GameCanvas", "level.active"));
        Emu.walk(Emu.DOWN, 2, 3);
        assertTrue("fight", Emu.waitFor("GameCanvas", "battle.mode", 2, 15000));
        assertEquals(3, Emu.num("GameCanvas", "battle.enemyType"));
        for (String lane : new String[]{"leftLane", "middleLane", "rightLane"}) {
            assertNotNull(lane, Array.get(Emu.get("GameCanvas", "battle." + lane), 0));
        }
        Emu.sleep(1500);
        Emu.shot("fight-three-lanes");

        // 4 and 6 choose a lane within the three; 0 spends 20 mana on an attack on every front
        Emu.set("GameCanvas", "battle.selectedLane", Byte.valueOf((byte) 1));
        Emu.press('6');
        // From lane 1, two presses of 6 must stop at lane 2, not wrap to lane 0.
        Emu.press('6');
        assertTrue(Emu.waitFor("GameCanvas", "battle.selectedLane", 2, 2000));
        Emu.press('4');
        assertTrue(Emu.waitFor("GameCanvas", "battle.selectedLane", 1, 2000));
        int mana = Emu.num("GameCanvas", "battle.mp");
        assertTrue("mana", mana > 0);
        Emu.press('0');
        // Passes only if mp drops by exactly 20 within 2 s.
        assertTrue(Emu.waitFor("GameCanvas", "battle.mp", mana - 20, 2000));
    }
}
