package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** 002 J10: alice on the phone and bob (another client of the stand-in server) in a chat room. */
public class Midlet2RoomsTest extends AliceOnMidlet2 {

    /**
     * Waits up to 5 s (100 × 50 ms) for a joined room to appear, then returns the first one
     * whether or not the wait ran out.
     */
    private static ContentPage lobby() throws Exception {
        for (int i = 0; i < 100 && MessageStore.getInstance().getGroups().size() == 0; i++) Thread.sleep(50);
        return MessageStore.getInstance().groupAt(0);
    }

    /** The row the room list has selected. */
    private static int selectedRow(ChatRoomListForm list) throws Exception {
        // ChatRoomListForm keeps the selected row in a private field, so reflection reads it;
        // renaming that field breaks this helper.
        Field row = ChatRoomListForm.class.getDeclaredField("selectedIndex");
        row.setAccessible(true);
        return row.getInt(list);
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
        // The list fills in on its own thread, so this waits up to 5 s for Lobby; e.g. Lobby at
        // groupList index 0 sits on row 2.
        int row = -1;  // the rows: "Bookmark Rooms", "General Rooms", then the rooms listed
        for (int i = 0; i < 100 && row < 0; i++) {
            Thread.sleep(50);
            for (int k = 0; k < MessageStore.getInstance().groupList.size(); k++) {
                if (((ContentPage) MessageStore.getInstance().groupList.elementAt(k)).name.equals("Lobby")) row = k + 2;
            }
        }
        while (row-- > 0) list.onDownKey();
        list.onFireKey();

        ContentPage lobby = lobby();
        assertEquals("Lobby", lobby.name);
        // Alice's own join must reach bob before the member list is polled.
        bob.expect("CHAT|JOIN|Lobby|alice|PARTICIPANT|");
        // Both members must be listed before bob's role is read, or findEntry gives no entry to
        // read it from.
        for (int i = 0; i < 100 && (lobby.findEntry("alice") == null || lobby.findEntry("bob") == null); i++) Thread.sleep(50);
        assertEquals("PARTICIPANT", lobby.findEntry("bob").role);

        ChatRoomCanvas room = (ChatRoomCanvas) phone.getCanvasManager().getItem("ChatRoomCanvas");
        // The colour is taken when the message is sent, so it is set first; "blue " goes out as
        // 0x000099 in the RETMSG frame checked below.
        phone.roomTextColor = "blue ";
        room.onFireKey();
        ((TextBox) HeadlessPhone.shown(TextBox.class)).setString("hi :)");
        HeadlessPhone.press(TextBox.class, "Send");
        assertEquals("CHAT|RETMSG|Lobby|alice|hi :)|0x000099|", bob.expect("CHAT|RETMSG|"));

        bob.send("CHAT|ADDCON|Lobby|alice|");
        // The add-contact request arrives as dialog "13", and answering it with its fourth field
        // makes the phone send the ROSTERGROUP frame bob waits for.
        String[] request = HeadlessPhone.dialog("13");
        phone.handleDialogAction(13, request[3]);
        bob.expect("ROSTERGROUP|");

        bob.send("CHAT|SENDMSG|Lobby|hello alice|");
        bob.send("CHAT|LEAVE|Lobby|");
        bob.expect("CHAT|LEAVE|Lobby|bob|");
        // Waiting until bob is gone from the members also gives his earlier message time to land.
        for (int i = 0; i < 100 && lobby.findEntry("bob") != null; i++) Thread.sleep(50);
        // The room page's last child holds the newest line, written as "<nick> text".
        ColorSetting last = (ColorSetting) lobby.children.lastElement();
        assertEquals("<bob> hello alice", last.options[0]);

        room.onItemSelected(new MenuItem("close", "Leave Room"));
        // Leaving clears the joined flag, and afterwards no room is joined and the room has no
        // members.
        for (int i = 0; i < 100 && lobby.joined; i++) Thread.sleep(50);
        assertEquals(0, MessageStore.getInstance().getGroups().size());
        assertEquals(0, lobby.entries.size());
        bob.close();
    }

