/*
 * A framed, scrollable list screen that draws its rows in one of several layouts and routes key
 * presses and menu choices to the IM controller. paint lays out the header, body, rows and
 * scrollbar from the current geometry, starting at topIndex. It also caches itemCount and can
 * advance topIndex so the selected row stays visible. The key handlers only move selectedIndex,
 * topIndex and scrollOffset, so the view catches up on the next paint. Fire and menu actions are
 * dispatched on the screen's title string, so one class serves several distinct lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ListScreen extends MenuScreen implements CommandListener 
{
	ImController controller;
    public int selectedIndex;
    private int itemCount;
    private int headerHeight, listX;
    public int bodyHeight;
    private int contentWidth;
    private int scrollOffset = 0;
    private int textX;
    private boolean scrolling = false;
    public Vector items;
    private Vector images = new Vector();
    private int firstVisible;
    /**
     * Index of the first row drawn; paint may move it forward, while onUpKey moves it back.
     */
    public int topIndex;
    private int listType;
    public static int MODE_TEXT = 0;
    public static int MODE_IMAGE = 1;
	public static int MODE_CHECKBOX = 2;
	public static int MODE_MULTILINE = 3;
	private static int MODE_CHECKBOX_IMAGE = 5;
	public static int MODE_IMAGE_MULTILINE = 6;
	
	/**
	 * When true, each row draws every string in item.options on its own line; otherwise it draws
	 * item.id, plus a hint line in the multiline modes.
	 */
	public boolean multiLineText = true;
	public String caption2;
	
	private TextBox addGroupBox;
	
    private int gap = 5;
    private String currentText = "";
    private String[] currentLines;
    
    public ListScreen(int px, int py, int pwidth, int pheight) 
    {
    	// initialize must run before activate, because it creates the item vector and the root
    	// menu that the rest of the screen uses.
    	super(px, py, pwidth, pheight);
		initialize();
		activate();
    }

    public void paint(Graphics g) 
    {
    	// Layout values are recomputed on every paint, so a size change takes effect on the next
    	// redraw.
    	super.paint(g);
		
		textX = 10;
		headerHeight = 20;
		listX = 5 + x;
		contentWidth = width - 17;
		bodyHeight = height - 23;
    	
		firstVisible = topIndex;

		// draw header
		g.setColor(theme.getInt("LIST_HEADER_FILL"));
		g.fillRoundRect(x + 1, y + 1, width - 2, headerHeight, 5, 5);
		g.fillRect(x + 1, y + headerHeight, 5, bodyHeight);
		g.fillRect(x + width - 5 - 1, y + headerHeight, 5, bodyHeight);
		g.fillRect(x + 1, y + height - 4, width - 2, 5);
		g.setColor(theme.getInt("LIST_HEADER_BORDER"));
		g.drawRoundRect(x + 1, y + 1, width - 2, bodyHeight + headerHeight + 4, 5, 5);
		
		// draw content
		g.setColor(theme.getInt("LIST_BODY_FILL"));
		g.fillRect(listX, y + headerHeight, contentWidth + 7, bodyHeight);
		
		// This is the only place itemCount is set, so the key handlers bound the selection by the
		// count from the last paint.
		itemCount = items.size();
		
		g.setClip(listX, y + headerHeight, contentWidth, bodyHeight);
		g.setFont(Theme.fontMono);
		int itemHeight = g.getFont().getHeight();
		// Row height is at least 13 pixels, whatever the mono font's height.
		if (itemHeight <= 13)
		{
	        itemHeight = 13;
		}

        // Image and multiline rows use a double-height row, so a 13-pixel base becomes 26.
        if (listType == MODE_IMAGE || listType == MODE_IMAGE_MULTILINE)
		{
        	itemHeight = itemHeight << 1;
		}
		else if (listType == MODE_MULTILINE)
		{
			itemHeight = itemHeight << 1;
		}
		else if(listType == MODE_CHECKBOX_IMAGE && itemCount > 0)
		{
			// For check boxes with images, the first item's height sets the minimum for every row.
			int h = ((Item)items.elementAt(0)).getItemHeight();
			if(itemHeight < h)
				itemHeight = h;
		}
	
		int rowY;
		if (itemCount > 0)
		{
			int lines = 1;
			int currentHeight = headerHeight;
			rowY = scrollOffset + y + currentHeight;
			int i;
			for (i = topIndex; i < itemCount; i++)
			{
				Item item = (Item) items.elementAt(i);
				if (listType == MODE_IMAGE || listType == MODE_IMAGE_MULTILINE)
				{
					int h = item.getItemHeight();
					if(itemHeight < h)
						itemHeight = h;
				}
				// In single-text mode, lines keeps its previous value, which starts at 1.
				if (multiLineText)
				{
					currentLines = item.options;
					lines = currentLines.length;
				}
				else
				{
					currentText = item.id;
				}
				if (selectedIndex == i)
				{
					// If the selected row would end below the screen, the list top moves down by
					// one and drawing restarts. i is set to the old top so that the loop increment
					// lands on the new one.
					if ((rowY + (lines * itemHeight)) > y + height)
					{
						if (topIndex != selectedIndex)
						{
							// restart drawing from the next top item
							rowY = scrollOffset + y + headerHeight;
							i = topIndex;
							topIndex++;
							g.setColor(theme.getInt("LIST_BODY_FILL"));
							g.fillRect(listX, y + headerHeight, contentWidth, bodyHeight);
							continue;
						}
						else
						{
							scrolling = true;
						}
					}
					else
					{
						scrollOffset = 0;
						scrolling = false;
					}
					scrolling = false;
				}
				int h = (lines * itemHeight);
				if (selectedIndex == i)
				{
					GraphicsUtil.fillGradientRect(listX, rowY, width, h, theme.getInt("HIGHLIGHT_GRAD1"), theme.getInt("HIGHLIGHT_GRAD2"), 5, g);
				}
				else
				{
					// Unselected rows alternate fills by absolute index, so the stripes do not
					// shift as the list scrolls.
					if (i % 2 == 0)
					{
						g.setColor(theme.getInt("LIST_ITEM_FILL_HIGHLIGHTED_EVEN"));
					}
					else
					{
						g.setColor(theme.getInt("LIST_ITEM_FILL_HIGHLIGHTED_ODD"));
					}
					g.fillRect(listX, rowY, width, h);
				}

				currentHeight = rowY;
				textX = 12;
				if (listType == MODE_IMAGE || listType == MODE_IMAGE_MULTILINE)
				{
					Image img = null;
					img = (Image)item.image;
					// Items without an attached image fall back to loading one through the image
					// cache, keyed by item.text.
					if(item.image == null)
						img = getImage(item.text);
					if (img != null)
					{
						g.drawImage(img, x + 10, currentHeight, Graphics.TOP | Graphics.LEFT);
						textX = img.getWidth() + gap + listX;
					}
				}
				else if (listType == MODE_CHECKBOX)
				{
					int w = itemHeight - 4;
					g.setColor(theme.getInt("LIST_CHECKBOX_FILL"));
					g.drawRect(textX, currentHeight + 2, w, w);
					// Check-box modes require every item to be a RoomMemberItem, or the cast
					// fails.
					if (((RoomMemberItem)item).checked)
					{
						g.setColor(theme.getInt("LIST_CHECKBOX_INSIDE_FILL"));
						g.fillRect(textX + 2, currentHeight + 4, w - 3, w - 3);
					}
					textX = textX + gap + w;					
				}
				else if(listType == MODE_CHECKBOX_IMAGE)
				{
					int w = itemHeight - 4;
					g.setColor(theme.getInt("LIST_CHECKBOX_FILL"));
					g.drawRect(textX, currentHeight + 2, w, w);
					if (((RoomMemberItem)item).checked)
					{
						g.setColor(theme.getInt("LIST_CHECKBOX_INSIDE_FILL"));
						g.fillRect(textX + 2, currentHeight + 4, w - 3, w - 3);
					}
					textX = textX + gap + w;
					Image image = (Image)item.image;
					if(image != null)
					{
						g.drawImage(image, textX, currentHeight, Graphics.TOP | Graphics.LEFT);
						textX = textX + image.getWidth() + gap;
					}
				}
				g.setFont(Theme.fontMono);
				g.setColor(theme.getInt("LIST_ITEM_TEXT"));
				if (multiLineText)
				{
					int cy = currentHeight;
					for (int line = 0; line < lines; line++)
					{
						g.drawString(currentLines[line], textX, cy, Graphics.TOP | Graphics.LEFT);
						cy += itemHeight;
					}
				}
				else
				{
					g.drawString(currentText, textX, currentHeight, Graphics.TOP | Graphics.LEFT);
					// The hint line starts half a row below the first line; with a 26-pixel row it
					// sits 13 pixels lower.
					if(listType == MODE_MULTILINE || listType == MODE_IMAGE_MULTILINE)
						g.drawString(getItemText(i), textX, currentHeight+itemHeight-(itemHeight/2), Graphics.TOP | Graphics.LEFT);
				}

				rowY += h;
				firstVisible = i;
				// Drawing stops after the first row that crosses the bottom edge, so firstVisible
				// ends as the last row drawn.
				if (rowY > y + height)
				{
					break;
				}
			}
			
			// If the selection lies below the last drawn row, topIndex jumps ahead for the next
			// paint. For example, with firstVisible 7 and selectedIndex 9, topIndex grows by 3.
			if (selectedIndex > firstVisible)
			{
				int prev = firstVisible - selectedIndex;
				firstVisible += (-prev);
				topIndex += 1 + (-prev);
			}
			
			
			// draw scroller pos
			g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
			int sbh = bodyHeight - 2;
			int sbw = 5;
			// The thumb position and size come from integer division over the bar height. With a
			// 100-pixel bar, 10 items and selection 3, the thumb starts 30 pixels down and is 10
			// pixels tall. itemCount is nonzero in this branch.
			int scrollpos = selectedIndex * sbh / itemCount;
			int scrollheight = (sbh / itemCount);
			g.setColor(theme.getInt("SCROLLBAR_FILL"));
			g.fillRect(x + width - 10 - 2, y + headerHeight, 7, bodyHeight);
			GraphicsUtil.fillGradientRect(x + width - 9 - 2, y + headerHeight + scrollpos, sbw, scrollheight, theme.getInt("SCROLLBAR_FILL_GRAD1"), theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
        }
		else
		{
			g.setFont(font);
			g.setColor(0);
			String msg = "Empty List";
			int textWidth = g.getFont().stringWidth(msg);
			g.drawString(msg,
					x + (width - textWidth)/2,
					y + ((height-y)/2), Graphics.TOP | Graphics.LEFT);

		}
		g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
		
		// A screen marked finished removes itself during its own paint and hands focus back to the
		// previous item.
		if(finished)
		{
			manager.removeItem(title, true);
			manager.focusLastItem();
		}
		else 
		{
			g.setColor(theme.getInt("LIST_INFO_TEXT"));
			g.drawString(caption, x + 5, y + 4, Graphics.TOP | Graphics.LEFT);
		}
		// The menu is drawn last so that it overlays the list.
		if(menuOpen)
			drawMenu(g, x, null);
    }

    public Image getImage(String filename)
	{
		// The cache is checked first, then resources, then the record store; http names are queued
		// for download.
		return ImageCache.getInstance().loadImage(filename, false, true);
	}
	
	public final void onLeftKey() 
	{
        if(menuOpen)
			goToParentMenu();
	}
	
	public final void onRightKey() 
	{
    	if(menuOpen)
			activateSelected();
	}

    public final void onUpKey() 
    {
    	if(menuOpen)
			selectPrevious();
		else if (selectedIndex > 0)
		{
			// While a tall selected row is being scrolled, each press moves it back by one font
			// line. Once the offset reaches 0, scrolling is cleared and the call repeats to move
			// the selection itself.
			if (scrolling)
			{
				if (scrollOffset < 0)
				{
					scrollOffset += Theme.fontMono.getHeight();
				}
				else
				{
					scrolling = false;
					onUpKey();
				}
			}
			else if (itemCount > 0)
			{
				selectedIndex--;
				// Moving above the top row pulls the top up to the selection, so the selection
				// stays visible.
				if (selectedIndex < topIndex)
				{
					topIndex = selectedIndex;
				}
			}

		}
    }

    /**
     * Moving down never changes topIndex here; paint advances it when the selection falls off the
     * screen.
     */
    public final void onDownKey() 
    {
		if(menuOpen)
			selectNext();
		else if (scrolling)
		{
			scrollOffset -= Theme.fontMono.getHeight();
		}
		else if (selectedIndex < itemCount - 1)
		{
			selectedIndex++;
		}
    }

	public void onFireKey()
	{
		if(menuOpen)
			confirmSelection();
		else
		{
			if(itemCount > 0)
			{
				// The fire action depends on which list this screen is. Check and ignore lists
				// just toggle the selected row's checked flag.
				if(title.equals("LogOffList"))
				{
					Item item = (Item)items.elementAt(selectedIndex);
					String username = item.id;
					controller.showDialog(1, "Do you really want to logout from "+username, username, 7);//logout from the Im account
				}
				else if(title.equals("OtherIMList"))
				{
					final ImAccount acc = controller.getImAccount(selectedIndex);
					controller.showAddedLogin(acc);
					finished = true;
				}
				else if(title.equals("CheckList"))
				{
					RoomMemberItem item = (RoomMemberItem)items.elementAt(selectedIndex);
					item.checked = !item.checked;
				}
				else if(title.equals("IgnoreList"))
				{
					RoomMemberItem item = (RoomMemberItem)items.elementAt(selectedIndex);
					item.checked = !item.checked;
				}
				else if(title.equals("PhotoHisList"))
				{
					Item item = (Item)items.elementAt(selectedIndex);
					controller.showDialog(1, "Would you like to view it?", item.label2, 16);
				}
				else if(title.equals("ChatHisList"))
				{
					final Item item = (Item)items.elementAt(selectedIndex);
					openChat(item.label2);
				}
				else if(title.equals("ThemeList"))
				{
					Item item = (Item)items.elementAt(selectedIndex);
					controller.changeTheme(item.label2);
				}
			}
		}
	}

	public void onRemove()
	{
	    enabled = false;
	}

	public void onLeftSoftKey()
	{
		if (menuOpen)
		{
			confirmSelection();
		}
		else
		{
			openMenu();
		}
	}

	public final void dismiss()
	{
		manager.removeItem(title, true);
	}

	public final void onThemeChanged()
	{
	}

	public final void onFocusGained()
	{
	}

    public void onRightSoftKey()
	{
		if (menuOpen)
		{
			closeMenu();
		}
		else
		{
			manager.removeItem(title, true);
			manager.focusLastItem();
		}
	}
	
	public final void onScreenSizeChanged()
	{
	}
    
	public final void onFocusLost()
	{
	}
	
	/**
	 * The menu is closed first. On an empty list, only "close" is honoured, because every other
	 * action reads the selected item.
	 */
	public void onItemSelected(MenuItem menuItem)
	{
		closeMenu();
		String action = menuItem.value;
		if(itemCount > 0)		
		{
			if(title.equals("OtherIMList"))
			{
				if(action.equals("LoginOIM"))
				{
					final ImAccount acc = controller.getImAccount(selectedIndex);
					controller.showAddedLogin(acc);
					finished = true;
				}
				else if(action.equals("AddOIM"))
				{
					controller.showAddOtherIMCanvas();
					finished = true;
				}
				else if(action.equals("DelOIM"))
				{
					controller.removeImAccount(selectedIndex);
					finished = true;
				}
				else if(action.equals("EditOIM"))
				{
					manager.focusLastItem();
				}
			}
			else if(title.equals("LogOffList"))
			{
				if(action.equals("LogoutIM"))
				{
					String username = ((Item)items.elementAt(selectedIndex)).id;
					controller.showDialog(1, "Do you really want to logout from "+username, username, 7);//logout from the Im account
				}
			}
			else if(title.equals("CheckList"))
			{
				if(action.equals("set"))
				{
					ImController.getInstance().handleListSelection(this);
				}
				else if(action.equals("close"))
				{
					manager.removeItem(title, active);
					manager.focusLastItem();
				}
				else if(action.equals("addGroup"))
				{
					// The add-group text box is built once and reused with its text cleared; its
					// listener is reset each time it is shown.
					if(addGroupBox == null)
					{
						addGroupBox = new TextBox("Add group", "", 10, TextField.ANY);
						addGroupBox.addCommand(new Command("Ok", "Ok", Command.OK, 1));
						addGroupBox.addCommand(new Command("Back", "Back", Command.BACK, 1));					
					}
					else
					{
						addGroupBox.setString("");
					}
					addGroupBox.setCommandListener(this);
					controller.showScreen(addGroupBox);
				}
				else if(action.equals("createmsg"))
				{
					ImController.getInstance().handleListSelection(this);
				}
				else if(action.equals("invite"))
				{
					ImController.getInstance().handleListSelection(this);
				}
			}
			else if(title.equals("IgnoreList"))
			{
				if(action.equals("remove"))
				{
					ImController.getInstance().handleListSelection(this);
				}
				else if(action.equals("close"))
				{
					manager.removeItem(title, active);
					manager.focusLastItem();
				}
			}
			else if(title.equals("PhotoHisList"))
			{
				if(action.equals("view"))
				{
					Item item = (Item)items.elementAt(selectedIndex);
					controller.showDialog(1, "Would you like to view it?", item.label2, 16);
				}
				else if(action.equals("close"))
				{
					manager.removeItem(title, true);					
					manager.focusLastItem();
				}
				else if(action.equals("clear"))
				{
					controller.showDialog(1, "Would you like to clear all Photo History?", title, 18);
				}
			}
			else if(title.equals("ChatHisList"))
			{
				if(action.equals("view"))
				{
					Item item = (Item)items.elementAt(selectedIndex);
					openChat(item.label2);					
				}
				else if(action.equals("close"))
				{
					manager.removeItem(title, true);
					manager.focusLastItem();
				}
				else if(action.equals("clear"))
				{
					Item item = (Item)items.elementAt(selectedIndex);
					controller.showDialog(1, "Would you like to clear "+item.id+" chat history ?", item.label2, 19);
				}
				else if(action.equals("clearAll"))
				{
					controller.showDialog(1, "Would you like to clear All your chat history ?", title, 20);
				}
			}
			else if (title.equals("ThemeList"))
			{
				Item item = (Item)items.elementAt(selectedIndex);
				final String themeName = item.label2;
				if(action.equals("close"))
				{
					manager.removeItem(title, true);
					manager.focusLastItem();
				}
				else if(action.equals("set"))
				{
					controller.changeTheme(themeName);
				}
				else if(action.equals("delete"))
				{
					// The theme named "default" is never passed on for deletion.
					if(!themeName.equals("default"))
					{
						controller.deleteTheme(themeName, selectedIndex);
					}
				}
			}
			else
				this.manager.focusLastItem();
		}
		else
		{
			if(action.equals("close"))
			{
				manager.removeItem(title, true);
				manager.focusLastItem();
			}
		}
	}
	
	public final void onKeyPressed(int keyCode)
	{
	}
	
	/**
	 * Resets the selection and the top row to 0 and replaces any earlier items with an empty
	 * vector.
	 */
	public void initialize()
    {
    	controller = ImController.getInstance();
		selectedIndex = 0;
		topIndex = 0;
		rootMenu = new ViewContainer(0, 0);
		currentMenu = rootMenu;
		items = new Vector();
    }
	
	public final void addItem(Item item)
	{
		if (items == null)
		{
			items = new Vector();
        }
		items.addElement(item);
    }
	
	/**
	 * Wraps the text as a one-element options array, so it renders as a single line in
	 * multiLineText mode.
	 */
	public final void addLine(String txt)
	{
		String[] lines = new String[1];
		lines[0] = txt;
		Item item = new Item(txt, null, 0);
		item.options = lines;
		addItem(item);
	}
	
	/**
	 * The image is always appended to the images vector, but in multiLineText mode it is not
	 * attached to the row item.
	 */
	public final void addItemWithImage(String str, Image img, String cmd)
	{
		images.addElement(img);
		if(multiLineText)
		{
			addLine(str);
		}
		else
		{
			Item item = new Item(str, img, cmd, 0);
			addItem(item);
		}
	}
	
	public final void setItems(Vector itms)
	{
		items = itms;
	}
	
    public final void setListType(int listtype)
    {
		listType = listtype;
		// Image layouts start with a fresh images vector, which drops any images added earlier.
		if (listType == MODE_IMAGE)
		{
            images = new Vector();
            textX = 10;
        }
		else if(listType == MODE_CHECKBOX)
		{
			textX = gap << 2;
		}
		else if(listType == MODE_CHECKBOX_IMAGE)
		{
			images = new Vector();
            textX = 10;
        }
    }
    
    public final int getListType()
    {
        return listType;
    }
    
    public String getItemText(int index) 
	{
		// Requires the item at index to be a ListItem; its hint is the second line shown in the
		// multiline modes.
		return ((ListItem)items.elementAt(index)).getHint();
	}
		
    public final void clearItems()
    {
		// Empties the list and selects the first row; topIndex is left unchanged.
		items.removeAllElements();
		selectedIndex = 0;
    }


	/**
	 * Finds or creates the conversation and opens the chat canvas on it. If that conversation has
	 * a status, it is marked read and the ticker is refreshed. Finally the history is synced with
	 * the server.
	 */
	private void openChat(String chatpartnername)
	{
		FieldGroup hst = MessageStore.getInstance().getOrCreateConversation(chatpartnername, "");
		int index = MessageStore.getInstance().indexOfConversation(hst);
		controller.showChatCanvas();
		MenuScreen scr = manager.getItem("ChatCanvas");
		if(scr != null)
			((ChatCanvas)manager.getItem("ChatCanvas")).selectedIndex = index;
		if(MessageStore.getInstance().hasStatus(chatpartnername))
		{
			MessageStore.getInstance().markRead(chatpartnername);
			ImController.getInstance().updateChatTicker();
		}
		controller.syncChatHistory(chatpartnername);
	}

	public void commandAction(Command cmd, Displayable disp)
	{
		// Only the add-group text box is handled. Ok with a non-empty name adds the group to the
		// roster store and appends a row for it, and both Ok and Back return to full screen.
		if(disp instanceof TextBox)
		{
			if(cmd.getCommandType() == Command.OK)
			{
				if(cmd.getLabel().equals("Ok"))
				{
					String str = addGroupBox.getString();
					if(!str.equals(""))
					{
						RosterList group = RosterStore.getInstance().addGroup(str);
						RoomMemberItem item = new RoomMemberItem(group.title, null, 0);
						items.addElement(item);
					}
					controller.enterFullScreen();
				}
			}
			else if(cmd.getCommandType() == Command.BACK)
				controller.enterFullScreen();
		}
	}
}
