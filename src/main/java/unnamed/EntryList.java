/*
 * Keeps one shared, ordered list of named entries. Each entry holds a value, a tag, a description
 * and an image that can be attached later by name. Entries are appended with addEntry, read back
 * by position and removed all at once with clear. The static instance is created on the first
 * getInstance call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class EntryList {
    public Vector entries;

    public static EntryList instance;

    public EntryList() {
        entries = new Vector();
    }

    public static EntryList getInstance() {
        if (instance == null)
            instance = new EntryList();
        return instance;
    }

    /**
     * The index must lie in 0..size-1, because Vector.elementAt throws for anything else;
     * getDescription and getValue share this rule.
     */
    public final String getName(int index) {
        return ((Entry) entries.elementAt(index)).name;
    }

    public final String getDescription(int index) {
        return ((Entry) entries.elementAt(index)).description;
    }

    public final String getValue(int index) {
        return ((Entry) entries.elementAt(index)).value;
    }

    public final void clear() {
        entries.removeAllElements();
    }

    /**
     * Only the first entry whose name matches gets the image. Later duplicates keep their old
     * image, and a name with no match changes nothing.
     */
    public final void setImage(String name, Image image) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry;
            if ((entry = (Entry) entries.elementAt(i)).name.equals(name)) {
                entry.image = image;
                return;
            }
        }
    }

    public final void addEntry(String name, String value, String tag, String description) {
        entries.addElement(new Entry(name, value, tag, description));
    }

    public static final class Entry {
        public Image image;
        public String name;
        public String value;
        public String tag;
        public String description;

        Entry(String name, String value, String tag, String description) {
            this.name = name;
            this.tag = tag;
            this.value = value;
            this.description = description;
        }
    }
}
