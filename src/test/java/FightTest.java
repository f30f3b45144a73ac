import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fight started from stage (1,1): the whole 240x320 fight shows, and it can be won or lost. */
public class FightTest {

    /** Keys that enter combo symbols 0..4 (Board.drawBar). */
    private static final String SYMBOL_KEYS = "28645";

    static void startFight(int heroHealth) {
        Emu.newGame();
        Emu.set("GameCanvas", "level.hero.health", Byte.valueOf((byte) heroHealth));
        // The fight trigger stands two tiles left of the hero: step left once, then face it.
        Emu.walk(Emu.LEFT, 4, 5);
        Emu.sleep(600);
        for (int i = 0; i < 5 && Emu.num("GameCanvas", "battle.mode") == -1; i++) {
            Emu.press(Emu.FIRE);
            Emu.sleep(500);
        }
        assertTrue("fight loads", Emu.waitFor("GameCanvas", "battle.mode", 1, 10000));
        Emu.shot("fight-pages");
        while (Emu.num("GameCanvas", "battle.mode") == 1) {
            Emu.press('5');
        }
        assertEquals(2, Emu.num("GameCanvas", "battle.mode"));
    }

    @Test
    public void aWonFightReturnsToTheStageWithHpCarriedBack() {
        startFight(100);
        for (int round = 0; round < 60 && Emu.num("GameCanvas", "battle.mode") == 2; round++) {
            int length = Emu.num("GameCanvas", "battle.middleComboLength");
            if (length > 0 && Emu.num("GameCanvas", "battle.subState") == 0) {
                Emu.shot("fight-combo");
                Emu.press('5');
                byte[] combo = (byte[]) Emu.get("GameCanvas", "battle.middleCombo");
                for (int i = 0; i < length; i++) {
                    Emu.press(SYMBOL_KEYS.charAt(combo[i]));
                }
            }
            Emu.sleep(500);
        }
        assertTrue("won", Emu.waitFor("GameCanvas", "battle.mode", 3, 5000));
        while (Emu.num("GameCanvas", "battle.mode") == 3) {
            Emu.press('5');
        }
        assertTrue("back on the stage", Emu.waitFor("GameCanvas", "battle.mode", -1, 5000));
        int hp = Emu.num("GameCanvas", "battle.hp");
        assertEquals(14, Emu.num("GameCanvas", "state"));
        assertEquals(hp, Emu.num("GameCanvas", "level.hero.health"));
    }
}
