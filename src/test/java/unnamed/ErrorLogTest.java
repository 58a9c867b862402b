package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** ErrorLog keeps the last error in ErrorDB, where ImController.initialize looks at the next start. */
public class ErrorLogTest {

    private static String read(String key) {
        return new String(RecordStoreCache.getInstance().readRecord("ErrorDB", key, true));
    }

    @Test
    public void lastErrorIsStoredForTheNextStart() {
        HeadlessPhone.freshRms();
        ErrorLog.log("first");
        ErrorLog.log("Error in Draw method (Screen) x");
        assertEquals("true", read("ERROR_FOUND"));
        assertEquals("Error in Draw method (Screen) x", read("ERROR_MSG"));
    }

    @Test
    public void neverThrowsWhenTheStoreCannotBeOpened() {
        MIDletBridge.setMicroEmulator(null);
        ErrorLog.log("Out of Memory in Run method (Screen) ");
        ErrorLog.log(null);
    }
}
