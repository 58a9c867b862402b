package unnamed;

import java.util.Vector;

/**
 * Holds a list of entries.
 */
public final class StatusPack {
	/**
	 * Holds at most one entry per keyword, because StatusRegistry.addEntry updates a repeated
	 * keyword in place.
	 */
	public Vector entries;

	public StatusPack() {
		entries = new Vector();
	}
}
