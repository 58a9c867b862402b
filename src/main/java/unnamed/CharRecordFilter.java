package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 *  RecordFilter implementation that matches records by
 *  first-byte character value.
 */
public final class CharRecordFilter implements RecordFilter {
	private char firstByte;

	/**
	 *  Creates a filter matching the specified first-byte character.
	 *  @param c the first-byte character to match
	 */
	public CharRecordFilter(char c) {
		firstByte = c;
	}

	/**
	 *  Returns true if the record's first byte equals the filter character.
	 *  @param data the record data bytes
	 *  @return true if the record matches
	 */
	public final boolean matches(byte[] data) {
		// The byte is sign-extended and the char is not, so only characters 0 to 127 can match;
		// empty data throws.
		if (data[0] == firstByte)
			return true;
		return false;
	}
}
