/*
 * A list screen built from the TextEntryManager's current entry. loadEntries preloads images for
 * the entry's children and their listObjects. It adds one menu item for each menuItems reference
 * that WidgetTemplate resolves. For each child whose value is "listing", it picks a list mode from
 * "list-style" and fills the rows through loadListContent. Item names are cached in that listing's
 * "contentDiv". The fire key executes the listing's action for the selected item.
 * pageData.menuIndex tracks the menu position alongside the base class's own selection.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPageScreen extends ListScreen {
    private TextEntryManager model;
    private ItemData pageData;
    private Vector listEntries;
    /**
     * One description per row, created only for the two multiline modes. In other modes it stays
     * null, so getItemText returns "".
     */
    private Vector descriptions;
    private KeyValueStore currentContent;
    private int entryCount;

    public ListPageScreen(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.entryCount = 0;
        this.initialize();
    }

    /**
     * Fills rows from the item names of one listing and makes that listing current, so with
     * several listings the last one processed drives the fire key. Every listed name must resolve
     * through findElement, because its values are read without a null check.
     */
    private void loadListContent(final KeyValueStore currentContent) {
        this.pageData.dirty = true;
        final String listName = (String) currentContent.values.get("list");
        Vector listItems;
        // reuse the cached list unless a reload was requested; a list that is not found lists nothing
        if ((listItems = (Vector) currentContent.values.get("contentDiv")) == null || this.model.active) {
            if ((listItems = WidgetTemplate.getListItems(listName)) == null) {
                listItems = new Vector();
            }
            currentContent.values.put("contentDiv", listItems);
            // Clearing the flag lets later calls reuse the cached "contentDiv" until loadEntries
            // forces a reload again.
            this.model.active = false;
        }
        for (int size = listItems.size(), i = 0; i < size; ++i) {
            final String itemName = (String) listItems.elementAt(i);
            final KeyValueStore element = WidgetTemplate.findElement(itemName);
            final String mainText = (String) element.values.get("main");
            // In this mode a missing "desc" is stored as null. The icon-and-details mode below
            // replaces it with "". Either way descriptions keeps one entry per row, in row order.
            if (this.getListType() == ListScreen.MODE_MULTILINE) {
                final String description = (String) element.values.get("desc");
                this.descriptions.addElement(description);
                this.addItem(new Item(mainText, null, i));
            } else if (this.getListType() == ListScreen.MODE_IMAGE) {
                String iconPath = null;
                // The icon is loaded now when present. A row without one keeps a null icon path.
                if ((iconPath = (String) element.values.get("icon")) != null) {
                    WidgetTemplate.loadImage(iconPath);
                }
                this.addItem(new Item(mainText, null, iconPath, i));
            } else if (this.getListType() == ListScreen.MODE_IMAGE_MULTILINE) {
                String iconPath = null;
                if ((iconPath = (String) element.values.get("icon")) != null) {
                    WidgetTemplate.loadImage(iconPath);
                }
                String description;
                if ((description = (String) element.values.get("desc")) == null) {
                    description = "";
                }
                this.descriptions.addElement(description);
                this.addItem(new Item(mainText, null, iconPath, i));
            } else {
                // Text mode adds a bare line, not an Item, and records no description.
                this.addLine(mainText);
            }
        }
        this.currentContent = currentContent;
    }

    /**
     * Relies on descriptions being filled in row order, so a row index reads its own description
     * directly.
     */
    public final String getItemText(final int index) {
        if (this.descriptions != null) {
            return (String) this.descriptions.elementAt(index);
        }
        return "";
    }

    /**
     * The model must be fetched before loadEntries, which reads the current entry from it.
     */
    public final void initialize() {
        this.model = TextEntryManager.getInstance();
        this.loadEntries();
    }

    /**
     * Runs in three passes: preload images for every child and its listObjects, build the menu,
     * then set up each listing. topIndex goes back to 0 so a reload starts scrolled to the top.
     */
    public final void loadEntries() {
        super.initialize();
        this.topIndex = 0;
        this.pageData = this.model.getCurrentEntry();
        this.listEntries = this.model.getCurrentEntry().getChildren();
        this.entryCount = this.listEntries.size();
        for (int i = 0; i < this.entryCount; ++i) {
            final KeyValueStore entry = (KeyValueStore) this.listEntries.elementAt(i);
            this.prepareImage(entry);
            final Vector listObjects;
            if ((listObjects = (Vector) entry.values.get("listObjects")) != null) {
                for (int size = listObjects.size(), j = 0; j < size; ++j) {
                    this.prepareImage((KeyValueStore) listObjects.elementAt(j));
                }
            }
        }
        // A reference that findElement cannot resolve adds no menu item.
        for (int size2 = this.pageData.menuItems.size(), index = 0; index < size2; ++index) {
            final KeyValueStore actionRef;
            if ((actionRef = WidgetTemplate.findElement(((KeyValueStore) this.pageData.menuItems.elementAt(index)).getValue("value"))) != null) {
                final String name = actionRef.getValue("name");
                final String action = actionRef.getValue("actionobj");
                this.addItem(new MenuItem(action, name));
            }
        }
        this.listEntries = this.model.getCurrentEntry().getChildren();
        this.entryCount = this.listEntries.size();
        for (int k = 0; k < this.entryCount; ++k) {
            final KeyValueStore entry = (KeyValueStore) this.listEntries.elementAt(k);
            if (entry.value.equals("listing")) {
                String listStyle;
                if ((listStyle = (String) entry.values.get("list-style")) != null) {
                    // The style is upper-cased before comparing, so "list_type_normal_icons"
                    // selects MODE_IMAGE. An unknown or missing style falls back to MODE_TEXT.
                    // Only the two details styles create a fresh descriptions vector.
                    if ((listStyle = listStyle.toUpperCase()).equals("LIST_TYPE_NORMAL_ICONS")) {
                        this.setListType(ListScreen.MODE_IMAGE);
                    } else if (listStyle.equals("LIST_TYPE_NORMAL_DETAILS")) {
                        this.setListType(ListScreen.MODE_MULTILINE);
                        this.descriptions = new Vector();
                    } else if (listStyle.equals("LIST_TYPE_ICONSDETAILS")) {
                        this.setListType(ListScreen.MODE_IMAGE_MULTILINE);
                        this.descriptions = new Vector();
                    } else {
                        this.setListType(ListScreen.MODE_TEXT);
                    }
                } else {
                    this.setListType(ListScreen.MODE_TEXT);
                }
                // Setting the flag makes loadListContent fetch the names from
                // WidgetTemplate.getListItems instead of a cached "contentDiv".
                this.model.active = true;
                this.loadListContent(entry);
            }
        }
    }

    /**
     * Only "img" elements are handled, and each must carry a non-null "value". A value starting
     * with "${" is resolved and written back, so a later call finds the resolved URL and skips
     * resolution.
     */
    private void prepareImage(final KeyValueStore element) {
        final Hashtable values = element.values;
        if (element.value.equals("img")) {
            String imgUrl;
            if ((imgUrl = (String) values.get("value")).startsWith("${")) {
                imgUrl = WidgetTemplate.resolveValue(imgUrl, true);
                element.setValue("value", imgUrl);
            }
            WidgetTemplate.loadImage(imgUrl);
        }
    }

    /**
     * The header band is 20 pixels tall, with 5-pixel side bars running down the body and a bottom
     * bar. The border encloses bodyHeight + 24 pixels.
     */
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        final KeyValueStore pageTitle;
        if ((pageTitle = (KeyValueStore) this.pageData.attributes.get("PageTitle")) != null) {
            final String titleText = pageTitle.getValue("value");
            graphics.setColor(this.theme.getInt("LIST_HEADER_FILL"));
            graphics.fillRoundRect(this.x + 1, this.y + 1, this.width - 2, 20, 5, 5);
            graphics.fillRect(this.x + 1, this.y + 20, 5, this.bodyHeight);
            graphics.fillRect(this.x + this.width - 5 - 1, this.y + 20, 5, this.bodyHeight);
            graphics.fillRect(this.x + 1, this.y + this.height - 4, this.width - 2, 5);
            graphics.setColor(this.theme.getInt("LIST_HEADER_BORDER"));
            graphics.drawRoundRect(this.x + 1, this.y + 1, this.width - 2, this.bodyHeight + 24, 5, 5);
            graphics.setColor(this.theme.getInt("LIST_INFO_TEXT"));
            graphics.drawString(titleText, this.x + 5, this.y + 4, Graphics.TOP | Graphics.LEFT);
        }
        if (this.pageData.onLoadPending) {
            // The pending flag is cleared before the action runs, so the onload action fires once
            // even if it causes more repaints.
            this.pageData.onLoadPending = false;
            if (this.pageData.onLoadAction != null) {
                WidgetTemplate.executeAction(this.pageData.onLoadAction);
            }
        }
    }

    public final Image getImage(final String s) {
        return WidgetTemplate.loadImage(s);
    }

    /**
     * With the menu open this confirms the choice. Otherwise it opens the menu and starts
     * menuIndex at the first item.
     */
    public final void onLeftSoftKey() {
        if (this.menuOpen) {
            this.confirmSelection();
            return;
        }
        this.openMenu();
        this.pageData.menuShown = true;
        this.pageData.menuIndex = 0;
    }

    /**
     * Needs a listing to have set currentContent, and that listing needs an "action" value. An
     * empty list ignores the key. An action starting with "!{listitem" is bound to the selected
     * item's name. An action that neither starts with "${" nor ends with "}" is wrapped, so "open"
     * becomes "${open}", while "${x" is left as it is.
     */
    public final void onFireKey() {
        if (this.menuOpen) {
            this.confirmSelection();
            return;
        }
        final Vector listItems = (Vector) this.currentContent.values.get("contentDiv");
        if (listItems.size() == 0) {
            return;
        }
        final String itemName = (String) listItems.elementAt(this.selectedIndex);
        String action;
        if ((action = this.currentContent.getValue("action")).startsWith("!{listitem")) {
            action = WidgetTemplate.resolveBinding(action, itemName);
        }
        if (action != null) {
            if (!action.startsWith("${") && !action.endsWith("}")) {
                action = new StringBuffer().append("${").append(action).append("}").toString();
            }
            WidgetTemplate.executeAction(action);
        }
    }

    /**
     * The menuItem argument is not read. The action comes from pageData.menuIndex into menuItems,
     * and afterwards the menu state goes back to hidden at index 0.
     */
    public final void onItemSelected(final MenuItem menuItem) {
        if (this.pageData.menuShown) {
            final String action = WidgetTemplate.findElement(((KeyValueStore) this.pageData.menuItems.elementAt(this.pageData.menuIndex)).getValue("value")).getValue("actionobj");
            WidgetTemplate.executeAction(action);
            this.pageData.menuShown = false;
            this.pageData.menuIndex = 0;
        }
    }

    /**
     * The menu index wraps, so with 3 menu items index 2 moves to 0. It moves on every call,
     * whether or not the menu is shown.
     */
    public final void selectNext() {
        super.selectNext();
        if (this.pageData.menuIndex < this.pageData.menuItems.size() - 1) {
            ++this.pageData.menuIndex;
        } else {
            this.pageData.menuIndex = 0;
        }
    }

    /**
     * Wraps from 0 to the last index. With no menu items this gives -1.
     */
    public final void selectPrevious() {
        super.selectPrevious();
        if (this.pageData.menuIndex > 0) {
            --this.pageData.menuIndex;
        } else {
            this.pageData.menuIndex = this.pageData.menuItems.size() - 1;
        }
    }

    /**
     * With the menu open this only closes it and resets the menu state. Otherwise it asks through
     * a dialog whether to exit.
     */
    public final void onRightSoftKey() {
        if (this.menuOpen) {
            this.closeMenu();
            this.pageData.menuShown = false;
            this.pageData.menuIndex = 0;
            return;
        }
        ImController.getInstance().showDialog(1, "Exit Widget ?", "", 21);
    }

    public final void onRemove() {
        super.onRemove();
        // The shared manager is reset only when its own dirty flag is set. loadListContent marks
        // pageData, which is a separate flag.
        if (this.model.dirty) {
            TextEntryManager.getInstance().reset();
        }
    }
}
