/*
 * Fades a full-screen background from white to black while active, then shows a centred logo, the
 * version, an animated spinner and the loading status. Once the controller reports ready, it plays
 * the splash tone, removes itself as "SplashCanvas" and opens the main menu. Every input handler
 * is empty, so keys do nothing during the splash.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen extends MenuScreen {
    private int[] backgroundColor;
    private Image logoImage;
    private boolean loaded;
    private boolean ready;
    private int logoWidth;
    private int logoHeight;
    private Sprite spinner;
    private short frameIndex;
    private short frameTick;

    /**
     * Always placed at the origin; the x and y arguments are not used.
     */
    public SplashScreen(int x, int y, int w, int h) {
        super(0, 0, w, h);
        this.backgroundColor = new int[3];
        this.frameTick = 0;
        this.frameIndex = 0;
        this.loaded = false;
        this.logoImage = ImageResources.createImage(15);
        this.spinner = new Sprite(ImageResources.createImage(4), 62, 14);
        this.backgroundColor[0] = 255;
        this.backgroundColor[1] = 255;
        this.backgroundColor[2] = 255;
        this.ready = false;
        this.logoWidth = this.logoImage.getWidth();
        this.logoHeight = this.logoImage.getHeight();
        this.activate();
    }

    public final void onKeyPressed(final int keyCode) {
    }

    public final void onItemSelected(final MenuItem menuItem) {
    }

    public final void onFireKey() {
    }

    public final void onLeftSoftKey() {
    }

    public final void onRightSoftKey() {
    }

    public final void onThemeChanged() {
    }

    public final void onLeftKey() {
    }

    public final void onRightKey() {
    }

    public final void onUpKey() {
    }

    public final void onDownKey() {
    }

    /**
     * Drops the logo reference after removal. Painting again would pass a null image to drawImage.
     */
    public final void onRemove() {
        this.enabled = false;
        this.logoImage = null;
    }

    public final void onScreenSizeChanged() {
        this.setSize(manager.screenWidth, manager.screenHeight);
        this.setPosition(0, 0);
    }

    public final void onFocusGained() {
    }

    public final void onFocusLost() {
    }

    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        try {
            graphics.setColor(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
            graphics.fillRect(0, 0, this.width, this.height);
            if (this.ready) {
                graphics.drawImage(this.logoImage, (manager.screenWidth - this.logoWidth) / 2, (manager.screenHeight - this.logoHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The first ready paint starts the splash tone, and every later paint calls stopSplash.
        if (this.ready) {
            if (!this.loaded) {
                ToneManager.getInstance().playSplash();
                this.loaded = true;
            } else {
                ToneManager.getInstance().stopSplash();
            }
            graphics.setColor(11184810);
            graphics.setFont(Theme.fontSmallBold);
            // The logo is vertically centred, so a 320-pixel screen with a 100-pixel logo puts its
            // top at 110 and its bottom at 210. The version is then drawn at 218.
            int logoBottom = (manager.screenHeight - this.logoHeight) / 2 + this.logoHeight;
            graphics.setFont(Theme.fontMediumBold);
            final int versionX = (manager.screenWidth - graphics.getFont().stringWidth(ImController.getInstance().version)) / 2;
            graphics.setColor(26316);
            graphics.drawString(ImController.getInstance().version, versionX, logoBottom + 8, 0);
            graphics.setColor(16750848);
            // The spinner sits one font height plus 12 pixels below the logo bottom, clearing the
            // version line.
            final int spinnerY = logoBottom + graphics.getFont().getHeight() + 12;
            // advance the spinner one frame every fifth paint
            ++this.frameTick;
            if (this.frameTick == 5) {
                ++this.frameIndex;
                this.frameTick = 0;
            }
            // Ten frames of five paints each give one spinner cycle every 50 paints.
            if (this.frameIndex > 9) {
                this.frameIndex = 0;
            }
            this.spinner.setFrame(this.frameIndex);
            this.spinner.setPosition(this.x + (this.width - this.spinner.getWidth()) / 2, spinnerY);
            this.spinner.paint(graphics);
            graphics.setFont(Theme.fontMono);
            graphics.setColor(13421772);
            final String loadingStatus = ImController.getInstance().loadingStatus;
            // Centred in the current font, 20 pixels above the bottom edge.
            graphics.drawString(loadingStatus, (this.width - graphics.getFont().stringWidth(loadingStatus)) / 2, this.height - 20, 0);
        }
        if (this.active) {
            if (!this.ready) {
                // fade the background from white to black before showing the logo
                if (this.backgroundColor[0] > 0) {
                    this.backgroundColor[0] -= 5;
                    this.backgroundColor[1] -= 5;
                    this.backgroundColor[2] -= 5;
                    return;
                }
                this.ready = true;
                return;
            }
            else if (ImController.getInstance().ready) {
                ToneManager.getInstance().playSplash();
                this.manager.removeItem("SplashCanvas", true);
                ImController.getInstance().showMainMenu();
            }
        }
    }
}
