package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Registry of contacts by jid and of the groups they belong to.
public final class EntryRegistry
{
	private static EntryRegistry instance;
	public Hashtable entriesByName;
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

	public final boolean containsEntry(String string)
	{
		return this.entriesByName.containsKey (string);
	}

	public final String resolveName (String string)
	{
		Contact contact;
		String string2 = string;
		int n = string.indexOf("@");
		if (n != -1)
		{
			string2 = string2.substring (0, n);
		}
		if (((contact = this.getEntry(string)) != null) && (contact.nickname != null) && (contact.nickname.trim().length() > 0))
		{
			string2 = contact.nickname;
		}
		return string2;
	}

	private void putEntry(Contact contact) // indexes the contact by its jid
	{
		this.entriesByName.put (contact.jid, contact);
	}

	public final void addEntry (String string, String string2, String string3, String string4, String[] arrstring, String string5, String string6)
	{
		if (!(this.entriesByName.containsKey(string))) //  if such a contact (key) does not yet exist =>:
		{
			Contact contact = new Contact();
			contact.jid = string;
			contact.nickname = string2;
			contact.priority = string5;
			contact.setResourceStatus (string6, string3);
			contact.group = string4;
			this.putEntry (contact);
			if (arrstring != null) // add the contact to each of the named groups
			{
				int n = 0;
				while (n < arrstring.length)
				{
					int n2;
					if ((n2 = this.indexOfGroup (arrstring[n])) == -1) // create the missing group; index -1 then means the last group
					{
						this.getOrCreateGroup (arrstring[n]);
					}
					this.addToGroup(n2, string);
					++n;
				}
			}
		}
	}

	public final Contact getEntry (String string)
	{
		Contact contact = null;
		Object object;
		if ((object = this.entriesByName.get (string)) != null)
		{
			contact = (Contact) object;
		}
		return contact;
	}

	public final void removeEntryByName(String string)
	{
		this.deleteEntry ( this.getEntry (string));
	}

	private void deleteEntry(Contact contact)
	{
		this.entriesByName.remove(contact.jid);
		while (this.findGroupIndex (contact.jid, 0) != -1)
		{
			this.removeEntryFromGroupAt (this.findGroupIndex (contact.jid, 0),contact);
		}
	}

	public final void clearEntries()
	{
		Enumeration enumeration = this.entriesByName.keys();

		while (enumeration.hasMoreElements())
		{
			String string;
			this.deleteEntry ((Contact) this.entriesByName.get ( string = (String) enumeration.nextElement() ));
		}
	}

	public final Group getOrCreateGroup(String string)
	{
		Group group;
		if ((string == null) || (string.equals(""))) // the default group, as indexOfGroup finds it
		{
			string = MessengerClient.defaultGroup;
		}
		if ((group = this.getGroup (this.indexOfGroup (string) )) == null)
		{
			group = new Group();
			group.title = string;
			this.groups.addElement (group);
			this.groupsByName.put (string, group);
		}
		return group;
	}

	public final int indexOfGroup(String string)
	{
		int n = this.groups.size();
		int n2 = -1;
		if ((string == null) || (string.equals("")))
		{
			string = MessengerClient.defaultGroup;
		}
		for (int i = 0; i < n; ++i)
		{
			if (((Group) this.groups.elementAt(i)).title.equals(string))
			{
				n2 = i;
				break;
			}
		}
		return n2;
	}

