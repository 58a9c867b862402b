package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** 001 J3: contacts - Manage Contact (Show My #, Set Group with Add Group, View Profile, Edit, Delete), Add Contact, a request answered No and Yes; Set Group moving the selected row out of its group. */
public class Midlet1ContactsTest extends AliceOnMidlet1 {

    private static final String BOB = "15551230002@im.acme.example";
    private static final String DAVE = "15551230009@im.acme.example";

    @Test
    public void contactsAreManagedAddedAndRequestsAnswered() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        EntryRegistry registry = EntryRegistry.getInstance();
        for (int i = 0; i < 100 && registry.getEntry(BOB).getStatus().equals("OFFLINE"); i++) Thread.sleep(50); // bob coming online sorts the group: before dave is added at its end
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        app.showAddContact("", "", "Yehba");
        BrowserScreen add = (BrowserScreen) app.getScreen("ADDCONTACT");
        add.setItemText(0, "+15551230009");
        add.setItemText(1, "dave");
        add.onSoftLeft();
        roster.rosterTab.selectedIndex = registry.indexOfGroup(AppConstants.brandName);
        roster.rosterTab.stepIndex = 2; // dave, the last row (after bob and infobot), moves to "pals": the row index must follow
        roster.redraw();
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelManageContact);
        HeadlessPhone.choose(roster, app.labelSetGroup);
        PickListScreen groups = (PickListScreen) app.getScreen("GROUPLIST");
        setNewGroup(groups, "pals");
        // This waits up to 5 s for Set Group to reach dave's entry.
        for (int i = 0; i < 100 && (registry.getEntry(DAVE) == null || !registry.getEntry(DAVE).group.equals("1")); i++) Thread.sleep(50);
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelManageContact);
        HeadlessPhone.choose(roster, app.labelDeleteContact);
        // The prompt names infobot because, after dave left the group, the selected row followed
        // to the new last row. popDialog then dismisses it without deleting.
        HeadlessPhone.dialog1("Do you want to delete infobot?");
        app.popDialog();
        roster.rosterTab.stepIndex = 0; // bob

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelManageContact);
        HeadlessPhone.choose(roster, "Show My #");
        assertEquals("D3S|CONTACT|TRUSTED|15551230001@im.acme.example|2|", bob.expect("D3S|CONTACT|TRUSTED|"));
        // This waits until bob's trust level changes, because the menu label depends on it.
        for (int i = 0; i < 100 && !registry.getEntry(BOB).trustLevel.equals("1"); i++) Thread.sleep(50);
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelManageContact);
        // Item 1 of the menu toggles to "Hide My #" once the number is shown.
        assertEquals("Hide My #", roster.getItems()[1]);

        HeadlessPhone.choose(roster, app.labelSetGroup);
        setNewGroup(groups, "Work");
        roster.rosterTab.selectedIndex = registry.indexOfGroup("Work"); // bob's tab now
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelManageContact);
        HeadlessPhone.choose(roster, app.labelViewProfile);
        HeadlessPhone.dialog1("Alias: bob.");
        assertEquals("Work", registry.getGroupNames(BOB)[0]);

        app.showEditContact(registry.getEntry(BOB), "bob");
        BrowserScreen edit = (BrowserScreen) app.getScreen("EDITCONTACT");
        edit.setItemText(1, "Bobby");
        edit.onSoftLeft();
        assertEquals("Bobby", registry.getEntry(BOB).nickname);

        // The confirmation dialog is queued first, then answered, as if the user had accepted.
        app.pushDialog("DIALOG", "DELCONTACT", "", BOB);
        app.handleCommand("DELCONTACT", BOB);
        // Bob's entry for alice drops to OFFLINE once she removes him.
        assertEquals("ONLINEFRIENDS|0|15551230001@im.acme.example|OFFLINE|||", bob.expect("ONLINEFRIENDS|"));
        assertFalse(registry.containsEntry(BOB));

        app.showAddContact("", "", "Yehba");
        add.setItemText(0, "+15551230002");
        add.setItemText(1, "Bob");
        add.onSoftLeft();
        assertEquals("SUBREQ|15551230001@im.acme.example|alice|", bob.expect("SUBREQ|"));
        assertEquals("Bob", registry.getEntry(BOB).nickname);

        bob.send("ADDFRIEND|15551230001@im.acme.example|alice|");
        String[] request = HeadlessPhone.dialog1("SUBREQ");
        // The wizard answer declines the request, so bob is not added; handleCommand below accepts
        // it.
        app.handleWizardCommand("SUBREQ", request[3]);
        assertFalse(registry.containsEntry(BOB));
        AppState.getInstance().updateProfile(null, BOB); // the client sends in batches: its answer marks DENYFRIEND as done
        HeadlessPhone.dialog1("Alias: bob.");
        bob.send("ADDFRIEND|15551230001@im.acme.example|alice|");
        request = HeadlessPhone.dialog1("SUBREQ");
        app.handleCommand("SUBREQ", request[3]);
        assertTrue(bob.expect("ROSTERGROUP|").indexOf("15551230001@im.acme.example|alice|") != -1);
        assertTrue(registry.containsEntry(BOB));
        bob.close();
    }

    @Test
    public void contactWithoutDomainOpensEditAndInfo() throws Exception {
        EntryRegistry registry = EntryRegistry.getInstance();
        // The server pushes a contact id without an @ domain.
        server.push("15551230001", "ROSTERGROUP|Gateway|1|carol|Carol|AVAILABLE||3|");
        for (int i = 0; i < 100 && !registry.containsEntry("carol"); i++) Thread.sleep(50);
        app.showEditContact(registry.getEntry("carol"), "Carol");
        assertEquals("carol", ((BrowserScreen) app.getScreen("EDITCONTACT")).getItem(0).getValue());
        app.showContactInfo(registry.getEntry("carol"), "Carol", "AVAILABLE", "");
        assertEquals("carol", ((BrowserScreen) app.getScreen("CONTACTINFO")).getItem(0).getValue());
    }

    @Test
    public void closingTheGroupListKeepsTheGroups() throws Exception {
        int groups = EntryRegistry.getInstance().groupCount();
        // Closing a newly made list must leave the registry's groups untouched.
        new PickListScreen("GROUPLIST").close();
        assertEquals(groups, EntryRegistry.getInstance().groupCount());
    }

    /** Add Group with an empty name on a roster without the default group: the default group, made once and found. */
    @Test
    public void emptyGroupNameIsTheDefaultGroup() throws Exception {
        Constructor<EntryRegistry> make = EntryRegistry.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The private constructor is called through reflection to get a registry apart from the
        // shared instance.
        EntryRegistry registry = make.newInstance(); // a roster of its own, without groups
        Group group = registry.getOrCreateGroup("");
        assertSame(group, registry.getOrCreateGroup(""));
        assertEquals(1, registry.groupCount());
        assertSame(group, registry.getGroup(registry.indexOfGroup("")));
    }

    /** On Set Group's list: Add Group with this name, tick it, Set Group. */
    private static void setNewGroup(PickListScreen groups, String name) {
        // The group must exist before its index can be ticked, and it must be ticked before Set
        // Group applies it.
        HeadlessPhone.choose(groups, app.labelAddGroup);
        groups.groupNameBox.setString(name);
        groups.commandAction(new Command("Add", Command.OK, 1), groups.groupNameBox);
        groups.selectedIndex = EntryRegistry.getInstance().indexOfGroup(name);
        groups.onFire();
        HeadlessPhone.choose(groups, app.labelSetGroupMenu);
    }
}
