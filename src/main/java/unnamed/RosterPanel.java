package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * Tab strip over the roster groups, followed by two extra tabs: ChatRooms at index groupCount()
 * and Services at groupCount() + 1.
 */
public final class RosterPanel extends TabStrip {
    public int rowHeight;
    public int indent;
    public boolean expanded;
    public Sprite chatIcon;

    public Sprite currentIcon;
    public PickListScreen chatRoomsItem;
    public PickListScreen servicesItem;

    public RosterPanel(int y, int barHeight, int width, int height, Font font, PageCallback listener) {
        super(y, barHeight, width, height, font, listener);

        // Starting row height only; drawOverlay raises it to the font height when the font is as
        // tall or taller, and never lowers it.
        this.rowHeight = 16;

        this.indent = 16;

        this.chatIcon = this.screen.getSprite("msgChat");

        this.currentIcon = null;

        this.expanded = true;
        // The label is the prefix that getItem puts before the selected group's title: "[-]" when
        // expanded, "[+]" when collapsed.
        this.label = "[-]";
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            this.label = "[-]";
        } else {
            this.label = "[+]";
        }
    }

    /**
     * Paints the selected tab's contents below the tab labels and always returns true.
     */
    public final boolean drawOverlay(Graphics g) {

        Font rowFont;
        if ((rowFont = YBMidlet.getFontSizeStyle(false)).getHeight() >= this.rowHeight) {
            this.rowHeight = rowFont.getHeight();
        }

        // Rows are spaced by the row height plus a 2 px gap.
        int stepHeight = this.rowHeight + 2;
        // Rows start below the label and one and a half underline heights.
        int viewportTop = this.y + this.labelHeight + this.underlineHeight + this.underlineHeight / 2;

        int yPos;

        // Scrolls by at most one step per paint, so a jump of several rows catches up over several
        // repaints. Example: viewportTop 30, stepHeight 18, stepIndex 5 and rowOffset 0 give yPos
        // 120; with barHeight 130, 120 + 18 > 130, so rowOffset becomes -18.
        if ((yPos = this.rowOffset + viewportTop + stepHeight * this.stepIndex) + stepHeight > this.barHeight) {
            this.rowOffset -= stepHeight;
        } else if (yPos < viewportTop) {
            this.rowOffset += stepHeight;
        }

        Vector items;
        int contactIndex;

        // The two extra tabs hand their whole area to a pick list and skip the logo, version and
        // contact rows.
        if (isChatRoomsSelected()) {
            return paintChatRooms(g, viewportTop, this.width, this.barHeight - viewportTop);
        }
        if (isServicesSelected()) {
            return paintServices(g, viewportTop, this.width, this.barHeight - viewportTop);
        }

        items = EntryRegistry.getInstance().getGroup(this.selectedIndex).items;

        // When collapsed, only the contacts before the first offline one are counted, so the rows
        // and slider cover just that leading run.
        this.stepCount = countVisibleContacts();

        int logoWidth = this.screen.getImage("logo").getWidth();
        int logoHeight = this.screen.getImage("logo").getHeight();
        g.drawImage(this.screen.getImage("logo"),
                this.width - 4 - logoWidth,
                this.height - logoHeight, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x666666);
        g.setFont(GameScreen.smallFont);

        String versionLabel = AppConstants.appVersion;
        g.drawString(versionLabel,
                this.width - 6 - g.getFont().stringWidth(versionLabel),
                this.height - g.getFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);

        if (this.stepCount > 0) {
            // Keeps contact rows from painting over the tab labels above viewportTop.
            g.setClip(0, viewportTop, this.width, this.barHeight);

            for (contactIndex = 0; contactIndex < this.stepCount; contactIndex++) {
                Contact item = (Contact) items.elementAt(contactIndex);
                String statusLabel = item.getStatus();
                String jid = item.jid;
                String displayName = item.getSortName();

                int itemY = this.rowOffset + viewportTop + stepHeight * contactIndex;

                // Skips rows that end above the visible area.
                if (itemY + stepHeight >= viewportTop) {
                    // Rows below the visible area end the loop
                    if (itemY > this.height + stepHeight) {
                        break;
                    }
                    // The highlight stops short of the scrollbar column at the right edge.
                    if (this.stepIndex == contactIndex) {
                        g.setColor(AppConstants.colorSurface);
                        g.fillRect(0, itemY, this.width - (this.padding + 2), this.rowHeight);
                    }

                    // While logged out, every contact gets the OFFLINE icon whatever its stored
                    // status.
                    if (AppState.getInstance().loggedIn) {
                        this.currentIcon = this.screen.getSpriteIcon(statusLabel, jid);
                    } else {
                        this.currentIcon = this.screen.getSpriteIcon("OFFLINE", jid);
                    }

                    this.currentIcon.setPosition(5, itemY);
                    this.currentIcon.paint(g);
                    this.currentIcon = null;

                    // The chat icon sits two icon widths plus the padding in from the right edge.
                    this.chatIcon.setPosition(this.width - this.chatIcon.getWidth() * 2 - this.padding, itemY);

                    // The chat icon is drawn only for contacts that have a read state: frame 0
                    // when read, frame 1 when unread.
                    if (ConversationStore.getInstance().hasReadState(jid)) {
                        if (ConversationStore.getInstance().isRead(jid)) {
                            this.chatIcon.setFrame(0);
                            this.chatIcon.paint(g);
                        } else {
                            this.chatIcon.setFrame(1);
                            this.chatIcon.paint(g);
                        }
                    }

                    g.setColor(AppConstants.colorBlack);
                    g.setFont(rowFont);
                    // The name is cut to the width left of the chat icon area, with an empty
                    // suffix.
                    g.drawString(ChatController.truncateText(g.getFont(), displayName,
                                    this.width - (this.padding + 1) - this.chatIcon.getWidth() * 2, ""),
                            5 + this.indent, itemY, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setClip(0, 0, this.width, this.barHeight);

            int sliderHeight = this.barHeight - viewportTop;

            // Slider position and size are proportional to the selection. Example: sliderHeight
            // 100, stepCount 8 and stepIndex 3 give top 37 and height 12. When stepCount exceeds
            // sliderHeight, the height rounds down to 0.
            int sliderTop = this.stepIndex * sliderHeight / this.stepCount;

            int sliderBarHeight = sliderHeight / this.stepCount;

            g.setColor(AppConstants.colorSecondary);
            g.fillRect(this.width - (this.padding + 1), viewportTop, this.padding, this.barHeight - viewportTop);

            g.setColor(AppConstants.colorSelection);
            g.fillRect(this.width - this.padding, viewportTop + sliderTop, this.padding - 2, sliderBarHeight);
        }

        return true;
    }

    /**
     * The pick list is looked up in the screen's table and created on first use. It is resized and
     * refreshed with the current font on every paint.
     */
    private boolean paintChatRooms(Graphics g, int y, int width, int height) {
        String type = "CHATROOMLIST";

        this.chatRoomsItem = (PickListScreen) this.screen.getScreen(type);

        if (this.chatRoomsItem == null) {
            this.chatRoomsItem = new PickListScreen(type);

            this.chatRoomsItem.listType = type;

            this.chatRoomsItem.setMode(this.chatRoomsItem.MODE_TEXT);

            this.screen.screens.put(type, this.chatRoomsItem);
        }

        this.chatRoomsItem.height = height;
        this.chatRoomsItem.width = width;

        this.chatRoomsItem.setFont(this.font);

        this.chatRoomsItem.paintItems(g, y);

        return true;
    }

    private boolean paintServices(Graphics g, int y, int width, int height) {
        String type = "SERVICES";

        this.servicesItem = (PickListScreen) this.screen.getScreen(type);

        if (this.servicesItem == null) {
            this.servicesItem = new PickListScreen(type);
            this.servicesItem.listType = type;
            this.servicesItem.setMode(this.servicesItem.MODE_IMAGE);

            this.screen.putScreen(type, this.servicesItem);
        }

        this.servicesItem.height = height;
        this.servicesItem.width = width;

        this.servicesItem.setFont(this.font);

        this.servicesItem.paintItems(g, y);

        return true;
    }

    public final boolean isChatRoomsSelected() {
        if (this.selectedIndex == EntryRegistry.getInstance().groupCount()) {
            return true;
        }
        return false;
    }

    public final boolean isServicesSelected() {
        if (this.selectedIndex == EntryRegistry.getInstance().groupCount() + 1) {
            return true;
        }
        return false;
    }

    /**
     * The selected tab uses the title font. Only a selected group tab gets the [-]/[+] prefix; the
     * ChatRooms and Services labels never do.
     */
    public final TabStrip.TabItem getItem(int i) {
        TabStrip.TabItem t = new TabStrip.TabItem();

        t.color = AppConstants.colorBlack;

        if (this.selectedIndex == i) {
            t.font = this.screen.canvas.titleFont;
        } else {
            t.font = this.screen.canvas.bodyFont;
        }

        if (i == EntryRegistry.getInstance().groupCount() + 1) {
            t.label = "Services";

            return t;
        }

        if (i == EntryRegistry.getInstance().groupCount()) {
            t.label = "ChatRooms";

            return t;
        }

        t.label = EntryRegistry.getInstance().getGroup(i).title;

        if (this.selectedIndex == i) {
            t.label = this.label + t.label;
        }

        return t;
    }

    /**
     * With no groups this returns 0, which hides the ChatRooms and Services tabs as well. With 3
     * groups it returns 5.
     */
    public final int getItemCount() {
        int count;
        if ((count = EntryRegistry.getInstance().groupCount()) > 0) {
            count += 2;
        }

        return count;
    }

    public final void selectPrevious() {
        super.selectPrevious();

        resetPosition();
    }

    public final void selectNext() {
        super.selectNext();

        resetPosition();
    }

    /**
     * On the pick-list tabs, navigation goes to the list, but only once that list has been painted
     * and so assigned.
     */
    public final void stepBack() {
        if ((this.chatRoomsItem != null) && (isChatRoomsSelected())) {
            this.chatRoomsItem.onUp();
            return;
        }
        if ((this.servicesItem != null) && (isServicesSelected())) {
            this.servicesItem.onUp();
            return;
        }
        // Stepping back from the first row toggles expansion before the base class handles the
        // step. The listener must be a ChatScreen.
        if (this.stepIndex == 0) {
            ((ChatScreen) this.listener).toggleExpanded();
        }

        super.stepBack();
    }

    public final void stepForward() {
        if ((this.chatRoomsItem != null) && (isChatRoomsSelected())) {
            this.chatRoomsItem.onDown();
            return;
        }
        if ((this.servicesItem != null) && (isServicesSelected())) {
            this.servicesItem.onDown();
            return;
        }

        super.stepForward();
    }

    /**
     * Outside the pick-list tabs, fire opens the selected contact through the listener, which must
     * be a ChatScreen.
     */
    public final void onFire() {
        if ((this.chatRoomsItem != null) && (isChatRoomsSelected())) {
            this.chatRoomsItem.onFire();
            return;
        }
        if ((this.servicesItem != null) && (isServicesSelected())) {
            this.servicesItem.onFire();
            return;
        }

        ((ChatScreen) this.listener).openSelectedContact();
    }

    public final int countVisibleContacts() {
        Vector items;
        int total = (items = EntryRegistry.getInstance().getGroup(this.selectedIndex).items).size();
        if (!this.expanded) {
            int visibleTotal = 0;
            for (int i = 0; i < total; i++) {
                Contact contact = (Contact) items.elementAt(i);
                String status = contact.getStatus();
                // Any status containing "OFFLINE" ends the count, so contacts after it are hidden
                // even if they are online.
                if (status.indexOf("OFFLINE") != -1) {
                    break;
                }
                visibleTotal++;
            }

            total = visibleTotal;
        }
        return total;
    }
}
