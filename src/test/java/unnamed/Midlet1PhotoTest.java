package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.d3s.ybjava.midlet.YBMidlet;
import org.junit.Test;

/** 001 J9: a photo sent from the capture screen (the SENDFILE frame carries its bytes as they are), one received
 *  (the share dialog and the history), Photo-Sharing History - Delete All. */
public class Midlet1PhotoTest extends AliceOnMidlet1 {

    @Test
    public void photoIsSentReceivedAndKeptInTheHistory() throws Exception {
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        byte[] photo = new byte[300];
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7); // '|' and bytes above 127 among them
        app.showCapturePhoto("15551230002@im.acme.example", photo);
        HeadlessPhone.choose(app.getScreen("CAPTUREPHOTO"), "Send");
        HeadlessPhone.dialog1("Sending file complete");
        String share = bob.expect("ALBUM|SHARE|15551230001@im.acme.example|");
        String url = share.substring(share.indexOf("|http://") + 1, share.length() - 1);
        InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + url.substring(url.indexOf("/PhotoAlbum/"))).openStream();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) stored.write(b);
        assertArrayEquals(photo, stored.toByteArray());

        app.popDialog();
        bob.send("SENDFILE|XFER|15551230001@im.acme.example|YBJavabob.jpeg|3|abc".getBytes());
        String[] shared = HeadlessPhone.dialog1("PHOTOSHAREDIALOG");
        assertEquals("15551230002@im.acme.example", ((String[]) app.photoHistory.elementAt(0))[0]);
        assertEquals(shared[3].substring(shared[3].indexOf('|') + 1), ((String[]) app.photoHistory.elementAt(0))[2] + "|");
        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        app.showRoster();
        roster.redraw();
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelCommunicate);
        HeadlessPhone.choose(roster, app.labelSharePhoto);
        HeadlessPhone.choose(roster, app.labelPhotoHistory);
        PickListScreen history = (PickListScreen) app.getScreen("PHOTOHISLIST");
        assertEquals(1, history.getItemCount());
        history.onSoftLeft();
        HeadlessPhone.choose(history, "Delete All");
        assertEquals(0, app.photoHistory.size());
        bob.close();
    }

    /** A photo fetched from an image server that sends no Content-Length (it closes the connection at the end). */
    @Test
    public void photoWithoutContentLengthIsReadToTheEnd() throws Exception {
        byte[] photo = "a photo of 20 bytes.".getBytes();
        try (ServerSocket http = new ServerSocket(0)) {
            YBMidlet.imgbytefrmPage = new byte[] {1, 2, 3}; // the photo fetched before
            Thread fetch = new Thread(() -> YBMidlet.httpPostImage("http://127.0.0.1:" + http.getLocalPort() + "/YSPImageManager/ImageManagerServlet", "URL=x"));
            fetch.start();
            HeadlessPhone.serveHttp(http, photo, false);
            fetch.join(10000);
        }
        assertArrayEquals(photo, YBMidlet.imgbytefrmPage);
    }
}
