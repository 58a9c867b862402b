/*
 * Draws a one-line text button as a filled rectangle with a bevelled edge, black on the top and
 * left and grey on the bottom and right, sized in the constructor from the value font and label
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * LabelButton
 * A horizontal button with a text label and a bevelled border.
 */
public final class LabelButton extends ListItem {
  private int textWidth;
  private int y;
  private int x;
  public LabelButton(String value, String label) {
    this.value = value;
    this.label = label;
    // Height is font height plus 9 pixels of bevel and margin; width is label width plus 10.
    this.itemHeight = 4 + this.valueFont.getHeight() + 2 + 2 + 1;
    this.textWidth = this.valueFont.stringWidth(label);
    this.itemWidth = this.textWidth + 4 + 6;
  }

  public final void paint(int xpos, int ypos, int width, Graphics g,
    Theme theme) {
    this.y = ypos + 2;
    this.x = xpos + 2;
    // Selectable buttons get a rounded highlight offset by one pixel, drawn before the fill so the
    // fill covers all but its edges.
    if (this.selectable) {
      g.setColor(this.highlightColor);
      g.fillRoundRect(this.x + 1, this.y + 1, this.itemWidth,
        this.itemHeight, 5, 5);
    }

    /* inside fill */
    g.setColor(theme.getInt("BUTTON_FILL"));
    g.fillRect(this.x + 2, this.y + 2, this.itemWidth - 2,
      this.itemHeight - 2);

    /* black border, left and top */
    g.setColor(0x000000);
    g.drawLine(this.x + 2, this.y + 2, this.x + 1 + 1, this.y + 2
      + this.itemHeight - 3);

    g.drawLine(this.x + 2, this.y + 2, this.x + this.itemWidth
      - 1, this.y + 2);

    /* grey border, bottom and right */
    g.setColor(0xaaaaaa);
    g.drawLine(this.x + 2, this.y + 2 + this.itemHeight - 3, this.x + this.itemWidth
      - 3 + 2, this.y + 2 + this.itemHeight - 3);
    g.drawLine(this.x + 2 + this.itemWidth - 3, this.y + 2, this.x + 2
      + this.itemWidth - 3, this.y + 2 + this.itemHeight - 3);

    g.setColor(theme.getInt("YBITEM_LABEL"));
    g.setFont(this.valueFont);
    // The label starts 3 pixels inside the fill's left edge and 2 pixels below its top.
    g.drawString(this.label, this.x + 2 + 3, this.y + 2 + 2, Graphics.TOP
      | Graphics.LEFT);

  }

  public final int getWidth() {
    return this.itemWidth;
  }

  public final int getItemHeight() {
    return super.getItemHeight();
  }
}
