package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 002 J4: after the login the roster shows the server's groups; presence changes, and an unknown sender lands in
 *  "Others" with an unread mark. */
public class Midlet2RosterTest extends AliceOnMidlet2 {

    @Test
    public void rosterPresenceAndOthers() throws Exception {
        // The roster screen has focus right after the login.
        assertEquals("RosterCanvas2", phone.getCanvasManager().focusName);
        Contact bob = RosterStore.getInstance().getContact("15551230002@im.acme.example");
        assertTrue(RosterStore.getInstance().getGroupByName("YehBA*").members.contains(bob));
        // Presence starts at 0; AWAY brings it to 3, which the next wait looks for.
        assertEquals(0, bob.presence);

        HeadlessPhone.Peer peer = new HeadlessPhone.Peer(server, "15551230002");
        peer.send("PRESENCE|AWAY(lunch)|");
        for (int i = 0; i < 100 && bob.presence != 3; i++) Thread.sleep(50);
        assertEquals("lunch", bob.statusText);

        // The sender is in no roster, so a contact is made and named "unknown" plus the number's
        // last four digits, e.g. 15551239999 gives unknown9999.
        server.push("15551230001", "RETMSG|CHAT|15551230001@im.acme.example|15551239999@im.acme.example|zed|hi|10:00|");
        for (int i = 0; i < 100 && RosterStore.getInstance().getContact("15551239999@im.acme.example") == null; i++) Thread.sleep(50);
        Contact stranger = RosterStore.getInstance().getContact("15551239999@im.acme.example");
        assertEquals("unknown9999", stranger.getDisplayName());
        assertTrue(RosterStore.getInstance().getGroupByName("Others").members.contains(stranger));
        assertFalse(MessageStore.getInstance().isRead(stranger.jid));
        peer.close();
    }
}
