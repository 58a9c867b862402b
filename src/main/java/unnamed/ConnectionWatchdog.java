package unnamed;

final class ConnectionWatchdog extends Thread {

	private final BridgeConnection connection;

	ConnectionWatchdog(final BridgeConnection connection) {
		this.connection = connection;
	}

	/**
	 * Checks once, after 60 s. If still not connected, the host is switched for the next attempt.
	 * If connected but still marked connecting, the state is promoted. An interrupt only cuts the
	 * wait short.
	 */
	public final void run() {
		try {
			synchronized (this) {
				sleep(60000L);// if the connection is still not established after the timeout, fall back to the alternate host
			}
		} catch (final InterruptedException ie) {
			ie.printStackTrace();
		}
		if (!connection.isConnected()) {
			connection.host = "www.chat-relay.example";
			System.out.println("Connection Time Out");
		} else if (connection.state == BridgeConnection.getStateConnecting(connection)) {
			connection.state = BridgeConnection.getStateConnected(connection);
		}
		System.out.println(connection.state + "connection-status");
		System.out.println("isConnected" + connection.isConnected());
	}
}
