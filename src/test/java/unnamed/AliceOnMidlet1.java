package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/** Test base: the stand-in server in this JVM and the 001 MIDlet logged in as alice, for the whole test class. */
abstract class AliceOnMidlet1 {

    static StandInServer server;
    static ChatController app;

    /**
     * Runs once per class, so all tests in a subclass share one server and one logged-in alice.
     */
    @BeforeClass
    public static void aliceLoggedIn() throws Exception {
        server = HeadlessPhone.server();
        app = HeadlessPhone.login1(server, "15551230001");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }
}
