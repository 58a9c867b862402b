/*
 * Drives one scrollable list screen whose contents and menus depend on a type string given to the
 * constructor: broadcast recipients, group broadcast, other IM accounts, photo history, services,
 * roster groups, room members, the chat room list and room invite candidates. The constructor
 * binds items (the rows) and itemNames (the soft-key menu labels) for that type. The ScrollList
 * base then asks getItemCount and the getItem* methods to draw rows, and calls onSoftLeft to open
 * a menu and onItemSelected with the index of the chosen menu label. Checked rows live in
 * selectedItems as index strings, which map through contactIds to jids or group titles. Member
 * actions act on the room selected in the CHATROOM screen's tab, and recently joined rooms persist
 * in settings under RECENTROOMS2.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nearly every method branches on listType2 with equals; a type that a method does not handle
 * falls through to an empty string, a null sprite or image, or no action at all.
 */
public final class PickListScreen extends ScrollList implements CommandListener {
    /**
     * Set only by the constructors and never reassigned in this class, so one instance keeps one
     * behaviour for its whole life.
     */
    public String listType2;

    /**
     * Display strings for BROADCASTMSG, BROADCASTMSGCONTACT and INVITEMUC, built in step with
     * contactIds so that row i here and entry i there describe the same contact or group.
     */
    public Vector itemLabels;
    /**
     * Created only by the GROUPLIST constructor; on any other list it stays null, so the add-group
     * menu entry needs a GROUPLIST instance.
     */
    public TextBox groupNameBox;
    public AppState chatSession;
    public SettingsStore settings;
    /**
     * Entries of the form "id!label", capped at five by addRecentRoom; stays null until
     * loadRecentRooms runs, which only the CHATROOMLIST constructor triggers, so addRecentRoom
     * needs that path first.
     */
    public Vector recentRooms;
    /**
     * Holds the target room for INVITEMUC, but getItemText overwrites it with each CHATROOMLIST
     * row it renders, so there it ends up as the last row drawn.
     */
    public RecordSet selectedRoom;
    /**
     * Roster jids for BROADCASTMSG and INVITEMUC, group titles for BROADCASTMSGCONTACT; indexed by
     * the row numbers stored in selectedItems.
     */
    public Vector contactIds;
    /**
     * Left unset by the two-argument constructor until buildOnlineItems fills it in.
     */
    public EntryRegistry roster;

    /**
     * MEMBERLIST is the one branch that sets no itemNames, because its menu depends on the
     * caller's role and is built in onSoftLeft each time.
     */
    public PickListScreen(String type) {
        roster = EntryRegistry.getInstance();
        chatSession = AppState.getInstance();
        settings = SettingsStore.getInstance();
        listType2 = type;
        if (listType2.equals("BROADCASTMSGCONTACT")) {
            // Broadcasting to groups reuses the create-message menu but lists group titles instead
            // of contacts.
            itemNames = screen.createMessageMenu;
            itemLabels = buildRosterItems();
            items = itemLabels;
        } else if (listType2.equals("BROADCASTMSG")) {
            itemNames = screen.createMessageMenu;
            itemLabels = buildOnlineItems();
            items = itemLabels;
        } else if (listType2.equals("OTHERIMLIST")) {
            itemNames = screen.otherImMenu;
            items = ImageIndex.getInstance().entries;
        } else if (listType2.equals("PHOTOHISLIST")) {
            itemNames = screen.photoHistoryMenu;
            items = screen.photoHistory;
        } else if (listType2.equals("SERVICES")) {
            itemNames = screen.serviceActionMenu;
            items = EntryList.getInstance().entries;
        } else if (listType2.equals("GROUPLIST")) {
            itemNames = screen.groupMenu;
            items = roster.groups;
            // Group names are limited to 30 characters of any input; Add and Back are handled in
            // commandAction, which this object registers for.
            groupNameBox = new TextBox("Group Name", "", 30, TextField.ANY);
            groupNameBox.addCommand(new Command("Add", Command.OK, 1));
            groupNameBox.addCommand(new Command("Back", Command.BACK, 1));
            groupNameBox.setCommandListener(this);
        } else if (listType2.equals("MEMBERLIST")) {
            // This is a sorted snapshot, but row count, text and subtext for MEMBERLIST read the
            // live room, so later joins and leaves still show.
            items = getCurrentRoom().sortRecords();
        } else if (listType2.equals("CHATROOMLIST")) {
            // Runs before topicList is read because it creates a topic for each remembered room,
            // so those rooms appear in the list from the start.
            loadRecentRooms();
            itemNames = screen.roomMenu;
            items = ConversationStore.getInstance().topicList;
        }
    }

    /**
     * Serves only INVITEMUC: o must be the room RecordSet being invited to. settings and roster
     * are not set here, so the chat-room and group paths cannot be used from this constructor.
     */
    public PickListScreen(String type, Object o) {
        chatSession = AppState.getInstance();
        listType2 = type;
        if (listType2.equals("INVITEMUC")) {
            selectedRoom = (RecordSet) o;
            itemLabels = buildOnlineItems();
            items = itemLabels;
        }
    }

