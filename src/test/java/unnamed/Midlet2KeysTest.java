package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** 002 J21, J22, J24: the keys of the main canvas (traffic, shortcuts, * jumps, key lock) and the Help item. */
public class Midlet2KeysTest extends AliceOnMidlet2 {

    private static MainCanvas canvas;

    @BeforeClass
    public static void mainCanvas() throws Exception {
        canvas = (MainCanvas) phone.getDisplay().getCurrent();
    }

    @Before
    public void noDialog() throws Exception {
        // Empties the message queue so that each test reads only the dialogs its own keys raise.
        phone.getCanvasManager().messageQueue.removeAllElements();
        Thread.sleep(300);
    }

    private static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) canvas.keyPressed(codes[i]);
    }

    @Test
    public void starZeroShowsTheTrafficOfThisSession() throws Exception {
        keys('*', '0');
        String traffic = HeadlessPhone.dialog("")[2]; // the only one: noDialog emptied the queue
        assertTrue(traffic, traffic.indexOf("Received Bytes: ") > 0 && traffic.indexOf("Total Bytes: ") > 0);
        // The login of this session has already received data, so the received count must not read
        // 0 KB.
        assertFalse(traffic, traffic.indexOf("Received Bytes: 0 KB") > 0);
    }

    @Test
    public void hashTogglesShortcutsStarDigitsJumpAndIdleKeysLock() throws Exception {
        GraphicsManager screens = phone.getCanvasManager();
        keys('#');
        assertTrue(screens.hasItem("ShortCutCanvas"));
        keys('#');
        assertFalse(screens.hasItem("ShortCutCanvas"));
        keys('*', '3');
        assertTrue(screens.hasItem("ChatHisList"));
        keys('*', '4');
        assertTrue(screens.hasItem("HistoryCanvas"));

        screens.keyLockEnabled = true;
        // 180001 ms is one millisecond over three minutes, so the screen counts as idle. The sleep
        // lets the key lock engage.
        screens.focusTime = System.currentTimeMillis() - 180001;
        Thread.sleep(500);
        keys('#');
        // While the keys are locked, # opens nothing.
        assertFalse(screens.hasItem("ShortCutCanvas"));
        // After *, key code -7 and #, the shortcuts screen opens again.
        keys('*', -7, '#');
        assertTrue(screens.hasItem("ShortCutCanvas"));
        // Turned off so that later tests do not start locked.
        screens.keyLockEnabled = false;
    }

    @Test
    public void helpItemAnswers() throws Exception {
        ((MenuScreen) phone.getCanvasManager().getItem("MenuCanvas")).onItemSelected(new MenuItem(27, "Help", null, ""));
        assertEquals("help", HeadlessPhone.dialog("help")[2]);
    }

    @Test
    public void aScreenLeftAtOnceKeepsOneDrawingLoop() throws Exception {
        phone.showScreen(new javax.microedition.lcdui.TextBox("", "", 10, 0));
        phone.enterFullScreen();
        Thread.sleep(300);
        // Leaving the TextBox at once for full screen must not start a second drawing loop.
        assertEquals(1, HeadlessPhone.drawingLoops(MainCanvas.class));
    }
}
