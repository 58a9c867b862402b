package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInServer;

/** 001 J2: the roster - a tab per group, then ChatRooms and Services; status icons; the online ticker; Show/Hide Offline;
 *  the nicknames and trust the ROSTER frame leaves out. */
public class Midlet1RosterTest {

    @Test
    public void tabsIconsTickerAndOfflineContacts() throws Exception {
        StandInServer server = HeadlessPhone.server();
        HeadlessPhone.midlet1(server).showChatRoomList(); // key 9 before login, while there is no group yet
        ChatController app = HeadlessPhone.login1(server, "15551230001");
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        RosterPanel tabs = roster.rosterTab;
        assertEquals(3, tabs.getItemCount());
        assertEquals("[-]" + AppConstants.brandName, tabs.getItem(0).label);
        assertEquals("ChatRooms", tabs.getItem(1).label);
        assertEquals("Services", tabs.getItem(2).label);
        Contact bob = EntryRegistry.getInstance().getEntry("15551230002@im.acme.example");
        assertEquals(4, app.getSpriteIcon(bob.getStatus(), bob.jid).getFrame());

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelSettings);
        HeadlessPhone.choose(roster, app.labelShowHideOffline);
        assertEquals("[+]" + AppConstants.brandName, tabs.getItem(0).label);
        assertEquals(0, tabs.countVisibleContacts());

        HeadlessPhone.Peer peer = new HeadlessPhone.Peer(server, "15551230002");
        for (int i = 0; i < 100 && tabs.countVisibleContacts() == 0; i++) Thread.sleep(50);
        assertEquals(1, tabs.countVisibleContacts());
        assertEquals(0, app.getSpriteIcon(bob.getStatus(), bob.jid).getFrame());
        assertEquals("bob is now online.", ((String[]) app.canvas.pendingEvents.elementAt(0))[0]);
        peer.send("PRESENCE|AWAY(Eating)|");
        for (int i = 0; i < 100 && !bob.getStatus().equals("AWAY"); i++) Thread.sleep(50);
        assertEquals(5, app.getSpriteIcon(bob.getStatus(), bob.jid).getFrame());
        assertEquals(1, app.canvas.pendingEvents.size()); // a new status of an online contact is no second ticker
        peer.close();
        for (int i = 0; i < 100 && tabs.countVisibleContacts() == 1; i++) Thread.sleep(50);
        assertEquals("OFFLINE", bob.getStatus());
        assertEquals(0, tabs.countVisibleContacts());

        // an own-domain contact without a nickname, with a resource and a status message; a contact of another network
        server.push("15551230001", "ROSTER|2||1|15551230009@im.acme.example/phone||AWAY(Eating)|1|0|"
                + "Friends|1|joe@gmail.com||AVAILABLE|1|0|");
        EntryRegistry registry = EntryRegistry.getInstance();
        for (int i = 0; i < 100 && registry.getEntry("joe@gmail.com") == null; i++) Thread.sleep(50);
        Contact unknown = registry.getEntry("15551230009@im.acme.example");
        assertEquals("unknown0009", unknown.nickname);
        assertEquals("AWAY", unknown.getStatus());
        assertEquals("Eating", unknown.getActiveStatus());
        Contact joe = registry.getEntry("joe@gmail.com");
        assertEquals("joe", joe.nickname);
        assertEquals("3", joe.trustLevel);
        assertEquals("Friends", registry.getGroupNames("joe@gmail.com")[0]);

        // the tab strip measures the range of tabs it shows by the tabs in it: its width is that of a run of tabs
        // around the selected one
        assertEquals(4, tabs.getItemCount());
        for (int selected = 0; selected < tabs.getItemCount(); selected++) {
            tabs.selectedIndex = selected;
            roster.redraw();
            boolean found = false;
            for (int start = 0; start <= selected; start++) {
                int width = 0;
                for (int end = start; end < tabs.getItemCount(); end++) {
                    TabStrip.TabItem tab = tabs.getItem(end);
                    width += tab.font.stringWidth(tabs.fitText(tab.font, "  " + tab.label, 7)) + tabs.width * 5 / 100;
                    found |= end >= selected && width == tabs.totalWidth;
                }
            }
            assertTrue("tab " + selected + ": " + tabs.totalWidth, found);
        }

        // an own-domain contact without a nickname whose user part is shorter than four characters
        server.push("15551230001", "ROSTERGROUP|Pals|1|jo@im.acme.example||AVAILABLE|1|0|");
        for (int i = 0; i < 100 && registry.getEntry("jo@im.acme.example") == null; i++) Thread.sleep(50);
        assertEquals("unknownjo", registry.getEntry("jo@im.acme.example").nickname);
        server.stop();
    }
}