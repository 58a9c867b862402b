/*
 * Draws a strip of icons, one for each screen the manager reports, and lets the user move between
 * those screens, open them or close them. The left and right keys move selectedIndex. Each paint
 * scrolls the strip by one slot if the selection has left the visible area, draws the icons and
 * the selected caption, and steps the pulsing highlight colour. Fire removes this strip and shows
 * the chosen screen, the right soft key returns to the last screen, and two key codes close the
 * selected screen and reload the list.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShortcutCanvas extends MenuScreen {
    private Image background;
    private int selectedIndex;
    private int itemCount;
    private MenuScreen[] items;
    private int padding, itemSpacing;
    private int scrollOffset;
    private Image defaultIcon;
    private Image selectionFrame;
    private int highlightColor = 0xFF9934;
    private boolean pulsingUp = true;
    private int[] highlightColors = {
            0x000000,
            0x111111,
            0x222222,
            0x3333333,
            0x444444,
            0x555555,
            0x666666,
            0x777777,
            0x888888,
            0x999999,
            0xAAAAAA,
            0xBBBBBB,
            0xCCCCCC,
            0xDDDDDD,
            0xEEEEEE,
            0xFFFFFF
    };
    private int colorIndex;

    /**
     * x and h are not used: the strip sits at x 0 and is 45 pixels tall. loadImages runs after
     * super, so width and height are already set for the background image.
     */
    public ShortcutCanvas(int x, int y, int w, int h) {
        super(0, y, w, 45);
        this.selectedIndex = 0;
        this.itemSpacing = 30;
        this.padding = 12;
        this.items = this.manager.getItems();
        this.itemCount = this.items.length;
        this.loadImages();
        this.activate();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        g.drawImage(this.background, this.x, this.y, Graphics.LEFT | Graphics.TOP);
        // Left edge of the selected slot. If it is past the right margin or before the left
        // padding, scrollOffset moves by one slot, so a jump of several slots takes several paints
        // to come into view.
        int cursorX = this.padding + this.x + scrollOffset + selectedIndex * this.itemSpacing;
        if (cursorX + itemSpacing > (width + this.x) - this.itemSpacing) {
            scrollOffset -= itemSpacing;
        } else if (cursorX < this.padding + this.x) {
            scrollOffset += itemSpacing;
        }
        g.setClip(this.padding, this.y, this.width - (this.padding << 1), this.height);
        int spotY = 2 + this.y;
        int spotX = this.padding + scrollOffset + this.x;
        // Slots are drawn 35 pixels apart, and drawing stops at the first slot that starts within
        // 10 pixels of the right edge.
        for (int i = 0; i < this.itemCount && spotX < this.width - 10; i++) {
            if (i == selectedIndex) {
                g.setColor(this.highlightColor);
                g.fillRoundRect(spotX, spotY - 2, 34, 32, 2, 2);
            }
            g.drawImage(this.selectionFrame, spotX + 2, spotY, Graphics.LEFT | Graphics.TOP);
            if (this.items[i].icon == null) {
                g.drawImage(this.defaultIcon, spotX + 5, spotY + 2, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(this.items[i].icon, spotX + 5, spotY + 2, Graphics.LEFT | Graphics.TOP);
            }
            spotX += 5 + this.itemSpacing;
        }
        // The clip is reset to the full screen so the caption is not cut by the icon clip.
        g.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
        String title = this.items[selectedIndex].caption;
        g.setFont(Theme.fontSmallBold);
        int yOnCap = ((this.height - g.getFont().getHeight()) + this.y);
        int xOnCap = ((this.manager.screenWidth - g.getFont().stringWidth(title)) / 2);
        g.setColor(0x666666);
        g.fillRect(0, yOnCap + 2, this.width, g.getFont().getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(title, xOnCap, yOnCap, Graphics.LEFT | Graphics.TOP);
        // The highlight walks through highlightColors up to the end and back down, one step per
        // paint. At index 15 the next step reaches the length, so the index stays at 15 and the
        // direction turns around.
        if (pulsingUp) {
            this.colorIndex++;
            if (this.colorIndex == this.highlightColors.length) {
                this.colorIndex--;
                this.pulsingUp = false;
            }
        } else {
            this.colorIndex--;
            if (this.colorIndex == -1) {
                this.colorIndex = 0;
                this.pulsingUp = true;
            }
        }
        this.highlightColor = this.highlightColors[colorIndex];
        g.setColor(0x006600);
        int i = this.x;
        int j = this.y + 4;
        // An arrow at each end shows that there are slots to that side of the selection.
        if (selectedIndex != 0) {
            g.fillTriangle(i + 0, j + 10, i + 10, j + 0, i + 10, j + 20);
        }
        if (selectedIndex < itemCount - 1) {
            g.fillTriangle(width + 0, j + 10, width + 0 - 10, j + 0, width + 0 - 10, j + 20);
        }
    }

    public final void onThemeChanged() {
    }

    public final void onLeftKey() {
        if (selectedIndex != 0) {
            selectedIndex--;
        }
    }

    public final void onRightKey() {
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
        }
    }

    public final void onUpKey() {
    }

    public final void onDownKey() {
    }

    public final void onFireKey() {
        // The target is read first; then this strip is removed by its inherited title and the
        // chosen screen is shown.
        String target = items[selectedIndex].title;
        this.manager.removeItem(title, true);
        this.manager.showItem(target);
    }

    public final void onLeftSoftKey() {
    }

    public final void onRightSoftKey() {
        returnToMenu();
    }

    /**
     * Removes this strip, then gives focus back to the manager's last item.
     */
    private void returnToMenu() {
        this.manager.removeItem(title, true);
        this.manager.focusLastItem();
    }

    private void loadImages() {
        try {
            defaultIcon = Image.createImage("/image/icon.png");
            this.background = GraphicsUtil.createTranslucentImage(width, height, 0xBBDDDDDD);
            this.selectionFrame = GraphicsUtil.createShadedImage(30, 28, 0x00000000, 0xAAAAAA);
        } catch (IOException ex) {
            ex.printStackTrace();
            ErrorLog.log("Error in Creating Images method (ShorCutCanvas) " + ex.toString());
        }
    }

    /**
     * Drops the references to the screens when the strip is removed.
     */
    public final void onRemove() {
        clearItems();
        System.gc();
    }

    private void clearItems() {
        for (int i = 0; i < items.length; i++) {
            this.items[i] = null;
        }
        this.items = null;
    }

    public final void onScreenSizeChanged() {
    }

    public final void onFocusGained() {
    }

    public final void onFocusLost() {
    }

    public final void onItemSelected(MenuItem sender) {
    }

    /**
     * Key codes -8 and -16 close the selected screen, unless that screen is titled "MenuCanvas",
     * in which case only the strip closes. After a close the list is reloaded and the selection is
     * reset to 0; with one screen or fewer left, the strip closes too.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == -8 || keyCode == -16) {
            if (!items[selectedIndex].title.equals("MenuCanvas")) {
                this.manager.removeItem(items[selectedIndex].title, true);
                clearItems();
                this.items = this.manager.getItems();
                this.selectedIndex = 0;
                this.itemCount = items.length;
                if (itemCount <= 1) {
                    returnToMenu();
                }
            } else {
                returnToMenu();
            }
        }
    }
}
