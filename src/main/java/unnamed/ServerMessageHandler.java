/*
 * Dispatches server command packets. The first string names the command, and each branch then
 * reads its own fields in a fixed order. handlePacket returns true for a recognised command, and
 * false for an unknown one or for SUBREQ with a blank requester. Every branch works through two
 * singletons, the controller (screen) and the connection (session). The connect and login flow
 * runs across packets. CONNECTSUCCESS chooses PIN verification, enrollment or an ID check from
 * enrollStatus. YMV and D3S CHECKID update that status. XLOGIN SUCCESS ends in loginComplete,
 * which sets wasConnected, and later LOGOUT and ONLINEFRIENDS packets read that flag.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.TextField;

/**
 * Handles command packets received from the server.
 */

public final class ServerMessageHandler implements PacketHandler {
    /**
     * Both singletons are captured when the handler is constructed and kept for its whole life.
     */
    private ImController screen = ImController.getInstance();
    private YbConnection session = YbConnection.getInstance();

    /**
     * Fields must be read in exactly the order the server writes them. Reading one too many or too
     * few would shift every later field of that packet.
     */
    public final boolean handlePacket(DelimitedBuffer packet) {
        String command;
        // After reporting the platform and storing the domain, enrollStatus picks the next
        // request: 1 sends the PIN for verification, 3 enrolls the account, and any other value
        // asks the server whether the mobile number already exists.
        if ((command = packet.readString()).equals("CONNECTSUCCESS")) {
            this.session.queryContact("client-platform", this.screen.platform);
            this.session.domain = packet.readString();
            this.screen.redraw();
            if(this.screen.enrollStatus == 1){
            		this.screen.showStatusMessage("Processing PIN Number");
            		this.session.verifyYmv(session.mobileNumber,session.pinCode);
            } 
            else if(this.screen.enrollStatus == 3){
        				this.screen.showStatusMessage("Enrolling Account");
        			session.enrollAccount(session.mobileNumber,session.password,session.email,session.version);
            }
            else{
                this.screen.showStatusMessage("Checking ID");
               session.sendString("D3S|CHECKID|" + session.mobileNumber + "||");
            }
        } else if (command.equals("CHANGEHOST")) {
            String host = packet.readString();
            // Only the stored host changes here. No new connection is opened by this branch.
            this.session.host = host;
        } else if (command.equals("XLOGIN")) {
            String loginResult;
            // The first field is tested against SUCCESS and is also the value added to or removed
            // from loggedInProtocols below.
            if ((loginResult = packet.readString()).equals("SUCCESS")) {
                this.loginComplete();
            }

            String loginState;
            // State "1" records the value without duplicates and shows the roster. State "2"
            // removes it and only redraws.
            if ((loginState = packet.readString()).equals("1")) {
                if (!this.session.loggedInProtocols.contains(loginResult)) {
                    this.session.loggedInProtocols.addElement(loginResult);
                }

                this.screen.redraw();
                this.screen.showRosterCanvas();
            } else if (loginState.equals("2")) {
                this.session.loggedInProtocols.removeElement(loginResult);
            }

            if (loginState.equals("2")) {
                this.screen.redraw();
            }
        } else if (command.equals("SENDMSG")) {
            String messageType;
            if ((messageType = packet.readString()).equals("INFO")) {
                this.screen.redraw();
                String message;
                if ((message = packet.readString()).equals("Login Failed!")) {
                    YbConnection connection;
                    ++(connection = this.session).failedLogins;
                    // after three failed logins a password retrieval is requested
                    if (connection.failedLogins >= 3) {
                        connection.failedLogins = 0;
                        connection.sendString("D3S|PWRET|" + connection.mobileNumber + "|");
                    } else {
                        connection.controller.showLogin();
                        connection.controller.showAlert("INFO", "Login Failed!! Please check your password", 3);
                    }
                } else {
                    this.screen.showAlert("INFO", message, 0);
                }
            }
        } else if (command.equals("LOGOUT")) {
            YbConnection connection;
            // The closed-connection error appears only when a login had completed. The flag is
            // then cleared, presence is set to 0 and the protocol list is emptied.
            if ((connection = this.session).wasConnected) {
                connection.onError("Your connection has been closed.", 3);
            }
            connection.wasConnected = false;
            connection.controller.setPresence(0);
            connection.loggedInProtocols.removeAllElements();
            // after wasConnected is cleared, so that disconnect does not report an interruption
            this.session.disconnect();
        } else if (command.equals("ONLINEFRIENDS")) {
            // The first field is read only to skip past it.
            packet.readString();
            String contactId = packet.readString();
            String resource = "";
            // An id such as "a@b/phone" splits into contactId "a@b" and resource "phone". An id
            // without a slash keeps an empty resource.
            if (contactId.indexOf("/") != -1) {
                resource = contactId.substring(contactId.indexOf("/") + 1);
                contactId = contactId.substring(0, contactId.indexOf("/"));
            }

            String statusField = packet.readString();
            int presence;
            String statusText = "";
            // For "away(Back soon)", the text between "(" and the last character becomes "Back
            // soon", with emoticon tags applied, and presence is parsed from "away". A field
            // without "(" is parsed whole and leaves the status text empty.
            if (statusField.indexOf("(") != -1) {
                String rawStatus = statusField.substring(statusField.indexOf("(") + 1, statusField.length() - 1);
                statusText = EmoticonRegistry.getInstance().replaceWithTags(rawStatus);
                presence = RosterStore.parseStatus(statusField.substring(0, statusField.indexOf("(")));
            } else {
                presence = RosterStore.parseStatus(statusField);
            }

            String action = packet.readString();
            String avatarHash = packet.readString();
            Contact contact;
            if ((contact = RosterStore.getInstance().getContact(contactId)) != null) {
                // The ticker fires only for a contact that moves from presence 0 to a non-zero
                // presence while logged in. Unknown contacts are ignored altogether.
                if (this.session.wasConnected && presence != 0 && contact.presence == 0) {
                    this.screen.showCustomDialog(contact.getDisplayName(), "statusTicker", "0xFFFFFF", "0x00000", null);
                }

                if (action.equals("remove")) {
                    RosterStore.getInstance().removeContact(contact);
                } else {
                    contact.presence = presence;
                    contact.statusText = statusText;
                    contact.statusKey = statusText.toLowerCase();
                    contact.activeResource = resource;
                    // A status text of exactly "OFFLINE" overrides the parsed presence and clears
                    // the stored text.
                    if (statusText.equals("OFFLINE")) {
                        contact.presence = 0;
                        contact.statusText = "";
                        contact.statusKey = "";
                    }

                    // Every group holding the contact is re-sorted, so its position reflects the
                    // new presence.
                    String[] groupNames = RosterStore.getInstance().getGroupNamesOf(contactId);

                    for(int i = 0; i < groupNames.length; ++i) {
                        int groupIndex = RosterStore.getInstance().indexOfGroup(groupNames[i]);
                        RosterStore.getInstance().sortGroup(groupIndex);
                    }

                    boolean avatarRequested = false;
                    // A new avatar is requested only when the packet carries a non-empty hash that
                    // differs from the stored one. The size is twice the font height minus 4, so a
                    // height of 14 asks for 24 by 24. Otherwise the contact is queued for an
                    // avatar load.
                    if (avatarHash.length() != 0 && (contact.avatarHash == null || !contact.avatarHash.equals(avatarHash))) {
                        int avatarSize = (Theme.fontMono.getHeight() << 1) - 4;
                        ImController.getInstance().imSession.sendString("AVATAR|GET|" + contact.jid + "|" + avatarSize + "|" + avatarSize + "|");
                        avatarRequested = true;
                    }

                    if (!avatarRequested) {
                        ImController.getInstance().queueAvatarLoad(contact);
                    }
                }
            }
        } else if (command.equals("RETMSG")) {
            String messageType;
            // SMS messages are dropped. Other types skip one field, then strip any "/resource"
            // from the sender.
            if (!(messageType = packet.readString()).equals("SMS")) {
                packet.readString();
                String sender;
                if ((sender = packet.readString()).indexOf("/") != -1) {
                    sender = sender.substring(0, sender.indexOf("/"));
                }

                // Senders in the ignore list are dropped before any message is built, stored or
                // announced.
                if (this.screen.ignoreList.indexOf(sender) == -1) {
                    // Minutes below 10 get no leading zero, so five past nine becomes "9:5".
                    String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                    String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
                    String time = "" + hour + ":" + minute;
                    packet.readString();
                    String text = packet.readString();
                    ColorSetting message = ImController.getInstance().buildChatMessage(ImController.getInstance().userId, sender, text, time, true, "0x0000FF");
                    if (this.screen.chatHistoryEnabled) {
                        this.screen.addChatHistory(sender, message);
                    }

                    MessageStore.getInstance().addMessage(message);
                    int toneSetting;
                    // No tone plays for messages whose sender is the user's own id. The volume
                    // string is parsed as an integer and scaled by 10, so a non-numeric value
                    // throws NumberFormatException out of handlePacket.
                    if (!sender.equals(this.screen.userId)) {
                        toneSetting = Integer.parseInt(this.session.volumeLevel);
                        ToneManager.getInstance().playTone(toneSetting * 10, true);
                    }

                    this.session.handleIncoming(sender, this.session.vibrateLevel);
                }
            }
        } else if (command.equals("YMV")) {
            String verifyType;
            if ((verifyType = packet.readString()).equals("VERIFY")) {
                String verifyResult = packet.readString();
                this.screen.redraw();
                // A successful verification sets enrollStatus to 3, so the next CONNECTSUCCESS
                // enrolls the account. A failure leaves the status as it is.
                if (verifyResult.equals("OK")) {
                    this.screen.showAlert("WRONGPIN", "Create an Account", 0);
                    this.screen.setEnrollStatus(3);
                } else {
                    this.screen.showAlert("WRONGPIN", "Reenter the PIN", 0);
                }
            }
        } else if (command.equals("D3S")) {
            String subCommand;
            if ((subCommand = packet.readString()).equals("CHECKID")) {
                String checkResult = packet.readString();
                this.screen.redraw();
                // Any answer other than "N" means the number is known. The app then logs in
                // directly when autoLogin is set, or shows the login screen, and sets status 4.
                // "N" opens enrollment and sets status 1 unless the status is already 2.
                if (!checkResult.equals("N")) {
                	if(this.screen.autoLogin)
                		session.login(session.mobileNumber, screen.password);
                	else
                		this.screen.showLogin();
                    this.screen.setEnrollStatus(4);
                } else {
                    if (this.screen.enrollStatus != 2) {
                        this.screen.setEnrollStatus(1);
                    }

                    this.screen.showEnrollmentCanvas();
                }
            } else if (subCommand.equals("ENROLL")) {
                String enrollResult = packet.readString();
                this.screen.redraw();
                // Only CREATESUCCESS is acted on, and other enroll results are read and ignored.
                if (enrollResult.equals("CREATESUCCESS")) {
                    this.screen.onEnrollmentDone();
                }
            } else if (subCommand.equals("CONTACT")) {
                String contactType;
                if ((contactType = packet.readString()).equals("TRUSTED")) {
                    String contactId = packet.readString();
                    String trustedValue = packet.readString();
                    // The resource part is stripped so that the id matches the roster key before
                    // the trusted value is stored on that contact.
                    if (contactId.indexOf("/") != -1) {
                        contactId = contactId.substring(0, contactId.indexOf("/"));
                    }

                    RosterStore.getInstance().getContact(contactId).subscriptionCode = trustedValue;
                }
            } else if (subCommand.equals("SNOWFALL")) {
                String snowfallState;
                if (!(snowfallState = packet.readString()).equals("START")) {
                    snowfallState.equals("STOP");
                }
            } else if (subCommand.equals("SHOWFLASH")) {
                String tickerText = packet.readString();
                String foreground = packet.readString();
                String background = packet.readString();
                // The ticker's text and foreground and background colours come straight from the
                // packet.
                GraphicsManager.getInstance().addTicker(tickerText, "adTicker", foreground, background, "");
            } else if (subCommand.equals("SHOWIMG")) {
                String imageName = packet.readString();
                ImController.getInstance().showImage(imageName, null, "SampleChat* Ads");
            } else if (subCommand.equals("DING")) {
                String sender = packet.readString();
                String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
                String time = "" + hour + ":" + minute;
                ColorSetting message = ImController.getInstance().buildChatMessage(ImController.getInstance().userId, sender, "BUZZ!", time, true, "0x0000FF");
                MessageStore.getInstance().addMessage(message);
                int toneSetting;
                if (!sender.equals(this.screen.userId)) {
                    toneSetting = Integer.parseInt(this.session.volumeLevel);
                    ToneManager.getInstance().playTone(toneSetting * 10, true);
                }

                // A buzz is stored and announced like a chat message, but handleIncoming receives
                // the fixed level "8" rather than the configured vibrateLevel.
                this.session.handleIncoming(sender, "8");
            }
        } else if (command.equals("SUBREQ")) {
            String requester;
            if ((requester = packet.readString()).trim().length() == 0) {
                return false;
            }

            String nickname;
            String displayName = nickname = packet.readString();
            // With a blank nickname, the dialog shows the part of the requester before "@". The
            // dialog payload still carries "requester!nickname" with the raw nickname.
            if (nickname.trim().length() == 0) {
                displayName = requester.substring(0, requester.indexOf("@"));
            }

            this.screen.showDialog(1, "Allow " + displayName + " to add you to his/her roster?", "" + requester + "!" + nickname, 8);
        } else if (command.equals("FILESTORE")) {
            String fileName = packet.readString();
            String storeType = packet.readString();
            // The length field says how many raw bytes follow. Type "X" is written to the
            // "FileSystem" store with kind 'S' and every other type with kind 'I'. Only type "X"
            // is logged while downloading.
            int length = Integer.parseInt(packet.readString());
            byte[] data = packet.readBytes(length);
            if (storeType.equals("X")) {
                RecordStoreCache.getInstance().writeRecord("FileSystem", fileName, data, 'S');
            } else {
                RecordStoreCache.getInstance().writeRecord("FileSystem", fileName, data, 'I');
            }

            if (this.screen.widgetEditing) {
                this.screen.addWidgetParam(fileName, storeType);
            }

            if (this.screen.downloading && storeType.equals("X")) {
                MessageLog.getInstance().add(fileName);
            }

            // Requests a collection once the possibly large payload has been handed to the record
            // store.
            System.gc();
        } else if (command.equals("QUERY")) {
            String queryId = packet.readString();
            String queryTitle = packet.readString();
            String queryKey = packet.readString();
            String inputType = packet.readString();
            // "none" and "text" both read one more field and open a text form. "dropdown" reads a
            // count followed by that many options. "yesno" shows the fixed options yes and no as a
            // dropdown. Any other type shows nothing.
            if (!"none".equals(inputType) && !"text".equals(inputType)) {
                if ("dropdown".equals(inputType)) {
                    int count = Integer.parseInt(packet.readString());
                    String[] options = new String[count];

                    for(int i = 0; i < count; ++i) {
                        options[i] = packet.readString();
                    }

                    this.screen.showQueryForm(queryKey, queryId, queryTitle, "dropdown", 0, options);
                } else if ("yesno".equals(inputType)) {
                    String[] options;
                    (options = new String[2])[0] = "yes";
                    options[1] = "no";
                    this.screen.showQueryForm(queryKey, queryId, queryTitle, "dropdown", 0, options);
                }
            } else {
                String fieldType = packet.readString();
                int constraints = 0;
                // An unrecognised field type leaves constraints at 0, which is TextField.ANY.
                if ("email".equals(fieldType)) {
                    constraints = TextField.EMAILADDR;
                } else if ("password".equals(fieldType)) {
                    constraints = TextField.PASSWORD;
                } else if ("mobile_no".equals(fieldType)) {
                    constraints = TextField.PHONENUMBER;
                } else if ("numeric".equals(fieldType)) {
                    constraints = TextField.NUMERIC;
                }

                this.screen.showQueryForm(queryKey, queryId, queryTitle, "text", constraints, null);
            }
        } else if (command.equals("SENDFILE")) {
            String sendState;
            // The photo is added to history only when lastPhotoInfo was set, and the value is
            // cleared afterwards in either case.
            if ((sendState = packet.readString()).equals("COMPLETE")) {
                this.screen.redraw();
                if (this.session.lastPhotoInfo != null) {
                    this.screen.addPhotoHistory(this.session.lastPhotoInfo);
                }

                this.screen.showAlert("", "Sending Photo Completed", 0);
                this.session.lastPhotoInfo = null;
            }
        } else if (command.equals("ALBUM")) {
            // The picture id becomes the dialog payload. A history entry with the current time is
            // added only when photo history is enabled.
            if ("SHARE".equals(packet.readString())) {
                Contact sender = RosterStore.getInstance().getContact(packet.readString());
                String senderName = sender.getDisplayName();
                String pictureId = packet.readString();
                this.screen.showDialog(1, "" + senderName + "  is sending you a picture. Would you like to view it?", pictureId, 16);
                if (this.screen.photoHistoryEnabled) {
                    this.screen.addPhotoHistoryEntry(senderName, Calendar.getInstance().getTime().toString(), pictureId, this.session.alias);
                }
            }
        } else if (command.equals("BLOG")) {
            String blogCommand;
            // The alias is kept in memory and also written to the "mainSettings" store, so it
            // outlasts the session.
            if ((blogCommand = packet.readString()).equals("GETALIAS")) {
                this.screen.imSession.blogAlias = packet.readString();
                RecordStoreCache.getInstance().writeRecord("mainSettings", "blogAlias", this.screen.imSession.blogAlias.getBytes(), 'S');
            }
        } else if (command.equals("YBAD")) {
            String adType;
            // The image bytes are read using the length field that precedes them and are shown at
            // once.
            if ((adType = packet.readString()).equals("IMAGE")) {
                String imageName = packet.readString();
                String lengthText = packet.readString();
                int length = Integer.parseInt(lengthText);
                byte[] imageData = packet.readBytes(length);
                this.screen.showImage(imageName, imageData, "SampleChat* Ads");
            }
        } else {
            // HTTPLINK is accepted, but its single field is only read past.
            if (!command.equals("HTTPLINK")) {
                return false;
            }

            packet.readString();
        }

        return true;
    }

