/*
 * Runs one of four phone screens (a chat conversation view, a chat-room view, the contact roster,
 * or a camera capture screen), chosen by the name passed to the constructor and kept in
 * screenType. The hosting canvas sends key presses and menu picks to the PageCallback methods.
 * Those methods pass navigation on to a lazily built ChatTabPanel or RosterPanel, which
 * paintContent draws into the "normal" off-screen buffer. Menus are driven by swapping the
 * menuItems array and reopening the canvas menu; onItemSelected maps the picked label to an
 * action, and menuMode marks menus whose labels are generated. A shared message TextBox, several
 * LCDUI Lists and the camera canvas all report back through commandAction, and the capture path
 * leaves its snapshot bytes in app.capturedPhoto.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * One instance is built per screen name, and every handler below branches on screenType. A method
 * that touches chatTab therefore only makes sense on CHAT or CHATROOM, and one that touches
 * rosterTab only on ROSTER.
 */
public final class ChatScreen
    implements PageCallback, CommandListener
{

    /**
     * Both commands are attached only to the viewfinder canvas built in startVideoCapture.
     * commandAction tells them apart by type: SCREEN starts takeSnapshot, and BACK closes the
     * player on the capture screen.
     */
    private Command backCommand;
    private Command captureCommand;
    /**
     * Set through setWidth and setHeight by the hosting canvas. They size the off-screen buffer in
     * paintContent and the panels created in paintTab, so they must be set before the first
     * redraw.
     */
    public int height;
    public int width;
    public Font font;
    /**
     * The labels the canvas menu shows, returned by getItems. onSoftLeft and many branches of
     * onItemSelected replace this array and then call app.canvas.openMenu, and onItemSelected
     * reads the picked label back from it by index, so the index is only meaningful against the
     * array that was showing.
     */
    public String menuItems[];
    /**
     * The constructor gives screenName and screenType the same value; screenType is the one every
     * handler compares against the literals "CHAT", "CHATROOM", "ROSTER" and "CAPTUREPHOTO".
     */
    public String screenName;
    public String screenType;
    public ChatController app;
    /**
     * Static, so it is shared by every ChatScreen instance. updateSelectedContact writes the
     * roster's highlighted contact id here, and roster actions, the photo Send action and
     * getSelectedContactName read it even from other screens.
     */
    public static String selectedContact;
    /**
     * Built only for CHAT and CHATROOM screens and left null for the others. Its commands all
     * share type OK or BACK, so commandAction separates them by label text.
     */
    public TextBox messageBox;
    /**
     * 0 for an ordinary menu, 1 for the generated unread list, 2 for the per-account logout list,
     * 3 for the add-contact service list. The final fallback branch of onItemSelected dispatches
     * on it and then resets it to 0.
     */
    public int menuMode;

    /**
     * Created on the first paint of a CHAT or CHATROOM screen. Navigation keys, onSoftLeft and the
     * menu actions all dereference it, so they depend on a paint having happened first.
     */
    public ChatTabPanel chatTab;
    /**
     * Created on the first paint of the ROSTER screen. Its selectedIndex picks a group and its
     * stepIndex picks a contact within that group.
     */
    public RosterPanel rosterTab;
    /**
     * 26 tiles of 12 by 12 pixels cut from the "smileys" image, used as the icons of smileyList.
     */
    public Image smileyImages[];
    public List smileyList;
    /**
     * Name of the chat room that was selected when the last menu item was picked on a CHATROOM
     * screen. The room-page, leave-room and change-subject actions use it.
     */
    public String currentChat;
    /**
     * Choosing an entry here stores its label text in app.defaultPrefix, which the room Send path
     * turns into a message prefix.
     */
    public List colorList;
    /**
     * Offers "Sent" and "Received"; picking one fills and shows sentList or receivedList, and
     * picking a line from those inserts it into the message box.
     */
    public List insertList;
    public List receivedList;
    public List sentList;

    /**
     * The live camera session opened by startVideoCapture. A successful captureSnapshot stops and
     * closes the player, and Back or Send on the capture screen drops the references.
     */
    private Player player;
    private VideoControl videoControl;
    /**
     * The subscribed room record read in onItemSelected on a CHATROOM screen, passed to the invite
     * screen.
     */
    private RecordSet currentRoom;
    /**
     * Starts at 1. captureSnapshot only tests for 3, which also pushes a small preview image to
     * the browser page.
     */
    public int captureMode;
    /**
     * Thumbnail of the last snapshot, three line heights square, set only when captureMode is 3.
     */
    public Image previewImage;
    /**
     * File extension sent with the photo as "." plus this value, for example ".jpeg".
     * captureSnapshot overwrites it only when the encoding that produced the image was "png" or
     * "jpeg".
     */
    public String imageFormat;
    /**
     * Ids of unread conversations, in the same order as the labels of the unread menu, so
     * openUnread can turn a menu index back into an id.
     */
    public Vector unreadIds;
    
    /**
     * width, height and font are plain setters called by the hosting canvas. font is handed to the
     * panels when paintTab creates them.
     */
    public final void setWidth(int w)
    {
        this.width = w;
    }

    public final void setHeight(int h)
    {
        this.height = h;
    }

    public final void setFont(Font f)
    {
        this.font = f;
    }
    
    /**
     * Small-font height plus 4 pixels of spacing. For example, a 12-pixel font gives 16, so a
     * captureMode 3 preview is 48 by 48 pixels.
     */
    public int lineHeight;
    /**
     * The screen name picks the initial menu and helper lists: CHAT gets the smiley and insert
     * lists, CHATROOM also gets the color list, and ROSTER gets an empty unread vector with the
     * smileys dropped. CAPTUREPHOTO gets a fixed two-item menu and asks for a blog alias when none
     * is stored. Any other name leaves menuItems null.
     */
    public ChatScreen(String screenName) {
        
        imageFormat = "jpeg";
        captureMode = 1;
        

        captureCommand = new Command("Capture", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        previewImage = null;
        
        smileyImages = null;
        smileyList = null;
        insertList = null;
        receivedList = null;
        sentList = null;
        this.screenName = screenName;
        screenType = screenName;
         // GameScreen.smallFont must already exist, because its height is read here during
         // construction.
         lineHeight = GameScreen.smallFont.getHeight() + 4;
        this.app = ChatController.getInstance();
        if(screenName.equals("CHAT"))
        {
            menuItems = app.chatMenu;
            buildSmileyList();
        }
        else
        
            if(screenName.equals("CHATROOM"))
            {
                menuItems = app.chatRoomMenu;
                buildSmileyList();
                buildColorList();
            }
            else
            
                if(screenName.equals("ROSTER"))
                {
                    menuItems = app.loginMenu;
                    // Starts empty so the unread menu has a list to index before the first
                    // refresh.
                    unreadIds = new Vector();
                    clearSmileys();
                    
                }
                else
                
                    if(screenName.equals("CAPTUREPHOTO"))
                    {
                        // These two labels are matched literally near the end of onItemSelected,
                        // so the text must stay identical in both places.
                        menuItems = (new String[] {
                            "Send", "Retake SnapShot"
                        });
                        clearSmileys();
                        // The alias is fetched for the logged-in username only when the stored
                        // value is exactly empty.
                        if(AppState.getInstance().blogAlias.equals(""))
                            AppState.getInstance().requestBlogAlias(AppState.getInstance().username);
                    }
                
        // The message box is used only by the two chat screens. Every other screen type clears it
        // to null.
        if (screenName.equals("CHAT") || screenName.equals("CHATROOM"))
        {
            if (messageBox == null) {
                messageBox = new TextBox("Message", "", 300, TextField.ANY);
                messageBox.addCommand(new Command("Send", Command.OK, 0));
                messageBox.addCommand(new Command("Insert ChatApp* smileys", Command.OK, 0));
                messageBox.addCommand(new Command("Insert", Command.OK, 0));
                messageBox.addCommand(new Command("Copy", Command.OK, 0));
                messageBox.addCommand(new Command("Paste", Command.OK, 0));
                if (screenName.equals("CHATROOM"))
                    messageBox.addCommand(new Command("Change chat color", Command.OK, 0));
                messageBox.addCommand(new Command("Back", Command.BACK, 1));
                
                // The TextBox reports to this screen, so its commands arrive in commandAction's
                // TextBox branch.
                messageBox.setCommandListener(this);
            }
        } else {
            messageBox = null;
        }
    }
    
    /**
     * The canvas calls this to get the labels to draw each time it opens the menu.
     */
    public final String[] getItems()
    {
        return menuItems;
    }

    public final String getLeftLabel()
    {
        return "Options";
    }

    /**
     * The roster is the screen that onSoftRight returns to, so it shows no right soft label and
     * onSoftRight does not navigate from it.
     */
    public final String getRightLabel()
    {
        if(screenType.equals("ROSTER"))
            return "";
        else
            return "Back";
    }

    /**
     * Routes by the kind of displayable. Message-box commands are told apart by type and then by
     * label, list selections by which List sent them, and viewfinder canvas commands by type
     * alone.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(d instanceof TextBox)
            if(c.getCommandType() == Command.OK)
            {
                // Send posts the text and returns to the screen's main view; the room branch and
                // the one-to-one branch address and record the message differently.
                if(c.getLabel().equals("Send"))
                {
                    String id;
                    // The target is the subscribed room at the chat tab's selected index. Text
                    // that is empty after trimming is not sent, but the box is still cleared.
                    if(screenType.equals("CHATROOM"))
                    {
                        id = ConversationStore.getInstance().getSubscribedAt(chatTab.selectedIndex).name;
                        String message;
                        if((message = messageBox.getString()).trim().length() > 0)
                        {
                           
                            // Sent text is kept in app.recentSearches, the list that the "Sent"
                            // insert entry later shows newest first.
                            app.addRecentSearch(message);
                            // defaultPrefix holds a color list label. "default " leaves the text
                            // unchanged, "brown" prepends "!", and any other label becomes "?"
                            // plus the label. For example, "blue " with "hi" gives "?blue hi".
                            if(!app.defaultPrefix.equals("default "))
                                if(app.defaultPrefix.equals("brown"))
                                    message = "!" + message;
                                else
                                    message = "?" + app.defaultPrefix + message;
                            AppState.getInstance().sendChatMsg(id, message);
                            
                            // In chat mode the sender's own message is added to the room topic
                            // locally under their alias. Text beginning with '!' is not echoed,
                            // and that includes the "brown" prefix case.
                            if(AppState.getInstance().chatMode && message.charAt(0) != '!')
                            {
                                MessageItem msg = app.canvas.createMessage("", AppState.getInstance().alias, message, "", false, "");
                                ConversationStore.getInstance().addTopicMessage(id, msg);
                            }
                        }
                        
                        // The box is cleared before leaving, so the next compose starts empty.
                        messageBox.setString("");
                        app.showChatRoom();
                    } else
                    
                        if(screenType.equals("CHAT"))
                        {
                            // The address is the conversation name, plus "/" and a resource when
                            // one is known. The conversation title is used first, then the
                            // contact's active resource. For example, "a@b" with resource "phone"
                            // becomes "a@b/phone"; an empty resource leaves the bare id.
                            id = getSelectedConversation().name;
                            String resource;
                            if((resource = getSelectedConversation().title).equals(""))
                                resource = EntryRegistry.getInstance().getEntry(id).activeResource;
                            if(!resource.equals(""))
                                id = (new StringBuffer()).append(id).append("/").append(resource).toString();
                            String message;
                            // Unlike the room path, this check does not trim, so any non-empty
                            // text is sent.
                            if((message = messageBox.getString()).length() > 0)
                            {
                                AppState.getInstance().sendChatMessage(id, message);
                               
                                app.addRecentSearch(message);
                                // The local timestamp is built from the current calendar fields
                                // with no zero padding.
                                String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                                String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
                                String date = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
                                String hours = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                String minutes = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
                                String seconds = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
                                // Date fields come first, then ":", then hours, minutes and
                                // seconds. For example, 9 hours, 7 minutes and 3 seconds give
                                // ":973".
                                String time = (new StringBuffer()).append(year).append(month).append(date).append(":").append(hours).append(minutes).append(seconds).toString();
                                // The sent message is stored with the user's own jid and the
                                // outgoing flag set to true, so it appears in the conversation at
                                // once.
                                ConversationStore.getInstance().addMessage(app.canvas.createMessage(id, AppState.getInstance().jid, message, time, true, ""));
                            }
                            
                            messageBox.setString("");
                            app.showChatWin();
                        }
                    // Runs after both the room and the one-to-one branch, handing the display back
                    // to the main canvas.
                    app.restoreCanvas();
                } else
                if(c.getLabel().equals("Insert ChatApp* smileys"))
                {
                    // The listener is set again before showing, so selections reach this screen's
                    // List branch.
                    smileyList.setCommandListener(this);
                    app.showDisplayable(smileyList);
                    
                } else
                if(c.getLabel().equals("Change chat color"))
                {
                    // colorList exists only on CHATROOM screens, the only ones that offer this
                    // command.
                    app.showDisplayable(colorList);
                    
                } else
                if(c.getLabel().equals("Insert"))
                {
                    // insertList exists on both chat screens because buildSmileyList creates it.
                    insertList.setCommandListener(this);
                    app.showDisplayable(insertList);
                    
                } else
                if(c.getLabel().equals("Copy"))
                {
                    // app.pendingText acts as a clipboard shared with other screens. Copy takes
                    // the whole box text and then shows the box again.
                    app.pendingText = messageBox.getString();
                    showMessageBox();
                } else
                if(c.getLabel().equals("Paste"))
                {
                    // Paste appends the clipboard at the end of the current text rather than at
                    // the cursor.
                    messageBox.insert(app.pendingText, messageBox.size());
                    showMessageBox();
                }
            } else
            if(c.getCommandType() == Command.BACK)
            {
                // Back from the message box returns to the room list or conversation view,
                // according to the screen type.
                if(screenType.equals("CHATROOM"))
                    app.showChatRoom();
                else
                if(screenType.equals("CHAT"))
                    app.showChatWin();
                app.restoreCanvas();
            } 
        // This test is not chained to the TextBox test above. Any event that is not from a List,
        // including TextBox commands, is checked against SCREEN and BACK in the else chain below,
        // where a SCREEN command from the viewfinder canvas starts a snapshot.
        if(d instanceof List)
        {
            // All lists here are IMPLICIT, so picking an entry arrives as List.SELECT_COMMAND and
            // the list is identified by reference equality with the fields.
            if(c.equals(List.SELECT_COMMAND))
            {
                if(d.equals(smileyList))
                {
                    // The smiley's label, taken by index from app.getSmileyLabel, is typed into
                    // the message box, and the method returns immediately.
                    int currentIndex = smileyList.getSelectedIndex();
                    insertText(app.getSmileyLabel(currentIndex));
                     return;
                   
                } else
                if(d.equals(colorList))
                {
                    // The selected label, trailing space included, becomes the prefix the room
                    // Send path applies.
                    app.defaultPrefix = colorList.getString(colorList.getSelectedIndex());
                    showMessageBox();
                } else
                if(d.equals(insertList))
                {
                    // Any entry other than "Received" shows sentList. It is rebuilt on every
                    // visit, newest first: recentSearches [a, b, c] is listed as c, b, a.
                    if(!insertList.getString(insertList.getSelectedIndex()).equals("Received"))
                    {
                        sentList.deleteAll();
                        sentList.setFitPolicy(List.TEXT_WRAP_ON);
                        int size = app.recentSearches.size();
                        for(int i = size - 1; i >= 0; i--)
                            sentList.append((String)app.recentSearches.elementAt(i), null);

                        app.showDisplayable(sentList);
                        
                    } else
                    {
                        // The received list is built the same way from app.recentRooms, also
                        // newest first.
                        receivedList.deleteAll();
                        receivedList.setFitPolicy(List.TEXT_WRAP_ON);
                        int size = app.recentRooms.size();
                        for(int i = size - 1; i >= 0; i--)
                            receivedList.append((String)app.recentRooms.elementAt(i), null);

                        app.showDisplayable(receivedList);
                      
                    }
                } else
                if(d.equals(receivedList))
                {
                    // The chosen line goes through insertText, which caps the total length before
                    // appending.
                    int currentIndex = receivedList.getSelectedIndex();
                    insertText(receivedList.getString(currentIndex));
                     return;
                  
                } else
                if(d.equals(sentList))
                {
                    int currentIndex = sentList.getSelectedIndex();
                    insertText(sentList.getString(currentIndex));
                     return;
                  
                }
            } else
            if(c.getCommandType() == Command.BACK)
            {
                if(screenType.equals("CHATROOM"))
                    app.showChatRoom();
                else
                if(screenType.equals("CHAT"))
                    app.showChatWin();
                app.restoreCanvas();
                 return;
                
            }
        } else
        if(c.getCommandType() == Command.SCREEN)
            takeSnapshot();
        else
        if(c.getCommandType() == Command.BACK)
        {
            // On the capture screen Back closes and drops an open player and discards the captured
            // photo. On the chat screens it returns to their main view, and every branch restores
            // the canvas.
            if(screenType.equals("CAPTUREPHOTO"))
            {
                if(player != null)
                {
                    player.close();
                    player = null;
                    videoControl = null;
                    app.capturedPhoto = null;
                }
            } else
            if(screenType.equals("CHATROOM"))
                app.showChatRoom();
            else
            if(screenType.equals("CHAT"))
                app.showChatWin();
            app.restoreCanvas();
        } 
        
    }
    
    /**
     * The canvas calls this to repaint; all drawing goes through the off-screen buffer in
     * paintContent.
     */
    public final void redraw() {
        paintContent();
    }

    /**
     * Left and right move the selection on the active panel: the roster on ROSTER, the chat tab on
     * the chat screens. An empty panel is left alone, and the capture screen ignores the keys.
     */
    public final void onLeft()
    {
        if(screenType.equals("ROSTER"))
        {
            if(rosterTab.getItemCount() != 0)
                rosterTab.selectPrevious();
        } else
        if(screenType.equals("CHATROOM") || screenType.equals("CHAT"))
        {
            if(chatTab.getItemCount() != 0)
                chatTab.selectPrevious();
        } 
    }

    public final void onRight()
    {
        if(screenType.equals("ROSTER"))
        {
            if(rosterTab.getItemCount() != 0)
                rosterTab.selectNext();
        } else
        if(screenType.equals("CHATROOM") || screenType.equals("CHAT"))
        {
            if(chatTab.getItemCount() != 0)
                chatTab.selectNext();
        } 
    }

    /**
     * Up and down use the panels' step methods rather than the select methods used by left and
     * right, and they skip empty panels the same way.
     */
    public final void onUp()
    {
        if(screenType.equals("ROSTER"))
        {
            if(rosterTab.getItemCount() != 0)
                rosterTab.stepBack();
        } else
        if(screenType.equals("CHATROOM") || screenType.equals("CHAT"))
        {
            if(chatTab.getItemCount() != 0)
                chatTab.stepBack();
        } 
    }

    public final void onDown()
    {
        if(screenType.equals("ROSTER"))
        {
            if(rosterTab.getItemCount() != 0)
                rosterTab.stepForward();
        } else
        if(screenType.equals("CHATROOM") || screenType.equals("CHAT"))
        {
            if(chatTab.getItemCount() != 0)
                chatTab.stepForward();
        } 
    }

    /**
     * Fire on the roster calls the roster panel's own onFire. On a chat screen it opens the
     * message box through the chat tab, provided the tab has an item.
     */
    public final void onFire()
    {
        if(screenType.equals("ROSTER"))
        {
            if(rosterTab.getItemCount() != 0)
                rosterTab.onFire();
        } else
        if(screenType.equals("CHATROOM") || screenType.equals("CHAT"))
        {
            if(chatTab.getItemCount() != 0)
                chatTab.showMessageBox();
        } 
    }

    /**
     * Chooses the menu that matches the context before opening it. When logged in, the roster
     * offers the room menu, the services menu, or the main menu (with its unread variant when any
     * conversation is unread); when logged out it offers the login menu. Chat screens choose by
     * the chat tab's type.
     */
    public final void onSoftLeft()
    {
        if(screenType.equals("ROSTER"))
        {
            if(AppState.getInstance().loggedIn)
            {
                // The selected roster row decides the menu: the chat-rooms entry first, then
                // services, and otherwise a contact.
                if(rosterTab.isChatRoomsSelected())
                    menuItems = app.roomMenu;
                else
                    if(rosterTab.isServicesSelected())
                        menuItems = app.serviceActionMenu;
                    else
                        if(ConversationStore.getInstance().hasUnread())
                            menuItems = app.mainMenuUnread;
                        else
                            menuItems = app.mainMenu;
            } else
            {
                // When logged out, only the login menu is offered, whatever row is selected.
                menuItems = app.loginMenu;
            }
            
        } else
        if(screenType.equals("CAPTUREPHOTO"))
        {
            // the capture screen keeps its own menu
        } else
        if(chatTab.tabType.equals("CHATTAB"))
            menuItems = app.chatMenu;
        else
        if(chatTab.tabType.equals("CHATROOMTAB"))
            menuItems = app.chatRoomMenu;
        // Every path opens the menu, including the capture screen, which keeps its two fixed
        // items.
        app.canvas.openMenu();
       
    }

    /**
     * Non-roster screens go back to the roster. The pending page image and the captured photo are
     * cleared on every screen, the roster included.
     */
    public final void onSoftRight()
    {
        if(!screenType.equals("ROSTER"))
            app.showRoster();
        YBMidlet.imgbytefrmPage=null;
        app.capturedPhoto = null;
    }

    /**
     * Records the selection context first, then compares the label against the controller's label
     * fields in order; the first match wins. On the roster, a selected chat-rooms or services row
     * hands the index to that list screen's handler and returns before any label matching.
     */
    public final void onItemSelected(int index)
    {
        // index has to be valid for the menuItems array the canvas showed; it is read before any
        // branch changes the array.
        String label = menuItems[index];
        if(screenType.equals("CHATROOM"))
        {
            // The room is resolved again on every pick, so currentChat follows the tab's current
            // selection.
            currentRoom = ConversationStore.getInstance().getSubscribedAt(chatTab.selectedIndex);
            currentChat = currentRoom.name;
        } else
        

            if(screenType.equals("ROSTER"))
            {
                // Contact context is refreshed only when logged in with a non-empty roster, so
                // selectedContact can still hold an earlier contact otherwise.
                if(AppState.getInstance().loggedIn && rosterTab.getItemCount() > 0)
                {
                    if(rosterTab.isChatRoomsSelected())
                    {
                        ((PickListScreen)app.getScreen("CHATROOMLIST")).onItemSelected(index);
                         return;
                    }
                    if(rosterTab.isServicesSelected())
                    {
                        ((PickListScreen)app.getScreen("SERVICES")).onItemSelected(index);
                         return;
                    }
                    // selectedContact is refreshed only when at least one contact is visible.
                    if(rosterTab.countVisibleContacts() > 0)
                        updateSelectedContact();
                }
            } 
        // Submenu labels replace menuItems and reopen the menu. The return stops the label chain,
        // so the new array is not searched in the same call.
        if(label.equals(app.labelCommunicate))
        {
            menuItems = app.communicateMenu;
            app.canvas.openMenu();
            return;
        }
        // The broadcast entry swaps in the contact-tab labels as a submenu.
        if(label.equals(app.labelBroadcast))
        {
            menuItems = app.contactTabs;
            app.canvas.openMenu();
            return;
        }
        // The contact comes from selectedContact on the roster and from the selected
        // conversation's name elsewhere. Nickname, status and active status are all read from the
        // registry entry.
        if(label.equals(app.labelContactInfo))
        {
            String contactId;
            if(screenType.equals("ROSTER"))
                contactId = selectedContact;
            else
            {
                Playlist conv = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                contactId = conv.name;
            }
            // The entry is fetched twice, once for the nickname and again for the Contact object.
            String nick = EntryRegistry.getInstance().getEntry(contactId).nickname;
            Contact contact;
            String mood = (contact = EntryRegistry.getInstance().getEntry(contactId)).getStatus();
            String status = contact.getActiveStatus();
            app.showContactInfo(contact, nick, mood, status);
            setScreen(0);
        } else
        if(label.equals(app.labelCloseChat))
        {
            // The conversation is removed under the contact's jid. If the removed tab was not the
            // first, the selection moves back one, so index 2 becomes 1; if it was the first and
            // nothing is left, the roster is shown.
            Playlist conv = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
            Contact contact = EntryRegistry.getInstance().getEntry(conv.name);
            String contactId = contact.jid;
            ConversationStore.getInstance().removeConversation(contactId);
            // At index 0 with tabs still open, the index stays 0 and points at the tab that moved
            // into that position.
            if(chatTab.selectedIndex > 0)
                chatTab.selectedIndex--;
            else
            if(chatTab.getItemCount() == 0)
                app.showRoster();
            setScreen(0);
            app.canvas.updateScreenIfShown(0);
        } else
        if(label.equals(app.labelViewProfile))
        {
            String contactId;
            if(screenType.equals("ROSTER"))
                contactId = selectedContact;
            else
            {
                Playlist conv = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                contactId = conv.name;
            }
            // A profile is requested only when the id contains "@" plus the account's domain. For
            // example, with domain "d", "x@d" qualifies and "x@e" gets an alert.
            if(contactId.indexOf("@" + AppState.getInstance().domain) == -1)
            {
                setScreen(0);
                app.pushDialog("ALERT", "", "No Profile for non-ChatApp* Contact", "");
            } else
            {
                AppState.getInstance().updateProfile(null, contactId);
                setScreen(0);
            }
        } else
        if(label.equals("Show My #"))
        {
            // These two literal labels are placed into the contact menu by the manage-contact
            // branch. They set the roster contact's trust flag to 1 (show) or 0 (hide).
            AppState.getInstance().setTrusted(selectedContact, 1);
            setScreen(0);
        } else
        if(label.equals("Hide My #"))
        {
            // Hiding sets the trust flag back to 0 for the same roster contact.
            AppState.getInstance().setTrusted(selectedContact, 0);
            setScreen(0);
        } else
        if(label.equals(app.labelChat))
        {
            // On the roster, Chat opens or creates the contact's conversation; on a chat screen it
            // opens the message box.
            if(screenType.equals("ROSTER"))
                openSelectedContact();
            else
                chatTab.showMessageBox();
            setScreen(0);
        } else
        if(label.equals(app.labelSms))
        {
            String contactId;
            if(screenType.equals("ROSTER"))
                contactId = selectedContact;
            else
            {
                Playlist conv = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                contactId = conv.name;
            }
            // Contacts with trust level "0" or "1" cannot be texted. The SMS path also needs the
            // wireless.messaging.sms.smsc system property to be set.
            String trustLevel = EntryRegistry.getInstance().getEntry(contactId).trustLevel;
            if(trustLevel.equals("0") || trustLevel.equals("1"))
                app.pushDialog("ALERT", "", "You cannot send a sms to this contact", "");
            else
            
                if(System.getProperty("wireless.messaging.sms.smsc") == null)
                    app.pushDialog("ALERT", "", "Your phone doesn't support SMS sending", "");
                else
                {
                    // The dial target is the part of the id before '@', so "123@host" gives "123".
                    dialContact = contactId.substring(0, contactId.indexOf("@"));
                    app.showSendSms(dialContact, true);
                    setScreen(0);
                }
            
        } else
        
            if(label.equals(app.labelTxtPortal))
            {
                // The text-portal branch performs the same trust check but needs no SMS property,
                // and it passes false as the second argument.
                String contactId;
                if(screenType.equals("ROSTER"))
                    contactId = selectedContact;
                else
                {
                    Playlist conv = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                    contactId = conv.name;
                }
                String trustLevel = EntryRegistry.getInstance().getEntry(contactId).trustLevel;
                if(trustLevel.equals("0") || trustLevel.equals("1"))
                {
                    app.pushDialog("ALERT", "", "You cannot send a sms to this contact", "");
                } else
                {
                    // Like the SMS branch, it dials the part of the id before '@'.
                    dialContact = contactId.substring(0, contactId.indexOf("@"));
                    app.showSendSms(dialContact, false);
                    setScreen(0);
                }
            } else
            
                if(label.equals(app.labelLetsTalk))
                {
                    // The call request uses the part before '@' of either the roster contact or
                    // the selected conversation.
                    if(screenType.equals("ROSTER"))
                    {
                        
                        dialContact = selectedContact.substring(0, selectedContact.indexOf("@"));
                    } else
                    {
                        Playlist conv = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                        dialContact = conv.name.substring(0, conv.name.indexOf("@"));
                    }
                    // The dial target is kept in dialContact, the same field the SMS branches set.
                    AppState.getInstance().rateLetsTalk(dialContact);
                    setScreen(0);
                } else
                
                    if(label.equals(app.labelViewMembers))
                    {
                        app.showMemberList();
                        setScreen(0);
                    } else
                    
                        if(label.equals(app.labelViewRoomPage))
                        {
                            // Room actions use currentChat, which was resolved at the top of this
                            // method.
                            AppState.getInstance().chatPage(currentChat);
                            setScreen(0);
                        } else
                        
                            if(label.equals(app.labelLeaveRoom))
                            {
                                // A progress message names the room, and the leave request
                                // follows; the screen is not reset here.
                                app.canvas.showProgress((new StringBuffer()).append("Leaving  ").append(currentChat).toString());
                                AppState.getInstance().leaveChat(currentChat);
                            } else
                            
                                if(label.equals(app.labelInvite))
                                {
                                    app.showInviteMuc(currentRoom);
                                    setScreen(0);
                                } else
                                
                                    if(label.equals(app.labelFastChat))
                                    {
                                        // Toggles chatMode, which decides whether the room Send
                                        // path echoes the user's own messages locally, and shows
                                        // the new state.
                                        AppState.getInstance().chatMode = !AppState.getInstance().chatMode;
                                        String status = "Fast Chat Mode Disabled";
                                        if(AppState.getInstance().chatMode)
                                            status = "Fast Chat Mode Enabled";
                                        app.pushDialog("ALERT", "", status, "");
                                    } else if(label.equals(app.labelChangeSubject))
                                    {
                                            app.showChangeSubject(currentChat);
                                        } 
                                     else if(label.equals(app.labelConversations))
                                    {
                                            app.showChatWin();
                                        } 
                                     else if(label.equals(app.labelChatRooms))
                                    {
                                            
                                            app.showChatRoom();
                                        } 
                                     else if(label.equals(app.labelLogin))
                                    {
                                            // When already logged in, this reconnects. Otherwise a
                                            // stored username leads to a re-login prompt, and an
                                            // empty username starts the first-time wizard.
                                            if(AppState.getInstance().loggedIn)
                                            {
                                                
                                                // Reconnects with the existing session settings
                                                // instead of asking again.
                                                AppState.getInstance().reconnect();
                                            } else
                                            if(AppState.getInstance().username.length() > 0)
                                                app.pushDialog("DIALOG", "WIZ_ASK_RELOGIN", (new StringBuffer()).append("Login  now as ").append(AppState.getInstance().username).append("?").toString(), "");
                                            else
                                                app.pushDialog("DIALOG", "WIZ_ASK_FIRST_TIME", AppConstants.step1Prompt, "");
                                        } 
                                     else
                                    
                                        if(label.equals(app.labelConnectionSettings))
                                        {
                                            app.showConnectionSettings();
                                            setScreen(0);
                                        } else
                                        
                                            if(label.equals(app.labelSettingsCaps))
                                            {
                                                menuItems = app.connectionMenu;
                                                app.canvas.openMenu();
                                            } else
                                            if(label.equals(app.labelExit))
                                            {
                                                app.pushDialog("DIALOG", "EXIT", "Do you really want to exit?", "");
                                            } else
                                            
                                                if(label.equals(app.labelUnread))
                                                {
                                                    // Collects every readState key whose value is
                                                    // "unread". The labels are then built from these ids
                                                    // in the same order, so menu index i opens unreadIds
                                                    // element i.
                                                    unreadIds = new Vector();
                                                    for(Enumeration e = (ConversationStore.getInstance()).readState.keys(); e.hasMoreElements();)
                                                    {
                                                        String stateKey = (String)e.nextElement();
                                                        if(((String)ConversationStore.getInstance().readState.get(stateKey)).equals("unread"))
                                                            unreadIds.addElement(stateKey);
                                                    }

                                                    // Each label is the display name the registry
                                                    // resolves for the id at the same position.
                                                    String labels[] = new String[unreadIds.size()];
                                                    for(int i = 0; i < labels.length; i++)
                                                    {
                                                        String jid = (String)unreadIds.elementAt(i);
                                                        labels[i] = EntryRegistry.getInstance().resolveName(jid);
                                                    }

                                                    // Mode 1 sends the next pick to openUnread through
                                                    // the fallback branch.
                                                    menuMode = 1;
                                                    menuItems = labels;
                                                    app.canvas.openMenu();
                                                } else
                                                
                                                    if(label.equals(app.labelMyStatus))
                                                    {
                                                        menuItems = app.statusMenu;
                                                        app.canvas.openMenu();
                                                    } else
                                                    if(label.equals(app.labelPreferences))
                                                    {
                                                        menuItems = app.preferencesMenu;
                                                        app.canvas.openMenu();
                                                    } else
                                                    if(label.equals(app.labelAddContact))
                                                    {
                                                        Vector accounts;
                                                        int serviceSize;
                                                        // One label per login service, followed by three
                                                        // fixed entries. With 2 services the array has 5
                                                        // slots: 0 and 1 for the services, 2 to 4 for the
                                                        // fixed labels.
                                                        int labelCount = (serviceSize = (accounts = AppState.getInstance().getLoginServices()).size()) + 3;
                                                        String labels[] = new String[labelCount];
                                                        if(serviceSize > 0)
                                                        {
                                                            for(int j = 0; j < serviceSize; j++)
                                                                labels[j] = (new StringBuffer()).append("Add ").append((String)accounts.elementAt(j)).append(" contact").toString();

                                                        }
                                                        // The fixed entries sit after the service labels.
                                                        // Mode 3 later passes the picked label text to
                                                        // showAddContact.
                                                        labels[serviceSize] = "Add ChatApp Contact";
                                                        labels[serviceSize + 1] = "Add Google Contact";
                                                        labels[serviceSize + 2] = "Add Jabber Contact";
                                                        menuMode = 3;
                                                        menuItems = labels;
                                                        app.canvas.openMenu();
                                                    } else
                                                    if(label.equals(app.labelServices))
                                                    {
                                                        app.canvas.showProgress("Loading service list");
                                                        AppState.getInstance().requestYspList();
                                                        app.showServiceSettings();
                                                    } else
                                                    if(label.equals(app.labelManageContact))
                                                    {
                                                        // Label index 1 of the contact menu is switched by
                                                        // trust level: "1" or "3" shows "Hide My #", any
                                                        // other level shows "Show My #".
                                                        String trustLevel = EntryRegistry.getInstance().getEntry(selectedContact).trustLevel;
                                                        Group grp = EntryRegistry.getInstance().getGroup(rosterTab.selectedIndex);
                                                        if(trustLevel.equals("1") || trustLevel.equals("3"))
                                                            app.rosterMenuLabels[1] = "Hide My #";
                                                        else
                                                            app.rosterMenuLabels[1] = "Show My #";
                                                        // These controller arrays are changed in place.
                                                        // Contacts in the "Others" group get the menu
                                                        // variant with an add entry, which receives the same
                                                        // index 1 label.
                                                        if(grp.title.equals("Others"))
                                                        {
                                                            app.contactActionMenuWithAdd[1] = app.rosterMenuLabels[1];
                                                            menuItems = app.contactActionMenuWithAdd;
                                                        } else
                                                        {
                                                            menuItems = app.rosterMenuLabels;
                                                        }
                                                        
                                                        app.canvas.openMenu();
                                                    } else
                                                    if(label.equals(app.labelEditContact))
                                                    {
                                                        String contactId;
                                                        // Nothing is edited without a selected contact. Ids
                                                        // containing either of the two domain fragments
                                                        // tested below are refused.
                                                        if((contactId = selectedContact) != null && !contactId.equals(""))
                                                        {
                                                            String nickName = EntryRegistry.getInstance().getEntry(contactId).nickname;
                                                            // Only these two domain fragments are refused; any
                                                            // other id opens the edit form with the current
                                                            // nickname.
                                                            if(contactId.indexOf("@msn.") != -1 || contactId.indexOf("@yahoo.") != -1)
                                                            {
                                                                app.pushDialog("ALERT", "", "Can't edit non-ChatApp* contact.", "");
                                                            } else
                                                            {
                                                                Contact contactToEdit = EntryRegistry.getInstance().getEntry(contactId);
                                                                app.showEditContact(contactToEdit, nickName);
                                                            }
                                                            setScreen(0);
                                                        } else
                                                        {
                                                            app.pushDialog("ALERT", "", "No contact selected", "");
                                                        }
                                                    } else
                                                    if(label.equals(app.labelPhotoHistory))
                                                    {
                                                        app.showPhotoHistory();
                                                        setScreen(0);
                                                    } else
                                                    if(label.equals(app.labelAddContact2))
                                                    {
                                                        // Promotes an "Others" entry to a friend. The sort
                                                        // name is read before the entry is removed, because
                                                        // the removal comes first and the friend request
                                                        // afterwards needs the name.
                                                        String jid = selectedContact;
                                                        String name = EntryRegistry.getInstance().getEntry(jid).getSortName();
                                                        // The entry is removed from the "Others" group and
                                                        // from the registry before the friend request is
                                                        // sent.
                                                        EntryRegistry.getInstance().removeEntryFromGroup("Others", jid);
                                                        EntryRegistry.getInstance().removeEntryByName(jid);
                                                        AppState.getInstance().addFriend(jid, name);
                                                        setScreen(0);
                                                    } else
                                                    if(label.equals(app.labelDeleteContact))
                                                    {
                                                        String contactId;
                                                        // Deletion is only offered for ids without the two
                                                        // domain fragments, and it asks for confirmation
                                                        // with the id as the dialog's payload.
                                                        if((contactId = selectedContact).indexOf("@msn.") == -1 && contactId.indexOf("@yahoo.") == -1)
                                                        {
                                                            String contactName = EntryRegistry.getInstance().getEntry(contactId).getSortName();
                                                            app.pushDialog("DIALOG", "DELCONTACT", (new StringBuffer()).append("Do you want to delete ").append(contactName).append("?").toString(), contactId);
                                                            // If the roster step is on the last contact and is
                                                            // not the first, it moves back one, so it still
                                                            // points at a real row once the list shrinks. For
                                                            // example, with 5 items, step 4 becomes 3.
                                                            if(rosterTab.stepIndex > 0 && rosterTab.stepIndex == rosterTab.stepCount - 1)
                                                                rosterTab.stepIndex--;
                                                        } else
                                                        {
                                                            app.pushDialog("ALERT", "", "Cannot delete non-ChatApp* contact.", "");
                                                        }
                                                        setScreen(0);
                                                    } else
                                                    if(label.equals(app.labelSetGroup))
                                                    {
                                                        app.showGroupList();
                                                        // The set-group branch applies the same step
                                                        // adjustment, because moving a contact can also
                                                        // shorten the current group.
                                                        if(rosterTab.stepIndex > 0 && rosterTab.stepIndex == rosterTab.stepCount - 1)
                                                            rosterTab.stepIndex--;
                                                        setScreen(0);
                                                    } else
                                                    if(label.equals(app.labelChatRooms))
                                                    {
                                                        app.showChatRoomList();
                                                        setScreen(0);
                                                    } else
                                                    if(label.equals(app.labelOtherIm))
                                                    {
                                                        app.showOtherImList();
                                                        setScreen(0);
                                                    } else
                                                    if(label.equals(app.labelAbout))
                                                    {
                                                        // The about text is the app title, site and version
                                                        // from AppConstants, separated by " \n ".
                                                        app.pushDialog("ALERT", "", (new StringBuffer()).append(AppConstants.appTitle).append(" \n ").append(AppConstants.websiteUrl).append(" \n ").append(AppConstants.appVersion).toString(), "");
                                                       
                                                    } else
                                                    if(label.equals(app.labelLogout))
                                                    {
                                                        // With extra login services the user picks which
                                                        // account to log out from a generated list. Without
                                                        // them, a single confirmation is shown, and its
                                                        // wording depends on whether unread messages remain.
                                                        Vector accounts;
                                                        int serviceSize = (accounts = AppState.getInstance().getLoginServices()).size();
                                                        if(serviceSize > 0)
                                                        {
                                                            // The per-account labels come first and the overall
                                                            // logout is last, at index serviceSize, which is
                                                            // what confirmLogout tests.
                                                            String labels[] = new String[serviceSize + 1];
                                                            for(int i = 0; i < serviceSize; i++)
                                                            {
                                                                String userId = (String)accounts.elementAt(i);
                                                                labels[i] = (new StringBuffer()).append("Logout ").append(userId).toString();
                                                            }

                                                            labels[serviceSize] = "Logout ChatApp*";
                                                            // Mode 2 sends the next pick to confirmLogout.
                                                            menuMode = 2;
                                                            menuItems = labels;
                                                            app.canvas.openMenu();
                                                        } else
                                                        if(!ConversationStore.getInstance().hasUnread())
                                                        {
                                                            app.pushDialog("DIALOG", "LOGOUT", "Do you really want to logout from ChatApp*?", "");
                                                        } else
                                                        {
                                                            app.pushDialog("DIALOG", "LOGOUT", "You have unread messages, exit anyway", "");
                                                           
                                                        }
                                                    } else
                                                    
                                                        if(label.equals(app.labelSettings))
                                                        {
                                                            menuItems = app.settingsMenu;
                                                            app.canvas.openMenu();
                                                        } else
                                                       
                                                            if(label.equals(app.labelShowHideOffline))
                                                            {
                                                                // Flips the roster panel's expanded flag, then
                                                                // returns to the main screen.
                                                                toggleExpanded();
                                                                setScreen(0);
                                                            } else
                                                            
                                                                if(label.equals(app.labelAvailable))
                                                                    sendStatus("AVAILABLE", "");
                                                                else
                                                                    if(label.equals(app.labelChatStatus))
                                                                        sendStatus("CHAT", "");
                                                                    else
                                                                        if(label.equals(app.labelAway))
                                                                            sendStatus("AWAY", "");
                                                                        else
                                                                            if(label.equals(app.labelInvisible))
                                                                                sendStatus("INVISIBLE", "");
                                                                            else
                                                                                if(label.equals(app.labelDnd))
                                                                                    sendStatus("DND", "");
                                                                                else
                                                                                    if(label.equals(app.labelDriving))
                                                                                        sendStatus("DND", "Driving");
                                                                                    else
                                                                                        if(label.equals(app.labelCommuting))
                                                                                            sendStatus("AWAY", "Commuting");
                                                                                        else
                                                                                            if(label.equals(app.labelEating))
                                                                                                sendStatus("AWAY", "Eating");
                                                                                            else
                                                                                                if(label.equals(app.labelCoffee))
                                                                                                    sendStatus("AWAY", "Coffee");
                                                                                                else
                                                                                                    if(label.equals(app.labelMeeting))
                                                                                                        sendStatus("DND", "Meeting");
                                                                                                    else
                                                                                                        if(label.equals(app.labelMovie))
                                                                                                            sendStatus("DND", "Movie");
                                                                                                        else
                                                                                                        
                                                                                                            if(label.equals(app.labelCustomStatus))
                                                                                                            {
                                                                                                                app.showCustomStatus();
                                                                                                                setScreen(0);
                                                                                                            } else
                                                                                                            if(label.equals(app.labelInviteFriend))
                                                                                                            {
                                                                                                                app.showInviteForm();
                                                                                                                setScreen(0);
                                                                                                            } else
                                                                                                            if(label.equals(app.labelChangeAlias))
                                                                                                            {
                                                                                                                app.showChangeAlias(AppState.getInstance().alias);
                                                                                                                setScreen(0);
                                                                                                            } else
                                                                                                            
                                                                                                                if(label.equals(app.labelDisplaySettings))
                                                                                                                {
                                                                                                                    // Cache memory is released through onLowMemory
                                                                                                                    // before the display and sound settings screens
                                                                                                                    // open.
                                                                                                                    app.canvas.onLowMemory();
                                                                                                                    app.showDisplaySettings();
                                                                                                                    setScreen(0);
                                                                                                                } else
                                                                                                                
                                                                                                                    if(label.equals(app.labelSoundSettings))
                                                                                                                    {
                                                                                                                        app.canvas.onLowMemory();
                                                                                                                        app.showSoundSettings();
                                                                                                                        setScreen(0);
                                                                                                                    } else
                                                                                                                    
                                                                                                                        if(label.equals(app.labelMinimize))
                                                                                                                        {
                                                                                                                            // Minimizing hands control to the controller and
                                                                                                                            // leaves the screen as it is.
                                                                                                                            app.minimizeMIDlet();
                                                                                                                        } else
                                                                                                                        if(label.equals(app.labelRestoreDefault))
                                                                                                                        {
                                                                                                                            // Restoring defaults only asks for confirmation
                                                                                                                            // here; the dialog's "RESTOREDEFAULT" tag decides
                                                                                                                            // what happens next.
                                                                                                                            app.pushDialog("DIALOG", "RESTOREDEFAULT", "Stored settings including your username and password will be removed. You will be disconnected after the settings are restored, just try to login again.", "");
                                                                                                                        } else
                                                                                                                       
                                                                                                                            if(label.equals(app.labelChangeEmail))
                                                                                                                            {
                                                                                                                                app.showChangeEmail();
                                                                                                                                setScreen(0);
                                                                                                                            } else
                                                                                                                            if(label.equals(app.labelChangePassword))
                                                                                                                            {
                                                                                                                                app.showChangePassword();
                                                                                                                                setScreen(0);
                                                                                                                            } else
                                                                                                                            
                                                                                                                                if(label.equals(app.labelGroups))
                                                                                                                                {
                                                                                                                                    app.showBroadcastContacts();
                                                                                                                                    setScreen(0);
                                                                                                                                } else
                                                                                                                                
                                                                                                                                
                                                                                                                                    if(label.equals(app.labelContacts))
                                                                                                                                    {
                                                                                                                                        app.showBroadcastList();
                                                                                                                                        setScreen(0);
                                                                                                                                    } else
                                                                                                                                    
                                                                                                                                    
                                                                                                                                        if(label.equals(app.labelSharePhoto))
                                                                                                                                        {
                                                                                                                                            menuItems = app.photoSourceMenu;
                                                                                                                                            app.canvas.openMenu();
                                                                                                                                        } else
                                                                                                                                        if(label.equals(app.labelExisting))
                                                                                                                                        {
                                                                                                                                            // Caches are trimmed before a photo is loaded. The
                                                                                                                                            // file browser is used only when the platform
                                                                                                                                            // reports a FileConnection version.
                                                                                                                                            MemoryMonitor.getInstance().trimCaches();
                                                                                                                                            if(System.getProperty("microedition.io.file.FileConnection.version") == null)
                                                                                                                                            {
                                                                                                                                                app.pushDialog("ALERT", "", "Your phone can't access existing photos", "");
                                                                                                                                            } else
                                                                                                                                            {
                                                                                                                                                if(app.capturedPhoto != null)
                                                                                                                                                    app.capturedPhoto = null;
                                                                                                                                                if(!screenType.equals("ROSTER"))
                                                                                                                                                    ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                                                                                                                                                // The browser opens with the arguments true and 1
                                                                                                                                                // and loads its file listing at once.
                                                                                                                                                FileBrowser browser = new FileBrowser(true, 1);
                                                                                                                                                browser.loadFiles();
                                                                                                                                            }
                                                                                                                                        } else
                                                                                                                                        if(label.equals(app.labelNewImage))
                                                                                                                                        {
                                                                                                                                            MemoryMonitor.getInstance().trimCaches();
                                                                                                                                            // The camera is offered only when
                                                                                                                                            // video.snapshot.encodings is set. Any previous
                                                                                                                                            // photo is dropped, and the target is the roster
                                                                                                                                            // contact or the selected conversation.
                                                                                                                                            if(System.getProperty("video.snapshot.encodings") == null)
                                                                                                                                            {
                                                                                                                                                app.pushDialog("ALERT", "", "Your phone can't access the camera", "");
                                                                                                                                            } else
                                                                                                                                            {
                                                                                                                                                if(app.capturedPhoto != null)
                                                                                                                                                    app.capturedPhoto = null;
                                                                                                                                                String targetId;
                                                                                                                                                if(screenType.equals("ROSTER"))
                                                                                                                                                {
                                                                                                                                                    targetId = selectedContact;
                                                                                                                                                } else
                                                                                                                                                {
                                                                                                                                                    Playlist conversation = ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
                                                                                                                                                    targetId = conversation.name;
                                                                                                                                                }
                                                                                                                                                // Platform strings that start with neither of the
                                                                                                                                                // two prefixes tested here go straight to capture.
                                                                                                                                                // Those that do also need supports.video.capture to
                                                                                                                                                // be "true".
                                                                                                                                                if(!app.platform.startsWith("Nokia") && !app.platform.startsWith("Sony"))
                                                                                                                                                {
                                                                                                                                                    app.showCapturePhoto(targetId, null);
                                                                                                                                                    startVideoCapture("capture://image");
                                                                                                                                                } else
                                                                                                                                                if(System.getProperty("supports.video.capture").equals("true"))
                                                                                                                                                {
                                                                                                                                                    app.showCapturePhoto(targetId, null);
                                                                                                                                                    startVideoCapture("capture://image");
                                                                                                                                                } else
                                                                                                                                                {
                                                                                                                                                    app.pushDialog("ALERT", "", "Your phone can't access the camera", "");
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        } else
                                                                                                                                        if(label.equals("Retake SnapShot"))
                                                                                                                                        {
                                                                                                                                            // Retake opens a new player and viewfinder with the
                                                                                                                                            // image locator.
                                                                                                                                            startVideoCapture("capture://image");
                                                                                                                                        } else
                                                                                                                                        if(label.equals("Send"))
                                                                                                                                        {
                                                                                                                                            // The image goes to selectedContact with an
                                                                                                                                            // extension such as ".jpeg". The player was already
                                                                                                                                            // closed after the snapshot, so only the references
                                                                                                                                            // are dropped here.
                                                                                                                                            YBMidlet.sendImagetoSender(selectedContact, (new StringBuffer()).append(".").append(imageFormat).toString());
                                                                                                                                            if(player != null)
                                                                                                                                            {
                                                                                                                                                player = null;
                                                                                                                                                videoControl = null;
                                                                                                                                            }
                                                                                                                                        }
                                                
                                                                                                                                        else if(label.equals(ChatController.labelConsumedBytes))
                                                                                                                                        {

                                                                                                                                            // This label is a static field on ChatController
                                                                                                                                            // rather than an instance field.
                                                                                                                                            AppState.getInstance().showTraffic();
                                                                                                                                        }
                                                                                                                                        else{

                                             // Labels matching no fixed entry belong to a
                                             // generated menu, which menuMode identifies. menuMode
                                             // is reset to 0 afterwards even when no generated
                                             // menu was open.
                                             if(menuMode == 1)
                    {
                                                openUnread(index);
                    }
                                                else if(menuMode == 2)
                    {
                                                confirmLogout(index);
                    }
                  else if(menuMode == 3)
                    {
                                                    showAddContact(label);
                    }
                  // Resetting here means a later pick from an ordinary menu is not mistaken for a
                  // generated-list pick.
                  menuMode = 0;
                                                                                        }
        
        
    }
    
    /**
     * The status menu branches call this with a presence code and an optional text; for example,
     * the driving label sends "DND" with "Driving". The presence goes out, the controller records
     * it as the current status, and the main screen is shown again.
     */
    private void sendStatus(String status, String message)
    {
        app.getSpriteIcon(status, "@chat.example");
         AppState.getInstance().sendPresence(status, message);
        ChatController.setCurrentStatus(status, message);
        setScreen(0);
    }

    /**
     * Nothing is released here; the player is closed by the Back, Send and snapshot paths.
     */
    public final void close()
    {
    }
    /**
     * Paints the whole screen into the "normal" buffer sized width by height, starting from a
     * white background, and swaps that buffer to the display at the end.
     */
    private void paintContent() {
        Graphics g = ScreenBuffers.getInstance().getBufferGraphics("normal", width, height);
        g.setColor(AppConstants.colorWhite);
        g.fillRect(0, 0, width, height);
        // The capture screen draws a centered "No Picture" hint first, so a preview drawn
        // afterwards covers it.
        if(screenType.equals("CAPTUREPHOTO"))
        {
            String txtHintMessage = "No Picture";
            g.setColor(AppConstants.colorBlack);
            g.drawString(txtHintMessage, (width - g.getFont().stringWidth(txtHintMessage)) / 2, height / 2, Graphics.TOP | Graphics.LEFT);
            if(app.capturedPhoto != null)
            {
                Image imgPreview = null;
                // The heap-use percentage is (total minus free) times 100 divided by total. For
                // example, total 1000 and free 200 give 80, which is 75 or more, so the preview is
                // resized to half the canvas size.
                long totalMem = Runtime.getRuntime().totalMemory();
                long freeMem = Runtime.getRuntime().freeMemory();
                // scale the preview down when most of the heap is already in use
                if(((totalMem - freeMem) * 100L) / totalMem >= 75L)
                    imgPreview = YBMidlet.resize(app.capturedPhoto, app.canvas.getWidth() / 2, app.canvas.getHeight() / 2);
                else
                    imgPreview = Image.createImage(app.capturedPhoto, 0, app.capturedPhoto.length);
                // The preview is decoded from app.capturedPhoto again on every repaint and drawn
                // centered.
                g.drawImage(imgPreview, (width - imgPreview.getWidth()) / 2, (height - imgPreview.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else
        {
            // paintTab receives the full screen height as barHeight.
            paintTab(g, height);
        }
        // The swap happens once per redraw, after all drawing, so a partly drawn frame is never
        // shown.
        ScreenBuffers.getInstance().swapBuffers("normal");
    }

    /**
     * Builds the panel for the screen type on first use, refreshes its type and bar height, paints
     * it, and then draws a centered hint when the panel has no items. An empty label leaves the
     * center blank.
     */
    private void paintTab(Graphics graphics, int barHeight)
    {
        String emptyLabel;
        if(screenType.equals("CHAT"))
        {
            // The chat tab is created once and reused on later paints, so its selection survives
            // repaints.
            if(chatTab == null)
                chatTab = new ChatTabPanel(0, barHeight, width, height, font, this, "CHATTAB");
            // The type is set on every paint; onSoftLeft reads it to choose the chat menu.
            chatTab.tabType = "CHATTAB";
            chatTab.barHeight = barHeight;
            chatTab.paint(graphics);
            if(chatTab.getItemCount() == 0)
            {
				graphics.setColor(AppConstants.colorBlack);
                emptyLabel = "No conversations yet.";
            } else
            {
                emptyLabel = "";
            }
        } else
        if(screenType.equals("CHATROOM"))
        {
            if(chatTab == null)
                chatTab = new ChatTabPanel(0,barHeight , width,height, font, this, "CHATROOMTAB");
            chatTab.tabType = "CHATROOMTAB";
            chatTab.barHeight = barHeight;
            chatTab.paint(graphics);
            if(chatTab.getItemCount() == 0)
            {
				graphics.setColor(AppConstants.colorBlack);
                emptyLabel = "No chatrooms joined.";
            } else
            {
                emptyLabel = "";
            }
        } else
        if(screenType.equals("ROSTER"))
        {
            // An empty roster also shows the logo in the bottom-right corner, with the app version
            // below it.
            if(rosterTab == null)
                rosterTab = new RosterPanel(0, barHeight, width, height, font, this);
            rosterTab.barHeight = barHeight;
            rosterTab.paint(graphics);
            if(rosterTab.getItemCount() == 0)
            {
                // The logo sits 4 pixels from the right edge with its bottom at the screen bottom.
                int iconWidth = app.getImage("logo").getWidth();
                int iconHeight = app.getImage("logo").getHeight();
                graphics.drawImage(app.getImage("logo"), width - 4 - iconWidth, height -(iconHeight) , Graphics.TOP | Graphics.LEFT);
                graphics.setColor(AppConstants.colorBlack);
                emptyLabel = "No Contacts Available Yet";
                if(!AppState.getInstance().loggedIn)
                    emptyLabel = "You are not yet logged in.";
                graphics.setFont(GameScreen.smallFont);
                // The version text is right-aligned 6 pixels from the edge and placed 2 pixels
                // above the bottom.
                graphics.drawString(AppConstants.appVersion, (width - 6) - graphics.getFont().stringWidth(AppConstants.appVersion), (height - graphics.getFont().getHeight()) - 2, Graphics.TOP | Graphics.LEFT);
            } else
            {
                emptyLabel = "";
                
            }
        } else
        {
            emptyLabel = "";
        }
        // The hint is drawn in the small font, centered horizontally from mid-height down.
        graphics.setFont(GameScreen.smallFont);
        graphics.drawString(emptyLabel, width / 2, height / 2, Graphics.TOP|Graphics.HCENTER);
        
    }
    
    
    /**
     * Screen id 0 is the canvas's main view; most menu actions return to it.
     */
    private void setScreen(int screenId)
    {
        app.canvas.setScreen(screenId);
    }
    
    /**
     * Brings the shared message TextBox to the front through the controller.
     */
    public final void showMessageBox() {
        app.showDisplayable(messageBox);
    }
    
    /**
     * Keeps the box within its 300-character capacity. When the inserted text, the existing text
     * and 1 together exceed 300, the insert is cut to 299 minus the existing length. For example,
     * 290 existing characters and a 20-character insert keep 9 characters, for 299 in total.
     */
    private void insertText(String str)
    {
        int textSize = str.length();
        int messageSize = messageBox.getString().length();
        // The extra 1 makes the check trigger when the result would be exactly 300 characters.
        if(textSize + messageSize + 1 > 300)
            str = str.substring(0, 299 - messageSize);
        messageBox.insert(str, messageBox.size());
        showMessageBox();
    }
	
	/**
	 * The chat tab's selected index also indexes the conversation store.
	 */
	private Playlist getSelectedConversation()
	{
		return ConversationStore.getInstance().getConversation(chatTab.selectedIndex);
	}
	
	/**
	 * Moves the chat tab selection back one. When it is already first and the tab is empty, the
	 * chat room list is shown.
	 */
	public final void selectContact()
	{
		if(chatTab.selectedIndex > 0)
	        chatTab.selectedIndex--;
	    else
	        if(chatTab.getItemCount() == 0)
	            app.showChatRoomList();
	}
	
        
	
	/**
	 * The menu index lines up with unreadIds, because both the ids and the labels were built in
	 * one pass.
	 */
	private void openUnread(int selectedIndex)
	{
	    String targetId = (String)unreadIds.elementAt(selectedIndex);
        openChat(targetId);
	}
	
	/**
	 * The last entry (index serviceSize) is the overall logout. Any other index names one account,
	 * whose id is passed as the dialog's payload. With 2 services, index 2 logs out of everything
	 * and index 0 logs out of the first account.
	 */
	private void confirmLogout(int selectedIndex)
	{
	    Vector accounts;
	    int serviceSize = (accounts = AppState.getInstance().getLoginServices()).size();
	    // The same service list is read again, so the index matches only if the list has not
	    // changed since the menu was built.
	    if(selectedIndex == serviceSize)
	    {
	        app.pushDialog("DIALOG", "LOGOUT", "Do you really want to logout from ChatApp*?", "");
	    } else
	    {
	        String userId = (String)accounts.elementAt(selectedIndex);
	        app.pushDialog("DIALOG", "LOGOUT", (new StringBuffer()).append("Do you really want to logout from ").append(userId).append("?").toString(), userId);
	    }
	}
	
	/**
	 * Matches fragments of the picked label to choose the service for the add-contact form. The
	 * fixed literal set just below is the fallback when no fragment matches.
	 */
	private void showAddContact(String service)
	{
		String serviceName;
		Vector accounts;
		accounts = AppState.getInstance().getLoginServices();
		serviceName = "Yehba";
                
		// The first two fragments return the account list's own entry for that name; the later
		// ones use fixed names.
		if(service.indexOf("YAHOO") != -1)
		    serviceName = (String)accounts.elementAt(accounts.indexOf("YAHOO"));
		else
		    if(service.indexOf("MSN") != -1)
		        serviceName = (String)accounts.elementAt(accounts.indexOf("MSN"));
		    else
		        if(service.indexOf("Google") != -1)
		            serviceName = "Google";
		        else
		            if(service.indexOf("Jabber") != -1)
		                serviceName = "Jabber";
		            else
		                if(service.indexOf("ICQ") != -1)
		                    serviceName = "ICQ";
		// The form opens with empty id and name fields, with only the service filled in.
		app.showAddContact("", "", serviceName);
	}
	
	/**
	 * Holds the part before '@' of the last SMS, text-portal or call target, set by those menu
	 * branches.
	 */
	private String dialContact;
	
	
	/**
	 * Opens the contact at the roster's step position inside the group at its selected index.
	 * Nothing happens before the roster panel exists or when there is no group at that index.
	 */
	public final void openSelectedContact()
	{
        Group grp;
	    if(rosterTab != null)
	    	if ((grp = EntryRegistry.getInstance().getGroup(rosterTab.selectedIndex)) != null)
	    	{
	    		// stepIndex is an index into the group's items, so it has to be in range for that
	    		// group.
	    		Contact con = (Contact)grp.items.elementAt(rosterTab.stepIndex);
	    		openChat(con.jid);
	    	}
	    
	}
	
	/**
	 * Opens or reuses the conversation with the contact's active resource, shows the chat window,
	 * and points the CHAT screen's tab at it.
	 */
	private void openChat(String targetId)
	{
		String resource = EntryRegistry.getInstance().getEntry(targetId).activeResource;
		// An existing conversation is reused, so its index in the store stays stable.
		Playlist conversation = ConversationStore.getInstance().getOrCreateConversation(targetId, resource);
		int chatIndex = ConversationStore.getInstance().indexOfConversation(conversation);
		app.showChatWin();
        PageCallback chatScreen;
	    // The CHAT screen's selection is set only if that screen and its tab already exist; a tab
	    // that has not been painted yet keeps its own default.
	    if((chatScreen = app.getScreen("CHAT"))!= null)
	    {
            if(((ChatScreen)chatScreen).chatTab != null)
                ((ChatScreen)chatScreen).chatTab.selectedIndex = chatIndex;
        }
		// The conversation is marked read only when the store tracks a read state for the id.
		if(ConversationStore.getInstance().hasReadState(targetId))
			ConversationStore.getInstance().markRead(targetId);

		
	}
	
	/**
	 * Copies the highlighted roster contact's jid into the static selectedContact.
	 */
	private void updateSelectedContact()
	{
		if (rosterTab.getItemCount() > 0)
	    {
			Group grp = EntryRegistry.getInstance().getGroup(rosterTab.selectedIndex);
	    	ChatScreen.selectedContact = ((Contact)grp.items.elementAt(rosterTab.stepIndex)).jid;
	    }	
	}
	
	/**
	 * Static, so any class can read the roster selection without holding a screen.
	 */
	public static String getSelectedContactName()
	{
		return selectedContact;
	}
	
	/**
	 * Each call flips the roster panel's expanded flag to the opposite value.
	 */
	public final void toggleExpanded()
	{
	    rosterTab.setExpanded(!rosterTab.expanded);
	}
	/**
	 * Opens the camera and shows a viewfinder. The player is realized before its VideoControl is
	 * requested, and direct video is bound to a blank canvas that carries the Back and Capture
	 * commands. A MediaException while sizing the view is ignored, so the preview still appears at
	 * its default size.
	 */
	public final void startVideoCapture(String url)
	{ 
		// The main screen is reset first, so leaving the viewfinder returns to the main view.
		setScreen(0);
		try
		{
			player = Manager.createPlayer(url);
		    player.realize();
		    videoControl = (VideoControl)player.getControl("VideoControl");
		    // The canvas paints nothing itself; VideoControl draws the camera image onto it.
		    Canvas canvas = new Canvas()
		    {
		        public final void paint(Graphics graphics)
		        {
		            graphics.setColor(AppConstants.colorBlack);
		            
		        }

		        
		    };
		    canvas.addCommand(backCommand);
		    canvas.addCommand(captureCommand);
		    canvas.setCommandListener(this);
		    // Direct video mode needs the canvas that will show it, so the canvas is built before
		    // this call.
		    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
		    // Fills the full main-canvas size from the top-left corner when the device accepts the
		    // size.
		    try
		    {
		        videoControl.setDisplayLocation(0 , 0);
		        videoControl.setDisplaySize(app.canvas.getWidth(), app.canvas.getHeight());
		    }
		    catch(MediaException e) {}
		 
		    videoControl.setVisible(true);
		    // The player is started before the canvas is shown, so frames are ready when it
		    // appears.
		    player.start();
		    canvas.setFullScreenMode(false);
		    app.showDisplayable(canvas);
		}
		catch(IOException e)
		{
		    e.printStackTrace();
		}
		catch(MediaException e)
		{
		    // image capture unsupported: fall back to the video locator
		    if(player != null)
		    {
		        player.close();
		        player = null;
		    }
		    if(videoControl != null)
		        videoControl = null;
		    // The retry happens only once, because the video locator is never retried.
		    if(!url.equals("capture://video"))
		        startVideoCapture("capture://video");
		}
		catch(IllegalStateException e)
		{
		    e.printStackTrace();
		}
	}
	
	/**
	 * The snapshot runs on its own thread, so the command callback returns while the camera works.
	 * The request is 120 pixels high, 160 wide, in jpeg.
	 */
	private void takeSnapshot()
	{
	    Thread takeSnap = new Thread()
	    {
	        public final void run()
	        {
	            captureSnapshot(120, 160, "jpeg");
	        }
	    };
	    takeSnap.start();
	}
	
	
	/**
	 * Asks VideoControl for image bytes in the requested encoding and size. When the result is
	 * null it retries once at the source size in jpeg, and on a media error or out-of-memory it
	 * retries at the source size in png. On success it stops and closes the player, stores the
	 * bytes in app.capturedPhoto, and restores the canvas.
	 */
	public final void captureSnapshot(int h, int w, String encoding)
	{
	    try
	    {
	        byte snapshot[] = null;
	        // For png, a null parameter lets the device pick its default snapshot format, and
	        // imageFormat is set to "png".
	        if(encoding.equals("png"))
	        {
	            snapshot = videoControl.getSnapshot(null);
	            imageFormat = encoding;
	        } else
	        {
	            // Other encodings are requested as a parameter string; the default call gives
	            // "encoding=jpeg&height=120&width=160".
	            snapshot = videoControl.getSnapshot((new StringBuffer()).append("encoding=").append(encoding).append("&height=").append(h).append("&width=").append(w).toString());
	            if(encoding.equals("jpeg"))
	                imageFormat = encoding;
	        }
	        System.gc();
	        if(snapshot == null)
	        {
	            // A null snapshot is retried at the source size only when that differs from the
	            // request, which avoids repeating the same call.
	            if(h != videoControl.getSourceHeight() || w != videoControl.getSourceWidth())
	                captureSnapshot(videoControl.getSourceHeight(), videoControl.getSourceWidth(), "jpeg");
	        } else
	        {
	            // The player is finished with once bytes exist, so it is stopped and closed here
	            // rather than on Back.
	            player.stop();
	            player.close();
	            app.capturedPhoto = snapshot;
	            // Mode 3 also hands a thumbnail, three line heights square, to the browser page.
	            if(captureMode == 3)
	            {
	                BrowserScreen browserPage = app.getBrowserPage();
	                if(app.capturedPhoto != null)
                    {
                        previewImage = YBMidlet.resize(snapshot, lineHeight * 3, lineHeight * 3);
	                    browserPage.setItemImage(previewImage);
	                }
	            }
	            app.restoreCanvas();
	        }
	    }
	    catch(MediaException e)
	    {
	        e.printStackTrace();
	        // Errors fall back to png at the source size. A failure with png itself ends the
	        // attempts.
	        if(!encoding.equals("png"))
	            captureSnapshot(videoControl.getSourceHeight(), videoControl.getSourceWidth(), "png");
	    }
	    catch(OutOfMemoryError oome)
	    {
	        oome.printStackTrace();
	        System.gc();
	        // Memory is freed before the retry, because the failure may have come from the larger
	        // request.
	        MemoryMonitor.getInstance().trimCaches();
	        if(!encoding.equals("png"))
	            captureSnapshot(videoControl.getSourceHeight(), videoControl.getSourceWidth(), "png");
	    }
	}
	
	/**
	 * Drops the smiley icons and empties and releases the smiley list for screens that have no
	 * message box.
	 */
	private void clearSmileys()
	{
	    if(smileyImages != null)
	        smileyImages = null;
	    if(smileyList != null)
	    {
	        smileyList.deleteAll();
	        smileyList = null;
	    }
	}
	
	/**
	 * Builds the compose helper lists once and reuses them. Smiley icon i is cut at y = i times
	 * 12, so icon 3 starts at y 36. The smiley list and insert list get a Back command and this
	 * listener again on every call.
	 */
	private List buildSmileyList()
	{
		int imgCount = 26;
        if(smileyImages == null)
        {
            smileyImages = new Image[imgCount];
            // the smiley sheet is a vertical strip of 12x12 icons
            for(int i = 0; i < imgCount; i++)
                smileyImages[i] = Image.createImage(app.getImage("smileys"), 0, i * 12, 12, 12, 0);

        }
        // The list labels come from app.smileyNames, so their order has to match the icon strip.
        if(smileyList == null)
            smileyList = new List("Smiley List", Choice.IMPLICIT, app.smileyNames, smileyImages);
        // A Back command is added to the smiley list on every call, not only when the list is
        // created.
        smileyList.addCommand(new Command("Back", "Back", Command.BACK, 1));
        smileyList.setCommandListener(this);
        // The insert list offers the two entries that commandAction tests by the text "Received".
        if(insertList == null)
        {
            insertList = new List("Insert", Choice.IMPLICIT);
            insertList.append("Sent", null);
            insertList.append("Received", null);
        }
        insertList.addCommand(new Command("Back", "Back", Command.BACK, 1));
        insertList.setCommandListener(this);
        if(sentList == null)
        {
            sentList = new List("Sent", Choice.IMPLICIT);
            sentList.addCommand(new Command("Back", "Back", Command.BACK, 1));
            sentList.setCommandListener(this);
        }
        if(receivedList == null)
        {
            receivedList = new List("Received", Choice.IMPLICIT);
            receivedList.addCommand(new Command("Back", "Back", Command.BACK, 1));
            receivedList.setCommandListener(this);
        }
        return smileyList;
	}
	
	/**
	 * Seven entries, each label ending in a space; the label text itself becomes the room message
	 * prefix. "default " has no swatch, and the list and its entries are built only once.
	 */
	private List buildColorList() {
        if (colorList == null) {
            colorList = new List("Chat room font Color", Choice.IMPLICIT);
            colorList.addCommand(new Command("Back", Command.BACK, 1));
            // The "default " label is the value the room Send path treats as meaning no prefix.
            colorList.append("default ", null);
            colorList.append("blue ", createColorSwatch(0x99));
            colorList.append("green ", createColorSwatch(0x66CC00));
            colorList.append("pink ", createColorSwatch(0xFF99CC));
            colorList.append("gold ", createColorSwatch(0x999900));
            colorList.append("gray ", createColorSwatch(0x999999));
            colorList.append("maroon ", createColorSwatch(0x990000));
        }

        colorList.setCommandListener(this);

        return colorList;
    }

    /**
     * Returns a new 20 by 20 pixel image filled with the given RGB color, used as a list icon.
     */
    private static Image createColorSwatch(int rgb) {
        Image  i = Image.createImage(20, 20);
        Graphics g = i.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, 20, 20);
        return i;
    }
}
