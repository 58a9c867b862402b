package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusList extends MenuScreen {

    private int firstVisibleIndex;
    private int lastVisibleIndex;
    private Vector items;
    private int selectedIndex;
    private Image frameImage;
    private Image highlightImage;
    private int highlightScroll;
    private int pendingRefresh = 0;
    private int itemCount;
    private int textX;
    private ImController status;
    private boolean modified;

    public StatusList(int i, int j, int k, int l) {
        super(i, j, k, l);
        status = ImController.getInstance();
        frameImage = ImageCache.getInstance().loadImage("frameImage", false, true);
        items = new Vector();
        rootMenu = new ViewContainer(0, 0);
        currentMenu = rootMenu;
        onClose();
    }

    public final void onClose() {
        int i = manager.screenWidth - 10;
        int j = i <= 230 ? i : 230;
        int k = Theme.fontSmallBold.getHeight();
        int l = PresenceIcons.getInstance().defaultIcon.getHeight() <= k ? k : PresenceIcons.getInstance().defaultIcon.getHeight();
        highlightImage = GraphicsUtil.createShadedImage(j - (j << 4) / 100, l, theme.getInt("HIGHLIGHT_GRAD1"), theme.getInt("HIGHLIGHT_GRAD2"));
    }

    public final void onShow() {
        if (finished) {
            confirmSelection();
            return;
        }
        ItemWithTag mylist_item = (ItemWithTag) items.elementAt(selectedIndex);
        if (selectedIndex <= 4) {
            status.setPresence(mylist_item.tag2);
            status.imSession.setPresence(mylist_item.tag2, "");
            status.customStatus = "";
            RecordStoreCache.getInstance().writeRecord("mainSettings", "presence", String.valueOf(selectedIndex + 1).getBytes(), 'S');
            RecordStoreCache.getInstance().writeRecord("mainSettings", "customStatusMsg", "".getBytes(), 'S');
        }else if (selectedIndex == 5) {
            status.showCustomStatusForm(1, "", 0);
        } else {
            status.setPresence(mylist_item.tag2);
            
            status.imSession.setPresence(mylist_item.tag2, EmoticonRegistry.getInstance().expandTags(
                    mylist_item.text));
            status.customStatus = EmoticonRegistry.getInstance().replaceWithTags(mylist_item.text);
            RecordStoreCache.getInstance().writeRecord("mainSettings", "presence", String.valueOf(1).getBytes(), 'S');
            RecordStoreCache.getInstance().writeRecord("mainSettings", "customStatusMsg", status.customStatus.getBytes(), 'S');
        }
        showStatusCanvas();
        manager.focusLastItem();
    }
    
    public final void onHide() {
        if (finished) {
            confirmSelection();
            return;
        } else {
            openMenu();
            return;
        }
    }

    public final void onTick() {
        manager.removeItem(title, true);
        manager.focusLastItem();
    }

    public final void onLeftKey() {
    }

    public final void onRightKey() {
    }

    public final void onUpKey() {
        if (finished) {
            selectPrevious();
            return;
        }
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

    public final void addItem(int i, String s, Object graphic, int h) {
        ItemWithTag mylist_item = new ItemWithTag(i, s, graphic, h);
        items.addElement(mylist_item);
    }

    public final void onDownKey() {
        if (finished) {
            selectNext();
            return;
        }
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
        }
    }

    public final void onKeyPressed(int i) {
    }

    public final void onFire() {
        enabled = false;
        highlightImage = null;
    }

    public final void onBack() {
    }

    public final void onResize() {
        int i = manager.screenWidth - 10;
        int j = manager.screenHeight - 10;
        int k = i <= 230 ? i : 230;
        int l = j <= 310 ? j : 310;
        if (frameImage.getHeight() > l) {
            k = frameImage.getWidth();
            l = frameImage.getHeight();
        }
        setSize(k, l);
        setPosition2((manager.screenWidth - width) / 2, (manager.screenHeight - height) / 2);
    }

    public final void onLayout() {
        setSize(40, 40);
        timer = manager.columnX;
        frameCount = manager.rowY;
        setPosition2(timer, frameCount);
    }

    public final void onItemSelected(MenuItem menuitem) {
        closeMenu();
        String s = menuitem.value;
        if (title.equals("StatusCanvas")) {
            if (s.equals("CustomStatus")) {
                showStatusCanvas();
                status.showCustomStatusForm(1, "", 0);
                return;
            } else if (s.equals("DelStatus")) {
                if (selectedIndex > 5) {
                    status.removeCustomStatus(selectedIndex - 6);
                    items.removeElementAt(selectedIndex);
                    selectedIndex = 0;
                }
                modified = true;
            } else if (s.equals("EditStatus")) {
                if (selectedIndex > 5) {
                    ItemWithTag mylist_item = getItem(selectedIndex);
                    showStatusCanvas();
                    status.showCustomStatusForm(mylist_item.tag2, mylist_item.text, selectedIndex);
                }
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
            textX = x + 5 * width / 100;
            if (frameImage != null) {
                g.drawImage(frameImage, x, y, 20);
            }
            g.setClip(x, y, width, height - 5);
            int i = 21 * height / 100;
            g.drawImage(icon, (x + width) - icon.getWidth() - 15, y + (i - icon.getHeight()) / 2, 20);
            g.setFont(Theme.fontLarge);
            g.setColor(theme.getInt("FORM_TITLE_TEXT"));
            g.drawString(caption, textX + 5, y + (i - g.getFont().getHeight()) / 2, 20);
            g.setFont(Theme.fontMono);

            lastVisibleIndex = firstVisibleIndex;
            int j = 20 * height / 100;
            j += y;
            int k = 5 * width / 100;
            int l = width - (k << 1);
            int i1 = height - (24 * height / 100);
            if (frameImage.getHeight() <= height) {
                i1 = frameImage.getHeight() - (24 * frameImage.getHeight() / 100);
            }
            g.setClip(textX, j, l - 5, i1);
            g.setFont(Theme.fontSmallBold);
            int j1 = g.getFont().getHeight();
            int k1 = j1 <= 13 ? 13 : j1;
            int l1 = (getItem(0)).getMinWidth();
            if (k1 < l1) {
                k1 = l1;
            }
            itemCount = items.size();
            if (itemCount > 0) {
                int i2 = j + 0;
                for (int j2 = firstVisibleIndex; j2 < itemCount; j2++) {
                    ItemWithTag mylist_item = (ItemWithTag) items.elementAt(j2);
                    boolean flag = false;
                    int k2 = textX;
                    String s = getItem(j2).text;
                    if (selectedIndex == j2) {
                        flag = true;
                        g.drawImage(highlightImage, textX + 3, i2, 20);
                    }
                    int l2 = i2;
                    if (mylist_item.image instanceof Image) {
                        Image image1 = (Image) mylist_item.image;
                        if (image1 != null) {
                            g.drawImage(image1, textX + 6, l2, 20);
                            k2 = k + textX + image1.getWidth();
                        }
                    } else {
                        Sprite sprite = (Sprite) mylist_item.image;
                        sprite.setPosition(textX + 6, l2);
                        k2 = k + textX + sprite.getWidth();
                        sprite.setFrame(mylist_item.index);
                        sprite.paint(g);
                    }
                    g.setFont(Theme.fontSmallBold);
                    g.setColor(theme.getInt("LIST_ITEM_TEXT_NORMAL"));
                    int j3 = k2;
                    if (flag) {
                        g.setColor(theme.getInt("LIST_ITEM_TEXT_HIGHLIGHTED"));
                        int k3;
                        if ((k3 = g.getFont().stringWidth(s)) > width - k2) {
                            if (k2 < highlightScroll + k3) {
                                highlightScroll--;
                            } else {
                                highlightScroll = textX + l;
                            }
                        } else {
                            highlightScroll = k2;
                        }
                        j3 = highlightScroll;
                    }
                    g.setClip(k2, y, l-(textX+k), manager.screenHeight);
                    EmoticonRegistry.getInstance().drawText(s, j3, l2, g);

                    g.setClip(textX, j, l - 5, i1);


                    i2 += k1;
                    lastVisibleIndex = j2;
                    if (i2 + k1 > y + height) {
                        break;
                    }
                }

                if (selectedIndex > lastVisibleIndex) {
                    int delta = selectedIndex - lastVisibleIndex;
                    lastVisibleIndex += delta;
                    firstVisibleIndex += delta;
                }

                g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
                int l3 = i1 - 3;
                int i4 = (selectedIndex * l3) / itemCount;
                int j4 = l3 / itemCount;
                int k4 = y + (20 * height / 100);
                int l4 = ((x + width) - 7) - ((width << 2) / 100);
                g.setColor(theme.getInt("SCROLLBAR_FILL"));
                g.fillRect(l4, k4, 7, l3);
                GraphicsUtil.fillGradientRect(l4, k4 + i4, 7, j4, theme.getInt("SCROLLBAR_FILL_GRAD1"), theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
            }

            g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
            if (finished) {
                drawMenu(g, x + 5, null);
            }

        } else {
            timer = manager.columnX;
            frameCount = manager.rowY;
            setPosition2(timer, frameCount);
            manager.advanceColumn();
            setSize(40, 40);
            g.drawImage(icon, x + 8, y + 8, 20);
        }
    }

    private void showStatusCanvas() {
        manager.removeItem(title, true);
    }
}
