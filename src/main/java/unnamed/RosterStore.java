package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * RosterStore is a singleton container for the roster. This repository stores
 * contacts, groups, their metadata, and associations. Associations are bindings
 * of a contact to each group the contact is a member of. This allows for a
 * contact to be in multiple groups. Since a single contact may be a member of
 * several groups, this structure is necessary to minimalize redundant
 * information storage.
 *
 * @see RosterList
 * @see Contact
 */
public final class RosterStore {

  public Hashtable contacts = new Hashtable(); //contacts and other IM participants
  public Vector groups = new Vector();
  private Hashtable groupsByName = new Hashtable();
  private static RosterStore instance;

  private RosterStore() {
  }

  public static RosterStore getInstance() {
    if (instance == null) {
      instance = new RosterStore();
    }
    return instance;
  }

  /**
   * Removes any group which has no members from the roster.
   */
  public final void removeEmptyGroups() {
    // The index advances only when nothing is removed, because removal shifts the next group into
    // slot i.
    int i = 0;
    while (i < groups.size()) {
      if (getGroup(i).members.size() == 0) {
        removeGroup(i);
      } else {
        i++;
      }
    }
  }

  public final boolean containsContact(String jid) {
    return contacts.containsKey(jid);
  }

  /**
   * Returns the nickname if one exists for the given JID, otherwise returns
   * a JID.
   *
   * @param jid  a contact
   * @return  the corresponding nickname, or JID if none exists
   */
  public final String getDisplayName(String jid) {
    String result = jid;
    int index;
    // Strips the domain, so "user@host" becomes "user". A nickname replaces this only if it is not
    // blank after trimming.
    if ((index = jid.indexOf("@")) != -1) {
      result = result.substring(0, index);
    }

    Contact contact;
    if ((contact = getContact(jid)) != null) {
      if (contact.nickname != null) {
        if (contact.nickname.trim().length() > 0) {
          result = contact.nickname;
        }
      }
    }

    return result;
  }

  public final Contact addContact(String jid, String nickname, String[] groups) {
    // Presence 1, resource "none" and subscription "0". The empty type code leaves the contact's
    // type unparsed.
    return addContact(jid, nickname, 1, "", "", "none", "", groups, "0");
  }

  /**
   * Adds a contact to the roster. This is done by adding information about the
   * contact. The group membership information will be built and added as well.
   *
   * @param jid  the JID of the contact
   * @param nickname  the user-given nickname for this contact
   * @param groups  an array containing the names of the groups the contact is a
   * member of
   */
  public final Contact addContact(String jid, String nickname, int presence, String statusText, String typeCode, String resource, String pictureId, String[] groups, String subscriptionCode) {
    Contact addedContact = null;
    // A JID already in the roster is left unchanged, and null is returned.
    if (!contacts.containsKey(jid)) {
      Contact newContact = new Contact();
      newContact.jid = jid;
      newContact.nickname = nickname;
      newContact.presence = presence;
      newContact.statusText = statusText;
      newContact.statusKey = statusText.toLowerCase();
      if (typeCode.length() > 0) {
        // A non-numeric type code throws NumberFormatException before the contact is stored.
        newContact.type = Integer.parseInt(typeCode);
      }
      newContact.activeResource = resource;
      newContact.avatarName = pictureId;
      newContact.subscriptionCode = subscriptionCode;

      addedContact = newContact;

      contacts.put(newContact.jid, newContact);

      //determine which index the group the contact belongs
      // to is at and associate the contact with the group
      if (groups != null) {
        //contact is in a roster group
        for (int j = 0; j < groups.length; j++) {
          int groupIndex;
          // groupIndex stays -1 for a newly created group; addContactToGroup reads -1 as the last
          // group, which is the one addGroup just appended.
          if ((groupIndex = indexOfGroup(groups[j])) == -1) {
            //create a new group
            addGroup(groups[j]);
          }
          //add the contact to the group
          addContactToGroup(groupIndex, jid);
        }
      }
    }
    return addedContact;
  }

