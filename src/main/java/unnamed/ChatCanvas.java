/*
 * Shows one chat conversation at a time inside the window manager. When it is the current item it
 * fills almost the whole screen with a contact header and a column of message boxes; otherwise it
 * paints itself as a 40x40 icon in the manager's grid. The conversation list, each conversation's
 * selected message and its first drawn message live in MessageStore's groups. Paint reads them on
 * every frame and the key handlers change them between frames, and paint also moves the first
 * drawn message forward to keep the highlighted one in view. Left and right switch conversations,
 * up and down move the highlight or scroll an oversized message, fire opens a text box for
 * sending, buzzing, copying, pasting or inserting emoticons, and the soft keys open the menu or
 * close the chat.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Keys, painting and text-box commands all work on the conversation at selectedIndex. Paint copies
 * state from it into currentConversation, highlightedMessage, messageCount and currentContact, and
 * the key handlers and menu actions then read those copies, so they reflect the last painted
 * frame.
 */
public final class ChatCanvas extends MenuScreen implements CommandListener {
    private TextBox inputBox;
    private ImController chatApp;
    
    /**
     * Index into MessageStore's conversationList of the conversation shown. The left and right
     * keys keep it between 0 and size minus one, and the close action steps it back after a
     * removal.
     */
    public int selectedIndex;
    private MessageStore conversations;
    private FieldGroup currentConversation;
    private Contact currentContact;
    
    /**
     * Copy of the conversation's selectedMessage, which is the message drawn in full with the
     * highlighted fill.
     */
    private int highlightedMessage;
    
    private int messageCount;
    /**
     * Geometry of the message area, recomputed by each full paint from the header height and then
     * used by the message loop and the scrollbar.
     */
    private int contentY;
    private int contentX;
    private int contentHeight;
    private int contentWidth;
    /**
     * Vertical shift, zero or negative, applied to every message box while a highlighted message
     * too tall for the area is being scrolled. The up and down keys change it by one mono font
     * height.
     */
    private int scrollOffset = 0;
    /**
     * Set when the highlighted message is already the first one drawn and still overflows the
     * area. While it is set, the up and down keys change scrollOffset instead of the highlight.
     */
    private boolean scrolledPastTop = false;
    
    private String currentUser;
    /**
     * After painting, holds the index of the last message box drawn. It is compared with
     * highlightedMessage to tell whether the highlight fell below the visible boxes.
     */
    private int firstMessage;
    private Image defaultAvatar;
    /**
     * Left x of the status text, moved one pixel left per paint so an over-long status scrolls
     * across the header.
     */
    private int statusX;
    
    private javax.microedition.lcdui.List chooserList;
    

    public ChatCanvas(int x, int y, int width, int height) {
        super(2, y, width, height);
        chatApp = ImController.getInstance();
        conversations = MessageStore.getInstance();
        
        this.selectedIndex = 0;
        currentUser = ImController.getInstance().userId;
        // Starting value only; paint recomputes contentHeight from the header before drawing.
        contentHeight = height * 70 / 100;
        
        rootMenu = new ViewContainer(0, 0);
        currentMenu = rootMenu;
        
        defaultAvatar = ImageCache.getInstance().loadImage("avatar", false, true);
        activate();
    }

    public final void deactivate() {
        super.deactivate();
    }

