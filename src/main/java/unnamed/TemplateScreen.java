package unnamed;

/**
 * TemplateScreen
 * List of template keys. Choosing a key inserts it as a
 * "${key}" placeholder into the active field.
 */
public final class TemplateScreen extends ListScreen {

	/**
	 * Default constructor.
	 * @param x left position
	 * @param y top position
	 * @param w width
	 * @param h height
	 */
	public TemplateScreen(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	/**
	 * With the menu open, Fire confirms it. Otherwise the selected key, e.g. name, is inserted as
	 * "${name}" and the screen closes.
	 */
	public final void onFireKey() {
		if (this.menuOpen) {
			this.confirmSelection();
		} else {
			this.controller.editor.insert(
					this.controller.activeField, "${"
						+ ((KeyValueStore) this.controller.templateKeys
							.elementAt(this.selectedIndex)).key + "}");
			this.dismiss();
			this.manager.focusLastItem();
		}
	}
}
