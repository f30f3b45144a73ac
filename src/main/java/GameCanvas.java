/*
 * Runs the whole game from one canvas. run() repeats a frame of about 80 ms that asks for a
 * repaint, and paint() acts as a state machine on the byte `state`: each screen polls the key
 * queue that keyPressed fills, updates its own fields and draws. Screens move through changeState
 * and popState, which keep a four-deep history and reload that screen's '#'-separated string table
 * from tm.bin. Images, animations, worlds and texts come from packed resource files whose offset
 * tables are read once and then sliced per entry on demand. Start-up, stage loading and battle
 * set-up spread that work over several frames counted by stepCounter, redraw requests travel
 * through shared static flags, progress goes to a record store, and music and effects share one
 * MIDI Player.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly every field and method is static, so the single instance mainly receives the platform
 * callbacks (paint, keyPressed, keyReleased, hideNotify). It also runs the frame loop as a
 * Runnable and listens to the Player, so that musicBusy is cleared when a track stops or ends.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * The MIDlet. It is used to leave the application, through destroyApp after the loop ends or
     * after a link opens, and to hand a URL to platformRequest in state 18.
     */
    private static Idhun app;
    /**
     * Set by the constructor. playTrack is static and registers this object as the PlayerListener
     * of each new Player.
     */
    private static GameCanvas instance;

    /**
     * Current screen. It is -1 before construction and again as the signal that ends run's loop.
     * Values used here: 0 start-up, 1 main menu, 2 a two-entry menu, 3 level list, 4 a three-entry
     * menu, 5, 6, 10 and 17 text pages, 7 quit prompt, 8 quitting, 9 pause menu, 13 stage loading,
     * 14 play, 15 an end message and 18 the link screen.
     */
    private static byte state = -1;
    /**
     * Previous states, newest at index 0, with -1 in empty slots. All four are -1 only on a first
     * launch, which is how state 0 tells a first launch from a restart.
     */
    private static byte[] stateHistory;

    /**
     * Seeded in the constructor and read only through random(int).
     */
    private static Random random = null;
    /**
     * Valid only between openRecordStore and closeRecordStore. The store holds one record with
     * unlockedLevels as decimal text.
     */
    private static RecordStore recordStore = null;
    /**
     * Code of the most recently pressed key, or -10000 once a key is released or the queue is
     * cleared. Unlike the queue it is not consumed, so paint reads it for held-key effects: the
     * pause key, hold-to-scroll in dialogs and the 1 key for stage jumps.
     */
    static int lastKey;

    /**
     * Four-slot FIFO of pressed keys. keyPressed appends to it and pollKey removes from slot 0.
     */
    private static int[] keyQueue;
    /**
     * Index of the newest queued key, so -1 means empty and 3 means full. Presses that arrive
     * while it is 3 are dropped.
     */
    private static int keyQueueSize;

    /**
     * Image slots indexed by resource id in im.bin, 169 of them as sized by loadImages. A null
     * slot means the image is not loaded. drawSprite and drawFrame skip null slots, so an unloaded
     * image shows nothing instead of failing.
     */
    static Image[] images;
    /**
     * Off-screen buffer the size of viewport. It is translated by (32, 16), so design coordinate
     * (0, 0) lands 32 px right and 16 px down inside the image. Because viewport adds 64 across
     * and 32 down, this leaves a 32 px margin at the left and right and a 16 px margin at the top
     * and bottom.
     */
    static Graphics bufferGraphics = null;
    static Image bufferImage;
    /**
     * A second off-screen image of the same size, without any translation.
     */
    static Graphics backGraphics = null;
    static Image backImage;
    /**
     * Flips between 0 and 1 on every frame in run.
     */
    static byte frameTick = 0;

    /**
     * Assigned only here. When false, run stops calling repaint and paint skips the drawing of
     * each state.
     */
    private static boolean repaintAllowed = true;
    /**
     * Sound preference. It is chosen on the first start-up screen and toggled from the main and
     * pause menus; playSfx and playBgm do nothing while it is false.
     */
    private static boolean soundOn = true;

    /**
     * The one Player used for all sounds. playTrack replaces it and stopTrack closes it, so
     * starting a new track always ends the old one.
     */
    private static Player player;
    /**
     * Track number held by player, -1 before any track. playSfx and playBgm compare against it so
     * that they reuse the same Player for a repeated track instead of building a new one.
     */
    private static byte currentTrack = -1;

    /**
     * Asks the current state to redraw its whole screen on the next paint; the state clears it
     * when it draws.
     */
    static boolean needRedraw = true;
    /**
     * Asks paint to draw the bottom overlay, image 16, after the state's own drawing.
     */
    static boolean needRedrawOverlay = false;
    /**
     * Asks paint to draw the right-hand overlay, which is image 17, or image 40 while a level
     * message shows.
     */
    static boolean needRedrawRight = false;
    /**
     * Asks paint to draw the top overlay, image 18, last of all. It is set on each in-game frame
     * while no level message shows, during an active fight, and by the level unlock in state 2.
     */
    private static boolean pendingOverlay = false;

    /**
     * Frames since the state was entered. paint increments it before dispatching and stops at 10,
     * so a state's first frame sees 1 and loaders can use the values 1 to 9 as steps. changeState
     * and popState reset it to 0.
     */
    private static byte stepCounter = 0;
    /**
     * Selected menu entry on the current screen, reset to 0 by changeState and popState. State 13
     * reuses it as the index of the level whose card is shown while loading, or -1 when no card
     * applies.
     */
    private static byte cursor = 0;
    /**
     * Zeroed by changeState and on every page turn.
     */
    static byte resetCounter = 0;

    /**
     * Size of the two off-screen buffers: the canvas plus 64 px across and 32 px down.
     */
    public static Coord viewport;

    /**
     * Canvas size, -1 until the first call of run measures it. drawLoadingBar does nothing while
     * either value is -1.
     */
    static short screenWidth = -1;
    static short screenHeight = -1;
    /**
     * Top-left corner of the 240x320 design area inside the real canvas. All layout coordinates
     * are in design space and have these added just before drawing.
     */
    static short offsetX, offsetY;

    /**
     * True while a stage was started from the level list through one of its (1, n) entries. State
     * 14 then shows a hint and lets key 1 jump to that level's first regular stage.
     */
    private static boolean stageJumpOffered = false;

    /**
     * Length of the last frame in milliseconds, 80 in the usual case. It times multi-tap text
     * entry and the battle flash.
     */
    static short frameDelta;
    /**
     * Current stage. stageMajor picks the row of GameData.levelData and the entry of worlds.bin,
     * and stageMinor is passed to level.enter. The pair (99, 99) sends state 13 to the ending
     * pages of state 17 instead of loading a stage.
     */
    static byte stageMajor, stageMinor;
    /**
     * The loaded stage, or null outside one. releaseWorld clears it and state 13 creates a new
     * one.
     */
    static Level level = null;
    /**
     * Created once in start-up step 5. dialog.state -1 means no dialog is open.
     */
    private static Dialog dialog = null;
    /**
     * Created once in start-up step 5. battle.mode -1 means no fight is running.
     */
    static Board battle = null;

    /**
     * Number of entries in tm.bin and their absolute byte offsets, both filled by loadTextTable.
     */
    private static short stringCount;
    private static short[] stringOffsets;

    /**
     * Entries of the current state's string table, split at '#', which getText reads for table 5.
     * The table is replaced on every state change and stays null when the state's entry was empty.
     */
    private static String[] stateTexts;

    /**
     * System font, created on first use by whichever drawing or measuring method needs it.
     * fontHeight stays -1 until it is measured.
     */
    static Font font;
    static byte fontHeight = -1;

    /**
     * Whether state 18 treats its URL as handed to the platform. While true, the state shows a
     * message and ignores keys.
     */
    private static boolean linkOpened;

    /**
     * Number of levels reachable from the level list, from 0 to 8. State 13 raises it when a
     * level's first stage loads. It is read from the record store at start-up and written after
     * each stage load and on a restart.
     */
    private static byte unlockedLevels = 0;

    /**
     * Milliseconds since the last multi-tap key press, summed from frameDelta by
     * appendPendingChar.
     */
    private static short idleTimer = 0;
    /**
     * Character code being cycled by repeated presses of one digit key, or -1 when none is
     * pending. appendPendingChar commits it.
     */
    static byte pendingChar = -1;

    /**
     * Colour for system-font text. -1 selects the default colour 16777215 and allows the black
     * outline. The dialog sets 0 for its body text and sets it back to -1 for its title.
     */
    static int textColor = -1;

    private static boolean textInputActive = false;

    /**
     * End offset of each image's bytes, counted from the first byte after the header. Entry i runs
     * from the end of entry i-1 (or from 0) to its own end.
     */
    private static int[] imageOffsets;
    private static short imageCount;

    /**
     * Set by the 1-3-7-9-0 code in state 6. It stays set for the rest of the session and is not
     * saved.
     */
    private static boolean missionsUnlocked = false;

    /**
     * Digits of a secret sequence typed so far, or null when none is in progress. keyPressed and
     * state 6 each drive their own sequence through it, and any wrong digit drops it.
     */
    private static Vector keySequence = null;

    /**
     * Cached design-space positions of the top and bottom overlays, -1 until they are first drawn.
     */
    private static short hudTopY = -1, hudTopX = -1, hudBottomY = -1, hudBottomX = -1;
    /**
     * The dialog setup resets both to -1 so that they are measured again.
     */
    static short hudRightY = -1, hudRightX = -1;

    /**
     * 1 from the moment a track starts until playerUpdate sees it stop or end. playSfx waits for
     * 0, so an effect never cuts into a track that is still playing.
     */
    private static byte musicBusy = 0;

    /**
     * Offset table of an.bin and its count, read once by loadAnimTable, with the same layout as
     * imageOffsets.
     */
    private static int[] animOffsets;
    private static byte animCount;

    /**
     * Animation-set tables from an.bin, indexed by set id 0..68 and filled by loadAnimation. State
     * 13 recreates them for every stage.
     */
    static byte[][] animFrameCounts;
    /**
     * For each set, one row of four shorts per entry, read at the start of the set.
     */
    static short[][][] animParts;
    /**
     * For each set, action, frame and record, four shorts; the first of the four is read from a
     * signed byte.
     */
    static short[][][][][] animFrameParts;
    /**
     * For each set and action, one display time per frame.
     */
    static short[][][] animFrameTimes;

    /**
     * Offset table of worlds.bin (entry end offsets counted after the header) and its entry count.
     * State 13 step 8 uses them to seek to the world of stageMajor.
     */
    static int[] worldOffsets;
    static byte worldCount;

    /**
     * Offset table of missions.bin and its count, read at start-up with the same layout.
     */
    static int[] missionOffsets;
    static byte missionCount;

    /**
     * Position, step and end of the loading bar. With step and end at -1, the next drawLoadingBar
     * recomputes them.
     */
    private static short loadBarPos = 0;
    private static short loadBarStep = -1;
    private static short loadBarEnd = -1;

    /**
     * Seeds the random generator from the current time and starts in state 0 with an empty
     * history, so start-up treats this as a first launch. It also records the instance for Player
     * callbacks. Any exception here is swallowed.
     */
    public GameCanvas(Idhun midlet) {
        try {
            Calendar cal = Calendar.getInstance();
            // Hashing the current date gives a seed that differs between launches.
            random = new Random(cal.getTime().hashCode());

            app = midlet;
            state = 0;
            stateHistory = new byte[4];
            for (int i = 0; i < 4; i++) {
                stateHistory[i] = -1;
            }

            instance = this;
        } catch (Exception ex) {
        }
    }

    /**
     * The frame loop. On its first call it measures the canvas and builds the off-screen buffers.
     * Then, until state becomes -1, it requests a repaint, toggles frameTick, pads each frame to
     * about 80 ms and records frameDelta. When the loop ends it asks the MIDlet to destroy itself.
     */
    public void run() {
        // Both sizes are -1 only before the first measurement, so a second call of run reuses the
        // existing buffers.
        if (screenWidth == -1 && screenHeight == -1) {
            keyQueue = new int[4];
            keyQueueSize = -1;

            // The canvas size is measured once here and kept for the session.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // Centres the 240x320 design area that Level, Unit and Board lay out for; the 176x220
            // screens of this class sit in its top-left corner. A smaller canvas gives negative
            // values, which are clamped to 0 below.
            offsetX = (short) ((screenWidth - 240) / 2);
            offsetY = (short) ((screenHeight - 320) / 2);

            if (offsetX < 0) {
                offsetX = 0;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }

            // The buffers are larger than the canvas by 64 x 32 so that drawing may spill past the
            // visible edges. prepareBuffers rebuilds them with the same formula after a fight
            // freed them.
            viewport = new Coord(screenWidth + 64, screenHeight + 32);
            bufferImage = Image.createImage(viewport.x, viewport.y);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.translate(32, 16);
            backImage = Image.createImage(viewport.x, viewport.y);
            backGraphics = backImage.getGraphics();
        }

        // State 8, and state 18 once its link has opened, set -1 to end this loop.
        while (state != -1) {
            long timeStart = System.currentTimeMillis();

            // repaint only queues a paint. The work of each frame happens in paint on the
            // platform's thread, not here.
            if (repaintAllowed) {
                repaint();
            }

            frameTick++;
            if (frameTick > 1) {
                frameTick = 0;
            }

            long timeAfter = System.currentTimeMillis();
            long sleepTime = timeAfter - timeStart;
            // Pads the frame to 80 ms. If this part of the frame took 30 ms, the thread sleeps 50
            // ms and frameDelta becomes 50 + 30 = 80.
            if (sleepTime < 80L) {
                sleepTime = 80L - sleepTime;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
            }
            frameDelta = (short) (sleepTime + timeAfter - timeStart);
        }

        try {
            // Runs once state is -1. The false argument lets the MIDlet refuse to exit, and any
            // exception is ignored.
            app.destroyApp(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns a pseudo-random value from 0 to i-1. The shifts clear the sign bit so the remainder
     * is never negative: nextInt -5 becomes 2147483643, and 2147483643 % 10 is 3. i must be
     * positive, because 0 throws ArithmeticException.
     */
    static int random(int i) {
        return (random.nextInt() << 1 >>> 1) % i;
    }

    /**
     * Reads unlockedLevels from record 1, which is stored as decimal text. If the store, the
     * record or the number cannot be read, unlockedLevels keeps its current value. The store is
     * closed either way.
     */
    private static void loadSettings() {
        try {
            openRecordStore();
            try {
                // A record longer than this buffer makes getRecord throw, and the value is then
                // left unchanged.
                byte[] buff = new byte[400];
                int len = recordStore.getRecord(1, buff, 0);
                // Integer.parseInt throws on text that is not a number, and the inner catch
                // absorbs it.
                unlockedLevels = (byte) Integer.parseInt(new String(buff, 0, len));
            } catch (Exception ex) {
            }
            // Closing sits outside the inner try, so it runs even when reading fails.
            closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the store by name and creates it when it does not exist. A failure leaves recordStore
     * as it was.
     */
    private static void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("Idhunb", true);
        } catch (Exception ex) {
        }
    }

    /**
     * Errors are ignored, including for a store that is already closed.
     */
    private static void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Mode 0 deletes the whole store, provided the device reports any stores at all, and reopens
     * it empty. Mode 1 appends unlockedLevels as decimal text, and every other mode closes the
     * store. Callers run 0, 1 and 2 in that order, so the store ends up with one fresh record; in
     * a newly created store that record gets id 1, the id loadSettings reads. Start-up also passes
     * 3 to 6, which only close it again.
     */
    private static void manageRecordStore(int mode) throws RecordStoreException {
        switch (mode) {
            case 0:
                try {
                    if (RecordStore.listRecordStores() != null) {
                        RecordStore.deleteRecordStore("Idhunb");
                    }
                } catch (Exception ex) {
                }
                // The store is created again because openRecordStore asks for creation.
                openRecordStore();
                break;

            case 1: {
                // Text form such as "5", which loadSettings parses back with Integer.parseInt.
                String data = "" + unlockedLevels;
                byte[] bytes = data.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
                break;
            }
            default:
                closeRecordStore();
                break;
        }
    }

    /**
     * Each call adds frameDelta to idleTimer. Once more than 600 ms have passed since the last
     * multi-tap press and a letter is pending, the letter is appended and the whole string is
     * upper-cased; for example "AB" with pendingChar 99 becomes "ABC". Otherwise s comes back
     * unchanged. An overlay redraw is requested on every call.
     */
    public static String appendPendingChar(String s) {
        idleTimer += frameDelta;
        if (idleTimer > 600 && pendingChar != -1) {
            idleTimer = 0;
            s += "" + ((char) pendingChar);
            s = s.toUpperCase();
            pendingChar = -1;
            needRedraw = true;
        }
        needRedrawOverlay = true;
        return s;
    }

    /**
     * Applies one key to a text of at most 15 characters using phone multi-tap. Each digit key
     * from 2 to 9 cycles pendingChar through its letters and restarts the 600 ms timer that
     * appendPendingChar reads, and key -7 deletes the last committed character. Letters go only
     * into pendingChar; appendPendingChar adds them to the string. Other keys leave the text
     * unchanged.
     */
    public static String applyTextKey(int key, String str) {
        switch (key) {
            // Deleting a character also requests the right-hand overlay once the text has become
            // empty.
            case -7:
                if (str.length() > 0) {
                    str = str.substring(0, str.length() - 1);
                    needRedraw = true;
                    needRedrawOverlay = true;

                    if (str.length() <= 0) {
                        needRedrawRight = true;
                    }
                }
                break;
            // Key 2 cycles a, b and c (codes 97 to 99). The first press picks 97, and later
            // presses step up and wrap from 99 back to 97. Keys 3 to 6 and 8 work the same way
            // over their own three letters.
            case 50:
                // At 15 characters the press changes nothing but still triggers a redraw.
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 97;
                    } else {
                        pendingChar++;
                        if (pendingChar > 99) {
                            pendingChar = 97;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            case 51:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 100;
                    } else {
                        pendingChar++;
                        if (pendingChar > 102) {
                            pendingChar = 100;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            case 52:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 103;
                    } else {
                        pendingChar++;
                        if (pendingChar > 105) {
                            pendingChar = 103;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            case 53:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 106;
                    } else {
                        pendingChar++;
                        if (pendingChar > 108) {
                            pendingChar = 106;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            case 54:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 109;
                    } else {
                        pendingChar++;
                        if (pendingChar > 111) {
                            pendingChar = 109;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            // Keys 7 and 9 cycle four letters each, codes 112 to 115 and 119 to 122.
            case 55:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 112;
                    } else {
                        pendingChar++;
                        if (pendingChar > 115) {
                            pendingChar = 112;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            case 56:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 116;
                    } else {
                        pendingChar++;
                        if (pendingChar > 118) {
                            pendingChar = 116;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            case 57:
                if (str.length() < 15) {
                    idleTimer = 0;
                    if (pendingChar == -1) {
                        pendingChar = 119;
                    } else {
                        pendingChar++;
                        if (pendingChar > 122) {
                            pendingChar = 119;
                        }
                    }
                }
                needRedraw = true;
                needRedrawOverlay = true;
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * Returns -10000 while nothing is queued. It takes slot 0 and moves the later presses down a
     * slot. After clearKeyQueue the count is -1, so the first press after a clear lands in slot 0.
     */
    public static int pollKey() {
        if (keyQueueSize < 0) {
            return -10000;
        }
        // Slot 0 always holds the oldest queued press.
        int key = keyQueue[0];
        // Shifts slots 1 to 3 down. Slot 3 keeps an old copy, but keyQueueSize no longer counts
        // it.
        System.arraycopy(keyQueue, 1, keyQueue, 0, 3);
        keyQueueSize--;
        return key;
    }

    /**
     * Drops all queued presses and forgets the held key. States call it on entry so that a key
     * pressed on the previous screen does not act on the new one.
     */
    public static void clearKeyQueue() {
        for (int i = 0; i < 4; i++) {
            keyQueue[i] = -10000;
        }
        lastKey = -10000;
        keyQueueSize = -1;
    }

    /**
     * Maps Canvas game actions to the digit codes the states test for: UP to 50, LEFT to 52, RIGHT
     * to 54, DOWN to 56 and FIRE to 53. Anything else becomes -10000, the value pollKey also uses
     * for an empty queue.
     */
    private static int mapGameAction(int action) {
        switch (action) {
            case 1:
                return 50;
            case 2:
                return 52;
            case 5:
                return 54;
            case 6:
                return 56;
            case 8:
                return 53;
            default:
                return -10000;
        }
    }

    /**
     * Normalises the raw key code, feeds the secret-code detector, then records the code as
     * lastKey and appends it to the queue. Codes of 35 and above, which include '#', '*' and the
     * digit keys, pass through unchanged. Smaller codes are folded into the two action codes -6
     * and -7, or into a digit code through mapGameAction.
     */
    public void keyPressed(int keyCode) {
        try {
            if (keyCode < 35) {
                switch (keyCode) {
                    // Codes 22 and -22 become -7 when they carry no game action, and 21 and -21
                    // become -6 in the same case. The states treat -7 as back and -6 as confirm.
                    case -22:
                    case 22:
                        if (getGameAction(keyCode) == 0) {
                            keyCode = -7;
                        } else {
                            keyCode = mapGameAction(getGameAction(keyCode));
                        }
                        break;
                    case -21:
                    case 21:
                        if (getGameAction(keyCode) == 0) {
                            keyCode = -6;
                        } else {
                            keyCode = mapGameAction(getGameAction(keyCode));
                        }
                        break;
                    // -6 and -7 are already in the form the states expect.
                    case -7:
                    case -6:
                        break;
                    // -4 and -1 become -7 and -6 only when the device reports FIRE for them.
                    // Otherwise they go through mapGameAction like the other keys.
                    case -4:
                        if (getGameAction(keyCode) == 8) {
                            keyCode = -7;
                        } else {
                            keyCode = mapGameAction(getGameAction(keyCode));
                        }
                        break;
                    case -1:
                        if (getGameAction(keyCode) == 8) {
                            keyCode = -6;
                        } else {
                            keyCode = mapGameAction(getGameAction(keyCode));
                        }
                        break;
                    // Any other code below 35, such as an arrow key, is translated by its game
                    // action into 50, 52, 54 or 56, so every screen can test one code per
                    // direction.
                    default:
                        keyCode = mapGameAction(getGameAction(keyCode));
                        break;
                }
            }
            // cheat sequence 9-1-7-3-1; state 6 reads these keys for its own code
            if ((level != null && state != 6 || state == 2 || state == 9) && (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57)) {
                // The sequence may only start with 9 (code 57). keySequence.size() is the number
                // of correct digits typed so far, and each case checks the next expected digit.
                if (keySequence == null) {
                    if (keyCode == 57) {
                        keySequence = new Vector();
                        keySequence.addElement(new Integer(keyCode));
                    }
                } else {
                    switch (keySequence.size()) {
                        case 1:
                            if (keyCode != 49) {
                                keySequence.removeAllElements();
                                keySequence = null;
                                break;
                            } else {
                                keySequence.addElement(new Integer(keyCode));
                                break;
                            }
                        case 2:
                            if (keyCode != 55) {
                                keySequence.removeAllElements();
                                keySequence = null;
                                break;
                            } else {
                                keySequence.addElement(new Integer(keyCode));
                                break;
                            }
                        case 3:
                            if (keyCode != 51) {
                                keySequence.removeAllElements();
                                keySequence = null;
                                break;
                            } else {
                                keySequence.addElement(new Integer(keyCode));
                                break;
                            }
                        // The fifth digit, 1, completes the code.
                        case 4:
                            if (keyCode != 49) {
                                if (keySequence != null) {
                                    keySequence.removeAllElements();
                                    keySequence = null;
                                }
                                break;
                            } else {
                                // The effect depends on the screen. State 2 unlocks all eight
                                // levels, state 9 jumps to the next stage, and any other screen
                                // with a loaded level toggles level.active.
                                playSfx(3);
                                switch (state) {
                                    case 2:
                                        unlockedLevels = 8;
                                        needRedraw = true;
                                        needRedrawOverlay = true;
                                        pendingOverlay = true;
                                        break;
                                    // Each branch maps the current stage to the next one and
                                    // reloads through state 13. Repeating the code from (1, 1)
                                    // walks through (7, 8), (1, 9), (0, 0), (11, 13), (0, 14), (3,
                                    // 3), (10, 12), (3, 5) and (1, 15). A stage that is not listed
                                    // leaves the pair unchanged and only clears the sequence.
                                    case 9:
                                        // skips to the next stage
                                        if (keySequence != null) {
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                        }
                                        // The return skips the queueing at the end, so the final 1
                                        // is not delivered to any screen. changeState then clears
                                        // the queue and lastKey as well.
                                        lastKey = -1;
                                        if (stageMajor == 1 && stageMinor == 1) {
                                            stageMajor = 7;
                                            stageMinor = 8;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 7 && stageMinor == 8) {
                                            stageMajor = 1;
                                            stageMinor = 9;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 1 && stageMinor == 9) {
                                            stageMajor = 0;
                                            stageMinor = 0;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 0 && stageMinor == 0) {
                                            stageMajor = 11;
                                            stageMinor = 13;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 11 && stageMinor == 13) {
                                            stageMajor = 0;
                                            stageMinor = 14;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 0 && stageMinor == 14) {
                                            stageMajor = 3;
                                            stageMinor = 3;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 3 && stageMinor == 3) {
                                            stageMajor = 10;
                                            stageMinor = 12;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 10 && stageMinor == 12) {
                                            stageMajor = 3;
                                            stageMinor = 5;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 3 && stageMinor == 5) {
                                            stageMajor = 1;
                                            stageMinor = 15;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 4 && stageMinor == 4) {
                                            stageMajor = 1;
                                            stageMinor = 16;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 6 && stageMinor == 7) {
                                            stageMajor = 2;
                                            stageMinor = 2;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 2 && stageMinor == 2) {
                                            stageMajor = 1;
                                            stageMinor = 17;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 8 && stageMinor == 10) {
                                            stageMajor = 5;
                                            stageMinor = 6;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 5 && stageMinor == 6) {
                                            stageMajor = 8;
                                            stageMinor = 18;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        if (stageMajor == 9 && stageMinor == 11) {
                                            stageMajor = 7;
                                            stageMinor = 22;
                                            changeState((byte) 13);
                                            return;
                                        }
                                        break;
                                    default:
                                        // Within a stage, the code flips level.active.
                                        level.active = !level.active;
                                        break;
                                }
                                // The sequence is dropped after each completed code, so the next
                                // code has to start from 9 again.
                                if (keySequence == null) {
                                    break;
                                }
                                keySequence.removeAllElements();
                                keySequence = null;
                                break;
                            }
                        default:
                            keySequence.removeAllElements();
                            keySequence = null;
                            break;
                    }
                }
            }

            // Every key is stored, including the -10000 produced for unmapped keys; pollKey
            // returns that value exactly as if nothing were queued.
            lastKey = keyCode;
            // Once four presses are waiting, further presses are lost until a state polls.
            if (keyQueueSize < 3) {
                keyQueueSize++;
                keyQueue[keyQueueSize] = keyCode;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any release clears lastKey, even while another key is still held down.
     */
    public void keyReleased(int keyCode) {
        lastKey = -10000;
    }

    /**
     * Reads the header of tm.bin: a 4-byte count, then one 4-byte offset per entry. The stored
     * offsets count from the end of that header, so count × 4 + 4 is added to make them absolute;
     * with 20 entries, an offset of 0 becomes 84. They are kept as shorts, so the file must stay
     * below 32768 bytes.
     */
    private static void loadTextTable() throws IOException {
        InputStream reader;
        // Any class can anchor getResourceAsStream for an absolute path; String's class is used
        // here.
        reader = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin");
        stringOffsets = new short[stringCount = (short) readInt(reader)];
        for (int i = 0; i < stringCount; i++) {
            stringOffsets[i] = (short) (readInt(reader) + (stringCount << 2) + 4);
        }
        reader.close();
    }

    /**
     * Returns entry i of tm.bin as UTF-8 text. Entry i runs from its own offset to the offset of
     * entry i+1, so i must be below stringCount - 1. Each call opens a fresh stream and skips to
     * the start of the entry.
     */
    private static String readText(int i) throws IOException {
        InputStream reader;
        reader = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin");
        reader.skip(stringOffsets[i]);
        // The byte count is the gap to the next entry's offset.
        byte[] data = new byte[stringOffsets[i + 1] - stringOffsets[i]];
        reader.read(data);
        reader.close();
        return new String(data, "UTF-8");
    }

    /**
     * Splits text at each '#' into stateTexts, releasing the previous table first. The text must
     * end with '#'. For a trailing piece without one, indexOf returns -1 and substring throws, so
     * that piece is dropped: "Menu#Play#" gives two entries and "Menu#Play" gives one. An empty
     * text leaves stateTexts null.
     */
    private static void parseStringTable(String text) {
        Vector items = new Vector();
        try {
            while (!text.equals("")) {
                items.addElement(new String(text.substring(0, text.indexOf("#"))));
                // Cuts the consumed entry and its '#' off the front, and repeats until nothing is
                // left.
                text = text.substring(text.indexOf("#") + "#".length(), text.length());
            }
        } catch (Exception ex) {
        }
        try {
            // The old table is released before the new array is built, so both are not held at
            // once.
            stateTexts = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (items.size() > 0) {
            short count;
            stateTexts = new String[count = (short) items.size()];
            for (int i = 0; i < count; i++) {
                stateTexts[i] = new String((String) items.elementAt(i));
            }
        }
    }

    /**
     * Returns entry minor of table 0, 1 or 2 from LocaleText, decoded as UTF-8, or entry mid of
     * the current state's table for table 5, where minor is ignored. Any other table, an index out
     * of range, or a state table that is null gives an empty string instead of an exception.
     */
    static String getText(int table, int minor, int mid) {
        String result = "";
        try {
            switch (table) {
                case 0:
                    result = new String(LocaleText.general[minor], "UTF-8");
                    break;

                case 1:
                    result = new String(LocaleText.interfaceTexts[minor], "UTF-8");
                    break;

                case 2:
                    result = new String(LocaleText.battleTexts[minor], "UTF-8");
                    break;

                case 5:
                    if (stateTexts != null) {
                        result = stateTexts[mid];
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads a big-endian 16-bit value and sign-extends it through the short cast, so the bytes
     * 0xFF, 0xFE give -2. Read failures pass through sneakyThrow unchecked.
     */
    static int readShort(InputStream s) {
        try {
            short i = 0;
            i = (short) (i | (s.read() << 8));
            i = (short) (i | s.read());
            return i;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a big-endian 32-bit value; the bytes 0, 0, 1 and 44 give 300. Each read returns 0 to
     * 255, so no sign correction is needed.
     */
    static int readInt(InputStream s) {
        try {
            int i = 0;
            i |= (s.read() << 24);
            i |= (s.read() << 16);
            i |= (s.read() << 8);
            i |= s.read();
            return i;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a 16-bit length and then that many bytes, decoded with the platform's default
     * encoding. A negative length makes the array allocation throw.
     */
    static String readUtfString(InputStream s) {
        try {
            byte[] bytes = new byte[readShort(s)];
            s.read(bytes);
            return new String(bytes);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the column of c in the bitmap font strips. Digits, punctuation, the inverted marks
     * and Ñ have fixed slots, and other characters count from 'A' as 0. The same index is returned
     * for every fontId.
     */
    private static int glyphIndex(char c, byte fontId) {
        switch (c) {
            case '!':
                return 47;
            case '"':
                return 49;
            case '\'':
                return 48;
            case '(':
                return 50;
            case ')':
                return 51;
            case ',':
                return 29;
            case '-':
                return 43;
            case '.':
                return 31;
            case '0':
                return 42;
            case '1':
                return 33;
            case '2':
                return 34;
            case '3':
                return 35;
            case '4':
                return 36;
            case '5':
                return 37;
            case '6':
                return 38;
            case '7':
                return 39;
            case '8':
                return 40;
            case '9':
                return 41;
            case ':':
                return 32;
            case ';':
                return 30;
            case '<':
                return 27;
            case '>':
                return 28;
            case '?':
                return 45;
            case '\u00a1':
                return 46;
            case '\u00bf':
                return 44;
            case '\u00d1':
                return 14;
            default:
                break;
        }
        // letters after N are shifted by one to make room for the N with tilde
        int index = c - 65;
        // For example, 'N' gives 13 and stays 13, while 'O' gives 14 and becomes 15, because slot
        // 14 holds Ñ.
        if (index > 13) {
            index++;
        }
        return index;
    }

    /**
     * Advance width of c in bitmap font 7, 8 or 9, looked up through glyphIndex in that font's
     * width table, with a fixed space width of 5, 4 or 3. Any other id, including -1, uses the
     * system font.
     */
    private static int glyphWidth(char c, byte fontId) {
        try {
            switch (fontId) {
                case 7:
                    if (c == ' ') {
                        return 5;
                    }
                    return GameData.narrowWidths[glyphIndex(c, fontId)];
                case 8:
                    if (c == ' ') {
                        return 4;
                    }
                    return GameData.mediumWidths[glyphIndex(c, fontId)];
                case 9:
                    if (c == ' ') {
                        return 3;
                    }
                    return GameData.wideWidths[glyphIndex(c, fontId)];
                default:
                    return font.charWidth(c);
            }
        } catch (Exception ex) {
            // An index outside the width table, as for an unlisted symbol, gives a width of 0.
            return 0;
        }
    }

    /**
     * Width of str in fontId. For a bitmap font it sums glyph widths; for -1 it sums system-font
     * character widths, creating the system font on first use.
     */
    private static int textWidth(String str, byte fontId) {
        int width = 0;
        int len = str.length();
        if (fontId != -1) {
            for (int i = 0; i < len; i++) {
                width += glyphWidth(str.charAt(i), fontId);
            }
            return width;
        }
        if (font == null) {
            font = Font.getFont(0, 0, 8);
            fontHeight = (byte) font.getHeight();
        }
        for (int i = 0; i < len; i++) {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * System-font width of str; the second argument has no effect.
     */
    private static int defaultTextWidth(String str, int ignored) {
        int width = 0;
        int len = str.length();
        if (font == null) {
            font = Font.getFont(0, 0, 8);
            fontHeight = (byte) font.getHeight();
        }
        for (int i = 0; i < len; i++) {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * Maps the bitmap font ids 7, 8 and 9 to -1, the system font. drawAlignedText,
     * drawWrappedText, drawLoadingBar and drawSlotLabel pass their font id through it, so text
     * requested in those three fonts is drawn in the system font.
     */
    private static byte normalizeFontId(byte fontId) {
        switch (fontId) {
            case 7:
                return -1;
            case 8:
                return -1;
            case 9:
                return -1;
            default:
                return fontId;
        }
    }

    /**
     * Line height of a font: the measured system-font height for -1, fixed heights of 15, 10 and
     * 11 for 7, 8 and 9, and 0 for anything else. Every caller here normalises the id first, so
     * they all get the system-font height.
     */
    private static byte fontLineHeight(byte fontId) {
        switch (fontId) {
            case -1:
                if (font == null) {
                    font = Font.getFont(0, 0, 8);
                }
                if (fontHeight == -1) {
                    fontHeight = (byte) font.getHeight();
                }
                return fontHeight;
            case 7:
                return 15;
            case 8:
                return 10;
            case 9:
                return 11;
            default:
                return 0;
        }
    }

    /**
     * Draws str in the system font, centred on design x 88 (half of the 176-pixel screen width) at
     * design y; the x and align arguments do not move it. Returns the left edge in design space.
     */
    private static int drawCenteredText(Graphics gfx, String str, int x, int y, int align, Coord min, Coord max, int color) {
        int width = defaultTextWidth(str, 0);
        gfx.setFont(Font.getFont(0, 0, 8));
        int drawX = 88 - (width >> 1) + offsetX;
        int drawY = y + offsetY;
        gfx.setClip(offsetX, offsetY, 240, 320);
        // The outline is four black copies shifted one pixel in each direction. It is drawn only
        // when GameData.outlined is set and no explicit textColor is in force.
        if (GameData.outlined && textColor == -1) {
            gfx.setColor(0);
            gfx.drawString(str, drawX - 1, drawY, 20);
            gfx.drawString(str, drawX + 1, drawY, 20);
            gfx.drawString(str, drawX, drawY - 1, 20);
            gfx.drawString(str, drawX, drawY + 1, 20);
        }
        if (textColor != -1) {
            gfx.setColor(textColor);
        } else {
            gfx.setColor(16777215);
        }
        gfx.drawString(str, drawX, drawY, 20);
        return drawX - offsetX;
    }

    /**
     * Draws one line of text at design (x, y) and returns its left edge in design space. align 1
     * centres on x and 2 right-aligns; 4 and 5 do the same but treat x and y as raw canvas
     * coordinates. A color other than -1 fills a box behind the text, which the menus use to mark
     * the selected entry. Ids 7, 8 and 9 take the system-font branch because of normalizeFontId,
     * and the glyph-strip branch handles any other id.
     */
    static int drawAlignedText(Graphics g, String text, int x, int y, byte fontId, int align, Coord min, Coord max, int color) {
        int charX = 0;
        byte glyphFont = normalizeFontId(fontId);
        if (glyphFont == -1) {
            int textW = defaultTextWidth(text, 0);
            g.setFont(font);
            if (fontHeight == -1) {
                if (font == null) {
                    font = Font.getFont(0, 0, 8);
                }
                fontHeight = (byte) font.getHeight();
            }
            // Example: text 60 px wide with align 1 at x 88 starts at x 58.
            switch (align) {
                case 1:
                    x -= textW >> 1;
                    break;
                case 2:
                    x -= textW;
                    break;
                case 4:
                    x -= textW >> 1;
                    // Align 4 and 5 continue as 3, which skips both the design offset and the clip
                    // reset below.
                    align = 3;
                    break;
                case 5:
                    x -= textW;
                    align = 3;
                    break;
                default:
                    break;
            }
            // With a clip box, min and max are design-space corners; without one, the clip is the
            // whole 240x320 design area.
            if (align != 3) {
                x += offsetX;
                y += offsetY;
                if (min != null && max != null) {
                    g.setClip(offsetX + min.x, offsetY + min.y, max.x - min.x, max.y - min.y);
                } else {
                    g.setClip(offsetX, offsetY, 240, 320);
                }
            }
            if (color != -1) {
                g.setColor(color);
                // The outlined box is one pixel larger on each side, so the black outline stays
                // inside it.
                if (GameData.outlined) {
                    g.fillRect(x - 1, y - 1, textW + 2, fontHeight + 2);
                } else {
                    g.fillRect(x, y, textW, fontHeight);
                }
            }
            if (GameData.outlined && textColor == -1) {
                g.setColor(0);
                g.drawString(text, x - 1, y, 20);
                g.drawString(text, x + 1, y, 20);
                g.drawString(text, x, y - 1, 20);
                g.drawString(text, x, y + 1, 20);
            }
            if (textColor != -1) {
                g.setColor(textColor);
            } else {
                g.setColor(16777215);
            }
            g.drawString(text, x, y, 20);
            // Converted back to design space for the caller.
            return x - offsetX;
        }
        // Bitmap branch. Each glyph is cut out of one horizontal strip image by clipping to its
        // cell and drawing the whole strip shifted left.
        int textW = textWidth(text, glyphFont);
        switch (align) {
            case 1:
                x -= textW >> 1;
                break;
            case 2:
                x -= textW;
                break;
            case 4:
                x -= textW >> 1;
                align = 3;
                break;
            case 5:
                x -= textW;
                align = 3;
                break;
            default:
                break;
        }
        if (color != -1) {
            g.setClip(offsetX, offsetY, 240, 320);
            g.setColor(color);
            g.fillRect(x + offsetX, y + offsetY, textW, fontLineHeight(glyphFont));
        }
        int textLen = text.length();
        for (int i = 0; i < textLen; i++) {
            char currentChar = text.charAt(i);
            int charW = glyphWidth(currentChar, glyphFont);
            if (currentChar != ' ') {
                int glyphX = x + charX;
                int glyphY = y;
                int spriteIndex = glyphIndex(currentChar, glyphFont);
                int fontOffset = 0;
                // For the three width tables, a glyph's x in the strip is the sum of the widths of
                // all earlier glyphs. For index 2, with widths 6 and 5 before it, the strip is
                // drawn 11 px to the left.
                switch (glyphFont) {
                    case 7:
                        for (int slot = 0; slot < spriteIndex; slot++) {
                            fontOffset += GameData.narrowWidths[slot];
                        }
                        break;

                    case 8:
                        for (int slot = 0; slot < spriteIndex; slot++) {
                            fontOffset += GameData.mediumWidths[slot];
                        }
                        break;

                    case 9:
                        for (int slot = 0; slot < spriteIndex; slot++) {
                            fontOffset += GameData.wideWidths[slot];
                        }
                        break;

                    default:
                        break;
                }
                // A cell height of 220 applies to ids that have no fixed height.
                int glyphH = 220;
                Coord clipStart = null;
                Coord clipEnd = null;
                // Align 3 leaves the glyph in raw canvas coordinates and skips all clipping
                // against the design area.
                if (align != 3) {
                    glyphX += offsetX;
                    glyphY += offsetY;
                }
                if (min != null) {
                    clipStart = new Coord(min.x + offsetX, min.y + offsetY);
                }
                if (max != null) {
                    clipEnd = new Coord(max.x + offsetX, max.y + offsetY);
                }
                short glyphW = (short) charW;
                switch (glyphFont) {
                    case 7:
                        glyphH = 15;
                        break;
                    case 8:
                        glyphH = 10;
                        break;
                    case 9:
                        glyphH = 11;
                        break;
                    default:
                        break;
                }
                // The clip starts as the glyph cell and is cut down to the design area and then to
                // the min and max corners, so a partly hidden line is trimmed glyph by glyph.
                short clipX = (short) glyphX;
                short clipW = glyphW;
                short clipY = (short) glyphY;
                short clipH = (short) glyphH;
                if (align != 3) {
                    if (glyphX < offsetX) {
                        clipX = offsetX;
                        clipW = (short) (glyphW - (offsetX - glyphX));
                    }
                    if (glyphY < offsetY) {
                        clipY = offsetY;
                        clipH = (short) (glyphH - (offsetY - glyphY));
                    }
                    if (clipX + clipW > 240 + offsetX) {
                        clipW = (short) (240 + offsetX - clipX);
                    }
                    if (clipY + clipH > 320 + offsetY) {
                        clipH = (short) (320 + offsetY - clipY);
                    }
                    if (min != null) {
                        if (clipX < clipStart.x) {
                            clipX = clipStart.x;
                            clipW = (short) (charW - (clipStart.x - glyphX));
                        }
                        if (clipY < clipStart.y) {
                            clipY = clipStart.y;
                            clipH = (short) (glyphH - (clipStart.y - glyphY));
                        }
                    }
                    if (max != null) {
                        if (clipX + clipW > clipEnd.x) {
                            clipW = (short) (clipEnd.x - clipX);
                        }
                        if (clipY + clipH > clipEnd.y) {
                            clipH = (short) (clipEnd.y - clipY);
                        }
                    }
                }
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(images[glyphFont], glyphX - fontOffset, glyphY, 0);
            }
            // A space draws nothing but still advances by its width.
            charX += charW;
        }
        // x here is already the aligned left edge in design space.
        return x;
    }

    /**
     * Word-wraps str into lines no wider than width - 4, drawing each through drawAlignedText when
     * draw is true, and returns the y just below the last line. Lines are lineH + 1 apart, where
     * lineH is the height of the normalised font. Breaks happen only at spaces. take, when given,
     * limits drawing to lines whose y lies between take.x - lineH and take.y + lineH, while y
     * still advances for hidden lines. Lines before firstLine are skipped without moving y.
     */
    static short drawWrappedText(boolean draw, Graphics g, String str, int x, int y, int width, byte fontId, byte align, Coord clipMin, Coord clipMax, byte lineFlag, Coord take, int firstLine) {
        int pos = 0;
        String line = "";
        String word = "";
        // Fonts 7, 8 and 9 normalise to the system font, so widths and heights come from it.
        byte fontFixed = normalizeFontId(fontId);
        byte lineH = fontLineHeight(fontFixed);
        int maxW = width - 4;
        // Centred text is anchored at the middle of the box: x 12 with width 153 gives maxW 149
        // and an anchor at 12 + 74 = 86.
        switch (align) {
            case 1:
            case 4:
                x += maxW >> 1;
                break;

            default:
                break;
        }
        // wordW is the width of line, spaces included. word is line up to its last space, and is
        // empty right after a break.
        int wordW = 0;
        int lineNo = 0;
        // Trace with 5 px letters, 3 px spaces and maxW 40 on "aaa bbb ccc d". At the space after
        // "bbb", width 33 fits, so word becomes "aaa bbb". At the space after "ccc", width 51 does
        // not fit, so "aaa bbb" is drawn and line becomes "ccc " at width 18. The final "d" then
        // draws "ccc d" on the next line.
        do {
            // str must not be empty, because charAt(0) on an empty string throws.
            char c = str.charAt(pos++);
            // The last character is never appended by the loop body. This block adds it, flushes
            // whatever remains, and returns.
            if (pos >= str.length()) {
                // If the final line is too wide, it is split at its last break point in the same
                // way as the space handling below.
                if (wordW > maxW) {
                    if (word.length() > 0) {
                        if (lineNo >= firstLine) {
                            if (draw) {
                                boolean visible = true;
                                // take.x and take.y act as the top and bottom of a visible band.
                                // The dialog passes (168, 215), so with a 14 px font only lines
                                // from y 154 to 229 are drawn.
                                if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                    visible = false;
                                }
                                if (visible) {
                                    drawAlignedText(g, word, x, y, fontFixed, align, clipMin, clipMax, -1);
                                }
                            }
                            line = new StringBuffer().append(line.substring(word.length() + 1)).append(c).append(" ").toString();
                            y += lineH + 1;
                        }
                        if (draw) {
                            boolean visible = true;
                            if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                visible = false;
                            }
                            if (visible) {
                                drawAlignedText(g, line, x, y, fontFixed, align, clipMin, clipMax, -1);
                            }
                        }
                    } else {
                        String rest = new StringBuffer().append(line).append(c).toString();
                        if (rest.lastIndexOf(32) != -1) {
                            if (lineNo >= firstLine) {
                                if (draw) {
                                    boolean visible = true;
                                    if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                        visible = false;
                                    }
                                    if (visible) {
                                        drawAlignedText(g, rest.substring(0, rest.lastIndexOf(32)), x, y, fontFixed, align, clipMin, clipMax, -1);
                                    }
                                }
                                y += lineH + 1;
                            }
                            if (draw) {
                                boolean visible = true;
                                if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                    visible = false;
                                }
                                if (visible) {
                                    drawAlignedText(g, rest.substring(rest.lastIndexOf(32) + 1, rest.length()), x, y, fontFixed, align, clipMin, clipMax, -1);
                                }
                            }
                        } else if (draw) {
                            boolean visible = true;
                            if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                visible = false;
                            }
                            if (visible) {
                                drawAlignedText(g, rest, x, y, fontFixed, align, clipMin, clipMax, -1);
                            }
                        }
                    }
                } else {
                    String rest = new StringBuffer().append(line).append(c).toString();
                    if (draw) {
                        boolean visible = true;
                        if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                            visible = false;
                        }
                        if (visible) {
                            drawAlignedText(g, rest, x, y, fontFixed, align, clipMin, clipMax, -1);
                        }
                    }
                }
                // The returned y leaves a line's spacing below the last line, so callers can chain
                // blocks of text.
                return (short) (y + lineH + 1);
            }
            if (c != ' ') {
                line = new StringBuffer().append(line).append(c).toString();
                wordW += glyphWidth(c, fontFixed);
            } else if (wordW > maxW) {
                if (word.length() > 0) {
                    if (lineNo >= firstLine) {
                        if (draw) {
                            boolean visible = true;
                            if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                visible = false;
                            }
                            if (visible) {
                                lineNo++;
                                drawAlignedText(g, word, x, y, fontFixed, align, clipMin, clipMax, -1);
                            }
                        }
                        y += lineH + 1;
                    } else {
                        lineNo++;
                    }
                    // The carried text is the overflowing word plus a space, and its width is
                    // measured again from scratch.
                    line = new StringBuffer().append(line.substring(word.length() + 1)).append(" ").toString();
                    wordW = textWidth(line, fontFixed);
                    word = "";
                } else if (line.lastIndexOf(32) != -1) {
                    if (lineNo >= firstLine) {
                        if (draw) {
                            boolean visible = true;
                            if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                visible = false;
                            }
                            if (visible) {
                                lineNo++;
                                drawAlignedText(g, line.substring(0, line.lastIndexOf(32)), x, y, fontFixed, align, clipMin, clipMax, -1);
                            }
                        }
                        y += lineH + 1;
                    } else {
                        lineNo++;
                    }
                    line = new StringBuffer().append(line.substring(line.lastIndexOf(32) + 1, line.length())).append(" ").toString();
                    wordW = textWidth(line, fontFixed);
                    word = "";
                } else {
                    // A single word wider than maxW is emitted whole on its own line; it is never
                    // split.
                    if (lineNo >= firstLine) {
                        if (draw) {
                            boolean visible = true;
                            if (take != null && (take.x - lineH > y || take.y + lineH < y)) {
                                visible = false;
                            }
                            if (visible) {
                                lineNo++;
                                drawAlignedText(g, line, x, y, fontFixed, align, clipMin, clipMax, -1);
                            }
                        }
                        y += lineH + 1;
                    } else {
                        lineNo++;
                    }
                    line = "";
                    wordW = 0;
                    word = "";
                }
            } else {
                // Remembers the line up to this space as the latest break point, then appends the
                // space.
                word = line;
                line = new StringBuffer().append(line).append(" ").toString();
                wordW += glyphWidth(' ', fontFixed);
            }
        } while (true);
    }

    /**
     * Combines four bytes, most significant first, into an int, turning each negative byte into 0
     * to 255 first: (0, 0, 1, -12) becomes 256 + 244 = 500.
     */
    private static int bytesToInt(int b0, int b1, int b2, int b3) {
        if (b0 < 0) {
            b0 += 256;
        }
        if (b1 < 0) {
            b1 += 256;
        }
        if (b2 < 0) {
            b2 += 256;
        }
        if (b3 < 0) {
            b3 += 256;
        }
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Reads the header of im.bin once: a count, then count 4-byte end offsets. Every slot starts
     * empty, and loadImage fills slots on demand. The count must not exceed 169, the size of
     * images.
     */
    private static void loadImages() throws IOException {
        if (images == null) {
            images = new Image[169];
            for (int i = 0; i < 169; i++) {
                images[i] = null;
            }
            InputStream reader;
            reader = "/res".getClass().getResourceAsStream("/res/im.bin");
            int pos = 0;
            imageOffsets = new int[imageCount = (short) readInt(reader)];
            byte[] offsetBytes = new byte[4 * imageCount];
            reader.read(offsetBytes);
            for (int i = 0; i < imageCount; i++) {
                imageOffsets[i] = bytesToInt(offsetBytes[pos], offsetBytes[pos + 1], offsetBytes[pos + 2], offsetBytes[pos + 3]);
                images[i] = null;
                pos += 4;
            }
            reader.close();
        }
    }

    /**
     * Decodes image resId from im.bin into its slot if it is not there yet. The header is 4 + 4 ×
     * imageCount bytes. Entry 0 starts right after it, and entry n starts where entry n-1 ends:
     * with ends 1200 and 3000, entry 1 is 1800 bytes starting at header + 1200.
     */
    static void loadImage(int resId) {
        // 7, 8 and 9 are the bitmap font slots
        if (resId == 7 || resId == 8 || resId == 9) {
            return;
        }
        // Asking for an image that is already loaded does nothing, so the stage loaders can
        // request overlapping ranges.
        if (images[resId] != null) {
            return;
        }
        try {
            InputStream reader = "/res".getClass().getResourceAsStream("/res/im.bin");
            byte[] buffer;
            if (resId == 0) {
                buffer = new byte[imageOffsets[resId]];
                reader.skip((imageCount << 2) + 4);
            } else {
                buffer = new byte[imageOffsets[resId] - imageOffsets[resId - 1]];
                reader.skip((imageCount << 2) + 4 + imageOffsets[resId - 1]);
            }
            reader.read(buffer);
            images[resId] = Image.createImage(buffer, 0, buffer.length);
            reader.close();
        } catch (Exception e) {
            // On a read or decode error the slot stays null, and drawing that image is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Drops the reference and asks for a collection. The next loadImage reads the image again from
     * im.bin.
     */
    static void unloadImage(int resId) {
        if (images[resId] != null) {
            images[resId] = null;
            System.gc();
        }
    }

    /**
     * Draws image sprite, or one frame of it, at design (x, y), clipped to the design area and to
     * the optional clipMin and clipMax corners. Each sheet id has its own frame size and layout in
     * the switch. Returns the design x actually used, which differs from x for sheets that
     * position themselves, or -1 when the image is not loaded.
     */
    static short drawSprite(Graphics gfx, int sprite, int x, int y, int frame, Coord clipMin, Coord clipMax, int color) {
        int frameW = 240;
        int frameH = 320;
        Coord clipStart = null,
                clipEnd = null;
        short srcX = -1,
                srcY = -1;
        // From here on, x and y are canvas coordinates.
        x += offsetX;
        y += offsetY;
        // Sheets 14 and 22 continue even when not loaded, so that a plain panel can be drawn in
        // their place.
        if (images[sprite] == null && sprite != 14 && sprite != 22) {
            return -1;
        }
        if (clipMin != null) {
            clipStart = new Coord(clipMin.x + offsetX, clipMin.y + offsetY);
        }
        if (clipMax != null) {
            clipEnd = new Coord(clipMax.x + offsetX, clipMax.y + offsetY);
        }
        switch (sprite) {
            // 32x32 frames, four to a column. Frame 5 is column 1, row 1, so the sheet is drawn 32
            // px to the left and 32 px up.
            case 6:
                frameW = 32;
                frameH = 32;
                srcX = (short) (frame >> 2);
                srcY = (short) (frame % 4);
                break;
            // 131x22 frames in a single column, picked by frame.
            case 10:
            case 11:
                frameW = 131;
                frameH = 22;
                srcX = -1;
                srcY = (short) frame;
                break;
            // 14x14 frames in a single row.
            case 12:
            case 13:
                frameW = 14;
                frameH = 14;
                srcX = (short) frame;
                srcY = -1;
                break;
            // When the image is not loaded, a 140x172 panel in colour 13285274 with a black border
            // is drawn in its place.
            case 14:
                if (images[sprite] == null) {
                    gfx.setClip(x, y, x + 140, y + 172);
                    gfx.setColor(13285274);
                    gfx.fillRect(x, y, 140, 172);
                    gfx.setColor(0);
                    gfx.drawRect(x, y, 140, 172);
                    return -1;
                }
                break;
            // While the level shows a message, a black box the size of the image is drawn first,
            // underneath it.
            case 16:
            case 40: {
                if (level != null && level.showMessage) {
                    gfx.setClip(offsetX, offsetY, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(x, y, images[sprite].getWidth(), images[sprite].getHeight());
                }
                break;
            }
            // 33x39 portrait frames, four to a column as for sheet 6.
            case 20:
                frameW = 33;
                frameH = 39;
                srcX = (short) (frame >> 2);
                srcY = (short) (frame % 4);
                break;
            case 22:
                if (images[sprite] == null) {
                    gfx.setClip(x, y, x + 176, y + 208);
                    gfx.setColor(13285274);
                    gfx.fillRect(x, y, 176, 208);
                    gfx.setColor(0);
                    gfx.drawRect(x, y, 176, 208);
                    return -1;
                }
                break;
            // 176x31 rows picked by frame. x is moved right by 88 minus half the sheet's width,
            // which centres the sheet on x 88 when it is drawn at design x 0.
            case 23:
                frameW = 176;
                frameH = 31;
                srcX = -1;
                srcY = (short) frame;
                x += 88 - (images[sprite].getWidth() >> 1);
                break;
            // 176x20 rows, centred only when drawn at design x 0 and otherwise left at x.
            case 24:
                frameW = 176;
                frameH = 20;
                srcX = -1;
                srcY = (short) frame;
                if (x == offsetX) {
                    x += 88 - (images[sprite].getWidth() >> 1);
                }
                break;
            // 8x8 frames in a single column.
            case 27:
                frameW = 8;
                frameH = 8;
                srcX = -1;
                srcY = (short) frame;
                break;
            case 28:
                // 45x87 frames side by side. setupBattle stores the same 45 and 87 in
                // weaponWidth and weaponHeight.
                frameW = 45;
                frameH = 87;
                srcX = (short) frame;
                srcY = -1;
                break;
            case 30:
                frameW = 45;
                frameH = 87;
                srcX = (short) frame;
                srcY = -1;
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                // 32x16 tiles laid out in columns of eight
                short col = (short) (frame >> 3);
                short row = (short) (frame % 8);
                // These sheets draw and return here, without the usual clipping against the design
                // area.
                gfx.setClip(x, y, 32, 16);
                gfx.drawImage(images[sprite], x - (col >= 0 ? col << 5 : 0), y - (row >= 0 ? row << 4 : 0), 0);
                return (short) (x - offsetX);
            }
            default:
                break;
        }
        // frameW and frameH default to 240x320, so an image that is not split into frames is
        // cropped to the design area.
        short clipX = (short) x;
        short clipW = (short) frameW;
        short clipY = (short) y;
        short clipH = (short) frameH;
        if (x < offsetX) {
            clipX = offsetX;
            clipW = (short) (frameW - (offsetX - x));
        }
        if (y < offsetY) {
            clipY = offsetY;
            clipH = (short) (frameH - (offsetY - y));
        }
        if (clipX + clipW > 240 + offsetX) {
            clipW = (short) (240 + offsetX - clipX);
        }
        if (clipY + clipH > 320 + offsetY) {
            clipH = (short) (320 + offsetY - clipY);
        }
        // The optional corners narrow the clip further. They are given in design space and were
        // shifted by the offsets above.
        if (clipMin != null) {
            if (clipX < clipStart.x) {
                clipX = clipStart.x;
                clipW = (short) (frameW - (clipStart.x - x));
            }
            if (clipY < clipStart.y) {
                clipY = clipStart.y;
                clipH = (short) (frameH - (clipStart.y - y));
            }
        }
        if (clipMax != null) {
            if (clipX + clipW > clipEnd.x) {
                clipW = (short) (clipEnd.x - clipX);
            }
            if (clipY + clipH > clipEnd.y) {
                clipH = (short) (clipEnd.y - clipY);
            }
        }
        try {
            gfx.setClip(clipX, clipY, clipW, clipH);
            // The whole sheet is drawn shifted so that the wanted frame lands on (x, y), and the
            // clip hides the rest. A negative srcX or srcY, as when frame is -1, means no shift on
            // that axis.
            gfx.drawImage(images[sprite], x - (srcX >= 0 ? srcX * frameW : 0), y - (srcY >= 0 ? srcY * frameH : 0), 0);
            // A colour other than -1 also outlines the clipped area.
            if (color != -1) {
                gfx.setClip(offsetX, offsetY, 240, 320);
                gfx.setColor(color);
                gfx.drawRect(clipX, clipY, clipW, clipH);
            }
        } catch (Exception ex) {
        }
        return (short) (x - offsetX);
    }

    /**
     * Draws the width x height region at (xOffset, yOffset) of image sprite with its top-left at
     * (x - xAnchor / 2, y - yAnchor) in design space, clipped to the design area and the optional
     * corners. Example: x 100, y 100, xAnchor 32 and yAnchor 40 place a 32x40 region at (84, 60),
     * centred on x 100 with its bottom on y 100. Returns 1 when the region overlaps the design
     * area, even if the image is not loaded, and 0 when it lies wholly outside.
     */
    static byte drawFrame(Graphics gfx, byte sprite, short x, short y, short width, short height, short xOffset, short yOffset, short xAnchor, short yAnchor, Coord clipStart, Coord clipEnd) {
        Coord clipTopLeft = null,
                clipBottomRight = null;
        Coord anchor = new Coord(x, y);
        anchor.x += offsetX;
        anchor.y += offsetY;
        int clipX = anchor.x - (xAnchor >> 1),
                clipW = width,
                clipY = anchor.y - yAnchor,
                clipH = height;
        // A region entirely outside the 240x320 area is neither clipped nor drawn.
        if (clipX + clipW >= offsetX && clipX <= 240 + offsetX && clipY + clipH >= offsetY && clipY <= 320 + offsetY) {
            if (images[sprite] == null) {
                return 1;
            }
            if (clipX < offsetX) {
                clipW = width - (offsetX - clipX);
                clipX = offsetX;
            }
            if (clipY < offsetY) {
                clipH = height - (offsetY - clipY);
                clipY = offsetY;
            }
            if (clipX + clipW > 240 + offsetX) {
                clipW = 240 + offsetX - clipX;
            }
            if (clipY + clipH > 320 + offsetY) {
                clipH = 320 + offsetY - clipY;
            }
            if (clipStart != null) {
                clipTopLeft = new Coord(clipStart.x + offsetX, clipStart.y + offsetY);
            }
            if (clipEnd != null) {
                clipBottomRight = new Coord(clipEnd.x + offsetX, clipEnd.y + offsetY);
            }
            if (clipStart != null) {
                if (clipX < clipTopLeft.x) {
                    clipW = (short) (clipW - (clipTopLeft.x - clipX));
                    clipX = clipTopLeft.x;
                }
                if (clipY < clipTopLeft.y) {
                    clipH = (short) (clipH - (clipTopLeft.y - clipY));
                    clipY = clipTopLeft.y;
                }
            }
            if (clipEnd != null) {
                if (clipX + clipW > clipBottomRight.x) {
                    clipW = (short) (clipBottomRight.x - clipX);
                }
                if (clipY + clipH > clipBottomRight.y) {
                    clipH = (short) (clipBottomRight.y - clipY);
                }
            }
            try {
                gfx.setClip(clipX, clipY, clipW, clipH);
                // Transform 0 draws the region unflipped.
                gfx.drawRegion(images[sprite], xOffset, yOffset, width, height, 0, anchor.x - (xAnchor >> 1), anchor.y - yAnchor, 0);
            } catch (Exception ex) {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Same placement and return value as drawFrame, but the region is drawn mirrored left to right
     * (transform 2). Only the design area limits the clip; clipStart and clipEnd are not applied.
     */
    static byte drawFrameMirrored(Graphics gfx, byte sprite, short x, short y, short width, short height, short xOffset, short yOffset, short xAnchor, short yAnchor, Coord clipStart, Coord clipEnd) {
        Coord anchor = new Coord(x, y);
        anchor.x += offsetX;
        anchor.y += offsetY;
        int clipX = anchor.x - (xAnchor >> 1),
                clipW = width,
                clipY = anchor.y - yAnchor,
                clipH = height;
        if (clipX + clipW >= offsetX && clipX <= 240 + offsetX && clipY + clipH >= offsetY && clipY <= 320 + offsetY) {
            if (images[sprite] == null) {
                return 1;
            }
            if (clipX < offsetX) {
                clipW = width - (offsetX - clipX);
                clipX = offsetX;
            }
            if (clipY < offsetY) {
                clipH = height - (offsetY - clipY);
                clipY = offsetY;
            }
            if (clipX + clipW > 240 + offsetX) {
                clipW = 240 + offsetX - clipX;
            }
            if (clipY + clipH > 320 + offsetY) {
                clipH = 320 + offsetY - clipY;
            }
            gfx.setClip(clipX, clipY, clipW, clipH);
            try {
                gfx.drawRegion(images[sprite], xOffset, yOffset, width, height, 2, anchor.x - (xAnchor >> 1), anchor.y - yAnchor, 0);
            } catch (Exception ex) {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Draws backdrop image 5 at the design origin when it is loaded, and otherwise clears the
     * whole canvas to black. The remaining parameters do not affect the result.
     */
    private static void drawBackdrop(Graphics gfx, int image, Coord clipStart, Coord clipEnd, int fallbackColor) {
        if (images != null && images[5] != null) {
            drawSprite(gfx, 5, 0, 0, 0, null, null, -1);
            return;
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills a band of the given width and height at design (0, y) in color, optionally outlined in
     * 16777215.
     */
    static void fillPanel(Graphics gfx, int y, int height, int ignoredI, int width, boolean border, int color) {
        gfx.setClip(offsetX, offsetY, 240, 320);
        gfx.setColor(color);
        gfx.fillRect(0 + offsetX, y + offsetY, width, height);
        if (border) {
            // drawRect covers height + 1 rows, so one row is taken off to keep the outline's
            // bottom edge on the filled band.
            height--;
            gfx.setColor(16777215);
            gfx.drawRect(0 + offsetX, y + offsetY, width, height);
        }
    }

    /**
     * Image 18 is bottom-aligned in the design area at x 1, its position computed on first use.
     */
    private static void drawTopOverlay(Graphics g) {
        try {
            if (hudTopY == -1 && hudTopX == -1) {
                hudTopY = (short) (220 - images[18].getHeight());
                hudTopX = 1;
            }
            drawSprite(g, 18, hudTopX, hudTopY, -1, null, null, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Image 16 is bottom-aligned at x 1.
     */
    private static void drawBottomOverlay(Graphics g) {
        try {
            if (hudBottomY == -1 && hudBottomX == -1) {
                hudBottomY = (short) (220 - images[16].getHeight());
                hudBottomX = 1;
            }
            drawSprite(g, 16, hudBottomX, hudBottomY, -1, null, null, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the right-hand overlay in the bottom-right corner of the 176x220 screen: image 40
     * while the level shows a message, otherwise image 17. The position comes from whichever image
     * is measured first and is kept until hudRightX and hudRightY are reset to -1.
     */
    private static void drawRightOverlay(Graphics g) {
        try {
            // Any exception, such as the chosen image not being loaded, skips the overlay for this
            // frame.
            int image = 17;
            if (level != null && level.showMessage) {
                image = 40;
            }
            if (hudRightY == -1 && hudRightX == -1) {
                hudRightY = (short) (220 - images[image].getHeight());
                hudRightX = (short) (176 - images[image].getWidth());
            }
            drawSprite(g, image, hudRightX, hudRightY, -1, null, null, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Called when the canvas is hidden. During play with no dialog open, it switches to the pause
     * menu (state 9) and empties the queue, so play resumes only from that menu. In every other
     * case it only zeroes dialog.idle.
     */
    public void hideNotify() {
        try {
            if (state == 14 && dialog.state == -1) {
                needRedraw = true;
                changeState((byte) 9);
                clearKeyQueue();
                return;
            }
        } catch (Exception ex) {
        }
        dialog.idle = 0;
    }

    /**
     * Runs one frame of the current state. It advances stepCounter, lets the state handle a polled
     * key or its next load step, draws what the state has flagged, and then draws the overlays
     * requested by needRedrawOverlay, needRedrawRight and pendingOverlay, in that order. Any
     * exception ends the frame silently.
     */
    public void paint(Graphics g) {
        try {
            if (screenWidth < 176 || screenHeight < 220) {
                g.translate(0, 0);
                g.translate(352 - (screenWidth << 1), 440 - (screenHeight << 1));
            }
            // Read once, so every branch in this frame sees the same permission.
            boolean redraw = repaintAllowed;
            Graphics gfx = g;
            // Capped at 10 so the byte never wraps during a long stay; every value past a state's
            // last load step falls into its default branch.
            if (stepCounter < 10) {
                stepCounter++;
            }
            switch (state) {
                case 0:
                    // start-up: resources are loaded one step per frame
                    switch (stepCounter) {
                        // Step 1 resets the loading bar, and steps 2 to 7 each do one chunk of
                        // loading. From step 8 on, the default branch runs the sound prompt.
                        case 1:
                            resetLoadBar();
                            needRedraw = true;
                            break;
                        case 2:
                            needRedraw = true;
                            // A history entry means a restart from inside the game: the stage is
                            // torn down and the screen buffers are rebuilt.
                            if (stateHistory[0] != -1) {
                                releaseWorld();
                                prepareBuffers(false);
                            }
                            if (font == null) {
                                font = Font.getFont(0, 0, 8);
                                fontHeight = (byte) font.getHeight();
                            }
                            // Only the offset table is read here; each image is decoded later by
                            // loadImage.
                            loadImages();
                            loadImage(7);
                            // On a restart the progress record is rewritten: step 2 empties the
                            // store, and step 3 adds the record and closes the store.
                            if (stateHistory[0] != -1) {
                                manageRecordStore(0);
                            }
                            break;
                        case 3:
                            if (stateHistory[0] != -1) {
                                manageRecordStore(1);
                                manageRecordStore(2);
                            }
                            // On a first launch the text table and state 0's strings are loaded
                            // here, because changeState never loads strings for state 0.
                            if (stateHistory[0] == -1) {
                                loadTextTable();
                                parseStringTable(readText(state));
                            }
                            loadImage(9);
                            needRedraw = true;
                            break;
                        case 4:
                            if (stateHistory[0] != -1) {
                                manageRecordStore(3);
                                manageRecordStore(4);
                            }
                            // Each of these reads only a header, and each returns at once if its
                            // header was already read.
                            loadAnimTable();
                            loadWorlds();
                            loadMissions();
                            needRedraw = true;
                            break;
                        case 5:
                            // Image 4 is drawn alone during step 5 of a first launch and is
                            // dropped again in step 6.
                            if (stateHistory[0] == -1) {
                                loadImage(4);
                            } else {
                                manageRecordStore(5);
                                manageRecordStore(6);
                            }
                            loadImage(6);
                            loadImage(16);
                            loadImage(17);
                            loadImage(40);
                            loadImage(18);
                            loadImage(19);
                            loadImage(20);
                            loadImage(21);
                            loadImage(25);
                            loadImage(26);
                            // Dialog and Board are created here once per session; restarts replace
                            // them with new objects.
                            dialog = new Dialog();
                            battle = new Board();
                            loadImage(23);
                            loadImage(24);
                            loadImage(10);
                            loadImage(11);
                            loadImage(14);
                            loadImage(15);
                            loadImage(22);
                            needRedraw = true;
                            break;
                        case 6:
                            // Keeps the first-launch splash on screen for two seconds; paint
                            // blocks during the sleep.
                            if (stateHistory[0] == -1) {
                                try {
                                    Thread.sleep(2000L);
                                } catch (Exception ex) {
                                }
                                unloadImage(4);
                            }
                            loadImage(5);
                            // Progress is read after the restart path of steps 2 and 3 has written
                            // it, so both paths end with the stored value.
                            loadSettings();
                            needRedraw = true;
                            break;
                        case 7:
                            if (stateHistory[0] == -1) {
                                try {
                                    Thread.sleep(2000L);
                                } catch (Exception ex) {
                                }
                            }
                            // The sound prompt starts with its second entry selected.
                            cursor = 1;
                            // A restart skips the sound prompt and goes straight to the main menu,
                            // before any step reads state 0's strings.
                            if (stateHistory[0] != -1) {
                                changeState((byte) 1);
                                return;
                            }
                            needRedraw = true;
                            break;
                        default:
                            // Confirm keeps sound on for entry 0 and turns it off for entry 1. Up
                            // and left select entry 0; down and right select entry 1.
                            switch (pollKey()) {
                                case -6:
                                case 8:
                                case 53:
                                    if (cursor == 0) {
                                        soundOn = true;
                                    } else {
                                        soundOn = false;
                                    }
                                    changeState((byte) 1);
                                    return;
                                case 1:
                                case 2:
                                case 50:
                                case 52:
                                    cursor = 0;
                                    needRedraw = true;
                                    break;
                                case 5:
                                case 6:
                                case 54:
                                case 56:
                                    cursor = 1;
                                    needRedraw = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    // Drawing follows the step: the bar during loading, the splash at step 5 of a
                    // first launch, the backdrop at step 6 and the prompt afterwards.
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        switch (stepCounter) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                drawLoadingBar(gfx, 8, true, getText(1, 2, -1));
                                break;
                            case 5:
                                if (stateHistory[0] == -1) {
                                    gfx.setClip(0, 0, screenWidth, screenHeight);
                                    gfx.setColor(16777215);
                                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                                    drawSprite(gfx, 4, 0, 0, 0, null, null, -1);
                                    break;
                                }
                                drawLoadingBar(gfx, 8, true, getText(1, 2, -1));
                                break;
                            case 6:
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                                drawSprite(gfx, 5, 0, 0, 0, null, null, -1);
                                break;
                            default: {
                                drawBackdrop(gfx, 5, null, null, -1);
                                drawSprite(gfx, 14, 18, 24, -1, null, null, -1);
                                // The title block is two and a half times the width of the text,
                                // centred on x 88. A 40 px title gives a 100 px block starting at
                                // 38.
                                int width = textWidth(getText(5, state, 0), (byte) -1) * 5 / 2;
                                // Colour -1 fills no block, so only the centred title is drawn.
                                drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 46, 0, (byte) 1, (byte) 0, null, null, -1);
                                gfx.setClip(0, 0, screenWidth, screenHeight);
                                gfx.setColor(0);
                                // A 58 px rule under the title, centred on x 88, running from 59
                                // to 116.
                                gfx.fillRect(offsetX + 59, offsetY + 78, 58, 1);
                                int y = 78 + (fontHeight + 2);
                                // Image 15 marks the selected entry to the left of its text.
                                // Without it, only the highlight box shows the selection.
                                if (images[15] != null) {
                                    drawAlignedText(gfx, getText(5, state, 1), 88, y, (byte) 7, 1, null, null, cursor == 0 ? 0 : -1);
                                    if (cursor == 0) {
                                        drawSprite(gfx, 15, 34 - images[15].getWidth(), y - 20, -1, null, null, -1);
                                    }
                                } else {
                                    drawAlignedText(gfx, getText(5, state, 1), 88, y, (byte) 7, 1, null, null, cursor == 0 ? 0 : -1);
                                }
                                y += 22;
                                if (images[15] != null) {
                                    drawAlignedText(gfx, getText(5, state, 2), 88, y, (byte) 7, 1, null, null, cursor == 1 ? 0 : -1);
                                    if (cursor == 1) {
                                        drawSprite(gfx, 15, 34 - images[15].getWidth(), y - 20, -1, null, null, -1);
                                    }
                                    break;
                                }
                                drawAlignedText(gfx, getText(5, state, 2), 88, y, (byte) 7, 1, null, null, cursor == 1 ? 0 : -1);
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    // State 1, the main menu. Its first frame loads sheet 6 and plays track 1 as
                    // an effect.
                    if (stepCounter == 1) {
                        loadImage(6);
                        cursor = 0;
                        needRedraw = true;
                        needRedrawOverlay = true;
                        needRedrawRight = true;
                        playSfx(1);
                    } else {
                        switch (pollKey()) {
                            // Back goes to the quit prompt, state 7.
                            case -7:
                                playSfx(3);
                                changeState((byte) 7);
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playSfx(3);
                                // Entry 0 opens state 2, entry 1 toggles sound, entry 2 opens
                                // state 4, entry 3 opens the link screen (18) and entry 4 the quit
                                // prompt (7).
                                switch (cursor) {
                                    case 0:
                                        changeState((byte) 2);
                                        return;
                                    case 1:
                                        // The sound entry toggles in place; its icon is frame 2
                                        // (on) or 3 (off) of image 6. Turning it off stops what
                                        // plays.
                                        soundOn = !soundOn;
                                        if (!soundOn && player != null) {
                                            player.stop();
                                        }
                                        needRedraw = true;
                                        needRedrawOverlay = true;
                                        needRedrawRight = true;
                                        break;
                                    case 2:
                                        changeState((byte) 4);
                                        return;
                                    case 3:
                                        changeState((byte) 18);
                                        return;
                                    case 4:
                                        changeState((byte) 7);
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playSfx(2);
                                // Entry 3 is skipped in both directions, so the cursor cycles
                                // through 0, 1, 2 and 4. Moving up from 4 lands on 3, which is
                                // pushed to 2.
                                if (--cursor < 0) {
                                    cursor = 4;
                                }
                                if (cursor == 3) {
                                    cursor = 2;
                                }
                                needRedraw = true;
                                needRedrawOverlay = true;
                                needRedrawRight = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playSfx(2);
                                if (++cursor > 4) {
                                    cursor = 0;
                                }
                                if (cursor == 3) {
                                    cursor = 4;
                                }
                                needRedraw = true;
                                needRedrawOverlay = true;
                                needRedrawRight = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 14, 18, 24, -1, null, null, -1);
                        // Entries are frames of sheet 10, or sheet 11 when selected, in rows 22 px
                        // apart; the frame number picks the label.
                        drawSprite(gfx, cursor == 0 ? 11 : 10, 32, 66, 4, null, null, -1);
                        if (images[15] != null && cursor == 0) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 46, -1, null, null, -1);
                        }
                        drawSprite(gfx, cursor == 1 ? 11 : 10, 32, 88, 9, null, null, -1);
                        // Frame 2 or 3 of sheet 6 shows the sound setting next to its entry.
                        drawSprite(gfx, 6, 110, 83, soundOn ? 2 : 3, null, null, -1);
                        if (images[15] != null && cursor == 1) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 68, -1, null, null, -1);
                        }
                        drawSprite(gfx, cursor == 2 ? 11 : 10, 32, 110, 3, null, null, -1);
                        if (images[15] != null && cursor == 2) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 90, -1, null, null, -1);
                        }
                        drawSprite(gfx, cursor == 4 ? 11 : 10, 32, 132, 8, null, null, -1);
                        if (images[15] != null && cursor == 4) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 112, -1, null, null, -1);
                        }
                    }
                    break;
                // State 2, two entries: 0 starts the intro pages (state 10) and 1 opens the level
                // list (state 3).
                case 2:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 8:
                                case 53:
                                    playSfx(3);
                                    switch (cursor) {
                                        case 0:
                                            changeState((byte) 10);
                                            return;
                                        case 1:
                                            changeState((byte) 3);
                                            return;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 50:
                                case 52:
                                    playSfx(2);
                                    if (--cursor < 0) {
                                        cursor = 1;
                                    }
                                    // With no level unlocked, the cursor is held on entry 0.
                                    if (unlockedLevels == 0) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                case 5:
                                case 6:
                                case 54:
                                case 56:
                                    playSfx(2);
                                    if (++cursor > 1) {
                                        cursor = 0;
                                    }
                                    if (unlockedLevels == 0) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 14, 18, 24, -1, null, null, -1);
                        drawSprite(gfx, cursor == 0 ? 11 : 10, 32, 88, 7, null, null, -1);
                        if (images[15] != null && cursor == 0) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 68, -1, null, null, -1);
                        }
                        drawSprite(gfx, cursor == 1 ? 11 : 10, 32, 110, 2, null, null, -1);
                        if (images[15] != null && cursor == 1) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 90, -1, null, null, -1);
                        }
                    }
                    break;
                // State 3, the level list. The cursor is a level index from 0 to unlockedLevels -
                // 1, and confirm loads that level's entry stage: (1, 1) for level 0, and (3, 3) or
                // one of the (1, n) jump-in stages for the others.
                case 3:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 8:
                                case 53:
                                    switch (cursor) {
                                        case 0:
                                            stageMajor = 1;
                                            stageMinor = 1;
                                            changeState((byte) 13);
                                            return;
                                        case 1:
                                            stageMajor = 1;
                                            stageMinor = 23;
                                            changeState((byte) 13);
                                            return;
                                        case 2:
                                            stageMajor = 3;
                                            stageMinor = 3;
                                            changeState((byte) 13);
                                            return;
                                        case 3:
                                            stageMajor = 1;
                                            stageMinor = 15;
                                            changeState((byte) 13);
                                            return;
                                        case 4:
                                            stageMajor = 1;
                                            stageMinor = 16;
                                            changeState((byte) 13);
                                            return;
                                        case 5:
                                            stageMajor = 1;
                                            stageMinor = 17;
                                            changeState((byte) 13);
                                            return;
                                        case 6:
                                            stageMajor = 1;
                                            stageMinor = 19;
                                            changeState((byte) 13);
                                            return;
                                        case 7:
                                            stageMajor = 1;
                                            stageMinor = 21;
                                            changeState((byte) 13);
                                            return;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                case 52:
                                    playSfx(2);
                                    cursor--;
                                    resetCounter = 0;
                                    if (cursor < 0) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                case 5:
                                case 54:
                                    // The cursor moves only while it is below the entry count
                                    // minus 2, and is then held below unlockedLevels and 8. With
                                    // unlockedLevels 3 and the cursor on 2, RIGHT moves to 3 and
                                    // is pushed back to 2.
                                    if (cursor < (byte) stateTexts.length - 2) {
                                        if (++cursor >= unlockedLevels || cursor >= 8) {
                                            cursor = (byte) (unlockedLevels - 1);
                                        }
                                        playSfx(3);
                                    }
                                    resetCounter = 0;
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                        // The title is entry 0 followed by the level number, cursor + 1.
                        String title = new StringBuffer().append(getText(5, state, 0)).append(" ").append(cursor + 1).toString();
                        int width = textWidth(title, (byte) -1) * 5 / 2;
                        drawSlotLabel(true, gfx, new StringBuffer().append(getText(5, state, 0)).append(" ").append(cursor + 1).toString(), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 11, 0, (byte) 1, (byte) 0, null, null, -1);
                        // Places the rule just below the title text in the 31 px block starting at
                        // y 11: with a 14 px font, 11 + 8 + 14 = 33.
                        int y = 11 + ((31 - fontHeight) / 2 + fontHeight);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + y, 58, 1);
                        y += 2;
                        // Each level entry has the form name:description, and the text must
                        // contain ':'.
                        String entry = getText(5, state, cursor + 1);
                        // The name wraps centred in a 153 px box from x 12, and the portrait goes
                        // 2 px below where the name ends.
                        int textY = drawWrappedText(true, gfx, entry.substring(0, entry.indexOf(":")), 12, y, 153, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
                        textY += 2;
                        // Portrait frame of sheet 20 for each level index.
                        int portrait = 2;
                        switch (cursor) {
                            case 0:
                                portrait = 2;
                                break;
                            case 1:
                                portrait = 3;
                                break;
                            case 2:
                                portrait = 5;
                                break;
                            case 3:
                                portrait = 6;
                                break;
                            case 4:
                                portrait = 7;
                                break;
                            case 5:
                                portrait = 0;
                                break;
                            case 6:
                                portrait = 8;
                                break;
                            case 7:
                                portrait = 9;
                                break;
                            default:
                                break;
                        }
                        // Portrait frames are 39 px tall, so the description starts 4 px below the
                        // portrait.
                        drawSprite(gfx, 20, 72, textY, portrait, null, null, -1);
                        textY += 43;
                        // The description is clipped from its first line down to twice the height
                        // of image 16 above the bottom of the 220 px screen.
                        drawWrappedText(true, gfx, entry.substring(entry.indexOf(":") + 1, entry.length()), 12, textY, 153, (byte) 9, (byte) 1, new Coord(0, textY), new Coord(176, 220 - (images[16].getHeight() << 1)), (byte) 1, null, 0);
                    }
                    break;
                // State 4, three entries leading to states 5, 6 and 18. When sheet 10 is not
                // loaded, the labels are drawn as text from this state's strings.
                case 4:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 8:
                                case 53:
                                    playSfx(3);
                                    switch (cursor) {
                                        case 0:
                                            changeState((byte) 5);
                                            return;
                                        case 1:
                                            changeState((byte) 6);
                                            return;
                                        case 2:
                                            changeState((byte) 18);
                                            return;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 50:
                                case 52:
                                    playSfx(2);
                                    if (--cursor < 0) {
                                        cursor = 2;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                case 5:
                                case 6:
                                case 54:
                                case 56:
                                    playSfx(2);
                                    if (++cursor > 2) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 14, 18, 24, -1, null, null, -1);
                        if (images[10] != null) {
                            drawSprite(gfx, cursor == 0 ? 11 : 10, 32, 77, 1, null, null, -1);
                        } else {
                            drawAlignedText(gfx, getText(5, state, 1), 88, 77, (byte) 7, 1, null, null, cursor == 0 ? 0 : -1);
                        }
                        if (images[15] != null && cursor == 0) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 57, -1, null, null, -1);
                        }
                        if (images[10] != null) {
                            drawSprite(gfx, cursor == 1 ? 11 : 10, 32, 99, 0, null, null, -1);
                        } else {
                            drawAlignedText(gfx, getText(5, state, 2), 88, 99, (byte) 7, 1, null, null, cursor == 1 ? 0 : -1);
                        }
                        if (images[15] != null && cursor == 1) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 79, -1, null, null, -1);
                        }
                        if (images[10] != null) {
                            drawSprite(gfx, cursor == 2 ? 11 : 10, 32, 121, 5, null, null, -1);
                        } else {
                            drawAlignedText(gfx, getText(5, state, 3), 88, 121, (byte) 7, 1, null, null, cursor == 2 ? 0 : -1);
                        }
                        if (images[15] != null && cursor == 2) {
                            drawSprite(gfx, 15, 32 - images[15].getWidth(), 101, -1, null, null, -1);
                        }
                    }
                    break;
                // State 5, pages of text. RIGHT or confirm moves on and leaves after the last
                // page; LEFT goes back one page.
                case 5:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 5:
                                case 8:
                                case 53:
                                case 54:
                                    cursor++;
                                    resetCounter = 0;
                                    // Entry 0 is the title, so a table of n entries has n - 1
                                    // pages, and moving past the last page pops back.
                                    if (cursor >= (byte) stateTexts.length - 1) {
                                        playSfx(3);
                                        popState();
                                        return;
                                    }
                                    playSfx(2);
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                case 2:
                                case 52:
                                    playSfx(2);
                                    cursor--;
                                    resetCounter = 0;
                                    if (cursor < 0) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                        int width = textWidth(getText(5, state, 0), (byte) -1) * 5 / 2;
                        drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 11, 0, (byte) 1, (byte) 0, null, null, -1);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + 43, 58, 1);
                        int y = 43 + (fontHeight + 2);
                        drawWrappedText(true, gfx, getText(5, state, cursor + 1), 12, y, 153, (byte) 9, (byte) 1, new Coord(0, y), new Coord(176, 220 - (images[16].getHeight() << 1)), (byte) 1, null, 0);
                    }
                    break;
                // State 6, locked until the 1-3-7-9-0 code sets missionsUnlocked. While locked, it
                // shows entries 8 to 10 as plain text and confirm returns. Once unlocked, it pages
                // through entries 1 to n - 4.
                case 6:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default: {
                            int key = pollKey();
                            switch (key) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 5:
                                case 6:
                                case 8:
                                case 53:
                                case 54:
                                case 56:
                                    if (missionsUnlocked) {
                                        playSfx(2);
                                        // The state is left once cursor reaches n - 4, so entry n
                                        // - 4 is the last page shown.
                                        if (++cursor >= (byte) stateTexts.length - 1 - 3) {
                                            playSfx(3);
                                            popState();
                                            return;
                                        }
                                        playSfx(2);
                                        needRedraw = true;
                                        needRedrawOverlay = true;
                                        needRedrawRight = true;
                                        break;
                                    }
                                    // While locked, a confirm or arrow key abandons a partly typed
                                    // code.
                                    if (keySequence != null) {
                                        keySequence.removeAllElements();
                                        keySequence = null;
                                    }
                                    switch (key) {
                                        case -6:
                                        case 8:
                                        case 53:
                                            popState();
                                            return;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 50:
                                case 52:
                                    if (missionsUnlocked) {
                                        playSfx(2);
                                        if (--cursor < 0) {
                                            cursor = 0;
                                        }
                                        needRedraw = true;
                                        needRedrawOverlay = true;
                                        needRedrawRight = true;
                                    }
                                    if (keySequence != null) {
                                        keySequence.removeAllElements();
                                        keySequence = null;
                                    }
                                    break;
                                case 48:
                                case 49:
                                case 51:
                                case 55:
                                case 57:
                                    // secret sequence 1-3-7-9-0 reveals the hidden pages
                                    if (keySequence == null) {
                                        if (key == 49) {
                                            keySequence = new Vector();
                                            keySequence.addElement(new Integer(key));
                                        }
                                        break;
                                    }
                                    // The code has to be typed without a wrong digit in between;
                                    // any other digit drops it, and only a fresh 1 starts it
                                    // again.
                                    switch (keySequence.size()) {
                                        case 1:
                                            if (key == 51) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 2:
                                            if (key == 55) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 3:
                                            if (key == 57) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 4:
                                            if (key == 48) {
                                                playSfx(3);
                                                missionsUnlocked = true;
                                                keySequence.removeAllElements();
                                                keySequence = null;
                                                needRedraw = true;
                                                needRedrawOverlay = true;
                                                needRedrawRight = true;
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        if (missionsUnlocked) {
                            drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                            int width = textWidth(getText(5, state, 0), (byte) -1) * 5 / 2;
                            drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 11, 0, (byte) 1, (byte) 0, null, null, -1);
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            gfx.setColor(0);
                            gfx.fillRect(offsetX + 59, offsetY + 43, 58, 1);
                            int y = 43 + (fontHeight + 2);
                            drawWrappedText(true, gfx, getText(5, state, cursor + 1), 12, y, 153, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
                            break;
                        }
                        drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                        drawAlignedText(gfx, getText(5, state, 0), 88, 11, (byte) 7, 1, null, null, -1);
                        int y = 11 + (fontHeight + 2);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + y, 58, 1);
                        int textY = y + (fontHeight + 2);
                        // The locked page shows entries 8, 9 and 10 one after another, 2 px apart,
                        // in the system font.
                        textY = drawWrappedText(true, gfx, getText(5, state, 8), 12, textY, 153, (byte) -1, (byte) 1, null, null, (byte) 1, null, 0);
                        textY += 2;
                        textY = drawWrappedText(true, gfx, getText(5, state, 9), 12, textY, 153, (byte) -1, (byte) 1, null, null, (byte) 1, null, 0);
                        textY += 2;
                        drawWrappedText(true, gfx, getText(5, state, 10), 12, textY, 153, (byte) -1, (byte) 1, null, null, (byte) 1, null, 0);
                    }
                    break;
                // State 7, the quit prompt. Entry 0 goes to state 8; entry 1 or back returns to
                // the previous screen.
                case 7:
                    if (stepCounter == 1) {
                        needRedraw = true;
                        needRedrawOverlay = true;
                        needRedrawRight = true;
                        clearKeyQueue();
                    } else {
                        switch (pollKey()) {
                            case -7:
                                playSfx(3);
                                popState();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playSfx(3);
                                if (cursor == 0) {
                                    changeState((byte) 8);
                                    return;
                                }
                                popState();
                                return;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playSfx(2);
                                cursor = 0;
                                needRedraw = true;
                                needRedrawOverlay = true;
                                needRedrawRight = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playSfx(2);
                                cursor = 1;
                                needRedraw = true;
                                needRedrawOverlay = true;
                                needRedrawRight = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 14, 18, 24, -1, null, null, -1);
                        int width = textWidth(getText(5, state, 0), (byte) -1) * 5 / 2;
                        drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 46, 0, (byte) 1, (byte) 0, null, null, -1);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + 78, 58, 1);
                        int y = 78 + (fontHeight + 2);
                        if (images[15] != null) {
                            drawAlignedText(gfx, getText(5, state, 1), 88, y, (byte) 7, 1, null, null, cursor == 0 ? 0 : -1);
                            if (cursor == 0) {
                                drawSprite(gfx, 15, 34 - images[15].getWidth(), y - 20, -1, null, null, -1);
                            }
                        } else {
                            drawAlignedText(gfx, getText(5, state, 1), 88, y, (byte) 7, 1, null, null, cursor == 0 ? 0 : -1);
                        }
                        y += 22;
                        if (images[15] != null) {
                            drawAlignedText(gfx, getText(5, state, 2), 88, y, (byte) 7, 1, null, null, cursor == 1 ? 0 : -1);
                            if (cursor == 1) {
                                drawSprite(gfx, 15, 34 - images[15].getWidth(), y - 20, -1, null, null, -1);
                            }
                            break;
                        }
                        drawAlignedText(gfx, getText(5, state, 2), 88, y, (byte) 7, 1, null, null, cursor == 1 ? 0 : -1);
                    }
                    break;
                // State 8 draws a three-step bar on its first frame. On the next frame it frees
                // the menu images, the stage and the fight data and sets state -1, which ends
                // run's loop and destroys the MIDlet.
                case 8:
                    switch (stepCounter) {
                        case 1:
                            resetLoadBar();
                            needRedraw = true;
                            if (redraw && needRedraw) {
                                needRedraw = false;
                                drawLoadingBar(gfx, 3, true, getText(1, 2, -1));
                            }
                            break;
                        default:
                            releaseAll();
                            changeState((byte) -1);
                            return;
                    }
                    break;
                // State 9, the pause menu. Steps 1 and 2 both clear the queue, so the key that
                // opened the menu is not taken as a choice.
                case 9:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            clearKeyQueue();
                            break;
                        case 2:
                            clearKeyQueue();
                            break;
                        default:
                            switch (pollKey()) {
                                case -6:
                                case 8:
                                case 53:
                                    playSfx(3);
                                    // 0 resumes, 1 toggles sound and 2 opens state 4. 3 restarts
                                    // through state 0, which saves progress and returns to the
                                    // main menu. 4 opens the quit prompt.
                                    switch (cursor) {
                                        case 0:
                                            changeState((byte) 14);
                                            // Resuming a fight only marks the board for redraw.
                                            // Resuming the world forces a full redraw, and an open
                                            // dialog is drawn at once over a fresh picture of the
                                            // level.
                                            if (battle.mode == 2) {
                                                battle.dirty = true;
                                                battle.redraw = true;
                                            } else {
                                                level.fullRedraw = true;
                                                level.dirty = true;
                                                if (dialog.state != -1) {
                                                    level.update();
                                                    level.draw(gfx);
                                                    dialog.idle = 0;
                                                    dialog.dirty = true;
                                                    dialog.dirtyText = true;
                                                }
                                            }
                                            // Setting 2 here makes state 14's first frame see 3,
                                            // which skips its step-2 stage music start on resume.
                                            stepCounter = 2;
                                            return;
                                        case 1:
                                            soundOn = !soundOn;
                                            if (!soundOn && player != null) {
                                                player.stop();
                                            }
                                            needRedraw = true;
                                            needRedrawOverlay = true;
                                            break;
                                        case 2:
                                            changeState((byte) 4);
                                            return;
                                        case 3:
                                            changeState((byte) 0);
                                            return;
                                        case 4:
                                            changeState((byte) 7);
                                            return;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 50:
                                case 52:
                                    playSfx(2);
                                    if (--cursor < 0) {
                                        cursor = 4;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    break;
                                case 5:
                                case 6:
                                case 54:
                                case 56:
                                    playSfx(2);
                                    if (++cursor > 4) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 14, 18, 24, -1, null, null, -1);
                        drawAlignedText(gfx, getText(5, state, 1), 88, 66, (byte) 7, 1, null, null, cursor == 0 ? 0 : -1);
                        if (images[15] != null && cursor == 0) {
                            drawSprite(gfx, 15, 23 - images[15].getWidth(), 46, -1, null, null, -1);
                        }
                        // The sound entry joins entry 2 with the on or off word from table 1,
                        // entry 4 or 5.
                        drawAlignedText(gfx, new StringBuffer().append(getText(5, state, 2)).append(" ").append(getText(1, soundOn ? 4 : 5, -1)).toString(), 88, 88, (byte) 7, 1, null, null, cursor == 1 ? 0 : -1);
                        if (images[15] != null && cursor == 1) {
                            drawSprite(gfx, 15, 23 - images[15].getWidth(), 68, -1, null, null, -1);
                        }
                        drawAlignedText(gfx, getText(5, state, 3), 88, 110, (byte) 7, 1, null, null, cursor == 2 ? 0 : -1);
                        if (images[15] != null && cursor == 2) {
                            drawSprite(gfx, 15, 23 - images[15].getWidth(), 90, -1, null, null, -1);
                        }
                        drawAlignedText(gfx, getText(5, state, 4), 88, 132, (byte) 7, 1, null, null, cursor == 3 ? 0 : -1);
                        if (images[15] != null && cursor == 3) {
                            drawSprite(gfx, 15, 23 - images[15].getWidth(), 112, -1, null, null, -1);
                        }
                        drawAlignedText(gfx, getText(5, state, 5), 88, 154, (byte) 7, 1, null, null, cursor == 4 ? 0 : -1);
                        if (images[15] != null && cursor == 4) {
                            drawSprite(gfx, 15, 23 - images[15].getWidth(), 134, -1, null, null, -1);
                        }
                    }
                    break;
                // State 10, intro pages. Moving past the last page loads stage (1, 1) instead of
                // returning.
                case 10:
                    switch (stepCounter) {
                        case 1:
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 5:
                                case 8:
                                case 53:
                                case 54:
                                    cursor++;
                                    resetCounter = 0;
                                    if (cursor >= (byte) stateTexts.length - 1) {
                                        playSfx(3);
                                        stageMajor = 1;
                                        stageMinor = 1;
                                        changeState((byte) 13);
                                        return;
                                    }
                                    playSfx(2);
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                case 2:
                                case 52:
                                    playSfx(2);
                                    cursor--;
                                    resetCounter = 0;
                                    if (cursor < 0) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                        int width = textWidth(getText(5, state, 0), (byte) -1) * 5 / 2;
                        drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 11, 0, (byte) 1, (byte) 0, null, null, -1);
                        int y = 11 + ((31 - fontHeight) / 2 + fontHeight);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + y, 58, 1);
                        y += 4;
                        // Each page is wrapped below the rule and clipped above the bottom overlay
                        // area.
                        drawWrappedText(true, gfx, getText(5, state, cursor + 1), 12, y, 153, (byte) 9, (byte) 1, new Coord(0, y), new Coord(176, 220 - (images[16].getHeight() << 1)), (byte) 1, null, 0);
                    }
                    break;
                case 13:
                    // stage loading, spread over several frames
                    switch (stepCounter) {
                        // Step 1 handles progress. Reaching a level's first stage raises
                        // unlockedLevels to that level's number and sets cursor to its index, so
                        // the loading screen shows the level card. Any other stage leaves cursor
                        // at -1.
                        case 1:
                            cursor = -1;
                            stageJumpOffered = false;
                            // The pair (99, 99) goes to the ending pages instead of loading a
                            // stage.
                            if (stageMajor == 99 && stageMinor == 99) {
                                changeState((byte) 17);
                                return;
                            }
                            if (stageMajor == 1 && stageMinor == 1) {
                                if (unlockedLevels < 1) {
                                    unlockedLevels = 1;
                                }
                                cursor = 0;
                            }
                            // When entered from the level list (state 3), the (1, n) jump-in
                            // stages count for their level and set stageJumpOffered. Otherwise
                            // the real first stages count.
                            if (stateHistory[0] != 3) {
                                // Outside the level list, stage (0, 0) counts for level 2. From
                                // the level list, the jump-in stage (1, 23) counts for it instead.
                                if (stageMajor == 0 && stageMinor == 0) {
                                    if (unlockedLevels < 2) {
                                        unlockedLevels = 2;
                                    }
                                    cursor = 1;
                                }
                            } else if (stageMajor == 1 && stageMinor == 23) {
                                stageJumpOffered = true;
                                if (unlockedLevels < 2) {
                                    unlockedLevels = 2;
                                }
                                cursor = 1;
                            }
                            // Stage (3, 3) counts for level 3 from either screen.
                            if (stageMajor == 3 && stageMinor == 3) {
                                if (unlockedLevels < 3) {
                                    unlockedLevels = 3;
                                }
                                cursor = 2;
                            }
                            if (stateHistory[0] != 3) {
                                if (stageMajor == 4 && stageMinor == 4) {
                                    if (unlockedLevels < 4) {
                                        unlockedLevels = 4;
                                    }
                                    cursor = 3;
                                }
                            } else if (stageMajor == 1 && stageMinor == 15) {
                                stageJumpOffered = true;
                                if (unlockedLevels < 4) {
                                    unlockedLevels = 4;
                                }
                                cursor = 3;
                            }
                            if (stateHistory[0] != 3) {
                                if (stageMajor == 6 && stageMinor == 7) {
                                    if (unlockedLevels < 5) {
                                        unlockedLevels = 5;
                                    }
                                    cursor = 4;
                                }
                            } else if (stageMajor == 1 && stageMinor == 16) {
                                stageJumpOffered = true;
                                if (unlockedLevels < 5) {
                                    unlockedLevels = 5;
                                }
                                cursor = 4;
                            }
                            if (stateHistory[0] != 3) {
                                if (stageMajor == 8 && stageMinor == 10) {
                                    if (unlockedLevels < 6) {
                                        unlockedLevels = 6;
                                    }
                                    cursor = 5;
                                }
                            } else if (stageMajor == 1 && stageMinor == 17) {
                                stageJumpOffered = true;
                                if (unlockedLevels < 6) {
                                    unlockedLevels = 6;
                                }
                                cursor = 5;
                            }
                            if (stateHistory[0] != 3) {
                                if (stageMajor == 9 && stageMinor == 20) {
                                    if (unlockedLevels < 7) {
                                        unlockedLevels = 7;
                                    }
                                    cursor = 6;
                                }
                            } else if (stageMajor == 1 && stageMinor == 19) {
                                stageJumpOffered = true;
                                if (unlockedLevels < 7) {
                                    unlockedLevels = 7;
                                }
                                cursor = 6;
                            }
                            if (stateHistory[0] != 3) {
                                if (stageMajor == 9 && stageMinor == 11) {
                                    if (unlockedLevels < 8) {
                                        unlockedLevels = 8;
                                    }
                                    cursor = 7;
                                }
                            } else if (stageMajor == 1 && stageMinor == 21) {
                                stageJumpOffered = true;
                                if (unlockedLevels < 8) {
                                    unlockedLevels = 8;
                                }
                                cursor = 7;
                            }
                            resetLoadBar();
                            needRedraw = true;
                            break;
                        case 2: {
                            releaseBattleImages();
                            releaseWorld();
                            unloadImage(6);
                            // Element 1 of the stage's levelData row is handed to Level, and
                            // elements from 2 onward are image ids.
                            level = new Level(GameData.levelData[stageMajor][1]);
                            loadImage(level.stageId);
                            needRedraw = true;
                            break;
                        }
                        case 3:
                            // Steps 3 to 6 load the stage's image ids (elements 2 onward, where -1
                            // means none) in four slices. For a row of 18 the quarter is 4, and
                            // the slices cover i 0-4, 4-8, 8-12 and 12-15. Boundary ids are
                            // requested twice, but loadImage returns at once for loaded images.
                            for (int i = 0; i < (GameData.levelData[stageMajor].length - 2) / 4 + 1; i++) {
                                if (GameData.levelData[stageMajor][i + 2] != -1) {
                                    loadImage(GameData.levelData[stageMajor][i + 2]);
                                }
                            }
                            needRedraw = true;
                            break;
                        case 4:
                            for (int i = (GameData.levelData[stageMajor].length - 2) / 4; i < 2 * ((GameData.levelData[stageMajor].length - 2) / 4) + 1; i++) {
                                if (GameData.levelData[stageMajor][i + 2] != -1) {
                                    loadImage(GameData.levelData[stageMajor][i + 2]);
                                }
                            }
                            needRedraw = true;
                            break;
                        case 5:
                            for (int i = 2 * ((GameData.levelData[stageMajor].length - 2) / 4); i < 3 * ((GameData.levelData[stageMajor].length - 2) / 4) + 1; i++) {
                                if (GameData.levelData[stageMajor][i + 2] != -1) {
                                    loadImage(GameData.levelData[stageMajor][i + 2]);
                                }
                            }
                            needRedraw = true;
                            break;
                        case 6:
                            for (int i = 3 * ((GameData.levelData[stageMajor].length - 2) / 4); i < GameData.levelData[stageMajor].length - 2; i++) {
                                if (GameData.levelData[stageMajor][i + 2] != -1) {
                                    loadImage(GameData.levelData[stageMajor][i + 2]);
                                }
                            }
                            needRedraw = true;
                            break;
                        case 7:
                            // Image 47 goes with every stage; prepareBuffers and releaseBuffers
                            // load and free it together with the stage images.
                            loadImage(47);
                            needRedraw = true;
                            break;
                        case 8: {
                            // The world of stageMajor starts after the header plus the previous
                            // entry's end offset, and level.load reads it from there.
                            InputStream in = "/res/worlds.bin".getClass().getResourceAsStream("/res/worlds.bin");
                            if (stageMajor == 0) {
                                in.skip((worldCount << 2) + 4);
                            } else {
                                in.skip((worldCount << 2) + 4 + worldOffsets[stageMajor - 1]);
                            }
                            level.load(in);
                            in.close();
                            System.gc();
                            needRedraw = true;
                            break;
                        }
                        case 9:
                            // Fresh animation tables for this stage, with 69 sets each, filled
                            // later by loadAnimation.
                            animFrameCounts = new byte[69][];
                            animParts = new short[69][][];
                            animFrameTimes = new short[69][][];
                            animFrameParts = new short[69][][][][];
                            level.enter(stageMinor);
                            needRedraw = true;
                            break;
                        case 10:
                            // Saves unlockedLevels, as raised in step 1, by recreating the store
                            // with a single record.
                            manageRecordStore(0);
                            manageRecordStore(1);
                            manageRecordStore(2);
                            clearKeyQueue();
                            changeState((byte) 14);
                            return;
                        default:
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        // The bar uses ten steps of 15 px; step 10 switches state before drawing.
                        drawLoadingBar(gfx, 10, true, getText(1, 2, -1));
                        if (cursor != -1) {
                            String entry = getText(5, state, cursor + 1);
                            // When a level card applies, the level's name is shown in a block,
                            // with its portrait and description below, taken from state 13's entry
                            // cursor + 1.
                            drawSlotLabel(true, gfx, entry.substring(0, entry.indexOf(":")), (byte) 7, 1, 23, 2, -2, 176, 31, 0, 0, 0, (byte) -1, (byte) -1, null, null, -1);
                            int portrait = 2;
                            switch (cursor) {
                                case 0:
                                    portrait = 2;
                                    break;
                                case 1:
                                    portrait = 3;
                                    break;
                                case 2:
                                    portrait = 5;
                                    break;
                                case 3:
                                    portrait = 6;
                                    break;
                                case 4:
                                    portrait = 7;
                                    break;
                                case 5:
                                    portrait = 0;
                                    break;
                                case 6:
                                    portrait = 8;
                                    break;
                                case 7:
                                    portrait = 9;
                                    break;
                                default:
                                    break;
                            }
                            drawSprite(gfx, 20, 72, 33, portrait, null, null, -1);
                            // The description wraps in a 164 px box from x 6 at y 74, below the
                            // portrait at y 33.
                            drawWrappedText(true, gfx, entry.substring(entry.indexOf(":") + 1, entry.length()), 6, 74, 164, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
                        }
                    }
                    break;
                case 14:
                    // in-game: world, dialog or battle
                    if (lastKey == -6 && !level.showMessage && dialog.state == -1) {
                        // State 14, play. Holding -6 pauses into state 9 from the world or from an
                        // active fight, but not while a message or dialog shows.
                        if (battle.mode == -1) {
                            clearKeyQueue();
                            playSfx(3);
                            changeState((byte) 9);
                            return;
                        }
                        if (battle.mode == 2) {
                            clearKeyQueue();
                            playSfx(3);
                            changeState((byte) 9);
                            return;
                        }
                    }
                    // Exactly one of world, dialog or fight runs per frame: the world when no
                    // dialog or fight is active, then the dialog, and otherwise the fight.
                    if (dialog.state == -1 && battle.mode == -1) {
                        byte outcome = level.update();
                        level.draw(gfx);
                        // An update outcome of 2 ends the stage through state 15.
                        switch (outcome) {
                            case 2:
                                changeState((byte) 15);
                                return;
                            default:
                                // Without a message, the top overlay is drawn after the world on
                                // every frame.
                                if (!level.showMessage) {
                                    pendingOverlay = true;
                                }
                                break;
                        }
                    } else if (dialog.state != -1) {
                        // dialog.step counts frames in the dialog's current state, capped at 10
                        // like stepCounter.
                        if (dialog.step < 10) {
                            dialog.step++;
                        }
                        dialogSwitch:
                        switch (dialog.state) {
                            case 0:
                                // Dialog state 0. When tick returns false while a bar is pending,
                                // a thin 5 px strip is drawn once along y 215, and the pending
                                // flag is cleared. The strip starts at 5 and moves by barEnd / 5 =
                                // 35 each time.
                                if (!dialog.tick() && dialog.barPending) {
                                    dialog.barPending = false;
                                    getText(1, 2, -1);
                                    gfx.setClip(0, 0, 176, 220);
                                    // Both values at -1, or a negative end, mean the strip has not
                                    // started yet.
                                    if (dialog.barEnd == -1 && dialog.barStep == -1 || dialog.barEnd < 0) {
                                        dialog.barPos = 5;
                                        dialog.barEnd = 176;
                                        dialog.barStep = (short) (dialog.barEnd / 5);
                                    }
                                    if (images[19] == null) {
                                        gfx.setColor(0);
                                        gfx.fillRect(offsetX, offsetY + 215, 176, 5);
                                        gfx.setColor(12831435);
                                        dialog.barPos += dialog.barStep;
                                        gfx.fillRect(offsetX + 5, offsetY + 215, 166, 5);
                                        gfx.setColor(0);
                                        gfx.drawRect(offsetX + 6, offsetY + 215 + 1, 164, 3);
                                        break;
                                    }
                                    gfx.setClip(offsetX, offsetY + 215, 176, 5);
                                    // With image 19 loaded, the rows of the image that fall
                                    // between y 215 and 220 are shown, and the part right of
                                    // barPos is covered in black, so the lit part grows by 35 px
                                    // per draw.
                                    drawSprite(gfx, 19, 0, 140, 0, new Coord(0, 215), new Coord(176, 220), -1);
                                    dialog.barPos += dialog.barStep;
                                    gfx.setClip(offsetX + dialog.barPos, offsetY + 215, 176 - dialog.barPos - 5, 5);
                                    gfx.setColor(0);
                                    gfx.fillRect(offsetX + 5, offsetY + 215, 166, 5);
                                }
                                break;
                            case 1:
                                switch (dialog.step) {
                                    // Dialog state 1, step 1, sets up a text page with choices. A
                                    // single choice of 0 or 1000 plays effect 3.
                                    case 1: {
                                        clearKeyQueue();
                                        dialog.idle = 0;
                                        int first;
                                        if (dialog.choices.size() == 1 && ((first = ((Integer) dialog.choices.elementAt(0)).intValue()) == 0 || first == 1000)) {
                                            playSfx(3);
                                        }
                                        dialog.selection = 0;
                                        // scrollY is the y of the first text line; 168 puts it at
                                        // the top of the 47 px text window from 168 to 215.
                                        dialog.scrollY = 168;
                                        dialog.canChoose = false;
                                        if (font == null) {
                                            font = Font.getFont(0, 0, 8);
                                        }
                                        fontHeight = (byte) font.getHeight();
                                        // Lines per scroll: 47 / (14 + 1) = 3 with a 14 px font.
                                        dialog.pageLines = (byte) (47 / (font.getHeight() + 1));
                                        dialog.dirty = true;
                                        dialog.dirtyText = true;
                                        // A measuring pass with draw false. Its result is not
                                        // kept; textHeight is taken from the first real draw
                                        // below.
                                        drawWrappedText(false, gfx, dialog.body.substring(0, dialog.body.indexOf("&")), 8, 0, 146, (byte) -1, (byte) -1, null, null, (byte) 1, null, 0);
                                        hudRightY = -1;
                                        hudRightX = -1;
                                        dialog.canChoose = true;
                                        break;
                                    }
                                    default: {
                                        int key = pollKey();
                                        // idle counts frames without a key press.
                                        dialog.idle++;
                                        if (key != -10000) {
                                            dialog.idle = 0;
                                        }
                                        // holding up or down keeps scrolling
                                        if (dialog.idle > 5 && dialog.scrollSteps == 0
                                                && (lastKey == 50 || lastKey == 1 || lastKey == 56 || lastKey == 6)) {
                                            key = lastKey;
                                        }
                                        // Confirm (-7, 8 or 53) takes the selected choice, up and
                                        // down scroll the text, and left and right move the
                                        // selection.
                                        switch (key) {
                                            case -7:
                                            case 8:
                                            case 53:
                                                if (dialog.canChoose) {
                                                    playSfx(3);
                                                    // Choice ids of 1000 and above close the dialog:
                                                    // 1000 sets result 2, 1001 sets result 1, and higher
                                                    // ids leave result unchanged. A smaller id with
                                                    // result still 0 returns to state 0 with that id in
                                                    // choice, the same path startDialog uses.
                                                    dialog.choice = (short) ((Integer) dialog.choices.elementAt(dialog.selection)).intValue();
                                                    if (dialog.choice >= 1000) {
                                                        switch (dialog.choice) {
                                                            case 1000:
                                                                dialog.result = 2;
                                                                break;
                                                            case 1001:
                                                                dialog.result = 1;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        dialog.setState((byte) -1);
                                                        // A level waiting in phase 2 is put back to phase 1
                                                        // when the dialog closes.
                                                        if (level.phase == 2) {
                                                            level.phase = 1;
                                                        }
                                                    } else if (dialog.result == 0) {
                                                        dialog.setState((byte) 0);
                                                    }
                                                }
                                                break dialogSwitch;
                                            case 1:
                                            case 50:
                                                if (dialog.idle != -1) {
                                                    playSfx(2);
                                                    // Up scrolls pageLines lines toward the start of the
                                                    // text, one line per frame.
                                                    dialog.scrollSteps = dialog.pageLines;
                                                    dialog.scrollTick = 0;
                                                }
                                                break;
                                            case 2:
                                            case 52:
                                                if (dialog.canChoose) {
                                                    playSfx(2);
                                                    dialog.selection--;
                                                    if (dialog.selection < 0) {
                                                        dialog.selection = 0;
                                                    }
                                                    dialog.dirtyText = true;
                                                }
                                                break;
                                            case 5:
                                            case 54:
                                                if (dialog.canChoose) {
                                                    playSfx(2);
                                                    dialog.selection++;
                                                    if (dialog.selection >= dialog.choices.size()) {
                                                        dialog.selection = (byte) (dialog.choices.size() - 1);
                                                    }
                                                    dialog.dirtyText = true;
                                                }
                                                break;
                                            case 6:
                                            case 56:
                                                if (dialog.idle != -1) {
                                                    playSfx(2);
                                                    // Down scrolls the other way; the negative count
                                                    // moves the text up.
                                                    dialog.scrollSteps = (byte) -dialog.pageLines;
                                                    dialog.scrollTick = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        if (dialog.scrollSteps != 0) {
                                            // Each frame moves the text by one line of fontHeight
                                            // + 1 px. Scrolling down stops when the end of the
                                            // text reaches y 215, which is also when choosing
                                            // becomes possible; with textHeight 100, the floor is
                                            // scrollY 115.
                                            if (dialog.scrollSteps < 0) {
                                                dialog.scrollSteps++;
                                                if (font == null) {
                                                    font = Font.getFont(0, 0, 8);
                                                }
                                                fontHeight = (byte) font.getHeight();
                                                dialog.scrollY -= 1 * (fontHeight + 1);
                                                if (dialog.scrollY < 215 - dialog.textHeight) {
                                                    dialog.scrollY = (short) (215 - dialog.textHeight);
                                                    dialog.canChoose = true;
                                                }
                                            } else {
                                                dialog.scrollSteps--;
                                                if (font == null) {
                                                    font = Font.getFont(0, 0, 8);
                                                }
                                                fontHeight = (byte) font.getHeight();
                                                // Scrolling up stops with the first line back at
                                                // 168.
                                                dialog.scrollY += 1 * (fontHeight + 1);
                                                if (dialog.scrollY > 168) {
                                                    dialog.scrollY = 168;
                                                }
                                            }
                                            dialog.dirty = true;
                                        }
                                        break;
                                    }
                                }
                                if (dialog.dirty) {
                                    // The body area, 56 px tall from y 164, is cleared before the
                                    // text is drawn again.
                                    fillPanel(gfx, 164, 56, 0, 176, false, 16369796);
                                    dialog.dirtyText = true;
                                    short textY = dialog.scrollY;
                                    String body = new String(dialog.body);
                                    int end;
                                    // each block is "<gap>%<text>&"
                                    for (; (end = body.indexOf("&")) != -1; body = body.substring(end + 1, body.length())) {
                                        // The number before '%' is a vertical gap added to the
                                        // running y, so text blocks can be spaced apart.
                                        int lineY = textY + Integer.parseInt(body.substring(0, body.indexOf("%")));
                                        textColor = 0;
                                        // Text is clipped to the window from x 8 to 154 and y 167
                                        // to 215, and only lines near it are drawn. The returned y
                                        // chains the next block.
                                        textY = drawWrappedText(true, gfx, body.substring(body.indexOf("%") + 1, end), 8, lineY, 146, (byte) -1, (byte) -1, new Coord(8, 167), new Coord(154, 215), (byte) 1, new Coord(168, 215), 0);
                                    }
                                    // On the first frame, the total height is measured as the
                                    // final y minus 168.
                                    if (dialog.step == 1) {
                                        dialog.textHeight = (short) (textY - 168);
                                    }
                                }
                                if (dialog.dirtyText) {
                                    dialog.dirtyText = false;
                                    drawSprite(gfx, 19, 0, 140, -1, null, null, -1);
                                    textColor = -1;
                                    drawAlignedText(gfx, dialog.title, 60, 145, (byte) -1, -1, null, null, -1);
                                    if (dialog.portrait != -1) {
                                        drawSprite(gfx, 20, 7, 124, dialog.portrait, null, null, -1);
                                    }
                                    int barY;
                                    // Scroll thumb offset, from 0 to 35. With textHeight 107 and
                                    // scrollY 138 it is -35 × -30 / 60 = 17, so the thumb sits at
                                    // y 184.
                                    if ((barY = -(35 * (dialog.scrollY - 168) / (dialog.textHeight - 47))) > 35) {
                                        barY = 35;
                                    }
                                    drawSprite(gfx, 21, 169, barY + 167, -1, null, null, -1);
                                    if (dialog.canChoose) {
                                        // With a single choice, an icon in the bottom-right corner
                                        // shows whether confirming closes the dialog (image 26,
                                        // for ids 1000 and 1001) or does not (image 25).
                                        if (dialog.choices.size() == 1) {
                                            switch (((Integer) dialog.choices.elementAt(0)).intValue()) {
                                                case 1000:
                                                case 1001:
                                                    drawSprite(gfx, 26, 176 - images[26].getWidth(), 220 - images[26].getHeight(), -1, null, null, -1);
                                                    break;
                                                default:
                                                    drawSprite(gfx, 25, 176 - images[25].getWidth(), 220 - images[25].getHeight(), -1, null, null, -1);
                                                    break;
                                            }
                                        }
                                    }
                                }
                                dialog.dirty = false;
                                break;
                            default:
                                break;
                        }
                        // Once the dialog has closed, the hero's image is reloaded and the world
                        // is redrawn in full.
                        if (dialog.state == -1) {
                            loadImage(level.hero.imageId);
                            level.fullRedraw = true;
                            level.dirty = true;
                        }
                    } else {
                        if (battle.step < 10) {
                            battle.step++;
                        }
                        // Fight handling by battle.mode: 0 loading, 1 instruction pages, 2 the
                        // fight, 3 after a won fight and 4 after health ran out. -1 returns to the
                        // world.
                        battleSwitch:
                        switch (battle.mode) {
                            case 0:
                                switch (battle.step) {
                                    // Loading spreads over four frames: music and bar, freeing the
                                    // stage images, loading the fight images, then resetting the
                                    // board. The fifth frame starts the fight.
                                    case 1:
                                        resetLoadBar();
                                        battle.dirty = true;
                                        // Enemy types 1 and 2 get track 7; the others get track 6.
                                        switch (battle.enemyType) {
                                            case 1:
                                            case 2:
                                                playBgm(7);
                                                break;
                                            default:
                                                playBgm(6);
                                                break;
                                        }
                                        break;
                                    case 2:
                                        // The stage images and the screen buffers are dropped to
                                        // make room; mode 3 reloads them.
                                        releaseBuffers();
                                        break;
                                    case 3:
                                        // Loads the fight's animation offsets, image 27 and the
                                        // weapon sheet; loadAnimTable returns at once if already
                                        // read.
                                        loadAnimTable();
                                        loadImage(27);
                                        // weaponImage is the image id loaded here, 28 or 30 as
                                        // set by setupBattle.
                                        loadImage(battle.weaponImage);
                                        battle.dirty = true;
                                        break;
                                    case 4:
                                        loadImage(29);
                                        loadImage(30);
                                        // Lane combos start empty with room for ten entries each,
                                        // and lane 1 is selected.
                                        battle.init();
                                        battle.attackTick = 0;
                                        battle.attackTime = 0;
                                        battle.selectedLane = 1;
                                        battle.leftComboLength = 0;
                                        battle.middleComboLength = 0;
                                        battle.rightComboLength = 0;
                                        battle.leftCombo = new byte[10];
                                        battle.middleCombo = new byte[10];
                                        battle.rightCombo = new byte[10];
                                        battle.setPhase((byte) 0);
                                        battle.dirty = true;
                                        break;
                                    default:
                                        // Type 0 shows the two instruction pages first; other
                                        // types go straight to the fight.
                                        if (battle.enemyType == 0) {
                                            battle.setMode((byte) 1);
                                        } else {
                                            battle.setMode((byte) 2);
                                        }
                                        battle.setSubState((byte) 0);
                                        battle.setPhase((byte) 0);
                                        break battleSwitch;
                                }
                                if (battle.dirty) {
                                    battle.dirty = false;
                                    drawLoadingBar(gfx, 4, true, getText(1, 2, -1));
                                }
                                break;
                            case 1:
                                switch (battle.step) {
                                    case 1:
                                        battle.page = 0;
                                        battle.dirty = true;
                                        needRedrawOverlay = true;
                                        break;
                                    default:
                                        switch (pollKey()) {
                                            case -6:
                                            case 5:
                                            case 8:
                                            case 53:
                                            case 54:
                                                // Two pages from table 2, entries 1 and 2. Advancing
                                                // past the second starts the fight, and going back
                                                // stops at the first.
                                                battle.page++;
                                                resetCounter = 0;
                                                if (battle.page >= 2) {
                                                    battle.setMode((byte) 2);
                                                    break battleSwitch;
                                                }
                                                needRedrawOverlay = true;
                                                battle.dirty = true;
                                                break;
                                            case 2:
                                            case 52:
                                                battle.page--;
                                                resetCounter = 0;
                                                if (battle.page < 0) {
                                                    battle.page = 0;
                                                }
                                                needRedrawOverlay = true;
                                                battle.dirty = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                                if (battle.dirty) {
                                    battle.dirty = false;
                                    drawSlotLabel(true, gfx, getText(2, 0, -1), (byte) 7, 1, 23, 0, -2, 176, 31, 0, 0, 0, (byte) 1, (byte) 0, null, null, -1);
                                    fillPanel(gfx, 32, 188, 0, 175, true, 0);
                                    drawWrappedText(true, gfx, getText(2, battle.page + 1, -1), 2, 77, 172, (byte) 9, (byte) 1, new Coord(0, 77), new Coord(176, 220 - (images[16].getHeight() << 1)), (byte) 1, null, 0);
                                }
                                break;
                            case 2: {
                                // drawHud reports whether the fight is over. drawBar returning 1
                                // starts a 500 ms flash of the top band.
                                boolean fightOver = battle.drawHud(gfx);
                                if (battle.drawBar(gfx) == 1) {
                                    battle.flashTime = 500;
                                }
                                if (battle.dirty || battle.flashTime > 0) {
                                    battle.dirty = false;
                                    if (battle.flashTime > 0) {
                                        // The flash counts down by frame time. When it runs out,
                                        // the band returns to bgColor on the same frame.
                                        battle.flashTime -= frameDelta;
                                        battle.hudDirty = true;
                                        battle.redraw = true;
                                        gfx.setClip(offsetX, offsetY, 240, 320);
                                        if (battle.flashTime > 0) {
                                            if (frameTick == 0) {
                                                gfx.setColor(255);
                                            } else {
                                                gfx.setColor(255);
                                            }
                                        } else {
                                            gfx.setColor(battle.bgColor);
                                        }
                                        // The top band is 176 x 52 and is filled with colour 255
                                        // while the flash lasts.
                                        gfx.fillRect(offsetX, offsetY, 176, 52);
                                    } else {
                                        gfx.setClip(offsetX, offsetY, 240, 320);
                                        gfx.setColor(battle.bgColor);
                                        gfx.fillRect(offsetX, offsetY, 176, 52);
                                    }
                                    // Image 29 is drawn over the band, then the bars at x 66,
                                    // which are at most 90 px wide.
                                    drawSprite(gfx, 29, 0, 0, -1, null, null, -1);
                                    gfx.setClip(offsetX, offsetY, 240, 320);
                                    gfx.setColor(15073283);
                                    gfx.fillRect(offsetX + 66, offsetY + 10, battle.hp * 90 / battle.maxHp, 1);
                                    gfx.setColor(15766385);
                                    gfx.fillRect(offsetX + 66, offsetY + 10 + 1, battle.hp * 90 / battle.maxHp, 1);
                                    gfx.setColor(15073283);
                                    gfx.fillRect(offsetX + 66, offsetY + 10 + 2, battle.hp * 90 / battle.maxHp, 1);
                                    gfx.setColor(7733248);
                                    gfx.fillRect(offsetX + 66, offsetY + 10 + 3, battle.hp * 90 / battle.maxHp, 1);
                                    gfx.setColor(10632192);
                                    gfx.fillRect(offsetX + 66, offsetY + 10 + 4, battle.hp * 90 / battle.maxHp, 1);
                                    gfx.setColor(26342);
                                    gfx.fillRect(offsetX + 66, offsetY + 27, battle.mp * 90 / battle.maxMp, 1);
                                    gfx.setColor(7440112);
                                    gfx.fillRect(offsetX + 66, offsetY + 27 + 1, battle.mp * 90 / battle.maxMp, 1);
                                    gfx.setColor(26342);
                                    gfx.fillRect(offsetX + 66, offsetY + 27 + 2, battle.mp * 90 / battle.maxMp, 1);
                                    gfx.setColor(2722);
                                    gfx.fillRect(offsetX + 66, offsetY + 27 + 3, battle.mp * 90 / battle.maxMp, 1);
                                    gfx.setColor(3225768);
                                    gfx.fillRect(offsetX + 66, offsetY + 27 + 4, battle.mp * 90 / battle.maxMp, 1);
                                }
                                if (battle.hp <= 0) {
                                    battle.setMode((byte) 4);
                                    break;
                                }
                                if (battle.enemyType != 2) {
                                    if (fightOver) {
                                        battle.setMode((byte) 3);
                                    }
                                    break;
                                }
                                switch (battle.enemyPower) {
                                    case 20:
                                        if (fightOver) {
                                            battle.setMode((byte) 3);
                                        }
                                        break;
                                    default:
                                        if (battle.middleLane[0].maxHealth / 3 > battle.middleLane[0].health) {
                                            battle.setMode((byte) 3);
                                        }
                                        break;
                                }
                                break;
                            }
                            case 3:
                                switch (battle.step) {
                                    case 1:
                                        clearKeyQueue();
                                        battle.dirty = true;
                                        playBgm(19);
                                        break;
                                    case 2:
                                        battle.reset();
                                        prepareBuffers(true);
                                        battle.dirty = true;
                                        needRedrawOverlay = true;
                                        break;
                                    default:
                                        switch (pollKey()) {
                                            case -6:
                                            case 53:
                                                battle.setMode((byte) -1);
                                                break battleSwitch;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                                if (battle.dirty) {
                                    battle.dirty = false;
                                    gfx.setClip(offsetX, offsetY, 240, 320);
                                    gfx.setColor(battle.bgColor);
                                    gfx.fillRect(offsetX, offsetY + 52, 176, 168);
                                    drawSlotLabel(true, gfx, getText(2, 4, -1), (byte) 7, 1, 23, 1, -2, 176, 31, 0, 125, 0, (byte) -1, (byte) -1, null, null, -1);
                                    switch (battle.step) {
                                        case 1:
                                            drawSlotLabel(true, gfx, getText(2, 6, -1), (byte) 7, 1, 23, 0, -2, 176, 31, 0, 189, 0, (byte) -1, (byte) -1, null, null, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                switch (battle.step) {
                                    case 1:
                                        clearKeyQueue();
                                        battle.dirty = true;
                                        playBgm(20);
                                        break;
                                    case 2:
                                        battle.reset();
                                        battle.dirty = true;
                                        needRedrawOverlay = true;
                                        break;
                                    default:
                                        switch (pollKey()) {
                                            case -6:
                                            case 53:
                                                battle.setMode((byte) -1);
                                                break battleSwitch;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                                if (battle.dirty) {
                                    battle.dirty = false;
                                    drawSlotLabel(true, gfx, getText(2, 5, -1), (byte) 7, 1, 23, 2, -2, 176, 31, 0, 125, 0, (byte) -1, (byte) -1, null, null, -1);
                                }
                                break;
                            default:
                                break;
                        }
                        if (battle.mode == -1) {
                            level.hero.health = (byte) battle.hp;
                            level.hero.mana = (byte) battle.mp;
                            if (battle.hp <= 0) {
                                changeState((byte) 0);
                                return;
                            }
                            loadImage(level.hero.imageId);
                            level.fullRedraw = true;
                            level.dirty = true;
                        } else if (battle.mode == 2) {
                            pendingOverlay = true;
                        }
                    }
                    if (stepCounter == 2) {
                        switch (stageMajor) {
                            case 0:
                            case 3:
                            case 4:
                            case 6:
                            case 8:
                                playBgm(10);
                                break;
                            case 1:
                                playBgm(9);
                                break;
                            case 2:
                                playBgm(11);
                                break;
                            case 5:
                                playBgm(12);
                                break;
                            case 9:
                                playBgm(12);
                                break;
                            default:
                                break;
                        }
                    }
                    // when entered from the level list, key 1 jumps to the matching stage
                    if (stageJumpOffered) {
                        drawWrappedText(true, gfx, getText(1, 8, -1), 2, 2, 172, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
                        if (lastKey == 49) {
                            if (stageMajor == 1 && stageMinor == 23) {
                                stageJumpOffered = false;
                                if (dialog.state != -1) {
                                    dialog.setState((byte) -1);
                                }
                                stageMajor = 0;
                                stageMinor = 0;
                                changeState((byte) 13);
                                return;
                            }
                            if (stageMajor == 1 && stageMinor == 15) {
                                stageJumpOffered = false;
                                if (dialog.state != -1) {
                                    dialog.setState((byte) -1);
                                }
                                stageMajor = 4;
                                stageMinor = 4;
                                changeState((byte) 13);
                                return;
                            }
                            if (stageMajor == 1 && stageMinor == 16) {
                                stageJumpOffered = false;
                                if (dialog.state != -1) {
                                    dialog.setState((byte) -1);
                                }
                                stageMajor = 6;
                                stageMinor = 7;
                                changeState((byte) 13);
                                return;
                            }
                            if (stageMajor == 1 && stageMinor == 17) {
                                stageJumpOffered = false;
                                if (dialog.state != -1) {
                                    dialog.setState((byte) -1);
                                }
                                stageMajor = 8;
                                stageMinor = 10;
                                changeState((byte) 13);
                                return;
                            }
                            if (stageMajor == 1 && stageMinor == 19) {
                                stageJumpOffered = false;
                                if (dialog.state != -1) {
                                    dialog.setState((byte) -1);
                                }
                                stageMajor = 9;
                                stageMinor = 20;
                                changeState((byte) 13);
                                return;
                            }
                            if (stageMajor == 1 && stageMinor == 21) {
                                stageJumpOffered = false;
                                if (dialog.state != -1) {
                                    dialog.setState((byte) -1);
                                }
                                stageMajor = 9;
                                stageMinor = 11;
                                changeState((byte) 13);
                                return;
                            }
                        }
                    }
                    break;
                case 15:
                    switch (stepCounter) {
                        case 1:
                            clearKeyQueue();
                            needRedraw = true;
                            needRedrawOverlay = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -6:
                                case 53:
                                    changeState((byte) 0);
                                    return;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (needRedraw) {
                        needRedraw = false;
                        drawSlotLabel(true, gfx, getText(1, 6, -1), (byte) 7, 1, 23, 1, -2, 176, 31, 0, 125, 0, (byte) -1, (byte) -1, null, null, -1);
                    }
                    break;
                case 17:
                    switch (stepCounter) {
                        case 1:
                            releaseBattleImages();
                            releaseWorld();
                            cursor = 0;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            needRedrawRight = true;
                            break;
                        default:
                            switch (pollKey()) {
                                case -7:
                                    playSfx(3);
                                    popState();
                                    return;
                                case -6:
                                case 5:
                                case 8:
                                case 53:
                                case 54:
                                    cursor++;
                                    resetCounter = 0;
                                    if (cursor >= (byte) stateTexts.length - 1) {
                                        playSfx(3);
                                        stageMajor = 1;
                                        stageMinor = 1;
                                        changeState((byte) 0);
                                        return;
                                    }
                                    playSfx(2);
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                case 2:
                                case 52:
                                    playSfx(2);
                                    cursor--;
                                    resetCounter = 0;
                                    if (cursor < 0) {
                                        cursor = 0;
                                    }
                                    needRedraw = true;
                                    needRedrawOverlay = true;
                                    needRedrawRight = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                        int width = textWidth(getText(5, state, 0), (byte) -1) * 5 / 2;
                        drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -1, width, 31, 88 - width / 2, 11, 0, (byte) -1, (byte) -1, null, null, -1);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + 43, 58, 1);
                        int y = 43 + (fontHeight + 2);
                        drawWrappedText(true, gfx, getText(5, state, cursor + 1), 12, y, 154, (byte) 9, (byte) 1, new Coord(0, y), new Coord(176, 220 - images[16].getHeight() + 2), (byte) 1, null, 0);
                    }
                    break;
                case 18:
                    // opens the address assembled from the text table
                    switch (stepCounter) {
                        case 1:
                            linkOpened = false;
                            linkOpened = true;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            break;
                        case 2: {
                            linkOpened = false;
                            needRedraw = true;
                            needRedrawOverlay = true;
                            try {
                                linkOpened = true;
                                needRedraw = false;
                                needRedrawOverlay = false;
                                String urlStart = new String(getText(5, state, 3));
                                String urlMiddle = new String(getText(5, state, 4));
                                String url = new StringBuffer().append(urlStart).append(urlMiddle.equals("URL") ? "" : urlMiddle).toString();
                                String urlEnd = new String(getText(5, state, 5));
                                url = new StringBuffer().append(url).append(urlEnd.equals("URL") ? "" : urlEnd).toString();
                                if (!app.platformRequest(url)) {
                                    linkOpened = false;
                                }
                            } catch (ConnectionNotFoundException ex) {
                                linkOpened = false;
                                needRedraw = true;
                            } catch (Exception ex) {
                                linkOpened = false;
                                needRedraw = true;
                            }
                            if (linkOpened) {
                                releaseAll();
                                app.destroyApp(true);
                                changeState((byte) -1);
                                return;
                            }
                            needRedraw = true;
                            break;
                        }
                        case 3:
                            needRedraw = true;
                            needRedrawOverlay = true;
                            break;
                        default:
                            if (!linkOpened) {
                                switch (pollKey()) {
                                    case -7:
                                        state = -1;
                                        needRedraw = true;
                                        popState();
                                        return;
                                    case -6:
                                    case 8:
                                        state = -1;
                                        needRedraw = true;
                                        popState();
                                        return;
                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    if (redraw && needRedraw) {
                        needRedraw = false;
                        needRedraw = false;
                        drawBackdrop(gfx, 5, null, null, -1);
                        if (linkOpened) {
                            drawSlotLabel(true, gfx, getText(5, state, 0), (byte) 7, 1, 23, 0, -2, 176, 31, 0, 0, 0, (byte) 1, (byte) 0, null, null, -1);
                            fillPanel(gfx, 32, 188, 0, 175, true, 0);
                            drawWrappedText(true, gfx, getText(5, state, 1), 2, 77, 172, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
                            break;
                        }
                        drawSprite(gfx, 22, 0, 6, -1, null, null, -1);
                        short titleEnd = drawWrappedText(true, gfx, getText(5, state, 2), 12, 11, 153, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(offsetX + 59, offsetY + titleEnd, 58, 1);
                        int y = titleEnd + (fontHeight + 2);
                        drawCenteredText(gfx, getText(5, state, 3), 88, y, 1, null, null, -1);
                        int lineY = y + (fontHeight + 2);
                        String urlMiddle;
                        if (!(urlMiddle = getText(5, state, 4)).equals("URL")) {
                            drawCenteredText(gfx, urlMiddle, 88, lineY, 1, null, null, -1);
                            lineY += fontHeight + 2;
                        }
                        String urlEnd;
                        if (!(urlEnd = getText(5, state, 5)).equals("URL")) {
                            drawCenteredText(gfx, urlEnd, 88, lineY, 1, null, null, -1);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (needRedrawOverlay) {
                needRedrawOverlay = false;
                drawBottomOverlay(gfx);
            }
            if (needRedrawRight) {
                needRedrawRight = false;
                drawRightOverlay(gfx);
            }
            if (pendingOverlay) {
                pendingOverlay = false;
                drawTopOverlay(gfx);
            }
        } catch (Exception e) {
        }
    }

    private static void playTrack(int track) throws IOException, MediaException {
        player = Manager.createPlayer("m".getClass().getResourceAsStream(new StringBuffer().append("/res/s").append(track).append(".mid").toString()), "audio/midi");
        if (player != null) {
            player.setLoopCount(1);
            player.prefetch();
            player.addPlayerListener(instance);
            currentTrack = (byte) track;
        }
    }

    private static void stopTrack() throws MediaException {
        if (player != null) {
            player.stop();
            player.close();
            player = null;
            System.gc();
        }
    }

    static void playSfx(int track) {
        try {
            if (soundOn) {
                if (musicBusy == 0) {
                    if (currentTrack != track) {
                        stopTrack();
                        playTrack(track);
                    } else {
                        player.stop();
                    }
                    if (player != null) {
                        player.start();
                        currentTrack = (byte) track;
                        musicBusy = 1;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    static void playBgm(int track) {
        try {
            if (soundOn) {
                if (currentTrack != track) {
                    stopTrack();
                    playTrack(track);
                } else {
                    player.stop();
                }
                if (player != null) {
                    player.start();
                    currentTrack = (byte) track;
                    musicBusy = 1;
                }
            }
        } catch (Exception e) {
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == "stopped" || event == "endOfMedia") {
            musicBusy = 0;
        }
    }

    static void loadAnimTable() {
        try {
            if (animOffsets != null) {
                return;
            }
            InputStream reader;
            reader = "/res".getClass().getResourceAsStream("/res/an.bin");
            int pos = 0;
            animOffsets = new int[animCount = (byte) readInt(reader)];
            byte[] animData = new byte[4 * animCount];
            reader.read(animData);
            for (int i = 0; i < animCount; i++) {
                animOffsets[i] = bytesToInt(animData[pos], animData[pos + 1], animData[pos + 2], animData[pos + 3]);
                pos += 4;
            }
            reader.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Loads set idx once. The layout is a count of 4-short entries (animParts), then actionCount,
     * then one frame count byte per action, then for each frame a short time, a length byte
     * and that many records of one signed byte and three shorts. size must be at least actionCount,
     * and the count bytes must stay below 128, since they are stored as signed bytes.
     */
    static void loadAnimation(int idx, int size) {
        try {
            if (animFrameCounts[idx] != null) {
                return;
            }
            InputStream reader = "/res".getClass().getResourceAsStream("/res/an.bin");
            if (idx == 0) {
                reader.skip((animCount << 2) + 4);
            } else {
                reader.skip((animCount << 2) + 4 + animOffsets[idx - 1]);
            }
            animFrameCounts[idx] = new byte[size];
            short count = (short) readShort(reader);
            animParts[idx] = new short[count][4];
            for (int i = 0; i < count; i++) {
                animParts[idx][i][0] = (short) readShort(reader);
                animParts[idx][i][1] = (short) readShort(reader);
                animParts[idx][i][2] = (short) readShort(reader);
                animParts[idx][i][3] = (short) readShort(reader);
            }
            short actionCount = (short) readShort(reader);
            animFrameTimes[idx] = new short[actionCount][];
            animFrameParts[idx] = new short[actionCount][][][];
            for (int i = 0; i < actionCount; i++) {
                animFrameCounts[idx][i] = (byte) reader.read();
                animFrameTimes[idx][i] = new short[animFrameCounts[idx][i]];
                animFrameParts[idx][i] = new short[animFrameCounts[idx][i]][][];
            }
            for (int i = 0; i < actionCount; i++) {
                for (int j = 0; j < animFrameCounts[idx][i]; j++) {
                    animFrameTimes[idx][i][j] = (short) readShort(reader);
                    byte len = (byte) reader.read();
                    animFrameParts[idx][i][j] = new short[len][4];
                    for (int k = 0; k < len; k++) {
                        animFrameParts[idx][i][j][k][0] = (byte) reader.read();
                        animFrameParts[idx][i][j][k][1] = (short) readShort(reader);
                        animFrameParts[idx][i][j][k][2] = (short) readShort(reader);
                        animFrameParts[idx][i][j][k][3] = (short) readShort(reader);
                    }
                }
            }
            reader.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void loadWorlds() throws IOException {
        if (worldOffsets != null) {
            return;
        }
        InputStream reader;
        reader = "/res/worlds.bin".getClass().getResourceAsStream("/res/worlds.bin");
        int pos = 0;
        worldOffsets = new int[worldCount = (byte) readInt(reader)];
        byte[] worldData = new byte[4 * worldCount];
        reader.read(worldData);
        for (int i = 0; i < worldCount; i++) {
            worldOffsets[i] = bytesToInt(worldData[pos], worldData[pos + 1], worldData[pos + 2], worldData[pos + 3]);
            pos += 4;
        }
        reader.close();
    }

    private static void loadMissions() throws IOException {
        if (missionOffsets != null) {
            return;
        }
        InputStream reader;
        reader = "/res/missions.bin".getClass().getResourceAsStream("/res/missions.bin");
        int pos = 0;
        missionOffsets = new int[missionCount = (byte) readInt(reader)];
        byte[] missionData = new byte[4 * missionCount];
        reader.read(missionData);
        for (int i = 0; i < missionCount; i++) {
            missionOffsets[i] = bytesToInt(missionData[pos], missionData[pos + 1], missionData[pos + 2], missionData[pos + 3]);
            pos += 4;
        }
        reader.close();
    }

    /**
     * Moves to newState and pushes the state being left onto a four-deep history, dropping the
     * oldest. stateHistory[0] then holds the state just left; state 0 reads it to tell a first
     * launch from a restart, and state 13 reads it to tell an entry from the level list. The entry
     * of tm.bin for newState becomes the string table for every state except 0 and -1.
     */
    static void changeState(byte newState) {
        needRedraw = true;
        for (int j = 2; j >= 0; j--) {
            stateHistory[j + 1] = stateHistory[j];
        }
        stateHistory[0] = state;
        state = newState;
        if (newState != -1 && state != 0) {
            try {
                parseStringTable(readText(state));
            } catch (Exception ex) {
            }
        }
        clearKeyQueue();
        resetLoadBar();
        stepCounter = 0;
        cursor = 0;
        resetCounter = 0;
    }

    private static void popState() {
        needRedraw = true;
        state = stateHistory[0];
        for (int i = 0; i < 4; i++) {
            if (i != 3) {
                stateHistory[i] = stateHistory[i + 1];
            } else {
                stateHistory[3] = -1;
            }
        }
        if (state != -1 && state != 0) {
            try {
                parseStringTable(readText(state));
            } catch (Exception ex) {
            }
        }
        stepCounter = 0;
        cursor = 0;
    }

    static void resetLoadBar() {
        loadBarPos = 0;
        loadBarStep = -1;
        loadBarEnd = -1;
    }

    /**
     * Clears the canvas and advances the bar by 156 / steps per call (steps at least 1). With steps
     * of 8 the step is 19, and eight calls reach 152 and draw a 149 px fill inside the 156 px
     * frame. With a 14 px font the text sits at y 182 and the bar at 199.
     */
    static void drawLoadingBar(Graphics g, int steps, boolean ignoredFlag, String text) {
        try {
            if (screenWidth == -1 || screenHeight == -1) {
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (loadBarEnd == -1 && loadBarStep == -1 || loadBarEnd < 0) {
                loadBarPos = 0;
                loadBarEnd = 156;
                loadBarStep = (short) (156 / steps);
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            byte lineH = fontLineHeight(normalizeFontId((byte) 7));
            int y = 220 - lineH * 3;
            drawAlignedText(g, text, 88, y + lineH / 3, (byte) 7, 1, null, null, -1);
            int barY = y + lineH * 3 / 2;
            g.setClip(offsetX, offsetY, 240, 320);
            g.setColor(12831435);
            g.drawRect(10 + offsetX, barY + offsetY, 156, lineH);
            loadBarPos += loadBarStep;
            g.fillRect(12 + offsetX, barY + 3 + offsetY, loadBarPos - 3, lineH - 5);
        } catch (Exception ex) {
        }
    }

    static int drawSlotLabel(boolean hasBackground, Graphics g, String text, byte fontId, int align, int blockImage, int blockTop, int color, int blockWidth, int blockHeight, int left, int y, int specificLine, byte arrowLeft, byte arrowRight, Coord min, Coord max, int textColor) {
        int x = left;
        g.setClip(offsetX, offsetY, 240, 320);
        if (color != -1 && blockTop != -1) {
            if (images[23] != null) {
                x = drawSprite(g, 23, left, y, blockTop, null, null, -1);
            } else {
                if (color == -2) {
                    switch (blockTop) {
                        case 0:
                            color = 14876672;
                            break;
                        case 1:
                            color = 45583;
                            break;
                        case 2:
                            color = 16743667;
                            break;
                        case 3:
                            color = 5554943;
                            break;
                        case 4:
                            color = 13592263;
                            break;
                        case 5:
                            color = 16752989;
                            break;
                        default:
                            color = -1;
                            break;
                    }
                }
                if (color != -1) {
                    g.setColor(color);
                    g.fillRect(offsetX + left, offsetY + y, blockWidth, 31);
                    g.setColor(0);
                    g.drawRect(offsetX + left, offsetY + y, blockWidth - 1, 31);
                }
            }
        }
        byte labelFont;
        byte lineH = fontLineHeight(labelFont = normalizeFontId((byte) 7));
        int offsetLine = (31 - lineH) / 2;
        if ((31 - lineH) % 2 == 1) {
            offsetLine++;
        }
        if (text.length() > 0) {
            drawAlignedText(g, text, x + (blockWidth + 0) / 2, y + offsetLine, labelFont, 1, null, null, -1);
        }
        if (arrowLeft != -1 || arrowRight != -1) {
            if (images[6] == null) {
                if (arrowLeft != -1) {
                    if (arrowLeft == 11) {
                        int arrowX;
                        if ((arrowX = x + 4) + font.charWidth('>') >= 176) {
                            arrowX = 176 - font.charWidth('>') - 1;
                        }
                        drawAlignedText(g, ">", arrowX, y + offsetLine, labelFont, -1, null, null, -1);
                    } else {
                        int arrowX;
                        if ((arrowX = x + 4) < 0) {
                            arrowX = 1;
                        }
                        drawAlignedText(g, "<", arrowX, y + offsetLine, labelFont, -1, null, null, -1);
                    }
                }
                if (arrowRight != -1) {
                    int arrowX;
                    if ((arrowX = x + blockWidth - 10) + font.charWidth('>') >= 176) {
                        arrowX = 176 - font.charWidth('>') - 1;
                    }
                    drawAlignedText(g, ">", arrowX, y + offsetLine, labelFont, -1, null, null, -1);
                }
            } else {
                if (arrowLeft != -1) {
                    int arrowX;
                    if ((arrowX = x - 4) < 0) {
                        arrowX = 1;
                    }
                    drawSprite(g, 6, arrowX, y, arrowLeft, null, null, -1);
                }
                if (arrowRight != -1) {
                    int arrowX;
                    if ((arrowX = x + blockWidth - 32 + 2) + 32 > 176) {
                        arrowX = 144;
                    }
                    drawSprite(g, 6, arrowX, y, arrowRight, null, null, -1);
                }
            }
        }
        return offsetLine;
    }

    private static void releaseAll() {
        releaseBattleImages();
        releaseWorld();
        unloadImage(6);
        unloadImage(16);
        unloadImage(17);
        unloadImage(40);
        unloadImage(18);
        unloadImage(19);
        unloadImage(20);
        unloadImage(21);
        unloadImage(25);
        unloadImage(26);
        unloadImage(23);
        unloadImage(24);
        unloadImage(10);
        unloadImage(11);
        unloadImage(12);
        unloadImage(13);
        unloadImage(14);
        unloadImage(15);
        unloadImage(22);
    }

    private static void releaseBattleImages() {
        unloadImage(4);
        unloadImage(5);
    }

    private static void releaseWorld() {
        try {
            if (level != null) {
                Level lvl = level;
                try {
                    lvl.terrain = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.decor = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.layers = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.fxFlags = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.background = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.renderer = null;
                    lvl.tileCache = null;
                    lvl.tileIndexCache = null;
                } catch (Exception ex) {
                }
                if (lvl.units != null) {
                    for (int i = 0; i < lvl.units.length; i++) {
                        try {
                            if (lvl.units[i] != null) {
                                lvl.units[i].release();
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            lvl.units[i] = null;
                        } catch (Exception ex) {
                        }
                    }
                }
                try {
                    lvl.units = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.hero = null;
                } catch (Exception ex) {
                }
                try {
                    lvl.heroSprite = null;
                } catch (Exception ex) {
                }
                System.gc();
            }
            level = null;
        } catch (Exception ex) {
        }
        try {
            dialog.title = null;
            dialog.body = null;
            dialog.attachment = null;
            dialog.choices.removeAllElements();
        } catch (Exception ex) {
        }
        System.gc();
        int index = 41;
        try {
            for (; index < 169; index++) {
                unloadImage(index);
            }
        } catch (Exception ex) {
        }
        try {
            if (animFrameCounts != null) {
                for (int i = 0; i < 69; i++) {
                    if (animFrameCounts[i] != null) {
                        animFrameCounts[i] = null;
                        animParts[i] = null;
                        animFrameParts[i] = null;
                        animFrameTimes[i] = null;
                    }
                }
            }
            if (animFrameCounts != null) {
                animFrameCounts = null;
            }
            if (animParts != null) {
                animParts = null;
            }
            if (animFrameParts != null) {
                animFrameParts = null;
            }
            if (animFrameTimes != null) {
                animFrameTimes = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (battle != null) {
                battle.reset();
                battle.mode = -1;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    public static void prepareBuffers(boolean flag) {
        if (flag) {
            loadImage(47);
            loadImage(level.stageId);
            for (int i = 0; i < GameData.levelData[stageMajor].length - 2; i++) {
                if (GameData.levelData[stageMajor][i + 2] != -1) {
                    loadImage(GameData.levelData[stageMajor][i + 2]);
                }
            }
        }
        if (viewport == null) {
            viewport = new Coord(screenWidth + 64, screenHeight + 32);
        } else {
            viewport.setPosition(screenWidth + 64, screenHeight + 32);
        }
        if (bufferImage == null && bufferGraphics == null) {
            bufferImage = Image.createImage(viewport.x, viewport.y);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.translate(32, 16);
            backImage = Image.createImage(viewport.x, viewport.y);
            backGraphics = backImage.getGraphics();
        }
    }

    public static void releaseBuffers() {
        try {
            bufferImage = null;
            bufferGraphics = null;
            backImage = null;
            backGraphics = null;
        } catch (Exception ex) {
        }
        unloadImage(47);
        unloadImage(level.stageId);
        for (int i = 0; i < GameData.levelData[stageMajor].length - 2; i++) {
            unloadImage(GameData.levelData[stageMajor][i + 2]);
        }
        System.gc();
    }

    /**
     * choice carries the node id into dialog state 0.
     */
    static void startDialog(int nodeId) {
        dialog.setState((byte) 0);
        dialog.choice = (short) nodeId;
    }

    static void setupBattle(short battleId, byte enemyType, byte enemyCount, short enemyDelay, short enemyPower, byte enemyRank) {
        Board b = battle;
        b.hp = level.hero.health;
        b.mp = level.hero.mana;
        b.maxHp = level.hero.maxHealth;
        b.maxMp = 100;
        b.enemyType = enemyType;
        b.enemyCount = enemyCount;
        b.enemyDelay = enemyDelay;
        b.enemyPower = enemyPower;
        b.enemyRank = enemyRank;
        if ((stageMajor == 6 && stageMinor == 7) || (stageMajor == 2 && stageMinor == 2) || (stageMajor == 8 && stageMinor == 10) || (stageMajor == 5 && stageMinor == 6) || (stageMajor == 9 && stageMinor == 11) || (stageMajor == 9 && stageMinor == 20) || (stageMajor == -1 && stageMinor == -1)) {
            b.weaponImage = 30;
            b.weaponWidth = 45;
            b.weaponHeight = 87;
        } else {
            b.weaponImage = 28;
            b.weaponWidth = 45;
            b.weaponHeight = 87;
        }

        b.setMode((byte) 0);
    }

    // lets checked I/O exceptions pass through methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
