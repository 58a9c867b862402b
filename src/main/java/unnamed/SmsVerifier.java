/*
 * Verifies a phone number by texting a random code to it and waiting for that same code to arrive
 * on SMS port 50000. startListening must succeed first, so that the static connection exists and
 * this object is its listener. requestCode then records the number, generates the code and hands
 * the sending to SmsSenderThread. When a message arrives, it is checked against the code and the
 * stored number, and on a match the controller's verifyNumber gets the stored number. The code and
 * the connection are static and shared by every instance.
 */
package unnamed;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsVerifier implements MessageListener {

    private int port = 50000;
    private static String verificationCode;
    private String phoneNumber;
    static MessageConnection connection = null;
    private static SmsVerifier thisInstance = null;
    private ImController controller = ImController.getInstance();

    public SmsVerifier() {
    }

    public static SmsVerifier getInstance() { //Get the shared instance
        if (null == thisInstance) {
            thisInstance = new SmsVerifier();
        }
        return thisInstance;
    }

    public final void notifyIncomingMessage(MessageConnection msgcon) { //Run when a message is received
        // Messages from any other connection are ignored.
        if (connection == msgcon){
            try {
                Message mesg = msgcon.receive();
                if (mesg instanceof TextMessage) {
                    TextMessage msg = (TextMessage) mesg;
                    String addr = msg.getAddress(); //Message sender
                    String text = msg.getPayloadText(); //Message body text
                    if (text.equals(verificationCode)) {
                        addr = addr.substring(6, addr.indexOf(":" + this.port));
                        addr = trimPrefix("+", addr);
                        // Only a sender number with a leading zero is compared. Its zeros are
                        // stripped, the rest must appear inside the stored number, and the stored
                        // number then loses its leading '+'. Other senders pass straight to
                        // verification.
                        if (addr.startsWith("0")) {
                            addr = trimPrefix("0", addr);
                            if (this.phoneNumber.indexOf(addr) == -1) {
                                controller.showAlert("", "Wrong phone Number", 0);
                                return;
                            }else {
                                this.phoneNumber = trimPrefix("+", this.phoneNumber);
                            }
                        }
                        controller.verifyNumber(this.phoneNumber);
                    }else {
                        controller.showAlert("", "Wrong phone Number", 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes leading copies one character at a time, so "00123" with prefix "0" becomes "123";
     * callers pass single-character prefixes.
     */
    private static String trimPrefix(final String prefix, String message) {
        while (message.startsWith(prefix)) {
            message = message.substring(1);

        }
        return message;
    }

    /**
     * Returns an empty string on success, or else a message to show the user; the
     * ClassNotFoundException text test covers devices without the messaging classes.
     */
    public final String startListening() { //Method to start listening to SMS messages
        try {
            this.connection = (MessageConnection) Connector.open("sms://:"+this.port);
            this.connection.setMessageListener(this);
        }catch (IllegalArgumentException e){
            return "Device may not support jsr-120. Please email us at info@support.example for technical support!";
        } catch (ConnectionNotFoundException gcf) {
            return "Device may not support jsr-120. Please email us at info@support.example for technical support!";
        } catch (java.io.IOException ioe) {
            return "An error has occured:" + ioe.getMessage()+" Please email us at info@support.example for technical support!";
        } catch (java.lang.SecurityException sce){
            return "Your device has disallowed this applcation to send/recieve SMS Messages please refer to your phone's manual to grant access to SMS messages.";
        } catch (Exception e){
            if (e.toString().indexOf("ClassNotFoundException") != -1){
                return "Your Device does not support jsr-120. Please email us at info@support.example for technical support!";
            }else {
                e.printStackTrace();
            }
        }

        return "";
    }

    public final void requestCode(String phoneNo) { //Sends a generated verification code by SMS to phoneNo
        this.phoneNumber = phoneNo;
        Random r = new SecureRandom();
        // nextLong may be negative, so draws repeat until the decimal text has no minus sign,
        // leaving only digits.
        do {
            SmsVerifier.verificationCode = String.valueOf(r.nextLong());
        } while (SmsVerifier.verificationCode.startsWith("-"));

        try {
            this.sendSms(SmsVerifier.verificationCode, phoneNo + ":" + this.port);
        } catch (Exception e) {
            e.printStackTrace();
            controller.showAlert("", "Sending the SMS failed: " + e.getMessage(), 0);
        }
    }

    public final void sendSms(String message, String address) { //Send a text message to the specified address
        try {
            // A null SMSC property is treated as no SMS support, raising an exception that
            // requestCode catches and shows as an alert.
            if (System.getProperty
                ("wireless.messaging.sms.smsc") != null) {
                SmsSenderThread thread = new SmsSenderThread(this, address, message);
                thread.start();
            } else {
                throw new Exception("Feature not supported");
            }
        } catch (Exception e) {
            throw SmsVerifier.<RuntimeException>rethrowUnchecked(e);
        }
    }

    // Passes a checked exception on to the caller without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so no cast check runs and the original
        // exception object is thrown as it is.
        throw (T) thrown;
    }
}
