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
        assertEquals(0, Emu.num("GameCanvas", "level.active"));
        StageTest.walk(Emu.DOWN, 2, 3);
        Emu.sleep(1000);
        assertEquals(-1, Emu.num("GameCanvas", "battle.mode"));

        StageTest.walk(Emu.UP, 2, 2);
        Emu.keys("91731");
        assertEquals(1, Emu.num("GameCanvas", "level.active"));
        StageTest.walk(Emu.DOWN, 2, 3);
        assertTrue("fight", Emu.waitFor("GameCanvas", "battle.mode", 2, 15000));
        assertEquals(3, Emu.num("GameCanvas", "battle.enemyType"));
        for (String lane : new String[]{"leftLane", "middleLane", "rightLane"}) {
            assertNotNull(lane, Array.get(Emu.get("GameCanvas", "battle." + lane), 0));
        }
        Emu.sleep(1500);
        Emu.shot("fight-three-lanes");
    }
}
