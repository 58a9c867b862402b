/*
 * Lays out the controller's menu items as a grid of icons inside a panel that slides vertically,
 * keeps one item selected and runs it when fire is pressed. paint works out the column count from
 * the panel width on every frame, moves the grid one row toward the selection, draws the icons
 * with the selected label highlighted, draws a scroll bar and steps the slide animation by 8
 * pixels. The arrow-key handlers move selectedIndex using the column count from the last paint.
 * onFireKey starts the slide down and passes the selection to onItemSelected, which picks a
 * controller screen from the item's position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MenuCanvas
 * Main menu canvas. Shows the menu items as a grid of icons,
 * highlights the selected one and runs its action.
 */
public final class GridMenuCanvas extends MenuScreen {
	/**
	 * Index into entries; starting at 2 means the constructor's refreshSelection needs at least
	 * three menu items, since Vector.elementAt throws for an index past the end.
	 */
	private int selectedIndex = 2;
	private ImController controller;
	private YbConnection session;
	private MenuItem selectedEntry;
	private MenuItem menuItem;
	private int highlightColor;
	private int xOffset;
	private int yOffset;
	private int cellWidth = 25;
	private int cellGap = 25;
	private int cellPadding = 10;
	private int headerFill;
	/**
	 * Resting top edge that the panel slides up to; y holds the current, animated position.
	 */
	private int savedY;
	/**
	 * Direction for the slide in paint: true moves y up toward savedY, false moves it down past
	 * the bottom edge; active decides whether either runs.
	 */
	private boolean scrollingDown = true;
	private int itemCount = 0;
	private Vector entries;
	private int selectedWidth;
	/**
	 * Items per grid row, recomputed in each paint and read by the up and down key handlers.
	 */
	private int columns;
	/**
	 * Vertical shift of the grid in pixels, changed by one row height per paint to keep the
	 * selected row inside the panel.
	 */
	private int scrollOffset;

	/**
	 * Default constructor.
	 * @param x left position
	 * @param y top position
	 * @param w width
	 * @param h height
	 */
	public GridMenuCanvas(int x, int y, int w, int h) {
		super(x, y, w, h);
		this.controller = ImController.getInstance();
		this.session = YbConnection.getInstance();
		this.icon = ImageResources.createImage(14);
		ImageCache.getInstance().putImage("toggleMenu", this.icon);
		System.gc();
		this.entries = this.controller.menuItems;
		this.itemCount = this.entries.size();
		this.savedY = this.y;
		// Starts the panel 18 pixels above the screen bottom so paint can slide it up to savedY.
		this.y = this.manager.screenHeight - 10 - 8;
		this.xOffset = this.x + 20;
		this.yOffset = this.y + 10;
		this.active = true;
		this.headerFill = this.theme.getInt("LIST_HEADER_FILL");
		int from = this.headerFill;
		int amount = 375;
		// alpha fades toward 0, colour channels toward 0xFF, by amount / 1000
		int alpha = (from >>> 24);
		alpha = alpha + ((0 - alpha) * amount) / 1000;
		int red = ((from >>> 16) & 0xFF);
		// Worked example: red 0x40 (64) becomes 64 + (191 * 375) / 1000 = 135, and alpha 0xFF
		// becomes 255 - 95 = 160.
		red = red + ((0xFF - red) * amount) / 1000;
		int green = ((from >>> 8) & 0xFF);
		green = green + ((0xFF - green) * amount) / 1000;
		int blue = (from & 0xFF);
		blue = blue + ((0xFF - blue) * amount) / 1000;
		this.highlightColor = ((alpha << 24)
				| (red << 16)
				| (green << 8)
				| blue);
		this.refreshSelection();
	}

