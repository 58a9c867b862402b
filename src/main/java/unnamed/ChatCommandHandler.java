/*
 * Reads server packets whose first field is "CHAT" and routes each one by its second field to a
 * branch. Each branch reads the rest of the packet's fields in order from the DelimitedBuffer and
 * then updates shared singletons: rooms and members in MessageStore, the alias and volume in
 * YbConnection, whisper contacts in RosterStore, and screens through ImController and
 * GraphicsManager. handlePacket returns false for any other first field, so another handler can
 * take the packet. It returns true once a CHAT packet is read, even when the subcommand matches no
 * branch. Fields must be read in the server's order, because each readString consumes the next
 * field.
 */
package unnamed;

import java.util.Calendar;

/**
 * Takes care of handling Chat packet commands from the server.
 */
public final class ChatCommandHandler implements PacketHandler {
    /**
     * Singleton controller fetched once when the handler is built; the branches use it for
     * redraws, alerts, dialogs and its fastChat flag.
     */
    private ImController controller = ImController.getInstance();
    
    /**
     * Singleton connection whose alias, nickname, domain and volumeLevel the branches read and
     * overwrite.
     */
    private YbConnection session = YbConnection.getInstance();
    
    /**
     * Stored in a field rather than a local, so it keeps the last packet's first field between
     * calls.
     */
    private String commandType;

    /**
     * Also a field, so it keeps the subcommand of the last CHAT packet even after the call
     * returns.
     */
    private String subCommand;

