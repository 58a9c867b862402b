/*
 * Holds one block of display text: a title, subtitle, caption, hint and a current font. When built
 * with true, it also holds lists of links, fonts, hex colour strings and boxes. setFont turns a
 * style flag string and a size word into a system font, and addFont stores that font in the font
 * list. getLink and parseHexValue also record the last value they read in target and color.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.Sprite;

public class TextBlock {
    public String title;
    public String subtitle;
    public String caption;
    public String hint = "";
    public Font font = GameScreen.smallFont;
    public int kind = 1;
    public Vector links;
    public Vector fonts;
    public Vector hexValues;
    public Vector parts = null;
    public Sprite sprite;
    public String alignment = "left";
    public Vector boxes = null;
    public int color = 0;
    public int fieldColor = 0;
    public String target;
    public String getPrefix = "get";
    public String name;
    public String method;

    /**
     * Resets the strings and drops parts, but leaves links, fonts, hexValues and boxes untouched.
     */
    public final void clear() {
        this.title = null;
        this.subtitle = null;
        this.caption = null;
        this.hint = null;
        this.target = null;
        if (this.parts != null) {
            this.parts.removeAllElements();
            this.parts = null;
        }
    }

    public TextBlock(boolean initialize) {
        // Without true, the four lists stay null, and addBox, addLink, addFont and their getters
        // cannot be used.
        if (initialize) {
            this.boxes = new Vector();
            this.links = new Vector();
            this.fonts = new Vector();
            this.hexValues = new Vector();
        }
    }

    public final String getValue() {
        return this.caption == null ? "" : this.caption;
    }

    public final void addBox(int x, int y, int width, int height) {
        // Packs the rectangle as pipe-terminated fields, for example 10, 20, 30, 40 gives
        // "10|20|30|40|".
        String box = String.valueOf(x) + "|" + y + "|" + width + "|" + height + "|";
        this.boxes.addElement(box);
    }

    public final void setFont(String style, String size) {
        int styleFlags = parseStyle(style);
        int fontSize;
        // Size words match in any letter case, and any word other than large or medium gives a
        // small font.
        if (size.toLowerCase().equals("large")) {
            fontSize = Font.SIZE_LARGE;
        } else if (size.toLowerCase().equals("medium")) {
            fontSize = Font.SIZE_MEDIUM;
        } else {
            if (size.toLowerCase().equals("small")) {
                fontSize = Font.SIZE_SMALL;
            } else {
                fontSize = Font.SIZE_SMALL;
            }
        }

        this.font = Font.getFont(Font.FACE_SYSTEM, styleFlags, fontSize);
    }

    public final int getLineHeight() {
        // Adds four pixels of spacing to the font height for each line.
        return this.font.getHeight() + 4;
    }

    // Each non-'0' flag character adds a style bit: bold, underlined, italic.
    private static int parseStyle(String style) {
        int flags = 0;
        // A non-empty style needs at least three characters. For example, "101" gives bold plus
        // italic, while null or empty gives plain.
        if (style != null && !style.equals("")) {
            char[] chars;
            if ((chars = style.toCharArray())[0] != '0') {
                flags += Font.STYLE_BOLD;
            }

            if (chars[1] != '0') {
                flags += Font.STYLE_UNDERLINED;
            }

            if (chars[2] != '0') {
                flags += Font.STYLE_ITALIC;
            }

            return flags;
        } else {
            return 0;
        }
    }

    public final void addLink(String link) {
        this.links.addElement(link);
    }

    public final String getLink(int index) {
        this.target = (String) this.links.elementAt(index);
        return this.target;
    }

    public final int parseHexValue(int index) {
        // Reads the stored string as base 16, so "1a" gives 26, and keeps the result in color as
        // well.
        this.color = Integer.parseInt((String) this.hexValues.elementAt(index), 16);
        return this.color;
    }

    public final void addFont(String style, String size) {
        // The new font also becomes the block's current font.
        this.setFont(style, size);
        this.fonts.addElement(this.font);
    }

    public final Font getFont(int index) {
        return (Font) this.fonts.elementAt(index);
    }
}
