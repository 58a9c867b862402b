/*
 * Connects a messaging client to its server and to the device's SMS stack, translating between
 * pipe-delimited text commands and local state. Outgoing actions are built into strings such as
 * "CHAT|JOIN|room|" and sent through a lazily created Session. Received frames are handed to
 * handlePacket, which reads tokens in order, updates the shared contact registry, conversation
 * store and settings singletons, and then reports to abstract callbacks that a subclass implements
 * for the user interface. The code expects connect, then CONNECTSUCCESS (which supplies the
 * domain), then login or enrollAccount and the roster reply, after which tick can fetch queued
 * service icons. Phone verification sends a random nonce by SMS to the user's own number and waits
 * for it to arrive back on the listening port.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public abstract class MessengerClient implements MessageListener {
    /**
     * Fallback group name: roster entries with an empty group land here, contacts added locally
     * are placed here, and updateGroup removes it from what it sends to the server.
     */
    public static String defaultGroup = "Yehba*";
    /**
     * Server-assigned domain from CONNECTSUCCESS. Bare user names become "user@domain" with it, so
     * login, enrollAccount, addFriend, deleteFriend, editFriend and updateBuddy's same-domain test
     * all depend on that reply having arrived first.
     */
    public String domain;
    /**
     * Own lowercased jid, set by login for the "yb" service and by enrollAccount. It becomes the
     * owner of one-to-one messages created on RETMSG.
     */
    public String jid = "";
    /**
     * Identifier sent as "D3S|CHECKID|...|" as soon as CONNECTSUCCESS arrives; requestSmsLogin
     * sets it to an empty string.
     */
    public String pendingCheck;
    /**
     * Port used both to listen for SMS in openSmsConnection and as the destination port of the
     * verification SMS; handleSms relies on it when it cuts the number out of the sender address.
     */
    public static String smsPort = "50000";
    /**
     * While true, chat-room lines whose sender equals alias are neither stored nor alerted, so the
     * user's own echoed lines are skipped.
     */
    public boolean chatMode;
    public String alias;
    public boolean loggedIn = false;
    /**
     * Static so the SMS listener compares against the same value. Each constructor resets it to
     * empty, and requestSmsLogin replaces it with a non-negative random number.
     */
    public static String nonce;
    /**
     * Number entered for SMS verification; handleSms matches local-form senders against it.
     */
    public String phoneNumber;
    /**
     * Builds the MessageItem objects for received messages; it is dereferenced by the RETMSG, chat
     * RETMSG and SUBJ branches of handlePacket.
     */
    public HomeScreen homeScreen;
    public String defaultTone = "Default.mid";
    public String defaultSound = "Default.mid";
    public String blogAlias = "";
    /**
     * Parsed with Integer.parseInt each time a message alert plays, so it must hold decimal
     * digits.
     */
    public String alertVolume = "50";
    public String chatFontSize = "small";
    public String fontSize = "small";
    public boolean autoReconnect = true;
    /**
     * Gates tick: icons queued in pendingQueue are fetched only while this and rosterLoaded are
     * both true.
     */
    public boolean iconLoadingEnabled = false;
    public boolean showTimestamps = true;
    /**
     * Created on demand by getSession and set to null by closeConnection, so code should reach it
     * through getSession. The byte-counter getters are the exception: they read the field and
     * treat null as "no live session".
     */
    public Session session;
    /**
     * Service icon images keyed by service id. Only loadIcon fills it, and only when it reads an
     * icon from record storage.
     */
    public Hashtable iconCache;
    /**
     * Service ids waiting for an icon. Each YSP LIST reply refills it, and pollQueue drains it one
     * entry per two-second tick bucket.
     */
    public Vector pendingQueue;
    /**
     * Set when the first ROSTER reply is handled so onRosterLoaded fires once per connection;
     * connect, logout and closeConnection clear it.
     */
    public boolean rosterLoaded = false;
    /**
     * Service names reported active by XLOGIN state "1"; getLoginServices creates it lazily.
     */
    public Vector loginServices;
    /**
     * Session counters saved by closeConnection just before the session is dropped, so traffic
     * totals still include the closed session.
     */
    public long storedReceived;
    public long storedSent;
    /**
     * Base amounts that getBytesReceived and getBytesSent add to the session's or the stored
     * counters.
     */
    public long bytesReceived;
    public long bytesSent;
    /**
     * Time of the last icon fetch made by pollQueue; tick compares it with lastTick in two-second
     * buckets.
     */
    public long lastPoll;
    public long lastTick;
    /**
     * Static SMS port connection shared by the listener, sendSms's worker thread, disconnect and
     * closeConnection. It is null until openSmsConnection succeeds.
     */
    public static MessageConnection smsConnection = null;
    /**
     * Text from currentTimestamp, taken when XLOGIN reports SUCCESS.
     */
    public String loginTimestamp;
    public String extra;

    /**
     * Keeps the alias in memory and writes it to the settings store under "alias". Chat packets
     * CURALIAS and JOINED change it through here.
     */
    public final void setAlias(String newAlias) {
        alias = newAlias;
        SettingsStore.getInstance().put("alias", newAlias);
    }

    /**
     * Because closeConnection nulls the field, the first call after a disconnect returns a new
     * Session instance rather than the closed one.
     */
    public final Session getSession() {
        if (session == null) {
            session = new Session();
        }
        return session;
    }

    /**
     * nonce is static, so creating a client wipes any nonce a previous instance was waiting for.
     */
    public MessengerClient() {
        nonce = "";
        iconCache = new Hashtable();
        pendingQueue = new Vector();
    }

    /**
     * Goes through getSession, so calling this creates a session if none exists.
     */
    public final void setPollingMode(boolean polling) {
        getSession().pollingMode = polling;
    }

    /**
     * Decodes one received frame and dispatches on its command token. Each branch reads exactly
     * the tokens its command carries, in order, then updates the registry, stores or settings and
     * calls the matching callback. Parse errors such as a non-numeric count propagate to the
     * caller, except where a branch catches them.
     */
    public final void handlePacket(byte[] data)
            throws Exception {
        // Bytes become text with the platform default charset. GETICON and YBAD still index the
        // original byte array by tokenizer.position.
        String text = new String(data);
        Tokenizer tokenizer = new Tokenizer();
        // Every frame starts with a header token. When the header is not "G" it is simply
        // consumed, and the command is the next token.
        String header = Tokenizer.readUtf8Token(tokenizer, text);
        // "G" marks a compressed payload after the header
        if (header.equals("G")) {
            // Copies the bytes after the header one at a time into a fresh buffer, so GzipDecoder
            // receives only the compressed part. tokenizer.position, the index just past the
            // header, serves as the byte offset.
            ByteArrayInputStream input = new ByteArrayInputStream(data, tokenizer.position, data.length - tokenizer.position);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int index = 0; index < data.length - tokenizer.position; index++) {
                output.write(input.read());
            }

            data = GzipDecoder.decode(output.toByteArray());
            text = new String(data);
            // Reset so the command is read from the start of the decompressed text, which carries
            // no header of its own.
            tokenizer.reset();
            output.close();
            input.close();
        }
        // The do-while(false) block lets a branch stop dispatch with break (login failure, a
        // loaded icon) and still reach the final reset.
        do {
            String command = Tokenizer.readUtf8Token(tokenizer, text);
            if (command.equals("ALIVEACK")) {
                // Keep-alive reply: clears the session's awaitingAck flag.
                getSession().awaitingAck = false;
            } else if (command.equals("CONNECTSUCCESS")) {
                // Stores the domain before anything else, because later jid building uses it. It
                // then clears conversation history and read marks and sends the pending check id.
                domain = Tokenizer.readUtf8Token(tokenizer, text);
                ConversationStore.getInstance().clearConversations();
                ConversationStore.getInstance().clearReadState();
                checkId(pendingCheck);
            } else if (command.equals("ROSTER")) {
                // A full roster replaces the registry. Layout: a group count, then for each group
                // its name and entry count, then five tokens per entry (jid, nickname, status,
                // subscription, trust).
                EntryRegistry.getInstance().clearEntries();
                int groupCount = Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text));
                for (int group = 0; group < groupCount; group++) {
                    String groupName = Tokenizer.readUtf8Token(tokenizer, text);
                    int entryCount = Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text));
                    for (int entry = 0; entry < entryCount; entry++) {
                        String buddyJid = Tokenizer.readUtf8Token(tokenizer, text);
                        String nickname = Tokenizer.readUtf8Token(tokenizer, text);
                        String status = Tokenizer.readUtf8Token(tokenizer, text);
                        String subscription = Tokenizer.readUtf8Token(tokenizer, text);
                        String trustLevel = Tokenizer.readUtf8Token(tokenizer, text);
                        String resource = "";
                        // Splits "user@host/res" into the bare jid "user@host" and the resource
                        // "res".
                        if (buddyJid.indexOf("/") != -1) {
                            resource = buddyJid.substring(buddyJid.indexOf("/") + 1);
                            buddyJid = buddyJid.substring(0, buddyJid.indexOf("/"));
                        }
                        String statusMessage = "";
                        String presence;
                        // Splits "AWAY(at lunch)" into presence "AWAY" and message "at lunch"; the
                        // last character is taken to be the closing parenthesis.
                        if (status.indexOf("(") != -1) {
                            statusMessage = status.substring(status.indexOf("(") + 1, status.length() - 1);
                            presence = status.substring(0, status.indexOf("("));
                        } else {
                            presence = status;
                        }
                        updateBuddy(buddyJid, nickname, status, subscription, groupName, trustLevel, resource);
                        Contact contact = EntryRegistry.getInstance().getEntry(buddyJid);
                        // updateBuddy stored the raw status. When getStatus() still returns
                        // OFFLINE although this entry is online, the status is written again for
                        // the resource in "presence(message)" form.
                        if (!presence.equals("OFFLINE") && contact.getStatus().equals("OFFLINE")) {
                            contact.setResourceStatus(resource, (new StringBuffer()).append(presence).append("(").append(statusMessage)
                                    .append(")").toString());
                        }
                    }
                }

                // Each group is sorted once, after all entries are in, rather than on every
                // insertion.
                for (int index = 0; index < EntryRegistry.getInstance().groupCount(); index++) {
                    EntryRegistry.getInstance().sortGroup(index);
                }

                // onRosterLoaded fires only for the first ROSTER after rosterLoaded was cleared;
                // later full rosters just refresh the registry.
                if (!rosterLoaded) {
                    rosterLoaded = true;
                    onRosterLoaded();
                }
            } else if (command.equals("ONLINEFRIENDS")) {
                // Presence update layout: one skipped token, jid, status, one skipped token.
                Tokenizer.readUtf8Token(tokenizer, text);
                String buddyJid = Tokenizer.readUtf8Token(tokenizer, text);
                String status = Tokenizer.readUtf8Token(tokenizer, text);
                Tokenizer.readUtf8Token(tokenizer, text);
                String resource = "";
                if (buddyJid.indexOf("/") != -1) {
                    resource = buddyJid.substring(buddyJid.indexOf("/") + 1);
                    buddyJid = buddyJid.substring(0, buddyJid.indexOf("/"));
                }
                String statusMessage = "";
                if (status.indexOf("(") != -1) {
                    statusMessage = status.substring(status.indexOf("(") + 1, status.length() - 1);
                    status = status.substring(0, status.indexOf("("));
                }
                Contact contact;
                // Presence for a jid that is not in the registry is ignored, but onRosterUpdated
                // still runs below.
                if ((contact = EntryRegistry.getInstance().getEntry(buddyJid)) != null) {
                    boolean cameOnline = false;
                    // With a resource, the resourceless "" slot is first forced to OFFLINE. The
                    // contact counts as coming online when the resource had no status yet, or when
                    // it was OFFLINE and the new status is not OFFLINE (compared in upper case).
                    if (resource != null && !resource.equals("")) {
                        contact.setResourceStatus("", "OFFLINE");
                        String previousStatus;
                        if ((previousStatus = contact.getStatus(resource)) == null) {
                            cameOnline = true;
                        } else if (previousStatus.equals("OFFLINE") && !status.toUpperCase().equals("OFFLINE")) {
                            cameOnline = true;
                        }
                        contact.setResourceStatus(resource, (new StringBuffer()).append(status).append("(").append(statusMessage).append(")").toString());
                    } else if (!status.equals("OFFLINE")) {
                        if (contact.getStatus().equals("OFFLINE")) {
                            cameOnline = true;
                        }
                        contact.setResourceStatus("", (new StringBuffer()).append(status).append("(").append(statusMessage).append(")").toString());
                    } else if (status.equals("OFFLINE") && !contact.getStatus().equals("OFFLINE")) {
                        contact.setResourceStatus("", "OFFLINE");
                    }

                    if (buddyJid.indexOf("/") != -1 && contact.getStatus().equals("OFFLINE")) {
                        EntryRegistry.getInstance().addToGroup(EntryRegistry.getInstance().indexOfGroup("My Resources"), contact.jid);
                        EntryRegistry.getInstance().removeEntryByName(buddyJid);
                    }
                    String[] groupNames;
                    // Re-sorts every group that contains this contact, so each group's order
                    // reflects the changed status.
                    if ((groupNames = EntryRegistry.getInstance().getGroupNames(buddyJid)) != null) {
                        for (int index = 0; index < groupNames.length; index++) {
                            EntryRegistry.getInstance().sortGroup(EntryRegistry.getInstance().indexOfGroup(groupNames[index]));
                        }
                    }
                    if (cameOnline) {
                        String displayName;
                        // The announcement uses the nickname, or the part of the jid before "@"
                        // when the nickname is empty: "joe@host" gives "joe is now online.". It is
                        // sent only once loggedIn is true.
                        if ((displayName = contact.nickname).length() == 0) {
                            displayName = contact.jid.substring(0, contact.jid.indexOf("@"));
                        }
                        // Text and background colours are passed to onChatEvent as hex strings.
                        String foreground = "0x000000";
                        String background = "0xBBC9DC";
                        if (loggedIn) {
                            onChatEvent((new StringBuffer()).append(displayName).append(" is now online.").toString(), foreground, background, false);
                        }
                    }
                }
                onRosterUpdated();
            } else if (command.equals("SUBREQ")) {
                String requester;
                // The requester is lowercased and stripped of any resource before the callback;
                // the next token is the request message.
                if ((requester = Tokenizer.readUtf8Token(tokenizer, text).toLowerCase()).indexOf("/") != -1) {
                    requester = requester.substring(0, requester.indexOf("/"));
                }
                onSubscriptionRequest(requester, Tokenizer.readUtf8Token(tokenizer, text));
            } else if (command.equals("SENDMSG")) {
                String kind;
                if ((kind = Tokenizer.readUtf8Token(tokenizer, text)).equals("INFO")) {
                    String info;
                    // A login failure ends dispatch here. One fixed informational text is dropped,
                    // and every other INFO text is shown as a notice.
                    if ((info = Tokenizer.readUtf8Token(tokenizer, text)).equals("Login Failed!")) {
                        onLoginFailed();
                        break;
                    }
                    if (!info.equals("You are not subscribe to any services.")) {
                        showNotice(info);
                    }
                } else if (kind.equals("BUZZ")) {
                    onBuzz(Tokenizer.readUtf8Token(tokenizer, text));
                }
            } else if (command.equals("RETMSG")) {
                // Any exception in this branch, such as a non-numeric alertVolume or a null
                // homeScreen, is printed and does not leave handlePacket.
                try {
                    String kind;
                    // Only the CHAT kind is handled. Layout: skipped, sender, skipped, message,
                    // skipped.
                    if ((kind = Tokenizer.readUtf8Token(tokenizer, text)).equals("CHAT")) {
                        Tokenizer.readUtf8Token(tokenizer, text);
                        String sender = Tokenizer.readUtf8Token(tokenizer, text);
                        Tokenizer.readUtf8Token(tokenizer, text);
                        String message = Tokenizer.readUtf8Token(tokenizer, text).trim();
                        Tokenizer.readUtf8Token(tokenizer, text);
                        // Arrival time is the local hour and minute without zero padding, so 9:05
                        // is stored as "9:5".
                        String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
                        if (sender.indexOf("/") != -1) {
                            sender = sender.substring(0, sender.indexOf("/"));
                        }
                        // The own jid is the owner and the bare sender is the peer. The message is
                        // stored, reported, then alerted.
                        MessageItem item = homeScreen.createMessage(jid, sender, message, (new StringBuffer()).append(hour).append(":").append(minute).toString(), true, "");
                        ConversationStore.getInstance().addMessage(item);
                        onMessageReceived(sender, message);
                        AlertSound.getInstance().playAlert(Integer.parseInt(alertVolume), true);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (command.equals("CHANGEHOST")) {
                String host = Tokenizer.readUtf8Token(tokenizer, text);
                // The new host is only persisted; the current session keeps its connection.
                SettingsStore.getInstance().put("host", host);
            } else if (command.equals("CHANGEPORT")) {
                // The port token is consumed and discarded.
                Tokenizer.readUtf8Token(tokenizer, text);
            } else if (command.equals("ROSTERGROUP")) {
                // Group contents are replaced: the existing group is deleted by index before its
                // entries are read again.
                String groupName = Tokenizer.readUtf8Token(tokenizer, text);
                EntryRegistry registry = EntryRegistry.getInstance();
                registry.deleteGroup(registry.indexOfGroup(groupName));
                int entryCount = 0;
                // A missing or non-numeric count is treated as zero, which leaves the group
                // deleted with nothing added.
                try {
                    entryCount = Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text));
                } catch (NumberFormatException exception) {
                }
                // Entries sent under an empty name go to defaultGroup, matching what updateBuddy
                // does, so the sort below finds the same group.
                if (entryCount > 0 && groupName.equals("")) {
                    groupName = defaultGroup;
                }
                for (int entry = 0; entry < entryCount; entry++) {
                    String buddyJid = Tokenizer.readUtf8Token(tokenizer, text);
                    String nickname = Tokenizer.readUtf8Token(tokenizer, text);
                    String status = Tokenizer.readUtf8Token(tokenizer, text);
                    String subscription = Tokenizer.readUtf8Token(tokenizer, text);
                    String trustLevel = Tokenizer.readUtf8Token(tokenizer, text);
                    String resource = "";
                    if (buddyJid.indexOf("/") != -1) {
                        resource = buddyJid.substring(buddyJid.indexOf("/") + 1);
                        buddyJid = buddyJid.substring(0, buddyJid.indexOf("/"));
                    }
                    updateBuddy(buddyJid, nickname, status, subscription, groupName, trustLevel, resource);
                    // Contacts now placed in this group are taken out of the "Others" group.
                    registry.removeEntryFromGroup("Others", buddyJid);
                    String statusMessage = "";
                    String presence;
                    if (status.indexOf("(") != -1) {
                        statusMessage = status.substring(status.indexOf("(") + 1, status.length() - 1);
                        presence = status.substring(0, status.indexOf("("));
                    } else {
                        presence = status;
                    }
                    Contact contact = registry.getEntry(buddyJid);
                    if (!presence.equals("OFFLINE") && contact.getStatus().equals("OFFLINE")) {
                        contact.setResourceStatus(resource, (new StringBuffer()).append(presence).append("(").append(statusMessage).append(")").toString());
                    }
                }

                // Sorts only when entries were added; with zero entries the group no longer
                // exists.
                if (entryCount != 0) {
                    registry.sortGroup(registry.indexOfGroup(groupName));
                }
                onRosterUpdated();
            } else if (command.equals("LOGOUT")) {
                // Server-initiated logout: the SMS port and the session are closed before the UI
                // is told.
                closeConnection();
                onLogout();
            } else if (command.equals("QUERY")) {
                String queryKey = Tokenizer.readUtf8Token(tokenizer, text);
                String queryTitle = Tokenizer.readUtf8Token(tokenizer, text);
                String queryText = Tokenizer.readUtf8Token(tokenizer, text);
                // The type is uppercased and matched by prefix. TEXT and NONE read an input kind
                // and map it to a TextField constraint. YESNO passes no options. DROP reads a
                // count followed by that many options. Any other type is ignored. Non-text queries
                // pass constraints -1.
                String queryType = Tokenizer.readUtf8Token(tokenizer, text).toUpperCase();
                if (!queryType.startsWith("TEXT") && !queryType.startsWith("NONE")) {
                    if (queryType.startsWith("YESNO")) {
                        onQueryResult(queryKey, queryTitle, queryText, queryType, null, -1);
                    } else if (queryType.startsWith("DROP")) {
                        String[] options = new String[Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text))];
                        for (int index = 0; index < options.length; index++) {
                            options[index] = Tokenizer.readUtf8Token(tokenizer, text);
                        }

                        onQueryResult(queryKey, queryTitle, queryText, queryType, options, -1);
                    }
                } else {
                    String inputKind = Tokenizer.readUtf8Token(tokenizer, text).toLowerCase();
                    // text field constraints: password, e-mail, numeric, phone number
                    int constraints = 0;
                    if (inputKind.startsWith("pass")) {
                        constraints = TextField.PASSWORD;
                    } else if (inputKind.startsWith("email")) {
                        constraints = TextField.EMAILADDR;
                    } else if (inputKind.startsWith("numeric")) {
                        constraints = TextField.NUMERIC;
                    } else if (inputKind.startsWith("mobile")) {
                        constraints = TextField.PHONENUMBER;
                    }
                    onQueryResult(queryKey, queryTitle, queryText, queryType, null, constraints);
                }
            } else if (command.equals("D3S")) {
                String action;
                if ((action = Tokenizer.readUtf8Token(tokenizer, text)).equals("CHECKID")) {
                    // "O" as the result token means the id check passed; any other value counts as
                    // failed.
                    if (Tokenizer.readUtf8Token(tokenizer, text).equals("O")) {
                        onCheckIdOk();
                    } else {
                        onCheckIdFailed();
                    }
                } else if (action.equals("QUERY")) {
                    showPrompt(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("SHOWIMG")) {
                    onShowImage(Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("SHOWFLASH")) {
                    // Flash message, foreground colour and background colour, shown with the flash
                    // flag set.
                    onChatEvent(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text), true);
                } else if (action.equals("CONTACT")) {
                    // Sets the trust level of a registry entry after reducing the jid to its bare
                    // form. The entry must already exist.
                    if (Tokenizer.readUtf8Token(tokenizer, text).equals("TRUSTED")) {
                        String contactJid = Tokenizer.readUtf8Token(tokenizer, text);
                        String trustLevel = Tokenizer.readUtf8Token(tokenizer, text);
                        if (contactJid.indexOf("/") != -1) {
                            contactJid = contactJid.substring(0, contactJid.indexOf("/"));
                        }
                        EntryRegistry registry = EntryRegistry.getInstance();
                        registry.getEntry(contactJid).trustLevel = trustLevel;
                    }
                }
            } else if (command.equals("XLOGIN")) {
                String service;
                // The first token is either "SUCCESS" or a service name; SUCCESS marks the user
                // logged in and stamps loginTimestamp. The second token is a state: "1" records
                // the first token as an active service without duplicates, and "2" removes it.
                // onStatus receives the state in every case.
                if ((service = Tokenizer.readUtf8Token(tokenizer, text)).equals("SUCCESS")) {
                    loggedIn = true;
                    onLoginState(true);
                    loginTimestamp = currentTimestamp();
                }
                String state;
                if ((state = Tokenizer.readUtf8Token(tokenizer, text)).equals("1")) {
                    if (!getLoginServices().contains(service)) {
                        getLoginServices().addElement(service);
                    }
                } else if (state.equals("2")) {
                    getLoginServices().removeElement(service);
                }
                onStatus(state);
            } else if (command.equals("SENDFILE")) {
                // Only COMPLETE is acted on: it ends any pending query wait and shows a notice.
                if (Tokenizer.readUtf8Token(tokenizer, text).equals("COMPLETE")) {
                    onQueryDone();
                    showNotice("Sending file complete");
                }
            } else if (command.equals("ALBUM")) {
                if (Tokenizer.readUtf8Token(tokenizer, text).equals("SHARE")) {
                    String owner = Tokenizer.readUtf8Token(tokenizer, text);
                    String fileId = Tokenizer.readUtf8Token(tokenizer, text);
                    // A share notice needs both a non-empty owner and a non-empty file id.
                    if (!"".equals(owner) && !"".equals(fileId)) {
                        onFileNotify(owner, fileId);
                    }
                }
            } else if (command.equals("RETFILE")) {
                if (Tokenizer.readUtf8Token(tokenizer, text).equals("NOTIFY")) {
                    String owner = Tokenizer.readUtf8Token(tokenizer, text);
                    // The two tokens between the owner and the file id are skipped.
                    Tokenizer.readUtf8Token(tokenizer, text);
                    Tokenizer.readUtf8Token(tokenizer, text);
                    onFileNotify(owner, Tokenizer.readUtf8Token(tokenizer, text));
                }
            } else if (command.equals("YSP")) {
                String action;
                if ((action = Tokenizer.readUtf8Token(tokenizer, text)).equals("GET")) {
                    // The length token is parsed, but its value is not used. The position after it
                    // marks the start of the XML. Reading one more token does not limit the
                    // result, because the substring runs to the end of the text.
                    if (Tokenizer.readUtf8Token(tokenizer, text).equals("XML")) {
                        Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text));
                        int start = tokenizer.position;
                        Tokenizer.readUtf8Token(tokenizer, text);
                        onServiceXml(text.substring(start, text.length()));
                    }
                } else if (action.equals("GETICON")) {
                    String serviceId = Tokenizer.readUtf8Token(tokenizer, text);
                    String format = Tokenizer.readUtf8Token(tokenizer, text);
                    // Raw icon bytes run from the current position to the end of the frame. They
                    // are decoded, saved to record storage under the service id with type 'I',
                    // then reported.
                    int offset = tokenizer.position;
                    if (format.equals("RAW")) {
                        try {
                            ByteArrayOutputStream iconBytes;
                            (iconBytes = new ByteArrayOutputStream()).write(data, offset, data.length - offset);
                            Image icon;
                            if ((icon = Image.createImage(iconBytes.toByteArray(), 0, iconBytes.size())) != null) {
                                RmsStore.getInstance().saveEntry("serviceSettings", serviceId, iconBytes.toByteArray(), 'I');
                                onIconLoaded(serviceId, icon);
                            }
                            // break skips the null notification below. A decode failure or a
                            // non-RAW format falls through to onIconLoaded with null.
                            break;
                        } catch (IllegalArgumentException exception) {
                            exception.printStackTrace();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    onIconLoaded(serviceId, null);
                } else if (action.equals("LIST")) {
                    // A new list replaces the icon queue. Each listed service is reported and its
                    // id queued, so tick can fetch the icons one at a time.
                    onYspListed();
                    pendingQueue.removeAllElements();
                    int serviceCount = Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text));
                    for (int index = 0; index < serviceCount; index++) {
                        String serviceId = Tokenizer.readUtf8Token(tokenizer, text);
                        String name = Tokenizer.readUtf8Token(tokenizer, text);
                        String description = Tokenizer.readUtf8Token(tokenizer, text);
                        String state = Tokenizer.readUtf8Token(tokenizer, text);
                        onServiceListed(serviceId, name, description, state);
                        pendingQueue.addElement(serviceId);
                    }
                }
            } else if (command.equals("BLOG")) {
                String action;
                if ((action = Tokenizer.readUtf8Token(tokenizer, text)).equals("GETALIAS")) {
                    String value;
                    // The literal text "null" means no alias exists, and the user is prompted to
                    // create one. An empty value leaves blogAlias unchanged.
                    if ((value = Tokenizer.readUtf8Token(tokenizer, text)).equals("null")) {
                        showPrompt("alias", "Create Your blog Alias");
                    } else if (!value.equals("")) {
                        blogAlias = value;
                        SettingsStore.getInstance().put("blogAlias", value);
                    }
                } else if (action.equals("CHECKALIAS")) {
                    // "0" means the requested alias is taken; any other reply is silent.
                    if (Tokenizer.readUtf8Token(tokenizer, text).equals("0")) {
                        showPrompt("alias", "Alias has already been taken.");
                    }
                }
            } else if (command.equals("CHAT")) {
                String action;
                if ((action = Tokenizer.readUtf8Token(tokenizer, text)).equals("KICK")) {
                    onChatKick(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("CURALIAS")) {
                    setAlias(Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("JOIN")) {
                    onChatJoin(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("JOINED")) {
                    Tokenizer.readUtf8Token(tokenizer, text);
                    String joinedAlias = Tokenizer.readUtf8Token(tokenizer, text);
                    // The alias from the join reply wins; setAlias also persists it.
                    if (!alias.equals(joinedAlias)) {
                        setAlias(joinedAlias);
                    }
                } else if (action.equals("INVITE")) {
                    onChatInvite(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("RETMSG")) {
                    String room = Tokenizer.readUtf8Token(tokenizer, text);
                    String sender = Tokenizer.readUtf8Token(tokenizer, text);
                    String message = Tokenizer.readUtf8Token(tokenizer, text);
                    String font = Tokenizer.readUtf8Token(tokenizer, text);
                    // The item is created before the null check on sender, so createMessage
                    // receives the token as read.
                    MessageItem item = homeScreen.createMessage("", sender, message, "", false, font);
                    if (sender == null) {
                        sender = "";
                    }
                    // Own lines are skipped only while chatMode is on. Everything else is stored
                    // under the room and alerted, and onChatUpdated runs either way.
                    if (!sender.equals(alias) || !chatMode) {
                        ConversationStore.getInstance().addTopicMessage(room, item);
                        AlertSound.getInstance().playAlert(Integer.parseInt(alertVolume), false);
                    }
                    onChatUpdated();
                } else if (action.equals("LEAVE")) {
                    onChatLeave(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("ROOM")) {
                    // Room name, two counts parsed with Integer.parseInt (a bad value throws out
                    // of handlePacket), then the description.
                    onChatRoom(Tokenizer.readUtf8Token(tokenizer, text), Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text)), Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text)), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("PASS")) {
                    onRoomPassword(Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("FULL")) {
                    Tokenizer.readUtf8Token(tokenizer, text);
                } else if (action.equals("QUERY")) {
                    // One token is skipped, then the prompt text is passed on; onQueryDone
                    // follows.
                    Tokenizer.readUtf8Token(tokenizer, text);
                    onAliasQuery(Tokenizer.readUtf8Token(tokenizer, text));
                    onQueryDone();
                } else if (action.equals("SUBJ")) {
                    String room = Tokenizer.readUtf8Token(tokenizer, text);
                    String subject = Tokenizer.readUtf8Token(tokenizer, text);
                    // The subject is stored as a message from "MOTD" and also set as the topic's
                    // text. getTopic must return a topic for the room.
                    MessageItem item = homeScreen.createMessage("", "MOTD", subject, "", false, "0x000000");
                    ConversationStore.getInstance().addTopicMessage(room, item);
                    ConversationStore.getInstance().getTopic(room).text = subject;
                    onChatUpdated();
                } else if (action.equals("SEARCH")) {
                    // "-1" means no room matched; other replies are silent.
                    if (Tokenizer.readUtf8Token(tokenizer, text).equals("-1")) {
                        showNotice("No room found");
                    }
                } else if (action.equals("SUBREQ")) {
                    onChatSubRequest(Tokenizer.readUtf8Token(tokenizer, text), Tokenizer.readUtf8Token(tokenizer, text));
                } else if (action.equals("MUTE")) {
                    String room = Tokenizer.readUtf8Token(tokenizer, text);
                    String user = Tokenizer.readUtf8Token(tokenizer, text);
                    // Updates only the local mute flag for that user in the room's topic.
                    ConversationStore.getInstance().getTopic(room).setMuted(user, true);
                } else if (action.equals("UNMUTE")) {
                    String room = Tokenizer.readUtf8Token(tokenizer, text);
                    String user = Tokenizer.readUtf8Token(tokenizer, text);
                    ConversationStore.getInstance().getTopic(room).setMuted(user, false);
                }
            } else if (command.equals("YBRESET")) {
                onReset();
            } else if (command.equals("YBAD")) {
                if (Tokenizer.readUtf8Token(tokenizer, text).equals("IMAGE")) {
                    String imageName = Tokenizer.readUtf8Token(tokenizer, text);
                    // Image bytes are copied straight from the raw frame, from the current
                    // position for the given length.
                    int length = Integer.parseInt(Tokenizer.readUtf8Token(tokenizer, text));
                    ByteArrayOutputStream imageBytes;
                    (imageBytes = new ByteArrayOutputStream()).write(data, tokenizer.position, length);
                    onImageReceived(imageName, imageBytes.toByteArray(), "");
                }
            } else if (command.equals("HTTPLINK")) {
                String url;
                // Only values starting with "http" are passed on.
                if ((url = Tokenizer.readUtf8Token(tokenizer, text)).startsWith("http")) {
                    onHttpLink(url);
                }
            } else {
                // An unrecognised command is ignored: only the tokenizer position changes, and it
                // is reset again after the block.
                tokenizer.reset();
                Tokenizer.readUtf8Token(tokenizer, text);
            }
        } while (false);
        tokenizer.reset();
    }

    /**
     * Lazily creates the vector, so callers never get null.
     */
    public final Vector getLoginServices() {
        if (loginServices == null) {
            loginServices = new Vector();
        }
        return loginServices;
    }

    public abstract void onStatus(String state);

    public abstract void onCheckIdOk();

    public abstract void onCheckIdFailed();

    /**
     * Encodes as UTF-8 and sends only over a connected session. Otherwise the user sees "You are
     * not connected" and the command is dropped, not queued. Send errors are printed and
     * swallowed.
     */
    public final void sendCommand(String command) {
        if (getSession().isConnected()) {
            try {
                getSession().sendFrame(command.getBytes("UTF-8"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return;
        } else {
            showNotice("You are not connected");
            return;
        }
    }

    /**
     * Sends without the connection check that sendCommand makes. System.gc() runs first, ahead of
     * the large file and post frames built by sendFile and uploadPost.
     */
    public final void sendBytes(byte[] packet) {
        System.gc();
        getSession().sendFrame(packet);
    }

    /**
     * Order: polling flag, clear rosterLoaded, give the session a back-reference to this client,
     * connect, then send the polling query. That query goes only when polling is true and passes
     * through sendCommand's connection check.
     */
    public final void connect(String host, int port, boolean polling) {
        setPollingMode(polling);
        rosterLoaded = false;
        getSession().client = this;
        getSession().connect(host, String.valueOf(port), false);
        sendPollingQuery(polling);
    }

    /**
     * Sends the version check "CHECKCON|4.0|" and repeats the polling query for the current mode;
     * the first getSession() makes sure a session exists.
     */
    public final void checkConnection() {
        getSession();
        sendCommand("CHECKCON|4.0|");
        sendPollingQuery(getSession().pollingMode);
    }

    /**
     * Closes only the SMS connection and reports closure. The server session is left open, unlike
     * in closeConnection.
     */
    public final void disconnect() {
        try {
            if (smsConnection != null) {
                smsConnection.close();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        onConnectionClosed();
    }

    /**
     * In polling mode the calling thread sleeps ten seconds after sending LOGOUT, then closes and
     * reports. Otherwise nothing is closed here, and the server's LOGOUT reply is handled in
     * handlePacket. An interrupted sleep skips the close.
     */
    public void logout() {
        rosterLoaded = false;
        sendCommand("LOGOUT|");
        if (getSession().pollingMode) {
            try {
                Thread.sleep(10000L);
                closeConnection();
                onLogout();
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    /**
     * Clears the login state before sending. For service "yb" (case and surrounding spaces
     * ignored) the extra field is sent, the own jid is built from user and domain, and the
     * password is saved. For example, login("yb","User1","pw","x") sends "XLOGIN|yb|User1|pw||x|"
     * and sets jid to "user1@" followed by the domain. Other services send the fields empty after
     * the password.
     */
    public final void login(String service, String user, String password, String extraField) {
        setLoginState(false);
        loggedIn = false;
        if (service.toLowerCase().trim().equals("yb")) {
            sendCommand((new StringBuffer()).append("XLOGIN|").append(service).append("|").append(user).append("|").append(password)
                    .append("||").append(extraField).append("|").toString());
            jid = (new StringBuffer()).append(user).append("@").append(domain).toString();
            jid = jid.toLowerCase();
            ConversationStore.getInstance().localUser = jid;
            SettingsStore.getInstance().put("password", password);
        } else {
            sendCommand((new StringBuffer()).append("XLOGIN|").append(service).append("|").append(user).append("|").append(password)
                    .append("||").toString());
        }
    }

    /**
     * Reports the state through onLoginState.
     */
    private void setLoginState(boolean state) {
        onLoginState(state);
    }

    /**
     * Saves the session's byte counts before disconnecting, then drops the session so getSession
     * makes a new one. rosterLoaded is cleared so the next roster triggers onRosterLoaded again.
     */
    public final void closeConnection() {
        try {
            if (smsConnection != null) {
                smsConnection.close();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        rosterLoaded = false;
        if (getSession() != null) {
            storedReceived = getSession().bytesReceived;
            storedSent = getSession().bytesSent;
            getSession().disconnect();
            session = null;
        }
    }

    public abstract void onLogout();

    public abstract void onConnectionClosed();

    public abstract void showNotice(String notice);

    public abstract void onBuzz(String sender);

    /**
     * Fetches at most one queued icon per two-second bucket. With lastPoll 3999 (bucket 1), a call
     * at 4000 (bucket 2) fetches; a later call at 5999 is still bucket 2 and does nothing.
     */
    public final void tick() {
        if (rosterLoaded && iconLoadingEnabled) {
            lastTick = System.currentTimeMillis();
            if (lastTick / 2000L > lastPoll / 2000L) {
                pollQueue(lastTick);
            }
        }
    }

    /**
     * Takes the oldest queued id. An empty queue leaves lastPoll unchanged, so the next tick tries
     * again; passing -1 also leaves it unchanged.
     */
    private void pollQueue(long now) {
        if (!pendingQueue.isEmpty()) {
            loadIcon((String) pendingQueue.elementAt(0));
            pendingQueue.removeElementAt(0);
            if (now != -1L) {
                lastPoll = now;
            }
        }
    }

    /**
     * Merges one roster entry. A contact on the server's domain with trust "0" or "1" and no
     * nickname gets "unknown" plus up to four characters before "@": "abcdef@dom" gives
     * "unknowncdef". A contact from another domain defaults its nickname to the local part and is
     * forced to trust "3". New jids are added; known ones are updated field by field, skipping
     * nulls. Finally the contact is placed in groupName, with empty becoming defaultGroup.
     */
    private void updateBuddy(String buddyJid, String nickname, String status, String subscription, String groupName, String trustLevel,
                             String resource) {
        EntryRegistry registry = EntryRegistry.getInstance();
        String domainSuffix = (new StringBuffer()).append("@").append(domain).toString();
        int atIndex = buddyJid.indexOf("@");
        if (buddyJid.indexOf(domainSuffix) != -1) {
            if ((trustLevel.equals("0") || trustLevel.equals("1")) && nickname.equals("")) {
                nickname = (new StringBuffer()).append("unknown").append(buddyJid.substring(Math.max(0, atIndex - 4), atIndex)).toString();
            }
        } else {
            if ((nickname == null || nickname.trim().equals("")) && atIndex != -1) {
                nickname = buddyJid.substring(0, atIndex);
            }
            trustLevel = "3";
        }
        if (!registry.containsEntry(buddyJid)) {
            registry.addEntry(buddyJid, nickname, status, subscription, null, trustLevel, resource);
        } else {
            Contact contact = registry.getEntry(buddyJid);
            if (nickname != null) {
                contact.nickname = nickname;
            }
            if (status != null) {
                contact.setResourceStatus(resource, status);
            }
            // The subscription value is stored in the contact's group field.
            if (subscription != null) {
                contact.group = subscription;
            }
            if (trustLevel != null) {
                contact.trustLevel = trustLevel;
            }
        }
        if (groupName != null) {
            if (groupName.equals("")) {
                groupName = defaultGroup;
            }
            // The group is created before indexOfGroup is called, so a valid index exists for
            // addToGroup.
            registry.getOrCreateGroup(groupName);
            registry.addToGroup(registry.indexOfGroup(groupName), buddyJid);
        }
    }

    public abstract void onFriendsChanged();

    public abstract void onLoginFailed();

    public abstract void onMessageReceived(String sender, String message);

    /**
     * sendChatMessage("a@b","hi") sends "SENDMSG|CHAT|a@b|hi|".
     */
    public final void sendChatMessage(String recipient, String message) {
        sendCommand((new StringBuffer()).append("SENDMSG|CHAT|").append(recipient).append("|").append(message).append("|").toString());
    }

    public abstract void onRosterUpdated();

    public abstract void onChatEvent(String message, String foreground, String background, boolean flash);

    /**
     * A normal presence is sent as "PRESENCE|AWAY(msg)|". INVISIBLE uses a D3S command and drops
     * the status message.
     */
    public final void sendPresence(String presence, String statusMessage) {
        String command = (new StringBuffer()).append("PRESENCE|").append(presence).append("(").append(statusMessage).append(")").append("|")
                .toString();
        if (presence.equals("INVISIBLE")) {
            command = (new StringBuffer()).append("D3S|PRESENCE|").append(presence).append("|").toString();
        }
        sendCommand(command);
    }

    public abstract void onSubscriptionRequest(String requester, String message);

    public final void addFriend(String friend, String nickname) {
        if (friend != null && friend.length() > 0) {
            String friendJid;
            if (friend.indexOf("@") == -1) {
                friendJid = (new StringBuffer()).append(friend.toLowerCase()).append("@").append(domain).toString();
            } else {
                friendJid = friend.toLowerCase();
            }
            sendCommand((new StringBuffer()).append("ADDFRIEND|").append(friendJid).append("|").append(nickname).append("|").toString());
            if (friendJid.indexOf("@msn.") != -1) {
                EntryRegistry.getInstance().addEntry(friendJid, nickname, "OFFLINE", "to",
                        new String[] {
                                "MSN"
                        }, "0", "");
            } else
                if (friendJid.indexOf("@yahoo.") != -1) {
                    EntryRegistry.getInstance().addEntry(friendJid, nickname, "OFFLINE", "to",
                            new String[] {
                                    "Yahoo!"
                            }, "0", "");
                } else {
                    EntryRegistry.getInstance().addEntry(friendJid, nickname, "OFFLINE", "to",
                            new String[] {
                                    defaultGroup
                            }, "0", "");
                }
            onFriendsChanged();
        }
    }

    /**
     * Sends the approval. An unknown contact is then added locally with subscription "from"; a
     * known one is renamed only when a non-empty nickname is given.
     */
    public final void allowFriend(String friendJid, String nickname) {
        sendCommand((new StringBuffer()).append("ALLOWFRIEND|").append(friendJid).append("|").append(nickname).append("|").toString());
        if (!EntryRegistry.getInstance().containsEntry(friendJid)) {
            EntryRegistry.getInstance().addEntry(friendJid, nickname, "OFFLINE", "from",
                    new String[] {
                            defaultGroup
                    }, "0", "");
        } else
            if (!nickname.equals("")) {
                (EntryRegistry.getInstance().getEntry(friendJid)).nickname = nickname;
            }
        onFriendsChanged();
    }

    /**
     * The command is sent in every case; local removal and onFriendsChanged happen only when the
     * jid is in the registry.
     */
    public final void denyFriend(String friendJid) {
        sendCommand((new StringBuffer()).append("DENYFRIEND|").append(friendJid).append("|").toString());
        if (EntryRegistry.getInstance().containsEntry(friendJid)) {
            EntryRegistry.getInstance().removeEntryByName(friendJid);
            onFriendsChanged();
        }
    }

    /**
     * Sends on a new thread, so a blocking send does not hold the caller. The
     * "wireless.messaging.sms.smsc" property is the feature test, and its absence throws. The
     * thread uses the static smsConnection, so openSmsConnection must have run first; send errors
     * are only printed.
     */
    public static void sendSms(final String messageText, final String destination)
            throws Exception {
        if (System.getProperty("wireless.messaging.sms.smsc") != null) {
            (new Thread() {
                // Captures the destination here and the message text in the initializer block
                // below, for use in run().
                private final String address = destination;
                private final String text;

                public final void run() {
                    String url = (new StringBuffer()).append("sms://").append(address).toString();
                    try {
                        TextMessage textMessage;
                        (textMessage = (TextMessage) MessengerClient.smsConnection.newMessage("text", url)).setPayloadText(text);
                        MessengerClient.smsConnection.send(textMessage);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                {
                    text = messageText;
                }
            }).start();
        } else {
            throw new Exception("Feature not supported");
        }
    }

    public final void deleteFriend(String friendJid) {
        if (friendJid.indexOf("@") == -1) {
            friendJid = (new StringBuffer()).append(friendJid).append("@").append(domain).toString();
        }
        sendCommand((new StringBuffer()).append("DELETEFRIEND|").append(friendJid).append("|").toString());
        EntryRegistry.getInstance().removeEntryByName(friendJid);
        onFriendsChanged();
    }

    /**
     * Renames locally, then re-sorts every group holding the jid: findGroupIndex(jid, n) gives the
     * n-th such group, and -1 ends the loop. The jid must already be in the registry.
     */
    public final void editFriend(String friendJid, String nickname) {
        if (friendJid.indexOf("@") == -1) {
            friendJid = (new StringBuffer()).append(friendJid).append("@").append(domain).toString();
        }
        sendCommand((new StringBuffer()).append("EDITFRIEND|").append(friendJid).append("|").append(nickname).append("|").toString());
        EntryRegistry registry = EntryRegistry.getInstance();
        registry.getEntry(friendJid).nickname = nickname;
        for (int index = 0; registry.findGroupIndex(friendJid, index) != -1; index++) {
            registry.sortGroup(registry.findGroupIndex(friendJid, index));
        }

        onFriendsChanged();
    }

    /**
     * Recipients {"a","b"} with "hi" give "BROADCAST|CHAT|hi|2|a|b|".
     */
    public final void broadcastChat(String[] recipients, String message) {
        String command = (new StringBuffer()).append("BROADCAST|CHAT|").append(message).append("|").append(recipients.length).append("|")
                .toString();
        for (int index = 0; index < recipients.length; index++) {
            command = (new StringBuffer()).append(command).append(recipients[index]).append("|").toString();
        }

        sendCommand(command);
    }

    public final void checkId(String id) {
        sendCommand((new StringBuffer()).append("D3S|CHECKID|").append(id).append("|").toString());
    }

    /**
     * Like login, sets the own jid from user and domain before the request is sent; the fields
     * follow in argument order.
     */
    public final void enrollAccount(String user, String password, String field2, String field3, String field4, String field5, String email,
                                    String appVersion) {
        jid = (new StringBuffer()).append(user).append("@").append(domain).toString();
        jid = jid.toLowerCase();
        ConversationStore.getInstance().localUser = jid;
        sendCommand((new StringBuffer()).append("D3S|ENROLL|").append(user).append("|").append(password).append("|").append(field2)
                .append("|").append(field3).append("|").append(field4).append("|").append(field5).append("|").append(email).append("|")
                .append(appVersion).append("|").toString());
    }

    /**
     * The SMS port is opened first, so the reply can be received. Random longs are drawn until the
     * decimal form has no minus sign, which leaves a digits-only nonce; roughly half of all draws
     * are rejected. The nonce is sent to "number:port" on the user's own number, and handleSms
     * checks it on arrival.
     */
    public final void requestSmsLogin(String number) {
        // the reply comes back on the SMS port, which closeConnection() closes
        openSmsConnection();
        pendingCheck = "";
        phoneNumber = number;
        Random random = new Random();
        do {
            nonce = String.valueOf(random.nextLong());
        } while (nonce.startsWith("-"));
        try {
            sendSms(nonce, (new StringBuffer()).append(number).append(":").append(smsPort).toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Acts only on messages from the client's own SMS connection. Non-text messages are ignored,
     * and receive errors are printed.
     */
    public void notifyIncomingMessage(MessageConnection connection) {
        if (smsConnection == connection) {
            try {
                Message message;
                if ((message = connection.receive()) instanceof TextMessage) {
                    handleSms((TextMessage) message);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    /**
     * Opens a server-mode SMS connection on smsPort and registers this object as its listener.
     * Returns "" on success, otherwise a message for the user; an exception whose text names
     * ClassNotFoundException means the messaging API is absent.
     */
    public final String openSmsConnection() {
        try {
            smsConnection = (MessageConnection) Connector.open((new StringBuffer()).append("sms://:").append(smsPort)
                    .toString());
            smsConnection.setMessageListener(this);
        } catch (IllegalArgumentException exception) {
            return "Device may not support jsr-120. Please email us at support@messenger.example for technical support!";
        } catch (ConnectionNotFoundException exception) {
            return "Device may not support jsr-120. Please email us at support@messenger.example for technical support!";
        } catch (IOException exception) {
            return (new StringBuffer()).append("An error has occured:").append(exception.getMessage())
                    .append(" Please email us at support@messenger.example for technical support!").toString();
        } catch (SecurityException exception) {
            return "Your device has disallowed this applcation to send/recieve SMS Messages please refer to your phone's manual to grant access to SMS messages.";
        } catch (Exception exception) {
            if (exception.toString().indexOf("ClassNotFoundException") != -1) {
                return "Your Device does not support jsr-120. Please email us at support@messenger.example for technical support!";
            }
            exception.printStackTrace();
        }
        return "";
    }

    private void handleSms(TextMessage textMessage) {
        String address = textMessage.getAddress();
        String payload;
        if ((payload = textMessage.getPayloadText()).equals(nonce)) {
            // address has the form "sms://<number>:<port>"
            String sender;
            if ((sender = stripPrefix("+", address.substring(6, address.indexOf((new StringBuffer()).append(":").append(smsPort)
                    .toString())))).startsWith("0")) {
                if (phoneNumber.indexOf(stripPrefix("0", sender)) != -1) {
                    phoneNumber = stripPrefix("+", phoneNumber);
                    onPhoneReply(phoneNumber);
                }
            } else {
                onPhoneReply(sender);
            }
        } else {
            showNotice("Wrong phone Number");
        }
    }

    /**
     * Removes one character per matching prefix, which equals the prefix only for one-character
     * prefixes such as the "+" and "0" used here: stripPrefix("0","00123") gives "123".
     */
    public static String stripPrefix(String prefix, String value) {
        for (; value.startsWith(prefix); value = value.substring(1)) {
        }
        return value;
    }

    public abstract void onPhoneReply(String number);

    public final void changePassword(String oldPassword, String newPassword) {
        sendCommand((new StringBuffer()).append("CHANGEPASS|").append(oldPassword).append("|").append(newPassword).append("|").toString());
    }

    /**
     * Leaves defaultGroup out of what is sent. {"Friends", defaultGroup, "Work"} sends
     * "ROSTERGROUP|UPDCONTACT|jid|2|Friends|Work|" and stores those two groups locally. If no
     * group is left, zero groups are sent and the contact is kept under defaultGroup locally.
     */
    public final void updateGroup(String contactJid, String[] groups) {
        String groupList = "";
        Vector otherGroups = new Vector();
        for (int index = 0; index < groups.length; index++) {
            if (!groups[index].equals(defaultGroup)) {
                groupList = (new StringBuffer()).append(groupList).append(groups[index]).append("|").toString();
                otherGroups.addElement(groups[index]);
            }
        }

        int size = otherGroups.size();
        String command = (new StringBuffer()).append("ROSTERGROUP|UPDCONTACT|").append(contactJid).append("|").append(size).append("|")
                .append(groupList).toString();
        groups = new String[size];
        for (int index = 0; index < size; index++) {
            groups[index] = (String) otherGroups.elementAt(index);
        }

        sendCommand(command);
        if (groups.length > 0) {
            EntryRegistry.getInstance().updateEntryGroups(EntryRegistry.getInstance().getEntry(contactJid), groups);
        } else {
            EntryRegistry.getInstance().updateEntryGroups(EntryRegistry.getInstance().getEntry(contactJid), new String[] {
                    defaultGroup
            });
        }
        onFriendsChanged();
    }

    public abstract void onRosterLoaded();

    public final void logoutUser(String service) {
        sendCommand((new StringBuffer()).append("LOGOUT|").append(service).append("|").toString());
    }

    /**
     * Total is the base counter plus the live session's count, or, when no session exists, plus
     * the count saved by the last closeConnection.
     */
    public final long getBytesReceived() {
        if (session != null) {
            return bytesReceived + session.bytesReceived;
        } else {
            return bytesReceived + storedReceived;
        }
    }

    public final long getBytesSent() {
        if (session != null) {
            return bytesSent + session.bytesSent;
        } else {
            return bytesSent + storedSent;
        }
    }

    public abstract void onChatInvite(String room, String inviter);

    public abstract void onChatUpdated();

    public abstract void onRoomLeft();

    public abstract void onRoomClosed();

    public abstract void showPrompt(String key, String message);

    /**
     * options is non-null only for DROP queries; constraints is -1 unless the query takes text.
     */
    public abstract void onQueryResult(String queryKey, String queryTitle, String queryText, String queryType, String[] options, int constraints);

    public final void sendDebugQuery(String key, String value) {
        sendCommand((new StringBuffer()).append("D3S|QUERY|").append(key).append("|").append(value).append("|").toString());
    }

    public final void sendQuery(String target, String key, String value) {
        sendCommand((new StringBuffer()).append("QUERY|").append(target).append("|").append(key).append("|").append(value).append("|")
                .toString());
    }

    public abstract void onRoomPassword(String room);

    public abstract void onAliasQuery(String prompt);

    public final void chatKick(String room, String user) {
        sendCommand((new StringBuffer()).append("CHAT|KICK|").append(room).append("|").append(user).append("|").toString());
    }

    public final void chatJoin(String room) {
        sendCommand((new StringBuffer()).append("CHAT|JOIN|").append(room).append("|").toString());
    }

    public final void chatJoinWithPass(String room, String password) {
        sendCommand((new StringBuffer()).append("CHAT|JOIN|").append(room).append("|").append(password).append("|").toString());
    }

    /**
     * Room "r" with users "a","b" gives "CHAT|INVITE|r|2|a|b|". An empty list sends nothing.
     */
    public final void chatInvite(String room, Vector users) {
        int size = users.size();
        String command = (new StringBuffer()).append("CHAT|INVITE|").append(room).append("|").append(size).append("|").toString();
        for (int index = 0; index < size; index++) {
            command = (new StringBuffer()).append(command).append((String) users.elementAt(index)).append("|").toString();
        }

        if (size > 0) {
            sendCommand(command);
        }
    }

    public final void setChatSubject(String room, String subject) {
        sendCommand((new StringBuffer()).append("CHAT|SUBJ|").append(room).append("|").append(subject).append("|").toString());
    }

    public final void sendChatMsg(String room, String message) {
        sendCommand((new StringBuffer()).append("CHAT|SENDMSG|").append(room).append("|").append(message).append("|").toString());
    }

    public final void addChatContact(String room, String user) {
        sendCommand((new StringBuffer()).append("CHAT|ADDCON|").append(room).append("|").append(user).append("|").toString());
    }

    public final void banChatUser(String room, String user) {
        sendCommand((new StringBuffer()).append("CHAT|MOD|BAN|").append(room).append("|").append(user).append("|").toString());
    }

    public final void grantChatMod(String room, String user) {
        sendCommand((new StringBuffer()).append("CHAT|MOD|GRANTMOD|").append(room).append("|").append(user).append("|").toString());
    }

    public final void revokeChatMod(String room, String user) {
        sendCommand((new StringBuffer()).append("CHAT|MOD|UNMOD|").append(room).append("|").append(user).append("|").toString());
    }

    public final void rateLetsTalk(String rating) {
        sendCommand((new StringBuffer()).append("LETSTALK|RATE|").append(rating).append("|").toString());
    }

    public final void leaveChat(String room) {
        sendCommand((new StringBuffer()).append("CHAT|LEAVE|").append(room).append("|").toString());
    }

    public final void searchChat(String query) {
        sendCommand((new StringBuffer()).append("CHAT|SEARCH|").append(query).append("|").toString());
    }

    /**
     * Checks the connection first, so a refresh while offline is skipped without the not-connected
     * notice.
     */
    public final void refreshChat(String room) {
        if (getSession().isConnected()) {
            sendCommand((new StringBuffer()).append("CHAT|REFRESH|").append(room).append("|").toString());
        }
    }

    public final void setChatAlias(String newAlias) {
        sendCommand((new StringBuffer()).append("CHAT|ALIAS|").append(newAlias).append("|").toString());
    }

    public final void setMuted(String room, String user, boolean muted) {
        if (muted) {
            sendCommand((new StringBuffer()).append("CHAT|MUTE|").append(room).append("|").append(user).append("|").toString());
        } else {
            sendCommand((new StringBuffer()).append("CHAT|UNMUTE|").append(room).append("|").append(user).append("|").toString());
        }
    }

    /**
     * The answer goes as YES or NO ahead of the room and the user.
     */
    public final void respondSubscription(String room, String user, boolean accepted) {
        if (accepted) {
            sendCommand((new StringBuffer()).append("CHAT|SUBREQ|YES|").append(room).append("|").append(user).append("|").toString());
        } else {
            sendCommand((new StringBuffer()).append("CHAT|SUBREQ|NO|").append(room).append("|").append(user).append("|").toString());
        }
    }

    public abstract void onChatKick(String room, String user, String reason);

    public abstract void onChatJoin(String room, String user, String role, String type);

    public abstract void onChatLeave(String room, String user);

    public abstract void onChatRoom(String room, int users, int capacity, String description);

    public abstract void onChatSubRequest(String room, String user);

    public final void sendPwRet(String value) {
        sendCommand((new StringBuffer()).append("D3S|PWRET|").append(value).append("|").toString());
    }

    public abstract void onSendFileDone();

    public abstract void onQueryDone();

    public abstract void onYspListed();

    public abstract void onServiceListed(String serviceId, String name, String description, String state);

    public abstract void onServiceXml(String xml);

    /**
     * The header "SENDFILE|XFER|to|name|size|" is encoded with the default charset and followed
     * directly by the raw content. size is written as given, not taken from content.length. The
     * frame goes through sendBytes, so there is no connected check.
     */
    public final void sendFile(String recipient, String fileName, int size, byte[] content)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String command = (new StringBuffer()).append("SENDFILE|XFER|").append(recipient).append("|").append(fileName).append("|").append(size)
                .append("|").toString();
        output.write(command.getBytes());
        output.write(content);
        sendBytes(output.toByteArray());
        output.close();
    }

    /**
     * Fields "a=1&b=22", fieldCount 3 and a 10-byte attachment give
     * "YSP|POST|svc|3|3|a=1|4|b=22|10|" followed by the attachment bytes.
     */
    public final void uploadPost(String service, int fieldCount, byte[] attachment, String fields)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The trailing "&" gives the last field a separator, so readToken takes it like the
        // others.
        fields = (new StringBuffer()).append(fields).append("&").toString();
        String packet = (new StringBuffer()).append("YSP|POST|").append(service).append("|").append(fieldCount).append("|").toString();
        Tokenizer tokenizer = new Tokenizer();
        String field = null;
        if (attachment != null) {
            // fieldCount includes the attachment, so one fewer text field is read; the header
            // already holds the original count.
            fieldCount--;
        }
        // each field is sent as "<length>|<value>|"
        for (int index = 0; index < fieldCount; index++) {
            field = Tokenizer.readToken(tokenizer, fields, "&");
            packet = (new StringBuffer()).append(packet).append(field.length()).append("|").toString();
            packet = (new StringBuffer()).append(packet).append(field).append("|").toString();
        }

        if (attachment != null) {
            packet = (new StringBuffer()).append(packet).append(attachment.length).append("|").toString();
        }

        output.write(packet.getBytes());
        if (attachment != null) {
            output.write(attachment);
        }
        sendBytes(output.toByteArray());
        output.close();
    }

    /**
     * Mode 2 deletes the service using the id as given; any other mode adds it with the id
     * lowercased.
     */
    public final void updateYspList(String serviceId, int mode) {
        String command = (new StringBuffer()).append("YSP|ADD|").append(serviceId.toLowerCase()).append("|").toString();
        if (mode == 2) {
            command = (new StringBuffer()).append("YSP|DEL|").append(serviceId).append("|").toString();
        }
        sendCommand(command);
    }

    public final void setTrusted(String contactJid, int trustLevel) {
        sendCommand((new StringBuffer()).append("D3S|CONTACT|TRUSTED|").append(contactJid).append("|").append(trustLevel).append("|")
                .toString());
    }

    public final void requestYspList() {
        sendCommand("YSP|LIST|");
    }

    /**
     * Looks in three places in turn: the memory cache, then record storage (which also fills the
     * cache), then a "YSP|GETICON|id|RAW|" request whose reply reaches the GETICON branch of
     * handlePacket. Decode or storage errors end the call silently, with no callback.
     */
    public final void loadIcon(String serviceId) {
        try {
            if (iconCache.containsKey(serviceId)) {
                onIconLoaded(serviceId, (Image) iconCache.get(serviceId));
                return;
            }
            byte[] stored;
            if ((stored = RmsStore.getInstance().getValue("serviceSettings", serviceId, true)) != null) {
                Image image = Image.createImage(stored, 0, stored.length);
                onIconLoaded(serviceId, image);
                iconCache.put(serviceId, image);
                return;
            } else {
                sendCommand((new StringBuffer()).append("YSP|GETICON|").append(serviceId).append("|RAW|").toString());
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Asks the server directly, bypassing both the memory cache and record storage.
     */
    public void requestIcon(String serviceId) {
        sendCommand((new StringBuffer()).append("YSP|GETICON|").append(serviceId).append("|RAW|").toString());
    }

    public final void requestYsp(String serviceId) {
        sendCommand((new StringBuffer()).append("YSP|GET|").append(serviceId).append("|").toString());
    }

    /**
     * Byte counts are shown as KB by moving the decimal point three places, which divides by 1000:
     * 12345 received bytes show as "12.345 KB".
     */
    public final void showTraffic() {
        long received = getBytesReceived();
        long sent = getBytesSent();
        String receivedText = formatBytes(String.valueOf(received));
        String sentText = formatBytes(String.valueOf(sent));
        String totalText = formatBytes(String.valueOf(received + sent));
        showNotice((new StringBuffer()).append("Received Bytes: ").append(receivedText).append(" KB\nTransmitted Bytes: ").append(sentText)
                .append(" KB\nTotal Bytes: ").append(totalText).append(" KB.").toString());
    }

    // inserts a decimal point three digits from the right (bytes -> KB)
    private static String formatBytes(String bytes) {
        // "12345" gives "12.345", "45" gives "0.045", "0" gives "0.000".
        if (bytes.length() > 3) {
            bytes = (new StringBuffer()).append(bytes.substring(0, bytes.length() - 3)).append(".").append(bytes.substring(bytes.length() - 3))
                    .toString();
        } else
            if (bytes.length() == 1) {
                bytes = (new StringBuffer()).append("0.00").append(bytes).toString();
            } else
                if (bytes.length() == 2) {
                    bytes = (new StringBuffer()).append("0.0").append(bytes).toString();
                } else
                    if (bytes.length() == 3) {
                        bytes = (new StringBuffer()).append("0.").append(bytes).toString();
                    }
        return bytes;
    }

    public abstract void onFileNotify(String owner, String fileId);

    public abstract void onShowImage(String image);

    public abstract void onImageReceived(String imageName, byte[] imageData, String link);

    public final void requestChatList() {
        sendCommand("CHAT|LIST|");
    }

    public final void chatPage(String page) {
        sendCommand((new StringBuffer()).append("CHAT|PAGE|").append(page).append("|").toString());
    }

    /**
     * Sends only while connected, so there is no notice when offline.
     */
    public final void requestDebug() {
        if (getSession().isConnected()) {
            sendCommand("D3S|QUERY|DEBUGGING|");
        }
    }

    /**
     * A null room sends the profile as a D3S command instead of a chat-room command.
     */
    public final void updateProfile(String room, String profile) {
        if (room != null) {
            sendCommand((new StringBuffer()).append("CHAT|PROFILE|").append(room).append("|").append(profile).append("|").toString());
        } else {
            sendCommand((new StringBuffer()).append("D3S|PROFILE|").append(profile).append("|").toString());
        }
    }

    public final void requestBlogAlias(String user) {
        sendCommand((new StringBuffer()).append("BLOG|GETALIAS|").append(user).append("|").toString());
    }

    public final void checkBlogAlias(String candidate) {
        sendCommand((new StringBuffer()).append("BLOG|CHECKALIAS|").append(candidate).append("|").toString());
    }

    /**
     * Sent only when polling is true, so the value in the command is always "true".
     */
    public final void sendPollingQuery(boolean polling) {
        if (polling) {
            sendCommand((new StringBuffer()).append("QUERY|D3S|d3s.connection.polling|").append(polling).append("|").toString());
        }
    }

    public final void retrievePass(String account) {
        sendCommand((new StringBuffer()).append("D3S|RETPASS|").append(account).append("|").toString());
    }

    public final void emailRegister(String email) {
        sendCommand((new StringBuffer()).append("QUERY|EMAILREG|d3s.email.reg|").append(email).append("|").toString());
    }

    public abstract void onReset();

    /**
     * Receives null when the server's icon reply cannot be decoded or does not use the RAW format.
     */
    public abstract void onIconLoaded(String serviceId, Image image);

    public abstract void onDisplayUpdate();

    public final void learnImage(String imageName) {
        sendCommand((new StringBuffer()).append("YBAD|LEARN|").append(imageName).append("|").toString());
    }

    public abstract void onHttpLink(String url);

    /**
     * Format is "day-month-year(hour:minute:second)" with no zero padding. Calendar.MONTH counts
     * from zero, hence the +1.
     */
    public static String currentTimestamp() {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
        String second = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
        return (new StringBuffer()).append(day).append("-").append(month).append("-").append(year).append("(").append(hour)
                .append(":").append(minute).append(":").append(second).append(")").toString();
    }

    public abstract void onLoginState(boolean state);


}
