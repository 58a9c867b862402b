/*
 * Stand-in for the phone's camera (JSR-135 "capture://image" / "capture://video"), which MicroEmulator 2.0.4
 * lacks; javax.microedition.media.Manager (stubs/) hands it out. Its "picture" is a small scene drawn in
 * code with the time of day. The VideoControl shows it on the Canvas given to initDisplayMode, painted
 * over the Canvas after each paint (by wrapping the emulator's DisplayAccess) and redrawn while started;
 * getSnapshot returns the same picture encoded as PNG or JPEG ("encoding=jpeg&width=160&height=120").
 */
package standin.device;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Acts as a JSR-135 player that is also its own VideoControl. After initDisplayMode, a proxy
 * around the emulator's DisplayAccess paints the drawn picture over the chosen Canvas, and start
 * keeps repainting it every half second.
 */
public class CameraPlayer implements Player, VideoControl {

    private static final int SOURCE_WIDTH = 240;

    private static final int SOURCE_HEIGHT = 180;

    /** The camera whose picture is painted over its canvas. */
    private static volatile CameraPlayer shown;

    private volatile int state = UNREALIZED;

    private Canvas canvas;

    private boolean visible;

    private int x, y, width = SOURCE_WIDTH, height = SOURCE_HEIGHT;

    /** Paints the picture of the shown camera over the current Canvas after the emulator painted it. */
    private static class Overlay implements InvocationHandler {
        private final DisplayAccess target;

        Overlay(DisplayAccess target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            CameraPlayer camera = shown;
            if (method.getName().equals("paint") && camera != null && camera.visible
                    && target.getCurrent() == camera.canvas) {
                Graphics g = (Graphics) args[0];
                BufferedImage picture = picture(camera.width, camera.height);
                int[] rgb = picture.getRGB(0, 0, camera.width, camera.height, null, 0, camera.width);
                g.drawImage(Image.createRGBImage(rgb, camera.width, camera.height, false), camera.x, camera.y,
                        Graphics.TOP | Graphics.LEFT);
            }
            return result;
        }
    }

    /** The camera's picture: a house under a sun that moves with the seconds, and the time. */
    static BufferedImage picture(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x3A7BD5), 0, h * 2 / 3, new Color(0xCFE8FF)));
        g.fillRect(0, 0, w, h);
        long seconds = System.currentTimeMillis() / 1000 % 60;
        g.setColor(new Color(0xFFD21F));
        g.fillOval((int) (w * seconds / 60) - h / 10, h / 10, h / 5, h / 5);
        g.setColor(new Color(0x4CA64C));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.setColor(new Color(0xC8A165));
        g.fillRect(w / 3, h * 4 / 9, w / 3, h / 3);
        g.setColor(new Color(0xB22222));
        g.fillPolygon(new int[] {w / 3 - w / 20, w / 2, w * 2 / 3 + w / 20}, new int[] {h * 4 / 9, h / 4, h * 4 / 9}, 3);
        g.setColor(new Color(0x5A3A1A));
        g.fillRect(w / 2 - w / 24, h * 4 / 9 + h / 6, w / 12, h / 6);
        g.setColor(Color.BLACK);
        g.setFont(g.getFont().deriveFont(Math.max(8f, w / 18f)));
        g.drawString("Stand-in camera " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 4, h - 6);
        g.dispose();
        return image;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO on a Canvas");
        }
        canvas = (Canvas) arg;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet.getDisplayAccess();
        if (!Proxy.isProxyClass(display.getClass())) {
            midlet.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                    new Class[] {DisplayAccess.class}, new Overlay(display)));
        }
        shown = this;
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        int w = SOURCE_WIDTH, h = SOURCE_HEIGHT;
        if (imageType != null) {
            String[] pairs = imageType.split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split("=", 2);
                if (pair.length < 2) {
                    throw new MediaException("Bad image type " + imageType);
                } else if (pair[0].equals("encoding")) {
                    encoding = pair[1];
                } else if (pair[0].equals("width")) {
                    w = Integer.parseInt(pair[1]);
                } else if (pair[0].equals("height")) {
                    h = Integer.parseInt(pair[1]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(picture(w, h), encoding, out)) {
                throw new MediaException("Unsupported encoding " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        state = PREFETCHED;
    }

    /** Starts the viewfinder: the picture is redrawn every half second until stop or close. */
    public void start() throws MediaException {
        prefetch();
        state = STARTED;
        new Thread() {
            public void run() {
                while (state == STARTED) {
                    if (visible && canvas != null) {
                        canvas.repaint();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    /**
     * Does nothing in this stub. In JSR-135, deallocate releases resources and takes a prefetched
     * player back to REALIZED; here the state is left unchanged.
     */
    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
        if (shown == this) {
            shown = null;
        }
    }

    /**
     * The time is ignored and 0 is returned without seeking. A JSR-135 player throws
     * MediaException when the media time cannot be set.
     */
    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped in this stub, so no PlayerListener events such as STARTED or CLOSED
     * are ever sent, unlike JSR-135 players.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * Only the short name matches here. JSR-135 also accepts the fully qualified name
     * "javax.microedition.media.control.VideoControl", which gives null in this stub.
     */
    public Control getControl(String type) {
        return type.equals("VideoControl") ? this : null;
    }
}
