/*
 * Shows a scrollable, paged list of directory and file entries under an "Existing File" header.
 * The entries are read from items as LabeledItem objects, and the list starts empty. The
 * constructor and the fire key start RootLoader, FileListThread or FileLoader threads to load
 * directories and files. pathStack records the directories that have been opened: its top is drawn
 * under the header and is passed on as the parent path for the next load. The arrow keys move
 * selectedIndex. Each paint call nudges scrollOffset by 2 pixels toward the selected row, so a
 * long jump scrolls into view over several repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List component for browsing the local file system.
 */
public final class FileBrowserList extends MenuScreen {
    /**
     * Every element is cast to LabeledItem by paint and onFireKey, so only that type may be stored
     * here.
     */
    public Vector items;
    /**
     * Directory paths opened so far, innermost last. openDirectory pushes a path only if it is not
     * already present, and the ".." entry pops the top.
     */
    private Vector pathStack;
    /**
     * Index into items. The up and down keys keep it between 0 and size - 1, and it returns to 0
     * after every fire-key action.
     */
    private int selectedIndex;
    public String currentPath;
    /**
     * Pixel shift added to every row's y. It goes negative as the list scrolls down.
     */
    private int scrollOffset;
    /**
     * Measured once so that paint can centre the header text without measuring it on every frame.
     */
    private int titleWidth;
    int chunkSize;

