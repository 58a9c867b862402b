/*
 * Holds one account's name, network, user and password as public mutable fields, set directly or
 * through the five-argument constructor.
 */
package unnamed;

public final class AccountInfo {
	public String name;
	public String network;
	public String user;
	public String password;

	public AccountInfo() {
	}

	public AccountInfo(String n, String a, String u, String p, boolean urlEnc) {
		this.name = n;
		this.network = a;
		this.user = u;
		this.password = p;
	}
}
