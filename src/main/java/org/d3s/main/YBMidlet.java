/*
 * Hands the MIDlet lifecycle to the shared ImController singleton: the first startApp runs init,
 * which registers this midlet and initializes the controller, and any start with inForeground set
 * re-enters full screen and clears that flag.
 */
package org.d3s.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ImController;

public class YBMidlet extends MIDlet {

	private boolean initialized = false;
	private ImController controller = ImController.getInstance();

	public void startApp() {
		if (!initialized) {
			init();
			initialized = true;
		}
		if (controller.inForeground) {
			controller.enterFullScreen();
			controller.inForeground = false;
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(final boolean unconditional) {
		notifyDestroyed();
	}

	public void exitApp() {
		// Clears the shown screen before destroyApp signals the platform.
		getDisplay().setCurrent(null);
		destroyApp(true);
	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	public void init() {
		controller.setMidlet(this);
		if (!controller.inForeground) {
			controller.initialize();
		} else {
			controller.enterFullScreen();
			controller.inForeground = false;
		}
	}
}
