package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 002 J23: Exit with a gateway logged in offers the LogOffList; its entries log out of the gateway and the server. */
public class Midlet2ExitTest extends AliceOnMidlet2 {

    private static ListScreen exitWithYahoo() throws Exception {
        ImAccount yahoo = new ImAccount(phone);
        yahoo.username = "alice";
        yahoo.password = "pw";
        yahoo.protocol = "yahoo";
        phone.showAddedLogin(yahoo);
        // Waits at most 5 s for the gateway login to be recorded.
        for (int i = 0; i < 100 && phone.imSession.loggedInProtocols.size() == 0; i++) Thread.sleep(50);
        Thread.sleep(300);
        // Exit, with a gateway logged in, opens the LogOffList and not the plain exit dialog.
        phone.getCanvasManager().getItem("MenuCanvas").onItemSelected(new MenuItem(3, "Exit", null, ""));
        Thread.sleep(300);
        return (ListScreen) phone.getCanvasManager().getItem("LogOffList");
    }

    @Test
    public void logOffListLogsOutOfTheGatewayOrOfTheServer() throws Exception {
        ListScreen list = exitWithYahoo();
        list.onItemSelected(new MenuItem("LogoutIM", "Logout"));
        // Confirms the "7" dialog by passing its entry 3 back.
        phone.handleDialogAction(7, HeadlessPhone.dialog("7")[3]);
        for (int i = 0; i < 100 && phone.imSession.loggedInProtocols.size() > 0; i++) Thread.sleep(50);
        Thread.sleep(300);
        phone.getCanvasManager().getItem("MenuCanvas").onItemSelected(new MenuItem(3, "Exit", null, ""));
        // With no gateway left, Exit only asks "Exit Now?".
        HeadlessPhone.dialog("Exit Now?");

        list = exitWithYahoo();
        // The second entry logs out of the server itself, so the connection closes.
        list.selectedIndex = 1;
        list.onFireKey();
        phone.handleDialogAction(7, HeadlessPhone.dialog("7")[3]);
        for (int i = 0; i < 100 && phone.imSession.wasConnected; i++) Thread.sleep(50);
        assertFalse(phone.imSession.wasConnected);
        HeadlessPhone.dialog("Your connection has been closed.");
    }
}
