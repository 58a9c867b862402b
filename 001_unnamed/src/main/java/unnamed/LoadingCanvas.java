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
        g.setColor(16777215);
        g.setFont(Font.getFont(32, 1, 0));
        g.drawString("Loading ...", (w - g.getFont().stringWidth("Loading ...")) / 2, h / 2, 20);
    }
}