    /**
     * Both vectors receive the same group titles, so a checked row index resolves directly to a
     * title; for groups ["Friends","Work"], checking row 1 yields "Work", which getSelectedMembers
     * later expands to member jids.
     */
    private Vector buildRosterItems() {
        Vector ret = new Vector();
        contactIds = new Vector();
        int size = roster.groupCount();
        for (int i = 0; i < size; i++) {
            ret.addElement(roster.getGroup(i).title);
            contactIds.addElement(roster.getGroup(i).title);
        }
        return ret;
    }

    private Vector buildOnlineItems() {
        Vector ret = new Vector();
        contactIds = new Vector();
        // Re-fetched because the two-argument constructor reaches this method without having set
        // roster.
        roster = EntryRegistry.getInstance();
        // Rows come out in the key enumeration order of entriesByName, not sorted by name, and
        // contactIds follows the same order.
        Enumeration e = roster.entriesByName.keys();
        while (e.hasMoreElements()) {
            String id = (String) e.nextElement();
            Contact c = (Contact) roster.entriesByName.get(id);
            if (listType2.equals("INVITEMUC")) {
                String item = c.getSortName();
                // only available contacts on the own server can be invited
                if ((id.indexOf("@" + chatSession.domain) != -1) &&
                        (c.getStatus().equals("AVAILABLE") ||
                        c.getStatus().equals("CHAT"))) {
                    ret.addElement(item);
                    contactIds.addElement(id);
                }
            } else if (listType2.equals("BROADCASTMSG")) {
                // Broadcasts list every contact, online or not; an offline contact named "Ann"
                // shows as "Ann(offline)", while contactIds still holds the plain jid.
                String item = c.getSortName();
                if (c.getStatus().equals("OFFLINE")) {
                    item += "(offline)";
                }
                ret.addElement(item);
                contactIds.addElement(id);
            }
        }
        return ret;
    }

    /**
     * On screen 0 the soft key opens the type's menu, except INVITEMUC, which sends the invite for
     * the checked contacts right away and returns to the room; screen 2 acts like the fire key and
     * any other screen goes to the base class.
     */
    public final void onSoftLeft() {
        switch (screen.canvas.screenId) {
            case 0: {
                if (listType2.equals("OTHERIMLIST")) {
                    itemNames = screen.otherImMenu;
                    screen.canvas.openMenu();
                    return;
                } else if (listType2.equals("PHOTOHISLIST")) {
                    itemNames = screen.photoHistoryMenu;
                    screen.canvas.openMenu();
                    return;
                } else if (listType2.equals("INVITEMUC")) {
                    AppState.getInstance().chatInvite(selectedRoom.name,
                            getSelectedIds());
                    this.screen.showChatRoom();
                    return;
                } else if (listType2.equals("BROADCASTMSG")) {
                    // getSelectedNames has one entry per checked row, so an empty array means
                    // nothing is checked and the menu is not opened.
                    if (getSelectedNames().length == 0) {
                        screen.pushDialog("ALERT", "",
                                "Please select first from the contact", "");
                        return;
                    }
                    itemNames = screen.createMessageMenu;
                    screen.canvas.openMenu();
                    return;
                } else if (listType2.equals("BROADCASTMSGCONTACT")) {
                    if (getSelectedNames().length == 0) {
                        screen.pushDialog("ALERT", "",
                                "Please select first from the Group", "");
                        return;
                    }
                    itemNames = screen.createMessageMenu;
                    screen.canvas.openMenu();
                    return;
                } else if (this.listType2.equals("SERVICES")) {
                    this.itemNames = this.screen.serviceActionMenu;
                    this.screen.canvas.openMenu();
                    return;
                } else if (this.listType2.equals("GROUPLIST")) {
                    this.itemNames = this.screen.groupMenu;
                    this.screen.canvas.openMenu();
                    return;
                } else if (this.listType2.equals("MEMBERLIST")) {
                    // The caller's role is looked up by their own alias in the current room, and
                    // the menu is chosen by role prefix with startsWith, so values such as
                    // "ADMIN…" still match.
                    String myAlias = chatSession.alias;
                    // Muted state comes from the highlighted member so that the toggle slot reads
                    // Mute or UnMute for that person.
                    boolean muted = getCurrentRoom().getRecord(selectedIndex).muted;
                    String myAccess = getCurrentRoom().getRole(myAlias);
                    if (myAccess.startsWith("ADMIN")) {
                        if (muted) {
                            // The label is written into the shared menu array itself, so it stays
                            // until this code runs again.
                            screen.ownerMenu[3] = "UnMute";
                        } else {
                            screen.ownerMenu[3] = "Mute";
                        }
                        this.itemNames = screen.ownerMenu;
                    } else if (!myAccess.startsWith("MODERATOR") && !myAccess.startsWith("OWNER")) {
                        if (myAccess.startsWith("PARTICIPANT")) {
                            if (this.getCurrentRoom().label.equals("public")) {
                                this.itemNames = screen.memberMenu;
                            } else {
                                // private rooms hide the last entry
                                String[] labels = new String[screen.memberMenu.length - 1];
                                for (int i = 0; i < screen.memberMenu.length - 1; i++) {
                                    labels[i] = screen.memberMenu[i];
                                }
                                this.itemNames = labels;
                            }
                        }
                    } else {
                        if (muted) {
                            screen.moderatorMenu[3] = "UnMute";
                        } else {
                            screen.moderatorMenu[3] = "Mute";
                        }
                        if (this.getCurrentRoom().label.equals("public")) {
                            // In a public room moderators and owners get only the first four
                            // moderator entries, whatever their role.
                            String[] labels = new String[4];
                            for (int i = 0; i < 4; i++) {
                                labels[i] = this.screen.moderatorMenu[i];
                            }
                            this.itemNames = labels;
                        } else if (myAccess.startsWith("OWNER")) {
                            this.itemNames = this.screen.moderatorMenu;
                        } else if (myAccess.startsWith("MODERATOR")) {
                            // Moderators in a non-public room get the first six entries, so
                            // moderatorMenu must have at least six or this copy throws.
                            String[] labels = new String[6];
                            for (int i = 0; i < 6; i++) {
                                labels[i] = this.screen.moderatorMenu[i];
                            }
                            this.itemNames = labels;
                        }
                    }
                    this.screen.canvas.openMenu();
                    return;
                } else if (this.listType2.equals("CHATROOMLIST")) {
                    this.itemNames = this.screen.roomMenu;
                    this.screen.canvas.openMenu();
                    return;
                }
            }
                break;
            case 2: {
                // Screen 2 treats the soft key as a fire press, so the type-specific actions in
                // onFire run.
                onFire();
                return;
            }
            default: {
                super.onSoftLeft();
            }
                break;
        }
    }

