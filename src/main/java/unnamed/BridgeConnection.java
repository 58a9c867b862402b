/*
 * Keeps one link to a chat bridge on its own thread, either a raw socket to host:port or a single
 * HTTP connection. connect records the target, marks the state connecting and starts run. run
 * opens the socket, sends a handshake and then loops in readLoop, turning each length-prefixed
 * frame into a DelimitedBuffer through the subclass's decodeMessage and dispatching it to
 * EventDispatcher. Outgoing text goes through sendString and sendFrame, which add a six-digit
 * length and the G| marker and queue the bytes in a FlushTask on a timer. disconnect stops
 * reading, cancels both timers and closes every stream, and clearing the thread field is what ends
 * run's loop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public abstract class BridgeConnection
        implements Runnable {

    private SocketConnection socket;
    private HttpConnection httpConnection;
    private InputStream input;
    OutputStream output;
    /**
     * The run loop keeps going only while this field names the running thread. disconnect sets it
     * to null and a new connect replaces it, so either makes an older loop exit at its next check.
     */
    private volatile Thread thread;
    /**
     * Codes for the state field are 0 for off, 1 for connecting and 2 for connected; error paths
     * and disconnect write 0 directly.
     */
    private int stateOff;
    private int stateConnecting;
    private int stateConnected;
    public int state;
    public String host;
    public String port;
    boolean httpMode;
    private boolean running;
    /**
     * Refreshed by connect and by every sendFrame call, and exposed through getLastActivityTime.
     */
    private long lastActivityTime;
    public int bytesReceived;
    public int bytesSent;
    public int keepAliveMinutes;
    private Timer keepAliveTimer;
    private Timer sendTimer;
    /**
     * Collects framed bytes until the send timer fires; sendFrame creates it on first use and
     * appends to it only while its pending flag is set.
     */
    FlushTask pendingSend;

    public BridgeConnection() {
        this.stateOff = 0;
        this.stateConnecting = 1;
        this.stateConnected = 2;
        this.state = 0;
        this.host = "chat.example";
        this.port = "110";
        this.httpMode = false;
        this.running = false;
        this.bytesReceived = 0;
        this.bytesSent = 0;
        this.keepAliveMinutes = 2;
        this.keepAliveTimer = new Timer();
    }

    /**
     * Opens the fixed bridge URL; on failure the trace is printed and the field's previous value,
     * possibly null, is returned.
     */
    private HttpConnection openHttpConnection() {
        try {
            this.httpConnection = (HttpConnection) Connector.open("http://chat.example/HTTPBridge/http");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this.httpConnection;
    }

    public void run() {
        final Thread currentThread = Thread.currentThread();
        while (this.thread == currentThread) {
            if (httpMode) {
                // one bridge connection per connect; disconnect closes it
                openHttpConnection();
                // Clearing the field here ends the loop after one pass, so HTTP mode never enters
                // readLoop.
                this.thread = null;
            } else {
                if (this.state == this.stateConnecting) {
                    try {
                        // The watchdog is started before Connector.open, which can block, so it is
                        // already running while the socket is being opened.
                        final ConnectionWatchdog connectionWatchdog = new ConnectionWatchdog(this);
                        connectionWatchdog.start();
                        this.socket = ((SocketConnection) Connector.open(new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString()));
                        this.input = this.socket.openDataInputStream();
                        this.output = this.socket.openOutputStream();
                        this.running = true;
                        // isConnected only checks that the socket object exists, so the CHECKCON
                        // handshake goes out as soon as the open succeeds.
                        if (isConnected()) {
                            sendString("CHECKCON|4.0|");
                        }
                    } catch (SecurityException e) {
                        // Each failure resets the state, tells the owner it is disconnected,
                        // reports the message with code 3 and tears down. disconnect clears
                        // running and the thread field, so readLoop returns at once and the loop
                        // then stops.
                        this.state = 0;
                        onDisconnected();
                        onError(e.getMessage(), 3);
                        disconnect();
                    } catch (ConnectionNotFoundException e) {
                        this.state = 0;
                        onDisconnected();
                        onError(e.getMessage(), 3);
                        disconnect();
                    } catch (IOException e) {
                        this.state = 0;
                        onDisconnected();
                        onError(e.getMessage(), 3);
                        disconnect();
                    }
                }
                // Runs until the stream ends or a read fails; by then disconnect has cleared the
                // thread field, so run returns.
                readLoop();
            }
        }
    }

    /**
     * Must be called to start work; state is set to connecting before the thread starts so that
     * run's first pass opens the socket.
     */
    public final void connect(final String host, final String port, final boolean httpMode) {
        this.lastActivityTime = System.currentTimeMillis();

        this.httpMode = httpMode;
        this.host = host;
        this.port = port;
        this.state = this.stateConnecting;

        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Encodes as UTF-8; if that throws, the platform default encoding is used instead.
     */
    public void sendString(final String message) {
        try {
            sendFrame(message.getBytes("UTF-8"));
        } catch (Exception e) {
            sendFrame(message.getBytes());
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent callers append whole frames to pendingSend one at a time.
     */
    public synchronized void sendFrame(final byte[] bytes) {
        if (sendTimer == null) {
            sendTimer = new Timer();
        }
        String lengthPrefix = null;
        boolean lengthFits = true;

        // six-digit length prefix covering the "G|" marker and the payload
        int frameLength = bytes.length + 2;
        // A 5-byte payload gives a length of 7 and the prefix 000007. A length of 100000 or more
        // leaves lengthFits false, so the frame is not written at all, though lastActivityTime is
        // still updated.
        lengthPrefix = Integer.toString(frameLength);
        if (frameLength < 10) {
            lengthPrefix = "00000" + lengthPrefix;
        } else if (frameLength < 100) {
            lengthPrefix = "0000" + lengthPrefix;
        } else if (frameLength < 1000) {
            lengthPrefix = "000" + lengthPrefix;
        } else if (frameLength < 10000) {
            lengthPrefix = "00" + lengthPrefix;
        } else if (frameLength < 100000) {
            lengthPrefix = "0" + lengthPrefix;
        } else {
            lengthFits = false;
        }

        if (lengthFits) {
            try {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(lengthPrefix.getBytes());
                stream.write("G|".getBytes());
                stream.write(bytes);
                stream.flush();
                // The first frame creates the task and, in socket mode only, schedules it to flush
                // one second later; later frames join it while it is still pending.
                if (pendingSend == null) {
                    pendingSend = new FlushTask(this);
                    pendingSend.write(stream.toByteArray());
                    if (!httpMode) {
                        sendTimer.schedule(pendingSend, 1000L);
                    }
                }
                else if (pendingSend.pending) {
                    try {

                        pendingSend.write(stream.toByteArray());
                    } catch (Exception e) {
                        // If appending fails, the same payload is sent again from the start
                        // through a fresh call, and this call returns at once without closing the
                        // stream.
                        sendFrame(bytes);
                        return;
                    }
                }

                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        lastActivityTime = System.currentTimeMillis();

    }

    /**
     * Reads frames from the socket input until the stream ends, a read fails or running is
     * cleared, and passes each frame's bytes to onFrame.
     */
    private void readLoop() {
        byte[] lengthBytes = null;
        byte[] payload = null;
        boolean open = true;

        boolean validLength;
        if (running) {
            // The keep-alive task starts only when the socket opened, firing immediately and then
            // every second.
            keepAliveTimer.scheduleAtFixedRate(new KeepAliveTask(this), 0L, 1000L);
        }
        while ((running) && (open)) {
            validLength=true;
            if (input != null) {
                try {
                    // six ASCII digits give the length of the frame
                    lengthBytes = new byte[6];
                    // All six bytes are read even after a bad one. A non-digit or end of stream
                    // marks the length invalid and that frame's body is not read; end of stream
                    // also stops the loop.
                    for (int i = 0; i < 6; i++) {
                        final int read = input.read();
                        final char c = (char) read;
                        if (read == -1) {
                            open = false;
                            validLength = false;
                        }
                        if (Character.isDigit(c) && read >= 0) {
                            lengthBytes[i] = (byte) read;
                        } else {
                            validLength = false;
                        }

                    }
                    if (validLength) {
                        // For the prefix 000007 this reads seven more bytes, one read call each,
                        // and the received byte count grows by seven.
                        int packetSize = Integer.parseInt(new String(lengthBytes));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        for (long count = 0;
                                count < packetSize; count++) {
                            stream.write(input.read());
                        }
                        stream.flush();
                        payload = stream.toByteArray();
                        stream.close();
                        this.bytesReceived += payload.length;
                        onFrame(payload);
                    }
                } catch (IOException e) {
                    open = !running; // a read error, not our own disconnect: the owner is told below
                    disconnect();
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after end of stream or after a read error while running; a loop stopped by
        // disconnect itself leaves open true and notifies no one.
        if (!open) {
            disconnect();
            onDisconnected();
        }
    }

    /**
     * Subclasses may override this; by default the payload is decoded by decodeMessage and the
     * result handed to the shared EventDispatcher.
     */
    protected void onFrame(byte[] payload) {
        EventDispatcher.getInstance().dispatch(decodeMessage(payload));
    }

    /**
     * Can run more than once, because timers are nulled or replaced and each stream is closed only
     * when it is set.
     */
    public void disconnect() {
        this.running = false;
        if (this.sendTimer != null) {
            this.sendTimer.cancel();
        }
        this.sendTimer = null;
        this.keepAliveTimer.cancel();
        // A cancelled java.util.Timer cannot schedule again, so a fresh one is made for the next
        // readLoop.
        this.keepAliveTimer = new Timer();
        try {
            if ((!this.httpMode) && (this.socket != null)) {
                this.socket.close();
            }

            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
            if (this.httpConnection != null) {
                this.httpConnection.close();
            }
            // If any close throws, the state keeps its value, but the socket and thread fields are
            // still cleared below.
            this.state = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.socket = null;
        // Clearing the thread makes run's loop end at its next check.
        this.thread = null;
    }

    public abstract DelimitedBuffer decodeMessage(final byte[] bytes);

    /**
     * True whenever a socket object exists, whatever the state field says.
     */
    public final boolean isConnected() {
        if (this.socket != null) {
            return true;
        }
        return false;
    }

    public abstract void onError(String message, int code);

    public abstract void onDisconnected();

    /**
     * These static accessors give package code the private connecting and connected codes and the
     * last activity time.
     */
    static int getStateConnecting(BridgeConnection connection) {
        return connection.stateConnecting;
    }

    static int getStateConnected(BridgeConnection connection) {
        return connection.stateConnected;
    }

    static long getLastActivityTime(BridgeConnection connection) {
        return connection.lastActivityTime;
    }
}
