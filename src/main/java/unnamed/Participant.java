/*
 * Holds a group chat member's jid and role and orders members by role, then by name.
 */
package unnamed;

/**
 * Represents a group chat participant.
 */
public final class Participant {
    public String jid;
    public String role;
    public boolean muted;

    public Participant() {
        this.jid = "";
        this.role = "";
        this.muted = false;
    }

    public Participant(String jid, String role, String jid2, String role2, String full2, String occupants) {
        this.jid = jid;
        this.role = role;
        this.muted = false;
    }

    /**
     * Returns the jid up to the first @, or the whole jid when it has none.
     */
    public final String getDisplayName() {
        String display = this.jid;
        int atIndex = this.jid.indexOf("@");

        if (atIndex != -1) {
            display = this.jid.substring(0, atIndex);
        }

        return display;
    }

    /**
     * Returns -1 when this participant ranks higher: ADMIN above all, then OWNER, MODERATOR and
     * PARTICIPANT, so a MODERATOR against a PARTICIPANT gives -1. Equal roles and any pair the
     * rules don't cover fall back to case-insensitive display names.
     */
    public final int compareRank(Participant other) {
        int rank = 0;

        if (this.role.equals("ADMIN") && !other.role.equals("ADMIN")) {
            rank = -1;
        } else if ((this.role.equals("OWNER") && other.role.equals("MODERATOR"))
                || (this.role.equals("OWNER") && other.role.equals("PARTICIPANT"))) {
            rank = -1;
        } else if ((this.role.equals("PARTICIPANT")) && (!other.role.equals("PARTICIPANT"))) {
            rank = 1;
        } else if ((this.role.equals("MODERATOR") && other.role.equals("OWNER")) || (!this.role.equals("ADMIN") && other.role.equals("ADMIN"))) {
            rank = 1;
        } else if ((this.role.equals("MODERATOR")) && (other.role.equals("PARTICIPANT"))) {
            rank = -1;
        } else if (getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase()) > 0) {
            rank = 1;
        } else if (getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase()) < 0) {
            rank = -1;
        }

        return rank;
    }
}
