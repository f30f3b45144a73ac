import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * A fight started from stage (1,1): the whole 240x320 fight shows, and it can be won or lost; and a
 * fight of two enemies, which leaves a lane empty.
 */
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

    /** Lane 0, 1 and 2 are left, middle and right (Board.selectedLane). */
    private static final String[] LANES = {"left", "middle", "right"};

    /**
     * Enters the lane's combo when it has one and none is being entered, 4 and 6 first choosing
     * the lane.
     */
    private static void strike(int lane) {
        int length = Emu.num("GameCanvas", "battle." + LANES[lane] + "ComboLength");
        if (length > 0 && Emu.num("GameCanvas", "battle.subState") == 0) {
            for (int i = 0; i < 3 && Emu.num("GameCanvas", "battle.selectedLane") != lane; i++) {
                Emu.press(Emu.num("GameCanvas", "battle.selectedLane") > lane ? '4' : '6');
            }
            Emu.shot("fight-combo");
            Emu.press('5');
            byte[] combo = (byte[]) Emu.get("GameCanvas", "battle." + LANES[lane] + "Combo");
            for (int i = 0; i < length; i++) {
                Emu.press(SYMBOL_KEYS.charAt(combo[i]));
            }
        }
    }

    @Test
    public void aWonFightReturnsToTheStageWithHpCarriedBack() {
        startFight(100);
        for (int round = 0; round < 60 && Emu.num("GameCanvas", "battle.mode") == 2; round++) {
            strike(1);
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

    /**
     * Two enemies take the left and middle lanes and leave the right one empty: a fallen front
     * still lets the fight go on.
     */
    @Test
    public void aTwoEnemyFightIsWonLaneByLane() {
        Emu.newGame();
        // the fight a stage's command 22 starts, with two enemies of type 3
        Display.getDisplay(Emu.midlet()).callSerially(new Runnable() {
            public void run() {
                Emu.call("GameCanvas", "setupBattle", (short) 0, (byte) 3, (byte) 2, (short) 4000,
                        (short) 3, (byte) 2);
            }
        });
        assertTrue("fight loads", Emu.waitFor("GameCanvas", "battle.mode", 2, 10000));
        for (int round = 0; round < 60 && Emu.num("GameCanvas", "battle.mode") == 2; round++) {
            strike(0);
            strike(1);
            Emu.sleep(300);
        }
        assertTrue("won", Emu.waitFor("GameCanvas", "battle.mode", 3, 5000));
    }
}
