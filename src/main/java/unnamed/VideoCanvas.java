package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen of the photo capture: the camera view, or the chosen photo,
 * painted by PhotoCaptureScreen.
 */
public final class VideoCanvas extends Canvas {
    private PhotoCaptureScreen owner;

    public VideoCanvas(PhotoCaptureScreen owner) {
        this.owner = owner;
    }

    /**
     * Painting is handed entirely to the owner; this canvas keeps no drawing state of its own.
     */
    protected final void paint(Graphics g) {
        owner.paint(g);
    }
}
