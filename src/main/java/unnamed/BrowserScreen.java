/*
 * Turns a page of `<element ...>` markup, or a series of direct add calls, into a scrollable form
 * screen drawn on the shared canvas. loadPage feeds the bytes to parseHtml, which reads one tag at
 * a time into an Element keyed by its type attribute, and processElement turns each into wrapped
 * text, a spacer, a rule or an interactive item. Static text and gaps are stacked into one tall
 * pageImage, while each interactive item owns a two-frame sprite (frame 0 normal, frame 1
 * highlighted) placed at the running contentY. Key handlers move a cursor sprite or shift every
 * item sprite. checkCursorCollision picks the selected item, which onFire edits, toggles or
 * submits through submitRequest. The layout pen, the pending text buffers and the parallel
 * hitAreas/hitTargets vectors are shared by the add, paint and lookup methods, so items must be
 * added in top-to-bottom order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * A screen driven by PageCallback key and soft-key calls; it also receives CommandListener events
 * from the native TextBox and List it shows for editing text fields and combos.
 */
public final class BrowserScreen
        implements PageCallback, CommandListener {

    /**
     * Built on the first text-field edit and set back to null after Ok or Back in commandAction,
     * so each edit session normally starts from a new box.
     */
    public TextBox textBox;
    /**
     * Replaced in onFire by the List owned by the selected combo; commandAction reads the chosen
     * index from whichever list is stored here.
     */
    public List list;
    public String label;
    public String title = "";
    public String secondaryLabel;
    public String backLabel;
    /**
     * Used as the fill colour of every sprite and page strip built afterwards, so a bgcolor
     * element only affects content that comes after it.
     */
    public int backgroundColor = 0xFFFFFF;
    /**
     * Read from the canvas in the constructor; the sprite builders and the scroll limits in
     * moveDown depend on it.
     */
    public int screenHeight;
    public int screenWidth;
    public boolean showBackground = true;
    public ChatController browser;
    /**
     * Holds the interactive TextBlocks in the order they were added; selectedIndex and
     * currentIndex are positions in this vector.
     */
    public Vector items;
    /**
     * Used only for its sprite; updateCursorFrame switches between frame 2 (plain) and frame 3
     * (over a link).
     */
    public TextBlock cursor;
    /**
     * Scratch slot for a sprite being built; each builder caller fills it, hands it to an item and
     * then clears it.
     */
    public Sprite tempSprite = null;
    /**
     * True on browser pages, where arrow keys move a free cursor by half a line; false on forms,
     * where up and down jump two lines per item.
     */
    private boolean cursorMode = false;
    /**
     * Written by checkCursorCollision and setSelectedIndex; onFire, setItemImage and commandAction
     * act on the item at this index.
     */
    public int selectedIndex = 0;
    /**
     * Item step counter used by onUp and onDown in form mode, kept between 0 and items.size() - 1.
     */
    public int currentIndex = 0;
    /**
     * Narrowed to 2 in the constructor on screens 128 pixels wide or less.
     */
    public int margin = 4;
    /**
     * Layout pen: contentY is the page y where the next content goes and grows by each added
     * height; contentX is the x where following text may start, moved right past a left-aligned
     * image.
     */
    public int contentX;
    public int contentY;
    public int padding = 2;
    /**
     * Small font height plus padding above and below; for example a 12 px font gives 12 + 2 * 2 =
     * 16.
     */
    public int lineHeight = GameScreen.smallFont.getHeight() + padding * 2;
    public Image pageImage;
    public String[] options;
    public int scrollX = 0;
    public int scrollY = 0;
    public int borderWidth = 3;
    /**
     * Evaluated in the field initialisers, before the constructor may shrink borderWidth to 2, so
     * it always uses the initial border of 3.
     */
    public int topOffset = borderWidth + GameScreen.mediumBoldFont.getHeight();
    public int scrollbarWidth = 6;
    public int checkSize = 10;
    /**
     * Link boxes for text drawn into pageImage, kept in step with hitTargets by index;
     * findTargetAt reads each box as top y, left x, right x and segment index.
     */
    public Vector hitAreas = new Vector();
    public Vector hitTargets = new Vector();
    /**
     * Set with the rectangle of the link area found by findTargetAt and cleared by
     * updateCursorFrame when the cursor leaves a link; paintPage draws the frame only while it is
     * true.
     */
    public boolean hasHighlight = false;
    public int highlightLeft = 0;
    public int highlightTop = 0;
    public int highlightRight = 0;
    public int highlightBottom = 0;
    /**
     * Text from consecutive text elements, waiting to be flushed as one block: each segment is
     * followed by '|', pendingCount counts the segments and pendingColors holds the hex colour
     * strings given for them.
     */
    public String pendingLabel = "";
    public Vector pendingColors = new Vector();
    public int pendingCount = 0;
    /**
     * id to value pairs from hidden elements; submitRequest adds them to the query of a form
     * submission.
     */
    public Hashtable hiddenFields = null;
    public boolean browserPage = false;
    /**
     * link|style|size| triples, one per pending segment, which addFormattedText reads back in
     * order; resetPending sets it to null and the next text element creates it again.
     */
    public StringBuffer pendingLinks = new StringBuffer();
    /**
     * Height of the most recently added image sprite; addSpacing moves the pen down by it so the
     * next block starts under the image.
     */
    public int lastHeight;
    public boolean lastWasImage = false;

    // Sets up the screen metrics, the option list and the cursor
    public BrowserScreen(boolean browserPage) {
        // Layout begins directly below the title bar.
        contentY = topOffset;
        browser = ChatController.getInstance();
        screenHeight = browser.canvas.getHeight();
        screenWidth = browser.canvas.getWidth();
        // On narrow screens margin and border shrink so more width is left for content.
        if (screenWidth <= 128) {
            margin = 2;
            borderWidth = 2;
        }

        // Placeholder only; onFire swaps in the selected combo's own list before anything is
        // shown.
        list = new List("test", List.IMPLICIT);
        this.browserPage = browserPage;
        if (browserPage) {
            if (hiddenFields != null) {
                hiddenFields.clear();
                hiddenFields = null;
            }
            // Browser pages get an empty hidden-field table and the free-moving cursor; forms use
            // item-by-item navigation.
            hiddenFields = new Hashtable();
            cursorMode = true;
        } else {
            if (hiddenFields != null) {
                hiddenFields.clear();
                hiddenFields = null;
            }
            cursorMode = false;
        }
        items = new Vector();
        // Runs after the screen size and margin are known, because the cursor start position is
        // computed from them.
        createCursor(browserPage);
        secondaryLabel = "";
    }

    // Initialises the cursor sprite
    private void createCursor(boolean browserPage) {
        cursor = new TextBlock(false);
        tempSprite = null;
        // The image is cut into 10 x 10 frames; frame 2 is the plain cursor and updateCursorFrame
        // switches to frame 3 over links.
        tempSprite = new Sprite(browser.getImage("msgChat"), 10, 10);
        tempSprite.setFrame(2);
        cursor.sprite = tempSprite;
        if (browserPage) {
            // On browser pages the cursor starts mid-width two lines down; on forms it starts at
            // the top-left of the content area.
            cursor.sprite.setPosition(screenWidth / 2, lineHeight * 2);
        } else {
            cursor.sprite.setPosition(margin, topOffset);
        }
        // Only a 3 x 3 square at the sprite's top-left counts for collisions, so only the cursor's
        // tip selects items.
        cursor.sprite.defineCollisionRectangle(0, 0, 3, 3);
        tempSprite = null;
    }

    public final void setWidth(int w) {
        this.screenWidth = w;
    }

    public final void setHeight(int h) {
        this.screenHeight = h;
    }

    // Not implemented
    public final void setFont(Font font) {
    }

    // Returns the options for the menu screen interface
    public final String[] getItems() {
        return options;
    }

    public final String getLeftLabel() {
        return secondaryLabel;
    }

    // Returns the label for the back option
    public final String getRightLabel() {
        if (backLabel == null) {
            return "Back";
        }
        return backLabel;
    }

    // Paints the page; on running out of memory drops the last item and retries
    public final void redraw() {
        // Each OutOfMemoryError on a browser page with items sets loadImages to "false" (so later
        // img elements are skipped), removes the last item and paints again; recursion ends once
        // items is empty or the screen is a form, and then the error is swallowed.
        try {
            paintPage();
        } catch (OutOfMemoryError e) {
            if (browserPage && !items.isEmpty()) {
                System.gc();
                AppState.getInstance().loadImages = "false";
                items.removeElement(items.lastElement());
                redraw();
            }else{
                return;
            }
        }
    }

    // Moves the cursor left in cursor mode, otherwise decrements a selected rating item
    public final void onLeft() {

        // In cursor mode left only moves the cursor and refreshes its frame; rating values are
        // changed only in form mode.
        if (cursorMode) {
            moveLeft(false);
            updateCursorFrame();
            return;
        }

        // Only a rating item (kind 5) under the cursor reacts: its value goes down by one and
        // stops at 0, for example "3" becomes "2" and the ten-box sprite is rebuilt.
        if (checkCursorCollision()) {
            TextBlock item = (TextBlock) items.elementAt(selectedIndex);
            if (item.kind == 5) {
                // The value is stored as text, so it is parsed, changed and written back as the
                // caption before refreshItem redraws it.
                int current = Integer.parseInt(item.getValue());
                if (current > 0) {
                    current--;
                    item.caption = current + "";
                    refreshItem(item);
                }
            }
        }
    }

    // Moves the cursor right in cursor mode, otherwise increments a selected rating item
    public final void onRight() {

        if (cursorMode) {
            moveRight(false);
            updateCursorFrame();
            return;
        }

        if (checkCursorCollision()) {
            TextBlock item = (TextBlock) items.elementAt(selectedIndex);
            if (item.kind == 5) {
                int current = Integer.parseInt(item.getValue());
                // Capped at 10, the number of boxes buildRatingSprite draws.
                if (current < 10) {
                    current++;
                    item.caption = current + "";
                    refreshItem(item);
                }
            }
        }
    }

    // Handles the up navigation key
    public final void onUp() {

        if (cursorMode) {
            moveUp(false);
            updateCursorFrame();
        }

        // Steps currentIndex back with a two-line jump and stops at index 0; moveUp(true) then
        // selects whatever item the cursor now touches.
        if (currentIndex > 0) {
            moveUp(true);
            currentIndex--;
        }
    }

    // Handles the down navigation key
    public final void onDown() {

        if (cursorMode) {
            moveDown(false);
            updateCursorFrame();
            return;
        }

        // Bounded by the last index; with no items the test is 0 < -1, so nothing moves.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
            moveDown(true);
        }
    }

    // Moves the cursor up, scrolling the page once the cursor reaches the top
    private void moveUp(boolean autoCollision) {
        int dx = 0;
        int dy = 0;

        // Cursor mode steps half a line, form mode two lines; with lineHeight 16 that is 8 or 32
        // pixels.
        if (cursorMode) {
            dy = lineHeight / 2;
        } else {
            dy = lineHeight * 2;
        }

        // The cursor itself moves while it is below the title bar; at the top the content is
        // scrolled instead, moving every item sprite down by dy.
        if (cursor.sprite.getY() > topOffset) {
            cursor.sprite.move(dx, -dy);
        } else {
            // scrollY is negative after scrolling down and adding dy brings it back toward zero;
            // at exactly 0 no further upward scroll happens.
            if (scrollY != 0 && scrollY < topOffset) {
                scrollBy(dx, dy);
            }
        }

        if (autoCollision) {
            checkCursorCollision();
        }
    }

    // Moves the cursor down, scrolling the page once the cursor reaches the bottom
    private void moveDown(boolean autoCollision) {
        int dx = 0;
        int dy = 0;
        int spY = 0;

        // spY is how far below the cursor must still fit on screen; form mode looks three lines
        // ahead so a two-line jump still leaves room for the item.
        if (cursorMode) {
            spY = lineHeight / 2;
            dy = lineHeight / 2;
        } else {
            dy = lineHeight * 2;
            spY = lineHeight * 3;
        }

        // For example lineHeight 16, screenHeight 320 and cursor y 280 in form mode: 280 + 48 =
        // 328 is not below 320, so the page scrolls instead of the cursor moving.
        if (cursor.sprite.getY() + spY < screenHeight) {
            cursor.sprite.move(dx, dy);
        } else if (scrollY + contentY > screenHeight - topOffset) {
            scrollBy(dx, -dy);
        }

        if (autoCollision) {
            checkCursorCollision();
        }
    }

    private void moveLeft(boolean autoCollision) {
        // Horizontal steps are one lineHeight wide; the cursor stops once its x is at or left of
        // the margin.
        int dx = lineHeight;
        int dy = 0;

        if (cursor.sprite.getX() > margin) {
            cursor.sprite.move(-dx, dy);
            if (autoCollision) {
                checkCursorCollision();
            }
        }
    }

    private void moveRight(boolean autoCollision) {
        int dx = lineHeight;
        int dy = 0;

        // The right limit leaves room for the cursor width and two margins.
        if (cursor.sprite.getX() < screenWidth - cursor.sprite.getWidth() - margin * 2) {
            cursor.sprite.move(dx, dy);
            if (autoCollision) {
                checkCursorCollision();
            }
        }
    }

    // Activates the item under the cursor, or follows the link under the cursor
    public final void onFire() {
        try {
            // Acts on the item under the cursor if there is one; otherwise the code after this
            // block looks for a text link drawn into pageImage.
            if (checkCursorCollision()) {
                Object obj = items.elementAt(selectedIndex);
                // A combo shows its own List only when closable; commandAction writes the chosen
                // entry back into the combo.
                if (obj instanceof ComboItem) {
                    ComboItem menu = (ComboItem) obj;
                    list = menu.list;
                    list.setCommandListener(this);
                    if (menu.closable) {
                        browser.showDisplayable(list);
                    }
                } else if (obj instanceof LabelItem) {
                    LabelItem textItem = (LabelItem) obj;
                    if (textItem.enabled) {
                        // The first edit builds the TextBox with Ok and Back commands; otherwise
                        // the existing box is retitled, refilled and given this item's length
                        // limit and constraints.
                        if (textBox == null) {
                            textBox = new TextBox(textItem.title, textItem.getValue(), textItem.maxLength, textItem.constraints);
                            // UCB_BASIC_LATIN is the MIDP input-mode name for Latin character
                            // entry.
                            textBox.setInitialInputMode("UCB_BASIC_LATIN");
                            textBox.addCommand(new Command("Ok", "Ok", Command.OK, 1));
                            textBox.addCommand(new Command("Back", "Back", Command.BACK, 1));
                            textBox.setCommandListener(this);
                        } else {
                            textBox.setTitle(textItem.title);
                            textBox.setString(textItem.getValue());
                            textBox.setMaxSize(textItem.maxLength);
                            if (textItem.constraints == TextField.PASSWORD) {
                                textBox.setConstraints(TextField.PASSWORD);
                            } else {
                                textBox.setConstraints(textItem.constraints);
                            }
                        }
                        browser.showDisplayable(textBox);
                    }
                } else if (obj instanceof FlaggedItem) {
                    // Checkbox items flip their checked flag and rebuild their sprite so the mark
                    // appears or disappears.
                    FlaggedItem item = (FlaggedItem) obj;
                    if (item.checked) {
                        item.checked = false;
                    } else {
                        item.checked = true;
                    }
                    refreshItem((TextBlock) obj);
                } else if (obj instanceof IconItem) {
                    // An image with a link opens that link; an image with only a source url asks
                    // for confirmation before downloading it, passing the url as the dialog
                    // payload.
                    String url = ((IconItem) obj).url;
                    String link;
                    if ((link = ((IconItem) obj).link) != null) {
                        AppState.getInstance().openUrl(link);
                    } else if (url != null) {
                        browser.pushDialog("DIALOG", "DOWNLOADINGIMAGE",
                                "Warning!\n Downloading the image might cause the application to close.\n Do you want to continue?",
                                url);
                    }
                } else if (((TextBlock) obj).kind == 2) {
                    // A button with a target submits the form, including hidden fields, with its
                    // own method; buttons without a target are matched by their padded caption,
                    // since processElement wraps button values in spaces.
                    if (!((TextBlock) obj).target.equals("")) {
                        browser.canvas.showProgress("Page loading");
                        submitRequest(((TextBlock) obj).target, true, hiddenFields, ((TextBlock) obj).method);
                    } else if (((TextBlock) obj).subtitle.equals(" Forgot Password ")) {
                        AppState.getInstance().retrievePass(AppState.getInstance().username);
                        browser.showRoster();
                    } else if (((TextBlock) obj).subtitle.equals(" Login ")) {
                        // The Login button reads the first two items as user name and password, so
                        // the form must put those fields first; both must be non-empty or an alert
                        // is shown.
                        String username = ((TextBlock) items.elementAt(0)).getValue();
                        String password = ((TextBlock) items.elementAt(1)).getValue();
                        if (!username.equals("") && !password.equals("")) {
                            browser.showRoster();
                            AppState.getInstance().username = username;
                            AppState.getInstance().password = password;
                            AppState.getInstance().startLogin();
                        } else {
                            browser.pushDialog("ALERT", "", "Fill in the necessary info", "");
                        }
                    }
                } else if (((TextBlock) obj).kind == 1) {
                    int y = cursor.sprite.getY();
                    int x = cursor.sprite.getX();
                    // Resolves the cursor point against this item's link boxes and opens the found
                    // link with a plain GET.
                    String link = findLinkAt(x, y, (TextBlock) obj);
                    if (link != null) {
                        browser.canvas.showProgress("Page loading");
                        submitRequest(link, false, null, "get");
                    }
                } else if (((TextBlock) obj).kind == 3) {
                    // The ROSTER screen is created and registered if missing, put into capture
                    // mode 1, and a file browser is opened so a file can be picked.
                    ChatScreen roster = (ChatScreen) browser.getScreen("ROSTER");
                    if (roster == null) {
                        roster = new ChatScreen("ROSTER");
                        browser.screens.put("ROSTER", roster);
                    }
                    roster.captureMode = 1;
                    FileBrowser fileBrowser = new FileBrowser(false, 1);
                    fileBrowser.loadFiles();
                } else if (((TextBlock) obj).kind == 4) {
                    // The upload item asks whether to use an existing file or the camera, passing
                    // selectedIndex as text as the dialog payload.
                    browser.pushDialog("DIALOG", "IMAGEUPLOADER",
                            "Upload Image from Existing file?....(Press No to access the camera)",
                            "" + selectedIndex);
                }

                ((TextBlock) obj).sprite.setFrame(1);
                return;
            }

            // No item under the cursor: the point is checked against link areas of the text
            // stacked in pageImage.
            int y = cursor.sprite.getY();
            int x = cursor.sprite.getX();
            String link = findTargetAt(x, y);
            if (link != null) {
                browser.canvas.showProgress("Page loading");
                submitRequest(link, false, null, "get");
            }
        } catch (Exception e) {
            // Any failure while acting is printed and swallowed, leaving the screen as it was.
            e.printStackTrace();
        }
    }

    // Replaces the sprite of the selected item with an image attachment sprite
    public final void setItemImage(Image img) {
        // Gives the selected upload item a new attach sprite that shows the picked image, keeping
        // the old sprite's position.
        TextBlock item = (TextBlock) items.elementAt(selectedIndex);
        tempSprite = null;
        tempSprite = buildAttachSprite(item, img);
        tempSprite.setPosition(item.sprite.getX(), item.sprite.getY());
        item.sprite = tempSprite;
    }

    // Sets the value of the item at the given index and rebuilds its sprite
    public final void setItemText(int index, String txt) {
        // Rebuilds the sprite by item type so the new caption appears; the old sprite's position
        // is copied over so the layout does not shift.
        TextBlock item = (TextBlock) items.elementAt(index);
        item.caption = txt;
        tempSprite = null;
        if (item instanceof LabelItem) {
            tempSprite = buildTextBoxSprite((LabelItem) item);
        } else if (item instanceof ComboItem) {
            tempSprite = buildComboSprite((ComboItem) item);
        }else if(item.kind == 3){
            tempSprite = buildFieldSprite(item);
        }
        tempSprite.setPosition(item.sprite.getX(), item.sprite.getY());
        item.sprite = tempSprite;
    }

    /**
     * Sprites are images drawn once, so every value change needs a rebuild; the new sprite takes
     * over the old position and tempSprite is cleared afterwards.
     */
    private void refreshItem(TextBlock item) {
        tempSprite = null;
        if (item instanceof FlaggedItem) {
            tempSprite = buildCheckboxSprite((FlaggedItem) item);
        } else if (item instanceof ComboItem) {
            tempSprite = buildComboSprite((ComboItem) item);
        } else if (item instanceof LabelItem) {
            tempSprite = buildTextBoxSprite((LabelItem) item);
        } else if (item.kind == 5) {
            tempSprite = buildRatingSprite(item);
        }
        tempSprite.setPosition(item.sprite.getX(), item.sprite.getY());
        item.sprite = tempSprite;
        tempSprite = null;
    }

    // Submits the form, refusing when a required text field is blank
    public final void onSoftLeft() {
        // Only forms validate here: the first required text field whose value is blank after
        // trimming stops the submit with an alert naming its title; in cursor mode the left soft
        // key does nothing.
        if (!cursorMode) {
            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                TextBlock temp = (TextBlock) items.elementAt(i);
                if (temp instanceof LabelItem) {
                    LabelItem field = (LabelItem) temp;
                    if (field.required && temp.getValue().trim().length() == 0) {
                        String cap = truncateText(GameScreen.smallFont, field.title);
                        browser.pushDialog("ALERT", "", "Field :" + cap + " cannot be blank!", "");
                        return;
                    }
                }
            }
            browser.handleFormSubmit(this);
        }
    }

    // Handles the back soft key
    public final void onSoftRight() {
        // A captured photo is dropped whenever the user backs out.
        if (browser.capturedPhoto != null) {
            browser.capturedPhoto = null;
        }
        if (cursorMode) {
            // The browser page is unregistered so the next visit builds a new one.
            browser.screens.remove("BROWSERPAGE");
            browser.showRoster();
        } else {
            browser.handleFormCancel(this);
        }
    }

    // Not implemented
    public final void onItemSelected(int i) {
    }

    // Clears all items and frees memory
    public final void close() {
        clearItems();
        System.gc();
    }

    // Draws the background, border, title bar and items into the back buffer
    private void paintPage() {
        // Draws into the "normal" back buffer; swapBuffers at the end shows it and runs even if
        // drawing throws.
        Graphics graphics = ScreenBuffers.getInstance().getBufferGraphics("normal", screenWidth, screenHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (showBackground) {
            // loadPage turns the logo off for browser pages.
            browser.canvas.paintBottomLogo(graphics);
        }
        try {
            if (pageImage != null) {
                // pageImage is drawn at margin and shifted by scrollY, which scrollBy changes in
                // step with the item sprites.
                graphics.drawImage(pageImage, margin, (topOffset + scrollY), Graphics.LEFT | Graphics.TOP);
            }
            //TOP
            graphics.setColor(AppConstants.colorSelection);
            // Border strips on all four sides in the selection colour, borderWidth thick.
            graphics.fillRect(0, 0, screenWidth, borderWidth);
            //BOTTOM
            graphics.fillRect(0, screenHeight - borderWidth, screenWidth, borderWidth);
            //LEFT
            graphics.fillRect(0, 0, borderWidth, screenHeight);
            //RIGHT
            graphics.fillRect(screenWidth - borderWidth, 0, screenWidth,
                    screenHeight);
            screenHeight -= borderWidth;
            graphics.setColor(AppConstants.colorSecondary);//title bar
            // The title bar is one medium bold line high, placed under the top border; topOffset
            // is borderWidth plus that height, so content starts right below it.
            graphics.fillRect(borderWidth, 0 + borderWidth, screenWidth - (borderWidth * 2), GameScreen.mediumBoldFont.getHeight());
            graphics.setColor(AppConstants.colorWhite);
            graphics.setFont(GameScreen.mediumBoldFont);
            graphics.drawString(truncateText(GameScreen.smallBoldFont, title), margin, 0 + borderWidth, Graphics.LEFT | Graphics.TOP);
            // Clipping to the area under the title bar keeps scrolled content from painting over
            // it.
            graphics.clipRect(0, topOffset, screenWidth, screenHeight - topOffset);
            paintItems(graphics);

            // Draws two nested rectangles one and two pixels outside the link area; margin is
            // added to x because pageImage, where the link box was measured, is drawn at x =
            // margin.
            if (hasHighlight) {
                graphics.setColor(AppConstants.colorSelection);
                graphics.drawRect(highlightLeft - 2 + margin,
                        highlightTop - 2,
                        highlightRight + 2 - (highlightLeft - 2),
                        highlightBottom + 2 - (highlightTop - 2));
                graphics.drawRect(highlightLeft - 1 + margin,
                        highlightTop - 1,
                        highlightRight + 1 - (highlightLeft - 1),
                        highlightBottom + 1 - (highlightTop - 1));
            }
            // The cursor is painted only in cursor mode; on forms the highlighted item frame shows
            // the selection.
            if (cursorMode) {
                cursor.sprite.paint(graphics);
            }
            // Resets the clip to the full screen for the next drawing on this buffer.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScreenBuffers.getInstance().swapBuffers("normal");
    }

    // Builds a two-frame sprite with an image box and an "Attach Pic" button
    private Sprite buildAttachSprite(TextBlock item, Image imageIcon) {
        // Width leaves both margins and the scrollbar strip; the image box is a square three lines
        // high, and the image holds two frames stacked vertically.
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        int iconHeight = lineHeight * 3;
        Image image = Image.createImage(width + 2, (iconHeight * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width + 2, iconHeight);
        g.fillRect(0, iconHeight, width + 2, iconHeight);
        if (item.color == 0) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(item.color);
        }
        g.setFont(item.font);
        if (imageIcon != null) {
            // The picked image is drawn into both frames so it stays visible whether or not the
            // item is selected.
            g.drawImage(imageIcon, margin, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(imageIcon, margin, iconHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(AppConstants.colorSecondary);
        g.drawRect(margin, 0, iconHeight, iconHeight);
        g.setColor(AppConstants.colorSelection);
        g.drawRect(margin, iconHeight, iconHeight, iconHeight);
        // The "Attach Pic" button starts 10 pixels right of the image box.
        int crossx = iconHeight + 10 + margin;
        String name = " Attach Pic ";
        int stringWidth = g.getFont().stringWidth(name);
        //normal
        g.setColor(AppConstants.colorSecondary);

        g.fillRect(crossx, 0, stringWidth + 2, lineHeight);
        g.setColor(AppConstants.colorHighlight);
        g.drawRect(crossx, 0, stringWidth + 2, lineHeight);
        g.drawRect(crossx + 1, 1, stringWidth, lineHeight - 2);
        g.setColor(AppConstants.colorWhite);
        g.drawString(name, crossx, 2, Graphics.LEFT | Graphics.TOP);


        //highlighted
        g.setColor(AppConstants.colorSelection);
        g.fillRect(crossx, iconHeight + 0, stringWidth + 2, lineHeight);
        g.setColor(AppConstants.colorMuted);
        g.drawRect(crossx, 0, stringWidth + 2, lineHeight);
        g.drawRect(crossx + 1, 1, stringWidth, lineHeight - 2);
        g.setColor(AppConstants.colorBlack);
        g.drawString(name, crossx, iconHeight + 2, Graphics.LEFT | Graphics.TOP);
        // The frame size is half the image height, so the Sprite has exactly two frames: normal on
        // top, highlighted below.
        return new Sprite(image, width + 2, iconHeight);
    }

    // Builds a two-frame sprite for a rating item with ten boxes
    private Sprite buildRatingSprite(TextBlock item) {
        Font font = GameScreen.smallFont;
        // padHeight is where the row of boxes starts, under the title line.
        int padHeight = font.getHeight() + padding;
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        int height = lineHeight * 2;

        Image image = Image.createImage(width + 2, (height * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width + 2, height);
        g.fillRect(0, height, width + 2, height);
        //highlighted
        g.setColor(AppConstants.colorSelection);
        g.drawRect(0, height, width - margin, height);

        if (item.color == 0) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(item.color);
        }
        g.setFont(item.font);
        g.drawString(item.title, margin, 0, Graphics.LEFT | Graphics.TOP);//top
        g.drawString(item.title, margin, height, Graphics.LEFT | Graphics.TOP);//bottom

        // The "n/10" label is right-aligned by subtracting its width from the usable width.
        int fWidth = g.getFont().stringWidth(item.getValue() + "/10");
        int cx = width - margin - fWidth;
        g.drawString(item.getValue() + "/10", cx, 0, Graphics.LEFT | Graphics.TOP);//top
        g.drawString(item.getValue() + "/10", cx, (height),
                Graphics.LEFT | Graphics.TOP);
        // Splits the width into ten equal cells; for example width 226 and margin 4 give cells of
        // 22 pixels, each box 18 wide with a 4 pixel gap.
        int space = (width - margin) / 10;
        int value = Integer.parseInt(item.getValue());
        for (int i = 1; i <= 10; i++) {
            //boxes
            if (i <= value) {
                g.setColor(0x339900);
            } else {
                g.setColor(0xCCCCCC);
            }
            int xx = space * (i - 1);
            g.fillRect(xx + margin, padHeight + height, space - 4, lineHeight);
            g.fillRect(xx + margin, padHeight, space - 4, lineHeight);
        }
        return new Sprite(image, width + 2, height);
    }

    // Builds a two-frame sprite for a labelled field with a button box
    private Sprite buildFieldSprite(TextBlock item) {
        Font font = GameScreen.smallFont;
        int padHeight = font.getHeight() + padding;
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        // The title comes from subtitle, which addKeyValue(key, label) sets to the key; the field
        // shows the caption value.
        String title = item.subtitle;
        int height = lineHeight * 2;

        Image image = Image.createImage(width + 2, (height * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width + 2, height);
        g.fillRect(0, height, width + 2, height);
        if (item.color == 0) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(item.color);
        }
        g.setFont(item.font);
        g.drawString(title, margin, 0, Graphics.LEFT | Graphics.TOP);//top
        g.drawString(title, margin, height, Graphics.LEFT | Graphics.TOP);//bottom

        // The field leaves room for a square button one lineHeight wide plus a 10 pixel gap.
        int fieldWidth = (screenWidth - (margin * 2) - 10 - lineHeight - scrollbarWidth);
        if (item.fieldColor == 0) {
            g.setColor(0xCCCCCC);
        } else {
            g.setColor(item.fieldColor);
        }
        g.fillRect(margin, padHeight, fieldWidth, lineHeight);
        g.setColor(AppConstants.colorSecondary);
        g.fillRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight, lineHeight, lineHeight);
        //border
        g.setColor(0x999999);
        g.drawRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight, lineHeight, lineHeight);
        //text
        int fWidth = (screenWidth - (margin * 2) - scrollbarWidth);
        g.setColor(AppConstants.colorBlack);
        g.setColor(0x333333);
        String fontText = item.getValue();
        g.setFont(GameScreen.smallFont);
        // The value is cut to the usable width with no suffix.
        fontText = ChatController.truncateText(g.getFont(), fontText, fWidth, "");
        g.drawString(fontText, margin + 5, padHeight + padding, Graphics.LEFT | Graphics.TOP);//top
        //bottom

        if (item.fieldColor == 0) {
            g.setColor(0xCCCCCC);
        } else {
            g.setColor(item.fieldColor);
        }
        g.fillRect(margin, padHeight + height, fieldWidth, lineHeight);
        g.setColor(AppConstants.colorSecondary);
        g.fillRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight + height, lineHeight, lineHeight);

        g.setColor(AppConstants.colorSelection);
        // The highlighted frame gets selection-coloured borders around the field and the button.
        g.drawRect(margin, padHeight + height, fieldWidth, lineHeight);
        g.drawRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight + height, lineHeight, lineHeight);

        g.setColor(AppConstants.colorBlack);
        g.setFont(GameScreen.smallFont);
        g.drawString(fontText, margin + 5, padHeight + padding + height, Graphics.LEFT | Graphics.TOP);
        return new Sprite(image, width + 2, height);
    }

    // Builds a two-frame sprite for a combo box (drop down selector)
    private Sprite buildComboSprite(ComboItem item) {

        Font font = GameScreen.smallFont;
        int padHeight = font.getHeight() + padding;
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        String title = item.title;
        int height = lineHeight * 2;
        // An empty or "|" title drops the title row, so the sprite is one line high and the field
        // starts at the top.
        if (title.equals("|") || title.equals("")) {
            height = lineHeight;
            padHeight = 0;
        }

        Image image = Image.createImage(width + 2, (height * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);

        g.fillRect(0, 0, width + 2, height);
        g.fillRect(0, height, width + 2, height);

        if (!title.equals("|") || !title.equals("")) {
            if (item.color == 0) {
                g.setColor(AppConstants.colorBlack);
            } else {
                g.setColor(item.color);
            }
            g.setFont(item.font);
            // '|' characters in the title are shown as spaces.
            g.drawString(item.title.replace('|', ' '), margin, 0, Graphics.LEFT | Graphics.TOP);//top
            g.drawString(item.title.replace('|', ' '), margin, height, Graphics.LEFT | Graphics.TOP);//bottom
        }
        // Closable combos use the field colour; others are drawn grey, and onFire does not show
        // their list.
        if (item.closable) {
            if (item.fieldColor == 0) {
                g.setColor(0xCCCCCC);
            } else {
                g.setColor(item.fieldColor);
            }
        } else {
            g.setColor(0x999999);
        }
        int fieldWidth = (screenWidth - (margin * 2) - 10 - lineHeight - scrollbarWidth);
        g.fillRect(margin, padHeight, fieldWidth, lineHeight);
        g.fillRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight, lineHeight, lineHeight);
        g.setColor(0x999999);
        g.drawRect(margin, padHeight, fieldWidth, lineHeight);
        g.drawRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight, lineHeight, lineHeight);
        //indicator
        int half = lineHeight / 2;
        int triX = (screenWidth - (margin * 2) - half - scrollbarWidth);
        int triY = padHeight + lineHeight;
        g.fillTriangle(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight + 3,
                screenWidth - (margin * 2) - scrollbarWidth, padHeight + 3, triX, triY - 3);

        int fWidth = (screenWidth - (margin * 2) - scrollbarWidth);
        if (item.closable) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(0x333333);
        }
        //text
        String s = item.getValue();
        g.setFont(GameScreen.smallFont);
        // The shown value is cut to the usable width with no suffix and reused for both frames.
        String fontText = ChatController.truncateText(g.getFont(), s, fWidth, "");
        g.drawString(fontText, margin + 5, padHeight + padding, Graphics.LEFT | Graphics.TOP);//top
        //bottom
        if (item.closable) {
            if (item.fieldColor == 0) {
                g.setColor(0xCCCCCC);
            } else {
                g.setColor(item.fieldColor);
            }
        } else {
            g.setColor(0x999999);
        }

        g.fillRect(margin, padHeight + height, fieldWidth, lineHeight);
        g.fillRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight + height, lineHeight, lineHeight);
        //border
        g.setColor(AppConstants.colorSelection);
        g.drawRect(margin, padHeight + height, fieldWidth, lineHeight);
        g.drawRect(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight + height, lineHeight, lineHeight);
        g.fillTriangle(screenWidth - (margin * 2) - lineHeight - scrollbarWidth, padHeight + 3 + height,
                screenWidth - (margin * 2) - scrollbarWidth, padHeight + 3 + height, triX, triY - 3 + height);
        if (item.closable) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(0x333333);
        }
        //text
        g.setFont(GameScreen.smallFont);
        g.drawString(fontText, margin + 5, padHeight + padding + height,
                Graphics.LEFT | Graphics.TOP);
        return new Sprite(image, width + 2, height);
    }

    // Builds a two-frame sprite for an image, or a placeholder when it is missing
    private Sprite buildImageSprite(IconItem item) {
        Image imageIcon = item.icon;
        Image image = null;
        int height = 0;
        int width = 0;
        if (imageIcon != null) {
            // The frame is at least one line high; width adds 3 pixels because the icon is drawn
            // one pixel in from the left.
            height = imageIcon.getHeight();

            width = imageIcon.getWidth() + 3;
            if (height <= lineHeight) {
                height = lineHeight;
            }

            image = Image.createImage(width, (height * 2));
            Graphics g = image.getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
            g.fillRect(0, height, width, height);
            //highlighted
            g.setColor(AppConstants.colorSelection);
            // The highlighted frame is filled with the selection colour behind the icon.
            g.fillRect(0, height, width, height);
            //icon
            g.drawImage(imageIcon, 1, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(imageIcon, 1, height, Graphics.LEFT | Graphics.TOP);
        } else {
            // With no image, both frames show a red italic "<Image Broken>" label sized to its
            // text.
            height = item.getLineHeight();
            width = GameScreen.smallItalicFont.stringWidth("<Image Broken>");
            image = Image.createImage(width, (height * 2));
            Graphics g = image.getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
            g.fillRect(0, height, width, height);
            g.setColor(0xFF0000);
            g.setFont(GameScreen.smallItalicFont);
            g.drawString("<Image Broken>", 0, 0, Graphics.LEFT | Graphics.TOP);
            //bottom
            g.drawString("<Image Broken>", 0, height, Graphics.LEFT | Graphics.TOP);
        }
        return new Sprite(image, width, height);
    }

    // Builds a two-frame sprite for a text input field; passwords are masked
    private Sprite buildTextBoxSprite(LabelItem item) {
        Font font = GameScreen.smallFont;
        int padHeight = font.getHeight() + padding;
        int width = (screenWidth - (margin * 2) - scrollbarWidth);
        int height = lineHeight * 2;
        String title = item.title;
        // As in buildComboSprite, an empty or "|" title collapses the sprite to a single field
        // line.
        if (title.equals("|") || title.equals("")) {
            height = lineHeight;
            padHeight = 0;
        }

        Image image = Image.createImage(width + 2, (height * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);

        g.fillRect(0, 0, width + 2, height);
        g.fillRect(0, height, width + 2, height);

        if (!title.equals("|") || !title.equals("")) {
            if (item.color == 0) {
                g.setColor(AppConstants.colorBlack);
            } else {
                g.setColor(item.color);
            }
            g.setFont(item.font);
            g.drawString(item.title.replace('|', ' '), margin, 0, Graphics.LEFT | Graphics.TOP);//top
            g.drawString(item.title.replace('|', ' '), margin, height, Graphics.LEFT | Graphics.TOP);//bottom
        }
        if (item.enabled) {
            if (item.fieldColor == 0) {
                g.setColor(0xCCCCCC);
            } else {
                g.setColor(item.fieldColor);
            }
        } else {
            g.setColor(0x999999);
        }
        g.fillRect(margin, padHeight, width, lineHeight);
        g.fillRect(margin, padHeight + height, width - margin, lineHeight);
        //border
        g.setColor(0x999999);
        g.drawRect(margin, padHeight, width - margin, lineHeight);
        g.setColor(AppConstants.colorSelection);
        g.drawRect(margin, padHeight + height, width - margin, lineHeight);
        //text
        String s = item.getValue();
        // Constraint value 65537 is handled like PASSWORD and rewritten to PASSWORD alone; the
        // value is shown as one '*' per character.
        if (item.constraints == TextField.PASSWORD || item.constraints == 65537) {
            s = "";
            item.constraints = TextField.PASSWORD;
            for (int t = 0; t < item.getValue().length(); t++) {
                s += "*";
            }
        } else {
            // A blank non-password value shows "..." as a placeholder.
            if (s.trim().length() == 0) {
                s = "...";
            }
        }
        if (item.enabled) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(0x333333);
        }
        g.setFont(GameScreen.smallFont);
        // Long values are cut to about 25 'y' widths with "..." by truncateText.
        String fontText = truncateText(g.getFont(), s);
        g.setColor(AppConstants.colorBlack);
        g.drawString(fontText, margin + 5, height + padHeight + padding,
                Graphics.LEFT | Graphics.TOP);
        g.drawString(fontText, margin + 5, padHeight + padding,
                Graphics.LEFT | Graphics.TOP);
        return new Sprite(image, width + 2, height);
    }

    // Renders the wrapped lines of a text block and appends them to the page image
    private void appendBlock(TextBlock item) {
        // Each line is rendered into a new image lineHeight * lines tall, then stacked under
        // pageImage by copying both into a taller image, so every append allocates an image the
        // size of the whole page so far.
        Vector lines = item.parts;
        int total = lines.size();
        int width = (screenWidth - (margin * 2));
        int height = lineHeight * total;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);
        String text = null;
        int y = 0;
        for (int i = 0; i < total; i++) {
            text = (String) lines.elementAt(i);
            y = ((padding + g.getFont().getHeight() + padding) * i);
            String link = null;
            int hex = 0;
            // Styled blocks start each line with the font, link and colour of segment 0;
            // drawWrappedText switches them at each '|'.
            if (item.fonts.size() != 0) {
                g.setFont(item.getFont(0));
                link = item.getLink(0);
                hex = item.parseHexValue(0);
            } else {
                g.setFont(item.font);
                link = item.target;
                hex = item.color;
            }
            setTextColor(g, hex, link);
            // contentY goes in as the page y of the line, which drawWrappedText stores in each
            // link box.
            drawWrappedText(text, item.font, contentX, y, contentY, g, g.getFont().stringWidth(text), item, link);

            // The pen moves down one line per wrapped line.
            contentY += padding + g.getFont().getHeight() + padding;
        }
        int srcHeight = 0;
        if (pageImage != null) {
            srcHeight = pageImage.getHeight();
        }
        Image copy = Image.createImage(width, image.getHeight() + srcHeight);
        Graphics copyGrp = copy.getGraphics();
        if (pageImage != null) {
            copyGrp.drawImage(pageImage, 0, 0, Graphics.LEFT |
                    Graphics.TOP);
        }
        copyGrp.drawImage(image, 0, srcHeight, Graphics.LEFT |
                Graphics.TOP);
        pageImage = copy;
        // The lines are dropped once drawn; the text lives on only as pixels in pageImage.
        lines.removeAllElements();
        item.parts = null;
    }

    // Appends a horizontal rule to the page image
    private void appendRule() {
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        int height = lineHeight;
        Image tmp = Image.createImage(width, height);
        Graphics g = tmp.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);
        g.setColor(0x000000);
        // A 2 pixel black line centred on one lineHeight, inset 4 pixels on each side; callers
        // advance contentY themselves.
        g.fillRect(4, (lineHeight / 2) - 1, width - 8, 2);
        int srcHeight = 0;
        if (pageImage != null) {
            srcHeight = pageImage.getHeight();
        }
        Image copy = Image.createImage(width, tmp.getHeight() + srcHeight);
        Graphics copyGrp = copy.getGraphics();
        if (pageImage != null) {
            copyGrp.drawImage(pageImage, 0, 0, Graphics.LEFT |
                    Graphics.TOP);
        }
        copyGrp.drawImage(tmp, 0, srcHeight, Graphics.LEFT |
                Graphics.TOP);
        pageImage = copy;
    }

    // Appends empty space of the given height to the page image
    private void appendSpacer(int height) {
        // Pads pageImage by the same height a control sprite takes, so text appended later lands
        // below the control instead of behind it.
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        Image tmp = Image.createImage(width, height);
        Graphics g = tmp.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);
        int srcHeight = 0;
        if (pageImage != null) {
            srcHeight = pageImage.getHeight();
        }
        Image copy = Image.createImage(width, tmp.getHeight() + srcHeight);
        Graphics copyGrp = copy.getGraphics();
        if (pageImage != null) {
            copyGrp.drawImage(pageImage, 0, 0, Graphics.LEFT |
                    Graphics.TOP);
        }
        copyGrp.drawImage(tmp, 0, srcHeight, Graphics.LEFT |
                Graphics.TOP);
        pageImage = copy;
    }

    // Builds a two-frame sprite for a button
    private Sprite buildLinkSprite(TextBlock item) {
        Font font = GameScreen.smallFont;
        // The button is as wide as its caption plus one space.
        String title = item.subtitle + " ";
        int width = font.stringWidth(title);
        int height = lineHeight;

        Image image = Image.createImage(width, (height * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);

        g.setFont(font);
        //normal
        g.setColor(AppConstants.colorSecondary);

        g.fillRect(margin, 0, width + 2, lineHeight);
        g.setColor(AppConstants.colorHighlight);
        g.drawRect(margin, 0, width + 2, lineHeight);
        g.drawRect(margin + 1, 1, width, lineHeight - 2);
        g.setColor(AppConstants.colorWhite);
        // Normal frame: white text on the secondary colour; the highlighted frame below uses black
        // text on the selection colour.
        g.drawString(item.subtitle, margin, 2, Graphics.LEFT | Graphics.TOP);

        //highlighted
        g.setColor(AppConstants.colorSelection);
        g.fillRect(margin, (height + 0), width + 2, lineHeight);
        g.setColor(AppConstants.colorMuted);
        g.drawRect(margin, 0, width + 2, lineHeight);
        g.drawRect(margin + 1, 1, width, lineHeight - 2);
        g.setColor(AppConstants.colorBlack);
        g.drawString(item.subtitle, margin, height + 2, Graphics.LEFT | Graphics.TOP);
        return new Sprite(image, width, height);
    }

    // Builds a two-frame sprite for a checkbox
    private Sprite buildCheckboxSprite(FlaggedItem item) {
        Font font = GameScreen.smallFont;
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        int height = lineHeight * 2;

        Image image = Image.createImage(width, (height * 2));
        Graphics g = image.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);
        String title = item.title;
        // A checkbox without a title draws only the box and its text.
        if (title != null) {
            g.setFont(item.font);
            if (item.color == 0) {
                g.setColor(AppConstants.colorBlack);
            } else {
                g.setColor(item.color);
            }
            g.drawString(title.replace('|', ' '), margin, 0, Graphics.LEFT | Graphics.TOP);
            g.drawString(title.replace('|', ' '), margin, height, Graphics.LEFT | Graphics.TOP);//bottom

        }

        //top
        g.setColor(0x999999);
        // The box is checkSize pixels square on the second row, next to the value text.
        g.drawRect(margin, font.getHeight() + padding, checkSize, checkSize);

        //bottom
        g.setColor(AppConstants.colorSelection);
        g.drawRect(margin, (height + padding + font.getHeight()), checkSize, checkSize);
        //text
        g.setColor(AppConstants.colorBlack);
        g.setFont(item.font);
        g.drawString(item.getValue(), margin + checkSize + 5, (font.getHeight() + padding),
                Graphics.LEFT | Graphics.TOP);
        //bottom
        g.setColor(AppConstants.colorSelection);
        g.fillRect(margin + checkSize + 5, height + padding + font.getHeight(), width, font.getHeight() + padding);
        g.setColor(AppConstants.colorBlack);
        g.drawString(item.getValue(), margin + checkSize + 5, (height + padding + font.getHeight()), Graphics.LEFT | Graphics.TOP);
        if (item.checked) {
            g.setColor(AppConstants.colorSecondary);
            // A checked item gets a 7 x 7 fill inside the box in both frames.
            g.fillRect((margin + 2), lineHeight, 7, 7);
            g.fillRect((margin + 2), (lineHeight + height), 7, 7);
        }
        return new Sprite(image, width, height);
    }

    // Paints the item sprites until one lies below the screen
    private void paintItems(Graphics g) {
        final int total = items.size();
        for (int i = 0; i < total; i++) {
            TextBlock item = (TextBlock) items.elementAt(i);
            Sprite spr = null;
            tempSprite = null;
            spr = tempSprite = item.sprite;
            // Stops at the first sprite whose top is below the screen, relying on items being in
            // top-to-bottom order; sprites above the top are still painted but clipped.
            if (spr.getY() > screenHeight) {
                return;
            }
            spr.paint(g);
        }
    }

    // Moves all item sprites by the given offset and records the scroll position
    private void scrollBy(int dx, int dy) {
        // Only item sprites move, not the cursor; pageImage follows through scrollY in paintPage,
        // and findTargetAt adds scrollX and scrollY to stored link boxes.
        TextBlock item = null;
        Sprite spr = null;
        for (int i = 0; i < items.size(); i++) {
            item = (TextBlock) items.elementAt(i);
            spr = item.sprite;
            spr.move(dx, dy);
        }
        scrollX += dx;
        scrollY += dy;
    }

    // Highlights and selects the first item the cursor collides with
    private boolean checkCursorCollision() {
        TextBlock item = null;
        boolean collisionDetected = false;
        Sprite spr = null;

        for (int i = 0; i < items.size(); i++) {
            item = (TextBlock) items.elementAt(i);
            tempSprite = null;
            tempSprite = item.sprite;
            spr = tempSprite;
            // Every item is reset to frame 0 first, so only the first colliding item ends up
            // highlighted and selected, while later overlaps still make the result true.
            setSpriteFrame(spr, 0);
            // rectangle test: MicroEmulator's pixel-level test throws for any frame other than 0
            if (cursor.sprite.collidesWith(spr, false)) {

                if (!collisionDetected) {
                    setSpriteFrame(spr, 1);
                    selectedIndex = i;
                }
                collisionDetected = true;
            }
        }
        // With no collision, selectedIndex keeps its previous value.
        return collisionDetected;
    }

    private static void setSpriteFrame(Sprite s, int index) {
        s.setFrame(index);
    }

    // Builds the sprite for an item, lays it out and adds it to the page
    public final void addItem(TextBlock item) {
        // Each control type follows the same steps: build the sprite, place it at margin and
        // contentY, advance contentY by its height, reset contentX and pad pageImage with a spacer
        // of that height.
        tempSprite = null;
        if (item instanceof ComboItem) {
            tempSprite = buildComboSprite((ComboItem) item);
            tempSprite.setPosition(margin, contentY);
            contentY += tempSprite.getHeight();
            contentX = margin;
            appendSpacer(tempSprite.getHeight());
        } else if (item instanceof FlaggedItem) {
            tempSprite = buildCheckboxSprite((FlaggedItem) item);
            tempSprite.setPosition(margin, contentY);
            contentY += tempSprite.getHeight();
            contentX = margin;
            appendSpacer(tempSprite.getHeight());
        } else if (item instanceof IconItem) {
            // Images do not advance contentY here; lastHeight lets the next addSpacing move below
            // the image once another element follows.
            tempSprite = buildImageSprite((IconItem) item);
            tempSprite.setPosition(margin, contentY);
            lastHeight = tempSprite.getHeight();
            // align the image
            if (item.alignment.equals("center")) {
                // Centred horizontally, for example screenWidth 240 and a 100 pixel sprite give x
                // 70.
                contentX = (screenWidth - tempSprite.getWidth()) / 2;
                if (((IconItem) item).centerVertically) {
                    // Vertically centred images sit at topSpace unless that would overflow the
                    // content area; only the centred case advances contentY, by topSpace.
                    int topSpace = (screenHeight - tempSprite.getHeight() - topOffset) / 2;
                    if (topSpace + tempSprite.getHeight() > screenHeight - topOffset) {
                        tempSprite.setPosition(contentX, contentY);
                    } else {
                        tempSprite.setPosition(contentX, topSpace);
                        contentY += topSpace;
                    }
                } else {
                    tempSprite.setPosition(contentX, contentY);
                }
            } else if (item.alignment.equals("right")) {
                // Right-aligned images are placed at screenWidth minus two margins and the
                // scrollbar, then the pen returns to the left margin.
                contentX = screenWidth - (margin * 2) - scrollbarWidth;
                tempSprite.setPosition(contentX, contentY);
                contentX = margin;
            } else {
                // Left-aligned images move contentX past themselves, so addFormattedText measures
                // the remaining width from there.
                contentX = tempSprite.getWidth() + 1;
            }
        } else if (item instanceof LabelItem) {
            tempSprite = buildTextBoxSprite((LabelItem) item);
            tempSprite.setPosition(margin, contentY);
            contentY += tempSprite.getHeight();
            contentX = margin;
            appendSpacer(tempSprite.getHeight());
        } else if (item.kind == 2){
            appendBlock(item);
            appendSpacer(tempSprite.getHeight());
        }else {
            // Any other item becomes a button sprite.
            tempSprite = buildLinkSprite(item);
            tempSprite.setPosition(margin, contentY);
            contentY += tempSprite.getHeight();
            contentX = margin;
            appendSpacer(tempSprite.getHeight());
        }
        item.sprite = tempSprite;
        tempSprite = null;
        items.addElement(item);
    }

    // Adds a checkbox item
    public final void addKeyValue(String key, String label, String text, boolean selected) {
        // Builds and places the checkbox directly; unlike addItem, no spacer is added to pageImage
        // and contentX is left as it is.
        FlaggedItem item = new FlaggedItem(label, text);
        item.color = 0;
        item.name = key;
        item.checked = selected;
        item.title = label;
        tempSprite = null;
        tempSprite = buildCheckboxSprite(item);
        tempSprite.setPosition(margin, contentY);
        item.sprite = tempSprite;
        contentY += tempSprite.getHeight();
        tempSprite = null;
        items.addElement(item);
    }

    // Adds a text field for user input
    public final void addTextBox(String label, String value, int constraints, boolean enabled, boolean required) {
        // Places the text field at the pen and advances contentY; no spacer is added to pageImage.
        LabelItem item = new LabelItem(label, value, constraints, enabled, required);
        item.sprite = buildTextBoxSprite(item);
        item.sprite.setPosition(margin, contentY);
        contentY += item.sprite.getHeight();
        items.addElement(item);
    }

    // Adds an image upload item
    private void addImageUploadButton(String name) {
        // Kind 4 marks the upload item; submitRequest uses its name as the field name of the
        // posted photo.
        TextBlock item = new TextBlock(false);
        item.kind = 4;
        item.name = name;
        item.sprite = buildAttachSprite(item, null);
        item.sprite.setPosition(margin, contentY);
        contentX = margin;
        contentY += item.sprite.getHeight();
        items.addElement(item);
    }

    // Adds a labelled field item
    public final void addKeyValue(String key, String label) {
        TextBlock item = new TextBlock(false);
        // Kind 3 field item: the key is shown as its title and the label as the field text; onFire
        // opens a file browser for it.
        item.kind = 3;
        item.subtitle = key;
        item.caption = label;
        item.sprite = buildFieldSprite(item);
        item.sprite.setPosition(margin, contentY);
        contentX = margin;
        contentY += item.sprite.getHeight();
        items.addElement(item);
    }

    // Adds a button that opens the given link with the given method
    public final void addButton(String title, String link, String method) {
        TextBlock item = new TextBlock(false);
        // Kind 2 button: onFire submits to its target with its method, or handles the Login and
        // Forgot Password captions when the target is empty.
        item.kind = 2;
        item.target = link;
        item.subtitle = title;
        item.method = method;
        item.sprite = buildLinkSprite(item);
        item.sprite.setPosition(margin, contentY);
        contentX = margin;
        contentY += item.sprite.getHeight();
        appendSpacer(item.sprite.getHeight());
        items.addElement(item);
    }

    // Adds plain wrapped text to the page image
    public final void addText(String text) {
        // Plain text is wrapped to six pixels less than the usable width and drawn straight into
        // pageImage; it is not added to items, so it cannot be selected.
        TextBlock item = new TextBlock(true);
        item.target = null;
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        item.parts = YBMidlet.wrap(text, GameScreen.smallFont, margin, width - 6);
        appendBlock(item);
    }

    // Adds styled text; atts holds "link|style|size|" for each segment
    private void addFormattedText(String txt, String atts, int segmentCount, Vector colors) {

        // Only &amp; and &apos; are decoded here; attribute values already had the other entities
        // decoded in parseNextElement.
        if (txt.indexOf("&amp;") != -1) {
            txt = YBMidlet.replace(txt, "&amp;", "&");
        }
        if (txt.indexOf("&apos;") != -1) {
            txt = YBMidlet.replace(txt, "&apos;", "'");

        }
        TextBlock item = new TextBlock(true);
        Tokenizer t = new Tokenizer();
        // Reads one link, style and size per segment; an empty link becomes null so that segment
        // is plain text.
        for (int i = 0; i < segmentCount; i++) {
            String link = Tokenizer.readUtf8Token(t, atts);
            String style = Tokenizer.readUtf8Token(t, atts);
            String size = Tokenizer.readUtf8Token(t, atts);
            if (link == null || link.equals("")) {
                link = null;
            }
            item.addLink(link);
            item.addFont(style, size);
        }

        // The colour strings go to the item, and segment 0 sets the default link and colour.
        item.hexValues = colors;
        item.target = item.getLink(0);
        item.color = item.parseHexValue(0);
        Vector toks = null;
        int width = screenWidth - (margin * 2) - scrollbarWidth;
        // Wraps only when the text does not fit between contentX and the usable width; for example
        // width 226 beside an image at contentX 104 wraps once the text reaches 122 pixels.
        if (item.font.stringWidth(txt) >= width - contentX) {
            toks = YBMidlet.wrap(txt, item.font, margin, width);
        } else {
            toks = new Vector();
            toks.addElement(txt);
        }
        item.parts = toks;
        tempSprite = null;
        // appendBlock fills item.boxes through drawWrappedText; the boxes are then copied to
        // hitAreas because the item is not kept in items.
        appendBlock(item);
        int size = item.boxes.size();
        for (int i = 0; i < size; i++) {
            hitAreas.addElement(item.boxes.elementAt(i));
        }
    }

    // Adds a rating item with a value from 0 to 10
    public final void addSpinner(String name, int value) {
        // Kind 5 rating item; onLeft and onRight keep it between 0 and 10, but the starting value
        // is not checked here.
        TextBlock item = new TextBlock(false);
        item.kind = 5;
        item.name = name;
        item.title = name;
        item.caption = value + "";
        item.sprite = buildRatingSprite(item);
        item.sprite.setPosition(margin, contentY);
        contentX = margin;
        contentY += item.sprite.getHeight();
        items.addElement(item);
    }

    // Handles commands from the text box and the option list
    public final void commandAction(Command c, Displayable d) {
        if (d instanceof TextBox) {
            if (c.getCommandType() == Command.OK) {
                // The typed text becomes the selected field's caption, its sprite is rebuilt and
                // highlighted, and the canvas comes back.
                String value = textBox.getString();
                ((LabelItem) items.elementAt(selectedIndex)).caption = value;
                TextBlock temp = ((LabelItem) items.elementAt(selectedIndex));
                // Dropping the box makes the next edit create a new one.
                textBox = null;
                refreshItem(temp);
                temp.sprite.setFrame(1);
                browser.restoreCanvas();
            } else if (c.getCommandType() == Command.BACK) {
                browser.restoreCanvas();
                textBox = null;
            }
        } else if (d instanceof List) {
            if (c.equals(List.SELECT_COMMAND)) {
                // The chosen list index is turned into the combo's caption through selectLabel
                // before the sprite is rebuilt.
                int i = list.getSelectedIndex();
                ComboItem item = (ComboItem) items.elementAt(selectedIndex);
                item.caption = item.selectLabel(i);
                refreshItem(item);
                item.sprite.setFrame(1);
                browser.restoreCanvas();
            } else if (c.getCommandType() == Command.BACK) {
                browser.restoreCanvas();
            }
        }
    }

    // Draws a line of '|'-separated segments, switching style per segment and recording link boxes
    private void drawWrappedText(String txt, Font font, int x, int y, int pageY, Graphics graphics, int textWidth, TextBlock item, String link) {

        // Walks the characters adding widths; each '|' ends a segment, which is drawn where it
        // began, gets a link box if it has a link, and switches the colour, link and font to the
        // next segment.
        char[] chars = txt.toCharArray();
        int tokWidth = 0;
        int start = 0;
        int endX = x;

        int segment = 0;
        boolean printed = false;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            tokWidth += font.charWidth(c);
            endX += font.charWidth(c);
            if (c == '|') {
                // startDraw is endX minus the width counted since the segment began, for example x
                // 4 and "Hi|" draws "Hi" at 4.
                int startDraw = endX - tokWidth;
                String temp = new String(chars, start, i - start);
                graphics.drawString(temp, startDraw, y, Graphics.LEFT | Graphics.TOP);

                if (link != null) {
                    // Each linked segment adds a box to the item and its link to hitTargets,
                    // keeping the two vectors in step with hitAreas.
                    item.addBox(pageY, startDraw, (startDraw + graphics.getFont().stringWidth(temp)), segment);
                    hitTargets.addElement(link);
                }
                segment++;
                if (segment < item.fonts.size()) {
                    link = item.getLink(segment);
                    setTextColor(graphics, item.parseHexValue(segment), link);
                    graphics.setFont(item.getFont(segment));
                }
                start = i + 1;
                tokWidth = 0;
                i = start;
            } // segment wider than the available width: draw the whole line at once
            else if (tokWidth >= textWidth && i > 0) {
                String temp = txt;
                if (txt.indexOf("|") != -1) {
                    temp = txt.substring(0, txt.length() - 1);
                }
                graphics.drawString(temp, x, y, Graphics.LEFT | Graphics.TOP);
                if (link != null) {
                    int startDraw = endX - tokWidth;
                    item.addBox(pageY, startDraw, startDraw + graphics.getFont().stringWidth(temp), segment);
                    hitTargets.addElement(link);
                }
                start = i + 1;
                tokWidth = 0;
                i = start;
                printed = true;
            }
        } // for i
        // draw the remaining segment
        if (!printed) {
            // Text after the last '|' is drawn unless the whole-line path already printed the
            // line.
            graphics.drawString(new String(chars, start, chars.length - start), (endX - tokWidth) + x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Links are drawn in the secondary colour, other text in its own colour
    private static void setTextColor(Graphics graphics, int hex, String link) {
        if (link != null) {
            graphics.setColor(AppConstants.colorSecondary);
        } else {
            graphics.setColor(hex);
        }
    }

    /**
     * These getters cast without checking, so asking for the wrong item type throws
     * ClassCastException.
     */
    public final LabelItem getTextItem(int index) {
        return (LabelItem) items.elementAt(index);
    }

    public final FlaggedItem getCheckboxItem(int index) {
        return (FlaggedItem) items.elementAt(index);
    }

    public final TextBlock getItem(int index) {
        return (TextBlock) items.elementAt(index);
    }

    // Truncates text wider than 25 'y' characters, appending "..."
    private String truncateText(Font f, String txt) {
        // The limit is 25 widths of 'y'; for example a 6 pixel 'y' gives 150 pixels, and longer
        // text is cut with "..." added.
        int size = 25;
        int width = f.stringWidth("y") * size;
        String title = null;
        if (f.stringWidth(txt) > width) {
            title = ChatController.truncateText(f, txt, width, "...");
        } else {
            title = txt;
        }
        return title;
    }

    // Selects the item at the given index and moves the cursor onto it
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.currentIndex = index;
        TextBlock item = (TextBlock) items.elementAt(index);
        // Moving the cursor to the item's top-left makes checkCursorCollision select it, unless an
        // earlier item overlaps the same point.
        cursor.sprite.setPosition(item.sprite.getX(), item.sprite.getY());
        checkCursorCollision();
    }

    // Removes all items, link areas and hidden fields
    private void clearItems() {
        TextBlock item = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {

            // Always removes element 0, size times, clearing each item on the way out.
            item = (TextBlock) items.elementAt(0);
            item.clear();
            items.removeElementAt(0);
        }
        // Link data and hidden fields go too; hiddenFields becomes null and loadPage creates it
        // again.
        hitTargets.removeAllElements();
        hitAreas.removeAllElements();
        if (hiddenFields != null) {
            hiddenFields.clear();
            hiddenFields = null;
        }
    }

    // Resets the screen and builds a page from the given markup
    public final void loadPage(byte[] content) {
        // close empties the items and link vectors before the new page is parsed.
        this.close();
        title = "Mobile* Browser";
        backLabel = "Exit";
        showBackground = false;
        // Recreated because close set it to null.
        if (hiddenFields == null) {
            hiddenFields = new Hashtable();
        }
        cursorMode = true;
        // Parse failures are swallowed; everything added before the failure stays on the page.
        try {
            parseHtml(content);
        } catch (IOException e) {
        } catch (Exception ex) {
        }
    }
    
    /**
     * Parser state shared between parseHtml and parseNextElement: the markup text, the search
     * position, the end of the current element, its tag name and its attributes as parallel name
     * and value vectors.
     */
    public StringBuffer source;
    public int searchFrom = 0;
    public int endIndex = 0;
    public String currentTag = "";
    public Vector attrNames = new Vector();
    public Vector attrValues = new Vector();
    
    private void parseHtml(byte[] content) throws Exception,IOException {
        // The bytes are decoded with the platform default encoding.
        source = new StringBuffer(new String(content));
        parseNextElement();
        // The loop runs while the tag just read is named "element"; any other name, or a tag with
        // no closing form, ends the parse.
        while ("element".equals(currentTag)) {
            Element element = readElement();
            if (element != null) {
                processElement(element);
            }
            browser.canvas.showProgress("Page loading");
            parseNextElement();
        }
              
        // Text still pending at the end of the page is flushed as a final block.
        if (!pendingLabel.equals("")) {
            addFormattedText(pendingLabel, pendingLinks.toString(), pendingCount, pendingColors);
            resetPending();
        }
        clearAttributes();
        source = null;
    }
    
    // Adds the page content described by one element
    private void processElement(Element node) {
        // Dispatch uses indexOf on the key (type plus attribute index, such as "text1"), so order
        // matters: "textfield" is tested before "text" because it contains it.
        String downloadImages = AppState.getInstance().loadImages;
        String elementType = node.key;
        Hashtable attributes = node.attributes;
        int color = 0x000000;
        if (elementType.indexOf("textfield") != -1) {
            addSpacing();
            lastWasImage = false;
            color = 0x000000;
            // Pending text becomes the field's label, and resetPending afterwards keeps it from
            // also being drawn as page text.
            LabelItem item = buildTextFieldElement(attributes, pendingLabel);
            String clr = (String) attributes.get("color");
            if (clr != null) {
                // Colour strings are cut after the first 'x' and read as hex, so "0x336699" gives
                // 0x336699; a string with no 'x' is read whole.
                clr = clr.substring(clr.indexOf("x") + 1, clr.length());
                color = Integer.parseInt(clr, 16);
            }
            item.color = color;
            item.name = (String) attributes.get("id");
            addItem(item);
            resetPending();
        } else if (elementType.indexOf("combo") != -1) {
            addSpacing();
            lastWasImage = false;
            color = 0x000000;
            ComboItem item = buildComboElement(attributes);
            item.title = pendingLabel;
            String clr = (String) attributes.get("color");
            if (clr != null) {
                clr = clr.substring(clr.indexOf("x") + 1, clr.length());
                color = Integer.parseInt(clr, 16);
            }
            item.color = color;
            addItem(item);
            resetPending();
        } else if (elementType.indexOf("button") != -1) {
            addSpacing();
            lastWasImage = false;
            if (!pendingLabel.equals("")) {
                addFormattedText(pendingLabel, pendingLinks.toString(), pendingCount, pendingColors);
                resetPending();
            }
            // Button values are padded with spaces, matching the " Login " and " Forgot Password "
            // captions onFire compares; a missing method means "get".
            String text = " " + attributes.get("value") + " ";
            String link = (String) attributes.get("link");
            String method = (String) attributes.get("method");
            if (method == null) {
                method = "get";
            }
            addButton(text, link, method);
        } else if (elementType.indexOf("imageupload") != -1) {
            addSpacing();
            lastWasImage = false;
            if (!pendingLabel.equals("")) {
                addFormattedText(pendingLabel, pendingLinks.toString(), pendingCount, pendingColors);
                resetPending();
            }
            addImageUploadButton((String) attributes.get("id"));
        } else if (elementType.indexOf("img") != -1) {
            // Images are added only while loadImages is "true"; redraw sets it to "false" after
            // running out of memory.
            if (downloadImages.equals("true")) {
                lastWasImage = true;
                if (!pendingLabel.equals("")) {
                    addFormattedText(pendingLabel, pendingLinks.toString(), pendingCount, pendingColors);
                    resetPending();
                }
                addItem(buildImageElement(attributes));
                resetPending();
            }
        } else if (elementType.indexOf("text") != -1) {
            lastWasImage = false;
            if (pendingLinks == null) {
                pendingLinks = new StringBuffer();
            }
            color = 0x000000;
            // Each text element adds one link|style|size| triple, with size defaulting to "small";
            // for value "Hi" with no link or style this appends "||small|" and pendingLabel gains
            // "Hi|".
            String at = (String) attributes.get("link");
            if (at == null) {
                pendingLinks.append("");
            } else {
                pendingLinks.append(at);
            }
            pendingLinks.append("|");
            at = (String) attributes.get("style");
            if (at == null) {
                pendingLinks.append("");
            } else {
                pendingLinks.append(at);
            }
            pendingLinks.append("|");
            at = (String) attributes.get("size");
            if (at == null) {
                pendingLinks.append("small");
            } else {
                pendingLinks.append(at);
            }
            pendingLinks.append("|");
            at = (String) attributes.get("color");
            // A colour is stored only when given, so pendingColors can hold fewer entries than
            // there are segments.
            if (at != null) {
                at = at.substring(at.indexOf("x") + 1, at.length());
                pendingColors.addElement(at);
            }
            String value = (String) attributes.get("value");
            // '|' inside the value becomes '-' so it cannot split the segment.
            pendingLabel = pendingLabel + value.replace('|', '-') + "|";
            pendingCount++;
            
        } else if (elementType.indexOf("check") != -1) {
            addSpacing();
            lastWasImage = false;
            String value = (String) attributes.get("value");
            String key = (String) attributes.get("id");
            // "true" in any letter case checks the box; any other value leaves it unchecked.
            String checked = (String) attributes.get("checked");
            boolean selected = false;
            if (checked == null) {
                selected = false;
            } else if (checked.toLowerCase().equals("true")) {
                selected = true;
            }
            addKeyValue(key, pendingLabel, value, selected);
            resetPending();
        } else if (elementType.indexOf("hidden") != -1) {
            addSpacing();
            String key = (String) attributes.get("id");
            String value = (String) attributes.get("value");
            // Hidden values are stored, not drawn; Hashtable rejects null, so the element needs
            // both id and value.
            hiddenFields.put(key, value);
        } else if (elementType.indexOf("br") != -1) {
            addSpacing();
            lastWasImage = false;
            // A line break flushes pending text as its own block.
            if (!pendingLabel.equals("")) {
                addFormattedText(pendingLabel, pendingLinks.toString(), pendingCount, pendingColors);
                resetPending();
            }
        } else if (elementType.indexOf("bgcolor") != -1) {
            String clr = (String) attributes.get("value");
            if (clr != null) {
                // Lower-casing lets "0X" prefixes parse too; the colour applies to the background
                // and to sprites built afterwards.
                clr = clr.toLowerCase();
                clr = clr.substring(clr.indexOf("x") + 1, clr.length());
                color = Integer.parseInt(clr, 16);
                backgroundColor = color;
            }

        } else if (elementType.indexOf("hr") != -1) {
            addSpacing();
            lastWasImage = false;
            if (!pendingLabel.equals("")) {
                addFormattedText(pendingLabel, pendingLinks.toString(), pendingCount, pendingColors);
                resetPending();
            }
            appendRule();
            // appendRule does not move the pen, so one line is added here.
            contentY += lineHeight;
            contentX = margin;
        }
        attributes.clear();
        node.clear();
    }
   
    // Moves past the last image if one was just added, otherwise adds a small gap
    private void addSpacing() {
        // After an image the pen moves below it by lastHeight and back to the left margin;
        // otherwise a 2 pixel gap is added to both the pen and pageImage.
        if(lastWasImage ){
            contentX = margin;
            contentY += lastHeight;
            appendSpacer(lastHeight);
        }else{
            contentY += 2;
            appendSpacer(2);
        }
    }
   
    /**
     * pendingLinks becomes null here; the next text element creates a new buffer.
     */
    private void resetPending() {
        pendingLabel = "";
        pendingColors.removeAllElements();
        pendingCount = 0;
        pendingLinks = null;
        
    }
   
    // Returns the link of the item's box containing the point, if any
    private static String findLinkAt(int x, int y, TextBlock content) {
        // The box's own y is read and ignored; the vertical test uses the item sprite's current
        // bounds, and the last matching box wins.
        Vector boxes = content.boxes;
        String result = null;
        if (boxes != null) {
            Tokenizer t = new Tokenizer();
            for (int i = 0; i < boxes.size(); i++) {
                String at = (String) boxes.elementAt(i);
                t.reset();
                Integer.parseInt(Tokenizer.readUtf8Token(t, at));
                int leftX = Integer.parseInt(Tokenizer.readUtf8Token(t, at));
                int rightX = Integer.parseInt(Tokenizer.readUtf8Token(t, at));
                int index = Integer.parseInt(Tokenizer.readUtf8Token(t, at));
                int topY = content.sprite.getY();
                int bottomY = topY + content.sprite.getHeight();
                if (y >= topY && y <= bottomY && leftX <= x && x <= rightX) {
                    result = content.getLink(index);
                }
            }
        }
        return result;
    }
   
    // Returns the link of the page text area containing the point and highlights it
    private String findTargetAt(int x, int y) {
        String result = null;
        Tokenizer t = new Tokenizer();
        for (int i = 0; i < hitAreas.size(); i++) {
            String data = (String) hitAreas.elementAt(i);
            t.reset();
            // Box coordinates were recorded at layout time, so the scroll offsets are added to
            // compare them with the cursor's screen position; each box is one small-font line
            // tall, for example y 100 at scrollY -40 covers 60 to 60 + font height.
            int y1 = Integer.parseInt(Tokenizer.readUtf8Token(t, data));
            int x1 = Integer.parseInt(Tokenizer.readUtf8Token(t, data));
            int x2 = Integer.parseInt(Tokenizer.readUtf8Token(t, data));
            Integer.parseInt(Tokenizer.readUtf8Token(t, data));
            int y2 = y1 + GameScreen.smallFont.getHeight();
            y1 = y1 + scrollY;
            y2 = y2 + scrollY;
            x1 = x1 + scrollX;
            x2 = x2 + scrollX;
            // The first matching area wins and, if it has a link, becomes the highlight rectangle.
            if (y >= y1 && y <= y2 && x1 <= x && x <= x2) {
                result = (String) hitTargets.elementAt(i);
                if (result != null) {
                    hasHighlight = true;
                    highlightLeft = x1;
                    highlightRight = x2;
                    highlightTop = y1;
                    highlightBottom = y2;
                }
                break;
            }
        }
        return result;
    }
   
    // Shows the link cursor frame when the cursor is over a link
    private void updateCursorFrame() {
        int y = cursor.sprite.getY();
        int x = cursor.sprite.getX();
        String result = null;
        // Over an item its own link boxes are checked; elsewhere the page text areas, which also
        // set the highlight.
        if (checkCursorCollision()) {
            result = findLinkAt(x,
                 y, (TextBlock) items.elementAt(selectedIndex));
        } else {
            result = findTargetAt(x, y);
        }
        if (result != null) {
            cursor.sprite.setFrame(3);
        } else {
            cursor.sprite.setFrame(2);
            hasHighlight = false;
        }
    }
    
    // Opens the url; with selectMode the form values are sent along as parameters
    private void submitRequest(String url, boolean selectMode, Hashtable hiddenFields, String method) {
        String imageName = null;
        int fieldCount = 0;
        String params = null;
        String action = url;

        // Form submission collects name=value for text fields, combo selections and checkbox
        // "true"/"false", counts the fields and remembers the upload item's name; hidden fields
        // are added after them.
        if (selectMode) {
            QueryBuilder query = new QueryBuilder();
            for (int i = 0; i < items.size(); i++) {
                TextBlock item = (TextBlock) items.elementAt(i);
                if (item instanceof LabelItem) {
                    String value = item.getValue();
                    query.addParam(item.name, value);
                    fieldCount = fieldCount + 1;
                } else if (item instanceof ComboItem) {
                    ComboItem combo = (ComboItem) item;
                    String value = combo.getSelectedValue();
                    query.addParam(item.name, value);
                    fieldCount = fieldCount + 1;
                } else if (item instanceof FlaggedItem) {
                    FlaggedItem checkBox = (FlaggedItem) item;
                    String value = checkBox.checked + "";
                    query.addParam(item.name, value);
                    fieldCount = fieldCount + 1;
                } else {
                    if (item.kind == 4) {
                        imageName = item.name;
                    }
                }
            }
            if (hiddenFields != null) {
                Enumeration keys = hiddenFields.keys();
                for (; keys.hasMoreElements();) {
                    String key = (String) keys.nextElement();
                    String value = (String) hiddenFields.get(key);
                    query.addParam(key, value);
                    fieldCount = fieldCount + 1;
                }
            }
            // For GET the query goes on the url; params keeps the same query for POST.
            action += "?" + query.query;
            params = query.query;
        }
        // The page is unregistered and the screen stack cleared before leaving.
        browser.screens.remove("BROWSERPAGE");
        browser.clearScreens();
        // Only the exact lowercase "get" uses openUrl; any other method posts.
        if (method.equals("get")) {
            AppState.getInstance().openUrl(action);
        } else {
            try {
                if (imageName != null) {
                    // The photo counts as one more field and is sent as "name=" followed by the
                    // raw photo bytes.
                    fieldCount = fieldCount + 1;
                    if (browser.capturedPhoto != null) {
                        String key = imageName + "=";
                        ByteArrayOutputStream byteData = new ByteArrayOutputStream();
                        byteData.write(key.getBytes());
                        byteData.write(browser.capturedPhoto);
                        byteData.flush();
                        AppState.getInstance().uploadPost(url, fieldCount, byteData.toByteArray(), params);
                        byteData.close();
                        browser.capturedPhoto = null;
                    } else {
                        // the page stays open for the picture (FileBrowser and the camera attach it to BROWSERPAGE)
                        browser.screens.put("BROWSERPAGE", this);
                        // Without a photo nothing is posted and the user is told to attach one
                        // first.
                        browser.pushDialog("ALERT", "DIALOG", "You must upload a picture before you submit", "");
                    }
                } else {
                    AppState.getInstance().uploadPost(url, fieldCount, null, params);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
   
    private void clearAttributes() {
        attrNames.removeAllElements();
        attrValues.removeAllElements();
    }
    
    // Reads the next tag name and its attributes from the source
    private boolean parseNextElement() {
        boolean success = false;
        clearAttributes();
        // Each call copies the whole source and cuts it at the first "<element", so searchFrom and
        // endIndex are offsets into that cut string; if "<element" is absent, substring throws and
        // loadPage swallows it.
        String tag = source.toString();
        tag = tag.substring(tag.indexOf("<element"));
        int openBracket = -1;
        int closeBracket = -1;
        int equals = -1;
        int space = -1;
        int quotes = -1;
        currentTag = "";
        openBracket = tag.indexOf("<", searchFrom);
        if (openBracket != -1) {
            success = true;
            closeBracket = tag.indexOf(">", openBracket);
            if (closeBracket != -1) {
                // The tag name ends at the first space before '>', or at '>' itself.
                space = tag.indexOf(" ", openBracket);
                if (space != -1 && space < closeBracket) {
                    currentTag = tag.substring(openBracket + 1, space);
                } else {
                    currentTag = tag.substring(openBracket + 1, closeBracket);
                }
                // The element ends at its closing tag or, failing that, at "/>"; with neither,
                // currentTag is cleared and parseHtml stops.
                endIndex = tag.indexOf("</" + currentTag + ">", openBracket);
                if (endIndex == -1) {
                    endIndex = tag.indexOf("/>", openBracket);
                    if (endIndex == -1) {
                        success = false;
                        currentTag = "";
                    }
                }
                searchFrom = endIndex + 1;
                space = tag.indexOf(" ", openBracket);
                // Each attribute runs from after a space to '=', and its value from two characters
                // after '=' (skipping the opening quote) to the next '"'; for example `
                // type="text"` gives type = text.
                while (space != -1) {
                    space = space + 1;
                    equals = tag.indexOf("=", space);
                    String attributeName = "";
                    String attributeValue = "";
                    quotes = -1;
                    if (equals != -1) {
                        attributeName = tag.substring(space, equals);
                        quotes = tag.indexOf("\"", equals + 2);
                        if (quotes != -1) {
                            attributeValue = tag.substring(equals + 2, quotes);
                        }
                    }
                    if (attributeName.length() > 0) {
                        // Entities are decoded in a fixed order, &amp; first.
                        if (attributeValue.indexOf("&amp;") != -1) {
                            attributeValue = YBMidlet.replace(attributeValue, "&amp;", "&");
                        }
                        if (attributeValue.indexOf("&quot;") != -1) {
                            attributeValue = YBMidlet.replace(attributeValue, "&quot;", "\"");
                        }
                        if (attributeValue.indexOf("&apos;") != -1) {
                            attributeValue = YBMidlet.replace(attributeValue, "&apos;", "'");
                        }
                        if (attributeValue.indexOf("&lt;") != -1) {
                            attributeValue = YBMidlet.replace(attributeValue, "&lt;", "<");
                        }
                        if (attributeValue.indexOf("&gt;") != -1) {
                            attributeValue = YBMidlet.replace(attributeValue, "&gt;", ">");
                        }
                        attrNames.addElement(attributeName);
                        attrValues.addElement(attributeValue);
                    }
                    // The next attribute starts at the first space after the closing quote;
                    // scanning stops at the element's end.
                    if (quotes != -1) {
                        space = tag.indexOf(" ", quotes);
                    } else {
                        space = -1;
                    }
                    if (space >= endIndex) {
                        break;
                    }
                }
            }
        }
        return success;
    }
    
    private int getAttributeCount() {
        return attrNames.size();
    }
    
    private String getAttributeName(int index) {
        return (String) attrNames.elementAt(index);
    }
    
    private String getAttributeValue(int index) {
        return (String) attrValues.elementAt(index);
    }
    
    // Collects the parsed attributes; the key is the type attribute followed by its index
    private Element readElement() {
        Element node = null;
        // Copies every named attribute into a new Element; the "type" attribute also sets the key
        // to its value plus the attribute's index, for example "img0".
        if (getAttributeCount() != -1) {
            node = new Element();
            for (int i = 0; i < getAttributeCount(); i++) {
                String name = getAttributeName(i);
                String value = getAttributeValue(i);

                if (name.length() > 0) {
                    node.put(name, value);
                    if (name.equals("type")) {
                        node.key = value + i;
                    }
                }
            }
        }
        return node;
    }

    /**
     * Attribute holder for one element; clear sets the table to null, so an Element cannot be used
     * after processElement finishes with it.
     */
    private static final class Element {
        public Hashtable attributes;
        public String key = null;

        {
            attributes = new Hashtable();
        }
        
        public final void put(String key, String value) {
            attributes.put(key, value);
        }
        
        public final void clear() {
            attributes.clear();
            attributes = null;
        }
    }   
    
    // Returns the password constraint when the flag is "true"
    private static int parseFlag(String flag){
        // "true" in any letter case gives PASSWORD; null or any other value gives 0, the
        // unrestricted constraint.
        int constraints = 0;
        if (flag == null) {
            return 0;
        }
        if (flag.toLowerCase().equals("true")) {
            constraints = TextField.PASSWORD;
        }
        return constraints;
    }
    
    // Creates an image item, fetching the image through the image service
    private static IconItem buildImageElement(Hashtable attributes) {
        // Requests a square copy three lines high from the image service, then reads the bytes
        // left in imgbytefrmPage and clears it so the next image does not reuse them.
        QueryBuilder query = new QueryBuilder();
        IconItem item = new IconItem();
        int height = item.getLineHeight()*3;
        String link = (String) attributes.get("link");
        String url = (String) attributes.get("url");
        String align = (String) attributes.get("align");
        if (url != null) {
            item.url = url;
            query.addParam("URL", url);
            query.addIntParam("height", height);
            query.addIntParam("width", height);
            YBMidlet.httpPostImage("http://media.example:80/ImageManager/ImageManagerServlet", query.query);
            
        }
        Image img = null;
        if (YBMidlet.imgbytefrmPage != null) {
            img = Image.createImage(YBMidlet.imgbytefrmPage, 0, YBMidlet.imgbytefrmPage.length);
        }
        item.icon = img;
        if(align != null){
            item.alignment = align;
        }
        if(link != null){
            item.link = link;
        }
        YBMidlet.imgbytefrmPage = null;
        return item;
    }
    
    // Creates a combo item from a "count|value|label|..." list
    private static ComboItem buildComboElement(Hashtable attributes) {
        ComboItem item = new ComboItem("", true);
        // For example "2|a|Apple|b|Banana|" gives values a and b with labels Apple and Banana.
        String options = (String) attributes.get("combo_list");
        Tokenizer t = new Tokenizer();
        String value = null;
        int total = Integer.parseInt(Tokenizer.readUtf8Token(t, options));
        for (int i = 0; i < total; i++) {
            value = Tokenizer.readUtf8Token(t, options);
            String label = Tokenizer.readUtf8Token(t, options);
            item.addLabel(label);
            item.addValue(value);
        }
        // selectedItem is matched against the values; no match selects the first entry.
        int selected = item.values.indexOf(attributes.get("selectedItem"));
        item.caption = item.selectLabel(selected == -1 ? 0 : selected);
        item.name = (String) attributes.get("id");
        t.reset();
        return item;
    }
    
    private LabelItem buildTextFieldElement(Hashtable attributes, String pendingLabel) {
        // The pending text is the field's label; a missing value becomes empty, editable="false"
        // disables editing, and fields built here are never required.
        String title = pendingLabel;
        int constraints = parseFlag((String) attributes.get("password"));
        String value = (String) attributes.get("value");
        if (value == null) {
            value = "";
        }
        boolean enabled = true;
        String editable = (String) attributes.get("editable");
        if (editable != null && editable.toLowerCase().equals("false")) {
            enabled = false;
        }

        return new LabelItem(title, value, constraints, enabled, false);
    }
}