	/**
	 * paint function.
	 * @param g The Graphics object.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		g.clipRect(this.x, this.y, this.width, this.height);
		this.xOffset = this.x + 20;
		this.yOffset = this.y + 10;
		GraphicsUtil.fillGradientRect(this.x, this.y, this.width, this.height,
				this.headerFill, this.highlightColor, 5, g);
		// itemCount comes from controller.menuItems on each frame, while items are read through
		// entries, the reference copied in the constructor and onFocusGained.
		this.itemCount = this.controller.menuItems.size();
		int totalCellWidth;
		// Row height is icon size plus padding plus one line of small bold text.
		int totalCellHeight = this.cellWidth + this.cellPadding + Theme.fontSmallBold.getHeight();
		int totalWidth = 0;
		// all items in one row unless the row fills up
		this.columns = this.itemCount;
		// Example with width 176 and a cell step of 50: the totals 50, 100, 150, 200 overflow at i
		// = 3, so columns = 3 and xOffset = (176 - 150) / 2 = 13 centres the row.
		for (int i = 0; i < this.itemCount; i++) {
			totalWidth += this.cellWidth + this.cellGap;
			if (totalWidth > this.width) {
				totalCellWidth = this.cellWidth + this.cellGap;
				this.xOffset = (this.width - (totalCellWidth * i)) / 2;
				this.columns = i;
				break;
			}
		}
		// The checks below move the grid by at most one row per frame, so a far jump settles over
		// several paints.
		int scrollPos = ((this.selectedIndex / this.columns) * totalCellHeight);
		int selectedY = this.scrollOffset + this.yOffset + scrollPos;
		if ((selectedY + totalCellHeight) > (this.y + this.height)) {
			this.scrollOffset -= totalCellHeight;
		} else if (selectedY < this.yOffset) {
			this.scrollOffset += totalCellHeight;
		}
		int cellX = this.xOffset;
		// A row starting at or below the panel bottom ends the loop; rows scrolled above yOffset
		// are skipped without advancing cellX.
		for (int i = 0; i < this.itemCount; i++) {
			int currentY = this.scrollOffset + this.yOffset
					+ ((i / this.columns) * totalCellHeight);
			if (currentY >= (this.y + this.height)) {
				break;
			}
			if (currentY >= this.yOffset) {
				this.menuItem = (MenuItem) this.entries
						.elementAt(i);
				if (this.selectedIndex == i) {
					this.selectedWidth = this.cellWidth + this.cellGap;
					g.setFont(Theme.fontSmallBold);

					int stringWidth = g.getFont().stringWidth(
							this.menuItem.label);

					int stringX;
					// Centres the label under the icon drawn at cellX + 10; with cellWidth 25 and
					// a 45-pixel label, stringX = cellX + 10 - 10 = cellX.
					if (stringWidth > this.cellWidth) {
						stringX = (cellX + 10
								- (stringWidth - this.cellWidth) / 2);
					} else {
						stringX = (cellX
								+ 10 + (this.cellWidth - stringWidth) / 2);
					}
					int textX = cellX;
					// The highlight is one cell step wide unless the label is wider, then it spans
					// the label from its start.
					if (stringWidth > this.selectedWidth) {
						this.selectedWidth = stringWidth;
						textX = stringX;
					}
					GraphicsUtil.fillGradientRect(
							textX, currentY - 5,
							this.selectedWidth,
							totalCellHeight,
							this.theme
									.getInt("HIGHLIGHT_GRAD1"),
							this.theme
									.getInt("HIGHLIGHT_GRAD2"),
							5, g);
					g.setColor(0);
					g.drawString(this.menuItem.label, stringX,
							currentY + this.cellWidth,
							Graphics.TOP | Graphics.LEFT);
				}
				this.menuItem.paintImage(cellX + 10, currentY, g);
				// Moves to the next column while another cell fits before the right margin, else
				// wraps to the left offset.
				if (cellX + this.cellWidth + this.cellGap + this.xOffset < this.width
						- this.xOffset) {
					cellX += this.cellWidth + this.cellGap;
				} else {
					cellX = this.xOffset;
				}
			}
		}
		int barHeight = this.height - 3;
		int thumbRow = this.selectedIndex / this.columns;
		// With barHeight 60, 3 columns and selected row 1, the thumb starts 20 pixels down and is
		// 20 tall.
		int thumbY = thumbRow * barHeight / this.columns;
		int thumbHeight = barHeight / this.columns;
		int barY = this.y + 10;
		int scrollBarWidth = (this.width << 2) / 100;
		int barX = this.x + this.width - 7 - scrollBarWidth;
		g.setColor(this.theme.getInt("SCROLLBAR_FILL"));
		g.fillRect(barX, barY, 7, barHeight);
		GraphicsUtil.fillGradientRect(barX, barY + thumbY, 7, thumbHeight,
				this.theme.getInt("SCROLLBAR_FILL_GRAD1"),
				this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
		// Stops and clears active once y is within 8 of savedY going up, or past screenHeight - 18
		// going down, flipping the direction for the next activation.
		if (this.active) {
			if (this.scrollingDown) {
				if (this.y >= (this.savedY + 8)) {
					this.y -= 8;
				} else {
					this.active = false;
					this.scrollingDown = false;
				}
			} else {
				if (this.y <= (this.manager.screenHeight - 10 - 8)) {
					this.y += 8;
				} else {
					this.active = false;
					this.scrollingDown = true;
				}
			}
			this.setPosition(this.x, this.y);
		}
		g.setClip(0, 0, this.manager.screenWidth,
				this.manager.screenHeight);
	}

	private void refreshSelection() {
		this.selectedEntry = (MenuItem) this.entries
				.elementAt(this.selectedIndex);
		this.manager.setMenu(this.selectedEntry);
	}

	/**
	 * activate function.
	 */
	public final void activate() {
		this.active = true;
	}

