/*
 * An Item with a checked flag; its constructor always passes 0 as the last argument.
 */
package unnamed;

public final class RoomMemberItem extends Item {
    public boolean checked;

    public RoomMemberItem(String displayLabel, Object dataObject, int transitionType) {
        super(displayLabel, dataObject, 0);
    }
}