    /**
     * The root load starts at once, so items can still be empty when the first paint runs.
     */
    public FileBrowserList(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.titleWidth = Theme.fontMono.stringWidth("Existing File");
        this.chunkSize = 1000;
        this.items = new Vector();
        this.pathStack = new Vector();
        this.loadRootDirectory();
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        graphics.setColor(this.theme.getInt("LIST_HEADER_FILL"));
        graphics.fillRoundRect(this.x - 4, this.y - 4, this.width + 8, this.height + 8, 5, 5);
        graphics.setColor(this.theme.getInt("LIST_HEADER_BORDER"));
        graphics.drawRoundRect(this.x - 4, this.y - 4, this.width + 8, this.height + 8, 5, 5);
        // The header takes one monospace line plus 4 pixels of padding, and the list area fills
        // the rest of the height.
        int headerHeight = Theme.fontMono.getHeight() + 4;
        int listHeight = this.height - headerHeight;
        graphics.setColor(13421772);
        graphics.fillRect(this.x, this.y + headerHeight, this.width, listHeight);
        graphics.setFont(Theme.fontSmallBold);
        graphics.setColor(this.theme.getInt("LIST_INFO_TEXT"));
        graphics.drawString("Existing File", this.x + 2 + (this.width - this.titleWidth) / 2, this.y + 2, Graphics.TOP | Graphics.LEFT);
        // The subtitle is drawn only after at least one directory has been opened.
        if (this.pathStack.size() > 0) {
            graphics.setColor(0);
            graphics.drawString((String)this.pathStack.elementAt(this.pathStack.size() - 1), this.x + 2, this.y + Theme.fontMono.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(this.x, this.y, this.width, headerHeight);
        graphics.setClip(this.x, this.y + headerHeight, this.width, listHeight);
        // The first row sits one font height below the header, shifted by scrollOffset. For
        // example, y=10, a header of 16, a font height of 12 and offset 0 give 38.
        int itemY = this.y + this.scrollOffset + headerHeight + Theme.fontMono.getHeight();
        int count;
        if ((count = this.items.size()) > 0) {
            for(int i = 0; i < count; ++i) {
                LabeledItem item;
                (item = (LabeledItem)this.items.elementAt(i)).checked = i == this.selectedIndex;
                // scroll step by step to keep the selected item visible
                if (item.checked) {
                    // With a bottom edge of 100, a selected row at 96 that is 16 high overshoots
                    // by 12, so it takes 6 repaints of 2 pixels each to bring it fully into view.
                    if (itemY + item.height > this.y + this.height) {
                        this.scrollOffset -= 2;
                    } else if (itemY < this.y + headerHeight) {
                        this.scrollOffset += 2;
                    }
                }

                // Rows that lie wholly above or below the list area only advance itemY, using the
                // height stored the last time they were drawn.
                if (itemY + item.height < this.y + headerHeight) {
                    itemY += item.height;
                } else if (itemY > this.y + this.height) {
                    itemY += item.height;
                } else {
                    graphics.setFont(Theme.fontMono);
                    int itemX = this.x + 2;
                    int itemWidth = this.width - 4;
                    // A row's height is refreshed only when the row is drawn.
                    item.height = graphics.getFont().getHeight() + 4;
                    if (item.checked) {
                        graphics.setColor(16763955);
                        graphics.fillRect(itemX, itemY, itemWidth, item.height);
                    } else {
                        // Unselected rows alternate their fill colour by index parity.
                        if (i % 2 == 0) {
                            graphics.setColor(this.theme.getInt("LIST_ITEM_FILL_HIGHLIGHTED_EVEN"));
                        } else {
                            graphics.setColor(this.theme.getInt("LIST_ITEM_FILL_HIGHLIGHTED_ODD"));
                        }

                        graphics.fillRect(itemX, itemY + 2, itemWidth, item.height - 2);
                    }

                    if (item.checked) {
                        graphics.setColor(16737894);
                    }

                    graphics.drawRect(itemX, itemY, itemWidth, item.height);
                    // The folder icon is the default and is swapped for the file icon when the
                    // entry is not a directory.
                    Image icon = ImageCache.getInstance().loadImage("fileFolder", false, true);
                    if (!item.directory) {
                        icon = ImageCache.getInstance().loadImage("fileImage", false, true);
                    }

                    graphics.drawImage(icon, itemX + 2, itemY + 2, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    // The title starts 20 pixels past the icon's left edge.
                    graphics.drawString(item.title, itemX + 2 + 20, itemY + 2, Graphics.TOP | Graphics.LEFT);
                    itemY += item.height;
                }
            }

            // The thumb size and position follow the selection, not the pixel scroll. With
            // listHeight 100, 4 items and selectedIndex 2, the thumb sits at 50 and is 25 high.
            // With more items than pixels, integer division makes it 0 high.
            int barHeight = listHeight;
            int thumbOffset = this.selectedIndex * barHeight / count;
            int thumbHeight = barHeight / count;
            int barY = this.y + headerHeight;
            int barX = this.x + this.width - 7;
            graphics.setColor(this.theme.getInt("SCROLLBAR_FILL"));
            graphics.fillRect(barX, barY, 7, barHeight);
            GraphicsUtil.fillGradientRect(barX, barY + thumbOffset, 7, thumbHeight, this.theme.getInt("SCROLLBAR_FILL_GRAD1"), this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, graphics);
        }

        // Resets the clip to the whole screen so that later painters are not cut to the list area.
        graphics.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
    }

    /**
     * A directory entry navigates, either up for ".." or into item.text. Any other entry starts a
     * FileLoader with its text and the current path. Nothing happens on an empty list.
     */
    public final void onFireKey() {
        if (this.items.size() > 0) {
            LabeledItem item;
            if ((item = (LabeledItem)this.items.elementAt(this.selectedIndex)).directory) {
                // ".." goes back to the parent directory
                if (item.title.equals("..")) {
                    // The current directory is popped first, so the new top is the parent. If the
                    // stack becomes empty, the root listing is loaded instead.
                    this.pathStack.removeElementAt(this.pathStack.size() - 1);
                    if (this.pathStack.size() > 0) {
                        this.openDirectory((String)this.pathStack.elementAt(this.pathStack.size() - 1));
                    } else {
                        this.loadRootDirectory();
                    }
                } else {
                    this.openDirectory(item.text);
                }
            } else {
                (new FileLoader(this, item.text, this.currentPath)).start();
            }

            this.selectedIndex = 0;
        }

    }

    public final void onLeftSoftKey() {
    }

    public final void onThemeChanged() {
    }

    /**
     * Removes this screen from the manager by its title, then gives focus back to the last
     * remaining item.
     */
    public final void onRightSoftKey() {
        this.manager.removeItem(this.title, true);
        this.manager.focusLastItem();
    }

    public final void onLeftKey() {
    }

    public final void onRightKey() {
    }

    public final void onUpKey() {
        if (this.selectedIndex > 0) {
            --this.selectedIndex;
        }
    }

    public final void onDownKey() {
        int count = this.items.size();
        // On an empty list count - 1 is -1, so the index stays where it is.
        if (this.selectedIndex < count - 1) {
            ++this.selectedIndex;
        }
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onRemove() {
    }

    public final void onScreenSizeChanged() {
    }

    public final void onFocusGained() {
    }

    public final void onFocusLost() {
    }

    public final void onItemSelected(MenuItem item) {
    }

    private void loadRootDirectory() {
        (new RootLoader(this)).start();
    }

    /**
     * The parent path is the top of the stack before any push, or an empty string at the root.
     * Opening a path already on the stack does not push it again, so going back down a remembered
     * path keeps the stack unchanged.
     */
    private void openDirectory(String path) {
        String parentPath = "";
        if (this.pathStack.size() > 0) {
            parentPath = (String)this.pathStack.elementAt(this.pathStack.size() - 1);
        }

        if (this.pathStack.indexOf(path) == -1) {
            this.pathStack.addElement(path);
        }

        (new FileListThread(this, path, parentPath)).start();
    }
}
