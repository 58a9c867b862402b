/*
 * Holds a Vector of AccountInfo records that the constructor loads from the "imindex" setting and
 * save writes back; changes are stored only when save is called. Records are serialized as the
 * count followed by four escaped fields each, with "!" after every token. escape and unescape
 * protect the separator inside field values.
 */
package unnamed;

import java.util.Vector;

import org.d3s.ybjava.midlet.YBMidlet;

// Index of stored entries, persisted in the "imindex" setting.

public final class ImageIndex
{
	/**
	 * Indexed by position; getEntry and removeEntry throw for an index out of range.
	 */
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

	public final AccountInfo getEntry (int index)
	{
		return (AccountInfo) this.entries.elementAt (index);
	}

	public final AccountInfo findEntry (String name)
	{
		// Linear search that returns the first record with an equal name, or null.
		AccountInfo accountInfo = null;
		int n = this.entries.size ();

		for (int i = 0; i < n; ++i)
		{
			accountInfo = (AccountInfo) this.entries.elementAt (i);
			if (accountInfo.name.equals (name))
			{
				return accountInfo;
			}
		}
		return null;
	}

	public final void removeEntry (int index)
	{
		AccountInfo accountInfo = this.getEntry (index);
		this.entries.removeElementAt (index);
	}

	public final void save ()
	{
		int n = this.entries.size ();
		// One record with fields a, b, c, d is saved as "1!a!b!c!d!".
		String data = new StringBuffer ().append (n).append ("!").toString ();
		for (int i = 0; i < n; ++i)
		{
			AccountInfo accountInfo = this.getEntry (i);
			data = new StringBuffer ().append (data).append (escape (accountInfo.name)).append ("!").append (escape (accountInfo.network)).append ("!").append (escape (accountInfo.user)).append ("!").append (escape (accountInfo.password)).append ("!").toString ();
		}
		SettingsStore.getInstance ().put ("imindex", data);
	}

	private void load () // the entry count followed by name, address, user, password for each entry
	{
		this.entries.removeAllElements ();
		String data = SettingsStore.getInstance ().getSetting ("imindex", "0|");
		Tokenizer tokenCursor;
		String countToken;
		if ((countToken = Tokenizer.readToken (tokenCursor = new Tokenizer (), data, "!")).length () == 0) // nothing stored
		{
			return;
		}
		try
		{
			// A count that is not a number is caught, and the list stays empty.
			int entryCount = Integer.parseInt (countToken);
			int n = 0;
			while (n < entryCount)
			{
				AccountInfo accountInfo = new AccountInfo ();
				accountInfo.name = unescape (Tokenizer.readToken (tokenCursor, data, "!"));
				accountInfo.network = unescape (Tokenizer.readToken (tokenCursor, data, "!"));
				accountInfo.user = unescape (Tokenizer.readToken (tokenCursor, data, "!"));
				accountInfo.password = unescape (Tokenizer.readToken (tokenCursor, data, "!"));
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
		// Reverses escape in the opposite order. The text "%21" is saved as "%2521", which
		// contains no "%21", so only "%25" is replaced and "%21" comes back.
		return YBMidlet.replace (YBMidlet.replace (string, "%21", "!"), "%25", "%");
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
