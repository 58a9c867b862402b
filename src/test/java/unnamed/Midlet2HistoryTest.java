package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** 002 J20: chat and photo history, kept within their limits, viewed and cleared from their lists. */
public class Midlet2HistoryTest extends AliceOnMidlet2 {

    private static final String BOB = "15551230002@im.acme.example";

    /**
     * These settings hold for every test in the class. With maxHistory 2, only the last two
     * messages of each contact are kept.
     */
    @BeforeClass
    public static void historyOn() throws Exception {
        phone.chatHistoryEnabled = true;
        phone.photoHistoryEnabled = true;
        phone.maxHistory = 2;
    }

    /**
     * Reads a private field of the shared phone by reflection. The name must match the declared
     * field exactly, or NoSuchFieldException is thrown.
     */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = ImController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(phone);
    }

    @Test
    public void chatHistoryKeepsTheLastMessagesOfRosterContactsAndIsViewedAndCleared() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        // Three messages from bob, who is a roster contact. With maxHistory 2, only hello 2 and
        // hello 3 are kept, the newest at index 1.
        for (int i = 1; i <= 3; i++) bob.send("SENDMSG|CHAT|15551230001@im.acme.example|hello " + i + "|");
        // This address is not in the roster, so it adds no history entry. The size check below
        // expects only bob.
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
        // Once Clear All is confirmed, the stored list holds only its zero count.
        assertEquals("0|", RecordStoreCache.getInstance().readString("mainSettings", "chatHistoryList", ""));
        bob.close();
    }

    @Test
    public void chatHistoryOfAContactDeletedFromTheRosterIsListedByItsId() throws Exception {
        String carol = "15551237777@im.acme.example";
        java.util.Hashtable history = (java.util.Hashtable) field("chatHistory");
        for (int i = 1; i <= 2; i++) {
            server.push("15551230001", "RETMSG|CHAT|15551230001@im.acme.example|" + carol + "|carol|hi " + i + "|10:00|");
        }
        // Polls up to 5 s until both pushed messages have reached the history.
        for (int i = 0; i < 100 && !history.containsKey(carol); i++) Thread.sleep(50);
        phone.handleDialogAction(3, carol); // Delete Contact, confirmed
        phone.showChatHistoryList();
        ListScreen list = (ListScreen) phone.getCanvasManager().getItem("ChatHisList");
        Item row = null;
        for (int i = 0; i < list.items.size(); i++) {
            if (carol.equals(((Item) list.items.elementAt(i)).label2)) row = (Item) list.items.elementAt(i);
        }
        // A contact that has left the roster is listed by its bare id, which is used as both label
        // and id.
        assertEquals(carol, row.id);

        Thread.sleep(300); // painted: the list counts its items
        list.selectedIndex = list.items.indexOf(row);
        list.onItemSelected(new MenuItem("view", "View")); // the conversation with carol, who is no longer in the roster
        ChatCanvas chat = (ChatCanvas) phone.getCanvasManager().getItem("ChatCanvas");
        // Paints the chat once on an off-screen image of screen size, as a display would, before
        // its keys are used.
        chat.paint(Image.createImage(phone.getCanvasManager().screenWidth, phone.getCanvasManager().screenHeight).getGraphics());
        chat.onFireKey();
        ((TextBox) HeadlessPhone.shown(TextBox.class)).setString("still there?");
        HeadlessPhone.press(TextBox.class, "Send");
        chat.onItemSelected(new MenuItem("chathistory", "Show Chat History"));
        chat.onItemSelected(new MenuItem("close", "Close Chat"));
        assertNull(MessageStore.getInstance().getConversation(carol));
        // The phone is shared by the tests of this class, so carol's history is removed again.
        phone.clearChatHistory(carol);
    }

    @Test
    public void photoHistoryIsViewedAndCleared() throws Exception {
        for (int i = 0; i < 12; i++) phone.addPhotoHistory(new String[] {"alice", "today", "http://p/" + i, BOB});
        phone.showHistorySettings();
        SettingsCanvas history = (SettingsCanvas) phone.getCanvasManager().getItem("HistoryCanvas");
        history.onFireKey();
        ListScreen list = (ListScreen) phone.getCanvasManager().getItem("PhotoHisList");
        Thread.sleep(300);
        assertEquals(11, list.items.size());
        list.selectedIndex = 10;
        list.onFireKey();
        assertEquals("http://p/11", HeadlessPhone.dialog("16")[3]);
        list.onItemSelected(new MenuItem("clear", "Clear All"));
        // Confirming dialog 18 for PhotoHisList empties the list and leaves no URL in the stored
        // history.
        phone.handleDialogAction(18, "PhotoHisList");
        assertEquals(0, list.items.size());
        assertFalse(RecordStoreCache.getInstance().readString("mainSettings", "photoHistory", "").indexOf("http") >= 0);
    }
}
