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

    public final void onKeyPressed(final int n) {
    }

    public final void onItemSelected(final MenuItem menuItem) {
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void onTick() {
    }

    public final void onClose() {
    }

    public final void onLeftKey() {
    }

    public final void onRightKey() {
    }

    public final void onUpKey() {
    }

    public final void onDownKey() {
    }

    public final void onFire() {
        this.enabled = false;
        this.logoImage = null;
    }

    public final void onBack() {
        this.setSize(manager.screenWidth, manager.screenHeight);
        this.setPosition2(0, 0);
    }

    public final void onResize() {
    }

    public final void onLayout() {
    }

    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        final SplashScreen splashScreen = this;
        try {
            graphics.setColor(splashScreen.backgroundColor[0], splashScreen.backgroundColor[1], splashScreen.backgroundColor[2]);
            graphics.fillRect(0, 0, splashScreen.width, splashScreen.height);
            if (splashScreen.ready) {
                graphics.drawImage(splashScreen.logoImage, (manager.screenWidth - splashScreen.logoWidth) / 2, (manager.screenHeight - splashScreen.logoHeight) / 2, 20);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (splashScreen.ready) {
            if (!splashScreen.loaded) {
                ToneManager.getInstance().playSplash();
                splashScreen.loaded = true;
            } else {
                ToneManager.getInstance().stopSplash();
            }
            graphics.setColor(11184810);
            graphics.setFont(Theme.fontSmallBold);
            graphics.getFont().stringWidth(ImController.getInstance().version);
            int n = (manager.screenHeight - splashScreen.logoHeight) / 2 + splashScreen.logoHeight;
            graphics.setFont(Theme.fontMediumBold);
            final int n2 = (manager.screenWidth - graphics.getFont().stringWidth(ImController.getInstance().version)) / 2;
            graphics.setColor(26316);
            graphics.drawString(ImController.getInstance().version, n2, n + 8, 0);
            graphics.setColor(16750848);
            final int n3 = n + graphics.getFont().getHeight() + 12;
            // advance the spinner one frame every fifth paint
            ++splashScreen.frameTick;
            if (splashScreen.frameTick == 5) {
                ++splashScreen.frameIndex;
                splashScreen.frameTick = 0;
            }
            if (splashScreen.frameIndex > 9) {
                splashScreen.frameIndex = 0;
            }
            splashScreen.spinner.setFrame(splashScreen.frameIndex);
            splashScreen.spinner.setPosition(splashScreen.x + (splashScreen.width - splashScreen.spinner.getWidth()) / 2, n3);
            splashScreen.spinner.paint(graphics);
            graphics.setFont(Theme.fontMono);
            graphics.setColor(13421772);
            final String loadingStatus = ImController.getInstance().loadingStatus;
            graphics.drawString(loadingStatus, (splashScreen.width - graphics.getFont().stringWidth(loadingStatus)) / 2, splashScreen.height - 20, 0);
        }
        if (splashScreen.active) {
            if (!splashScreen.ready) {
                // fade the background from white to black before showing the logo
                if (splashScreen.backgroundColor[0] > 0) {
                    final int[] backgroundColor = splashScreen.backgroundColor;
                    final int n4 = 0;
                    backgroundColor[n4] -= 5;
                    final int[] backgroundColor2 = splashScreen.backgroundColor;
                    final int n5 = 1;
                    backgroundColor2[n5] -= 5;
                    final int[] backgroundColor3 = splashScreen.backgroundColor;
                    final int n6 = 2;
                    backgroundColor3[n6] -= 5;
                    return;
                }
                splashScreen.ready = true;
                return;
            }
            else if (ImController.getInstance().ready) {
                ToneManager.getInstance().playSplash();
                splashScreen.manager.removeItem("SplashCanvas", true);
                ImController.getInstance().showMainMenu();
            }
        }
    }
}