    @Test
    public void roomRowsJoinsByAliasAndLeaves() throws Exception {
        MessageStore store = MessageStore.getInstance();
        HeadlessPhone.dispatch("CHAT|ROOM|Attic|0|5|public||");
        // ROOM frames carry name, size, id, value and icon URL; Garden, dispatched second, is at
        // index 0 of groupList.
        HeadlessPhone.dispatch("CHAT|ROOM|Garden|3|10|private|icons/garden.png|");
        ContentPage garden = store.getGroup("Garden");
        assertEquals(garden, store.groupList.elementAt(0));
        assertEquals(3, garden.getSize());
        assertEquals(10, garden.id);
        assertEquals("private", garden.value);
        assertEquals("icons/garden.png", garden.url);

        ContentPage attic = store.getGroup("Attic");
        // Another member's join does not count the room as joined; only alice's own join does.
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|carol|PARTICIPANT|public|");
        assertEquals(false, store.getGroups().contains(attic));
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|alice|OWNER|public|");
        assertEquals(true, store.getGroups().contains(attic));
        // A second JOIN for carol updates her role instead of adding an entry, so the size stays
        // 2.
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|carol|MODERATOR|public|");
        assertEquals(2, attic.getSize());
        assertEquals("MODERATOR", attic.findEntry("carol").role);

        HeadlessPhone.dispatch("CHAT|LEAVE|Attic|carol|");
        assertEquals(null, attic.findEntry("carol"));
        HeadlessPhone.dispatch("CHAT|LEAVE|Attic|alice|");
        assertEquals(false, store.getGroups().contains(attic));
        assertEquals(0, attic.getSize());

        // A SEARCH result of -1 gives the "No Room Found" info dialog.
        HeadlessPhone.dispatch("CHAT|SEARCH|-1|");
        assertEquals("No Room Found", HeadlessPhone.dialog("INFO")[2]);

        // the own join while the alias is still the placeholder "You": the alias becomes the one the room knows, so the
        // own leave is known as such
        phone.imSession.alias = "You";
        HeadlessPhone.dispatch("CHAT|JOIN|Attic|alice|PARTICIPANT|public|");
        assertEquals("alice", phone.imSession.alias);
        HeadlessPhone.dispatch("CHAT|LEAVE|Attic|alice|");
        assertEquals(false, store.getGroups().contains(attic));
    }

