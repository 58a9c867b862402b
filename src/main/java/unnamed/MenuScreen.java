/*
 * Base for a screen region that passes key events to subclass hooks and draws a popup menu tree
 * over itself. The tree is made of ViewContainers holding MenuItems. currentMenu is the level with
 * focus, and openMenu, selectNext, selectPrevious and enterSubmenu keep its focused item and
 * priority index in step. drawMenu paints the root box rising from the bottom of the region, then
 * recursively paints the submenu of every item marked selected to its right, sliding it in over
 * later paints. rootMenu and currentMenu are dereferenced without checks, so they must be set
 * before any menu call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen {

    public int x, y;
    public int height, width;
    public String title;
    public GraphicsManager manager = GraphicsManager.getInstance();
    public boolean active = false;
    public Image icon;
    public String caption;

    /**
     * Set by the constructor and setSize, and cleared by paint and paintBase.
     */
    private boolean dirty;
    public boolean enabled = true;
    public boolean finished = false;
    public int iconX;

    public int iconY;
    boolean animating;
    int animTime;
    int animLimit;
    public String leftSoftLabel = "Left Soft", rightSoftLabel = "Right Soft";
    /**
     * Pixel shift applied to every row of the open box, changed one row height at a time to keep
     * the focused row visible.
     */
    private int scrollOffset;
    public Theme theme=Theme.getInstance();
    ViewContainer rootMenu, currentMenu;
    private int boxHeight, boxWidth = 70;
    public boolean menuOpen = false;
    Font font = Theme.fontMono;
    /**
     * Frame counters for the opening and slide-in animations; each is set to animationDuration
     * once its box is fully shown.
     */
    private int openProgress, closeProgress;
    private int animationDuration=500;
    /**
     * Bottom edge of the box drawn last, read by selectPrevious to decide scrolling.
     */
    private int menuTop;
    public MenuScreen(int x, int y, int width,
            int height) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.dirty = true;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.dirty = true;
    }

    public void paint(final Graphics g) {
        if (dirty) {
            dirty = false;
        }
    }

    public final void paintBase(final Graphics g) {
        if (dirty) {
            dirty = false;
        }
    }

    /**
     * Begins an animation from time zero, with its limit at the region's bottom edge.
     */
    public final void startAnimation() {
        animLimit = y + height;
        animTime = 0;
        animating = true;
    }

    public abstract void onFireKey();

    public abstract void onLeftSoftKey();

    public abstract void onRightSoftKey();

    public abstract void onLeftKey();

    public abstract void onRightKey();

    public abstract void onUpKey();

    public abstract void onDownKey();

    public abstract void onKeyPressed(int key);

    public abstract void onRemove();

    public abstract void onScreenSizeChanged();

    public abstract void onFocusGained();

    public abstract void onFocusLost();

    public void activate() {
        this.active = true;
    }

    public void deactivate() {
        this.active = false;
    }

    public final boolean isCurrent() {
        return manager.getFocusItem() == this;
    }

    public final void drawMenu(final Graphics g, final int menuX,final Image img) {
        drawMenuBox(g, menuX, 0, img, rootMenu, false);
    }

    private void drawMenuBox(final Graphics g, final int x1, int yy, final Image img,
            final ViewContainer menu, boolean subMenu) {
        int progressAmount;
        final int count = menu.getChildCount();
        int widestItem = 0;
        // With height 320 and a 12-pixel font, the offset is 96, a row is 15 and maxHeight is
        // 320-96-30 = 194. Five items give a 75-pixel box, and more than twelve are cut to 194.
        final int boxOffsetY = height * 30 / 100;
        final int minBoxHeight = font.getHeight() + 3;
        final int maxHeight = height - boxOffsetY - (minBoxHeight << 1);
        boxHeight = (font.getHeight() + 3) * count;
        boxHeight = boxHeight > maxHeight ? maxHeight : boxHeight;

        final int targetY;
        // A root box ends five pixels above the region's bottom; a submenu starts at the row of
        // its parent item and is moved up if it would pass the bottom.
        if (!subMenu) {
            targetY = y + height - 5;
        }else{
            if(yy+boxHeight>height)
                 yy = y+height-boxHeight-5;
            targetY = yy + boxHeight;
        }
        menuTop=targetY;
        g.setFont(font);
        int textWidth;
        for (int i = 0; i < count; i++) {//the max width
            final MenuItem menuItem = menu.getChild(i);
            textWidth = g.getFont().stringWidth(menuItem.label);
            widestItem = textWidth > widestItem ? textWidth : widestItem;
        }
        // Width is the widest label plus 14 pixels of padding.
        boxWidth = widestItem+14;
        int x2 = x1;
        // keep the box inside the screen's right edge
        x2 = (x2 + boxWidth) > width + x ? x2 - boxWidth + 10 : x2;
        // Each animation frame moves a box by 5% of the screen height and at least one pixel,
        // which is 16 on a 320-pixel screen.
        int progressStep = (manager.screenHeight * 5) / 100;
        if (progressStep == 0) {
            progressStep = 1;
        }

        int offsetX = 0;
        int offsetY = 0;
        if (subMenu) {
            offsetY = boxHeight;
            // A submenu starts shifted left by nearly its width and moves right one step per paint
            // until the shift reaches zero; the clip below hides the part left of its final place.
            if (closeProgress < animationDuration) {
                closeProgress += 1;
                offsetX=boxWidth-(closeProgress * progressStep) ;
                if(offsetX<0){
                    offsetX=0;
                    closeProgress=animationDuration;
                }
            }
        }else{
            // The root box grows upward one step per paint. With step 16 and boxHeight 75, the
            // fifth paint gives 80, so the full height is used and the counter jumps to
            // animationDuration.
            if (openProgress < animationDuration) {
                openProgress += 1;
                progressAmount = (openProgress * progressStep);
                offsetY = progressAmount > boxHeight ? boxHeight : progressAmount;
                if (progressAmount > boxHeight) {
                    openProgress = animationDuration;
                }

            } else {
                offsetY = boxHeight;
            }
        }
        if(subMenu){
            g.setColor(theme.getInt("MENU_BOX_BORDER"));
            g.fillRect(x2 - 2, targetY - boxHeight - 4, 3, boxHeight + 8);
        }
        // The clip covers the final box plus its top and bottom bands, so sliding parts outside it
        // are not drawn.
        g.clipRect(x2, targetY - boxHeight-4, boxWidth + 1, boxHeight + 9);

        g.setColor(theme.getInt("MENU_BOX_FILL"));
        g.fillRect(x2 - offsetX, targetY - offsetY, boxWidth, boxHeight);
        int yy2 = targetY - offsetY;

        int itemY;
        // Works out the focused row's y from priority and moves the scroll by one row when that
        // row would fall below the last full row or above the box top.
        itemY=scrollOffset + (targetY) + (Theme.fontSmallBold.getHeight()+3) * menu.getPriority();
        if(itemY>targetY+boxHeight-(Theme.fontSmallBold.getHeight()+3)){
            scrollOffset-=Theme.fontSmallBold.getHeight()+3;
        }else if(itemY<targetY){
            scrollOffset+=Theme.fontSmallBold.getHeight()+3;
        }
        int dy = 0;
        for (int i = 0; i < count; i++) {
            boolean selected = false;
            final MenuItem menuItem = menu.getChild(i);
            itemY = scrollOffset + yy2 + menuItem.getItemHeight() * i;
            if (menuItem.equals(currentMenu.focused)) {
                selected = true;

                g.setColor(theme.getInt("MENU_BAR_FILL"));
                g.fillRect(x2 - offsetX, itemY, boxWidth, (font.getHeight() + 4));
            }
            // Remembers the y of the row at priority, where that row's submenu will start.
            if (menu.getPriority() == i) {
                dy = itemY;
            }

            menuItem.highlighted = selected;
            menuItem.paint(x2 - offsetX, itemY, boxWidth, g, theme);
        }
        //draw frame and arrows
        g.setColor(theme.getInt("MENU_BOX_BORDER"));
        g.drawRect(x2 - offsetX + 1, targetY - offsetY, boxWidth - 2, boxHeight - 1);
        g.drawRect(x2 - offsetX, targetY - offsetY, boxWidth, boxHeight);
        g.setColor(theme.getInt("MENU_BOX_BORDER"));
        g.fillRect(x2 - offsetX, targetY - offsetY - 4, boxWidth, 4);
        g.fillRect(x2 - offsetX, targetY, boxWidth, 4);
        g.setColor(theme.getInt("MENU_BOX_BORDER"));
        g.drawRect(x2 - offsetX, targetY - offsetY - 4, boxWidth, 4);
        g.drawRect(x2 - offsetX, targetY, boxWidth, 4);

        g.setColor(theme.getInt("MENU_BAR_FILL"));
        final int arrowY1 = targetY;
        final int midX = (x2 - offsetX + boxWidth) / 2;
        g.fillTriangle(midX - 2, arrowY1, midX + 3, arrowY1, midX, arrowY1 + 3);
        yy2 = targetY - offsetY - 5;
        g.fillTriangle(midX - 3, yy2 + 4, midX + 3, yy2 + 4, midX, yy2 + 1);

        // The full-screen clip is restored so that submenus drawn next are not cut to this box.
        g.setClip(0, 0, manager.screenWidth, manager.screenHeight);

        // Every child marked selected has its submenu drawn at this box's right edge, one level
        // deeper per call.
        for (int i = 0; i < count; i++) {
            final MenuItem menuItem = menu.getChild(i);
            if (menuItem.selected) {
                drawMenuBox(g, x2 + boxWidth, dy, img, menuItem.subMenu, true);
            }
        }
    }

    public final void addItem(final MenuItem item) {
        rootMenu.addChild(item);
    }

    /**
     * Scroll restarts at zero for the submenu being entered; if the focused item has no submenu,
     * only the scroll changes.
     */
    public final void activateSelected() {
        scrollOffset=0;
        enterSubmenu(currentMenu.focused);
    }

    public final void goToParentMenu() {
        scrollOffset=0;
        // The parent item owns the container of the focused item; at the root it is null and
        // nothing changes.
        final MenuItem parentItem = currentMenu.focused.getParentMenu().getOwner();
        if (parentItem != null) {
            currentMenu.focused.onSelect(false);
            currentMenu.focused = parentItem;
            currentMenu = parentItem.getParentMenu();
        }
    }

    /**
     * Moves focus up; from the first item it wraps to the last and adjusts the scroll by one row
     * against menuTop.
     */
    public void selectPrevious() {
        int priority = currentMenu.getPriority();
        if (priority == 0) {
            priority = currentMenu.getChildCount() - 1;
            int itemY;
            itemY=scrollOffset + menuTop + (Theme.fontSmallBold.getHeight()+3) * priority;
            if(itemY>boxHeight+menuTop-(Theme.fontSmallBold.getHeight()+3)){
                scrollOffset-=Theme.fontSmallBold.getHeight()+3;
            }else if(itemY<menuTop){
                scrollOffset+=Theme.fontSmallBold.getHeight()+3;
            }
        } else {
            priority -= 1;
        }
        currentMenu.focused = currentMenu.getChild(priority);
        currentMenu.setPriority(priority);
    }

    /**
     * Moves focus down; past the last item it wraps to the first and resets the scroll.
     */
    public void selectNext() {
        int priority = currentMenu.getPriority();
        if (priority < currentMenu.getChildCount() - 1) {
            priority += 1;
        } else {
            priority = 0;
            scrollOffset=0;
        }
        currentMenu.focused = currentMenu.getChild(priority);
        currentMenu.setPriority(priority);
    }

    /**
     * An item with a submenu opens it. Otherwise an enabled item closes the menu before
     * onItemSelected runs, and a disabled one does nothing.
     */
    public final void confirmSelection() {
        if (currentMenu.focused.hasSubMenu()) {
            enterSubmenu(currentMenu.focused);
        } else {
            final MenuItem menuItem = currentMenu.focused;
            if (menuItem.enabled) {
                closeMenu();
                onItemSelected(menuItem);
            }
        }
    }

    /**
     * Focus goes to the first root item and both animation counters restart, so the box grows
     * again from nothing.
     */
    public final void openMenu() {
        scrollOffset=0;
        menuOpen = true;
        currentMenu.focused = rootMenu.getChild(0);
        rootMenu.setPriority(0);
        openProgress = 0;
        closeProgress = 0;
    }

    /**
     * onSelect(true) is called on the focused item before focus returns to the root level.
     */
    public final void closeMenu() {
        menuOpen = false;
        currentMenu.focused.onSelect(true);
        currentMenu = rootMenu;
    }

    /**
     * Marking the item selected is what makes drawMenuBox draw its submenu, and closeProgress
     * restarts so the submenu slides in again.
     */
    private void enterSubmenu(final MenuItem menuItem) {
        if (menuItem.hasSubMenu()) {
            currentMenu = menuItem.subMenu;
            menuItem.selected = true;
            currentMenu.focused = currentMenu.getChild(0);
            currentMenu.setPriority(0);
            closeProgress = 0;
        }
    }

    public abstract void onItemSelected(final MenuItem item);

    public abstract void onThemeChanged();
}
