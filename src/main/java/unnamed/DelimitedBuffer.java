/*
 * Reads fields in order from one byte message: pipe-terminated strings through readString and
 * fixed-length byte runs through readBytes. Both advance the shared position, and reset rewinds
 * it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class DelimitedBuffer {

    public int position;
    private int delimiterIndex;
    public byte[] data;
    public String text;

    public DelimitedBuffer() {
        this.position = 0;
        this.delimiterIndex = 0;
    }

    public final void setData(final byte[] bytes) {
        this.data = bytes;
        this.text = new String(bytes);
    }

    /**
     * With text A|BC| and position 0 this returns A and moves position to 2, so the next call
     * returns BC. Each field is decoded with the platform encoding and then re-read as UTF-8.
     */
    public final String readString() {
        if (this.text == null) {
            this.text = new String(this.data);
        }
        StringBuffer buffer = new StringBuffer();
        try {
            this.delimiterIndex = this.text.indexOf("|", this.position);
            for (int i = this.position; i < this.delimiterIndex; i++) {
                buffer.append(this.text.charAt(i));
            }
            this.position = (this.delimiterIndex + 1);
            return new String(buffer.toString().getBytes(), "UTF-8");
        } catch (RuntimeException e) {
            return buffer.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Copies length bytes starting at position and moves past them.
     */
    public final byte[] readBytes(final int length) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(this.data, this.position, length);
        this.position += length;
        return stream.toByteArray();
    }

    public final void reset() {
        this.position = 0;
        this.delimiterIndex = 0;
    }
}
