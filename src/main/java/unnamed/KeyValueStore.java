package unnamed;

import java.util.Hashtable;

/**
 *  Simple key-value dictionary.
 *  Stores caller-defined string key-value pairs.
 */
public final class KeyValueStore {
	public int posX;
	public String key;
	public String value;
	/**
	 * Holds the pairs, separate from the single key and value fields above.
	 */
	public Hashtable values;

	public KeyValueStore() {
		posX = -5000;
		values = new Hashtable();
	}

	/**
	 *  Stores a string value by key.
	 */
	public final void putValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 *  Sets a string value by key (same as putValue).
	 */
	public final void setValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 *  Returns a string value by key, or null if not found.
	 */
	public final String getValue(String key) {
		// Callers may also put non-String objects into values directly; reading such a key here
		// throws ClassCastException.
		return (String) values.get(key);
	}
}