  /**
   * Converts a string representation of a status into an int.
   *
   * @param status  the string representation, e.g., chat, dnd, etc.
   * @return the int representation of the status
   */
  public static int parseStatus(String status) {
    // Matching is exact and case-sensitive. Unknown strings map to 0, the same as OFFLINE, and
    // AWAY and XA share 3.
    int IM_STATUS = 0;

    if (status.equals("OFFLINE")) {
      IM_STATUS = 0;
    } else if (status.equals("AVAILABLE")) {
      IM_STATUS = 1;
    } else if (status.equals("CHAT")) {
      IM_STATUS = 2;
    } else if (status.equals("AWAY") || status.equals("XA")) {
      IM_STATUS = 3;
    } else if (status.equals("DND")) {
      IM_STATUS = 4;
    }

    return IM_STATUS;
  }

  /**
   * Locates a contact in the roster and returns it.
   *
   * @param jid  the JID of the contact to retrieve
   * @return an object containing information on the contact, or null if it
   *         couldn't be found
   */
  public final Contact getContact(String jid) {
    Object result;
    Contact contact = null;
    if ((result = contacts.get(jid)) != null) {
      contact = (Contact) result;
    }
    return contact;
  }

  public final void removeContact(String jid) {
    // The JID must be in the roster; otherwise getContact returns null and the next call throws
    // NullPointerException.
    removeContact(getContact(jid));
  }

  /**
   * Removes a contact from the roster. This method removes the references that
   * existed with each group the contact was a member of.
   *
   * @param contact  the contact to remove
   */
  public final void removeContact(Contact contact) {
    contacts.remove(contact.jid);

    // Remove the associations from all of the groups
    // a roster item may be part of multiple groups
    // clear all of them
    while (findGroupWithContact(contact.jid, 0) != -1) {
      removeContactFromGroup(findGroupWithContact(contact.jid, 0), contact);
    }
  }

  /**
   * Adds a group to the roster.
   *
   * @param groupName  the name of the group
   */
  public final RosterList addGroup(String groupName) {
    RosterList group;
    //a blank group name is the default group, as indexOfGroup finds it
    if ((groupName == null) || (groupName.equals(""))) {
      groupName = "YehBA*";
    }
    // An existing group with this name is returned as is. groups and groupsByName are updated
    // together under the same name.
    if ((group = getGroup(indexOfGroup(groupName))) == null) {
      //create a new group
      group = new RosterList();
      group.title = groupName;
      groups.addElement(group);

      //add the group to the hash table
      groupsByName.put(groupName, group);
    }

    return group;
  }

  /**
   * Retrieves the index of the group for the given group name.
   *
   * @param groupName  the name of the desired group
   * @return the index of the group in the list if found, -1 if no group with
   * the specified name can be found
   */
  public final int indexOfGroup(String groupName) {
    int i = -1;
    int size = groups.size();

    //treat blank group names as the default group
    if ((groupName == null) || (groupName.equals(""))) {
      groupName = "YehBA*";
    }

    for (int j = 0; j < size; j++) {
      if (((RosterList) groups.elementAt(j)).title.equals(groupName)) {
        i = j;
        break;
      }
    }

    return i;
  }

