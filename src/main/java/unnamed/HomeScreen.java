package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * screenId values: 0 main page (keys go to callback), 1 message dialog, 2 options menu, 3 yes/no
 * confirm, 4 progress.
 */
public final class HomeScreen extends GameScreen {

// ------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------

    public int dialogScrollY;
    public int scrollResetValue;
    private String dialogText;
    private String actionTarget;
    private String actionParam;
    public Vector dialogLines;
    public Image topLogo;
    public Image bottomLogo;
    public ChatController app;
    public Sprite statusIcon;
    public int menuScrollY;
    public boolean dialogActive;
    public PageCallback callback;
    public String progressText;
    public int progressPos;
    public int wrapWidth;
    public String pin;
    public int marqueeX;
    public int marqueeTicks;
    public String platformName;
    public int spinnerFrame;
    public int spinnerTick;

    public HomeScreen() {
        // Sentinel: while dialogScrollY equals this value, the next dialog draw recomputes its
        // start below the header.
        scrollResetValue = 500;
        platformName = System.getProperty("microedition.platform");
        // Lowercased once for the "sonyericsson" layout checks. A missing property becomes "".
        platformName = platformName == null ? "" : platformName.toLowerCase();
        spinnerFrame = 0;
        spinnerTick = 0;
        dialogScrollY = 0;
        app = ChatController.getInstance();
        topLogo = app.getImage("toplogo");
        bottomLogo = app.getImage("logo");
        dialogLines = new Vector();
        progressText = "";
        pin = "";
        dialogActive = false;
        app.getSpriteIcon("AVAILABLE", "");
        // Example: a screen 176 px wide gives 154 px for wrapped message lines.
        wrapWidth = (screenWidth - 10 - 6) - 6;
    }

    public void open(PageCallback callback) {
        setScreen(0);
        this.callback = callback;
        app.busy = true;
    }

    public void paintScreen(Graphics g) {
        setFullScreenMode(true);
        super.paintScreen(g);
        // Screens taller than 128 px use medium fonts.
        if (screenHeight > 128) {
            titleFont = mediumBoldFont;
            bodyFont = mediumFont;
            hintFont = mediumItalicFont;
        } else {
            titleFont = smallBoldFont;
            bodyFont = smallFont;
            hintFont = smallItalicFont;
        }
        // Flushes only when one of these flags is set.
        if (transientVisible || repaintRequested || super.hasPendingEvents || minuteChanged) {
            flushGraphics();
        }
    }

    public void onLeft() {
        // Every direction key feeds the debug key sequence before its own handling.
        updatePin(3);
        switch (super.screenId) {
            case 0:
                callback.onLeft();
                // fall through

            default:
                break;
        }
    }

    public void onRight() {
        updatePin(4);
        switch (super.screenId) {
            case 0:
                callback.onRight();
                // fall through

            default:
                break;
        }
    }

