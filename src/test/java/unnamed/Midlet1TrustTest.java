package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 001's trust levels: 1 and 3 = my number shown to the contact, 2 and 3 = the contact's number shown to me. */
public class Midlet1TrustTest {

    private static final String BOB = "15551230002@im.acme.example";

    private static void trust(String level) throws Exception {
        // The jid carries the "/phone" resource, but the entry is looked up by the bare jid.
        AppState.getInstance().handlePacket(("N|D3S|CONTACT|TRUSTED|" + BOB + "/phone|" + level + "|").getBytes());
        assertEquals(level, EntryRegistry.getInstance().getEntry(BOB).trustLevel);
    }

    @Test
    public void levelDecidesTheMenuTheShownNumberAndSms() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        AppState.getInstance().domain = "im.acme.example";
        AppState.getInstance().handlePacket(("N|ROSTER|1||1|" + BOB + "|bob|AVAILABLE|1|0|").getBytes());
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        // Set directly, so the menus below act on bob without moving the roster cursor.
        ChatScreen.selectedContact = BOB;

        // Level 1: my number is shown to bob, his is hidden, so the menu offers "Hide My #",
        // Contact Info shows "-hidden-" and SMS is refused.
        trust("1");
        // The menu is set directly instead of being opened with the soft key.
        roster.menuItems = app.mainMenu;
        HeadlessPhone.choose(roster, app.labelManageContact);
        assertEquals("Hide My #", roster.getItems()[1]);
        HeadlessPhone.choose(roster, app.labelContactInfo);
        assertEquals("-hidden-", ((BrowserScreen) app.getScreen("CONTACTINFO")).getTextItem(0).getValue());
        roster.menuItems = app.communicateMenu;
        HeadlessPhone.choose(roster, app.labelSms);
        HeadlessPhone.dialog1("You cannot send a sms to this contact");

        // Level 2: bob's number is shown to me, mine is not, so the menu offers "Show My #", the
        // number is shown without its domain and SMS opens the form.
        trust("2");
        roster.menuItems = app.mainMenu;
        HeadlessPhone.choose(roster, app.labelManageContact);
        assertEquals("Show My #", roster.getItems()[1]);
        HeadlessPhone.choose(roster, app.labelContactInfo);
        assertEquals("15551230002", ((BrowserScreen) app.getScreen("CONTACTINFO")).getTextItem(0).getValue());
        roster.menuItems = app.communicateMenu;
        HeadlessPhone.choose(roster, app.labelSms);
        assertEquals("SENDSMS", app.cScreen);
    }
}
