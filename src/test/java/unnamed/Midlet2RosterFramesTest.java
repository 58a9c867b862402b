package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** RosterInterceptor's ROSTER and ROSTERGROUP frames: each group online first then by name, status messages, trust codes,
 *  the ignore list, group updates; and the D3S|CONTACT|TRUSTED echo landing on the same trust code (the login's roster
 *  and its default group are in Midlet2RosterTest). */
public class Midlet2RosterFramesTest {

    private static Vector members(String group) {
        return RosterStore.getInstance().getGroupByName(group).members;
    }

    @Test
    public void rosterAndGroupUpdates() {
        ImController controller = ImController.getInstance();
        // The controller is a singleton, so its avatars and ignore list are reset here; dan is
        // then the only ignored contact.
        controller.avatarData = new Hashtable();
        controller.ignoreList = new Vector();
        controller.ignoreList.addElement("dan@yb.example");
        YbConnection.getInstance().domain = "yb.example";
        RosterInterceptor interceptor = new RosterInterceptor();
        RosterStore roster = RosterStore.getInstance();

        // Five contacts of the default group follow the header, and then comes group "Work" with
        // one contact.
        interceptor.handlePacket(HeadlessPhone.frame("ROSTER|2||5|"
                + "zed@yb.example|zed|AVAILABLE|1|2|"
                + "amy@yb.example|Amy|OFFLINE|1|2|"
                + "bob@yb.example/phone||AWAY(out for lunch)|1|0|"
                + "carl@yb.example|Carl|DND|1|2|"
                + "dan@yb.example|Dan|AVAILABLE|1|1|"
                + "Work|1|x@yahoo.example|X|AVAILABLE|1|0|"));
        Vector members = members("YehBA*");
        String order = "";
        for (int i = 0; i < members.size(); i++) {
            order += ((Contact) members.elementAt(i)).getDisplayName() + " ";
        }
        // Online contacts come first, by name: bob (away, no name, shown as the user part of his
        // jid), Carl, zed, then offline Amy; ignored Dan is left out.
        assertEquals("bob Carl zed Amy ", order);
        assertEquals("out for lunch", roster.getContact("bob@yb.example").statusText);
        assertEquals(1, members("IgnoreList").size());
        assertTrue(roster.getContact("dan@yb.example").ignored);
        assertEquals("2", roster.getContact("amy@yb.example").subscriptionCode);
        assertEquals("3", roster.getContact("x@yahoo.example").subscriptionCode);

        // the default group "" is the YehBA* group: its update replaces the members
        interceptor.handlePacket(HeadlessPhone.frame("ROSTERGROUP||1|amy@yb.example|Amy|AWAY(out)|1|3|"));
        assertEquals(1, members("YehBA*").size());
        // Bob, now in no group, leaves the roster.
        assertNull(roster.getContact("bob@yb.example"));
        assertEquals("3", roster.getContact("amy@yb.example").subscriptionCode);
        // The default group's update leaves Work as it was.
        assertEquals(1, members("Work").size());

        new ServerMessageHandler().handlePacket(HeadlessPhone.frame("D3S|CONTACT|TRUSTED|amy@yb.example/phone|0|"));
        assertEquals("0", roster.getContact("amy@yb.example").subscriptionCode);
    }

    /** Contacts added with a blank group name land in the default group, made once; a group update then moves one. */
    @Test
    public void blankGroupNameIsTheDefaultGroup() throws Exception {
        // The private constructor gives a store apart from the singleton.
        Constructor<RosterStore> make = RosterStore.class.getDeclaredConstructor();
        make.setAccessible(true);
        RosterStore roster = make.newInstance(); // a roster of its own, without groups
        roster.addContact("amy@yb.example", "Amy", new String[] {""});
        roster.addContact("bob@yb.example", "Bob", new String[] {""});
        // Two blank-group contacts share one default group.
        assertEquals(1, roster.groups.size());
        assertEquals("YehBA*", roster.getGroup(0).title);
        roster.updateGroups(roster.getContact("amy@yb.example"), new String[] {"Work"});
        assertEquals("Work", roster.getGroupNamesOf("amy@yb.example")[0]);
        // Bob stays in the default group after amy moves to Work.
        assertEquals(1, roster.getGroup(roster.indexOfGroup("")).members.size());
    }
}
