/*
 * Shows a settings panel that first lists named sub-screens and, once one is opened, shows that
 * screen's form items, building each screen's items the first time it is opened. The inScreenList
 * flag picks which of these two modes the key handlers and paint act on. Fire or the Open menu
 * entry switch into item mode through loadItems; Back, the right soft key or a save switch back to
 * the list. saveSettings writes edited values into the display manager, the IM session, the
 * emoticon and status registries and the record store, reading items by the positions in which
 * onFireKey added them. paint draws either the full frame or, when the panel is not current, a 40
 * by 40 icon, and a finished panel slides left before removing itself from the manager.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class SettingsCanvas extends FormScreen {
   /**
    * Background frame drawn at the panel's top-left corner; its size also bounds the panel in
    * onFocusGained and sets the item width for screens built on first open.
    */
   private Image frameImage;
   /**
    * Sub-screens in the order addScreen received them; screenIndex indexes this vector.
    */
   private Vector screens;
   /**
    * Gradient bars for unselected and selected rows of the screen list, rebuilt by onThemeChanged
    * from theme colors.
    */
   private Image normalBar;
   private Image highlightBar;
   /**
    * Title of the opened screen, set by loadItems and centred above the items.
    */
   private String screenTitle;
   /**
    * Reused for each menu build; onLeftSoftKey empties and refills their sub-menus so repeated
    * opens do not pile up entries.
    */
   private MenuItem deletePackCommand = new MenuItem("delPack", "Delete Pack");
   private MenuItem activateCommand = new MenuItem("activate", "Set as Default");
   /**
    * Selected row in the screen list, kept between 0 and screenCount minus 1 by the up and down
    * handlers.
    */
   private int screenIndex = 0;
   /**
    * Vertical shift of the screen list in pixels; paint moves it by one row height per frame until
    * the selected row is visible.
    */
   private int scrollOffset;
   /**
    * True while the list of screens is shown, false while one screen's items are shown.
    */
   private boolean inScreenList = true;
   /**
    * Number of screens, refreshed only when the screen list is painted; onDownKey reads it, so the
    * down key cannot move the list before that first paint.
    */
   private int screenCount;

   /**
    * Passes the bounds to the base form and then runs initialize.
    */
   public SettingsCanvas(int x, int y, int width, int height) {
      super(x, y, width, height);
      this.initialize();
   }

   public final void initialize() {
      // Starting distance for slideIn: the panel's right edge, so the slide covers its width plus
      // its offset.
      this.slideX = this.width + this.x;
      this.screens = new Vector();
      this.items = new Vector();
      this.setup();
      // Row height is twice the small bold font height; it is set before onThemeChanged because
      // the bar images are sized from it, e.g. a 12 pixel font gives 24 pixel rows and 20 pixel
      // bars.
      this.selectionY = Theme.fontSmallBold.getHeight() << 1;
      this.onThemeChanged();
      // The title sits 20 percent down the panel and items start one medium bold line below it.
      this.titleY = this.y + this.height * 20 / 100;
      this.itemTop = this.titleY + Theme.fontMediumBold.getHeight();
      this.topMargin = this.titleY;
      // Empty root menu; onLeftSoftKey refills it before each open.
      this.rootMenu = new ViewContainer(0, 0);
      this.currentMenu = this.rootMenu;
   }

   public final void onThemeChanged() {
      // Fifteen-step color run for the pulsing highlight, walked back and forth by paint.
      this.pulseColors = GraphicsUtil.interpolateColors(this.theme.getInt("PULSATE_GRAD1"), this.theme.getInt("PULSATE_GRAD2"), 15);
      // Bar width comes from the screen width less 10, capped at 230, then trimmed by 14 percent:
      // a 240 pixel screen gives 230 - 32 = 198 pixel bars, a 176 pixel screen gives 166 - 23 =
      // 143.
      int width = this.manager.screenWidth - 10;
      if(width > 230) {
         width = 230;
      }

      this.normalBar = GraphicsUtil.createGradientImage(width - width * 14 / 100, this.selectionY - 4, this.theme.getInt("NORMAL_GRAD1"), this.theme.getInt("NORMAL_GRAD2"), 5);
      this.highlightBar = GraphicsUtil.createGradientImage(width - width * 14 / 100, this.selectionY - 4, this.theme.getInt("HIGHLIGHT_GRAD1"), this.theme.getInt("HIGHLIGHT_GRAD2"), 5);
   }

   public final void setup() {
      // Loads the frame background through the shared image cache.
      this.frameImage = ImageCache.getInstance().loadImage("frameImage", false, true);
   }

   /**
    * With the menu open, fire confirms the menu choice; in the screen list it opens the selected
    * screen, or for a history panel the matching history list; in item mode it passes the key to
    * the base form and then saves if the selected item is a button.
    */
   public final void onFireKey() {
      if(this.menuOpen) {
         this.confirmSelection();
         return;
      }

      if(this.inScreenList) {
         // A panel titled HistoryCanvas opens history lists instead of showing its own screens'
         // items.
         if(this.title.equals("HistoryCanvas")) {
            if(this.currentScreen().getName().equals("Photo Shared History")) {
               this.displayManager.showPhotoHistoryList();
               return;
            }

            this.displayManager.showChatHistoryList();
            return;
         }

         FormItemList screen;
         // an empty screen gets its items built on first open
         if((screen = this.currentScreen()).getCount() == 0) {
            String screenName = screen.getName();
            // Items are sized to the frame width less 10 pixels.
            screen.width = this.frameImage.getWidth() - 10;
            if(screenName.equals("Smiley Manager")) {
               // One selector per emoticon group, preset to the group's current level, then a Save
               // button; saveSettings relies on that button being last.
               Enumeration keys = EmoticonRegistry.getInstance().groupsByName.keys();

               while(keys.hasMoreElements()) {
                  String key = (String)keys.nextElement();
                  Bucket bucket;
                  if((bucket = (Bucket)EmoticonRegistry.getInstance().groupsByName.get(key)) != null) {
                     SelectorWidget selector;
                     (selector = new SelectorWidget(key, key, SelectorWidget.TYPE_SPRITE)).setItems(bucket.entries, bucket.level);
                     screen.addItem(selector);
                  }
               }

               screen.addItem((ListItem)new LabelButton("save", "Save"));
            } else if(screenName.equals("Account Settings")) {
               // Items go in a fixed order (alias, Set, password, Change, email, Change, auto
               // login, avatars, avatar image), and saveSettings reads them back by those
               // positions and by the index of the pressed button.
               screen.addTextItem("Change Alias", this.displayManager.imSession.alias, TextField.ANY, "Change Alias", true, false);
               screen.addItem((ListItem)new LabelButton("save", "Set"));
               screen.addTextItem("Change Password", this.displayManager.password, TextField.PASSWORD, "Change Password", true, true);
               screen.addItem((ListItem)new LabelButton("change", "Change"));
               screen.addTextItem("Change Email", "", TextField.EMAILADDR, "Change Password", true, true);
               screen.addItem((ListItem)new LabelButton("change2", "Change"));
               screen.addCheckBox("auto", "", "Auto Login", this.displayManager.autoLogin, true);
               screen.addCheckBox("avatars", "Avatar", "Show Avatars", this.displayManager.showAvatar, false);
               Image avatar = ImageCache.getInstance().loadImage("avatar", false, true);
               PhotoCaptureScreen.getInstance();
               screen.addImage("avatar", "Upload image avatar", avatar);
            } else if(screenName.equals("Alerts & Sounds")) {
               // Maps the stored tone file to its label: ybmsg1.mid gives Tone 2, ybmsg2.mid gives
               // Tone 3, and any other name, including ybmsg.mid, gives Tone 1.
               String toneFile = ToneManager.getInstance().fileName;
               String toneLabel = "Tone 1";
               if(toneFile.equals("ybmsg1.mid")) {
                  toneLabel = "Tone 2";
               } else if(toneFile.equals("ybmsg2.mid")) {
                  toneLabel = "Tone 3";
               }

               screen.addTextField("volLevel", "Volume Level", this.displayManager.imSession.volumeLevel);
               screen.addTextField("vibraLevel", "Vibrating Level", this.displayManager.imSession.vibrateLevel);
               ComboBox toneBox;
               (toneBox = new ComboBox("combo", "Default Tone", toneLabel)).addItem("ybmsg.mid", "Tone 1");
               toneBox.addItem("ybmsg1.mid", "Tone 2");
               toneBox.addItem("ybmsg2.mid", "Tone 3");
               toneBox.setValue(toneFile);
               screen.addItem(toneBox);
               screen.addItem((ListItem)new LabelButton("save", "Save"));
            } else if(screenName.equals("Misc. Settings")) {
               // Keep-alive minutes are shown as numeric text; saveSettings parses the hint back
               // with Integer.parseInt.
               screen.addTextItem("Keep Alive", String.valueOf(this.displayManager.imSession.keepAliveMinutes), TextField.NUMERIC, "Keep you away from DC", true, false);
               screen.addCheckBox("enabesyslock", "", "Enable System Lock", this.manager.keyLockEnabled, true);
               screen.addCheckBox("showClock", "", "Show Clock", this.manager.showClock, true);
               String styleLabel = "List Style View";
               // The combo's initial label follows the boolean menuItemStyle, and its string form,
               // true or false, selects the matching entry.
               if(this.displayManager.menuItemStyle) {
                  styleLabel = "Grid Style View";
               }

               ComboBox styleBox;
               (styleBox = new ComboBox("combo", "Menu Style", styleLabel)).addItem("false", "List Style View");
               styleBox.addItem("true", "Grid Style View");
               styleBox.setValue(String.valueOf(this.displayManager.menuItemStyle));
               screen.addItem(styleBox);
               screen.addItem((ListItem)new LabelButton("save", "Save"));
            } else if(screenName.equals("History Manager")) {
               screen.addHeading("History Manager", false);
               screen.addCheckBox("chatHis", "Chat History", "Save", this.displayManager.chatHistoryEnabled, true);
               screen.addTextItem("Max History", String.valueOf(this.displayManager.maxHistory), TextField.NUMERIC, "Maximum Number of Messages to Save on the Phone", true, false);
               screen.addCheckBox("photoHis", "Photo Sharing History", "Save", this.displayManager.photoHistoryEnabled, true);
               screen.addItem((ListItem)new LabelButton("save", "Save"));
            } else if(screenName.equals("Status Manager")) {
               // Same layout as the smiley screen, but with animated selectors over the status
               // groups.
               Enumeration keys = StatusRegistry.getInstance().groupsByName.keys();

               while(keys.hasMoreElements()) {
                  String key = (String)keys.nextElement();
                  Bucket bucket;
                  if((bucket = (Bucket)StatusRegistry.getInstance().groupsByName.get(key)) != null) {
                     SelectorWidget selector;
                     (selector = new SelectorWidget(key, key, SelectorWidget.TYPE_ANIMATED)).setItems(bucket.entries, bucket.level);
                     screen.addItem(selector);
                  }
               }

               screen.addItem((ListItem)new LabelButton("save", "Save"));
            }
         }

         // Switches to item mode for the selected screen, whether its items were just built or
         // kept from an earlier open.
         this.inScreenList = false;
         this.loadItems();
         return;
      }

      // In item mode the base form handles the key first; a selected button then saves the whole
      // screen.
      super.onFireKey();
      if(this.items.elementAt(this.selectedIndex) instanceof LabelButton) {
         this.saveSettings();
      }
   }

   /**
    * Acts only when the selected item is in the button state: with its browse side chosen it asks
    * through a dialog whether to upload from a file, passing filePath; otherwise it deletes the
    * stored avatar record and clears the in-memory avatar.
    */
   public final void uploadImage() {
      FormItem item;
      if((item = (FormItem)this.items.elementAt(this.selectedIndex)).getState() == FormItem.BUTTON) {
         if(item.browseSelected) {
            this.displayManager.showDialog(1, "Upload Image from Existing file?\n(Press No to access the camera)", this.filePath, 23);
            return;
         }

         RecordStoreCache.getInstance().deleteRecord("FileSystem", "avatar/myavatar");
         this.displayManager.myAvatar = null;
      }
   }

   /**
    * While the menu is closed, rebuilds the root menu on each press so its entries match the
    * current mode and screen, then opens it; with the menu open it confirms the choice instead.
    */
   public final void onLeftSoftKey() {
      if(this.menuOpen) {
         this.confirmSelection();
         return;
      }

      this.rootMenu.removeAllChildren();
      if(this.inScreenList) {
         // Screen list menu: Open first, then Close.
         this.rootMenu.insertChild(new MenuItem("open", "Open"), 0);
         this.rootMenu.addChild(new MenuItem("close", "Close"));
      } else {
         if(this.currentScreen().getName().equals("Smiley Manager")) {
            if(this.deletePackCommand.subMenu != null) {
               this.deletePackCommand.subMenu.removeAllChildren();
            }

            if(this.activateCommand.subMenu != null) {
               this.activateCommand.subMenu.removeAllChildren();
            }

            // Each pack key yields menu values of the pack name plus a suffix, e.g. retro becomes
            // retrosmileydelPack; onItemSelected cuts the name back out at the suffix.
            Enumeration packs = EmoticonRegistry.getInstance().listsByKey.keys();

            while(packs.hasMoreElements()) {
               String pack;
               // the default pack can be activated but not deleted
               if(!(pack = (String)packs.nextElement()).equals("default")) {
                  this.deletePackCommand.addSubItem(new MenuItem(pack + "smileydelPack", pack));
               }

               this.activateCommand.addSubItem(new MenuItem(pack + "smileyactPack", pack));
            }

            // The pack commands appear only when more than one smiley pack exists, though their
            // sub-menus were filled either way.
            if(EmoticonRegistry.getInstance().listsByKey.size() > 1) {
               this.rootMenu.addChild(this.deletePackCommand);
               this.rootMenu.addChild(this.activateCommand);
            }
         } else if(this.currentScreen().getName().equals("Status Manager")) {
            if(this.deletePackCommand.subMenu != null) {
               this.deletePackCommand.subMenu.removeAllChildren();
            }

            if(this.activateCommand.subMenu != null) {
               this.activateCommand.subMenu.removeAllChildren();
            }

            // Unlike the smiley branch, the sub-menus are filled only when more than one status
            // pack exists.
            if(StatusRegistry.getInstance().listsByKey.size() > 1) {
               Enumeration packs = StatusRegistry.getInstance().listsByKey.keys();

               while(packs.hasMoreElements()) {
                  String pack;
                  if(!(pack = (String)packs.nextElement()).equals("default")) {
                     this.deletePackCommand.addSubItem(new MenuItem(pack + "statusdelPack", pack));
                  }

                  this.activateCommand.addSubItem(new MenuItem(pack + "statusactPack", pack));
               }

               this.rootMenu.addChild(this.deletePackCommand);
               this.rootMenu.addChild(this.activateCommand);
            }
         }

         // In item mode Save goes first and Back last, around any pack commands.
         this.rootMenu.insertChild(new MenuItem("save", "Save"), 0);
         this.rootMenu.addChild(new MenuItem("back", "Back"));
      }

      this.openMenu();
   }

   /**
    * Steps back one level: closes the open menu, or ends the panel (paint then slides it away), or
    * resets the screen and leaves item mode.
    */
   public final void onRightSoftKey() {
      if(this.menuOpen) {
         this.closeMenu();
      } else if(this.inScreenList) {
         this.finished = true;
      } else {
         this.currentScreen().reset();
         this.inScreenList = true;
      }

   }

   /**
    * A rating item's level, held as decimal text in its hint, drops by one but not below 0; a
    * button item selects its browse side; a selector moves to its previous choice. With the menu
    * open the key returns to the parent menu instead.
    */
   public final void onLeftKey() {
      if(this.menuOpen) {
         this.goToParentMenu();
         return;
      }

      if(!this.inScreenList) {
         ListItem item;
         if((item = (ListItem)this.items.elementAt(this.selectedIndex)) instanceof FormItem) {
            FormItem formItem;
            if((formItem = (FormItem)item).getState() != FormItem.RATING) {
               if(formItem.getState() == FormItem.BUTTON) {
                  formItem.browseSelected = true;
               }

               return;
            }

            int level;
            if((level = Integer.parseInt(formItem.getHint())) != 0) {
               --level;
               formItem.setHint(String.valueOf(level));
            }
         } else if(item instanceof SelectorWidget) {
            ((SelectorWidget)item).moveLeft();
         }
      }
   }

   /**
    * Mirror of onLeftKey: a rating rises by one up to 10, a button item clears its browse side, a
    * selector moves to its next choice, and with the menu open the highlighted entry is activated.
    */
   public final void onRightKey() {
      if(this.menuOpen) {
         this.activateSelected();
         return;
      }

      if(!this.inScreenList) {
         ListItem item;
         if((item = (ListItem)this.items.elementAt(this.selectedIndex)) instanceof FormItem) {
            FormItem formItem;
            if((formItem = (FormItem)item).getState() != FormItem.RATING) {
               if(formItem.getState() == FormItem.BUTTON) {
                  formItem.browseSelected = false;
               }

               return;
            }

            int level;
            if((level = Integer.parseInt(formItem.getHint())) < 10) {
               ++level;
               formItem.setHint(String.valueOf(level));
            }
         } else if(item instanceof SelectorWidget) {
            ((SelectorWidget)item).moveRight();
         }
      }
   }

   /**
    * Moves the menu selection, the screen list row or the item selection up, each stopping at the
    * first entry.
    */
   public final void onUpKey() {
      if(this.menuOpen) {
         this.selectPrevious();
      } else if(this.inScreenList) {
         if(this.screenIndex != 0) {
            --this.screenIndex;
         }
      } else if(this.selectedIndex != 0) {
         --this.selectedIndex;
         // When this holds, the view scrolls back by the height of the item at firstVisibleIndex
         // (clamped to 0 first) and that index steps back by one.
         if(this.selectionY + this.y > this.itemTop + this.selectionY - this.titleY) {
            if(this.firstVisibleIndex < 0) {
               this.firstVisibleIndex = 0;
            }

            ListItem item = (ListItem)this.items.elementAt(this.firstVisibleIndex);
            this.itemTop += item.getItemHeight();
            --this.firstVisibleIndex;
         }
      }

   }

   /**
    * Moves the menu selection, the screen list row (up to screenCount minus 1) or the item
    * selection down.
    */
   public final void onDownKey() {
      if(this.menuOpen) {
         this.selectNext();
         return;
      }

      if(this.inScreenList) {
         if(this.screenIndex < this.screenCount - 1) {
            ++this.screenIndex;
         }
      } else {
         // Refreshes the count, since loadItems may have swapped in another screen's items.
         this.itemCount = this.items.size();
         if(this.selectedIndex < this.itemCount - 1) {
            ListItem next;
            if((next = (ListItem)this.items.elementAt(this.selectedIndex + 1)).enabled) {
               // Scrolls when the selected item's bottom plus one row passes 84 percent of the
               // height below the panel top; the view then shifts up by the next item's height.
               if(this.selectionBottom + this.selectionY > this.height - (this.height << 4) / 100 + this.y) {
                  ++this.firstVisibleIndex;
                  this.itemTop -= next.getItemHeight();
               }

               ++this.selectedIndex;
               // Each successful move removes the manager's LowerOptionCanvas item.
               this.manager.removeItem("LowerOptionCanvas", true);
               return;
            }

            // skip items that cannot be selected
            if(this.selectedIndex + 1 < this.itemCount - 1) {
               ++this.selectedIndex;
               ++this.firstVisibleIndex;
               this.onDownKey();
            }
         }
      }
   }

   public final void onKeyPressed(int keyCode) {
   }

   /**
    * Sets the screen's title and appends it, so the order of calls is the order of the list.
    */
   public final void addScreen(FormItemList screen, String title) {
      screen.setTitle(title);
      this.screens.addElement(screen);
   }

   /**
    * Screen at screenIndex; needs at least one screen added.
    */
   private FormItemList currentScreen() {
      return (FormItemList)this.screens.elementAt(this.screenIndex);
   }

   public final void onRemove() {
   }

   public final void onScreenSizeChanged() {
   }

   /**
    * Sizes the panel to the screen less 10 pixels, capped at 230 by 310, and centres it; if the
    * frame image is taller than the capped height, the frame's own size is used. A 240 by 320
    * screen gives 230 by 310 at (5, 5).
    */
   public final void onFocusGained() {
      int width = this.manager.screenWidth - 10;
      int height = this.manager.screenHeight - 10;
      int frameWidth = width > 230 ? 230 : width;
      int frameHeight = height > 310 ? 310 : height;
      if(this.frameImage.getHeight() > frameHeight) {
         frameWidth = this.frameImage.getWidth();
         frameHeight = this.frameImage.getHeight();
      }

      this.setSize(frameWidth, frameHeight);
      this.setPosition((this.manager.screenWidth - this.width) / 2, (this.manager.screenHeight - this.height) / 2);
   }

   /**
    * Shrinks to a 40 by 40 icon at the manager's current grid cell.
    */
   public final void onFocusLost() {
      this.setSize(40, 40);
      this.iconX = this.manager.columnX;
      this.iconY = this.manager.rowY;
      this.setPosition(this.iconX, this.iconY);
   }

   /**
    * Dispatches chosen menu entries by value: save (only in item mode), open, back, close, and
    * pack commands whose values carry a suffix after the pack name.
    */
   public final void onItemSelected(MenuItem item) {
      if(item.value.equals("save")) {
         if(!this.inScreenList) {
            this.saveSettings();
         }
      } else if(item.value.equals("open")) {
         if(this.title.equals("HistoryCanvas")) {
            if(this.currentScreen().getName().equals("Photo Shared History")) {
               this.displayManager.showPhotoHistoryList();
            } else {
               this.displayManager.showChatHistoryList();
            }

            return;
         }

         this.currentScreen();
         this.inScreenList = false;
         this.loadItems();
      } else if(item.value.equals("back")) {
         // Back returns to the list without the reset that the right soft key does first.
         this.inScreenList = true;
      } else if(item.value.equals("close")) {
         this.finished = true;
      } else if(item.value.indexOf("smileydelPack") != -1) {
         String pack = item.value.substring(0, item.value.indexOf("smileydelPack"));
         // Only asks here: the pack name goes to a confirmation dialog, with a different dialog
         // code for smiley and status packs.
         this.displayManager.showDialog(1, "Are your sure you want to delete \"" + pack + "\"  -smiley pack ?", pack, 14);
      } else if(item.value.indexOf("statusdelPack") != -1) {
         String pack = item.value.substring(0, item.value.indexOf("statusdelPack"));
         this.displayManager.showDialog(1, "Are your sure you want to delete \"" + pack + "\"  -status pack ?", pack, 15);
      } else if(item.value.indexOf("smileyactPack") != -1) {
         String pack = item.value.substring(0, item.value.indexOf("smileyactPack"));
         // Activating a smiley pack saves the emoticon indexes at once; a status pack is only
         // selected.
         EmoticonRegistry.getInstance().selectEntry(pack);
         this.displayManager.saveEmoticonIndexes();
      } else if(item.value.indexOf("statusactPack") != -1) {
         StatusRegistry.getInstance().selectEntry(item.value.substring(0, item.value.indexOf("statusactPack")));
      }
   }

   /**
    * Each frame draws either the full panel, when current, or a grid icon; a finished panel keeps
    * sliding through slideIn on every paint until it removes itself.
    */
   public final void paint(Graphics graphics) {
      this.paintBase(graphics);
      if(this.isCurrent()) {
         if(this.finished) {
            this.slideIn();
         }

         // Content starts 5 percent in from the left edge; slideIn also uses it as the slide's end
         // point.
         this.contentX = this.x + this.width * 5 / 100;
         if(this.frameImage != null) {
            graphics.drawImage(this.frameImage, this.x, this.y, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setClip(this.x, this.y, this.width, this.height - 5 - 1);
         // The header is the top 22 percent; the icon sits 15 pixels from the right edge and the
         // caption near the left, both centred vertically in it.
         int headerHeight = this.height * 22 / 100;
         graphics.drawImage(this.icon, this.x + this.width - this.icon.getWidth() - 15, this.y + (headerHeight - this.icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         graphics.setFont(Theme.fontLarge);
         graphics.setColor(this.theme.getInt("FORM_TITLE_TEXT"));
         graphics.drawString(this.caption, this.contentX + 5, this.y + (headerHeight - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         graphics.setFont(Theme.fontMono);
         // Recomputed each frame, since the panel's size and position change with focus.
         this.titleY = this.y + this.height * 20 / 100;
         if(this.inScreenList) {
            int left = this.x + 5;
            int bottom = this.height - 25;
            // keep the selected screen row inside the visible area
            int selectedRowY;
            // Example: with 24 pixel rows, titleY 60 and the third screen selected at scrollOffset
            // 0, the row starts at 60 + 48 = 108; if 108 + 24 passes bottom, the list shifts up by
            // 24 this frame and keeps moving a row per frame until the row fits.
            if((selectedRowY = this.scrollOffset + this.titleY + this.selectionY * this.screenIndex) + this.selectionY > bottom) {
               this.scrollOffset -= this.selectionY;
            } else if(selectedRowY < this.titleY) {
               this.scrollOffset += this.selectionY;
            }

            graphics.clipRect(left, this.titleY - 2, this.width, bottom + 2);
            // Bars are centred horizontally in the panel.
            int barX = this.x + (this.width - this.normalBar.getWidth()) / 2;
            this.screenCount = this.screens.size();

            for(int index = 0; index < this.screenCount; ++index) {
               FormItemList screen = (FormItemList)this.screens.elementAt(index);
               int rowY;
               // Drawing stops at the first row whose offset from the panel top reaches bottom;
               // rows above the title are skipped but keep their place.
               if((rowY = this.scrollOffset + this.titleY + this.selectionY * index) - this.y >= bottom) {
                  break;
               }

               if(rowY >= this.titleY) {
                  if(this.screenIndex == index) {
                     graphics.drawImage(this.highlightBar, barX, rowY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(this.normalBar, barX, rowY, Graphics.TOP | Graphics.LEFT);
                  }

                  graphics.setColor(0);
                  graphics.drawRect(barX, rowY, this.normalBar.getWidth(), this.normalBar.getHeight());
                  graphics.setColor(0);
                  graphics.setFont(Theme.fontSmallBold);
                  graphics.drawString(screen.getName(), barX + 5, rowY, Graphics.TOP | Graphics.LEFT);
               }
            }

            // Restores a full-screen clip for the menu and any later drawing.
            graphics.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
         } else {
            // Items are drawn from itemTop, which the key handlers move to scroll, inside a clip
            // below the screen title.
            int left = this.x + (this.width << 2) / 100;
            int itemWidth = this.width - this.width * 15 / 100;
            int bottom = this.height - 25;
            this.drawY = this.itemTop;
            graphics.setFont(Theme.fontMediumBold);
            graphics.setColor(this.pulseColors[0]);
            // The title strip is filled with the first pulse color across about 92 percent of the
            // width.
            graphics.fillRect(this.x + (this.width << 2) / 100, this.titleY, this.width - (this.width << 3) / 100 + 1, graphics.getFont().getHeight());
            graphics.setColor(this.theme.getInt("FORM_TITLE_TEXT"));
            int titleX = this.x + (this.width - graphics.getFont().stringWidth(this.screenTitle)) / 2;
            graphics.drawString(this.screenTitle, titleX, this.titleY, Graphics.TOP | Graphics.LEFT);
            graphics.clipRect(left, this.titleY + graphics.getFont().getHeight(), this.width, bottom + 2);
            this.itemCount = this.items.size();

            for(int index = 0; index < this.itemCount; ++index) {
               ListItem item = (ListItem)this.items.elementAt(index);
               boolean selected = false;
               if(this.drawY >= bottom) {
                  break;
               }

               // The selected item takes the current pulse color and records its bottom edge in
               // selectionBottom, which onDownKey reads to decide when to scroll.
               if(this.selectedIndex == index) {
                  selected = true;
                  item.highlightColor = this.pulseValue;
                  item.selectable = true;
                  this.selectionBottom = this.drawY + item.getItemHeight();
               } else {
                  item.selectable = false;
               }

               item.selectable = selected;
               if(item.highlighted) {
                  graphics.setColor(3381759);
                  graphics.drawLine(left, this.drawY + 3, itemWidth + left + 8, this.drawY + 3);
               }

               // Image items get a framed backing box and are drawn 2 pixels inside it; other
               // items get the common item width, except buttons, which keep their own.
               if(item instanceof ImageElement) {
                  ImageElement imageItem = (ImageElement)item;
                  graphics.setColor(13421772);
                  graphics.fillRect(left + 2, this.drawY + 2, imageItem.getItemWidth(), imageItem.getItemHeight());
                  graphics.setColor(0);
                  graphics.drawRect(left + 2, this.drawY + 2, imageItem.getItemWidth(), imageItem.getItemHeight());
                  int imageY = this.drawY + 4;
                  int imageWidth = imageItem.getItemWidth();
                  item.paint(left + 4, imageY, imageWidth, graphics, this.theme);
               } else {
                  // The avatar item shows the current avatar whenever one is loaded.
                  if(item.value.equals("avatar") && this.displayManager.myAvatar != null) {
                     ((FormItem)item).icon = this.displayManager.myAvatar;
                  }

                  if(!(item instanceof LabelButton)) {
                     item.setItemWidth(itemWidth);
                  }

                  item.paint(left + 5, this.drawY, itemWidth, graphics, this.theme);
               }

               // Advances by each item's own height, so items of different heights stack.
               this.drawY += item.getItemHeight();
            }

            graphics.setClip(0, 0, this.manager.screenWidth, this.manager.screenHeight);
            // scrollbar track and thumb
            int trackTop = this.titleY + graphics.getFont().getHeight() + 4;
            // Example: height 300 gives bottom 275 and a 221 pixel track; with 5 items and the
            // third selected, the thumb is 44 pixels tall at offset 88.
            int trackHeight = bottom - this.height * 18 / 100;
            int thumbOffset = this.selectedIndex * trackHeight / this.itemCount;
            int thumbHeight = trackHeight / this.itemCount;
            int trackX = this.x + this.width - 7 - (this.width << 2) / 100;
            graphics.setColor(this.theme.getInt("SCROLLBAR_FILL"));
            graphics.fillRect(trackX, trackTop, 7, trackHeight);
            // With a single item the track is drawn without a thumb.
            if(this.itemCount > 1) {
               GraphicsUtil.fillGradientRect(trackX, trackTop + thumbOffset, 7, thumbHeight, this.theme.getInt("SCROLLBAR_FILL_GRAD1"), this.theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, graphics);
            }
         }

         // step the highlight color back and forth through the pulse gradient
         if(this.pulseUp) {
            // With 15 colors the step climbs from 0 to 14 and falls back to 0, one step per frame.
            ++this.pulseStep;
            if(this.pulseStep == this.pulseColors.length) {
               --this.pulseStep;
               this.pulseUp = false;
            }
         } else {
            --this.pulseStep;
            if(this.pulseStep == -1) {
               this.pulseStep = 0;
               this.pulseUp = true;
            }
         }

         // Stored for the selected item on the next frame.
         this.pulseValue = this.pulseColors[this.pulseStep];
         if(this.menuOpen) {
            this.drawMenu(graphics, this.x, null);
         }
      } else {
         // Not current: take the manager's next grid cell, advance its column for the next panel,
         // and draw the icon 8 pixels inside the 40 pixel cell.
         this.iconX = this.manager.columnX;
         this.iconY = this.manager.rowY;
         this.setPosition(this.iconX, this.iconY);
         this.manager.advanceColumn();
         this.setSize(40, 40);
         graphics.drawImage(this.icon, this.x + 8, this.y + 8, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Moves the panel left by a third of the remaining distance, at least 2 pixels, each frame;
    * slideX 240 gives steps of 80, 53, 35 and so on. Once slideX reaches -contentX, the panel
    * removes itself from the manager by title and focus passes to the last item.
    */
   public final void slideIn() {
      int step;
      if((step = this.slideX / 3) < 2) {
         step = 2;
      }

      if(this.slideX > -this.contentX) {
         this.slideX -= step;
         this.x -= step;
         this.setPosition(this.x, this.y);
      } else {
         this.manager.removeItem(this.title, true);
         this.manager.focusLastItem();
      }

   }

   /**
    * Takes the current screen's items and title and puts the selection and scroll back at the top,
    * as each open of a screen needs.
    */
   private void loadItems() {
      this.items = this.currentScreen().getItems();
      this.screenTitle = this.currentScreen().getTitle();
      this.selectedIndex = 0;
      this.topMargin = this.titleY;
      this.itemTop = this.titleY + Theme.fontMediumBold.getHeight();
      this.itemCount = this.items.size();
      this.firstVisibleIndex = 0;
   }

   /**
    * Writes the open screen's values back, reading items by the positions in which onFireKey added
    * them, then shows a Save Changes alert and returns to the screen list. Several screens also
    * write their values to the mainSettings record store as 'S' records.
    */
   private void saveSettings() {
      String screenName;
      if((screenName = this.currentScreen().getName()).equals("History Manager")) {
         CheckBoxItem chatHistory = (CheckBoxItem)this.currentScreen().getItems().elementAt(0);
         ImController.getInstance().chatHistoryEnabled = chatHistory.checked;
         // Max history is parsed from the item's text hint.
         ImController.getInstance().maxHistory = Integer.parseInt(((ListItem)this.currentScreen().getItems().elementAt(1)).hint);
         CheckBoxItem photoHistory = (CheckBoxItem)this.currentScreen().getItems().elementAt(2);
         ImController.getInstance().photoHistoryEnabled = photoHistory.checked;
         ImController.getInstance().saveHistorySettings();
      } else if(screenName.equals("Alerts & Sounds")) {
         String volume = ((ListItem)this.currentScreen().getItems().elementAt(0)).getHint();
         String vibrate = ((ListItem)this.currentScreen().getItems().elementAt(1)).getHint();
         String tone = ((ComboBox)this.currentScreen().getItems().elementAt(2)).getSelectedLabel();
         this.displayManager.imSession.vibrateLevel = vibrate;
         this.displayManager.imSession.volumeLevel = volume;
         ToneManager.getInstance().setTone(tone);
         RecordStoreCache.getInstance().writeRecord("mainSettings", "vibrateLevel", vibrate.getBytes(), 'S');
         RecordStoreCache.getInstance().writeRecord("mainSettings", "volumeLevel", volume.getBytes(), 'S');
      } else if(screenName.equals("Account Settings")) {
         // the selected button decides which field is submitted
         int button;
         // Index 1 is Set (alias sent only when changed), 3 the password Change and 5 the email
         // Change; the auto login and avatar flags below are saved whichever button was pressed.
         if((button = this.selectedIndex) == 1) {
            ListItem aliasField;
            if(!(aliasField = (ListItem)this.currentScreen().getItems().elementAt(0)).getHint().equals(this.displayManager.imSession.alias)) {
               this.displayManager.imSession.alias = aliasField.getHint();
               this.displayManager.imSession.setChatAlias(aliasField.getHint());
            }
         } else if(button == 3) {
            ListItem passwordField = (ListItem)this.currentScreen().getItems().elementAt(2);
            // The request carries the old password and then the new one, and the kept password is
            // updated right after sending.
            this.displayManager.imSession.sendString("CHANGEPASS|" + this.displayManager.password + "|" + passwordField.getHint() + "|");
            this.displayManager.password = passwordField.getHint();
         } else if(button == 5) {
            ListItem emailField = (ListItem)this.currentScreen().getItems().elementAt(4);
            this.displayManager.imSession.sendString("QUERY|EMAILREG|d3s.email.reg|" + emailField.getHint() + "|");
         }

         CheckBoxItem autoLogin = (CheckBoxItem)this.currentScreen().getItems().elementAt(6);
         this.displayManager.autoLogin = autoLogin.checked;
         // auto login uses the stored password, as the login form stores it
         if(this.displayManager.autoLogin) {
            RecordStoreCache.getInstance().writeRecord("mainSettings", "password", this.displayManager.password.getBytes(), 'S');
         }
         CheckBoxItem showAvatars = (CheckBoxItem)this.currentScreen().getItems().elementAt(7);
         this.displayManager.showAvatar = showAvatars.checked;
         // Auto login is stored under the rememberPassword key.
         RecordStoreCache.getInstance().writeRecord("mainSettings", "rememberPassword", String.valueOf(this.displayManager.autoLogin).getBytes(), 'S');
         RecordStoreCache.getInstance().writeRecord("mainSettings", "showAvatar", String.valueOf(this.displayManager.showAvatar).getBytes(), 'S');
      } else if(screenName.equals("Misc. Settings")) {
         String keepAlive = ((ListItem)this.currentScreen().getItems().elementAt(0)).getHint();
         this.displayManager.imSession.keepAliveMinutes = Integer.parseInt(keepAlive);
         RecordStoreCache.getInstance().writeRecord("mainSettings", "keepAlive", keepAlive.getBytes(), 'S');
         CheckBoxItem systemLock = (CheckBoxItem)this.currentScreen().getItems().elementAt(1);
         this.manager.keyLockEnabled = systemLock.checked;
         RecordStoreCache.getInstance().writeRecord("mainSettings", "systemLock", String.valueOf(systemLock.checked).getBytes(), 'S');
         CheckBoxItem showClock = (CheckBoxItem)this.currentScreen().getItems().elementAt(2);
         this.manager.showClock = showClock.checked;
         String clockValue = "true";
         if(!showClock.checked) {
            clockValue = "false";
         }

         RecordStoreCache.getInstance().writeRecord("mainSettings", "showClock", clockValue.getBytes(), 'S');
         String menuStyle;
         // menuItemStyle becomes true only when the combo's selected label is the text true.
         if((menuStyle = ((ComboBox)this.currentScreen().getItems().elementAt(3)).getSelectedLabel()).equals("true")) {
            this.displayManager.menuItemStyle = true;
         } else {
            this.displayManager.menuItemStyle = false;
         }

         RecordStoreCache.getInstance().writeRecord("mainSettings", "menuItemStyle", menuStyle.getBytes(), 'S');
      } else if(screenName.equals("Smiley Manager")) {
         // Each selector's choice becomes its group's level, finding the group by the selector's
         // hint.
         int count = this.currentScreen().getCount();

         // the last item is the save button
         for(int index = 0; index < count - 1; ++index) {
            SelectorWidget selector = (SelectorWidget)this.currentScreen().getItems().elementAt(index);
            ((Bucket)EmoticonRegistry.getInstance().groupsByName.get(selector.getHint())).level = selector.getSelectedIndex();
         }

         this.displayManager.saveEmoticonIndexes();
      } else if(screenName.equals("Status Manager")) {
         int count = this.currentScreen().getCount();

         for(int index = 0; index < count - 1; ++index) {
            SelectorWidget selector = (SelectorWidget)this.currentScreen().getItems().elementAt(index);
            ((Bucket)StatusRegistry.getInstance().groupsByName.get(selector.getHint())).level = selector.getSelectedIndex();
         }

         ImController.saveStatusList();
      }

      // Runs after every branch, including a screen name that matched none.
      this.displayManager.showAlert("", "Save Changes", 0);
      this.inScreenList = true;
   }
}
