/*
 * Application side of a bridge connection, shared through getInstance. It turns chat actions into
 * pipe-delimited text commands sent as UTF-8 frames, unpacks incoming frames, and applies the
 * effects of incoming messages to the roster and message stores. The controller field is never
 * assigned here, so it must be set before login, before sending without a connection, and before
 * incoming messages or a disconnect. Ids without '@' get "@" + domain appended before they are
 * sent or stored, so domain must be set first as well.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

public final class YbConnection extends BridgeConnection {

    public String pinCode;
    public int failedLogins;
    public String vibrateLevel;
    public String version = "jyb3.0-beta8d";
    public String domain;
    public String nickname;
    public String volumeLevel;
    private boolean sending = false;
    public boolean wasConnected = false;
    public Vector loggedInProtocols = new Vector();
    public String alias = "";
    public String mobileNumber = "";
    public String[] lastPhotoInfo;
    public String email;
    public String password;
    private boolean reconnecting = false;
    public String blogAlias = "";
    public ImController controller;
    private static YbConnection instance = null;

    public YbConnection() {
    }

    public static YbConnection getInstance() {
        if (null == YbConnection.instance) {
            YbConnection.instance = new YbConnection();
        }

        return YbConnection.instance;
    }

    public final void sendString(String data) {
        try {
            this.sendFrame(data.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a live connection the frame is dropped and the user sees an error alert instead.
     */
    public final void sendFrame(byte[] data) {
        if (super.isConnected()) {
            super.sendFrame(data);
            return;
        }
        onError("You are not connected", 0);
        controller.redraw();
    }

    public final void login(String loginName, String password) {
        controller.showStatusMessage("Logging in");
        this.password = password;
        controller.userId = loginName + "@" + domain;
        MessageStore.getInstance().setOwnId(loginName + "@" + domain);

        this.sendLoginCommand("yb", loginName, password, this.version);
    }

    /**
     * For "yb" the command has an empty field and then the app version, so ("yb","user","pw","v1")
     * gives "XLOGIN|YB|user|pw||v1|"; any other client type sends "XLOGIN|type|user|pw|" with no
     * version.
     */
    public final void sendLoginCommand(String clientType, String loginName, String password, String appVer) {
        String msg;
        if (clientType.equals("yb")) {
            msg = "XLOGIN|YB|"
                    + loginName
                    + "|"
                    + password
                    + "||"
                    + appVer
                    + "|";
        } else {
            msg = "XLOGIN|"
                    + clientType
                    + "|"
                    + loginName
                    + "|"
                    + password
                    + "|";
        }
        this.sendString(msg);
    }

    /**
     * presence indexes the six names, so values outside 0 to 5 throw. setPresence(3, "lunch")
     * sends "PRESENCE|AWAY(lunch)|", while 5 sends "D3S|PRESENCE|INVISIBLE|" and drops the
     * message.
     */
    public final void setPresence(int presence, String msg) {
        String presenceStr[] = {
            "OFFLINE", "AVAILABLE", "CHAT", "AWAY", "DND", "INVISIBLE"};
        String cmd = "PRESENCE|" + presenceStr[presence] + "(" + msg + ")" + "|";
        if (presence == 5) {
            cmd = "D3S|PRESENCE|" + presenceStr[presence] + "|";
        }
        this.sendString(cmd);
    }

    public final void onError(String errMsg, int errType) {
        controller.showAlert("DIALOG", errMsg, errType); // alert
    }

    public final void onDisconnected() {
        controller.redraw();
    }

    public final DelimitedBuffer decodeMessage(byte[] data) {
        DelimitedBuffer b = new DelimitedBuffer();
        b.setData(data); // initialize the buffer
        // Reading the header advances b.position past it; the bytes after it become the payload.
        String header = b.readString();
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data, b.position, data.length - b.position);
            final int len = data.length - b.position;
            final byte[] payload = new byte[len];
            stream.read(payload);
            // Header "G" marks a gzip payload, which is inflated; any other header passes the
            // payload through unchanged before the buffer is reset to its start.
            if (header.equals("G")) {
                b.setData(GzipDecoder.decode(payload));
            } else {
                b.setData(payload);
            }
            b.reset();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.log("Error Creating Packet in YBConnection " + e.toString());
        }

        return b;
    }

    public final void handleIncoming(String fromId, String pattern) {
        // pattern must be an integer. Each unit vibrates for half a second, so "2" gives 1000 ms,
        // and 0 or less skips vibration; vibration errors are ignored.
        int vibrate = Integer.parseInt(pattern);

        if (vibrate > 0) {
            try {
                controller.getDisplay().vibrate((1000 * vibrate) / 2);
            } catch (Exception e) {
            }
        }

        MessageStore.getInstance().markUnread(fromId);

        GraphicsManager gfx = controller.getCanvasManager();
        Contact c = RosterStore.getInstance().getContact(fromId);

        // An unknown sender is added as a placeholder contact in group "Others" with status "<Not
        // in the list>".
        if (null == c) {

            String ymFilter = "@" + domain;
            String[] groups = {
                "Others"
            };
            String nick = "", subscriptionCode = "0", statusText = "<Not in the list>";

            // Senders on the own domain get "unknown" plus up to four characters before '@' and
            // subscription "0": "abcdef@" gives "unknowncdef" and "ab@" gives "unknownab". Other
            // senders get their local part, or the whole id when it has no '@', and subscription
            // "3".
            if (fromId.indexOf(ymFilter) != -1) {
                if (nick.equals("")) {
                    int atIndex = fromId.indexOf("@");
                    nick = "unknown" + fromId.substring(Math.max(0, atIndex - 4), atIndex);
                }
            } else {
                subscriptionCode = "3";
                int atIndex = fromId.indexOf("@");
                if (atIndex != -1) {
                    nick = fromId.substring(0, atIndex);
                } else {
                    nick = fromId;
                }
            }

            RosterStore.getInstance().addContact(fromId, nick, 1, statusText, "", "", "", groups, subscriptionCode);
        }

        // If the chat view is showing this sender's conversation, the unread mark set above is
        // cleared again.
        if (gfx.focusName.equals("ChatCanvas")) {
            ChatCanvas canvas = (ChatCanvas) gfx.getItem("ChatCanvas");
            if (null != canvas) {
                if (fromId.equals(MessageStore.getInstance().conversationAt(canvas.selectedIndex).name)) {
                    MessageStore.getInstance().markRead(fromId);
                }
            }
        }

        ImController.getInstance().updateChatTicker();
    }

    public final void disconnect() {
        super.disconnect();
        controller.redraw();
        // The interruption alert appears only once, since wasConnected is cleared right after;
        // presence is then set to 0 through the controller.
        if (this.wasConnected) {
            this.onError("Connection was interrupted. Please relogin.", 3);
        }
        this.wasConnected = false;
        controller.setPresence(0);
        loggedInProtocols.removeAllElements();
    }

    public final void addFriend(String friendId, String nickname) {
        final String aFriendId;

        // A bare id gets "@" + domain. The contact is added locally to group "YehBA*" only if the
        // roster lacks it, so a repeated add does not add it again locally.
        if (friendId.indexOf("@") == -1) {
            aFriendId = friendId + "@" + domain;
        } else {
            aFriendId = friendId;
        }

        this.sendString("ADDFRIEND|" + aFriendId + "|" + nickname + "|");

        final RosterStore rosterStore = RosterStore.getInstance();

        if (!rosterStore.containsContact(aFriendId)) {
            String[] groups = {"YehBA*"};
            rosterStore.addContact(
                aFriendId, nickname, groups
            );
        }
    }

    public final void editFriend(String friendId, String newNick) {
        final String aFriendId;

        if (friendId.indexOf("@") == -1) {
            aFriendId = friendId + "@" + this.domain;
        } else {
            aFriendId = friendId;
        }

        this.sendString("EDITFRIEND|" + aFriendId + "|" + newNick + "|");

        final RosterStore rosterStore = RosterStore.getInstance();
        // getContact can return null, as handleIncoming checks, so the friend must already be in
        // the roster before this runs.
        final Contact c = rosterStore.getContact(aFriendId);
        c.nickname = newNick;

        int i = 0;
        int gid = 0;

        // Asks for the first, second and later groups holding the contact until -1 comes back, and
        // re-sorts each, since the new nickname can change its place in every group.
        while ((gid = rosterStore.findGroupWithContact(aFriendId, i++)) != -1) {
            rosterStore.sortGroup(gid);
        }
    }

    public final void readLoop() {
        GraphicsManager gfx = controller.getCanvasManager();

        if (gfx.focusName.equals("ChatRoomCanvas")) {
            gfx.getItem(
                "ChatRoomCanvas"
            );
        }
    }

    public final void joinChat(String chatDomain) {
        this.sendString("CHAT|JOIN|" + chatDomain + "|");
    }

    public final void setChatAlias(String alias) {
        this.sendString("CHAT|ALIAS|" + alias + "|");
    }

    public final void verifyYmv(String phoneNumber, String vkey) {
        this.sendString("YMV|VERIFY|" + phoneNumber + "|" + vkey + "|");
    }

    public final void enrollAccount(String imvid, String password, String email, String appVersion) {
        controller.userId = imvid.concat("@").concat(domain);
        controller.userId = controller.userId.toLowerCase();
        MessageStore.getInstance().setOwnId(controller.userId);
        // The fields between the password and the email are sent empty; the stored userId is
        // lowercased, but the imvid in the command is sent as typed.
        this.sendString("D3S|ENROLL|" + imvid + "|" + password + "|||||" + email + "|" + appVersion + "|");
    }

    public final void getWidget(String query) {
        this.sendString("WIDGET|GET|" + query + "|" + GraphicsManager.getInstance().screenWidth + "|" + GraphicsManager.getInstance().screenHeight + "|");
    }

    public final void queryContact(String field, String value) {
        this.sendString("D3S|QUERY|" + field + "|" + value + "|");
    }

    public final void setTrustedContact(String id, int isTrusted) {
        this.sendString("D3S|CONTACT|TRUSTED|" + id + "|" + isTrusted + "|");
    }

    /**
     * The recipient count comes before the ids: two contacts give "BROADCAST|CHAT|msg|2|a|b|".
     */
    public final void broadcastChat(String[] contacts, String message) {
        String msg = "BROADCAST|CHAT|" + message + "|" + contacts.length + "|";

        for (int i = 0; i < contacts.length; i++) {
            msg += contacts[i] + "|";
        }

        this.sendString(msg);
    }

    public final void inviteToChat(String chatDomain, String[] invitees) {
        final int iSize = invitees.length;

        String msg;
        msg = "CHAT|INVITE|"
            + chatDomain
            + "|"
            + iSize
            + "|";

        for (int i = 0; i < iSize; ++i) {
            msg += invitees[i] + "|";
        }

        // Nothing is sent when there are no invitees.
        if (iSize > 0) {
            this.sendString(msg);
        }
    }

    public final void sendPhoto(String recipient, int length, byte[] imgData) throws IOException {
        controller.showStatusMessage("Sending Photo");

        // The file name is "YBJava", then the alias with dots turned into '0', then month
        // (1-based), day, hour, minute and second without zero padding, then ".jpeg".
        String alias = this.alias;
        alias = alias.replace('.', '0');
        String fileName = "YBJava" + alias;
        fileName += (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
        fileName += Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
        fileName += Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "";
        fileName += Calendar.getInstance().get(Calendar.MINUTE) + "";
        fileName += Calendar.getInstance().get(Calendar.SECOND) + "";
        fileName += ".jpeg";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The frame is the text header followed by the raw image bytes; length goes into the
        // header as given and is not compared with imgData.
        bos.write(("SENDFILE|XFER|" + recipient + "|" + fileName + "|" + length + "|").getBytes());
        bos.write(imgData);

        byte[] data = bos.toByteArray();
        System.gc();
        this.sendFrame(data);

        String url = "http://portal.photos.example/PhotoAlbum/Photo?uid=" + this.blogAlias
            + "&file=" + fileName;

        // Keeps the alias, the send time, the album link for this file name and the recipient's
        // display name in a public array.
        this.lastPhotoInfo = new String[4];
        this.lastPhotoInfo[0] = this.alias;
        this.lastPhotoInfo[1] = Calendar.getInstance().getTime().toString();
        this.lastPhotoInfo[2] = url;
        this.lastPhotoInfo[3] = RosterStore.getInstance().getDisplayName(recipient);
        bos.close();
    }
}