	/**
	 * Starts the slide down, then syncs the selection with the manager before dispatching it.
	 */
	public final void onFireKey() {
		this.scrollingDown = false;
		this.active = true;
		this.refreshSelection();
		this.onItemSelected(this.selectedEntry);
	}

	public final void onLeftSoftKey() {
	}

	public final void onRightSoftKey() {
	}

	public final void onLeftKey() {
		if (this.selectedIndex != 0) {
			this.selectedIndex--;
		}
	}

	/**
	 * Left and right step linearly within 0 to itemCount - 1, so going right past a row's end
	 * lands on the next row.
	 */
	public final void onRightKey() {
		if (this.selectedIndex < (this.itemCount - 1)) {
			this.selectedIndex++;
		}
	}

	public final void onUpKey() {
		if (this.selectedIndex - this.columns >= 0) {
			this.selectedIndex -= this.columns;
		}
	}

	/**
	 * Moving down into a short last row, or from the last row, clamps to the last item.
	 */
	public final void onDownKey() {
		if (this.selectedIndex + this.columns > this.itemCount - 1) {
			this.selectedIndex = (this.itemCount - 1);
		} else {
			this.selectedIndex += this.columns;
		}
	}

	public final void onThemeChanged() {
	}

	public final void onRemove() {
	}

	public final void onScreenSizeChanged() {
	}

	/**
	 * Slides the panel in only when no animation is running.
	 */
	public final void onFocusGained() {
		if (!this.active) {
			this.scrollingDown = true;
			this.active = true;
		}
		this.entries = this.controller.menuItems;
	}

	public final void onFocusLost() {
		this.scrollingDown = false;
		this.active = true;
	}

	public final void onKeyPressed(int keyCode) {
	}

	public final void onItemSelected(MenuItem selectedItem) {
		// Dispatches on the item's position field, not its grid index; unknown positions reopen
		// the MenuCanvas item.
		switch (selectedItem.position) {
			case 0:
				if (this.controller.imAccounts.size() > 0) {
					this.controller.showOtherIMList();
				} else {
					this.controller.showAddOtherIMCanvas();
				}
				break;
			case 3:
				if (this.session.loggedInProtocols.size() > 0) {
					this.controller.showLogOffList();
				} else {
					this.controller.showDialog(1,
							"Exit Now?", "", 2);
				}
				break;
			case 9:
				ImController.getInstance().showRosterCanvas();
				break;
			case 15:
				this.controller.showRoomList();
				break;
			case 24:
				this.controller.showSettings();
				break;
			case 12:
				this.controller.showStatusCanvas();
				break;
			case 21:
				this.controller.showThemeList();
				break;
			case 18:
				this.controller.showWidgetList();
				break;
			case 6:
				this.controller.promptEnrollment();
				break;
			case 27:
				this.controller.showAlert("help", "help", 0);
				break;
			// After loadWidget, the current text entry's template picks the editor for list, the
			// details screen for form, or the plain widget view.
			case 100:
				String name = ((MenuItem) this.entries
						.elementAt(this.selectedIndex)).label;
				ImController.getInstance().loadWidget(name);
				String type = TextEntryManager.getInstance()
						.getCurrentEntry().template;
				if (type.equals("list")) {
					ImController.getInstance().showWidgetEditor(name);
				} else if (type.equals("form")) {
					ImController.getInstance().showWidgetDetails(name);
				} else {
					ImController.getInstance().showWidget(name);
				}
				break;
			default:
				this.manager.showItem("MenuCanvas");
		}
	}
}
