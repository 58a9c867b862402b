package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Caches sprites and images by filename. Remote images come back as a loading placeholder until
 * their download arrives.
 */
public final class ImageCache 
{
    private static ImageCache instance;
	private Hashtable sprites = new Hashtable();
	private Hashtable images = new Hashtable();
    /**
     * Returns the singleton instance of ImageCache.
     *
     * @return Singleton instance of ImageCache.
     */
    public static ImageCache getInstance() 
    {
        if (instance == null) 
        {
            instance = new ImageCache();
        }

        return instance;
    }
    
    /**
     * Loads a sprite image and caches it by filename.
     *
     * @param filename  Filename of image containing sprite frames.
     * @return  Sprite object, or null if the image does not exist.
     */
    public final Sprite getSprite(String filename) 
    {
        Sprite sprite = null;

        if (sprites.containsKey(filename)) 
        {
            // This sprite was previous loaded, so return it.
            sprite = (Sprite) sprites.get(filename);
        }
        else 
        {
            // Load the image.
            Image image = null;
            try 
            {
                image = Image.createImage(filename);
            }
            catch (IOException e) {}
            if(image == null)
            	image = loadImage(filename, false, true);

            // Create a Sprite object if the image was found.
            if (image != null) 
            {
                int frameWidth = image.getWidth();

                // Frames are square, with a side equal to the image width, so a 16x48 image gives
                // three 16x16 frames. MIDP requires the image height to be a multiple of the
                // width.
                sprite = new Sprite(image, frameWidth, frameWidth);
                // a remote image is the loading placeholder until its download replaces it in the image cache
                if (!filename.startsWith("http://"))
                	sprites.put(filename, sprite);
            }
        }

        return sprite;
    }
    
    public final void putImage(String filename, Image img)
    {
    	images.put(filename, img);
    }
    
    public final void removeImage(String filename)
    {
    	images.remove(filename);
    }
    
    // Looks in the cache first, then the record store, the network or the resources.
    public final Image loadImage(String filename, boolean useRecordStore, boolean scaled)
    {
		Image img = null;
		// A cached image is returned whatever useRecordStore and scaled are, so the flags only
		// matter on the first load.
		if (images.containsKey(filename)) 
		{
			img = (Image)images.get(filename);
		}
		else
		{
			if(useRecordStore)
			{
				byte[] tmp = RecordStoreCache.getInstance().readRecord("FileSystem", filename, true);
				if(tmp != null)
				{
					try
					{
						img = Image.createImage(tmp, 0, tmp.length);
					}
					catch (Exception e) 
					{
					}
				}
				else
				{
					System.out.println("File also not in RMS: "+filename);
				}
			}
			if(img == null)
			{
				if (filename.startsWith("http://"))
				{
					int reducedHeight = GraphicsManager.getInstance().screenHeight;
					int reducedWidth = GraphicsManager.getInstance().screenWidth;
					if(ImageDownloadQueue.instance == null)
						ImageDownloadQueue.instance = new ImageDownloadQueue();
					// This returns the shared placeholder at once. It is cached under the URL
					// below and stays there until the download replaces it with putImage. If the
					// download fails, the placeholder remains.
					img = ImageDownloadQueue.instance.loadImage(filename, reducedWidth, reducedHeight, useRecordStore, scaled);
				}
				else
				{
					try{
					img = Image.createImage(filename);
					}catch(IOException ex){
					}catch(Exception ex){
						
					}
					// Without useRecordStore, the record store is tried last, after the
					// application resources.
					if(!useRecordStore && img == null)
					{
						byte[] tmp = RecordStoreCache.getInstance().readRecord("FileSystem", filename, true);
						if(tmp != null)
						{
							try
							{
								img = Image.createImage(tmp, 0, tmp.length);
							}
							catch (Exception e) 
							{
							}
						}
						else
						{
							System.out.println("File also not in RMS: "+filename);
						}
					}
				}
			}
			if (img != null) 
			{
				putImage(filename, img);
			}
		} 
		return img;
    }
    
}
