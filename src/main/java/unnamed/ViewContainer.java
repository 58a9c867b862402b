/*
 * Keeps an ordered list of MenuItem children for one menu and links each child back to this
 * container. It also tracks which child has focus: the first child added or inserted while nothing
 * is focused becomes focused. Adding a child that is already present does nothing.
 */
package unnamed;

import java.util.Vector;

public final class ViewContainer {

	private int priority;
	private MenuItem owner;
	
	public MenuItem focused;
	Vector children = new Vector();
	
	/**
	 * x and y are not stored.
	 */
	public ViewContainer(int x, int y) {
		this.priority = 0;
	}
	
	public final void addChild(MenuItem child) {
		if (!this.children.contains(child)) {
			if (this.focused == null) {
				this.focused = child;
			}
			
			child.setParentMenu(this);
			this.children.addElement(child);
		}
	}
	
	public final void insertChild(MenuItem child, int index) {
		if (!this.children.contains(child)) {
			// An index beyond the current size is ignored without inserting; an index equal to the
			// size appends.
			if (index <= this.children.size()) {
				if (this.focused == null) {
					this.focused = child;
				}
				
				child.setParentMenu(this);
				this.children.insertElementAt(child, index);
			}
		}
	}
	
	public final MenuItem getChild(int index) {
		MenuItem child = null;
		
		if (this.children.size() > index) {
			child = (MenuItem) this.children.elementAt(index);
		}
		
		return child;
	}
	
	public final void removeChild(MenuItem child) {
		if (this.children.contains(child)) {
			// Removing the focused child leaves focus empty; no other child is chosen.
			if (this.focused == child) {
				this.focused = null;
			}
		}
		
		this.children.removeElement(child);
	}
	
	public final int getChildCount() {
		return this.children.size();
	}
	
	public final int getPriority() {
		return this.priority;
	}
	
	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	public final void removeAllChildren() {
		final int count = this.children.size();
		
		// Always takes the first element, disposing each child after unlinking it.
		for (int i=0; i<=count-1; i++) {
			 MenuItem child = this.getChild(0);
			 this.children.removeElementAt(0);
			 child.dispose();
		}
	}
	
	public final void dispose() {
		this.removeAllChildren();
		this.focused = null;
		// children becomes null, so the container must not be used after dispose.
		this.children = null;
		this.owner = null;
	}
	
	public final MenuItem getOwner() {
		return this.owner;
	}
	
	public final void setOwner(MenuItem owner) {
		this.owner = owner;
	}
}
