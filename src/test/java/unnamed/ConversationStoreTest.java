package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 001's conversation store: one conversation per party, incoming messages unread until read. */
public class ConversationStoreTest {

    @Test
    public void incomingMessagesAreUnreadUntilMarkedRead() {
        ConversationStore store = ConversationStore.getInstance();
        store.clearConversations();
        store.clearReadState();
        store.localUser = "me@im.acme.example";

        store.addMessage(new MessageItem("me@im.acme.example", "ann@im.acme.example/phone", new String[] {"hi"}, "", ""));
        store.addMessage(new MessageItem("bob@im.acme.example", "me@im.acme.example", new String[] {"yo"}, "", ""));

        assertEquals(2, store.conversationCount());
        Playlist ann = store.findConversation("ann@im.acme.example", "");
        assertEquals("phone", ann.title);
        assertFalse(store.isRead("ann@im.acme.example"));
        assertFalse(store.hasReadState("bob@im.acme.example"));
        assertTrue(store.hasUnread());

        store.markRead("ann@im.acme.example");
        assertTrue(store.isRead("ann@im.acme.example"));
        assertFalse(store.hasUnread());

        store.removeConversation("ann@im.acme.example");
        assertEquals(1, store.conversationCount());
        assertFalse(store.hasReadState("ann@im.acme.example"));
    }

    // the limit is kept by the callers (ChatController MUCINVITE, PickListScreen.joinRoom), so it runs on a (headless) phone
    @Test
    public void aFourthRoomIsRefusedWhileThreeAreJoined() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        ConversationStore store = ConversationStore.getInstance();
        store.clearSubscribed();
        for (int i = 1; i <= 3; i++)
            store.addSubscribed(store.getTopic("room" + i));

        app.handleCommand("MUCINVITE", "room4");

        assertEquals("You cannot join more than 3 rooms at a time.", HeadlessPhone.dialog1("You cannot join")[2]);
        assertEquals(3, store.subscribedTopics.size());
    }
}
