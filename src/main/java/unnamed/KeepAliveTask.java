package unnamed;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {

	private final BridgeConnection connection;

	KeepAliveTask(final BridgeConnection connection) {
		this.connection = connection;
	}

	public final void run() {
		// send a keepalive once the connection has been idle for the configured number of minutes
		if (System.currentTimeMillis() - BridgeConnection.getLastActivityTime(connection) >= (60000 * connection.keepAliveMinutes)) {
			connection.sendString("IMALIVE|");
		}
	}
}
