package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 001's sign-in form checks: an empty login, an empty new password and an empty number are refused before anything is sent. */
public class Midlet1FormsTest {

    @Test
    public void emptyLoginPasswordAndNumberAreRefused() throws Exception {
        ChatController app = HeadlessPhone.midlet1(null);
        app.showLoginForm("");
        app.getScreen("LOGINFORM").onSoftLeft();
        HeadlessPhone.dialog1("Fill in the necessary info");
        assertFalse(AppState.getInstance().getSession().isConnected());

        app.showEnrollment();
        app.getScreen("ENROLLMENT").onSoftLeft();
        HeadlessPhone.dialog1("Field :Choose Password cannot be blank!");
        assertEquals("ENROLLMENT", app.cScreen);

        app.handleCommand("WIZ_ASK_FIRST_TIME", "");
        app.getScreen("EXTRACTNUMBER").onSoftLeft();
        HeadlessPhone.dialog1("Please enter your mobile number");
        assertEquals("EXTRACTNUMBER", app.cScreen);
        assertFalse(AppState.getInstance().getSession().isConnected());
    }
}
