package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextInputItem extends ListItem {
	public int inputMode = 0;
	private String displayText; //Hint text
	public int maxSize = 300;

	private Vector lines;
	private int lineCount;
	private int fireHintWidth = valueFont.stringWidth("Press Fire Key");
    private int scrollX;
    
    private int hintX;

	public TextInputItem(String value, String label, String hint, int inputMode, int width, boolean enabled) {
		this.hint = hint;
		this.value = value;
		this.label = label;
		this.inputMode = inputMode;
		visible = enabled;
		itemWidth = width;
		titleFont = Theme.fontMono;
		fontHeight = titleFont.getHeight();
		
		layout();
	}
    public final void paint(int x, int y, int width, Graphics g, Theme t) {
		y = y + 2;
		
		//highlighted background
		if (selectable) {
			g.setColor(highlightColor);
			g.fillRect(x, y + fontHeight, width, (fontHeight + 2) * lineCount + 7);
		}

		//Label
		g.setColor(t.getInt("YBITEM_LABEL"));
		g.setFont(titleFont);
		int labelX = x + 4;
		
		int labelWidth = g.getFont().stringWidth(label);

		//scroll text that is longer than the line width
		if (labelWidth > (width - labelX)) {
			// A label wider than the space moves one pixel left per paint. Once it has scrolled
			// fully past labelX, it restarts at the right edge.
			if (labelX < scrollX + labelWidth) {
				scrollX--;
			} else {
				scrollX = x + (width);
			}
		} else { 
			scrollX = labelX;
		}
		labelX = scrollX;
		g.drawString(label, labelX, y + 1, Graphics.LEFT | Graphics.TOP);
		y = y + fontHeight + 2;

		//Value
		if (visible) {
			if (selectable) {
				g.setColor(t.getInt("TXTFLD_FILL_H"));
			} else {
				g.setColor(t.getInt("TXTFLD_FILL_N"));
			}
		} else {
			g.setColor(t.getInt("TXTFLD_FILL_DISABLED"));
		}

		g.fillRect(x + 1, y, width - 4, (fontHeight + 2) * lineCount + 3);

		if (visible) {
			if (selectable) {
				g.setColor(t.getInt("TXTFLD_TXT_H"));
			} else {
				g.setColor(t.getInt("TXTFLD_TXT_N"));
			}
		} else {
			g.setColor(t.getInt("TXTFLD_TXT_DISABLED"));
		}

		g.setFont(titleFont);
		String line;
		for (int r = 0; r < lineCount; r++) {
			line = (String) lines.elementAt(r);
			EmoticonRegistry.getInstance().drawText(line, x + 4, y + (g.getFont().getHeight() * r) + 2, g);
		}

		if (selectable) {
			g.setColor(highlightColor);
		} else {
			g.setColor(0x666666);
		}
		g.drawRect(x + 1, y, width - 4, (fontHeight + 2) * lineCount + 3);
		g.setColor(0x333333);
		g.drawLine(x + 2, y + 1, x + width - 4, y + 1); //top
		g.drawLine(x + 2, y + 1, x + 2, y + (fontHeight + 2) * lineCount + 2); //left
		
		//Hint
		if (expanded && selectable && visible) {
			// Centers the fire hint horizontally in the item.
			hintX = (width - fireHintWidth) / 2;
			g.setColor(0xFFFFFF);
			g.fillRect(x + hintX, y+fontHeight, fireHintWidth, fontHeight);
			g.setColor(0xFF0000);
			g.drawString("Press Fire Key", x + hintX, y+fontHeight, Graphics.LEFT | Graphics.TOP);
		}
    }

	public final void setHint(String value) {
		hint = value;
		layout();
	}

	/**
	 * The width is measured on the hint before masking. Password modes show one '*' per hint
	 * character after tag expansion, and a blank hint shows "...".
	 */
	private void layout() {
		displayText = hint;
		int textWidth = valueFont.stringWidth(displayText);

		// PASSWORD combined with EMAILADDR is reduced to plain PASSWORD.
		if ((inputMode == TextField.PASSWORD) || (inputMode == (TextField.PASSWORD | TextField.EMAILADDR))) {
			displayText = "";

			inputMode = TextField.PASSWORD;

			for (int c = 0; c < getHint().length(); c++) {
				displayText += "*";
			}
		} else {
			if (displayText.trim().length() == 0) {
				displayText = "...";
			}
		}

		if (textWidth > itemWidth - 4) {
			lines = GraphicsUtil.wrapText(displayText, valueFont, 2, itemWidth - 4);
		} else { //it fits on one line
		
			lines = new Vector();
			lines.addElement(displayText);
		}

		lineCount = lines.size();

		// At most three lines are shown. With fontHeight 12 and two lines the height is 2 + 4 + 12
		// + 2 + 2 * 14 = 48.
		if (lineCount >= 4) {
			lineCount = 3;
		}

		itemHeight = 2 + 4 + fontHeight + 2; //top+bottom+label+space
		itemHeight += lineCount * (fontHeight + 2);
	}

	/**
	 * Expands tags in place, so hint keeps the expanded text.
	 */
	public final String getHint() {
		hint = EmoticonRegistry.getInstance().expandTags(hint);
		return hint;
	}
}