    /**
     * Handle any packet sent from the server and is specific to the Chat
     * command.
     * 
     * @return returns true if the packet is handled. otherwise false.
     */
    public final boolean handlePacket(DelimitedBuffer data) {
        // The first field decides everything: any value but "CHAT" skips all branches and returns
        // false at the end.
        commandType = data.readString();

        if (commandType.equals("CHAT")) {
            // found the packet we were looking for
            subCommand = data.readString();
            if (subCommand.equals("ROOM")) {
                // room entry for the room list
                String room = data.readString();
                // Numeric fields are parsed with Integer.parseInt and nothing here catches the
                // error, so a non-numeric field throws NumberFormatException out of handlePacket.
                int useroption = Integer.parseInt(data.readString());
                int mode = Integer.parseInt(data.readString());
                String subject = data.readString();
                String summary = data.readString();

                MessageStore store = MessageStore.getInstance();
                // The group is marked private only when the subject field is exactly "private";
                // the user option read above is then stored as the group's fixedCount.
                ContentPage entry = store.getOrCreateGroup(room, mode, subject, summary, subject.equals("private"));
                entry.fixedCount = useroption;
                
                // The room list is reloaded only when that canvas currently exists; otherwise only
                // the store changes.
                ChatRoomListForm listCanvas = (ChatRoomListForm) GraphicsManager.getInstance().getItem("RoomListCanvas");
                if(listCanvas != null)
                	listCanvas.loadRooms();
                
            } else if (subCommand.equals("RETMSG")) {
                String roomName = data.readString();
                String author = data.readString();
                String content = data.readString();
                String color = data.readString();

                ColorSetting message = ImController.getInstance().buildChatMessage("", author, content, "", false, color);
                // The tone plays only for other people's messages. The player's own messages are
                // stored only when fastChat is off. For example, volumeLevel "5" gives
                // playTone(50, true).
                if (!author.equals(session.alias)) {
                    // message from someone else: play the alert tone
                    int level = Integer.parseInt(session.volumeLevel);
                    ToneManager.getInstance().playTone(level * 10, true);
                    MessageStore.getInstance().addGroupMessage(roomName, message);
                } else if(!controller.fastChat){
                    MessageStore.getInstance().addGroupMessage(roomName, message);
                }
                session.readLoop();

            } else if (subCommand.equals("JOIN")) {
                String roomId = data.readString();
                String author = data.readString();
                String role = data.readString();
                String reason = data.readString();

                MessageStore store = MessageStore.getInstance();
                ContentPage group = store.getGroup(roomId);
                // The fourth JOIN field is stored on the group before the author check, so it is
                // kept for every join, not only the player's own.
                group.value = reason;
                
                // "You" acts as a placeholder alias. While it is set, the first JOIN packet
                // received is treated as the player's own, and its author becomes the alias.
                if (author.equals(session.alias) || session.alias.equals("You")) {
                    // it's my join
                    if (session.alias.equals("You")) {
                        // replace the placeholder nickname
                        session.alias = author;
                    }
                    
                    // The group is marked joined and re-added before the room list, the bookmark
                    // and the redraw, so those steps see the joined state.
                    group.joined = true;
                    store.addGroup(group);
                    session.controller.showRoomList();
                    session.controller.addBookmarkRoom(group);
                    session.controller.redraw();
                }
                // The only author skipped is the literal "You", so the player's own join, under
                // the real name, is also added to the member list.
                if (!author.equals("You")) {
                    // join comes from others
                    Member newMember = new Member(author, role, "", "", "", "");

                    // check first if the member is already in the array
                    ContentPage room = store.getGroup(roomId);
                    int memberCount = room.entries.size();
                    int pos = 0;
                    // Linear search by name. With no match the member is appended. With a match,
                    // only the role is updated, so names are never duplicated. Example: entries
                    // [ann, bob] and a join from bob with role "mod" match at pos 1; bob's role
                    // changes and nothing is appended.
                    while (true) {
                        if (pos >= memberCount) {
                            room.entries.addElement(newMember);
                            break;
                        } else if (room.getEntry(pos).name.equals(newMember.name)) {
                            if (!room.getEntry(pos).role.equals(newMember.role)) {
                                room.getEntry(pos).role = newMember.role;
                            }
                            break;
                        } else {
                            pos++;
                        }
                    }
                }

                session.readLoop();
            } else if (subCommand.equals("LEAVE")) {
                String roomName = data.readString();
                String username = data.readString();
                
                MessageStore store = MessageStore.getInstance();

                // The group is looked up once and then used by both the own-leave and other-leave
                // branches.
                ContentPage group = store.getGroup(roomName);

                // I have left the room
                if (session.alias.equals(username)) {
                	
                	// The group is removed from the store and the chat canvas goes back before the
                	// group's own fields are reset below.
                	store.removeGroup(group);

                	ChatRoomCanvas canvas = (ChatRoomCanvas) session.controller.getCanvasManager().getItem("ChatRoomCanvas");
                	if(canvas != null){
	                	canvas.goBack();
                	}

                    // Taken before the entries are cleared on the next line, so it uses the count
                    // from before the clear.
                    group.fixedCount = group.getSize() - 1;
                    
                    group.entries.removeAllElements();
                    // Asks the VM to collect memory once the member list has been dropped.
                    System.gc();
                    group.joined = false;
                } else {
                    // another user has left the chatroom
                    int size = group.getSize();
                    // Only the first member with a matching name is removed, and the loop stops at
                    // once, so later indexes never shift under it. Any exception is printed and
                    // swallowed so that the whisper notification below still runs.
                    try {
                        int index = 0;
                        while (index < size) {
                            Member member = group.getEntry(index);
                            if (member.name.equals(username)) {
                                group.fixedCount--;
                                group.entries.removeElementAt(index);
                                break;
                            }
                            index++;
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    // notify the whisper contact, if any
                    String contactId = username;
                    contactId += ".";
                    contactId += roomName;
                    contactId += "@" + "chat." + session.domain;
                    
                    contactId = contactId.toLowerCase();
                    Contact contact = RosterStore.getInstance()
                            .getContact(contactId);
                    if (contact != null) {
                        // Hour and minute are joined without zero padding, so 09:05 becomes "9:5".
                        String time = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        String min = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
                        time += ":" + min;

                        ColorSetting message = ImController.getInstance().buildChatMessage(ImController.getInstance().userId, contactId, username + " leaves the room. You can no longer whisper with him/her", time, true, "0x0000FF");
                        MessageStore.getInstance().addMessage(message);
                        // Presence is set to 0 after the notice is stored, marking the whisper
                        // contact as gone.
                        contact.presence = 0;
                    }
                }

                session.controller.redraw();
                
            } else if (subCommand.equals("SEARCH")) {
                controller.redraw();
                String result = data.readString();
                // Only the result "-1" shows an alert; any other result just leads to the redraw
                // above.
                if (result.equals("-1")) {
                    controller.showAlert("INFO", "No Room Found", 0);
                }
            } else if (subCommand.equals("ALIAS")) {
                String status = data.readString();
                if (status.equals("DONE")) {
                    // The alias changes only on "DONE"; any other status leaves it as it is.
                    session.alias = session.nickname;
                }
            } else if (subCommand.equals("PASS")) {
                String room = data.readString();
                controller.showChatRoomPassword(room);
            } else if (subCommand.equals("INVITE")) {
                String room = data.readString();
                String user = data.readString();

                String msg = user + " is inviting you to join the " + room
                        + " room. Would you like  to join?";

                // The invitation text is shown with the room name passed as the dialog's data.
                controller.showDialog(1, msg, room, 4);
            } else if (subCommand.equals("SUBJ")) {
                String room = data.readString();
                String subject = data.readString();
                ColorSetting message = controller.buildChatMessage("", "MOTD",
                        subject, "", false, "0x000000");

                // The new subject is posted to the room as a message from "MOTD" and also stored
                // as the group's summary.
                MessageStore.getInstance().addGroupMessage(room, message);
                MessageStore.getInstance().getGroup(room).summary = subject;
            } else if (subCommand.equals("FULL")) {
                controller.redraw();
            } else if (subCommand.equals("CURALIAS")) {
                String alias = data.readString();
                session.alias = alias;
                // The alias is set in memory and also written to the "mainSettings" record under
                // "alias". The bytes come from String.getBytes, which uses the platform's default
                // encoding.
                RecordStoreCache.getInstance().writeRecord("mainSettings", "alias",
                        alias.getBytes(), 'S');
            } else if (subCommand.equals("MUTE")) {
                String roomId = data.readString();
                String user = data.readString();
                ContentPage entry = MessageStore.getInstance().getGroup(roomId);
                Member member = entry.findEntry(user);
                // Users not in the room's member list are ignored; UNMUTE below clears the same
                // flag.
                if(member != null) member.flagged = true;
            } else if (subCommand.equals("UNMUTE")) {
                String roomId = data.readString();
                String user = data.readString();
                ContentPage entry = MessageStore.getInstance().getGroup(roomId);
                Member member = entry.findEntry(user);
                if(member != null) member.flagged = false;
            } else if (subCommand.equals("SUBREQ")) {
                String roomId = data.readString();
                String from = data.readString();
                
                // The room id and the sender are packed into the dialog data as "room|from|".
                controller.showDialog(1, 
                        "Allow " + from + " to add you to his/her contact list?", 
                        roomId + "|" + from + "|", 
                        13);
            } else if (subCommand.equals("QUERY")) {
                String id = data.readString();
                String cmd = data.readString();

                // Only the "ALIAS" query id opens a form; other ids are read and ignored.
                if (id.equals("ALIAS")) {
                    controller.redraw();
                    controller.showQueryForm(cmd, "CHAT", "ALIAS", "text", 1,
                            null);
                }
            } else if (subCommand.equals("ICON")) {
                String status = data.readString();
                controller.redraw();
                String msg = "FAILED to upload Chatroom Icon. Please try again.";
                // Any status other than "OK" shows the failure text.
                if (status.equals("OK")) {
                    msg = "Chatroom Icon Uploaded!";
                }

                ImController.getInstance().showAlert("INFO",
                        msg, 0);
            }
        } else {
            // Not a chat packet: returning false tells the caller this handler did not consume it.
            return false;
        }
        return true;
    }

}
