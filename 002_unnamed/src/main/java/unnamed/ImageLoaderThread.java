package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoaderThread extends Thread {

	private final ImController controller;

	private final String 		imageName;
	private final String 		key;
	private final String 		cacheKey;

	ImageLoaderThread(ImController controller, String imageName, String key, String cacheKey) {
		this.controller = controller;
		this.imageName	= imageName;
		this.key		= key;
		this.cacheKey	= cacheKey;
	}

	public final void run(){

		super.run();

		Image image = ImageLoader.postForImage("http://images.example:80/ImageManager/ImageManagerServlet", this.imageName);

		this.controller.showPhotoViewer(image, this.key);
	}
}
