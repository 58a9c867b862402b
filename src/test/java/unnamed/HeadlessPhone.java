package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import standin.StandInServer;

/** Test helper: MicroEmulator's record stores in memory and its default device, without a MIDlet. */
final class HeadlessPhone {

    /** Empty record stores. */
    static void freshRms() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // The proxy answers only getRecordStoreManager, with the shared in-memory manager, and
        // returns null for every other MicroEmulator method. Any such method with a primitive
        // return type would throw NullPointerException when called, because a proxy cannot unbox
        // null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(HeadlessPhone.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? rms : null));
    }

    /** The default device, so that images can be made and text measured. */
    static void device() throws Exception {
        // The device is built once per JVM. Later calls keep the first device and its patched
        // colour cache, so every test in the run shares them.
        if (DeviceFactory.getDevice() != null) return;
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            // J2SEDeviceDisplay is given this context while the anonymous class is still
            // initialising its fields, so the fields above it are already set and those below it
            // are still null.
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return HeadlessPhone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, HeadlessPhone.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // MicroEmulator caches colours in a plain static HashMap; a test draws beside the MIDlet's paint thread, which could corrupt it
        Field colorCache = J2SEDisplayGraphics.class.getDeclaredField("colorCache");
        // The field is static, so null is passed as the instance, and the replacement lasts for
        // the rest of the JVM.
        colorCache.setAccessible(true);
        // Only get and put are synchronized; every other HashMap method of the replacement stays
        // unsynchronized.
        colorCache.set(null, new HashMap<Object, Object>() {
            public synchronized Object get(Object key) { return super.get(key); }
            public synchronized Object put(Object key, Object value) { return super.put(key, value); }
        });
    }

    /** A frame as the dispatcher hands it to the packet handlers. */
    static DelimitedBuffer frame(String text) {
        DelimitedBuffer buffer = new DelimitedBuffer();
        buffer.setData(text.getBytes());
        return buffer;
    }

    /** Hands a frame to 002's dispatcher, as the connection hands it each frame it receives. */
    static void dispatch(String frame) {
        EventDispatcher.getInstance().dispatch(frame(frame));
    }

    /** Writes one frame: the six-digit length of what follows, the header (G| as the clients send it; N|, or G| before a
     *  gzipped payload, as the server sends it) and the payload. */
    static void writeFrame(OutputStream out, String header, byte[] payload) throws IOException {
        // The length counts the header and the payload, zero-padded to six digits. For example,
        // "G|" and 13 payload bytes give "0000015", which is cut to "000015". Only lengths up to
        // 999999 survive the cut. The header is counted in chars, which equals its byte count only
        // while it is ASCII.
        String length = "00000" + (header.length() + payload.length);
        out.write((length.substring(length.length() - 6) + header).getBytes());
        out.write(payload);
        out.flush();
    }

    /** Reads one frame and returns what follows its six-digit length: the header (G| or N|) and the payload. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] length = new byte[6];
        in.readFully(length);
        // The six digits cover the header and the payload, so the returned body still begins with
        // the two-byte header.
        byte[] body = new byte[Integer.parseInt(new String(length, "US-ASCII"))];
        in.readFully(body);
        return body;
    }

    /** The stand-in server of stubs/, in this JVM on free ports, with its seed accounts and rooms. */
    static StandInServer server() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"), null);
        // Port 0 lets the system pick free ports, so parallel runs don't collide; chatPort()
        // reports the port actually bound.
        server.start(0, 0);
        return server;
    }

    /** 002's MIDlet started as the emulator starts it (SMS on), its session pointed at the server if there is one. */
    static ImController midlet2(StandInServer server) throws Exception {
        freshRms();
        device();
        // The properties are set before startApp so that the MIDlet sees the platform and an SMS
        // centre while it starts.
        System.setProperty("microedition.platform", "MicroEmulator");
        System.setProperty("wireless.messaging.sms.smsc", "+15550000");
        new org.d3s.main.YBMidlet().startApp();
        ImController phone = ImController.getInstance();
        phone.imSession.host = "127.0.0.1";
        // Without a server the port is "0", so the session has nowhere to connect.
        phone.imSession.port = String.valueOf(server == null ? 0 : server.chatPort());
        return phone;
    }

    /** 002's MIDlet started, then logged in to the server as login/secret (auto-login). */
    static ImController midlet2(StandInServer server, String login) throws Exception {
        ImController phone = midlet2(server);
        phone.imSession.mobileNumber = login;
        phone.password = "secret";
        phone.autoLogin = true;
        phone.enrollStatus = 4;
        phone.connect();
        // This waits up to 200 × 50 ms = 10 s for the connection flag and does not fail if the
        // flag never comes; the caller's assertions show that.
        for (int i = 0; i < 200 && !phone.imSession.wasConnected; i++) Thread.sleep(50);
        // This is a fixed pause after the flag is set, because the loop returns as soon as the
        // flag is seen.
        Thread.sleep(500);
        return phone;
    }

    /** Waits for the dialog or alert queued on 002's screen with this id (a dialog number, or an alert's title) or whose text
     *  starts with this, and returns the newest such. */
    static String[] dialog(String idOrText) throws InterruptedException {
        Vector queue = GraphicsManager.getInstance().messageQueue;
        // It tries up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100; i++) {
            // The queue is scanned from its end, so the newest matching entry wins. Element 0 is
            // the id and element 2 is the text.
            for (int k = queue.size() - 1; k >= 0; k--) {
                String[] message = (String[]) queue.elementAt(k);
                if (message[0].equals(idOrText) || message[2].startsWith(idOrText)) return message;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + idOrText);
    }

    /** The screen of this type once the MIDlet shows it (Display.setCurrent takes effect on the event thread). */
    static Displayable shown(Class type) throws InterruptedException {
        // If the type never shows within 5 s, whatever screen is current is returned. The caller's
        // cast or use then fails, not this method.
        for (int i = 0; i < 100 && !type.isInstance(ImController.getInstance().getDisplay().getCurrent()); i++) Thread.sleep(50);
        return ImController.getInstance().getDisplay().getCurrent();
    }

    /** Presses the command labelled label of the screen of this type (a TextBox, List or Canvas of the MIDlet), once the screen has it. */
    static void press(Class type, String label) throws Exception {
        Displayable screen = shown(type);
        // The methods are looked up on Displayable itself, because getDeclaredMethod does not find
        // members inherited by the screen's own class.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // The commands are read again on each try, because the screen may add them after it is
        // shown; the wait lasts up to 5 s.
        for (int tries = 0; tries < 100; tries++, Thread.sleep(50)) {
            Vector all = (Vector) commands.invoke(screen);
            for (int i = 0; i < all.size(); i++) {
                Command c = (Command) all.elementAt(i);
                if (c.getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(screen)).commandAction(c, screen);
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** 001's MIDlet started as the emulator starts it (SMS on), its client pointed at the server if there is one. */
    static ChatController midlet1(StandInServer server) throws Exception {
        freshRms();
        device();
        System.setProperty("microedition.platform", "MicroEmulator");
        System.setProperty("wireless.messaging.sms.smsc", "+15550000");
        new org.d3s.ybjava.midlet.YBMidlet().startApp();
        AppState.getInstance().host = "127.0.0.1";
        AppState.getInstance().port = server == null ? 0 : server.chatPort();
        return ChatController.getInstance();
    }

    /** 001's MIDlet logged in to the server as login/secret, as the LOGINFORM does it. */
    static ChatController login1(StandInServer server, String login) throws Exception {
        ChatController app = midlet1(server);
        AppState.getInstance().username = login;
        AppState.getInstance().password = "secret";
        AppState.getInstance().startLogin();
        for (int i = 0; i < 200 && !AppState.getInstance().rosterLoaded; i++) Thread.sleep(50);
        return app;
    }

    /** Waits until 001's first queued dialog has this key or starts with this text (dismissing the others); it stays queued. */
    static String[] dialog1(String keyOrText) throws InterruptedException {
        ChatController app = ChatController.getInstance();
        // A dialog that does not match is popped without sleeping, but it still uses up one of the
        // 200 tries.
        for (int i = 0; i < 200; i++) {
            String[] dialog = app.peekDialog();
            if (dialog != null && (dialog[1].equals(keyOrText) || dialog[2].startsWith(keyOrText))) return dialog;
            if (dialog != null) app.popDialog();
            else Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + keyOrText);
    }

    /** Waits until 001 shows the screen with this label (kept, and opened on the canvas) and returns it. */
    static PageCallback shown1(String label) throws InterruptedException {
        ChatController app = ChatController.getInstance();
        for (int i = 0; i < 200; i++) {
            PageCallback screen = app.getScreen(label);
            // All three must hold: 001's current label, a registered screen for it, and that
            // screen installed as the canvas callback.
            if (label.equals(app.cScreen) && screen != null && app.canvas.callback == screen) return screen;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + label + ", but " + app.cScreen);
    }

    /** Chooses the item labelled label in the menu that 001's page shows now, as HomeScreen does on Select. */
    static void choose(PageCallback page, String label) {
        String[] items = page.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(label)) {
                page.onItemSelected(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The item of 001's page with this form name or button label. */
    static TextBlock item(BrowserScreen page, String name) {
        for (int i = 0; i < page.items.size(); i++) {
            TextBlock item = page.getItem(i);
            if (name.equals(item.name) || item.subtitle != null && name.equals(item.subtitle.trim())) return item;
        }
        throw new AssertionError("no item " + name);
    }

    /** FIRE with the cursor on the item of 001's page, as the phone's keys put it there. */
    static void fire(BrowserScreen page, TextBlock item) {
        // The +1 offset puts the cursor inside the item's sprite, not on its edge.
        page.cursor.sprite.setPosition(item.sprite.getX() + 1, item.sprite.getY() + 1);
        page.onFire();
    }

    /** How many threads run the drawing loop (the run method) of this canvas class. */
    static int drawingLoops(Class canvas) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // The break counts each thread once, even if run appears more than once in its
                // stack.
                if (frame.getClassName().equals(canvas.getName()) && frame.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** Another user of the stand-in server: a plain socket client speaking the frames of protocol.md. */
    static final class Peer {
        private final Socket socket;
        private final DataInputStream in;

        Peer(StandInServer server, String login) throws Exception {
            socket = new Socket("127.0.0.1", server.chatPort());
            // The 10 s read timeout makes expect throw SocketTimeoutException instead of blocking
            // forever when no frame matches.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            // CHECKCON must precede XLOGIN. The constructor returns only after the login has
            // succeeded.
            send("CHECKCON|4.0|");
            send("XLOGIN|YB|" + login + "|secret||peer|");
            expect("XLOGIN|SUCCESS|");
        }

        void send(String payload) throws IOException {
            send(payload.getBytes("UTF-8"));
        }

        void send(byte[] payload) throws IOException {
            writeFrame(socket.getOutputStream(), "G|", payload);
        }

        /** Reads frames until one starts with prefix and returns it (without its N| or G| header). */
        String expect(String prefix) throws IOException {
            while (true) {
                byte[] body = readFrame(in);
                // The body starts with the two-byte header. ISO-8859-1 maps each byte to one char,
                // so no byte is lost in decoding.
                String frame = new String(body, 2, body.length - 2, "ISO-8859-1");
                // A G| header from the server marks a gzipped payload. Each decompressed byte
                // becomes one char, in the same way as the plain case.
                if (body[0] == 'G') {
                    InputStream zip = new GZIPInputStream(new ByteArrayInputStream(body, 2, body.length - 2));
                    StringBuffer text = new StringBuffer();
                    for (int b; (b = zip.read()) >= 0; ) text.append((char) b);
                    frame = text.toString();
                }
                // Frames that don't match are discarded, so a later expect cannot see them.
                if (frame.startsWith(prefix)) return frame;
            }
        }

        void close() throws IOException {
            socket.close();
        }
    }

    /** What this JVM prints from now on, until close: the stand-in server prints each frame it receives as ">> frame",
     *  the SMS stand-in each SMS it sends. */
    static final class Console {
        /**
         * The current System.out is kept so that close can restore it.
         */
        private final PrintStream out = System.out;
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        Console() {
            // Autoflush makes text printed on other threads reach the buffer at once.
            System.setOut(new PrintStream(printed, true));
        }

        /** Waits until text has been printed. */
        void waitFor(String text) throws InterruptedException {
            // This waits up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && toString().indexOf(text) == -1; i++) Thread.sleep(50);
            if (toString().indexOf(text) == -1) throw new AssertionError("not printed: " + text);
        }

        public String toString() {
            return printed.toString();
        }

        void close() {
            System.setOut(out);
        }
    }

    /** Answers one HTTP request on http with body, with or without a Content-Length, and returns the request line. */
    static String serveHttp(ServerSocket http, byte[] body, boolean withLength) throws IOException {
        // accept gives up after 10 s with SocketTimeoutException.
        http.setSoTimeout(10000);
        try (Socket socket = http.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // DataInputStream.readLine reads one byte per char and drops the line ending.
            String request = in.readLine(), header;
            int length = 0;
            while ((header = in.readLine()).length() > 0) {
                // The number 15 is the length of "content-length:".
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            }
            // The request body is read and discarded before answering, so the client has finished
            // writing.
            in.readFully(new byte[length]);
            OutputStream out = socket.getOutputStream();
            // Without a Content-Length, the client can only find the end of the body when the
            // socket closes as the try block ends.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n" + (withLength ? "Content-Length: " + body.length + "\r\n" : "")
                    + "\r\n").getBytes("ISO-8859-1"));
            out.write(body);
            out.flush();
            return request;
        }
    }
}
