package unnamed;

/**
 * One smiley definition of a pack: the text code it replaces, the frame spec
 * ("row[,column]") in its sprite sheet of square frames stacked vertically,
 * the sheet's file, a description and the pack it came from.
 */
public final class Emoticon {
    public String code;
    public String frameSpec;
    public String imageFile;
    public String description;
    public String groupName;
    public int row;
    public int column;
    private int frame;

    /**
     * Accepts "3" (column 0) or "3, 1", ignoring spaces around each number. A part that is not a
     * number throws NumberFormatException before the frame is updated.
     */
    public final void parseFrames() {
        int comma = frameSpec.indexOf(',');
        if (comma == -1) {
            row = Integer.parseInt(frameSpec.trim());
            column = 0;
        } else {
            row = Integer.parseInt(frameSpec.substring(0, comma).trim());
            column = Integer.parseInt(frameSpec.substring(comma + 1).trim());
        }
        updateFrame();
    }

    // the sheets hold one column of frames, so the frame is the row
    public final void updateFrame() {
        frame = row;
    }

    public final int getFrame() {
        return frame;
    }
}
