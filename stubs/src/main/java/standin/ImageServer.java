/*
 * Stand-in for the image servlet and the photo album (stubs/, D10): a small HTTP server for the
 * .../ImageManagerServlet POSTs (form fields URL, height, width: the image named by URL, scaled to fit, as PNG with a
 * Content-Length) and for the photo URLs (http://portal.photos.example/PhotoAlbum/Photo?uid=...&file=...).
 * An image it does not hold is answered 404 Not Found.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class ImageServer {
    private final StandInServer s;
    private final ServerSocket socket;

    ImageServer(StandInServer s, int port) throws IOException {
        this.s = s;
        this.socket = new ServerSocket(port, 50, s.bind);
        StandInServer.daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket k = socket.accept();
                    StandInServer.daemon(() -> serve(k));
                } catch (IOException e) {
                    // closed by close()
                }
            }
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    private void serve(Socket k) {
        try (Socket sock = k) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = line(in)).length() > 0; ) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            String target = request.length > 1 ? request[1] : "/";
            String host = headers.getOrDefault("host", "localhost").replaceAll(":\\d+$", "");
            Map<String, String> form = Pages.form(new String(body, StandardCharsets.ISO_8859_1));
            int q = target.indexOf('?');
            if (q >= 0) form.putAll(Pages.form(target.substring(q + 1)));
            // the servlet names the image by its URL field; a GET of a photo URL by itself
            String url = target.contains("ImageManagerServlet") ? form.get("URL") : "http://" + host + target;
            int w = StandInServer.number(form.get("width")), h = StandInServer.number(form.get("height"));
            byte[] src = s.image(url);
            byte[] out = src == null ? new byte[0] : fit(src, w, h);
            StandInServer.log("[http] " + request[0] + " " + host + target + " URL=" + url + " " + w + "x" + h + " -> "
                    + (src == null ? "not held, 404" : "image") + ", " + out.length + " bytes");
            OutputStream o = sock.getOutputStream();
            o.write(("HTTP/1.1 " + (src == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + (out == src ? "application/octet-stream" : "image/png") + "\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            o.write(out);
            o.flush();
        } catch (IOException | RuntimeException e) {
            StandInServer.log("[http] " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    /** The image as PNG, scaled to fit w x h (kept as it is when w or h is 0); the bytes unchanged if they are no image. */
    static byte[] fit(byte[] src, int w, int h) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(src));
            if (img == null) return src;
            if (w > 0 && h > 0) {
                double f = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
                int tw = Math.max(1, (int) (img.getWidth() * f)), th = Math.max(1, (int) (img.getHeight() * f));
                BufferedImage scaled = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, tw, th, null);
                g.dispose();
                img = scaled;
            }
            return png(img);
        } catch (IOException e) {
            return src;
        }
    }

    /** A plain generated PNG (a coloured frame picked by the seed): the placeholder art of the YSP icons. */
    static byte[] placeholder(int w, int h, String seed) {
        BufferedImage img = new BufferedImage(Math.min(w, 1024), Math.min(h, 1024), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed == null ? 0 : seed.hashCode() & 0xff) / 255f, 0.4f, 0.9f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