    /**
     * Draws the full view when this canvas is current and the icon otherwise. The order of steps
     * matters: header and frames first, then a header clip for the status text, then the clip is
     * reset and set to the message area so boxes cannot draw over the header, and finally it is
     * reset again before the menu is drawn on top.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);

        if (isCurrent()) {
            graphics.setColor(theme.getInt("CHAT_BG_FILL"));
            graphics.fillRoundRect(this.x, y, width, height, 5, 5);

            contentX = this.x + 5;
            contentWidth = width - 10;
            int y = this.y + 5;

            // Two mono lines minus 4, plus 8 pixels of padding. With a 12-pixel font that is 24 -
            // 4 + 8 = 28 pixels.
            int headerHeight = ((Theme.fontMono.getHeight() << 1) - 4) + 8;

            graphics.setColor(theme.getInt("CHAT_FILL1"));
            graphics.fillRect(contentX - 2, y - 2, contentWidth + 4, headerHeight + 4);

            graphics.setColor(theme.getInt("CHAT_FILL2"));
            graphics.fillRect(contentX, y, contentWidth, headerHeight);

            graphics.setColor(theme.getInt("CHAT_BORDER"));
            graphics.drawRect(contentX, y, contentWidth - 1, headerHeight - 1);

            // Leaves room for the header, its 10-pixel gap and the margins. With height 300 and a
            // 28-pixel header the area is 300 - 2 - 48 = 250 pixels tall.
            contentHeight = height - 2 - (headerHeight + 20);
            this.contentY = y + headerHeight + 10;
            
            graphics.setColor(theme.getInt("CHAT_FILL1"));
            graphics.fillRect(contentX - 2, this.contentY - 2, contentWidth + 4, contentHeight + 4);

            graphics.setColor(theme.getInt("CHAT_FILL2"));
            graphics.fillRect(contentX, this.contentY, contentWidth, contentHeight);

            graphics.setColor(theme.getInt("CHAT_BORDER"));
            graphics.drawRect(contentX, this.contentY, contentWidth - 1, contentHeight - 1);

            int conversationCount = this.conversations.conversationList.size();

            if (conversationCount > 0) {
                graphics.setColor(theme.getInt("CHAT_TRIANGLE"));
                int arrowX = contentX - 2;
                int arrowY = this.contentY - 10;
                // The left arrow appears only when there is an earlier conversation, and the right
                // arrow below only when a later one exists, matching what onLeftKey and onRightKey
                // allow.
                if (this.selectedIndex != 0) {
                    graphics.fillTriangle(arrowX, arrowY + 5, arrowX + 5, arrowY, arrowX + 5, arrowY + 10);
                }

                arrowX = contentX + contentWidth - 4;
                if (this.selectedIndex < conversationCount - 1) {
                    graphics.fillTriangle(arrowX + 5, arrowY + 5, arrowX, arrowY, arrowX, arrowY + 10);
                }

                this.currentConversation = this.conversations.conversationAt(this.selectedIndex);
                this.highlightedMessage = this.currentConversation.selectedMessage;
                this.messageCount = this.currentConversation.fields.size();
                // index is the first message drawn; paint may move it forward further down to keep
                // the highlighted message visible.
                this.firstMessage = this.currentConversation.index;
                String jid = this.currentConversation.name;
                this.currentContact = RosterStore.getInstance().getContact(jid);
                if (this.currentContact == null) {
                    // the partner is no longer in the roster: shown by its id
                    this.currentContact = new Contact();
                    this.currentContact.jid = jid;
                }
                
                // Header text starts after the avatar, so the width of whichever avatar will be
                // drawn decides the offset. The default avatar is used when the contact has none
                // or avatars are turned off.
                int avatarWidth = defaultAvatar.getWidth();
                if (this.currentContact.avatar != null && this.chatApp.showAvatar) {
                    avatarWidth = this.currentContact.avatar.getWidth();
                }

                graphics.setFont(Theme.fontSmallBold);
                graphics.setColor(theme.getInt("CHAT_INFO_TEXT"));

                // Draw the nick
                graphics.drawString(this.currentContact.getDisplayName(), contentX + 5 + avatarWidth, y + 3, Graphics.TOP | Graphics.LEFT);

                // Draw the status, scrolling it when it does not fit
                graphics.setFont(Theme.fontMono);
                int statusWidth = graphics.getFont().stringWidth(this.currentContact.statusText);

                // A status wider than the room beside the avatar moves left one pixel per paint
                // until its right end reaches contentX + 5, then jumps back to start at the right
                // edge. A status that fits sits right after the avatar.
                if (statusWidth > contentWidth - avatarWidth - 6) {
                    if (contentX + 5 < this.statusX + statusWidth) {
                        this.statusX--;
                    } else {
                        this.statusX = contentX + contentWidth;
                    }
                } else {
                    this.statusX = contentX + 5 + avatarWidth;
                }

                // Clips to the header so the scrolling status is cut at the header border; the
                // next step restores the full screen before the avatar and presence icon are
                // drawn.
                graphics.clipRect(contentX, y, contentWidth, headerHeight);
                EmoticonRegistry.getInstance();
                EmoticonRegistry.drawText(this.currentContact.statusText, this.statusX, y + 3 + Theme.fontSmallBold.getHeight(), graphics);

                graphics.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
                if (this.currentContact.avatar != null && this.chatApp.showAvatar) {
                    graphics.drawImage(this.currentContact.avatar, contentX + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(this.defaultAvatar, contentX + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                }

                PresenceIcons.getInstance().paintStatus(this.currentContact, graphics, this.width - 30, y, this.chatApp.imSession.domain);
                this.contentY += 2;

                // Messages are clipped to the inner message area, so boxes that run past it are
                // cut off.
                graphics.setClip(contentX + 2, this.contentY, contentWidth - 4, contentHeight - 4);

                graphics.setFont(Theme.fontMono);
                int fontHeight = graphics.getFont().getHeight();
                // Each message row gets at least 16 pixels even with a smaller font, and box
                // heights and row positions both use this value.
                fontHeight = fontHeight > 16 ? fontHeight : 16;
                if (this.messageCount > 0) {
                    int boxY = this.scrollOffset + this.contentY;

                    for (int i = this.currentConversation.index; i < this.messageCount; ++i) {
                        ColorSetting entry = (ColorSetting) this.currentConversation.fields.elementAt(i);

                        // A message counts as incoming when its value does not contain the user's
                        // own id; only the text colour depends on this.
                        boolean incoming = entry.value.indexOf(this.chatApp.userId) == -1;
                        // options holds the message already split into display lines, and each one
                        // becomes one row of the box.
                        String[] lines = entry.options;
                        int lineCount = lines.length;
                        // The highlighted message shows all its lines; any other message is cut to
                        // its first three.
                        if (this.highlightedMessage == i) {
                            graphics.setColor(this.theme.getInt("CHAT_BOX_FILL_HIGHLIGHTED"));
                            // If the highlighted box would run past the bottom, either the drawn
                            // range moves down or, when the box is already first, scrolling mode
                            // starts. If it fits, any scrolling is ended.
                            if (boxY + lineCount * fontHeight + 4 > this.contentHeight + this.y + fontHeight) {
                                if (this.currentConversation.index != this.highlightedMessage) {
                                    // Restart drawing one message further down
                                    boxY = this.scrollOffset + this.contentY;
                                    // After the increment, the loop's ++i makes i equal to the new
                                    // index, so drawing restarts at the top from the next message
                                    // with the area cleared. This repeats until the highlighted
                                    // box fits or becomes the first one drawn.
                                    i = this.currentConversation.index;
                                    this.currentConversation.index++;

                                    graphics.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                                    graphics.fillRect(this.contentX, this.contentY, this.contentWidth, this.contentHeight - 4);
                                    continue;
                                }

                                // The highlighted message is first and still too tall, so
                                // scrolling mode starts, in which onUpKey and onDownKey move
                                // scrollOffset by one font height.
                                this.scrolledPastTop = true;
                            } else {
                                // The box fits again, so scrolling mode ends. If it had been on,
                                // onDownKey is called, and because the flag is already cleared it
                                // moves the highlight to the next message.
                                boolean wasScrolled = false;
                                if (this.scrolledPastTop) {
                                    wasScrolled = true;
                                }

                                this.scrollOffset = 0;
                                this.scrolledPastTop = false;
                                if (wasScrolled) {
                                    this.onDownKey();
                                }
                            }
                        } else {
                            lineCount = lineCount > 3 ? 3 : lineCount;
                            graphics.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                        }

                        // Box height is rows times row height; for example, 3 rows at 16 pixels
                        // give 48 pixels, and the next box starts 4 pixels below it.
                        int boxHeight = lineCount * fontHeight;
                        int boxWidth = this.contentWidth - 10;
                        int boxX = this.contentX + 2;
                        
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(this.theme.getInt("CHAT_BOX_BORDER"));
                        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(7829367);
                        graphics.drawLine(boxX + 2, boxY + boxHeight + 1, boxX + boxWidth - 2, boxY + boxHeight + 1);
                        if (incoming) {
                            graphics.setColor(this.theme.getInt("CHAT_TEXT_INCOMING"));
                        } else {
                            graphics.setColor(this.theme.getInt("CHAT_TEXT_OUTGOING"));
                        }

                        graphics.setFont(Theme.fontMono);

                        for (int j = 0; j < lineCount; ++j) {
                            String message = lines[j];

                            // Message
                            EmoticonRegistry.getInstance();
                            EmoticonRegistry.drawText(message, this.contentX + 5, boxY + 2 + fontHeight * j, graphics);
                        }

                        boxY += boxHeight + 4;
                        this.firstMessage = i;
                        // Drawing stops once the next box would start below the canvas height, so
                        // later messages are not drawn this frame.
                        if (boxY > this.height) {
                            break;
                        }
                    }

                    // When the highlight lies past the last drawn box, index jumps forward by the
                    // gap plus one so the next paint starts closer to it. For example, with last
                    // drawn 5 and highlighted 7, index goes up by 3.
                    if (this.highlightedMessage > this.firstMessage) {
                        int skipped = this.highlightedMessage - this.firstMessage;
                        this.firstMessage += skipped;
                        this.currentConversation.index += skipped + 1;
                    }

                    if (this.messageCount > 1) {
                        int trackHeight = this.contentHeight - 4;
                        // Thumb position and size are proportional to the message count. With a
                        // 246-pixel track, 10 messages and message 3 highlighted, the thumb starts
                        // 73 pixels down and is 24 pixels tall.
                        int thumbOffset = this.highlightedMessage * trackHeight / this.messageCount;
                        int trackY = this.contentY;
                        int trackX = this.contentX + this.contentWidth - 6;
                        int thumbHeight = trackHeight / this.messageCount;
                        graphics.setColor(this.theme.getInt("SCROLLBAR_FILL"));
                        graphics.fillRect(trackX, trackY, 4, trackHeight);
                        GraphicsUtil.fillGradientRect(trackX, trackY + thumbOffset, 4, thumbHeight, this.theme.getInt("SCROLLBAR_FILL_GRAD1"), this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, graphics);
                    }
                } else {
                    String emptyText = "No messages yet.";
                    graphics.setFont(Theme.fontMono);
                    int textWidth = graphics.getFont().stringWidth(emptyText);
                    graphics.setColor(this.theme.getInt("CHAT_INFO_TEXT"));
                    graphics.drawString(emptyText, (this.width - textWidth) / 2, this.height / 2, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setFont(Theme.fontMono);
                int textWidth = graphics.getFont().stringWidth("No Conversation yet");
                graphics.setColor(theme.getInt("CHAT_INFO_TEXT"));
                graphics.drawString("No Conversation yet", (width - textWidth) / 2, height / 2, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);

            if (menuOpen) {
                drawMenu(graphics, this.x, null);
            }
        } else {
            // When not current, the canvas takes the manager's next grid cell, advances the
            // manager's column for the next item and paints its icon in a 40x40 box.
            iconX = this.manager.columnX;
            iconY = this.manager.rowY;
            this.setPosition(iconX, iconY);
            this.manager.advanceColumn();
            this.setSize(40, 40);
            graphics.drawImage(this.icon, this.x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
        }

        super.deactivate();
    }

    /**
     * Looks the conversation up again on each call instead of using the group cached by paint.
     */
    private FieldGroup getCurrentConversation() {
        return MessageStore.getInstance().conversationAt(selectedIndex);
    }

