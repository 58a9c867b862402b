package unnamed;

import javax.microedition.rms.RecordFilter;

public final class CharRecordFilter implements RecordFilter {
    public char character;
    public CharRecordFilter(char c) {
        this.character = c;
    }
    public final boolean matches(byte[] b) {
        if (b[0] == this.character)
            return true;
        else
            return false;
    }
}
