/*
 * Extends Item with a presence value, passing the label as both the first and third argument to
 * the superclass.
 */
package unnamed;

public final class ItemWithTag extends Item {
  public int presence;
  
  public ItemWithTag(int presence, String label, Object value, int type) {
    super(label, value, label, type);

    this.presence = presence;
  }

}
