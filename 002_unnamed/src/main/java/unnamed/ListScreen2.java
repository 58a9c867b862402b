package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen2 extends ListScreen {
    private TextEntryManager model;
    private ItemData pageData;
    private Vector listEntries;
    private Vector descriptions;
    private KeyValueStore currentContent;
    private int entryCount;

    public ListScreen2(final int n, final int n2, final int n3, final int n4) {
        super(n, n2, n3, n4);
        this.entryCount = 0;
        this.initialize();
    }

    private void loadListContent(final KeyValueStore currentContent) {
        this.pageData.dirty = true;
        final KeyValueStore keyValueStore = currentContent;
        final String s = (String) currentContent.values.get("list");
        Vector listItems;
        // reuse the cached list unless a reload was requested; a list that is not found lists nothing
        if ((listItems = (Vector) currentContent.values.get("contentDiv")) == null || this.model.active) {
            if ((listItems = WidgetTemplate.getListItems(s)) == null) {
                listItems = new Vector();
            }
            currentContent.values.put("contentDiv", listItems);
            this.model.active = false;
        }
        for (int size = listItems.size(), i = 0; i < size; ++i) {
            final String s2 = (String) listItems.elementAt(i);
            final KeyValueStore element = WidgetTemplate.findElement(s2);
            final String s3 = (String) element.values.get("main");
            if (this.getListType() == ListScreen.MODE_MULTILINE) {
                final String s4 = (String) element.values.get("desc");
                this.descriptions.addElement(s4);
                this.addItem(new Item(s3, null, i));
            } else if (this.getListType() == ListScreen.MODE_IMAGE) {
                String s5 = null;
                if ((s5 = (String) element.values.get("icon")) != null) {
                    WidgetTemplate.loadImage(s5);
                }
                this.addItem(new Item(s3, null, s5, i));
            } else if (this.getListType() == ListScreen.MODE_IMAGE_MULTILINE) {
                String s6 = null;
                if ((s6 = (String) element.values.get("icon")) != null) {
                    WidgetTemplate.loadImage(s6);
                }
                String s4;
                if ((s4 = (String) element.values.get("desc")) == null) {
                    s4 = "";
                }
                this.descriptions.addElement(s4);
                this.addItem(new Item(s3, null, s6, i));
            } else {
                this.addLine(s3);
            }
        }
        this.currentContent = currentContent;
    }

    public final String getItemText(final int n) {
        if (this.descriptions != null) {
            return (String) this.descriptions.elementAt(n);
        }
        return "";
    }

    public final void initialize() {
        this.model = TextEntryManager.getInstance();
        this.loadEntries();
    }

    public final void loadEntries() {
        super.initialize();
        this.topIndex = 0;
        this.pageData = this.model.getCurrentEntry();
        this.listEntries = this.model.getCurrentEntry().getChildren();
        this.entryCount = this.listEntries.size();
        for (int i = 0; i < this.entryCount; ++i) {
            final KeyValueStore keyValueStore = (KeyValueStore) this.listEntries.elementAt(i);
            this.prepareImage(keyValueStore);
            final Vector vector;
            if ((vector = (Vector) keyValueStore.values.get("listObjects")) != null) {
                for (int size = vector.size(), j = 0; j < size; ++j) {
                    this.prepareImage((KeyValueStore) vector.elementAt(j));
                }
            }
        }
        final ListScreen2 listScreen2 = this;
        for (int size2 = listScreen2.pageData.replies.size(), index = 0; index < size2; ++index) {
            final KeyValueStore keyValueStore2;
            if ((keyValueStore2 = WidgetTemplate.findElement(((KeyValueStore) listScreen2.pageData.replies.elementAt(index)).getValue("value"))) != null) {
                final String value = keyValueStore2.getValue("name");
                final String value2 = keyValueStore2.getValue("actionobj");
                listScreen2.addItem(new MenuItem(value2, value));
            }
        }
        this.listEntries = this.model.getCurrentEntry().getChildren();
        this.entryCount = this.listEntries.size();
        for (int k = 0; k < this.entryCount; ++k) {
            final KeyValueStore keyValueStore3 = (KeyValueStore) this.listEntries.elementAt(k);
            final KeyValueStore keyValueStore4 = keyValueStore3;
            final KeyValueStore keyValueStore5 = keyValueStore3;
            final String value2;
            if ((value2 = keyValueStore3.value).equals("listing")) {
                final KeyValueStore keyValueStore6 = keyValueStore4;
                String upperCase;
                if ((upperCase = (String) keyValueStore4.values.get("list-style")) != null) {
                    if ((upperCase = upperCase.toUpperCase()).equals("LIST_TYPE_NORMAL_ICONS")) {
                        this.setListType(ListScreen.MODE_IMAGE);
                    } else if (upperCase.equals("LIST_TYPE_NORMAL_DETAILS")) {
                        this.setListType(ListScreen.MODE_MULTILINE);
                        this.descriptions = new Vector();
                    } else if (upperCase.equals("LIST_TYPE_ICONSDETAILS")) {
                        this.setListType(ListScreen.MODE_IMAGE_MULTILINE);
                        this.descriptions = new Vector();
                    } else {
                        this.setListType(0);
                    }
                } else {
                    this.setListType(0);
                }
                this.model.active = true;
                this.loadListContent(keyValueStore4);
            }
        }
    }

    private void prepareImage(final KeyValueStore keyValueStore) {
        final KeyValueStore keyValueStore2 = keyValueStore;
        final Hashtable values = keyValueStore.values;
        if (keyValueStore.value.equals("img")) {
            String s2;
            if ((s2 = (String) values.get("value")).startsWith("${")) {
                s2 = WidgetTemplate.resolveValue(s2, true);
                keyValueStore.setValue("value", s2);
            }
            WidgetTemplate.loadImage(s2);
        }
    }

    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        final KeyValueStore keyValueStore;
        if ((keyValueStore = (KeyValueStore) this.pageData.attributes.get("PageTitle")) != null) {
            final String value = keyValueStore.getValue("value");
            graphics.setColor(this.theme.getInt("LIST_HEADER_FILL"));
            graphics.fillRoundRect(this.x + 1, this.y + 1, this.width - 2, 20, 5, 5);
            graphics.fillRect(this.x + 1, this.y + 20, 5, this.bodyHeight);
            graphics.fillRect(this.x + this.width - 5 - 1, this.y + 20, 5, this.bodyHeight);
            graphics.fillRect(this.x + 1, this.y + this.height - 4, this.width - 2, 5);
            graphics.setColor(this.theme.getInt("LIST_HEADER_BORDER"));
            graphics.drawRoundRect(this.x + 1, this.y + 1, this.width - 2, this.bodyHeight + 24, 5, 5);
            graphics.setColor(this.theme.getInt("LIST_INFO_TEXT"));
            graphics.drawString(value, this.x + 5, this.y + 4, 20);
        }
        if (this.pageData.selected) {
            this.pageData.selected = false;
            if (this.pageData.text != null) {
                WidgetTemplate.executeAction(this.pageData.text);
            }
        }
    }

    public final Image getImage(final String s) {
        return WidgetTemplate.loadImage(s);
    }

    public final void onHide() {
        if (this.menuOpen) {
            this.confirmSelection();
            return;
        }
        this.openMenu();
        this.pageData.enabled = true;
        this.pageData.count = 0;
    }

    public final void onShow() {
        if (this.menuOpen) {
            this.confirmSelection();
            return;
        }
        final Vector vector = (Vector) this.currentContent.values.get("contentDiv");
        if (vector.size() == 0) {
            return;
        }
        final String s2 = (String) vector.elementAt(this.selectedIndex);
        String value;
        if ((value = this.currentContent.getValue("action")).startsWith("!{listitem")) {
            value = WidgetTemplate.resolveBinding(value, s2);
        }
        if (value != null) {
            if (!value.startsWith("${") && !value.endsWith("}")) {
                value = new StringBuffer().append("${").append(value).append("}").toString();
            }
            WidgetTemplate.executeAction(value);
        }
    }

    public final void onItemSelected(final MenuItem menuItem) {
        if (this.pageData.enabled) {
            final KeyValueStore keyValueStore;
            final String value = (keyValueStore = WidgetTemplate.findElement(((KeyValueStore) this.pageData.replies.elementAt(this.pageData.count)).getValue("value"))).getValue("actionobj");
            WidgetTemplate.executeAction(value);
            this.pageData.enabled = false;
            this.pageData.count = 0;
        }
    }

    public final void selectNext() {
        super.selectNext();
        if (this.pageData.count < this.pageData.replies.size() - 1) {
            ++this.pageData.count;
        } else {
            this.pageData.count = 0;
        }
    }

    public final void selectPrevious() {
        super.selectPrevious();
        if (this.pageData.count > 0) {
            --this.pageData.count;
        } else {
            this.pageData.count = this.pageData.replies.size() - 1;
        }
    }

    public final void onTick() {
        if (this.menuOpen) {
            this.closeMenu();
            this.pageData.enabled = false;
            this.pageData.count = 0;
            return;
        }
        ImController.getInstance().showDialog(1, "Exit Widget ?", "", 21);
    }

    public final void onFire() {
        super.onFire();
        if (this.model.dirty) {
            TextEntryManager.getInstance().reset();
        }
    }
}
