/*
 * Base canvas for full-screen screens that run a frame loop on their own thread and pass key input
 * to subclass hooks. start shows the canvas and launches the loop, which calls paintScreen about
 * every frameDelay milliseconds until stop sets stopped. paintScreen draws the full layout only
 * when requestRepaint has flagged it, redraws the clock when the minute changes, and redraws the
 * current screen's content while transientVisible holds. Key presses map to the on* hooks and then
 * call updateScreen, which runs the update hook for screenId and shows content again for another
 * 20 frames. Static helpers forward buffer work to the ScreenBuffers singleton.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base class for game screen functionality.
 * Static buffer helpers delegate to the ScreenBuffers singleton.
 */
public abstract class GameScreen extends GameCanvas
implements Runnable
{
    /** Display reference for MIDlet context */
    public Display display;

    /** Game loop control */
    public boolean stopped;

    /** The thread of the game loop; a loop still asleep from before stop() and start() ends when it wakes */
    private Thread loopThread;

    /** Time delay between frames in milliseconds */
    public long frameDelay;

    /** Tracks if transient UI element should be displayed */
    public boolean transientVisible;

    /** When false, key codes above zero (character and digit keys) are ignored */
    public boolean useNumKeys = true;

    /** Set while the canvas is not the current Displayable */
    public boolean suspended;

    /** Current screen identifier */
    public int screenId = 0;

    public int selectedIndex = 0;

    /** Display dimensions */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    public int margin = 4;

    /** Set when the minute changed during the current frame */
    public boolean minuteChanged;

    /** Cached fonts — shared across all GameScreen instances */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font smallItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font mediumItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /** Screen transition state */
    public boolean started;
    /**
     * Once set, paintScreen stops copying the stored size into ScreenBuffers; it is cleared when
     * both width and height differ from the stored values.
     */
    public boolean sizeLocked;

    /** Pending events; hasPendingEvents mirrors whether the queue is non-empty */
    public boolean hasPendingEvents;
    public Vector pendingEvents;

    /** Active fonts for current screen configuration */
    public Font hintFont;
    public Font titleFont;
    public Font bodyFont;

    /** Time tracking for clock updates */
    private long lastClockTime;
    /**
     * With lastClockTime starting at zero, the minute check passes on the first frame, so the
     * clock is always drawn then.
     */
    private long currentTime;
    /**
     * Frames since the last updateScreen; at 20 paintScreen hides the transient content, about 660
     * ms at the default 33 ms delay plus drawing time.
     */
    public int idleTicks = 0;
    public boolean repaintRequested = false;
    /** Set while updateScreen retries once after running out of memory */
    private boolean lowMemoryRetry = false;

    /** Pending key state accessible from keyStates method */
    public boolean softKeyPending = false;
    public boolean selectKeyPending = false;

    /**
     * Abstract methods implemented by subclasses.
     */
    public abstract void onLeft();
    public abstract void onRight();
    public abstract void onUp();
    public abstract void onDown();
    public abstract void onFire();
    public abstract void onSoftLeft();
    public abstract void onSoftRight();
    public abstract void drawHeader(Graphics g);
    public abstract void drawFooter(Graphics g);
    public abstract void drawMain(Graphics g);
    public abstract void drawMenu(Graphics g);
    public abstract void drawDialog(Graphics g);
    public abstract void drawProgress(Graphics g);
    public abstract void updateMain();
    public abstract void updateMenu();
    public abstract void updateDialog();
    public abstract void onLowMemory();
    public abstract void onDigitKey(int keyCode);

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them for
        // getKeyStates polling.
        super(false);

        setFullScreenMode(true);
        initLayout();
    }

    /**
     * stopped starts true so the first start() launches the loop thread; dimensions are sampled
     * here after full-screen mode is requested, and paintScreen may later enlarge them.
     */
    private void initLayout() {
        this.pendingEvents = new Vector();
        this.frameDelay = 33L;
        this.stopped = true;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
        this.sizeLocked = false;
        this.titleFont = mediumBoldFont;
        this.bodyFont = mediumFont;
        this.hintFont = mediumItalicFont;
    }

    public final void setScreen(int screenId) {
        this.screenId = screenId;

        requestRepaint();
    }

    /**
     * Refreshes only when the given screen is showing; an out-of-memory error is swallowed after
     * asking for garbage collection.
     */
    public final void updateScreenIfShown(int screenId) {
        try {
            if (this.screenId == screenId) {
                updateScreen();
            }
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            System.gc();
        }
    }

    /**
     * Runs the update hook for screenId: 0 main, 2 menu, 1 and 3 dialog, while other ids such as 4
     * get no update. Hooks are skipped before start, but idleTicks and transientVisible are reset
     * either way so paintScreen shows content for the next 20 frames.
     */
    public final void updateScreen() {
        setFullScreenMode(true);
        if (this.started) {
            try {
                switch (this.screenId) {
                    case 0:
                        updateMain();
                        break;
                    case 2:
                        updateMenu();
                        break;
                    case 1:
                    case 3:
                        updateDialog();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oome) {
                onLowMemory();
                // After onLowMemory the update is retried once; the flag stops the retry from
                // recursing again if memory is still short.
                if (!this.lowMemoryRetry) {
                    this.lowMemoryRetry = true;
                    updateScreen();
                    this.lowMemoryRetry = false;
                }
                System.gc();
            }
        }
        this.idleTicks = 0;
        this.transientVisible = true;
    }

    /**
     * setCurrent comes first so the canvas is shown; a thread is only created while the loop is
     * stopped, so repeated start calls do not spawn extra loops.
     */
    public final void start() {
        this.started = true;
        try {
            this.display.setCurrent(this);
            if (this.stopped) {
                this.stopped = false;
                this.loopThread = new Thread(this);
                this.loopThread.start();
            }
            updateScreen();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oome) {
            System.gc();
        }
    }

    /**
     * Only sets flags; the loop exits after its current sleep, and updateScreen skips its hooks
     * while started is false.
     */
    public final void stop() {
        this.stopped = true;
        this.started = false;
    }

    public void run() {
        Graphics g = getGraphics();
        try {
            // The same Graphics from getGraphics is reused every frame; hasPendingEvents is
            // refreshed from the queue size after each sleep, so it can lag the queue by one
            // frame.
            while (!this.stopped && this.loopThread == Thread.currentThread()) {
                paintScreen(g);
                try {
                    Thread.sleep(this.frameDelay);
                } catch (InterruptedException ie) {
                }
                if (this.pendingEvents.size() > 0) {
                    this.hasPendingEvents = true;
                } else {
                    this.hasPendingEvents = false;
                }
            }
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            System.gc();
        }
    }

    /**
     * Renders one frame: a full repaint when requested, the clock once a
     * minute, and the current screen's content while it is marked visible.
     */
    public void paintScreen(Graphics g) {
        // ScreenBuffers receives the size held before this frame's check, so a height growing from
        // 300 to 320 is stored here but reaches ScreenBuffers only on a later unlocked frame.
        if (!this.sizeLocked) {
            int h = getHeight();
            int w = getWidth();

            ScreenBuffers.getInstance().height = this.screenHeight;
            ScreenBuffers.getInstance().width = this.screenWidth;

            if (h > this.screenHeight) {
                this.screenHeight = h;
                this.screenWidth = w;
                this.sizeLocked = true;
            }
        }
        // Unlocks only when both dimensions differ, as after a rotation; a change in just one
        // leaves the lock in place.
        if ((getHeight() != this.screenHeight) && (getWidth() != this.screenWidth)) {
            this.sizeLocked = false;
        }

        try {
            // Full repaint: background, header, main content and footer
            if (this.repaintRequested) {
                g.setColor(AppConstants.colorWhite);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }

            // The header is drawn when events are pending even without a full repaint; the inner
            // check below keeps a full repaint from drawing it twice.
            if (this.repaintRequested || this.hasPendingEvents) {
                drawHeader(g);
            }

            if (this.repaintRequested) {
                if (!this.hasPendingEvents) {
                    drawHeader(g);
                }
                drawMain(g);
                drawFooter(g);
                this.repaintRequested = false;
            }

            this.minuteChanged = false;
            // Comparing whole minutes since the epoch makes the clock redraw when the minute
            // number rises, not every 60 seconds from an arbitrary start.
            this.currentTime = System.currentTimeMillis();

            // Clock, redrawn once per minute
            if (this.currentTime / 60000L > this.lastClockTime / 60000L) {
                this.minuteChanged = true;
                drawClock(g, this.currentTime);
            }

            // Screen-specific content while it is marked visible
            if (this.transientVisible) {
                // Screen 0 redraws without resetting idleTicks, so main content hides after 20
                // frames, while menu, dialog and progress reset it and stay shown while current.
                switch (this.screenId) {
                    case 0:
                        drawMain(g);
                        break;
                    case 2:
                        drawMenu(g);
                        this.idleTicks = 0;
                        break;
                    case 1:
                    case 3:
                        drawDialog(g);
                        this.idleTicks = 0;
                        break;
                    case 4:
                        drawProgress(g);
                        this.idleTicks = 0;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oome) {
            System.gc();
            oome.printStackTrace();
        }

        // Cool-down frame counter
        this.idleTicks++;
        if (this.idleTicks >= 20) {
            this.transientVisible = false;
            this.idleTicks = 0;
        }
    }

    /** Request a full repaint on the next frame */
    public final void requestRepaint() {
        this.repaintRequested = true;
    }

    /**
     * Only the four directions repeat, so holding fire or a soft key acts once.
     */
    public void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if ((action == Canvas.RIGHT)
                || (action == Canvas.UP)
                || (action == Canvas.DOWN)
                || (action == Canvas.LEFT)) {
            keyPressed(keyCode);
        }
    }

    /**
     * Non-positive codes are resolved through game actions and the ReservedCodes sets; positive
     * codes are character or digit keys, handled only when useNumKeys is set.
     */
    public void keyPressed(int keyCode) {
        try {
            if (keyCode <= 0) {
                int gameAction = getGameAction(keyCode);
                if (gameAction == 0) {
                    // A key with no game action is treated as a soft key: secondary-set codes go
                    // to onSoftLeft, primary-set codes to onSoftRight, each raising a flag that
                    // getKeyStates reports once.
                    if (ReservedCodes.getInstance().isSecondary(keyCode)) {
                        this.softKeyPending = true;
                        onSoftLeft();
                    } else if (ReservedCodes.getInstance().isPrimary(keyCode)) {
                        this.selectKeyPending = true;
                        onSoftRight();
                    }
                } else if ((gameAction == Canvas.FIRE)
                        && (ReservedCodes.getInstance().isSecondary(keyCode))) {
                    this.softKeyPending = true;
                    onSoftLeft();
                } else if ((gameAction == Canvas.FIRE)
                        && (ReservedCodes.getInstance().isPrimary(keyCode))) {
                    // A primary-set key that also maps to FIRE acts as fire only when the platform
                    // names it SELECT; otherwise it is the right soft key.
                    if (getKeyName(keyCode).equals("SELECT")) {
                        onFire();
                    } else {
                        this.selectKeyPending = true;
                        onSoftRight();
                    }
                } else {
                    switch (gameAction) {
                        case Canvas.UP:
                            onUp();
                            break;
                        case Canvas.LEFT:
                            onLeft();
                            break;
                        case Canvas.RIGHT:
                            onRight();
                            break;
                        case Canvas.DOWN:
                            onDown();
                            break;
                        case Canvas.FIRE:
                            onFire();
                    }
                }

                // Returning here keeps updateScreen from running a second time at the end.
                updateScreen();
                return;
            }
            if (!this.useNumKeys) {
                return;
            }
            // Each direction accepts four character codes plus a keypad digit: 4 left, 6 right, 5
            // fire, 2 up, 8 down; 7, 9, 0, pound and star go to onDigitKey, and any other key only
            // refreshes.
            if ((keyCode == 100) || (keyCode == 102) || (keyCode == 70) || (keyCode == 68) || (keyCode == Canvas.KEY_NUM4)) {
                onLeft();
            } else if ((keyCode == 106) || (keyCode == 74) || (keyCode == 107) || (keyCode == 75) || (keyCode == Canvas.KEY_NUM6)) {
                onRight();
            } else if ((keyCode == 103) || (keyCode == 71) || (keyCode == 104) || (keyCode == 72) || (keyCode == Canvas.KEY_NUM5)) {
                onFire();
            } else if ((keyCode == 116) || (keyCode == 84) || (keyCode == 121) || (keyCode == 89) || (keyCode == Canvas.KEY_NUM2)) {
                onUp();
            } else if ((keyCode == 118) || (keyCode == 86) || (keyCode == 66) || (keyCode == 98) || (keyCode == Canvas.KEY_NUM8)) {
                onDown();
            } else if ((keyCode == Canvas.KEY_NUM9) || (keyCode == Canvas.KEY_NUM7) || (keyCode == Canvas.KEY_NUM0) || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR)) {
                onDigitKey(keyCode);
            }

            updateScreen();
        } catch (OutOfMemoryError oome) {
            onLowMemory();
            System.gc();
        }
    }

    /**
     * Hour and minute come from the current Calendar, not from currentTime, each zero-padded so
     * 9:05 shows as 09:05; currentTime only updates lastClockTime, and -1 draws without recording
     * it.
     */
    public final void drawClock(Graphics g, long currentTime) {
        g.setFont(smallFont);
        String timeStr = "";
        StringBuffer s = new StringBuffer();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            s.append('0');
        }
        s.append(hour);
        s.append(':');
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        if (minute < 10) {
            s.append('0');
        }
        s.append(minute);
        timeStr = s.toString();
        int textWidth = g.getFont().stringWidth(timeStr);
        g.setColor(AppConstants.colorPrimary);
        g.fillRect((this.screenWidth - textWidth) / 2,
                this.screenHeight - g.getFont().getHeight() - 4, textWidth,
                this.screenHeight - g.getFont().getHeight() + 4);
        g.setColor(AppConstants.colorWhite);
        // The text is anchored at 99% of the screen height, for example row 316 on a 320-row
        // screen, and centered by its measured width.
        g.drawString(timeStr, (this.screenWidth - textWidth) / 2,
                this.screenHeight * 99 / 100, Graphics.BOTTOM | Graphics.LEFT);
        if (currentTime != -1L) {
            this.lastClockTime = currentTime;
        }
    }

    /**
     * Reports a pending soft key once as a synthetic state, 200 for the right soft key and 100 for
     * the left, before falling back to the real key states; the right one wins if both are
     * pending.
     */
    public int getKeyStates() {
        if (this.selectKeyPending) {
            this.selectKeyPending = false;
            return 200;
        }
        if (this.softKeyPending) {
            this.softKeyPending = false;
            return 100;
        }
        return super.getKeyStates();
    }

    /**
     * Wraps the platform lookup so a code that makes it throw yields 0, the same as no action,
     * which keyPressed then treats as a possible soft key.
     */
    public int getGameAction(int keyCode) {
        int result = 0;

        try {
            result = super.getGameAction(keyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // =========================================================================
    // Static buffer methods delegating to the ScreenBuffers singleton
    // =========================================================================

    public static void destroyBuffers() {
        ScreenBuffers.getInstance().destroy();
    }

    /** Returns a Graphics context for the buffer with the given id. */
    public static Graphics obtainGraphics(String id, int x, int y) {
        return ScreenBuffers.getInstance().getBufferGraphics(id, x, y);
    }

    /**
     * Forwards to ScreenBuffers, keyed by the same id used with obtainGraphics and drawBuffer.
     */
    public static void swapBuffers(String id) {
        ScreenBuffers.getInstance().swapBuffers(id);
    }

    public static void drawBuffer(Graphics g, String id, int x, int y, int anchor) {
        ScreenBuffers.getInstance().drawBuffer(g, id, x, y, anchor);
    }
}
