package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Buffers data and writes it to the connection's output stream when run.
 */
final class FlushTask extends TimerTask {
    private ByteArrayOutputStream buffer;
    /**
     * Set by write and cleared only by a run that succeeds, so it stays true after a failed flush.
     */
    boolean pending;
    private final BridgeConnection connection;

    FlushTask(BridgeConnection connection) {
    	this.connection = connection;
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * Only buffers the data; nothing reaches the connection until run.
     */
    public final void write(byte[] data) throws IOException {
        this.pending = true;
        this.buffer.write(data);
    }

    public final void run() {
        // BridgeConnection.sendFrame appends under this lock while a batch is pending; a frame appended after the
        // write below would be lost
        synchronized (this.connection) {
        try {
            byte[] data = this.buffer.toByteArray();
            this.connection.output.write(data);
            this.connection.output.flush();
            // Counts bytes only after the flush returns without an exception.
            this.connection.bytesSent += data.length;
            this.pending = false;
            if (!this.connection.httpMode) {
            	// In HTTP mode pendingSend is left as it is.
            	this.connection.pendingSend = null;
            }
        } catch (IOException e) {
            this.connection.onError("You are not connected", 3);
        }
        }
    }
}
