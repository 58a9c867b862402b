/*
 * Reads images packed into one bundled resource whose header holds an entry count and one offset
 * per entry. The offsets are loaded once and turned into absolute file positions. loadImage
 * decodes an entry from the whole file held in memory after init. When release has dropped that
 * copy, it reopens the resource and reads only that entry's bytes instead. Entry i spans
 * offsets[i] to offsets[i+1], so the last offset only marks an end.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class PackedImages {
    private static String filename = "/images/logo/ybImages.yehba";
    private static byte[] data = null;
    public static int[] offsets;

    // reads the archive header: an entry count followed by one relative offset per entry
    private static void loadOffsets() {
        DataInputStream ds;
        if (offsets == null) {
            try {
                ds = new DataInputStream(PackedImages.class.getResourceAsStream(filename));
                offsets = new int[ds.readInt()];
                int headerSize = 0 + 4;
                // Stored offsets count from the end of the header, which is 4 bytes for the count
                // plus 4 per offset. For example, 9 entries give a 40-byte header, so a stored 0
                // becomes 40.
                int dataOffset = headerSize + (offsets.length * 4);
                // headerSize is reused here as the loop index.
                headerSize = 0;
                while (headerSize < offsets.length) {
                    int relativeOffset = ds.readInt();
                    offsets[headerSize] = relativeOffset + dataOffset;
                    ++headerSize;
                }
                ds.close();
            } catch (Exception e) {
                // If the count itself cannot be read, offsets stays null and the next call tries
                // again. Otherwise the array is kept with any unread slots left at zero and is not
                // reloaded.
                System.out.println("BamFS getFileTable error: " + e.toString());
            }
        }
    }

    private static void loadArchive() {
        DataInputStream ds;
        loadOffsets();
        if (data == null) {
            try {
                ds = new DataInputStream(PackedImages.class.getResourceAsStream(filename));
                data = new byte[offsets[8]];
                ds.readFully(data);
                ds.close();
            } catch (Exception e) {
            }
        }
    }

    public static void init() {
        loadOffsets();
        loadArchive();
    }

    public static void release() {
        clearArchive();
    }

    private static void clearArchive() {
        data = null;
        System.gc();
    }

    private static byte[] readEntry(int index) {
        loadOffsets();
        DataInputStream ds = null;
        // If reading fails before the real buffer exists, this one-byte array is returned;
        // Image.createImage then fails on it and loadImage returns null.
        byte[] bytes = new byte[1];
        try {
            ds = new DataInputStream(PackedImages.class.getResourceAsStream(filename));
            int size = offsets[index + 1] - offsets[index];
            int start = offsets[index];
            bytes = new byte[size];
            // The stream is freshly opened, so skipping the absolute offset lands on the entry's
            // first byte.
            ds.skipBytes(start);
            ds.readFully(bytes);
            ds.close();
        } catch (Exception e) {
        }
        return bytes;
    }

    public static Image loadImage(int index) {
        loadOffsets();
        Image img = null;
        try {
            // Without the in-memory copy, for example after release, only this entry is read from
            // the resource. Any failure leaves img null.
            if (data == null) {
                byte[] bytes = readEntry(index);
                img = Image.createImage(bytes, 0, bytes.length);
            } else {
                int length = offsets[index + 1] - offsets[index];
                int begin = offsets[index];
                img = Image.createImage(data, begin, length);
            }
        } catch (Exception exception) {
        }
        return img;
    }
}
