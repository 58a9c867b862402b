/*
 * An abstract tab bar whose tabs (label, font, colour) come from subclasses through getItem and
 * getItemCount; drawOverlay lets subclasses draw extra content. paint clamps the selection, then
 * grows a window of tabs around the selected one until its total width no longer fits between the
 * margins. It draws that window left to right with gradient backgrounds, then an underline bar,
 * and arrows where more tabs lie on either side. selectPrevious and selectNext move the selection
 * and reset stepIndex, while stepBack and stepForward move stepIndex within stepCount. A label
 * wider than seven "W" widths is truncated with "...".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.d3s.ybjava.midlet.YBMidlet;

public abstract class TabStrip {
    public int scrollPosition;
    public int selectedIndex;
    public int stepIndex;
    public int rowOffset;
    public int width;
    public int height;
    public int y;
    public int margin;
    public int padding;
    public Image leftArrow;
    public Image rightArrow;
    public int labelHeight;
    public int underlineHeight;
    public int barHeight;
    public Font font;
    public int drawX;
    public PageCallback listener;
    public String label;
    public ChatController screen;
    public int itemDrawWidth;
    public int totalWidth;
    public int stepCount;

    public TabStrip(int y, int barHeight, int fullWidth, int height, Font font, PageCallback listener) {
        this.scrollPosition = 0;
        this.width = fullWidth;
        this.height = height;
        this.y = y;
        this.barHeight = barHeight;
        this.font = font;
        this.listener = listener;
        this.selectedIndex = 0;
        this.stepIndex = 0;
        this.rowOffset = 0;
        // Tab height is the font height plus 4; tabs are drawn 5 pixels taller than this.
        this.labelHeight = font.getHeight() + 4;
        this.underlineHeight = 5;
        this.padding = 6;
        this.screen = ChatController.getInstance();
        this.label = "";
        this.leftArrow = this.screen.getImage("leftarrow");
        this.rightArrow = this.screen.getImage("rightarrow");
        // Space kept at each end of the bar for the arrow images; the first tab starts here.
        this.margin = 12;
        this.drawX = this.margin;
    }

    public final void paint(Graphics g) {

        // A local copy, so every paint starts the tabs at the same x instead of continuing from
        // the last frame.
        int drawX = this.drawX;
        String prefix = "  ";
        int tabCount = getItemCount();
        if (tabCount > 0) {
            // Keeps the selection in range when the number of tabs has dropped since the last
            // paint.
            if (this.selectedIndex >= tabCount) {
                this.selectedIndex = tabCount - 1;
            }
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
            TabItem topItem = getItem(this.selectedIndex);
            String displayLabel = prefix + topItem.label;
            this.font = topItem.font;
            // Each tab's width is its fitted label width plus 5% of the bar width. The estimate
            // adds a two-space prefix, so it runs slightly wider than the tabs as drawn.
            this.totalWidth = this.font.stringWidth(fitText(this.font, displayLabel, 7)) + this.width * 5 / 100;
            int startIndex = this.selectedIndex;
            int endIndex = this.selectedIndex;
            boolean expandLeft = false;
            if (tabCount > 1) {
                // widen the visible range alternately to the right and left while it fits
                while (this.totalWidth <= this.width - 2 - this.margin * 2) {
                    TabItem item = getItem(expandLeft ? Math.max(startIndex - 1, 0) : Math.min(endIndex + 1, tabCount - 1));
                    this.font = item.font;
                    if (expandLeft) {
                        if (startIndex != 0) {
                            --startIndex;
                            this.totalWidth += this.font.stringWidth(fitText(this.font, prefix + item.label, 7))
                                    + this.width * 5 / 100;
                        }
                        expandLeft = false;
                    } else {
                        if (endIndex != tabCount - 1) {
                            ++endIndex;
                            this.totalWidth += this.font.stringWidth(fitText(this.font, prefix + item.label, 7))
                                    + this.width * 5 / 100;
                        }
                        expandLeft = true;
                    }
                    if (endIndex - startIndex >= tabCount - 1) {
                        break;
                    }
                }
                // If the selection ends up as the rightmost tab of an overfull window, the
                // leftmost tab is dropped so that the selected one stays in view.
                if (this.selectedIndex == endIndex && this.totalWidth > this.width - 2 - this.margin * 2) {
                    ++startIndex;
                }
            }
            // When the selected tab is not the last one drawn, drawing is clipped to the space
            // between the margins, so the overflowing last tab is cut off short of the arrow
            // areas.
            if (this.selectedIndex != endIndex) {
                g.setClip(this.margin, 0, this.width - this.margin * 2, this.barHeight);
            }

            for (int i = startIndex; i < endIndex + 1; ++i) {
                TabItem currentItem = getItem(i);
                String itemLabel = currentItem.label;
                this.font = currentItem.font;
                g.setFont(this.font);
                this.itemDrawWidth = this.font.stringWidth(fitText(this.font, itemLabel, 7)) + this.width * 5 / 100;
                // The selected tab gets a fixed start colour for its gradient and its own text
                // colour; other tabs use the controller's start colour and white text.
                if (this.selectedIndex == i) {
                    YBMidlet.drawGradient(drawX, this.y, this.itemDrawWidth, this.labelHeight + 5, 16750848,
                            this.screen.gradientEnd, 1, g);
                } else {
                    YBMidlet.drawGradient(drawX, this.y, this.itemDrawWidth, this.labelHeight + 5,
                            this.screen.gradientStart, AppConstants.colorSecondary, 1, g);
                }
                g.setColor(AppConstants.colorBlack);
                g.drawRoundRect(drawX - 1, this.y, this.itemDrawWidth + 2, this.labelHeight + 5, 15, 15);
                if (this.selectedIndex == i) {
                    g.setColor(currentItem.color);
                } else {
                    g.setColor(AppConstants.colorWhite);
                }
                // Text is inset by 3% of the bar width and by a quarter of the tab height.
                g.drawString(fitText(this.font, itemLabel, 7), drawX + this.width * 3 / 100, this.y + this.labelHeight / 4,
                        Graphics.TOP | Graphics.LEFT);
                drawX += this.itemDrawWidth;
            }
            // The clip is widened to the whole bar first, because the underline and arrows lie
            // outside the margin clip.
            g.setClip(0, 0, this.width, this.barHeight);
            g.setColor(16750848);
            g.drawRect(0, this.y + this.labelHeight, this.width - 1, this.barHeight - this.labelHeight);
            g.fillRect(0, this.y + this.labelHeight, this.width - 1, this.underlineHeight + 1);

            // Arrows depend on the selection, not on the drawn window: left when any tab comes
            // before it, right when any tab comes after it.
            if (this.selectedIndex > 0) {
                g.drawImage(this.leftArrow, 0, this.y + this.labelHeight / 4, Graphics.TOP | Graphics.LEFT);
            }

            if (this.selectedIndex < this.getItemCount() - 1) {
                g.drawImage(this.rightArrow, this.width - this.margin, this.y + this.labelHeight / 4, Graphics.TOP | Graphics.LEFT);
            }

            if (!this.drawOverlay(g)) {
                this.drawOverlay(g);
            }
        }
    }

    /**
     * One tab: its text, the font used to measure and draw it, and the text colour used while it
     * is selected.
     */
    public static class TabItem {
        public String label;
        public Font font;
        public int color;
    }

    public abstract boolean drawOverlay(Graphics g);

    public abstract TabItem getItem(int index);

    public abstract int getItemCount();

    public final void resetPosition() {
        this.stepIndex = (this.rowOffset = 0);
    }

    /**
     * Moves one tab left, stopping at 0, and restarts stepIndex. scrollPosition shifts by the
     * window width computed in the last paint.
     */
    public void selectPrevious() {
        this.stepIndex = 0;
        if (this.selectedIndex > 0) {
            this.scrollPosition -= this.totalWidth;
            --this.selectedIndex;
        }
    }

    public void selectNext() {
        this.stepIndex = 0;
        if (this.selectedIndex < this.getItemCount() - 1) {
            this.scrollPosition += this.totalWidth;
            this.selectedIndex++;
        }
    }

    public void stepBack() {
        if (this.stepIndex > 0) {
            this.stepIndex--;
        }
    }

    public void stepForward() {
        // stepIndex stays within 0..stepCount-1; with stepCount 0 or 1 it never moves.
        if (this.stepIndex < this.stepCount - 1) {
            this.stepIndex++;
        }
    }

    public final String fitText(Font font, String text, int maxChars) {
        String fit;
        // The limit is maxChars times the width of "W"; for example, W at 8 pixels and 7
        // characters give 56. Longer text goes to ChatController.truncateText with that width and
        // the "..." suffix.
        int max = font.stringWidth("W") * maxChars;
        if (font.stringWidth(text) > max) {
            fit = ChatController.truncateText(font, text, max, "...");
        } else {
            fit = text;
        }
        return fit;
    }
}
