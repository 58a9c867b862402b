/*
 * Draws the whole screen of the app on its own render thread and routes keypad input to the items
 * held by the GraphicsManager singleton. Each frame, run clears to black, draws the wallpaper and
 * lets the manager paint its items. By screenState it then overlays either a modal dialog for the
 * head of the manager's message queue or a progress spinner, followed by the chat, status and ad
 * tickers, the status bar, the clock and the soft-key label box. keyPressed maps keys to handlers
 * that forward them to the focused item, to the "HelperDialogCanvas" item while a dialog shows, or
 * to "TopLogoCanvas" after a star press. Fields such as locked, starCount, shiftArmed and
 * screenState are read by the render thread and written by the key callbacks; setDisplay must come
 * before start, which creates the loop, and stop ends it.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * True while no render loop should run; the constructor sets it so the first start creates the
     * thread, and stop sets it so the loop ends after its current frame.
     */
    private boolean stopped = false;
    // the thread of the render loop; a loop still asleep from before stop() and start() ends when it wakes
    private Thread loopThread;
    /**
     * Screen size as this canvas uses it; sizeChanged keeps width current but only lets height
     * grow, and the centers are half of each.
     */
    private int width,
        height,
        centerX,
        centerY;
    /**
     * Left edge of the scrolling ad text; held at canvasManager.screenWidth while no ad is queued,
     * so each ad enters from the right edge.
     */
    private int marqueeX;
    /**
     * tickerHeight fits two small bold lines plus 10 pixels and sizes the status ticker;
     * tickerWidth is recomputed as width minus 30 whenever a chat or status ticker draws.
     */
    private int tickerHeight,
        tickerWidth;
    /**
     * Top of the status ticker; negative values keep it above the screen, and it drops 2 pixels
     * per frame until it rests just below the top edge.
     */
    private int tickerY;
    /**
     * Star-group presses since the last reset; 1 arms the unlock or lock through the primary soft
     * key, and a second press sends the key to "TopLogoCanvas" and resets it to 0.
     */
    private int starCount = 0;
    /**
     * Frame counters for ticker pauses: tickerWaitTicks holds a status ticker still for 10 frames,
     * scrollWaitTicks holds a chat ticker for 30 frames near mid-screen.
     */
    private int tickerWaitTicks = 0,
        scrollWaitTicks = 0;
    /**
     * 1 is the normal item screen, 2 a dialog from canvasManager.messageQueue, 3 the progress
     * spinner; run forces 2 whenever the queue has entries and turns 2 back into 1 once it
     * empties, while 3 stays until the primary soft key, setState or a queued message changes it.
     */
    private int screenState = 0;
    /**
     * Index of the dialog line being scrolled to; moveUp and moveDown keep it between 0 and
     * dialogLines.size() - 1, and drawDialog shifts the text so this line stays in the visible
     * band.
     */
    public int selectedIndex = 0;
    /**
     * spinnerTick counts frames up to 5, then spinnerFrame advances and wraps after 9, so one turn
     * through the ten spinner frames takes 50 frames.
     */
    private int spinnerTick,
        spinnerFrame;

    private Image tickerIcon;
    private Image lockIcon;

    private Display display;
    private GraphicsManager canvasManager = GraphicsManager.getInstance();
    private Theme theme = Theme.getInstance();
    private Graphics graphics = getGraphics();

    /**
     * Size in pixels of the first overshoot of the dialog slide: the dialog first aims 60 pixels
     * above its centered place.
     */
    private int slideDistance = 60;

    /**
     * Pixels per dialog slide frame; -1 selects the automatic step, a third of the current offset
     * but never less than 10.
     */
    private int slideSpeed = -1;
    /**
     * slidingUp is the current direction of the dialog bounce; dialogAnimating stays true until
     * the bounce sequence ends, and while it is true the dialog text is not scrolled.
     */
    private boolean slidingUp,
        dialogAnimating;

    /**
     * currentColor is the pulsing color taken from colorRamp at rampIndex; dialogOffset is the
     * dialog's vertical shift from centered, and dialogHeight is 65 percent of the screen until
     * drawDialog sizes it to its lines.
     */
    private int currentColor,
        rampIndex,
        dialogOffset,
        dialogHeight;
    private int[] colorRamp;

    private Sprite spinnerSprite;

    /**
     * rampAscending is the direction of cycleColor; locked blocks item input and shows the lock
     * screen; shiftArmed is set by a star press and sends the next 0, 1, 3, 4, 7, 8 or 9 key, or a
     * direction game action, to "TopLogoCanvas".
     */
    private boolean rampAscending,
        locked = false,
        shiftArmed = false;
    /**
     * Key code of the last 0, 1, 3, 7, 9, 8 or DOWN press, drawn as a character in the small box
     * shown while shiftArmed is set.
     */
    private int lastKey;

    /**
     * slideTarget is the offset the dialog moves toward and slideSteps counts targets reached;
     * after maxSlideSteps of them, or once the target shrinks to 0, the bounce stops.
     */
    private int slideTarget,
        slideSteps,
        maxSlideSteps = 10;
    /**
     * Both in milliseconds; drawClock compares them in whole minutes to know when clockText, the
     * "HH:MM" string, is stale.
     */
    private long currentTime,
        lastClockTime;
    private String clockText;
    /**
     * Cleared by stop; keyPressed still refreshes the idle timer while it is false but then
     * ignores the key. start does not set it back to true.
     */
    public boolean inputEnabled = true;
    /**
     * Left edge of the chat ticker; starts at the screen width so the ticker slides in from the
     * right.
     */
    public int tickerX;
    /**
     * Vertical scroll of the dialog text in pixels, negative when scrolled down, moved by one line
     * plus 2 pixels per frame.
     */
    public int textOffset = 0;

    /**
     * Wrapped lines of the current dialog message; when null, drawDialog wraps message[2] of the
     * first queued message into it and sizes the dialog from its length.
     */
    public Vector dialogLines;
    /**
     * Set to start the dialog slide-in; drawDialog consumes it on its next frame and clears it.
     */
    public boolean dialogOpenRequested;
    /**
     * True once the chat ticker has waited near mid-screen and moves back to the right edge, where
     * only its icon stays visible.
     */
    public boolean tickerReturning;
    public Image wallpaper;
    /**
     * Turns drawing of the status bar with statusText on or off.
     */
    public boolean statusBarEnabled;

    /**
     * Text of the status bar; the spinner shows canvasManager.statusText instead.
     */
    public String statusText;
    /**
     * Top of the status bar; layoutStatusBar puts it at the bottom edge and drawStatus lifts it 2
     * pixels per frame.
     */
    private int statusBarY;
    /**
     * Button images in 30 by 24 frames: frame 0 is drawn alone for button types other than 1 and
     * 2, frames 1 and 2 as a left and right pair.
     */
    private Sprite dialogButtons;
    /**
     * Text on the lock screen; blocked keys switch it to "Press (*)", and the lock screen changes
     * it to the unlock hint once starCount is 1.
     */
    private String lockMessage = "Key Locked";
    /**
     * Milliseconds to sleep after each frame: 10 normally, 30 after the idle time.
     */
    private int frameDelay;

    /**
     * Sets up the canvas with layout, images and colors but leaves it stopped; the render thread
     * only begins in start.
     */
    public MainCanvas() {
        // false keeps key events flowing to keyPressed instead of suppressing them.
        super(false);
        setFullScreenMode(true);
        frameDelay = 10;
        // Marks the loop as not running so the first start creates the thread.
        stopped = true;
        // height is still 0 here, so this call takes the full current height; images are not
        // loaded yet, so no wallpaper scaling happens in it.
        sizeChanged(getWidth(), getHeight());
        screenState = 1;
        loadImages();
        initColors();
        canvasManager.focusTime = System.currentTimeMillis();
        tickerHeight = Theme.fontSmallBold.getHeight() * 2 + 10;
        // Starts the status ticker fully above the top edge.
        tickerY = -tickerHeight;
        tickerX = getWidth();
        canvasManager.setCanvas(this);
        // Hides the dialog one full height above its centered place, using the height set by
        // sizeChanged.
        dialogOffset = -dialogHeight;
    }

    /**
     * Resets the status bar to just below the screen so drawStatus slides it back into view.
     */
    public final void layoutStatusBar() {
        this.statusBarY = getHeight();
    }

    /**
     * Fills colorRamp from GraphicsUtil.interpolateColors between two fixed colors and starts the
     * pulse at its first entry; cycleColor needs this before its first call.
     */
    public final void initColors() {
        this.colorRamp = GraphicsUtil.interpolateColors(16750900, 6710886, 15);
        this.currentColor = this.colorRamp[0];
    }

    /**
     * Loads the wallpaper, the dialog buttons, the ticker icon, the spinner strip in 62 by 14
     * frames and the lock icon; an IOException is ignored, so any image not loaded by then stays
     * null.
     */
    private void loadImages() {
        try {
            wallpaper = Image.createImage("/image/Wallpaper.png");
            dialogButtons = new Sprite(Image.createImage("/image/okyesno.png"), 30, 24);
            tickerIcon = ImageResources.createImage(3);
            spinnerSprite = new Sprite(ImageResources.createImage(4), 62, 14);
            lockIcon = ImageResources.createImage(7);
        } catch (IOException e) {}
    }

    /**
     * Keeps width current but only raises height, so a smaller reported height leaves the layout
     * at the larger size. It then pushes the size to the manager, resets dialogHeight to 65
     * percent, scales a wallpaper shorter than the screen and calls canvasManager.updateItems.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        super.sizeChanged(newWidth, newHeight);
        this.width = this.getWidth();
        // Example: after 240 by 320, a change to 240 by 280 keeps height 320, while 240 by 400
        // raises it to 400.
        if (newHeight > this.height) {
            this.height = this.getHeight();
        }

        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        this.canvasManager.screenHeight = this.height;
        this.canvasManager.screenWidth = this.width;
        // Reset here even if drawDialog had sized it to its lines; drawDialog recomputes it each
        // frame while dialogLines is set.
        this.dialogHeight = this.height * 65 / 100;
        if (this.wallpaper != null && this.wallpaper.getHeight() < this.height) {
            this.wallpaper = GraphicsUtil.scaleImage(this.wallpaper, this.width, this.height);
        }

        this.canvasManager.updateItems();
    }

    /**
     * Render loop: draws one frame, flushes it, then sleeps frameDelay ms, until stopped is set or
     * another thread replaces loopThread.
     */
    public final void run() {
        try {
            while (!this.stopped && this.loopThread == Thread.currentThread()) {
                // Fetches the graphics each frame and keeps it in the graphics field.
                Graphics g = graphics = getGraphics();

                try {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    g.drawImage(wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // after three idle minutes the keys may lock and the frame rate drops
                    if (System.currentTimeMillis() - canvasManager.focusTime >= 180000L) {
                        // Locking also needs keyLockEnabled on the manager; keyPressed refreshes
                        // focusTime on every key, so this branch holds only while no key arrives.
                        if (canvasManager.keyLockEnabled) {
                            lockMessage = "Key Locked";
                            locked = true;
                        }

                        // The slower rate applies whether or not the keys lock.
                        frameDelay = 30;
                    } else {
                        frameDelay = 10;
                    }

                    if (!locked) {
                        canvasManager.paint(g);
                        // Any queued message switches to the dialog state and draws the head of
                        // the queue over the items each frame.
                        if (!canvasManager.messageQueue.isEmpty()) {
                            screenState = 2;
                            drawDialog(g);
                        } else if (screenState == 3) {
                            String progressText = canvasManager.statusText;
                            int spinnerX = (width - spinnerSprite.getWidth()) / 2;
                            int spinnerY = (height - spinnerSprite.getHeight()) / 2;
                            spinnerSprite.setPosition(spinnerX, spinnerY);
                            ++spinnerTick;
                            // The frame advances once every 5 frames; when it reaches 10 the check
                            // below wraps it to 0 before setFrame, so setFrame only sees 0 to 9.
                            if (spinnerTick == 5) {
                                ++spinnerFrame;
                                spinnerTick = 0;
                            }

                            if (spinnerFrame > 9) {
                                spinnerFrame = 0;
                            }

                            spinnerSprite.setFrame(spinnerFrame);
                            spinnerSprite.paint(g);
                            g.setFont(Theme.fontMono);
                            int textY = spinnerY + spinnerSprite.getHeight() + 2;
                            int textWidth = g.getFont().stringWidth(progressText);
                            g.setColor(0);
                            g.drawString(progressText, (width - textWidth) / 2 + 2, textY + 2, Graphics.TOP | Graphics.LEFT);
                            g.setColor(theme.getInt("PROGRESS_TEXT"));
                            g.drawString(progressText, (width - textWidth) / 2, textY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Without queued messages and outside the spinner state, a leftover
                            // dialog state returns to normal.
                            screenState = 1;
                        }

                        // Overlays follow the items so they draw on top, in the order tickers,
                        // status bar, clock, label box.
                        drawTickers(g);
                        if (statusBarEnabled) {
                            drawStatus(g);
                        }

                        if (canvasManager.showClock) {
                            drawClock(g);
                        }

                        // The label box draws only while the focused item's animating flag is set;
                        // drawSoftKeyLabels clears it once the box has slid out.
                        if (canvasManager.getFocusItem() != null && canvasManager.getFocusItem().animating) {
                            drawSoftKeyLabels(g);
                        }
                    } else {
                        // Lock screen: items are not painted, only the lock message at mid-height,
                        // the lock icon at the top right and the tickers.
                        g.setColor(16777215);
                        g.setFont(Theme.fontMediumBold);
                        // A single star press on the lock screen shows the unlock hint; the
                        // primary soft key then unlocks in softKeyAction.
                        if (starCount == 1) {
                            lockMessage = "Press now UnLock";
                            int unlockWidth = g.getFont().stringWidth("UnLock");
                            g.drawString("Unlock", width - unlockWidth, height - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                        }

                        int messageWidth = g.getFont().stringWidth(lockMessage);
                        g.drawString(lockMessage, (width - messageWidth) / 2, centerY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(lockIcon, width - lockIcon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        drawTickers(g);
                    }

                    // Shows the key pressed after a star press in a small box at the bottom
                    // center, drawn as the character of its key code.
                    if (shiftArmed) {
                        g.setColor(26112);
                        g.fillRect(centerX - 3, height - 20, 18, 18);
                        g.setFont(Theme.fontSmallBold);
                        g.setColor(16777215);
                        g.drawString(String.valueOf((char) lastKey), centerX, height - 20, Graphics.TOP | Graphics.LEFT);
                    }

                    // Copies the off-screen buffer of the GameCanvas to the display.
                    flushGraphics();
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLog.log("Error in Draw method (Screen) " + e.toString());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    ErrorLog.log("Out of Memory in Draw method (Screen) ");
                    System.gc();
                }

                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                }
            }

        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError outside the per-frame handlers, such as from getGraphics or the
            // sleep, ends the loop.
            e.printStackTrace();
            ErrorLog.log("Out of Memory in Run method (Screen) ");
            System.gc();
        }
    }

    /**
     * Draws the status bar 5 pixels in from each side at the bottom, sliding it up from
     * statusBarY.
     */
    private void drawStatus(Graphics g) {
        g.setFont(Theme.fontMono);
        int barWidth = getWidth() - 10;
        int barHeight = g.getFont().getHeight() + 4;
        // slide the bar up from the bottom edge
        if (statusBarY + barHeight > getHeight()) {
            // Example: screen height 320 and bar height 16, from statusBarY 320 it moves 318, 316
            // and so on; at 304 the bar fits, so later frames pin it at 304.
            statusBarY -= 2;
        } else {
            statusBarY = getHeight() - barHeight;
        }

        g.setColor(theme.getInt("STAT_BAR_FILL"));
        g.fillRect(5, statusBarY, barWidth, barHeight);
        g.setColor(theme.getInt("STAT_BAR_BORDER"));
        g.drawRect(5, statusBarY, barWidth, barHeight);
        g.setColor(theme.getInt("STAT_BAR_TEXT"));
        g.drawString(statusText, 7, statusBarY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the current time centered at the bottom, reading the Calendar only when the minute
     * changes.
     */
    private void drawClock(Graphics g) {
        g.setFont(Theme.fontMono);
        currentTime = System.currentTimeMillis();
        // rebuild the HH:MM text once per minute
        if (currentTime / 60000L > lastClockTime / 60000L) {
            long now = currentTime;
            StringBuffer buffer = new StringBuffer();
            int hour;
            // Hours and minutes below 10 get a leading zero, so 9:05 becomes "09:05".
            if ((hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) < 10) {
                buffer.append('0');
            }
            buffer.append(hour);
            buffer.append(":");
            int minute;
            if ((minute = Calendar.getInstance().get(Calendar.MINUTE)) < 10) {
                buffer.append('0');
            }
            buffer.append(minute);
            if (now != -1L) {
                lastClockTime = now;
            }
            clockText = buffer.toString();
        }

        int textWidth = g.getFont().stringWidth(clockText);
        g.setColor(1981563);
        g.fillRect((width - textWidth) / 2, height - g.getFont().getHeight() - 4,
                textWidth, height - g.getFont().getHeight() + 4);
        g.setColor(16777215);
        // Anchored by its bottom at 99 percent of the height.
        g.drawString(clockText, (width - textWidth) / 2, height * 99 / 100, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Animates and draws the focused MenuScreen's soft-key label box, with the left label at its
     * left edge and the right label right-aligned.
     */
    private void drawSoftKeyLabels(Graphics g) {
        MenuScreen menu = canvasManager.getFocusItem();
        int boxHeight = Theme.fontMono.getHeight() + 4;
        int boxWidth = menu.width;
        int boxX = menu.x;
        // The box is drawn where animLimit was at the start of this call; the updates below show
        // on the next frame.
        int boxY = menu.animLimit;
        boolean arrived = true;
        // While animTime is 0 the box rises 2 pixels per frame until its top is within boxHeight +
        // 2 pixels of the item's bottom.
        if (menu.animTime == 0 && menu.animLimit > menu.y + menu.height - boxHeight - 2) {
            menu.animLimit -= 2;
            arrived = false;
        }

        // Once risen, animTime counts up on even values of the manager's animationFrame, which
        // sets the length of the pause.
        if (arrived && menu.manager.animationFrame % 2 == 0) {
            menu.animTime++;
        }

        // after the wait, slide down and hide
        if (menu.animTime > 10) {
            menu.animLimit += 2;
            // Clearing animating stops run from calling this method.
            if (menu.animLimit > menu.y + menu.height) {
                menu.animating = false;
            }
        }

        g.setColor(menu.theme.getInt("MENU_BOX_FILL"));
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(menu.theme.getInt("MENU_BOX_BORDER"));
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        g.setFont(Theme.fontMono);
        g.setColor(menu.theme.getInt("MENU_TEXT_NORMAL"));
        g.drawString(menu.leftSoftLabel, boxX + 3, boxY + 2, Graphics.TOP | Graphics.LEFT);
        int textWidth = g.getFont().stringWidth(menu.rightSoftLabel);
        g.setColor(menu.theme.getInt("MENU_TEXT_NORMAL"));
        g.drawString(menu.rightSoftLabel, boxX + boxWidth - textWidth - 3, boxY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows this canvas and starts a loop thread only if none runs, so repeated calls make no
     * second loop. setDisplay must come first; otherwise the NullPointerException from display is
     * logged by the catch below.
     */
    public final void start() {
        try {
            this.display.setCurrent(this);
            if (this.stopped) {
                this.stopped = false;
                (this.loopThread = new Thread(this)).start();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ErrorLog.log("Out of Memory in Start method (Screen)");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.log("Error in Start method (Screen) " + e.toString());
        }
    }

    /**
     * Sets flags only; the loop thread sees stopped after its current frame and sleep, and then
     * ends.
     */
    public final void stop() {
        this.inputEnabled = false;
        this.stopped = true;
    }

    /**
     * Draws the head of the message queue as a dialog: sizes it, runs the slide-and-bounce
     * animation, then draws the box, the wrapped text with scrolling and arrows, and the button
     * bar. message[1] is the button type and message[2] the body; a parse error or missing entry
     * is logged by the catch.
     */
    private void drawDialog(Graphics g) {
        try {
            int innerWidth = this.width - 22;
            if (this.dialogLines != null) {
                // Height covers the lines plus one, capped at 5 rows, plus 30 pixels: with a font
                // height of 12, 2 lines give 3 * 12 + 30 = 66 and 9 lines give 5 * 12 + 30 = 90.
                int lineCount = this.dialogLines.size();
                ++lineCount;
                if (lineCount > 5) {
                    lineCount = 5;
                }

                this.dialogHeight = Theme.fontMono.getHeight() * lineCount + 30;
            }

            // Starting a slide puts the dialog one height above center and aims it 60 pixels above
            // center.
            if (this.dialogOpenRequested) {
                this.slidingUp = true;
                this.slideTarget = -this.slideDistance;
                this.slideSteps = 0;
                this.dialogOffset = -this.dialogHeight;
                this.dialogAnimating = true;
                this.dialogOpenRequested = false;
            }

            // Each frame moves dialogOffset toward slideTarget by one step, clamping at the
            // target; a frame that starts already at the target counts as an arrival.
            if (this.dialogAnimating) {
                this.textOffset = 0;
                boolean arrived = true;
                int target = this.slideTarget;
                if (this.slidingUp) {
                    this.textOffset = 0;
                    int offset = this.dialogOffset;
                    if (offset > target) {
                        int step = this.slideSpeed;
                        if (step == -1) {
                            // For negative offsets offset / 3 is negative, so the step falls back
                            // to 10; a slide up from 90 steps by 30, 20, 13, then 10.
                            step = offset / 3;
                            if (step < 10) {
                                step = 10;
                            }
                        }

                        offset -= step;
                        if (offset < target) {
                            offset = target;
                        }

                        arrived = false;
                    }

                    this.dialogOffset = offset;
                } else {
                    this.textOffset = 0;
                    int offset = this.dialogOffset;
                    if (offset < target) {
                        int step = this.slideSpeed;
                        if (step == -1) {
                            // Same automatic step for the downward slide; from negative offsets it
                            // moves 10 pixels per frame.
                            step = offset / 3;
                            if (step < 10) {
                                step = 10;
                            }
                        }

                        offset += step;
                        if (offset > target) {
                            offset = target;
                        }

                        arrived = false;
                    }

                    this.dialogOffset = offset;
                }

                // bounce back with a shrinking overshoot until the steps run out
                if (arrived) {
                    ++this.slideSteps;
                    if (this.slideSteps < this.maxSlideSteps && this.slideTarget != 0) {
                        // With slideDistance 60 the targets run -60, 40, -26, 17, -11, 7, -4, 2,
                        // -1, 0, as integer division truncates toward zero; the tenth arrival, at
                        // 0, ends the bounce with the dialog centered.
                        this.slideTarget = this.slideTarget * -2 / 3;
                        this.slidingUp = !this.slidingUp;
                    } else {
                        this.dialogAnimating = false;
                    }
                }
            }

            String[] message = (String[]) this.canvasManager.messageQueue.elementAt(0);
            int buttonType = Integer.parseInt(message[1]);
            // Centered in the manager's screen height, then shifted by dialogOffset.
            int dialogY = this.dialogOffset + (this.canvasManager.screenHeight - this.dialogHeight) / 2;
            // The fill is clipped to the dialog, then the full clip is restored for the rounded
            // outlines, which reach outside it.
            g.setClip(8, dialogY, innerWidth + 4, this.dialogHeight);
            g.setColor(this.theme.getInt("DLG_FILL"));
            g.fillRect(8, dialogY, innerWidth + 4, this.dialogHeight);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(this.theme.getInt("DLG_FILL"));
            g.drawRoundRect(4, dialogY - 4, innerWidth + 8, this.dialogHeight + 8, 10, 10);
            g.setColor(this.theme.getInt("DLG_BORDER"));

            // Three nested rounded outlines, 1 to 3 pixels outside the box, form the border.
            for (int border = 1; border <= 3; ++border) {
                g.drawRoundRect(8 - border, dialogY - border, innerWidth + (border << 1), this.dialogHeight + (border << 1), 10, 10);
            }

            int start = dialogY + Theme.fontMono.getHeight() / 2;
            // Text is clipped to the upper part of the dialog, above the button bar.
            g.clipRect(13, dialogY, innerWidth, this.dialogHeight / 2 + 25);
            g.setColor(this.theme.getInt("DLG_TXT"));
            g.setFont(Theme.fontMono);
            if (this.dialogLines == null) {
                // Wraps once per message; later frames reuse the lines.
                this.dialogLines = GraphicsUtil.wrapText(message[2], g.getFont(), innerWidth - 10, innerWidth - 10);
            }

            boolean overflow = false;
            // Scrolls at most one line plus 2 pixels per frame toward the selected line: down when
            // its bottom passes start + dialogHeight / 2 + 15, up when it sits above start.
            if (!this.dialogAnimating) {
                int selectedY;
                if ((selectedY = start + this.textOffset + Theme.fontMono.getHeight() * this.selectedIndex) + Theme.fontMono.getHeight() > start + this.dialogHeight / 2 + 15) {
                    this.textOffset -= Theme.fontMono.getHeight() + 2;
                } else if (selectedY < start) {
                    this.textOffset += Theme.fontMono.getHeight() + 2;
                }
            } else {
                this.textOffset = 0;
            }

            int lineCount = this.dialogLines.size();

            // The first line drawn past the band stops the loop and marks overflow, so the arrows
            // show.
            for (int line = 0; line < lineCount; ++line) {
                int lineY = start + this.textOffset + Theme.fontMono.getHeight() * line;
                g.drawString((String) this.dialogLines.elementAt(line), 15, lineY, Graphics.TOP | Graphics.LEFT);
                if (lineY > dialogY + this.dialogHeight / 2 + 15) {
                    overflow = true;
                    break;
                }
            }

            // Arrows pulse in currentColor; this cycleColor call also advances the ramp used by
            // the chat ticker.
            if (overflow) {
                g.setColor(this.currentColor);
                this.cycleColor();
                int arrowX = innerWidth + 8 - 7;
                int downArrowY = dialogY + (this.dialogHeight / 2 + 9);
                // Down arrow while lines remain below the selected one, up arrow while it is past
                // the first.
                if (this.selectedIndex < lineCount - 1) {
                    g.fillTriangle(arrowX, downArrowY - 3, arrowX + 6, downArrowY - 3, arrowX + 3, downArrowY + 3);
                }

                int upArrowY = dialogY + 5;
                if (this.selectedIndex != 0) {
                    g.fillTriangle(arrowX, upArrowY + 3, arrowX + 6, upArrowY + 3, arrowX + 3, upArrowY - 3);
                }
            }

            g.setClip(0, 0, this.width, this.height);
            int fontHeight = g.getFont().getHeight();
            // The button bar sits at the dialog bottom, one font height plus 11 pixels up.
            int buttonY = dialogY + this.dialogHeight - (fontHeight + 3 + 8);
            int barHeight = fontHeight + 8;
            int centerButtonX = (this.width - 30) / 2;
            g.setColor(this.theme.getInt("DLG_BORDER"));
            g.fillRect(8, buttonY - 5, innerWidth + 1, barHeight + 9);
            g.setColor(this.theme.getInt("DLG_BTN_BORDER"));
            // Button types 1 and 2 show two buttons, left and right, any other value one centered
            // button; each sprite sits on a 34 by 28 border square, 2 pixels larger on each side
            // than its 30 by 24 frame.
            if (buttonType == 1 || buttonType == 2) {
                g.setColor(this.theme.getInt("DLG_BTN_BORDER"));
                g.fillRect(10, buttonY - 2, 34, 28);
                this.dialogButtons.setFrame(1);
                this.dialogButtons.setPosition(12, buttonY);
                this.dialogButtons.paint(g);
                int rightButtonX = innerWidth - 30 + 6;
                g.fillRect(rightButtonX - 2, buttonY - 2, 34, 28);
                this.dialogButtons.setFrame(2);
                this.dialogButtons.setPosition(rightButtonX, buttonY);
                this.dialogButtons.paint(g);
            } else {
                g.setColor(this.theme.getInt("DLG_BTN_BORDER"));
                g.fillRect(centerButtonX - 2, buttonY - 2, 34, 28);
                this.dialogButtons.setFrame(0);
                this.dialogButtons.setPosition(centerButtonX, buttonY);
                this.dialogButtons.paint(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.log("Error in DrawDialog method (Screen) " + e.toString());
        }
    }

    /**
     * Draws up to three overlays, each from the head of a manager queue: chatTickers,
     * statusTickers and adTickers.
     */
    private void drawTickers(Graphics g) {
        // Chat ticker: chat[3] is the message count and chat[0] the text; this method never
        // removes the entry, it only slides the ticker in and back.
        if (this.canvasManager.chatTickers.size() > 0) {
            String[] chat = (String[]) this.canvasManager.chatTickers.elementAt(0);
            this.tickerWidth = this.width - 30;
            g.setColor(this.currentColor);
            g.fillRoundRect(this.tickerX, 2, this.tickerWidth, 20, 20, 35);
            g.setColor(this.theme.getInt("TICKER_BORDER"));
            g.drawRoundRect(this.tickerX, 2, this.tickerWidth, 20, 20, 35);
            g.drawImage(this.tickerIcon, this.tickerX + 4, 6, Graphics.TOP | Graphics.LEFT);
            g.setFont(Theme.fontMono);
            g.setColor(this.theme.getInt("TICKER_TEXT"));
            int messageCount = Integer.parseInt(chat[3]);
            g.drawString(messageCount + " new message(s)", this.tickerX + 18, 2, Graphics.TOP | Graphics.LEFT);
            int messageY = 2 + g.getFont().getHeight();
            g.setFont(Theme.fontSmallBold);
            g.setColor(this.theme.getInt("TICKER_FILL"));
            g.fillRoundRect(this.tickerX + 15, messageY, this.tickerWidth, 20, 20, 35);
            g.setColor(this.theme.getInt("TICKER_BORDER"));
            g.drawRoundRect(this.tickerX + 15, messageY, this.tickerWidth, 20, 20, 35);
            g.setColor(this.theme.getInt("TICKER_MSG_TEXT"));
            g.drawString(chat[0], this.tickerX + 18, messageY + 2, Graphics.TOP | Graphics.LEFT);
            if (!this.tickerReturning) {
                // Moves in 5 pixels per frame until its left edge is left of mid-screen, then
                // waits 30 frames; with width 240 it goes 240, 235, ..., 120, 115 and waits there.
                if (this.tickerX >= this.getWidth() / 2) {
                    this.tickerX -= 5;
                    this.scrollWaitTicks = 0;
                } else if (this.scrollWaitTicks < 30) {
                    ++this.scrollWaitTicks;
                } else {
                    this.tickerReturning = true;
                }
            }

            // retract until only the icon stays visible at the right edge
            if (this.tickerReturning) {
                if (this.tickerX < this.getWidth() - (this.tickerIcon.getWidth() + 6)) {
                    this.tickerX += 5;
                    this.scrollWaitTicks = 0;
                } else if (this.scrollWaitTicks < 15) {
                    ++this.scrollWaitTicks;
                }
            }

            this.cycleColor();
            if (this.canvasManager.chatTickers.size() == 0) {
                System.gc();
            }
        }

        // Status ticker: shows "Online" and status[0] centered, drops in, waits 10 frames, then
        // removes its entry so the next one starts again from above.
        if (this.canvasManager.statusTickers.size() > 0) {
            String[] status = (String[]) this.canvasManager.statusTickers.elementAt(0);
            this.tickerWidth = this.width - 30;
            boolean finished = false;
            g.setColor(this.theme.getInt("TICKER_FILL"));
            g.fillRoundRect((this.width - this.tickerWidth) / 2, this.tickerY, this.tickerWidth, this.tickerHeight, 20, 35);
            g.setColor(this.theme.getInt("TICKER_BORDER"));
            g.drawRoundRect((this.width - this.tickerWidth) / 2, this.tickerY, this.tickerWidth, this.tickerHeight, 20, 35);
            g.setColor(this.theme.getInt("TICKER_SHADOW"));
            g.drawLine((this.width - this.tickerWidth - 10) / 2, this.tickerY + this.tickerHeight + 1, (this.width - this.tickerWidth - 10) / 2 + this.tickerWidth - 5, this.tickerY + this.tickerHeight + 1);
            int textY = this.tickerY + 2;
            g.setFont(Theme.fontMono);
            g.setColor(this.theme.getInt("TICKER_TEXT"));
            int titleWidth = g.getFont().stringWidth("Online");
            g.drawString("Online", (this.width - titleWidth) / 2, textY, Graphics.TOP | Graphics.LEFT);
            textY += g.getFont().getHeight() + 2;
            g.setFont(Theme.fontSmallBold);
            g.setColor(this.theme.getInt("TICKER_MSG_TEXT"));
            int textWidth = g.getFont().stringWidth(status[0]);
            g.drawString(status[0], (this.width - textWidth) / 2, textY, Graphics.TOP | Graphics.LEFT);
            // Drops while tickerY <= 0; with tickerHeight 30 from -30 it goes -28, ..., 0, 2, and
            // the wait starts with the ticker at 2.
            if (this.tickerY + this.tickerHeight <= this.tickerHeight) {
                this.tickerY += 2;
                this.tickerWaitTicks = 0;
            } else if (this.tickerWaitTicks < 10) {
                ++this.tickerWaitTicks;
            } else {
                finished = true;
            }

            if (finished) {
                if (this.canvasManager.statusTickers.size() > 0) {
                    this.canvasManager.statusTickers.removeElementAt(0);
                }

                this.tickerWaitTicks = 0;
                // The reset point is 10 pixels higher than the constructor's start, so later
                // tickers take 5 more frames to drop in.
                this.tickerY = -this.tickerHeight - 10;
            }

            if (this.canvasManager.statusTickers.size() == 0) {
                System.gc();
            }
        }

        // Ad marquee: ad[0] scrolls left 2 pixels per frame across a full-width bar below two mono
        // lines; once it is fully off the left edge the entry is dropped and the next one starts
        // at the right edge.
        if (this.canvasManager.adTickers.size() > 0) {
            String[] ad = (String[]) this.canvasManager.adTickers.elementAt(0);
            int textWidth = Theme.fontMono.stringWidth(ad[0]);
            String text = ad[0];
            // colors are given as hex with a two-character prefix
            int textColor = Integer.parseInt(ad[1].substring(2), 16);
            int backColor = Integer.parseInt(ad[2].substring(2), 16);
            int barWidth = this.canvasManager.screenWidth;
            int barHeight = Theme.fontMono.getHeight() + 4;
            int barY = 2 + (Theme.fontMono.getHeight() << 1);
            g.setColor(backColor);
            g.fillRect(0, barY, barWidth, barHeight);
            g.setColor(textColor);
            g.setFont(Theme.fontMono);
            g.drawString(text, this.marqueeX, barY + 2, Graphics.TOP | Graphics.LEFT);
            // Example: width 240 and text width 100, the text moves from x 240 to x -100 in 170
            // frames and is then removed.
            if (textWidth + this.marqueeX <= 0) {
                this.canvasManager.adTickers.removeElementAt(0);
                this.marqueeX = this.canvasManager.screenWidth;
                return;
            }
            this.marqueeX -= 2;
        } else {
            this.marqueeX = this.canvasManager.screenWidth;
        }

    }

    /**
     * Repeats only the four direction keys, running each repeat through keyPressed as a new press.
     */
    protected final void keyRepeated(int keyCode) {
        int gameAction;
        if ((gameAction = this.getGameAction(keyCode)) == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
            this.keyPressed(keyCode);
        }

    }

    /**
     * Maps a key press to a handler. Positive codes are keypad keys, each group listing extra
     * codes handled the same way; other codes go through the KeyCodes soft-key checks and game
     * actions.
     */
    protected final void keyPressed(int keyCode) {
        int gameAction;
        try {
            // Refreshing focusTime before any other check makes every key reset the idle lock
            // timer, even while input is disabled; it also keeps run from locking again right
            // after softKeyAction unlocks.
            this.canvasManager.focusTime = System.currentTimeMillis();
            if (!this.inputEnabled) {
                return;
            }

            if (keyCode > 0) {
                switch (keyCode) {
                    case Canvas.KEY_POUND:
                    case 79:
                    case 80:
                    case 111:
                    case 112:
                        // In the normal state # toggles the 45-pixel shortcut bar at the bottom,
                        // removing any tooltip first; it does nothing unless the manager holds
                        // more than one item.
                        if (this.screenState == 1) {
                            this.shiftArmed = false;
                            if (!this.locked) {
                                GraphicsManager manager;
                                if ((manager = this.canvasManager).itemNames.size() > 1) {
                                    manager.removeItem("ToolTipCanvas", true);
                                    if (manager.itemsByName.containsKey("ShortCutCanvas")) {
                                        manager.removeItem("ShortCutCanvas", true);
                                        manager.focusLastItem();
                                    } else {
                                        manager.addItem("ShortCutCanvas", new ShortcutCanvas(0, manager.screenHeight - 45, manager.screenWidth, 45), true, true);
                                    }
                                }
                            } else {
                                this.lockMessage = "Press (*)";
                            }
                        }

                        return;
                    default:
                        return;
                    // The first star arms shift and sets starCount to 1; a second one sends the
                    // star code to "TopLogoCanvas" and resets both.
                    case Canvas.KEY_STAR:
                    case 81:
                    case 87:
                    case 113:
                    case 119:
                        this.shiftArmed = true;
                        ++this.starCount;
                        if (this.starCount >= 2) {
                            this.shiftArmed = false;
                            this.starCount = 0;
                            this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(keyCode);
                            return;
                        }
                        // Ends the switch, and with it the method, leaving shiftArmed set.
                        break;
                    // With shift armed these digits go to "TopLogoCanvas"; otherwise to the
                    // focused item through handleDigitKey.
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM9:
                        this.lastKey = keyCode;
                        if (this.shiftArmed) {
                            this.shiftArmed = false;
                            this.starCount = 0;
                            this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(keyCode);
                            return;
                        }

                        this.handleDigitKey(keyCode);
                        return;
                    // Clearing shiftArmed first makes moveUp take its normal branch for key 2; its
                    // shift branch is reached only through the UP game action.
                    case Canvas.KEY_NUM2:
                    case 84:
                    case 89:
                    case 116:
                    case 121:
                        this.shiftArmed = false;
                        this.starCount = 0;
                        this.moveUp();
                        return;
                    case Canvas.KEY_NUM4:
                    case 68:
                    case 70:
                    case 100:
                    case 102:
                        // moveLeft clears shiftArmed itself, after it has used it for the *4 jump
                        this.starCount = 0;
                        this.moveLeft();
                        return;
                    case Canvas.KEY_NUM5:
                    case 71:
                    case 72:
                    case 103:
                    case 104:
                        this.shiftArmed = false;
                        this.starCount = 0;
                        this.cancelAction();
                        return;
                    // As with key 2, key 6 clears shiftArmed, so moveRight's shift branch is
                    // reached only through the RIGHT game action.
                    case Canvas.KEY_NUM6:
                    case 74:
                    case 75:
                    case 106:
                    case 107:
                        this.shiftArmed = false;
                        this.starCount = 0;
                        this.moveRight();
                        return;
                    // Key 8 handles its own shift case, so moveDown below only sees an unarmed
                    // state.
                    case Canvas.KEY_NUM8:
                    case 66:
                    case 86:
                    case 98:
                    case 118:
                        this.lastKey = keyCode;
                        if (this.shiftArmed) {
                            this.shiftArmed = false;
                            this.starCount = 0;
                            this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(keyCode);
                            return;
                        }

                        this.moveDown();
                        return;
                }
            } else if ((gameAction = this.getGameAction(keyCode)) == 0) {
                if (KeyCodes.getInstance().isSecondaryKey(keyCode)) {
                    this.secondarySoftKeyAction();
                    return;
                }

                if (KeyCodes.getInstance().isPrimaryKey(keyCode)) {
                    this.softKeyAction();
                    return;
                }

                if (keyCode != -8 && keyCode != -16) {
                    return;
                }

                this.handleDigitKey(keyCode);
            } else if (gameAction == Canvas.FIRE && KeyCodes.getInstance().isSecondaryKey(keyCode)) {
                this.secondarySoftKeyAction();
            } else if (gameAction == Canvas.FIRE && KeyCodes.getInstance().isPrimaryKey(keyCode)) {
                if (this.getKeyName(keyCode).equals("SELECT")) {
                    this.cancelAction();
                } else {
                    this.softKeyAction();
                }
            } else {
                // Direction game actions; DOWN also honors an armed shift like key 8.
                switch (gameAction) {
                    case Canvas.UP:
                        this.moveUp();
                        break;
                    case Canvas.LEFT:
                        this.moveLeft();
                        break;
                    case Canvas.RIGHT:
                        this.moveRight();
                        break;
                    case Canvas.DOWN:
                        this.lastKey = keyCode;
                        if (this.shiftArmed) {
                            this.shiftArmed = false;
                            this.starCount = 0;
                            this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(keyCode);
                            return;
                        }

                        this.moveDown();
                        break;
                    case Canvas.FIRE:
                        this.cancelAction();
                        return;
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ErrorLog.log("Out of Memory in KeyPressed method (Screen)");
        }

    }

    public final void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Returns 0 instead of propagating when the platform throws, as Canvas.getGameAction does for
     * an invalid key code, so keyPressed and keyRepeated treat such a code as having no game
     * action.
     */
    public final int getGameAction(int keyCode) {
        int gameAction = 0;

        try {
            gameAction = super.getGameAction(keyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gameAction;
    }

    /**
     * Primary soft key. In the unlocked normal state it locks the keys after a star press, or
     * otherwise calls the focused item's onRightSoftKey; on the lock screen it unlocks only if
     * starCount is 1. The dialog state sends it to "HelperDialogCanvas", and the spinner state
     * returns to normal.
     */
    private void softKeyAction() {
        switch (this.screenState) {
            case 1:
                if (!this.locked) {
                    if (this.shiftArmed) {
                        this.locked = true;
                        this.lockMessage = "Key Locked";
                        this.starCount = 0;
                    } else if (this.canvasManager.getFocusItem() != null) {
                        System.gc();
                        this.canvasManager.getFocusItem().onRightSoftKey();
                    }
                } else if (this.starCount == 1) {
                    this.starCount = 0;
                    this.locked = false;
                    // Restores the normal frame rate at once instead of waiting for run to
                    // recompute it.
                    this.frameDelay = 10;
                }
                break;
            case 2:
                this.canvasManager.getItem("HelperDialogCanvas").onRightSoftKey();
                break;
            case 3:
                this.screenState = 1;
        }

        // Any primary soft-key press disarms shift.
        this.shiftArmed = false;
    }

    /**
     * Secondary soft key: the focused item's onLeftSoftKey in the normal state,
     * "HelperDialogCanvas" in the dialog state, ignored in the spinner state.
     */
    private void secondarySoftKeyAction() {
        this.shiftArmed = false;
        switch (this.screenState) {
            case 1:
                if (!this.locked) {
                    if (this.canvasManager.getFocusItem() != null) {
                        this.canvasManager.getFocusItem().onLeftSoftKey();
                    }
                } else {
                    this.lockMessage = "Press (*)";
                }
                break;
            case 2:
                this.canvasManager.getItem("HelperDialogCanvas").onLeftSoftKey();
        }

    }

    /**
     * Fire action: the focused item's onFireKey normally, "HelperDialogCanvas" while a dialog
     * shows, nothing in the spinner state.
     */
    private void cancelAction() {
        this.shiftArmed = false;
        switch (this.screenState) {
            case 1:
                if (!this.locked) {
                    if (this.canvasManager.getFocusItem() != null) {
                        this.canvasManager.getFocusItem().onFireKey();
                    }
                } else {
                    this.lockMessage = "Press (*)";
                }
                break;
            case 2:
                this.canvasManager.getItem("HelperDialogCanvas").onFireKey();
        }

    }

    /**
     * After a star press sends key 8 to "TopLogoCanvas", otherwise the focused item's onDownKey;
     * in a dialog it moves selectedIndex down, which needs dialogLines set, as drawDialog does on
     * its first frame.
     */
    private void moveDown() {
        switch (this.screenState) {
            case 1:
                if (this.shiftArmed) {
                    this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(Canvas.KEY_NUM8);
                    this.shiftArmed = false;
                } else {
                    this.shiftArmed = false;
                    if (!this.locked) {
                        if (this.canvasManager.getFocusItem() != null) {
                            this.canvasManager.getFocusItem().onDownKey();
                        }
                    } else {
                        this.lockMessage = "Press (*)";
                    }
                }
                break;
            case 2:
                if (this.selectedIndex < this.dialogLines.size() - 1) {
                    ++this.selectedIndex;
                }
        }

    }

    /**
     * Up counterpart of moveDown; in a dialog selectedIndex stops at 0.
     */
    private void moveUp() {
        switch (this.screenState) {
            case 1:
                if (this.shiftArmed) {
                    this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(Canvas.KEY_NUM2);
                    this.shiftArmed = false;
                } else {
                    this.shiftArmed = false;
                    if (!this.locked) {
                        if (this.canvasManager.getFocusItem() != null) {
                            this.canvasManager.getFocusItem().onUpKey();
                        }
                    } else {
                        this.lockMessage = "Press (*)";
                    }
                }
                break;
            case 2:
                if (this.selectedIndex != 0) {
                    --this.selectedIndex;
                }
        }

    }

    /**
     * Acts only in the normal state, so right is ignored in a dialog or the spinner; after a star
     * press key 6 goes to "TopLogoCanvas".
     */
    private void moveRight() {
        if (this.screenState == 1) {
            if (this.shiftArmed) {
                this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(Canvas.KEY_NUM6);
                this.shiftArmed = false;
            } else {
                this.shiftArmed = false;
                if (!this.locked) {
                    if (this.canvasManager.getFocusItem() != null) {
                        this.canvasManager.getFocusItem().onRightKey();
                    }
                } else {
                    this.lockMessage = "Press (*)";
                }
            }
        }

    }

    /**
     * Left counterpart of moveRight; after a star press key 4 goes to "TopLogoCanvas".
     */
    private void moveLeft() {
        if (this.screenState == 1) {
            if (this.shiftArmed) {
                this.canvasManager.getItem("TopLogoCanvas").onKeyPressed(Canvas.KEY_NUM4);
                this.shiftArmed = false;
            } else {
                this.shiftArmed = false;
                if (!this.locked) {
                    if (this.canvasManager.getFocusItem() != null) {
                        this.canvasManager.getFocusItem().onLeftKey();
                    }
                } else {
                    this.lockMessage = "Press (*)";
                }
            }
        }

    }

    /**
     * Forwards a digit-like key to the focused item, or on the lock screen only updates the lock
     * message.
     */
    private void handleDigitKey(int keyCode) {
        if (!this.locked) {
            if (this.canvasManager.getFocusItem() != null) {
                this.canvasManager.getFocusItem().onKeyPressed(keyCode);
            }
        } else {
            this.lockMessage = "Press (*)";
        }

    }

    // step back and forth through the color ramp for pulsing highlights
    private void cycleColor() {
        // Example with a ramp of 4 entries from the initial index 0, descending: calls give
        // indexes 0, 1, 2, 3, 3, 2, 1, 0, 0, 1, so each end shows for two calls in a row. The
        // dialog arrows and the chat ticker both call this, so it pulses faster while both show.
        if (this.rampAscending) {
            ++this.rampIndex;
            if (this.rampIndex == this.colorRamp.length) {
                --this.rampIndex;
                this.rampAscending = false;
            }
        } else {
            --this.rampIndex;
            if (this.rampIndex == -1) {
                this.rampIndex = 0;
                this.rampAscending = true;
            }
        }

        this.currentColor = this.colorRamp[this.rampIndex];
    }

    /**
     * Sets the state directly; 3 shows the spinner until the primary soft key, while run replaces
     * any value with 2 whenever a message is queued.
     */
    public final void setState(int state) {
        this.screenState = state;
    }
}