    /**
     * Only the CHATROOMLIST branch has a side effect: it records the row in selectedRoom and marks
     * joined rooms, turning "Lobby" into "Lobby[*]".
     */
    public final String getItemText(int index) {
        if (listType2.equals("BROADCASTMSG")) {
            return (String) itemLabels.elementAt(index);
        } else if (listType2.equals("BROADCASTMSGCONTACT")) {
            return (String) itemLabels.elementAt(index);
        } else if (listType2.equals("OTHERIMLIST")) {
            return ((AccountInfo) items.elementAt(index)).name;
        } else if (listType2.equals("PHOTOHISLIST")) {
            // Photo history rows are string arrays: element 0 is the row text, element 1 the
            // subtext, and elements 0 and 2 form the view dialog's payload.
            String[] entry = (String[]) items.elementAt(index);
            return entry[0];
        } else if (listType2.equals("SERVICES")) {
            return ((EntryList.Entry) items.elementAt(index)).name;
        } else if (listType2.equals("GROUPLIST")) {
            return roster.getGroup(index).title;
        } else if (listType2.equals("MEMBERLIST")) {
            // Members are shown by the part of their jid before "@".
            return stripDomain(getCurrentRoom().getRecord(index).jid);
        } else if (listType2.equals("CHATROOMLIST")) {
            selectedRoom = (RecordSet) items.elementAt(index);
            String roomName = selectedRoom.name;
            if (selectedRoom.joined) {
                roomName = roomName + "[*]";
            }
            return roomName;
        } else if (listType2.equals("INVITEMUC")) {
            return (String) itemLabels.elementAt(index);
        }
        return "";
    }

    public final int getItemCount() {
        // The member count is taken from the live room rather than items, keeping it in step with
        // getItemText and getItemSubtext for that type.
        if (listType2.equals("MEMBERLIST")) {
            return this.getCurrentRoom().getCount();
        } else {
            return items.size();
        }
    }

    /**
     * Network names are compared case-insensitively: Yahoo selects frame 0, MSN frame 2, and other
     * networks leave the sprite's frame as it was.
     */
    public final Sprite getItemSprite(int index) {
        if (listType2.equals("OTHERIMLIST")) {
            Sprite ret = screen.getSprite("otherIM");
            String type = ((AccountInfo) items.elementAt(index)).network;
            if (type.toLowerCase().equals("yahoo")) {
                ret.setFrame(0);
            } else if (type.toLowerCase().equals("msn")) {
                ret.setFrame(2);
            }
            return ret;
        }
        return null;
    }

    public final Image getItemImage(int index) {
        if (listType2.equals("SERVICES")) {
            // Service icons appear only while iconLoadingEnabled is on; otherwise the row draws
            // without an image.
            return (AppState.getInstance().iconLoadingEnabled) ? ((EntryList.Entry) items.elementAt(index)).image : null;
        }
        return null;
    }

    public final String getItemSubtext(int index) {
        if (listType2.equals("MEMBERLIST")) {
            return getCurrentRoom().getRecord(index).role;
        } else if (listType2.equals("CHATROOMLIST")) {
            // Joins member count, level in parentheses and the room label with no separator: 5
            // members, level x and label "public" give "5 member(s)/ (x)public".
            return ((RecordSet) items.elementAt(index)).getCount()
                    + " member(s)/ (" + ((RecordSet) items.elementAt(index)).level + ")" +
                    this.getRoomDescription(index);
        } else if (listType2.equals("SERVICES")) {
            return ((EntryList.Entry) items.elementAt(index)).description;
        } else if (listType2.equals("PHOTOHISLIST")) {
            String[] entry = (String[]) items.elementAt(index);
            return entry[1];
        }
        return "";
    }

