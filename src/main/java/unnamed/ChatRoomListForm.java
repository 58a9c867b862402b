/*
 * Draws and drives a chat room list that is shown full-size while it is current and otherwise
 * shrinks to a 40x40 icon tile placed by the screen manager. Rows come from two vectors in order:
 * first the controller's bookmarks, then a copy of the message store's room list headed by a
 * "General Rooms" group. One selectedIndex spans both lists. An index below the bookmark count
 * addresses a bookmark, and a larger index addresses rooms at that index minus the count. A group
 * row whose selected flag is set collapses its list to one row; paint stores the groups it meets
 * in selectedGroup and subGroup, and the key and menu handlers read them back to repeat the same
 * index split.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatRoomListForm extends MenuScreen {
	/**
	 * Supplies the bookmark vector, the fastChat and visibleRoomIcon flags, the session used for
	 * text commands, and the screens that menu actions open.
	 */
	private ImController chatManager;

	private YbConnection serverLink;

	private Image frameImage;

	/**
	 * Rebuilt by loadRooms; element 0 is the "General Rooms" header group, so the vector is never
	 * empty.
	 */
	private Vector rooms;

	/**
	 * Last RoomGroup met in the bookmark and room lists during paint; both stay null until paint
	 * meets a group, and the handlers test their selected flag to shrink the row counts.
	 */
	private RoomGroup selectedGroup, subGroup;

	/**
	 * Row index across both lists, kept between 0 and the visible row count minus one by the up
	 * and down handlers.
	 */
	private int selectedIndex;

	private int rowHeight; // row height

	private int textX;

	/**
	 * Zero or negative pixel shift added to every row's y; paint moves it by one rowHeight per
	 * call.
	 */
	private int scrollOffset;

	/**
	 * Shaded backgrounds built by loadImages to match rowHeight; they must be rebuilt whenever
	 * rowHeight changes.
	 */
	private Image selectedRowBg, normalRowBg, groupBarBg;

	private Image joinIcon;

	/**
	 * Absolute x of the join marker, at 78% of the form width measured from its left edge.
	 */
	private int joinIconX;

	// loop index shared by the list loops
	private short index;

	/**
	 * Trims the bottom of the clip and offsets the second text line and the tile logo.
	 */
	private int bottomInset = 5;

	public ChatRoomListForm(int x, int y, int width, int height) {
		super(x, y, width, height);
		chatManager = ImController.getInstance();
		serverLink = YbConnection.getInstance();
		rooms = new Vector();
		// Two lines of small bold text; with a 12 px font this gives 24, which becomes 30 when
		// room icons are shown so the icon fits.
		rowHeight = Theme.fontSmallBold.getHeight() << 1;
		if (this.chatManager.visibleRoomIcon && rowHeight < 30)
			rowHeight = 30;

		loadRooms();

		selectedIndex = 0;

		rootMenu = new ViewContainer(0, 0);
		currentMenu = rootMenu;
		loadImages();

		// take the manager's position
		iconX = manager.columnX;
		iconY = manager.rowY;
		joinIcon = TrafficStatusCanvas.createIcon(2);
		// For example, x = 5 and width = 230 give 5 + 230 - 50 = 185.
		joinIconX = x + width - ((width * 22) / 100);
	}
	
	public final void deactivate() {
		super.deactivate();
	}

	/**
	 * Draws the header, the bookmark rows, the room rows, the scrollbar and any open menu while
	 * the form is current; otherwise draws only the logo tile.
	 */
	public final void paint(Graphics g) {
		super.paint(g);

        // Uses the full sizes of both vectors, ignoring collapsed groups; it only decides whether
        // the list section is drawn at all.
        int totalRooms = this.chatManager.bookmarks.size() 
        + rooms.size();
		
		if (isCurrent()) {
			// background
			textX = x + ((width * 5) / 100);
			int clipHeight = height;
			if (frameImage != null)
				g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);

			// clip
			g.setClip(x, y, width, clipHeight - bottomInset);

			// Header band is 21% of the height, and the icon and caption are vertically centred
			// inside it.
			int iconAreaHeight = (height * 21) / 100;
			g.drawImage(icon, x + width - icon.getWidth() - 15, y
					+ ((iconAreaHeight - icon.getHeight()) / 2),
					 Graphics.TOP | Graphics.LEFT);

			g.setFont(Theme.fontLarge);
			g.setColor(theme.getInt("FORM_TITLE_TEXT"));
			g.drawString(caption, textX + 5, y
					+ ((iconAreaHeight - g.getFont().getHeight()) / 2),
					Graphics.TOP | Graphics.LEFT);
			
			if (totalRooms > 0) {
				// clip
				g.setClip(x, y, width - ((width * 5) / 100),
						 clipHeight - bottomInset);
				Object obj = null;
                int contentPageAreaY = (y + ((height * 20) / 100)); // top of the list area
				int contentPageAreaHeight = height - ((height * 20) / 100); // height of the list area
                
                 // scroll one row if the selected item is outside the list area
                int viewportY = scrollOffset + contentPageAreaY
                        + (rowHeight * selectedIndex);
                // Moves at most one row per paint. With y = 0, height = 300 and rowHeight = 30,
                // the list starts at 60, and selectedIndex 8 gives 300; since 330 > 300,
                // scrollOffset becomes -30, and the next paint computes 270 and stops scrolling.
                if (viewportY + rowHeight > height) {
                	scrollOffset -= rowHeight;
                } else if (viewportY < contentPageAreaY) {
                	scrollOffset += rowHeight;
                }

				int rowX = (x + ((width << 2) / 100));
				// Loop bound for bookmark rows; it is reduced to 1 when the group found in an
				// earlier paint is collapsed.
				int groups = this.chatManager.bookmarks.size();
				if (selectedGroup != null && selectedGroup.selected)
					groups = 1;
				index = 0;
				while (index < groups) {
					int currentY = scrollOffset + contentPageAreaY
							+ (rowHeight * index);
					// Rows above the list area are skipped, and the loop stops at the first row
					// starting below the area's bottom.
					if (currentY >= contentPageAreaY) {
						if (currentY > contentPageAreaHeight + contentPageAreaY)
							break;

						obj = this.chatManager.bookmarks.elementAt(index);
						if (obj instanceof ContentPage) {

							ContentPage cpage;

							// variables used during drawing
							int selEntryWidth;

							cpage = (ContentPage) obj;
							selEntryWidth = selectedRowBg.getWidth();
							int x = rowX + 4;

							// selEntryWidth keeps the selected background's width for the
							// highlighted row and takes the normal background's width otherwise,
							// so the icon stays right-aligned to the background actually drawn.
							if (selectedIndex == index) {
								g.drawImage(selectedRowBg, x, currentY,
										 Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(normalRowBg, x, currentY,
										 Graphics.TOP | Graphics.LEFT);
								selEntryWidth = normalRowBg.getWidth();
							}

							// draw the room icon when room icons are enabled
							if (this.chatManager.visibleRoomIcon) {
								// A null or empty url falls back to this cache key so something is
								// still requested.
								String imageUrl = "img_broken";
								if (cpage.url != null && cpage.url.length() > 0)
									imageUrl = cpage.url;

								Image finalImage = ImageCache.getInstance()
										.loadImage(imageUrl, true,
												false);

								if (finalImage != null)
									g.drawImage(finalImage, x + selEntryWidth
											- finalImage.getWidth(), currentY,
											 Graphics.TOP | Graphics.LEFT);
							}

							g.setColor(theme
									.getInt("ROOMLIST_ITEM_BORDER"));

							// The border always uses the selected background's size, whether or
							// not the row is highlighted.
							g.drawRect(x, currentY, selectedRowBg.getWidth(),
									selectedRowBg.getHeight());

							g.setColor(theme
									.getInt("ROOMLIST_ITEM_TEXT_HIGHLIGHTED"));

							g.setFont(Theme.fontSmallBold);
							g.drawString(cpage.name, x + 4, currentY + 1,
									 Graphics.TOP | Graphics.LEFT);

							g.setFont(Theme.fontMono);
							// Second line shows getSize() and id separated by "/", placed at half
							// the row height.
							g.drawString(cpage.getSize() + "/" + cpage.id,
									x + bottomInset + 1, currentY + (rowHeight >> 1) - 2,
									 Graphics.TOP | Graphics.LEFT);

							// draw the join icon for flagged rooms
							if (cpage.joined) {
								g.drawImage(joinIcon, joinIconX,
										currentY
												+ ((rowHeight - joinIcon
														.getHeight()) / 2),
										 Graphics.TOP | Graphics.LEFT);
							}

						} else if (obj instanceof RoomGroup) {
							// Overwrites the shared field; if this group is collapsed, the bound
							// drops to 1, so no later bookmark rows are drawn in this pass.
							selectedGroup = (RoomGroup) obj;
							if (selectedGroup.selected)
								groups = 1;

							g.drawImage(groupBarBg, rowX + 4, currentY,
									 Graphics.TOP | Graphics.LEFT);

							if (selectedIndex == index)
								g.setColor(theme.
										getInt("ROOMLIST_TREEBAR_BORDER_HIGHLIGHTED"));
							else
								g.setColor(theme
										.getInt("ROOMLIST_TREEBAR_BORDER_NORMAL"));

							g.drawRect(rowX + 4, currentY,
									selectedRowBg.getWidth(), selectedRowBg
											.getHeight());

							g.setColor(theme.getInt("ROOMLIST_TREE_TEXT"));

							g.setFont(Theme.fontMediumBold);
							// "-" marks an expanded group and "+" a collapsed one.
							String title = " - ";
							if (selectedGroup.selected) {
								title = " + ";
							}
							// Falls back to the small bold font when the name would overrun the
							// space right of the text start.
							if (g.getFont().stringWidth(selectedGroup.getName()) > width
									- rowX - 8 - 7)
								g.setFont(Theme.fontSmallBold);
							g.drawString(title + selectedGroup.getName(), rowX + 8,
									currentY + 2, Graphics.TOP | Graphics.LEFT);
						}
					}
					index++;
				}

				// Loop bound for room rows; it may drop to 1 inside the loop.
				int roomCount = rooms.size();
				index = 0;
				while (index < roomCount) {
					ContentPage cpage;
					// Room rows follow the bookmark rows, so their row number is offset by groups.
					int currentY = scrollOffset + contentPageAreaY
							+ (rowHeight * (index + groups));
					if (currentY >= contentPageAreaY) {
						if (currentY > contentPageAreaHeight + contentPageAreaY)
							break;

						obj = rooms.elementAt(index);
						if (obj instanceof ContentPage) {
							// variables used during drawing
							int selEntryWidth;
							cpage = (ContentPage) obj;
							selEntryWidth = selectedRowBg.getWidth();
							int x = rowX + 4;
							// Compared on the combined index, matching the split used by the key
							// handlers.
							if (selectedIndex == ((index) + groups)) {
								g.drawImage(selectedRowBg, x, currentY,
										 Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(normalRowBg, x, currentY,
										 Graphics.TOP | Graphics.LEFT);
							}

							// draw the room icon when room icons are enabled
							if (this.chatManager.visibleRoomIcon) {
								String url = "img_broken";
								if (cpage.url != null && cpage.url.length() > 0)
									url = cpage.url;
								
								Image imgroom = ImageCache.getInstance()
										.loadImage(url, false, false);
								if (imgroom != null)
									g.drawImage(imgroom, x + selEntryWidth
											- imgroom.getWidth(), currentY,
											 Graphics.TOP | Graphics.LEFT);
							}

							g.setColor(theme
									.getInt("ROOMLIST_ITEM_BORDER"));

							g.drawRect(x, currentY, selectedRowBg.getWidth(),
									selectedRowBg.getHeight());

							g.setColor(theme
									.getInt("ROOMLIST_ITEM_TEXT_HIGHLIGHTED"));

							g.setFont(Theme.fontSmallBold);

							g.drawString(cpage.name, x + 4, currentY + 1,
									 Graphics.TOP | Graphics.LEFT);

							g.setFont(Theme.fontMono);
							g.drawString(cpage.getSize() + "/" + cpage.id,
									x + bottomInset + 1, currentY + (rowHeight >> 1) - 2,
									 Graphics.TOP | Graphics.LEFT);
							
							// draw the join icon for flagged rooms
							if (cpage.joined) {
								g.drawImage(joinIcon, joinIconX, currentY
										+ ((rowHeight - joinIcon.getHeight()) / 2),
										 Graphics.TOP | Graphics.LEFT);
							}
						} else if (obj instanceof RoomGroup) {
							// The header at rooms index 0 is met first, so collapsing it leaves
							// only the header row and cuts roomCount to 1.
							subGroup = (RoomGroup) obj;
							if (subGroup.selected)
								roomCount = 1;

							g.drawImage(groupBarBg, rowX + 4, currentY,
									 Graphics.TOP | Graphics.LEFT);

							if (selectedIndex == ((index) + groups))
								g.setColor(theme.
										getInt("ROOMLIST_TREEBAR_BORDER_HIGHLIGHTED"));
							else
								g.setColor(theme
										.getInt("ROOMLIST_TREEBAR_BORDER_NORMAL"));

							g.drawRect(rowX + 4, currentY,
									selectedRowBg.getWidth(), selectedRowBg
											.getHeight());

							g.setColor(theme.getInt("ROOMLIST_TREE_TEXT"));

							g.setFont(Theme.fontMediumBold);
							String title = " - ";
							if (subGroup.selected) {
								title = " + ";
							}
							if (g.getFont().stringWidth(
									subGroup.getName()) > width
									- rowX - 8 - 7)
								g.setFont(Theme.fontSmallBold);
							g.drawString(title + subGroup.getName(), rowX + 8,
									currentY + 1, Graphics.TOP | Graphics.LEFT);

						}
					}
					index++;
				}

				g.clipRect(0, 0, manager.screenWidth, manager.screenHeight);

				// draw the scrollbar
				int totalRows = groups + roomCount;
				int barTop = contentPageAreaY;
				int barHeight = contentPageAreaHeight - 3;
				// Thumb top is proportional to the selection. With barHeight 237, 10 rows and
				// selectedIndex 3, it starts 71 px below barTop and is 23 px tall; totalRows is at
				// least 1 because rooms always holds the header.
				int scrollStartY = barTop + (selectedIndex * barHeight)
						/ totalRows;
				int scrollThumbHeight = (barHeight / totalRows);
				int scrollbarWidth = 7;
				// Right-aligned with a 4% margin plus 5 px.
				int scrollbarX = x + width - scrollbarWidth
						- ((width << 2) / 100) - 5;

				// Background fill
				g.setColor(theme.getInt("SCROLLBAR_FILL"));
				g.fillRect(scrollbarX, barTop, scrollbarWidth, barHeight);

				GraphicsUtil.fillGradientRect(scrollbarX,
						scrollStartY, scrollbarWidth,
						scrollThumbHeight,
						theme.getInt("SCROLLBAR_FILL_GRAD1"),
						theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);

				g.setClip(0, 0, manager.screenWidth, manager.screenHeight);

				// Drawn after the list so the menu overlays the rows.
				if (menuOpen)
					drawMenu(g, x + bottomInset, null);
			}
			g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
		} else {
			// take the manager's position
			iconX = manager.columnX;
			iconY = manager.rowY;

			// Takes the manager's next free slot, and advanceColumn moves the slot on for the next
			// item.
			setPosition(iconX, iconY);
			manager.advanceColumn();

			// make our component smaller
			setSize(40, 40);

			// draw only the logo
            g.drawImage(icon, x + bottomInset + 3, y + bottomInset + 3,
                     Graphics.TOP | Graphics.LEFT);
		}
		super.deactivate();
	}

	/**
	 * Left and right keys act only inside the menu: back to the parent menu or into the selected
	 * entry.
	 */
	public final void onLeftKey() {
		if (menuOpen) {
			goToParentMenu();
		} 
	}


	public final void onRightKey() {
		if (menuOpen) {
			activateSelected();
		}
	}

	public final void onUpKey() {
		if (!menuOpen) {
			// Stops at the first row.
			if (selectedIndex != 0)
				selectedIndex--;
		} else {
			selectPrevious();
		}
	}

	public final void onDownKey() {
		if (!menuOpen) {
			// Uses the same collapsed counts as paint, so the selection cannot move past the last
			// visible row.
			int groupcount = this.chatManager.bookmarks.size();
			if (selectedGroup != null && selectedGroup.selected)
				groupcount = 1;
			int roomcount = rooms.size();
			if (subGroup != null && subGroup.selected)
				roomcount = 1;
			int totalRooms = roomcount + groupcount;
			if (selectedIndex < totalRooms - 1)
				selectedIndex++;
		} else {
			selectNext();
		}
	}

	public final void onFireKey() {
		if (menuOpen) {
			confirmSelection();
			return;
		}

		int groupcount = this.chatManager.bookmarks.size();
		if (selectedGroup != null && selectedGroup.selected)
			groupcount = 1;
		Object obj = null;
		// With 3 bookmarks, selectedIndex 4 maps to rooms element 1; if the bookmark group is
		// collapsed, groupcount is 1 and index 1 maps to rooms element 0.
		if (selectedIndex > groupcount - 1)
			obj = rooms.elementAt(selectedIndex - groupcount);
		else {
			obj = this.chatManager.bookmarks.elementAt(selectedIndex);
		}
		if (obj instanceof ContentPage) {
			ContentPage room = (ContentPage) obj;
			String roomName = room.name;
			// An unjoined room sends a join request; a joined one switches to its chat view.
			if (!room.joined) {
				joinRoom(roomName);
			} else {
				focusRoom(room);
			}
		} else if (obj instanceof RoomGroup) {
			RoomGroup group = (RoomGroup) obj;
			// Flips collapse; the next paint and the key handlers use the new counts.
			group.selected = !group.selected;
		}

	}

	/*
	 * Join a new room
	 */
	private void joinRoom(String room) {
		// Sends the join request first, then shows the status text.
		serverLink.joinChat(room);
		chatManager.showStatusMessage("Joining " + room);
	}

	/**
	 * Before opening the menu, relabels child 5 as remove-bookmark for a bookmarked room,
	 * add-bookmark for a listed room, or disables it for a group row.
	 */
	public final void onLeftSoftKey() {
		if (menuOpen) {
			confirmSelection();
			return;
		}
		int groupcount = this.chatManager.bookmarks.size();
		if (selectedGroup != null && selectedGroup.selected)
			groupcount = 1;
		if (selectedIndex < groupcount) {
			Object obj = this.chatManager.bookmarks.elementAt(selectedIndex);
			MenuItem bookmark = rootMenu.getChild(5);
			if (obj instanceof ContentPage) {
				bookmark.enabled = true;
				bookmark.value = "unbookmark";
				bookmark.label = "Remove Bookmark";
			} else
				bookmark.enabled = false;
		} else {
			Object obj = rooms.elementAt(selectedIndex - groupcount);
			MenuItem bookmark = rootMenu.getChild(5);
			if (obj instanceof ContentPage) {
				bookmark.enabled = true;
				bookmark.value = "bookmark";
				bookmark.label = "Bookmark Room";
			} else
				bookmark.enabled = false;

		}
		openMenu();
	}

	public final void onRightSoftKey() {
		if (menuOpen) {
			closeMenu();
			return;
		}
		// With no menu open, the soft key closes the form.
		close();
	}

	public final void loadImages() {
		frameImage = ImageCache.getInstance().loadImage("frameImage", false, true);

		// The cap keeps row images no wider than 235 px on large screens.
		int screenWidth = manager.screenWidth - 5;

		// cap at 235
		if (screenWidth > 235)
			screenWidth = 235;

		// Recomputed here because the "roomicon" action changes visibleRoomIcon and then calls
		// this method.
		rowHeight = Theme.fontSmallBold.getHeight() << 1;
		if (this.chatManager.visibleRoomIcon && rowHeight < 30)
			rowHeight = 30;

		// Row images are 18% narrower than the capped width: 235 gives 235 - 42 = 193 px wide and
		// rowHeight - 4 tall.
		groupBarBg = GraphicsUtil.createShadedImage(
				screenWidth - ((screenWidth * 18) / 100), rowHeight - 4,
				0xF0F0F, 0xAFACAA);

		selectedRowBg = GraphicsUtil.createShadedImage(screenWidth
				- ((screenWidth * 18) / 100), rowHeight - 4, theme
				.getInt("HIGHLIGHT_GRAD1"), theme.getInt("HIGHLIGHT_GRAD2"));

		normalRowBg = GraphicsUtil.createShadedImage(screenWidth
				- ((screenWidth * 18) / 100), rowHeight - 4, theme
				.getInt("NORMAL_GRAD1"), theme.getInt("NORMAL_GRAD2"));
	}

	public final void onRemove() {
		enabled = false;
	}

	public final void onScreenSizeChanged() {
	}

	public final void onKeyPressed(int keyCode) {
	}

	public final void onFocusGained() {
		// On a 240x320 screen this gives 230x310 at position 5,5, and joinIconX becomes 185.
		int idealWidth = manager.screenWidth - 10;
		int idealHeight = manager.screenHeight - 10;
		if (idealWidth > 230)
			idealWidth = 230;
		if (idealHeight > 310)
			idealHeight = 310;

		// A frame image taller than the ideal height sets both dimensions instead.
		if (frameImage.getHeight() > idealHeight) {
			idealWidth = frameImage.getWidth();
			idealHeight = frameImage.getHeight();
		}

		// set a size for our form
		setSize(idealWidth, idealHeight);
		int xPos = (manager.screenWidth - idealWidth) / 2;
		int yPos = (manager.screenHeight - idealHeight) / 2;
		setPosition(xPos, yPos);
		joinIconX = xPos + idealWidth - ((idealWidth * 22) / 100);
	}

	public final void onFocusLost() {
		// take the manager's position
		iconX = manager.columnX;
		iconY = manager.rowY;

		setPosition(iconX, iconY);
		// make our component smaller
		setSize(40, 40);
	}

	public final void loadRooms() {
		Object obj;
		// A fresh vector and a new header group are made on each call, so earlier rows and the
		// previous header object are replaced.
		rooms = new Vector();
		int size = MessageStore.getInstance().groupList.size();
		for (index = 0; index < size; index++) {
			obj = MessageStore.getInstance().groupList
					.elementAt(index);
			rooms.addElement(obj);
		}

		RoomGroup group = new RoomGroup();
		group.setName("General Rooms");
		// Inserted at 0 so the header is the first room row.
		rooms.insertElementAt(group, 0);
	}

	public final void focusRoom(ContentPage room) {
		this.chatManager.showChatRoom();
		Vector v = MessageStore.getInstance().getGroups();
		int roomIndex = v.indexOf(room);
		ChatRoomCanvas roomCanvas = (ChatRoomCanvas) manager
				.getItem("ChatRoomCanvas");
		// The selection is set only when the canvas exists and the room is in the store's list.
		if (roomCanvas != null & roomIndex != -1) {
			roomCanvas.selectedRoom = roomIndex;
		}
	}

	/*
	 * Override the onItemSelected event handler
	 */
	public final void onItemSelected(MenuItem item) {
		// The menu is closed before any action runs, so actions that open another screen start
		// with the menu shut.
		closeMenu();

		String action = item.value;
		if (action.equals("close")) {
			close();
		} else if (action.equals("refresh")) {
			// refresh our list
			ImController.refreshAllChats();

		} else if (action.equals("join")) {
			int groupcount = this.chatManager.bookmarks.size();
			if (selectedGroup != null && selectedGroup.selected)
				groupcount = 1;
			Object obj = null;
			// Same bookmark/room index split as onFireKey.
			if (selectedIndex > groupcount - 1)
				obj = rooms.elementAt(selectedIndex - groupcount);
			else {
				obj = this.chatManager.bookmarks.elementAt(selectedIndex);
			}
			if (obj instanceof ContentPage) {
				ContentPage room = (ContentPage) obj;
				joinRoom(room.name);
			}

		} else if (action.equals("search")) {
			this.chatManager.showSearchChatRoom();
		} else if (action.equals("create")) {
			this.chatManager.showCreateRoom();
		} else if (action.equals("change")) {
			this.chatManager.showChangeAlias(serverLink.alias);
		} else if (action.equals("bookmark")) {
			int groupcount = this.chatManager.bookmarks.size();
			if (selectedGroup != null && selectedGroup.selected)
				groupcount = 1;
			// The item carries "bookmark" only when onLeftSoftKey found a room ContentPage at the
			// selection, so the selection lies in rooms here.
			ContentPage room = (ContentPage) rooms.elementAt(selectedIndex
					- groupcount);
			this.chatManager.addBookmark(room.name);
		} else if (action.equals("unbookmark")) {
			// Reached only through the "unbookmark" value, which onLeftSoftKey sets when the
			// selection is a bookmarked ContentPage.
			ContentPage room = (ContentPage) this.chatManager.bookmarks
					.elementAt(selectedIndex);
			this.chatManager.removeBookmark(room.name);
		} else if (action.equals("entranceMsg")) {
			this.chatManager.showGenericForm("create entrance msg", "Enterance Message"
					, "chatentrancemsg", "serves as entrance msg when you enter a room");
		} else if (action.equals("list")) {
			// Sends the room list request as a raw pipe-delimited command.
			this.chatManager.imSession.sendString("CHAT|LIST2|");
		} else if (action.equals("togglefast")) {
			// Flips fastChat and reports the new state in an alert before calling setChatRoomFlag.
			if (this.chatManager.fastChat) {
				this.chatManager.fastChat = false;
				chatManager.showAlert("", "Toggle fast chat disable", 0);
			} else {
				this.chatManager.fastChat = true;
				chatManager.showAlert("", "Toggle fast chat enable", 0);
			}
			this.chatManager.setChatRoomFlag(1);
		} else if (action.equals("roompage")) {
			chatManager.showStatusMessage("Getting Room Info ...");
			int groupcount = this.chatManager.bookmarks.size();
			if (selectedGroup != null && selectedGroup.selected)
				groupcount = 1;
			Object obj = null;
			if (selectedIndex > groupcount - 1)
				obj = rooms.elementAt(selectedIndex - groupcount);
			else {
				obj = this.chatManager.bookmarks.elementAt(selectedIndex);
			}
			if (obj instanceof ContentPage) {
				ContentPage room = (ContentPage) obj;
				this.chatManager.imSession.sendString("CHAT|PAGE2|" + room.name + "|");
			}
		} else if (action.equals("roomicon")) {
			if (this.chatManager.visibleRoomIcon) {
				this.chatManager.visibleRoomIcon = false;
				chatManager.showAlert("", "Room Icons Disabled", 0);
			} else {
				this.chatManager.visibleRoomIcon = true;
				chatManager.showAlert("", "Room Icons Enabled", 0);
			}
			this.chatManager.setChatRoomFlag(0);
			// Reloads images because row height and row backgrounds depend on visibleRoomIcon.
			loadImages();
		} else if (action.equals("refreshroom")) {
			int groupcount = this.chatManager.bookmarks.size();
			if (selectedGroup != null && selectedGroup.selected)
				groupcount = 1;
			// Records whether the selection came from the bookmarks, since only those get their
			// stored record deleted.
			boolean bookmark = false;
			Object obj = null;
			if (selectedIndex > groupcount - 1)
				obj = rooms.elementAt(selectedIndex - groupcount);
			else {
				obj = this.chatManager.bookmarks.elementAt(selectedIndex);
				bookmark = true;
			}
			if (obj instanceof ContentPage) {
				ContentPage room = (ContentPage) obj;
				String url = room.url;
				if (bookmark) 
					RecordStoreCache.getInstance().deleteRecord("FileSystem", url);
				// Drops the cached icon so the next paint loads it again after the refresh command
				// is sent.
				ImageCache.getInstance().removeImage(url);
				this.chatManager.imSession.sendString("CHAT|REFRESH|" + room.name + "|");
			}
		}
	}

	private void close() {
		// Removes this form from the manager by its title and gives focus to the last remaining
		// item.
		manager.removeItem(title, true);
		manager.focusLastItem();
	}

	public final void onThemeChanged() {
	}
}
