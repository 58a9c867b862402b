package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 002 J6: a preset status, custom statuses (the last five are kept), Invisible; the contact sees each change. */
public class Midlet2PresenceTest extends AliceOnMidlet2 {

    /** The status list with the item at index selected, as the keys select it. */
    private static StatusList statusList(int index) throws InterruptedException {
        phone.showStatusCanvas();
        Thread.sleep(200);
        StatusList list = (StatusList) phone.getCanvasManager().getItem("StatusCanvas");
        // 20 up keys reach the top of the list, so it must hold fewer than 21 items. Then index
        // down keys select the item.
        for (int i = 0; i < 20; i++) list.onUpKey();
        for (int i = 0; i < index; i++) list.onDownKey();
        return list;
    }

    @Test
    public void presetCustomAndInvisible() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        String alice = "ONLINEFRIENDS|0|15551230001@im.acme.example|";

        // Index 3 is Do Not Disturb; the contact sees DND().
        statusList(3).onFireKey();
        bob.expect(alice + "DND()|");
        for (int i = 1; i <= 6; i++) {
            statusList(5).onFireKey();
            FormScreen form = (FormScreen) phone.getCanvasManager().getItem("CUSTOMSTAT");
            ((ComboBox) form.getItem(0)).selectedIndex = 2;
            form.getItem(1).setHint("s" + i);
            phone.handleFormSubmit("btnChange", form);
            bob.expect(alice + "AWAY(s" + i + ")|");
        }
        // Six statuses were set, but only the last five are kept: the count 5, then the type 3 and
        // the text of each. s1 has been dropped.
        assertEquals("5|3|s2|3|s3|3|s4|3|s5|3|s6|", RecordStoreCache.getInstance().readString("mainSettings", "customStatus", ""));

        // Index 4 is Invisible; the contact sees OFFLINE, and presence becomes 5.
        statusList(4).onFireKey();
        bob.expect(alice + "OFFLINE|");
        assertEquals(5, phone.presence);
        bob.close();
    }

    /** Options (left soft key) opens the menu; its third entry, Delete Status, is chosen with FIRE. */
    @Test
    public void theSecondCustomStatusIsDeletedFromTheOptionsMenu() throws Exception {
        for (int i = 1; i <= 2; i++) {
            statusList(5).onFireKey();
            FormScreen form = (FormScreen) phone.getCanvasManager().getItem("CUSTOMSTAT");
            form.getItem(1).setHint("d" + i);
            phone.handleFormSubmit("btnChange", form);
        }
        // Field 0 is the count and field 2 the first text, so field 4 is the text of the second
        // status.
        String second = RecordStoreCache.getInstance().readString("mainSettings", "customStatus", "").split("\\|")[4]; // n|p|text|p|text|...
        StatusList list = statusList(7);
        list.onLeftSoftKey();
        assertTrue(list.menuOpen);
        list.onDownKey();
        list.onDownKey();
        list.onFireKey();
        assertFalse(list.menuOpen);
        String saved = RecordStoreCache.getInstance().readString("mainSettings", "customStatus", "");
        assertTrue(saved, saved.indexOf("|" + second + "|") == -1);
    }
}
