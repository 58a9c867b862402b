package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message (the verification code) away from the UI thread.
 */
public final class SmsSenderThread extends Thread {
    private String address;
    private String text;

    public SmsSenderThread(SmsVerifier owner, String address, String text) {
        this.address = address;
        this.text = text;
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            // The caller passes "number:port", so the message is addressed to that SMS port.
            connection = (MessageConnection) Connector.open("sms://" + address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Exception e) {
            e.printStackTrace();
            // run() cannot throw to the caller, so a failure is reported as an alert. The
            // connection is still closed in finally.
            ImController.getInstance().showAlert("", "Sending the SMS failed: " + e.getMessage(), 0);
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (Exception e) {
            }
        }
    }
}
