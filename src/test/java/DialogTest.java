import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dialog window on the new-game stage (1,1): the talking unit at (5,3) speaks node 0 (choices
 * node 1 and 1000), node 1 closes with 1001, the healer at (6,7) speaks node 2 through command 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {

    @BeforeClass
    public static void newGame() {
        Emu.newGame();
        Emu.walk(Emu.UP, 5, 4);
    }

    @Test
    public void a_talkChooseAndBackToPlay() {
        talk(0);
        assertEquals("Old Sage", Emu.get("GameCanvas", "dialog.title"));
        assertEquals(0, num("dialog.portrait"));
        assertTrue(((String) Emu.get("GameCanvas", "dialog.body")).endsWith("&4%4: Tell me more&4%6: Farewell&"));
        assertEquals("[1, 1000]", String.valueOf(Emu.get("GameCanvas", "dialog.choices")));
        Emu.press('8');
        assertTrue(Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return num("dialog.scrollY") < 168;
            }
        }, 3000));

        Emu.press('5');
        shown(1);
        assertEquals("[1001]", String.valueOf(Emu.get("GameCanvas", "dialog.choices")));
        Emu.press('5');
        assertTrue(Emu.waitFor("GameCanvas", "dialog.state", -1, 3000));
        Emu.walk(Emu.DOWN, 5, 5);
        Emu.walk(Emu.UP, 5, 4);
    }

    /**
     * 1000 closes with result 2, 1001 with result 1; a node below 1000 still loads when the last
     * dialog set a result.
     */
    @Test
    public void b_choiceRules() {
        talk(0);
        Emu.press('6');
        Emu.press('5');
        assertTrue(Emu.waitFor("GameCanvas", "dialog.state", -1, 3000));
        assertEquals(2, num("dialog.result"));
        assertEquals(1000, num("dialog.choice"));

        talk(0);
        Emu.press('6');
        Emu.press('4');
        Emu.press('5');
        shown(1);
        assertEquals(0, num("dialog.result"));
        Emu.press('5');
        assertTrue(Emu.waitFor("GameCanvas", "dialog.state", -1, 3000));
        assertEquals(1, num("dialog.result"));
    }

    @Test
    public void c_healDialogRefillsHealth() throws Exception {
        Object hero = Emu.get("GameCanvas", "level.hero");
        java.lang.reflect.Field health = hero.getClass().getDeclaredField("health");
        health.setAccessible(true);
        health.set(hero, (byte) 40);
        Emu.walk(Emu.DOWN, 5, 6);
        Emu.walk(Emu.RIGHT, 6, 6);
        Emu.press(Emu.DOWN);
        talk(2);
        assertEquals("Healer", Emu.get("GameCanvas", "dialog.title"));
        Emu.press('5');
        assertTrue(Emu.waitFor("GameCanvas", "dialog.state", -1, 3000));
        assertEquals(100, num("level.hero.health"));
    }

    static int num(String path) {
        return Emu.num("GameCanvas", path);
    }

    /** Interacts with the unit ahead (FIRE held until the window opens) and waits for its node. */
    static void talk(int node) {
        Emu.hold(Emu.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return num("dialog.state") != -1;
            }
        });
        shown(node);
    }

    /** Waits until the node is shown and takes keys (step 1 clears the queue). */
    static void shown(final int node) {
        assertTrue("node " + node, Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return num("dialog.state") == 1 && num("dialog.step") > 2 && num("dialog.choice") == node;
            }
        }, 5000));
    }

}
