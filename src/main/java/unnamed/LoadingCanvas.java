/*
 * A full-screen canvas that fills black and draws "Loading ..." in bold monospace, centred across
 * the width with its top at mid-height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas {
    public LoadingCanvas() {
        setFullScreenMode(true);
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final void paint(Graphics g) {
        int h = getHeight();
        int w = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(AppConstants.colorWhite);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // x is half the spare width; for example, width 240 and text 100 pixels wide give x = 70.
        g.drawString("Loading ...", (w - g.getFont().stringWidth("Loading ...")) / 2, h / 2, Graphics.TOP | Graphics.LEFT);
    }
}
