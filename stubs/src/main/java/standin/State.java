/* Stand-in for the YB chat server (stubs/, D10): the state it keeps - accounts, rosters, rooms, files. */
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State implements Serializable {
    private static final long serialVersionUID = 1L;

    final Map<String, Account> accounts = new LinkedHashMap<>(); // by login (the number without "+")
    final Map<String, String> pins = new HashMap<>();             // phone -> PIN issued by YMV|REGISTER
    final Map<String, Room> rooms = new LinkedHashMap<>();        // by lower-case room name
    final Map<String, byte[]> files = new HashMap<>();            // photo file name -> bytes

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String login, password, email = "", alias, blogAlias = "";
        byte[] avatar;
        String avatarHash = "";
        final Map<String, Entry> roster = new LinkedHashMap<>();   // by bare jid
        final Set<String> requests = new LinkedHashSet<>();        // jids asking to add this account
        final Map<String, String> chatRequests = new HashMap<>();  // "room|alias" -> login (CHAT|ADDCON)
        final Map<String, String> props = new HashMap<>();         // D3S|QUERY keys, query answers ...
        final List<String> queue = new ArrayList<>();              // frames kept while offline
        final Set<String> services = new LinkedHashSet<>();
        final List<String> notes = new ArrayList<>();
        final List<String> photos = new ArrayList<>();             // photo URLs sent, received, uploaded
        final List<String> sms = new ArrayList<>();                // TXT portal sends
        int tip;
        transient StandInServer.Conn conn;                               // newest logged-in connection
        transient String presence = "OFFLINE";
        transient boolean invisible;
    }

    static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        String jid, nick;
        final List<String> groups = new ArrayList<>();
        boolean accepted;      // the subscription is mutual
        boolean showsNumber;   // the owner shows its number to this contact

        Entry(String jid, String nick) {
            this.jid = jid;
            this.nick = nick == null ? "" : nick;
        }
    }

    static final class Room implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, type = "public", password = "", subject = "";
        int max = 20;
        boolean seeded;
        final Set<String> banned = new LinkedHashSet<>();                // logins
        transient Map<String, Member> members = new LinkedHashMap<>();  // by login

        Room(String name) {
            this.name = name;
        }
    }

    static final class Member {
        final String login, alias;
        String role;
        boolean muted;

        Member(String login, String alias, String role) {
            this.login = login;
            this.alias = alias;
            this.role = role;
        }
    }
}
