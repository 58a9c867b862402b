/*
 * Handles packets whose first field names a subcommand: ROSTER replaces every contact and group,
 * ROSTERGROUP replaces one group, and AVATAR stores and decodes avatar image bytes. Both roster
 * paths parse five string fields per contact and pass them to addBuddy, which creates or updates
 * the contact in the shared RosterStore and files it into a group. Avatar bytes go into two record
 * stores, a registry mapping the user to a file name and a file store mapping that name to the
 * bytes. Any other subcommand returns false without reading further fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

public final class RosterInterceptor implements PacketHandler {

	private ImController 	controller = ImController.getInstance();
	/**
	 * addBuddy uses conn.domain to tell contacts on the connection's own domain from all others.
	 */
	private YbConnection	conn	= YbConnection.getInstance();

	public final boolean handlePacket(final DelimitedBuffer buf) {

		final String subcommand;

		// Each branch reads the remaining fields in a fixed order, so the reads must follow the
		// sender's field layout exactly.
		if ((subcommand = buf.readString()).equals("ROSTER")) {

			final RosterStore roster = RosterStore.getInstance();

			//remove everything from the roster
			String jid;
			// Every existing contact is removed first, so the packet's list fully replaces the
			// roster.
			for (final Enumeration e = roster.contacts.keys();
					e.hasMoreElements();) {
				jid = (String)e.nextElement();
				roster.removeContact((Contact) roster.contacts.get(jid));
			}

			// Layout: the group count, then for each group its name and user count, then the user
			// records.
			final int groupCount  = Integer.parseInt(buf.readString());

			for (int i = 0; i < groupCount; i++) {

				final String 	groupName 	= buf.readString();
				final int		userCount	= Integer.parseInt(buf.readString());

				for (int j = 0; j < userCount; j++) {

					// Each contact takes five fields in this order: jid, name, status message,
					// type code and subscription code.
					String 	contactJid 			= buf.readString();
					final String 	contactName 		= buf.readString();
					final String 	contactMessage	= buf.readString();
					final String 	typeCode			= buf.readString();
					final String	subscriptionCode	= buf.readString();
					String			resource			= "";
					final String	pictureId			= "";

					// The jid is split at its first slash, so "a@host/phone" becomes the bare jid
					// "a@host" with resource "phone".
					if (contactJid.indexOf("/") != -1) {
						resource = contactJid.substring(contactJid.indexOf("/")+1);
						contactJid = contactJid.substring(0, contactJid.indexOf("/"));
					}

					final String	nickname = (contactName.equals(""))? roster.getDisplayName(contactJid): contactName;

					int		status;
					String 	message;

					// A message in the form "Away(at lunch)" yields the status parsed from "Away"
					// and the text "at lunch"; the final character is dropped as the closing
					// parenthesis.
					if (contactMessage.indexOf("(") != -1) {
						message = contactMessage.substring(contactMessage.indexOf("(") + 1, contactMessage.length() - 1);
						final String statusString = contactMessage.substring(0, contactMessage.indexOf("("));

						status = RosterStore.parseStatus(statusString);
					} else {
						status = RosterStore.parseStatus(contactMessage);
						message = "";

					}

					this.addBuddy(contactJid, status, message, nickname, groupName, typeCode, resource, pictureId, subscriptionCode);
				}
			}

			//sort each group
			for (int i = 0; i < (RosterStore.getInstance()).groups.size(); i++) {
				RosterStore.getInstance().sortGroup(i);
			}

		} else if (subcommand.equals("ROSTERGROUP")) {

			final String groupName  = buf.readString();

			final RosterStore roster = RosterStore.getInstance();

			// Get Group;
			int groupIndex = roster.indexOfGroup(groupName.equals("") ? "YehBA*" : groupName);
			RosterList	rosterGroup	= roster.getGroup(groupIndex);

			int groupSize;

			if (rosterGroup != null) {


				groupSize = rosterGroup.members.size();

				// j advances only when a contact is kept, because removeContact shrinks members
				// and moves the next contact into slot j. For example, with members [A, B] where A
				// belongs only here, A is removed and B, now at slot 0, is checked next.
				for (int j = 0; j < groupSize;) {
					final String jid = ((Contact)rosterGroup.members.elementAt(j)).jid;

					final String[] groupNames = roster.getGroupNamesOf(jid);

					final int count = groupNames.length;

					//the contact is a member ONLY of this group.
					//remove the contact altogether
					if (1 == count){
						roster.removeContact(roster.getContact(jid));
						groupSize = rosterGroup.members.size();
						if (groupSize == 0) {
							break;
						}
					} else {
						j++;
					}
				}

				rosterGroup.members.removeAllElements();

				// The group itself is removed only if its title can still be found in the roster.
				if (roster.indexOfGroup(rosterGroup.title) != -1) {
					roster.removeGroup(groupIndex);
				}
			}

			final int userCount = Integer.parseInt(buf.readString());

			// addBuddy also maps an empty name to "YehBA*", so the sort below looks up the same
			// group that the contacts were added to.
			String groupNameInEnglish = groupName;
			if (userCount > 0) {
				if (groupName.equals("")) {
					groupNameInEnglish = "YehBA*";
				}
			}

			for (int i = 0; i < userCount; i++) {

				String 	contactJid			= buf.readString();
				final String 	contactName			= buf.readString();
				final String 	contactMessage		= buf.readString();
				final String 	typeCode				= buf.readString();
				final String	subscriptionCode		= buf.readString();
				String 	resource			= "";
				final String	pictureId			= "";

				if (contactJid.indexOf("/") != -1) {
					resource = contactJid.substring(contactJid.indexOf("/")+1);
					contactJid = contactJid.substring(0, contactJid.indexOf("/"));
				}

				final String	nickname = (contactName.equals(""))? roster.getDisplayName(contactJid): contactName;

				int		status;
				String 	message;

				if (contactMessage.indexOf("(") != -1) {
					message = contactMessage.substring(contactMessage.indexOf("(") + 1, contactMessage.length() - 1);
					final String statusString = contactMessage.substring(0, contactMessage.indexOf("("));

					status = RosterStore.parseStatus(statusString);
				} else {
					status = RosterStore.parseStatus(contactMessage);
					message = "";

				}

				this.addBuddy(contactJid, status, message, nickname, groupName, typeCode, resource, pictureId, subscriptionCode);

				// The contact is taken out of "Others" so that it does not show in that group as
				// well.
				roster.removeContactFromGroupByName("Others", contactJid);
			}


			//sort the group
			if (userCount != 0) {

				groupIndex = roster.indexOfGroup(groupNameInEnglish);
				roster.sortGroup(groupIndex);
			}

		} else if (subcommand.equals("AVATAR")) {

			final String operation = buf.readString();

			// RX carries the user, a photo id, the byte count and then the raw image bytes.
			if ("RX".equals(operation)) {
				try {
					final String user 	= buf.readString();
					final String photoId= buf.readString();

					final int size	= Integer.parseInt(buf.readString());
					final byte[] imageData = buf.readBytes(size);

					//myself or some contact
					if (user.equals(this.controller.userId)) {
						RecordStoreCache.getInstance().writeRecord("AvatarRegistry",
								this.controller.userId, "avatar/myavatar".getBytes(), 'S');

						RecordStoreCache.getInstance().writeRecord("FileSystem",
								"avatar/myavatar",
								imageData, 'I');

						this.controller.myAvatar = Image.createImage(new ByteArrayInputStream(imageData));

					} else {
						Contact c = RosterStore.getInstance().getContact(user);

						GraphicsManager.getInstance().showStatusBar("Resizing Avatar of " + c.getDisplayName());

						RecordStoreCache.getInstance().writeRecord("AvatarRegistry",
								user, photoId.getBytes(), 'S');

						RecordStoreCache.getInstance().writeRecord("FileSystem",
								"avatar/" + photoId,
								imageData, 'I');

						c.avatar = Image.createImage(new ByteArrayInputStream(imageData));
						c.scaledAvatar = c.avatar;

						// For example, a font height of 12 gives (12 << 1) - 4 = 20, a 20 by 20
						// target. Only the width is compared, so a square image at that width is
						// kept unscaled.
						final int targetDimension = (Theme.fontMono.getHeight() << 1) - 4;

						if (c.avatar.getWidth() != targetDimension) {
							c.scaledAvatar = GraphicsUtil.scaleImage(c.avatar, targetDimension, targetDimension);
						}

						System.gc();
						GraphicsManager.getInstance().hideStatusBar();
					}

				} catch (final IOException e) {
					e.printStackTrace();
					ErrorLog.log("Error REtrieving AVATAR in RosterInterceptor " + e.toString());
				}

			} else if ("SET".equals(operation)) {

				try {

					// SET sets the user's own avatar and carries only the byte count and the
					// bytes.
					final int size	= Integer.parseInt(buf.readString());
					final byte[] imageData = buf.readBytes(size);

					RecordStoreCache.getInstance().writeRecord("AvatarRegistry",
							this.controller.userId, "avatar/myavatar".getBytes(), 'S');

					RecordStoreCache.getInstance().writeRecord("FileSystem",
							"avatar/myavatar",
							imageData, 'I');

					controller.myAvatar = Image.createImage(new ByteArrayInputStream(imageData));

				} catch (final IOException e) {
					e.printStackTrace();
					ErrorLog.log("Error Setting Avatar in ROsterInterceptor" + e.toString());
				}
			}
		} else {
			// An unrecognised subcommand returns false so that another handler can take the
			// packet.
			return false;
		}

		return true;

	}

	private void addBuddy(String contactJid, int status, String message, String displayName, String groupName, String type, String resource, String pictureId, String subscriptionCode) {

		final RosterStore roster = RosterStore.getInstance();

		int atIndex = contactJid.indexOf("@");

		String sanitizedName = "";
		// A jid that contains conn.domain counts as a contact on the connection's own domain.
		final int domainIndex		= contactJid.indexOf(conn.domain);

		if (domainIndex != -1) {
			if (subscriptionCode.equals("0") || subscriptionCode.equals("1")) {
				if (displayName.equals("")) {
					// Up to four characters before the "@" are used, so "abcdef@d" becomes
					// "unknowncdef".
					sanitizedName = contactJid.substring(Math.max(0, atIndex - 4), atIndex);
					displayName   = "unknown" + sanitizedName;
				}
			}
		} else {
			// For other domains the name defaults to the jid's local part, and the subscription
			// code is always forced to "3".
			if(displayName == null || displayName.trim().equals("")) {
				if (atIndex != -1) {
					displayName = contactJid.substring(0, atIndex);
				}
			}

			subscriptionCode = "3";
		}

		Contact contact;

		//check if contact exists
		if (!roster.containsContact(contactJid)) {

			//if the contact does not exist then add a contact to the roster
			contact = roster.addContact(contactJid, displayName, status, message, type, resource, pictureId, null, subscriptionCode);

			byte[] avatarName;

			//if contact exists then show the avatar
			if ((avatarName = (byte[]) this.controller.avatarData.get(contact.jid)) != null) {
				contact.avatarName = new String(avatarName);
			}

			// A contact on the ignore list is flagged and filed under "IgnoreList" instead of the
			// requested group.
			if (this.controller.ignoreList.indexOf(contactJid) != -1) {
				contact.ignored = true;
				groupName = "IgnoreList";
			}
		} else {
			//else update the contact
			contact = roster.getContact(contactJid);

			// An empty display name leaves the stored nickname as it is.
			if (displayName.equals("")) {
				contact.getDisplayName();
			} else {
				contact.nickname = displayName;
			}

			contact.presence 		= status;
			contact.statusText 		= message;
			contact.statusKey		= message.toLowerCase();
			contact.activeResource	= resource;
			contact.subscriptionCode= subscriptionCode;
		}

		int indexOfGroup;
		// addGroup comes before indexOfGroup, so the index points to the group whether it already
		// existed or was just created.
		if (groupName != null) {
			if (groupName.equals("")) {
				groupName = "YehBA*";
			}

			roster.addGroup(groupName);
			indexOfGroup = roster.indexOfGroup(groupName);

			roster.addContactToGroup(indexOfGroup, contactJid);
		}

	}
}
