/*
 * Models one roster entry and derives its presence from a table of per-resource status strings,
 * each a key such as AVAILABLE optionally followed by text in parentheses. setResourceStatus
 * stores a string under its resource and makes that resource active, or drops the resource when
 * the string contains OFFLINE. getStatus and getActiveStatus read the active resource, and
 * getStatus moves to another stored resource once the active one reads as offline. compareByStatus
 * orders by whether any resource is stored, compareTo by the presence field.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Represents a contact in the user's buddy list.
 */
public final class Contact {
    public String jid;
    public String nickname;
    public String group;
    /**
     * Maps resource name to raw status string, for example "AWAY(at lunch)"; a null resource is
     * stored under the empty key.
     */
    private Hashtable resourceStatuses;
    public String trustLevel;
    public String activeResource;
    public int presence;
    public String statusText;
    public String statusKey;
    public String subscriptionCode;
    public int type;
    public String avatarName;
    public String avatarHash;
    public Image avatar;
    public Image scaledAvatar;
    public boolean ignored;

    public Contact() {
        this.trustLevel = "0";
        this.activeResource = "";
        this.jid = "";
        this.nickname = "";
        this.resourceStatuses = new Hashtable();
        this.group = "";
        this.statusText = "";
        this.statusKey = "";
        this.subscriptionCode = "0";
    }

    private boolean hasNoResources() {
        boolean result = true;
        if (this.resourceStatuses.size() > 0) {
            result = false;
        }

        return result;
    }

    public final String getStatus() {
        // With no recognized status on the active resource, switch to whichever key the Hashtable
        // enumerates first; that order is unspecified, and with no entries the active resource
        // stays as it was.
        if (getStatusFor(this.activeResource).equals("OFFLINE")) {
            Enumeration resourceKeys = getResourceKeys();

            if (resourceKeys.hasMoreElements()) {
                this.activeResource = ((String) resourceKeys.nextElement());
            }

        }

        return getStatusFor(this.activeResource);
    }

    public final String getActiveStatus() {
        return getStatusText(this.activeResource);
    }

    /**
     * Uses the part before the first parenthesis, so "AWAY(at lunch)" yields AWAY; a missing or
     * unrecognized status gives TEMP for contacts in group temp and OFFLINE otherwise.
     */
    public final String getStatusFor(Object resource) {
        String status = (String) this.resourceStatuses.get(resource);
        String statusKey = null;

        if (status != null) {
            if (status.indexOf("(") != -1) {
                statusKey = status.substring(0, status.indexOf("("));
            } else {
                statusKey = status;
            }

            if (statusKey.equals("AVAILABLE")) {
                return "AVAILABLE";
            }
            if (statusKey.equals("CHAT")) {
                return "CHAT";
            }
            if (statusKey.equals("DND")) {
                return "DND";
            }
            if (statusKey.equals("AWAY")) {
                return "AWAY";
            }
            if (statusKey.equals("XA")) {
                return "XA";
            }

        }

        if (this.group.equals("temp")) {
            return "TEMP";
        }

        return "OFFLINE";
    }

    private Enumeration getResourceKeys() {
        return this.resourceStatuses.keys();
    }

    public final void setResourceStatus(String resource, String status) {
        if (status != null) {
            // Any status containing OFFLINE, even after other text, removes the entry instead of
            // storing it, and activeResource is left unchanged.
            if (status.indexOf("OFFLINE") != -1) {
                this.resourceStatuses.remove(resource == null ? "" : resource);

                return;
            }

            String key = resource;
            if (resource == null) {
                key = "";
            }

            this.activeResource = key;

            this.resourceStatuses.put(key, status);
        }
    }

    private String getStatusText(String resource) {
        String status = (String) this.resourceStatuses.get(resource);
        String statusText = "";

        if ((status != null) && (status.indexOf("(") != -1)) {
            // Takes the text between the first parenthesis and the last character, so "AWAY(at
            // lunch)" gives "at lunch"; the final character is dropped whatever it is.
            statusText = status.substring(status.indexOf("(") + 1, status.length() - 1);
        }

        return statusText;
    }

    public final String getSortName() {
        String name = this.nickname;
        if ((name == null) || (name.trim().equals(""))) {
            name = "unknown";
        }

        return name;
    }

    /**
     * Contacts with stored resources sort before those without; otherwise sort names decide, with
     * a blank nickname counted as "unknown".
     */
    public final int compareByStatus(Contact other) {
        int result = 0;

        if ((hasNoResources()) && (!other.hasNoResources())) {
            result = 1;
        } else if ((!hasNoResources()) && (other.hasNoResources())) {
            result = -1;
        } else {
            if (getSortName().compareTo(other.getSortName()) > 0) {
                result = 1;
            } else if (getSortName().compareTo(other.getSortName()) < 0) {
                result = -1;
            }
        }

        return result;
    }

    public final String getStatus(String resource) {
        return (String) this.resourceStatuses.get(resource);
    }

    public final String getDisplayName() {
        if ((this.nickname != null) && (this.nickname.length() > 0)) {
            return this.nickname;
        }
        // Without a nickname, falls back to the part of the jid before @, or the whole jid.
        if (this.jid.indexOf("@") != -1) {
            return this.jid.substring(0, this.jid.indexOf("@"));
        }
        return this.jid;
    }

    public final boolean isOffline() {
        return this.presence == 0;
    }

    /**
     * Online contacts (presence not zero) come first, then display names compared ignoring case,
     * with the result clamped to -1, 0 or 1.
     */
    public final int compareTo(Contact other) {
        if (isOffline() != other.isOffline()) {
            return isOffline() ? 1 : -1;
        }
        int result = getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase());
        return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
}
