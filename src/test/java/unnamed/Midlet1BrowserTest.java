package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** 001's service pages: BrowserScreen's markup, and the form a button sends - GET as a QueryBuilder query, POST as a YSP|POST frame. */
public class Midlet1BrowserTest {

    /**
     * The stray text before the first element is not turned into an item, and &amp; and the other
     * entities are decoded.
     */
    private static final String PAGE = "<page>skipped<element type=\"bgcolor\" value=\"0x102030\"/>\n"
            + "<element type=\"text\" value=\"Tom &amp; Jerry\" color=\"0x000000\"/><element type=\"text\" value=\"next\" link=\"more?p=2\" style=\"100\" color=\"0xFF0000\"/>\n"
            + "<element type=\"br\"/><element type=\"text\" value=\"Name\" color=\"0x000000\"/>\n"
            + "<element type=\"textfield\" id=\"name\" value=\"Tom\" editable=\"true\"/>\n"
            + "<element type=\"textfield\" id=\"pin\" value=\"42\" editable=\"false\" password=\"true\"/>\n"
            + "<element type=\"combo\" id=\"size\" combo_list=\"2|s|Small|l|Large|\"/>\n"
            + "<element type=\"check\" id=\"agree\" value=\"I agree\" checked=\"true\"/>\n"
            + "<element type=\"hidden\" id=\"token\" value=\"&lt;x&gt;\"/>\n"
            + "<element type=\"imageupload\" id=\"photo\"/>\n"
            + "<element type=\"button\" value=\"Find\" link=\"find\"/><element type=\"button\" value=\"Send\" link=\"send\" method=\"post\"/>\n"
            + "</page>";

    @Test
    public void markupBecomesItemsAndFormsAreSent() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        ServerSocket server = new ServerSocket(0);
        // A plain ServerSocket stands in for the chat server, so the test reads the client's raw
        // frames. The first of these is CHECKCON.
        AppState.getInstance().connect("127.0.0.1", server.getLocalPort(), false);
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals("G|CHECKCON|4.0|", new String(HeadlessPhone.readFrame(in)));

        app.showBrowserPage(PAGE.getBytes());
        BrowserScreen page = app.getBrowserPage();
        assertEquals(0x102030, page.backgroundColor);
        // The only link target is the "next" text, so it is hit target 0.
        assertEquals("more?p=2", page.hitTargets.elementAt(0));
        LabelItem name = (LabelItem) HeadlessPhone.item(page, "name");
        assertEquals("Tom", name.getValue());
        assertEquals("Name|", name.title);
        assertTrue(name.enabled);
        LabelItem pin = (LabelItem) HeadlessPhone.item(page, "pin");
        assertFalse(pin.enabled);
        // The password attribute shows up as the PASSWORD constraint.
        assertEquals(TextField.PASSWORD, pin.constraints);
        ComboItem size = (ComboItem) HeadlessPhone.item(page, "size");
        assertEquals("Small", size.caption);
        assertEquals("s", size.getSelectedValue());
        assertTrue(((FlaggedItem) HeadlessPhone.item(page, "agree")).checked);
        assertEquals("<x>", page.hiddenFields.get("token"));
        assertEquals(4, HeadlessPhone.item(page, "photo").kind);
        assertEquals("post", HeadlessPhone.item(page, "Send").method);

        // The caption holds every reserved character. The GET query escapes them in lowercase hex:
        // & is %26, = is %3d, space is %20, / is %2f, ? is %3f and + is %2b. The é is left as it
        // is.
        name.caption = "a&b=c d/e?+é";
        size.caption = size.selectLabel(1);
        HeadlessPhone.fire(page, HeadlessPhone.item(page, "Find"));
        // The non-editable pin is still sent, the check gives true, and the photo field is absent
        // from a GET.
        assertEquals("G|YSP|GET|find?name=a%26b%3dc%20d%2fe%3f%2bé&pin=42&size=l&agree=true&token=%3cx%3e|", new String(HeadlessPhone.readFrame(in), "UTF-8"));

        // The page is loaded again, so the edits made for the GET do not carry over: the name is
        // Tom and the size is s again.
        app.showBrowserPage(PAGE.getBytes());
        page = app.getBrowserPage();
        // The photo bytes include '|' and 0, to show that the POST sends them raw behind a length
        // rather than delimited.
        app.capturedPhoto = new byte[] {(byte) 0x89, 'P', '|', 0};
        HeadlessPhone.fire(page, HeadlessPhone.item(page, "Send"));
        ByteArrayOutputStream post = new ByteArrayOutputStream();
        // The POST carries the target, then the field count 6, then each field preceded by its
        // length. For example, "name=Tom" is 8, "token=%3cx%3e" is 13, and "photo=" plus 4 bytes
        // is 10.
        post.write("G|YSP|POST|send|6|8|name=Tom|6|pin=42|6|size=s|10|agree=true|13|token=%3cx%3e|10|photo=".getBytes());
        post.write(new byte[] {(byte) 0x89, 'P', '|', 0});
        assertArrayEquals(post.toByteArray(), HeadlessPhone.readFrame(in));

        AppState.getInstance().closeConnection();
        socket.close();
        server.close();
    }

    /**
     * The timeout makes a parser that never ends on the unclosed last element fail the test
     * instead of hanging.
     */
    @Test(timeout = 20000)
    public void elementsClosedByTagAndAnUnclosedLastElement() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        app.showBrowserPage(("<page><element type=\"textfield\" id=\"a\" value=\"1\" editable=\"true\"></element>\n"
                + "<element type=\"textfield\" id=\"b\" value=\"2\" editable=\"true\"></element>\n"
                + "<element type=\"hr\"></page>").getBytes());
        BrowserScreen page = app.getBrowserPage();
        assertEquals("1", HeadlessPhone.item(page, "a").getValue());
        assertEquals("2", HeadlessPhone.item(page, "b").getValue());
        page.onSoftRight();
    }

    @Test
    public void textfieldWithoutEditableAndComboWithSelectedItem() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        app.showBrowserPage(("<page><element type=\"textfield\" id=\"city\" value=\"Rome\"/>\n"
                + "<element type=\"combo\" id=\"size\" combo_list=\"2|s|Small|l|Large|\" selectedItem=\"l\"/>\n"
                + "<element type=\"button\" value=\"Find\" link=\"find\"/></page>").getBytes());
        BrowserScreen page = app.getBrowserPage();
        LabelItem city = (LabelItem) HeadlessPhone.item(page, "city");
        assertEquals("Rome", city.getValue());
        // A textfield without an editable attribute is enabled.
        assertTrue(city.enabled);
        ComboItem size = (ComboItem) HeadlessPhone.item(page, "size");
        assertEquals("Large", size.caption);
        assertEquals("l", size.getSelectedValue());
        assertEquals("find", HeadlessPhone.item(page, "Find").target);
        page.onSoftRight();
    }
}
