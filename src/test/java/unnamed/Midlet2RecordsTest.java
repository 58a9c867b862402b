package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** RecordStoreCache: each key is a 'D'+key record followed by its typed value record; update, lookup, delete. */
public class Midlet2RecordsTest {

    @Test
    public void keyAndValueRecords() throws Exception {
        HeadlessPhone.freshRms();
        RecordStoreCache cache = RecordStoreCache.getInstance();
        cache.writeRecord("s", "ab", "first".getBytes(), 'S');
        cache.writeRecord("s", "a", "Dx".getBytes(), 'S');
        cache.writeRecord("s", "n", "4".getBytes(), 'N');
        RecordStore store = RecordStore.openRecordStore("s", false);
        // Each key takes a 'D'+key record and then a typed value record: "ab" takes records 1 and
        // 2, "a" 3 and 4, and "n" 5 and 6. The value "Dx" is stored as "SDx", so it is never taken
        // for a key.
        assertEquals("Da", new String(store.getRecord(3)));
        assertEquals("SDx", new String(store.getRecord(4)));
        assertEquals("N4", new String(store.getRecord(6)));

        cache.writeRecord("s", "ab", "second".getBytes(), 'S');
        // An update rewrites the value record in place, so there are still 6 records.
        assertEquals(6, store.getNumRecords());
        assertEquals("second", cache.readString("s", "ab", ""));
        assertEquals("Dx", cache.readString("s", "a", ""));
        // "b" is only a suffix of the key "ab" and finds nothing.
        assertEquals("none", cache.readString("s", "b", "none"));

        cache.deleteRecord("s", "a");
        assertNull(cache.readRecord("s", "a", true));
        Hashtable all = cache.readAllRecords("s");
        assertEquals(2, all.size());
        assertEquals("4", new String((byte[]) all.get("n")));
    }

    @Test
    public void valueThatNoLongerFitsLeavesNoKeyBehind() throws Exception {
        final MemoryRecordStoreManager nearlyFull = new MemoryRecordStoreManager() {
            // Reports 50 bytes free, so a 60-byte value cannot be stored.
            public int getSizeAvailable(RecordStoreImpl store) { return 50; }
        };
        // A MicroEmulator that answers only getRecordStoreManager; every other method returns
        // null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? nearlyFull : null));
        RecordStoreCache cache = RecordStoreCache.getInstance();
        assertFalse(cache.writeRecord("full", "photo", new byte[60], 'I')); // its key record fits, its value does not
        cache.writeRecord("full", "n", "4".getBytes(), 'N');
        // The failed write left no key behind, and later keys are still stored and read back.
        assertEquals("none", cache.readString("full", "photo", "none"));
        assertEquals("4", cache.readString("full", "n", ""));
    }
}
