/*
 * Queues image requests and downloads them one at a time on a background thread, putting each
 * result in the image cache. When asked, it also writes the raw response to the record store. Four
 * parallel vectors hold the url, height, width and flags of each request at the same index as
 * strings, and run always works on the head. loadImage returns a shared loading placeholder at
 * once and starts a worker only when none is running.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageDownloadQueue implements Runnable {

	private Vector urls;
	private Vector heights;
	private Vector widths;
	/**
	 * Each flags entry has two characters: the first is '1' to persist to the record store, the
	 * second is '1' to fetch a scaled copy.
	 */
	private Vector flags;    

    public ImageDownloadQueue() {
    	urls = new Vector();
        heights = new Vector();
        widths = new Vector();
        
        flags = new Vector();
    }
    
    public final void run() {
		while (!urls.isEmpty()) {
			String url = (String) urls.firstElement();
			int height = Integer.parseInt((String) heights.firstElement());
			int width = Integer.parseInt((String) widths.firstElement());
			boolean useRecordStore = ((String) flags.firstElement()).charAt(0) == '1';
			boolean scaled = ((String) flags.firstElement()).charAt(1) == '1';
			QueryBuilder params = new QueryBuilder();
			params.addParam("URL", url);
			// The requested size is 40% of the given size, using integer division. Example: height
			// 200 gives 80.
			params.addIntParam("height", height * 40 / 100);
			params.addIntParam("width", width * 40 / 100);
			Image image = null;
			// Scaled requests go through the image servlet with URL, height and width parameters.
			// Others fetch the URL directly with an empty body.
			if (scaled) {
				image = ImageLoader.postForImage("http://imagehost.example:80/YSPImageManager/ImageManagerServlet", params.query);
			} else {
				image = ImageLoader.postForImage(url, "");
			}

			if (image != null) {
				ImageCache.getInstance().putImage(url, image);
				if (useRecordStore) {
					RecordStoreCache.getInstance().writeRecord("FileSystem", url, ImageLoader.lastResponse, 'I');
				}
			}
			// The head is removed from all four vectors even when the download failed, so a failed
			// image is not retried by this loop.
			urls.removeElementAt(0);
			heights.removeElementAt(0);
			widths.removeElementAt(0);
			flags.removeElementAt(0);
		}
		running = false;
	}

	static ImageDownloadQueue instance;

	public final Image loadImage(String url, int width, int height, boolean useRecordStore, boolean scaled) {
		loadingImage = ImageCache.getInstance().loadImage("img_loading", false, true);
		// A URL still waiting in the queue is not queued again.
		if (!urls.contains(url)) {
			urls.addElement(url);
			widths.addElement(width +"");
			heights.addElement(height + "");
			flags.addElement((useRecordStore ? "1" : "0")
					+ (scaled ? "1" : "0"));
		}
		// The running flag makes repeated calls reuse the active worker, which keeps draining
		// until the queue is empty.
		if (!running) {
			this.running = true;
			Thread thread = new Thread(this);
			thread.start();
		}
		return loadingImage;
    }

    private Image loadingImage;
    private boolean running = false;

}
