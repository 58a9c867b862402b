package unnamed;

import java.util.Vector;

/**
 * The members of the chat room shown in the ChatRoomCanvas, with the
 * moderator commands: each asks first (dialogs 9-12 of ImController.handleDialogAction).
 */
public final class MemberListScreen extends ListScreen {
    private String room;
    private Vector members = new Vector();

    /**
     * Needs "ChatRoomCanvas" registered with the manager; the room shown is the group at its
     * selectedRoom.
     */
    public MemberListScreen(String key, int x, int y, int width, int height) {
        super(x, y, width, height);
        title = key;
        setListType(ListScreen.MODE_MULTILINE);
        multiLineText = false;
        ChatRoomCanvas roomCanvas = (ChatRoomCanvas) manager.getItem("ChatRoomCanvas");
        ContentPage page = MessageStore.getInstance().groupAt(roomCanvas.selectedRoom);
        room = page.name;
        caption = room;
        int size = page.entries.size();
        // Rows are added in the same order as members, so a row's selectedIndex indexes members
        // directly.
        for (int i = 0; i < size; i++) {
            Member member = (Member) page.entries.elementAt(i);
            members.addElement(member);
            Item row = new Item(member.getNickname(), null, i);
            row.setHint(member.flagged ? member.role + " (muted)" : member.role);
            addItem(row);
        }
        // The action entries go after the member rows.
        addItem(new MenuItem("ban", "Ban"));
        addItem(new MenuItem("kick", "Kick"));
        addItem(new MenuItem("grant", "Grant Moderator"));
        addItem(new MenuItem("unmod", "Remove Moderator"));
        addItem(new MenuItem("close", "Close"));
        leftSoftLabel = "Options";
        rightSoftLabel = "Back";
    }

    public final void onFireKey() {
        if (menuOpen) {
            confirmSelection();
        } else {
            openMenu();
        }
    }

    public final void onItemSelected(MenuItem menuItem) {
        String action = menuItem.value;
        // With no members there is nothing to act on, so any action just closes the screen.
        if (action.equals("close") || members.size() == 0) {
            manager.removeItem(title, true);
            manager.focusLastItem();
            return;
        }
        Member member = (Member) members.elementAt(selectedIndex);
        // The dialog payload is "room|name|", with the full name rather than the nickname and a
        // trailing separator.
        String extra = room + "|" + member.name + "|";
        if (action.equals("ban")) {
            controller.showDialog(1, "Ban " + member.getNickname() + " from " + room + "?", extra, 9);
        } else if (action.equals("kick")) {
            controller.showDialog(1, "Kick " + member.getNickname() + " from " + room + "?", extra, 10);
        } else if (action.equals("grant")) {
            controller.showDialog(1, "Make " + member.getNickname() + " a moderator?", extra, 11);
        } else if (action.equals("unmod")) {
            controller.showDialog(1, "Remove " + member.getNickname() + " as moderator?", extra, 12);
        }
    }
}
