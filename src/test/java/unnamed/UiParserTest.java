package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/** A widget template, read as ImController.loadWidget reads it (KXmlParser + UiParser), fills TextEntryManager. */
public class UiParserTest {

    private static void load(String template) throws Exception {
        KXmlParser reader = new KXmlParser();
        reader.setInput(new ByteArrayInputStream(template.getBytes("UTF-8")), null);
        new UiParser().parse(reader);
    }

    @Test
    public void templateBecomesPagesObjectsAndMenu() throws Exception {
        load("<ysp title=\"weather\">"
                + "<objects><instance id=\"city\" objType=\"data\"><vars><name>Manila</name></vars></instance></objects>"
                + "<view><page id=\"home\" onload=\"init\">"
                + "<keyaction><keyleftsoft>cleanup</keyleftsoft></keyaction>"
                + "<template>list</template>"
                + "<menu bgcolor=\"#112233\"><menuitem>refresh</menuitem></menu>"
                + "<content>\n  <label id=\"greet\">Hello &amp; welcome</label>\n</content>"
                + "</page></view><instant>ready</instant></ysp>");
        TextEntryManager store = TextEntryManager.getInstance();
        assertEquals("weather", store.title);
        assertEquals("home", store.currentKey);
        assertEquals("ready", store.lastMessage);
        assertEquals("Manila", ((KeyValueStore) store.cache.get("city")).getValue("name"));
        ItemData page = store.getCurrentEntry();
        assertEquals("list", page.template);
        assertEquals("cleanup", page.keyLeftSoftAction);
        assertEquals("init", page.onLoadAction);
        assertEquals("#112233", page.menuAttributes.getValue("bgcolor"));
        assertEquals("refresh", ((KeyValueStore) page.menuItems.elementAt(0)).getValue("value"));
        KeyValueStore label = (KeyValueStore) page.attributes.get("greet");
        assertEquals("label", label.value);
        assertEquals("Hello & welcome", label.getValue("value"));
    }

    @Test(expected = XmlPullParserException.class)
    public void brokenTemplateRaisesXmlPullParserException() throws Exception {
        load("<ysp title=\"w\"><view><page id=\"p\"></view></ysp>");
    }
}
