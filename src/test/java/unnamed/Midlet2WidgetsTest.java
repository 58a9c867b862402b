package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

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

    /** Finds 19, 63: a list page whose listing names no list shows an empty list, and a form page without a form shows
     *  no field; FIRE on either does nothing and their menus still run. */
    @Test
    public void listWithoutItsListAndPageWithoutAForm() throws Exception {
        String xml = "<ysp title=\"probe\"><objects>"
                + "<instance id=\"probemodel\" objType=\"model\"><vars><seen>no</seen></vars></instance>"
                + "<instance id=\"probeset\" objType=\"action\"><vars><method>updatevalue</method></vars></instance>"
                + "<instance id=\"probemark\" objType=\"menu\"><vars><name>Mark</name>"
                + "<actionobj>${probeset(${probemodel.seen}:yes)}</actionobj></vars></instance>"
                + "</objects><view>"
                + "<page id=\"probelist\"><template>list</template><menu><menuitem>probemark</menuitem></menu><content>"
                + "<listing id=\"probelisting\" list=\"probeitems\" action=\"!{listitem.action}\"/></content></page>"
                + "<page id=\"probeform\"><template>form</template><menu><menuitem>probemark</menuitem></menu><content>"
                + "<span id=\"PageTitle\">no form</span></content></page>"
                + "</view></ysp>";
        MarkupReader reader = new MarkupReader();
        reader.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        new UiParser().parse(reader);
        KeyValueStore model = WidgetTemplate.findElement("probemodel");

        TextEntryManager.getInstance().currentKey = "probelist";
        ListScreen2 list = new ListScreen2(0, 0, 176, 220);
        assertEquals(0, list.items.size());
        list.onShow();
        list.onHide();
        list.onItemSelected(new MenuItem("probemark", "Mark"));
        assertEquals("yes", model.getValue("seen"));

        model.setValue("seen", "no");
        TextEntryManager.getInstance().currentKey = "probeform";
        PageScreen form = new PageScreen(0, 0, 176, 220);
        form.bindPage();
        form.onShow();
        form.onHide();
        form.onItemSelected(new MenuItem("probemark", "Mark"));
        assertEquals("yes", model.getValue("seen"));
    }
}
