package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader2 implements Runnable {

	private Vector urls;
	private Vector heights;
	private Vector widths;
	private Vector flags;    

    public ImageLoader2() {
    	urls = new Vector();
        heights = new Vector();
        widths = new Vector();
        
        flags = new Vector();
    }
    
    public final void run() {
		while (!urls.isEmpty()) {
			String s = (String) urls.firstElement();
			int i = Integer.parseInt((String) heights.firstElement());
			int j = Integer.parseInt((String) widths.firstElement());
			boolean flag = ((String) flags.firstElement()).charAt(0) == '1';
			boolean flag1 = ((String) flags.firstElement()).charAt(1) == '1';
			QueryBuilder parammgr = new QueryBuilder();
			parammgr.addParam("URL", s);
			parammgr.addIntParam("height", i * 40 / 100);
			parammgr.addIntParam("width", j * 40 / 100);
			Image image = null;
			if (flag1) {
				image = ImageLoader.postForImage("http://imagehost.example:80/YSPImageManager/ImageManagerServlet", parammgr.query);
			} else {
				image = ImageLoader.postForImage(s, "");
			}

			if (image != null) {
				ImageCache.getInstance().putImage(s, image);
				if (flag) {
					RecordStoreCache.getInstance().writeRecord("FileSystem", s, ImageLoader.lastResponse, 'I');
				}
			}
			urls.removeElementAt(0);
			heights.removeElementAt(0);
			widths.removeElementAt(0);
			flags.removeElementAt(0);
		}
		running = false;
	}

	static ImageLoader2 instance;

	public final Image loadImage(String s, int i, int j, boolean flag, boolean flag1) {
		loadingImage = ImageCache.getInstance().loadImage("img_loading", false, true);
		String s1 = s;
		int k = j;
		int l = i;
		if (!urls.contains(s1)) {
			urls.addElement(s1);
			widths.addElement(l +"");
			heights.addElement(k + "");
			flags.addElement((flag ? "1" : "0")
					+ (flag1 ? "1" : "0"));
		}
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
