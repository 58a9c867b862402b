package unnamed;

/**
 * An account on another IM network (yahoo, google, msn, ICQ, AIM) logged in through the gateway;
 * kept in mainSettings/IMList.
 */
public final class ImAccount {
    /**
     * saveImAccounts writes these four fields in this order, and an unset option is stored as the
     * text "null".
     */
    public String username;
    public String password;
    public String protocol;
    public String option;

    public ImAccount(ImController owner) {
    }
}
