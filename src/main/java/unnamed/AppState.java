package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The messenger client of the ChatController UI: its settings, the login
 * steps and the server callbacks, each shown through ChatController.
 */
public final class AppState extends MessengerClient {
    private static AppState instance;
    public String username = "";
    public String password = "";
    public boolean rememberPassword;
    public String host = AppConstants.serverUrl;
    public int port = 110;
    public boolean httpPolling;
    public boolean newAccount;
    public int retryCount;
    public boolean showConnSetting = true;
    public boolean initialized;
    public String presenceStatus = "AVAILABLE";
    public String customMessage = "";
    public int vibrateLevel = 5;
    public String loadImages = "true";
    private boolean loginRequested;

    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    /**
     * Loads every setting. The password is kept only when autologin is "true". port, VIBRATELEVEL
     * and setting_speed_ticker must be numeric, or parseInt throws. initialized is set only after
     * all settings are read.
     */
    public final void initialize() {
        SettingsStore s = SettingsStore.getInstance();
        username = s.getSetting("user", "");
        rememberPassword = s.getSetting("autologin", "false").equals("true");
        password = rememberPassword ? s.getSetting("password", "") : "";
        port = Integer.parseInt(s.getSetting("port", "110"));
        httpPolling = s.getSetting("httpenable", "false").equals("true");
        host = s.getSetting("host", AppConstants.serverUrl);
        alias = s.getSetting("alias", "You");
        blogAlias = s.getSetting("blogAlias", "");
        presenceStatus = s.getSetting("PRESENCE", "AVAILABLE");
        customMessage = s.getSetting("CUSTOMMSG", "");
        alertVolume = s.getSetting("VolumeSettings", "50");
        vibrateLevel = Integer.parseInt(s.getSetting("VIBRATELEVEL", "5"));
        fontSize = s.getSetting("CONTACTFONTSIZE", "small");
        chatFontSize = s.getSetting("CHATFONTSIZE", "small");
        loadImages = s.getSetting("SERVICESETTINGS", "true");
        iconLoadingEnabled = s.getSetting("serviceicon", "true").equals("true");
        showConnSetting = s.getSetting("showConnSetting", "true").equals("true");
        defaultTone = s.getSetting("alertmsgtone", "Default.mid");
        ChatController.getInstance().tickerAlert = s.getSetting("SETTINGS_TICKER", "true").equals("true");
        ChatController.getInstance().tickerSpeed = Integer.parseInt(s.getSetting("setting_speed_ticker", "3"));
        initialized = true;
    }

    /**
     * Uses the same keys as initialize. The password is written empty unless it is remembered.
     */
    public final void saveState() {
        SettingsStore s = SettingsStore.getInstance();
        s.put("user", username);
        s.put("password", rememberPassword ? password : "");
        s.put("autologin", String.valueOf(rememberPassword));
        s.put("port", String.valueOf(port));
        s.put("httpenable", String.valueOf(httpPolling));
        s.put("host", host);
        s.put("alias", alias);
        s.put("blogAlias", blogAlias);
        s.put("PRESENCE", presenceStatus);
        s.put("CUSTOMMSG", customMessage);
        s.put("VolumeSettings", alertVolume);
        s.put("VIBRATELEVEL", String.valueOf(vibrateLevel));
        s.put("CONTACTFONTSIZE", fontSize);
        s.put("CHATFONTSIZE", chatFontSize);
        s.put("SERVICESETTINGS", loadImages);
        s.put("serviceicon", String.valueOf(iconLoadingEnabled));
        s.put("showConnSetting", String.valueOf(showConnSetting));
        s.put("alertmsgtone", defaultTone);
        s.put("SETTINGS_TICKER", String.valueOf(ChatController.getInstance().tickerAlert));
        s.put("setting_speed_ticker", String.valueOf(ChatController.getInstance().tickerSpeed));
    }

    // logs in on the open connection, or connects and logs in once CHECKID is answered (onCheckIdOk)
    public final void startLogin() {
        // Without a password, the login form is shown instead of connecting.
        if (password.length() == 0) {
            ChatController.getInstance().showLoginForm(username);
            return;
        }
        ChatController.getInstance().canvas.showProgress("Logging in");
        if (session != null && session.isConnected()) {
            login("yb", username, password, "");
            return;
        }
        // loginRequested makes onCheckIdOk log in instead of showing the login form.
        loginRequested = true;
        pendingCheck = username;
        connect(host, port, httpPolling);
    }

    public final void reconnect() {
        closeConnection();
        startLogin();
    }

    // a link on a service page: http links go to the platform browser, the others are service pages
    public final void openUrl(String url) {
        if (url.startsWith("http"))
            ChatController.getInstance().openUrl(url);
        else
            requestYsp(url);
    }

