package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the body of a frame whose header is "G" (gzip).
 */
public final class GzipDecoder {

    /**
     * Inflates a complete gzip body held in memory, 1 KB per read. Malformed or truncated data
     * raises IOException, and the stream is closed either way.
     */
    public static byte[] decode(byte[] data) throws IOException {
        GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }
}
