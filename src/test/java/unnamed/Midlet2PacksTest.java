package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 002 J11: smileys, their tags, and a content pack the server pushes (DOWNLOAD|CONTENT + FILESTORE); the pack's theme is
 *  in Midlet2ThemesTest. */
public class Midlet2PacksTest extends AliceOnMidlet2 {

    /**
     * Registers a one-frame smiley from the built-in sheet in the global registry, so it stays
     * there for later tests.
     */
    private static Emoticon smiley(String code, String pack) {
        Emoticon smiley = new Emoticon();
        smiley.code = code;
        smiley.frameSpec = "0";
        smiley.imageFile = "/image/smileys.png";
        smiley.description = code;
        smiley.groupName = pack;
        smiley.parseFrames();
        EmoticonRegistry.getInstance().addEntry(smiley);
        return smiley;
    }

    /**
     * The tag is "<S", the last three digits of the registry index, then "}". Index 7 gives "007",
     * so the tag is "<S007}". Index 1234 would give "234".
     */
    private static String tag(Emoticon smiley) {
        String index = "00" + EmoticonRegistry.getInstance().entries.indexOf(smiley);
        return "<S" + index.substring(index.length() - 3) + "}";
    }

    @Test
    public void oceanPackAddsSmileysAndThemeAndIsDeletedAgain() throws Exception {
        EmoticonRegistry smileys = EmoticonRegistry.getInstance();
        server.sendContentPack("15551230001", "ocean");
        // Polls until the pack's smiley is parsed, then waits 500 ms more for the smiley list to
        // be stored.
        for (int i = 0; i < 100 && smileys.getGroup(":fish:") == null; i++) Thread.sleep(50);
        Thread.sleep(500);
        assertTrue(RecordStoreCache.getInstance().readString("ybprops", "smileylist", "").indexOf(":fish:|0|packs/ocean/fish.png|") > 0);
        assertEquals(2, phone.getEmoticonList().size());
        Emoticon fish = (Emoticon) smileys.getGroup(":fish:").entries.elementAt(0);
        // A code becomes a space, its tag and another space, after the sender's "<alice> " prefix.
        assertEquals("<alice>  " + tag(fish) + " ", phone.buildChatMessage("", "alice", ":fish:", "", false, "").options[0]);

        phone.showSettings();
        SettingsCanvas settings = (SettingsCanvas) phone.getCanvasManager().getItem("SettingCanvas");
        settings.onItemSelected(new MenuItem("oceansmileyactPack", "ocean"));
        settings.onItemSelected(new MenuItem("oceanstatusactPack", "ocean"));
        // Choosing ocean moves the level of the ":)" group to its ocean entry.
        assertEquals("ocean", ((Emoticon) smileys.getGroup(":)").entries.elementAt(smileys.getGroup(":)").level)).groupName);
        Bucket busy = (Bucket) StatusRegistry.getInstance().groupsByName.get("busy");
        assertEquals("ocean", ((ValueSequence) busy.entries.elementAt(busy.level)).groupName);

        smiley(":Q", null); // a smiley that names no pack stays when a pack is deleted
        // Confirming dialog 14 for ocean removes its smileys and files, and puts the levels back
        // at 0.
        phone.handleDialogAction(14, "ocean");
        assertEquals(1, smileys.getGroup(":Q").entries.size());
        assertNull(smileys.getGroup(":fish:"));
        assertEquals(0, smileys.getGroup(":)").level);
        assertEquals(1, smileys.getGroup(":)").entries.size());
        assertNull(RecordStoreCache.getInstance().readRecord("FileSystem", "packs/ocean/fish.png", true));
    }

