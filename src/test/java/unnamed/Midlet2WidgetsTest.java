package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** 002 J15: the stand-in server's default widget, downloaded, launched and answered, as the widget screens run it. */
public class Midlet2WidgetsTest extends AliceOnMidlet2 {

    private static MenuScreen page() {
        return phone.getCanvasManager().getItem("WidgetCanvas");
    }

    @Test
    public void defaultWidgetIsOfferedDownloadedLaunchedSubmittedAndDeleted() throws Exception {
        phone.getCanvasManager().messageQueue.removeAllElements();
        phone.showWidgetList();
        HeadlessPhone.dialog("22");
        phone.handleDialogAction(22, "");
        WidgetListScreen list = (WidgetListScreen) phone.getCanvasManager().getItem("WidgetListCanvas");
        for (int i = 0; i < 100 && list.items.size() == 0; i++) Thread.sleep(50);
        assertEquals("Memo", ((Item) list.items.elementAt(0)).id);

        list.onShow();
        assertTrue(page() instanceof ListScreen2);
        page().onShow();
        PageScreen form = (PageScreen) page();
        form.selectedIndex = 0;
        form.onShow();
        ((TextBox) HeadlessPhone.shown(TextBox.class)).setString("buy milk");
        HeadlessPhone.press(TextBox.class, "Ok");
        assertEquals("buy milk", WidgetTemplate.findElement("memomodel").getValue("memo"));
        form.selectedIndex = 1;
        form.onShow();
        HeadlessPhone.dialog("Memo saved. You have 1 memo(s).");
        PhotoCaptureScreen.getInstance().imageData = new byte[] {1, '|', 3};
        form.selectedIndex = 3;
        form.onShow();
        HeadlessPhone.dialog("memo: received 1 value(s) and 3 bytes.");

        list.onItemSelected(new MenuItem("delete", "Delete "));
        assertEquals(0, list.items.size());
        assertEquals(27, ((MenuItem) phone.menuItems.lastElement()).position);

        list.onItemSelected(new MenuItem("add", "Add"));
        FormScreen add = (FormScreen) phone.getCanvasManager().getItem("AddWidget");
        ((TextInputItem) add.getItem(0)).setHint("memo");
        add.selectedIndex = 1;
        add.onShow();
        assertNotNull("keys go to the focused screen", phone.getCanvasManager().getFocusItem());
        for (int i = 0; i < 100 && list.items.size() == 0; i++) Thread.sleep(50);
        assertEquals("Memo", ((Item) list.items.elementAt(0)).id);
    }
}