    private void refresh() {
        if (ChatController.getInstance().canvas != null)
            ChatController.getInstance().refreshCanvas();
    }

    public void onStatus(String state) {
        // every XLOGIN reply comes on a logged-in session; login() to another IM had reset the flag
        loggedIn = true;
        ChatController.getInstance().showRoster();
        // The add-another-IM step is offered only to a new account, and only on state "0".
        if (state.equals("0") && newAccount)
            ChatController.getInstance().pushDialog("DIALOG", "WIZ_ASK_ADD_OTHER_IM", AppConstants.step3Prompt, "");
    }

    public void onCheckIdOk() {
        if (loginRequested) {
            loginRequested = false;
            login("yb", username, password, "");
        } else {
            ChatController.getInstance().isRegistered = true;
            ChatController.getInstance().showLoginForm(username);
        }
    }

    public void onCheckIdFailed() {
        // Cleared so that a later successful CHECKID does not log in with a rejected id.
        loginRequested = false;
        ChatController.getInstance().pushDialog("ALERT", "", AppConstants.step2Prompt, "");
        ChatController.getInstance().showEnrollment();
    }

    public void onPhoneReply(String number) {
        // The number becomes the username. loginRequested stays false, so a successful check shows
        // the login form.
        username = number;
        pendingCheck = number;
        loginRequested = false;
        connect(host, port, httpPolling);
    }

    public void onLoginState(boolean state) {
        refresh();
    }

    public void onLoginFailed() {
        showNotice("Login Failed!");
        ChatController.getInstance().showLoginForm(username);
    }

    public void onLogout() {
        loggedIn = false;
        ChatController.getInstance().showRoster();
    }

    public void onConnectionClosed() {
        // Read before clearing, so the notice appears only when a logged-in session was lost.
        boolean wasLoggedIn = loggedIn;
        loggedIn = false;
        closeConnection();
        if (ChatController.getInstance().canvas != null)
            ChatController.getInstance().showRoster();
        if (wasLoggedIn)
            showNotice("Your connection has been closed.");
    }

    public void showNotice(String notice) {
        ChatController.getInstance().pushDialog("ALERT", "", notice, "");
    }

    public void showPrompt(String key, String message) {
        ChatController.getInstance().showGenericForm(message, AppConstants.brandName, key);
    }

    public void onQueryResult(String queryKey, String queryTitle, String queryText, String queryType, String[] options, int constraints) {
        // YESNO queries become a dialog whose data is "key|title|". Every other type opens the
        // option form.
        if (queryType.startsWith("YESNO"))
            ChatController.getInstance().pushDialog("DIALOG", "GENERALQUERY", queryText, queryKey + "|" + queryTitle + "|");
        else
            ChatController.getInstance().showOptionForm(queryKey, queryText, queryTitle, queryTitle, queryType, options, constraints);
    }

    public void onBuzz(String sender) {
        // Vibration lasts vibrateLevel*200 ms, so the default 5 gives 1000 ms. alertVolume must be
        // numeric for parseInt.
        ChatController.getInstance().getDisplay().vibrate(vibrateLevel * 200);
        AlertSound.getInstance().playAlert(Integer.parseInt(alertVolume), true);
        showNotice(EntryRegistry.getInstance().resolveName(sender) + " buzzed you!");
    }

    public void onSubscriptionRequest(String requester, String message) {
        ChatController.getInstance().pushDialog("DIALOG", "SUBREQ", message + " (" + requester + ") wants to add you to the contact list. Allow?",
                requester + "|" + message + "|");
    }

    public void onChatSubRequest(String room, String user) {
        ChatController.getInstance().pushDialog("DIALOG", "SUBREQCHAT", user + " (" + room + ") wants to add you to the contact list. Allow?", room + "|" + user + "|");
    }

    public void onChatInvite(String room, String inviter) {
        ChatController.getInstance().pushDialog("DIALOG", "MUCINVITE", inviter + " invites you to the room " + room + ". Join?", room);
    }

    public void onFileNotify(String owner, String fileId) {
        ChatController.getInstance().addHistory(owner, fileId);
        ChatController.getInstance().pushDialog("DIALOG", "PHOTOSHAREDIALOG",
                EntryRegistry.getInstance().resolveName(owner) + " shared a photo. Would you like to view it?", owner + "|" + fileId + "|");
    }

    public void onChatEvent(String message, String foreground, String background, boolean flash) {
        // Events queue on the canvas as {message, foreground, background}.
        ChatController.getInstance().canvas.pendingEvents.addElement(new String[] {message, foreground, background});
        if (flash)
            ChatController.getInstance().getDisplay().flashBacklight(1000);
    }

