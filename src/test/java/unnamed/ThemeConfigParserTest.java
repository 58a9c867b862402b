package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** ThemeConfigParser reads content packs into the registries (the shipped ybprops.xml: ResourcesTest and the start). */
public class ThemeConfigParserTest {

    private static Object first(Bucket bucket) {
        return bucket.entries.elementAt(0);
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
