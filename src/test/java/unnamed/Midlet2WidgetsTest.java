package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.kxml2.io.KXmlParser;

/** 002 J15: the stand-in server's default widget, downloaded, launched and answered, as the widget screens run it. */
public class Midlet2WidgetsTest extends AliceOnMidlet2 {

    /**
     * The class of this screen changes with the template of the page being shown.
     */
    private static MenuScreen page() {
        return phone.getCanvasManager().getItem("WidgetCanvas");
    }

    @Test
    public void defaultWidgetIsOfferedDownloadedLaunchedSubmittedAndDeleted() throws Exception {
        // Clears the alert queue so the dialog lookups see only this test's alerts.
        phone.getCanvasManager().messageQueue.removeAllElements();
        phone.showWidgetList();
        // Dialog "22" offers the default widget, and answering it starts the download.
        HeadlessPhone.dialog("22");
        phone.handleDialogAction(22, "");
        WidgetListScreen list = (WidgetListScreen) phone.getCanvasManager().getItem("WidgetListCanvas");
        // Up to 5 s for the download to fill the list.
        for (int i = 0; i < 100 && list.items.size() == 0; i++) Thread.sleep(50);
        assertEquals("Memo", ((Item) list.items.elementAt(0)).id);

        // FIRE on Memo opens its list page, and FIRE there opens the form page.
        list.onFireKey();
        assertTrue(page() instanceof ListPageScreen);
        page().onFireKey();
        PageScreen form = (PageScreen) page();
        form.selectedIndex = 0;
        // Field 0 opens a TextBox, and Ok writes its text into memomodel's memo.
        form.onFireKey();
        ((TextBox) HeadlessPhone.shown(TextBox.class)).setString("buy milk");
        HeadlessPhone.press(TextBox.class, "Ok");
        assertEquals("buy milk", WidgetTemplate.findElement("memomodel").getValue("memo"));
        form.selectedIndex = 1;
        // Button 1 saves, and the server answers with the memo count.
        form.onFireKey();
        HeadlessPhone.dialog("Memo saved. You have 1 memo(s).");
        // The image holds the frame separator '|', and the reply still counts all 3 bytes.
        PhotoCaptureScreen.getInstance().imageData = new byte[] {1, '|', 3};
        form.selectedIndex = 3;
        form.onFireKey();
        HeadlessPhone.dialog("memo: received 1 value(s) and 3 bytes.");

        list.onItemSelected(new MenuItem("delete", "Delete "));
        assertEquals(0, list.items.size());
        assertEquals(27, ((MenuItem) phone.menuItems.lastElement()).position);

        // Adding "memo" with the form's item 1 fetches the widget again.
        list.onItemSelected(new MenuItem("add", "Add"));
        FormScreen add = (FormScreen) phone.getCanvasManager().getItem("AddWidget");
        ((TextInputItem) add.getItem(0)).setHint("memo");
        add.selectedIndex = 1;
        add.onFireKey();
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
        KXmlParser reader = new KXmlParser();
        reader.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        new UiParser().parse(reader);
        KeyValueStore model = WidgetTemplate.findElement("probemodel");

        // currentKey chooses the page that the next screen binds to.
        TextEntryManager.getInstance().currentKey = "probelist";
        // The listing names "probeitems", which is no instance, so the list has no items; FIRE
        // does nothing and the menu still runs.
        ListPageScreen list = new ListPageScreen(0, 0, 176, 220);
        assertEquals(0, list.items.size());
        list.onFireKey();
        list.onLeftSoftKey();
        list.onItemSelected(new MenuItem("probemark", "Mark"));
        assertEquals("yes", model.getValue("seen"));

        // Resets seen so that the form's menu has to set it again.
        model.setValue("seen", "no");
        TextEntryManager.getInstance().currentKey = "probeform";
        PageScreen form = new PageScreen(0, 0, 176, 220);
        form.bindPage();
        form.onFireKey();
        form.onLeftSoftKey();
        form.onItemSelected(new MenuItem("probemark", "Mark"));
        assertEquals("yes", model.getValue("seen"));
    }

    /** Reads a template titled "probe" (no installed widget has that id) with these pages, as loadWidget reads a widget's. */
    private static void template(String pages) throws Exception {
        // Removing WidgetCanvas makes the next show build a fresh screen for this template.
        String xml = "<ysp title=\"probe\"><objects>"
                + "<instance id=\"alert\" objType=\"action\"><vars><method>showalert</method></vars></instance>"
                + "<instance id=\"mp\" objType=\"action\"><vars><method>movepointer</method></vars></instance>"
                + "<instance id=\"m\" objType=\"model\"><vars><a>one</a><b>two</b><save>x</save></vars></instance>"
                + "</objects><view>" + pages + "</view></ysp>";
        KXmlParser reader = new KXmlParser();
        reader.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        new UiParser().parse(reader);
        phone.getCanvasManager().removeItem("WidgetCanvas", true);
    }

