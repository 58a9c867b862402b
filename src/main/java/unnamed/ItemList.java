/*
 * Holds one public Vector of items, empty when constructed.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {

	public Vector items;

	public ItemList() {
		this.items = new Vector();
	}
}
