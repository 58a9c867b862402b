package unnamed;

import java.util.Vector;

/**
 * Holds a list of entries.
 */
public final class ItemList2 {
	public Vector entries;

	public ItemList2() {
		entries = new Vector();
	}
}