    /**
     * index points into itemNames, the menu just shown, and is matched against the screen's label
     * constants; the list row the action applies to is selectedIndex.
     */
    public final void onItemSelected(int index) {
        String label = itemNames[index];
        if (label.equals(screen.labelCreateMessage)) {
            // BROADCASTMSG passes the checked contacts' jids, while the group broadcast expands
            // each checked group into its members' jids.
            if (listType2.equals("BROADCASTMSG")) {
                screen.showCreateMessage(getSelectedNames());
            } else {
                screen.showCreateMessage(getSelectedMembers());
            }
        } else if (label.equals(screen.labelLogin)) {
            this.applyCommand(0);
            applyCommand(0);
            // Guards an empty account list; items is ImageIndex's own entries vector here, so
            // selectedIndex addresses the same account in getEntry.
            if (items.size() > 0) {
                AccountInfo info = ImageIndex.getInstance().getEntry(selectedIndex);
                chatSession.login(info.network, info.user, info.password, chatSession.extra);
                screen.showRoster();
                screen.canvas.showProgress("Logging in to " + info.network);
            }
        } else if (label.equals(screen.labelAddIm)) {
            screen.showAddOtherIm();
            applyCommand(0);
        } else if (label.equals(screen.labelEditIm)) {
            if (items.size() > 0) {
                AccountInfo info = ImageIndex.getInstance().getEntry(selectedIndex);
                screen.showEditOtherIm(info.name, info.network, info.user, info.password);
            }
            applyCommand(0);
        } else if (label.equals(screen.labelDeleteIm)) {
            if (items.size() > 0) {
                // The account is removed and the index saved at once, so the deletion persists.
                ImageIndex.getInstance().removeEntry(selectedIndex);
                ImageIndex.getInstance().save();
            }
            applyCommand(0);
        } else if (label.equals(screen.labelAddService)) {
            screen.showAddService();
        } else if (label.equals(screen.labelDeleteService)) {
            if (EntryList.getInstance().entries.size() != 0) {
                applyCommand(0);
                String serviceName = EntryList.getInstance().getName(selectedIndex);
                screen.canvas.showProgress("Unsubcribing service");
                // The service is updated with code 2, then the local list is emptied and requested
                // again rather than edited in place.
                chatSession.updateYspList(serviceName, 2);
                EntryList.getInstance().clear();
                chatSession.requestYspList();
            } else {
                screen.pushDialog("ALERT", "", "No item to delete", "");
            }
        } else if (label.equals(screen.labelUpdateService)) {
            if (EntryList.getInstance().entries.size() != 0) {
                updateService();
            }
            applyCommand(0);
        } else if (label.equals(screen.labelLaunchService)) {
            if (EntryList.getInstance().entries.size() != 0) {
                loadService();
            }
            applyCommand(0);
        } else if (label.equals(screen.labelRefreshServices)) {
            screen.canvas.showProgress("Refreshing Service list");
            chatSession.requestYspList();
            applyCommand(0);
        } else if (label.equals(screen.labelDescription)) {
            if (EntryList.getInstance().entries.size() != 0) {
                // On an empty list the description dialog is skipped and only applyCommand(0)
                // runs.
                String description = EntryList.getInstance().getDescription(selectedIndex);
                screen.pushDialog("ALERT", "", description, "");
            } else {
                applyCommand(0);
            }
        } else if (label.equals(screen.labelServiceSettings)) {
            screen.showServiceSettings();
            applyCommand(0);
        } else if (label.equals(screen.labelSetGroupMenu)) {
            // GROUPLIST rows are the roster groups, so the row count equals the number of groups.
            int max = this.getItemCount();

            screen.getScreen("ROSTER");
            String contactId = ChatScreen.getSelectedContactName();

            // the brand group is left alone; every other group follows the selection
            for (int groupIndex = 0; groupIndex < max; groupIndex++) {
                String groupName = roster.getGroup(groupIndex).title;
                if (!groupName.equals(AppConstants.brandName)) {
                    roster.indexOfEntryInGroup(groupIndex, contactId);

                    if (this.selectedItems.indexOf(String.valueOf(groupIndex)) != -1) {
                        roster.addToGroup(groupIndex, contactId);
                    } else {
                        roster.removeEntryFromGroupAt(groupIndex, roster.getEntry(contactId));
                    }
                }
            }

            // With nothing checked, the contact is put into the brand group so that it still
            // belongs to a group.
            if (this.selectedItems.size() == 0) {
                roster.addToGroup(roster.indexOfGroup(AppConstants.brandName), contactId);
            }

            // The contact's resulting group names, read back from the roster after the changes, go
            // to updateGroup.
            String[] groupNames = roster.getGroupNames(contactId);
            chatSession.updateGroup(contactId,
                    groupNames);
            screen.showRoster();
        } else if (label.equals(screen.labelAddGroup)) {
            // The group-name box takes over the display; commandAction handles its Add and Back
            // commands.
            screen.showDisplayable(groupNameBox);
            screen.canvas.setScreen(0);
        } else if (label.equals(screen.labelViewMemberProfile)) {
            // The profile request is made with the member's display name in the current room.
            String selectedContact =
                    getCurrentRoom().getRecord(selectedIndex).getDisplayName();
            this.chatSession.updateProfile(getCurrentRoom().name, selectedContact);
            screen.canvas.setScreen(0);
            return;
        } else if (label.equals(screen.labelWhisper)) {
            String selectedContact =
                    getCurrentRoom().getRecord(selectedIndex).getDisplayName();
            String myAlias = chatSession.alias;
            String domain = chatSession.domain;

            // A member cannot open a private chat with their own alias.
            if (selectedContact.equals(myAlias)) {
                screen.pushDialog("ALERT", "",
                        "Cannot whisper yourself", "");
                return;
            }

            String friendSubject = selectedContact + "." + getCurrentRoom().name;
            String friendJid = selectedContact + "." + getCurrentRoom().name + "@chat." + domain;

            friendJid = friendJid.toLowerCase();

            Contact c = roster.getEntry(friendJid);

            int chatIndex;

            // A known contact reuses an existing conversation when one is found, creating one only
            // when the index lookup returns -1.
            if (c != null) {
                Playlist conversation =
                        ConversationStore.getInstance().findConversation(friendJid, "");

                chatIndex = ConversationStore.getInstance().
                        indexOfConversation(conversation);

                if (chatIndex == -1) {
                    conversation =
                            ConversationStore.getInstance().getOrCreateConversation(friendJid,
                                    "Opened conversation with " + c.getSortName());
                    chatIndex = ConversationStore.getInstance().
                            indexOfConversation(conversation);
                }
            } else {
                // unknown room member: add a temporary roster entry first
                String[] groups = new String[] {"Others"};
                // The new entry goes into "Others" as AVAILABLE and is then read back so its sort
                // name can title the conversation.
                roster.addEntry(friendJid, friendSubject,
                        "AVAILABLE", "none", groups, "3",
                        "");
                c = roster.getEntry(friendJid);

                Playlist conversation =
                        ConversationStore.getInstance().
                                getOrCreateConversation(friendJid,
                                        "Opened conversation with " +
                                                c.getSortName());

                chatIndex = ConversationStore.getInstance().indexOfConversation(conversation);
            }

            // The chat window is shown first and then its tab moved to the conversation, but only
            // when the index was found and the CHAT screen exists.
            screen.showChatWin();
            PageCallback chatScreen;
            chatScreen = screen.getScreen("CHAT");
            if ((chatIndex != -1) && (chatScreen != null)) {
                ((ChatScreen) chatScreen).chatTab.selectedIndex = chatIndex;
            }
            applyCommand(0);
        } else if (label.equals(screen.labelAddContact)) {
            String roomName = this.getCurrentRoom().name;
            String myAlias = chatSession.alias;

            String selectedContact =
                    stripDomain(getCurrentRoom().getRecord(selectedIndex).jid);

            if (selectedContact.equals(myAlias)) {
                screen.pushDialog("ALERT", "",
                        "Cannot Add yourself", "");
                return;
            }
            this.chatSession.addChatContact(roomName, selectedContact);
            this.applyCommand(0);
        } else if (label.equals(screen.labelMute)) {
            String roomName = this.getCurrentRoom().name;
            String myAlias = chatSession.alias;

            Participant item = this.getCurrentRoom().getRecord(selectedIndex);
            if (myAlias.equals(item.getDisplayName())) {
                screen.pushDialog("ALERT", "", "You cant mute Yourself", "");
                return;
            }

            // ADMIN and OWNER members cannot be muted; for others the local flag is set before
            // setMuted so the next menu shows UnMute.
            if (item.role.equals("ADMIN") || item.role.equals("OWNER")) {
                screen.pushDialog("ALERT", "", "Action can't be done member is" + item.role, "");
            } else {
                item.muted = true;

                String itemName = item.getDisplayName();
                this.chatSession.setMuted(roomName, itemName, true);
                this.applyCommand(0);
            }
        } else if (label.equals(screen.labelUnmute)) {
            String roomName = this.getCurrentRoom().name;
            String myAlias = chatSession.alias;

            Participant item = this.getCurrentRoom().getRecord(selectedIndex);
            if (myAlias.equals(item.getDisplayName())) {
                screen.pushDialog("ALERT", "", "You cant unmute Yourself", "");
                return;
            }

            if (item.role.equals("ADMIN") || item.role.equals("OWNER")) {
                screen.pushDialog("ALERT", "", "Action can't be done member is" + item.role, "");
            } else {
                // Clears the local flag so the next menu for this member shows Mute again.
                item.muted = false;
                String itemName = item.getDisplayName();
                this.chatSession.setMuted(roomName, itemName, false);
                this.applyCommand(0);
            }
        } else if (label.equals(screen.labelBan)) {
            String roomName = getCurrentRoom().name;
            Participant item = this.getCurrentRoom().getRecord(selectedIndex);
            String myAlias = chatSession.alias;
            String itemName =
                    item.getDisplayName();
            // Ban rules: ADMIN may ban anyone who is not ADMIN; MODERATOR or OWNER may ban anyone
            // who is neither ADMIN nor OWNER; any other role does nothing but return to the room.
            String myAccess = this.getCurrentRoom().getRole(myAlias);
            if (!myAlias.equals(itemName)) {
                if (myAccess.equals("ADMIN")) {
                    if (!item.role.equals("ADMIN")) {
                        this.chatSession.banChatUser(roomName, itemName);
                        // The member's record is removed locally at once after the ban request, so
                        // the row disappears without waiting.
                        this.getCurrentRoom().removeRecordAt(selectedIndex);
                    } else {
                        screen.pushDialog("ALERT", "", "Action cannot be done... member is a admin", "");
                    }
                } else if (myAccess.equals("MODERATOR") ||
                        myAccess.equals("OWNER")) {
                    if (item.role.equals("ADMIN") ||
                            item.role.equals("OWNER")) {
                        screen.pushDialog("ALERT", "", "Action cannot be done...You don't have the power", "");
                    } else {
                        this.chatSession.banChatUser(roomName, itemName);
                        this.getCurrentRoom().removeRecordAt(selectedIndex);
                    }
                }
                this.screen.showChatRoom();
                this.applyCommand(0);
            } else {
                screen.pushDialog("ALERT", "", "You can't BAN yourself", "");
            }
            this.screen.showChatRoom();
            this.applyCommand(0);
        } else if (label.equals(screen.labelKick)) {
            String roomName = this.getCurrentRoom().name;
            Participant item = this.getCurrentRoom().getRecord(selectedIndex);
            String myAlias = chatSession.alias;
            String myAccess = this.getCurrentRoom().getRole(myAlias);
            String itemName =
                    item.getDisplayName();
            // Kick only asks for confirmation: the KICKAMEMBER dialog receives "room|alias|".
            // Roles here are compared exactly, unlike the startsWith checks in onSoftLeft.
            if (!itemName.equals(myAlias)) {
                // A PARTICIPANT may not kick a MODERATOR, and every other role may not kick an
                // ADMIN.
                if (myAccess.equals("PARTICIPANT")) {
                    if (item.role.equals("MODERATOR")) {
                        screen.pushDialog("ALERT", "", "Action cannot be done... member is a moderator", "");
                    } else {
                        screen.pushDialog("DIALOG", "KICKAMEMBER",
                                "Do you want to kick " + itemName, roomName + "|" + itemName + "|");
                    }
                } else if (!item.role.equals("ADMIN")) {
                    screen.pushDialog("DIALOG", "KICKAMEMBER",
                            "Do you want to kick " + itemName, roomName + "|" + itemName + "|");
                } else {
                    screen.pushDialog("ALERT", "", "Action cannot be done... member is a moderator", "");
                }
            } else {
                screen.pushDialog("ALERT", "", "You can't Kick yourself", "");
                return;
            }
        } else if (label.equals(screen.labelRevokeModerator)) {
            String roomName = this.getCurrentRoom().name;
            Participant item = this.getCurrentRoom().getRecord(selectedIndex);
            String myAlias = chatSession.alias;
            String itemName =
                    item.getDisplayName();
            if (itemName.equals(myAlias)) {
                screen.pushDialog("ALERT", "", "Action cannot be done... you can't ungrant yourself", "");
                return;
            }

            // Revoking is refused for ADMIN and OWNER; otherwise the local role drops to
            // PARTICIPANT so the list and menus reflect it at once.
            if (item.role.equals("ADMIN") ||
                    item.role.equals("OWNER")) {
                screen.pushDialog("ALERT", "", "Action cannot be done... you can't ungrant them", "");
            } else {
                this.chatSession.revokeChatMod(roomName, itemName);
                item.role = "PARTICIPANT";
            }

            this.screen.showChatRoom();
            this.applyCommand(0);
        } else if (label.equals(screen.labelGrantModerator)) {
            String roomName = this.getCurrentRoom().name;
            Participant item = this.getCurrentRoom().getRecord(selectedIndex);
            String itemName =
                    item.getDisplayName();
            String myAlias = chatSession.alias;
            if (myAlias.equals(itemName)) {
                screen.pushDialog("ALERT", "", "You can't grant yourself", "");
                return;
            } else if (!item.role.equals("MODERATOR")) {
                // Only a PARTICIPANT can be promoted; any other role is reported in an alert, and
                // the local role becomes MODERATOR right after the request.
                if (item.role.equals("PARTICIPANT")) {
                    this.chatSession.grantChatMod(roomName, itemName);
                    item.role = "MODERATOR";
                } else {
                    screen.pushDialog("ALERT", "",
                            "member is" + item.role, "");
                }
            } else {
                screen.pushDialog("ALERT", "",
                        "member is already a moderator", "");
            }
            this.screen.showChatRoom();
            this.applyCommand(0);
        } else if (label.equals(screen.labelJoinRoom)) {
            this.applyCommand(0);
            enterRoom(selectedIndex);
        } else if (label.equals(screen.labelChangeAlias)) {
            screen.showChangeAlias(chatSession.alias);
            this.applyCommand(0);
        } else if (label.equals(screen.labelCreateRoom)) {
            screen.showCreateRoom();
            this.applyCommand(0);
        } else if (label.equals(screen.labelSearch)) {
            screen.showSearchRoom();
            this.applyCommand(0);
        } else if (label.equals(screen.labelEntranceMessage)) {
            screen.showGenericForm(
                    "Create an Entrance Message",
                    "Create Entrance Msg", "chatentrancemsg");
            this.applyCommand(0);
        } else if (label.equals(screen.labelExitMessage)) {
            screen.showGenericForm(
                    "Create an Exit Message",
                    "Create Exit Msg", "chatexitmsg");
            this.applyCommand(0);
        } else if (label.equals(screen.labelListRooms)) {
            chatSession.requestChatList();
            screen.canvas.showProgress("Page loading");
        } else if (label.equals(screen.labelRefreshList)) {
            int count = ConversationStore.getInstance().topicList.size();

            // Each topic in the room list is refreshed by name.
            for (int i = 0; i < count; i++) {
                String s = ConversationStore.getInstance().getTopicAt(i).name;
                this.chatSession.refreshChat(s);
            }
            this.applyCommand(0);
        } else if (label.equals(screen.labelFastChat)) {
            // Toggles a session-wide flag and reports the new state in an alert.
            chatSession.chatMode = !chatSession.chatMode;
            String s = null;
            if (chatSession.chatMode) {
                s = "Fast Chat Mode Enabled";
            } else {
                s = "Fast Chat Mode Disabled";
            }

            screen.pushDialog("ALERT", "", s, "");
        } else if (label.equals(screen.photoHistoryMenu[0])) {
            // Same action as firing on a photo history row: the dialog gets "text|element2|" from
            // the selected entry.
            String[] entry = (String[]) screen.photoHistory.elementAt(selectedIndex);
            screen.pushDialog("DIALOG", "PHOTOSHAREDIALOG",
                    "Would you like to view the image?", entry[0] + "|" + entry[2] + "|");
        } else if (label.equals(screen.photoHistoryMenu[1])) {
            screen.photoHistory.removeAllElements();
            // Saves "0|", a zero-count history, so the cleared state persists.
            SettingsStore.getInstance().put("phthis", "0|");
            screen.showRoster();
        }
    }

