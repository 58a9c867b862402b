package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.StandInServer;

/** 002 J2: enrolment after a restart at step 4 (reconnect), then the wizard: step-1 number checks, PIN and SMS
 *  verification, step 4 with a password mismatch, and the change of number. */
public class Midlet2EnrolmentTest {

    /**
     * Static, because the helpers below read it.
     */
    private static ImController phone;

    private static void waitForStatus(int status) throws InterruptedException {
        // Waits at most 5 s. Status n is step n + 1, and status 4 means the wizard is done.
        for (int i = 0; i < 100 && phone.enrollStatus != status; i++) Thread.sleep(50);
        assertEquals(status, phone.enrollStatus);
        Thread.sleep(300); // the wizard takes the step's items when it paints
    }

    /** Types the texts into the wizard's current step and presses its button; returns the text of the last alert. */
    private static String step(String... texts) throws InterruptedException {
        VerificationScreen wizard = (VerificationScreen) phone.getCanvasManager().getItem("EnrollmentCanvas");
        // Emptied first, so the returned alert is one raised by this step.
        phone.getCanvasManager().messageQueue.removeAllElements();
        for (int i = 0; i < texts.length; i++) ((ListItem) wizard.items.elementAt(i)).setHint(texts[i]);
        // One Down per item moves past the last field onto the button, and FIRE presses it.
        for (int i = 0; i < wizard.items.size(); i++) wizard.onDownKey();
        wizard.onFireKey();
        // Waits at most 40 × 50 ms = 2 s; returns "" when no alert came.
        for (int i = 0; i < 40 && phone.getCanvasManager().messageQueue.isEmpty(); i++) Thread.sleep(50);
        return phone.getCanvasManager().messageQueue.isEmpty() ? ""
                : ((String[]) phone.getCanvasManager().messageQueue.lastElement())[2];
    }

    private static void verify(int method) throws Exception {
        VerificationScreen wizard = (VerificationScreen) phone.getCanvasManager().getItem("EnrollmentCanvas");
        ((ComboBox) wizard.items.elementAt(0)).selectedIndex = method;
        step();
    }

    @Test
    public void enrolByPinAndBySms() throws Exception {
        StandInServer server = HeadlessPhone.server();
        phone = HeadlessPhone.midlet2(server);

        // restarted at step 4, not connected: D3S|ENROLL goes out once connected, with the password as the password
        phone.setEnrollStatus(3);
        phone.imSession.mobileNumber = "15551230008";
        phone.submitEnrollment("pw8", "dave@example.org");
        waitForStatus(4);
        phone.imSession.login("15551230008", "pw8");
        for (int i = 0; i < 100 && !phone.imSession.wasConnected; i++) Thread.sleep(50);
        assertTrue(phone.imSession.wasConnected);
        HeadlessPhone.dialog("Tip of the Day"); // the last frame of the login

        // change the number: step 1 checks its format
        phone.handleDialogAction(6, "");
        waitForStatus(0);
        String format = "Incorrect Format. Please type the correct format <Country Code><Mobile Number> e.g.63920111111";
        // Refused: a leading 0, a leading '+', a dash. Only digits starting with the country code
        // pass.
        assertEquals(format, step("09171234567"));
        assertEquals(format, step("+15551230009"));
        assertEquals(format, step("1555-1230009"));
        // An empty number gets its own alert, not the format one.
        assertEquals("Fill in the necessary field", step(""));
        step("15551230009");
        waitForStatus(1);

        // step 2 "pin": the server issues a PIN; step 3 takes it; step 4 checks the confirmation
        verify(0);
        waitForStatus(2);
        // The PIN follows the first four characters of the INFO dialog's text.
        String pin = HeadlessPhone.dialog("INFO")[2].substring(4);
        // A PIN that surely differs from the issued one: "0000", or "1111" when the PIN is "0000".
        assertEquals("Reenter the PIN", step(pin.equals("0000") ? "1111" : "0000"));
        assertEquals("Create an Account", step(pin));
        waitForStatus(3);
        // Password and confirmation differ; the third field is left empty.
        assertEquals("Passwords mismatch!!!", step("pw9", "pwX", ""));
        step("pw9", "pw9", "");
        waitForStatus(4);
        // After step 4 the wizard screen is removed.
        assertFalse(phone.getCanvasManager().hasItem("EnrollmentCanvas"));

        // step 2 "sms": the code sent to the phone's own number comes back to the listener
        phone.handleDialogAction(6, "");
        waitForStatus(0);
        step("15551230010");
        waitForStatus(1);
        verify(1);
        // With SMS the code comes back by itself, so the wizard skips from status 1 straight to
        // status 3.
        waitForStatus(3);

        // finds 69, 73: on a taller screen the card is centred lower; its list and its button stay inside the card
        VerificationScreen wizard = (VerificationScreen) phone.getCanvasManager().getItem("EnrollmentCanvas");
        phone.getCanvasManager().screenHeight = 480;
        // Focus makes the wizard lay out again for the new height.
        wizard.onFocusGained();
        ListItem first = (ListItem) wizard.items.elementAt(0);
        // Drawing sets the flag again, so a true value after the paint shows the field was drawn.
        first.selectable = false;
        Thread.sleep(300);
        assertTrue("the selected first field is drawn", first.selectable);
        for (int i = 0; i < wizard.items.size(); i++) wizard.onDownKey();
        Thread.sleep(300);
        Field button = VerificationScreen.class.getDeclaredField("button");
        Field buttonY = LabelButton.class.getDeclaredField("y");
        button.setAccessible(true);
        buttonY.setAccessible(true);
        LabelButton next = (LabelButton) button.get(wizard);
        // The card ends at the wizard's y plus the height of the frame image.
        int frameBottom = wizard.y + ImageCache.getInstance().loadImage("frameImage", false, true).getHeight();
        assertTrue("the button is drawn inside the card's frame", buttonY.getInt(next) + next.getItemHeight() <= frameBottom);

        // step 2 "sms" on a phone without SMS (no SMSC): the wizard says the code was not sent
        phone.handleDialogAction(6, "");
        waitForStatus(0);
        step("15551230011");
        waitForStatus(1);
        // With no SMSC the SMS cannot be sent, and the property is set back after the step.
        System.clearProperty("wireless.messaging.sms.smsc");
        wizard = (VerificationScreen) phone.getCanvasManager().getItem("EnrollmentCanvas");
        ((ComboBox) wizard.items.elementAt(0)).selectedIndex = 1;
        assertEquals("Sending the SMS failed: Feature not supported", step());
        System.setProperty("wireless.messaging.sms.smsc", "+15550000");
        server.stop();
    }
}
