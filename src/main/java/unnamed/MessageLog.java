/*
 * One shared, in-memory list of strings kept in the order added. getMessages returns the live
 * vector itself, so holders see later additions, and clear empties it for every holder.
 */
package unnamed;

import java.util.Vector;

public final class MessageLog {
    private Vector messages;
    private static MessageLog instance;

    public MessageLog() {
        this.messages = new Vector();
    }

    public static MessageLog getInstance() {
        if (MessageLog.instance == null) {
            MessageLog.instance = new MessageLog();
        }
        return MessageLog.instance;
    }

    public final void add(final String s) {
        this.messages.addElement(s);
    }

    public final Vector getMessages() {
        return this.messages;
    }

    public final void clear() {
        this.messages.removeAllElements();
    }
}
