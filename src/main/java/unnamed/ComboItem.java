/*
 * Keeps a titled choice list: each label goes both into an implicit List screen carrying a Back
 * command and into a Vector, and values sit in a parallel Vector so one selected index maps a
 * label to its value.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class ComboItem extends TextBlock {
    public boolean closable = true;
    public Vector labels;
    public Vector values;
    public List list;
    public int selectedIndex = 0;

    public ComboItem(String title, boolean closable) {
        super(false);

        this.closable = true;
        this.title = title;
        this.closable = closable;
        this.labels = new Vector();
        this.values = new Vector();
        this.list = new List(title, List.IMPLICIT);

        this.list.addCommand(new Command("Back", "Back", Command.BACK, 1));
    }

    public final void addLabel(String text) {
        this.list.append(text, null);

        this.labels.addElement(text);
    }

    public final void addValue(String value) {
        this.values.addElement(value);
    }

    /**
     * Records the index that getSelectedValue reads; labels and values must be added in matching
     * order, since both are read at that same index.
     */
    public final String selectLabel(int index) {
        this.selectedIndex = index;

        return this.labels.elementAt(index).toString();
    }

    public final String getSelectedValue() {
        return this.values.elementAt(this.selectedIndex).toString();
    }
}
