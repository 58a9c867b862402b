/*
 * Splits a delimited string one token per call. A Tokenizer carries position, the start of the
 * next token, and end, the index of the delimiter last found, so repeated static calls on the same
 * input walk it from left to right. reset returns to the start.
 */
package unnamed;

public final class Tokenizer {
    public int position;
    public int end;

    public Tokenizer() {
        reset();
    }

    public void reset() {
        position = 0;
        end = 0;
    }

    public static String readUtf8Token(Tokenizer cursor, String input) {
        StringBuffer sb = new StringBuffer();
        try {
            // For "ab|cd" from position 0, end is 2, "ab" is returned, and position moves past the
            // bar to 3.
            cursor.end = input.indexOf("|", cursor.position);
            for (int i = cursor.position; i < cursor.end; i++) {
                sb.append(input.charAt(i));
            }
            cursor.position = cursor.end + 1;
            // Encodes the token with the platform's default charset and then decodes those bytes
            // as UTF-8.
            return new String(sb.toString().getBytes(), "UTF-8");
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String readToken(Tokenizer cursor, String input, String delimiter) {
        StringBuffer sb = new StringBuffer();
        try {
            cursor.end = input.indexOf(delimiter, cursor.position);
            for (int i = cursor.position; i < cursor.end; i++) {
                sb.append(input.charAt(i));
            }
            // If no delimiter is left, nothing is collected and position jumps to the end of the
            // input, so any later call also returns "".
            cursor.position = cursor.end == -1 ? input.length() : cursor.end + 1;
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
