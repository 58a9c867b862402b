package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** RosterInterceptor's ROSTER and ROSTERGROUP frames: the default group, trust codes, the ignore list, group updates,
 *  each group online first then by name; and the D3S|CONTACT|TRUSTED echo landing on the same trust code. */
public class Midlet2RosterFramesTest {

    private static Vector members(String group) {
        return RosterStore.getInstance().getGroupByName(group).members;
    }

    @Before
    public void nothingIgnored() {
        ImController controller = ImController.getInstance();
        controller.avatarData = new Hashtable();
        controller.ignoreList = new Vector();
        YbConnection.getInstance().domain = "yb.example";
    }

    @Test
    public void rosterGroupIsOnlineFirstThenByName() {
        new RosterInterceptor().handlePacket(HeadlessPhone.frame("ROSTER|1|Friends|4|"
                + "zed@yb.example|zed|AVAILABLE|1|2|"
                + "amy@yb.example|Amy|OFFLINE|1|2|"
                + "bob@yb.example/phone|bob|AWAY(out for lunch)|1|2|"
                + "carl@yb.example|Carl|DND|1|2|"));

        Vector members = members("Friends");
        String order = "";
        for (int i = 0; i < members.size(); i++) {
            order += ((Contact) members.elementAt(i)).getDisplayName() + " ";
        }
        assertEquals("bob Carl zed Amy ", order);
        assertEquals("out for lunch", RosterStore.getInstance().getContact("bob@yb.example").statusText);
    }

    @Test
    public void rosterAndGroupUpdates() {
        ImController.getInstance().ignoreList.addElement("carl@yb.example");
        RosterInterceptor interceptor = new RosterInterceptor();
        RosterStore roster = RosterStore.getInstance();

        interceptor.handlePacket(HeadlessPhone.frame("ROSTER|2||3|"
                + "amy@yb.example|Amy|AVAILABLE|1|2|"
                + "bob@yb.example||OFFLINE|1|0|"
                + "carl@yb.example|Carl|AVAILABLE|1|1|"
                + "Work|1|x@yahoo.example|X|AVAILABLE|1|0|"));
        assertEquals(2, members("YehBA*").size());
        assertEquals(1, members("IgnoreList").size());
        assertTrue(roster.getContact("carl@yb.example").ignored);
        assertEquals("bob", roster.getContact("bob@yb.example").getDisplayName());
        assertEquals("2", roster.getContact("amy@yb.example").subscriptionCode);
        assertEquals("3", roster.getContact("x@yahoo.example").subscriptionCode);

        // the default group "" is the YehBA* group: its update replaces the members
        interceptor.handlePacket(HeadlessPhone.frame("ROSTERGROUP||1|amy@yb.example|Amy|AWAY(out)|1|3|"));
        assertEquals(1, members("YehBA*").size());
        assertNull(roster.getContact("bob@yb.example"));
        assertEquals("3", roster.getContact("amy@yb.example").subscriptionCode);
        assertEquals(1, members("Work").size());

        new ServerMessageHandler().handlePacket(HeadlessPhone.frame("D3S|CONTACT|TRUSTED|amy@yb.example/phone|0|"));
        assertEquals("0", roster.getContact("amy@yb.example").subscriptionCode);
    }
}
