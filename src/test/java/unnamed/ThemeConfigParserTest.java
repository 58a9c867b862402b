package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** ThemeConfigParser reads ybprops.xml (the shipped one at first start, content packs later) into the registries. */
public class ThemeConfigParserTest {

    private static Object first(Bucket bucket) {
        return bucket.entries.elementAt(0);
    }

    @Test
    public void shippedPropertiesFillSmileysStatusesAndTheme() throws Exception {
        ThemeConfigParser parser = ThemeConfigParser.getInstance();
        parser.parse(ThemeConfigParserTest.class.getResourceAsStream("/files/ybprops.xml"));
        assertTrue(parser.isLoaded());

        Emoticon smile = (Emoticon) first(EmoticonRegistry.getInstance().getGroup(":)"));
        assertEquals("default", smile.groupName);
        assertEquals("Smile", smile.description);
        assertEquals(0, smile.getFrame());
        assertTrue(((ItemList) EmoticonRegistry.getInstance().listsByKey.get("default")).items.contains(smile));

        ValueSequence busy = (ValueSequence) first((Bucket) StatusRegistry.getInstance().groupsByName.get("busy"));
        assertEquals("Busy", busy.label);
        assertEquals("0,1", busy.choiceList);
        assertTrue(((ItemList2) StatusRegistry.getInstance().listsByKey.get("default")).entries.contains(busy));

        assertEquals("default", parser.pendingThemeId);
        assertEquals("Default", parser.themeDesc[1]);
        assertEquals(String.valueOf(0x555555), parser.themeColors.get("BUTTON_FILL"));
    }

    @Test
    public void packJoinsTheKeywordAndReloadReplacesItsOwnEntries() throws Exception {
        String pack = "<yb id=\"%s\"><smileys><smiley img=\"/p/b.png\"><symbol>:tp</symbol><indexes>%s</indexes>"
                + "<description>tp</description></smiley></smileys>"
                + "<statuses><status img=\"/p/s.png\"><keyword>tpaway</keyword><indexes>%s</indexes>"
                + "<description>Away</description></status></statuses></yb>";
        ThemeConfigParser parser = ThemeConfigParser.getInstance();
        parser.parse(new ByteArrayInputStream(String.format(pack, "blue", "2", "0,1").getBytes()));
        parser.parse(new ByteArrayInputStream(String.format(pack, "blue", "4", "2,3").getBytes()));
        parser.parse(new ByteArrayInputStream(String.format(pack, "red", "1", "5").getBytes()));

        Bucket smileys = EmoticonRegistry.getInstance().getGroup(":tp");
        assertEquals(2, smileys.entries.size());
        assertEquals(4, ((Emoticon) first(smileys)).getFrame());
        Bucket statuses = (Bucket) StatusRegistry.getInstance().groupsByName.get("tpaway");
        assertEquals(2, statuses.entries.size());
        assertEquals("2,3", ((ValueSequence) first(statuses)).choiceList);
        assertEquals("red", ((ValueSequence) statuses.entries.elementAt(1)).groupName);
    }
}
