/*
 * Draws a one-line status bar at the bottom of the screen that slides up to reveal its text and
 * back down, moving 4 pixels per paint while active. The up key starts the rise when the bar is
 * collapsed, and the down key starts the drop when it is expanded. The fire key on an expanded bar
 * shows the menu screen and starts the drop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToastBar extends MenuScreen {
  private int startY;
  private int barY;
  private String text = "";
  private boolean expanded;
  private int textX;

  public ToastBar(int x, int y, int w, int h) {
    super(0, y, w, 25);
    startY = this.y;
    barY = this.y;
    // Starts parked near the bottom edge; startY keeps the raised position, and active makes the
    // first paints raise the bar.
    this.y = manager.screenHeight - 10;
    setPosition(this.x, this.y);
    active = true;
  }

  public final void onRemove() {
  }

  public final void onRightSoftKey() {
    active = true;
  }

  public final void onFireKey() {
    if (expanded) {
      manager.showItem("MenuCanvas");
      active = true;
      animate();
    }
  }

  public final void onLeftSoftKey() {
  }

  public final void onThemeChanged() {
  }

  public final void onFocusLost() {
  }

  public final void onFocusGained() {
  }

  public final void activate() {
    active = true;
  }

  public final void deactivate() {
    super.deactivate();
  }

  public final void setText(String s) {
    this.text = s;
  }

  public final void paint(Graphics g) {
    barY = y;
    width = manager.screenWidth;

    super.paint(g);

    g.setColor(0x333333);
    g.fillRect(0, barY, width, height);

    g.setColor(0x999999);
    g.drawRect(0, barY, width, height);

    //draw text
    g.setColor(0xffffff);
    int textHeight = g.getFont().getHeight();

    // Uses the current font's height before the mono font is set; with height 25 and a 15-pixel
    // font, textY is 10.
    int textY = (height - textHeight) / 2 + 5;

    g.setFont(Theme.fontMono);
    int textWidth = g.getFont().stringWidth(text);
    // Text wider than the bar scrolls left one pixel per paint and restarts at x + width once its
    // right end passes 10.
    if (textWidth > width - 10) {
      if (10 < textX + textWidth) {
        textX--;
      } else {
        textX = x + width;
      }
    } else {
      textX = 10;
    }
    g.drawString(text, textX, barY + textY, Graphics.TOP | Graphics.LEFT);
    
    if (active) {
      animate();
    }
  }

  private void animate() {
    // Each end of travel stops the animation and flips expanded, so the next armed move goes the
    // other way.
    if (expanded) {
      if (y <= manager.screenHeight - 10) {
        y += 4;
      } else {
        if (active) {
          deactivate();
        }
        expanded = false;
      }
    } else {
      if (y >= startY) {
        y -= 4;
      } else {
        if (active) {
          deactivate();
        }
        expanded = true;
      }
    }
  }

  public final void onUpKey() {
    if (!active && !expanded) {
      active = true;
    }
  }

  public final void onDownKey() {
    if (!active && expanded) {
      active = true;
    }
  }

  public final void onLeftKey() {
  }

  public final void onRightKey() {
  }

  public final void onScreenSizeChanged() {
  }

  public final void onItemSelected(MenuItem item) {
  }

  public final void onKeyPressed(int keyCode) {
  }

}
