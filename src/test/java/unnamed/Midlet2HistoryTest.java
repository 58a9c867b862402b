package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** 002 J20: chat and photo history, kept within their limits, viewed and cleared from their lists. */
public class Midlet2HistoryTest extends AliceOnMidlet2 {

    private static final String BOB = "15551230002@im.acme.example";

    @BeforeClass
    public static void historyOn() throws Exception {
        phone.chatHistoryEnabled = true;
        phone.photoHistoryEnabled = true;
        phone.maxHistory = 2;
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = ImController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(phone);
    }

    @Test
    public void chatHistoryKeepsTheLastMessagesOfRosterContactsAndIsViewedAndCleared() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        for (int i = 1; i <= 3; i++) bob.send("SENDMSG|CHAT|15551230001@im.acme.example|hello " + i + "|");
        phone.sendChatMessage("nobody@im.acme.example", "lost");
        Thread.sleep(1500);
        java.util.Hashtable history = (java.util.Hashtable) field("chatHistory");
        assertEquals(1, history.size());
        assertTrue(((ColorSetting) ((Vector) history.get(BOB)).elementAt(1)).options[0].endsWith("hello 3"));
        assertEquals(2, ((Vector) history.get(BOB)).size());

        phone.showChatHistoryList();
        ListScreen list = (ListScreen) phone.getCanvasManager().getItem("ChatHisList");
        assertEquals(BOB, ((Item) list.items.elementAt(0)).label2);
        Thread.sleep(300);
        list.onItemSelected(new MenuItem("view", "View"));
        assertTrue(phone.getCanvasManager().hasItem("ChatCanvas"));
        list.onItemSelected(new MenuItem("clear", "Clear"));
        HeadlessPhone.dialog("19");
        phone.handleDialogResult(19, BOB);
        assertEquals(1, history.size());
        list.onItemSelected(new MenuItem("clearAll", "Clear All"));
        HeadlessPhone.dialog("20");
        phone.handleDialogAction(20, "ChatHisList");
        assertEquals("0|", RecordStoreCache.getInstance().readString("mainSettings", "chatHistoryList", ""));
        bob.close();
    }

    @Test
    public void photoHistoryIsViewedAndCleared() throws Exception {
        for (int i = 0; i < 12; i++) phone.addPhotoHistory(new String[] {"alice", "today", "http://p/" + i, BOB});
        phone.showHistorySettings();
        SettingsCanvas history = (SettingsCanvas) phone.getCanvasManager().getItem("HistoryCanvas");
        history.onShow();
        ListScreen list = (ListScreen) phone.getCanvasManager().getItem("PhotoHisList");
        Thread.sleep(300);
        assertEquals(11, list.items.size());
        list.selectedIndex = 10;
        list.onShow();
        assertEquals("http://p/11", HeadlessPhone.dialog("16")[3]);
        list.onItemSelected(new MenuItem("clear", "Clear All"));
        phone.handleDialogAction(18, "PhotoHisList");
        assertEquals(0, list.items.size());
        assertFalse(RecordStoreCache.getInstance().readString("mainSettings", "photoHistory", "").indexOf("http") >= 0);
    }
}
