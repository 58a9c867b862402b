/*
 * Keeps contacts in a Hashtable keyed by jid and an ordered Vector of Group objects holding
 * Contact references, plus a second Hashtable from group title to Group. Removing a contact walks
 * the groups and strips it from every group it is in. updateEntryGroups rebuilds a contact's
 * membership, sorts each target group by status and then drops groups left empty. Group indexes
 * come from the Vector's order, so groups and groupsByName must change together, as
 * getOrCreateGroup, removeGroup and clearAll do. getInstance creates one shared instance lazily.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Registry of contacts by jid and of the groups they belong to.
public final class EntryRegistry
{
	/**
	 * Created on the first getInstance call, with no locking.
	 */
	private static EntryRegistry instance;
	public Hashtable entriesByName;
	/**
	 * Position in this Vector is the group index that most methods take; removing a group shifts
	 * every later index down by one.
	 */
	public Vector groups;
	private Hashtable groupsByName;

	private EntryRegistry ()
	{
		this.entriesByName = new Hashtable();
		this.groups = new Vector ();
		this.groupsByName = new Hashtable();
	}

	public static EntryRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new EntryRegistry();
		}
		return instance;
	}

	private void removeEmptyGroups() // if a group does not contain any items => remove it
	{
		// n advances only when a group is kept, because removeElementAt moves the next group into
		// slot n. For groups [A empty, B empty, C], n stays 0 while A and then B are removed, and
		// C is then checked at index 0.
		int n = 0;
		while (n < this.groupCount())
		{
			if (this.getGroup(n).items.size() == 0)
			{
				this.removeGroup(n);
			}
			else
			{
				++n;
			}
		}
	}

	public final boolean containsEntry(String jid)
	{
		return this.entriesByName.containsKey (jid);
	}

	/**
	 * jid must not be null. "bob@host" with no contact or a blank nickname gives "bob", and with
	 * nickname "Bobby" gives "Bobby". A jid without "@" is returned whole.
	 */
	public final String resolveName (String jid)
	{
		Contact contact;
		String name = jid;
		int atIndex = jid.indexOf("@");
		if (atIndex != -1)
		{
			name = name.substring (0, atIndex);
		}
		if (((contact = this.getEntry(jid)) != null) && (contact.nickname != null) && (contact.nickname.trim().length() > 0))
		{
			name = contact.nickname;
		}
		return name;
	}

	private void putEntry(Contact contact) // indexes the contact by its jid
	{
		this.entriesByName.put (contact.jid, contact);
	}

	/**
	 * Does nothing if the jid is already registered, so that contact's fields and groups stay
	 * unchanged. The subscription value is stored in contact.group.
	 */
	public final void addEntry (String jid, String nickname, String status, String subscription, String[] groupNames, String trustLevel, String resource)
	{
		if (!(this.entriesByName.containsKey(jid))) //  if such a contact (key) does not yet exist =>:
		{
			Contact contact = new Contact();
			contact.jid = jid;
			contact.nickname = nickname;
			contact.trustLevel = trustLevel;
			contact.setResourceStatus (resource, status);
			contact.group = subscription;
			this.putEntry (contact);
			if (groupNames != null) // add the contact to each of the named groups
			{
				int n = 0;
				while (n < groupNames.length)
				{
					int groupIndex;
					if ((groupIndex = this.indexOfGroup (groupNames[n])) == -1) // create the missing group; index -1 then means the last group
					{
						this.getOrCreateGroup (groupNames[n]);
					}
					// addToGroup skips a contact that is already in the group, so a name repeated
					// in groupNames adds the contact once.
					this.addToGroup(groupIndex, jid);
					++n;
				}
			}
		}
	}

	/**
	 * Returns null for a jid that is not registered.
	 */
	public final Contact getEntry (String jid)
	{
		Contact contact = null;
		Object object;
		if ((object = this.entriesByName.get (jid)) != null)
		{
			contact = (Contact) object;
		}
		return contact;
	}

	/**
	 * The jid must be registered: for an unknown jid getEntry yields null and deleteEntry throws
	 * NullPointerException.
	 */
	public final void removeEntryByName(String jid)
	{
		this.deleteEntry ( this.getEntry (jid));
	}

	private void deleteEntry(Contact contact)
	{
		this.entriesByName.remove(contact.jid);
		// findGroupIndex returns only the first group that holds the jid, so the search restarts
		// at 0 after each removal until none is left. Emptied groups are kept.
		while (this.findGroupIndex (contact.jid, 0) != -1)
		{
			this.removeEntryFromGroupAt (this.findGroupIndex (contact.jid, 0),contact);
		}
	}

	public final void clearEntries()
	{
		// Each contact is dropped from the table and from its groups, but the Group objects stay,
		// even when empty; clearAll removes those.
		Enumeration enumeration = this.entriesByName.keys();

		while (enumeration.hasMoreElements())
		{
			String jid;
			this.deleteEntry ((Contact) this.entriesByName.get ( jid = (String) enumeration.nextElement() ));
		}
	}

	public final Group getOrCreateGroup(String groupName)
	{
		Group group;
		if ((groupName == null) || (groupName.equals(""))) // the default group, as indexOfGroup finds it
		{
			groupName = MessengerClient.defaultGroup;
		}
		// An unknown title gives index -1, and getGroup returns null for it. The new group is
		// therefore appended at the end, which is why addEntry can treat -1 as the last group.
		if ((group = this.getGroup (this.indexOfGroup (groupName) )) == null)
		{
			group = new Group();
			group.title = groupName;
			this.groups.addElement (group);
			this.groupsByName.put (groupName, group);
		}
		return group;
	}

	public final int indexOfGroup(String groupName)
	{
		// Linear scan that returns the first title match. Null and "" map to the default group the
		// same way getOrCreateGroup maps them, so the two methods agree.
		int count = this.groups.size();
		int groupIndex = -1;
		if ((groupName == null) || (groupName.equals("")))
		{
			groupName = MessengerClient.defaultGroup;
		}
		for (int i = 0; i < count; ++i)
		{
			if (((Group) this.groups.elementAt(i)).title.equals(groupName))
			{
				groupIndex = i;
				break;
			}
		}
		return groupIndex;
	}

	public final Group getGroup(int groupIndex)
	{
		Group group;
		// For -1 or an index past the end, returns null. Any other negative index reaches
		// elementAt; its exception is printed and null is returned.
		if ((groupIndex == -1) || (this.groups == null) || (groupIndex >= this.groups.size()))
		{
			group = null;
		}
		else
		{
			try
			{
				return (Group) this.groups.elementAt(groupIndex);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			group = null;
		}
		return group;
	}

	public final Group findGroup(String groupName)
	{
		// Looks up the exact title, with no default-group mapping for "".
		return (Group) this.groupsByName.get (groupName);
	}

	private void removeGroup (int groupIndex)
	{
		// The index must be valid; otherwise getGroup returns null and reading title throws.
		String groupName = this.getGroup(groupIndex).title;
		this.groups.removeElementAt(groupIndex);
		this.groupsByName.remove(groupName);
	}

	public final void clearAll ()
	{
		try
		{
			// Only groups are cleared; entriesByName keeps its contacts.
			this.groups.removeAllElements();
			this.groupsByName.clear();
		}
		catch (Throwable throwable)
		{
			throw throwable;
		}
	}

	public final int groupCount()
	{
		return this.groups.size();
	}

	public final int findGroupIndex(String jid,int startIndex)
	{
		int groupIndex = -1;
		int count = this.groupCount();
		// Scans from startIndex and returns the first group whose items include a contact with
		// this jid, or -1 if none does.
		for (int i = startIndex; i < count; ++i)
		{
			if (this.indexOfEntryInGroup(i, jid) == -1)
			{
				continue;
			}
			groupIndex = i;
			break;
		}
		return groupIndex;
	}

	public final void addToGroup(int groupIndex, String jid)
	{
		if (groupIndex == -1)
		{
			groupIndex = this.groups.size() - 1;
		}
		if (!(this.getGroup(groupIndex).items.contains(this.getEntry(jid))))
		{
			this.getGroup(groupIndex).items.addElement(this.getEntry(jid));
		}
	}

	public final void removeEntryFromGroup(String groupName, String jid)
	{
		Group group;
		if ((group = this.findGroup(groupName)) != null)
		{
			int count = group.items.size();
			int itemIndex = 0;
			while (itemIndex < count)
			{
				Contact contact;
				// Only the first item with this jid is removed. The contact stays in
				// entriesByName.
				if((contact = (Contact) group.items.elementAt(itemIndex)).jid.equals(jid))
				{
					group.items.removeElementAt(itemIndex);
					break;
				}
				++itemIndex;
			}
			if (group.items.size() == 0)
			{
				// Unlike removeEntryFromGroupAt, this drops the group as soon as it is empty.
				this.removeGroup (indexOfGroup(groupName));
			}
		}
	}

	public final int indexOfEntryInGroup(int groupIndex, String jid)
	{
		// Matches on jid strings rather than Contact references. groupIndex must be valid, or
		// group is null and items.size throws.
		Group group = this.getGroup(groupIndex);
		int count = group.items.size();
		int entryIndex = -1;
		int i = 0;
		while (i < count)
		{
			Contact contact;
			if ((contact = (Contact) group.items.elementAt(i)).jid.equals(jid))
			{
				entryIndex = i;
				break;
			}
			++i;
		}
		return entryIndex;
	}

	public final String[] getGroupNames(String jid) // titles of all groups containing the given jid
	{
		Vector names = new Vector();
		int count = this.groupCount();
		int groupIndex = 0;
		while (groupIndex < count)
		{
			// Titles are collected in group order into a Vector, then copied into an array of
			// exact size.
			if (this.indexOfEntryInGroup (groupIndex,jid) != -1)
			{
				names.addElement( this.getGroup(groupIndex).title);
			}
			++groupIndex;
		}
		int nameCount;
		String[] groupNames = new String[nameCount = names.size()];
		int i = 0;
		while (i < nameCount)
		{
			groupNames[i] = (String) names.elementAt(i);
			++i;
		}
		return groupNames;
	}

	public final void removeEntryFromGroupAt(int groupIndex, Contact contact)
	{
		Group group = this.getGroup(groupIndex);
		// Removes by Contact equality and leaves an empty group in place.
		group.items.removeElement(contact);
	}

	public final void updateEntryGroups(Contact contact, String[] groupNames)
	{
		String[] oldGroupNames;
		// Groups emptied in this first loop stay until removeEmptyGroups at the end, so indexes do
		// not shift while the new groups are being added. For a contact only in [Friends] moved to
		// [Work], Friends is emptied, Work is created at the end, the contact is added and sorted
		// there, and then Friends is removed. groupNames must not be null.
		int count = (oldGroupNames = this.getGroupNames(contact.jid)).length;
		int i = 0;
		while (i < count)
		{
			this.removeEntryFromGroupAt (this.indexOfGroup (oldGroupNames[i]),contact);
			++i;
		}
		i = 0;
		while (i < groupNames.length)
		{
			int groupIndex;
			if ((groupIndex = this.indexOfGroup (groupNames[i])) == -1)
			{
				this.getOrCreateGroup (groupNames[i]);
				groupIndex = this.indexOfGroup (groupNames[i]);
			}
			this.addToGroup (groupIndex,contact.jid);
			this.sortGroup (groupIndex);
			++i;
		}
		this.removeEmptyGroups();
	}

	public final void sortGroup(int groupIndex)
	{
		try
		{
			if(this.getGroup(groupIndex) != null)
			{
				// Any exception from sortEntries is swallowed, which can leave the group partly
				// reordered.
				EntryRegistry.sortEntries(this.getGroup(groupIndex).items);
			}
		}
		catch (Exception exception)
		{		}
	}

	// each pass moves the lowest remaining contact by status to the front and the highest to the back
	private static void sortEntries(Vector contacts) throws Exception
	{
		// Runs a double-ended selection sort. A compareByStatus result of -1 means lower and 1
		// means higher; each pass swaps the lowest element into low and the highest into high.
		int minIndex;
		int high = contacts.size() - 1;
		int low = 0;
		while (low < high)
		{
			minIndex = low;
			int maxIndex = low;
			Contact min = (Contact) contacts.elementAt(minIndex);
			Contact max = (Contact) contacts.elementAt(maxIndex);
			int index = low + 1;
			while (index <= high)
			{
				min = (Contact) contacts.elementAt(minIndex);
				max = (Contact) contacts.elementAt(maxIndex);
				Contact candidate = (Contact) contacts.elementAt(index);
				if (candidate.compareByStatus(min) == -1)
				{
					minIndex = index;
				}
				if (candidate.compareByStatus(max) == 1)
				{
					maxIndex = index;
				}
				++index;
			}
			min = (Contact) contacts.elementAt(minIndex);
			contacts.setElementAt(contacts.elementAt(low), minIndex);
			contacts.setElementAt(min, low);
			// If the maximum sat at low, the minimum swap above just moved it to minIndex, so it
			// is taken from there.
			if (maxIndex == low)
			{
				max = (Contact) contacts.elementAt(minIndex);
				contacts.setElementAt(contacts.elementAt(high), minIndex);
				contacts.setElementAt(max, high);
			}
			else
			{
				max = (Contact) contacts.elementAt(maxIndex);
				contacts.setElementAt(contacts.elementAt(high), maxIndex);
				contacts.setElementAt(max, high);
			}
			// The bounds close from both ends; with an odd count, the middle element is left where
			// it is.
			++low;
			--high;
		}
	}

	/**
	 * A contact that belongs only to this group is deleted outright. deleteEntry removes it from
	 * this group too, so i stays put while the list shrinks. A contact that is also in other
	 * groups is skipped, then detached by removeAllElements.
	 */
	public final void deleteGroup(int groupIndex)
	{
		Group group;
		if ((group = this.getGroup(groupIndex)) != null)
		{
			int count = group.items.size();

			int i = 0;
			while (i < count)
			{
				String jid = ((Contact) group.items.elementAt(i)).jid;

				if (1 == this.getGroupNames(jid).length)
				{
					this.deleteEntry(this.getEntry(jid));
					// count is refreshed because deleteEntry has just shortened group.items.
					if ((count = group.items.size()) == 0)
					{
						break;
					}
				}
				else
				{
					++i;
				}
			}
			group.items.removeAllElements();
			if (this.indexOfGroup(group.title) != -1)
			{
				this.removeGroup(groupIndex);
			}
		}
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
