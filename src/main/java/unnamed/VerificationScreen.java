package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FormScreen subclass for the multi-step account verification wizard.
 *
 * Shows the current step's text lines, a scrollable list of the step's
 * items and the step's button below the list.
 */
public final class VerificationScreen extends FormScreen {
	/**
	 * Steps are indexed by displayManager.enrollStatus, in the order addItem added them.
	 */
	private Vector steps;
	private Vector lines;
	private int stepIndex;
	private int bottomY;
	private int listHeight;
	private boolean focusOnButton = false;
	private Image frameImage;
	private LabelButton button;

	/**
	 * Constructs the VerificationScreen as a popup card.
	 * @param x      X position of the card
	 * @param y      Y position of the card
	 * @param width  Card width
	 * @param height Card height
	 */
	public VerificationScreen(int x, int y, int width, int height) {
		super(x, y, width, height);
		initialize();
	}

	// ===== DEACTIVATION =====

	/**
	 * Deactivates the VerificationScreen by delegating to FormScreen.
	 */
	public final void deactivate() {
		super.deactivate();
	}

	// ===== RENDERING =====

	/**
	 * Renders the verification wizard card.
	 *
	 * Draws the base FormScreen, then the frame image, toggle icon and title,
	 * the current step's text lines, the item list with scrollbar, and the
	 * step's button at the bottom of the card.
	 *
	 * @param g the Graphics context to paint on
	 */
	public final void paint(Graphics g) {
		paintBase(g);

		if (isCurrent()) {
			// Example: for a height of 310 the title sits 18 px below the top.
			titleY = y + height * 6 / 100;
			contentX = x;

			// Draw the frame image first (as a card-style background)
			if (frameImage != null) {
				g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
			}

			// Set full clipping area
			g.setClip(x, y, width, height - 5);

			// Draw toggle icon
			g.drawImage(icon, x + width - icon.getWidth() - 15, titleY, Graphics.TOP | Graphics.LEFT);

			// Draw title text with colors from Theme
			g.setFont(Theme.fontSmallBold);
			g.setColor(theme.getInt("FORM_TITLE_TEXT"));
			g.drawString(caption, contentX + 10, titleY, Graphics.TOP | Graphics.LEFT);

			g.setFont(Theme.fontMono);
			// Re-read on every paint, so changing enrollStatus changes the shown step. It must
			// stay below steps.size().
			stepIndex = displayManager.enrollStatus;

			lines = currentStep().getLines();

			// bottomY lies 10% above the lower of the frame image's bottom and the card's bottom.
			// With y 5, height 310 and a 300 px frame: 5 + 300 - 30 = 275.
			if (frameImage.getHeight() <= this.height) {
				bottomY = this.y + frameImage.getHeight() - frameImage.getHeight() * 10 / 100;
			} else {
				bottomY = this.y + this.height - this.height * 10 / 100;
			}

			// Position the list below the step's text lines
			topMargin = titleY + ((this.height * 2) / 100 + Theme.fontMono.getHeight() * (lines.size() + 2))
					+ (this.height * 10 / 100);
			// Example: height 300, 12 px font, 3 lines: titleY + 6 + 12 * 5 + 30 = titleY + 96.
			itemTop = topMargin;

			button = currentStep().getButton();
			items = currentStep().getItems();

			// Paint the step's text lines
			int size = lines.size();
			// Text lines start 20% down the card, spaced one font height plus 2 px apart. startY
			// ends just below the last line, where the list begins.
			int startY = y + height * 20 / 100;
			g.setFont(Theme.fontMono);

			for (int i = 0; i < size; i++) {
				g.drawString((String) lines.elementAt(i), x + 10, startY, Graphics.TOP | Graphics.LEFT);
				startY = startY + g.getFont().getHeight() + 2;
			}

			// The list fills the space down to bottomY, less one line height for the button. With
			// bottomY 275, startY 110 and a 12 px font: 275 - 110 - 14 = 151.
			listHeight = bottomY - startY - (g.getFont().getHeight() + 2);

			ListItem item;
			itemCount = items.size();

			// Determine item width (account for scrollbar)
			int iw = width - width * 15 / 100;
			// Items take 85% of the card width, or 83% when the scrollbar is drawn. For a width of
			// 230 that is 196 or 191 px.
			if (itemCount > 1) {
				iw = width - width * 17 / 100;
			}

			// Items are inset 5% plus 2 px, so 13 px for a width of 230.
			int ix = x + width * 5 / 100 + 2;
			int listBottom = startY + listHeight;

			drawY = startY;

			// Set clipping area for the items list
			g.clipRect(ix, startY, width, listHeight);

			itemCount = items.size();

			// Items are drawn from the top of the list area down. Drawing stops once drawY reaches
			// listBottom, and the clip cuts off a partly visible last item.
			for (int i = 0; i < itemCount; i++) {
				item = (ListItem) items.elementAt(i);
				boolean needSelect = false;

				// Stop drawing once the list limit is reached
				if (drawY >= listBottom) {
					break;
				}

				// Handle item selection
				if (selectedIndex == i && !focusOnButton) {
					// Only the selected item is drawn selected, and none while the button has
					// focus. selectionY and selectionBottom record its span for the key handlers.
					needSelect = true;
					selectionY = drawY;

					if (!focusOnButton) {
						item.selectable = true;
					}

					selectionBottom = drawY + item.getItemHeight();
				} else {
					item.selectable = false;
				}

				item.selectable = needSelect;

				// Paint the item
				item.paint(ix, drawY, iw, g, theme);
				drawY += item.getItemHeight();
			}

			// Draw scrollbar if there are multiple items
			if (itemCount > 1) {
				int scrollbarTop = startY;
				int scrollbarHeight = listHeight;
				// The thumb is 1/itemCount of the bar, offset by the selected index. With
				// listHeight 150, 5 items and index 2: offset 60, height 30.
				int scrollPosition = selectedIndex * scrollbarHeight / itemCount;
				int visibleHeight = scrollbarHeight / itemCount;

				g.setColor(theme.getInt("SCROLLBAR_FILL"));
				g.fillRect(x + width - 5 - (width) * 5 / 100, scrollbarTop, 5, scrollbarHeight);

				GraphicsUtil.fillGradientRect(x + width - 5 - (width) * 5 / 100, scrollbarTop + scrollPosition, 5,
						visibleHeight, theme.getInt("SCROLLBAR_FILL_GRAD1"), theme.getInt("SCROLLBAR_FILL_GRAD2"), 5,
						g);
			}

			// Reset clipping area
			g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
			g.setColor(0xcccccc);
			// The list frame is drawn after the clip is reset, so the list clip does not cut it.
			g.drawRect(x + width * 5 / 100, startY, width - width * 10 / 100, listHeight);

			// Reset clipping area
			g.setClip(x, y, width, height - 5);

			// Paint the step's button
			button.selectable = focusOnButton;
			// The button is centred horizontally and placed so its bottom is 4 px below bottomY.
			button.paint(x + (width - button.getWidth()) / 2, bottomY - (button.getItemHeight() - 4), width - 4, g,
					theme);

			// Reset clipping to full screen
			g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
		}
	}

