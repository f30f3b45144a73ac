/*
 * Drives stage play in the emulator and reads game state by field path through Emu and by
 * reflection on unit objects. newGame leaves a fresh stage (1,1) for the first test, and reload
 * brings each later test back to it through enter. Tests run in name order. The waits poll a
 * condition rather than sleeping a fixed time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage play on the new-game stage (1,1), whose units the stage data places (slot: what): 0 hero
 * at (5,5), 2 item at (5,7), 4 lever at (7,5) opening door 5 at (9,6), 6 passcode terminal at
 * (7,4) opening door 7 at (9,3), 9 exit plate at (3,6) to (7,8), 11 walker going to (8,7), 12 trap
 * at (6,3) taking 100 health, 13 trap at (4,7) taking the default 10.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    /**
     * Set by newGame so the first test skips the reload, as the new game has just loaded stage
     * (1,1); reload then clears it.
     */
    private static boolean fresh;

    @BeforeClass
    public static void newGame() {
        Emu.newGame();
        fresh = true;
    }

    /** Every test starts on a freshly loaded stage (1,1). */
    @Before
    public void reload() throws Throwable {
        if (!fresh) {
            enter(1, 1);
        }
        fresh = false;
    }

    @Test
    public void a_walkMovesHeroAndCamera() {
        int ox = Emu.num("GameCanvas", "level.origin.x"), oy = Emu.num("GameCanvas", "level.origin.y");
        Emu.walk(Emu.DOWN, 5, 6);
        // one tile along y moves the map half a tile right and up, and the focus follows the hero
        assertEquals(ox + 16, Emu.num("GameCanvas", "level.origin.x"));
        assertEquals(oy - 8, Emu.num("GameCanvas", "level.origin.y"));
        assertEquals(6, Emu.num("GameCanvas", "level.focus.y"));
    }

    @Test
    public void b_itemIsPickedUp() {
        Emu.walk(Emu.DOWN, 5, 7);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                // Slot 0 of level.slots becomes 2, the item's slot, once the hero takes it, and
                // the item unit's alive field then reads 0.
                return Array.getShort(Emu.get("GameCanvas", "level.slots"), 0) == 2;
            }
        }));
        assertEquals(0, field(unit(2), "alive"));
    }

    @Test
    public void c_leverOpensTheDoor() {
        // The door tile (9,6) reads 1 before the lever and 0 after; the two walks then pass
        // through it to (10,6).
        assertEquals(1, terrain(9, 6));
        Emu.walk(Emu.RIGHT, 6, 5);
        Emu.hold(Emu.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return terrain(9, 6) == 0;
            }
        });
        Emu.walk(Emu.DOWN, 6, 6);
        Emu.walk(Emu.RIGHT, 10, 6);
    }

    @Test
    public void d_passcodeRefusesWrongAndTakesRight() {
        Emu.walk(Emu.UP, 5, 4);
        Emu.walk(Emu.RIGHT, 6, 4);
        // FIRE at the terminal is held until the prompt shows; a wrong one-key code closed with
        // the left soft key leaves phase 0 and door tile (9,3) at 1.
        Emu.hold(Emu.FIRE, prompt(1));
        type("2");
        Emu.hold(Emu.SOFT_LEFT, prompt(0));
        assertEquals(0, field(unit(6), "phase"));
        assertEquals(1, terrain(9, 3));

        Emu.hold(Emu.FIRE, prompt(1));
        // After 3242 the level message reads as checked; closing the prompt then opens the door
        // and sets the terminal's phase to 1.
        type("3242");
        assertEquals("DAGA", Emu.get("GameCanvas", "level.message"));
        Emu.hold(Emu.SOFT_LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return terrain(9, 3) == 0;
            }
        });
        assertEquals(1, field(unit(6), "phase"));
    }

    @Test
    public void dd_blockIsGrabbedFollowsTheHeroAndIsDropped() {
        Emu.walk(Emu.UP, 5, 4);
        Emu.walk(Emu.LEFT, 4, 4);
        // The block sits at (3,4) as terrain 1. Grabbing it clears that tile and sets level.lastId
        // to 8. Dropping it sets lastId back to -1 and writes terrain 1 at (3,3).
        assertEquals(1, terrain(3, 4));
        Emu.hold(Emu.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "level.lastId") == 8;
            }
        });
        assertEquals(0, terrain(3, 4));
        Emu.walk(Emu.UP, 4, 3);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                // Once the hero steps up to (4,3), the block follows to (3,3), one tile to his
                // left.
                Object pos = fieldObject(unit(8), "pos");
                return field(pos, "x") == 3 && field(pos, "y") == 3;
            }
        }));
        Emu.hold(Emu.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "level.lastId") == -1;
            }
        });
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return terrain(3, 3) == 1;
            }
        }));
    }

    @Test
    public void e_scriptedWalkReachesItsTarget() {
        // With no input, unit 11 walks by itself to (8,7), and tile (8,9) reads 0.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                Object pos = fieldObject(unit(11), "pos");
                return field(pos, "x") == 8 && field(pos, "y") == 7;
            }
        }));
        assertEquals(0, terrain(8, 9));
    }

    @Test
    public void f_exitLoadsTheNextStage() {
        Emu.walk(Emu.DOWN, 5, 6);
        // From (5,6), holding LEFT reaches the exit plate at (3,6), which loads stage (7,8), where
        // the hero starts at x 2.
        Emu.hold(Emu.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "stageMinor") == 8;
            }
        });
        assertEquals(7, Emu.num("GameCanvas", "stageMajor"));
        assertTrue(Emu.waitFor("GameCanvas", "state", 14, 10000));
        assertEquals(2, Emu.num("GameCanvas", "level.hero.pos.x"));
    }

    @Test
    public void g_lastExitShowsTheEnding() throws Throwable {
        enter(7, 22);
        // its unit 2 has team 0xFF: units from it on are left out of team queries, such as the
        // plate's
        assertEquals(2, Emu.num("GameCanvas", "level.stageCount"));
        Emu.hold(Emu.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return state() == 17;
            }
        });
        assertEquals(17, state());
    }

    @Test
    public void gg_trapTakesItsDamageAndPlayGoesOn() {
        // The trap at (4,7) takes its default 10, leaving health at 90, while the state stays 14.
        Emu.walk(Emu.LEFT, 4, 5);
        Emu.walk(Emu.DOWN, 4, 7);
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "level.hero.health") == 90;
            }
        }));
        assertEquals(14, state());
    }

    @Test
    public void h_trapKillsTheHeroAndGameOverLeadsToTheMenu() {
        // The route ends on the trap at (6,3). State 15 follows, the hero's action reads -1, and
        // '5' leads to the main menu, state 1.
        Emu.walk(Emu.UP, 5, 4);
        Emu.walk(Emu.RIGHT, 6, 4);
        Emu.walk(Emu.UP, 6, 3);
        assertTrue(Emu.waitFor("GameCanvas", "state", 15, 15000));
        assertEquals(-1, field(Emu.get("GameCanvas", "level.hero"), "action"));
        MenuTest.to('5', 1);
    }

    @Test
    public void i_commandsParseAsTheStageDataWritesThem() throws Exception {
        Object unit = unit(6);
        // Two commands, split on "&#&", land in commandsB. The first is id 16 followed by -1, with
        // its "open!door" text kept upper-cased, the '!' turned into a space, in passcode. The
        // second is four shorts ending in 8.
        Emu.call("Level", "parseUnitData", unit, "016_code;open!door,&#&10_exit;0,7,8,&#&7_lost;");
        short[][] queue = (short[][]) fieldObject(unit, "commandsB");
        assertEquals(2, queue.length);
        assertEquals(16, queue[0][0]);
        assertEquals(-1, queue[0][1]);
        assertEquals("OPEN DOOR", fieldObject(unit, "passcode"));
        assertEquals(4, queue[1].length);
        assertEquals(8, queue[1][3]);
    }

    // ---- helpers ----

    static int state() {
        return Emu.num("GameCanvas", "state");
    }

    /**
     * Loads a stage through state 13, on the display's thread so that no frame is cut. A method
     * handle, as Method.invoke fails from the 16th call of one method in the MIDlet's loader.
     */
    static void enter(final int major, final int minor) throws Throwable {
        Class<?> game = Emu.type("GameCanvas");
        // privateLookupIn gives a lookup with private access to GameCanvas, so the handle reaches
        // the static changeState(byte) whatever its access.
        final MethodHandle changeState = MethodHandles.privateLookupIn(game, MethodHandles.lookup())
                .findStatic(game, "changeState", MethodType.methodType(void.class, byte.class));
        // The wait below counts the load as done only when level holds a different object than
        // this one, the state is 14 and more than two steps have run.
        final Object old = Emu.get("GameCanvas", "level");
        // callSerially runs the stage writes and the state change together on the display's event
        // thread.
        Display.getDisplay(Emu.midlet()).callSerially(new Runnable() {
            public void run() {
                Emu.set("GameCanvas", "stageMajor", (byte) major);
                Emu.set("GameCanvas", "stageMinor", (byte) minor);
                try {
                    changeState.invoke((byte) 13);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertTrue(Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return state() == 14 && Emu.num("GameCanvas", "stepCounter") > 2
                        && Emu.get("GameCanvas", "level") != old;
            }
        }, 10000));
    }

    static boolean until(Callable<Boolean> condition) {
        return Emu.waitFor(condition, 8000);
    }

    /** The prompt takes each held key once and then clears it. */
    static final Callable<Boolean> TAKEN = new Callable<Boolean>() {
        public Boolean call() {
            return Emu.num("GameCanvas", "lastKey") == -10000;
        }
    };

    static Callable<Boolean> prompt(final int shown) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "level.showMessage") == shown;
            }
        };
    }

    /** One press per letter, each left to settle (letters are taken after 600 ms idle). */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Emu.hold(keys.charAt(i), TAKEN);
            // 700 ms is past the 600 ms idle after which a letter is taken, so the next press
            // starts a new letter.
            Emu.sleep(700);
        }
    }

    static int terrain(int x, int y) {
        return ((byte[][]) Emu.get("GameCanvas", "level.terrain"))[x][y];
    }

    static Object unit(int slot) {
        return Array.get(Emu.get("GameCanvas", "level.units"), slot);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    static Field find(Object o, String name) throws NoSuchFieldException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object fieldObject(Object o, String name) {
        try {
            return find(o, name).get(o);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /**
     * Byte and short fields come back widened to int.
     */
    static int field(Object o, String name) {
        return ((Number) fieldObject(o, name)).intValue();
    }
}
