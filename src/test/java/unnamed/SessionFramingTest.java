package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** 001's transport: Session frames what MessengerClient sends and hands each received frame to handlePacket. */
public class SessionFramingTest {

    private static String readFrame(DataInputStream in) throws Exception {
        byte[] length = new byte[6];
        in.readFully(length);
        byte[] body = new byte[Integer.parseInt(new String(length, "US-ASCII"))];
        in.readFully(body);
        String text = new String(body, "UTF-8");
        assertEquals("G|", text.substring(0, 2));
        return text.substring(2);
    }

    private static byte[] frame(byte[] body) {
        String length = "00000" + body.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(length.substring(length.length() - 6).getBytes(), 0, 6);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static byte[] gzipFrameBody(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("G|".getBytes());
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
            assertEquals("CHECKCON|4.0|", readFrame(in));

            out.write(frame("N|CONNECTSUCCESS|im.acme.example|".getBytes("UTF-8")));
            assertEquals("D3S|CHECKID|639171234567|", readFrame(in));
            assertEquals("im.acme.example", client.domain);

            out.write(frame(gzipFrameBody("CHAT|CURALIAS|neo|")));
            for (int i = 0; i < 100 && !"neo".equals(client.alias); i++)
                Thread.sleep(50);
            assertEquals("neo", client.alias);
        } finally {
            client.closeConnection();
            socket.close();
            server.close();
        }
    }
}
