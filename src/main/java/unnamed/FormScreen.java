/*
 * Shows a centered panel holding a vertical list of input rows (text inputs, links, check boxes,
 * combo boxes, images and photo items) with one pulsing selected row and a scrollbar, and shrinks
 * to a 40x40 icon when it is not the current screen. The add methods append rows to the shared
 * items vector. paint walks that vector downward from itemTop, and the key handlers move
 * selectedIndex and shift itemTop so the selection stays inside the clipped area. Fire opens a
 * native TextBox or List, and its reply arrives in commandAction, which writes into the row at
 * selectedIndex. That index must therefore stay unchanged while an editor is showing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * Form screen showing a scrollable list of input items
 * The slide effect is introduced by offsetting the x-coordinate and moving
 * it proportionately until the box is fully extended
 */
public class FormScreen extends MenuScreen implements CommandListener {
	
	/**
	 * Gap below y where the clipped item area starts; also the starting offset of itemTop.
	 */
	int topMargin = 20;
	/**
	 * Screen y of the first row; onDownKey lowers it and onUpKey raises it to scroll the list.
	 */
	int itemTop;
	/**
	 * Top y of the selected row as of the last paint, read by onUpKey.
	 */
	int selectionY = 0;
	int titleY;
	int contentX;
	
	ImController displayManager = ImController.getInstance();
	
	public boolean useRoundHeader = false;
	public String formTitle;
	public String filePath;

	public Vector items;
	private Vector messages;
	public int mode;
	public boolean needsRefresh; // when set, hiding the form reopens the menu
	public int selectedIndex = 0;
	int itemCount;
	int drawY;
	/**
	 * Bottom edge of the selected row as of the last paint; onDownKey compares it with the panel
	 * bottom to decide whether to scroll.
	 */
	int selectionBottom = 0;
	/**
	 * Kept in step with itemTop as rows scroll past the top.
	 */
	int firstVisibleIndex = 0;
	/**
	 * Set once 2000 ms have passed since manager.focusTime; the selected row is expanded only
	 * while it is true.
	 */
	private boolean blinkOn = false;
	
	private TextBox textBox;
	private List emoticonList;
	public ListItem selectedItem;
	private List optionList;

	// pulsating color related stuff
	boolean pulseUp = true;
	/**
	 * Gradient of 15 theme colors; pulseStep moves back and forth through it once per paint, and
	 * pulseValue holds the color currently given to the selected row.
	 */
	int[] pulseColors;
	int pulseStep;
	int pulseValue;
			
	/**
	 * Drawn behind the form when useRoundHeader is false; its width minus 10 sets the width of
	 * text fields and check boxes.
	 */
	private Image background;
	/**
	 * Remaining slide distance; slideIn takes a third of it off on each step.
	 */
	int slideX;

	public FormScreen(int x, int y, int w, int h) {
		super(x,y,w,h);
		// Runs after super so that items, background and pulse colors exist before any add call.
		initialize();
	}
	
	public void deactivate() {
		super.deactivate();
	}
	
	public final void addTextField(String label, String value, int constraints, String tag, boolean editable) {
		// background must already be loaded, which initialize does, because it sets the field
		// width.
		TextInputItem textFld = new TextInputItem("txtfield", label, value, constraints, background.getWidth() - 10, editable);
		textFld.setTag(tag);
		items.addElement(textFld);
	}

	public final void addLink(String tag, String label) {
		LabelButton labelLink = new LabelButton(tag, label);
		items.addElement(labelLink);
	}
	
	public final void addCheckBox(String valueTag, String hintTag, String label, boolean checked) {
		CheckBoxItem checkBox = new CheckBoxItem(valueTag, hintTag, label, checked);
		checkBox.setItemWidth(background.getWidth() - 10);
		items.addElement(checkBox);
	}
	
	public final void addItem(final ListItem newItem) {
		items.addElement(newItem);
	}

	public final void addMessage(String message) {
		// The messages vector is created on first use, so getValue needs at least index+1 earlier
		// addMessage calls.
		if (messages == null) messages = new Vector();
		messages.addElement(message);
	}
	
