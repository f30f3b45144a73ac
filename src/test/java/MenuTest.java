import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus of one launch, in the order a player meets them: the sound question, the main menu,
 * help, link and exit screens, a new game with its intro pages, the cheat code, the pause menu
 * and the level list; then the rules under them (the save record, the text table's items).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void launch() {
        Emu.start("Idhun");
        assertTrue("sound question", Emu.waitFor("GameCanvas", "stepCounter", 10, 30000));
    }

    @Test
    public void a_soundQuestionAndTheMenuEntryTurnSoundOnAndOff() {
        to(Emu.FIRE, 1);
        expect("soundOn", 0);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        expect("soundOn", 1);
        Emu.press(Emu.FIRE);
        expect("soundOn", 0);
        assertEquals(1, state());
    }

    @Test
    public void b_helpPagesAndTheCodeLockedPage() {
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 4);
        to(Emu.FIRE, 5);
        int pages = texts().length - 1;
        for (int i = 1; i < pages; i++) {
            to('5', 5);
        }
        to('5', 4);
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 6);
        Emu.keys("13791");
        expect("missionsUnlocked", 0);
        Emu.keys("13790");
        expect("missionsUnlocked", 1);
        // open, it pages through all but its three locked-view entries
        for (int i = 1; i < texts().length - 4; i++) {
            to('5', 6);
        }
        to('5', 4);
    }

    @Test
    public void c_linkScreenShowsTheAddressAndGoesBack() {
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 18);
        assertTrue(texts()[3].startsWith("http"));
        Emu.sleep(500);
        to(Emu.SOFT_RIGHT, 4);
        to(Emu.SOFT_RIGHT, 1);
    }

    @Test
    public void d_exitConfirmNoGoesBack() {
        to(Emu.SOFT_RIGHT, 7);
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 1);
    }

    @Test
    public void e_newGameShowsTheIntroPagesThenStage11() {
        to(Emu.FIRE, 2);
        // no level reached yet: the cursor cannot move to the level list
        Emu.press(Emu.DOWN);
        expect("cursor", 0);
        to(Emu.FIRE, 10);
        int pages = texts().length - 1;
        for (int i = 1; i < pages; i++) {
            to('5', 10);
        }
        Emu.press('5');
        assertTrue(Emu.waitFor("GameCanvas", "state", 14, 10000));
        settle();
        expect("stageMajor", 1);
        expect("stageMinor", 1);
        expect("unlockedLevels", 1);
    }

    @Test
    public void f_cheatCodeTogglesPlayAndSkipsTheStageFromThePauseMenu() {
        Emu.keys("91731");
        expect("level.active", 0);
        Emu.keys("91731");
        expect("level.active", 1);
        pause();
        Emu.keys("91731");
        assertTrue(Emu.waitFor("GameCanvas", "stageMinor", 8, 5000));
        expect("stageMajor", 7);
        assertTrue(Emu.waitFor("GameCanvas", "state", 14, 10000));
    }

    @Test
    public void g_pauseMenuResumesTogglesSoundOpensHelpAndLeavesToTheMainMenu() throws Exception {
        pause();
        to(Emu.FIRE, 14);
        pause();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        expect("soundOn", 1);
        Emu.press(Emu.FIRE);
        expect("soundOn", 0);
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 4);
        to(Emu.SOFT_RIGHT, 9);
        Emu.press(Emu.UP);
        expect("cursor", 4);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertTrue("main menu", Emu.waitFor("GameCanvas", "state", 1, 10000));
        settle();
        assertEquals(1, record());
    }

    @Test
    public void h_levelListStopsAtTheLastUnlockedLevel() {
        to(Emu.FIRE, 2);
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 3);
        // one level unlocked: the cursor stays on it
        Emu.press(Emu.RIGHT);
        expect("cursor", 0);
        to(Emu.SOFT_RIGHT, 2);
        Emu.keys("91731");
        expect("unlockedLevels", 8);
        Emu.press(Emu.DOWN);
        to(Emu.FIRE, 3);
        for (int i = 0; i < 9; i++) {
            Emu.press(Emu.RIGHT);
        }
        expect("cursor", 7);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor("GameCanvas", "state", 14, 10000));
        expect("stageMinor", 21);
    }

    @Test
    public void i_saveRecordRoundTrip() throws Exception {
        Emu.set("GameCanvas", "unlockedLevels", (byte) 5);
        for (int mode = 0; mode < 3; mode++) {
            Emu.call("GameCanvas", "manageRecordStore", mode);
        }
        assertEquals(5, record());
        Emu.set("GameCanvas", "unlockedLevels", (byte) 0);
        Emu.call("GameCanvas", "loadSettings");
        expect("unlockedLevels", 5);
        // a missing record leaves the value as it is
        RecordStore.deleteRecordStore("Idhunb");
        Emu.set("GameCanvas", "unlockedLevels", (byte) 3);
        Emu.call("GameCanvas", "loadSettings");
        expect("unlockedLevels", 3);
    }

    @Test
    public void j_textTableItemsEndInHash() {
        Emu.call("GameCanvas", "parseStringTable", "Title#a:b##tail");
        assertArrayEquals(new String[]{"Title", "a:b", ""}, texts());
        Emu.call("GameCanvas", "parseStringTable", "");
        assertNull(texts());
    }

    // ---- helpers ----

    static int state() {
        return Emu.num("GameCanvas", "state");
    }

    static String[] texts() {
        return (String[]) Emu.get("GameCanvas", "stateTexts");
    }

    /**
     * Presses a key and waits for the state it leads to, and for that state's first key polls: a
     * key pressed before them is dropped with the cleared queue.
     */
    static void to(int key, int state) {
        // a key that lands in the frame that clears the queue is lost; a player presses again
        for (int i = 0; i < 3 && (i == 0 || state() != state); i++) {
            Emu.press(key);
            Emu.waitFor("GameCanvas", "state", state, 2000);
        }
        assertEquals("state after " + key, state, state());
        settle();
    }

    /** The field reaches the value in time (a key takes a frame, or longer with sound on). */
    static void expect(String path, int value) {
        assertTrue(path + " " + value, Emu.waitFor("GameCanvas", path, value, 3000));
        Emu.sleep(100);
        assertEquals(path, value, Emu.num("GameCanvas", path));
    }

    static void settle() {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emu.num("GameCanvas", "stepCounter") > 3;
            }
        }, 5000);
    }

    /** The left soft key, held over a frame, pauses stage play. */
    static void pause() {
        settle();
        Emu.hold(Emu.SOFT_LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return state() == 9;
            }
        });
        settle();
    }

    /** Record 1 of "Idhunb", the unlocked level count as decimal text. */
    static int record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Idhunb", false);
        String s = new String(rs.getRecord(1));
        rs.closeRecordStore();
        return Integer.parseInt(s);
    }
}
