package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 002 J7-J9: one-to-one chat from the roster (send, receive, Buzz both ways, copy/paste, switching conversations),
 *  a broadcast to checked contacts, and the SMS invitation. */
public class Midlet2ChatTest extends AliceOnMidlet2 {

    private static final String BOB = "15551230002@im.acme.example";
    /**
     * One peer shared by every test of the class: logged in once before them and closed once after
     * them.
     */
    private static HeadlessPhone.Peer bob;

    @BeforeClass
    public static void bobLoggedIn() throws Exception {
        bob = new HeadlessPhone.Peer(server, "15551230002");
    }

    @AfterClass
    public static void bobOut() throws Exception {
        bob.close();
    }

    /** Waits until the last line of the conversation with jid ends with ending. */
    private static void lastLineEndsWith(String jid, String ending) throws InterruptedException {
        String line = "";
        // Polls at most 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !line.endsWith(ending); i++) {
            Thread.sleep(50);
            // The last field of a conversation holds its wrapped lines as options; the newest line
            // is the last one.
            String[] lines = ((ColorSetting) MessageStore.getInstance().getConversation(jid).fields.lastElement()).options;
            line = lines[lines.length - 1];
        }
        assertTrue(line, line.endsWith(ending));
    }

    @Test
    public void chatFromTheRoster() throws Exception {
        phone.showRosterCanvas();
        Thread.sleep(300);
        phone.getCanvasManager().getItem("RosterCanvas2").onFireKey(); // FIRE on bob
        ChatCanvas chat = (ChatCanvas) phone.getCanvasManager().getItem("ChatCanvas");
        chat.onFireKey(); // FIRE opens the input box
        TextBox input = (TextBox) HeadlessPhone.shown(TextBox.class);
        input.setString("hello bob");
        HeadlessPhone.press(TextBox.class, "Copy");
        HeadlessPhone.press(TextBox.class, "Paste");
        // Paste inserts at the end: "hello bob" + "hello bob".
        assertEquals("hello bobhello bob", input.getString());
        HeadlessPhone.press(TextBox.class, "Send");
        bob.expect("RETMSG|CHAT|" + BOB + "|15551230001@im.acme.example|alice|hello bobhello bob|");
        // Each FIRE opens a new input box; this one is used for Buzz.
        chat.onFireKey();
        HeadlessPhone.press(TextBox.class, "Buzz");
        bob.expect("D3S|DING|15551230001@im.acme.example|");

        bob.send("SENDMSG|CHAT|15551230001@im.acme.example|hi alice|");
        // An incoming message line ends with "> " and the text.
        lastLineEndsWith(BOB, "> hi alice");
        bob.send("D3S|DING|15551230001@im.acme.example|");
        lastLineEndsWith(BOB, "BUZZ!");

        // From zed, who is not in the roster, so a new unread conversation is opened.
        server.push("15551230001", "RETMSG|CHAT|15551230001@im.acme.example|15551239999@im.acme.example|zed|psst|10:00|");
        // Waits until zed's conversation counts as unread.
        for (int i = 0; i < 100 && MessageStore.getInstance().isRead("15551239999@im.acme.example"); i++) Thread.sleep(50);
        String[] ticker = (String[]) phone.getCanvasManager().chatTickers.elementAt(0);
        assertEquals("1", ticker[3]); // "1 new message(s)"
        // Right switches to the next conversation, zed's, and that marks it read.
        chat.onRightKey();
        assertEquals("15551239999@im.acme.example", MessageStore.getInstance().conversationAt(chat.selectedIndex).name);
        assertTrue(MessageStore.getInstance().isRead("15551239999@im.acme.example"));
    }

    @Test
    public void theConversationScreenWithoutConversations() throws Exception {
        phone.showChatCanvas();
        ChatCanvas chat = (ChatCanvas) phone.getCanvasManager().getItem("ChatCanvas");
        // Closing one conversation at a time until the list is empty.
        while (MessageStore.getInstance().conversationList.size() > 0) {
            chat.onItemSelected(new MenuItem("close", "Close Chat"));
        }
        phone.showChatCanvas(); // as the 7 key of a chat room opens it
        chat = (ChatCanvas) phone.getCanvasManager().getItem("ChatCanvas");
        // With no conversations, the keys and menu entries below must not fail.
        chat.onDownKey();
        chat.onUpKey();
        chat.onFireKey(); // FIRE: no input box, there is no one to send to
        Thread.sleep(300);
        assertFalse(phone.getDisplay().getCurrent() instanceof TextBox);
        chat.onItemSelected(new MenuItem("chathistory", "Show Chat History"));
        chat.onItemSelected(new MenuItem("contactInfo", "Contact Info"));
        chat.onItemSelected(new MenuItem("close", "Close Chat"));
        // Closing with nothing open removes the conversation screen.
        assertFalse(phone.getCanvasManager().hasItem("ChatCanvas"));
    }

    @Test
    public void broadcastToCheckedContacts() throws Exception {
        phone.showRosterCanvas();
        Thread.sleep(300);
        phone.getCanvasManager().getItem("RosterCanvas2").onItemSelected(new MenuItem("contacts", "Contacts"));
        ListScreen contacts = (ListScreen) phone.getCanvasManager().getItem("CheckList");
        Thread.sleep(300);
        for (int i = 0; i < contacts.items.size(); i++) {
            RoomMemberItem contact = (RoomMemberItem) contacts.items.elementAt(i);
            // Only bob is checked, so the broadcast goes to him alone.
            contact.checked = contact.label2.equals(BOB);
        }
        contacts.onItemSelected(new MenuItem("createmsg", "Create Message"));
        FormScreen form = (FormScreen) phone.getCanvasManager().getItem("broadCastMsg");
        // setHint sets the field's text; item 1 is the message.
        form.getItem(1).setHint("party at 8");
        phone.handleFormSubmit("send", form);
        bob.expect("RETMSG|CHAT|" + BOB + "|15551230001@im.acme.example|alice|party at 8|");
    }

    @Test
    public void inviteAFriendBySms() throws Exception {
        HeadlessPhone.Console console = new HeadlessPhone.Console();
        try {
            phone.showInviteFriend();
            phone.handleFormSubmit("send", (FormScreen) phone.getCanvasManager().getItem("InvAFriend"));
            // An empty number is refused with an alert, and nothing is sent.
            HeadlessPhone.dialog("Please enter a value from the necessary field");
            FormScreen form = (FormScreen) phone.getCanvasManager().getItem("InvAFriend");
            form.getItem(0).setHint("15557654321");
            phone.handleFormSubmit("send", form);
            console.waitFor("SMS to sms://15557654321: Please download");
        } finally {
            console.close();
        }
    }

    /** A message from a same-domain sender not in the roster whose id is shorter than four characters. */
    @Test
    public void messageFromAnUnknownShortId() throws Exception {
        // Sent straight from the server for a sender alice has never had in her roster.
        server.push("15551230001", "RETMSG|CHAT|15551230001@im.acme.example|bo@im.acme.example|bo|hey|10:00|");
        for (int i = 0; i < 100 && RosterStore.getInstance().getContact("bo@im.acme.example") == null; i++) Thread.sleep(50);
        // The nickname is "unknown" followed by the id: "unknown" + "bo".
        assertEquals("unknownbo", RosterStore.getInstance().getContact("bo@im.acme.example").nickname);
    }
}