    /**
     * Each checked row index string is parsed and looked up in contactIds; checked {"0","2"} over
     * [a,b,c] gives [a,c].
     */
    private Vector getSelectedIds() {
        Vector ret = new Vector();
        String id = null;
        for (int i = 0; i < selectedItems.size(); i++) {
            id = selectedItems.elementAt(i).toString();
            ret.addElement(contactIds.elementAt(Integer.parseInt(id)));
        }
        return ret;
    }

    // collects the jids of all contacts in the selected groups
    private String[] getSelectedMembers() {
        String id = null;
        Vector memberIds = new Vector();
        Vector groupMembers = null;
        int size = 0;
        String[] names = null;

        for (int i = 0; i < selectedItems.size(); i++) {
            id = selectedItems.elementAt(i).toString();
            String groupName = contactIds.elementAt(Integer.parseInt(id)).toString();
            // findGroup must find every checked title, since its items are read without a null
            // check.
            groupMembers = roster.findGroup(groupName).items;
            for (int j = 0; j < groupMembers.size(); j++) {
                memberIds.addElement(((Contact) groupMembers.elementAt(j)).jid);
            }
            size += groupMembers.size();
        }
        names = new String[size];
        memberIds.copyInto(names);
        return names;
    }

    /**
     * Gives jids for contact lists and group titles for BROADCASTMSGCONTACT; onSoftLeft uses it
     * only to test whether anything is checked.
     */
    private String[] getSelectedNames() {
        String[] ret = new String[selectedItems.size()];
        String id = null;
        for (int i = 0; i < selectedItems.size(); i++) {
            id = selectedItems.elementAt(i).toString();
            ret[i] = contactIds.elementAt(Integer.parseInt(id)).toString();
        }
        return ret;
    }

