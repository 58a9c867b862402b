package unnamed;

/**
 * Prints an error and keeps the last one in the record store ErrorDB
 * (ERROR_FOUND, ERROR_MSG), which ImController.initialize reads at the next start.
 * Called from catch blocks and the paint loop, so it never throws.
 */
public final class ErrorLog {

    public static void log(String msg) {
        try {
            System.out.println(msg);
            RecordStoreCache.getInstance().writeRecord("ErrorDB", "ERROR_FOUND", "true".getBytes(), 'S');
            // String.valueOf turns a null message into "null" instead of throwing.
            RecordStoreCache.getInstance().writeRecord("ErrorDB", "ERROR_MSG", String.valueOf(msg).getBytes(), 'S');
        } catch (Throwable t) {
        }
    }
}
