/*
 * Draws a drop-down field: a label row that scrolls like a marquee when too wide, an edit box
 * showing the hint text, and a button box with a triangle. Labels and values sit in two parallel
 * vectors, and the select methods move selectedIndex. refresh copies the selected value into hint
 * for paint to show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ComboBox extends ListItem {

	/**
	 * Entry i here pairs with entry i of values.
	 */
	private Vector labels;
	private Vector values;
	/**
	 * Shared index into both vectors; setValue stores -1 when the label is absent.
	 */
	public int selectedIndex = 0;
	private int buttonWidth = 20;
	private int padding = 5;
	private int scrollX;

	public ComboBox(final String value, final String label, final String hint) {
		this.hint = hint;
		this.value = value;
		this.label = label;
		titleFont = Theme.fontMono;
		fontHeight = titleFont.getHeight();
		// A label row plus a box of fontHeight + 6, with margins: fontHeight 12 gives 2 + 24 + 6 +
		// 3 + 2 = 37.
		itemHeight = 2 + (fontHeight << 1) + 6 + 3 + 2;
		labels = new Vector();
		values = new Vector();
	}

	public final void paint(final int x, final int y, final int width, final Graphics graphics, final Theme theme) {
		// paint the selection focus
		final int yPos = y + 1 + 1;
		if (selectable) {
			graphics.setColor(highlightColor);
			// Edit box focus rect
			graphics.fillRect(x, yPos + fontHeight + 2, width - 1 - 1 - padding - buttonWidth - padding,
					fontHeight + 2 + 7);

			// Button box focus rect
			graphics.fillRect(x + width - 4 - buttonWidth, yPos + fontHeight + 2, buttonWidth + padding + 2, fontHeight + 2
					+ 7);
		}
		// Paint Label
		graphics.setColor(theme.getInt("YBITEM_LABEL"));
		graphics.setFont(titleFont);
		int scrollXToDraw = x + 1 + 2;
		final int labelWidth;
		// A label wider than the space right of x + 3 moves one pixel left on each paint until its
		// right edge reaches x + 3, then restarts at x + width. For x 0, width 100 and a 150-wide
		// label, it wraps when scrollX reaches -147.
		if ((labelWidth = graphics.getFont().stringWidth(label)) > width - scrollXToDraw) {
			if (scrollXToDraw < scrollX + labelWidth) {
				scrollX--;
			} else {
				scrollX = x + width;
			}
		} else {
			scrollX = scrollXToDraw;
		}
		scrollXToDraw = scrollX;
		graphics.drawString(label, scrollXToDraw, yPos, Graphics.TOP | Graphics.LEFT);
		// Paint Combo Content Box
		// Paint over old rectangle
		graphics.clipRect(x, yPos + fontHeight + 3, width - 4 - padding - buttonWidth - padding, fontHeight + 3 + 3);
		if (visible) {
			graphics.setColor(theme.getInt("COMBO_MAINBOX_FILL"));
		} else {
			graphics.setColor(theme.getInt("TXTFLD_FILL_DISABLED"));
		}
		graphics.fillRect(x, yPos + fontHeight + 3, width - 4 - padding - buttonWidth - padding, fontHeight + 3 + 3);
		// Paint Content
		graphics.setColor(theme.getInt("COMBO_CONTENT_TEXT"));
		graphics.setFont(Theme.fontMono);
		graphics.drawString(hint, x + 1 + 2, yPos + fontHeight + 3 + 3, Graphics.TOP | Graphics.LEFT);
		// Paint Button Box
		graphics.setClip(0, 0, GraphicsManager.getInstance().screenWidth, GraphicsManager.getInstance().screenHeight);
		if (visible) {
			graphics.setColor(theme.getInt("COMBO_MAINBOX_FILL"));
		} else {
			graphics.setColor(theme.getInt("TXTFLD_FILL_DISABLED"));
		}
		graphics.fillRect(x + width - 6 - buttonWidth, yPos + fontHeight + 3, buttonWidth + padding, fontHeight + 3 + 3);

		if (selectable) {
			graphics.setColor(highlightColor);
		} else {
			graphics.setColor(theme.getInt("COMBO_SMALLBOX_FILL"));
		}
		// Paint Edit Box
		graphics.drawRect(x, yPos + fontHeight + 3, width - 4 - padding - buttonWidth - padding, fontHeight + 3 + 3);
		// Paint Button Box
		graphics.drawRect(x + width - 6 - buttonWidth, yPos + fontHeight + 3, buttonWidth + padding, fontHeight + 3 + 3);
		// Paint Edit Box inner lines
		graphics.setColor(theme.getInt("COMBO_LINES"));
		graphics.drawLine(x + 1, yPos + fontHeight + 3 + 1, x + width - 4 - padding - buttonWidth - padding, yPos + fontHeight + 3 + 1);
		graphics.drawLine(x + 1, yPos + fontHeight + 3 + 1, x + 1, yPos + fontHeight + 3 + 1 + fontHeight + 6);

		final int cornerX = x + width - 6 - buttonWidth + 4;
		final int cornerY = yPos + fontHeight + 3 + 4;

		// When not visible, the triangle keeps the COMBO_LINES colour left from the inner lines.
		if (visible) {
			if (selectable) {
				graphics.setColor(theme.getInt("COMBO_TRI_NORMAL"));
			} else {
				graphics.setColor(theme.getInt("COMBO_TRI_HIGHLIGHTED"));
			}
		}

		// Flat top edge at cornerY across the button, apex at x + width - 11 near the box bottom.
		graphics.fillTriangle(
				cornerX, cornerY, x + width - 1 - 1, cornerY, x + width - 11, yPos + fontHeight + 3 + fontHeight + 2);
	}

	public final void refresh() {
		// Shows the value, not the label; elementAt throws ArrayIndexOutOfBoundsException for an
		// index outside the list, including -1.
		hint = values.elementAt(selectedIndex).toString();
		fontHeight = titleFont.getHeight();
		itemHeight = 2 + (fontHeight << 1) + 6 + 3 + 2;
	}

	/**
	 * Appending to both vectors together keeps one index valid for both.
	 */
	public final void addItem(final String label, final String value) {
		labels.addElement(label);
		values.addElement(value);
	}

	public final String selectLabel(final int index) {
		selectedIndex = index;
		return labels.elementAt(index).toString();
	}

	public final void setValue(final String label) {
		selectedIndex = labels.indexOf(label);
	}

	public final String selectValue(final int index) {
		selectedIndex = index;
		return values.elementAt(index).toString();
	}

	public final String getSelectedLabel() {
		return labels.elementAt(selectedIndex).toString();
	}

	public final int getCount() {
		return labels.size();
	}

	public final int getItemHeight() {
		return super.getItemHeight();
	}
}
