package unnamed;

/**
 * MessengerClient's transport: BridgeConnection's framing and keep-alive,
 * with each received frame handed to MessengerClient.handlePacket.
 */
public final class Session extends BridgeConnection {
    public MessengerClient client;
    public boolean pollingMode;
    public boolean awaitingAck;

    public void sendString(String message) {
        // Only the exact keep-alive string sets the flag, and it is set before the send. Nothing
        // in this class clears it.
        if (message.equals("IMALIVE|"))
            awaitingAck = true;
        super.sendString(message);
    }

    protected void onFrame(byte[] payload) {
        // Exceptions from the client are caught here, so a frame that fails to handle never
        // propagates back into BridgeConnection.
        try {
            client.handlePacket(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // frames go to onFrame; nothing is dispatched
    public DelimitedBuffer decodeMessage(byte[] bytes) {
        return null;
    }

    public void onError(String message, int code) {
        // The error code is dropped; only the message reaches the user.
        client.showNotice(message);
    }

    public void onDisconnected() {
        client.onConnectionClosed();
    }
}
