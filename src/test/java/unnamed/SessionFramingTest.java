package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** 001's transport: Session frames what MessengerClient sends and hands each received frame to handlePacket. */
public class SessionFramingTest {

    private static byte[] gzip(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(command.getBytes("UTF-8"));
        zip.close();
        return out.toByteArray();
    }

    @Test
    public void framesTravelBothWaysThroughSession() throws Exception {
        ServerSocket server = new ServerSocket(0);
        AppState client = AppState.getInstance();
        client.pendingCheck = "639171234567";
        client.connect("localhost", server.getLocalPort(), false);
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        try {
            assertEquals("G|CHECKCON|4.0|", new String(HeadlessPhone.readFrame(in), "UTF-8"));

            HeadlessPhone.writeFrame(out, "N|", "CONNECTSUCCESS|im.acme.example|".getBytes("UTF-8"));
            assertEquals("G|D3S|CHECKID|639171234567|", new String(HeadlessPhone.readFrame(in), "UTF-8"));
            assertEquals("im.acme.example", client.domain);

            HeadlessPhone.writeFrame(out, "G|", gzip("CHAT|CURALIAS|neo|"));
            for (int i = 0; i < 100 && !"neo".equals(client.alias); i++)
                Thread.sleep(50);
            assertEquals("neo", client.alias);
        } finally {
            client.closeConnection();
            socket.close();
            server.close();
        }
    }

    @Test
    public void connectionResetByThePeerIsReportedAsDisconnected() throws Exception {
        ServerSocket server = new ServerSocket(0);
        final int[] disconnected = {0};
        BridgeConnection connection = new BridgeConnection() {
            public DelimitedBuffer decodeMessage(byte[] bytes) { return null; }
            public void onError(String message, int code) {}
            public void onDisconnected() { disconnected[0]++; }
        };
        connection.connect("localhost", String.valueOf(server.getLocalPort()), false);
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        HeadlessPhone.readFrame(new DataInputStream(socket.getInputStream()));
        socket.setSoLinger(true, 0);
        socket.close(); // a reset: the phone's next read fails with an I/O error
        for (int i = 0; i < 100 && disconnected[0] == 0; i++) Thread.sleep(50);
        assertEquals(1, disconnected[0]);
        assertFalse(connection.isConnected());
        server.close();
    }
}
