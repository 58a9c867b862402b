package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 002 J1: the MIDlet starts, the splash hands over to the main menu and the enrolment prompt; list and grid menus. */
public class Midlet2StartTest {

    /**
     * Finds a main menu item by label, or fails with an AssertionError naming the missing label.
     */
    private static MenuItem item(ImController phone, String label) {
        for (int i = 0; i < phone.menuItems.size(); i++) {
            MenuItem item = (MenuItem) phone.menuItems.elementAt(i);
            if (item.label.equals(label)) return item;
        }
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void splashThenMainMenuInListAndGridStyle() throws Exception {
        ImController phone = HeadlessPhone.midlet2(null);
        GraphicsManager screens = phone.getCanvasManager();

        // The enrolment prompt is queued as dialog "5".
        assertEquals("Welcome! Would you like to enter your mobile number now?", HeadlessPhone.dialog("5")[2]);
        assertFalse(screens.hasItem("SplashCanvas"));
        // Up to 5 s for the menu screen.
        for (int i = 0; i < 100 && !screens.hasItem("MenuCanvas"); i++) Thread.sleep(50); // the splash hands over on its own thread
        MenuScreen list = screens.getItem("MenuCanvas");
        assertTrue(list instanceof MenuCanvas);
        list.onItemSelected(item(phone, "Presence"));
        assertTrue(screens.hasItem("StatusCanvas"));

        // Removing the menu screen makes showMainMenu build a new one, now in the grid style
        // menuItemStyle asks for.
        screens.removeItem("MenuCanvas", true);
        phone.menuItemStyle = true;
        phone.showMainMenu();
        MenuScreen grid = screens.getItem("MenuCanvas");
        assertTrue(grid instanceof GridMenuCanvas);
        grid.onItemSelected(item(phone, "Contacts"));
        assertEquals("RosterCanvas2", screens.focusName);
        grid.onItemSelected(item(phone, "Chatrooms"));
        assertEquals("RoomListCanvas", screens.focusName);

        // find 22: on a screen wide enough for the whole grid in one row, the grid paints and down goes to the last item
        screens.removeItem("MenuCanvas", true);
        screens.screenWidth = 600;
        phone.showMainMenu();
        MenuScreen row = screens.getItem("MenuCanvas");
        // The grid is painted before any keys are handled.
        row.paint(Image.createImage(600, 300).getGraphics());
        row.onDownKey();
        row.onFireKey();
        // The last grid item opens the help dialog.
        assertEquals("help", HeadlessPhone.dialog("help")[2]);
    }

    @Test
    public void theMidletStartsOnAPhoneThatNamesNoPlatform() throws Exception {
        HeadlessPhone.freshRms();
        HeadlessPhone.device();
        System.clearProperty("microedition.platform");
        try {
            new org.d3s.main.YBMidlet().startApp();
            // With microedition.platform unset, the platform reads as the empty string.
            assertEquals("", ImController.getInstance().platform);
        } finally {
            // The property is restored for the tests that follow in the same JVM.
            System.setProperty("microedition.platform", "MicroEmulator");
        }
    }
}
