package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resources both MIDlets load, read through the program's own loaders, hold the frames the screens cut (what the start
 *  already loads and cuts is left to the start tests). */
public class ResourcesTest {

    @BeforeClass
    public static void phone() throws Exception {
        HeadlessPhone.device();
        HeadlessPhone.freshRms();
        // a MIDlet made on this thread is MicroEmulator's current one: Image.createImage(String) reads through its class
        new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
    }

    /** Frames of size w x h in the image, as a Sprite cuts them (it refuses an image that isn't a whole number of frames). */
    private static int frames(Image image, int w, int h) {
        return new Sprite(image, w, h).getRawFrameCount();
    }

    @Test
    public void chatControllerPackSheetsHoldTheFramesTheScreensShow() {
        PackedImages.init();
        assertTrue(frames(PackedImages.loadImage(0), 16, 16) >= 3);   // bots
        assertTrue(frames(PackedImages.loadImage(1), 10, 10) >= 4);   // msgChat
        assertTrue(frames(PackedImages.loadImage(2), 20, 20) >= 4);   // hourglass
        assertTrue(frames(PackedImages.loadImage(3), 16, 16) >= 6);   // otherIM
        assertTrue(frames(PackedImages.loadImage(5), 16, 16) >= 7);   // status
        PackedImages.release();
    }

    @Test
    public void imControllerPackSheetsHoldTheFramesTheScreensShow() {
        ImageResources.loadData();
        assertTrue(frames(ImageResources.createImage(4), 62, 14) >= 10);  // spinner
        assertTrue(frames(ImageResources.createImage(1), 12, 12) >= 1);   // cht
        Image protocols = ImageResources.createImage(9);                  // PresenceIcons up to frame 7, crops at (0, i*16)
        assertEquals(16, protocols.getWidth());
        assertTrue(frames(protocols, 16, 16) >= 8);
        assertTrue(frames(ImageResources.createImage(12), 8, 8) >= 4);    // presence badges
        Image presence = ImageResources.createImage(13);                  // frames 0..6, crops at (0, i*16)
        assertEquals(16, presence.getWidth());
        assertTrue(frames(presence, 16, 16) >= 7);
        ImageResources.releaseData();
    }

    @Test
    public void dialogButtonsAndTheSuiteIconsLoad() throws Exception {
        assertEquals(3, frames(Image.createImage("/image/okyesno.png"), 30, 24));  // OK, YES, NO
        String[] icons = {"/image/icon.png", "/images/logo/icon.png"};
        for (int i = 0; i < icons.length; i++) assertNotNull(icons[i], Image.createImage(icons[i]));
    }

    @Test
    public void shippedSmileyAndStatusSheetsHoldTheirFrames() throws Exception {
        ThemeConfigParser.getInstance().parse(ResourcesTest.class.getResourceAsStream("/files/ybprops.xml"));
        EmoticonRegistry smileys = EmoticonRegistry.getInstance();
        assertEquals("Smile", ((Emoticon) smileys.getGroup(":)").entries.elementAt(0)).description);
        assertEquals("Busy", ((ValueSequence) ((Bucket) StatusRegistry.getInstance().groupsByName.get("busy")).entries.elementAt(0)).label);
        Vector shipped = ((ItemList) smileys.listsByKey.get("default")).items;
        for (int i = 0; i < shipped.size(); i++)  // as the chat draws it: its sheet, cut at its frame
            assertNotNull(smileys.createSprite(smileys.entries.indexOf(shipped.elementAt(i))));
        shipped = ((StatusPack) StatusRegistry.getInstance().listsByKey.get("default")).entries;
        for (int i = 0; i < shipped.size(); i++) {
            ValueSequence status = (ValueSequence) shipped.elementAt(i);
            Sprite sprite = StatusRegistry.getInstance().createSprite(status);
            assertEquals(sprite.getWidth(), sprite.getHeight());
            String[] frames = status.choiceList.split(",");  // the frames it animates through
            for (int f = 0; f < frames.length; f++) assertTrue(Integer.parseInt(frames[f]) < sprite.getRawFrameCount());
        }
    }

    @Test
    public void tonesAreMidi() throws Exception {
        String[] tones = {"/files/splash.mid", "/files/ybmsg.mid", "/files/ybmsg1.mid", "/files/ybmsg2.mid",
                "/org/d3s/ybjava/ybnet/sound/files/ybmsg.mid"};
        for (int i = 0; i < tones.length; i++)
            assertEquals(tones[i], 1, MidiSystem.getSequence(ResourcesTest.class.getResourceAsStream(tones[i])).getTracks().length);
    }
}
