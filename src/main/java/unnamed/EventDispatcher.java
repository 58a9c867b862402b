/*
 * Keeps one shared, ordered list of PacketHandlers and offers each incoming DelimitedBuffer to
 * them in registration order until one returns true. The buffer is reset before it is offered to
 * the next handler. Its text and data are set to null once dispatch ends, whether or not any
 * handler consumed it.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher {
    private static EventDispatcher instance;
    private Vector listeners;

    public EventDispatcher() {
        this.listeners = new Vector();
    }

    public static EventDispatcher getInstance() {
        if (EventDispatcher.instance == null) {
            EventDispatcher.instance = new EventDispatcher();
        }
        return EventDispatcher.instance;
    }

    /**
     * The contains check ignores a second registration, so a handler sees each packet at most once
     * per dispatch.
     */
    public final void addListener(final PacketHandler packetHandler) {
        if (!this.listeners.contains(packetHandler)) {
            this.listeners.addElement(packetHandler);
        }
    }

    public final void dispatch(final DelimitedBuffer delimitedBuffer) {
        // The size is read once, so a handler added during a dispatch is first offered the packet
        // after this one.
        final int size = this.listeners.size();
        int i = 0;
        // stop at the first handler that consumes the packet; a failing handler does not stop the rest
        while (true) {
            try {
                if (i >= size || ((PacketHandler) this.listeners.elementAt(i)).handlePacket(delimitedBuffer)) {
                    break;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // This runs after a handler declines or throws, so the next handler starts from the
            // reset buffer.
            delimitedBuffer.reset();
            ++i;
        }
        delimitedBuffer.text = null;
        delimitedBuffer.data = null;
    }
}
