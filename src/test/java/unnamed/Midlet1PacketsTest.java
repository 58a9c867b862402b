package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 001's parsing of the frames the roster and chat rest on: ROSTER, ONLINEFRIENDS, RETMSG. */
public class Midlet1PacketsTest {

    private static void receive(String frame) throws Exception {
        AppState.getInstance().handlePacket(("N|" + frame).getBytes());
    }

    @Test
    public void rosterPresenceAndMessagesAreParsed() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        AppState client = AppState.getInstance();
        client.domain = "im.acme.example";
        client.loggedIn = true;
        EntryRegistry registry = EntryRegistry.getInstance();
        receive("ROSTER|2||2|15551230009@im.acme.example/phone||AWAY(Eating)|1|0|15551230008@im.acme.example|Dee|OFFLINE|1|2|"
                + "Friends|1|joe@gmail.com||AVAILABLE|1|0|");
        assertEquals(AppConstants.brandName, registry.getGroupNames("15551230009@im.acme.example")[0]);
        Contact unknown = registry.getEntry("15551230009@im.acme.example");
        assertEquals("unknown0009", unknown.nickname);
        assertEquals("AWAY", unknown.getStatus());
        assertEquals("Eating", unknown.getActiveStatus());
        Contact joe = registry.getEntry("joe@gmail.com");
        assertEquals("joe", joe.nickname);
        assertEquals("3", joe.priority);
        assertEquals("Friends", registry.getGroupNames("joe@gmail.com")[0]);

        Contact dee = registry.getEntry("15551230008@im.acme.example");
        receive("ONLINEFRIENDS|0|15551230008@im.acme.example|CHAT(hi)|||");
        receive("ONLINEFRIENDS|0|15551230008@im.acme.example|AWAY()|||");
        assertEquals("AWAY", dee.getStatus());
        assertEquals(1, app.canvas.pendingEvents.size());
        assertEquals("Dee is now online.", ((String[]) app.canvas.pendingEvents.elementAt(0))[0]);
        receive("ONLINEFRIENDS|0|15551230008@im.acme.example|OFFLINE|||");
        assertEquals("OFFLINE", dee.getStatus());

        client.jid = ConversationStore.getInstance().localUser = "15551230001@im.acme.example";
        receive("RETMSG|CHAT|15551230001@im.acme.example|15551230008@im.acme.example/phone|Dee|hello|12:00|");
        Playlist chat = ConversationStore.getInstance().findConversation("15551230008@im.acme.example", "");
        String[] lines = chat.getItem(0).lines;
        assertEquals("hello", lines[lines.length - 1].substring(lines[lines.length - 1].indexOf("> ") + 2));
        assertFalse(ConversationStore.getInstance().isRead("15551230008@im.acme.example"));
    }
}