    public final void onLeftKey() {
        if (menuOpen) {
            goToParentMenu();
            return;
        }
        
        // Moves to the previous conversation and, if the store does not report it as read, marks
        // it read and refreshes the chat ticker. At the first conversation the key does nothing.
        if (selectedIndex > 0) {
            this.selectedIndex--;
            currentUser = MessageStore.getInstance().conversationAt(selectedIndex).name;
            
            if (!MessageStore.getInstance().isRead(currentUser)) {
                MessageStore.getInstance().markRead(currentUser);
                ImController.getInstance().updateChatTicker();
            }
        }
    }

    public final void onRightKey() {
        if (menuOpen) {
            activateSelected();
            return;
        }
        
        // Moves to the next conversation with the same read handling; at the last conversation the
        // key does nothing.
        if (this.selectedIndex < this.conversations.conversationList.size() - 1) {
            this.selectedIndex++;
            currentUser = MessageStore.getInstance().conversationAt(selectedIndex).name;
            
            if (!MessageStore.getInstance().isRead(currentUser)) {
                MessageStore.getInstance().markRead(currentUser);
                ImController.getInstance().updateChatTicker();
            }
        }
    }

    /**
     * With the menu open this moves the menu selection. Otherwise it does nothing without
     * conversations, and it either scrolls an oversized message or moves the highlight up.
     */
    public final void onUpKey() {
        if (menuOpen) {
            selectPrevious();
            return;
        }
        if (this.getConversationCount() == 0) {
            return;
        }

        // In scrolling mode the box moves down one mono font height per press until scrollOffset
        // is back to 0. The next press then clears the mode and recurses once to move the
        // highlight up.
        if (this.scrolledPastTop) {
            if (this.scrollOffset < 0) {
                this.scrollOffset += Theme.fontMono.getHeight();
            } else {
                this.scrolledPastTop = false;
                this.onUpKey();
            }
        } else if (this.highlightedMessage > 0 && this.messageCount > 0) {
            FieldGroup conversation = this.conversations.conversationAt(this.selectedIndex);
            conversation.selectedMessage--;
            this.highlightedMessage = conversation.selectedMessage;
            // Pulls the first drawn message back to the highlight when the highlight moves above
            // the drawn range, so paint starts from it.
            if (this.highlightedMessage < this.conversations.conversationAt(this.selectedIndex).index) {
                this.conversations.conversationAt(this.selectedIndex).index = this.highlightedMessage;
            }
        }

        int size = this.conversations.conversationAt(this.selectedIndex).fields.size();
        // Leaving the last message clears active; onDownKey sets it again when the highlight
        // reaches the last one.
        if (this.highlightedMessage != size - 1) {
            this.currentConversation.active = false;
        }
    }

