/*
 * A titled list of roster members that starts empty.
 */
package unnamed;

import java.util.Vector;

public final class RosterList {
    public String title;
    public Vector members;

    public RosterList() {
        title = "";
        members = new Vector();
    }
}
