/*
 * Text block carrying an optional image plus url and link strings; url starts empty, while link
 * and, without an argument, icon stay null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconItem extends TextBlock {
    public Image icon;
    public boolean centerVertically = false;
    public String url;
    public String link;

    public IconItem(Image icon) {
        super(false);
        this.url = "";

        this.icon = icon;
    }

    public IconItem() {
        super(false);
        this.url = "";
    }
}