    public void onUp() {
        updatePin(1);
        switch (super.screenId) {
            case 0:
                callback.onUp();
                return;

            case 2:
                // The menu wraps: up from the first item goes to the last, and down from the last
                // goes to the first.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    return;
                }
                selectedIndex = callback.getItems().length - 1;
                break;

            case 1:
            default:
                break;
        }
    }

    public void onDown() {
        updatePin(2);
        switch (super.screenId) {
            case 0:
                callback.onDown();
                return;

            case 2:
                if (selectedIndex < callback.getItems().length - 1) {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 0;
                break;

            case 1:
            default:
                break;
        }
    }

    public void onFire() {
        switch (super.screenId) {
            case 0:
                callback.onFire();
                return;

            case 1:
                // OK on a message pops the dialog and returns to the main page.
                app.busy = true;
                app.popDialog();
                setScreen(0);
                return;

            case 2:
                callback.onItemSelected(selectedIndex);
                // fall through

            default:
                break;
        }
    }

    public void onSoftLeft() {
        switch (super.screenId) {
            case 0:
                callback.onSoftLeft();
                return;

            case 2:
                // The left soft key in the menu selects, like fire.
                onFire();
                // fall through

            case 1:
            default:
                break;

            case 3:
                // Confirm YES passes the stored target and parameter to handleCommand; the right
                // soft key passes them to handleWizardCommand instead.
                setScreen(0);
                ChatController.getInstance().handleCommand(actionTarget, actionParam);
                break;
        }
    }

    public void onSoftRight() {
        switch (super.screenId) {
            case 0:
                callback.onSoftRight();
                return;

            case 2:
                setScreen(0);
                return;

            case 3:
                ChatController.getInstance().handleWizardCommand(actionTarget, actionParam);
                setScreen(0);
                // fall through

            case 1:
            default:
                break;

            case 4:
                // The right soft key on the progress screen exits the app.
                app.exitApp();
                break;
        }
    }

    public void drawHeader(Graphics g) {
        statusIcon = null;
        // The header is 12% of the height, e.g. 26 px on a 220 px screen, and icons sit 1/6 of
        // that down.
        int headerHeight = (12 * screenHeight) / 100;
        boolean statusSet;
        if (AppState.getInstance().loggedIn) {
            statusIcon = app.getSpriteIcon(AppState.getInstance().presenceStatus, "");
            statusSet = true;
        } else {
            statusIcon = app.getSpriteIcon("OFFLINE", "");
            statusSet = false;
        }
        g.setColor(AppConstants.colorPrimary);
        YBMidlet.drawGradient(0, 0, screenWidth, headerHeight, AppConstants.colorPrimary, AppConstants.colorBlack, 0, g);
        g.setClip(0, 0, screenWidth, headerHeight);
        g.drawImage(topLogo, centerX, headerHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        int statusX = screenWidth - statusIcon.getWidth();
        // On Sony Ericsson the status icon sits at the left edge with the unread icon to its
        // right. Elsewhere it sits at the right edge with unread to its left.
        if (platformName.startsWith("sonyericsson")) {
            statusX = 5;
        }
        statusIcon.setPosition(statusX, headerHeight / 6);
        statusIcon.paint(g);
        if (ConversationStore.getInstance().hasUnread()) {
            statusIcon = app.getSprite("msgChat");
            statusIcon.setFrame(1);
            int unreadX;
            if (platformName.startsWith("sonyericsson")) {
                unreadX = statusX + (statusIcon.getWidth() + 7);
            } else {
                unreadX = statusX - (statusIcon.getWidth() + 2);
            }
            statusIcon.setPosition(unreadX, headerHeight / 6);
            statusIcon.paint(g);
        }
        // The event marquee runs only while logged in. Each entry is [text, text colour,
        // background colour], with colours in hex after a two-character prefix, e.g. "0x00FF00".
        if (super.hasPendingEvents && statusSet) {
            try {
                g.setFont(smallBoldFont);
                String eventText = ((String[]) pendingEvents.elementAt(0))[0];
                String textColorHex = ((String[]) pendingEvents.elementAt(0))[1];
                String bgColorHex = ((String[]) pendingEvents.elementAt(0))[2];
                int textColor = Integer.parseInt(textColorHex.substring(2), 16);
                int bgColor = Integer.parseInt(bgColorHex.substring(2), 16);
                int eventWidth = g.getFont().stringWidth(eventText) + 15;
                int eventX = getWidth() - marqueeX;
                if (getWidth() <= 128 || platformName.startsWith("sonyericsson")) {
                    eventX += 5;
                }
                g.setColor(bgColor);
                g.fillRect(eventX, 1, eventWidth, g.getFont().getHeight() + 2);
                g.setColor(textColor);
                g.drawString(eventText, eventX, 2, Graphics.TOP | Graphics.LEFT);
                // Drawn from getWidth() - marqueeX, so it moves left by tickerSpeed every second
                // paint and is dropped once fully off the left edge.
                if (eventX + eventWidth <= 0) {
                    pendingEvents.removeElementAt(0);
                    marqueeX = 0;
                    marqueeTicks = 0;
                } else {
                    marqueeTicks++;
                    if (marqueeTicks == 2) {
                        marqueeX += app.tickerSpeed;
                        marqueeTicks = 0;
                    }
                }
            } catch (Exception e) {
                // An unparsable entry is dropped so the queue keeps moving.
                e.printStackTrace();
                pendingEvents.removeElementAt(0);
                marqueeX = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paintBottomLogo(Graphics g) {
        g.drawImage(bottomLogo, screenWidth, screenHeight - titleFont.getHeight() - 30, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawFooter(Graphics g) {
        g.setClip(0, screenHeight - g.getFont().getHeight() - 8, screenWidth, screenHeight - g.getFont().getHeight() + 8);
        g.setFont(titleFont);
        g.setColor(AppConstants.colorPrimary);
        g.fillRect(0, screenHeight - g.getFont().getHeight() - 8, screenWidth, screenHeight - g.getFont().getHeight() + 8);
        g.setColor(AppConstants.colorWhite);
        String leftLabel = callback.getLeftLabel();
        String rightLabel = callback.getRightLabel();
        // The options menu always shows Select and Cancel.
        if (super.screenId == 2) {
            leftLabel = "Select";
            rightLabel = "Cancel";
        }
        g.drawString(leftLabel, (2 * screenWidth) / 100, (99 * screenHeight) / 100, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightLabel, (98 * screenWidth) / 100, (99 * screenHeight) / 100, Graphics.BOTTOM | Graphics.RIGHT);
        drawClock(g, -1L);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawMain(Graphics g) {
        int mainY = (12 * screenHeight) / 100;
        drawBuffer(g, "normal", 0, mainY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawMenu(Graphics g) {
        // Skipped while dialogActive; updateMenu and updateDialog clear it after rebuilding the
        // buffer.
        if (!dialogActive) {
            drawBuffer(g, "options", 0, screenHeight - titleFont.getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void drawDialog(Graphics g) {
        if (!dialogActive) {
            drawBuffer(g, "dialog", (4 * screenWidth) / 100, (4 * screenHeight) / 100, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawProgress(Graphics g) {
        // Example at 176x208: startY 31, box 166x146, maxPos 104, and progressPos steps by 13 and
        // wraps after reaching 104.
        int startY = (15 * screenHeight) / 100;
        int boxHeight = screenHeight - startY * 2;
        int boxWidth = screenWidth - 10;
        int maxPos = boxWidth - startY * 2;
        if (progressPos > maxPos) {
            progressPos = maxPos;
        }
        g.setColor(AppConstants.colorHighlight);
        g.fillRect(4, startY, boxWidth, boxHeight);
        g.setColor(AppConstants.colorSecondary);
        g.fillRect(5, startY, boxWidth, smallBoldFont.getHeight() + 4);
        Sprite hourglass = app.getSprite("hourglass");
        hourglass.setPosition((screenWidth - hourglass.getWidth()) / 2, (screenHeight - hourglass.getHeight()) / 2);
        spinnerTick++;
        // The hourglass advances every five paints through frames 0 to 3, with frame 3 shown for
        // one paint only, so the sprite needs at least four frames.
        if (spinnerTick == 5) {
            spinnerFrame++;
            spinnerTick = 0;
        }
        hourglass.setFrame(spinnerFrame);
        if (spinnerFrame == 3) {
            spinnerFrame = 0;
        }
        hourglass.paint(g);
        g.setFont(smallFont);
        g.drawString(progressText, centerX, centerY + smallFont.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
        if (progressPos >= maxPos) {
            progressPos = 0;
        } else {
            progressPos += maxPos / 8;
        }
        g.setFont(smallBoldFont);
        g.setColor(AppConstants.colorWhite);
        g.drawString(AppConstants.appTitle, centerX, startY + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(AppConstants.colorBlack);
        g.drawRect(5, startY, boxWidth, boxHeight);
    }

    public void updateMenu() {
        drawMenuList(smallFont, callback.getItems());
        dialogActive = false;
    }

    public void updateDialog() {
        drawDialogText(smallFont);
        dialogActive = false;
    }

    public void updateMain() {
        int hdrH = (12 * screenHeight) / 100;
        int ftrH = titleFont.getHeight() + 4;
        // Page height between header and footer, e.g. 208 - 24 - 19 = 165 with a 15 px title font.
        int menuH = screenHeight - hdrH - ftrH;
        callback.setHeight(menuH);
        callback.setWidth(screenWidth);
        callback.setFont(titleFont);
        callback.redraw();
    }

    private void drawMenuList(Font font, String itemsArr[]) {
        int hdrH = (12 * screenHeight) / 100;
        int ftrH = titleFont.getHeight() + 4;
        // Leaves room for two footers below the menu.
        int menuH = screenHeight - hdrH - ftrH * 2;
        int count = itemsArr.length;
        int maxLabelW = 0;
        int lineH = font.getHeight();
        for (int i = 0; i < count; i++) {
            int w = font.stringWidth(itemsArr[i]);
            if (w > maxLabelW) {
                maxLabelW = w;
            }
        }
        int menuW = 0;
        if (maxLabelW < screenWidth) {
            // Menu width lies halfway between the widest label and the screen, e.g. 80 and 176
            // give 128. Wider labels take the full width.
            menuW = (maxLabelW + screenWidth) / 2;
        } else if (maxLabelW >= screenWidth) {
            menuW = screenWidth;
        }
        // Content height is 4 px of padding plus rows with 2 px gaps, capped at the space
        // available.
        int contentH = 4 + count * lineH + 2 * (count - 1);
        menuH = contentH <= menuH ? contentH : menuH;
        // keep the selected row inside the visible menu area
        int selectedY = menuScrollY + 4 + selectedIndex * (2 + lineH);
        if (selectedY + lineH > menuH) {
            menuScrollY -= (selectedY - menuH) + lineH;
        } else if (selectedY < 0) {
            menuScrollY -= selectedY;
        }
        // drawRect(0, 0, menuW, menuH) covers menuW + 1 columns, hence the extra pixel.
        Graphics menuG = obtainGraphics("options", menuW + 1, menuH);
        menuG.setFont(font);
        YBMidlet.drawGradient(0, 0, menuW, menuH, AppConstants.colorSecondary, AppConstants.colorBlack, 0, menuG);
        menuG.setColor(AppConstants.colorPrimary);
        menuG.drawRect(-1, -1, menuW + 2, menuH + 2);
        menuG.drawRect(0, 0, menuW, menuH);
        for (int i = 0; i < count; i++) {
            int itemY = menuScrollY + 2 + i * (lineH + 2);
            menuG.setColor(AppConstants.colorWhite);
            if (selectedIndex == i) {
                menuG.setColor(AppConstants.colorSelection);
                menuG.fillRect(margin - 2, itemY - 1, menuW - 8, lineH + 2);
                menuG.setColor(AppConstants.colorBlack);
            }
            menuG.drawString(itemsArr[i], margin, itemY, Graphics.TOP | Graphics.LEFT);
        }
        swapBuffers("options");
    }

    private void drawDialogText(Font font) {
        // The dialog box is inset 4% of the screen on every side.
        int boxH = screenHeight - 2 * ((4 * screenHeight) / 100);
        int boxW = screenWidth - 2 * ((4 * screenWidth) / 100);
        int startY = 0;
        int headerH = font.getHeight() + 4;
        int footerH = font.getHeight() + 4;
        int contentH = boxH - headerH - footerH;
        if (dialogScrollY == scrollResetValue) {
            dialogScrollY = startY + headerH + 2;
        }
        Graphics g = obtainGraphics("dialog", boxW + 3, boxH);
        g.setFont(titleFont);
        g.setColor(AppConstants.colorSecondary);
        g.fillRect(0, 0, boxW, headerH);
        g.setColor(AppConstants.colorHighlight);
        g.fillRect(0, startY + headerH, boxW, contentH);
        g.clipRect(0, startY + headerH + 2, boxW, boxH);
        Font msgFont = smallFont;
        g.setFont(msgFont);
        dialogLines.removeAllElements();
        dialogLines = null;
        // Rewrapped on every draw, so the lines follow the current text and width.
        dialogLines = YBMidlet.wrap(dialogText, msgFont, margin, boxW - margin * 2);
        int msgLineH = msgFont.getHeight();
        g.setColor(AppConstants.colorBlack);
        int lineCount = dialogLines.size();
        for (int i = 0; i < lineCount; i++) {
            g.drawString((String) dialogLines.elementAt(i), 7, dialogScrollY + margin * 2 + i * (msgLineH + 2), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(AppConstants.colorSecondary);
        g.drawRect(0, 0, boxW, boxH - footerH / 2);
        g.setFont(titleFont);
        int btnY = startY + headerH + contentH;
        if (super.screenId == 1) {
            g.setColor(AppConstants.colorWhite);
            g.drawString("Message:", centerX, 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(AppConstants.colorSecondary);
            g.fillRect(0, btnY, boxW, footerH);
            g.setFont(mediumBoldFont);
            int btnW = g.getFont().stringWidth("OK");
            int btnX = centerX - btnW;
            int btnTxtY = btnY - g.getFont().getHeight() * 2;
            g.setColor(AppConstants.colorSecondary);
            g.fillRoundRect(btnX - 5, btnTxtY - 2, btnW + 10, g.getFont().getHeight() + 5, 7, 7);
            g.setColor(AppConstants.colorWhite);
            g.drawString("OK", btnX, btnTxtY, Graphics.TOP | Graphics.LEFT);
        } else if (super.screenId == 3) {
            g.setColor(AppConstants.colorWhite);
            g.drawString("Confirm :", centerX, 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(AppConstants.colorSecondary);
            g.fillRect(0, btnY, boxW, footerH);
            g.setColor(AppConstants.colorWhite);
            int noW = g.getFont().stringWidth("NO") + 5;
            g.drawString("YES", 5, btnY + footerH - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("NO", boxW - noW, btnY + footerH - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        swapBuffers("dialog");
    }

    private void showMessageDialog(String message) {
        // Resets scrolling so the next draw starts below the header.
        dialogScrollY = scrollResetValue;
        dialogText = message;
        setScreen(1);
    }

    private void showConfirmDialog(String message, String target, String param) {
        dialogScrollY = scrollResetValue;
        actionTarget = target;
        actionParam = param;
        dialogText = message;
        setScreen(3);
    }

    public void showAlert(String message) {
        dialogActive = true;
        showMessageDialog(message);
        updateScreen();
        // busy is cleared only after the screen has been updated.
        app.busy = false;
    }

    public void showConfirm(String target, String message, String param) {
        dialogActive = true;
        showConfirmDialog(message, target, param);
        updateScreen();
        app.busy = false;
    }

    public void showProgress(String text) {
        progressText = text;
        progressPos = 0;
        setScreen(4);
    }

    public void openMenu() {
        dialogActive = true;
        setScreen(2);
        selectedIndex = 0;
        menuScrollY = 0;
        // Drops cached option images so the menu is rebuilt from scratch.
        ScreenBuffers.getInstance().removeImages("options");
    }

    // hidden key sequence (up x4, down x4, left, right, left, right) that switches debug mode on
    private void updatePin(int digit) {
        // Each key extends the sequence only at the expected step; any other key clears it to
        // empty. Reaching 12 steps turns debug on once, since the next key resets the sequence.
        if (digit == 1) {
            if (pin.length() == 0) {
                pin = "1";
            } else if (pin.length() == 1) {
                pin = "12";
            } else if (pin.length() == 2) {
                pin = "123";
            } else if (pin.length() == 3) {
                pin = "1234";
            } else {
                pin = "";
            }
        } else if (digit == 2) {
            if (pin.length() == 4) {
                pin = "12345";
            } else if (pin.length() == 5) {
                pin = "123456";
            } else if (pin.length() == 6) {
                pin = "1234567";
            } else if (pin.length() == 7) {
                pin = "12345678";
            } else {
                pin = "";
            }
        } else if (digit == 3) {
            if (pin.length() == 8) {
                pin = "123456789";
            } else if (pin.length() == 10) {
                pin = "12345678901";
            } else {
                pin = "";
            }
        } else if (digit == 4) {
            if (pin.length() == 9) {
                pin = "1234567890";
            } else if (pin.length() == 11) {
                pin = "123456789012";
            } else {
                pin = "";
            }
        }
        if (pin.length() == 12) {
            app.debugEnabled = true;
            app.pushDialog("ALERT", "", "DEBUGGER ON", "");
        }
    }

    public MessageItem createMessage(String title, String message, String author, String timestamp, boolean isIncoming, String colorHex) {
        // Wraps at wrapWidth, copies the lines into an array, then empties the vector.
        String formatted = YBMidlet.formatConvMessage(message, author, timestamp, isIncoming);
        Vector wrappedLines = YBMidlet.wrap(formatted, YBMidlet.getFontSizeStyle(true), margin, wrapWidth);
        String lines[] = new String[wrappedLines.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) wrappedLines.elementAt(i);
        }
        wrappedLines.removeAllElements();
        return new MessageItem(title, message, lines, timestamp, colorHex);
    }

    public void onLowMemory() {
        // Drops cached screens before trimming the other caches.
        app.screens.clear();
        MemoryMonitor.getInstance().trimCaches();
    }

    public void onDigitKey(int keyCode) {
        // Other keys are ignored.
        if (keyCode == Canvas.KEY_POUND) {
            app.showRosterEnd();
        } else if (keyCode == Canvas.KEY_STAR) {
            app.minimizeMIDlet();
        } else if (keyCode == Canvas.KEY_NUM7) {
            app.showChatWin();
        } else if (keyCode == Canvas.KEY_NUM9) {
            app.showChatRoomList();
        } else if (keyCode == Canvas.KEY_NUM0) {
            app.showChatRoom();
        }
    }
}
