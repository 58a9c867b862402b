package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 *  Simple item with a title and a text value.
 */
public final class LabeledItem extends ListItem {
	public String title;
	public String text;
	public boolean directory;
	/**
	 * Separate from ListItem.itemHeight, which is what getItemHeight returns.
	 */
	public int height;
	public boolean checked;

	/**
	 *  Creates a new labeled item.
	 *  @param title the item title/label
	 *  @param text the item value text
	 *  @param directory whether this item is a directory
	 */
	public LabeledItem(String title, String text, boolean directory) {
		this.title = title;
		this.text = text;
		this.directory = directory;
	}

	/**
	 *  Paints the item. LabeledItem draws nothing.
	 */
	public final void paint(int x, int y, int width, Graphics g, Theme theme) {
	}
}
