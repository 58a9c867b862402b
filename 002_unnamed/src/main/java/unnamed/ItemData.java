package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ItemData {
    public String name;
	public String author;
	public String description;
	public KeyValueStore message;
	public String url;
	public String text;
	public String type;
	public String label;
	public Hashtable attributes = new Hashtable();
	private Vector children = new Vector();
	public boolean enabled;
	public String key;
	public String value;
	public int count;
	public boolean selected;
	public boolean dirty;
    public String imageUrl;
	public Vector replies = new Vector();
    int width;
    int height;

    public final void addChild(KeyValueStore child) {
    	children.addElement(child);
    }
    
    public final Vector getChildren() {
    	return children;
    }

    public final int getWidth() {
        return this.width;
    }
    public final void setWidth(int width) {
        this.width = width;
    }
    public final int getHeight() {
        return this.height;
    }
    public final void setHeight(int height) {
        this.height = height;
    }
}