    public final void onDownKey() {
        if (menuOpen) {
            selectNext();
            return;
        }
        
        // In scrolling mode each press lifts the highlighted box by one mono font height; paint
        // ends the mode and moves on once the box fits.
        if (this.scrolledPastTop) {
            this.scrollOffset -= Theme.fontMono.getHeight();
        } else if (this.getConversationCount() > 0) {
            int size = this.conversations.conversationAt(this.selectedIndex).fields.size();
            // The highlight stops at the last message, which is at index size - 1.
            if (this.highlightedMessage < size - 1) {
                FieldGroup conversation = this.conversations.conversationAt(this.selectedIndex);
                conversation.selectedMessage++;
                this.highlightedMessage = conversation.selectedMessage;
                if (this.highlightedMessage == size - 1) {
                    conversation.active = true;
                }
            }
        }
    }

    public final void onFireKey() {
        if (menuOpen) {
            confirmSelection();
            return;
        }
        showInputBox();
    }
    
    /**
     * Does nothing when there are no conversations. The text box is built once, holds up to 300
     * characters and is kept until Back or onRemove drops it, so its text survives trips to the
     * emoticon list.
     */
    private void showInputBox() {
        if (this.getConversationCount() == 0) {
            return;
        }
        if (inputBox == null) {
            inputBox = new TextBox("Chat", "", 300, TextField.ANY);
            inputBox.addCommand(new Command("Send", "Send", Command.OK, 1));
            inputBox.addCommand(new Command("Back", "Back", Command.BACK, 1));
            // Every command except Back has type OK, so commandAction tells them apart by their
            // short labels; this one reaches the final OK branch there.
            inputBox.addCommand(new Command("Insert", "Insert YehBA* Smileys", Command.OK, 1));
            inputBox.addCommand(new Command("Buzz", "Buzz!", Command.OK, 1));
            inputBox.addCommand(new Command("Copy", "Copy", Command.OK, 1));
            inputBox.addCommand(new Command("Paste", "Paste", Command.OK, 1));
            inputBox.setCommandListener(this);
        }
        chatApp.showScreen(inputBox);
    }

