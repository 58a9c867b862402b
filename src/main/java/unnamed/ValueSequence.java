/*
 * Holds display attributes and a comma-separated list of integers. parseChoices turns the list
 * into an array, and nextValue cycles through it with the global animation frame. Example: "3,5,7"
 * at frame 4 gives index 4 % 3 = 1, so 5. Before parseChoices runs, nextValue returns 0.
 */
package unnamed;

import java.util.Vector;

public final class ValueSequence {

	public String name;
	public String key;
	public String imageFile;
	public String groupName;
	public String label;
	public String suffix;
	public String choiceList;
	private int choices[];
	public String defaultValue;

	public ValueSequence() {
		suffix = "";
	}

	public final int nextValue() {
		int i = 0;
		if (choices != null) {
			i = choices[GraphicsManager.getInstance().animationFrame % choices.length];
		}
		return i;
	}

	public final void parseChoices() {
		int i = 0;
		int start = 0;

		Vector temp = new Vector();

		// Each comma ends one piece, and the tail after the last comma is added after the loop.
		// "3,5,7" yields "3", "5", then "7".
		for (i = choiceList.indexOf(","); i != -1; i = choiceList.indexOf(",", start)) {
			temp.addElement(choiceList.substring(start, i));
			start = i + 1;
		}

		temp.addElement(choiceList.substring(start));
		choices = new int[temp.size()];
		for (i = 0; i < choices.length; i++) {
			// A piece that is not an integer, including an empty one, makes parseInt throw
			// NumberFormatException.
			choices[i] = Integer.parseInt((String) temp.elementAt(i));
		}
		temp.removeAllElements();
	}
}
