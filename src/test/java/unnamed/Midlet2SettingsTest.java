package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** 002 J18: Settings pages, saved to the records the start reads (and the account changes answered by the server). */
public class Midlet2SettingsTest extends AliceOnMidlet2 {

    private static SettingsCanvas settings;

    @BeforeClass
    public static void settingsShown() throws Exception {
        phone.showSettings();
        settings = (SettingsCanvas) phone.getCanvasManager().getItem("SettingCanvas");
        // Waits for the settings screen to build its page list.
        Thread.sleep(300);
    }

    /** Opens the page at index (in the order of showSettings) and returns its items. */
    private static Vector open(int index) {
        // Three ups return to the first page from any of the four pages used here.
        settings.onUpKey();
        settings.onUpKey();
        settings.onUpKey();
        for (int i = 0; i < index; i++) settings.onDownKey();
        settings.onFireKey();
        return settings.items;
    }

    private static void press(int button) {
        // The page's button is picked by its item index before FIRE.
        settings.selectedIndex = button;
        settings.onFireKey();
    }

    private static String stored(String key) {
        return RecordStoreCache.getInstance().readString("mainSettings", key, "");
    }

    @Test
    public void pagesSaveWhatTheStartReads() throws Exception {
        ToneManager.getInstance().setTone("ybmsg2.mid");
        Vector sounds = open(1);
        settings.selectedIndex = 0;
        // One right on the first row, the volume, which is saved as "4".
        settings.onRightKey();
        press(3);
        assertEquals("4", stored("volumeLevel"));
        // The tone is stored as "preset|" followed by its file name.
        assertEquals("preset|ybmsg2.mid", stored("defaultTone"));

        Vector misc = open(2);
        ((ListItem) misc.elementAt(0)).setHint("5");
        ((CheckBoxItem) misc.elementAt(1)).checked = true;
        ((ComboBox) misc.elementAt(3)).selectLabel(1);
        press(4);
        // Saving applies the keep-alive to the running session as well as to the record.
        assertEquals(5, phone.imSession.keepAliveMinutes);
        assertEquals("5", stored("keepAlive"));
        assertEquals("true", stored("systemLock"));
        assertEquals("true", stored("menuItemStyle"));

        Vector history = open(3);
        ((CheckBoxItem) history.elementAt(0)).checked = true;
        ((ListItem) history.elementAt(1)).setHint("3");
        press(3);
        // The record gives the number of pairs and then key|value pairs; here 3 pairs.
        assertEquals("3|chatHistory|true|maxHistory|3|photoHistory|false|", stored("historySettingList"));

        Vector account = open(0);
        ((CheckBoxItem) account.elementAt(6)).checked = true;
        settings.onItemSelected(new MenuItem("save", "Save"));
        assertEquals("true", stored("rememberPassword"));
        // Turning on remember-password saves the password along with it.
        assertEquals("secret", stored("password"));
        account = open(0);
        ((ListItem) account.elementAt(2)).setHint("newsecret");
        press(3);
        assertEquals("newsecret", stored("password"));
        // The server answers the password change with this dialog.
        HeadlessPhone.dialog("Your password has been changed.");
    }
}