  /**
   * Retrieves an object representing a roster group at the specified index.
   *
   * @param index  the index of the group in the list
   * @return an object containing information about the group, or null if the
   * group at the index could not be found
   */
  public final RosterList getGroup(int index) {
    RosterList groupList = null;
    // Any index outside 0..size-1 yields null: -1 and indices that are too large through the
    // check, other negatives through the caught exception.
    if ((index != -1) && (groups != null) && (index < groups.size())) {
      try {
        groupList = (RosterList) groups.elementAt(index);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return groupList;
  }

  public final RosterList getGroupByName(String groupName) {
    return (RosterList) groupsByName.get(groupName);
  }

  /**
   * Removes a group from the roster.
   *
   * @param index  the index of the group to remove
   */
  public final void removeGroup(int index) {
    // The index must be valid; getGroup returns null otherwise, and reading title then throws.
    String groupName = getGroup(index).title;
    groups.removeElementAt(index);

    //remove the group from the hash table
    groupsByName.remove(groupName);
  }

  /**
   * Checks if a contact is a member of any groups in the roster from the
   * specified domain.
   *
   * @param jid  the JID of the contact
   * @param serviceID  the domain for which to search group memberships
   * @return true if the contact is in a group, false otherwise
   */
  public final boolean isContactInGroup(String jid, String serviceID) {
    // The service test depends only on the JID, so the first group found holding the contact
    // decides the result. For example, "user@host" with serviceID "host" is true.
    int startIndex = 0;
    do {
      startIndex = findGroupWithContact(jid, startIndex);

      if (startIndex != -1) {
        //check if the service is the correct service
        if (jid.indexOf("@" + serviceID) != -1) {
          return true;
        }
        startIndex++;
      }
    } while (startIndex != -1);
    return false;
  }

  /**
   * Finds the index of a group which contains the requested contact.
   *
   * @param JID  the contact to search for
   * @param startIndex  the index at which to start looking
   * @return the index of the group which contains the requested contact
   */
  public final int findGroupWithContact(String JID, int startIndex) {
    int index = -1;
    final int size = groups.size();
    for (int i = startIndex; i < size; i++) {
      if (indexOfContactInGroup(i, JID) != -1) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Adds an association between a contact and a group.
   *
   * @param groupIndex  the index of the group to which the contact is being
   * associated, or -1 if an appropriate group couldn't be found
   * @param contact  the JID of the contact
   */
  public final void addContactToGroup(int groupIndex, String contact) {
    // -1 means the last group, the one most recently added, so at least one group must exist. A
    // contact already in the group is not added twice.
    if (groupIndex == -1) {
      groupIndex = groups.size() - 1;
    }
    if (!getGroup(groupIndex).members.contains(getContact(contact))) {
      getGroup(groupIndex).members.addElement(getContact(contact));
    }
  }

  /**
   * Finds the index of a particular contact within a group. Note that in order
   * for an index to be returned, the contact must be a member of the group
   * corresponding to the specified index.
   *
   * @param groupIndex  the index of the group to search for the memember
   * @param contact  the JID of the contact to find within the group
   * @return the index of the contact in the group if the contact was found in
   * the group, -1 otherwise
   */
  private int indexOfContactInGroup(int groupIndex, String contact) {
    int index = -1;
    RosterList groupObj = getGroup(groupIndex);
    Contact contactObj;
    // groupIndex must be valid, or getGroup returns null and this line throws.
    int mLength = groupObj.members.size();

    for (int i = 0; i < mLength; i++) {
      contactObj = (Contact) groupObj.members.elementAt(i);
      if (contactObj.jid.equals(contact)) {
        index = i;
        break;
      }
    }

    return index;
  }

  /**
   * Retrieves the names of the groups of which a particular contact is a
   * member.
   *
   * @param contact  the contact to retrieve the groups for
   * @return  an array continaing the group names
   */
  public final String[] getGroupNamesOf(String contact) {
    Vector groups_v = new Vector();
    int i = 0;
    int gLength = groups.size();
    while (i < gLength) {
      if (indexOfContactInGroup(i, contact) != -1) {
        groups_v.addElement(getGroup(i).title);
      }
      i++;
    }
    String[] contactToGroupNames = new String[groups_v.size()];
    for (i = 0; i < contactToGroupNames.length; i++) {
      contactToGroupNames[i] = (String) groups_v.elementAt(i);
    }
    return contactToGroupNames;
  }

  /**
   * Removes an association between the specified group and contact.
   *
   * @param groupIndex  the index of the group in the list
   * @param contact  the contact being removed from the group
   */
  public final void removeContactFromGroup(int groupIndex, Contact contact) {
    //remove the contact from the group
    RosterList group = getGroup(groupIndex);
    group.members.removeElement(contact);
  }

  /**
   * Updates the group membership of a contact.
   *
   * @param contact  the contact
   * @param newGroups  an array containing the new group names
   */
  public final void updateGroups(Contact contact, String[] newGroups) {
    //get the names of the groups
    String[] currentGroups = getGroupNamesOf(contact.jid);
    // All old memberships are dropped before the new ones are made.
    int lengthCurrent = currentGroups.length;
    //remove the association between the contact and all of his current groups
    for (int i = 0; i < lengthCurrent; i++) {
      //remove the old association
      removeContactFromGroup(indexOfGroup(currentGroups[i]), contact);
    }
    //make the associations for the new groups
    for (int i = 0; i < newGroups.length; i++) {
      int groupIndex;
      if ((groupIndex = indexOfGroup(newGroups[i])) == -1) {
        //create a new group
        addGroup(newGroups[i]);
        groupIndex = indexOfGroup(newGroups[i]);
      }
      addContactToGroup(groupIndex, contact.jid);
      // Each target group is re-sorted right after the contact joins it.
      sortGroup(groupIndex);
    }
    // Empty groups are removed last, so the group indices used in the loop above stay valid.
    removeEmptyGroups();
  }

  /**
   * Sorts a group of contacts. Each pass moves the smallest remaining contact
   * to the front and the largest remaining contact to the back.
   *
   * @param groupIndex  the index of the group to sort
   */
  public final void sortGroup(int groupIndex) {
    try {
      if (getGroup(groupIndex) != null) {
        Vector m = getGroup(groupIndex).members;
        int leftGuide;
        int minGuide;
        int limitOne = m.size() - 1;

        for (leftGuide = 0; leftGuide < limitOne; leftGuide++) {
          minGuide = leftGuide;
          int maxGuide = minGuide;

          for (int i = leftGuide + 1; i <= limitOne; i++) {
            Contact contact = (Contact) m.elementAt(i);
            // Relies on compareTo returning exactly -1 or 1; other values never move a guide.
            if (contact.compareTo((Contact) m.elementAt(minGuide)) == -1) {
              minGuide = i;
            }
            if (contact.compareTo((Contact) m.elementAt(maxGuide)) == 1) {
              maxGuide = i;
            }
          }

          Contact swap = (Contact) m.elementAt(minGuide);

          m.setElementAt(m.elementAt(leftGuide), minGuide);

          m.setElementAt(swap, leftGuide);

          // If the largest element started at leftGuide, the swap above moved it to minGuide, so
          // it is taken from there.
          if (maxGuide == leftGuide) {
            swap = (Contact) m.elementAt(minGuide);
            m.setElementAt(m.elementAt(limitOne), minGuide);
            m.setElementAt(swap, limitOne);
          } else {
            swap = (Contact) m.elementAt(maxGuide);
            m.setElementAt(m.elementAt(limitOne), maxGuide);
            m.setElementAt(swap, limitOne);
          }

          // Each pass fixes both ends, so the unsorted range shrinks from both sides until the
          // guides meet.
          limitOne--;
        }
      }
    } catch (Exception e) {
      // sorting errors are ignored
    }
  }

  public final void removeContactFromGroupByName(String groupName,
      String contactJID) {
    RosterList rGroup;
    if ((rGroup = getGroupByName(groupName)) != null) {
      int memberCount = rGroup.members.size();
      // Only the first member with this JID is removed.
      for (int i = 0; i < memberCount; i++) {
        Contact contact = (Contact) rGroup.members.elementAt(i);
        if (contact.jid.equals(contactJID)) {
          //contact is in the group, so remove it
          rGroup.members.removeElementAt(i);
          break;
        }
      }
      //remove the group if empty
      if (rGroup.members.size() == 0) {
        removeGroup(indexOfGroup(groupName));
      }
    }
  }
}
