/*
 * Renders the contact roster as a full-screen panel while it is the current item, or as a 40x40
 * launcher icon otherwise. Groups from the RosterStore singleton appear as a row of tabs. Left and
 * right keys change groupIndex, and up and down move selectedContact within it. During each paint,
 * scrollOffset is nudged so the selection stays in view. The paint loop records selectedItem and
 * selectedItemY, and the highlight for the selected row is drawn only after that loop ends. Menu
 * actions read those fields and dispatch on MenuItem values to ImController, RosterStore and
 * MessageStore.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Builds on MenuScreen's inherited geometry (x, y, width, height), menu state (rootMenu,
 * currentMenu, menuOpen), theme and screen manager, which all members below read and write.
 */
public final class RosterCanvas extends MenuScreen {

    /**
     * ImController singleton captured in the constructor; used to open other screens and to read
     * the session, own avatar and avatar-display flag.
     */
    private ImController chatManager;

    // UI layout geometry
    private int headerHeight;           // Height (pixels) of the header strip.
    private int contentLeft;            // x‑coordinate (global) where inner content area begins (after left margin).
    /**
     * Together with contentLeft this leaves a 4-pixel margin on each side, so a width of 215 gives
     * content from x+4 to x+211 (207 pixels).
     */
    private int contentWidth;           // Width of content between left/right margins (excluding outer padding).
    private int contentHeight;          // Height of the contact list area.
    /**
     * Set once in the constructor as y + headerHeight + 10; with y 0 and the default 35-pixel
     * header this is 45.
     */
    private int listTop;                // Global y‑coordinate where contact list begins (below header).
    /**
     * Changed by one itemHeight at most per paint and reset to 0 whenever the group changes.
     */
    private int scrollOffset;           // Vertical scroll offset of the contact list, in pixels.

    // Resources / cached visuals
    private Image highlightImage;       // Gradient used as the selection background.
    private Image avatarIcon;           // Default contact avatar placeholder icon.
    private Image foldIcon;             // Icon drawn in front of the group tabs.
    private Image newChatIcon;          // Chat indicator icon.
    private Image envelopeIcon;         // Envelope message indicator icon.
    /**
     * Built in onThemeChanged 2 pixels narrower than highlightImage and 4 pixels tall, with ARGB
     * fill 0x77777777.
     */
    private Image shadowImage;          // Translucent strip drawn under the highlighted item.
    private Image headerImage;          // Gradient header strip for the canvas.

    // Data models / state
    private Vector currentList;         // Cached list of contacts for the currently shown group.
    /**
     * Assigned inside the paint loop, so menu actions such as delete, ignore and trust act on the
     * contact that was selected at the last paint.
     */
    private Contact selectedItem;       // Contact currently under highlight cursor.
    /**
     * Updated only when the selected row falls inside the drawn range; otherwise it keeps the
     * value from an earlier paint.
     */
    private int selectedItemY;          // Final Y coordinate of the highlighted item box (after placement).
    /**
     * Inserted at position 0 of the root menu when unread messages exist, and removed otherwise,
     * each time the left soft key opens the menu.
     */
    private MenuItem unreadTab = new MenuItem("unread", "Unread");

    /**
     * Five colours interpolated between ROSTER_GRAD1 and ROSTER_GRAD2. Index 0 fills the
     * background, the arrows and the list body, and the j-th drawn tab uses index j, clamped to
     * the last entry.
     */
    private int[] gradientColors = new int[5];

    /**
     * Left edge of the selected contact's status text. When the text is too wide it moves one
     * pixel left per paint, giving a marquee effect.
     */
    private int statusX;
    /**
     * Same marquee position as statusX, but for the user's own custom status in the header.
     */
    private int labelX;
    /**
     * Jid of the selected contact, captured when the menu opens; the delete confirmation dialog
     * receives it.
     */
    private String selectedJid;
    /**
     * Scratch holder for the title of the tab currently being drawn.
     */
    private String tabName;
    /**
     * Zero-based index into the current group's members; onDownKey keeps it below
     * getVisibleCount().
     */
    private int selectedContact = 0;

    /**
     * Index into RosterStore groups; the left and right keys keep it between 0 and group count -
     * 1.
     */
    private int groupIndex = 0;
    /**
     * For example, a 12-pixel font gives 24-pixel rows.
     */
    private int itemHeight = Theme.fontMono.getHeight() << 1;   // Line height is twice the small font height.
    /**
     * Set true by paint once any group exists; onLeftSoftKey records selectedJid only after that.
     */
    private boolean hasItems;
    /**
     * Toggled by pressing up on the first row. When false, getVisibleCount stops at the first
     * offline contact.
     */
    private boolean showAll = true;

    /**
     * The order of setup matters. contentWidth must be set before onThemeChanged, because the
     * header image is built at that width. onThemeChanged must run before listTop is computed,
     * because it decides headerHeight.
     */
    public RosterCanvas(int x, int y, int w, int h) {
        super(0, 0, w, h);
        rootMenu = new ViewContainer(0, 0);
        currentMenu = rootMenu;

        chatManager = ImController.getInstance();
        contentLeft = this.x + 4;
        contentWidth = width - 8;

        onThemeChanged();

        listTop = this.y + headerHeight + 10;
        // Example: y 0, listTop 45 and height 300 give a list area of 300 - 45 - 4 = 251 pixels.
        contentHeight = height - listTop - 4 + this.y;

        activate();
        // Computed last, after activate(); paint reads these colours.
        gradientColors = GraphicsUtil.interpolateColors(theme.getInt("ROSTER_GRAD1"), theme.getInt("ROSTER_GRAD2"), 5);
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }


