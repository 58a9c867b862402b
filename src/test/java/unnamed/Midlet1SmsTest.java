package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 001 J8: SMS to a contact (refused while it hides its number; the carrier-rates dialog), TXT Portal through the server
 *  (its reply read from Unread), Invite a friend; the SMS stand-in prints what is sent. */
public class Midlet1SmsTest extends AliceOnMidlet1 {

    /**
     * Opens the menu, then Communicate, then the given entry; both SMS and TXT Portal land on the
     * SENDSMS form.
     */
    private static BrowserScreen communicate(ChatScreen roster, String label) {
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelCommunicate);
        HeadlessPhone.choose(roster, label);
        return (BrowserScreen) app.getScreen("SENDSMS");
    }

    @Test
    public void smsTxtPortalAndInvite() throws Exception {
        HeadlessPhone.Console console = new HeadlessPhone.Console();
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        communicate(roster, app.labelSms);
        HeadlessPhone.dialog1("You cannot send a sms to this contact");
        app.popDialog();
        // Bob shows alice his number (level 1 on his side); alice records it as level 2, the
        // contact's number shown to her.
        bob.send("D3S|CONTACT|TRUSTED|15551230001@im.acme.example|1|");
        Contact contact = EntryRegistry.getInstance().getEntry("15551230002@im.acme.example");
        // Waits at most 5 s for the new level to arrive.
        for (int i = 0; i < 100 && !contact.trustLevel.equals("2"); i++) Thread.sleep(50);
        BrowserScreen sms = communicate(roster, app.labelSms);
        assertEquals("15551230002", sms.getTextItem(0).getValue());
        sms.setItemText(1, "call me");
        sms.onSoftLeft();
        String[] rates = HeadlessPhone.dialog1("SENDSMS");
        // Answers the carrier-rates dialog with its own entries: command at index 1, argument at
        // index 3.
        app.handleCommand(rates[1], rates[3]);
        console.waitFor("SMS to sms://+15551230002: call me");

        sms = communicate(roster, app.labelTxtPortal);
        sms.setItemText(1, "see you");
        sms.onSoftLeft();
        ConversationStore store = ConversationStore.getInstance();
        // The bot's reply comes back from the server; waits at most 5 s for its conversation.
        for (int i = 0; i < 100 && store.findConversation("infobot@infobot.im.acme.example", "") == null; i++) Thread.sleep(50);
        String[] lines = store.findConversation("infobot@infobot.im.acme.example", "").getItem(0).lines;
        StringBuffer reply = new StringBuffer();
        // The reply is kept as separate lines; joining them with spaces lets the phrase match
        // across a line break.
        for (int i = 0; i < lines.length; i++) reply.append(lines[i]).append(' ');
        assertTrue(reply.toString(), reply.toString().indexOf("+15551230002 sent") != -1);
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelUnread);
        HeadlessPhone.choose(roster, "infobot"); // the bot is a contact of every account, seeded ones too
        // Opening the conversation from Unread marks it read.
        assertTrue(store.isRead("infobot@infobot.im.acme.example"));

        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelInviteFriend);
        BrowserScreen invite = (BrowserScreen) app.getScreen("INVITE");
        invite.setItemText(0, "+15559876543");
        invite.onSoftLeft();
        console.waitFor("SMS to sms://+15559876543: Please download");
        console.close();
        bob.close();
    }
}
