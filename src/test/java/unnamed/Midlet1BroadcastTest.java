package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 001 J7: Communicate - Broadcast to the contacts picked, and to the contacts of the groups picked. */
public class Midlet1BroadcastTest extends AliceOnMidlet1 {

    @Test
    public void broadcastReachesPickedContactsAndGroups() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        String[] recipients = {app.labelContacts, app.labelGroups};
        // There are two rounds: first the contacts picked, then the groups picked.
        for (int k = 0; k < recipients.length; k++) {
            roster.onSoftLeft();
            HeadlessPhone.choose(roster, app.labelCommunicate);
            HeadlessPhone.choose(roster, app.labelBroadcast);
            HeadlessPhone.choose(roster, recipients[k]);
            PickListScreen pick = (PickListScreen) app.getScreen(app.cScreen);
            if (k == 0) pick.selectedIndex = pick.contactIds.indexOf("15551230002@im.acme.example"); // bob; infobot is listed too
            pick.onFire();
            pick.onSoftLeft();
            HeadlessPhone.choose(pick, app.labelCreateMessage);
            BrowserScreen message = (BrowserScreen) app.getScreen("CREATEBROADMSG");
            // The text 8 + k differs in each round, so the second expect cannot match the first
            // round's message.
            message.setItemText(0, "party at " + (8 + k));
            message.onSoftLeft();
            assertTrue(bob.expect("RETMSG|CHAT|").indexOf("|alice|party at " + (8 + k) + "|") != -1);
        }
        bob.close();
    }
}
