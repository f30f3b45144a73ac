/*
 * Checks that readRecord on the MIDlet's RecordFile class returns null for a store that does not
 * exist and for a record id a store lacks, and non-null for a record it holds. The example MIDlet
 * is started, one record is written, and each read builds a new RecordFile through reflection with
 * access checks turned off.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** RecordFile.readRecord gives null for a missing store or record, which TrialMidlet relies on. */
public class RecordFileTest {

    @Test
    public void aMissingStoreOrRecordReadsAsNull() throws Exception {
        Emu.start("RegistrationExample");
        // Opened with create set, so after the add "present" holds record 1 and no record 2.
        RecordStore rs = RecordStore.openRecordStore("present", true);
        rs.addRecord(new byte[]{1}, 0, 1);
        rs.closeRecordStore();
        assertNull(read("absent", 1));
        assertNull(read("present", 2));
        assertNotNull(read("present", 1));
    }

    private static Object read(String store, int id) throws Exception {
        Class<?> c = Emu.type("RecordFile");
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        Object file = k.newInstance();
        method(c, "setStoreName", String.class).invoke(file, store);
        method(c, "setRecordId", int.class).invoke(file, id);
        return method(c, "readRecord").invoke(file);
    }

    private static Method method(Class<?> c, String name, Class<?>... types) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}
