package unnamed;

import java.util.Vector;

// Index of stored entries, persisted in the "imindex" setting.

public final class ImageIndex
{
	public Vector entries;
	public static ImageIndex instance;

	public ImageIndex ()
	{
		this.entries = new Vector ();
		this.load ();
	}

	public static ImageIndex getInstance ()
	{
		if (instance == null)
		{
			instance = new ImageIndex ();
		}
		return instance;
	}

	public final AccountInfo getEntry (int n)
	{
		return (AccountInfo) this.entries.elementAt (n);
	}

	public final AccountInfo findEntry (String string)
	{
		AccountInfo accountInfo = null;
		int n = this.entries.size ();

		for (int i = 0; i < n; ++i)
		{
			accountInfo = (AccountInfo) this.entries.elementAt (i);
			if (accountInfo.name.equals (string))
			{
				break;
			}
		}
		return accountInfo;
	}

	public final void removeEntry (int n)
	{
		AccountInfo accountInfo = this.getEntry (n);
		this.entries.removeElementAt (n);
	}

	public final void save ()
	{
		int n = this.entries.size ();
		String string = new StringBuffer ().append (n).append ("!").toString ();
		for (int i = 0; i < n; ++i)
		{
			AccountInfo accountInfo = this.getEntry (i);
			string = new StringBuffer ().append (string).append (accountInfo.name).append ("!").append (accountInfo.address).append ("!").append (accountInfo.user).append ("!").append (accountInfo.password).append ("!").toString ();
		}
		SettingsStore.getInstance ().put ("imindex", string);
	}

	private void load () // the entry count followed by name, address, user, password for each entry
	{
		this.entries.removeAllElements ();
		String string = SettingsStore.getInstance ().getSetting ("imindex", "0|");
		Tokenizer tokenCursor;
		String string2;
		if ((string2 = Tokenizer.readToken (tokenCursor = new Tokenizer (), string, "!")).length () == 0) // nothing stored
		{
			return;
		}
		try
		{
			int intValue = Integer.parseInt (string2);
			int n = 0;
			while (n < intValue)
			{
				AccountInfo accountInfo = new AccountInfo ();
				accountInfo.name = Tokenizer.readToken (tokenCursor, string, "!");
				accountInfo.address = Tokenizer.readToken (tokenCursor, string, "!");
				accountInfo.user = Tokenizer.readToken (tokenCursor, string, "!");
				accountInfo.password = Tokenizer.readToken (tokenCursor, string, "!");
				this.entries.addElement (accountInfo);
				++n;
			}
		}
		catch (NumberFormatException numberFormatException)
		{
			numberFormatException.printStackTrace ();
		}
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
