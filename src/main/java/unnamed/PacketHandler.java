/*
 * Handlers read a delimited packet and return whether they recognised it.
 */
package unnamed;

public interface PacketHandler {
    public boolean handlePacket(final DelimitedBuffer p);
}
