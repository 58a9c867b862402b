/*
 * Drains the controller's shared pendingContacts vector from the front, resizing each contact's
 * avatar, for as long as fetchFlag is true; the worker clears fetchFlag itself when it finds the
 * vector empty, which ends its loop.
 */
package unnamed;

final class QueueWorker extends Thread {

	private final ImController 	controller;

	QueueWorker(ImController ct) {
		this.controller = ct;
	}

	public final void run() {

		Contact c;

		while (this.controller.fetchFlag) {

			  if (this.controller.pendingContacts.size() > 0) {
				c = (Contact)this.controller.pendingContacts.elementAt(0);
				this.controller.pendingContacts.removeElementAt(0);

				ImController.resizeAvatar(this.controller, c);

			  } else {

				this.controller.fetchFlag = false;

			  }
		}
	}
}
