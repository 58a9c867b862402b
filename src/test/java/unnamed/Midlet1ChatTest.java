package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** 001 J5: a chat opened from the roster - send with a smiley, copy and paste; receive, unread list, buzz, Close Chat. */
public class Midlet1ChatTest extends AliceOnMidlet1 {

    private static final String BOB = "15551230002@im.acme.example";

    private static void command(ChatScreen chat, String label) {
        // A new Command carrying only the label is passed, not the screen's own instance, with
        // messageBox as the source.
        chat.commandAction(new Command(label, Command.OK, 0), chat.messageBox);
    }

    @Test
    public void chatWithAnotherUser() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        ConversationStore store = ConversationStore.getInstance();
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        roster.onFire();
        ChatScreen chat = (ChatScreen) app.getScreen("CHAT");
        chat.redraw();
        chat.onSoftLeft();
        HeadlessPhone.choose(chat, app.labelChat);
        chat.messageBox.setString("hi ");
        command(chat, "Insert ChatApp* smileys");
        chat.smileyList.setSelectedIndex(1, true);
        chat.commandAction(List.SELECT_COMMAND, chat.smileyList);
        command(chat, "Copy");
        command(chat, "Paste");
        // Paste appends the copied text after the cursor, doubling the line.
        assertEquals("hi :-Dhi :-D", chat.messageBox.getString());
        command(chat, "Send");
        assertTrue(bob.expect("RETMSG|CHAT|").indexOf("|alice|hi :-Dhi :-D|") != -1);
        assertEquals(1, store.findConversation(BOB, "").getItemCount());
        assertFalse(store.hasUnread()); // an own line is never unread

        app.showRoster();
        bob.send("SENDMSG|CHAT|15551230001@im.acme.example|hello alice|");
        // This waits up to 5 s for the alert player, which is the sign that the incoming message
        // has been handled.
        for (int i = 0; i < 100 && AlertSound.getInstance().player == null; i++) Thread.sleep(50);
        assertFalse(store.isRead(BOB));
        assertEquals(2, store.findConversation(BOB, "").getItemCount());
        // Item 1 is the second entry of the conversation: bob's line after alice's own.
        String[] lines = store.findConversation(BOB, "").getItem(1).lines;
        assertTrue(lines[lines.length - 1].endsWith("> hello alice"));
        assertNotNull(AlertSound.getInstance().player);
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelUnread);
        HeadlessPhone.choose(roster, "bob");
        assertTrue(store.isRead(BOB));

        bob.send("D3S|DING|15551230001@im.acme.example|");
        HeadlessPhone.dialog1("bob buzzed you!");
        chat.onSoftLeft();
        HeadlessPhone.choose(chat, app.labelCloseChat);
        // Close Chat removes both the conversation and its read state.
        assertEquals(0, store.conversationCount());
        assertFalse(store.hasReadState(BOB));
        bob.close();
    }
}
