/*
 * Reads images packed into one bundled resource. The resource starts with an int count, then count
 * int offsets measured from the end of that header, then the image bytes. Offsets are loaded
 * lazily once into absolute positions. Image i spans offsets[i] to offsets[i + 1]. createImage
 * either slices it from a fully loaded copy made by loadData or reads it from a fresh stream by
 * skipping to it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageResources {

    private static int[] offsets;
    private static String FILENAME = "/image/ybuiImg.yehba";
    private static byte[] data = null;

    private static void loadOffsets() {
        if (offsets == null) {
            try {
                DataInputStream is = new DataInputStream(ImageResources.class.getResourceAsStream(FILENAME));
                int size = is.readInt();

                offsets = new int[size];
                int mark = 0;

                // offsets in the file are relative to the end of the header
                int headerSize = 4 + (size << 2);
                for (int i = 0; i < size; i++) {
                    mark = is.readInt();
                    offsets[i] = headerSize + mark;
                }
                is.close();
            } catch (Exception e) {
            }
        }
    }

    public static void loadData() {
        loadOffsets();
        loadOffsets();
        if (data == null) {
            try {
                DataInputStream is = new DataInputStream(ImageResources.class.getResourceAsStream(FILENAME));
                // The buffer holds the file from its start up to offsets[26]. Because the offsets
                // are absolute, createImage can slice this array with them directly.
                data = new byte[offsets[26]];
                is.readFully(data);
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void releaseData() {
        // Once the buffer is dropped, createImage falls back to reading each image from the
        // stream.
        data = null;
        System.gc();
    }

    public static Image createImage(int index) {
        loadOffsets();
        Image image = null;
        try {
            if (data == null) {
                loadOffsets();
                DataInputStream dis = new DataInputStream(ImageResources.class.getResourceAsStream(FILENAME));
                // The image's length is the gap to the next offset, so index must be below
                // offsets.length - 1.
                int size = offsets[index + 1] - offsets[index];
                int offset = offsets[index];

                byte[] bytes = new byte[size];
                dis.skipBytes(offset);
                dis.readFully(bytes);
                dis.close();
                image = Image.createImage(bytes, 0, bytes.length);
            } else {
                int size = offsets[index + 1] - offsets[index];
                int offset = offsets[index];
                image = Image.createImage(data, offset, size);
            }
        } catch (Exception ex) {
        }
        return image;
    }

}