	// ===== KEY HANDLING =====

	/**
	 * Left key does nothing.
	 */
	public final void onLeftKey() {
	}

	/**
	 * Right key does nothing.
	 */
	public final void onRightKey() {
	}

	/**
	 * Up key moves the selection upward through the item list.
	 * Adjusts firstVisibleIndex and itemTop for scrolling when the
	 * selected item moves above the visible area.
	 */
	public final void onUpKey() {
		if (selectedIndex != 0) {
			selectedIndex--;

			// Scroll up if the selected item is above the visible area
			if (selectionY + y > itemTop + selectionY - 20) {
				// Clamped before indexing because the decrement below can leave -1.
				if (firstVisibleIndex < 0) {
					firstVisibleIndex = 0;
				}
				ListItem item = (ListItem) items.elementAt(firstVisibleIndex);
				itemTop += item.getItemHeight();
				firstVisibleIndex--;
			}
		}

		focusOnButton = false;
	}

	/**
	 * Down key moves the selection downward through the item list.
	 * When at the last item, moves focus to the step's button.
	 * Adjusts firstVisibleIndex and itemTop for scrolling when the
	 * selected item moves below the visible area.
	 */
	public final void onDownKey() {
		itemCount = items.size();

		// On the last item, Down moves focus to the button; there is no wrap to the top.
		if (selectedIndex < itemCount - 1) {
			// Scroll down if the selected item is below the visible area
			if (selectionBottom + selectionY > height - 25 + y) {
				if (firstVisibleIndex < itemCount - 1) {
					firstVisibleIndex++;
				}
				ListItem item = (ListItem) items.elementAt(firstVisibleIndex);
				itemTop -= item.getItemHeight();
			}
			selectedIndex++;
			focusOnButton = false;
		} else {
			// Move focus to the step's button
			focusOnButton = true;

			// Deselect the first visible item
			ListItem item = (ListItem) items.elementAt(firstVisibleIndex);
			item.selectable = false;
		}
	}