    public final void onLeftSoftKey() {
        if (menuOpen) {
            confirmSelection();
            return;
        }
        
        openMenu();
    }
    
    /**
     * Refreshes the ticker, then removes this canvas from the manager by its title and moves focus
     * to the last item.
     */
    private void closeChat() {
        ImController.getInstance().updateChatTicker();
        this.manager.removeItem(this.title, true);
        this.manager.focusLastItem();
    }

    public final void onRightSoftKey() {
        if (menuOpen) {
            closeMenu();
            return;
        }
        
        closeChat();
    }

    public final void onThemeChanged() {
    }

    /**
     * Disables the canvas and drops the text box, so a later open builds a new one.
     */
    public final void onRemove() {
        this.enabled = false;
        inputBox = null;
    }

    /**
     * Reuses the focused layout to resize the canvas to the new screen.
     */
    public final void onScreenSizeChanged() {
        this.onFocusGained();
    }

    /**
     * Handles commands from both the chat text box and the emoticon list, telling the two apart by
     * the displayable's type.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof TextBox) {
            if (command.getCommandType() == Command.OK) { //OK, Select
                if (command.getLabel().equals("Send")) {
                    String msg = inputBox.getString();

                    if (msg.length() > 0) {
                        String to = getCurrentConversation().name;

                        RosterStore store = RosterStore.getInstance();
                        Contact contact = store.getContact(to);
                        // The message goes to the bare id, or to id/resource when the roster
                        // contact has a non-empty active resource. An empty message is not sent,
                        // but the box still closes and is cleared.
                        String resource = contact == null ? "" : contact.activeResource;

                        if (!resource.equals("")) {
                            to += "/" + resource;
                        }

                        chatApp.sendChatMessage(to, msg);
                    }

                    chatApp.enterFullScreen();
                    inputBox.setString("");
                } else if (command.getLabel().equals("Copy")) {
                    // Copy and Paste share chatApp.lastText. Paste appends it to the end of the
                    // current text, and both return to the text box.
                    chatApp.lastText = inputBox.getString();
                    showInputBox();
                } else if (command.getLabel().equals("Paste")) {
                    inputBox.insert(chatApp.lastText, inputBox.size());
                    showInputBox();
                } else if (command.getLabel().equals("Buzz")) {
                    // Buzz uses the same addressing as Send and returns to full screen without
                    // clearing the typed text.
                    String jid = getCurrentConversation().name;

                    RosterStore store = RosterStore.getInstance();
                    Contact contact = store.getContact(jid);
                    String resource = contact == null ? "" : contact.activeResource;

                    if (!resource.equals("")) {
                        jid += "/" + resource;
                    }

                    chatApp.sendBuzz(jid);
                    chatApp.enterFullScreen();
                } else {
                    // Shows the emoticon list with this canvas as its listener, so the chosen
                    // entry comes back through the List branch below.
                    chooserList = chatApp.getEmoticonList();
                    chooserList.setCommandListener(this);
                    chatApp.showScreen(chooserList);
                }
            } else if (command.getCommandType() == Command.BACK) { //Cancel, Back
                // Back drops the text box along with any typed text; the next fire builds a fresh
                // one.
                this.inputBox = null;
                chatApp.enterFullScreen();
            }
        } else if (displayable instanceof javax.microedition.lcdui.List) {
            if (command.getCommandType() == Command.BACK) { //Cancel, Back
                showInputBox();
            } else if (command.equals(javax.microedition.lcdui.List.SELECT_COMMAND)) {
                String selItem = chooserList.getString(chooserList.getSelectedIndex());
                inputBox.insert(selItem, inputBox.size());
                showInputBox();
            }
        }
    }


    /**
     * The focused layout is the full width minus 2 and 98% of the height, centred. On a 240x320
     * screen that is 238x313 at x 1, y 3.
     */
    public final void onFocusGained() {
        int width = this.manager.screenWidth - 2;
        int height = this.manager.screenHeight * 98 / 100;
        int y = (this.manager.screenHeight - height) / 2;
        this.setPosition((this.manager.screenWidth - width) / 2, y);
        this.setSize(width, height);
    }

