/*
 * Draws a vertical icon menu that slides in from the right screen edge, rotates its items around a
 * fixed selection slot, and hands the chosen item to the controller. Key handlers only arm an
 * animation by setting flags and active. Each paint call then advances that animation by one frame
 * and calls deactivate when it ends. Deactivating clears open, so the next armed animation takes
 * the vertical scroll branch unless setOpening sets open again. The item vector is the
 * controller's menuItems and is rotated in place, so the selected item sits at index 2 after every
 * finished scroll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends MenuScreen {
  private boolean sliding = false;
  private int startX;
  private Image icon2;
  private Sprite sprite;
  private int spriteFrames = 0;
  private int textX;
  private YbConnection session = YbConnection.getInstance();
  private MenuItem menuItem;
  private boolean forward;
  /**
   * Frames per scroll step; offsetY moves by (itemHeight + gap) / steps = 30 / 5 = 6 pixels per
   * frame.
   */
  private int steps = 5;
  private int stepCounter;
  private int gap = 5;
  private int offsetY = 6;
  /**
   * Selection slot; paint resets it to targetIndex after every scroll, so it rests at 2 while the
   * list rotates around it.
   */
  public short selectedIndex = 2;
  public short targetIndex = 2;
  private boolean scrolling = false;
  private boolean open = true;
  private int iconOffset = 10;
  private int itemY;
  private int itemHeight;
  private int itemCount = 0;
  private Vector items; //of MenuItems
  private MenuItem currentItem;
  private boolean toggleDirection;
  private ImController controller = ImController.getInstance();

  public MenuCanvas(int x, int y, int w, int h) {
    // The w and h arguments are not used; the size is fixed at 44 by 168.
    super(x, y, 44, 168);

    icon2 = ImageResources.createImage(10);
    sprite = new Sprite(ImageResources.createImage(11));
    icon = ImageResources.createImage(14);
    ImageCache.getInstance().putImage("toggleMenu", icon);
    System.gc();
    items = controller.menuItems;
    startX = this.x;
    // Parks the menu just off the right edge; startX keeps the on-screen position that the
    // slide-in moves toward.
    this.x = manager.screenWidth - 10 - 8;
    itemHeight = 25;
    // Setting active makes the first paint calls run the slide-in animation.
    active = true;
    // Needs at least three items, because Vector.elementAt throws for index 2 on a shorter list.
    updateCurrentItem();
  }

  public final void onRightSoftKey() {
  }

  public final void onFireKey() {
    if (!active) {
      // Runs only while no animation is active; if the menu is slid in, sliding is true, so
      // setting open makes the following paint frames slide it back out.
      if (sliding) {
        open = true;
      }
      active = true;
      onItemSelected(currentItem);
    }
  }

  public final void onLeftSoftKey() {
    // The slide-out is skipped while the tooltip screen has focus.
    if (!manager.focusName.equals("ToolTipCanvas")) {
      setOpening(false);
    }
  }

  public final void onThemeChanged() {
  }

  public final void onFocusGained() {
    setOpening(true);
    items = controller.menuItems;
  }

  public final void onFocusLost() {
  }

  public final void activate() {
    active = true;
  }

  public final void deactivate() {
    // Clearing open makes the next activation take the vertical scroll branch in paint unless
    // setOpening sets open again.
    super.deactivate();
    open = false;
  }

  public final void paint(Graphics g) {
    super.paint(g);

    if (active) {
      // Horizontal slide: with sliding true, x moves right 8 pixels per frame until it passes
      // screenWidth - 18; otherwise x moves left until it is below startX + 8. Reaching either end
      // stops the animation and flips sliding for the next slide.
      if (open) {
        if (sliding) {
          if (x <= manager.screenWidth - 10 - 8) {
            x += 8;
          } else {
            if (active) {
              deactivate();
            }
            sliding = false;
          }
        } else if (x >= startX + 8) {
          x -= 8;
        } else {
          if (active) {
            deactivate();
          }
          sliding = true;
        }
        setPosition(x, y);
      } else {

        // Vertical scroll: offsetY moves 6 pixels per frame, and the step ends on the frame where
        // stepCounter has reached steps, which is after six frames.
        int totalHeight = itemHeight + gap;
        int delta = totalHeight / steps;
        if (forward) {
          offsetY += delta;
        } else {
          offsetY -= delta;
        }
        if (stepCounter == steps) {
          // Up-key rotation: the last item is copied to the front and the extra last entry is
          // removed below, so [A,B,C,D,E] becomes [E,A,B,C,D] with selectedIndex back at 2.
          if (forward) {
            selectedIndex--;
            //move the last item to the front
            MenuItem nextLast = (MenuItem) items.lastElement();
            items.insertElementAt(nextLast, 0);
          }
          stepCounter = 0;
          scrolling = false;
          offsetY = 6;
          if (selectedIndex < targetIndex) {
            items.removeElementAt(items.size() - 1);
          } else if (selectedIndex > targetIndex) {
            items.removeElementAt(0);
          }
          itemCount = items.size();
          selectedIndex = targetIndex;
          deactivate();
        } else {
          stepCounter++;
        }

        // Runs on every scroll frame, refreshing currentItem from the selection slot and passing
        // it to the manager.
        updateCurrentItem();
      }
    }

    //nothing to draw once the menu has slid off the right edge
    if (x + 25 > manager.screenWidth) {
      return;
    }

    int currentItemY = y + offsetY;

    // The pointer sprite plays for its first 10 frames after each key, then a still image replaces
    // it. itemY comes from the previous frame's item loop.
    if (!scrolling) {
      if (spriteFrames < 10) {
        sprite.setPosition(x - 46, itemY + 4);
        sprite.paint(g);
        spriteFrames++;
      } else {
        g.drawImage(icon2, x - 46, itemY + 4, Graphics.LEFT | Graphics.TOP);
      }
      //draw text label
      if (toggleDirection) {
        // The label and tag show only after a slide-in, when toggleDirection is true.
        showLabel(g);
      }
    }

    g.setClip(0, 0, manager.screenWidth, manager.screenHeight);

    //draw menu labels while they fit
    itemCount = items.size();
    // Stops at the first row whose top would fall below y + height - itemHeight. Only the selected
    // item and the two on each side are drawn, indented by 0, 7 and 17 pixels.
    for (int index = 0; index < itemCount && currentItemY < height - itemHeight + y; index++) {
      menuItem = (MenuItem) items.elementAt(index);
      if (selectedIndex == index) {
        menuItem.selectable = true;
      } else {
        menuItem.selectable = false;
      }

      if (!scrolling) {
        if (selectedIndex == index) {
          // Records the pointer position, one row above the selected item, for the next frame.
          itemY = currentItemY - itemHeight - gap;
          menuItem.paintImage(x + iconOffset, currentItemY, g);
        } else if ((selectedIndex - 1 == index) || (selectedIndex + 1 == index)) {
          menuItem.paintImage(x + iconOffset + 7, currentItemY, g);
        } else if ((selectedIndex - 2 == index) || (selectedIndex + 2 == index)) {
          menuItem.paintImage(x + iconOffset + 17, currentItemY, g);
        }
      } else {
        if ((selectedIndex - 1 == index) || (selectedIndex + 1 == index)) {
          menuItem.paintImage(x + iconOffset + 7, currentItemY, g);
        } else if ((selectedIndex - 2 == index) || (selectedIndex + 2 == index)) {
          menuItem.paintImage(x + iconOffset + 17, currentItemY, g);
        } else if (selectedIndex == index) {
          menuItem.paintImage(x + iconOffset, currentItemY, g);
        }
      }
      currentItemY += (itemHeight + gap); //line height
    }

    g.setClip(0, 0, manager.screenWidth, manager.screenHeight);
  }

  /**
   * Draws the selected item's label centred on screen with a 2-pixel black shadow, and its tag
   * near the bottom quarter.
   */
  private void showLabel(Graphics g) {
    g.setFont(Theme.fontSmallBold);
    g.setColor(theme.getInt("MENU_LABEL_TEXT"));
    Image image = currentItem.image;
    // Uses the medium bold font unless it is taller than the item's image, in which case it falls
    // back to small bold.
    g.setFont(Theme.fontMediumBold);
    if (g.getFont().getHeight() > image.getHeight()) {
      g.setFont(Theme.fontSmallBold);
    }
    int textHeight = g.getFont().getHeight();
    int textY = (manager.screenHeight - textHeight) / 2;
    int labelX = (manager.screenWidth - g.getFont().stringWidth(currentItem.label)) / 2;
    //shadow
    g.setColor(0x000000);
    g.drawString(currentItem.label, labelX + 2, textY + 2,
        Graphics.TOP | Graphics.LEFT);

    g.setColor(theme.getInt("MENU_LABEL_TEXT"));
    // The shadow is still drawn while a progress dialog has focus; only the coloured text is
    // skipped.
    if (!manager.focusName.equals("ProgressDialog")) {
      g.drawString(currentItem.label, labelX, textY,
          Graphics.TOP | Graphics.LEFT);
    }

    //draw item description
    int labelY = manager.screenHeight - (manager.screenHeight / 4) + 10;

    // With a 320-pixel screen, labelY is 320 - 80 + 10 = 250, so the tag is drawn at y 255.
    int descY = labelY + 5; //starting point

    g.setFont(Theme.fontMono);
    g.setColor(theme.getInt("MENU_DESC_TEXT"));
    int dw = g.getFont().stringWidth(currentItem.getTag());
    int cycleLength = dw + 3;
    // A tag wider than the screen scrolls left one pixel per paint and restarts at the right edge
    // once textX + dw is at most 3; a narrower tag is centred.
    if (cycleLength > manager.screenWidth) {
      if (textX + dw > 3) {
        textX--;
      } else {
        textX = manager.screenWidth;
      }
    } else {
      textX =
          (manager.screenWidth - g.getFont().stringWidth(currentItem.getTag())) / 2;
    }
    g.drawString(currentItem.getTag(), textX + 5, descY,
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A backward scroll appends a copy of the first item so there is a row to reveal; the forward
   * rotation happens in paint when the step ends. Scrolling is flagged only when called while
   * idle, which both key handlers ensure.
   */
  private void scrollItems(boolean forward) {
    if (!forward) {
      MenuItem first = (MenuItem) items.firstElement();
      items.addElement(first);
    }
    if (!active) {
      scrolling = true;
    }
    this.forward = forward;
  }

  public final void onUpKey() {
    if (!active) {
      // Ignored while an animation runs; resetting textX and spriteFrames restarts the tag
      // position and the pointer animation for the new item.
      textX = manager.screenWidth / 4;
      open = false;
      scrollItems(true);
      spriteFrames = 0;
      active = true;
    }
  }

  private void updateCurrentItem() {
    currentItem = (MenuItem) items.elementAt(selectedIndex);
    manager.setMenu(currentItem);
  }

  public final void onDownKey() {
    if (!active) {
      textX = manager.screenWidth / 4;
      open = false;
      scrollItems(false);
      // Raising selectedIndex to 3 tells paint to drop the first entry when the step ends.
      selectedIndex++;
      spriteFrames = 0;
      active = true;
    }
  }

  private void setOpening(boolean value) {
    // Ignored mid-animation; true slides the menu in and shows the label, false slides it out.
    if (!active) {
      sliding = !value;
      open = true;
      toggleDirection = value;
      active = true;
    }
  }

  public final void onRemove() {
  }

  public final void onItemSelected(MenuItem item) {
    // Dispatches on the item's position code; codes without a case show the menu screen again.
    switch (item.position) {
      case 0: { //accounts
          if (controller.imAccounts.size() > 0) {
            controller.showOtherIMList();
          } else {
            controller.showAddOtherIMCanvas();
          }
        }
        break;

      case 9: {
          controller.showRosterCanvas();
          break;
        }
      case 18: {
          controller.showWidgetList();
          break;
        }
      case 21: {
          controller.showThemeList();
          break;
        }
      case 12: {
          controller.showStatusCanvas();
          break;
        }
      case 15: {
          controller.showRoomList();
          break;
        }
      case 24: { //settings
          controller.showSettings();
          break;
        }
      case 27: { //help
          controller.showAlert("help", "help", 0);
          break;
        }
      case 6: { //enrollment
          ImController.getInstance().promptEnrollment();
          break;
        }
      case 3: { //quit
          if (session.loggedInProtocols.size() > 0) {
            controller.showLogOffList();
          } else {
            controller.showDialog(1, "Exit Now?", "", 2);
          }
          break;
        }
      case 100: { //show widget
          // The label of the item in the selection slot is used as the widget id.
          String id = ((MenuItem) items.elementAt(selectedIndex)).label;
          ImController.getInstance().loadWidget(id);
          ItemData widget = TextEntryManager.getInstance().getCurrentEntry();
          // The loaded entry's template picks the screen: list opens the editor, form opens the
          // details view, and anything else opens the widget itself.
          String type = widget.template;
          if (type.equals("list")) {
            ImController.getInstance().showWidgetEditor(id);
          } else if (type.equals("form")) {
            ImController.getInstance().showWidgetDetails(id);
          } else {
            ImController.getInstance().showWidget(id);
          }
          break;
        }
      default: {
          manager.showItem("MenuCanvas");
          break;
        }
    }
  }

  public final void onLeftKey() {
  }

  public final void onRightKey() {
  }

  public final void onKeyPressed(int key) {
  }

  public final void onScreenSizeChanged() {
  }

}
