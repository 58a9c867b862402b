package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 001's conversation store: one conversation per party whatever its resource (unread, read and Close Chat are in
 *  Midlet1ChatTest); at most three rooms joined. */
public class ConversationStoreTest {

    // a chat sent to the contact's active resource (ChatScreen) and the replies from the bare jid share one conversation
    @Test
    public void messagesToAResourceJoinThePartysConversation() {
        ConversationStore store = ConversationStore.getInstance();
        // The store is a singleton, so conversations left by earlier tests would change the count.
        store.clearConversations();
        store.localUser = "me@im.acme.example";

        store.addMessage(new MessageItem("ann@im.acme.example/phone", "me@im.acme.example", new String[] {"hi"}, "", ""));
        store.addMessage(new MessageItem("me@im.acme.example", "ann@im.acme.example", new String[] {"yo"}, "", ""));

        assertEquals(1, store.conversationCount());
        // The title comes from the resource of the first message, "phone".
        assertEquals("phone", store.findConversation("ann@im.acme.example", "").title);
    }

    // the limit is kept by the callers (ChatController MUCINVITE, PickListScreen.joinRoom), so it runs on a (headless) phone
    @Test
    public void aFourthRoomIsRefusedWhileThreeAreJoined() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        ConversationStore store = ConversationStore.getInstance();
        // Three joined rooms fill the limit, so the invite below must be refused.
        store.clearSubscribed();
        for (int i = 1; i <= 3; i++)
            store.addSubscribed(store.getTopic("room" + i));

        app.handleCommand("MUCINVITE", "room4");

        assertEquals("You cannot join more than 3 rooms at a time.", HeadlessPhone.dialog1("You cannot join")[2]);
        // The refused room is not added to the subscribed topics.
        assertEquals(3, store.subscribedTopics.size());
    }
}
