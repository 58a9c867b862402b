/*
 * Keeps a 20 by 20 status panel in the top-right corner that paints the current presence icon and
 * maps keypad keys to controller screens. The constructor ignores its y, w and h arguments and
 * starts the panel above the screen. onKeyPressed holds the shortcuts; the 0 key shows a traffic
 * summary built from the session's byte counters through formatKilobytes. createIcon cuts 16-pixel
 * icons from the strip image that the constructor loads, so a panel must be built before it is
 * called.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * TrafficStatusCanvas
 * Small status canvas. Paints the presence icon and handles
 * the numeric shortcut keys.
 */
public final class TrafficStatusCanvas extends MenuScreen {
  private static Image trafficIcon;
  private ImController controller;

  public TrafficStatusCanvas(int x, int y, int w, int h) {
    // Fixed at 20 by 20, then y is set to -height so the panel starts above the top edge.
    super(x, -2, 20, 20);
    this.controller = ImController.getInstance();
    trafficIcon = ImageResources.createImage(13);
    this.y = -this.height;
    this.active = true;
  }

  public final void paint(Graphics g) {
    super.paint(g);
    // The icon goes at screenWidth - 25 and y 0, whatever the panel's own x and y are.
    PresenceIcons.getInstance().paintIcon(
      ImController.getInstance().presence,
      ImController.getInstance().customStatus, g,
      this.manager.screenWidth - 25, 0);
  }

  public final void activate() {
    this.active = true;
  }

  public final void deactivate() {
    super.deactivate();
  }

  public final void onFireKey() {
  }

  public final void onLeftSoftKey() {
  }

  public final void onRightSoftKey() {
    this.active = true;
  }

  public final void onLeftKey() {
  }

  public final void onRightKey() {
  }

  public final void onUpKey() {
  }

  public final void onDownKey() {
  }

  public final void onThemeChanged() {
  }

  public static Image createIcon(int index) {
    // Frames are stacked 16 pixels apart, so index 3 gives the 16 by 16 region starting at y 48.
    return Image.createImage(trafficIcon, 0, index << 4, 16, 16,
      Sprite.TRANS_NONE);
  }

  public final void onRemove() {
  }

  public final void onScreenSizeChanged() {

  }

  public final void onFocusGained() {
  }

  public final void onFocusLost() {
  }

  public final void onKeyPressed(int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_STAR:
        this.controller.minimizeApp();
        break;
      case Canvas.KEY_NUM0:
        // Each counter is turned into decimal digits, and formatKilobytes puts the point three
        // places from the right.
        String rec = formatKilobytes(String
          .valueOf(this.controller.imSession.bytesReceived));
        String tran = formatKilobytes(String
          .valueOf(this.controller.imSession.bytesSent));
        String total = formatKilobytes(String
          .valueOf(this.controller.imSession.bytesSent
            + this.controller.imSession.bytesReceived));
        String message = ImController.getInstance().version
          + "\nReceived Bytes: " + rec + " KB\n"
          + "Transmitted Bytes: " + tran + " KB"
          + "\nTotal Bytes: " + total + " KB.";
        this.controller.showAlert("", message, 0);
        break;
      case Canvas.KEY_NUM1:
        this.controller.showRoomList();
        break;
      // Keys 2 and 6 and the Q and W letter codes do nothing, the same as any key not listed.
      case Canvas.KEY_NUM2:
        break;
      case Canvas.KEY_NUM3:
        this.controller.showChatHistoryList();
        break;
      case Canvas.KEY_NUM4:
        this.controller.showHistorySettings();
        break;
      case Canvas.KEY_NUM6:
        break;
      case Canvas.KEY_NUM7:
        this.controller.showChatRoom();
        break;
      case Canvas.KEY_NUM8:
        this.controller.showStatusCanvas();
        break;
      case Canvas.KEY_NUM9:
        if (this.controller.imAccounts.size() > 0) {
          this.controller.showOtherIMList();
        } else {
          this.controller.showAddOtherIMCanvas();
        }
        break;
      case 81: // 'Q'
        break;
      case 87: // 'W'
        break;
      case 113: // 'q'
        break;
      case 119: // 'w'
        break;
      default:
        break;
    }
  }

  public final void onItemSelected(MenuItem item) {
  }

  /**
   * Divides by 1000 as text: 12345 becomes 12.345, 512 becomes 0.512, 45 becomes 0.045 and 7
   * becomes 0.007.
   */
  private static String formatKilobytes(String bytes) {
    if (bytes.length() > 3) {
      bytes = bytes.substring(0, bytes.length() - 3) + "."
        + bytes.substring(bytes.length() - 3);
    } else if (bytes.length() == 1) {
      bytes = "0.00" + bytes;
    } else if (bytes.length() == 2) {
      bytes = "0.0" + bytes;
    } else if (bytes.length() == 3) {
      bytes = "0." + bytes;
    }
    return bytes;
  }
}
