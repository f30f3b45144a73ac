import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One record of one record store, read whole or written through a SaveStream on close.
 */
final class RecordFile {

    private String storeName;
    private int recordId;
    private SaveStream buffer;

    void setStoreName(String name) {
        storeName = name;
    }

    void setRecordId(int id) {
        recordId = id;
    }

    /**
     * Returns a stream over the record, or null when the store or the record is missing (or
     * empty).
     */
    DataInputStream readRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            byte[] data = rs.getRecord(recordId);
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    /**
     * What is written to the returned stream becomes the record when the stream is closed.
     */
    DataOutputStream openOutput() {
        buffer = new SaveStream(this);
        return new DataOutputStream(buffer);
    }

    /**
     * Rewrites record 1 of the store as (its launch counter, true): the paid mark that TrialMidlet
     * and RegistrationMidlet read.
     */
    static void markPaid(String store) {
        RecordFile file = new RecordFile();
        file.setStoreName(store);
        file.setRecordId(1);
        int counter = 0;
        DataInputStream in = file.readRecord();
        try {
            if (in != null) {
                counter = in.readInt();
                in.close();
            }
            DataOutputStream out = file.openOutput();
            out.writeInt(counter);
            out.writeBoolean(true);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static String getStoreName(RecordFile aThis) {
        return aThis.storeName;
    }

    static ByteArrayOutputStream getBuffer(RecordFile aThis) {
        return aThis.buffer;
    }

    static int getRecordId(RecordFile aThis) {
        return aThis.recordId;
    }
}
