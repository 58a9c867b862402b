package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** ErrorLog keeps the last error in ErrorDB, where ImController.initialize looks at the next start. */
public class ErrorLogTest {

    private static String read(String key) {
        return new String(RecordStoreCache.getInstance().readRecord("ErrorDB", key, true));
    }

    @Test
    public void lastErrorIsStoredForTheNextStart() {
        // A fresh store, so no earlier run's error record can satisfy the asserts.
        HeadlessPhone.freshRms();
        ErrorLog.log("first");
        ErrorLog.log("Error in Draw method (Screen) x");
        assertEquals("true", read("ERROR_FOUND"));
        // Only the most recent message is kept.
        assertEquals("Error in Draw method (Screen) x", read("ERROR_MSG"));
    }

    // the paint loop and the catch blocks log and go on: an error that cannot be kept is still printed, and nothing is thrown
    @Test
    public void neverThrowsWhenTheStoreCannotBeOpened() throws Exception {
        // Without an emulator the record store cannot be opened.
        MIDletBridge.setMicroEmulator(null);
        HeadlessPhone.Console console = new HeadlessPhone.Console();
        ErrorLog.log("Out of Memory in Run method (Screen) ");
        // A null message must not throw either.
        ErrorLog.log(null);
        console.close();
        assertTrue(console.toString().startsWith("Out of Memory in Run method (Screen) "));
    }
}
