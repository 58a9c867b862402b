/*
 * Pairs a title with a Vector of members, both starting empty.
 */
package unnamed;

import java.util.Vector;

public final class Group
{
  public String title;
  public Vector items;

  public Group()
  {
    this.title = "";
    this.items = new Vector();
  }
}
