/*
 * Draws a form row in one of two layouts chosen by state. RATING shows the label, an "n/10" score
 * taken from the hint, and ten cells coloured from a gradient up to that score. BUTTON shows the
 * label, a rule, an optional icon and Browse and Clear buttons. setState must run before a rating
 * is painted so that the gradient exists. Each paint recomputes itemHeight for its layout, which
 * getItemHeight reports. The enabled flag lives in the inherited visible field and greys both
 * buttons.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormItem extends ListItem {

    /**
     * State codes matched by paint's cases 0x01 and 0x02; any other state draws nothing.
     */
    public static int RATING = 1;
    public static int BUTTON = 2;
    private int state;
    public Image icon;
    /**
     * Chooses which button gets the highlight colour: true highlights Browse, false highlights
     * Clear.
     */
    public boolean browseSelected = true;
    private String browseLabel = "Browse";
    private String clearLabel = "Clear";
    public String imageUrl;
    /**
     * Eleven slots are filled so that paint can index them 1 to 10 by cell number; slot 0 goes
     * unused.
     */
    private int[] ratingColors = new int[11];
    
    public final void setState(final int state) {
        this.state = state;
		if (state == RATING) {
			ratingColors = GraphicsUtil.interpolateColors(0xFCEE1E, 0xff0000, 11);
		}
    }
    
    public FormItem(String value, String label) {
        super.value = value;
        super.label = label;
    }

    public final int getState() {
        return this.state;
    }

    public final void setEnabled(final boolean enabled) {
        this.visible = enabled;
    }

    public final boolean isEnabled() {
        return this.visible;
    }

    /**
     * Stores into imageUrl, not the inherited value.
     */
    public final void setValue(String value) {
        this.imageUrl = value;
    }

	public final void paint(final int x, int y, final int width, final Graphics g, final Theme theme) {
        y += 2;

        switch (this.state) {
            case 0x01:
                y += 2;

                // Two text lines of fontHeight + 2, plus 6 pixels; with fontHeight 14 that is 38.
                super.itemHeight = ((fontHeight + 2) << 1) + 6;
                g.setFont(Theme.fontMono);

                // Draw item highlight.
                if (this.selectable) {
                    g.setColor(highlightColor);
                    g.drawRect(x, y, width - 2, super.itemHeight);
                    g.drawRect(x - 1, y - 1, width -2, super.itemHeight);
                }

                // Draw label.
                g.setColor(theme.getInt("YBITEM_LABEL"));
                g.drawString(this.label, x + 5, y, Graphics.TOP | Graphics.LEFT);

                // Draw rating value.
                g.drawString(this.getHint() + "/10", width - 20, y , Graphics.TOP | Graphics.LEFT);

                y += (fontHeight + 2);

                int ax = x + 5;
                // Width for ten cells after a 5-pixel indent and a small right margin: for width
                // 240, size is 231 and each cell gets 23 pixels, drawn 19 wide to leave a 4-pixel
                // gap.
                int size = (width - 4) - 5;
                int cellWidth = size/10;
                // The hint must hold an integer, or parseInt throws. Cells up to this number get
                // gradient colours and the rest are grey, so 0 leaves all ten grey and any value
                // above 10 fills all ten.
                int achievement = Integer.parseInt(this.getHint());

                for (int i=1; i<=10; i++) {
					if (i <= achievement) {
						g.setColor(this.ratingColors[i]);
					} else {
						g.setColor(0xCCCCCC);
					}
					
					g.fillRect(ax + (cellWidth * (i-1)), y, cellWidth - 4, fontHeight);

                    g.setColor(0x000000);
                    g.drawRect(ax + (cellWidth * (i-1)), y, cellWidth - 4, fontHeight);
                }

                break;

            case 0x02:
                // Draw selected state.
                if (this.selectable) {
                    g.setColor(highlightColor);
                    g.drawRect(x, y, width - 2, super.itemHeight);
                    g.drawRect(x - 1, y - 1, width - 2, super.itemHeight);
                }

                // The icon area is at least one font height plus 12 and grows to the icon's height
                // when the icon is taller; the item height adds a label line plus 8.
                int iconHeight = g.getFont().getHeight() + 12;

                        if (this.icon != null) {
                            if (this.icon.getHeight() > (g.getFont().getHeight() + 12)) {
                                iconHeight = this.icon.getHeight();
                            }
                        }

                super.itemHeight = iconHeight + g.getFont().getHeight() + 8;

                // Draw label.
                g.setFont(Theme.fontSmallBold);

                g.setColor(theme.getInt("YBITEM_LABEL"));
                g.drawString(this.label, x + 4, y , Graphics.TOP | Graphics.LEFT);

                y += (g.getFont().getHeight() + 2 );

                // Draw bar
                g.setColor(0x000000);
                g.drawLine(x + 1, y, (width - 1) - 1, y);

                // Draw icon.
                y += 2;

                if (this.icon != null) {
                    g.drawImage(this.icon, x + 5, y, Graphics.TOP | Graphics.LEFT);
                }

                final int clearW = g.getFont().stringWidth(this.clearLabel) + 6;
                // Clear is right-aligned 6 pixels inside the row, and Browse sits to its left with
                // a 12-pixel gap; each is sized from its label width plus 6.
                final int clearX = x + width - 6 - clearW;
                int clearY = y + 4;
                final int clearH = g.getFont().getHeight() + 6;
                g.setColor(theme.getInt("BUTTON_OUTER_GLOW_NORMAL"));

                // A disabled item greys the button. Otherwise a selectable item highlights it when
                // browseSelected is false, and a non-selectable enabled item keeps the normal glow
                // colour.
                if (!this.visible) {
                    g.setColor(0xCCCCCC);
                } else if (this.selectable) {
                    if (!this.browseSelected) {
                        g.setColor(0xFED301);
                    } else {
                        g.setColor(theme.getInt("BUTTON_OUTER_GLOW_NORMAL"));
                    }
                }

                g.fillRect(clearX, clearY, clearW, clearH);
                g.setColor(theme.getInt("BUTTON_FILL"));
                g.fillRect(clearX + 2, clearY + 2, clearW - 4, clearH - 4);
                g.setColor(theme.getInt("YBITEM_LABEL"));
                g.drawString(this.clearLabel, clearX + 3, clearY + 3, Graphics.TOP | Graphics.LEFT);

                final int browseW = g.getFont().stringWidth(this.browseLabel) + 6;
                final int browseX = clearX - 6 - browseW - 6;
                g.setColor(theme.getInt("BUTTON_OUTER_GLOW_NORMAL"));

                if (!this.visible) {
                    g.setColor(0xCCCCCC);
                } else if (this.selectable) {
                    if (this.browseSelected) {
                        g.setColor(0xFED301);
                    } else {
                        g.setColor(theme.getInt("BUTTON_OUTER_GLOW_NORMAL"));
                    }
                }

                g.fillRect(browseX, clearY, browseW, clearH);
                g.setColor(theme.getInt("BUTTON_FILL"));
                g.fillRect(browseX + 2, clearY + 2, browseW - 4, clearH - 4);
                g.setColor(theme.getInt("YBITEM_LABEL"));
                g.drawString(this.browseLabel, browseX + 3, clearY + 3, Graphics.TOP | Graphics.LEFT);
                break;

            default:
                break;
        }
    }

	public final int getItemHeight() {
		return super.getItemHeight();
	}
}
