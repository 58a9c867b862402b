package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static byte[] lastResponse;

    public ImageLoader() {
        RecordStoreCache.getInstance();
    }

    public static Image postForImage(final String s, final String s2) {
        Image image = null;
        ImageLoader.lastResponse = null;
        try {
            final HttpConnection httpConnection;
            (httpConnection = (HttpConnection) Connector.open(s)).setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream openOutputStream;
            (openOutputStream = httpConnection.openOutputStream()).write(s2.getBytes());
            openOutputStream.close();
            final DataInputStream openDataInputStream = httpConnection.openDataInputStream();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final int n;
            if ((n = (int) httpConnection.getLength()) != 0) {
                final byte[] array = new byte[n > 0 ? n : 1024];
                int read;
                while ((read = openDataInputStream.read(array, 0, array.length)) != -1) {
                    byteArrayOutputStream.write(array, 0, read);
                }
                byteArrayOutputStream.flush();
                final byte[] byteArray;
                // only decode when the whole announced body arrived (a length of -1 announces none: all of it)
                if ((byteArray = byteArrayOutputStream.toByteArray()).length == n || n == -1) {
                    try {
                        ImageLoader.lastResponse = byteArray;
                        image = Image.createImage(byteArray, 0, byteArray.length);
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
            openDataInputStream.close();
            httpConnection.close();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            ErrorLog.log("Error Posting Image in FileStore " + ex2.toString());
        }
        catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            ErrorLog.log("Outof Memory in Posting Image in FileStore " + outOfMemoryError.toString());
        }
        return image;
    }
}