	public final Group getGroup(int n)
	{
		Group group;
		if ((n == -1) || (this.groups == null) || (n >= this.groups.size()))
		{
			group = null;
		}
		else
		{
			try
			{
				return (Group) this.groups.elementAt(n);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			group = null;
		}
		return group;
	}

	public final Group findGroup(String string)
	{
		return (Group) this.groupsByName.get (string);
	}

	private void removeGroup (int n)
	{
		String string = this.getGroup(n).title;
		this.groups.removeElementAt(n);
		this.groupsByName.remove(string);
	}

	public final void clearAll ()
	{
		try
		{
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

	public final int findGroupIndex(String string,int n)
	{
		int n3 = -1;
		int n4 = this.groupCount();
		for (int i = n; i < n4; ++i)
		{
			if (this.indexOfEntryInGroup(i, string) == -1)
			{
				continue;
			}
			n3 = i;
			break;
		}
		return n3;
	}

	public final void addToGroup(int n, String string)
	{
		if (n == -1)
		{
			n = this.groups.size() - 1;
		}
		if (!(this.getGroup(n).items.contains(this.getEntry(string))))
		{
			this.getGroup(n).items.addElement(this.getEntry(string));
		}
	}

	public final void removeEntryFromGroup(String string, String string2)
	{
		Group group;
		if ((group = this.findGroup(string)) != null)
		{
			int n = group.items.size();
			int n2 = 0;
			while (n2 < n)
			{
				Contact contact;
				if((contact = (Contact) group.items.elementAt(n2)).jid.equals(string2))
				{
					group.items.removeElementAt(n2);
					break;
				}
				++n2;
			}
			int n3;
			if ((n3 = group.items.size()) == 0)
			{
				this.removeGroup (indexOfGroup(string));
			}
		}
	}

	public final int indexOfEntryInGroup(int n, String string)
	{
		Group group = this.getGroup(n);
		int n2 = group.items.size();
		int n3 = -1;
		int n4 = 0;
		while (n4 < n2)
		{
			Contact contact;
			if ((contact = (Contact) group.items.elementAt(n4)).jid.equals(string))
			{
				n3 = n4;
				break;
			}
			++n4;
		}
		return n3;
	}

	public final String[] getGroupNames(String string) // titles of all groups containing the given jid
	{
		Vector vector = new Vector();
		int n = this.groupCount();
		int n2 = 0;
		while (n2 < n)
		{
			if (this.indexOfEntryInGroup (n2,string) != -1)
			{
				vector.addElement( this.getGroup(n2).title);
			}
			++n2;
		}
		int n3;
		String[] arrstring = new String[n3 = vector.size()];
		int n4 = 0;
		while (n4 < n3)
		{
			arrstring[n4] = (String) vector.elementAt(n4);
			++n4;
		}
		return arrstring;
	}

	public final void removeEntryFromGroupAt(int n, Contact contact)
	{
		Group group = this.getGroup(n);
		group.items.removeElement(contact);
	}

	public final void updateEntryGroups(Contact contact, String[] arrstring)
	{
		String[] arrstring2;
		int n = (arrstring2 = this.getGroupNames(contact.jid)).length;
		int n2 = 0;
		while (n2 < n)
		{
			this.removeEntryFromGroupAt (this.indexOfGroup (arrstring2[n2]),contact);
			++n2;
		}
		n2 = 0;
		while (n2 < arrstring.length)
		{
			int n3;
			if ((n3 = this.indexOfGroup (arrstring[n2])) == -1)
			{
				this.getOrCreateGroup (arrstring[n2]);
				n3 = this.indexOfGroup (arrstring[n2]);
			}
			this.addToGroup (n3,contact.jid);
			this.deleteUnusedEntries (n3);
			++n2;
		}
		this.removeEmptyGroups();
	}

	public final void deleteUnusedEntries(int n)
	{
		try
		{
			if(this.getGroup(n) != null)
			{
				EntryRegistry.sortEntries(this.getGroup(n).items);
			}
		}
		catch (Exception exception)
		{		}
	}

	// each pass moves the lowest remaining contact by status to the front and the highest to the back
	private static void sortEntries(Vector vector) throws Exception
	{
		int n;
		int n2 = vector.size() - 1;
		int n3 = 0;
		while (n3 < n2)
		{
			n = n3;
			int n4 = n3;
			Contact contact = (Contact) vector.elementAt(n);
			Contact contact2 = (Contact) vector.elementAt(n4);
			int n5 = n3 + 1;
			while (n5 <= n2)
			{
				contact = (Contact) vector.elementAt(n);
				contact2 = (Contact) vector.elementAt(n4);
				Contact contact3 = (Contact) vector.elementAt(n5);
				if (contact3.compareByStatus(contact) == -1)
				{
					n = n5;
				}
				if (contact3.compareByStatus(contact2) == 1)
				{
					n4 = n5;
				}
				++n5;
			}
			contact = (Contact) vector.elementAt(n);
			vector.setElementAt(vector.elementAt(n3), n);
			vector.setElementAt(contact, n3);
			if (n4 == n3)
			{
				contact2 = (Contact) vector.elementAt(n);
				vector.setElementAt(vector.elementAt(n2), n);
				vector.setElementAt(contact2, n2);
			}
			else
			{
				contact2 = (Contact) vector.elementAt(n4);
				vector.setElementAt(vector.elementAt(n2), n4);
				vector.setElementAt(contact2, n2);
			}
			++n3;
			--n2;
		}
	}

	public final void deleteGroup(int n)
	{
		Group group;
		if ((group = this.getGroup(n)) != null)
		{
			int n2 = group.items.size();

			int n3 = 0;
			while (n3 < n2)
			{
				String string = ((Contact) group.items.elementAt(n3)).jid;

				if (1 == this.getGroupNames(string).length)
				{
					this.deleteEntry(this.getEntry(string));
					if ((n2 = group.items.size()) == 0)
					{
						break;
					}
				}
				else
				{
					++n3;
				}
			}
			group.items.removeAllElements();
			if (this.indexOfGroup(group.title) != -1)
			{
				this.removeGroup(n);
			}
		}
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
