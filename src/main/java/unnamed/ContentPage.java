/*
 * Holds one page's text fields, selection positions and two vectors, with entries holding Member
 * objects that can be looked up by position or by nickname. Both constructors start with empty
 * vectors, selection and first-visible positions at 0 and visible true. url is left null, joined
 * false and fixedCount 0. getSize reports the live entry count only once joined is set, and
 * fixedCount before that.
 */
package unnamed;

import java.util.Vector;

public final class ContentPage {
    public String name;
    public String value;
    public int id;
    public int selectedMessage;
    public int firstVisibleMessage;
    public String url;
    public Vector entries;
    public Vector children;
    public String summary;
    public boolean joined;
    public int fixedCount;
    public boolean visible;

    public ContentPage() {
        this.name = "";
        this.value = "";
        this.id = 0;
        this.entries = new Vector();
        this.children = new Vector();
        this.summary = "";
        this.selectedMessage = 0;
        this.firstVisibleMessage = 0;
        this.visible = true;
    }

    public ContentPage(final String name, final int id, final String value) {
        this.name = name;
        this.id = id;
        this.entries = new Vector();
        this.children = new Vector();
        this.selectedMessage = 0;
        this.firstVisibleMessage = 0;
        this.visible = true;
        this.summary = "";
        this.value = value;
    }

    /**
     * Clamps the index: -1 becomes 0, and anything at or past the size becomes the last position.
     * For example, with 3 entries, index 7 reads entry 2. On an empty vector the clamp yields -1
     * and elementAt throws.
     */
    public final Member getEntry(int index) {
        if (index == -1) {
            index = 0;
        }
        if (index >= this.entries.size()) {
            index = this.entries.size() - 1;
        }
        return (Member) this.entries.elementAt(index);
    }

    /**
     * Scans in order and returns the first Member whose nickname equals the argument, or null when
     * none matches. Every entry's getNickname must return non-null, because equals is called on
     * it.
     */
    public final Member findEntry(final String nickname) {
        Member member = null;
        for (int size = this.entries.size(), i = 0; i < size; ++i) {
            final Member entry;
            if ((entry = (Member) this.entries.elementAt(i)).getNickname().equals(nickname)) {
                member = entry;
                break;
            }
        }
        return member;
    }

    /**
     * Until joined is true this returns fixedCount whatever the vector holds, so a page can report
     * a count before its entries are loaded.
     */
    public final int getSize() {
        return this.joined ? this.entries.size() : this.fixedCount;
    }
}
