package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** 002 J10: alice on the phone and bob (another client of the stand-in server) in a chat room. */
public class Midlet2RoomsTest extends AliceOnMidlet2 {

    private static ContentPage lobby() throws Exception {
        for (int i = 0; i < 100 && MessageStore.getInstance().getGroups().size() == 0; i++) Thread.sleep(50);
        return MessageStore.getInstance().groupAt(0);
    }

    @Test
    public void aliceJoinsFromTheListChatsInColourWithBobAndLeaves() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        bob.send("CHAT|JOIN|Lobby|");
        bob.expect("CHAT|JOIN|Lobby|bob|");
        bob.send("CHAT|INVITE|Lobby|1|15551230001@im.acme.example|");
        String[] invite = HeadlessPhone.dialog("4");
        assertEquals("bob is inviting you to join the Lobby room. Would you like  to join?", invite[2]);

        phone.showRoomList();
        ChatRoomListForm list = (ChatRoomListForm) phone.getCanvasManager().getItem("RoomListCanvas");
        list.onItemSelected(new MenuItem("list", "List Rooms"));
        int row = -1;  // the rows: "Bookmark Rooms", "General Rooms", then the rooms listed
        for (int i = 0; i < 100 && row < 0; i++) {
            Thread.sleep(50);
            for (int k = 0; k < MessageStore.getInstance().groupList.size(); k++) {
                if (((ContentPage) MessageStore.getInstance().groupList.elementAt(k)).name.equals("Lobby")) row = k + 2;
            }
        }
        while (row-- > 0) list.onDownKey();
        list.onShow();

        ContentPage lobby = lobby();
        assertEquals("Lobby", lobby.name);
        bob.expect("CHAT|JOIN|Lobby|alice|PARTICIPANT|");
        for (int i = 0; i < 100 && lobby.findEntry("alice") == null; i++) Thread.sleep(50);
        assertEquals("PARTICIPANT", lobby.findEntry("bob").role);

        ChatRoomCanvas room = (ChatRoomCanvas) phone.getCanvasManager().getItem("ChatRoomCanvas");
        phone.defaultName = "blue ";
        room.onShow();
        ((TextBox) HeadlessPhone.shown(TextBox.class)).setString("hi :)");
        HeadlessPhone.press(TextBox.class, "Send");
        assertEquals("CHAT|RETMSG|Lobby|alice|hi :)|0x000099|", bob.expect("CHAT|RETMSG|"));

        bob.send("CHAT|ADDCON|Lobby|alice|");
        String[] request = HeadlessPhone.dialog("13");
        phone.handleDialogAction(13, request[3]);
        bob.expect("ROSTERGROUP|");

        bob.send("CHAT|SENDMSG|Lobby|hello alice|");
        bob.send("CHAT|LEAVE|Lobby|");
        bob.expect("CHAT|LEAVE|Lobby|bob|");
        for (int i = 0; i < 100 && lobby.findEntry("bob") != null; i++) Thread.sleep(50);
        ColorSetting last = (ColorSetting) lobby.children.lastElement();
        assertEquals("<bob> hello alice", last.options[0]);

        room.onItemSelected(new MenuItem("close", "Leave Room"));
        for (int i = 0; i < 100 && lobby.dynamicCount; i++) Thread.sleep(50);
        assertEquals(0, MessageStore.getInstance().getGroups().size());
        assertEquals(0, lobby.entries.size());
        bob.close();
    }

    @Test
    public void roomRowsJoinsByAliasAndLeaves() throws Exception {
        MessageStore store = MessageStore.getInstance();
        HeadlessPhone.dispatch("CHAT|ROOM|Attic|0|5|public||");
        HeadlessPhone.dispatch("CHAT|ROOM|Garden|3|10|private|icons/garden.png|");
        ContentPage garden = store.getGroup("Garden");
        assertEquals(garden, store.groupList.elementAt(0));
        assertEquals(3, garden.getSize());
        assertEquals(10, garden.id);
        assertEquals("private", garden.value);
        assertEquals("icons/garden.png", garden.url);

        ContentPage attic = store.getGroup("Attic");
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|carol|PARTICIPANT|public|");
        assertEquals(false, store.getGroups().contains(attic));
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|alice|OWNER|public|");
        assertEquals(true, store.getGroups().contains(attic));
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|carol|MODERATOR|public|");
        assertEquals(2, attic.getSize());
        assertEquals("MODERATOR", attic.findEntry("carol").role);

        HeadlessPhone.dispatch("CHAT|LEAVE|Attic|carol|");
        assertEquals(null, attic.findEntry("carol"));
        HeadlessPhone.dispatch("CHAT|LEAVE|Attic|alice|");
        assertEquals(false, store.getGroups().contains(attic));
        assertEquals(0, attic.getSize());

        HeadlessPhone.dispatch("CHAT|SEARCH|-1|");
        assertEquals("No Room Found", HeadlessPhone.dialog("INFO")[2]);
    }

    /** Members compared by role both ways round (admin, owner, moderator, participant), by nickname within a role. */
    @Test
    public void membersCompareByRole() {
        String[] roles = {"ADMIN", "OWNER", "MODERATOR", "PARTICIPANT"};
        for (int i = 0; i < roles.length; i++) {
            for (int k = 0; k < roles.length; k++) {
                Member higher = new Member("zed", roles[i], "", "", "", "");
                Member lower = new Member("amy", roles[k], "", "", "", "");
                int expected = i < k ? -1 : 1; // the same role: by nickname, zed after amy
                assertEquals(roles[i] + " " + roles[k], expected, higher.compareByRole(lower));
                assertEquals(roles[k] + " " + roles[i], -expected, lower.compareByRole(higher));
            }
        }
    }
}
