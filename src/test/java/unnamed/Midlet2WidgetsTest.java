package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** 002 J15: the stand-in server's default widget, downloaded, launched and answered, as the widget screens run it. */
public class Midlet2WidgetsTest extends AliceOnMidlet2 {

    private static String[] lastMessage(int count) throws Exception {
        Vector queue = phone.getCanvasManager().messageQueue;
        for (int i = 0; i < 100 && queue.size() < count; i++) Thread.sleep(50);
        assertTrue("no message " + count, queue.size() >= count);
        return (String[]) queue.lastElement();
    }

    private static MenuScreen page() {
        return phone.getCanvasManager().getItem("WidgetCanvas");
    }

    @Test
    public void defaultWidgetIsOfferedDownloadedLaunchedSubmittedAndDeleted() throws Exception {
        Vector queue = phone.getCanvasManager().messageQueue;
        queue.removeAllElements();
        phone.showWidgetList();
        assertEquals("22", lastMessage(1)[0]);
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
        assertEquals("Memo saved. You have 1 memo(s).", lastMessage(2)[2]);
        PhotoCaptureScreen.getInstance().imageData = new byte[] {1, '|', 3};
        form.selectedIndex = 3;
        form.onShow();
        assertEquals("memo: received 1 value(s) and 3 bytes.", lastMessage(3)[2]);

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
