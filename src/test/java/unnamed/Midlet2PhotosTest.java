package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 002 J12-J14: photos and avatars between alice (the phone) and bob, from the camera stand-in and the file browser. */
public class Midlet2PhotosTest extends AliceOnMidlet2 {

    private static final String BOB = "15551230002@im.acme.example";
    private static HeadlessPhone.Peer bob;

    @BeforeClass
    public static void filesAndBob() throws Exception {
        // An in-memory file system and the FileConnection version property, set before the file
        // browser is used.
        new standin.device.FileSystem().registerImplementation(new HashMap());
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        bob = new HeadlessPhone.Peer(server, "15551230002");
    }

    @AfterClass
    public static void bobOut() throws Exception {
        bob.close();
    }

    /** Picks file:///e/sample.png in the file browser the MIDlet shows now. */
    private static void pickSample() throws Exception {
        FileBrowserList files = (FileBrowserList) phone.getCanvasManager().getItem("FileListCanvas");
        // Waits for the roots, opens the first one with FIRE, waits for its listing, then moves
        // down to entry 1 and picks it.
        for (int i = 0; i < 100 && files.items.size() == 0; i++) Thread.sleep(50);
        files.onFireKey();
        for (int i = 0; i < 100 && files.items.size() < 2; i++) Thread.sleep(50);
        assertEquals("e/sample.png", ((LabeledItem) files.items.elementAt(1)).text);
        files.onDownKey();
        files.onFireKey();
    }

    @Test
    public void photosFromCameraAndFileReachBob() throws Exception {
        PhotoCaptureScreen.getInstance().showPhotoScreen("SharePhoto", BOB);
        HeadlessPhone.press(VideoCanvas.class, "Locate File");
        pickSample();
        String share = bob.expect("ALBUM|SHARE|15551230001@im.acme.example|");
        assertTrue(share.indexOf("&file=YBJavaalice") > 0);
        HeadlessPhone.dialog("Sending Photo Completed");

        PhotoCaptureScreen.getInstance().showPhotoScreen("SharePhoto", BOB);
        HeadlessPhone.press(VideoCanvas.class, "New");
        HeadlessPhone.press(VideoCanvas.class, "Capture");
        // Waits up to 5 s for the capture to reach state 2 before pressing Ok.
        for (int i = 0; i < 100 && PhotoCaptureScreen.getInstance().state != 2; i++) Thread.sleep(50);
        HeadlessPhone.press(VideoCanvas.class, "Ok");
        bob.expect("ALBUM|SHARE|");
        String history = "";
        // Polls until the stored photo history counts two, one entry for each photo sent in this
        // test.
        for (int i = 0; i < 100 && !history.startsWith("2|"); i++) {
            Thread.sleep(50);
            history = RecordStoreCache.getInstance().readString("mainSettings", "photoHistory", "");
        }
        assertTrue(history.startsWith("2|alice|"));
    }

    @Test
    public void bobsPhotoAsksAliceToView() throws Exception {
        bob.send("SENDFILE|XFER|15551230001@im.acme.example|bob1.jpeg|3|abc");
        String[] view = HeadlessPhone.dialog("16");
        assertEquals("bob  is sending you a picture. Would you like to view it?", view[2]);
        assertTrue(view[3].endsWith("&file=bob1.jpeg"));
    }

    @Test
    public void theSecondPhotoViewedOpensItsOwnLink() throws Exception {
        Image photo = Image.createImage(10, 10);
        phone.showPhotoViewer(photo, "http://images.example/first.png");
        phone.showPhotoViewer(photo, "http://images.example/second.png");
        phone.handleFormSubmit("open", (FormScreen) phone.getCanvasManager().getItem("PhotoViewer"));
        // Open uses the link of the latest showPhotoViewer call, not the first.
        assertEquals("http://images.example/second.png", HeadlessPhone.dialog("17")[3]);
        phone.handleFormSubmit("close", (FormScreen) phone.getCanvasManager().getItem("PhotoViewer"));
    }

    @Test
    public void ownAvatarFromFileGoesToBobAndBobsComesBack() throws Exception {
        byte[] sample = Files.readAllBytes(new File("stubs/filesystem/e/sample.png").toPath());
        phone.handleDialogAction(23, "");
        pickSample();
        HeadlessPhone.press(VideoCanvas.class, "Ok");
        String presence;
        // Skips presence lines that end in "|||" until alice's presence with the avatar arrives.
        do presence = bob.expect("ONLINEFRIENDS|0|15551230001@im.acme.example|"); while (presence.endsWith("|||"));
        for (int i = 0; i < 100 && phone.myAvatar == null; i++) Thread.sleep(50);
        // The avatar is scaled to fit within 30 x 30.
        assertTrue("at the size it asked for", phone.myAvatar.getWidth() <= 30 && phone.myAvatar.getHeight() <= 30);
        assertTrue(RecordStoreCache.getInstance().readRecord("FileSystem", "avatar/myavatar", true) != null);

        ByteArrayOutputStream set = new ByteArrayOutputStream();
        // The header length must equal the number of raw bytes that follow, ended by '|'.
        set.write(("AVATAR|SET|" + sample.length + "|").getBytes());
        set.write(sample);
        set.write('|');
        bob.send(set.toByteArray());
        Contact contact = RosterStore.getInstance().getContact(BOB);
        for (int i = 0; i < 100 && contact.avatar == null; i++) Thread.sleep(50);
        assertTrue(contact.avatar != null);
    }

    @Test
    public void photoSentWithoutContentLengthIsShown() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/filesystem/e/sample.png").toPath());
        // Port 0 lets the system pick a free port.
        ServerSocket http = new ServerSocket(0);
        final String servlet = "http://127.0.0.1:" + http.getLocalPort() + "/ImageManager/ImageManagerServlet";
        final Image[] photo = new Image[1];
        // Runs on its own thread because serveHttp answers on this thread. The photo is served
        // without a Content-Length.
        Thread viewer = new Thread(() -> photo[0] = ImageLoader.postForImage(servlet, "URL=bob1.jpeg")); // as ImageLoaderThread does
        viewer.start();
        HeadlessPhone.serveHttp(http, png, false);
        // Waits at most 10 s, so a hang fails the assertion instead of blocking the run.
        viewer.join(10000);
        http.close();
        assertNotNull(photo[0]);
    }
}
