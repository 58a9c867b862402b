/*
 * Draws a chooser row with the selected item's name, a hint text and a horizontal strip of
 * sprites, which are emoticons or status animations depending on type. setItems fills the list and
 * grows the cell size to the largest sprite, which also sets the row height. moveLeft and
 * moveRight change the selection, and paint scrolls the strip by one cell per call until the
 * selected sprite is in view. paint reads items.elementAt(selectedIndex), so it needs items set
 * and the index within them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/*
 * Selector widget that shows a row of sprites to choose from
 */

public final class SelectorWidget extends ListItem
{
    /**
     * Holds Emoticon objects for TYPE_SPRITE and ValueSequence objects otherwise; paint and
     * setItems cast by type.
     */
    private Vector items;
    private int selectedIndex = 0; //selected item index
    private int itemCount;
    /**
     * Largest sprite width and height seen so far, and one strip cell is maxWidth wide. They are
     * only ever raised, so replacing the items keeps the earlier sizes.
     */
    private int maxWidth;
    private int maxHeight;

    private int type;
    public static int TYPE_SPRITE = 0;
    public static int TYPE_ANIMATED = 1;
    
    /**
     * Horizontal shift of the strip, zero or negative, changed in steps of maxWidth by paint.
     */
    private int scrollX;
    

    public SelectorWidget(String label, String activationKey, int type)
    {
        this.value = label; //name
        this.hint = activationKey; //action
        items = new Vector();
        
        this.type = type;
        
        // Before any sprite loads, the row is one text line plus 8 pixels; updateSize replaces
        // this with the text line plus 6 pixels plus the tallest sprite.
        itemHeight = fontHeight + 2 + 6;
        selectedIndex = 0;
    }

    /**
     * Called once per added item. A sprite that ImageCache does not return leaves the sizes
     * unchanged.
     */
    private void updateSize(String spriteName)
    {
        itemCount = items.size();
        
        Sprite sprite = ImageCache.getInstance().getSprite(spriteName);
        
        if (sprite != null) {
            if (sprite.getHeight() > maxHeight) {
                maxHeight = sprite.getHeight();
            }
        
            if (sprite.getWidth() > maxWidth) {
                maxWidth = sprite.getWidth();
            }
            
            itemHeight = fontHeight + 2 + 4 + maxHeight;
        }
    }
    
    public final void paint(int x, int y, int width, Graphics g, Theme theme)
    {
        int txtY = y + 2;
        if (selectable)
        {
            g.setColor(highlightColor);
            g.drawRect(x, txtY, width - 2, itemHeight);
            g.drawRect(x - 1, txtY - 1, width - 2, itemHeight);
        }

        if (selectable)
            g.setColor(theme.getInt("CHOOSER_HIGHLIGHTED"));
        else
            g.setColor(theme.getInt("CHOOSER_NORMAL"));

        
        g.fillRect(x+1, txtY+1, width-4, Theme.fontMono.getHeight());

        //Paint the Label
        if (selectable) {
            g.setFont(Theme.fontSmallBold);
        } else {
            g.setFont(Theme.fontMono);
        }
        
        g.setColor(theme.getInt("YBITEM_LABEL"));

        // Print the key name of the current chosen smiley
        String smileyName = "";
        
        if (type == TYPE_SPRITE) {
            smileyName = ((Emoticon)items.elementAt(selectedIndex)).description;
        } else if (type == TYPE_ANIMATED) {
            smileyName = ((ValueSequence)items.elementAt(selectedIndex)).label;
        }
        
        g.drawString(smileyName, x+5, txtY, Graphics.TOP | Graphics.LEFT);
        txtY += g.getFont().getHeight() + 2;
        g.setFont(Theme.fontMono);
        g.drawString(hint, x + 5, txtY, Graphics.TOP | Graphics.LEFT);
        int hintEndX = g.getFont().stringWidth(hint) + x + 10 + 5;

        // The strip starts 15 pixels past the hint or past the width of "WWW", whichever is
        // further right, so a short hint still leaves a fixed gap.
        int stripX = g.getFont().stringWidth("WWW") + x + 10 + 5;

        if (hintEndX > stripX)
            stripX = hintEndX;

        g.setColor(theme.getInt("CHOOSER_BOXFILL"));
        g.fillRect(stripX - 5, txtY - 1, width + x - stripX + 2, itemHeight - g.getFont().getHeight() - 2);
        
        //Adjust the Offset depends of selectedIndex
        int indexOffset = stripX + maxWidth * selectedIndex + scrollX;
        
        // For example, with the strip at 40, cells 20 wide, x 0, width 200, selection 8 and no
        // shift, the offset is 200. Since 220 > 180, scrollX becomes -20, then -40 on the next
        // paint, after which 180 is no longer past 180 and scrolling stops. Moving left brings
        // cells back one per paint in the same way.
        if (indexOffset + maxWidth > x + width - maxWidth) {
            scrollX -= maxWidth;
        } else if (indexOffset < stripX) {
            scrollX += maxWidth;
        }
        
        //Draw the items
        for (int i =0; i < itemCount; i++)
        {
            Sprite sprite = null;
            
            if (type == TYPE_SPRITE) {
                Emoticon entry = (Emoticon)items.elementAt(i);
                // A new sprite is made on every paint, and emoticons are looked up by their
                // position in the registry's entries.
                sprite = EmoticonRegistry.getInstance().createSprite(EmoticonRegistry.getInstance().entries.indexOf(entry));
            } else if (type == TYPE_ANIMATED) {
                ValueSequence seq = (ValueSequence)items.elementAt(i);
                sprite = StatusRegistry.getInstance().createSprite(seq);
            }
            
            if (sprite != null) {
                int offset = stripX + maxWidth * i + scrollX + 5;
                
                // Drawing stops at the first sprite that would pass the right edge. Sprites
                // shifted left of the strip start are skipped, but the loop goes on.
                if (offset + sprite.getWidth() > x -2 + width) {
                    break;
                }

                if (i == selectedIndex) {
                    g.setColor(theme.getInt("CHOOSER_HIGHLIGHTED"));
                    g.drawRect(offset, txtY, sprite.getWidth(), sprite.getHeight());
                }
                
                if (offset >= stripX) {
                    sprite.setPosition(offset, txtY);
                    sprite.paint(g);
                }
            }
        }
    }
    
    public final void moveLeft()
    {
        if (selectedIndex != 0) {
            selectedIndex--;
        }
    }
    
    public final void moveRight()
    {
        int size = items.size();
        
        // The selection stops at the last item, and moveLeft stops it at 0.
        if (selectedIndex < size - 1) {
            selectedIndex++;
        }
    }
    
    /**
     * Replaces the contents and sets the selection without checking it against the new size.
     */
    public final void setItems(Vector list, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        items.removeAllElements();
        
        int size = list.size();
            
        for (int i = 0; i < size; i++) {
            if (type == TYPE_SPRITE) {
                Emoticon tmp = (Emoticon)list.elementAt(i);
                items.addElement(tmp);
                updateSize(tmp.imageFile);
            } else {
                ValueSequence tmp = (ValueSequence)list.elementAt(i);
                items.addElement(tmp);
                updateSize(tmp.imageFile);
            }
        }
            
    }
    
    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
