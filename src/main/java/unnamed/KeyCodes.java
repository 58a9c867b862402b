package unnamed;

import java.util.Vector;

/**
 * KeyCodes
 * This Singleton class holds lists of key integer values
 * and provides methods for checking whether a key press
 * belongs to one of those lists.
 */
public final class KeyCodes {

	private static Vector primaryKeys, secondaryKeys;

	private static KeyCodes instance;

	/**
	 * Each construction replaces both static lists, so the lists always reflect the most recent
	 * instance; getInstance builds only one.
	 */
	protected KeyCodes() {
		KeyCodes.primaryKeys = new Vector();
		KeyCodes.secondaryKeys = new Vector();
		// Each code goes into exactly one list, and the order of adding does not affect lookups.
		KeyCodes.primaryKeys.addElement(new Integer(-7));
		KeyCodes.primaryKeys.addElement(new Integer(-11));
		KeyCodes.secondaryKeys.addElement(new Integer(-6));
		KeyCodes.primaryKeys.addElement(new Integer(-22));
		KeyCodes.secondaryKeys.addElement(new Integer(-21));
		KeyCodes.primaryKeys.addElement(new Integer(-20));
	}

	/**
	 * getInstance function.
	 * @return KeyCodes The singleton instance of KeyCodes.
	 */
	public static KeyCodes getInstance() {
		if (KeyCodes.instance == null) {
			KeyCodes.instance = new KeyCodes();
		}
		return KeyCodes.instance;
	}

	/**
	 * isPrimaryKey method.
	 * @param keyPressed The integer keypressed value.
	 * @return boolean True if the key pressed is in the list of primary keys.
	 */
	public final boolean isPrimaryKey(int keyPressed) {
		// Vector.contains compares with Integer.equals, so matching is by value; a code in neither
		// list makes both checks return false.
		if (KeyCodes.primaryKeys.contains(new Integer(keyPressed))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * isSecondaryKey method.
	 * @param keyPressed The integer keypressed value.
	 * @return boolean True if the key pressed is in the list of secondary keys.
	 */
	public final boolean isSecondaryKey(int keyPressed) {
		if (KeyCodes.secondaryKeys.contains(new Integer(keyPressed))) {
			return true;
		} else {
			return false;
		}
	}
}
