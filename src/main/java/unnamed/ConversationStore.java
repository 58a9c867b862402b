package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Conversations (Playlist per contact), chat rooms (RecordSet) and the
 * read state of each conversation.
 */
public final class ConversationStore {
    private static ConversationStore instance;
    public String localUser = "";
    public Hashtable readState;
    public Vector subscribedTopics;
    public Vector topicList;
    private Hashtable conversations;
    private Vector conversationList;
    private Hashtable topics;

    private ConversationStore() {
        readState = new Hashtable();
        subscribedTopics = new Vector();
        topicList = new Vector();
        conversations = new Hashtable();
        conversationList = new Vector();
        topics = new Hashtable();
    }

    public static ConversationStore getInstance() {
        if (instance == null)
            instance = new ConversationStore();
        return instance;
    }

    // the key is the other party: the sender of an incoming message, the recipient of an own one
    public final void addMessage(MessageItem item) {
        // A message is incoming when its title equals localUser. The other party is then in text.
        boolean incoming = item.title.equals(localUser);
        String key = incoming ? item.text : item.title;
        String resource = "";
        // "bob@host/phone" gives key "bob@host" and resource "phone". The resource is used only
        // when the conversation is first created.
        int slash = key.indexOf("/");
        if (slash != -1) {
            resource = key.substring(slash + 1);
            key = key.substring(0, slash);
        }
        Playlist conversation = (Playlist) conversations.get(key);
        if (conversation == null) {
            conversation = new Playlist(key, resource, true);
            conversations.put(key, conversation);
            conversationList.addElement(conversation);
        } else if (conversation.visible && conversation.getItemCount() > 0) {
            conversation.selectedIndex++;
        }
        conversation.addItem(item);
        // Only incoming messages mark a conversation unread. Own messages leave its read state as
        // it was.
        if (incoming)
            readState.put(key, "unread");
    }

    public final Playlist getOrCreateConversation(String jid, String title) {
        Playlist conversation = (Playlist) conversations.get(jid);
        if (conversation == null) {
            conversation = new Playlist(jid, title, true);
            conversations.put(jid, conversation);
            conversationList.addElement(conversation);
        }
        return conversation;
    }

    /**
     * The resource is not used, so every resource of a jid shares one conversation.
     */
    public final Playlist findConversation(String jid, String resource) {
        return (Playlist) conversations.get(jid);
    }

    public final Playlist getConversation(int index) {
        return (Playlist) conversationList.elementAt(index);
    }

    public final int conversationCount() {
        return conversationList.size();
    }

    public final int indexOfConversation(Playlist conversation) {
        return conversationList.indexOf(conversation);
    }

    /**
     * The read state is dropped even when no conversation existed for this jid.
     */
    public final void removeConversation(String jid) {
        Playlist conversation = (Playlist) conversations.remove(jid);
        if (conversation != null) {
            conversationList.removeElement(conversation);
            conversation.clear();
        }
        readState.remove(jid);
    }

    /**
     * Read state is kept, so hasUnread() can still be true afterwards. Use clearReadState() as
     * well.
     */
    public final void clearConversations() {
        conversations.clear();
        conversationList.removeAllElements();
    }

    public final boolean hasReadState(String jid) {
        return readState.containsKey(jid);
    }

    public final boolean isRead(String jid) {
        return !"unread".equals(readState.get(jid));
    }

    public final void markRead(String jid) {
        readState.put(jid, "read");
    }

    public final boolean hasUnread() {
        for (Enumeration e = readState.elements(); e.hasMoreElements(); ) {
            if (e.nextElement().equals("unread"))
                return true;
        }
        return false;
    }

    public final void clearReadState() {
        readState.clear();
    }

    /**
     * insertFirst matters only when the topic is created. An existing topic keeps its list
     * position, but its level and label are overwritten.
     */
    public final RecordSet getOrCreateTopic(String name, int level, String label, boolean insertFirst) {
        RecordSet topic = (RecordSet) topics.get(name);
        if (topic == null) {
            topic = new RecordSet(name, level, label);
            topics.put(name, topic);
            if (insertFirst)
                topicList.insertElementAt(topic, 0);
            else
                topicList.addElement(topic);
        } else {
            topic.level = level;
            topic.label = label;
        }
        return topic;
    }

    /**
     * Never returns null. An unknown name is created at the front with level 30 and label
     * "public".
     */
    public final RecordSet getTopic(String name) {
        RecordSet topic = (RecordSet) topics.get(name);
        if (topic == null)
            topic = getOrCreateTopic(name, 30, "public", true);
        return topic;
    }

    public final RecordSet getTopicAt(int index) {
        return (RecordSet) topicList.elementAt(index);
    }

    public final void addTopicMessage(String room, MessageItem item) {
        RecordSet topic = getTopic(room);
        if (topic.active && topic.getEventCount() > 0)
            topic.cursor++;
        topic.addEvent(item);
    }

    /**
     * A topic already in the list is not added again.
     */
    public final void addSubscribed(RecordSet topic) {
        if (!subscribedTopics.contains(topic))
            subscribedTopics.addElement(topic);
    }

    public final RecordSet getSubscribedAt(int index) {
        return (RecordSet) subscribedTopics.elementAt(index);
    }

    public final void clearSubscribed() {
        subscribedTopics.removeAllElements();
    }
}
