/*
 * A list row that draws an optional label line, then a check box with its text, and fills a marker
 * inside the box when checked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends ListItem
{
	public boolean checked = false;
	private String text;

	public CheckBoxItem(String cmd, String label, String text, boolean selected)
	{
		value = cmd;
		this.label = label;
		this.text = text;
		checked = selected;
		// Two font lines plus 6 pixels of padding; with a 12-pixel font the row is 30 pixels tall.
		itemHeight = fontHeight+fontHeight + 6;
	}

	public final void paint (int x, int y, int width, Graphics gfx, Theme theme)
	{
		  int currentY = y + 2;
		  if (label != null && !label.equals (""))
		  {
				gfx.setFont (titleFont);
				gfx.setColor (theme.getInt("YBITEM_LABEL"));
				gfx.drawString (label, x + 4, currentY, Graphics.TOP | Graphics.LEFT);
				currentY += gfx.getFont ().getHeight () + 2;
		  }
		  else
		  {
			  // With no label, the box still starts half a font height below the top padding.
			  currentY += gfx.getFont ().getHeight () / 2;
		  }
		if(selectable)
		{
			gfx.setColor(highlightColor);
			gfx.fillRect(x + 4, currentY, itemWidth - 6, fontHeight);
		}
		  gfx.setFont (Theme.fontMono);
		  gfx.setColor (theme.getInt("CHECK_BOX_BORDER"));
		  // The box side is the mono font height minus 4, and the marker sits 2 pixels inside it
		  // and is 3 pixels narrower.
		  int w = gfx.getFont().getHeight()-4;
		  gfx.drawRect (x + 2 + 4, currentY + 1, w, w);
		  if (checked)
		  {
				gfx.setColor (theme.getInt("CHECK_BOX_MARKER_FILL"));
				gfx.fillRect (x + 2 + 4 + 2, currentY + 3, w-3, w-3);
		  }
		  gfx.setColor (theme.getInt("CHECK_VALUE_TEXT"));
		  gfx.drawString (text, x + 8 + fontHeight + 5, currentY, Graphics.TOP | Graphics.LEFT);
	}

}
