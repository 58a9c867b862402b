/*
 * A presence picker card that lists status rows, each an icon, either an Image or a Sprite frame,
 * plus text, and has an options menu. Rows 0–4 set a preset presence, row 5 opens the
 * custom-status form, and later rows are saved custom statuses. Every change is sent to the IM
 * session and written to "mainSettings". While unfocused it shrinks to a 40×40 icon placed at the
 * manager's current grid slot. paint both draws the rows and updates the visible window and
 * itemCount that the key handlers rely on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusList extends MenuScreen {

    /**
     * First and last rows drawn. paint and onUpKey move this window.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    private Vector items;
    private int selectedIndex;
    private Image frameImage;
    private Image highlightImage;
    /**
     * X position of the selected row's label, moved each paint to scroll long text.
     */
    private int highlightScroll;
    private int pendingRefresh = 0;
    /**
     * Refreshed from items.size() on each paint, so the key handlers see the count from the last
     * draw.
     */
    private int itemCount;
    private int textX;
    private ImController controller;
    private boolean modified;

    public StatusList(int x, int y, int width, int height) {
        super(x, y, width, height);
        controller = ImController.getInstance();
        frameImage = ImageCache.getInstance().loadImage("frameImage", false, true);
        items = new Vector();
        rootMenu = new ViewContainer(0, 0);
        currentMenu = rootMenu;
        onThemeChanged();
    }

    public final void onThemeChanged() {
        // The card is at most 230 px wide within a 10 px margin. The highlight is the card width
        // minus 16%. Example: screen width 240 gives card 230 and highlight 230 − 36 = 194. Its
        // height is the larger of the font and the presence icon.
        int availableWidth = manager.screenWidth - 10;
        int cardWidth = availableWidth <= 230 ? availableWidth : 230;
        int fontHeight = Theme.fontSmallBold.getHeight();
        int rowHeight = PresenceIcons.getInstance().defaultIcon.getHeight() <= fontHeight ? fontHeight : PresenceIcons.getInstance().defaultIcon.getHeight();
        highlightImage = GraphicsUtil.createShadedImage(cardWidth - (cardWidth << 4) / 100, rowHeight, theme.getInt("HIGHLIGHT_GRAD1"), theme.getInt("HIGHLIGHT_GRAD2"));
    }

    public final void onFireKey() {
        if (menuOpen) {
            confirmSelection();
            return;
        }
        ItemWithTag item = (ItemWithTag) items.elementAt(selectedIndex);
        // For a preset the stored presence is the index plus one, e.g. index 2 stores "3", and the
        // custom message is cleared.
        if (selectedIndex <= 4) {
            controller.setPresence(item.presence);
            controller.imSession.setPresence(item.presence, "");
            controller.customStatus = "";
            RecordStoreCache.getInstance().writeRecord("mainSettings", "presence", String.valueOf(selectedIndex + 1).getBytes(), 'S');
            RecordStoreCache.getInstance().writeRecord("mainSettings", "customStatusMsg", "".getBytes(), 'S');
        }else if (selectedIndex == 5) {
            controller.showCustomStatusForm(1, "", 0);
        } else {
            controller.setPresence(item.presence);
            
            controller.imSession.setPresence(item.presence, EmoticonRegistry.getInstance().expandTags(
                    item.text));
            controller.customStatus = EmoticonRegistry.getInstance().replaceWithTags(item.text);
            RecordStoreCache.getInstance().writeRecord("mainSettings", "presence", String.valueOf(1).getBytes(), 'S');
            RecordStoreCache.getInstance().writeRecord("mainSettings", "customStatusMsg", controller.customStatus.getBytes(), 'S');
        }
        // showStatusCanvas removes this card, and focus goes back to the last item.
        showStatusCanvas();
        manager.focusLastItem();
    }
    
    public final void onLeftSoftKey() {
        if (menuOpen) {
            confirmSelection();
            return;
        } else {
            openMenu();
            return;
        }
    }

    public final void onRightSoftKey() {
        manager.removeItem(title, true);
        manager.focusLastItem();
    }

    public final void onLeftKey() {
    }

    public final void onRightKey() {
    }

    public final void onUpKey() {
        if (menuOpen) {
            selectPrevious();
            return;
        }
        // Moving up above the window pulls the window up with it. Moving down is handled by paint
        // shifting the window afterwards.
        if (selectedIndex > 0 && itemCount > 0) {
            selectedIndex--;
            if (selectedIndex < firstVisibleIndex) {
                firstVisibleIndex = selectedIndex;
            }
        }
    }

    private ItemWithTag getItem(int i) {
        return (ItemWithTag) items.elementAt(i);
    }

    public final void addItem(int presence, String label, Object graphic, int frame) {
        ItemWithTag item = new ItemWithTag(presence, label, graphic, frame);
        items.addElement(item);
    }

    public final void onDownKey() {
        if (menuOpen) {
            selectNext();
            return;
        }
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
        }
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onRemove() {
        enabled = false;
        highlightImage = null;
    }

    public final void onScreenSizeChanged() {
    }

    public final void onFocusGained() {
        int availableWidth = manager.screenWidth - 10;
        int availableHeight = manager.screenHeight - 10;
        int cardWidth = availableWidth <= 230 ? availableWidth : 230;
        // Card height is capped at 310, so a 240×320 screen gives a 230×310 card. If the frame
        // image is taller than that, the card takes the frame image's size instead.
        int cardHeight = availableHeight <= 310 ? availableHeight : 310;
        if (frameImage.getHeight() > cardHeight) {
            cardWidth = frameImage.getWidth();
            cardHeight = frameImage.getHeight();
        }
        setSize(cardWidth, cardHeight);
        // Centres the card on the screen.
        setPosition((manager.screenWidth - width) / 2, (manager.screenHeight - height) / 2);
    }

    public final void onFocusLost() {
        // Collapses to a 40×40 icon at the manager's current column and row.
        setSize(40, 40);
        iconX = manager.columnX;
        iconY = manager.rowY;
        setPosition(iconX, iconY);
    }

    public final void onItemSelected(MenuItem menuitem) {
        closeMenu();
        String action = menuitem.value;
        // Menu actions apply only while the card's title is "StatusCanvas". Otherwise only focus
        // returns.
        if (title.equals("StatusCanvas")) {
            if (action.equals("CustomStatus")) {
                showStatusCanvas();
                controller.showCustomStatusForm(1, "", 0);
                return;
            } else if (action.equals("DelStatus")) {
                // Custom statuses start at row 6, so row 7 removes custom status 1. Selection then
                // resets to the first row.
                if (selectedIndex > 5) {
                    controller.removeCustomStatus(selectedIndex - 6);
                    items.removeElementAt(selectedIndex);
                    selectedIndex = 0;
                }
                modified = true;
            } else if (action.equals("EditStatus")) {
                if (selectedIndex > 5) {
                    ItemWithTag item = getItem(selectedIndex);
                    showStatusCanvas();
                    controller.showCustomStatusForm(item.presence, item.text, selectedIndex);
                }
                // Editing returns before focusing the last item, leaving focus to the form just
                // shown.
                return;
            } else {
                showStatusCanvas();
            }
        }
        manager.focusLastItem();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (isCurrent()) {
            // Labels start 5% of the width in from the left.
            textX = x + 5 * width / 100;
            if (frameImage != null) {
                g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(x, y, width, height - 5);
            // The top 21% of the card is the header, with the icon and caption centred vertically
            // in it.
            int headerHeight = 21 * height / 100;
            g.drawImage(icon, (x + width) - icon.getWidth() - 15, y + (headerHeight - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            g.setFont(Theme.fontLarge);
            g.setColor(theme.getInt("FORM_TITLE_TEXT"));
            g.drawString(caption, textX + 5, y + (headerHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            g.setFont(Theme.fontMono);

            lastVisibleIndex = firstVisibleIndex;
            int listTop = 20 * height / 100;
            listTop += y;
            int margin = 5 * width / 100;
            int listWidth = width - (margin << 1);
            // The list takes 76% of the card height, or of the frame image height when the frame
            // fits inside the card.
            int listHeight = height - (24 * height / 100);
            if (frameImage.getHeight() <= height) {
                listHeight = frameImage.getHeight() - (24 * frameImage.getHeight() / 100);
            }
            g.setClip(textX, listTop, listWidth - 5, listHeight);
            g.setFont(Theme.fontSmallBold);
            int fontHeight = g.getFont().getHeight();
            // Row height is the largest of 13, the font height and the first item's own height.
            int rowHeight = fontHeight <= 13 ? 13 : fontHeight;
            int itemHeight = (getItem(0)).getItemHeight();
            if (rowHeight < itemHeight) {
                rowHeight = itemHeight;
            }
            itemCount = items.size();
            if (itemCount > 0) {
                int itemY = listTop;
                for (int i = firstVisibleIndex; i < itemCount; i++) {
                    ItemWithTag item = (ItemWithTag) items.elementAt(i);
                    boolean selected = false;
                    int labelX = textX;
                    String text = getItem(i).text;
                    if (selectedIndex == i) {
                        selected = true;
                        g.drawImage(highlightImage, textX + 3, itemY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Image icons are drawn as is. Anything else is treated as a Sprite shown at
                    // the item's frame index.
                    if (item.image instanceof Image) {
                        Image image = (Image) item.image;
                        if (image != null) {
                            g.drawImage(image, textX + 6, itemY, Graphics.TOP | Graphics.LEFT);
                            labelX = margin + textX + image.getWidth();
                        }
                    } else {
                        Sprite sprite = (Sprite) item.image;
                        sprite.setPosition(textX + 6, itemY);
                        labelX = margin + textX + sprite.getWidth();
                        sprite.setFrame(item.index);
                        sprite.paint(g);
                    }
                    g.setFont(Theme.fontSmallBold);
                    g.setColor(theme.getInt("LIST_ITEM_TEXT_NORMAL"));
                    int drawX = labelX;
                    if (selected) {
                        g.setColor(theme.getInt("LIST_ITEM_TEXT_HIGHLIGHTED"));
                        int textWidth;
                        // When the selected text is wider than the space right of labelX, the
                        // label shifts one pixel left per paint. Once its end passes labelX it
                        // restarts at the right edge of the list. Text that fits stays at labelX.
                        if ((textWidth = g.getFont().stringWidth(text)) > width - labelX) {
                            if (labelX < highlightScroll + textWidth) {
                                highlightScroll--;
                            } else {
                                highlightScroll = textX + listWidth;
                            }
                        } else {
                            highlightScroll = labelX;
                        }
                        drawX = highlightScroll;
                    }
                    // Clips to the label area so scrolled text does not overwrite the icon. The
                    // list clip is restored right after.
                    g.setClip(labelX, y, listWidth-(textX+margin), manager.screenHeight);
                    EmoticonRegistry.getInstance().drawText(text, drawX, itemY, g);

                    g.setClip(textX, listTop, listWidth - 5, listHeight);


                    itemY += rowHeight;
                    lastVisibleIndex = i;
                    // Stops when the next row would not fit inside the card.
                    if (itemY + rowHeight > y + height) {
                        break;
                    }
                }

                // If the selection is below the last drawn row, the window shifts down by the gap
                // for the next paint. Example: last drawn 7, selected 8 moves both ends down by 1.
                if (selectedIndex > lastVisibleIndex) {
                    int delta = selectedIndex - lastVisibleIndex;
                    lastVisibleIndex += delta;
                    firstVisibleIndex += delta;
                }

                g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
                int barHeight = listHeight - 3;
                // Thumb position and size are proportional to the item count. Example: barHeight
                // 200, 10 items, selected 3 gives thumbY 60 and thumbHeight 20.
                int thumbY = (selectedIndex * barHeight) / itemCount;
                int thumbHeight = barHeight / itemCount;
                int barY = y + (20 * height / 100);
                // The 7 px bar sits 4% of the width in from the right edge.
                int barX = ((x + width) - 7) - ((width << 2) / 100);
                g.setColor(theme.getInt("SCROLLBAR_FILL"));
                g.fillRect(barX, barY, 7, barHeight);
                GraphicsUtil.fillGradientRect(barX, barY + thumbY, 7, thumbHeight, theme.getInt("SCROLLBAR_FILL_GRAD1"), theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
            }

            g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
            if (menuOpen) {
                drawMenu(g, x + 5, null);
            }

        } else {
            // When collapsed, the card takes the manager's next grid slot and advances it, so each
            // collapsed card gets its own slot. The icon is inset 8 px.
            iconX = manager.columnX;
            iconY = manager.rowY;
            setPosition(iconX, iconY);
            manager.advanceColumn();
            setSize(40, 40);
            g.drawImage(icon, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void showStatusCanvas() {
        // Removes this card from the manager by its title.
        manager.removeItem(title, true);
    }
}