    @Test
    public void codesBecomeTagsOfTheChosenPackLongestCodeFirst() {
        EmoticonRegistry smileys = EmoticonRegistry.getInstance();
        Emoticon grin = smiley(":G", "tp1");
        Emoticon grinAgain = smiley(":G", "tp2");
        Emoticon bigGrin = smiley(":GG", "tp1");
        // Sorting is needed so that ":GG" is matched before ":G".
        smileys.sortNames();
        // Matching ignores case, so ":g" gets grin's tag. ":gg" becomes one ":GG" tag, not two
        // ":G" tags.
        assertEquals("a  " + tag(grin) + "  b  " + tag(grin) + "   " + tag(bigGrin) + " ", smileys.replaceWithTags("a :g b :G :gg"));

        smileys.selectEntry("tp2");
        String text = smileys.replaceWithTags("x:G");
        assertEquals("x " + tag(grinAgain) + " ", text);
        assertEquals("x:G", smileys.expandTags(text));
    }

    @Test
    public void contentPackFileKeepsItsBinaryTailAndOnlyItsXmlIsParsedLater() throws Exception {
        // The bytes contain '|' and 0, so the 6-byte length in the header must decide where the
        // value ends, not the delimiter.
        byte[] png = {(byte) 0x89, 'P', '|', 0, (byte) 0xFF, '|'};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write("FILESTORE|packs/t/t.png|I|6|".getBytes());
        frame.write(png);
        DelimitedBuffer buffer = new DelimitedBuffer();
        buffer.setData(frame.toByteArray());
        MessageLog.getInstance().clear();
        // Only the XML stored while downloading is true is logged. The PNG, and the XML stored
        // after the flag is cleared, are not.
        phone.downloading = true;
        EventDispatcher.getInstance().dispatch(buffer);
        HeadlessPhone.dispatch("FILESTORE|packs/t/t.xml|X|5|<yb/>");
        phone.downloading = false;
        HeadlessPhone.dispatch("FILESTORE|packs/t/u.xml|X|5|<yb/>");
        assertArrayEquals(png, RecordStoreCache.getInstance().readRecord("FileSystem", "packs/t/t.png", true));
        assertEquals(1, MessageLog.getInstance().getMessages().size());
        assertEquals("packs/t/t.xml", MessageLog.getInstance().getMessages().elementAt(0));
    }

    @Test
    public void packIsChosenOverSmileysAndStatusesThatNameNoPack() {
        // Fresh registries, not the singletons, so that the shared registries stay untouched.
        EmoticonRegistry smileys = new EmoticonRegistry();
        StatusRegistry statuses = new StatusRegistry();
        String[] packs = {null, "tp3"};
        for (int i = 0; i < packs.length; i++) {
            Emoticon smiley = new Emoticon();
            smiley.code = ":Q";
            smiley.frameSpec = "0";
            smiley.groupName = packs[i];
            smiley.parseFrames();
            smileys.addEntry(smiley);
            ValueSequence status = new ValueSequence();
            status.key = "lunch";
            status.choiceList = "0";
            status.groupName = packs[i];
            status.parseChoices();
            statuses.addEntry(status);
        }
        smileys.selectEntry("tp3");
        statuses.selectEntry("tp3");
        // Level 1 is the tp3 entry, which was added second.
        assertEquals(1, smileys.getGroup(":Q").level);
        assertEquals(1, ((Bucket) statuses.groupsByName.get("lunch")).level);
    }

    @Test
    public void tagOfASmileyNotLoadedStaysAsItIs() {
        // A fresh registry has no entry 7, so the tag stays as plain text.
        assertEquals("a <S007} b", new EmoticonRegistry().expandTags("a <S007} b"));
    }

    @Test
    public void smileySheetFromTheNetworkShowsOnceDownloaded() throws Exception {
        String url = "http://127.0.0.1:1/smileys/sheet.png";
        ImageCache cache = ImageCache.getInstance();
        cache.getSprite(url); // the loading placeholder while the download runs
        cache.putImage(url, Image.createImage(17, 34)); // as ImageDownloadQueue puts the downloaded sheet
        assertEquals(17, cache.getSprite(url).getWidth());
    }
}
