package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single registry of screens. itemsByName and itemList hold every added screen, with itemList in
 * paint order. itemNames and itemsByKey hold only keys added as enabled, and those feed getItems
 * and focusLastItem.
 */
public final class GraphicsManager {
	private MainCanvas canvas;

	public Hashtable itemsByName = new Hashtable();
	private Vector itemList = new Vector();
	public Vector itemNames = new Vector();
	private Hashtable itemsByKey = new Hashtable();

	public int screenHeight;
	public int screenWidth;
    
	public String focusName;
	public long focusTime;
	public boolean abortPaint;

	public Vector messageQueue = new Vector();
    public Vector statusTickers = new Vector();
    public Vector chatTickers = new Vector();
    public Vector adTickers = new Vector();

	public int columnX = 10;
	public int rowY = 10;

	public String statusText = "";
	private MenuItem menu = null;

	public boolean showClock;

	public int animationFrame = 0;
	private int frameTick = 0;

	public boolean keyLockEnabled = true;

	private static GraphicsManager instance;

	/**
	 * Created on first call. setCanvas must run before any method that reaches the canvas.
	 */
	public static GraphicsManager getInstance() {
		if (instance == null) {
			instance = new GraphicsManager();
		}

		return instance;
	}

	public final void setCanvas(MainCanvas canvas) {
		this.canvas = canvas;
	}

	//puts the coordinates to where the next icon would be placed
	public final void advanceColumn() {
		int w = 25;
		int h = 25;
		int padding = 10;

		// Steps 35 px (a 25 px icon plus a 10 px gap) while the next slot stays left of
		// screenWidth - 25; otherwise it starts a new row 35 px lower. At screenWidth 240 the
		// columns fall at 10, 45, 80, 115, 150 and 185.
		if (columnX + w + padding + padding < screenWidth - padding - 15) {
			columnX += w + padding;
		} else {
			columnX = padding;
			rowY += h + padding;
		}
	}

	/**
	 * Adding a key again replaces its map entry but appends the item to itemList once more. Focus
	 * is only requested for enabled items.
	 */
	public final void addItem(String key, MenuScreen item, boolean enabled, boolean focus) {
		item.title = key;
		itemsByName.put(key, item);
		itemList.addElement(item);

		if (enabled) {
			if (!itemNames.contains(key)) {
				itemNames.addElement(key);
			}

			if (!itemsByKey.containsKey(key)) {
				itemsByKey.put(key, item);
			}

			if (focus) {
				setFocus(key);
			}
		}
	}

	public final void setCanvasMode(int canvasType) {
		canvas.setState(canvasType);
	}

	/**
	 * Removing and re-adding moves the screen to the end of itemList and itemNames, so it paints
	 * last and is what focusLastItem picks. The key must be registered, or item is null.
	 */
	public final void showItem(String key) {
		MenuScreen item = getItem(key);
		removeItem(key, false);
		addItem(item.title, item, true, true);

		System.gc();
	}

	public final MenuScreen getItem(String key) {
		return (MenuScreen) itemsByName.get(key);
	}

	/**
	 * Unknown keys are ignored. onRemove runs only when callFire is set, after the screen has left
	 * every collection.
	 */
	public final void removeItem(String key, boolean callFire) {
		if (hasItem(key)) {
			MenuScreen item = (MenuScreen) itemsByName.remove(key);
			itemList.removeElement(item);

			if (itemNames.contains(key)) {
				itemNames.removeElement(key);
				itemsByKey.remove(key);
			}

			if (callFire) {
				item.onRemove();
			}

			System.gc();
		}
	}

	public final MenuScreen getFocusItem() {
		return getItem(focusName);
	}

