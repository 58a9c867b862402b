/*
 * Stand-in for the phone's SMS (JSR-120), which MicroEmulator 2.0.4 lacks: the "sms" protocol connection,
 * found by MicroEmulator's Connector under the name org.microemu.cldc.<protocol>.Connection.
 * - "sms://:<port>" opens a server connection: its listener gets the messages sent to that port.
 * - A message sent to "sms://<number>:<port>" while a server connection is open on that port comes back
 *   to it, from the address "sms://+<number>:<port>" (so a phone's text to its own number comes back).
 * - Every other message is printed to the console ("SMS to <address>: <text>").
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** The open server connections by port. */
    private static final Hashtable servers = new Hashtable();

    private String url;

    private String port;

    private MessageListener listener;

    private final Vector inbox = new Vector();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.url = name;
        if (name.startsWith("sms://:")) {
            connection.port = name.substring(7);
            servers.put(connection.port, connection);
        }
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, port == null ? url : null);
    }

    public Message newMessage(String type, String address) {
        SmsMessage message = new SmsMessage();
        message.address = address;
        return message;
    }

    public void send(Message message) throws IOException {
        String address = message.getAddress();
        String text = ((TextMessage) message).getPayloadText();
        int colon = address.lastIndexOf(':');
        final Connection server = colon > 5 ? (Connection) servers.get(address.substring(colon + 1)) : null;
        if (server == null) {
            System.out.println("SMS to " + address + ": " + text);
            return;
        }
        String number = address.substring(6, colon);
        while (number.startsWith("+")) {
            number = number.substring(1);
        }
        SmsMessage reply = new SmsMessage();
        reply.address = "sms://+" + number + address.substring(colon);
        reply.text = text;
        synchronized (server.inbox) {
            server.inbox.addElement(reply);
            server.inbox.notifyAll();
        }
        if (server.listener != null) {
            new Thread() {
                public void run() {
                    server.listener.notifyIncomingMessage(server);
                }
            }.start();
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
            Message message = (Message) inbox.firstElement();
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        this.listener = listener;
    }

    public void close() throws IOException {
        if (port != null && servers.get(port) == this) {
            servers.remove(port);
        }
    }

    /** A text message of this stand-in. */
    static class SmsMessage implements TextMessage {
        String address;

        String text;

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
