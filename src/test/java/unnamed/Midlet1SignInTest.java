package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInServer;

/** 001 J1: the first-run wizard - number checks by SMS, enrolment of an unknown number, a failed and a good login. */
public class Midlet1SignInTest {

    @Test
    public void unknownNumberIsCheckedBySmsEnrolledAndLoggedIn() throws Exception {
        StandInServer server = HeadlessPhone.server();
        ChatController app = HeadlessPhone.midlet1(server);
        HeadlessPhone.dialog1("WIZ_ASK_FIRST_TIME");
        app.handleCommand("WIZ_ASK_FIRST_TIME", "");
        BrowserScreen number = (BrowserScreen) app.getScreen("EXTRACTNUMBER");
        number.setItemText(0, "+15559990001");
        number.onSoftLeft();
        BrowserScreen enrol = (BrowserScreen) HeadlessPhone.shown1("ENROLLMENT");
        // The leading '+' of "+15559990001" is dropped: the username is "15559990001".
        assertEquals("15559990001", AppState.getInstance().username);
        enrol.setItemText(0, "secret");
        // "secret" and "secrets" differ, so the first submit is refused and the form stays open.
        enrol.setItemText(1, "secrets");
        enrol.onSoftLeft();
        HeadlessPhone.dialog1("Passwords do not match.");
        enrol.setItemText(1, "secret");
        enrol.onSoftLeft();
        HeadlessPhone.dialog1("WIZ_ASK_ADD_OTHER_IM");
        assertTrue(AppState.getInstance().loggedIn);
        new HeadlessPhone.Peer(server, "15559990001").close();

        AppState.getInstance().logout(); // as Restore Default does: the client closes the connection on the server's LOGOUT, in its reader
        // Waits at most 5 s for the reader to close the connection.
        for (int i = 0; i < 100 && AppState.getInstance().loggedIn; i++) Thread.sleep(50);
        app.handleCommand("WIZ_ASK_CHANGE_NUMBER", "");
        // number is the EXTRACTNUMBER screen from the first run, reused by Change Number.
        number.setItemText(0, "+15551230001");
        number.onSoftLeft();
        BrowserScreen login = (BrowserScreen) HeadlessPhone.shown1("LOGINFORM");
        login.setItemText(1, "wrong");
        login.onSoftLeft();
        HeadlessPhone.dialog1("Login Failed!");
        // After a failed login the same login form is shown again, so login can be retyped.
        HeadlessPhone.shown1("LOGINFORM");
        login.setItemText(1, "secret");
        login.onSoftLeft();
        for (int i = 0; i < 200 && !AppState.getInstance().loggedIn; i++) Thread.sleep(50);
        assertTrue(AppState.getInstance().loggedIn);
        server.stop();
    }

    @Test
    public void theMidletStartsOnAPhoneThatNamesNoPlatform() throws Exception {
        HeadlessPhone.freshRms();
        HeadlessPhone.device();
        // Restored in the finally block, so the tests after this one still see "MicroEmulator".
        System.clearProperty("microedition.platform");
        try {
            new org.d3s.ybjava.midlet.YBMidlet().startApp();
            // With no platform property the name is the empty string, not null.
            assertEquals("", ChatController.getInstance().canvas.platformName);
        } finally {
            System.setProperty("microedition.platform", "MicroEmulator");
        }
    }
}
