/*
 * Holds one member's name and role, with an ordering by role and then nickname for roster lists.
 */
package unnamed;

public final class Member {
    public String name;
    public String role;
    public boolean flagged;

    public Member() {
        name = "";
        role = "";
        flagged = false;
    }

    public Member(String name, String role, String lose1, String lose2, String lose3, String lose4) {
        this.name = name;
        this.role = role;
        flagged = false;
    }

    /**
     * Returns the name up to its first '@', or the whole name when it has none.
     */
    public final String getNickname() {
        int at = -1;
        String nickname = this.name;
        if ((at = this.name.indexOf("@")) != -1) {
            nickname = this.name.substring(0, at);
        }
        return nickname;
    }

    /**
     * Returns -1, 0 or 1, putting ADMIN first, then OWNER, MODERATOR and PARTICIPANT. Equal roles,
     * and role pairs that no rule covers, fall back to a case-insensitive nickname comparison, so
     * "bob@x" sorts before "Carl".
     */
    public final int compareByRole(Member that) {
        int comp = 0;

        if (this.role.equals("ADMIN") && !that.role.equals("ADMIN")) {
            comp = -1;
        } else if (this.role.equals("OWNER") && that.role.equals("MODERATOR")) {
            comp = -1;
        } else if (this.role.equals("OWNER") && that.role.equals("PARTICIPANT")) {
            comp = -1;
        } else if (this.role.equals("PARTICIPANT") && !that.role.equals("PARTICIPANT")) {
            comp = 1;
        } else if ((this.role.equals("MODERATOR") && that.role.equals("OWNER")) || (!this.role.equals("ADMIN") && that.role.equals("ADMIN"))) {
            comp = 1;
        } else if (this.role.equals("MODERATOR") && that.role.equals("PARTICIPANT")) {
            comp = -1;
        } else {
            if (this.getNickname().toLowerCase().compareTo(that.getNickname().toLowerCase()) > 0) {
                comp = 1;
            } else if (this.getNickname().toLowerCase().compareTo(that.getNickname().toLowerCase()) < 0) {
                comp = -1;
            }
        }
        return comp;
    }
}
