package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kxml2.io.KXmlParser;

/** WidgetTemplate's action dispatch and conditions, on a template read as ImController.loadWidget reads it. */
public class Midlet2WidgetTemplateTest {

    /**
     * Model "m" is shared by every test in this class.
     */
    private static KeyValueStore model;

    @BeforeClass
    public static void template() throws Exception {
        // The template holds model m, the actions, a list of two data items, and page p with
        // listing l and three conditional spans.
        String xml = "<ysp title=\"t\"><objects>"
                + "<instance id=\"m\" objType=\"model\"><vars><a>b</a><copy>x</copy><seen>no</seen></vars></instance>"
                + "<instance id=\"set\" objType=\"action\"><vars><method>updatevalue</method></vars></instance>"
                + "<instance id=\"cmp\" objType=\"action\"><vars><method>compare</method>"
                + "<equal>${set(${m.seen}:equal)}</equal><notequal>${set(${m.copy}:different)}</notequal>"
                + "<lesser>${set(${m.seen}:lesser)}</lesser><greater>${set(${m.seen}:greater)}</greater></vars></instance>"
                + "<instance id=\"down\" objType=\"action\"><vars><method>listdown</method></vars></instance>"
                + "<instance id=\"up\" objType=\"action\"><vars><method>listup</method></vars></instance>"
                + "<instance id=\"menu\" objType=\"action\"><vars><method>showmenu</method></vars></instance>"
                + "<instance id=\"items\" objType=\"list\"><vars><listitems>#[${i1},${i2}]</listitems></vars></instance>"
                + "<instance id=\"i1\" objType=\"data\"><vars><main>one</main></vars></instance>"
                + "<instance id=\"i2\" objType=\"data\"><vars><main>two</main></vars></instance>"
                + "</objects><view><page id=\"p\"><template>keys</template><content>"
                + "<listing id=\"l\" list=\"${items}\"/>"
                + "<span id=\"eq\" condition=\"${m.a} == b\">x</span>"
                + "<span id=\"ne\" condition=\"${m.a} != b\">x</span>"
                + "<span id=\"bound\" condition=\"!{listitem.main} == two\">x</span>"
                + "</content></page></view></ysp>";
        KXmlParser reader = new KXmlParser();
        reader.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        // Parsing registers the instances and makes page p the current entry that element() reads
        // from.
        new UiParser().parse(reader);
        model = WidgetTemplate.findElement("m");
    }

    private static KeyValueStore element(String id) {
        return (KeyValueStore) TextEntryManager.getInstance().getCurrentEntry().attributes.get(id);
    }

    @Test
    public void updateValueTakesALiteralOrAResolvedValue() {
        // ":=" stores the resolved value of ${m.a}; without it the text after ':' is stored as is,
        // as the next action shows.
        WidgetTemplate.executeAction("${set(${m.copy}:=${m.a})}");
        assertEquals("b", model.getValue("copy"));
        // Comma-separated actions run in turn, and showmenu sets menuShown.
        WidgetTemplate.executeAction("${set(${m.copy}:plain)}, ${menu}");
        assertEquals("plain", model.getValue("copy"));
        assertTrue(TextEntryManager.getInstance().getCurrentEntry().menuShown);
    }

    @Test
    public void compareRunsEqualOrNotEqualAndThenLesserOrGreater() {
        // On equal only the equal branch runs, so seen stays "equal".
        WidgetTemplate.executeAction("${cmp(${m.a}:b)}");
        assertEquals("equal", model.getValue("seen"));
        // "b" against "c" runs notequal, which sets copy, and then lesser, which overwrites seen.
        WidgetTemplate.executeAction("${cmp(${m.a}:c)}");
        assertEquals("lesser", model.getValue("seen"));
        assertEquals("different", model.getValue("copy"));
        // As text, "b" against "a" is greater.
        WidgetTemplate.executeAction("${cmp(${m.a}:a)}");
        assertEquals("greater", model.getValue("seen"));
    }

    @Test
    public void compareOrdersNumbersByValue() {
        // Numbers compare by value, so 9 is less than 10 although the text "9" sorts after "10".
        WidgetTemplate.executeAction("${cmp(9:10)}");
        assertEquals("lesser", model.getValue("seen"));
        WidgetTemplate.executeAction("${cmp(10:9)}");
        assertEquals("greater", model.getValue("seen"));
    }

    @Test
    public void listMovesStayWithinTheList() {
        // Listing l is given its two items before it is moved.
        element("l").values.put("contentDiv", WidgetTemplate.getListItems("${items}"));
        ItemData page = TextEntryManager.getInstance().getCurrentEntry();
        // Up at index 0 stays at 0, and two downs in a two-item list stop at 1.
        WidgetTemplate.executeAction("${up(l)}");
        assertEquals(0, page.getListIndex());
        WidgetTemplate.executeAction("${down(l)}");
        WidgetTemplate.executeAction("${down(l)}");
        assertEquals(1, page.getListIndex());
    }

    @Test
    public void conditionsCompareResolvedValuesAndListBindings() {
        assertTrue(WidgetTemplate.evaluateCondition(element("eq"), null));
        assertFalse(WidgetTemplate.evaluateCondition(element("ne"), null));
        // The condition reads !{listitem.main} from the item passed: i2's main is "two", i1's is
        // "one".
        assertTrue(WidgetTemplate.evaluateCondition(element("bound"), "${i2}"));
        assertFalse(WidgetTemplate.evaluateCondition(element("bound"), "${i1}"));
        // An element with no condition is true.
        assertTrue(WidgetTemplate.evaluateCondition(new KeyValueStore(), null));
    }
}
