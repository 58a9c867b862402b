package unnamed;

public final class ItemWithTag extends Item {
  public int tag2;
  
  public ItemWithTag(int tag, String label, Object value, int type) {
    super(label, value, label, type);

    this.tag2 = tag;
  }

}
