/*
 * Runs on its own thread: it posts the query to a fixed image servlet URL and hands the returned
 * Image, together with the key given at construction, to the controller's photo viewer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoaderThread extends Thread {

	private final ImController controller;

	private final String 		query;
	private final String 		key;
	private final String 		cacheKey;

	ImageLoaderThread(ImController controller, String query, String key, String cacheKey) {
		this.controller = controller;
		this.query	= query;
		this.key		= key;
		this.cacheKey	= cacheKey;
	}

	public final void run(){

		Image image = ImageLoader.postForImage("http://images.example:80/ImageManager/ImageManagerServlet", this.query);

		this.controller.showPhotoViewer(image, this.key);
	}
}
