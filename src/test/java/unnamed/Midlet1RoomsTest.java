package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** 001 J6: rooms listed, one created (a name with '@' refused) and chatted in with colour, a member muted, an invitation to a
 *  room with a password, leaving; the Fast Chat echo is in Midlet1FastChatTest. */
public class Midlet1RoomsTest extends AliceOnMidlet1 {

    @Test
    public void roomsAreListedCreatedJoinedAndLeft() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        ConversationStore store = ConversationStore.getInstance();
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        app.showChatRoomList();
        roster.redraw();
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelListRooms);
        for (int i = 0; i < 100 && store.topicList.size() < 2; i++) Thread.sleep(50);
        assertEquals("Lobby", store.getTopicAt(0).name);

        HeadlessPhone.choose(roster, app.labelCreateRoom);
        BrowserScreen create = (BrowserScreen) app.getScreen("CREATEROOM");
        create.setItemText(0, "my@room");
        create.onSoftLeft();
        HeadlessPhone.dialog1("Please don't use '@' in creating a room");
        app.popDialog();
        create.setItemText(0, "Games");
        create.onSoftLeft();
        HeadlessPhone.shown1("CHATROOM");
        bob.send("CHAT|JOIN|Games|");
        RecordSet games = store.getTopic("Games");
        for (int i = 0; i < 100 && games.getCount() < 2; i++) Thread.sleep(50);
        assertEquals("OWNER", games.getRole("alice"));

        ChatScreen room = (ChatScreen) app.getScreen("CHATROOM");
        room.redraw();
        room.colorList.setSelectedIndex(1, true);
        room.commandAction(List.SELECT_COMMAND, room.colorList);
        room.messageBox.setString("hi all");
        room.commandAction(new Command("Send", Command.OK, 0), room.messageBox);
        assertEquals("CHAT|RETMSG|Games|alice|hi all|0x000099|", bob.expect("CHAT|RETMSG|"));

        app.showMemberList();
        PickListScreen members = (PickListScreen) app.getScreen("MEMBERLIST");
        members.selectedIndex = games.getRecord(0).getDisplayName().equals("bob") ? 0 : 1;
        members.onSoftLeft();
        HeadlessPhone.choose(members, app.labelMute);
        assertEquals("CHAT|MUTE|Games|bob|", bob.expect("CHAT|MUTE|"));

        bob.send("CHAT|JOIN|Chess|pw|");
        bob.send("CHAT|INVITE|Chess|1|15551230001@im.acme.example|");
        String[] invite = HeadlessPhone.dialog1("MUCINVITE");
        app.handleCommand(invite[1], invite[3]);
        BrowserScreen password = (BrowserScreen) HeadlessPhone.shown1("MUCPASSWORD");
        password.setItemText(0, "pw");
        password.onSoftLeft();
        for (int i = 0; i < 100 && store.subscribedTopics.size() < 2; i++) Thread.sleep(50);
        assertEquals("Chess", store.getSubscribedAt(1).name);
        for (int i = 0; i < 100 && room.chatTab.selectedIndex != 1; i++) Thread.sleep(50); // the join shows its tab

        room.chatTab.selectedIndex = 0;
        room.onSoftLeft();
        HeadlessPhone.choose(room, app.labelLeaveRoom);
        assertEquals("CHAT|LEAVE|Games|alice|", bob.expect("CHAT|LEAVE|"));
        for (int i = 0; i < 100 && store.subscribedTopics.size() > 1; i++) Thread.sleep(50);
        assertEquals("Chess", store.getSubscribedAt(0).name);
        bob.close();
    }

    /** The member list in role order: owners, then moderators, whatever their names; an admin first. */
    @Test
    public void membersAreSortedByRole() {
        RecordSet room = new RecordSet("Zoo", 30, "public");
        String[][] members = {{"alice", "OWNER"}, {"zed", "OWNER"}, {"amy", "MODERATOR"}, {"bea", "PARTICIPANT"}, {"zoe", "ADMIN"}};
        for (int i = 0; i < members.length; i++) room.putRecord(new Participant(members[i][0], members[i][1], "Zoo", "public", "", ""));
        room.sortRecords();
        String order = "";
        for (int i = 0; i < room.records.size(); i++) order += room.getRecord(i).jid + " ";
        assertEquals("zoe alice zed amy bea ", order);
    }
}
