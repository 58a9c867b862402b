/*
 * A ListItem whose paint draws nothing and which carries a public checked flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EmptyMenuItem extends ListItem {

    public boolean checked;

    public final void paint(final int x, final int y, final int width, final Graphics g, final Theme theme) {
    }
}