    /**
     * Opens a chat with the contact at selectedContact in the current group. It returns silently
     * when the group is missing or the index is past the member count, which can happen after the
     * group has shrunk.
     */
    private void openChat() {
        RosterList group = RosterStore.getInstance().getGroup(groupIndex);
        if (group == null) return;
        if (selectedContact >= group.members.size()) return;

        Contact c = (Contact) group.members.elementAt(selectedContact);
        openChatWith(c.jid);
    }

    /**
     * Gets or creates the conversation for the jid and looks up its position. It then shows the
     * chat canvas and, if a "ChatCanvas" item is registered, points that canvas's selectedIndex at
     * the conversation so it opens on this chat.
     */
    private void openChatWith(String jid) {
        FieldGroup conv = MessageStore.getInstance().getOrCreateConversation(jid, "");
        int index = MessageStore.getInstance().indexOfConversation(conv);
        chatManager.showChatCanvas();
        if (manager.getItem("ChatCanvas") != null) {
            ((ChatCanvas) manager.getItem("ChatCanvas")).selectedIndex = index;
        }
        // Marks a pending status read before refreshing the ticker, so the ticker no longer counts
        // it.
        if (MessageStore.getInstance().hasStatus(jid)) {
            MessageStore.getInstance().markRead(jid);
            ImController.getInstance().updateChatTicker();
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Non-current mode: the screen takes the manager's current grid cell and advances the
        // column, so each screen painted as an icon lands in the next cell. The icon is drawn 8
        // pixels inside the 40x40 box.
        if (!isCurrent()) {
            iconX = manager.columnX;
            iconY = manager.rowY;
            setPosition(iconX, iconY);
            manager.advanceColumn();
            setSize(40, 40);
            g.drawImage(icon, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
        } else {
            // Any exception in full-screen drawing is logged rather than thrown, so a bad frame
            // leaves the rest of the screen painting.
            try {

                // Clip is reset to the whole screen first; later steps narrow and then restore it.
                g.setClip(0, 0, manager.screenWidth, manager.screenHeight);

                // Paint the main dialog background
                g.setColor(gradientColors[0]);
                g.fillRoundRect(x, y, width, height, 10, 10);

                // Draw the header strip
                g.drawImage(headerImage, contentLeft, y + 4, Graphics.TOP | Graphics.LEFT);

                String title = ImController.getInstance().imSession.alias;
                // A null or whitespace-only alias falls back to the fixed title "Contacts".
                if ((title == null) || (title != null && title.trim().length() == 0)) title = "Contacts";
                // Uses the smaller bold font when the medium bold font is taller than 23 pixels,
                // so the title fits the header.
                if (Theme.fontMediumBold.getHeight() > 23) {
                    g.setFont(Theme.fontSmallBold);
                } else {
                    g.setFont(Theme.fontMediumBold);
                }

                g.setColor(theme.getInt("ROSTER_OWNER_TEXT"));
                g.drawString(title, x + 10, y + 5, Graphics.TOP | Graphics.LEFT);

                PresenceIcons.getInstance().paintIcon(ImController.getInstance().presence, ImController.getInstance().customStatus, g, x + 10, y + 2 + g.getFont().getHeight() - 2);

                if (ImController.getInstance().customStatus != null) {
                    g.setFont(Theme.fontMono);
                    // The status line sits below the title and is vertically centred against the
                    // presence icon. For example, a 12-pixel font and a 16-pixel icon give y + 12
                    // + 12 + 2 = y + 26, and the text is drawn 3 pixels above that.
                    int statusY = y + 12 + g.getFont().getHeight() + (PresenceIcons.getInstance().defaultIcon.getHeight() - g.getFont().getHeight()) / 2;
                    String statusText = ImController.getInstance().customStatus;

                    int textW = g.getFont().stringWidth(statusText);

                    // Width kept free at the header's right for the own avatar, or for the
                    // launcher icon when there is no avatar.
                    int iconWidth = icon.getWidth();
                    if (ImController.getInstance().myAvatar != null) iconWidth = ImController.getInstance().myAvatar.getWidth();

                    // When the text is wider than the header minus that width minus 6, labelX
                    // steps left one pixel per paint while the text's right end is still right of
                    // x+10, then jumps back to the right side. Example: a 207-pixel header and a
                    // 30-pixel avatar leave 171 pixels. Shorter text stays fixed just right of the
                    // presence icon.
                    if (textW > headerImage.getWidth() - iconWidth - 6) {
                        if (x + 10 < labelX + textW) {
                            labelX = labelX - 1;
                        } else {
                            labelX = x + headerImage.getWidth() - iconWidth;
                        }
                    } else {
                        labelX = (x + 10 + PresenceIcons.getInstance().defaultIcon.getWidth() + 2);
                    }

                    // Clips the status to the strip between the presence icon and the avatar, so
                    // the scrolling text cannot overdraw either.
                    g.setClip(x + 10 + PresenceIcons.getInstance().defaultIcon.getWidth() + 2, 0, headerImage.getWidth() - iconWidth - 6, manager.screenHeight);
                    EmoticonRegistry.getInstance().drawText(statusText, labelX, statusY - 3, g);
                    g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
                }

                if (ImController.getInstance().myAvatar == null) {
                    // Launcher icon at the header's right, centred in a 45-pixel band.
                    g.drawImage(icon, (x + contentWidth) - icon.getWidth(), (y + 4) + ((45 - icon.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
                } else {
                    Image myAvatar = ImController.getInstance().myAvatar;

                    g.setColor(0xcccccc);
                    // Own avatar gets a light grey backing box with a black outline, 2 pixels
                    // larger than the image on the top-left side and 1 pixel on the bottom-right
                    // side.
                    g.fillRect(x + contentWidth - myAvatar.getWidth() - 2, y + 6 - 2, myAvatar.getWidth() + 3, myAvatar.getHeight() + 3);
                    g.setColor(0x0);
                    g.drawRect(x + contentWidth - myAvatar.getWidth() - 2, y + 6 - 2, myAvatar.getWidth() + 3, myAvatar.getHeight() + 3);

                    g.drawImage(myAvatar, x + contentWidth - myAvatar.getWidth(), y + 6, Graphics.TOP | Graphics.LEFT);
                }

                // Separator above the list, drawn in whichever colour the previous branch left
                // set.
                g.drawLine(contentLeft, listTop - 1, contentWidth + x, listTop - 1);

                // fill the list body
                g.setColor(theme.getInt("ROSTER_BODY_FILL"));
                g.fillRect(contentLeft, listTop, contentWidth, contentHeight);

                int groupCount = getGroupCount();
                if (groupCount > 0) {
                    //okay we have group data to display
                    hasItems = true;

                    // Vertical reference for the left and right switch arrows.
                    int tabTop = listTop + 3;

                    groupCount = getGroupCount();

                    //draw the arrow to show switching possible
                    g.setColor(gradientColors[0]);
                    // The left arrow appears only when an earlier group exists to switch to.
                    if (groupIndex != 0) {
                        g.fillTriangle(this.x + 4, tabTop + 4, this.x + 12, tabTop, this.x + 12, tabTop + 8);
                    }

                    //draw the box down to clip tabs
                    g.clipRect(this.contentLeft, this.listTop, this.contentWidth - 3, this.contentHeight);

                    //paint the fold icon in front of the tabs
                    g.drawImage(foldIcon, this.contentLeft + 3, this.listTop + 3, Graphics.TOP | Graphics.LEFT);

                    // Tabs start just right of the fold icon, 3 pixels below the list top.
                    int tabX = this.contentLeft + foldIcon.getWidth() + 3;
                    int tabY = this.listTop + 3;
                    int j = 0;
                    int tabHeight = foldIcon.getHeight();

                    // Tabs are at least as tall as the medium bold font plus 4 pixels, even when
                    // the fold icon is shorter.
                    if (tabHeight < Theme.fontMediumBold.getHeight() + 4) tabHeight = Theme.fontMediumBold.getHeight() + 4;

                    //loop and display the group
                    for (int k = groupIndex; k < groupCount; k++) {

                        tabName = RosterStore.getInstance().getGroup(k).title;
                        g.setFont(Theme.fontSmallBold);
                        if (k == groupIndex) g.setFont(Theme.fontMediumBold);

                        // Tab width is the title width plus 5 pixels of padding.
                        int fw = g.getFont().stringWidth(tabName) + 5;
                        g.setColor(0x0);
                        g.drawRect(tabX + 2, tabY - 1, fw - 2, tabHeight + 2);

                        if (j < gradientColors.length) {
                            g.setColor(gradientColors[j]);
                        } else {
                            g.setColor(gradientColors[gradientColors.length - 1]);
                        }

                        g.fillRect(tabX, tabY, fw, tabHeight - 1);

                        // A black divider marks the left edge of every tab except the current one.
                        if (k != groupIndex) {
                            g.setColor(0x0);
                            g.drawLine(tabX, tabY - 1, tabX, tabY + tabHeight + 1);
                        }

                        g.setColor(theme.getInt("ROSTER_TAB_TEXT"));
                        g.drawString(tabName, tabX + 3, tabY, Graphics.TOP | Graphics.LEFT);

                        // The one-pixel drop per tab gives the tabs a stepped look.
                        tabY = tabY + 1;
                        tabX = tabX + fw;
                        j++;

                        if (tabX >= contentWidth - 30) {
                            break;
                        }

                    }

                    //draw the arrow to show can switch properly
                    g.setColor(gradientColors[0]);
                    // The right arrow appears only when a later group exists.
                    if (groupIndex != groupCount - 1) {
                        g.fillTriangle(x + (width - 7), tabTop + 4, x + (width - 15), tabTop, x + (width - 15), tabTop + 8);
                    }

                    //fill the contact list background
                    g.fillRect(contentLeft + 4, listTop + foldIcon.getHeight() + 2, contentWidth - 3, contentHeight - foldIcon.getHeight() - 4);

                    //untrim the clip again
                    g.setClip(0, 0, manager.screenWidth, manager.screenHeight);

                    //make sure contact is in the visible range
                    int menuHeight = highlightImage.getHeight();
                    // Checks the selected row's position before anything is drawn. If its bottom
                    // (row top plus highlight height) passes height, the list scrolls up one row;
                    // if it sits above listTop, it scrolls down one row. Example: listTop 45, fold
                    // 16, rows 24, selection 8 gives 45 + 18 + 192 = 255, and 255 + 29 = 284 > 265
                    // moves scrollOffset to -24. Large jumps settle over several paints.
                    int currentYCoord = listTop + foldIcon.getHeight() + 2 + scrollOffset + selectedContact * itemHeight;

                    if (currentYCoord + menuHeight > height) {
                        scrollOffset = scrollOffset - itemHeight;
                    } else if (currentYCoord < listTop) {
                        scrollOffset = scrollOffset + itemHeight;
                    }

                    // Reads the current group without a null check, unlike openChat.
                    Vector members = RosterStore.getInstance().getGroup(groupIndex).members;
                    // Counts only leading online contacts when showAll is off, so the loop below
                    // never reaches past them.
                    int visibleCount = getVisibleCount();
                    if (visibleCount > 0) {


                        int tabRowHeight = foldIcon.getHeight();
                        if (tabRowHeight < Theme.fontMediumBold.getHeight() + 4) tabRowHeight = Theme.fontMediumBold.getHeight() + 4;

                        // Paint the contact list frame.
                        int listLeft = contentLeft + 6;
                        int listWidth = contentWidth - 2 - 4;
                        // Frame starts one tab-row height below listTop, leaving room for the
                        // tabs.
                        int listStartY = listTop + tabRowHeight;

                        int listHeight = contentHeight - tabRowHeight - 8;
                        g.setColor(0x666666);
                        g.drawRect(listLeft, listStartY, listWidth - 6, listHeight);
                        g.clipRect(listLeft - 1, listStartY - 2, listWidth, listHeight + 2);

                        // The loop skips rows scrolled above the frame and stops past its bottom.
                        // The selected row is not drawn here; only its position is stored, so the
                        // highlight drawn afterwards sits on top. selectedItem is assigned before
                        // the range checks, so it is set even when the selected row is off screen.
                        for (int i = 0; i < visibleCount; i++) {
                            int itemY = listStartY + scrollOffset + i * itemHeight;
                            Contact contact = (Contact) members.elementAt(i);
                            if (selectedContact == i) selectedItem = contact;

                            if (itemY < listStartY)
                                continue;

                            // Stops one row after the bottom edge, so a partly visible row is
                            // still drawn and trimmed by the clip.
                            if (itemY - itemHeight >= listTop + listHeight)
                                break;

                            if (selectedContact == i) {
                                //remember where the selected item goes
                                selectedItemY = itemY;
                            } else {
                                //paint an ordinary item
                                g.setColor(theme.getInt("ROSTER_ITEM_ONLINE"));
                                if (contact.isOffline()) {
                                    g.setColor(theme.getInt("ROSTER_ITEM_OFFLINE"));
                                }

                                g.setFont(Theme.fontMono);
                                // Name sits 23 pixels in, past the presence icon, and one third of
                                // the row height down.
                                g.drawString(contact.getDisplayName(),
                                        listLeft + 23,
                                        itemY + itemHeight / 3,
                                        Graphics.TOP | Graphics.LEFT);

                                // Default placeholder position, right-aligned against contentWidth
                                // and a quarter of the row height down.
                                int iconX = contentWidth - avatarIcon.getWidth() - 10;
                                int iconY = itemY + (itemHeight / 4);

                                // A real avatar is shown only when the contact has one and the
                                // controller's showAvatar flag is on; otherwise the placeholder
                                // icon is drawn.
                                if (contact.avatar != null && chatManager.showAvatar) {
                                    iconX = contentWidth - contact.avatar.getWidth() - 7;
                                    iconY = itemY + (itemHeight / 4);

                                    g.setColor(0xcccccc);
                                    g.fillRect(iconX - 2, iconY - 2, contact.avatar.getWidth() + 3, contact.avatar.getHeight() + 3);
                                    g.setColor(0x0);
                                    g.drawRect(iconX - 2, iconY - 2, contact.avatar.getWidth() + 3, contact.avatar.getHeight() + 3);

                                    g.drawImage(contact.avatar, iconX, iconY, Graphics.TOP | Graphics.LEFT);

                                } else {

                                    g.setColor(0xcccccc);
                                    g.fillRect(iconX - 2, iconY - 2, avatarIcon.getWidth() + 3, avatarIcon.getHeight() + 3);
                                    g.setColor(0x0);
                                    g.drawRect(iconX - 2, iconY - 2, avatarIcon.getWidth() + 3, avatarIcon.getHeight() + 3);

                                    g.drawImage(avatarIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                }

                                PresenceIcons.getInstance().paintStatus(contact, g, listLeft + 4, itemY + 2, chatManager.imSession.domain);

                                // The unread or chat indicator sits 17 pixels left of the avatar.
                                drawStatusIcon(contact, g, iconX - 17, itemY + 3);
                            }
                        }

                        //draw the scroll bar
                        if (visibleCount > 1) {
                            int scrollBarHeight = listHeight;
                            int sbOffset = (selectedContact * scrollBarHeight / visibleCount);
                            int scrollBarStartY = listStartY + 2;
                            int sbX = contentWidth - 6;
                            int sbBarHeight = scrollBarHeight / visibleCount;

                            g.setColor(theme.getInt("SCROLLBAR_FILL"));
                            g.fillRect(sbX, scrollBarStartY, 4, scrollBarHeight);
                            GraphicsUtil.fillGradientRect(sbX, scrollBarStartY + sbOffset, 4, sbBarHeight, theme.getInt("SCROLLBAR_FILL_GRAD1"), theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
                        }


                        // Paint the selected item
                        int selItemStartX = contentLeft + 5;
                        // Highlight box starts 3 pixels above the stored row position. The clip
                        // below allows 3 pixels of margin above and below it.
                        int selItemStartY = selectedItemY - 3;

                        g.setClip(selItemStartX, selItemStartY - 3, highlightImage.getWidth() + 3, highlightImage.getHeight() + 6);

                        // Shadow is drawn first, 2 pixels above the highlight's bottom, so the
                        // highlight covers its top edge.
                        g.drawImage(shadowImage, selItemStartX + 4, selItemStartY - 2 + highlightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        g.drawImage(highlightImage, selItemStartX + 2, selItemStartY, Graphics.TOP | Graphics.LEFT);

                        g.setColor(theme.getInt("ROSTER_ITEM_HIGHLIGHT"));
                        g.setFont(Theme.fontMediumBold);
                        // An offline selected contact switches to small italic text in the offline
                        // colour.
                        if (selectedItem.isOffline()) {
                            g.setFont(Theme.fontSmallItalic);
                            g.setColor(theme.getInt("ROSTER_ITEM_OFFLINE"));
                        }


                        g.drawString(selectedItem.getDisplayName(),
                                selItemStartX + 4 + PresenceIcons.getInstance().defaultIcon.getWidth(),
                                selItemStartY + 2,
                                Graphics.TOP | Graphics.LEFT);


                        g.setFont(Theme.fontMono);
                        String statusText = selectedItem.statusText;
                        int statusWidth = g.getFont().stringWidth(statusText);

                        // Width reserved for the avatar uses the contact's own avatar width
                        // whenever one exists, even when showAvatar is off.
                        int statusIconViewLimit = avatarIcon.getWidth();
                        if (selectedItem.avatar != null) statusIconViewLimit = selectedItem.avatar.getWidth();

                        // Same marquee rule as the header status. Text wider than the highlight
                        // minus the avatar width minus 6 scrolls left one pixel per paint, then
                        // restarts at the highlight's right edge.
                        if (statusWidth > highlightImage.getWidth() - statusIconViewLimit - 6) {
                            if (selItemStartX + 5 < statusX + statusWidth) {
                                statusX--;
                            } else {
                                statusX = selItemStartX + highlightImage.getWidth();
                            }
                        } else {
                            statusX = selItemStartX + 5;
                        }

                        int textY = selItemStartY + itemHeight / 2 + 5;
                        EmoticonRegistry.getInstance().drawText(statusText, statusX + 5, textY, g);


                        // Placeholder position sits 20 pixels inside the highlight's right edge,
                        // vertically centred on the selected row. A real avatar is instead aligned
                        // against contentWidth.
                        int avatarX = selItemStartX + highlightImage.getWidth() - 20;
                        int avatarY = (highlightImage.getHeight() - avatarIcon.getHeight()) / 2 + selectedItemY;
                        if (selectedItem.avatar != null && chatManager.showAvatar) {
                            avatarX = contentWidth - selectedItem.avatar.getWidth() - 6;
                            avatarY = (highlightImage.getHeight() - selectedItem.avatar.getHeight()) / 2 + selectedItemY;

                            int avatarWidth = selectedItem.avatar.getWidth();
                            int avatarHeight = selectedItem.avatar.getHeight();

                            g.setColor(0xcccccc);
                            g.fillRect(avatarX - 2, avatarY - 2, avatarWidth + 3, avatarHeight + 3);
                            g.setColor(0x0);
                            g.drawRect(avatarX - 2, avatarY - 2, avatarWidth + 3, avatarHeight + 3);
                            g.drawImage(selectedItem.avatar, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(0xcccccc);
                            g.fillRect(avatarX - 2, avatarY - 2, avatarIcon.getWidth() + 3, avatarIcon.getHeight() + 3);
                            g.setColor(0x0);
                            g.drawRect(avatarX - 2, avatarY - 2, avatarIcon.getWidth() + 3, avatarIcon.getHeight() + 3);
                            g.drawImage(avatarIcon, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
                        }

                        PresenceIcons.getInstance().paintStatus(selectedItem, g, selItemStartX + 3, selItemStartY - 3, chatManager.imSession.domain);
                        drawStatusIcon(selectedItem, g, avatarX - 17, avatarY);

                        // Clip is restored so the menu drawn next is not cut to the highlight box.
                        g.setClip(0, 0, manager.screenWidth, manager.screenHeight);


                    }


                }

                // Menu is painted last so it overlays the roster.
                if (menuOpen) {
                    drawMenu(g, x, null);
                }



            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.log("Error Setting Up Canvas in RosterCanvas " + e.toString());
            }
        }
        super.deactivate();
    }

    /**
     * Draws an indicator only when MessageStore holds a status for the jid: the chat icon, shifted
     * 3 pixels left, when it is marked read, and the envelope when it is not.
     */
    private void drawStatusIcon(Contact contact, Graphics g, int x, int y) {
        String qualifiedJid = contact.jid;
        if (MessageStore.getInstance().hasStatus(qualifiedJid)) {
            if (MessageStore.getInstance().isRead(qualifiedJid)) {
                g.drawImage(newChatIcon, x - 3, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(envelopeIcon, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Generic key codes are ignored; navigation comes through the dedicated key callbacks below.
     */
    public void onKeyPressed(int keyCode) {

    }

    /**
     * With the menu closed, selection and scroll reset even when already on the first group, then
     * the group moves back by one. With the menu open, the key goes back to the parent menu.
     */
    public void onLeftKey() {
        if (!menuOpen) {
            selectedContact = 0;
            scrollOffset = 0;

            if (groupIndex > 0) {
                groupIndex--;
            }
        } else {
            goToParentMenu();
        }
    }

    /**
     * With the menu closed, this mirrors onLeftKey toward the last group. With the menu open, it
     * enters the selected entry. Under "Manage Contact", the second child's label is rewritten
     * from the contact's subscriptionCode: "1" or "3" gives "Hide My #", and any other code gives
     * "Show My #". The contactTrust action later reads that label to choose the trust value.
     */
    public void onRightKey() {
        if (!menuOpen) {
            selectedContact = 0;
            scrollOffset = 0;

            if (groupIndex < getGroupCount() - 1) {
                groupIndex++;
            }
        } else {
            activateSelected();
            MenuItem item = rootMenu.focused;
            if (item.label.equals("Manage Contact")) {
                String mnuLabel = currentMenu.getChild(1).label.toLowerCase();
                if (mnuLabel.indexOf("trust") != -1) {
                    String trustState = RosterStore.getInstance().getContact(selectedItem.jid).subscriptionCode;
                    if (trustState.equals("1") || trustState.equals("3")) {
                        currentMenu.getChild(1).label = "Hide My #";
                    } else {
                        currentMenu.getChild(1).label = "Show My #";
                    }
                }
            }
        }
    }

    /**
     * On the first row, up switches between all contacts and only the leading online ones instead
     * of moving.
     */
    public void onUpKey() {
        if (!menuOpen) {
            if (selectedContact != 0) {
                selectedContact--;
            } else {
                if (showAll) {
                    showAll = false;
                } else {
                    showAll = true;
                }
            }
        } else {
            selectPrevious();
        }
    }

    /**
     * Stops at the last visible row; with no visible rows the index stays where it is.
     */
    public void onDownKey() {
        if (!menuOpen) {
            int visibleCount = getVisibleCount();
            if (selectedContact < visibleCount - 1) {
                selectedContact++;
            }
        } else {
            selectNext();
        }
    }

    /**
     * Disables the screen and drops the menu tree after disposing it.
     */
    public void onRemove() {
        enabled = false;
        if (rootMenu != null) rootMenu.dispose();
        rootMenu = null;
        currentMenu = null;
    }

    /**
     * With the menu open, this confirms the highlighted entry. Otherwise it rebuilds the unread
     * submenu, opens the menu, and records the selected jid for later actions.
     */
    public void onLeftSoftKey() {
        int i;
        Contact contact = null;

        if (menuOpen) {
            confirmSelection();
        } else {

            if (MessageStore.getInstance().readStates.contains("unread")) {
                // The submenu is emptied before it is refilled, so repeated opens do not pile up
                // old entries.
                rootMenu.insertChild(unreadTab, 0);
                if (unreadTab.subMenu != null) unreadTab.subMenu.removeAllChildren();
                // Sender keys are copied into an array first, then each is resolved to a roster
                // contact.
                String[] key = new String[MessageStore.getInstance().unreadCounts.size()];
                Enumeration keys = MessageStore.getInstance().unreadCounts.keys();

                i = 0;
                while (keys.hasMoreElements()) {
                    key[i] = (String) keys.nextElement();
                    i++;
                }

                for (i = 0; i < key.length; i++) {
                    String from = key[i];
                    contact = RosterStore.getInstance().getContact(from);

                    String title = contact.nickname;
                    // Without a nickname, the part of the jid before '@' is used, so "name@domain"
                    // shows as "name".
                    if (title == null || title.length() == 0) {
                        title = contact.jid.substring(0, contact.jid.indexOf("@"));
                    }

                    // The prefix "unread-msg-" is 11 characters long, which is the length
                    // onItemSelected strips to recover the jid.
                    unreadTab.addSubItem(new MenuItem("unread-msg-" + key[i], title));

                }


            } else {
                rootMenu.removeChild(unreadTab);
                if (unreadTab.subMenu != null) unreadTab.subMenu.removeAllChildren();
            }

            openMenu();

            RosterList group = RosterStore.getInstance().getGroup(groupIndex);
            // The jid is stored only when the group exists and the index is in range, so an empty
            // or shrunken group leaves the previous value.
            if (hasItems && group != null && selectedContact < group.members.size()) {
                selectedJid = ((Contact) group.members.elementAt(selectedContact)).jid;
            }
        }
    }

    /**
     * With the menu closed, this removes the "RosterCanvas2" item from the manager and hands focus
     * to the last item.
     */
    public void onRightSoftKey() {
        if (menuOpen) {
            closeMenu();
        } else {
            manager.removeItem("RosterCanvas2", true);
            manager.focusLastItem();
        }
    }

    private static int getGroupCount() {
        return RosterStore.getInstance().groups.size();
    }

    /**
     * With showAll on, this returns the full member count. With it off, it counts contacts up to
     * the first offline one, so the order online, online, offline, online gives 2.
     */
    private int getVisibleCount() {
        Vector contacts = RosterStore.getInstance().getGroup(groupIndex).members;
        int num = contacts.size();

        if (!showAll) {
            // Count the contacts before the first offline one.
            int visible = 0;
            for (int i = 0; i < num; i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                if (contact.isOffline()) {
                    break;
                }
                visible++;
            }
            num = visible;
        }
        return num;
    }

    /**
     * Gaining focus expands the screen to the full display at the origin.
     */
    @Override
    public void onFocusGained() {
        setSize(manager.screenWidth, manager.screenHeight);
        setPosition(0, 0);
    }

    /**
     * Reloads icons and rebuilds every generated image from the current theme colours. The
     * highlight is screen width - 25 wide and itemHeight + 5 tall. The header is 35 pixels tall,
     * or the own avatar height + 5 when an avatar exists. It needs contentWidth to be set already.
     */
    @Override
    public void onThemeChanged() {
        new Sprite(ImageCache.getInstance().loadImage("cht", false, true), 12, 12);
        avatarIcon = ImageCache.getInstance().loadImage("avatar", false, true);
        envelopeIcon = ImageCache.getInstance().loadImage("envelope", false, true);
        foldIcon = ImageCache.getInstance().loadImage("fold", false, true);
        newChatIcon = ImageCache.getInstance().loadImage("newcht", false, true);

        highlightImage = GraphicsUtil.createShadedImage(manager.screenWidth - 25, itemHeight + 5, theme.getInt("HIGHLIGHT_GRAD1"), theme.getInt("HIGHLIGHT_GRAD2"));

        headerHeight = 35;
        if (chatManager.myAvatar != null) {
            headerHeight = chatManager.myAvatar.getHeight() + 5;
        }
        headerImage = GraphicsUtil.createGradientImage(contentWidth, headerHeight, theme.getInt("ROSTER_H_GRAD1"), theme.getInt("ROSTER_H_GRAD2"), 5);
        shadowImage = GraphicsUtil.createTranslucentImage(highlightImage.getWidth() - 2, 4, 0x77777777);
    }

    @Override
    public void onScreenSizeChanged() {
        // Updates only width and height, to the screen size minus 25 and 35.
        width = manager.screenWidth - 25;
        height = manager.screenHeight - 35;
    }

    /**
     * Shrinks back to a 40x40 icon at the manager's current cell. Unlike the icon branch of paint,
     * it does not advance the column.
     */
    @Override
    public void onFocusLost() {
        setSize(40, 40);
        iconX = this.manager.columnX;
        iconY = this.manager.rowY;
        setPosition(iconX, iconY);
    }

    /**
     * Fire confirms a menu entry when the menu is open, and otherwise opens a chat with the
     * selected contact.
     */
    @Override
    public void onFireKey() {
        if (menuOpen) {
            confirmSelection();
        } else {
            openChat();
        }
    }

    /**
     * Dispatches on the item's value string. Most contact actions use selectedItem from the last
     * paint, while contactInfo and contactEdit index the current group by selectedContact.
     */
    @Override
    public void onItemSelected(MenuItem item) {
        if (item.value.equals("contactInfo")) {
            currentList = RosterStore.getInstance().getGroup(groupIndex).members;
            Contact contact = (Contact) currentList.elementAt(selectedContact);
            chatManager.showContactInfo(contact);
        } else if (item.value.equals("close")) {
            manager.removeItem("RosterCanvas2", true);
            manager.focusLastItem();
        } else if (item.value.equals("Chat")) {
            openChat();
        } else if (item.value.equals("contactEdit")) {
            currentList = RosterStore.getInstance().getGroup(groupIndex).members;
            Contact contact = (Contact) currentList.elementAt(selectedContact);
            chatManager.showEditContact(contact);
        } else if (item.value.equals("contactDel")) {
            // The dialog receives the jid captured when the menu opened, not selectedItem's jid.
            chatManager.showDialog(1, "Continue deleting " + selectedItem.getDisplayName() + " ?", selectedJid, 3);
        } else if (item.value.equals("contactIgnore")) {
            //Check if this contact is on the same domain.
            //If he is not then can't ignore.
            if (selectedItem.jid.indexOf("@" + chatManager.imSession.domain) == -1) {
                chatManager.showAlert("", "You can't ignore this contact", 0);
            } else {
                RosterStore store = RosterStore.getInstance();
                store.addGroup("IgnoreList");
                for (int i = 0; i < getGroupCount(); i++) {
                    String groupTitle = store.getGroup(i).title;
                    if (groupTitle.equals("IgnoreList")) {
                        store.addContactToGroup(i, selectedItem.jid);
                    } else {
                        store.removeContactFromGroup(i, store.getContact(selectedItem.jid));
                    }
                }
                chatManager.addIgnored(selectedItem);
                if (selectedContact != 0) selectedContact--;

                String[] contactGroups = store.getGroupNamesOf(selectedItem.jid);
                if (contactGroups.length <= 0) {
                    store.updateGroups(selectedItem, new String[]{"YehBA*"});
                } else {
                    store.updateGroups(selectedItem, contactGroups);
                }
            }
        } else if (item.value.equals("mnuStatus")) {
            ImController.getInstance().showStatusCanvas();
        } else if (item.value.equals("mnuInvite")) {
            ImController.getInstance().showInviteFriend();
        } else if (item.value.equals("mnuAddContact")) {
            String jid;
            RosterList currentGroup = RosterStore.getInstance().getGroup(groupIndex);
            if (currentGroup == null || !currentGroup.title.equals("Others")) {
                chatManager.showAddContact();
            } else {
                // The display name is read before the contact is removed from "Others" and the
                // store, because the friend request needs it afterwards. Outside the "Others"
                // group, the add-contact screen opens instead.
                jid = selectedItem.jid;

                String name = RosterStore.getInstance().getContact(jid).getDisplayName();
                RosterStore.getInstance().removeContactFromGroupByName("Others", jid);
                RosterStore.getInstance().removeContact(jid);

                YbConnection.getInstance().addFriend(jid, name);
            }
        } else if (item.value.indexOf("unread-msg-") != -1) {

            // Strips the 11-character prefix to leave the sender's jid.
            openChatWith(item.value.substring(11));
        } else if (item.value.equals("contactTrust")) {
            // The label written by onRightKey decides the value: "Show My #" sends 1, and anything
            // else sends 0.
            if (item.label.equals("Show My #")) {
                chatManager.imSession.setTrustedContact(selectedItem.jid, 1);
            } else {
                chatManager.imSession.setTrustedContact(selectedItem.jid, 0);
            }
        } else if (item.value.equals("manageGroup")) {
            // Every group becomes a check-list entry, pre-checked when the selected contact
            // already belongs to it.
            String[] selectedGroups = RosterStore.getInstance().getGroupNamesOf(selectedItem.jid);

            Vector groups = RosterStore.getInstance().groups;
            int groupSize = groups.size();

            Vector groupItems = new Vector();
            RoomMemberItem groupItem;
            for (int i = 0; i < groupSize; i++) {
                RosterList group = (RosterList) groups.elementAt(i);
                groupItem = new RoomMemberItem(group.title, null, 0);
                for (int k = 0; k < selectedGroups.length; k++) {
                    if (selectedGroups[k].equals(group.title)) {
                        groupItem.checked = true;
                        break;
                    }
                }
                groupItems.addElement(groupItem);
            }
            //open group list
            ImController.getInstance().showCheckList("Group Management", groupItems, selectedItem.jid);

        } else if (item.value.equals("ignorelist")) {
            RosterStore store = RosterStore.getInstance();
            // Collects ignored contacts whose jid contains "@" plus the session domain, each
            // unchecked and carrying its jid in label2.
            Enumeration e = store.contacts.keys();
            Vector ignoreContacts = new Vector();
            while (e.hasMoreElements()) {
                String jid = (String) e.nextElement();
                Contact contact = (Contact) store.contacts.get(jid);
                if (contact.ignored) {
                    String alias = contact.getDisplayName();

                    if (jid.indexOf("@" + chatManager.imSession.domain) != -1) {
                        RoomMemberItem info = new RoomMemberItem(alias, null, 0);
                        info.label2 = jid;
                        info.checked = false;
                        ignoreContacts.addElement(info);
                    }
                }
            }
            chatManager.showIgnoreList(ignoreContacts);
        } else if (item.value.equals("group")) {

            // Lists every group unchecked, for the selected contact.
            Vector groups = RosterStore.getInstance().groups;
            int groupSize = groups.size();

            Vector groupItems = new Vector();
            RoomMemberItem groupItem;
            for (int i = 0; i < groupSize; i++) {
                RosterList group = (RosterList) groups.elementAt(i);
                groupItem = new RoomMemberItem(group.title, null, 0);
                groupItems.addElement(groupItem);
            }
            //open group list
            ImController.getInstance().showCheckList("Group List", groupItems, selectedItem.jid);

        } else if (item.value.equals("contacts")) {
            Vector contactItems = new Vector();
            RoomMemberItem contactItem;
            RosterStore store = RosterStore.getInstance();
            Hashtable contacts = store.contacts;
            Enumeration enumeration = contacts.keys();

            while (enumeration.hasMoreElements()) {
                String jid = (String) enumeration.nextElement();
                // Includes each contact for which isContactInGroup returns true with the session
                // domain. Presence 0 adds an "(offline)" suffix, and the icon is derived from
                // presence.
                if (store.isContactInGroup(jid, chatManager.imSession.domain)) {
                    Contact contact = (Contact) contacts.get(jid);
                    String contactName = contact.getDisplayName();
                    if (contact.presence == 0) {
                        contactName += "(offline)";

                    }
                    contactItem = new RoomMemberItem(contactName, TrafficStatusCanvas.createIcon(contact.presence), 0);
                    contactItem.label2 = contact.jid;
                    contactItems.addElement(contactItem);
                }
            }
            ImController.getInstance().showCheckList("Contact List", contactItems, selectedItem.jid);

        } else if (item.value.equals("SharePhoto")) {

            // When the blog alias is empty, a request carrying the mobile number is sent before
            // the photo screen opens for the selected contact.
            if ((chatManager.imSession.blogAlias.equals(""))) {
                String mail = chatManager.imSession.mobileNumber;
                chatManager.imSession.sendString("BLOG|GETALIAS|" + mail + "|");
            }
            PhotoCaptureScreen.getInstance().showPhotoScreen("SharePhoto", selectedItem.jid);
        }
    }
}
