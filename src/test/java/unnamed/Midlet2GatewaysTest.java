package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 002 J17: other IM accounts are kept on the phone, logged in through the server's gateways and logged off. */
public class Midlet2GatewaysTest extends AliceOnMidlet2 {

    /**
     * Fills the add-account form with user, password "pw" and the combo entry at index type,
     * submits Register, and returns the account list. Type 0 is stored as yahoo and 2 as msn.
     */
    private static ListScreen register(String user, int type) throws Exception {
        FormScreen form = (FormScreen) phone.getCanvasManager().getItem("AddOtherIMCanvas");
        ((TextInputItem) form.getItem(0)).setHint(user);
        ((TextInputItem) form.getItem(1)).setHint("pw");
        ((ComboBox) form.getItem(2)).selectLabel(type);
        phone.handleFormSubmit("Register", form);
        Thread.sleep(500); // a list counts its rows when it is painted
        return (ListScreen) phone.getCanvasManager().getItem("OtherIMList");
    }

    @Test
    public void addLogInLogOffAndDelete() throws Exception {
        phone.showAddOtherIMCanvas();  // "IM Gateway" while there is no account
        // Registers the first account, then Add New Registration opens the form again for a second
        // one.
        register("al", 0).onItemSelected(new MenuItem("AddOIM", "Add New Registration"));
        Thread.sleep(300);
        ListScreen accounts = register("al.msn", 2);
        assertEquals(2, accounts.items.size());
        // A count, then user|password|type|null| for each account, in the order they were added.
        assertEquals("2|al|pw|yahoo|null|al.msn|pw|msn|null|", RecordStoreCache.getInstance().readString("mainSettings", "IMList", ""));

        accounts.selectedIndex = 1;
        accounts.onItemSelected(new MenuItem("LoginOIM", "Login"));
        // Polls up to 100 x 50 ms = 5 s for the gateway login to arrive.
        for (int i = 0; i < 100 && !phone.imSession.loggedInProtocols.contains("MSN"); i++) Thread.sleep(50);
        assertTrue(phone.imSession.loggedInProtocols.contains("MSN"));

        phone.showLogOffList();
        ListScreen logOff = (ListScreen) phone.getCanvasManager().getItem("LogOffList");
        Thread.sleep(500);
        logOff.onFireKey();
        String[] logout = HeadlessPhone.dialog("7");
        assertEquals("Do you really want to logout from MSN", logout[2]);
        phone.handleDialogAction(7, logout[3]);
        for (int i = 0; i < 100 && phone.imSession.loggedInProtocols.contains("MSN"); i++) Thread.sleep(50);
        assertEquals(0, phone.imSession.loggedInProtocols.size());

        accounts.selectedIndex = 0;
        // Deleting index 0 leaves the msn account at index 0, and the stored count drops to 1.
        accounts.onItemSelected(new MenuItem("DelOIM", "Delete IM"));
        assertEquals("al.msn", phone.getImAccount(0).username);
        assertEquals("1|al.msn|pw|msn|null|", RecordStoreCache.getInstance().readString("mainSettings", "IMList", ""));
    }
}
