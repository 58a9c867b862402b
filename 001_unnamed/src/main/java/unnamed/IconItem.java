package unnamed;

import javax.microedition.lcdui.Image;

public final class IconItem extends TextBlock {
    public Image icon;
    public boolean selected = false;
    public String label;
    public String link;

    public IconItem(Image icon) {
        super(false);
        this.label = "";

        this.icon = icon;
    }

    public IconItem() {
        super(false);
        this.label = "";
    }
}