	/**
	 * Focus requested
	 */
	public final void setFocus(String key) {
		// Unregistered keys are ignored. The old screen is read before focusName changes, and
		// onFocusLost fires only if it differs from the new one, so refocusing the same screen
		// only repeats onFocusGained.
		if (hasItem(key)) {
			MenuScreen old = null;

			try {
				if (focusName != null) {
					if ( (focusName.trim().length() <= 0) || (!itemsByName.containsKey(focusName)) ) {
						//old item not found
					} else {
						old = getFocusItem();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLog.log("Error in setFocusCanvas (GraphicsManager) " + e.toString());
			}

			focusTime = System.currentTimeMillis();
			focusName = key;

			if (old != null && (old != getFocusItem())) {
				old.onFocusLost();
			}

			getFocusItem().onFocusGained();
		}
	}

	public final boolean hasItem(String name) {
		return itemsByName.containsKey(name);
	}

	public final void focusLastItem() {
		// Throws NoSuchElementException when no enabled screen is registered.
		setFocus( (String) itemNames.lastElement() );
	}

	public final MenuScreen[] getItems() {
		MenuScreen[] items = new MenuScreen[itemNames.size()];

		for (int i = 0, count = items.length; i < count; i++) {
			items[i] = getItem((String) itemNames.elementAt(i));
		}

		return items;
	}

	public final void paint(Graphics g) {
		abortPaint = false;
		
		frameTick++;

		// animationFrame advances once every five paints and wraps to 0 after 500, so it stays
		// within 0..500.
		if (frameTick % 5 == 0) {
			animationFrame++;

			if (animationFrame > 500) {
				animationFrame = 0;
			}
		}

		try {
			int size = itemList.size();
			// Reset the layout cursor so screens placed with advanceColumn start from the top-left
			// on every frame.
			columnX = 10;
			rowY = 10;
			for (int i = 0; i < size; i++) {
				MenuScreen item;
				item = (MenuScreen) itemList.elementAt(i);

				if (item.enabled) {
					item.paint(g);
				}

				// dismissDialog sets abortPaint, so a dialog closed during an item's paint ends
				// the rest of this frame.
				if (abortPaint) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final MenuItem getMenu() {
		return menu;
	}

	public final void loadWallpaper() {
		String wallpaper_url = Theme.getInstance().getImagePath("Wallpaper");

		Image wallpaper = ImageCache.getInstance().loadImage(wallpaper_url, false, true);
		if (wallpaper != null) {
			// Only images shorter than the canvas are stretched; taller ones are kept unscaled.
			if (wallpaper.getHeight() < canvas.getHeight()) {
				wallpaper = GraphicsUtil.scaleImage(wallpaper, canvas.getWidth(), canvas.getHeight());
			}

			canvas.wallpaper = wallpaper;
		}
	}

	public final void refreshItems() {
		canvas.initColors();

		int size = itemList.size();

		for (int i = 0; i < size; i++) {
			MenuScreen item = (MenuScreen) itemList.elementAt(i);

			if (item.enabled) {
				item.onThemeChanged();
			}
		}
	}

	public final void setMenu(MenuItem menu) {
		this.menu = menu;
	}

	public final void updateItems() {
		int size = itemList.size();

		for (int i = 0; i < size; i++) {
			MenuScreen item = (MenuScreen) itemList.elementAt(i);
			item.onScreenSizeChanged();
		}
	}

	/**
	 * Dismiss dialog
	 */
	public final void dismissDialog() {
		canvas.textOffset = 0;
		canvas.selectedIndex = 0;
		if (messageQueue.size() > 0) {
			messageQueue.removeElementAt(0);
		}

        abortPaint = true;

		if (canvas.dialogLines != null) {
			canvas.dialogLines.removeAllElements();
		}

		canvas.dialogLines = null;
	}

	public final void queueMessage(String title, String text, int buttonType, String extra) {
		// Only the first queued message requests the dialog; later ones wait behind it.
		if (messageQueue.size() == 0) {
			canvas.dialogOpenRequested = true;
		}
		
		canvas.textOffset = 0;
		canvas.selectedIndex = 0;
		// HelperDialogCanvas reads this back as [0] title or numeric id, [1] button type as
		// decimal text, [2] text, [3] extra.
		String[] params = new String[] {title, (buttonType + ""), text, extra};
		messageQueue.addElement(params);
	}

	public final void addTicker(String text, String type, String textColor, String backColor, String extra) {
		String[] params = new String[] {text, textColor, backColor, extra};
        
        if (type.equals("statusTicker")) {
            // The oldest status ticker is dropped once more than ten are held, so the list tops
            // out at eleven.
            if (statusTickers.size() > 10) {
                statusTickers.removeElementAt(0);
            }
            statusTickers.addElement(params);
        } else if (type.equals("chatTicker")) {
            canvas.tickerReturning = false;
            // Only the newest chat ticker is kept. Its x restarts at the canvas width, so it
            // scrolls in from the right edge.
            chatTickers.insertElementAt(params, 0);

            if (chatTickers.size() > 1) {
                chatTickers.removeElementAt(1);
            }

            canvas.tickerX = canvas.getWidth();
        } else if (type.equals("adTicker")) {
            adTickers.addElement(params);
        }
	}

	/**
	 * Status bar
	 */
	public final void showStatusBar(String text) {
		canvas.layoutStatusBar();

		canvas.statusText = text;
		canvas.statusBarEnabled = true;
	}

	/**
	 * Close status bar
	 */
	public final void hideStatusBar() {
		canvas.statusBarEnabled = false;
	}
}