	/**
	 * Activates the focused element. When focused on the step's button,
	 * dispatches on the current step name (Step1=change number, Step2=PIN
	 * or code request, Step3=submit PIN, Step4=submit enrollment). Otherwise
	 * delegates to FormScreen.
	 */
	public final void onFireKey() {
		// Without button focus, Fire acts on the selected item through FormScreen.
		if (!focusOnButton) {
			super.onFireKey();
			return;
		}

		String stepName = currentStep().getStepName();
		ComboBox combo;
		String mcc;
		String password;
		String rePassword;
		String email;

		if (stepName.equals("Step1")) {
			// The first item holds the typed number, given as country code then mobile number. A
			// leading 0, "+", "-", "*", "#", "w" or "p" triggers the format alert. An empty string
			// passes that test and gets the fill-in alert.
			mcc = ((ListItem) items.elementAt(0)).getHint();
			if (mcc.indexOf("+") != -1 || mcc.startsWith("0") || mcc.indexOf("w") != -1 || mcc.indexOf("p") != -1
					|| mcc.indexOf("#") != -1 || mcc.indexOf("*") != -1 || mcc.indexOf("-") != -1) {
				displayManager.showAlert("",
						"Incorrect Format. Please type the correct format <Country Code><Mobile Number> e.g.63920111111",
						0);
			} else if (mcc.equals("")) {
				displayManager.showAlert("", "Fill in the necessary field", 0);
			} else {
				displayManager.changeNumber(mcc);
			}
		} else if (stepName.equals("Step2")) {
			combo = (ComboBox) items.elementAt(0);
			mcc = combo.getSelectedLabel();

			// For "pin", enrollStatus is set to 2 so the next paint shows the step at index 2. The
			// number is registered after the alert is queued.
			if (mcc.equals("pin")) {
				if (!displayManager.imSession.isConnected()) {
					displayManager.connect();
				}
				displayManager.showAlert("",
						"If you did not receive your PIN over SMS, then your country or operator is probably not supported. Please use Self Verification instead.",
						0);
				displayManager.enrollStatus = 2;
				displayManager.registerNumber(displayManager.imSession.mobileNumber);
			} else {
				// Listening is started before the code request is sent.
				SmsVerifier.getInstance().startListening();
				SmsVerifier.getInstance().requestCode(displayManager.imSession.mobileNumber);
			}

		} else if (stepName.equals("Step3")) {
			String code = ((ListItem) items.elementAt(0)).getHint();
			displayManager.submitPin(code);
		} else if (stepName.equals("Step4")) {
			// Step 4 expects its items in the order password, repeated password, email.
			password = ((ListItem) items.elementAt(0)).getHint();
			rePassword = ((ListItem) items.elementAt(1)).getHint();
			email = ((ListItem) items.elementAt(2)).getHint();

			if (password.equals(rePassword)) {
				displayManager.submitEnrollment(password, email);
				manager.removeItem(title, true);
			} else {
				displayManager.showAlert("ERRORENROLL", "Passwords mismatch!!!", 3);
			}
		}
		// Every button action returns focus to the list.
		focusOnButton = false;
	}