	public final String getMessage(int index) {
		// Returns the hint of the row at index, not an entry of messages.
		return getItem(index).getHint();
	}

	public final String getValue(int index) {
		return (String)messages.elementAt(index);
	}
	
	public void paint(Graphics g) {
		
		super.paint(g);

		if (isCurrent()) {
			// While finished is set, each paint resets the title and content origin and moves the
			// slide on by one step.
			if (finished) {
				titleY = y + 30;
				contentX = x + 4;
				slideIn();
			}
			
			if (useRoundHeader) {
				g.setColor(theme.getInt("LIST_HEADER_FILL"));
				g.fillRoundRect(x + 1, y + 1, width - 2, height, 5, 5);
				g.setColor(theme.getInt("LIST_HEADER_BORDER"));
				g.drawRoundRect(x + 1, y + 1, width - 2, height, 5, 5);
				
				// Draw the form title
				g.setColor(theme.getInt("FORM_TITLE_TEXT"));
				g.setFont(Theme.fontSmallBold);
				g.drawString(formTitle, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);

				// Draw the form title
				g.setColor(theme.getInt("FORM_TITLE_TEXT"));
				g.setFont(Theme.fontLargeBold);
				g.drawString(formTitle, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
			}

			// The loop stops at the first row whose top lies height-20 or more below y, so later
			// rows are not drawn and their flags are not updated.
			int clipEndY = height - 20;
			int matterX = x + 5;
			int matterWidth = width - 15;
			int matterHeight = height - 20;

			drawY = itemTop;
			
			// After two seconds of unchanged focus the selected row switches to its expanded form.
			if (System.currentTimeMillis() - manager.focusTime >= 2000) {
				blinkOn = true;
			} else {
				blinkOn = false;
			}
						
			// Rows scrolled above the title are cut off by clipping to the area topMargin below y.
			g.clipRect(matterX, topMargin + y, width, matterHeight + 2);
			itemCount = items.size();
			
			for (int i = 0; i < itemCount; i++) {
				ListItem item = (ListItem) items.elementAt(i);
				boolean wasSelectable = false;
				if (drawY - y >= clipEndY) break;
				// The selected row records selectionY and selectionBottom for the key handlers and
				// puts its tag in the lower option bar unless a menu is open.
				if (selectedIndex == i) {
					wasSelectable = true;
					selectionY = drawY;
					item.highlightColor = pulseValue;
					item.selectable = true;
					
					if (!menuOpen) displayManager.showLowerOption(item.getTag());
					selectionBottom = drawY + item.getItemHeight();
					
					if (blinkOn) {
						item.expanded = true;
					} else {
						item.expanded = false;
					}
				} else {
					item.selectable = false;
					item.expanded = false;
				}
				
				// Rows whose top is at or above screen y 0 are laid out, since drawY still
				// advances, but not painted.
				if (drawY > 0) {
					item.selectable = wasSelectable;
					if (item instanceof ImageElement) {
						ImageElement imgItem = (ImageElement) item;
						// Image rows get a grey box with a black border offset by 2 px, and the
						// picture is drawn 4 px in.
						g.setColor(0xcccccc);
						g.fillRect(matterX + 2, drawY + 2, imgItem.getItemWidth(), imgItem.getItemHeight());
						g.setColor(0x000000);
						g.drawRect(matterX + 2, drawY + 2, imgItem.getItemWidth(), imgItem.getItemHeight());
						imgItem.paint(matterX + 4, drawY + 4, imgItem.getItemWidth(), g, theme);
					} else {
						if (item instanceof FormItem) {
							FormItem formItem = (FormItem) item;
							// A captured preview takes precedence over the cached image at
							// imageUrl, and the icon is reassigned on every paint.
							if (PhotoCaptureScreen.getInstance().previewImage != null) {
								formItem.icon = PhotoCaptureScreen.getInstance().previewImage;
							} else {
								formItem.icon = ImageCache.getInstance().loadImage(formItem.imageUrl, false, true);
							}								
						}
						item.paint(matterX, drawY, matterWidth, g, theme);
					}
				}
				
				// drawY advances even for unpainted rows, so selectionY and selectionBottom stay
				// correct after scrolling.
				drawY += item.getItemHeight();
			}

			// Clipping is reset to the full screen so the scrollbar and menu are not cut off.
			g.setClip(0, 0, manager.screenWidth, manager.screenHeight); 

			if (itemCount > 1) { 
				// The rail starts just below the title, using the height of the font set for the
				// title.
				int scrollbarRail = titleY + g.getFont().getHeight() + 4;

				int scrollbarHeight = matterHeight;
				int scrollX = x + width - 7 - 3;

				// The thumb follows the selected index, not the scroll offset: with 5 rows and
				// matterHeight 200 the thumb is 40 px tall, and at selectedIndex 2 it sits 80 px
				// down.
				int scrollbarThumbY = (selectedIndex * scrollbarHeight) / itemCount;
				int scrollbarThumbHeight = scrollbarHeight / itemCount;
				// draw the scrollbar rail
				g.setColor(theme.getInt("SCROLLBAR_FILL"));
				g.fillRect(scrollX, scrollbarRail, 7, scrollbarHeight);

				// draw the scrollbar thumb
				GraphicsUtil.fillGradientRect(scrollX, scrollbarRail + scrollbarThumbY, 7,
											  scrollbarThumbHeight, theme.getInt("SCROLLBAR_FILL_GRAD1"),
											  theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
			}
			
			// Update the pulse values for the selected item
			if (pulseUp) {
				// With 15 colors the index rises to 14, holds 14 for one extra paint, falls to 0,
				// holds 0, then rises again, so it never leaves the array.
				pulseStep++;
				if (pulseStep == pulseColors.length) {
					pulseStep--;
					pulseUp = false;
				}
			} else {
				pulseStep--;
				if (pulseStep == -1) {
					pulseStep = 0;
					pulseUp = true;
				}
			}
			pulseValue = pulseColors[pulseStep];
		} else {
			// When not current, the form docks as an icon at the manager's next column slot, and
			// advanceColumn moves that slot on for the next icon.
			iconX = manager.columnX; iconY = manager.rowY;
			setPosition(iconX, iconY);
			manager.advanceColumn();
			setSize(40, 40);
			g.drawImage(icon, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
		}

		deactivate();

		// The menu is drawn last so it covers the rows and the scrollbar.
		if (menuOpen) drawMenu(g, x, null);
		
	}
	
	public void onLeftKey() {
		if (menuOpen) {
			goToParentMenu();
			return;
		}

		// get the ListItem at this position
		ListItem item = (ListItem) items.elementAt(selectedIndex);
		if (item instanceof FormItem) {
			FormItem selectedField = (FormItem) item;
			
			// A button row keeps browseSelected true after Left, which later makes uploadImage
			// offer an existing file; other non-rating states ignore the key.
			if (selectedField.getState() != FormItem.RATING) {
				if (selectedField.getState() == FormItem.BUTTON) selectedField.browseSelected = true;
				return;
			}
			// A rating is stored as a decimal string in the hint and must parse; for example "3"
			// becomes "2", and "0" stays "0".
			int rating = Integer.parseInt(selectedField.getHint());
			if (rating != 0) {
				rating -= 1;
				selectedField.setHint(String.valueOf(rating));
			}
		} else {
			if (item instanceof SelectorWidget) {
				SelectorWidget selector = (SelectorWidget) item;
				selector.moveLeft();
			}
		}
	}
	
	public void onRightKey() {
		if (menuOpen) {
			activateSelected();
			return;
		}
		
		ListItem item = (ListItem) items.elementAt(selectedIndex);
		if (item instanceof FormItem) {
			FormItem selectedField = (FormItem) item;
			if (selectedField.getState() != FormItem.RATING) {	
				if (selectedField.getState() == FormItem.BUTTON) selectedField.browseSelected = false;
				return;
			}
			
			int rating = Integer.parseInt(selectedField.getHint());
			// Rating hints rise by one up to 10; for example "10" stays "10".
			if (rating < 10) {
				rating += 1;
				selectedField.setHint(String.valueOf(rating));
			}
		} else {
			if (item instanceof SelectorWidget) {
				SelectorWidget selector = (SelectorWidget) item;
				selector.moveRight();
			}
		}
	}

	public void onUpKey() {
		if (menuOpen) {
			selectPrevious();
			return;
		}
		
		// A disabled previous row is stepped over by recursion, but only while selectedIndex-1 >
		// 0: from index 2 past a disabled row 1 the selection lands on 0, while from index 1 a
		// disabled row 0 keeps it at 1.
		if (selectedIndex > 0) {
			ListItem previousItem = (ListItem) items.elementAt(selectedIndex - 1);
			if (previousItem.enabled) {
				selectedIndex--;
				// Reduces to y > itemTop, so the list scrolls back by the previous row's height
				// only while the first row starts above the panel top.
				if (selectionY + y > itemTop + selectionY) {
					if (firstVisibleIndex < 0) firstVisibleIndex = 0;
					itemTop += previousItem.getItemHeight();
					firstVisibleIndex--;
				}
				// Removing the lower option canvas lets the next paint show the new row's tag.
				manager.removeItem("LowerOptionCanvas", true);
			} else {
				if (selectedIndex - 1 > 0) {
					selectedIndex--;
					firstVisibleIndex--;
					onUpKey();
				}
			}
		}
	}

	public void onDownKey() {
		if (menuOpen) {
			selectNext();
			return;
		}
		
		itemCount = items.size();
		if (selectedIndex < itemCount - 1) {
			ListItem nextItem = (ListItem) items.elementAt(selectedIndex + 1);
			if (nextItem.enabled) {
		
				// Relies on selectionBottom from the last paint: with y 20, height 300 and
				// topMargin 20, a bottom of 295 gives 315 > 310, so itemTop drops by the next
				// row's height.
				if (selectionBottom + topMargin > (height - 10) + y) {
					firstVisibleIndex++;
					itemTop -= nextItem.getItemHeight();
				}
				selectedIndex++;
				manager.removeItem("LowerOptionCanvas", true);
			} else {
				// A disabled next row is stepped over by recursion only if it is not the last row,
				// so a disabled last row is never selected.
				if (selectedIndex + 1 < itemCount - 1) {
					selectedIndex++;
					firstVisibleIndex++;
					onDownKey();
				}
			}
		}
	}

	public void onFireKey() {
		if (menuOpen) {
			confirmSelection();
			return;
		}
		
		selectedItem = (ListItem) items.elementAt(selectedIndex);
		if (selectedItem instanceof TextInputItem) {
			TextInputItem tField = (TextInputItem) selectedItem;
			
			if (tField.visible) {
				// The TextBox is built once with its commands and reused later with new title,
				// text and limits. expandTags turns the stored tags into visible emoticon text,
				// and the result comes back through commandAction.
				if (textBox == null) {
					String expanded = EmoticonRegistry.getInstance().expandTags(tField.getHint());
					textBox = new TextBox(tField.label, expanded, tField.maxSize, tField.inputMode);
					textBox.addCommand(new Command("Ok", "Ok", Command.SCREEN, 1));
					textBox.addCommand(new Command("Back", "Back", Command.BACK, 1));
					
					// The Insert command, which opens the emoticon list, is added only for
					// unrestricted input.
					if (tField.inputMode == TextField.ANY) {
						textBox.addCommand(new Command("Insert", "Insert YehBA* Smileys", Command.SCREEN, 2));
					}
					textBox.setCommandListener(this);
				} else {
					textBox.setTitle(tField.label);
					textBox.setString(EmoticonRegistry.getInstance().expandTags(tField.getHint()));
					textBox.setMaxSize(tField.maxSize);
					if (tField.inputMode == TextField.PASSWORD) {
						textBox.setConstraints(TextField.PASSWORD);
					} else {
						textBox.setConstraints(tField.inputMode);
					}
				}

				displayManager.showScreen(textBox);
			}
		} else if (selectedItem instanceof LabelButton) {
			LabelButton label = (LabelButton) selectedItem;
			displayManager.handleFormSubmit(label.value, this);
		} else if (selectedItem instanceof ComboBox) {
			ComboBox cBox = (ComboBox) selectedItem;
			if (cBox.visible) {
				// Using the label as the title for the list
				optionList = new List(cBox.label, Choice.IMPLICIT);
				optionList.addCommand(new Command("Back", "Back", Command.BACK, 1));

				String choice;
				for (int i=0; i<cBox.getCount(); i++) {
					choice = cBox.selectValue(i);
					optionList.append(choice, null);
				}

				optionList.setCommandListener(this);
				displayManager.showScreen(optionList);
			}
		} else if (selectedItem instanceof CheckBoxItem) {
			CheckBoxItem checkBoxItem = (CheckBoxItem) selectedItem;
			if (!checkBoxItem.checked) checkBoxItem.checked = true;
			else checkBoxItem.checked = false;
		} else if ((selectedItem instanceof ImageElement)) {			
			ImageElement imageItem = (ImageElement) selectedItem;
			String url = imageItem.getHint();
			// The row's hint is passed to the dialog as the download address.
			displayManager.showDialog(1, "Warning Downloading the  Picture might close the Application. Are you sure you  want to download?", url, 17);
		} else if ((selectedItem instanceof FormItem)) {
			uploadImage();
		}
	}

	public void onLeftSoftKey() {
		if (menuOpen) {
			confirmSelection();
		} else if (needsRefresh) {
			manager.removeItem("LowerOptionCanvas", true);
			openMenu();
		}
	}
	
	public void onRightSoftKey() {

		if (menuOpen) {
			closeMenu();
			return;
		}

		// Removes this form's entry, registered under title, and hands focus back.
		manager.removeItem(title, true);
		manager.focusLastItem();
	}
	
	public void initialize() {
		
		// setup runs before items is created, so an override must not add rows.
		setup();

		items = new Vector();
		
		contentX = x;
		titleY = y;
		active = true;

		// Scrolling starts with the first row topMargin below the title.
		itemTop = topMargin + titleY;
		
		// The slide starts one full width to the right of x.
		slideX = width + x;
		// Must run before the first paint, which indexes pulseColors.
		onThemeChanged();
		
		// Initialize form background image
		background = ImageCache.getInstance().loadImage("formscreen", false, true);		
		
		rootMenu = new ViewContainer(0, 0);
		currentMenu = rootMenu;
	}
		
	public void onThemeChanged() {
		// Initialize pulsating color values for list items
		pulseColors = GraphicsUtil.interpolateColors(theme.getInt("PULSATE_GRAD1"), theme.getInt("PULSATE_GRAD2"), 15);
	}

	public void setup() { }
	
	public void commandAction(Command cmd, Displayable displayable) {
		// Every path that does not return ends in enterFullScreen, which hides the native screen
		// again.
		int type = cmd.getCommandType();

		if (displayable instanceof TextBox) {
			if (type == Command.SCREEN) {
				String label = cmd.getLabel();
				// On Ok, replaceWithTags turns emoticons back into tags before they are stored,
				// and dropping textBox makes the next fire rebuild it.
				if (label.equals("Ok")) {
					String content = textBox.getString();
					((TextInputItem)items.elementAt(selectedIndex)).setHint(EmoticonRegistry.getInstance().replaceWithTags(content));
					textBox = null;
				} else {
					emoticonList = displayManager.getEmoticonList();
					emoticonList.setCommandListener(this);
					displayManager.showScreen(emoticonList);
					return;
				}
			} else if (type == Command.BACK) {
				textBox = null;
			} else {
				return;
			}
		} else if (displayable instanceof List) {
			if (cmd.equals(List.SELECT_COMMAND)) {
				// Is this a click on Insert menu?
				if (displayable.getTitle().equals("Emoticons")) {
					String emoticon = emoticonList.getString(emoticonList.getSelectedIndex());
					textBox.insert(emoticon, textBox.size());
					displayManager.showScreen(textBox);
					return;
				} else {
					// Any other list is the combo option list, so the row at selectedIndex must
					// still be that ComboBox.
					int optionIndex = optionList.getSelectedIndex();
					ComboBox cBox = (ComboBox) items.elementAt(this.selectedIndex);
					String selectedLabel = cBox.selectLabel(optionIndex);
					cBox.setValue(selectedLabel);
					cBox.refresh();
				}
			} else if (type == Command.BACK) {
				if (displayable.getTitle().equals("Emoticons")) {
					displayManager.showScreen(textBox);
					return;
				}
			} else {
				return;
			}
		} else {
			return;
		}
		displayManager.enterFullScreen();
	}

	public void onRemove() {
		enabled = false;

		// Clears the captured photo so a later form starts without a preview.
		PhotoCaptureScreen.getInstance().reset();
		showLowerCanvas();
	}
	
	public final void showLowerCanvas() {
		manager.removeItem("LowerOptionCanvas", true);
	}
	
	public void onScreenSizeChanged() {
		onFocusGained();
	}
	
	public final String getItemText(int index) {
		ListItem item = (ListItem)items.elementAt(index);
		return item.getHint();
	}
	
	public final ListItem getItem(int index) {
		return (ListItem)items.elementAt(index);
	}
	
	public void onFocusGained() {
		// On a 240x320 screen this gives 220x256 at (10, 32); on 360x640 the caps give 230x310 at
		// (65, 165).
		int w = manager.screenWidth - 20;
		int h = (manager.screenHeight * 80) / 100;
		
		if (w > 230) w = 230;
		if (h > 310) h = 310;
		int x = (manager.screenWidth - w) / 2;

		int y = (manager.screenHeight - h) / 2;
		setPosition(x, y);
		setSize(w, h);
	}

	public void onFocusLost() {
		// Collapses to the 40x40 icon slot and removes the lower option bar.
		iconX = manager.columnX; iconY = manager.rowY;
		setPosition(iconX, iconY);
		setSize(40, 40);
		manager.removeItem("LowerOptionCanvas", true);
	}
	
	public void onKeyPressed(int keyCode) {
		switch (keyCode) {
			// clear keys empty the selected text field
			case -16:
			case -8:
				int index = selectedIndex;
				ListItem item = (ListItem) items.elementAt(index);
				// Only visible text rows are cleared; other rows ignore these keys.
				if (item.visible && item instanceof TextInputItem) {
					((TextInputItem) items.elementAt(index)).setHint("");
				}
				break;
		}
	}
	
	public void uploadImage() {	
		FormItem selectedField = (FormItem) items.elementAt(selectedIndex);		
		if (selectedField.isEnabled()) {
			// For an enabled button row, browseSelected set by the Left key asks about an existing
			// file. Otherwise the captured preview and data are cleared, so paint falls back to
			// the cached image.
			if (selectedField.getState() == FormItem.BUTTON) {
				if (selectedField.browseSelected) {
					displayManager.showDialog(1, "Upload Image from Existing file?\n(Press No to access the camera)", filePath, 24);
				} else {
					PhotoCaptureScreen.getInstance().previewImage = null;
					PhotoCaptureScreen.getInstance().imageData = null;
					
					selectedField.icon = null;
				}
			}
		}
	}

	public void onItemSelected(MenuItem item) { }
		
	public void slideIn() {
		// Each step moves by a third of the remaining distance, but at least 2 px; for example,
		// slideX 260 moves 86 to 174, then 58 to 116.
		int step = slideX / 3;
		if (step < 2) step = 2;
		
		// The slide ends once slideX reaches -contentX; the form then removes itself, restores
		// focus and stops the current paint.
		if (slideX > -contentX) {
			slideX = slideX - step;
			x -= step;
			setPosition(x, y);
		} else {
			manager.removeItem(title, true);
			showLowerCanvas();
			manager.focusLastItem();
			manager.abortPaint = true;
		}
	
	}
}
