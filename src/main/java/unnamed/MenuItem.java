/*
 * A menu entry drawn as a text label, with a right-pointing arrow when it has a non-empty submenu.
 * The submenu container is created on the first addSubItem and owned by this item. The parent menu
 * link lets onSelect clear the selected flag of the item that owns the menu, optionally walking
 * all the way up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends ListItem {

    public MenuItem(int position, String label, Image image, String tag) {
        selected = false;
        enabled = true;
        this.image = image;
        this.label = label;
        this.position = position;
        this.tag = tag;
    }

    /**
     * Only this constructor sets the row height, as the inherited font height plus 3.
     */
    public MenuItem(String value, String label) {
        selected = false;
        enabled = true;
        this.value = value;
        this.label = label;
        itemHeight = fontHeight + 3;
    }

    public final void paint(int x, int y, int width, Graphics g, Theme theme) {
        g.setFont(Theme.fontMono);
        // A disabled item always takes the disabled colour. Otherwise selectable chooses
        // highlighted over normal.
        if (enabled) {
            if (selectable) {
                g.setColor(theme.getInt("MENU_TEXT_HIGHLIGHTED"));
            } else {
                g.setColor(theme.getInt("MENU_TEXT_NORMAL"));
            }
        } else {
            g.setColor(theme.getInt("MENU_TEXT_DISABLED"));
        }
        g.drawString(label, x + 4, y, Graphics.TOP | Graphics.LEFT);
        if (hasSubMenu()) {
            if (selectable) {
                g.setColor(theme.getInt("MENU_ARROW_HIGHLIGHTED"));
            } else {
                g.setColor(theme.getInt("MENU_ARROW_NORMAL"));
            }
            // The arrow sits 9 px from the right edge and is 6 px wide. Example: font height 14
            // gives arrowHeight 12, with corners at y+2 and y+11 and the tip at y+6.
            int arrowX = (x + width) - 9;
            int arrowHeight = g.getFont().getHeight() - 2;
            g.fillTriangle(arrowX, y + 2, arrowX + 6, y + arrowHeight / 2, arrowX, (y + arrowHeight) - 1);
        }
    }

    public final void paintImage(int x, int y, Graphics g) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void addSubItem(MenuItem item) {
        if (subMenu == null) {
            // The submenu starts at size 0,0 and records this item as its owner.
            subMenu = new ViewContainer(0, 0);
            subMenu.setOwner(this);
        }
        subMenu.addChild(item);
    }

    public final boolean hasSubMenu() {
        boolean flag;
        // A submenu with no children counts as no submenu.
        if ((flag = subMenu != null) && subMenu.children.size() == 0) {
            flag = false;
        }
        return flag;
    }

    public final void onSelect(boolean recursive) {
        // With recursive set, each owner clears its own owner in turn, up to a menu that has no
        // owner.
        if (parentMenu != null && parentMenu.getOwner() != null) {
            parentMenu.getOwner().selected = false;
            if (recursive) {
                parentMenu.getOwner().onSelect(recursive);
            }
        }
    }

    public final ViewContainer getParentMenu() {
        return parentMenu;
    }

    public final void setParentMenu(ViewContainer menu) {
        parentMenu = menu;
    }

    /**
     * Disposes the submenu tree and drops both links.
     */
    public final void dispose() {
        if (subMenu != null) {
            subMenu.dispose();
        }
        subMenu = null;
        parentMenu = null;
    }

    private ViewContainer parentMenu;
    public ViewContainer subMenu;
    public boolean selected;
    public Image image;
    public boolean enabled;
}
