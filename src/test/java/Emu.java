import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs one MIDlet in MicroEmulator, headless, inside the test JVM (each test class
 * gets its own JVM), presses its keys and reads its classes' static fields through the MIDlet's
 * own class loader, the one MicroEmulator loaded the game with.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emu() {
    }

    /** Starts the MIDlet on a 240x320 screen with record stores in memory. */
    static void start(String midlet) {
        Headless.main(new String[]{"--resizableDevice", "240", "320", midlet});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null;
            }
        }, 20000);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a class, or a field of the object reached by "field.field" path. */
    static Object get(String cls, String path) {
        try {
            Object value = null;
            Class<?> c = type(cls);
            for (String part : path.split("\\.")) {
                Field f = field(c, part);
                value = f.get(value);
                if (value != null) {
                    c = value.getClass();
                }
            }
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(cls + "." + path, e);
        }
    }

    static int num(String cls, String path) {
        Object v = get(cls, path);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a static field, or the field at the end of a "field.field" path. */
    static void set(String cls, String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            Object owner = dot < 0 ? null : get(cls, path.substring(0, dot));
            Class<?> c = owner == null ? type(cls) : owner.getClass();
            field(c, path.substring(dot + 1)).set(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(cls + "." + path, e);
        }
    }

    /** Calls a static method by name (the first one with that name and argument count). */
    static Object call(String cls, String name, Object... args) {
        try {
            for (Method m : type(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(cls + "." + name, e);
        }
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int code) {
        display().keyPressed(code);
        sleep(60);
        display().keyReleased(code);
        sleep(140);
    }

    /** Holds a key for at least 0.1 s and until the condition holds (or 8 s pass). */
    static void hold(int code, Callable<Boolean> condition) {
        display().keyPressed(code);
        sleep(100);
        boolean met = waitFor(condition, 8000);
        display().keyReleased(code);
        sleep(200);
        assertTrue("held " + code, met);
    }

    /** Walks the hero with a direction key until it stands on (x, y). */
    static void walk(int code, final int x, final int y) {
        hold(code, new Callable<Boolean>() {
            public Boolean call() {
                return num("GameCanvas", "level.hero.pos.x") == x && num("GameCanvas", "level.hero.pos.y") == y;
            }
        });
    }

    /** From a fresh start: sound question, main menu, play, new game and the intro pages to stage (1,1). */
    static void newGame() {
        start("Idhun");
        for (int i = 0; i < 80 && num("GameCanvas", "state") != 14; i++) {
            if (num("GameCanvas", "state") != 13) {
                press(FIRE);
            }
            sleep(100);
        }
        assertEquals(14, num("GameCanvas", "state"));
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
            }
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Waits until the static field holds the value; true when it did in time. */
    static boolean waitFor(final String cls, final String path, final int value, long millis) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return num(cls, path) == value;
            }
        }, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The pixels the phone shows now. */
    static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return out;
    }

    /** Saves the current screen as a PNG under target/screens, for a person to look at. */
    static void shot(String name) {
        try {
            File dir = new File("target/screens");
            dir.mkdirs();
            ImageIO.write(screen(), "png", new File(dir, name + ".png"));
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }
}
