/*
 * An abstract base for a vertical list whose rows come from subclasses through getItemCount and
 * per-index text, subtext, sprite or image getters. render draws the whole list into the back
 * image of the shared "normal" buffer and swaps it to the front. paintItems keeps the selection in
 * view, stripes alternate rows, highlights the selected row and draws each row in the style of the
 * mode set by setMode. The key handlers move selectedIndex; in checkbox mode, fire toggles the
 * selected row's index in selectedItems. setMode must run before painting, because it sets
 * itemHeight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

public abstract class ScrollList implements PageCallback {
    /**
     * The constructor sets the mode codes: plain 0, checkbox 1, text 2, sprite 3, image 4. setMode
     * and paintItems compare against these fields.
     */
    private int MODE_PLAIN;
    public int MODE_CHECKBOX;
    public int MODE_TEXT;
    public int MODE_SPRITE;
    public int MODE_IMAGE;
    /**
     * Read only in text mode, where "MEMBERLIST" and "CHATROOMLIST" decide how the subtext is
     * coloured. It must be set before a text-mode paint, because it is compared with equals.
     */
    public String listType;
    public String leftLabel;
    public String rightLabel;
    public Vector items;
    /**
     * Indices of checked rows, stored as decimal strings such as "3".
     */
    public Vector selectedItems;
    public String[] itemNames;
    public int mode;
    public int width;
    public int height;
    public int selectedIndex;
    /**
     * A pixel shift added to every row's y. paintItems moves it by one itemHeight per paint to
     * bring the selection into view.
     */
    public int scrollOffset;
    public int itemHeight;
    public int scrollBarWidth;
    public ChatController screen;

    public ScrollList() {
        this.MODE_PLAIN = 0;
        this.MODE_CHECKBOX = 1;
        this.MODE_TEXT = 2;
        this.MODE_SPRITE = 3;
        this.MODE_IMAGE = 4;
        this.leftLabel = "Options";
        this.rightLabel = "Back";
        this.scrollBarWidth = 6;
        this.items = new Vector();
        this.selectedItems = new Vector();
        this.screen = ChatController.getInstance();
    }

    /**
     * Row height follows the fonts, each plus 2 pixels: one bold line for plain and checkbox, a
     * bold and a regular line for text, two bold lines for sprite and image. An unknown mode
     * leaves both mode and height unchanged.
     */
    public final void setMode(int mode) {
        if (mode == this.MODE_CHECKBOX) {
            this.mode = mode;
            this.itemHeight = GameScreen.smallBoldFont.getHeight() + 2;
        } else if (mode == this.MODE_PLAIN) {
            this.mode = mode;
            this.itemHeight = GameScreen.smallBoldFont.getHeight() + 2;
        } else if (mode == this.MODE_TEXT) {
            this.mode = mode;
            this.itemHeight = GameScreen.smallFont.getHeight() + GameScreen.smallBoldFont.getHeight() + 2;
        } else if (mode == this.MODE_SPRITE) {
            this.mode = mode;
            this.itemHeight = GameScreen.smallBoldFont.getHeight() * 2 + 2;
        } else if (mode == this.MODE_IMAGE) {
            this.mode = mode;
            this.itemHeight = GameScreen.smallBoldFont.getHeight() * 2 + 2;
        }
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setFont(Font font) {
    }

    public final String[] getItems() {
        return this.itemNames;
    }

    public final String getLeftLabel() {
        return this.leftLabel;
    }

    public final String getRightLabel() {
        return this.rightLabel;
    }

    public final void resetScroll() {
        this.selectedIndex = (this.scrollOffset = 0);
    }

    public final void redraw() {
        render();
    }

    public final void render() {
        Graphics g;
        (g = ScreenBuffers.getInstance().getBufferGraphics("normal", this.width, this.height)).setColor(AppConstants.colorHighlight);
        g.fillRect(0, 0, this.width, this.height);
        paintItems(g, 0);
        ScreenBuffers.getInstance().swapBuffers("normal");
    }

    public final void paintItems(Graphics g, int y) {
        int count;
        if ((count = getItemCount()) > 0) {
            int boxWidth;
            int boxHeight;
            // The checkbox square is 2 pixels smaller than the row height.
            boxHeight = (boxWidth = this.itemHeight - 2);
            int screenWidth = this.width;
            int listHeight = this.height;
            int listTop = y;
            int pos;
            // keep the selected row inside the visible area
            if ((pos = this.scrollOffset + this.itemHeight * this.selectedIndex) + this.itemHeight > this.height) {
                this.scrollOffset -= this.itemHeight;
            } else if (pos < 0) {
                this.scrollOffset += this.itemHeight;
            }
            int itemX;
            itemX = 1;
            // In checkbox mode the stripes and highlight start after the box; every other mode
            // starts them at x = 1.
            if (this.mode == this.MODE_CHECKBOX) {
                itemX = boxWidth;
            } else if (this.mode == this.MODE_PLAIN) {
                itemX = 1;
            } else if (this.mode == this.MODE_TEXT) {
                itemX = 1;
            }

            g.setClip(0, y, this.width, this.height);
            g.setColor(AppConstants.colorMuted);
            g.fillRect(0, y, screenWidth, listHeight);
            for (int i = 0; i < count; ++i) {
                int itemY;
                // Rows whose bottom lies above y are skipped. The loop stops at the first row that
                // starts more than one row below the list height, so only rows near the view are
                // drawn.
                if ((itemY = this.scrollOffset + listTop + 2 + this.itemHeight * i) + this.itemHeight >= y) {
                    if (itemY > this.height + this.itemHeight)
                        break;
                    // Odd rows get the highlight stripe over the muted background, and the
                    // selected row gets a gradient on top of that.
                    if (i % 2 != 0) {
                        g.setColor(AppConstants.colorHighlight);
                        g.fillRect(itemX, itemY - 1, this.width, this.itemHeight);
                    }
                    if (i == this.selectedIndex)
                        YBMidlet.drawGradient(itemX, itemY - 1, this.width, this.itemHeight, AppConstants.colorSelection, 16737792,
                                0, g);
                    String mainText = getItemText(i);
                    if (this.mode == this.MODE_CHECKBOX) {
                        g.setFont(GameScreen.smallBoldFont);
                        g.setColor(0);
                        g.drawRect(1, itemY + 1, boxWidth, boxHeight);
                        // A row is drawn as checked when its index, as a string, is in
                        // selectedItems.
                        if (this.selectedItems.indexOf(String.valueOf(i)) != -1) {
                            g.setColor(255);
                            g.fillRect(4, itemY + 4, boxWidth - 5, boxHeight - 5);
                        }
                        g.setColor(0);
                        g.drawString(mainText, boxWidth + 10, itemY, Graphics.TOP | Graphics.LEFT);
                    } else if (this.mode == this.MODE_TEXT) {

                        String memberType;
                        memberType = getItemSubtext(i);
                        // Member lists colour the subtext by role prefix, in separate colours for
                        // ADMIN, for MODERATOR or OWNER, and for PARTICIPANT, with black for
                        // anything else.
                        if (this.listType.equals("MEMBERLIST")) {
                            if (memberType.startsWith("ADMIN"))
                                g.setColor(10027110);
                            else if (memberType.startsWith("MODERATOR") || memberType.startsWith("OWNER"))
                                g.setColor(26112);
                            else if (memberType.startsWith("PARTICIPANT"))
                                g.setColor(255);
                            else
                                g.setColor(0);
                        } else if (this.listType.equals("CHATROOMLIST")) {
                            // Chat room subtext is lowercased, then cut just before "public" or
                            // "private", so only the text before it shows; for example, "music
                            // public" draws "music ". Public rooms get their own colour.
                            memberType = memberType.toLowerCase();
                            g.setColor(26112);
                            if (memberType == null || memberType.length() <= 0 || memberType.indexOf("public") == -1) {
                                if (memberType != null && memberType.length() > 0 && memberType.indexOf("private") != -1) {
                                    g.setColor(26112);
                                    memberType = memberType.substring(0, memberType.indexOf("private"));
                                }
                            } else {
                                g.setColor(6697779);
                                memberType = memberType.substring(0, memberType.indexOf("public"));
                            }
                        } else {
                            g.setColor(0);
                        }
                        g.setFont(GameScreen.smallBoldFont);
                        g.drawString(mainText, itemX + 2, itemY, Graphics.TOP | Graphics.LEFT);
                        g.setFont(GameScreen.smallFont);
                        g.drawString(memberType, itemX + 2, itemY + GameScreen.smallBoldFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    } else if (this.mode == this.MODE_PLAIN) {
                        g.setFont(GameScreen.smallBoldFont);
                        g.setColor(0);
                        g.drawString(mainText, itemX + 2, itemY, Graphics.TOP | Graphics.LEFT);
                    } else if (this.mode == this.MODE_SPRITE) {
                        // In sprite mode each row needs a sprite. The sprite is placed, painted,
                        // and the text starts 10 pixels past its width.
                        Sprite itemSprite;
                        (itemSprite = getItemSprite(i)).setPosition(itemX + 4, itemY);
                        itemSprite.paint(g);
                        g.setFont(GameScreen.smallBoldFont);
                        g.setColor(0);
                        g.drawString(mainText, itemX + 10 + itemSprite.getWidth(), itemY, Graphics.TOP | Graphics.LEFT);
                    } else if (this.mode == this.MODE_IMAGE) {
                        Image img = getItemImage(i);
                        // A row with no image still leaves a 5-pixel gap before its text.
                        int imgWidth = 5;
                        if (img != null) {
                            g.drawImage(img, itemX + 4, itemY, Graphics.TOP | Graphics.LEFT);
                            imgWidth = img.getWidth();
                        }
                        g.setFont(GameScreen.smallBoldFont);
                        g.setColor(0);
                        g.drawString(mainText, itemX + 10 + imgWidth, itemY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            int visibleHeight = this.height;

            // The thumb's position and length scale the list height by the index and by 1/count.
            // For example, height 100, 8 items and selection 3 give a thumb at 37 that is 12
            // pixels tall. With more items than pixels the length rounds down to 0.
            int scrollY = this.selectedIndex * visibleHeight / count;
            int visibleRatio = visibleHeight / count;
            g.setColor(AppConstants.colorSecondary);
            g.fillRect(this.width - (this.scrollBarWidth + 1), y, this.scrollBarWidth, visibleHeight);
            g.setColor(AppConstants.colorSelection);
            g.fillRect(this.width - this.scrollBarWidth, y + scrollY, this.scrollBarWidth - 2, visibleRatio);

            // The clip is reset to the whole list area so that later drawing on the same Graphics
            // is not held to the list's clip.
            g.setClip(0, 0, this.width, this.height);
        } else {
            g.setColor(0);
            // The empty message draws no background of its own; render has already filled the
            // buffer before calling this.
            g.drawString("List is Empty", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Replaces the checked set. The entries should be row indices as strings, the same form that
     * onFire stores.
     */
    public final void setSelectedItems(String[] selected) {
        this.selectedItems.removeAllElements();
        for (int i = 0; i < selected.length; ++i)
            this.selectedItems.addElement(selected[i]);

    }

    public final void applyCommand(int action) {
        // The action code goes straight to the controller's canvas as a screen id.
        this.screen.canvas.setScreen(action);
    }

    public abstract String getItemText(int index);

    public abstract String getItemSubtext(int index);

    public abstract int getItemCount();

    public abstract Sprite getItemSprite(int index);

    public abstract Image getItemImage(int index);

    public final void onSoftRight() {
        // The right soft key passes this list to the controller's handleAlertDone.
        this.screen.handleAlertDone(this);
    }

    public final void onLeft() {
    }

    public final void onRight() {
    }

    public void onItemSelected(int index) {
    }

    public void close() {
        this.selectedItems.removeAllElements();
        this.items.removeAllElements();
        System.gc();
    }

    public final void onUp() {
        // The selection stops at the first and last rows; scrollOffset catches up on the next
        // paint.
        if (this.selectedIndex > 0)
            --this.selectedIndex;

    }

    public final void onDown() {
        if (this.selectedIndex < getItemCount() - 1)
            ++this.selectedIndex;

    }

    public void onFire() {
        // In checkbox mode, fire removes the selected row's index string if it is present and adds
        // it otherwise. In other modes it does nothing.
        if (this.mode == this.MODE_CHECKBOX) {
            int searchIndex;
            if ((searchIndex = this.selectedItems.indexOf(String.valueOf(this.selectedIndex))) != -1) {
                this.selectedItems.removeElementAt(searchIndex);
                return;
            }
            this.selectedItems.addElement(String.valueOf(this.selectedIndex));
        }

    }

    public void onSoftLeft() {

    }
}
