/*
 * Holds a named, ordered list of string key/value pairs kept in two parallel vectors at the same
 * index. Duplicate keys are kept, and lookup is by position only.
 */
package unnamed;

import java.util.Vector;

public final class ParamList {

	
	public String name;
	private Vector keys;
	private Vector values;

    public ParamList(String s) {
        name = s;
        keys = new Vector();
        values = new Vector();
    }

    public final int size() {
        return values.size();
    }

    public final void put(String key, String value) {
        values.addElement(value);
        keys.addElement(key);
    }

    public final String getKey(int i) {
        return (String) keys.elementAt(i);
    }

    public final String getValue(int i) {
        return (String) values.elementAt(i);
    }
}
