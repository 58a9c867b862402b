package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 001 J4: My Status - a preset, Invisible and a custom status, seen by another user and in the header icon. */
public class Midlet1PresenceTest extends AliceOnMidlet1 {

    private static final String ALICE = "ONLINEFRIENDS|0|15551230001@im.acme.example|";

    @Test
    public void statusesReachAnotherUserAndTheHeader() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelMyStatus);
        HeadlessPhone.choose(roster, app.labelDriving);
        assertEquals(ALICE + "DND(Driving)|||", bob.expect("ONLINEFRIENDS|"));
        assertEquals(1, app.getSpriteIcon(AppState.getInstance().presenceStatus, "").getFrame());
        assertEquals("Driving", SettingsStore.getInstance().getSetting("CUSTOMMSG", ""));

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelMyStatus);
        HeadlessPhone.choose(roster, app.labelInvisible);
        assertEquals(ALICE + "OFFLINE|||", bob.expect("ONLINEFRIENDS|"));
        assertEquals(3, app.getSpriteIcon(AppState.getInstance().presenceStatus, "").getFrame());

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelMyStatus);
        HeadlessPhone.choose(roster, app.labelCustomStatus);
        BrowserScreen custom = (BrowserScreen) app.canvas.callback;
        custom.setItemText(0, "CHAT");
        custom.setItemText(1, "At the beach");
        custom.onSoftLeft();
        assertEquals(ALICE + "CHAT(At the beach)|||", bob.expect("ONLINEFRIENDS|"));
        assertEquals(2, app.getSpriteIcon(AppState.getInstance().presenceStatus, "").getFrame());
        bob.close();
    }

    /** A contact online without a resource, then offline. */
    @Test
    public void contactWithoutResourceGoesOffline() {
        Contact contact = new Contact();
        contact.setResourceStatus(null, "AVAILABLE");
        contact.setResourceStatus(null, "OFFLINE");
        assertEquals("OFFLINE", contact.getStatus());
    }
}
