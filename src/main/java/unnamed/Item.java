/*
 * Describes one list entry by id, position index and optional text, with an image held as either
 * an LCDUI Image or a game Sprite; the entry's height comes from that image, and painting draws
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Item extends ListItem {

	public Object image;

	public String label2;

	public String id;

	public int index;

	public String text;

	public String[] options;

	public Item(String id, Object image, int index) {
		this.image = image;
		this.id = id;
		this.index = index;
	}

	public Item(String id, Object image, String text, int index) {
		this.image = image;
		this.id = id;
		this.index = index;
		this.text = text;
	}

	public final void paint(int x, int y, int width, Graphics g, Theme theme) {
	}

	/**
	 * The height is 0 when image is null or is neither an Image nor a Sprite, for example a String
	 * path.
	 */
	public final int getItemHeight() {
		int height = 0;

		if (image != null) {
			if (image instanceof Image) {
				height = ((Image) image).getHeight();
			} else if (image instanceof Sprite) {
				height = ((Sprite) image).getHeight();
			}
		}

		return height;
	}

}
