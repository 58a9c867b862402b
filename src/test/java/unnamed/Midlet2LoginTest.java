package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInServer;

/** 002 J3: "Log in now as ...", the login form: Forgot Password, "Login Failed!", the third failure, then a login that
 *  signs in automatically next time. */
public class Midlet2LoginTest {

    /**
     * Built in the test on its own server, because this test starts from enrollment rather than
     * from a logged-in phone.
     */
    private static ImController phone;

    private static FormScreen loginForm() throws InterruptedException {
        // Polls up to 5 s for the login form to be shown.
        for (int i = 0; i < 100 && !phone.getCanvasManager().hasItem("LoginCanvas"); i++) Thread.sleep(50);
        return (FormScreen) phone.getCanvasManager().getItem("LoginCanvas");
    }

    /**
     * Sets the password and the auto sign-in box, then empties the queue so that the INFO dialog
     * read is the answer to this submit.
     */
    private static String submit(String action, String password, boolean auto) throws InterruptedException {
        FormScreen form = loginForm();
        form.getItem(1).setHint(password);
        ((CheckBoxItem) form.getItem(2)).checked = auto;
        phone.getCanvasManager().messageQueue.removeAllElements();
        phone.handleFormSubmit(action, form);
        return HeadlessPhone.dialog("INFO")[2];
    }

    @Test
    public void loginFormFailuresForgotPasswordAndAutoSignIn() throws Exception {
        StandInServer server = HeadlessPhone.server();
        phone = HeadlessPhone.midlet2(server);
        phone.imSession.mobileNumber = "15551230001";
        // With this enrollStatus, promptEnrollment asks with dialog 1 whether to log in as the
        // stored number.
        phone.enrollStatus = 4;
        phone.promptEnrollment();
        String[] prompt = HeadlessPhone.dialog("1");
        assertEquals("Log in now as 15551230001 ?", prompt[2]);
        phone.handleDialogAction(1, prompt[3]);

        assertEquals("15551230001", loginForm().getItem(0).getHint());
        // Forgot Password works with the password field left empty.
        assertEquals("The password of 15551230001 was sent to alice@mail.example.", submit("btnforogot", "", false));
        assertFalse(phone.getCanvasManager().hasItem(phone.getCanvasManager().focusName)); // the form closed itself
        ((MainCanvas) phone.getDisplay().getCurrent()).keyPressed('1'); // a digit key while no screen has the focus
        phone.handleDialogAction(1, "");
        assertEquals("Login Failed!! Please check your password", submit("btnlog", "wrong", false));
        assertEquals("Login Failed!! Please check your password", submit("btnlog", "wrong", false));
        // The third failure no longer reports Login Failed; the password is sent by SMS instead.
        assertEquals("Your password was sent by SMS to +15551230001.", submit("btnlog", "wrong", false));

        // Removing the menu makes showMainMenu build it again, this time in the style set by
        // menuItemStyle.
        phone.getCanvasManager().removeItem("MenuCanvas", true); // the grid menu style
        phone.menuItemStyle = true;
        phone.showMainMenu();
        phone.handleDialogAction(1, "");
        assertEquals("Login Complete", submit("btnlog", "secret", true));
        assertTrue(phone.getCanvasManager().hasItem("RosterCanvas2"));
        // A login with auto sign-in checked stores rememberPassword and the password.
        assertEquals("true", RecordStoreCache.getInstance().readString("mainSettings", "rememberPassword", ""));
        assertEquals("secret", RecordStoreCache.getInstance().readString("mainSettings", "password", ""));
        // The server belongs to this test alone and must be stopped.
        server.stop();
    }
}
