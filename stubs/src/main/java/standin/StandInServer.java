/*
 * Stand-in for the YB chat server and its image servlet (stubs/, D10): the real servers can't be had, so this small
 * Java SE program speaks the wire protocol both MIDlets speak (6-digit framed "COMMAND|field|...|" payloads,
 * CHECKCON, enrolment, XLOGIN, rosters, presence, chat, rooms, files, services, widgets) and computes every reply
 * from its own state. It logs each frame in (>>) and out (<<) to stdout, the PINs it issues included.
 *
 *   java -cp target/classes standin.StandInServer [--chat-port 110] [--http-port 80] [--state FILE] [--bind ADDRESS]
 *
 * Console (stdin): "push <login> <payload>" sends a frame (QUERY, D3S|SHOWFLASH, HTTPLINK, ...),
 * "pack <login> <name>" sends the content pack stubs/data/packs/<name>, "ad <login> <png file>" sends an image ad,
 * "list" shows the accounts.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import standin.State.Account;
import standin.State.Entry;
import standin.State.Member;
import standin.State.Room;

public final class StandInServer {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;

    final File data;
    private final File stateFile;
    final String domain = "im.acme.example";
    final int gzipMin = 1024; // frames of this many bytes or more go gzip-compressed
    State state;
    final Pages pages;
    InetAddress bind;
    private ServerSocket chatSocket;
    private ImageServer http;
    private final List<Conn> conns = new ArrayList<>();
    private int nextId;
    private final Random random = new Random();

    /** One client socket. Replies go to the connection a request came from; pushes to the account's newest one. */
    final class Conn {
        final Socket socket;
        final OutputStream out;
        final int id = ++nextId;
        Account acc;
        boolean greeted;
        int avatarWidth = 30, avatarHeight = 30; // the size the client asks its own avatar at (30 its largest)

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    public StandInServer(File data, File stateFile) throws IOException {
        this.data = data;
        this.stateFile = stateFile;
        this.pages = new Pages(this);
        if (stateFile != null && stateFile.length() > 0) {
            load();
        } else {
            state = new State();
            seed();
        }
    }

    public static void main(String[] args) throws Exception {
        int chatPort = 110, httpPort = 80;
        File stateFile = null;
        String bind = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--chat-port": chatPort = Integer.parseInt(v); break;
                case "--http-port": httpPort = Integer.parseInt(v); break;
                case "--state": stateFile = new File(v); break;
                case "--bind": bind = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(new File("stubs/data"), stateFile);
        if (bind != null) server.bind = InetAddress.getByName(bind);
        server.start(chatPort, httpPort);
        server.console(new BufferedReader(new InputStreamReader(System.in, UTF8)));
        Thread.currentThread().join();
    }

    // ---- life cycle, for main and for tests ----

    public void start(int chatPort, int httpPort) throws IOException {
        chatSocket = new ServerSocket(chatPort, 50, bind);
        http = new ImageServer(this, httpPort);
        log("stand-in chat server on port " + chatPort() + ", image server on port " + httpPort() + ", domain " + domain
                + ", " + state.accounts.size() + " account(s): " + state.accounts.keySet());
        daemon(() -> {
            while (!chatSocket.isClosed()) {
                try {
                    Conn c = new Conn(chatSocket.accept());
                    synchronized (this) {
                        conns.add(c);
                    }
                    log("[chat #" + c.id + "] connected from " + c.socket.getRemoteSocketAddress());
                    daemon(() -> serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int chatPort() {
        return chatSocket.getLocalPort();
    }

    public int httpPort() {
        return http.port();
    }

    public void stop() throws IOException {
        chatSocket.close();
        http.close();
        synchronized (this) {
            for (Conn c : conns) c.socket.close();
        }
    }

    /** Sends a frame to an account now, or keeps it until its next login (operator and test pushes). */
    public synchronized void push(String login, String payload) {
        Account a = account(login);
        if (a != null) push(a, payload);
    }

    /** Sends the content pack stubs/data/packs/<name> as DOWNLOAD|CONTENT + FILESTORE frames. */
    public synchronized void sendContentPack(String login, String name) {
        Account a = account(login);
        if (a != null && a.conn != null) pages.contentPack(a.conn, name);
    }

    /** Sends an image file as the ad YBAD|IMAGE|<name>|<length>|<bytes> (the real server pushed ads this way). */
    public synchronized void sendAd(String login, File image) {
        Account a = account(login);
        try {
            byte[] b = Files.readAllBytes(image.toPath());
            if (a != null && a.conn != null) send(a.conn, cat("YBAD|IMAGE|" + image.getName() + "|" + b.length + "|", b));
        } catch (IOException e) {
            log("cannot read " + image + ": " + e);
        }
    }

    void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("push") && w.length == 3) push(w[1], w[2]);
            else if (w[0].equals("pack") && w.length == 3) sendContentPack(w[1], w[2]);
            else if (w[0].equals("ad") && w.length == 3) sendAd(w[1], new File(w[2]));
            else if (w[0].equals("list")) listAccounts();
            else if (w[0].length() > 0) log("commands: push <login> <payload> | pack <login> <name> | ad <login> <png file> | list");
        }
    }

    private synchronized void listAccounts() {
        for (Account a : state.accounts.values()) {
            log(a.login + " alias=" + a.alias + " " + (a.conn == null ? "OFFLINE" : a.presence) + " contacts=" + a.roster.keySet());
        }
    }

    // ---- framing ----

    private void serve(Conn c) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()))) {
            byte[] digits = new byte[6];
            while (true) {
                in.readFully(digits);
                byte[] frame = new byte[Integer.parseInt(new String(digits, StandardCharsets.US_ASCII))];
                in.readFully(frame);
                handle(c, Arrays.copyOfRange(frame, 2, frame.length)); // after the "G|" the clients put before each payload
            }
        } catch (EOFException e) {
            // closed by the client
        } catch (IOException e) {
            log("[chat #" + c.id + "] " + e);
        }
        closed(c);
    }

    void send(Conn c, String payload) {
        send(c, payload.getBytes(UTF8));
    }

    void send(Conn c, byte[] payload) {
        boolean zip = gzipMin > 0 && payload.length >= gzipMin;
        byte[] body = zip ? gzip(payload) : payload;
        byte[] frame = cat(String.format("%06d", body.length + 2) + (zip ? "G|" : "N|"), body);
        log("[chat #" + c.id + " " + who(c) + "] << " + (zip ? "(gzip) " : "") + printable(payload));
        try {
            synchronized (c.out) {
                c.out.write(frame);
                c.out.flush();
            }
        } catch (IOException e) {
            log("[chat #" + c.id + "] write failed: " + e);
        }
    }

    /** To the account's current connection now, or into its offline queue. */
    void push(Account a, String payload) {
        if (a.conn != null) send(a.conn, payload);
        else a.queue.add(payload);
    }

    /** To the account's current connection, or nowhere. */
    void live(Account a, String payload) {
        if (a != null && a.conn != null) send(a.conn, payload);
    }

    void info(Conn c, String text) {
        send(c, "SENDMSG|INFO|" + text + "|");
    }

    // ---- commands ----

    private synchronized void handle(Conn c, byte[] payload) {
        log("[chat #" + c.id + " " + who(c) + "] >> " + printable(payload));
        try {
            dispatch(c, new Fields(payload));
        } catch (RuntimeException e) {
            log("[chat #" + c.id + "] error in " + printable(payload) + ": " + e);
            e.printStackTrace(System.out);
        }
        save();
    }

    private void dispatch(Conn c, Fields f) {
        Account a = c.acc;
        String cmd = f.next();
        if (cmd.equals("CHECKCON")) {
            send(c, c.greeted ? "ALIVEACK|" : "CONNECTSUCCESS|" + domain + "|");
            c.greeted = true;
        } else if (cmd.equals("IMALIVE")) {
            send(c, "ALIVEACK|");
        } else if (cmd.equals("XLOGIN")) {
            login(c, f.next(), f.next(), f.next());
        } else if (cmd.equals("YMV")) {
            ymv(c, f.next(), norm(f.next()), f.next());
        } else if (cmd.equals("D3S")) {
            d3s(c, a, f.next(), f);
        } else if (cmd.equals("LOGOUT")) {
            String svc = f.next();
            if (svc.length() > 0) {
                send(c, "XLOGIN|" + gateway(svc) + "|2|");
            } else {
                send(c, "LOGOUT|");
                if (a != null && a.conn == c) offline(a);
                c.acc = null;
            }
        } else if (cmd.equals("QUERY")) {
            String id = f.next(), title = f.next(), answer = f.next();
            if (id.equals("EMAILREG") && a != null) {
                a.email = answer;
                info(c, "Your e-mail address is now " + answer + ".");
            } else if (a != null) {
                a.props.put("query." + id + "." + title, answer);
            }
        } else if (a == null) {
            log("[chat #" + c.id + "] not logged in: " + cmd + " ignored");
        } else if (cmd.equals("PRESENCE")) {
            a.presence = f.last();
            a.invisible = false;
            pushPresence(a);
        } else if (cmd.equals("SENDMSG")) {
            if (f.next().equals("CHAT")) chat(a, f.next(), f.last());
        } else if (cmd.equals("BROADCAST")) {
            f.next();
            String text = f.next();
            for (int i = 0, n = f.nextInt(); i < n; i++) chat(a, f.next(), text);
        } else if (cmd.equals("ADDFRIEND")) {
            addFriend(a, bare(f.next()), f.next());
        } else if (cmd.equals("ALLOWFRIEND")) {
            allowFriend(a, bare(f.next()), f.next());
        } else if (cmd.equals("DENYFRIEND")) {
            a.requests.remove(bare(f.next()));
        } else if (cmd.equals("EDITFRIEND")) {
            Entry e = a.roster.get(bare(f.next()));
            if (e != null) e.nick = f.next();
        } else if (cmd.equals("DELETEFRIEND")) {
            deleteFriend(a, bare(f.next()));
        } else if (cmd.equals("ROSTERGROUP")) {
            if (f.next().equals("UPDCONTACT")) updateGroups(a, bare(f.next()), f);
        } else if (cmd.equals("CHANGEPASS")) {
            String old = f.next(), pw = f.next();
            boolean ok = a.password.equals(old);
            if (ok) a.password = pw;
            info(c, ok ? "Your password has been changed." : "The old password is wrong; the password was not changed.");
        } else if (cmd.equals("BLOG")) {
            blog(c, a, f.next(), f.next());
        } else if (cmd.equals("AVATAR")) {
            avatar(c, a, f);
        } else if (cmd.equals("SENDFILE")) {
            if (f.next().equals("XFER")) sendFile(c, a, f.next(), f.next(), f);
        } else if (cmd.equals("CHAT")) {
            room(c, a, f.next(), f);
        } else if (cmd.equals("YSP")) {
            pages.ysp(c, a, f.next(), f);
        } else if (cmd.equals("WIDGET")) {
            pages.widget(c, a, f.next(), f);
        } else if (cmd.equals("TOTD")) {
            pages.tip(c, a);
        } else if (cmd.equals("YBAD")) {
            if (f.next().equals("LEARN")) a.props.put("ad.learned", f.next());
        } else if (cmd.equals("LETSTALK")) {
            if (f.next().equals("RATE")) a.props.put("letstalk.rating", f.next());
        } else {
            log("[chat #" + c.id + "] unknown command " + cmd);
        }
    }

    private void login(Conn c, String svc, String user, String pw) {
        if (!svc.equalsIgnoreCase("yb")) {
            send(c, "XLOGIN|" + gateway(svc) + "|1|");
            return;
        }
        Account a = state.accounts.get(norm(user));
        if (a == null || !a.password.equals(pw)) {
            info(c, "Login Failed!");
            return;
        }
        c.acc = a;
        a.conn = c;
        a.presence = "AVAILABLE()";
        a.invisible = false;
        send(c, "XLOGIN|SUCCESS|0|");
        send(c, roster(a));
        send(c, "CHAT|CURALIAS|" + a.alias + "|");
        for (String jid : a.requests) {
            Account r = account(jid);
            send(c, "SUBREQ|" + jid + "|" + (r == null ? "" : r.alias) + "|");
        }
        for (String key : a.chatRequests.keySet()) send(c, "CHAT|SUBREQ|" + key + "|");
        for (String q : a.queue) send(c, q);
        a.queue.clear();
        pushPresence(a);
    }

    private void ymv(Conn c, String sub, String phone, String pin) {
        if (sub.equals("REGISTER")) {
            String issued = String.format("%04d", random.nextInt(10000));
            state.pins.put(phone, issued);
            log("PIN for +" + phone + " is " + issued);
            info(c, "PIN " + issued);
        } else if (sub.equals("VERIFY")) {
            send(c, "YMV|VERIFY|" + (pin.length() > 0 && pin.equals(state.pins.get(phone)) ? "OK" : "BAD") + "|");
        }
    }

    private void d3s(Conn c, Account a, String sub, Fields f) {
        if (sub.equals("CHECKID")) {
            send(c, "D3S|CHECKID|" + (state.accounts.containsKey(norm(f.next())) ? "O" : "N") + "|");
        } else if (sub.equals("ENROLL")) {
            String id = norm(f.next()), pw = f.next();
            for (int i = 0; i < 4; i++) f.next();
            String email = f.next();
            if (id.length() == 0 || state.accounts.containsKey(id)) {
                send(c, "D3S|ENROLL|EXISTS|");
                info(c, id + " is already registered: log in with its password.");
                return;
            }
            Account n = newAccount(id, pw, id);
            n.email = email;
            log("enrolled " + id + " (alias " + n.alias + ")");
            send(c, "D3S|ENROLL|CREATESUCCESS|");
        } else if (sub.equals("QUERY")) {
            if (a != null) a.props.put(f.next(), f.next());
        } else if (sub.equals("RETPASS") || sub.equals("PWRET")) {
            String id = f.next();
            Account x = account(id);
            if (x == null) {
                info(c, id + " is not registered.");
            } else if (sub.equals("PWRET")) {
                log("password of " + x.login + " is " + x.password + " (the real server sent it by SMS)");
                info(c, "Your password was sent by SMS to +" + x.login + ".");
            } else if (x.email.length() == 0) {
                info(c, "No e-mail address is registered for " + x.login + ".");
            } else {
                log("password of " + x.login + " is " + x.password + " (the real server e-mailed it to " + x.email + ")");
                info(c, "The password of " + x.login + " was sent to " + x.email + ".");
            }
        } else if (a == null) {
            log("[chat #" + c.id + "] not logged in: D3S|" + sub + " ignored");
        } else if (sub.equals("PRESENCE")) {
            a.invisible = f.next().equals("INVISIBLE");
            pushPresence(a);
        } else if (sub.equals("DING")) {
            Account b = account(f.next());
            live(b, "D3S|DING|" + jid(a) + "|");
            live(b, "SENDMSG|BUZZ|" + jid(a) + "|");
        } else if (sub.equals("CONTACT") && f.next().equals("TRUSTED")) {
            Entry e = a.roster.get(bare(f.next()));
            if (e == null) return;
            e.showsNumber = f.next().equals("1");
            send(c, "D3S|CONTACT|TRUSTED|" + e.jid + "|" + trust(a, e) + "|");
            Account b = account(e.jid);
            Entry back = b == null ? null : b.roster.get(jid(a));
            if (back != null) live(b, "D3S|CONTACT|TRUSTED|" + back.jid + "|" + trust(b, back) + "|");
        } else if (sub.equals("PROFILE")) {
            info(c, profile(a, account(f.next())));
        }
    }

    // ---- roster and presence ----

    private void addFriend(Account a, String jid, String nick) {
        if (jid.equals(jid(a))) return;
        Entry e = a.roster.get(jid);
        if (e == null) a.roster.put(jid, e = new Entry(jid, nick));
        else if (nick.length() > 0) e.nick = nick;
        Account b = account(jid);
        if (b == null) return;
        Entry back = b.roster.get(jid(a));
        if (back != null && back.accepted) {
            e.accepted = true;
            pushGroups(a, e);
        } else if (b.requests.add(jid(a))) {
            live(b, "SUBREQ|" + jid(a) + "|" + a.alias + "|");
        }
    }

    private void allowFriend(Account a, String jid, String nick) {
        a.requests.remove(jid);
        befriend(a, jid, nick);
    }

    /** Makes a and the account behind jid mutual contacts and pushes the changed groups to both. */
    private void befriend(Account a, String jid, String nick) {
        Entry e = a.roster.get(jid);
        if (e == null) a.roster.put(jid, e = new Entry(jid, nick));
        else if (nick.length() > 0) e.nick = nick;
        e.accepted = true;
        Account r = account(jid);
        if (r != null) {
            Entry back = r.roster.get(jid(a));
            if (back == null) r.roster.put(jid(a), back = new Entry(jid(a), a.alias));
            back.accepted = true;
            pushGroups(r, back);
        }
        pushGroups(a, e);
    }

    private void deleteFriend(Account a, String jid) {
        a.roster.remove(jid);
        a.requests.remove(jid);
        Account b = account(jid);
        Entry back = b == null ? null : b.roster.get(jid(a));
        if (back != null && back.accepted) {
            back.accepted = false;
            live(b, "ONLINEFRIENDS|0|" + jid(a) + "|OFFLINE|||");
        }
    }

    private void updateGroups(Account a, String jid, Fields f) {
        Entry e = a.roster.get(jid);
        if (e == null) return;
        Set<String> touched = new LinkedHashSet<>(groupsOf(e));
        e.groups.clear();
        for (int i = 0, n = f.nextInt(); i < n; i++) {
            String g = f.next();
            if (g.length() > 0 && !e.groups.contains(g)) e.groups.add(g);
        }
        touched.addAll(groupsOf(e));
        for (String g : touched) live(a, rosterGroup(a, g));
    }

    private void pushGroups(Account a, Entry e) {
        for (String g : groupsOf(e)) live(a, rosterGroup(a, g));
    }

    static List<String> groupsOf(Entry e) {
        return e.groups.isEmpty() ? Arrays.asList("") : e.groups;
    }

    String roster(Account a) {
        Map<String, List<Entry>> groups = new LinkedHashMap<>();
        for (Entry e : a.roster.values()) {
            for (String g : groupsOf(e)) groups.computeIfAbsent(g, k -> new ArrayList<>()).add(e);
        }
        StringBuilder sb = new StringBuilder("ROSTER|").append(groups.size()).append('|');
        for (Map.Entry<String, List<Entry>> g : groups.entrySet()) {
            sb.append(g.getKey()).append('|').append(g.getValue().size()).append('|');
            for (Entry e : g.getValue()) sb.append(entry(a, e));
        }
        return sb.toString();
    }

    private String rosterGroup(Account a, String group) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Entry e : a.roster.values()) {
            if (groupsOf(e).contains(group)) {
                sb.append(entry(a, e));
                n++;
            }
        }
        return "ROSTERGROUP|" + group + "|" + n + "|" + sb;
    }

    /** jid|nick|status|type (1 = own domain)|trust level|, as ROSTER and ROSTERGROUP carry it. */
    private String entry(Account a, Entry e) {
        boolean own = e.jid.endsWith("@" + domain);
        return e.jid + "|" + e.nick + "|" + status(e) + "|" + (own ? "1" : "0") + "|" + (own ? trust(a, e) : "3") + "|";
    }

    String status(Entry e) {
        Account b = account(e.jid);
        return e.accepted && b != null ? presence(b) : "OFFLINE";
    }

    static String presence(Account b) {
        return b.conn == null || b.invisible ? "OFFLINE" : b.presence;
    }

    /** Trust seen by a for contact e: 2 if the contact shows its number to a, plus 1 if a shows its number to it. */
    private String trust(Account a, Entry e) {
        Account b = account(e.jid);
        Entry back = b == null ? null : b.roster.get(jid(a));
        return String.valueOf((back != null && back.showsNumber ? 2 : 0) + (e.showsNumber ? 1 : 0));
    }

    void pushPresence(Account b) {
        for (Account a : state.accounts.values()) {
            Entry e = a.roster.get(jid(b));
            if (a != b && e != null && e.accepted) live(a, "ONLINEFRIENDS|0|" + jid(b) + "|" + presence(b) + "||" + b.avatarHash + "|");
        }
    }

    private void offline(Account a) {
        a.conn = null;
        for (Room r : new ArrayList<>(state.rooms.values())) {
            if (r.members.containsKey(a.login)) leave(r, a);
        }
        pushPresence(a);
    }

    private synchronized void closed(Conn c) {
        conns.remove(c);
        log("[chat #" + c.id + " " + who(c) + "] closed by the client");
        if (c.acc != null && c.acc.conn == c) offline(c.acc);
        try {
            c.socket.close();
        } catch (IOException e) {
            // already gone
        }
        save();
    }

    String profile(Account viewer, Account x) {
        if (x == null) return "No profile: not a user of this server.";
        Entry e = x.roster.get(jid(viewer));
        StringBuilder rooms = new StringBuilder();
        for (Room r : state.rooms.values()) {
            if (r.members.containsKey(x.login)) rooms.append(rooms.length() == 0 ? "" : ", ").append(r.name);
        }
        return "Alias: " + x.alias + ". Status: " + presence(x) + ". Number: "
                + (x == viewer || e != null && e.showsNumber ? "+" + x.login : "hidden") + ". Rooms: "
                + (rooms.length() == 0 ? "none" : rooms) + ". Blog alias: " + (x.blogAlias.length() == 0 ? "none" : x.blogAlias) + ".";
    }

    // ---- messages ----

    private void chat(Account from, String to, String text) {
        String t = bare(to);
        if (t.equals("infobot@infobot." + domain)) {
            txtPortal(from, text);
        } else if (t.endsWith("@chat." + domain)) {
            whisper(from, t, text);
        } else {
            Account b = account(t);
            if (b == null) {
                live(from, "SENDMSG|INFO|" + t + " is not a user of this server; the message was not delivered.|");
                return;
            }
            Entry e = b.roster.get(jid(from));
            String nick = e != null && e.nick.length() > 0 ? e.nick : from.alias;
            push(b, retmsg(jid(b), jid(from), nick, text));
        }
    }

    /** A chat message as both MIDlets take it. */
    static String retmsg(String to, String from, String nick, String text) {
        return "RETMSG|CHAT|" + to + "|" + from + "|" + nick + "|" + text + "|" + time() + "|";
    }

    /** Room whisper: <alias>.<room>@chat.<domain>; the sender appears under its own whisper id. */
    private void whisper(Account from, String to, String text) {
        String local = to.substring(0, to.indexOf('@'));
        for (Room r : state.rooms.values()) {
            String suffix = "." + r.name.toLowerCase();
            Member m = local.endsWith(suffix) ? member(r, local.substring(0, local.length() - suffix.length())) : null;
            if (m != null) {
                Member me = r.members.get(from.login);
                String alias = me != null ? me.alias : from.alias;
                String id = (alias + "." + r.name + "@chat." + domain).toLowerCase();
                push(state.accounts.get(m.login), retmsg(to, id, alias, text));
                return;
            }
        }
        live(from, "SENDMSG|INFO|" + to + " is not in that room any more.|");
    }

    /** The TXT portal bot: "SMS +<number> <message>" is recorded as an SMS sent for the user. */
    private void txtPortal(Account from, String text) {
        String reply;
        String[] w = text.trim().split(" ", 3);
        if (w.length == 3 && w[0].equalsIgnoreCase("SMS") && w[1].matches("\\+?[0-9]{5,}")) {
            from.sms.add(w[1] + " " + w[2]);
            reply = "SMS to " + w[1] + " sent (" + from.sms.size() + " sent so far).";
        } else {
            reply = "Send: SMS +<number> <message>";
        }
        push(from, retmsg(jid(from), "infobot@infobot." + domain, "TXT Portal", reply));
    }

    private void blog(Conn c, Account a, String sub, String value) {
        if (sub.equals("GETALIAS")) {
            Account x = account(value);
            if (x == null) x = a;
            send(c, "BLOG|GETALIAS|" + (x.blogAlias.length() == 0 ? "null" : x.blogAlias) + "|");
        } else if (sub.equals("CHECKALIAS")) {
            for (Account x : state.accounts.values()) {
                if (x != a && x.blogAlias.equalsIgnoreCase(value)) {
                    send(c, "BLOG|CHECKALIAS|0|");
                    return;
                }
            }
            a.blogAlias = value;
            send(c, "BLOG|CHECKALIAS|1|");
            send(c, "BLOG|GETALIAS|" + value + "|");
        }
    }

    private void avatar(Conn c, Account a, Fields f) {
        String sub = f.next();
        if (sub.equals("GET")) {
            String jid = f.next();
            Account x = account(jid);
            int w = f.nextInt(), h = f.nextInt();
            if (x == a) {
                c.avatarWidth = w;
                c.avatarHeight = h;
            }
            if (x != null && x.avatar != null && (x == a || a.roster.containsKey(jid(x)))) {
                byte[] img = ImageServer.fit(x.avatar, w, h);
                send(c, cat("AVATAR|RX|" + jid + "|" + x.avatarHash + "|" + img.length + "|", img));
            }
        } else if (sub.equals("SET")) {
            int n = f.nextInt();
            a.avatar = f.bytes(n);
            a.avatarHash = Integer.toHexString(Arrays.hashCode(a.avatar));
            byte[] img = ImageServer.fit(a.avatar, c.avatarWidth, c.avatarHeight);
            send(c, cat("AVATAR|SET|" + img.length + "|", img));
            pushPresence(a);
        }
    }

    private void sendFile(Conn c, Account a, String to, String name, Fields f) {
        String url = storePhoto(a, name, f.bytes(f.nextInt()));
        send(c, "SENDFILE|COMPLETE|");
        Account b = account(to);
        if (b == null) {
            info(c, bare(to) + " is not a user of this server; the photo is at " + url);
            return;
        }
        b.photos.add(url);
        if (b.roster.containsKey(jid(a))) push(b, "ALBUM|SHARE|" + jid(a) + "|" + url + "|");
        else push(b, retmsg(jid(b), jid(a), a.alias, "sent you a photo: " + url));
    }

    /** Keeps a photo for the image server and in its owner's album; its URL. */
    String storePhoto(Account owner, String file, byte[] bytes) {
        state.files.put(file, bytes);
        String url = "http://portal.photos.example/PhotoAlbum/Photo?uid=" + (owner.blogAlias.length() > 0 ? owner.blogAlias : owner.login)
                + "&file=" + file;
        owner.photos.add(url);
        return url;
    }

    /** The bytes behind an image URL the servlets are asked for: photos by their file name; null if unknown. */
    synchronized byte[] image(String url) {
        int i = url == null ? -1 : url.indexOf("file=");
        return i < 0 ? null : state.files.get(url.substring(i + 5).split("&")[0]);
    }

    // ---- rooms ----

    private void room(Conn c, Account a, String sub, Fields f) {
        if (sub.equals("LIST") || sub.equals("LIST2")) {
            for (Room r : state.rooms.values()) send(c, roomRow(r));
            return;
        }
        if (sub.equals("SEARCH")) {
            String q = f.next().toLowerCase();
            int found = 0;
            for (Room r : state.rooms.values()) {
                if (r.name.toLowerCase().contains(q) || r.subject.toLowerCase().contains(q)) {
                    send(c, roomRow(r));
                    found++;
                }
            }
            if (found == 0) send(c, "CHAT|SEARCH|-1|");
            return;
        }
        if (sub.equals("ALIAS")) {
            alias(c, a, f.next());
            return;
        }
        if (sub.equals("SUBREQ")) {
            boolean yes = f.next().equals("YES");
            String key = f.next() + "|" + f.next();
            String login = a.chatRequests.remove(key);
            Account r = login == null ? null : state.accounts.get(login);
            if (yes && r != null) befriend(a, jid(r), key.substring(key.indexOf('|') + 1));
            return;
        }
        if (sub.equals("MOD")) sub = f.next();
        String name = f.next();
        Room r = state.rooms.get(name.toLowerCase());
        if (sub.equals("JOIN")) {
            if (name.trim().length() > 0) join(c, a, r, name, f.next());
            return;
        }
        if (r == null) {
            if (!sub.equals("REFRESH")) info(c, "There is no room " + name + ".");
            return;
        }
        Member me = r.members.get(a.login);
        if (sub.equals("REFRESH")) {
            send(c, roomRow(r));
        } else if (sub.equals("PAGE")) {
            pages.roomPage(c, r);
        } else if (sub.equals("PAGE2")) {
            pages.roomInfo(c, r);
        } else if (me == null) {
            info(c, "You are not in the room " + r.name + ".");
        } else if (sub.equals("LEAVE")) {
            leave(r, a);
        } else if (sub.equals("SENDMSG")) {
            if (me.muted) {
                info(c, "You are muted in " + r.name + ".");
                return;
            }
            String text = f.last(), color = "0x000000";
            String[][] colors = {{"?blue ", "0x000099"}, {"?green ", "0x66CC00"}, {"?pink ", "0xFF99CC"}, {"?gold ", "0x999900"},
                    {"?gray ", "0x999999"}, {"?maroon ", "0x990000"}, {"?default ", "0x000000"}, {"!", "0x996633"}};
            for (String[] k : colors) {
                if (text.startsWith(k[0])) {
                    text = text.substring(k[0].length());
                    color = k[1];
                    break;
                }
            }
            toRoom(r, "CHAT|RETMSG|" + r.name + "|" + me.alias + "|" + text + "|" + color + "|");
        } else if (sub.equals("SUBJ")) {
            r.subject = f.last();
            toRoom(r, "CHAT|SUBJ|" + r.name + "|" + r.subject + "|");
        } else if (sub.equals("INVITE")) {
            for (int i = 0, n = f.nextInt(); i < n; i++) {
                Account b = account(f.next());
                if (b != null && b != a) push(b, "CHAT|INVITE|" + r.name + "|" + me.alias + "|");
            }
        } else {
            Member m = member(r, f.next());
            if (m == null) {
                info(c, "There is no such member in " + r.name + ".");
            } else if (sub.equals("ADDCON")) {
                Account t = state.accounts.get(m.login);
                if (t != a && t.chatRequests.put(r.name + "|" + me.alias, a.login) == null) {
                    live(t, "CHAT|SUBREQ|" + r.name + "|" + me.alias + "|");
                }
            } else if (sub.equals("PROFILE")) {
                info(c, profile(a, state.accounts.get(m.login)));
            } else {
                moderate(c, r, me, m, sub);
            }
        }
    }

    private void moderate(Conn c, Room r, Member me, Member m, String sub) {
        boolean owner = me.role.equals("OWNER") || me.role.equals("ADMIN");
        if (!owner && !(me.role.equals("MODERATOR") && (sub.equals("KICK") || sub.equals("BAN") || sub.endsWith("MUTE")))
                || m.role.equals("OWNER")) {
            info(c, "You may not do that in " + r.name + ".");
        } else if (sub.equals("KICK") || sub.equals("BAN")) {
            if (sub.equals("BAN")) r.banned.add(m.login);
            toRoom(r, "CHAT|KICK|" + r.name + "|" + m.alias + "|" + (sub.equals("BAN") ? "Banned" : "Kicked") + " by " + me.alias + "|");
            toRoom(r, "CHAT|LEAVE|" + r.name + "|" + m.alias + "|");
            r.members.remove(m.login);
        } else if (sub.equals("GRANTMOD") || sub.equals("UNMOD")) {
            m.role = sub.equals("GRANTMOD") ? "MODERATOR" : "PARTICIPANT";
            toRoom(r, joinFrame(r, m));
        } else if (sub.equals("MUTE") || sub.equals("UNMUTE")) {
            m.muted = sub.equals("MUTE");
            toRoom(r, "CHAT|" + sub + "|" + r.name + "|" + m.alias + "|");
        }
    }

    private void join(Conn c, Account a, Room r, String name, String pass) {
        if (r == null) {
            r = new Room(name);
            r.type = pass.length() > 0 ? "private" : "public";
            r.password = pass;
            state.rooms.put(name.toLowerCase(), r);
        } else if (r.banned.contains(a.login)) {
            info(c, "You are banned from " + r.name + ".");
            return;
        } else if (!r.members.containsKey(a.login)) {
            if (r.password.length() > 0 && !r.password.equals(pass)) {
                send(c, "CHAT|PASS|" + r.name + "|");
                return;
            }
            if (r.members.size() >= r.max) {
                send(c, "CHAT|FULL|" + r.name + "|");
                return;
            }
        }
        Member me = r.members.get(a.login);
        boolean again = me != null;
        if (!again) me = new Member(a.login, a.alias, r.members.isEmpty() && !r.seeded ? "OWNER" : "PARTICIPANT");
        send(c, joinFrame(r, me));
        for (Member m : r.members.values()) {
            if (m != me) send(c, joinFrame(r, m));
        }
        if (r.subject.length() > 0) send(c, "CHAT|SUBJ|" + r.name + "|" + r.subject + "|");
        if (again) return;
        toRoom(r, joinFrame(r, me));
        r.members.put(a.login, me);
        String hello = a.props.get("chatentrancemsg");
        if (hello != null && hello.length() > 0) toRoom(r, "CHAT|RETMSG|" + r.name + "|" + me.alias + "|" + hello + "|0x000000|");
    }

    private void leave(Room r, Account a) {
        Member me = r.members.get(a.login);
        String bye = a.props.get("chatexitmsg");
        if (bye != null && bye.length() > 0) toRoom(r, "CHAT|RETMSG|" + r.name + "|" + me.alias + "|" + bye + "|0x000000|");
        toRoom(r, "CHAT|LEAVE|" + r.name + "|" + me.alias + "|");
        r.members.remove(a.login);
        if (r.members.isEmpty() && !r.seeded) state.rooms.remove(r.name.toLowerCase());
    }

    private void alias(Conn c, Account a, String alias) {
        for (Account x : state.accounts.values()) {
            if (x != a && x.alias.equalsIgnoreCase(alias) || alias.trim().length() == 0) {
                info(c, "The alias " + alias + " is not available.");
                return;
            }
        }
        a.alias = alias;
        send(c, "CHAT|ALIAS|DONE|");
        send(c, "CHAT|CURALIAS|" + alias + "|");
        for (Room r : state.rooms.values()) {
            Member m = r.members.get(a.login);
            if (m == null) continue;
            // rooms know a member by its alias: it leaves under the old one and comes back under the new one
            toRoom(r, "CHAT|LEAVE|" + r.name + "|" + m.alias + "|");
            Member n = new Member(a.login, alias, m.role);
            n.muted = m.muted;
            r.members.put(a.login, n);
            toRoom(r, joinFrame(r, n));
        }
    }

    static String roomRow(Room r) {
        return "CHAT|ROOM|" + r.name + "|" + r.members.size() + "|" + r.max + "|" + r.type + "||";
    }

    static String joinFrame(Room r, Member m) {
        return "CHAT|JOIN|" + r.name + "|" + m.alias + "|" + m.role + "|" + r.type + "|";
    }

    private void toRoom(Room r, String payload) {
        for (Member m : r.members.values()) live(state.accounts.get(m.login), payload);
    }

    static Member member(Room r, String alias) {
        for (Member m : r.members.values()) {
            if (m.alias.equalsIgnoreCase(alias)) return m;
        }
        return null;
    }

    // ---- accounts, ids, state file ----

    Account newAccount(String login, String password, String alias) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        a.alias = alias;
        for (Account x : state.accounts.values()) {
            if (x.alias.equalsIgnoreCase(a.alias)) a.alias = alias + state.accounts.size();
        }
        a.services.addAll(pages.defaultServices());
        Entry bot = new Entry("infobot@infobot." + domain, "infobot"); // its first contact, the TXT Portal bot
        bot.accepted = true;
        a.roster.put(bot.jid, bot);
        state.accounts.put(login, a);
        return a;
    }

    String jid(Account a) {
        return a.login + "@" + domain;
    }

    /** The account behind a jid ("<login>@<domain>[/res]") or a bare login; null for other ids. */
    Account account(String id) {
        String t = bare(id);
        int at = t.indexOf('@');
        if (at >= 0) {
            if (!t.substring(at + 1).equals(domain)) return null;
            t = t.substring(0, at);
        }
        return state.accounts.get(norm(t));
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).trim().toLowerCase();
    }

    static String norm(String login) {
        String t = login.trim().toLowerCase();
        return t.startsWith("+") ? t.substring(1) : t;
    }

    private static String gateway(String svc) {
        String s = svc.toUpperCase();
        return s.equals("GOOGLE") ? "GTALK" : s;
    }

    private String who(Conn c) {
        return c.acc == null ? "-" : c.acc.login;
    }

    static String time() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /** Seeds the accounts of stubs/data/accounts.txt and the rooms of stubs/data/rooms.txt. */
    private void seed() throws IOException {
        for (String[] w : lines("accounts.txt")) {
            newAccount(w[0], w[1], w[2]).email = w[3];
        }
        for (String[] w : lines("accounts.txt")) {
            Account a = state.accounts.get(w[0]);
            for (String other : w[4].split(",")) {
                Account b = state.accounts.get(other.trim());
                if (b != null) {
                    Entry e = new Entry(jid(b), b.alias);
                    e.accepted = true;
                    a.roster.put(e.jid, e);
                }
            }
        }
        for (String[] w : lines("rooms.txt")) {
            Room r = new Room(w[0]);
            r.max = Integer.parseInt(w[1]);
            r.subject = w[2];
            r.seeded = true;
            state.rooms.put(r.name.toLowerCase(), r);
        }
    }

    /** The "|"-separated lines of a data file, comments and blank lines left out. */
    List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        File f = new File(data, name);
        if (!f.isFile()) return out;
        for (String line : Files.readAllLines(f.toPath(), UTF8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) out.add((line + "|||||").split("\\|", -1));
        }
        return out;
    }

    private void load() throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile))) {
            state = (State) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        for (Room r : state.rooms.values()) r.members = new LinkedHashMap<>();
        for (Account a : state.accounts.values()) a.presence = "OFFLINE";
    }

    private void save() {
        if (stateFile == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile))) {
            out.writeObject(state);
        } catch (IOException e) {
            log("could not save the state: " + e);
        }
    }

    // ---- helpers ----

    static byte[] cat(String head, byte[] tail) {
        byte[] h = head.getBytes(UTF8);
        byte[] out = Arrays.copyOf(h, h.length + tail.length);
        System.arraycopy(tail, 0, out, h.length, tail.length);
        return out;
    }

    private static byte[] gzip(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A decimal field, 0 if there is none. */
    static int number(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String printable(byte[] payload) {
        String s = new String(payload, 0, Math.min(payload.length, 300), UTF8).replaceAll("[\\x00-\\x1f\\x7f\\ufffd]", ".");
        return payload.length > 300 ? s + "... (" + payload.length + " bytes)" : s;
    }

    static void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** The fields of one payload: text fields up to "|", binary tails by length. */
    static final class Fields {
        private final byte[] d;
        private int p;

        Fields(byte[] d) {
            this.d = d;
        }

        String next() {
            int end = p;
            while (end < d.length && d[end] != '|') end++;
            String s = new String(d, p, end - p, UTF8);
            p = Math.min(end + 1, d.length);
            return s;
        }

        int nextInt() {
            return number(next());
        }

        /** Free text in last position: everything up to the final "|" (user text is not escaped). */
        String last() {
            int end = d.length;
            if (end > p && d[end - 1] == '|') end--;
            String s = new String(d, p, Math.max(0, end - p), UTF8);
            p = d.length;
            return s;
        }

        byte[] bytes(int n) {
            n = Math.max(0, Math.min(n, d.length - p));
            byte[] out = Arrays.copyOfRange(d, p, p + n);
            p += n;
            if (p < d.length && d[p] == '|') p++;
            return out;
        }

        byte[] rest() {
            return bytes(d.length - p);
        }

        boolean more() {
            return p < d.length;
        }

        int remaining() {
            return d.length - p;
        }
    }
}
