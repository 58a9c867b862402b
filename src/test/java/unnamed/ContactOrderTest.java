package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** After a ROSTER frame each group lists its online contacts before the offline ones, each part by name. */
public class ContactOrderTest {

    @Test
    public void rosterGroupIsOnlineFirstThenByName() {
        ImController controller = ImController.getInstance();
        controller.avatarData = new Hashtable();
        controller.ignoreList = new Vector();
        YbConnection.getInstance().domain = "yb.example";

        new RosterInterceptor().handlePacket(HeadlessPhone.frame("ROSTER|1|Friends|4|"
                + "zed@yb.example|zed|AVAILABLE|1|2|"
                + "amy@yb.example|Amy|OFFLINE|1|2|"
                + "bob@yb.example/phone|bob|AWAY(out for lunch)|1|2|"
                + "carl@yb.example|Carl|DND|1|2|"));

        RosterStore roster = RosterStore.getInstance();
        Vector members = roster.getGroupByName("Friends").members;
        String order = "";
        for (int i = 0; i < members.size(); i++) {
            order += ((Contact) members.elementAt(i)).getDisplayName() + " ";
        }
        assertEquals("bob Carl zed Amy ", order);
        assertEquals("out for lunch", roster.getContact("bob@yb.example").statusText);
    }
}
