/*
 * Holds a vector of entries together with an integer level.
 */
package unnamed;

import java.util.Vector;

public final class Bucket {
  public Vector entries = new Vector();
  public int level;
}
