/*
 * Holds pairs of off-screen images keyed by name for double buffering. A caller draws into the
 * back image from getBufferGraphics and calls swapBuffers to make it the front. drawBuffer then
 * draws the front image clipped to its own bounds. Entries can be dropped one at a time, in fixed
 * groups by level, or all at once.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenBuffers {
    /**
     * width and height are the screen size used to reset the clip after drawing a buffer; nothing
     * in this class assigns them.
     */
    public int width;
    public int height;
    public Hashtable cache = new Hashtable();
    public static ScreenBuffers instance;

    public static ScreenBuffers getInstance() {
        if (instance == null)
            instance = new ScreenBuffers();

        return instance;
    }

    private void putImages(String key, Image[] frames) {
        cache.put(key, frames);
    }

    private Image[] getImages(String key) {
        return (Image[]) cache.get(key);
    }

    public final Graphics getBufferGraphics(String key, int width, int height) {
        Image[] frames;
        // Slot 1 holds the back image and slot 0 the front. The back image is created again
        // whenever its size differs from the request, which discards its old contents.
        if ((frames = getImages(key)) == null) {
            frames = new Image[2];
            putImages(key, frames);
        }
        Image frame;
        if ((frame = frames[1]) == null || frame.getHeight() != height || frame.getWidth() != width) {
            frame = Image.createImage(width, height);
            frames[1] = frame;
        }
        return frame.getGraphics();
    }

    public final void swapBuffers(String key) {
        Image[] frames;
        // Must follow getBufferGraphics for the same key, since the entry must exist. The old
        // front becomes the back image that the next getBufferGraphics reuses or replaces.
        Image back = (frames = getImages(key))[1];
        frames[1] = frames[0];
        frames[0] = back;
    }

    public final void drawBuffer(Graphics g, String key, int x, int y, int anchor) {
        Image[] frames;
        if ((frames = getImages(key)) != null) {
            if (frames[0] != null) {
                // The clip is set to the image's box only for top-left and bottom-left anchors;
                // other anchors draw within the caller's current clip.
                if (anchor == (Graphics.TOP | Graphics.LEFT))
                    g.setClip(x, y, frames[0].getWidth(), frames[0].getHeight());
                else if (anchor == (Graphics.BOTTOM | Graphics.LEFT))
                    g.setClip(x, y - frames[0].getHeight(), frames[0].getWidth(), frames[0].getHeight());

                g.drawImage(frames[0], x, y, anchor);
                g.setClip(0, 0, width, height);
            }
        }
    }

    public final void removeImages(String key) {
        cache.remove(key);
        System.gc();
    }

    /**
     * Levels 1 to 3 drop different named buffers, level 4 empties the cache, and any other value
     * does nothing.
     */
    public final void clearByLevel(int level) {
        if (level == 1) {
            removeImages("options");
            removeImages("dialog");
        } else if (level == 2) {
            removeImages("normal");
            removeImages("options");
        } else if (level == 3) {
            removeImages("dialog");
        } else if (level == 4) {
            cache.clear();
        }
    }

    /**
     * No other method may be called afterwards, because each one uses the cache.
     */
    public final void destroy() {
        cache.clear();
        cache = null;
        System.gc();
    }
}