    /**
     * Shrinks back to a 40x40 icon at the manager's current grid position.
     */
    public final void onFocusLost() {
        this.setSize(40, 40);
        iconX = this.manager.columnX;
        iconY = this.manager.rowY;
        this.setPosition(iconX, iconY);
    }

    public final void onKeyPressed(int code) {
    }
    
    private int getConversationCount() {
        return this.conversations.conversationList.size();
    }
    
    /**
     * Closes the menu first, then acts on the item's value. Values not matched below are ignored,
     * and so is contactInfo when there are no conversations.
     */
    public final void onItemSelected(MenuItem action) {
        this.closeMenu();
        String commandId;
        if ((commandId = action.value).equals("contactInfo") && this.getConversationCount() > 0) {
            // currentContact comes from the last paint, so this opens the contact shown in the
            // header.
            this.chatApp.showContactInfo(this.currentContact);
            return;
        }

        if (commandId.equals("close")) {
            int conversationSize = 0;
            if (this.getConversationCount() == 0) {
                this.chatApp.showRosterCanvas();
                this.closeChat();
                return;
            }
            FieldGroup conversation = MessageStore.getInstance().conversationAt(this.selectedIndex);

            RosterStore rosterStore = RosterStore.getInstance();
            Contact contact = rosterStore.getContact(conversation.name);
            // The conversation is removed under the roster contact's jid when the contact is
            // known, and otherwise under the conversation name.
            String userId = contact == null ? conversation.name : contact.jid;
            MessageStore.getInstance().removeConversation(userId);
            
            // The selection steps back one after a removal. When the first conversation was
            // removed it stays at 0, and if none are left the roster is shown and the chat closed.
            if (this.selectedIndex > 0) {
                --this.selectedIndex;
            } else {
                conversationSize = this.getConversationCount();
                if (conversationSize == 0) {
                    this.chatApp.showRosterCanvas();
                    this.closeChat();
                }
            }
        } else if (!commandId.equals("chat") && !commandId.equals("chat1")) {
            if (commandId.equals("chatRoom")) {
                this.chatApp.showChatRoom();
            } else {
                if (commandId.equals("chathistory") && this.getConversationCount() > 0) {
                    FieldGroup conversation = MessageStore.getInstance().conversationAt(this.selectedIndex);

                    Contact contact;
                    RosterStore rosterStore = RosterStore.getInstance();
                    contact = rosterStore.getContact(conversation.name);
                    String userId = contact == null ? conversation.name : contact.jid;

                    // History is synced for the same id form that the close action uses for
                    // removal.
                    this.chatApp.syncChatHistory(userId);
                    return;
                }
            }
        } else {
            this.showInputBox();
        }
    }
}
