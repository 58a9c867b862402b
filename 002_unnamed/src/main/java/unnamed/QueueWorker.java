package unnamed;

final class QueueWorker extends Thread {

	private final ImController 	controller;

	QueueWorker(ImController ct) {
		this.controller = ct;
	}

	public final void run() {

		Contact c;

		while (this.controller.running) {

			  if (this.controller.pendingRequests.size() > 0) {
				c = (Contact)this.controller.pendingRequests.elementAt(0);
				this.controller.pendingRequests.removeElementAt(0);

				this.controller.processRequest(c);

			  } else {

				this.controller.running = false;

			  }
		}
	}
}
