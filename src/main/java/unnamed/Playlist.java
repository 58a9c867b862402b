package unnamed;

import java.util.Vector;

/* A list of message items that keeps at most 20 entries, with a selected and an anchor index. */

public final class Playlist
{
	public String name;
	public String title;
	public Vector items;
	public int selectedIndex = 0;
	public int anchorIndex = 0;
	public boolean visible = true;

	public Playlist ()
	{
		this.name = "";
		this.title = "";
		this.items = new Vector ();
		this.selectedIndex = 0;
		this.anchorIndex = 0;
		this.visible = true;
	}

	public Playlist (String name, String title, boolean bl)
	{
		this.name = name;
		this.title = title;
		this.items = new Vector ();
		this.selectedIndex = 0;
		this.anchorIndex = 0;
		this.visible = true;
	}

	/**
	 * Appends, and past 20 entries drops the oldest. Selected and anchor indexes shift down with
	 * it so they keep pointing at the same item, stopping at 0. Example: the 21st add with
	 * selectedIndex 5 leaves 20 items and selectedIndex 4.
	 */
	public final void addItem (MessageItem messageItem)
	{
		this.items.addElement (messageItem);
		if (this.items.size () > 20)
		{
			// drop the oldest item and shift the indexes with it
			this.items.removeElementAt (0);
			if ((this.selectedIndex) > 0)
			{
				--this.selectedIndex;
			}
			if ((this.anchorIndex) > 0)
			{
				--this.anchorIndex;
			}
		}
	}

	public final MessageItem getItem (int n)
	{
		return (MessageItem) this.items.elementAt (n);
	}

	public final int getItemCount ()
	{
		return this.items.size ();
	}

	public final void clear ()
	{
		this.items.removeAllElements ();
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
