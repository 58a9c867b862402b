package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** 001 J14: Communicate - Let's Talk asks the server for a talk with the selected contact's number (LETSTALK|RATE). */
public class Midlet1LetsTalkTest extends AliceOnMidlet1 {

    @Test
    public void letsTalkSendsTheContactsNumber() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelCommunicate);
        HeadlessPhone.choose(roster, app.labelLetsTalk);
        for (int i = 0; i < 100 && console.toString().indexOf(">> LETSTALK|") == -1; i++) Thread.sleep(50);
        System.setOut(out);
        assertTrue(console.toString().indexOf(">> LETSTALK|RATE|15551230002|") != -1);
    }
}
