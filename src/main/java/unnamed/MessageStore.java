package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Central message store for caching conversations and groups.
 */
public final class MessageStore {

	/**
	 *  Returns the singleton instance.
	 */
	public static MessageStore getInstance() {
		// The instance is created lazily on first use and shared by all callers.
		if (instance == null)
			instance = new MessageStore();
		return instance;
	}

	/**
	 *  Sets the current user's own IM ID. Used to determine the correct
	 *  conversation key for incoming/outgoing messages.
	 */
	public final void setOwnId(String id) {
		ownId = id;
	}

	/**
	 *  Stores a message in its conversation.
	 *  When the setting's value equals the own ID the conversation key is
	 *  the label, otherwise it is the value.
	 */
	public final void addMessage(ColorSetting setting) {
		// Determine conversation key from self-id
		String conversationKey;
		String resource;
		// ownId is null until setOwnId runs, and equals(null) is false, so until then every
		// message is keyed by its value.
		if (setting.value.equals(ownId))
			conversationKey = setting.label;
		else
			conversationKey = setting.value;

		// Split off the part after "/"
		resource = "";
		// The key is split at the first "/", for example "ann@host/phone" gives key "ann@host" and
		// resource "phone". The resource is only recorded when the group is created.
		int idx = conversationKey.indexOf("/");
		if (idx != -1) {
			resource = conversationKey.substring(idx + 1);
			conversationKey = conversationKey.substring(0, idx);
		}

		// Get or create conversation
		FieldGroup group = (FieldGroup) conversations.get(conversationKey);
		if (group == null) {
			group = new FieldGroup(conversationKey, resource, true);
			conversations.put(conversationKey, group);
			conversationList.addElement(group);
		} else if (group.active) {
			if (group.fields.size() > 0)
				group.selectedMessage++;
		}

		// Add message to the group
		group.fields.addElement(setting);

		// Trim old messages
		if (group.fields.size() > 20) {
			group.fields.removeElementAt(0);
			if (group.selectedMessage > 0)
				group.selectedMessage--;
			if (group.index > 0)
				group.index--;
		}
	}

	/**
	 *  Marks a conversation as having unread messages.
	 *  Increments both total unread count and per-conversation count.
	 */
	public final void markUnread(String key) {
		// Per-key counts are stored as decimal strings. unreadTotal grows on every call, even for
		// a key that is already unread.
		readStates.put(key, "unread");
		if (unreadCounts.containsKey(key)) {
			int count = Integer.parseInt((String) unreadCounts.get(key));
			count++;
			unreadCounts.put(key, String.valueOf(count));
		} else
			unreadCounts.put(key, String.valueOf(1));
		unreadTotal++;
	}

	/**
	 *  Returns true if the conversation has a read-status entry.
	 */
	public final boolean hasStatus(String key) {
		return readStates.containsKey(key);
	}

	/**
	 *  Returns true if the conversation has been read.
	 */
	public final boolean isRead(String key) {
		// A key with no entry counts as read.
		if (readStates.containsKey(key)) {
			if (readStates.get(key).equals("unread"))
				return false;
		}
		return true;
	}

	/**
	 *  Marks a conversation as read. Decrements the total unread count.
	 */
	public final void markRead(String key) {
		// The total drops by exactly one, whatever the per-key count was and whether the key was
		// unread.
		readStates.put(key, "read");
		unreadCounts.remove(key);
		unreadTotal--;
	}

	/**
	 *  Gets or creates a conversation for the given key.
	 */
	public final FieldGroup getOrCreateConversation(String key, String nickname) {
		FieldGroup group = (FieldGroup) conversations.get(key);
		if (group == null) {
			group = new FieldGroup(key, nickname, true);
			conversations.put(key, group);
			conversationList.addElement(group);
		}
		return group;
	}

	/**
	 *  Returns the index of a conversation FieldGroup in the conversation list.
	 */
	public final int indexOfConversation(FieldGroup group) {
		return conversationList.indexOf(group);
	}

