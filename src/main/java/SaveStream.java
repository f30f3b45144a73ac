/*
 * Collects bytes in memory; close stores the owner's buffer as one record in the owner's record
 * store, creating the store if absent.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

final class SaveStream extends ByteArrayOutputStream {
   final RecordFile owner;

   SaveStream(RecordFile rf) {
      owner = rf;
   }

   public void close() {
      try {
         RecordStore rs = RecordStore.openRecordStore(RecordFile.getStoreName(owner), true);
         byte[] data = RecordFile.getBuffer(owner).toByteArray();
         // Appends when the store has fewer records than the owner's id, otherwise overwrites that
         // record; errors are only printed.
         if(rs.getNumRecords() < RecordFile.getRecordId(owner))
            rs.addRecord(data, 0, data.length);
         else
            rs.setRecord(RecordFile.getRecordId(owner), data, 0, data.length);
         rs.closeRecordStore();
      } catch(Exception e) {
         e.printStackTrace();
      }
   }
}
