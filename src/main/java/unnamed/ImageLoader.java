/*
 * Sends a form-encoded query by HTTP POST, reads the whole response body and decodes it as an
 * Image. The raw bytes are exposed through the static lastResponse. Any exception or
 * OutOfMemoryError is printed and logged, and the method returns null. A body that is missing,
 * incomplete or not decodable also gives null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    /**
     * Shared by all calls. It is cleared at the start of each post and set to the body just before
     * decoding, so it can hold bytes that then failed to decode as an image.
     */
    public static byte[] lastResponse;

    public ImageLoader() {
        RecordStoreCache.getInstance();
    }

    public static Image postForImage(final String url, final String query) {
        Image image = null;
        ImageLoader.lastResponse = null;
        try {
            final HttpConnection httpConnection;
            (httpConnection = (HttpConnection) Connector.open(url)).setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream os;
            (os = httpConnection.openOutputStream()).write(query.getBytes());
            os.close();
            final DataInputStream is = httpConnection.openDataInputStream();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final int length;
            // getLength gives -1 when the server sends no length, and the read then uses a
            // 1024-byte buffer. A known length sizes the buffer to the whole body, for example
            // 5000 bytes, and the loop still reads until end of stream. A length of 0 skips
            // reading and returns null.
            if ((length = (int) httpConnection.getLength()) != 0) {
                final byte[] buffer = new byte[length > 0 ? length : 1024];
                int read;
                while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                byteArrayOutputStream.flush();
                final byte[] imageBytes;
                // only decode when the whole announced body arrived (a length of -1 announces none: all of it)
                if ((imageBytes = byteArrayOutputStream.toByteArray()).length == length || length == -1) {
                    try {
                        ImageLoader.lastResponse = imageBytes;
                        image = Image.createImage(imageBytes, 0, imageBytes.length);
                    }
                    catch (Exception ex) {
                        image = null;
                    }
                }
            } else {
                ImageLoader.lastResponse = null;
                image = null;
            }
            byteArrayOutputStream.close();
            is.close();
            httpConnection.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            ErrorLog.log("Error Posting Image in FileStore " + e.toString());
        }
        catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            ErrorLog.log("Outof Memory in Posting Image in FileStore " + outOfMemoryError.toString());
        }
        return image;
    }
}
