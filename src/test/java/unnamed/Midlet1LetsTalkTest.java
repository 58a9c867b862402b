package unnamed;

import org.junit.Test;

/** 001 J14: Communicate - Let's Talk asks the server for a talk with the selected contact's number (LETSTALK|RATE). */
public class Midlet1LetsTalkTest extends AliceOnMidlet1 {

    @Test
    public void letsTalkSendsTheContactsNumber() throws Exception {
        HeadlessPhone.Console console = new HeadlessPhone.Console();
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.redraw();
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelCommunicate);
        HeadlessPhone.choose(roster, app.labelLetsTalk);
        console.waitFor(">> LETSTALK|RATE|15551230002|");
        console.close();
    }
}
