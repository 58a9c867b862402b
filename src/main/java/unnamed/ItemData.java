package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Page state: key handlers, attributes, child elements and the page menu with its current
 * selection.
 */
public final class ItemData {
    public String name;
	public String background;
	public String keyLeftAction;
	public KeyValueStore menuAttributes;
	public String keyFireAction;
	public String onLoadAction;
	public String keyLeftSoftAction;
	public String keyDownAction;
	public Hashtable attributes = new Hashtable();
	private Vector children = new Vector();
	public boolean menuShown;
	public String keyUpAction;
	public String keyRightAction;
	/**
	 * Index into menuItems. ListPageScreen wraps it in both directions as the menu selection
	 * moves.
	 */
	public int menuIndex;
	/**
	 * Cleared on the first paint of the page, which runs onLoadAction once.
	 */
	public boolean onLoadPending;
	public boolean dirty;
    public String template;
	public Vector menuItems = new Vector();
    int formIndex;
    int listIndex;

    /**
     * Children are KeyValueStore elements; ListPageScreen casts them back when it walks them.
     */
    public final void addChild(KeyValueStore child) {
    	children.addElement(child);
    }
    
    public final Vector getChildren() {
    	return children;
    }

    public final int getFormIndex() {
        return this.formIndex;
    }
    public final void setFormIndex(int formIndex) {
        this.formIndex = formIndex;
    }
    public final int getListIndex() {
        return this.listIndex;
    }
    public final void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }
}
