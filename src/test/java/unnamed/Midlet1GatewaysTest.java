package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 001 J11: Other IM - accounts added, edited, deleted and kept in RMS; a gateway login, its contacts' add menu, Logout <SERVICE>;
 *  Logout ChatApp* saves what the next start reads (AppState.saveState). */
public class Midlet1GatewaysTest extends AliceOnMidlet1 {

    private static void addIm(String profile, int host, String user) {
        app.showAddOtherIm();
        BrowserScreen form = (BrowserScreen) app.getScreen("ADDOTHERIM");
        form.setItemText(0, profile);
        ComboItem hosts = (ComboItem) form.getItem(1);
        form.setItemText(1, hosts.selectLabel(host));
        form.setItemText(2, user);
        form.setItemText(3, "pw");
        form.onSoftLeft();
    }

    @Test
    public void accountsGatewayLoginContactsAndLogout() throws Exception {
        AppState client = AppState.getInstance();
        app.showAddOtherIm();
        ((BrowserScreen) app.getScreen("ADDOTHERIM")).onSoftLeft();
        HeadlessPhone.dialog1("Field :Profile Name: cannot be blank!");
        app.popDialog();
        addIm("myyahoo", 0, "alice_y");
        addIm("mymsn", 1, "alice@hotmail.com");
        addIm("spare", 0, "x");
        PickListScreen list = (PickListScreen) app.getScreen("OTHERIMLIST");
        list.selectedIndex = 2;
        HeadlessPhone.choose(list, app.labelDeleteIm);
        list.selectedIndex = 1;
        HeadlessPhone.choose(list, app.labelEditIm);
        BrowserScreen edit = (BrowserScreen) app.getScreen("EDITOTHERIM");
        edit.setItemText(2, "alice2@hotmail.com");
        edit.onSoftLeft();
        // Edit IM renaming the first account changes that one, not the last
        list.selectedIndex = 0;
        HeadlessPhone.choose(list, app.labelEditIm);
        edit.setItemText(0, "yahoo2");
        edit.onSoftLeft();
        assertEquals("yahoo2", ImageIndex.getInstance().getEntry(0).name);
        assertEquals("mymsn", ImageIndex.getInstance().getEntry(1).name);
        for (int i = 0; i < 2; i++) {
            list.selectedIndex = i;
            HeadlessPhone.choose(list, app.labelLogin);
            for (int k = 0; k < 100 && client.getLoginServices().size() == i; k++) Thread.sleep(50);
        }
        assertEquals("YAHOO", client.getLoginServices().elementAt(0));
        assertEquals("MSN", client.getLoginServices().elementAt(1));
        assertTrue(client.loggedIn);

        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelAddContact);
        HeadlessPhone.choose(roster, "Add MSN contact");
        BrowserScreen add = (BrowserScreen) app.getScreen("ADDCONTACT");
        add.setItemText(0, "dave@hotmail.com");
        add.setItemText(1, "Dave");
        add.onSoftLeft();
        assertEquals("MSN", EntryRegistry.getInstance().getGroupNames("dave@msn.hotmail.com")[0]);

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelLogout);
        HeadlessPhone.choose(roster, "Logout YAHOO");
        String[] logout = HeadlessPhone.dialog1("LOGOUT");
        app.handleCommand(logout[1], logout[3]);
        for (int k = 0; k < 100 && client.getLoginServices().size() == 2; k++) Thread.sleep(50);
        assertEquals(1, client.getLoginServices().size());
        assertEquals("MSN", client.getLoginServices().elementAt(0));

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelLogout);
        HeadlessPhone.choose(roster, "Logout ChatApp*");
        logout = HeadlessPhone.dialog1("LOGOUT");
        app.handleCommand(logout[1], logout[3]);
        SettingsStore.instance = null;
        SettingsStore.getInstance().load();
        assertEquals("", SettingsStore.getInstance().getSetting("password", "?")); // kept only while it is remembered
        client.initialize();
        assertEquals("15551230001", client.username);
        assertEquals("127.0.0.1", client.host);
        assertEquals(server.chatPort(), client.port);
        ImageIndex.instance = null;
        assertEquals(2, ImageIndex.getInstance().entries.size());
        assertEquals("msn", ImageIndex.getInstance().getEntry(1).network);
        assertEquals("alice2@hotmail.com", ImageIndex.getInstance().getEntry(1).user);
    }

    /** An account whose fields hold the separator "!" and "%", kept across a restart; a profile name not in the list finds none. */
    @Test
    public void accountWithSeparatorIsKeptAndAnUnknownNameFindsNone() {
        int before = ImageIndex.getInstance().entries.size();
        addIm("me!work", 0, "alice%21");
        addIm("home", 0, "alice_h");
        ImageIndex.instance = null;
        ImageIndex index = ImageIndex.getInstance();
        assertEquals(before + 2, index.entries.size());
        assertEquals("me!work", index.getEntry(before).name);
        assertEquals("alice%21", index.getEntry(before).user);
        assertEquals("home", index.getEntry(before + 1).name);
        assertNull(index.findEntry("job"));
        index.removeEntry(before + 1);
        index.removeEntry(before);
        index.save();
    }
}
