/*
 * A plain holder for a named group, starting with an empty fields vector, selection and index at 0
 * and active set to true.
 */
package unnamed;

import java.util.Vector;

public final class FieldGroup {
    public String name;
    public Vector fields;
    public int selectedMessage;
    public int index;
    public boolean active;

    public FieldGroup() {
        this.name = "";
        this.fields = new Vector();
        this.selectedMessage = 0;
        this.index = 0;
        this.active = true;
    }

    public FieldGroup(final String name, final String s, final boolean b) {
        this.name = name;
        this.fields = new Vector();
        this.selectedMessage = 0;
        this.index = 0;
        this.active = true;
    }

}