    @Test
    public void roomIconIsFetchedFromItsOwnUrlAndKept() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/filesystem/e/sample.png").toPath());
        // Port 0 lets the system pick a free port, which the URL then carries.
        ServerSocket http = new ServerSocket(0);
        String url = "http://127.0.0.1:" + http.getLocalPort() + "/icons/cellar.png";
        // This first load starts the fetch in the background, and the request is served on the
        // next line.
        ImageCache.getInstance().loadImage(url, true, false); // as the room list draws a room's icon
        // serveHttp answers one request with the PNG and returns its request line; the cache
        // fetches with POST.
        assertEquals("POST /icons/cellar.png HTTP/1.1", HeadlessPhone.serveHttp(http, png, true));
        http.close();
        Image icon = null;
        // Polls up to 5 s until loadImage stops returning the "img_loading" image.
        for (int i = 0; i < 100 && (icon = ImageCache.getInstance().loadImage(url, true, false)) == ImageCache.getInstance().loadImage("img_loading", false, true); i++)
            Thread.sleep(50);
        assertEquals(Image.createImage(png, 0, png.length).getWidth(), icon.getWidth());
        // The fetched bytes are kept under the URL in the "FileSystem" record store.
        assertArrayEquals(png, RecordStoreCache.getInstance().readRecord("FileSystem", url, true));
    }

    /** Finds 11, 12, 41, 59: the room screen's keys with no room joined; the room list with two bookmarks whose group
     *  is folded (down stops at the last row shown, the menu offers the row's own bookmark action) and unfolded
     *  (Join Room on a bookmark row joins that room). */
    @Test
    public void foldedBookmarksAndNoRoomJoined() throws Exception {
        MessageStore store = MessageStore.getInstance();
        // The test needs no room joined at the start.
        assertEquals(0, store.getGroups().size());
        phone.showChatRoom();
        ChatRoomCanvas room = (ChatRoomCanvas) phone.getCanvasManager().getItem("ChatRoomCanvas");
        room.onUpKey();
        room.onDownKey();
        // With no room, up and down leave selectedRoom at 0.
        assertEquals(0, room.selectedRoom);

        phone.addBookmark("Lobby");
        phone.addBookmark("Tech");
        phone.showRoomList();
        ChatRoomListForm list = (ChatRoomListForm) phone.getCanvasManager().getItem("RoomListCanvas");
        // Fifty ups reach the top row from wherever the list starts.
        for (int i = 0; i < 50; i++) list.onUpKey();
        Thread.sleep(300); // the list takes its group rows when it paints
        list.onFireKey(); // FIRE on "Bookmark Rooms" folds it: rows "+ Bookmark Rooms", "General Rooms", the rooms
        Thread.sleep(300);
        // The folded bookmark row, "General Rooms" and one row per room; e.g. 3 rooms give 5 rows,
        // the last being row 4.
        int rows = 1 + store.groupList.size() + 1;
        // The three extra downs show that down stops at the last row.
        for (int i = 0; i < rows + 3; i++) list.onDownKey();
        assertEquals(rows - 1, selectedRow(list));

        while (selectedRow(list) > 2) list.onUpKey(); // the first general room
        list.onLeftSoftKey();
        // Menu child 5 is the selected row's own bookmark action.
        assertEquals("bookmark", list.rootMenu.getChild(5).value);
        list.onRightSoftKey();

        while (selectedRow(list) > 0) list.onUpKey();
        list.onFireKey(); // unfold
        // Once unfolded, row 1 is the first bookmark, Lobby.
        list.onDownKey(); // the Lobby bookmark
        list.onItemSelected(new MenuItem("join", "Join Room"));
        for (int i = 0; i < 100 && !store.getGroups().contains(store.getGroup("Lobby")); i++) Thread.sleep(50);
        assertTrue(store.getGroups().contains(store.getGroup("Lobby")));

        // Leaving and removing the bookmarks returns the phone to no room and no bookmarks for the
        // other tests.
        phone.imSession.sendString("CHAT|LEAVE|Lobby|");
        for (int i = 0; i < 100 && store.getGroups().size() > 0; i++) Thread.sleep(50);
        phone.removeBookmark("Lobby");
        phone.removeBookmark("Tech");
        phone.getCanvasManager().removeItem("RoomListCanvas", true);
    }

    /** Members compared by role both ways round (admin, owner, moderator, participant), by nickname within a role. */
    @Test
    public void membersCompareByRole() {
        String[] roles = {"ADMIN", "OWNER", "MODERATOR", "PARTICIPANT"};
        for (int i = 0; i < roles.length; i++) {
            for (int k = 0; k < roles.length; k++) {
                Member higher = new Member("zed", roles[i], "", "", "", "");
                Member lower = new Member("amy", roles[k], "", "", "", "");
                // The roles array runs from first to last, so i < k gives -1 and i > k gives 1.
                int expected = i < k ? -1 : 1; // the same role: by nickname, zed after amy
                assertEquals(roles[i] + " " + roles[k], expected, higher.compareByRole(lower));
                // Swapping the arguments must flip the sign.
                assertEquals(roles[k] + " " + roles[i], -expected, lower.compareByRole(higher));
            }
        }
    }
}