	/**
	 * Does nothing.
	 */
	public final void onLeftSoftKey() {
	}

	/**
	 * Sets the enroll status to 4 when a phone number is known, then
	 * passes this screen's id to the screen and refreshes it.
	 */
	public final void onRightSoftKey() {
		String phoneNumber = ImController.getInstance().imSession.mobileNumber;

		// Moves enrollment to status 4 only when a non-empty mobile number is known. The screen
		// closes either way.
		if (ImController.getInstance().imSession.mobileNumber != null && phoneNumber.length() > 0) {
			ImController.getInstance().enrollStatus = 4;
		}
		manager.removeItem(title, true);
		manager.focusLastItem();
	}

	/**
	 * Initializes the VerificationScreen's layout values and loads required
	 * images. Called once from the constructor.
	 */
	public final void initialize() {
		items = new Vector();
		stepIndex = displayManager.enrollStatus;
		// Initial value only; paint recomputes topMargin from the current step's lines.
		topMargin = y + height * 22 / 100; // Start below the title

		steps = new Vector();
		setup();
	}

	/**
	 * Loads the frame image and the toggle icon from ImageCache
	 * for use in paint().
	 */
	public final void setup() {
		// Load the frame image as a card background
		frameImage = ImageCache.getInstance().loadImage("frameImage", false, true);

		icon = ImageCache.getInstance().loadImage("toggleMenu", false, true);
	}

	/**
	 * Delegates to FormScreen.onRemove(), then clears the icon reference
	 * and refreshes the screen.
	 */
	public final void onRemove() {
		super.onRemove();
		icon = null;
		manager.focusLastItem();
	}

	/**
	 * Back key does nothing.
	 */
	public final void onScreenSizeChanged() {
	}

	/**
	 * Recalculates card size and position when the screen dimensions change.
	 * Enforces a maximum card size of 230x310 pixels, and uses the frame image
	 * dimensions if it is taller than the card.
	 */
	public final void onFocusGained() {
		// The card is the screen less 10 px, capped at 230x310, and centred. A 240x320 screen
		// gives 230x310 at (5, 5).
		int cw = manager.screenWidth - 10;
		int ch = manager.screenHeight - 10;
		if (cw > 230)
			cw = 230;
		if (ch > 310)
			ch = 310;
		// Use frameImage dims as the card boundary
		if (frameImage.getHeight() > ch) {
			// A frame image taller than the card replaces both dimensions, even if that exceeds
			// the caps.
			cw = frameImage.getWidth();
			ch = frameImage.getHeight();
		}
		setSize(cw, ch);
		setPosition((manager.screenWidth - width) / 2, (manager.screenHeight - height) / 2);
	}

	/**
	 * Sets the size to 40x40 pixels and repositions at the default
	 * location from the screen.
	 */
	public final void onFocusLost() {
		// Without focus the screen collapses to a 40x40 tile at the manager's column and row
		// position.
		setSize(40, 40);
		iconX = manager.columnX;
		iconY = manager.rowY;
		setPosition(iconX, iconY);
	}

	// ===== PUBLIC API =====

	/**
	 * Adds a FormItemList step to the wizard.
	 * @param itemList the FormItemList representing a wizard step
	 * @param content  the text for this step
	 */
	public final void addItem(FormItemList itemList, String content) {
		itemList.setContent(content);
		steps.addElement(itemList);
	}

	/**
	 * Gets the FormItemList for the current step.
	 * @return the current step's FormItemList
	 */
	private FormItemList currentStep() {
		// stepIndex must be a valid index into steps, or elementAt throws.
		return (FormItemList) steps.elementAt(stepIndex);
	}

	/**
	 * Does nothing.
	 */
	public final void onThemeChanged() {
	}
}
