/*
 * Shows the chat room picked by selectedRoom from the shared MessageStore. It draws a header with
 * the room icon, the name and a scrolling summary, then a clipped list of message bubbles and a
 * scroll thumb. Selection state is split between this canvas (selectedRoom, selectedMessage,
 * overflowing, scrollOffset) and each ContentPage (selectedMessage, firstVisibleMessage, visible).
 * The key handlers change that state and paint reads it back, and paint can also move
 * firstVisibleMessage forward. Fire opens a compose TextBox whose commands send over YbConnection
 * or switch to the color and smiley lists, and menu items run room actions.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Chat room screen: draws the selected room's header and its messages,
// and handles composing, font colors and the room menu actions.
public final class ChatRoomCanvas extends MenuScreen implements CommandListener {
    /**
     * Returns a 20x20 mutable image filled with the given RGB value, used as the swatch beside
     * each entry in the font color list.
     */
    private static Image createSwatch(int color) {
        Image swatch = Image.createImage(20, 20);
        Graphics swg = swatch.getGraphics();
        swg.setColor(color);
        swg.fillRect(0, 0, 20, 20);
        return swatch;
    }

    private ImController chatUi;
    private List colorList;
    private TextBox inputBox;
    private List insertList;
    /**
     * Kept within 0..roomCount()-1 by the left and right keys while rooms exist.
     */
    public int selectedRoom;  // selected room index
    /**
     * True while the selected message is taller than the panel; up and down then change
     * scrollOffset instead of the selection.
     */
    private boolean overflowing = false;

    // Draw-time derived values
    private int boxX;
    private int boxW;
    private int listTop;
    private int textX;
    /**
     * The constructor sets this to 70% of the height, but paint replaces it with a header-based
     * value on every full draw.
     */
    private int panelHeight;   // height of the message panel

    private MessageStore roomManager;
    /**
     * Set only by paint, so onUpKey and the "roompage" menu action use the room fetched by the
     * latest paint.
     */
    private ContentPage currentRoom;
    private int messageCount;
    // Draw loop scratch variable
    private int nextIndex;

    /**
     * Copy of the room's own selectedMessage, refreshed on each paint and by the up and down keys.
     */
    private int selectedMessage;
    /**
     * After the draw loop this holds the index of the last bubble drawn, which decides whether
     * firstVisibleMessage must move on.
     */
    private int firstVisible;
    // Scroll offset inside an oversized selected message
    private int scrollOffset = 0;

    /**
     * The x argument is not passed on: the canvas always starts at x 2 with the given y, width and
     * height, and the controller and store singletons are captured once here.
     */
    public ChatRoomCanvas(int x, int y, int w, int h) {
        super(2, y, w, h);
        this.chatUi = ImController.getInstance();
        this.roomManager = MessageStore.getInstance();
        this.selectedRoom = 0;

        // Message panel starts at 70% of the screen's height
        this.panelHeight = this.height * 70 / 100;

        // Initialize UI helpers
        this.rootMenu = new ViewContainer(0, 0);
        // The menu cursor starts at the empty root container.
        this.currentMenu = this.rootMenu;

        // The first entry, "default ", has no swatch. Each entry's label, trailing space included,
        // is later stored as roomTextColor and compared literally when a message is sent.
        if (this.colorList == null) {
            this.colorList = new List("Chat room font Color", Choice.IMPLICIT);
            this.colorList.addCommand(new Command("Back", Command.BACK, 1));
            this.colorList.append("default ", null);
            this.colorList.append("blue ", createSwatch(153));
            this.colorList.append("green ", createSwatch(6736896));
            this.colorList.append("pink ", createSwatch(16751052));
            this.colorList.append("gold ", createSwatch(10066176));
            this.colorList.append("gray ", createSwatch(10066329));
            this.colorList.append("maroon ", createSwatch(10027008));
        }
        // Both SELECT and Back from this list reach commandAction, which tells it apart from the
        // smiley list by its title.
        this.colorList.setCommandListener(this);

        this.activate();
    }

    public final void deactivate() {
        super.deactivate();
    }

    /**
     * Draws either the collapsed icon or the full room view, and calls super.deactivate() at the
     * end of both paths. Besides drawing, it writes state: textX for the marquee,
     * currentRoom.firstVisibleMessage, scrollOffset and overflowing. So each repaint can change
     * what the next one shows.
     */
    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        // If canvas is not active, draw icon only
        if (!this.isCurrent()) {
            // Collapse to the manager's icon position
            this.iconX = this.manager.columnX;
            this.iconY = this.manager.rowY;
            this.setPosition(this.iconX, this.iconY);
            // The slot is read before advanceColumn is called, so this icon takes the manager's
            // current column and row.
            this.manager.advanceColumn();
            this.setSize(40, 40);
            g.drawImage(this.icon, this.x + 8, this.y + 8, Graphics.TOP | Graphics.LEFT);
            super.deactivate();
            return;
        }
        // Refresh message panel height
        this.panelHeight = this.height * 70 / 100;
        // Clear background
        g.setColor(this.theme.getInt("CHAT_BG_FILL"));
        g.fillRoundRect(this.x, this.y, this.width, this.height, 5, 5);
        // Draw chatroom
        int groupCount = this.roomManager.getGroups().size();
        // With no groups, groupAt is never called and the else branch draws the notice instead.
        if (groupCount > 0) {
            // Fetch current room and draw the room header
            this.currentRoom = this.roomManager.groupAt(this.selectedRoom);
            // The selection and scroll values are read from the room each frame, so every room
            // keeps its own position when the left and right keys switch between rooms.
            this.selectedMessage = this.currentRoom.selectedMessage;
            this.messageCount = this.currentRoom.children.size();
            this.firstVisible = this.currentRoom.firstVisibleMessage;
            this.boxX = this.x + 5;
            this.boxW = this.width - 12;
            int offsetY = this.y + 5;
            // Header height with two label rows + padding
            int boxHeight = Theme.fontSmallBold.getHeight() * 2 + 5;
            // Ensure minimum header height
            if (boxHeight < 30) { boxHeight = 30; }
            // Outer frame of the header
            g.setColor(this.theme.getInt("CHAT_FILL1"));
            // The outer frame is 2 px larger than the inner box on every side.
            g.fillRect(this.boxX - 2, offsetY - 2, this.boxW + 4, boxHeight + 4);
            // Fill inner box of the header
            g.setColor(this.theme.getInt("CHAT_FILL2"));
            g.fillRect(this.boxX, offsetY, this.boxW, boxHeight);
            // Border of the inner box
            g.setColor(this.theme.getInt("CHAT_BORDER"));
            g.drawRect(this.boxX, offsetY, this.boxW - 1, boxHeight - 1);
            // Room icon, or the screen icon when none is loaded
                Image grpIcon = this.currentRoom.url == null ? null : ImageCache.getInstance().loadImage(this.currentRoom.url, false, false);
                if (grpIcon != null) {
                    g.drawImage(grpIcon, this.boxX + 2, offsetY + 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.icon, this.boxX + 2, offsetY + 3, Graphics.TOP | Graphics.LEFT);
                }
            // Room name, centered
            String groupName = this.currentRoom.name;
            g.setFont(Theme.fontSmallBold);
            // Example: boxX 7, boxW 228 and a name 60 px wide give 7 + (7 + 228 - 60) / 2 = 94.
            int groupNameX = this.boxX + (this.boxX + this.boxW - g.getFont().stringWidth(groupName)) / 2;
            int groupNameY = offsetY + 3;
            g.drawString(groupName, groupNameX, groupNameY, Graphics.TOP | Graphics.LEFT);
            // Room summary with marquee scrolling if too wide
            String summary = this.currentRoom.summary;
            int summaryWidth = g.getFont().stringWidth(summary);
            int contentWidth = this.boxW - 6;
            // textX survives across paints, so the summary moves 1 px left per frame. Example:
            // boxX 7, boxW 228 and a 300 px summary: starting from 0, textX falls until 12 >=
            // textX + 300, that is textX = -288, and then jumps to 235.
            if (summaryWidth > contentWidth) {
                if (this.boxX + 5 >= this.textX + summaryWidth) {
                    // Reset marquee to the right of the visible area
                    this.textX = this.boxX + this.boxW;
                } else {
                    // Advance marquee scroll leftward by 1px
                    this.textX--;
                }
            } else {
                // Pin text to the left edge
                this.textX = this.boxX + 5;
            }
            // Clip to inner box bounds, draw summary below name
            g.clipRect(this.boxX, offsetY, this.boxW, boxHeight);
            int summaryY = offsetY + Theme.fontSmallBold.getHeight() + 3;
            g.drawString(summary, this.textX, summaryY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
            // Message area layout
            this.panelHeight = this.height - 2 - (boxHeight + 20);
            this.listTop = offsetY + boxHeight + Theme.fontSmallBold.getHeight();
            g.setColor(this.theme.getInt("CHAT_FILL1"));
            g.fillRect(this.boxX - 2, this.listTop - 2, this.boxW + 4, this.panelHeight + 4);
            g.setColor(this.theme.getInt("CHAT_FILL2"));
            g.fillRect(this.boxX, this.listTop, this.boxW, this.panelHeight);
            // Border of the message area
            g.setColor(this.theme.getInt("CHAT_BORDER"));
            g.drawRect(this.boxX, this.listTop, this.boxW - 1, this.panelHeight - 1);
            // Navigation arrows when multiple rooms are open
            g.setColor(this.theme.getInt("CHAT_TRIANGLE"));
            int arrowCenterY = this.y + 36;
            int arrowStartX = this.boxX - 2;
            int arrowEndX = this.boxX + this.boxW - 4;
            // The arrows mirror the key limits: left only when a lower room index exists, right
            // only when a higher one does.
            if (this.selectedRoom != 0) g.fillTriangle(arrowStartX, arrowCenterY + 5, arrowStartX + 5, arrowCenterY, arrowStartX + 5, arrowCenterY + 10);
            if (this.selectedRoom < this.roomCount() - 1) g.fillTriangle(arrowEndX + 5, arrowCenterY + 5, arrowEndX, arrowCenterY, arrowEndX, arrowCenterY + 10);
            // Open message list region
            this.listTop += 2;
            g.setClip(this.boxX + 2, this.listTop, this.boxW - 4, this.panelHeight - 4);
            g.setFont(Theme.fontMono);
            int fh = g.getFont().getHeight();
            // Each text line takes at least 16 px, even with a smaller font.
            int lineH = fh > 16 ? fh : 16;
            if (this.messageCount > 0) {
                // scrollOffset is 0 or negative, so while it is below zero it shifts the whole
                // list upward to reveal the lower lines of an oversized selected message.
                int y = this.scrollOffset + this.listTop;
                this.nextIndex = this.currentRoom.firstVisibleMessage;
                while (this.nextIndex < this.messageCount) {
                    ColorSetting message = (ColorSetting) this.currentRoom.children.elementAt(this.nextIndex);
                    message.value.indexOf(this.chatUi.userId);
                    // options holds the message's lines already split, and each bubble is sized
                    // from how many there are.
                    String[] lines = message.options;
                    int lineCount = lines.length;
                    boolean truncated = false;
                    // Determine selection highlight and overflow state
                    if (this.selectedMessage == this.nextIndex) {
                        // Draw selection highlight bubble behind selected message
                        g.setColor(this.theme.getInt("CHAT_BOX_FILL_HIGHLIGHTED"));
                        int bubbleBottom = y + lineCount * lineH;
                        // Example: panelHeight 268, this.y 0 and lineH 16 give a limit of 274; a
                        // selected bubble ending past that does not fit.
                        int overflowLimit = this.panelHeight + this.y + lineH - 10;
                        if (bubbleBottom > overflowLimit) {
                            // If the selected message is not yet the first one visible,
                            // firstVisibleMessage moves up by one and the panel is cleared.
                            // nextIndex is set to the old first index and then incremented, so it
                            // equals the new first index and drawing restarts from the top. This
                            // repeats until the bubble fits or the selected message is first.
                            if (this.currentRoom.firstVisibleMessage != this.selectedMessage) {
                                // Scroll the list down by one message and redraw from the top
                                y = this.scrollOffset + this.listTop;
                                this.nextIndex = this.currentRoom.firstVisibleMessage;
                                this.currentRoom.firstVisibleMessage++;
                                g.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                                g.fillRect(this.boxX, this.listTop, this.boxW, this.panelHeight - 4);
                                this.nextIndex++;
                                continue;
                            }
                            // The selected message alone does not fit
                            this.overflowing = true;
                        } else {
                            // Once the bubble fits, the offset returns to 0. If it was overflowing
                            // before, onDownKey runs with overflowing already cleared, so with the
                            // menu closed it moves the selection to the next message if there is
                            // one.
                            boolean prevOverflow = this.overflowing;
                            this.scrollOffset = 0;
                            this.overflowing = false;
                            if (prevOverflow) this.onDownKey();
                        }
                    } else {
                        // Smaller bubble height for non-selected messages
                        if (lineCount > 2) { lineCount = 2; truncated = true; }
                        g.setColor(this.theme.getInt("CHAT_BOX_FILL_NORMAL"));
                    }
                    // Background + border for the message bubble
                    int bubbleH = lineCount * lineH;
                    int rw = this.boxW - 10;
                    int rx = this.boxX + 2;
                    g.fillRect(rx, y, rw, bubbleH);
                    g.setColor(this.theme.getInt("CHAT_BOX_BORDER"));
                    g.drawRect(rx, y, rw, bubbleH);
                    // Shadow under the message bubble
                    g.setColor(7829367);
                    g.drawLine(rx + 2, y + bubbleH + 1, rx + rw - 2, y + bubbleH + 1);
                    int textY = y;
                    g.setFont(Theme.fontMono);
                    g.setColor(message.getColor());
                    for (int m = 0; m < lineCount; m++) {
                        boolean addEllipsis = false;
                        String lineText = lines[m];
                        int textX = this.boxX + 5;
                        if (this.nextIndex != this.selectedMessage) {
                            if (truncated && m == 1) {
                                lineText = lineText + " ... ";
                                addEllipsis = true;
                            }
                        }
                        // Text line with emoticons
                        EmoticonRegistry.getInstance();
                        EmoticonRegistry.drawText(lineText, textX, textY, g);
                        textY += lineH;
                        if (addEllipsis) break;
                    }
                    // Advance y past this bubble
                    y += bubbleH + 4;
                    this.firstVisible = this.nextIndex;
                    // Drawing stops once y passes the canvas height; anything below the panel is
                    // already hidden by the clip.
                    if (y > this.height) break;
                    this.nextIndex++;
                }
                // Scroll the visible range to include the selected message
                if (this.selectedMessage > this.firstVisible) {
                    int scrollAmount = this.selectedMessage - this.firstVisible;
                    this.firstVisible += scrollAmount;
                    this.currentRoom.firstVisibleMessage += scrollAmount + 1;
                }
                // The full-screen clip is restored before the scrollbar and menu are drawn.
                g.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
                // Scroll thumb for multi-message lists
                if (this.messageCount > 1) {
                    int panelH = this.panelHeight - 4;
                    int thumbOffset = this.selectedMessage * panelH / this.messageCount;
                    int thumbTop = this.listTop;
                    int thumbRight = this.boxX + this.boxW - 6;
                    int thumbHeight = panelH / this.messageCount;
                    // Scrollbar track
                    g.setColor(this.theme.getInt("SCROLLBAR_FILL"));
                    g.fillRect(thumbRight, thumbTop, 4, panelH);
                    // Gradient thumb
                    GraphicsUtil.fillGradientRect(thumbRight, thumbTop + thumbOffset, 4, thumbHeight,
                        this.theme.getInt("SCROLLBAR_FILL_GRAD1"),
                        this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
                }
            }
            // Draw popup menu on top if open
            if (this.menuOpen) {
                // The menu is drawn last so that it covers the message list.
                this.drawMenu(g, this.x, null);
            }
        } else {
            // No rooms: center "no chat room" message
            g.setFont(Theme.fontMono);
            int infoW = g.getFont().stringWidth("No Chat Room Joined");
            g.setColor(this.theme.getInt("CHATROOM_INFO_TEXT"));
            // The notice is centered horizontally; its top edge sits at half the height.
            g.drawString("No Chat Room Joined", (this.width - infoW) / 2, this.height / 2, Graphics.TOP | Graphics.LEFT);
        }
        super.deactivate();
    }

    /**
     * With the menu open, left and right both call activateSelected. Otherwise they change the
     * room within range, and the next paint loads that room's own selection.
     */
    public final void onLeftKey() {
        if (menuOpen) {
            activateSelected();
        } else {
            if (this.selectedRoom > 0) { this.selectedRoom--; }
        }
    }

    public final void onRightKey() {
        if (this.menuOpen) {
            activateSelected();
        } else {
            if (this.selectedRoom < this.roomCount() - 1) this.selectedRoom++;
        }
    }

    /**
     * Moves the selection toward older messages. At message 0 it does nothing, and with the menu
     * open it moves the menu cursor instead.
     */
    public final void onUpKey() {
        if (menuOpen) {
            selectPrevious();
        } else if (this.roomCount() > 0) {
            // Walk up through historical messages
            if (this.selectedMessage > 0) {
                // scrollOffset drops in steps of one mono font height. Example: with a 12 px font,
                // -24 goes to -12 and then 0, and the press after that clears overflowing and
                // recurses once, which steps the selection up.
                if (this.overflowing) {
                    // Continue scrolling the current oversized message upward first
                    if (this.scrollOffset < 0) {
                        this.scrollOffset += Theme.fontMono.getHeight();
                    } else {
                        // At top of current message: stop scrolling that message and step up
                        this.overflowing = false;
                        this.onUpKey();
                    }
                } else {
                    if (this.messageCount > 0) {
                        ContentPage room = this.roomManager.groupAt(this.selectedRoom);
                        room.selectedMessage--;
                        this.selectedMessage = room.selectedMessage;
                        // If the selection moves above the first visible message, the window
                        // follows it so the selection stays drawn.
                        if (this.selectedMessage < this.roomManager.groupAt(this.selectedRoom).firstVisibleMessage) {
                            this.roomManager.groupAt(this.selectedRoom).firstVisibleMessage = this.selectedMessage;
                        }
                    }
                }
            }
            // Leaving the latest message clears the room's "at latest" flag
            int count = this.roomManager.groupAt(this.selectedRoom).children.size();
            if (this.selectedMessage != count - 1) { this.currentRoom.visible = false; }
        }
    }

    public final void onDownKey() {
        if (menuOpen) {
            selectNext();
        } else if (this.roomCount() > 0) {
            // Step back down the message history toward the latest
            if (this.overflowing) {
                // Shift the visible window of the current message
                this.scrollOffset -= Theme.fontMono.getHeight();
            } else {
                int count = this.roomManager.groupAt(this.selectedRoom).children.size();
                // The selection stops at the last message, and reaching it sets the room's visible
                // flag.
                if (this.selectedMessage < count - 1) {
                    ContentPage room = this.roomManager.groupAt(this.selectedRoom);
                    room.selectedMessage++;
                    this.selectedMessage = room.selectedMessage;
                    if (this.selectedMessage == count - 1) { room.visible = true; }
                }
            }
        }
    }

    // Confirms the menu selection, or opens the compose box
    public final void onFireKey() {
        if (menuOpen) {
            confirmSelection();
        } else {
            showInputBox();
        }
    }

    // Lazily builds the compose box and shows it
    private void showInputBox() {
        if (this.inputBox == null) {
            // Holds up to 300 characters of any input. It is built once and reused until Back or
            // onRemove clears the field.
            this.inputBox = new TextBox("Chat", "", 300, TextField.ANY);
            // commandAction matches these commands by their short labels, so the labels must stay
            // unique and equal to the strings compared there. Back is matched by its type.
            this.inputBox.addCommand(new Command("Send", "Send", Command.OK, 0));
            this.inputBox.addCommand(new Command("Change", "Change chat color", Command.OK, 2));
            this.inputBox.addCommand(new Command("Back", "Back", Command.BACK, 1));
            this.inputBox.addCommand(new Command("Insert", "Insert YehBA* Smileys", Command.OK, 1));
            this.inputBox.addCommand(new Command("Copy", "Copy", Command.OK, 1));
            this.inputBox.addCommand(new Command("Paste", "Paste", Command.OK, 1));
            this.inputBox.setCommandListener(this);
        }
        this.chatUi.showScreen(this.inputBox);
    }

    /**
     * The left soft key confirms the menu selection when the menu is open, and opens the menu
     * otherwise.
     */
    public final void onLeftSoftKey() {
        if (menuOpen) {
            confirmSelection();
        } else {
            openMenu();
        }
    }

    // Returns to the manager's menu for this screen
    private void switchToList() {
        this.manager.removeItem(this.title, true);
    }

    /**
     * The right soft key closes an open menu; otherwise it leaves this screen and focuses the
     * manager's last item.
     */
    public final void onRightSoftKey() {
        if (menuOpen) {
            closeMenu();
        } else {
            this.switchToList();
            this.manager.focusLastItem();
        }
    }

    public final void onThemeChanged() {
        // no-op
    }

    /**
     * Collapses to the manager's current slot, as paint does, but without calling advanceColumn.
     */
    public final void onFocusLost() {
        this.iconX = this.manager.columnX;
        this.iconY = this.manager.rowY;
        this.setPosition(this.iconX, this.iconY);
        this.setSize(40, 40);
    }

    public final void onScreenSizeChanged() {
    }

    public final void onRemove() {
        // Dropping the box means the next showInputBox builds a fresh, empty one.
        this.enabled = false;
        this.inputBox = null;
    }

    // Fills the whole screen
    public final void onFocusGained() {
        // The new size equals the screen size, so cx and cy always come out 0 and the canvas
        // covers the screen from its origin.
        int newWidth = this.manager.screenWidth;
        int newHeight = this.manager.screenHeight;
        int cx = (this.manager.screenWidth - newWidth) / 2;
        int cy = (this.manager.screenHeight - newHeight) / 2;
        this.setPosition(cx, cy);
        this.setSize(newWidth, newHeight);
    }

    /**
     * Sorts commands by the kind of screen they come from: TextBox commands by type and then
     * label, List commands by SELECT_COMMAND or BACK and then by list title.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d instanceof TextBox) {
            // Of the non-OK commands only BACK acts: it discards the box and its text and returns
            // to full screen. Any other type is ignored.
            if (c.getCommandType() != Command.OK) {
                if (c.getCommandType() == Command.BACK) {
                    this.inputBox = null;
                    this.chatUi.enterFullScreen();
                }
                return;
            }
            if (c.getLabel().equals("Send")) {
                // Send a chat message to the server
                String msgText = this.inputBox.getString();
                // Empty text sends nothing, but the screen still returns to full screen and the
                // box is cleared.
                if (msgText.length() > 0) {
                    // Prefix the message with the selected font color
                    String targetRoom = MessageStore.getInstance().groupAt(this.selectedRoom).name;
                    // With "default " the text goes out unchanged, and "brown" adds a leading "!".
                    // Any other color adds "?" plus the label, so "blue " and "hi" become "?blue
                    // hi".
                    if (!this.chatUi.roomTextColor.equals("default ")) {
                        if (this.chatUi.roomTextColor.equals("brown")) {
                            msgText = "!" + msgText;
                        } else {
                            msgText = "?" + this.chatUi.roomTextColor + msgText;
                        }
                    }
                    YbConnection.getInstance().sendString("CHAT|SENDMSG|" + targetRoom + "|" + msgText + "|");
                    // Local echo when logging is enabled, except for "!" messages
                    if (this.chatUi.fastChat && msgText.charAt(0) != '!') {
                        String tmpMessageId = "";
                        String tmpLocalScreenName = this.chatUi.userId;

                        boolean justLocalEcho = false;
                        String extraDetails = "";

                        // Construct the above parameters into a message line
                        ColorSetting message = this.chatUi.buildChatMessage(tmpMessageId, tmpLocalScreenName, msgText, extraDetails, justLocalEcho, "");

                        // Log the message
                        MessageStore.getInstance().addGroupMessage(targetRoom, message);
                    }
                }
                // Re-enable fullscreen mode and clear the text box
                this.chatUi.enterFullScreen();
                // After a send the same box object is kept and only its text is emptied.
                this.inputBox.setString("");
            } else if (c.getLabel().equals("Change")) {
                // Switch to color list
                this.chatUi.showScreen(this.colorList);
            } else if (c.getLabel().equals("Insert")) {
                // Show smiley list
                this.insertList = this.chatUi.getEmoticonList();
                this.insertList.setCommandListener(this);
                this.chatUi.showScreen(this.insertList);
            } else if (c.getLabel().equals("Copy")) {
                // lastText on the controller acts as the clipboard; Copy stores the box text there
                // and shows the box again.
                this.chatUi.lastText = this.inputBox.getString();
                this.showInputBox();
            } else if (c.getLabel().equals("Paste")) {
                // Paste always appends the stored text at the end, not at the cursor.
                this.inputBox.insert(this.chatUi.lastText, this.inputBox.size());
                this.showInputBox();
            }
        } else if (d instanceof List) {
            // Both lists are IMPLICIT, so a choice arrives as SELECT_COMMAND; the title then tells
            // the color list from the smiley list.
            if (c.equals(List.SELECT_COMMAND)) {
                if (d.getTitle().equals("Chat room font Color")) {
                    String color = this.colorList.getString(this.colorList.getSelectedIndex());
                    // The chosen label is stored with its trailing space, which the Send branch
                    // relies on when it compares "default ".
                    if (!color.equals(this.chatUi.roomTextColor)) {
                        this.chatUi.roomTextColor = color;
                    }
                    this.chatUi.showScreen(this.inputBox);
                } else {
                    // Insert the smiley at the end of the string
                    String smileyString = this.insertList.getString(this.insertList.getSelectedIndex());
                    this.inputBox.insert(smileyString, this.inputBox.size());
                    this.showInputBox();
                }
            } else if (c.getCommandType() == Command.BACK) {
                if (d.getTitle().equals("Chat room font Color")) {
                    this.chatUi.showScreen(this.inputBox);
                } else {
                    this.showInputBox();
                }
            }
        }
    }

    // Steps back to the previous room, or leaves the chat rooms from the first one
    public final void goBack() {
        if (this.selectedRoom > 0) {
            if (this.selectedRoom > 0) {
                this.selectedRoom--;
                return;
            }
            if (this.roomCount() == 0) {
                this.manager.focusLastItem();
                return;
            }
        } else {
            this.switchToList();
            this.manager.focusLastItem();
        }
    }

    /**
     * Only KEY_NUM7 does anything: it removes this screen from the manager before the conversation
     * screen is shown. Other codes are ignored.
     */
    public final void onKeyPressed(int code) {
        // Shortcut to the conversation screen
        switch (code) {
            case Canvas.KEY_NUM7:
                this.manager.removeItem(this.title, true);
                this.chatUi.showChatCanvas();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the action by comparing item.value with fixed strings. closeMenu runs after every
     * branch, including values that match none of them.
     */
    public final void onItemSelected(MenuItem item) {
        // Switch to the conversation screen
        if (item.value.equals("conv")) {
            this.manager.removeItem(this.title, true);
            this.chatUi.showChatCanvas();

        // Leave this room
        } else if (item.value.equals("close")) {
            String roomName = MessageStore.getInstance().groupAt(this.selectedRoom).name;
            // Only the LEAVE request is sent and a status message shown; this method does not
            // remove the room from the store.
            YbConnection.getInstance().sendString("CHAT|LEAVE|" + roomName + "|");
            this.chatUi.showStatusMessage("Leaving " + roomName);

        // Subject
        } else if (item.value.equals("subject")) {
            String roomName = MessageStore.getInstance().groupAt(this.selectedRoom).name;
            this.chatUi.showChangeSubject(roomName);

        // Chat, open the compose box
        } else if (item.value.equals("chat")) {
            this.showInputBox();

        // View member
        } else if (item.value.equals("viewMem")) {
            this.chatUi.showStatusMessage("Viewing the member");
            this.chatUi.showMemberList();

        } else if (item.value.equals("invite")) {
            String roomName = MessageStore.getInstance().groupAt(this.selectedRoom).name;

            // Invite to Room List
            Vector invites = new Vector();
            RosterStore rosterstore = RosterStore.getInstance();
            Hashtable contacts = rosterstore.contacts;
            Enumeration keys = contacts.keys();
            while (keys.hasMoreElements()) {
                String email = (String) keys.nextElement();
                if (rosterstore.isContactInGroup(email, this.chatUi.imSession.domain)) {
                	// Only contacts of type 1 or 2 can be invited
                	Contact c = (Contact) contacts.get(email);
                	if((c.type == 1) || (c.type == 2)) {
	                    RoomMemberItem contactItem = new RoomMemberItem(c.getDisplayName(), null, 0);
	                    contactItem.label2 = c.jid;
	                    invites.addElement(contactItem);
                	}
                }
            }

            ImController.getInstance().showCheckList("Invite to Room", invites, roomName);

        // Get Room Page
        } else if (item.value.equals("roompage")) {
            this.chatUi.showStatusMessage("Getting Room Info ...");
            // The room name comes from currentRoom, the room fetched by the latest paint. The
            // request goes through imSession rather than YbConnection.
            this.chatUi.imSession.sendString("CHAT|PAGE2|" + this.currentRoom.name + "|");
        }
        this.closeMenu();
    }

    /**
     * Read from the store on every call, so it follows rooms joined or left since the last paint.
     */
    private int roomCount() {
        return this.roomManager.getGroups().size();
    }
}
