package unnamed;

/**
 * A header row of the room list that folds the rooms below it.
 */
public final class RoomGroup {
    /**
     * Title shown on the header row; null until setName is called.
     */
    private String name;
    public boolean selected;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
