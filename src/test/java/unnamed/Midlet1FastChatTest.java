package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** 001 J6 rule: the room echo with and without Fast Chat (its own JVM: no session of another test may touch the rooms). */
public class Midlet1FastChatTest {

    // with Fast Chat the own line is shown when sent and the server's copy of it is skipped; without, the server's copy shows it
    @Test
    public void fastChatEchoesOwnLinesLocally() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        AppState client = AppState.getInstance();
        client.setAlias("alice");
        RecordSet games = ConversationStore.getInstance().getTopic("Games");
        ConversationStore.getInstance().addSubscribed(games);
        app.showChatRoom();
        ChatScreen room = (ChatScreen) app.getScreen("CHATROOM");
        room.redraw();
        room.onSoftLeft();
        HeadlessPhone.choose(room, app.labelFastChat);
        room.messageBox.setString("fast");
        room.commandAction(new Command("Send", Command.OK, 0), room.messageBox);
        assertEquals(1, games.getEventCount());
        client.handlePacket("N|CHAT|RETMSG|Games|alice|fast|0x000000|".getBytes());
        client.handlePacket("N|CHAT|RETMSG|Games|bob|hello|0x000000|".getBytes());
        assertEquals(2, games.getEventCount());

        client.chatMode = false;
        room.messageBox.setString("slow");
        room.commandAction(new Command("Send", Command.OK, 0), room.messageBox);
        assertEquals(2, games.getEventCount());
        client.handlePacket("N|CHAT|RETMSG|Games|alice|slow|0x000000|".getBytes());
        assertEquals(3, games.getEventCount());
    }
}
