package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/** Test base: the stand-in server in this JVM and the 002 MIDlet logged in as alice, for the whole test class. */
abstract class AliceOnMidlet2 {

    static StandInServer server;
    static ImController phone;

    /**
     * Runs once per class, so all tests in a subclass share one server and one logged-in alice.
     */
    @BeforeClass
    public static void aliceLoggedIn() throws Exception {
        server = HeadlessPhone.server();
        phone = HeadlessPhone.midlet2(server, "15551230001");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }
}
