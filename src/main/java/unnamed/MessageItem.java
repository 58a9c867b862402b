/*
 * Holds one message as a title, body text, an optional array of lines and a colour written as hex
 * text, which parseColor turns into an int.
 */
package unnamed;

public final class MessageItem {

// ------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------

    public String title;
    public String text;
    public String colorHex;
    public String lines[];

    public MessageItem() {
        title = "";
        text = "";
        lines = null;
        colorHex = "0xFF0000";
    }

    /**
     * Keeps what follows the first "x" and parses it as base 16, so "0xFF0000" becomes "FF0000"
     * and then 0xFF0000. This also rewrites colorHex in place. Empty or unparsable text returns
     * the default 0xff0000.
     */
    public int parseColor() {
        int i = 0xff0000;
        if (colorHex.equals("")) {
            return i;
        }
        colorHex = colorHex.substring(colorHex.indexOf("x") + 1, colorHex.length());
        try {
            i = Integer.parseInt(colorHex, 16);
        } catch (Exception ex) {

        }
        return i;
    }

    public MessageItem(String title, String text, String lines[], String timestamp, String colorHex) {
        this.title = title;
        this.text = text;
        this.lines = lines;
        this.colorHex = colorHex;
    }
}