    /** The template's page p (template type type, content content) on the WidgetCanvas, as gotopage shows it. */
    private static WidgetCanvas show(String type, String content) throws Exception {
        template("<page id=\"p\"><template>" + type + "</template><content>" + content + "</content></page>");
        phone.showWidget("probe");
        Thread.sleep(200); // painted by the MIDlet
        return (WidgetCanvas) page();
    }

    private static KeyValueStore element(String id) {
        return (KeyValueStore) TextEntryManager.getInstance().getCurrentEntry().attributes.get(id);
    }

    /** How many alerts with this text are queued. */
    private static int alerts(String text) {
        // The third field of each queued alert is its text.
        int count = 0;
        for (int i = 0; i < phone.getCanvasManager().messageQueue.size(); i++) {
            if (((String[]) phone.getCanvasManager().messageQueue.elementAt(i))[2].equals(text)) count++;
        }
        return count;
    }

    @Test
    public void pagesOfATemplateWhoseTitleIsNoInstalledWidgetOpen() throws Exception {
        // Three pages of three template types; showWidget opens the first, a browser page.
        template("<page id=\"b\"><template>browser</template></page><page id=\"l\"><template>list</template></page>"
                + "<page id=\"f\"><template>form</template></page>");
        phone.showWidget("probe");
        assertTrue(page() instanceof WidgetCanvas);
        phone.getCanvasManager().removeItem("WidgetCanvas", true); // gotopage to a page of another type: a new screen
        TextEntryManager.getInstance().currentKey = "l";
        phone.showWidgetEditor("probe");
        assertTrue(page() instanceof ListPageScreen);
        phone.getCanvasManager().removeItem("WidgetCanvas", true);
        TextEntryManager.getInstance().currentKey = "f";
        phone.showWidgetDetails("probe");
        assertTrue(page() instanceof PageScreen);
        phone.getCanvasManager().removeItem("WidgetCanvas", true);
    }

    @Test
    public void departureRunsWhenTheCursorLeavesAndSelectNeedsNoAction() throws Exception {
        phone.getCanvasManager().messageQueue.removeAllElements();
        WidgetCanvas canvas = show("browser", "<span posx=\"4\" posy=\"4\" ondeparture=\"${alert(left a)}\">[a]</span>"
                + "<span posx=\"4\" posy=\"40\" action=\"${alert(on b)}\">[b]</span>");
        // mp moves the pointer to x:y; 8:44 is on b (posy 40) and 8:8 is on a (posy 4).
        WidgetTemplate.executeAction("${mp(8:44)}");
        Thread.sleep(300);
        assertEquals("a is not left while the cursor stays on b", 0, alerts("left a"));
        WidgetTemplate.executeAction("${mp(8:8)}");
        Thread.sleep(300);
        canvas.onFireKey(); // select on a, which has no action
        WidgetTemplate.executeAction("${mp(8:44)}");
        Thread.sleep(300);
        int left = alerts("left a");
        // Moving from a to b runs a's departure at least once.
        assertTrue(left > 0);
        Thread.sleep(300);
        assertEquals("and not again while the cursor stays on b", left, alerts("left a"));
        phone.getCanvasManager().removeItem("WidgetCanvas", true);
        phone.getCanvasManager().messageQueue.removeAllElements();
    }

    @Test
    public void bounceLeavesTheEdgeWithOrWithoutADirection() throws Exception {
        show("keys", "<span id=\"right\" posy=\"40\" animate=\"bounce\" animstate=\"start\" direction=\"right\" width=\"10\" height=\"10\">*</span>"
                + "<span id=\"plain\" posx=\"20\" posy=\"60\" animate=\"bounce\" animstate=\"start\" width=\"10\" height=\"10\">*</span>");
        Thread.sleep(300);
        // After 300 ms, "right" has moved right and "plain", with no direction, has moved down
        // from posy 60.
        assertTrue(Integer.parseInt(element("right").getValue("posx")) > 2);
        assertTrue(Integer.parseInt(element("plain").getValue("posy")) > 62);
        phone.getCanvasManager().removeItem("WidgetCanvas", true);
    }

    @Test
    public void formItemsAfterASubmitButtonFollowIt() throws Exception {
        show("browser", "<form id=\"f\" ref=\"${m}\" starty=\"10\" height=\"200\"><input ref=\".a\" value=\"First\"/>"
                + "<submit ref=\".save\" value=\"Save\"/><input ref=\".b\" value=\"Second\"/></form>");
        ItemData form = TextEntryManager.getInstance().getCurrentEntry();
        int button = -1, second = -1;
        // Moves the pointer down in 4 px steps and records the first y at index 1 (the submit
        // button) and the first at index 2 (the field after it).
        for (int y = 0; y < 200 && second < 0; y += 4) {
            WidgetTemplate.executeAction("${mp(30:" + y + ")}");
            Thread.sleep(40);
            if (form.getFormIndex() == 1 && button < 0) button = y;
            if (form.getFormIndex() == 2) second = y;
        }
        // The field after the button lies below it.
        assertTrue("button at " + button + ", the field after it at " + second, button >= 0 && second > button);
        phone.getCanvasManager().removeItem("WidgetCanvas", true);
    }
}