    /**
     * Moves the main menu to "Contacts", finishes the login state, sets presence and requests the
     * user's avatar and tip of the day.
     */
    private void loginComplete() {
        MenuCanvas menuCanvas;
        if (GraphicsManager.getInstance().getItem("MenuCanvas") instanceof MenuCanvas) {
            menuCanvas = (MenuCanvas)GraphicsManager.getInstance().getItem("MenuCanvas");
            int size = this.screen.menuItems.size();

            // move the menu selection down to the "Contacts" entry
            for(int i = 0; i < size; ++i) {
                // Each down press advances targetIndex. The loop is limited to size presses, so it
                // ends even if no "Contacts" entry exists.
                if (((MenuItem)this.screen.menuItems.elementAt(menuCanvas.targetIndex)).label.equals("Contacts")) {
                    break;
                }

                menuCanvas.onDownKey();
            }
        }

        this.screen.redraw();
        this.session.failedLogins = 0;
        this.screen.showRosterCanvas();
        this.screen.showAlert("INFO", "Login Complete", 0);
        // Later LOGOUT packets check this flag before reporting the closed connection, and
        // ONLINEFRIENDS packets check it before showing presence tickers.
        this.session.wasConnected = true;
        // A presence of 0 would announce the user as offline, so it is replaced with the online
        // state before being sent.
        if (this.screen.presence == 0) {
            this.screen.presence = ImController.STATE_ONLINE;
        }

        this.session.setPresence(this.screen.presence, this.screen.customStatus);
        if (this.screen.myAvatar == null) {
            int avatarSize;
            // The avatar size is 13% of the screen height, capped at 30. A 200-pixel screen asks
            // for 26, and a 320-pixel screen gives 41, which is capped to 30.
            if ((avatarSize = this.screen.getCanvasManager().screenHeight * 13 / 100) > 30) {
                avatarSize = 30;
            }

            this.session.sendString("AVATAR|GET|" + this.screen.userId + "|" + avatarSize + "|" + avatarSize + "|");
        }

        this.screen.refreshBookmarks();
        this.screen.imSession.sendString("TOTD|GET|");
    }
}