	/**
	 *  Removes a conversation by key and clears its unread and
	 *  read-status entry.
	 */
	public final void removeConversation(String key) {
		// The list removal is done even when the key is unknown. The total is decremented for any
		// status entry, read or unread.
		FieldGroup group = (FieldGroup) conversations.remove(key);
		conversationList.removeElement(group);
		if (group != null)
			group.fields.removeAllElements();
		if (hasStatus(key)) {
			readStates.remove(key);
			unreadCounts.remove(key);
			unreadTotal--;
		}
	}

	/**
	 *  Gets a conversation by key.
	 */
	public final FieldGroup getConversation(String key) {
		return (FieldGroup) conversations.get(key);
	}

	/**
	 *  Returns the conversation at a given index.
	 */
	public final FieldGroup conversationAt(int index) {
		return (FieldGroup) conversationList.elementAt(index);
	}

	/**
	 *  Gets or creates a group (chatroom) for the given key.
	 */
	public final ContentPage getOrCreateGroup(String key, int groupType, String name, String parent, boolean fromSpec) {
		// name must not be null. An existing group gets the new type. In both cases value ends up
		// equal to name and url equal to parent.
		ContentPage gp = (ContentPage) groups.get(key);
		if (gp == null) {
			gp = new ContentPage(key, groupType, name);
			if (!name.equals(""))
				gp.value = name;
			groups.put(key, gp);
			// Groups created with fromSpec go to the front of groupList, the rest to the end.
			if (fromSpec)
				groupList.insertElementAt(gp, 0);
			else
				groupList.addElement(gp);
		} else
			gp.id = groupType;
		if (!gp.value.equals(name))
			gp.value = name;
		gp.url = parent;
		return gp;
	}

	/**
	 *  Gets an existing group by key, or creates one with default settings
	 *  (type 30, name "public", no parent, inserted first).
	 */
	public final ContentPage getGroup(String key) {
		ContentPage gp = (ContentPage) groups.get(key);
		if (gp == null)
			gp = getOrCreateGroup(key, 30, "public", null, true);
		return gp;
	}

	/**
	 *  Stores a message in a group. Creates the group if needed.
	 */
	public final void addGroupMessage(String key, ColorSetting setting) {
		ContentPage gp = getGroup(key);
		// Same selection shift as in addMessage, but keyed on the visible flag.
		if (gp.visible) {
			if (gp.children.size() > 0)
				gp.selectedMessage++;
		}
		gp.children.addElement(setting);

		// Trim old messages
		if (gp.children.size() > 20) {
			gp.children.removeElementAt(0);
			if (gp.selectedMessage > 0)
				gp.selectedMessage--;
			if (gp.firstVisibleMessage > 0)
				gp.firstVisibleMessage--;
		}
	}

	/**
	 *  Adds a group to the pinned list.
	 */
	public final void addGroup(ContentPage gp) {
		// The pinned list never holds the same group twice.
		if (!pinnedGroups.contains(gp))
			pinnedGroups.addElement(gp);
	}

	/**
	 *  Removes a group from the pinned list.
	 */
	public final void removeGroup(ContentPage gp) {
		pinnedGroups.removeElement(gp);
	}

	/**
	 *  Returns all pinned groups.
	 */
	public final Vector getGroups() {
		// Returns the live list, so changes by the caller affect the store.
		return pinnedGroups;
	}

	/**
	 *  Returns the group at a given index.
	 */
	public final ContentPage groupAt(int index) {
		return (ContentPage) pinnedGroups.elementAt(index);
	}

	// Singleton and core stores
	private static MessageStore instance;
	private String ownId;
	private Hashtable conversations;
	public Vector conversationList;
	private Hashtable groups;
	public Vector groupList;
	public Hashtable readStates;
	public Hashtable unreadCounts;
	private Vector pinnedGroups;
	private int unreadTotal;

	protected MessageStore() {
		unreadTotal = 0;
		conversations = new Hashtable();
		conversationList = new Vector();
		groups = new Hashtable();
		groupList = new Vector();
		readStates = new Hashtable();
		unreadCounts = new Hashtable();
		pinnedGroups = new Vector();
	}

}
