/*
 * Central singleton that owns the application's canvas, its image and sprite tables, a label-keyed
 * cache of form and list pages, and a first-in-first-out queue of pending dialogs. Most show
 * methods set cScreen, reuse or build a BrowserScreen, ChatScreen or PickListScreen, reset its
 * fields, and pass it to canvas.open followed by updateScreenIfShown(0). On confirm or cancel,
 * handleFormSubmit or handleFormCancel dispatches on the page's label, reads items by the fixed
 * positions the matching show method added them in, writes results to AppState and SettingsStore,
 * and moves to the next screen. Dialog answers come back through handleCommand and
 * handleWizardCommand, keyed by the callback string that was given to pushDialog. initialize must
 * run before any show method, because it creates the canvas, the screens table, the image and
 * sprite tables and the dialog queue.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

public final class ChatController {
    /**
     * Set to false by initialize. It picks the username box variant in showLoginForm, and on
     * EXTRACTNUMBER submit it decides between disconnecting and replying with the number directly
     * or requesting an SMS login.
     */
    public boolean isRegistered;
    /**
     * Read by getDisplay, restoreCanvas, showDisplayable, openUrl and every exit path, so it must
     * be assigned before any of them runs.
     */
    public YBMidlet midlet;
    /**
     * Created in initialize and set to null in disposeAll. Every page is shown by passing it to
     * this canvas, so no show method works before initialize or after disposeAll.
     */
    public HomeScreen canvas;
    /**
     * Page cache keyed by the same string that the show methods store in cScreen and in each
     * page's label. putScreen may evict entries, clearScreens keeps only ROSTER, SERVICES and
     * CHATROOM, and disposeAll closes every page and drops the table.
     */
    public Hashtable screens;
    /**
     * Name-to-Image table filled once by initImages and read through getImage. initSprites looks
     * up strip images here, so this table must be filled first.
     */
    public Hashtable images;
    /**
     * Name-to-Sprite table built by initSprites. Each Sprite is a single shared instance whose
     * current frame is changed by the getSpriteIcon overloads.
     */
    public Hashtable sprites;
    public String platform;
    /**
     * Key of the page most recently requested. Show methods assign it before the cache lookup, so
     * the same string serves as cache key and page label.
     */
    public String cScreen;
    /**
     * Scratch reference reused while initSprites builds each sprite; after that method it still
     * points at the last sprite created.
     */
    public Sprite sprite;
    /**
     * Set by showGenericForm and showOptionForm. The GENERICFORM branches of handleFormSubmit and
     * handleFormCancel test its prefix to choose an action, and GENERICFORM1 passes it to
     * sendQuery.
     */
    private String queryType;
    /**
     * Target address remembered by showOptionForm and used as the first argument of sendQuery when
     * a GENERICFORM1 page is submitted.
     */
    private String queryJid;
    /**
     * Input kind remembered by showOptionForm. A value starting with TEXT or NONE gets a text box
     * and DROP gets a combo, and handleFormSubmit uses the same prefixes to pick how it reads the
     * answer.
     */
    private String fieldType;
    /**
     * Mirrored to the SETTINGS_TICKER setting on sound-settings submit, and used to tick the
     * ticker box in showSoundSettings.
     */
    public boolean tickerAlert = true;
    /**
     * Default of 3 matches the value resetSettings writes to setting_speed_ticker; it is replaced
     * by the Ticker Speed spinner on sound-settings submit.
     */
    public int tickerSpeed = 3;
    /**
     * Queue of String[4] records laid out as type, callback, body, extra. pushDialog appends at
     * the tail, peekDialog reads the head and popDialog removes the head.
     */
    private Vector dialogs;
    /**
     * Holds at most five entries; addRecentSearch drops the oldest before adding a sixth.
     */
    public Vector recentSearches;
    /**
     * Holds at most five entries; addRecentRoom drops the oldest before adding a sixth.
     */
    public Vector recentRooms;
    /**
     * Set to true by initialize and again on entry to handleCommand and handleWizardCommand.
     */
    public boolean busy;
    public boolean debugEnabled;
    public String defaultPrefix = "default ";
    /**
     * Photo bytes kept by showCapturePhoto; a call with a null photo leaves the previous bytes in
     * place.
     */
    public byte[] capturedPhoto = null;
    /**
     * The menu arrays below copy these strings when the instance is constructed, so reassigning a
     * label field afterwards leaves every array that already holds it unchanged.
     */
    public String labelLogin = "Login";
    public String labelConnectionSettings = "Connection Settings";
    public String labelExit = "Exit";
    public String labelSettingsCaps = "SETTINGS";
    public String labelCommunicate = "Communicate";
    public String labelMyStatus = "My Status";
    public String labelOtherIm = "Other IM";
    public String labelInviteFriend = "Invite a friend";
    public String labelBroadcast = "Broadcast";
    public String labelContacts = "Contacts";
    public String labelGroups = "Groups";
    public String labelAddContact = "Add Contact";
    public String labelManageContact = "Manage Contact";
    public String labelChatRooms = "Chat Rooms";
    public String labelServices = "Services";
    public String labelSettings = "Settings";
    public String labelAbout = "About";
    public String labelLogout = "Logout";
    public String labelViewProfile = "View Profile";
    public String labelAddContact2 = "Add  Contact";
    public String labelShowMyNumber = "Show My #";
    public String labelChat = "Chat";
    public String labelSms = "SMS";
    public String labelTxtPortal = "TXTPortal";
    public String labelLetsTalk = "Let's Talk";
    public String labelSharePhoto = "Share a Photo";
    public String labelCloseChat = "Close Chat";
    public String labelViewMemberProfile = "View Profile";
    public String labelAvailable = "Available";
    public String labelChatStatus = "CHAT";
    public String labelAway = "Away";
    public String labelDnd = "Do Not Disturb";
    public String labelInvisible = "Invisible to Everyone";
    public String labelDriving = "Driving";
    public String labelCommuting = "Commuting";
    public String labelEating = "Eating";
    public String labelCoffee = "Coffee";
    public String labelMeeting = "Meeting";
    public String labelMovie = "Movie";
    public String labelCustomStatus = "Custom Status";
    public String labelContactInfo = "Contact Info";
    public String labelSetGroup = "Set Group";
    public String labelEditContact = "Edit Contact";
    public String labelPhotoHistory = "Photo-Sharing History";
    public String labelDeleteContact = "Delete Contact";
    public String labelPreferences = "Preferences";
    public String labelShowHideOffline = "Show/Hide Offline";
    public String labelAddIm = "Add IM";
    public String labelEditIm = "Edit IM";
    public String labelDeleteIm = "Delete IM";
    public String labelJoinRoom = "Join Room";
    public String labelCreateRoom = "Create Room";
    public String labelSearch = "Search";
    public String labelChangeAlias = "Change Alias";
    public String labelRefreshList = "Refresh List";
    public String labelListRooms = "List Rooms";
    public String labelEntranceMessage = "Create Entrance Message";
    public String labelExitMessage = "Create Exit Message";
    public String labelViewMembers = "View Members";
    public String labelViewRoomPage = "View RoomPage";
    public String labelInvite = "Invite";
    public String labelLeaveRoom = "Leave Room";
    public String labelFastChat = "Toggle Fast Chat";
    public String labelWhisper = "Whisper";
    public String labelMute = "Mute";
    public String labelUnmute = "UnMute";
    public String labelChangePassword = "Change Password";
    public String labelChangeEmail = "Change Email";
    public String labelSoundSettings = "Alert & Sound Settings";
    public String labelDisplaySettings = "Display & Input Settings";
    public String labelSeparator = "--------------";
    public String labelKick = "KICK";
    public String labelBan = "BAN";
    public String labelGrantModerator = "Grant Moderator";
    public String labelRevokeModerator = "Ungrant moderator";
    public String labelCreateMessage = "Create Message";
    public String labelConversations = "Conversations";
    public String labelSetGroupMenu = "Set Group";
    public String labelAddGroup = "Add Group";
    public String labelChangeSubject = "Change Subject";
    public String labelLaunchService = "Launch Service";
    public String labelAddService = "Add Service";
    public String labelDeleteService = "Delete Service";
    public String labelUpdateService = "Update Service";
    public String labelRefreshServices = "Refresh Service List";
    public String labelDescription = "Description";
    public String labelServiceSettings = "Service Settings";
    public String labelUnread = "Unread";
    public String labelRestoreDefault = "Restore Default";
    public String labelMinimize = "Minimize";
    /**
     * Java rejects an initializer that names a field declared further down by its simple name, so
     * each menu array must stay below every label it lists.
     */
    public String[] connectionMenu = {labelConnectionSettings, labelRestoreDefault};
    public String labelExisting = "Existing";
    public String labelNewImage = "New Image";
    public String[] photoSourceMenu = {labelExisting, labelNewImage, labelPhotoHistory};
    /**
     * Twenty-six names, the same count as the icon indices 0 through 25 that initSmileTable
     * assigns.
     */
    public String[] smileyNames = {"HAPPY", "BIG_SMILE", "SAD", "BLEH", "COOL", "BAD", "ANGRY", "OOH", "WINK", "SKEPTIC",
            "SLEEP", "STRAIGHT_FACE", "NAUGHTY", "LOVE", "LOL", "WHISTLE", "DROOL", "CRY", "EWW", "OMG", "NICE",
            "BLUSH", "KISS", "CLOWN", "ALIEN", "COFFEE"};
    /**
     * Static, unlike the other labels, and therefore referenced through the class name inside
     * settingsMenu.
     */
    public static String labelConsumedBytes = "Consumed Bytes";
    public String[] loginMenu = {labelLogin, labelSettingsCaps, labelExit};
    public String[] createMessageMenu = {labelCreateMessage};
    public String[] mainMenu = {labelCommunicate, labelMyStatus, labelInviteFriend, labelOtherIm, labelAddContact,
            labelManageContact, labelServices, labelSettings, labelMinimize, labelLogout};
    /**
     * Same entries as mainMenu with Unread placed first, so every shared entry sits one position
     * later than in mainMenu; code that maps a selected index to an action must use the array that
     * was shown.
     */
    public String[] mainMenuUnread = {labelUnread, labelCommunicate, labelMyStatus, labelInviteFriend, labelOtherIm,
            labelAddContact, labelManageContact, labelServices, labelSettings, labelMinimize, labelLogout};
    public String[] communicateMenu = {labelChat, labelSms, labelTxtPortal, labelLetsTalk, labelSharePhoto,
            labelBroadcast};
    public String[] contactTabs = {labelContacts, labelGroups};
    public String[] chatMenu = {labelChat, labelCommunicate, labelContactInfo, labelChatRooms, labelCloseChat};
    public String[] statusMenu = {labelAvailable, labelChatStatus, labelAway, labelDnd, labelInvisible, labelDriving,
            labelCommuting, labelEating, labelCoffee, labelMeeting, labelMovie, labelCustomStatus};
    /**
     * Six entries; contactActionMenuWithAdd repeats them with the extra add entry inserted before
     * Edit Contact, which moves Edit Contact and Delete Contact down by one.
     */
    public String[] rosterMenuLabels = {labelViewProfile, labelShowMyNumber, labelContactInfo, labelSetGroup,
            labelEditContact, labelDeleteContact};
    public String[] contactActionMenuWithAdd = {labelViewProfile, labelShowMyNumber, labelContactInfo, labelSetGroup,
            labelAddContact2, labelEditContact, labelDeleteContact};
    public String[] settingsMenu = {labelPreferences, labelConnectionSettings, labelShowHideOffline,
            ChatController.labelConsumedBytes, labelRestoreDefault, labelMinimize, labelAbout};
    public String[] otherImMenu = {labelLogin, labelAddIm, labelEditIm, labelDeleteIm};
    public String[] photoHistoryMenu = {"View", "Delete All"};
    public String[] roomMenu = {labelJoinRoom, labelCreateRoom, labelSearch, labelRefreshList, labelListRooms,
            labelChangeAlias, labelEntranceMessage, labelExitMessage, labelFastChat};
    public String[] chatRoomMenu = {labelChat, labelViewMembers, labelInvite, labelChangeSubject, labelViewRoomPage,
            labelFastChat, labelConversations, labelLeaveRoom};
    public String[] memberMenu = {labelViewMemberProfile, labelWhisper, labelAddContact, labelKick};
    public String[] moderatorMenu = {labelViewMemberProfile, labelWhisper, labelAddContact, labelMute, labelKick,
            labelBan, labelSeparator, labelGrantModerator, labelRevokeModerator};
    public String[] ownerMenu = {labelViewMemberProfile, labelWhisper, labelAddContact, labelMute, labelKick,
            labelBan, labelSeparator, labelGrantModerator, labelRevokeModerator};
    public String[] preferencesMenu = {labelChangeAlias, labelChangePassword, labelChangeEmail, labelSoundSettings,
            labelDisplaySettings, labelOtherIm};
    public String[] groupMenu = {labelSetGroupMenu, labelAddGroup};
    public String[] serviceActionMenu = {labelLaunchService, labelAddService, labelDeleteService, labelUpdateService,
            labelRefreshServices, labelDescription, labelServiceSettings};
    /**
     * Set by showSendSms. On SENDSMS submit, true pushes a confirmation dialog about local carrier
     * rates, and false sends an SMS command as a chat message instead.
     */
    public boolean localRatesSms = true;
    public String pendingText = "";
    /**
     * Gradient endpoints computed once in the constructor through YBMidlet.getGradientColor.
     */
    public int gradientStart;
    public int gradientEnd;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ChatController instance;
    /**
     * Set by showAdDialog. When false, cancelling the ad page saves state and destroys the MIDlet
     * instead of returning to the roster.
     */
    public boolean canGoBack = true;
    /**
     * Entries are String[3] holding sender, a date-time text and a link. loadHistory fills it from
     * the phthis setting, addHistory appends and saveHistory writes it back.
     */
    public Vector photoHistory = new Vector();
    /**
     * Entries are String[2] holding a text shortcut and its icon index as a decimal string, filled
     * by initSmileTable.
     */
    public Vector emoArray;
    /**
     * Room remembered by showChangeSubject so the CHANGESUB submit branch knows which room to set
     * the subject for.
     */
    public String subjectRoom;
    /**
     * Recipient list stored by showCreateMessage and handed to broadcastChat when the
     * CREATEBROADMSG page is submitted.
     */
    public String[] broadRecipients;
    /**
     * Contact type given to showAddContact; the ADDCONTACT submit branch lowercases it to choose
     * how the jid is built.
     */
    public String addContactType;
    /**
     * Full jid kept by showEditContact, because the page shows a stripped or hidden id that cannot
     * be turned back into the jid.
     */
    public String editContactJid;
    /**
     * Profile name at the time the edit page opened; EDITOTHERIM submit finds the account by this
     * name even when the user typed a new name.
     */
    public String editImName;

    /**
     * Only computes the gradient colours and requests a garbage collection; all tables, the canvas
     * and the caches are created later in initialize.
     */
    public ChatController() {
        gradientStart = YBMidlet.getGradientColor(AppConstants.colorPrimary, 0, 250);
        gradientEnd = YBMidlet.getGradientColor(AppConstants.colorWhite, AppConstants.colorSelection, 750);
        System.gc();
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static ChatController getInstance() {
        if (instance == null) instance = new ChatController();
        return instance;
    }

    /**
     * Builds a fresh ad page on every call without caching it. An empty title is replaced by a
     * fixed ad title, while a null title throws at equals. With canback false, Skip exits the app
     * through handleFormCancel; Learn More submits to the ADSPHOTO branch, which passes item 0's
     * url to learnImage.
     */
    public final void showAdDialog(String imageName, Image img, String title, boolean canback) {
        cScreen = "ADSPHOTO";
        BrowserScreen adPage = new BrowserScreen(false);
        if (title.equals(""))
            title = "Acme* Ads";
        adPage.title = title;

        canGoBack = canback;
        IconItem item = new IconItem(img);
        item.centerVertically = true;

        item.alignment = "center";
        item.url = imageName;
        adPage.addItem(item);

        adPage.backLabel = "Skip";
        adPage.secondaryLabel = "Learn More";
        adPage.label = cScreen;
        adPage.showBackground = false;
        adPage.setSelectedIndex(0);
        canvas.open(adPage);
        canvas.updateScreenIfShown(0);
    }

    /**
     * Only records the status in AppState and persists it under PRESENCE and CUSTOMMSG; it sends
     * nothing. The CUSTOMSTATUS submit branch calls sendPresence first and then this method.
     */
    public static void setCurrentStatus(String presence, String status) {
        AppState.getInstance().presenceStatus = presence;
        AppState.getInstance().customMessage = status;
        SettingsStore.getInstance().put("PRESENCE", presence);
        SettingsStore.getInstance().put("CUSTOMMSG", status);
    }

    /**
     * Must run once before any show method. Steps depend on each other: images before sprites,
     * both before the canvas is used, and the smiley table and photo history loaded before
     * AppState receives the canvas.
     */
    public final void initialize() {
        this.screens = new Hashtable();
        this.dialogs = new Vector();
        this.recentRooms = new Vector();
        this.recentSearches = new Vector();
        this.busy = true;
        this.isRegistered = false;
        this.platform = System.getProperty("microedition.platform");
        // microedition.platform may be absent; the empty string keeps the later startsWith checks
        // in minimizeMIDlet and handleWizardCommand from throwing.
        if (this.platform == null)
            this.platform = "";
        String model;
        // A generic j2me platform string is replaced by the device.model property when the device
        // provides one, so vendor prefix checks elsewhere see a more specific name.
        if ((this.platform.equals("j2me")) && ((model = System.getProperty("device.model")) != null))
            this.platform = model;

        // Order matters: initSprites reads strip images through getImage, so the image table has
        // to be filled first. Both guards keep already loaded tables across repeated initialize
        // calls.
        if (this.images == null)
            initImages();
        if (this.sprites == null)
            initSprites();

        this.canvas = new HomeScreen();

        // Any value other than the literal false, including a missing setting since the default is
        // true, leaves useNumKeys at whatever HomeScreen starts with.
        if (SettingsStore.getInstance().getSetting("numerickey", "true").equals(
                "false"))
            this.canvas.useNumKeys = false;

        initSmileTable();
        loadHistory();
        AppState.getInstance().homeScreen = this.canvas;

        this.canvas.setFullScreenMode(true);
    }

    /**
     * Each Sprite cuts one strip image into equal frames of the given width and height. The image
     * names must match keys put by initImages (the status strip is stored as statusicons here); a
     * missing image gives Sprite a null, which throws NullPointerException.
     */
    private void initSprites() {
        if (this.sprites == null)
            this.sprites = new Hashtable();
        this.sprite = new Sprite(getImage("status"), 16, 16);
        this.sprites.put("statusicons", this.sprite);
        this.sprite = new Sprite(getImage("msgChat"), 10, 10);
        this.sprites.put("msgChat", this.sprite);
        this.sprite = new Sprite(getImage("smileys"), 12, 12);
        this.sprites.put("smileys", this.sprite);
        this.sprite = new Sprite(getImage("hourglass"), 20, 20);
        this.sprites.put("hourglass", this.sprite);
        this.sprite = new Sprite(getImage("bots"), 16, 16);
        this.sprites.put("bots", this.sprite);
        this.sprite = new Sprite(getImage("otherIM"), 16, 16);
        this.sprites.put("otherIM", this.sprite);
    }

    /**
     * Fills the table only when it is still null. PackedImages must be initialised before the
     * loadImage calls and released after them; the positions 0 to 7 are bound to the names that
     * getImage and initSprites look up.
     */
    private void initImages() {
        if (this.images == null) {
            this.images = new Hashtable();

            PackedImages.init();
            this.images.put("bots", PackedImages.loadImage(0));
            this.images.put("msgChat", PackedImages.loadImage(1));
            this.images.put("hourglass", PackedImages.loadImage(2));
            this.images.put("otherIM", PackedImages.loadImage(3));
            this.images.put("smileys", PackedImages.loadImage(4));
            this.images.put("status", PackedImages.loadImage(5));
            this.images.put("toplogo", PackedImages.loadImage(6));
            this.images.put("logo", PackedImages.loadImage(7));
            PackedImages.release();

            // These four images are drawn in code rather than loaded from the pack, using
            // tinyArrow and tinyIcon.
            this.images.put("leftarrow", tinyArrow(0x00ff00, false));
            this.images.put("rightarrow", tinyArrow(0x00ff00, true));
            this.images.put("imageIcon", tinyIcon(AppConstants.colorPrimary));
            this.images.put("dirIcon", tinyIcon(AppConstants.colorSelection));
        }
    }

    /**
     * Image.createImage(12, 12) returns a mutable image, so it can be painted; the whole 12 by 12
     * area is filled with colour c, giving a plain square.
     */
    public static Image tinyIcon(int c) {
        Image icon = Image.createImage(12, 12);
        Graphics g = icon.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 12, 12);

        return icon;
    }

    /**
     * The mutable image starts white and only the triangle is painted. With flip true the apex is
     * at (12, 6) so it points right; with flip false the apex is at (0, 6) so it points left.
     */
    private static Image tinyArrow(int c, boolean flip) {
        Image arrow = Image.createImage(12, 12);
        Graphics g = arrow.getGraphics();
        g.setColor(c);
        if (flip)
            g.fillTriangle(0, 0, 0, 12, 12, 6);

        else
            g.fillTriangle(0, 6, 12, 12, 12, 0);

        return arrow;
    }

    /**
     * Returns null for a name that initSprites did not register.
     */
    public final Sprite getSprite(String name) {
        return (Sprite) this.sprites.get(name);
    }

    /**
     * Returns one of the shared sprites with its frame set, so a later call changes the frame of a
     * sprite the caller still holds; draw before calling again. Example: presence AVAILABLE with a
     * jid lacking the own server domain skips every per-network check and returns the otherIM
     * sprite at frame 5; an empty jid returns statusicons at frame 0.
     */
    public final Sprite getSpriteIcon(String presence, String jid) {
        boolean available = false;
        // presence is trimmed before every comparison, so surrounding spaces do not matter; a null
        // presence throws here.
        if (presence.trim().equals("AVAILABLE")) {
            // The network icons further down apply only when the presence is AVAILABLE and the jid
            // is not empty.
            if (!jid.equals(""))
                available = true;
            getSprite("statusicons").setFrame(0);
        } else if (presence.trim().equals("DND"))
            getSprite("statusicons").setFrame(1);
        else if (presence.trim().equals("CHAT"))
            getSprite("statusicons").setFrame(2);
        else if (presence.trim().equals("INVISIBLE"))
            getSprite("statusicons").setFrame(3);
        else if (presence.trim().equals("OFFLINE"))
            getSprite("statusicons").setFrame(4);
        else if ((presence.trim().equals("IDLE")) ||
                (presence.trim().equals("AWAY")))
            getSprite("statusicons").setFrame(5);
        else getSprite("statusicons").setFrame(0);

        // The frame set for this case can still be replaced by the network icon below when the
        // contact is available.
        if (jid.indexOf("textportal.") != -1)
            getSprite("statusicons").setFrame(6);
        else if (jid.indexOf("infobot.im.acme.example") != -1) {
            Sprite bots = getSprite("bots");
            bots.setFrame(0);
            return bots;
        } else if (jid.indexOf("nicole.im.acme.example") != -1) {
            Sprite bots = getSprite("bots");
            bots.setFrame(1);
            return bots;
        } else if (jid.indexOf("chatbot.im.acme.example") != -1) {
            Sprite bots = getSprite("bots");
            bots.setFrame(2);
            return bots;
        }

        // The per-network checks run in order and the first match wins; a jid containing the own
        // server domain that matches none of them falls through to the status sprite.
        if (available) {
            Sprite networkIcon = getSprite("otherIM");
            if (jid.indexOf("@yahoo.im.acme.example") != -1) {
                networkIcon.setFrame(0);
                return networkIcon;
            }
            if (jid.indexOf("@gtalk.im.acme.example") != -1) {
                networkIcon.setFrame(1);
                return networkIcon;
            }
            if (jid.indexOf("@msn.im.acme.example") != -1) {
                networkIcon.setFrame(2);
                return networkIcon;
            }
            if (jid.indexOf("@aim.im.acme.example") != -1) {
                networkIcon.setFrame(4);
                return networkIcon;
            }
            if (jid.indexOf("@icq.im.acme.example") != -1) {
                networkIcon.setFrame(3);
                return networkIcon;
            }
            // contacts outside the own server get the generic foreign-network icon
            if (jid.indexOf("im.acme.example") == -1) {
                networkIcon.setFrame(5);
                return networkIcon;
            }
        }
        // Reached for unavailable contacts and for available contacts on the own server with no
        // network marker.
        return getSprite("statusicons");
    }

    /**
     * Valid emo values run from 0 to one less than the frame sequence length; anything outside,
     * such as -1, returns null without touching the current frame.
     */
    public final Sprite getSpriteIcon(int emo) {
        Sprite smileys = getSprite("smileys");
        if ((emo <= smileys.getFrameSequenceLength() - 1) && (emo >= 0)) {
            smileys.setFrame(emo);
            return getSprite("smileys");
        } else return null;

    }

    /**
     * Clears the list first, so calling it again reloads from storage instead of appending
     * duplicates.
     */
    public final void loadHistory() {
        this.photoHistory.removeAllElements();
        // stored as count!sender!date!link!...
        String historyRaw = SettingsStore.getInstance().getSetting("phthis", "0|");
        Tokenizer tokenized = new Tokenizer();
        String counter = Tokenizer.readToken(tokenized, historyRaw, "!");
        // An empty count leaves the list empty. A count that is not a number makes parseInt throw
        // NumberFormatException, and each entry then consumes exactly three fields.
        if (counter.length() != 0) {
            int counts = Integer.parseInt(counter);
            for (int i = 0; i < counts; i++) {
                String[] details = new String[3];
                details[0] = Tokenizer.readToken(tokenized, historyRaw, "!");
                details[1] = Tokenizer.readToken(tokenized, historyRaw, "!");
                details[2] = Tokenizer.readToken(tokenized, historyRaw, "!");
                this.photoHistory.addElement(details);
            }
        }
    }

    /**
     * The check runs before adding, so the list tops out at eleven: at 10 entries nothing is
     * dropped and the add makes 11; at 11 the oldest is dropped and the add brings it back to 11.
     */
    public final void addHistory(String sender, String link) {
        if (this.photoHistory.size() > 10)
            this.photoHistory.removeElementAt(0);

        StringBuffer sb = new StringBuffer();
        // Calendar.MONTH counts from zero, hence the plus one, so the first month is written as 1.
        sb.append(Calendar.getInstance().get(Calendar.MONTH) + 1);
        sb.append('/');
        sb.append(Calendar.getInstance().get(Calendar.DATE));
        sb.append('/');
        sb.append(Calendar.getInstance().get(Calendar.YEAR));
        sb.append(' ');
        // Hour and minute are written without zero padding, so 9 hours 5 minutes becomes 9:5.
        sb.append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        sb.append(Calendar.getInstance().get(Calendar.MINUTE));

        String[] details = new String[3];
        details[0] = sender;
        details[1] = sb.toString();
        details[2] = link;
        this.photoHistory.addElement(details);
        // Every addition is written straight to storage, so the history survives a restart without
        // a separate save call.
        saveHistory();
    }

    /**
     * Writes the count followed by three fields per entry, each field ending in '!'. Two entries
     * give "2!s1!d1!l1!s2!d2!l2!". A sender or link containing '!' would shift the fields read
     * back by loadHistory.
     */
    private void saveHistory() {
        int size = this.photoHistory.size();

        StringBuffer sb = new StringBuffer();
        sb.append(size);
        sb.append('!');
        for (int i = 0; i < size; i++) {
            String[] details = (String[]) this.photoHistory.elementAt(i);
            sb.append(details[0]);
            sb.append('!');
            sb.append(details[1]);
            sb.append('!');
            sb.append(details[2]);
            sb.append('!');
        }
        SettingsStore.getInstance().put("phthis", sb.toString().trim());
    }

    /**
     * Positions 0 through 25 hold one shortcut per icon index in ascending order; later positions
     * add alternate spellings that reuse those indices.
     */
    private void initSmileTable() {
        this.emoArray = new Vector();
        addSmiley(":-)", 0);
        addSmiley(":-D", 1);
        addSmiley(":-(", 2);
        addSmiley(":P", 3);
        addSmiley("B-)", 4);
        addSmiley(":>", 5);
        addSmiley("X(", 6);
        addSmiley(":-O", 7);
        addSmiley(";-)", 8);
        addSmiley("/-)", 9);
        addSmiley("l-)", 10);
        addSmiley(":-l", 11);
        addSmiley(">:)", 12);
        addSmiley(":X", 13);
        addSmiley(":))", 14);
        addSmiley(":-\"", 15);
        addSmiley("=P~", 16);
        addSmiley(":((", 17);
        addSmiley(":-S", 18);
        addSmiley(":=O", 19);
        addSmiley(";;)", 20);
        addSmiley(":\">", 21);
        addSmiley(":*", 22);
        addSmiley(":O)", 23);
        addSmiley(">>)", 24);
        addSmiley("~o)", 25);
        // From here on the entries are alternates: for example ":-P" at position 35 points to icon
        // 3, the same icon as ":P" at position 3.
        addSmiley(":\"", 15);
        addSmiley(":l", 11);
        addSmiley("l)", 10);
        addSmiley("/)", 9);
        addSmiley(":S", 18);
        addSmiley(":O", 7);
        addSmiley(":-*", 22);
        addSmiley("B)", 4);
        addSmiley("))(", 25);
        addSmiley(":-P", 3);
        addSmiley(":D", 1);
        addSmiley(":->", 5);
        addSmiley("X-(", 6);
        addSmiley(">-)", 24);
        addSmiley(";)", 8);
        addSmiley(":)", 0);
        addSmiley(":(", 2);
        addSmiley("=P-", 16);
    }

    /**
     * The icon index is stored as a decimal string, so callers must parse it back to an int before
     * passing it to getSpriteIcon(int).
     */
    private void addSmiley(String emo, int index) {
        String emoInfo[] = new String[2];
        emoInfo[0] = emo;
        emoInfo[1] = String.valueOf(index);
        emoArray.addElement(emoInfo);
    }

    /**
     * index is a position in emoArray, not an icon index: getSmileyLabel(3) returns ":P", while
     * position 35 returns ":-P" for the same icon. A position outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getSmileyLabel(int index) {
        String emoInfo[] = (String[]) emoArray.elementAt(index);
        return emoInfo[0];
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the smiley table.
     */
    public final String[] getSmileyIconIndex(int index) {
        return (String[]) emoArray.elementAt(index);
    }

    public final Image getImage(String s) {
        return (Image) this.images.get(s);
    }

    /**
     * Returns null for a label with no cached page; the cast fails for a cached object that is not
     * a PageCallback.
     */
    public final PageCallback getScreen(String s) {
        return (PageCallback) screens.get(s);
    }

    public final void setSuspended(boolean suspended) {
        this.canvas.suspended = suspended;
    }

    /**
     * Rebinds the canvas to the MIDlet's Display, restores full-screen mode and restarts it before
     * clearing the suspended flag.
     */
    public final void restoreCanvas() {
        this.canvas.display = Display.getDisplay(midlet);
        this.canvas.setFullScreenMode(true);
        this.canvas.start();
        setSuspended(false);
    }

    /**
     * Hands the display over with a null Displayable and then checks whether the device actually
     * went to the background. If a screen is still current, the app shows an alert, restores the
     * canvas and leaves isMinimized false.
     */
    public final void minimizeMIDlet() {
        showDisplayable(null);
        // Devices whose platform string starts with this vendor prefix are judged by whether the
        // current Displayable is still shown, not by whether one is current.
        if (this.platform.startsWith("Sony")) {
            if (getDisplay().getCurrent().isShown()) {
                pushDialog("ALERT", "", "Your phone  has no minimizing feature", "");
                restoreCanvas();
                YBMidlet.isMinimized = false;
            } else YBMidlet.isMinimized = true;

        } else if (getDisplay().getCurrent() != null) {
            pushDialog("ALERT", "", "Your phone has no minimizing feature", "");
            restoreCanvas();
            YBMidlet.isMinimized = false;
        } else YBMidlet.isMinimized = true;
    }

    /**
     * Stops the canvas before switching. MIDP treats setCurrent(null) as a request to move the
     * application to the background, which minimizeMIDlet relies on.
     */
    public final void showDisplayable(Displayable display) {
        this.canvas.stop();
        Display.getDisplay(midlet).setCurrent(display);
    }

    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    /**
     * The roster page is created once and stored directly in the table, skipping putScreen's
     * eviction; ROSTER is never evicted by putScreen or clearScreens.
     */
    public final void showRoster() {
        this.cScreen = "ROSTER";
        ChatScreen roster = (ChatScreen) screens.get(cScreen);
        if (roster == null) {
            roster = new ChatScreen(cScreen);
            screens.put(cScreen, roster);
        }
        canvas.open(roster);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Same reuse pattern as showRoster, and screenType is set only when the page is first created.
     */
    public final void showChatWin() {
        this.cScreen = "CHAT";
        ChatScreen sc = (ChatScreen) screens.get(this.cScreen);
        if (sc == null) {
            sc = new ChatScreen(this.cScreen);
            sc.screenType = this.cScreen;
            screens.put(this.cScreen, sc);
        }
        canvas.open(sc);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Items are added in this order: 0 username, 1 password, 2 the Remember Password entry, then
     * two buttons. The LOGINFORM submit branch reads positions 0, 1 and 2, so the order must stay
     * in step.
     */
    public final void showLoginForm(String userID) {
        this.cScreen = "LOGINFORM";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.title = "Login";

            if (isRegistered) {
                openPage.addTextBox(
                        "Username", userID, TextField.PHONENUMBER, true, false);
            } else
                openPage.addTextBox("Username",
                        userID, TextField.PHONENUMBER, false, false);
            openPage.addTextBox("Password", "", TextField.PASSWORD, true, false);
            openPage.secondaryLabel = "Login";
            openPage.addKeyValue("", "AutoLogin", "Remember Password", false);
            openPage.addButton(" Login ", "", "get");
            openPage.addText("");
            openPage.addButton(" Forgot Password ", "", "get");
            putScreen(this.cScreen, openPage);
        } else {
            // On reuse only the username, password and enabled flag are reset; the
            // remember-password entry keeps its last state.
            openPage.setItemText(0, userID);
            if (isRegistered)
                openPage.getTextItem(0).enabled = true;
            openPage.setItemText(1, "");
        }
        // Selecting item 1 puts the focus on the password box, since the username is usually
        // prefilled.
        openPage.setSelectedIndex(1);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The combo caption reflects httpPolling only when the page is first built; a cached page
     * keeps the caption it had.
     */
    public final void showConnectionType() {
        this.cScreen = "CONTYPE";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            ComboItem popup = new ComboItem("Connection Type", true);
            popup.addLabel("Socket Connection");
            popup.addLabel("Http Polling");
            popup.caption = "Socket Connection";
            if (AppState.getInstance().httpPolling)
                popup.caption = "Http Polling";

            openPage.title = "Connection Type";
            openPage.addItem(popup);
            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Back";

            putScreen(this.cScreen, openPage);
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The room is stored before the page opens so that CHANGESUB submit knows the target even when
     * a cached page is reused.
     */
    public final void showChangeSubject(String room) {
        this.cScreen = "CHANGESUB";
        subjectRoom = room;
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("New Subject", "", TextField.ANY, true, true);
            openPage.title = "Change Subject";
            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Back";
            putScreen(this.cScreen, openPage);
        } else
            openPage.setItemText(0, "");

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * On reuse the alias box is reset to the passed alias rather than cleared, so the current
     * alias shows as the starting text.
     */
    public final void showChangeAlias(String alias) {
        this.cScreen = "CHANGEALIAS";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("Your Alias", alias, TextField.EMAILADDR, true, true);
            openPage.title = "Set Alias";
            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Back";
            putScreen(this.cScreen, openPage);
        } else
            openPage.setItemText(0, alias);

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    public final void showChangeEmail() {
        this.cScreen = "CHANGEEMAIL";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("Email for Password Retrieval", "", TextField.EMAILADDR, true, true);
            openPage.title = "Change Email";
            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Back";
            putScreen(this.cScreen, openPage);
        } else
            openPage.setItemText(0, "");

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Items: 0 new password, 1 confirm, 2 Remember Password. Only the two text boxes are reset on
     * reuse, so the checkbox keeps the user's last choice rather than AppState.
     */
    public final void showChangePassword() {
        this.cScreen = "CHANGEPASSWORD";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.title = "Password & Email Settings";
            openPage.label = this.cScreen;
            openPage.addTextBox("New Password", "", TextField.ANY, true, false);
            openPage.addTextBox("Confirm Password", "", TextField.ANY, true, false);
            FlaggedItem autoLogin =
                    new FlaggedItem("", "Remember Password");
            if (AppState.getInstance().rememberPassword)
                autoLogin.checked = true;
            else
                autoLogin.checked = false;
            openPage.addItem(autoLogin);
            openPage.title = "Change Password";
            openPage.secondaryLabel = "Change";
            openPage.backLabel = "Cancel";
            putScreen(this.cScreen, openPage);
        } else {
            openPage.setItemText(0, "");
            openPage.setItemText(1, "");
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Builds a fresh page on every call and stores it directly, skipping putScreen's eviction. The
     * prompt text is added before the text box, and targetType is kept in queryType for the submit
     * and cancel handlers.
     */
    public final void showGenericForm(String prompt, String title, String targetType) {
        this.cScreen = "GENERICFORM";
        this.queryType = targetType;
        BrowserScreen openPage = new BrowserScreen(false);
        openPage.label = this.cScreen;
        openPage.title = title;
        openPage.addText(prompt);
        openPage.addTextBox("", "", TextField.ANY, true, true);
        openPage.secondaryLabel = "Set";
        openPage.backLabel = "Cancel";
        screens.put(this.cScreen, openPage);
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * A fresh page every call. For a DROP field, a null list adds no combo at all, and an empty
     * list makes list[0] throw ArrayIndexOutOfBoundsException. Any fieldType not starting with
     * TEXT, NONE or DROP gets only the prompt text.
     */
    public final void showOptionForm(
            String target, String prompt, String title, String extra,
            String fieldType, String[] list, int constraints) {

        this.cScreen = "GENERICFORM1";
        this.queryType = extra;
        this.queryJid = target;
        this.fieldType = fieldType;
        BrowserScreen openPage;
        openPage = new BrowserScreen(false);
        openPage.label = this.cScreen;
        openPage.title = title;
        openPage.addText(prompt);
        if (fieldType.startsWith("TEXT") || fieldType.startsWith("NONE")) {
            openPage.addTextBox("", "", constraints, true, true);
        } else if (fieldType.startsWith("DROP")) {
            ComboItem pop = new ComboItem("", true);
            if (list != null) {
                for (int j = 0; j < list.length; j++)
                    pop.addLabel(list[j]);
                pop.caption = list[0];
                openPage.addItem(pop);
            }
        }
        openPage.secondaryLabel = "Set";
        openPage.backLabel = "Cancel";
        screens.put(this.cScreen, openPage);
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The recipient array is stored after the page is prepared and read again only when
     * CREATEBROADMSG is submitted.
     */
    public final void showCreateMessage(String[] to) {
        this.cScreen = "CREATEBROADMSG";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.title = "Create Message";
            openPage.addTextBox("Message", "", TextField.ANY, true, true);
            openPage.secondaryLabel = "Send";
            openPage.backLabel = "Cancel";
            screens.put(this.cScreen, openPage);
        } else
            openPage.setItemText(0, "");

        broadRecipients = to;
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The page is never stored by this method, so the lookup stays empty unless another path
     * caches it, and the page is rebuilt with current settings on each call.
     */
    public final void showDisplaySettings() {
        this.cScreen = "DISPLAYSETTINGS";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.title = "Display & Input Settings";

            FlaggedItem key =
                    new FlaggedItem("", "use numkeys for input");
            key.checked = canvas.useNumKeys;
            openPage.addItem(key);
            // The font combos exist only on screens wider than 128 pixels with at least 65536
            // colours. The DISPLAYSETTINGS submit branch tests the same condition before reading
            // items 1 and 2, so the two tests must stay identical.
            if ((canvas.getWidth() > 128) &&
                    (getDisplay().numColors() >= 65536)) {
                ComboItem size =
                        new ComboItem("Contact list font Size", true);
                size.addLabel("small");
                size.addLabel("medium");
                size.addLabel("large");
                size.caption = AppState.getInstance().fontSize;
                openPage.addItem(size);
                ComboItem chatSize = new ComboItem("Chat font Size", true);
                chatSize.addLabel("small");
                chatSize.addLabel("medium");
                chatSize.addLabel("large");
                chatSize.caption = AppState.getInstance().chatFontSize;
                openPage.addItem(chatSize);
            }
            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Cancel";
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Item order is 0 volume, 1 vibrating level, 2 ticker checkbox, 3 ticker speed, then an
     * optional Pick Alert entry. The SOUNDSETTINGS submit branch reads items 0 to 3 by these
     * positions.
     */
    public final void showSoundSettings() {
        boolean fileaccess = false;
        if (System.getProperty("microedition.io.file.FileConnection.version")
                != null)
            fileaccess = true;

        this.cScreen = "SOUNDSETTINGS";
        BrowserScreen openPage =
                (BrowserScreen) screens.get(this.cScreen);
        String ring = AppState.getInstance().defaultSound;
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.title = "Alert & Sound Settings";
            FlaggedItem tickerBox = new FlaggedItem("", "Enable Ticker Alert");
            if (tickerAlert)
                tickerBox.checked = true;
            else
                tickerBox.checked = false;

            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Cancel";

            // alertVolume is stored as ten times the spinner value, so a stored 50 shows as 5;
            // submit appends a 0 to turn 5 back into 50. A non-numeric stored value throws
            // NumberFormatException.
            openPage.addSpinner("Volume",
                    Integer.parseInt(AppState.getInstance().alertVolume) / 10);
            openPage.addSpinner("Vibrating Level",
                    AppState.getInstance().vibrateLevel);
            openPage.addItem(tickerBox);
            openPage.addSpinner("Ticker Speed",
                    tickerSpeed);
            // The alert picker is offered only when the device reports the FileConnection API and
            // some audio encodings; an empty stored ring is shown as Default.mid.
            if (fileaccess) {
                if (ring.equals(""))
                    ring = "Default.mid";
                if (System.getProperty("audio.encodings") != null) {
                    // For this vendor the picker appears only when the vendor platform property
                    // starts with sjp or has a version digit of 6 or more; without the property,
                    // no picker is added.
                    if (platform.toLowerCase().startsWith("sonyericsson")) {
                        String sonypf = System.getProperty("com.sonyericsson.java.platform");
                        int javaVersion = 0;
                        if (sonypf != null) {
                            sonypf = sonypf.toLowerCase();
                            // The fourth character of the lowercased property is parsed as a
                            // single digit; if it is not a digit, parseInt throws
                            // NumberFormatException.
                            String javaVersionstr = "" + sonypf.charAt(3);
                            javaVersion = Integer.parseInt(javaVersionstr);
                        }
                        if ((sonypf != null) &&
                                ((sonypf.startsWith("sjp")) ||
                                        (javaVersion >= 6)))
                            openPage.addKeyValue("Pick Alert", ring);
                    } else
                        openPage.addKeyValue("Pick Alert", ring);

                }
            }
            // Position 2 is the ticker checkbox added above, so this overwrites the same value set
            // when it was built.
            if (this.tickerAlert)
                ((FlaggedItem) openPage.getItem(2)).checked = true;
            else
                ((FlaggedItem) openPage.getItem(2)).checked = false;

            putScreen(this.cScreen, openPage);
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Returns null until showBrowserPage has cached a page, and again after the BROWSERPAGE cancel
     * branch removes it.
     */
    public final BrowserScreen getBrowserPage() {
        return (BrowserScreen) screens.get("BROWSERPAGE");
    }

    /**
     * Builds a fresh page each call and stores it through putScreen, which may evict other pages.
     * The type is kept in addContactType for the submit branch and shown lowercased in the title.
     */
    public final void showAddContact(String userID, String alias, String ctype) {
        this.cScreen = "ADDCONTACT";
        BrowserScreen addcontact = new BrowserScreen(false);
        addcontact.screenWidth = canvas.getWidth();
        addcontact.screenHeight = canvas.getHeight();
        addcontact.label = this.cScreen;
        // Phone-number types get a numeric phone box; every other type gets an email-style user id
        // box. Both feed item 0, which submit reads as the handle.
        if ((ctype.toLowerCase().equals("yehba")) ||
                (ctype.toLowerCase().equals("textportal"))) {
            addcontact.addTextBox("Mobile Number e.g +639211111111", userID, TextField.PHONENUMBER, true, true);
        } else
            addcontact.addTextBox("User Id", userID, TextField.EMAILADDR, true, true);
        addcontact.addTextBox("NickName", alias, TextField.ANY, true, true);
        addcontact.secondaryLabel = "Add";
        putScreen(this.cScreen, addcontact);
        addContactType = ctype;
        addcontact.setSelectedIndex(0);
        addcontact.title = "Add "
                + ctype.toLowerCase() + " Contact";
        canvas.open(addcontact);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The port text is refreshed on reuse, but the polling checkbox keeps its last state rather
     * than the current httpPolling value.
     */
    public final void showConnectionSettings() {
        this.cScreen = "CONSETTINGS";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        String port = String.valueOf(AppState.getInstance().port);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.title = "Connection Settings";
            openPage.addTextBox("Port Number:", port, TextField.NUMERIC, true, true);
            FlaggedItem pollingBox = new FlaggedItem("Http Connection", "Http Connection (Polling)");
            if (AppState.getInstance().httpPolling)
                pollingBox.checked = true;
            else
                pollingBox.checked = false;
            openPage.addItem(pollingBox);
            openPage.secondaryLabel = "Change";
            openPage.backLabel = "Back";
            putScreen(this.cScreen, openPage);
        } else
            openPage.setItemText(0, port);

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    public final void showInviteForm() {
        this.cScreen = "INVITE";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("Phone Number", "", TextField.PHONENUMBER, true, true);
            openPage.title = "Invite a friend";
            openPage.secondaryLabel = "Invite";
            openPage.backLabel = "Cancel";
            putScreen(this.cScreen, openPage);
        } else
            openPage.setItemText(0, "");

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The page is shared by the local SMS and text portal paths; only the title and localRatesSms
     * tell them apart, and both are set on every call.
     */
    public final void showSendSms(String phone, boolean local) {
        this.cScreen = "SENDSMS";
        this.localRatesSms = local;
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("To:", phone, TextField.PHONENUMBER, true, true);
            LabelItem message = new LabelItem("Message", "", TextField.ANY, true, true);
            // The message box takes at most 110 characters.
            message.maxLength = 110;
            openPage.addItem(message);
            openPage.secondaryLabel = "Send";
            openPage.backLabel = "Cancel";
            putScreen(this.cScreen, openPage);
        } else {
            openPage.setItemText(0, phone);
            openPage.setItemText(1, "");
        }
        if (local)
            openPage.title = "Send SMS";
        else
            openPage.title = "TXT PORTAL";

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * A trust level of 0 or 1 replaces the user id with -hidden- on the page; the real jid is kept
     * in editContactJid, so saving still edits the correct contact.
     */
    public final void showEditContact(Contact c, String nickname) {
        String jid = c.jid;
        String trustLevel = c.trustLevel;
        String userID = PickListScreen.stripDomain(jid);

        if ((trustLevel.equals("0")) || (trustLevel.equals("1")))
            userID = "-hidden-";

        this.cScreen = "EDITCONTACT";
        editContactJid = jid;
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("User Id", userID, TextField.EMAILADDR, false, true);
            openPage.addTextBox("NickName", nickname, TextField.ANY, true, true);
            openPage.title = "Edit Contact Info";
            openPage.secondaryLabel = "Save";
            putScreen(this.cScreen, openPage);
        } else {
            openPage.setItemText(0, userID);
            openPage.setItemText(1, nickname);
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Uses the same hiding rule as showEditContact. Items 0 to 3 are user id, nickname, status
     * message and presence, and all four are refreshed when the cached page is reused.
     */
    public final void showContactInfo(Contact c, String nickname, String presence, String statusMessage) {
        String jid = c.jid;
        String trustLevel = c.trustLevel;
        this.cScreen = "CONTACTINFO";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        String userID = PickListScreen.stripDomain(jid);

        if ((trustLevel.equals("0")) || (trustLevel.equals("1")))
            userID = "-hidden-";

        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.title = "Contact Info";
            openPage.addTextBox("User Id:", userID, TextField.EMAILADDR, false, false);
            openPage.addTextBox("NickName:", nickname, TextField.ANY, false, false);
            openPage.addTextBox("Status Message:", statusMessage, TextField.ANY, true, false);
            openPage.addTextBox("Presence: ", presence, TextField.ANY, false, false);
            openPage.backLabel = "Back";
            putScreen(this.cScreen, openPage);
        } else {
            openPage.setItemText(0, userID);
            openPage.setItemText(1, nickname);
            openPage.setItemText(2, statusMessage);
            openPage.setItemText(3, presence);
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }


    /**
     * The page is not stored, so each call builds a new combo with AVAILABLE preselected. Item 0
     * is the presence combo and item 1 the message box, read in that order by the CUSTOMSTATUS
     * submit branch.
     */
    public final void showCustomStatus() {
        this.cScreen = "CUSTOMSTATUS";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.secondaryLabel = "Set";
            openPage.backLabel = "Cancel";
            ComboItem pop = new ComboItem("Status:", true);
            pop.caption = "AVAILABLE";
            pop.addLabel("AVAILABLE");
            pop.addLabel("CHAT");
            pop.addLabel("AWAY");
            pop.addLabel("DND");
            openPage.addItem(pop);
            openPage.addTextBox("Custom Message:", "", TextField.ANY, true, true);
            openPage.title = "Status Message";
        } else
            openPage.setItemText(1, "");

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * listType2 is set on every call, while listType and the sprite mode are set only when the
     * page is first built.
     */
    public final void showOtherImList() {
        this.cScreen = "OTHERIMLIST";
        PickListScreen openPage = (PickListScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new PickListScreen("OTHERIMLIST");
            openPage.listType = this.cScreen;
            openPage.setMode(openPage.MODE_SPRITE);
            putScreen(this.cScreen, openPage);
        }
        openPage.listType2 = this.cScreen;
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    public final void showPhotoHistory() {
        this.cScreen = "PHOTOHISLIST";
        PickListScreen openPage = (PickListScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new PickListScreen("PHOTOHISLIST");
            openPage.listType = this.cScreen;
            openPage.setMode(2);
            putScreen(this.cScreen, openPage);
        }
        openPage.listType2 = this.cScreen;
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Opens the roster and then selects its last tab. With four tabs the selected index becomes 3.
     */
    public final void showRosterEnd() {
        showRoster();
        ChatScreen roster = (ChatScreen) screens.get("ROSTER");
        roster.rosterTab.selectedIndex = roster.rosterTab.getItemCount() - 1;
        canvas.updateScreenIfShown(0);
    }

    /**
     * Items: 0 room name, 1 password-protected entry read back as a checkbox, 2 room password.
     * Reuse clears the two text boxes but keeps the checkbox state.
     */
    public final void showCreateRoom() {
        this.cScreen = "CREATEROOM";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("Room Name", "", TextField.ANY, true, true);
            openPage.addKeyValue("", "", "Password Protected", false);
            openPage.addTextBox("Password", "", TextField.PASSWORD, true, false);
            openPage.title = "Create Room";
            openPage.secondaryLabel = "Create";
            openPage.backLabel = "Cancel";
            putScreen(this.cScreen, openPage);
        } else {
            openPage.setItemText(0, "");
            openPage.setItemText(2, "");
        }
        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    public final void showSearchRoom() {
        this.cScreen = "SEARCHCHATROOM";
        BrowserScreen openPage = (BrowserScreen) screens.get(this.cScreen);
        if (openPage == null) {
            openPage = new BrowserScreen(false);
            openPage.label = this.cScreen;
            openPage.addTextBox("Room Name", "", TextField.ANY, true, true);
            openPage.title = "Search Room";
            openPage.secondaryLabel = "Search";
            openPage.backLabel = "Cancel";
            putScreen(this.cScreen, openPage);
        } else
            openPage.setItemText(0, "");

        openPage.setSelectedIndex(0);
        canvas.open(openPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The checkboxes reflect loadImages and iconLoadingEnabled only when the page is first built;
     * a cached page keeps its previous values.
     */
    public final void showServiceSettings() {
        this.cScreen = "SERVICESETTINGS";
        BrowserScreen serviceSet = (BrowserScreen) screens.get(cScreen);
        String loadimage = AppState.getInstance().loadImages;
        if (serviceSet == null) {
            serviceSet = new BrowserScreen(false);
            serviceSet.label = cScreen;
            serviceSet.title = "Service Settings";
            serviceSet.secondaryLabel = "Set";
            serviceSet.backLabel = "Cancel";


            FlaggedItem imgcb = new FlaggedItem("Image Settings", "Load Images");
            if (loadimage.equals("true"))
                imgcb.checked = true;
            else
                imgcb.checked = false;
            serviceSet.addItem(imgcb);

            FlaggedItem serCb =
                    new FlaggedItem("Service Icon", "Display Icons");
            serCb.checked = AppState.getInstance().iconLoadingEnabled;
            serviceSet.addItem(serCb);
            putScreen(cScreen, serviceSet);
        }
        canvas.open(serviceSet);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Items: 0 profile name, 1 host combo, 2 user name, 3 password. Reuse clears the three text
     * boxes and keeps the host selection.
     */
    public final void showAddOtherIm() {
        this.cScreen = "ADDOTHERIM";
        BrowserScreen addotherim = (BrowserScreen) screens.get(this.cScreen);
        if (addotherim == null) {
            addotherim = new BrowserScreen(false);
            addotherim.label = this.cScreen;
            addotherim.addTextBox("Profile Name:", "", TextField.ANY, true, true);
            ComboItem hostPick = new ComboItem("Host", true);
            hostPick.caption = "yahoo";
            hostPick.addLabel("yahoo");
            hostPick.addLabel("msn");
            addotherim.addItem(hostPick);
            addotherim.addTextBox("User Name:", "", TextField.EMAILADDR, true, true);
            addotherim.title = "Add IM";
            addotherim.addTextBox("Password", "", TextField.PASSWORD, true, true);
            addotherim.secondaryLabel = "Add";
            putScreen(this.cScreen, addotherim);
        } else {
            addotherim.setItemText(0, "");
            addotherim.setItemText(2, "");
            addotherim.setItemText(3, "");
        }
        addotherim.setSelectedIndex(0);
        canvas.open(addotherim);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The title is built only when the page is first created, so a cached page keeps the first
     * host in its title. On reuse all four items, including the host combo at 1, are set through
     * setItemText.
     */
    public final void showEditOtherIm(
            String profileName, String host, String userName, String password) {
        this.cScreen = "EDITOTHERIM";
        editImName = profileName;
        BrowserScreen editimscreen = (BrowserScreen) screens.get(this.cScreen);
        if (editimscreen == null) {
            editimscreen = new BrowserScreen(false);
            editimscreen.label = this.cScreen;
            editimscreen.addTextBox("Profile Name:", profileName, TextField.ANY, true, true);
            ComboItem hostPick = new ComboItem("host", true);
            hostPick.addLabel("yahoo");
            hostPick.addLabel("msn");
            hostPick.caption = host;
            editimscreen.addItem(hostPick);
            editimscreen.title = "Edit " + host + "IM";
            editimscreen.addTextBox("User Name:", userName, TextField.EMAILADDR, true, true);
            editimscreen.addTextBox("Password", password, TextField.PASSWORD, true, true);
            editimscreen.secondaryLabel = "Save";
            putScreen(this.cScreen, editimscreen);
        } else {
            editimscreen.setItemText(0, profileName);
            editimscreen.setItemText(1, host);
            editimscreen.setItemText(2, userName);
            editimscreen.setItemText(3, password);
        }
        editimscreen.setSelectedIndex(0);
        canvas.open(editimscreen);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Opens the roster, then overrides cScreen and selects the second-to-last tab; with four tabs
     * that is index 2. Unlike showRosterEnd, it does not trigger a repaint itself.
     */
    public final void showChatRoomList() {
        showRoster();
        ChatScreen roster = (ChatScreen) screens.get("ROSTER");
        cScreen = "CHATROOMLIST";
        roster.rosterTab.selectedIndex = roster.rosterTab.getItemCount() - 2;
    }

    /**
     * The captured bytes are kept only when photo is non-null, and the sender is stored in a
     * static field of ChatScreen, shared by every ChatScreen.
     */
    public final void showCapturePhoto(String sender, byte[] photo) {
        this.cScreen = "CAPTUREPHOTO";
        ChatScreen open = (ChatScreen) screens.get(this.cScreen);
        if (open == null) {
            open = new ChatScreen(this.cScreen);
            screens.put(this.cScreen, open);
        }
        if (photo != null)
            this.capturedPhoto = photo;

        ChatScreen.selectedContact = sender;
        canvas.open(open);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * screenType is reassigned on every call, so a cached page is always marked as the chat room
     * screen.
     */
    public final void showChatRoom() {
        this.cScreen = "CHATROOM";
        ChatScreen open = (ChatScreen) screens.get(this.cScreen);
        if (open == null) {
            open = new ChatScreen(this.cScreen);
            open.screenType = this.cScreen;
            putScreen(this.cScreen, open);
        }
        open.screenType = this.cScreen;
        canvas.open(open);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * A new checkbox list is built on each call, so earlier selections are not kept; putScreen
     * replaces the previous page under the same key.
     */
    public final void showBroadcastList() {
        this.cScreen = "BROADCASTMSG";
        PickListScreen contactList = new PickListScreen("BROADCASTMSG");
        contactList.listType = this.cScreen;
        contactList.setMode(contactList.MODE_CHECKBOX);
        putScreen(this.cScreen, contactList);
        contactList.listType2 = this.cScreen;
        canvas.open(contactList);
        this.canvas.updateScreenIfShown(0);
    }

    public final void showBroadcastContacts() {
        this.cScreen = "BROADCASTMSGCONTACT";
        PickListScreen contactList = new PickListScreen("BROADCASTMSGCONTACT");
        contactList.listType = this.cScreen;
        contactList.setMode(contactList.MODE_CHECKBOX);
        putScreen(this.cScreen, contactList);
        contactList.listType2 = this.cScreen;
        canvas.open(contactList);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Any exception while building or opening the list is printed and the method returns normally,
     * possibly with cScreen already changed and no page shown.
     */
    public final void showInviteMuc(RecordSet topic) {
        try {
            this.cScreen = "INVITEMUC";
            PickListScreen contactList = new PickListScreen("INVITEMUC", topic);
            contactList.listType = this.cScreen;
            contactList.listType2 = this.cScreen;
            contactList.setMode(contactList.MODE_CHECKBOX);
            contactList.leftLabel = "Invite";
            contactList.rightLabel = "Back";
            putScreen(this.cScreen, contactList);
            canvas.open(contactList);
            this.canvas.updateScreenIfShown(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh text-mode list each call, with its scroll position reset before it is opened.
     */
    public final void showMemberList() {
        this.cScreen = "MEMBERLIST";
        PickListScreen memb = new PickListScreen(this.cScreen);
        memb.listType = this.cScreen;
        memb.setMode(memb.MODE_TEXT);
        putScreen(this.cScreen, memb);
        memb.resetScroll();
        canvas.open(memb);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The box starts with a plus sign, and reuse puts it back. EXTRACTNUMBER submit treats a lone
     * plus as no input.
     */
    private void showExtractNumber() {
        this.cScreen = "EXTRACTNUMBER";
        BrowserScreen exnumb =
                (BrowserScreen) screens.get(this.cScreen);
        if (exnumb == null) {
            exnumb = new BrowserScreen(false);
            exnumb.label = this.cScreen;
            exnumb.addText("Enter Mobile Number \n e.g +639211111111");
            exnumb.addTextBox("", "+", TextField.PHONENUMBER, true, true);
            exnumb.title = "Sign In";
            exnumb.secondaryLabel = "SignIn";
            exnumb.backLabel = "Cancel";
            putScreen(this.cScreen, exnumb);
        } else
            exnumb.setItemText(0, "+");

        exnumb.setSelectedIndex(0);
        canvas.open(exnumb);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Items: 0 password, 1 confirm, 2 optional email. All three are cleared on reuse, so no
     * previous entry carries over.
     */
    public final void showEnrollment() {
        this.cScreen = "ENROLLMENT";
        BrowserScreen enroll = (BrowserScreen) screens.get(this.cScreen);
        if (enroll == null) {
            enroll = new BrowserScreen(false);
            enroll.label = this.cScreen;
            enroll.addTextBox("Choose Password", "", TextField.PASSWORD, true, true);
            enroll.addTextBox("Confirm Password", "", TextField.PASSWORD, true, true);
            enroll.addTextBox("Email (Optional)", "", TextField.EMAILADDR, true, false);
            enroll.title = "Account Registration";
            enroll.secondaryLabel = "Register";
            enroll.backLabel = "Cancel";
            putScreen(this.cScreen, enroll);
        } else {
            enroll.setItemText(0, "");
            enroll.setItemText(1, "");
            enroll.setItemText(2, "");
        }
        enroll.setSelectedIndex(0);
        canvas.open(enroll);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * refreshRosterSelection runs on every call, including when the cached list is reused.
     */
    public final void showGroupList() {
        this.cScreen = "GROUPLIST";
        PickListScreen groups = (PickListScreen) screens.get(this.cScreen);
        if (groups == null) {
            groups = new PickListScreen(this.cScreen);
            groups.listType = this.cScreen;
            groups.setMode(groups.MODE_CHECKBOX);
            putScreen(this.cScreen, groups);
        }
        groups.refreshRosterSelection();
        canvas.open(groups);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The room name is stored as the page title, and MUCPASSWORD submit reads it back from the
     * title, so the title must not be changed to display text.
     */
    public final void showMucPassword(String muc) {
        this.cScreen = "MUCPASSWORD";
        BrowserScreen passwordForm =
                (BrowserScreen) screens.get(this.cScreen);
        if (passwordForm == null) {
            passwordForm = new BrowserScreen(false);
            passwordForm.label = this.cScreen;
            passwordForm.title = muc;
            passwordForm.addTextBox("Room Password", "", TextField.PASSWORD, true, true);
            passwordForm.secondaryLabel = "Join";
            passwordForm.backLabel = "Cancel";
            putScreen(this.cScreen, passwordForm);
        } else {
            passwordForm.setItemText(0, "");
            passwordForm.title = muc;
        }
        passwordForm.setSelectedIndex(0);
        canvas.open(passwordForm);
        this.canvas.updateScreenIfShown(0);
    }

    public final void showAddService() {
        this.cScreen = "ADDSERVICE";
        BrowserScreen addservice = (BrowserScreen) screens.get(this.cScreen);
        if (addservice == null) {
            addservice = new BrowserScreen(false);
            addservice.title = "Add Service";
            addservice.addTextBox("Service Id", "", TextField.ANY, true, true);
            addservice.secondaryLabel = "Set";
            addservice.backLabel = "Cancel";
            addservice.label = this.cScreen;
            putScreen(this.cScreen, addservice);
        } else
            addservice.setItemText(0, "");

        addservice.setSelectedIndex(0);
        canvas.open(addservice);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * The only BrowserScreen built with true here. It is cached, and new content is loaded into
     * the same page on every call.
     */
    public final void showBrowserPage(byte[] content) {
        this.cScreen = "BROWSERPAGE";
        BrowserScreen bPage =
                (BrowserScreen) screens.get(this.cScreen);
        if (bPage == null) {
            bPage = new BrowserScreen(true);
            putScreen(this.cScreen, bPage);
        }
        bPage.loadPage(content);
        canvas.open(bPage);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * With own null the page is an ad: no save action and no progress display. Otherwise the
     * sender's alias goes in the title and a progress indicator runs while the image is fetched.
     */
    public final void showSharedPhoto(final String own, final String link) {
        this.cScreen = "SHAREDPHOTO";
        BrowserScreen imagescreen = new BrowserScreen(false);
        if (own == null)
            imagescreen.title = "Acme* Ads ";
        else {
            String aliasName = EntryRegistry.getInstance().resolveName(own);
            imagescreen.title = aliasName + "'s Photo";
            imagescreen.secondaryLabel = "Save Image";
            getInstance().canvas.showProgress("Processing");
        }

        // The fetch blocks the caller and is sized to the canvas height and width; the bytes are
        // decoded right after, and the canvas is repainted only when progress was shown.
        byte[] img = YBMidlet.getImagefrmUrl(link, canvas.getHeight(), canvas.getWidth());
        if (own != null)
            repaintCanvas();

        Image image = Image.createImage(img, 0, img.length);

        IconItem item = new IconItem(image);
        item.centerVertically = true;

        item.alignment = "center";
        item.url = link;
        imagescreen.addItem(item);
        imagescreen.backLabel = "Back";
        imagescreen.label = cScreen;
        imagescreen.showBackground = false;
        imagescreen.setSelectedIndex(0);
        canvas.open(imagescreen);
        this.canvas.updateScreenIfShown(0);
    }

    /**
     * Keeps ROSTER, SERVICES and CHATROOM. Unlike putScreen, CHAT is not among the kept keys.
     */
    public final void clearScreens() {
        for (Enumeration en = screens.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            if ((!key.equals("ROSTER")) && (!key.equals("SERVICES")) && (!key.equals("CHATROOM")))
                screens.remove(key);
        }
    }

    /**
     * Hashtable enumerates keys in hash order, not insertion order, so the two keys checked are
     * not necessarily the oldest. CHATROOM, CHAT, ROSTER and SERVICES are skipped, so the table
     * can still grow past three.
     */
    public final void putScreen(String label, Object screen) {
        // keeps the cache small: drops up to two of the first keys unless they are permanent screens
        if (screens.size() > 2) {
            Enumeration en = screens.keys();
            for (int i = 0; i < 2; i++) {
                String type = (String) en.nextElement();
                if ((!type.equals("CHATROOM")) && (!type.equals("CHAT")) &&
                        (!type.equals("ROSTER")) && (!type.equals("SERVICES"))) {
                    screens.remove(type);
                }
            }
        }
        screens.put(label, screen);
    }

    /**
     * Closes every cached page, stops the canvas, frees the game buffers and drops the image and
     * sprite tables. After this the controller cannot show anything until initialize runs again.
     */
    public final void disposeAll() {
        for (Enumeration ene = screens.keys(); ene.hasMoreElements(); ) {
            String key = (String) ene.nextElement();
            PageCallback screen = (PageCallback) screens.remove(key);
            screen.close();
        }
        screens = null;
        canvas.stop();
        GameScreen.destroyBuffers();
        canvas = null;
        if (images != null) {
            images.clear();
            images = null;
        }
        if (sprites != null) {
            sprites.clear();
            sprites = null;
        }
        this.dialogs.removeAllElements();
        MemoryMonitor.getInstance().stop();
    }

    /**
     * Exits without calling saveState, unlike the LOGOUT and ad-cancel paths.
     */
    public final void exitApp() {
        midlet.destroyApp(true);
    }

    /**
     * Each branch reads items by the positions its show method created. Branches that end in
     * return choose their own next screen; the others fall through to showRoster at the bottom.
     */
    public final void handleFormSubmit(BrowserScreen f) {
        if (f.label.equals("LOGINFORM")) {
            // The roster is opened before validation, so the login form is replaced even when the
            // fill-in alert is queued.
            showRoster();
            String username = f.getTextItem(0).getValue();
            String password = f.getTextItem(1).getValue();
            // Only a username and password that are both empty are rejected; one empty field still
            // starts a login.
            if ((username.equals("")) && (password.equals(""))) {
                pushDialog("ALERT", "",
                        "Fill in the necessary info", "");
                return;
            }
            AppState.getInstance().username = username;
            AppState.getInstance().password = password;
            AppState.getInstance().rememberPassword = f.getCheckboxItem(2).checked;
            AppState.getInstance().startLogin();
            return;
        } else if (f.label.equals("ADDCONTACT")) {
            String handle = f.getTextItem(0).getValue();
            String nickname = f.getTextItem(1).getValue();
            String network = addContactType.toLowerCase();

            // A leading plus is removed, so "+12345" becomes "12345" before the jid is built.
            if (handle.startsWith("+"))
                handle = handle.substring(1, handle.length());


            String jid;
            int atIndex = handle.indexOf("@");
            if (network.equals("yahoo"))
                jid = handle + "@yahoo." +
                        AppState.getInstance().domain;
            else if (network.equals("icq"))
                jid = handle + "@icq." + AppState.getInstance().domain;
            else if (network.equals("msn")) {

                if (atIndex == -1)
                    jid = handle;
                else
                    jid = handle.substring(0, atIndex) + "@msn." +
                            handle.substring(atIndex + 1);
            } else if (network.equals("google")) {

                if (atIndex == -1)
                    jid = handle + "@gmail.com";
                else
                    jid = handle;
            } else if (network.equals("textportal"))
                jid = handle + "@textportal." + AppState.getInstance().domain;
            else {
                jid = handle;
            }
            AppState.getInstance().addFriend(jid, nickname);
            showRoster();
            return;
        } else if (f.label.equals("EDITCONTACT")) {
            // Only the nickname is read; item 0 shows the stripped or hidden id, and the real jid
            // comes from editContactJid.
            String nickname = f.getTextItem(1).getValue();
            AppState.getInstance().editFriend(editContactJid, nickname);
            showRoster();
            return;
        } else if (f.label.equals("ADDOTHERIM")) {
            String profilename = f.getTextItem(0).getValue();
            String host = f.getItem(1).getValue();
            String loginid = f.getTextItem(2).getValue();
            String password = f.getTextItem(3).getValue();
            // The new account is added to the ImageIndex entries and saved before the list opens,
            // so the list shows it.
            AccountInfo account = new AccountInfo
                    (profilename, host, loginid, password, false);
            ImageIndex.getInstance().entries.addElement(account);
            ImageIndex.getInstance().save();
            showOtherImList();
            // During first-time setup an added account is logged in at once, followed by an alert
            // and the alias page; the CHANGEALIAS branch then clears newAccount.
            if (AppState.getInstance().newAccount) {
                AppState.getInstance().login(host, loginid, password, "");
                canvas.showProgress("Logging in to " + host);
                pushDialog("ALERT", "", AppConstants.step4Prompt, "");
                showChangeAlias("");
            }
            return;
        } else if (f.label.equals("EDITOTHERIM")) {
            String profilename = f.getTextItem(0).getValue();
            String host = f.getItem(1).getValue();
            String loginid = f.getTextItem(2).getValue();
            String password = f.getTextItem(3).getValue();
            // The account is located by the name remembered when the page opened; if no entry has
            // that name, the field assignments below throw NullPointerException.
            AccountInfo account = ImageIndex.getInstance().findEntry(editImName);
            account.name = profilename;
            account.network = host;
            account.user = loginid;
            account.password = password;
            ImageIndex.getInstance().save();
            showOtherImList();
            return;
        } else if (f.label.equals("CONSETTINGS")) {
            String port = f.getTextItem(0).getValue();
            boolean poll = f.getCheckboxItem(1).checked;
            // Values are stored before parseInt runs, so an empty or oversized port is written to
            // storage and then makes parseInt throw NumberFormatException.
            SettingsStore.getInstance().put("port", port);
            SettingsStore.getInstance().put("httpenable", String.valueOf(poll));
            AppState.getInstance().port = Integer.parseInt(port);
            AppState.getInstance().httpPolling = poll;
            showRoster();
            return;
        } else if (f.label.equals("CHANGEALIAS")) {
            String alias = f.getTextItem(0).getValue();
            // Checks run in order: unchanged alias, then '@', then spaces. Only an alias that
            // passes all three is applied to chat, storage and AppState.
            if (alias.equals(AppState.getInstance().alias)) {
                pushDialog("ALERT", "",
                        "You haven't change your alias", "");
            } else if (alias.indexOf("@") != -1) {
                pushDialog("ALERT", "",
                        "No '@' please", "");
            } else if (alias.indexOf(" ") != -1) {
                pushDialog("ALERT", "",
                        "Please create a single word alias", "");
            } else {
                AppState.getInstance().setChatAlias(alias);
                SettingsStore.getInstance().put("ALIAS", alias);
                AppState.getInstance().setAlias(alias);
                if (AppState.getInstance().newAccount) {
                    AppState.getInstance().newAccount = false;
                    showRoster();
                } else showChatRoomList();
            }
            return;
        } else if (f.label.equals("SENDSMS")) {

            String msg = f.getTextItem(1).getValue();
            String phone = f.getTextItem(0).getValue();
            // When the number contains a plus, the first character is removed, which assumes the
            // plus is leading: "+12345" becomes "12345".
            if (phone.indexOf("+") != -1)
                phone = phone.substring(1, phone.length());

            // For the text portal path the number must parse as a long; it is then sent as "SMS
            // +number message" in a chat message to the infobot address on the AppState domain.
            if (!this.localRatesSms) {
                try {
                    Long.parseLong(phone);
                    String smsCommand = "SMS +" + phone + " " + msg;
                    AppState.getInstance().sendChatMessage("infobot@infobot." +
                            AppState.getInstance().domain, smsCommand);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    pushDialog("ALERT", "",
                            "Can't send message to user via Text Portal", "");
                }
            } else {
                // The local path only queues a confirmation dialog whose callback SENDSMS is
                // handled in handleCommand; the extra joins phone and message with '|' separators.
                String dialogValue = phone + "|" + msg + "|";
                pushDialog("DIALOG", "SENDSMS",
                        "Local carrier rates apply, write SMS to:\n" +
                                phone + " ?", dialogValue);
            }


            showRoster();
            return;
        } else if (f.label.equals("INVITE")) {
            String phone = f.getTextItem(0).getValue();
            // A send failure is printed and ignored, and the roster opens either way.
            String msg = "Please download and install Acme IM on your phone now so I can add you to my contact list."
                    +
                    " Here's the link http://www.acme.example";
            try {
                AppState.sendSms(msg, phone);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showRoster();
            return;
        } else if (f.label.equals("ADDSERVICE")) {
            String serviceid = f.getTextItem(0).getValue();
            canvas.showProgress("Subcribing service");
            // The service is registered first and the list is requested afterwards, so the
            // refreshed list should include it.
            AppState.getInstance().updateYspList(serviceid, 1);
            AppState.getInstance().requestYspList();
            showRosterEnd();
            return;
        } else if (f.label.equals("CONTYPE")) {
            // Reconnects with the new mode before persisting it, so httpenable is written even if
            // the reconnect fails to connect.
            showRoster();
            String selection = ((ComboItem) f.getItem(0)).getValue();

            boolean polling = false;
            if (selection.equals("Http Polling"))
                polling = true;
            AppState.getInstance().httpPolling = polling;
            AppState.getInstance().reconnect();
            SettingsStore.getInstance().put("httpenable", String.valueOf(polling));
            return;
        } else if (f.label.equals("CHANGEEMAIL")) {
            String newEmail = f.getTextItem(0).getValue();
            AppState.getInstance().emailRegister(newEmail);
        } else if (f.label.equals("CHANGEPASSWORD")) {
            // The old password is captured before AppState.password is overwritten, because
            // changePassword needs both values.
            String oldPassword = AppState.getInstance().password;
            String newPassword = f.getTextItem(0).getValue();
            String confirm = f.getTextItem(1).getValue();
            FlaggedItem autoLogin = f.getCheckboxItem(2);
            // The auto-login choice is saved on every submit, even when the passwords do not
            // match.
            SettingsStore.getInstance().put("autologin", String.valueOf(autoLogin.checked));
            // A mismatch shows an alert and returns without changing screen, so the user can
            // correct the form.
            if ((newPassword != null) && (confirm != null) && !(newPassword.equals("") && confirm.equals(""))) {
                if (newPassword.equals(confirm)) {
                    if (autoLogin.checked)
                        canvas.showAlert("Auto Login Enabled");
                    else
                        canvas.showAlert("Auto Login Disabled ");

                    showRoster();
                    SettingsStore.getInstance().put("password", confirm);
                    AppState.getInstance().password = confirm;
                    AppState.getInstance().changePassword(oldPassword, confirm);
                } else
                    canvas.showAlert("Password does not match");
            }
            // With both boxes empty only the auto-login choice changes, and the user gets a
            // confirmation alert before the roster opens.
            if ((newPassword.equals("")) && (confirm.equals(""))) {
                if (autoLogin.checked)
                    pushDialog("ALERT", "", "Auto Login Enabled", "");
                else
                    pushDialog("ALERT", "", "Auto Login Disabled ", "");

                showRoster();
            }
            return;
        } else if (f.label.equals("SOUNDSETTINGS")) {
            // Appending a zero reverses the division in showSoundSettings: spinner 5 is stored as
            // "50".
            String vol = f.getItem(0).getValue() + "0";
            AppState.getInstance().vibrateLevel = Integer.parseInt(f.getItem(1).getValue());
            AppState.getInstance().alertVolume = vol;
            tickerAlert = f.getCheckboxItem(2).checked;
            tickerSpeed = Integer.parseInt(f.getItem(3).getValue());
            SettingsStore.getInstance().put("SETTINGS_TICKER", String.valueOf(tickerAlert));
            SettingsStore.getInstance().put("setting_speed_ticker", String.valueOf(tickerSpeed));
            SettingsStore.getInstance().put("VolumeSettings", vol);
            SettingsStore.getInstance().put("VIBRATELEVEL", String.valueOf(AppState.getInstance().vibrateLevel));
            String tone = AppState.getInstance().defaultTone;
            // The tone is persisted only when it differs from Default.mid, so a default tone
            // leaves the stored value unchanged.
            if (!tone.equals("Default.mid"))
                SettingsStore.getInstance().put("alertmsgtone", AppState.getInstance().defaultTone);
            showRoster();
            return;
        } else if (f.label.equals("CREATEROOM")) {
            String mucname = f.getTextItem(0).getValue();
            String roomPassword = f.getTextItem(2).getValue();
            FlaggedItem protectMuc = f.getCheckboxItem(1);
            // Room names with '@' or spaces are rejected with an alert, and the form stays open.
            if (mucname.indexOf("@") != -1) {
                pushDialog("ALERT", "",
                        "Please don't use '@' in creating a room", "");
                return;
            } else if (mucname.indexOf(" ") != -1) {
                pushDialog("ALERT", "",
                        "One word room name only", "");
                return;
            }
            // A protected room is joined with the password from item 2; otherwise item 2 is
            // ignored.
            if (protectMuc.checked) {
                AppState.getInstance().chatJoinWithPass(mucname, roomPassword);
            } else {
                AppState.getInstance().chatJoin(mucname);
            }
            showChatRoomList();
            canvas.showProgress("Joining " + mucname);
            return;
        } else if (f.label.equals("SEARCHCHATROOM")) {
            String keyword = f.getTextItem(0).getValue();
            AppState.getInstance().searchChat(keyword);
            showChatRoomList();
            return;
        } else if (f.label.equals("GENERICFORM1")) {
            // The first read is replaced in both known cases; for an unknown fieldType the value
            // read from item 0 is sent as is.
            String text = f.getItem(0).getValue();
            if (fieldType.startsWith("TEXT") || fieldType.startsWith("NONE")) {
                text = f.getTextItem(0).getValue();
            } else if (fieldType.startsWith("DROP")) {
                text = f.getItem(0).getValue();
            }


            AppState.getInstance().sendQuery(queryJid, queryType, text);
        } else if (f.label.equals("GENERICFORM")) {
            String text = f.getTextItem(0).getValue();
            // The prefixes are case-sensitive: upper-case ALIAS sets the chat alias, lower-case
            // alias sends a debug query and checks the blog alias, and anything else just sends
            // the debug query.
            if (this.queryType.startsWith("ALIAS")) {
                AppState.getInstance().setChatAlias(text);
                SettingsStore.getInstance().put("ALIAS", text);
                showChatRoomList();
                return;
            }
            if (this.queryType.startsWith("alias")) {
                AppState.getInstance().sendDebugQuery(queryType, text);
                AppState.getInstance().checkBlogAlias(text);
                showRoster();
                return;
            }
            AppState.getInstance().sendDebugQuery(queryType, text);
            showRoster();
            return;
        } else if (f.label.equals("EXTRACTNUMBER")) {
            String extracted = f.getTextItem(0).getValue();
            // The box starts as a single plus, so an untouched box is rejected; any other input
            // gets a leading plus if it lacks one.
            if (extracted.equals("+")) {
                pushDialog("ALERT", "",
                        "Please enter your mobile number", "");
                return;
            }
            if (!extracted.startsWith("+"))
                extracted = "+" + extracted;

            canvas.showProgress("Checking ID");
            // For a registered user the session is dropped and the number is passed without its
            // plus; otherwise an SMS login is requested with the plus kept.
            if (isRegistered) {
                AppState.getInstance().disconnect();
                AppState.getInstance().onPhoneReply(extracted.substring(1));
            } else
                AppState.getInstance().requestSmsLogin(extracted);
            return;
        } else if (f.label.equals("ENROLLMENT")) {
            String newpass = f.getTextItem(0).getValue();
            String confirm = f.getTextItem(1).getValue();
            String email = f.getTextItem(2).getValue();

            // On a match the account is enrolled, marked new and logged in under the stored
            // username; on a mismatch only an alert is queued and the form stays open.
            if (newpass.equals(confirm)) {
                AppState.getInstance().enrollAccount(AppState.getInstance().username,
                        newpass, "", "", "", "", email, AppConstants.appVersion);
                AppState.getInstance().password = newpass;
                AppState.getInstance().newAccount = true;
                AppState.getInstance().login("yb", AppState.getInstance().username, newpass, "");
                showRoster();
                canvas.showProgress("Creating your account ...");
            } else {
                pushDialog("ALERT", "",
                        "Passwords do not match.", "");
            }
            return;
        } else if (f.label.equals("CREATEBROADMSG")) {
            String body = f.getTextItem(0).getValue();
            AppState.getInstance().broadcastChat(broadRecipients, body);
        } else if (f.label.equals("CHANGESUB")) {
            String body = f.getTextItem(0).getValue();
            AppState.getInstance().setChatSubject(subjectRoom, body);
            showChatRoom();
            return;
        } else if (f.label.equals("CUSTOMSTATUS")) {
            String presence = f.getItem(0).getValue();
            String msg = f.getTextItem(1).getValue();
            AppState.getInstance().sendPresence(presence, msg);
            setCurrentStatus(presence, msg);
            showRoster();
            canvas.requestRepaint();
            return;
        } else if (f.label.equals("MUCPASSWORD")) {
            // The room name comes from the page title that showMucPassword set.
            String room = f.title;
            String password = f.getTextItem(0).getValue();
            AppState.getInstance().chatJoinWithPass(room, password);
            showRoster();
            canvas.showProgress("Joining " + room);
            return;
        } else if (f.label.equals("SHAREDPHOTO")) {
            IconItem img = (IconItem) f.getItem(0);
            String src;
            // Downloading is not started here; a warning dialog with callback DOWNLOADINGIMAGE
            // carries the url to handleCommand.
            if ((src = img.url) != null) {
                pushDialog("DIALOG", "DOWNLOADINGIMAGE",
                        "Warning!\n Downloading the image might cause the" +
                                " application to close.\n Do you want to continue?", src);
            }
            return;
        } else if (f.label.equals("SERVICESETTINGS")) {
            // Both checkboxes are applied to AppState and persisted; the branch then falls through
            // to showRoster.
            FlaggedItem image = f.getCheckboxItem(0);
            AppState.getInstance().loadImages = String.valueOf(image.checked);
            SettingsStore.getInstance().put("SERVICESETTINGS", String.valueOf(image.checked));

            AppState.getInstance().iconLoadingEnabled = f.getCheckboxItem(1).checked;
            SettingsStore.getInstance().put("serviceicon", String.valueOf(f.getCheckboxItem(1).checked));
        } else if (f.label.equals("DISPLAYSETTINGS")) {
            FlaggedItem key = (FlaggedItem) f.getItem(0);
            canvas.useNumKeys = key.checked;
            SettingsStore.getInstance().put("numerickey",
                    String.valueOf(key.checked));
            // Must match the condition in showDisplaySettings, since items 1 and 2 exist only when
            // it holds.
            if ((canvas.getWidth() > 128) &&
                    (getDisplay().numColors() >= 65536)) {
                AppState.getInstance().fontSize = String.valueOf(f.getItem(1).getValue());
                SettingsStore.getInstance().put("CONTACTFONTSIZE", f.getItem(1).getValue());

                AppState.getInstance().chatFontSize = f.getItem(2).getValue();
                SettingsStore.getInstance().put("CHATFONTSIZE", f.getItem(2).getValue());
            }

            showRoster();
            return;
        } else if (f.label.equals("ADSPHOTO")) {
            String src = ((IconItem) f.getItem(0)).url;
            AppState.getInstance().learnImage(src);
            return;
        }
        // Reached only by branches without their own return: CHANGEEMAIL, GENERICFORM1,
        // CREATEBROADMSG, SERVICESETTINGS, and any unknown label.
        showRoster();
    }

    /**
     * Labels not listed here, and branches that do not return, end at showRoster.
     */
    public final void handleFormCancel(BrowserScreen f) {
        if (f.label.equals("ADDOTHERIM")) {
            showOtherImList();
            return;
        } else if (f.label.equals("EDITOTHERIM")) {
            showOtherImList();
            return;
        } else if (f.label.equals("CREATEROOM")) {
            showChatRoomList();
            return;
        } else if (f.label.equals("SEARCHCHATROOM")) {
            showChatRoomList();
            return;
        } else if (f.label.equals("GENERICFORM")) {
            // Upper-case ALIAS returns to the room list. For other types, those starting with
            // email-ret or lower-case alias fall through to the roster; the rest stay on the
            // current screen unless they are entrance or exit message queries, which go to the
            // room list.
            if (queryType.startsWith("ALIAS")) {
                showChatRoomList();
                return;
            }
            if ((!queryType.startsWith("email-ret")) &&
                    (!queryType.startsWith("alias"))) {
                if ((queryType.startsWith("chatentrancemsg")) ||
                        (queryType.startsWith("chatexit")))
                    showChatRoomList();
                return;
            }
        } else if (f.label.equals("CHANGESUB")) {
            showChatRoom();
            return;
        } else if (f.label.equals("ADDSERVICE")) {
            showRosterEnd();
            AppState.getInstance().requestYspList();
            return;
        } else if (f.label.equals("BROWSERPAGE")) {
            // The browser page is closed and removed from the cache, so the next showBrowserPage
            // builds a new one.
            f.close();
            screens.remove("BROWSERPAGE");
            showRosterEnd();
            return;
        } else if (f.label.equals("CHANGEALIAS")) {
            // Outside first-time setup the room list opens. During setup the flag is cleared and
            // the roster opens, ending the wizard.
            if (!AppState.getInstance().newAccount) {
                showChatRoomList();
                return;
            }
            AppState.getInstance().newAccount = false;
        } else if ((f.label.equals("ADSPHOTO")) &&
                (!this.canGoBack)) {
            AppState.getInstance().saveState();
            midlet.destroyApp(true);
            return;
        }
        showRoster();
    }

    /**
     * MIDP's platformRequest returns true when the MIDlet must exit before the request can be
     * served, so state is saved and the app destroyed only then; a refused url is printed and
     * ignored.
     */
    public final void openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                AppState.getInstance().saveState();
                midlet.destroyApp(true);
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the confirming answer of a dialog: the callback key picks the branch, and value
     * carries that dialog's extra field.
     */
    public final void handleCommand(String key, String value) {
        busy = true;
        // Removes the head of the dialog queue, which is the dialog being answered, before any
        // branch can push new dialogs.
        popDialog();
        if (key.equals("LOGOUT")) {
            // An empty value saves state and exits; a non-empty value logs off only the named
            // account and keeps the app running.
            if (value.length() == 0) {
                AppState.getInstance().saveState();
                midlet.destroyApp(true);
            } else {
                canvas.showProgress("Logging off " + value);
                AppState.getInstance().logoutUser(value);
            }
        } else if (key.equals("EXIT")) {
            getInstance().exitApp();
        } else if (key.equals("SUBREQ")) {
            Tokenizer stk = new Tokenizer();
            String jid = Tokenizer.readUtf8Token(stk, value);
            String nickname = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().allowFriend(jid, nickname);
            canvas.updateScreenIfShown(0);
        } else if (key.equals("SUBREQCHAT")) {
            Tokenizer stk = new Tokenizer();
            String jid = Tokenizer.readUtf8Token(stk, value);
            String nickname = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().respondSubscription(jid, nickname, true);
        } else if (key.equals("MUCINVITE")) {
            // Existing rooms come back from getOrCreateTopic. A room not yet joined is refused
            // once three rooms are subscribed; otherwise it is added to the recent-room list,
            // built here when no list page is cached, and joined.
            RecordSet topic =
                    ConversationStore.getInstance().getOrCreateTopic(value, 30,
                            "public", true);
            if (!topic.joined) {
                if (ConversationStore.getInstance().subscribedTopics.size() >= 3) {
                    pushDialog("ALERT", "",
                            "You cannot join more than 3 rooms at a time.", "");
                    return;
                }
                PickListScreen roomList = (PickListScreen) getScreen("CHATROOMLIST");
                if (roomList == null) {
                    roomList = new PickListScreen("CHATROOMLIST");
                    roomList.listType = "CHATROOMLIST";
                    roomList.setMode(roomList.MODE_TEXT);
                    screens.put("CHATROOMLIST", roomList);
                }
                roomList.addRecentRoom(topic.name, topic.label);
                AppState.getInstance().chatJoin(topic.name);
            } else {
                ConversationStore.getInstance().addSubscribed(topic);
                showChatRoom();
            }

        } else if (key.equals("SENDSMS")) {
            Tokenizer stk = new Tokenizer();
            String phone = Tokenizer.readUtf8Token(stk, value);
            // A contained plus is removed from the first character, and then any number not
            // starting with 0 gets a plus again: "12345" becomes "+12345", while "0123" stays as
            // it is.
            if (phone.indexOf("+") != -1)
                phone = phone.substring(1, phone.length());

            String body = Tokenizer.readUtf8Token(stk, value);
            try {
                // parseLong only validates that the number is all digits; a failure is reported
                // with the same alert as a send failure.
                Long.parseLong(phone);
                if ((!phone.startsWith("0")) && (!phone.startsWith("+")))
                    phone = "+" + phone;

                try {
                    AppState.sendSms(body, phone);
                } catch (Exception ex) {
                    pushDialog("ALERT", "",
                            "Can't send message to user via SMS", "");
                    ex.printStackTrace();
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                pushDialog("ALERT", "",
                        "Can't send message to user via SMS", "");
            }
        } else if (key.equals("WIZ_ASK_RELOGIN")) {
            // When showConnSetting is set, the user is first offered the connection type page
            // instead of an immediate reconnect.
            if (AppState.getInstance().showConnSetting) {
                showConnectionType();
                return;
            }
            AppState.getInstance().reconnect();
        } else if (key.equals("WIZ_ASK_FIRST_TIME")) {
            showExtractNumber();
        } else if (key.equals("WIZ_ASK_ADD_OTHER_IM")) {
            showAddOtherIm();
        } else if (key.equals("WIZ_ASK_CHANGE_NUMBER")) {
            // Resets settings, clears the entry registry and returns to number entry, starting
            // sign-in over with a new number.
            resetSettings();
            EntryRegistry store = EntryRegistry.getInstance();
            store.clearEntries();
            store.clearAll();
            showExtractNumber();
        } else if (key.equals("DOWNLOADINGIMAGE")) {
            try {
                // Unlike openUrl, state is not saved before the MIDlet is destroyed.
                if (midlet.platformRequest(value))
                    midlet.destroyApp(true);

            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (key.equals("PHOTOSHAREDIALOG")) {
            Tokenizer stk = new Tokenizer();
            String own = Tokenizer.readUtf8Token(stk, value);
            String link = Tokenizer.readUtf8Token(stk, value);
            showSharedPhoto(own, link);
        } else if (key.equals("RESTOREDEFAULT")) {
            // Same reset as changing the number, but ends with a logout instead of the number
            // page.
            resetSettings();
            EntryRegistry store = EntryRegistry.getInstance();
            store.clearEntries();
            store.clearAll();
            AppState.getInstance().logout();
        } else if (key.equals("GENERALQUERY")) {
            Tokenizer stk = new Tokenizer();
            String jid = Tokenizer.readUtf8Token(stk, value);
            String q = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().sendQuery(jid, q, "YES");
        } else if (key.equals("IMAGEUPLOADER")) {
            // The upload path needs the FileConnection API; without it an alert is queued and no
            // browser opens.
            boolean fileaccess = false;
            if (System.getProperty("microedition.io.file.FileConnection.version")
                    != null)
                fileaccess = true;

            if (!fileaccess) {
                pushDialog("ALERT", "", "Your phone can't access the file System", "");
                return;
            }
            FileBrowser fileBrowser = new FileBrowser(true, 3);
            fileBrowser.loadFiles();
        } else if (key.equals("KICKAMEMBER")) {
            Tokenizer stk = new Tokenizer();
            String roomJid = Tokenizer.readUtf8Token(stk, value);
            String usernickName = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().chatKick(roomJid, usernickName);
        } else if (key.equals("DELCONTACT")) {
            AppState.getInstance().deleteFriend(value);
            showRoster();
        }
    }

    /**
     * Overwrites stored credentials and preferences with defaults. VolumeSettings 50 shows as 5 on
     * the volume spinner, and the ticker speed of 3 matches the field default.
     */
    public static void resetSettings() {
        AppState.getInstance().username = "";
        AppState.getInstance().password = "";
        AppState.getInstance().setAlias("You");
        SettingsStore.getInstance().put("user", "");
        SettingsStore.getInstance().put("password", "");
        SettingsStore.getInstance().put("autologin", "false");
        SettingsStore.getInstance().put("imindex", "0!");
        SettingsStore.getInstance().put("recentrooms2", "0!");
        SettingsStore.getInstance().put("recentroomstype", "0!");
        SettingsStore.getInstance().put("blogAlias", "");
        SettingsStore.getInstance().put("MSGSETTINGS", "true");
        SettingsStore.getInstance().put("SETTINGS_TICKER", "true");
        SettingsStore.getInstance().put("SERVICESETTINGS", "true");
        SettingsStore.getInstance().put("SoundSettings", "true");
        SettingsStore.getInstance().put("VolumeSettings", "50");
        SettingsStore.getInstance().put("CONTACTFONTSIZE", "small");
        SettingsStore.getInstance().put("CHATFONTSIZE", "small");
        SettingsStore.getInstance().put("numerickey", "true");
        SettingsStore.getInstance().put("alertmsgtone", "Default.mid");
        SettingsStore.getInstance().put("showConnSetting", "true");
        SettingsStore.getInstance().put("setting_speed_ticker", String.valueOf(3));
        SettingsStore.getInstance().put("serviceicon", "true");
        AppState.getInstance().showConnSetting = true;
    }

    /**
     * Handles the declining answer for the same callback keys as handleCommand: subscription
     * requests are denied or answered false, and general queries answer NO instead of YES.
     */
    public final void handleWizardCommand(String key, String value) {
        busy = true;
        popDialog();
        if (key.equals("WIZ_ASK_ADD_OTHER_IM")) {
            pushDialog("ALERT", "", AppConstants.step4Prompt, "");
            showChangeAlias("");
        } else if (key.equals("WIZ_ASK_RELOGIN")) {
            // Clearing the retry count before asking keeps the next connection attempt from
            // starting already counted as failed.
            AppState.getInstance().retryCount = 0;

            pushDialog("DIALOG", "WIZ_ASK_CHANGE_NUMBER",
                    "Do you want to change the number you are using? \n\n"
                            + "(Warning! user's data and services downloads will be lost)",
                    "");
        } else if (key.equals("SUBREQ")) {
            Tokenizer stk = new Tokenizer();
            String jid = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().denyFriend(jid);
        } else if (key.equals("SUBREQCHAT")) {
            Tokenizer stk = new Tokenizer();
            String jid = Tokenizer.readUtf8Token(stk, value);
            String nickname = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().respondSubscription(jid, nickname, false);
        } else if (key.equals("GENERALQUERY")) {
            Tokenizer stk = new Tokenizer();
            String jid = Tokenizer.readUtf8Token(stk, value);
            String q = Tokenizer.readUtf8Token(stk, value);
            AppState.getInstance().sendQuery(jid, q, "NO");
        } else if (key.equals("IMAGEUPLOADER")) {
            // Capture goes through the cached roster page; if it is not cached, the assignment
            // below throws NullPointerException.
            ChatScreen roster = ((ChatScreen) getScreen("ROSTER"));
            roster.captureMode = 3;
            // The result is discarded; a value that is not a number throws NumberFormatException
            // here, before any camera check.
            Integer.parseInt(value);
            boolean cameraAccess = false;
            if (System.getProperty("video.snapshot.encodings") != null)
                cameraAccess = true;
            if (cameraAccess) {
                // Devices from these two vendors need supports.video.capture to be exactly true,
                // even when snapshot encodings are reported.
                if ((this.platform.startsWith("Nokia")) || (this.platform.startsWith("Sony"))) {
                    cameraAccess = false;
                    if ("true".equals(System.getProperty("supports.video.capture")))
                        cameraAccess = true;
                }
                if (cameraAccess) {
                    roster.startVideoCapture("capture://image");
                } else {
                    pushDialog("ALERT", "",
                            "Your phone can't access the camera", "");
                }
            } else {
                pushDialog("ALERT", "",
                        "Your phone can't access the camera", "");
            }
        }
        // Runs after every branch, including when no key matched.
        canvas.updateScreenIfShown(0);
    }

    /**
     * Alerts from the invite and member lists go back to the chat room; all other lists go to the
     * roster.
     */
    public final void handleAlertDone(ScrollList alert) {
        if (alert.listType.equals("INVITEMUC")) showChatRoom();
        else if (alert.listType.equals("MEMBERLIST")) showChatRoom();
        else showRoster();
    }

    public final void repaintCanvas() {
        canvas.updateScreenIfShown(0);
    }

    public final void refreshCanvas() {
        canvas.updateScreenIfShown(0);
    }

    /**
     * Returns the head record without removing it, or null when the queue is empty.
     */
    public final String[] peekDialog() {
        String[] data = null;
        if (this.dialogs.size() > 0) data = (String[]) this.dialogs.elementAt(0);
        return data;
    }

    public final void popDialog() {
        if (this.dialogs.size() > 0) this.dialogs.removeElementAt(0);
    }

    /**
     * type ALERT records pass an empty callback; DIALOG records carry a callback key that selects
     * a branch in handleCommand or handleWizardCommand, and extra becomes that method's value.
     */
    public final void pushDialog(String type, String callback, String body, String extra) {
        String[] alert = new String[4];
        alert[0] = type;
        alert[1] = callback;
        alert[2] = body;
        alert[3] = extra;
        this.dialogs.addElement(alert);
    }

    /**
     * Removes characters from the end of text, just before the trail, until the result is narrower
     * than width: "Hello.." becomes "Hell.." and so on. If the trail alone does not fit, the index
     * drops below zero and deleteCharAt throws StringIndexOutOfBoundsException.
     */
    public static String truncateText(Font f, String text, int width, String trail) {
        StringBuffer holder = new StringBuffer();
        holder.append(text);
        holder.append(trail);
        int i = text.length();
        while (f.stringWidth(holder.toString()) >= width) {
            holder.deleteCharAt(--i);
        }
        return holder.toString();
    }

    /**
     * Removes one entry only when the size is exactly five, keeping the list at five with the
     * newest last.
     */
    public final void addRecentSearch(String txt) {
        if (this.recentSearches.size() == 5) this.recentSearches.removeElementAt(0);
        this.recentSearches.addElement(txt);
    }

    /**
     * Same five-entry rule as addRecentSearch.
     */
    public final void addRecentRoom(String txt) {
        if (this.recentRooms.size() == 5) this.recentRooms.removeElementAt(0);
        this.recentRooms.addElement(txt);
    }


}