    public void onMessageReceived(String sender, String message) {
        if (ChatController.getInstance().tickerAlert)
            onChatEvent(EntryRegistry.getInstance().resolveName(sender) + ": " + message, "0x000000", "0xFED301", false);
        refresh();
    }

    public void onChatRoom(String room, int users, int capacity, String description) {
        // The user count overwrites recordCount on the topic, which is created if it is missing.
        ConversationStore.getInstance().getOrCreateTopic(room, capacity, description, false).recordCount = users;
        endProgress();
        refresh();
    }

    public void onChatJoin(String room, String user, String role, String type) {
        RecordSet topic = ConversationStore.getInstance().getTopic(room);
        topic.putRecord(new Participant(user, role, room, type, "", ""));
        // Only our own join, matched by alias, marks the room joined and subscribed and opens it.
        // A non-empty type replaces the room label.
        if (user.equals(alias)) {
            if (type.length() > 0)
                topic.label = type;
            topic.joined = true;
            ConversationStore.getInstance().addSubscribed(topic);
            ChatController.getInstance().showChatRoom();
            ChatScreen page = (ChatScreen) ChatController.getInstance().getScreen("CHATROOM");
            if (page.chatTab != null)
                page.chatTab.selectedIndex = ConversationStore.getInstance().subscribedTopics.indexOf(topic);
        }
        refresh();
    }

    public void onChatLeave(String room, String user) {
        RecordSet topic = ConversationStore.getInstance().getTopic(room);
        topic.removeRecord(user);
        // Our own leave empties the participant list and drops the room from the subscribed
        // topics.
        if (user.equals(alias)) {
            topic.joined = false;
            topic.clearRecords();
            ConversationStore.getInstance().subscribedTopics.removeElement(topic);
            onRoomLeft();
        }
        refresh();
    }

    public void onChatKick(String room, String user, String reason) {
        // Handled as a leave first, so the room is cleaned up before the notice.
        onChatLeave(room, user);
        if (user.equals(alias))
            showNotice("You have been kicked from " + room + ". " + reason);
    }

    public void onRoomPassword(String room) {
        ChatController.getInstance().showMucPassword(room);
    }

    // CHAT|QUERY|ALIAS|<prompt>: the server asks for a room alias
    public void onAliasQuery(String prompt) {
        ChatController.getInstance().showGenericForm(prompt, "Chat Alias", "ALIAS");
    }

    public void onRoomLeft() {
        ChatController.getInstance().showChatRoomList();
    }

    public void onRoomClosed() {
        ChatController.getInstance().showChatRoomList();
    }

    public void onChatUpdated() {
        refresh();
    }

    public void onQueryDone() {
        ChatController.getInstance().canvas.setScreen(0);
    }

    public void onSendFileDone() {
        onQueryDone();
    }

    // a reply that a progress screen waits for (room list, service list, icon): back to the page under it
    private void endProgress() {
        if (ChatController.getInstance().canvas.screenId == 4)
            ChatController.getInstance().canvas.setScreen(0);
    }

    public void onYspListed() {
        // A new listing clears the old entries; onServiceListed then adds them one by one.
        EntryList.getInstance().clear();
        endProgress();
        refresh();
    }

    public void onServiceListed(String serviceId, String name, String description, String state) {
        EntryList.getInstance().addEntry(serviceId, name, state, description);
        refresh();
    }

    public void onIconLoaded(String serviceId, Image image) {
        // A null image leaves the cache alone but still ends the progress screen.
        if (image != null) {
            iconCache.put(serviceId, image);
            EntryList.getInstance().setImage(serviceId, image);
        }
        endProgress();
        refresh();
    }

    public void onServiceXml(String xml) {
        ChatController.getInstance().showBrowserPage(xml.getBytes());
    }

    public void onShowImage(String image) {
        ChatController.getInstance().showSharedPhoto(null, image);
    }

    public void onImageReceived(String imageName, byte[] imageData, String link) {
        ChatController.getInstance().showAdDialog(imageName, Image.createImage(imageData, 0, imageData.length), "", true);
    }

    public void onHttpLink(String url) {
        ChatController.getInstance().openUrl(url);
    }

    public void onReset() {
        ChatController.resetSettings();
        ChatController.getInstance().pushDialog("DIALOG", "WIZ_ASK_FIRST_TIME", AppConstants.step1Prompt, "");
    }

    public void onRosterLoaded() {
        // Once the roster is in, the service list is requested.
        requestYspList();
        refresh();
    }

    public void onRosterUpdated() {
        refresh();
    }

    public void onFriendsChanged() {
        refresh();
    }

    public void onDisplayUpdate() {
        refresh();
    }
}
