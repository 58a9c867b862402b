package unnamed;

import java.util.Vector;

import org.d3s.ybjava.midlet.YBMidlet;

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
				return accountInfo;
			}
		}
		return null;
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
			string = new StringBuffer ().append (string).append (escape (accountInfo.name)).append ("!").append (escape (accountInfo.address)).append ("!").append (escape (accountInfo.user)).append ("!").append (escape (accountInfo.password)).append ("!").toString ();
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
				accountInfo.name = unescape (Tokenizer.readToken (tokenCursor, string, "!"));
				accountInfo.address = unescape (Tokenizer.readToken (tokenCursor, string, "!"));
				accountInfo.user = unescape (Tokenizer.readToken (tokenCursor, string, "!"));
				accountInfo.password = unescape (Tokenizer.readToken (tokenCursor, string, "!"));
				this.entries.addElement (accountInfo);
				++n;
			}
		}
		catch (NumberFormatException numberFormatException)
		{
			numberFormatException.printStackTrace ();
		}
	}

	private static String escape (String string) // a field's "!" would end it early: "%" and "!" are stored as "%25" and "%21"
	{
		return YBMidlet.replace (YBMidlet.replace (string, "%", "%25"), "!", "%21");
	}

	private static String unescape (String string)
	{
		return YBMidlet.replace (YBMidlet.replace (string, "%21", "!"), "%25", "%");
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
