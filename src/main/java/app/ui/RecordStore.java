/*
 * The shared store of settings and page answers. Each value is kept as bytes under a type, a key
 * and a sub-key; a number is kept as its big-endian bytes under sub-key 0. flush writes all values
 * to one record of a javax.microedition.rms record store, and the constructor reads them back, so
 * they survive a restart.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RecordStore {
    private String name;
    /**
     * Maps an id string from id to the stored bytes; all reads and writes go through this table,
     * and only flush and the constructor touch the phone's storage.
     */
    private Hashtable values = new Hashtable();

    public RecordStore(String name) {
        this.name = name;
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                // Only record 1 is read: an int count, then for each entry a UTF id, an int length
                // and that many bytes. Entries read before an error stay in the table; a missing
                // or unreadable record leaves it empty.
                if (store.getNumRecords() > 0) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    int count = input.readInt();
                    for (int i = 0; i < count; ++i) {
                        String id = input.readUTF();
                        byte[] value = new byte[input.readInt()];
                        input.readFully(value);
                        this.values.put(id, value);
                    }
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception exception) {
            Log.log(this, new StringBuffer("cannot read ").append(name).append(": ").append(exception).toString());
        }
    }

    /**
     * Joins the three parts with commas, so type 3, key 7 and sub-key 0 give "3,7,0".
     */
    private static String id(short type, int key, int subKey) {
        return new StringBuffer().append(type).append(',').append(key).append(',').append(subKey).toString();
    }

    public long read(short type, int key, long defaultValue) {
        byte[] value = (byte[])this.values.get(RecordStore.id(type, key, 0));
        if (value == null) {
            return defaultValue;
        }
        long number = 0L;
        // Reads the bytes as one big-endian number: {0x01, 0x02} gives 258, an empty array gives
        // 0, and with more than eight bytes only the last eight remain.
        for (int i = 0; i < value.length; ++i) {
            number = number << 8 | (long)(value[i] & 0xFF);
        }
        return number;
    }

    /**
     * Replaces any value under the same three parts; nothing reaches storage until flush.
     */
    public void store(short type, int key, int subKey, byte[] value) {
        this.values.put(RecordStore.id(type, key, subKey), value);
    }

    public void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Writes the layout the constructor reads; entry order follows the table's
            // enumeration, which the reader does not depend on.
            output.writeInt(this.values.size());
            Enumeration ids = this.values.keys();
            while (ids.hasMoreElements()) {
                String id = (String)ids.nextElement();
                byte[] value = (byte[])this.values.get(id);
                output.writeUTF(id);
                output.writeInt(value.length);
                output.write(value);
            }
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(this.name, true);
            try {
                // The first flush to an empty store adds the record, which takes id 1; every later
                // flush overwrites record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception exception) {
            // On failure the stored record is left as it was and the table in memory keeps its
            // values.
            Log.log(this, new StringBuffer("cannot write ").append(this.name).append(": ").append(exception).toString());
        }
    }
}
