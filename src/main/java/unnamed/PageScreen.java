/*
 * Builds a screen for the page that the TextEntryManager singleton currently points at. bindPage
 * loads the page's images, turns its menu entries into MenuItems, and turns each object of a
 * "form" element into a widget (link, image button, combo box, check box or text field) whose
 * starting value is read from the form's model store. User input writes back into that same model:
 * commandAction stores text box and list choices, and onFireKey runs a button's action or flips a
 * check box value. The soft keys and selectNext/selectPrevious keep page.menuIndex in step with
 * the open menu, and onItemSelected runs the action at that index. bindPage must run before paint
 * or the key handlers, since they dereference page and formModel.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PageScreen extends FormScreen {
	private TextEntryManager store;
	private ItemData page;
	private Vector elements;
	/**
	 * Id of the form element found by bindPage; if a page holds several forms, the last one in
	 * element order wins, and it stays null on a page without a form.
	 */
	private String formId;
	/**
	 * Model store that form widgets read their start values from and that user input writes into,
	 * keyed by each form object's "ref1" name.
	 */
	private KeyValueStore formModel;
	private int elementCount;

	public PageScreen(int x, int y, int w, int h) {
		super(x, y, w, h);
		useRoundHeader = true;
		initialize();
	}

	/**
	 * The store singleton is fetched only after the superclass has set itself up.
	 */
	public final void initialize() {
		super.initialize();
		store = TextEntryManager.getInstance();
	}

	/**
	 * Works in two passes over the page's elements: the first loads images, and the second builds
	 * the form widgets; the menu items are added in between.
	 */
	public final void bindPage() {
		page = store.getCurrentEntry();
		elements = store.getCurrentEntry().getChildren();
		elementCount = elements.size();

		// Images are resolved both for top-level elements and for every object nested inside a
		// form, so they are loaded before any widget is built.
		for (int i = 0; i < elementCount; ++i) {
			KeyValueStore element = (KeyValueStore) elements.elementAt(i);
			resolveImage(element);
			Vector formObjects;
			if ((formObjects = (Vector) (element.values).get("formObjects")) != null) {
				int formObjectCount = formObjects.size();
				for (int j = 0; j < formObjectCount; ++j) {
					resolveImage((KeyValueStore) formObjects.elementAt(j));
				}
			}
		}

		int replyCount;
		if ((replyCount = page.menuItems.size()) > 0) {
			needsRefresh = true;
		}

		int i;
		KeyValueStore actionRef;
		// Each menu entry's "value" names an element found by WidgetTemplate.findElement; an entry
		// whose lookup returns null adds no MenuItem.
		for (i = 0; i < replyCount; ++i) {
			if ((actionRef = WidgetTemplate.findElement(((KeyValueStore) (page.menuItems.elementAt(i))).getValue("value"))) != null) {
				String name = actionRef.getValue("name");
				String action = actionRef.getValue("actionobj");
				this.addItem(new MenuItem(action, name));
			}
		}

		for (i = 0; i < elementCount; ++i) {
			KeyValueStore element = (KeyValueStore) elements.elementAt(i);
			if (element.value.equals("form")) {
				// The model found through "ref" is cached in the element under "refModel", so a
				// later bind skips the lookup.
				this.formModel = (KeyValueStore) element.values.get("refModel");
				if (this.formModel == null) {
					this.formModel = WidgetTemplate.findElement((String) element.values.get("ref"));
					element.values.put("refModel", this.formModel);
				}

				this.formId = (String) element.values.get("id");
				Vector objects;
				if ((objects = (Vector) (element.values).get("formObjects")) != null) {
					int j = 0;

					for (int objectCount = objects.size(); j < objectCount; ++j) {
						KeyValueStore item = (KeyValueStore) objects.elementAt(j);
						// A "ref" of ".age" gives ref1 "age"; a "${" ref keeps the text after its
						// first dot, trimmed; any other form gets no ref1, leaving attrName null.
						if (!item.values.containsKey("ref1")) {
							String ref;
							if ((ref = (String) (item.values.get("ref"))).startsWith(".")) {
								String sub = ref.substring(1);
								item.values.put("ref1", sub);
							} else if (ref.startsWith("${")) {
								String sub = ref.substring(ref.indexOf(".") + 1).trim();
								item.values.put("ref1", sub);
							}
						}

						String caption;
						String attrName = (String) (item.values.get("ref1"));
						// The nested tests send "input" to the last else and "secret" to the
						// middle else; every other type is matched in the innermost chain, and
						// types not listed add no widget.
						if (!item.value.equals("input")) {
							if (!item.value.equals("secret")) {
								if (item.value.equals("submit")) {
									caption = (String) (item.values.get("value"));
									this.addLink(attrName, caption);
								} else if (item.value.equals("image")) {
									caption = (String) (item.values.get("value"));
									String editableAttr = (String) (item.values.get("editable"));
									boolean editable = true;
									if (editableAttr != null && editableAttr.equals("false")) {
										editable = false;
									}

									String imageValue;
									if ((imageValue = this.formModel.getValue(attrName)) != null) {
										WidgetTemplate.loadImage(imageValue);
									}

									FormItem formItem;
									(formItem = new FormItem(attrName, caption)).setItemWidth(this.width - 15);
									formItem.setValue(imageValue);
									formItem.setEnabled(editable);
									formItem.setState(FormItem.BUTTON);
									this.items.addElement(formItem);
								} else if (item.value.equals("select")) {
									String selectedValue = this.formModel.getValue(attrName);
									String value = (String) (item.values.get("value"));
									ComboBox box = new ComboBox(attrName, value, value);
									String editableAttr = (String) item.values.get("editable");
									boolean editable = true;
									if (editableAttr != null && editableAttr.equals("false")) {
										editable = false;
									}

									// A non-editable combo box is hidden rather than disabled.
									box.visible = editable;
									Vector resultList;
									int count = (resultList = WidgetTemplate.parseListItems(item.getValue("itemset"))).size();
									int idx = 0;
									if (count != 0) {
										KeyValueStore resultItem;
										for (int k = 0; k < count; ++k) {
											resultItem = WidgetTemplate.findElement((String) resultList.elementAt(k));
											String label = resultItem.key;
											String itemValue = (String) resultItem.values.get("value");
											box.addItem(label, itemValue);
											if (itemValue.equals(selectedValue)) {
												idx = k;
											}
										}

										box.selectLabel(idx);
									}

									this.addItem(box);
								} else if (item.value.equals("checkbox")) {
									caption = (String) item.values.get("value");
									String modelValue = this.formModel.getValue(attrName);
									// Only the exact model string "true" checks the box; a missing
									// value or any other text leaves it unchecked.
									boolean checked = false;
									if (modelValue == null) {
										checked = false;
									} else if (modelValue.equals("true")) {
										checked = true;
									}

									this.addCheckBox(attrName, "", caption, checked);
								}
							} else {
								caption = (String) (item.values.get("value"));
								String editableAttr = (String) item.values.get("editable");
								String text = this.formModel.getValue(attrName);
								boolean editable = true;
								if (editableAttr != null && editableAttr.equals("false")) {
									editable = false;
								}

								if (text == null) {
									text = "";
								}

								// In this branch the type is always "secret", so the field gets
								// PASSWORD constraints.
								int constraints = 0;
								if (item.value.equals("secret")) {
									constraints = TextField.PASSWORD;
								}

								this.addTextField(caption, text, constraints, caption, editable);
							}
						} else {
							caption = (String) (item.values.get("value"));
							String editableAttr = (String) item.values.get("editable");
							String text = this.formModel.getValue(attrName);
							boolean editable = true;
							if (editableAttr != null && editableAttr.equals("false")) {
								editable = false;
							}

							if (text == null) {
								text = "";
							}

							// In this branch the type is "input", so constraints stay 0 and the
							// text is shown in plain.
							int constraints = 0;
							if (item.value.equals("secret")) {
								constraints = TextField.PASSWORD;
							}

							this.addTextField(caption, text, constraints, caption, editable);
						}
					}
				}
			}
		}

	}

	/**
	 * Only "img" elements are touched: a "${" value is resolved once and written back, so later
	 * binds see the resolved URL, and then the image is loaded.
	 */
	private void resolveImage(KeyValueStore element) {
		Hashtable values = element.values;
		if (element.value.equals("img")) {
			String imgUrl;
			if ((imgUrl = (String) values.get("value")).startsWith("${")) {
				imgUrl = WidgetTemplate.resolveValue(imgUrl, true);
				element.setValue("value", imgUrl);
			}

			WidgetTemplate.loadImage(imgUrl);
		}

	}

	/**
	 * The view equals the screen, so the offsets come out 0; for example, a 240x320 screen places
	 * the page at (0,0) with size 240x320.
	 */
	public final void onFocusGained() {
		int viewWidth = manager.screenWidth;
		int viewHeight = manager.screenHeight;
		int startY = (manager.screenHeight - viewHeight) / 2;
		int startX = (manager.screenWidth - viewWidth) / 2;
		setPosition(startX, startY);
		setSize(viewWidth, viewHeight);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// The page's onload action runs on the first paint after parsing; the flag is cleared
		// before the action runs, so a repaint during the action does not run it again.
		if (page.onLoadPending) {
			page.onLoadPending = false;
			if (page.onLoadAction != null) {
				WidgetTemplate.executeAction(page.onLoadAction);
			}

		}
	}

	public final void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
		String attrName;
		KeyValueStore formItem;
		// The form is found through the page's id table, and the form object at selectedIndex
		// gives the model key, so this depends on the screen's items lining up one-to-one with
		// formObjects.
		if (d instanceof TextBox) {
			// FormScreen's text box confirms with its "Ok" command (a SCREEN command)
			if (c.getLabel().equals("Ok")) {
				KeyValueStore form = (KeyValueStore) TextEntryManager.getInstance().getCurrentEntry().attributes.get(this.formId);
				Vector formItems;
				formItem = (KeyValueStore) (formItems = (Vector) form.values.get("formObjects")).elementAt(this.selectedIndex);
				attrName = (String) (formItem.values.get("ref1"));
				this.formModel.values.put(attrName, this.selectedItem.getHint());
			}
		} else if (d instanceof List && c.equals(List.SELECT_COMMAND)) {
			String selectedLabel = ((ComboBox) (this.items.elementAt(this.selectedIndex))).getSelectedLabel();
			KeyValueStore form = (KeyValueStore) TextEntryManager.getInstance().getCurrentEntry().attributes.get(this.formId);
			Vector formItems = (Vector) form.values.get("formObjects");
			formItem = (KeyValueStore) formItems.elementAt(this.selectedIndex);
			attrName = (String) (formItem.values.get("ref1"));
			// The choice is stored as a reference to the chosen label; a label "red" stores
			// "${red}".
			String reference = "${" + selectedLabel + "}";
			this.formModel.values.put(attrName, reference);
		}

	}

	public final void onFireKey() {
		// a fire that picks an entry of the open menu is not a fire on the form
		boolean menuPick = menuOpen;
		// a page without a form has no field to fire on
		if (!menuPick && this.formId == null) return;
		// For a button, the action string is read from the model under the object's ref1 key; a
		// check box flips its model value, so a missing value or any text other than "true"
		// becomes "true", and "true" becomes "false".
		super.onFireKey();
		if (!menuPick) {
			KeyValueStore form = (KeyValueStore) TextEntryManager.getInstance().getCurrentEntry().attributes.get(this.formId);
			Vector formItems = (Vector) form.values.get("formObjects");
			KeyValueStore formItem = (KeyValueStore) formItems.elementAt(this.selectedIndex);
			String attrName = (String) (formItem.values.get("ref1"));
			if (this.selectedItem instanceof LabelButton) {
				String action = (String) (this.formModel.values.get(attrName));
				WidgetTemplate.executeAction(action);
			} else if (this.selectedItem instanceof CheckBoxItem) {
				String value;
				if ((value = (String) (this.formModel.values.get(attrName))) != null && value.equals("true")) {
					this.formModel.setValue(attrName, "false");
				} else {
					this.formModel.setValue(attrName, "true");
				}
			}

		}
	}

	/**
	 * The action is taken from page.menuIndex, not from the MenuItem passed in, and the menu state
	 * is reset afterwards.
	 */
	public final void onItemSelected(MenuItem item) {
		if (page.menuShown) {
			String action;
			KeyValueStore actionObject = WidgetTemplate.findElement(((KeyValueStore) (page.menuItems.elementAt(page.menuIndex))).getValue("value"));
			action = actionObject.getValue("actionobj");
			WidgetTemplate.executeAction(action);
			page.menuShown = false;
			page.menuIndex = 0;
		}
	}

	public final void selectNext() {
		super.selectNext();
		// The index wraps past the last entry: with 3 entries, index 2 moves to 0.
		if (page.menuIndex < page.menuItems.size() - 1) {
			page.menuIndex++;
		} else {
			page.menuIndex = 0;
		}

	}

	public final void selectPrevious() {
		super.selectPrevious();
		// The index wraps below the first entry: with 3 entries, index 0 moves to 2.
		if (page.menuIndex > 0) {
			page.menuIndex--;
		} else {
			page.menuIndex = page.menuItems.size() - 1;
		}

	}

	public final void onLeftSoftKey() {
		// Menu state is marked shown and reset to the first entry before the superclass handles
		// the key.
		if (!menuOpen) {
			page.menuShown = true;
			page.menuIndex = 0;
		}

		super.onLeftSoftKey();
	}

	public final void onRightSoftKey() {
		// With the menu open the key closes it and resets the page's menu state; otherwise it
		// raises the exit dialog.
		if (menuOpen) {
			closeMenu();
			page.menuShown = false;
			page.menuIndex = 0;
		} else {
			ImController.getInstance().showDialog(1, "Exit Widget ?", "", 21);
		}

	}

	public final void onRemove() {
		super.onRemove();
		// The shared store is reset only when it is flagged dirty.
		if (store.dirty) {
			TextEntryManager.getInstance().reset();
		}

	}
}
