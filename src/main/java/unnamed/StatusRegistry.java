package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * The status icon packs: every status entry (ValueSequence), the entries of one
 * status keyword (Bucket, its level is the pack chosen) and the entries of one pack (StatusPack).
 */
public final class StatusRegistry {
    private static StatusRegistry instance;
    public Hashtable groupsByName;
    public Hashtable listsByKey;
    public Vector entries;

    public static StatusRegistry getInstance() {
        if (instance == null) instance = new StatusRegistry();
        return instance;
    }

    public StatusRegistry() {
        groupsByName = new Hashtable();
        listsByKey = new Hashtable();
        entries = new Vector();
    }

    /**
     * Every status joins the bucket of its keyword. When it has a pack name, a second status with
     * the same keyword in that pack only updates the existing entry's choices and image, and is
     * added nowhere. So a bucket holds one entry per pack. Statuses without a pack name are always
     * appended.
     */
    public final void addEntry(ValueSequence status) {
        boolean added = true;
        Bucket group;
        if ((group = (Bucket)groupsByName.get(status.key)) == null) {
            group = new Bucket();
            groupsByName.put(status.key, group);
        }
        if (status.groupName != null) {
            StatusPack list;
            if ((list = (StatusPack)listsByKey.get(status.groupName)) == null) {
                list = new StatusPack();
                listsByKey.put(status.groupName, list);
            }
            int size = list.entries.size();
            for (int i = 0; i < size; i++) {
                ValueSequence next = (ValueSequence)list.entries.elementAt(i);
                if (next.key.equals(status.key)) {
                    next.choiceList = status.choiceList;
                    next.imageFile = status.imageFile;
                    next.parseChoices();
                    added = false;
                    break;
                }
            }
            if (added) list.entries.addElement(status);
        }
        if (added) {
            group.entries.addElement(status);
            entries.addElement(status);
        }
    }

    /** Makes the statuses of one pack the chosen ones ("Set as Default" of the Status Manager). */
    public final void selectEntry(String pack) {
        StatusPack list;
        if ((list = (StatusPack)listsByKey.get(pack)) == null) return;
        for (int i = 0; i < list.entries.size(); i++) {
            Bucket group = (Bucket)groupsByName.get(((ValueSequence)list.entries.elementAt(i)).key);
            if (group == null) continue;
            for (int j = 0; j < group.entries.size(); j++) {
                // The bucket's level becomes the position of this pack's entry, which findSprite
                // then reads.
                if (pack.equals(((ValueSequence)group.entries.elementAt(j)).groupName)) {
                    group.level = j;
                    break;
                }
            }
        }
    }

    public final Sprite createSprite(ValueSequence status) {
        Sprite sprite;
        // The frame is set only when the image cache returns a sprite; otherwise null is returned.
        if ((sprite = ImageCache.getInstance().getSprite(status.imageFile)) != null) sprite.setFrame(status.nextValue());
        return sprite;
    }

    public final Sprite findSprite(String keyword) {
        Bucket group;
        // An unknown keyword gives null.
        if ((group = (Bucket)groupsByName.get(keyword)) == null) return null;
        return createSprite((ValueSequence)group.entries.elementAt(group.level));
    }
}
