package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends ListItem {

    public MenuItem(int i, String s, Image image, String s1) {
        selected = false;
        enabled = true;
        this.image = image;
        label = s;
        position = i;
        tag = s1;
    }

    public MenuItem(String s, String s1) {
        selected = false;
        enabled = true;
        value = s;
        label = s1;
        minWidth = fontHeight + 3;
    }

    public final void paint(int i, int j, int k, Graphics g, Theme flatuitheme) {
        g.setFont(Theme.fontMono);
        if (enabled) {
            if (selectable) {
                g.setColor(flatuitheme.getInt("MENU_TEXT_HIGHLIGHTED"));
            } else {
                g.setColor(flatuitheme.getInt("MENU_TEXT_NORMAL"));
            }
        } else {
            g.setColor(flatuitheme.getInt("MENU_TEXT_DISABLED"));
        }
        g.drawString(label, i + 4, j, 20);
        if (hasSubMenu()) {
            if (selectable) {
                g.setColor(flatuitheme.getInt("MENU_ARROW_HIGHLIGHTED"));
            } else {
                g.setColor(flatuitheme.getInt("MENU_ARROW_NORMAL"));
            }
            int l = (i + k) - 9;
            int i1 = g.getFont().getHeight() - 2;
            g.fillTriangle(l, j + 2, l + 6, j + i1 / 2, l, (j + i1) - 1);
        }
    }

    public final void paintImage(int i, int j, Graphics g) {
        g.drawImage(image, i, j, 20);
    }

    public final void addSubItem(MenuItem menuitem) {
        if (subMenu == null) {
            subMenu = new ViewContainer(0, 0);
            subMenu.setOwner(this);
        }
        subMenu.addChild(menuitem);
    }

    public final boolean hasSubMenu() {
        boolean flag;
        if ((flag = subMenu != null) && subMenu.children.size() == 0) {
            flag = false;
        }
        return flag;
    }

    public final void onSelect(boolean flag) {
        if (parentMenu != null && parentMenu.getOwner() != null) {
            parentMenu.getOwner().selected = false;
            if (flag) {
                parentMenu.getOwner().onSelect(flag);
            }
        }
    }

    public final ViewContainer getParentMenu() {
        return parentMenu;
    }

    public final void setParentMenu(ViewContainer viewcontainer) {
        parentMenu = viewcontainer;
    }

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