    private void updateService() {
        screen.canvas.showProgress("Updating Service");
        String serviceName = EntryList.getInstance().getName(this.selectedIndex);
        // Updating a service means requesting its icon by name.
        chatSession.requestIcon(serviceName);
    }

    private void loadService() {
        screen.canvas.showProgress("Page loading");
        // Other screens are cleared before the service page is requested.
        screen.clearScreens();

        String serviceId = EntryList.getInstance().getValue(this.selectedIndex);
        chatSession.requestYsp(serviceId);
    }

    public final void onFire() {
        // The base behaviour runs first, then the type-specific action.
        super.onFire();

        if (listType2.equals("SERVICES")) {
            if (EntryList.getInstance().entries.size() != 0) {
                loadService();
            }
        } else if (listType2.equals("CHATROOMLIST")) {
            this.applyCommand(0);
            enterRoom(selectedIndex);
        } else if (listType2.equals("PHOTOHISLIST")) {
            String[] entry = (String[]) screen.photoHistory.elementAt(selectedIndex);
            screen.pushDialog("DIALOG", "PHOTOSHAREDIALOG",
                    "Would you like to view the image?", entry[0] + "|" + entry[2] + "|");
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the group-name box reaches this listener. OK creates the group, or reuses one with
        // that name, re-marks the contact's groups and returns to the canvas; Back only returns.
        if (d instanceof TextBox) {
            if (c.getCommandType() == Command.OK) {
                String name = groupNameBox.getString();
                roster.getOrCreateGroup(name);
                refreshRosterSelection();
                screen.restoreCanvas();
                return;
            }
            if (c.getCommandType() == Command.BACK) {
                screen.restoreCanvas();
            }
        }
    }

    // marks the groups the selected contact belongs to
    public final void refreshRosterSelection() {
        // The cursor is reset to the top row before the checks are rebuilt.
        selectedIndex = 0;
        screen.getScreen("ROSTER");
        String selectedContact = ChatScreen.getSelectedContactName();

        String[] groupNames = roster.getGroupNames(selectedContact);

        String[] values = new String[groupNames.length];
        selectedItems.removeAllElements();
        for (int i = 0; i < groupNames.length; i++) {
            // Each group name is converted to its index string; a name with no matching group
            // leaves its slot null in the array passed to setSelectedItems.
            int index = roster.indexOfGroup(groupNames[i]);
            if (index != -1) {
                values[i] = String.valueOf(index);
            }
        }
        this.setSelectedItems(values);
    }

    /**
     * The current room is the subscribed topic at the CHATROOM screen's tab index, so that screen
     * must exist and be a ChatScreen for member actions to work.
     */
    private RecordSet getCurrentRoom() {
        int index = getCurrentRoomIndex();
        return ConversationStore.getInstance().getSubscribedAt(index);
    }

    private int getCurrentRoomIndex() {
        ChatScreen chatScreen = (ChatScreen) screen.getScreen("CHATROOM");
        return chatScreen.chatTab.selectedIndex;
    }

    static String stripDomain(String jid) {
        String bare = jid;
        int index = jid.indexOf("@");
        if (index != -1) {
            bare = jid.substring(0, index);
        }
        return bare;
    }

    // stored as "count!id!label!id!label!..."
    private void loadRecentRooms() {
        // Loads only once per instance; later calls keep the vector already built.
        if (recentRooms == null) {
            recentRooms = new Vector();
            String recent = settings.getSetting("RECENTROOMS2", "!");
            Tokenizer tokenizer = new Tokenizer();
            String count = Tokenizer.readToken(tokenizer, recent, "!");

            // An empty or non-numeric count loads nothing; a count such as "2" then reads two
            // id/label pairs, for example "2!r1!public!r2!private!".
            if (count.length() != 0) {
                try {
                    int size = Integer.parseInt(count);
                    String id = null;
                    String label = null;
                    for (int i = 0; i < size; i++) {
                        id = Tokenizer.readToken(tokenizer, recent, "!");
                        label = Tokenizer.readToken(tokenizer, recent, "!");
                        recentRooms.addElement(id + "!" + label);
                        // Each remembered room is recreated as a topic and refreshed so it shows
                        // in the room list straight away.
                        ConversationStore.getInstance().getOrCreateTopic(id, 30, label, true);
                        chatSession.refreshChat(id);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the count followed by each stored entry; since entries already hold "id!label", two
     * rooms save as "2!r1!public!r2!private!".
     */
    private void saveRecentRooms() {
        int recentCount = recentRooms.size();
        String newRecent = "" + recentCount + "!";
        for (int i = 0; i < recentCount; i++) {
            newRecent += recentRooms.elementAt(i) + "!";
        }
        settings.put("RECENTROOMS2", newRecent);
    }

    /**
     * An exact duplicate of "id!name" changes nothing; otherwise at five entries the oldest is
     * dropped before appending, and settings are written only when the list changed.
     */
    public final void addRecentRoom(String id, String name) {
        int dupIndex = recentRooms.indexOf(id + "!" + name);

        if (dupIndex == -1) {
            if (recentRooms.size() == 5) {
                recentRooms.removeElementAt(0);
            }
            recentRooms.addElement(id + "!" + name);
            saveRecentRooms();
        }
    }

    public final void close() {
        items = new Vector(); // the list shown is shared data (roster groups, rooms, services, accounts, history): let go of it, don't empty it
        super.close();
        // After closing, items is null, so any item accessor fails until new data is bound.
        items.removeAllElements();
        items = null;
    }

    /**
     * A room already joined just gets its tab selected; otherwise a join is started.
     */
    private void enterRoom(int index) {
        RecordSet room = (RecordSet) items.elementAt(index);
        String roomName = room.name;

        if (room.joined) {
            switchRoom(index);
        } else {
            joinRoom(roomName, room);
        }
    }

    private void joinRoom(String roomName, RecordSet room) {
        int size = ConversationStore.getInstance().subscribedTopics.size();
        // At most three rooms can be subscribed at once; at three an alert is shown and no join or
        // recent-room entry happens.
        if (size < 3) {
            chatSession.chatJoin(roomName);
            screen.canvas.showProgress("Joining " + roomName);
            // The room is recorded as recent when the join is started, keyed by name and label.
            this.addRecentRoom(roomName, room.label);
        } else {
            screen.pushDialog("ALERT", "", "You cannot join more than 3 rooms at a time.", "");
        }
    }

    private String getRoomDescription(int index) {
        RecordSet room = (RecordSet) items.elementAt(index);
        return room.label;
    }

    private void switchRoom(int index) {
        // The room's position among subscribed topics, found by Vector.indexOf, becomes the tab
        // index; if it is not subscribed the tab is left alone and the room screen still opens.
        RecordSet selectedRoom = (RecordSet) items.elementAt(index);
        PageCallback chatScreen = screen.getScreen("CHATROOM");
        int roomIndex = ConversationStore.getInstance().subscribedTopics.indexOf(selectedRoom);

        if (chatScreen != null && roomIndex != -1) {
            ((ChatScreen) chatScreen).chatTab.selectedIndex = roomIndex;
        }
        screen.showChatRoom();
    }

    public final void selectRoom(RecordSet selectedRoom) {
        // Looks the room up in topicList but switchRoom indexes items, so this needs items to be
        // topicList, as in CHATROOMLIST; a room not found gives -1 and elementAt throws.
        int index = ConversationStore.getInstance().topicList.indexOf(selectedRoom);
        switchRoom(index);
    }

    public final void clearActiveFlags() {
        RecordSet r = null;
        boolean flag = false;

        int count = items.size();
        // Every joined room is marked not joined and its records cleared; subscribed topics are
        // cleared only if at least one room was joined.
        for (int i = 0; i < count; i++) {
            r = (RecordSet) items.elementAt(i);
            if (r.joined) {
                r.joined = false;
                r.clearRecords();
                flag = true;
            }
        }

        if (flag) {
            ConversationStore.getInstance().clearSubscribed();
        }
    }

}
