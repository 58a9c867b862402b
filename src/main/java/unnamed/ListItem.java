/*
 * Abstract base for list and menu entries. It holds the text fields (label, value, hint, tag), the
 * display state flags and the layout sizes. The constructor sets the defaults: visible and
 * enabled, not highlighted or expanded, and both fonts set to the small bold theme font. Each
 * subclass supplies paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for entries shown in lists and menus.
 */
public abstract class ListItem {
    public String label;
    public String value;
    public String hint;
    public int position;
    public boolean selectable;
    String tag;
    int itemHeight;
    int itemWidth;
    Font titleFont;
    Font valueFont;
    /**
     * Taken from titleFont once in the constructor, so it does not follow a later change of
     * titleFont.
     */
    int fontHeight;
    public boolean visible;
    public int highlightColor;
    public boolean enabled;
    public boolean highlighted;
    public boolean expanded;

    public ListItem() {
        this.hint = "";
        this.tag = null;
        this.visible = true;
        this.highlightColor = 16750848;
        this.enabled = true;
        this.highlighted = false;
        this.expanded = false;
        this.titleFont = Theme.fontSmallBold;
        this.valueFont = Theme.fontSmallBold;
        this.fontHeight = this.titleFont.getHeight();
    }

    /**
     * Called with the row's origin, its width and the active theme. How tall the row is comes from
     * itemHeight.
     */
    public abstract void paint(int x, int y, int width, Graphics graphics, Theme theme);

    /**
     * Returns the stored itemHeight, which stays 0 until something assigns it.
     */
    public int getItemHeight() {
        return this.itemHeight;
    }

    public String getHint() {
        return this.hint;
    }

    public final String getTag() {
        return this.tag;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public final int getItemWidth() {
        return this.itemWidth;
    }
}
