package unnamed;

import java.util.Vector;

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
    super(x, -2, 20, 20);
    this.controller = ImController.getInstance();
    new Vector();
    trafficIcon = ImageResources.createImage(13);
    this.y = -this.height;
    this.active = true;
  }

  public final void paint(Graphics g) {
    super.paint(g);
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

  public final void onShow() {
  }

  public final void onHide() {
  }

  public final void onTick() {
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

  public final void onClose() {
  }

  public static Image createIcon(int x) {
    Image temp = Image.createImage(trafficIcon, 0, x << 4, 16, 16,
      Sprite.TRANS_NONE);
    return temp;
  }

  public final void onFire() {
  }

  public final void onBack() {

  }

  public final void onResize() {
  }

  public final void onLayout() {
  }

  public final void onKeyPressed(int keyCode) {
    switch (keyCode) {
      case 42: // '*'
        this.controller.minimizeApp();
        break;
      case 48: // '0'
        String rec = formatKilobytes(String
          .valueOf(this.controller.imSession.bytesReceived));
        String tran = formatKilobytes(String
          .valueOf(this.controller.imSession.retryCount));
        String total = formatKilobytes(String
          .valueOf(this.controller.imSession.retryCount
            + this.controller.imSession.bytesReceived));
        String bits = ImController.getInstance().version
          + "\nReceived Bytes: " + rec + " KB\n"
          + "Transmitted Bytes: " + tran + " KB"
          + "\nTotal Bytes: " + total + " KB.";
        this.controller.showAlert("", bits, 0);
        break;
      case 49: // '1'
        this.controller.showRoomList();
        break;
      case 50: // '2'
        break;
      case 51: // '3'
        this.controller.showChatHistoryList();
        break;
      case 52: // '4'
        this.controller.showHistorySettings();
        break;
      case 54: // '6'
        break;
      case 55: // '7'
        this.controller.showChatRoom();
        break;
      case 56: // '8'
        this.controller.showStatusCanvas();
        break;
      case 57: // '9'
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

  private static String formatKilobytes(String bi) {
    if (bi.length() > 3) {
      bi = bi.substring(0, bi.length() - 3) + "."
        + bi.substring(bi.length() - 3);
    } else if (bi.length() == 1) {
      bi = "0.00" + bi;
    } else if (bi.length() == 2) {
      bi = "0.0" + bi;
    } else if (bi.length() == 3) {
      bi = "0." + bi;
    }
    return bi;
  }
}
