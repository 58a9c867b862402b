package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** 002 J5: delete, an incoming subscription request, Add Contact (and its missing-nick check), Edit, Show My #,
 *  Ignore and the ignore list, Manage Group; all through the roster's menu and forms. */
public class Midlet2ContactsTest extends AliceOnMidlet2 {

    private static final String BOB = "15551230002@im.acme.example";

    /**
     * False when the group does not exist; contains() compares against the Contact the store holds
     * now.
     */
    private static boolean inGroup(String group, String jid) {
        RosterList list = RosterStore.getInstance().getGroupByName(group);
        return list != null && list.members.contains(RosterStore.getInstance().getContact(jid));
    }

    private static void waitFor(String group, String jid, boolean in) throws InterruptedException {
        // Waits at most 5 s for the membership to become in.
        for (int i = 0; i < 100 && inGroup(group, jid) != in; i++) Thread.sleep(50);
        assertEquals(group + " " + jid, in, inGroup(group, jid));
    }

    private static FormScreen form(String name, String... texts) {
        FormScreen form = (FormScreen) phone.getCanvasManager().getItem(name);
        // A null text leaves that field as it is; texts go to the fields in order.
        for (int i = 0; i < texts.length; i++) if (texts[i] != null) form.getItem(i).setHint(texts[i]);
        return form;
    }

    @Test
    public void manageContacts() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        RosterCanvas roster = (RosterCanvas) phone.getCanvasManager().getItem("RosterCanvas2");

        // Dialog action 3 with bob's jid deletes him from the roster.
        phone.handleDialogAction(3, BOB);
        assertNull(RosterStore.getInstance().getContact(BOB));
        // After the delete, bob is told alice is offline to him.
        bob.expect("ONLINEFRIENDS|0|15551230001@im.acme.example|OFFLINE|");
        bob.send("ADDFRIEND|15551230001@im.acme.example|Ally|");
        // The subscription request comes as a dialog of type "8"; its entry 3 is passed back to
        // accept it.
        String[] request = HeadlessPhone.dialog("8");
        assertEquals("Allow bob to add you to his/her roster?", request[2]);
        phone.handleDialogAction(8, request[3]);
        Contact local = RosterStore.getInstance().getContact(BOB);
        // Waits until the store holds a new Contact object for bob, the one the server sends back.
        for (int i = 0; i < 100 && RosterStore.getInstance().getContact(BOB) == local; i++) Thread.sleep(50);
        waitFor("YehBA*", BOB, true); // as the server's ROSTERGROUP replaced the group

        phone.showAddContact();
        // The nick is empty, so the contact is refused.
        phone.handleFormSubmit("add", form("AddContact", "15551230005", ""));
        HeadlessPhone.dialog("Insufficient data. Cannot Add the contact.");
        phone.showAddContact();
        phone.handleFormSubmit("add", form("AddContact", "15551230005", "Carol"));
        waitFor("YehBA*", "15551230005@im.acme.example", true);

        phone.showEditContact(RosterStore.getInstance().getContact(BOB));
        phone.handleFormSubmit("save", form("EditContact", null, "Bobby"));
        assertEquals("Bobby", RosterStore.getInstance().getContact(BOB).nickname);
        // Level 1 set here arrives at bob as level 2.
        phone.imSession.setTrustedContact(BOB, 1);
        bob.expect("D3S|CONTACT|TRUSTED|15551230001@im.acme.example|2|");
        for (int i = 0; i < 100 && !RosterStore.getInstance().getContact(BOB).subscriptionCode.equals("1"); i++) Thread.sleep(50);
        assertEquals("1", RosterStore.getInstance().getContact(BOB).subscriptionCode);

        phone.showRosterCanvas();
        Thread.sleep(300); // the roster takes its selected contact (bob, online, first) when it paints
        roster.onItemSelected(new MenuItem("contactIgnore", "Ignore Contact"));
        assertTrue(inGroup("IgnoreList", BOB));
        // The ignore list is kept in RMS as a count followed by the jids, each ending in '|'.
        assertEquals("1|" + BOB + "|", RecordStoreCache.getInstance().readString("mainSettings", "ignoreList", ""));
        roster.onItemSelected(new MenuItem("ignorelist", "Ignore list"));
        ListScreen ignored = (ListScreen) phone.getCanvasManager().getItem("IgnoreList");
        Thread.sleep(300); // a list takes its item count when it paints
        ((RoomMemberItem) ignored.items.elementAt(0)).checked = true;
        ignored.onItemSelected(new MenuItem("remove", "Remove to Ignore"));
        assertFalse(inGroup("IgnoreList", BOB));
        assertFalse(RosterStore.getInstance().getContact(BOB).ignored);

        phone.showRosterCanvas();
        Thread.sleep(300);
        roster.onItemSelected(new MenuItem("manageGroup", "Manage Group"));
        ListScreen groups = (ListScreen) phone.getCanvasManager().getItem("CheckList");
        Thread.sleep(300);
        groups.onItemSelected(new MenuItem("addGroup", "Add Group"));
        ((TextBox) HeadlessPhone.shown(TextBox.class)).setString("Work");
        HeadlessPhone.press(TextBox.class, "Ok");
        // Only Work is checked, so Set moves bob into Work and out of "YehBA*".
        for (int i = 0; i < groups.items.size(); i++) {
            RoomMemberItem group = (RoomMemberItem) groups.items.elementAt(i);
            group.checked = group.id.equals("Work");
        }
        groups.onItemSelected(new MenuItem("set", "Set"));
        waitFor("Work", BOB, true);
        waitFor("YehBA*", BOB, false);
        bob.close();
    }

    /** Find 51: Back on the smiley list of a form's text box returns to the text box with the text typed so far. */
    @Test
    public void backFromTheSmileysKeepsTheText() throws Exception {
        phone.showAddContact();
        FormScreen form = (FormScreen) phone.getCanvasManager().getItem("AddContact");
        form.selectedIndex = 1; // Nick
        form.onFireKey();
        TextBox nick = (TextBox) HeadlessPhone.shown(TextBox.class);
        nick.setString("Carol");
        HeadlessPhone.press(TextBox.class, "Insert");
        // Back on the smiley list returns to the same text box instance, with its text kept.
        HeadlessPhone.press(List.class, "Back");
        assertEquals(nick, HeadlessPhone.shown(TextBox.class));
        assertEquals("Carol", nick.getString());
        HeadlessPhone.press(TextBox.class, "Back");
    }
}
