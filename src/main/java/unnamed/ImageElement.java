/*
 * A list item that shows a copy of one image, sized as the image plus 4 pixels in each direction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageElement extends ListItem {
    private Image image;
    public boolean showBorder = true;

    public ImageElement(int displayWidth, int displayHeight, Image img) {
        // Image.createImage(Image) makes an immutable copy of img.
        this.image = Image.createImage(img);
        this.itemWidth = img.getWidth() + 4;
        this.itemHeight = img.getHeight() + 4;
    }

    public final void paint(int x, int y, int availableWidth, Graphics graphics, Theme theme) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
