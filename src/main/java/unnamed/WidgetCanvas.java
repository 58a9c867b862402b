package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetCanvas extends MenuScreen
{
  // declare member variables
  private TextEntryManager appState;
  /**
   * Set only by paint, and the key handlers read it, so a key press before the first paint of the
   * current entry would find it null.
   */
  private ItemData pageState;
  private Image background;
  private int backgroundColor;
  private Vector elements;

  // styling
  private int contentX;
  private int contentY;
  private int contentWidth;
  private int contentHeight;
  /**
   * Starts at 0, but a form with a bordercolor sets it to 3. Being a field, it then stays 3 for
   * every listing and form drawn later, in this and later frames.
   */
  private int listPadding = 0;
  private int formPadding = 2;
  public int scrollStepY;
  public int scrollStepX;
  private int highlightY;
  private boolean highlightMovingUp;

  // scrolling position
  public int scrollX;
  public int scrollY;
  private KeyValueStore activeElement;
  private boolean collisionFound;
  private boolean inListing;
  public int yOffset;
  public boolean overflowing;
  public boolean initialized = false; // used to see if we can check for widget's onload attribute

  private int elementCount = 0;
  public WidgetCanvas(int left, int top, int width, int height)
  {
    // invoke super class constructor
    super(left, top, width, height);

    // init member vars
    appState = TextEntryManager.getInstance();

    // how much to scroll each time the arrow keys are pressed
    scrollStepY = this.height / 60;
    // The step is the size divided by 60, rounded up, so about 60 presses cross the area. A height
    // of 320 gives 5 remainder 20, so the step is 6. It is at least 1 for any positive size.
    if (this.height % 60 > 0) { scrollStepY++; }
    scrollStepX = this.width / 60;
    if (this.width % 60 > 0) { scrollStepX++; }

    // load elements Vector
    loadElements();
  }

  public final void onThemeChanged()
  {
  }

  /**
   * Order matters. An open popup list takes the key first; then the browser template acts on the
   * element under the cursor; any other template runs the entry's own fire action.
   */
  public final void onFireKey()
  {
    // if a popup list is showing, run the selected entry's action and close it
    if (pageState.menuShown)
    {
      // A menu entry holds in "value" the name of an action element, and that element's
      // "actionobj" is what runs.
      KeyValueStore temp = (KeyValueStore)pageState.menuItems.elementAt(pageState.menuIndex);
      String actionName = temp.getValue("value"); // name of the action element
      temp = WidgetTemplate.findElement(actionName);
      String actionObj = temp.getValue("actionobj");
      WidgetTemplate.executeAction(actionObj);

      // reset data
      pageState.menuShown = false;
      // The index goes back to 0 so the next popup opens on its first entry. The return keeps the
      // page action from also running.
      pageState.menuIndex = 0;
      return;
    }

    // if in a widget with cursor capabilities, execute the active element's action
    if (pageState.template.equals("browser"))
    {
      if (activeElement != null)
      {
        String refPath = activeElement.getValue("listObjRefName");
        String action = activeElement.getValue("action");
        // List-item bindings are resolved against the row the cursor last hit, which drawBox
        // stores in listObjRefName.
        if (action != null && action.startsWith("!{listitem"))
        {
          // Resolve the value of the reference
          action = WidgetTemplate.resolveBinding(action, refPath);
        }
        if (action != null)
        {
          // Only text that neither starts with "${" nor ends with "}" is wrapped. "go" becomes
          // "${go}", while "${go}" and "go}" pass unchanged.
          if (!action.startsWith("${") && !action.endsWith("}"))
          {
            action = "${" + action + "}";
          }
          WidgetTemplate.executeAction(action); // extract and execute special syntax
        }
      }
    }
    else
    {
      String action = appState.getCurrentEntry().keyFireAction;
      if (action != null)
      {
        WidgetTemplate.executeAction(action);
      }
    }
  }

  public final void onLeftSoftKey()
  {
    // execute clean-up script commands
    String cleanUp = appState.getCurrentEntry().keyLeftSoftAction;
    // An empty string is treated like null, so nothing runs.
    if (cleanUp != null && !cleanUp.equals(""))
    {
      WidgetTemplate.executeAction(cleanUp);
    }
  }

  public final void onRightSoftKey()
  {
    // if we are popping up a list, pop it down
    if (pageState.menuShown)
    {
      pageState.menuShown = false;
      pageState.menuIndex = 0;
      // highlightY is kept, so a popup opened again slides its bar from where it was left.
      highlightMovingUp = false;
      return;
    }
    
    // confirm user wants to exit
    ImController.getInstance().showDialog(1, "Exit Widget ?", "", 21);
  }

  public final void onLeftKey()
  {
    // if browser move cursor left
    if (pageState.template.equals("browser"))
    {
      // The scroll state changed here belongs to the canvas registered as "WidgetCanvas" with
      // GraphicsManager.
      WidgetCanvas wCanvas = (WidgetCanvas)GraphicsManager.getInstance().getItem("WidgetCanvas");
      // The cursor x stays strictly above 0. A step that would reach 0 or below is refused, not
      // clamped: with step 4, a scrollX of 4 does not move.
      if (wCanvas.scrollX - wCanvas.scrollStepX > 0)
      {
        wCanvas.scrollX -= wCanvas.scrollStepX;
      }
    }
    else
    {
      // left - execute a specified action
      String action = appState.getCurrentEntry().keyLeftAction;
      if (action != null)
      {
        WidgetTemplate.executeAction(action);
      }
    }
  }

  public final void onRightKey()
  {
    // if browser move cursor right
    if (pageState.template.equals("browser"))
    {
      WidgetCanvas wCanvas = (WidgetCanvas)GraphicsManager.getInstance().getItem("WidgetCanvas");
      // Mirrors the left key. A step that would reach the width is dropped, so the cursor stays
      // below it.
      if (wCanvas.scrollX + wCanvas.scrollStepX < wCanvas.width)
      {
        wCanvas.scrollX += wCanvas.scrollStepX;
      }
    }
    else
    {
      // right - execute a specified action
      String action = appState.getCurrentEntry().keyRightAction;
      if (action != null)
      {
        WidgetTemplate.executeAction(action);
      }
    }
  }

  public final void onUpKey()
  {
    // if we are popping up a list, move selection up
    if (pageState.menuShown)
    {
      int current = pageState.menuIndex;
      // Stops at the first entry; there is no wrap-around.
      if (current > 0)
      {
        pageState.menuIndex = current - 1;
        // Tells paint which way to slide the highlight bar.
        highlightMovingUp = true;
      }
      return;
    }

    // if browser move cursor up, or scroll content when at the top
    if (pageState.template.equals("browser"))
    {
      WidgetCanvas wCanvas = (WidgetCanvas)GraphicsManager.getInstance().getItem("WidgetCanvas");
      // Once the cursor cannot go higher, the page scrolls instead. yOffset only changes in
      // scrollStepY steps, so it comes back to exactly 0 and stops there.
      if (wCanvas.scrollY - wCanvas.scrollStepY > 0)
      {
        wCanvas.scrollY -= wCanvas.scrollStepY;
      }
      else
      {
        if (wCanvas.yOffset < 0)
        {
          wCanvas.yOffset += wCanvas.scrollStepY;
        }
      }
    }
    else
    {
      // up - execute a specified action
      String action = appState.getCurrentEntry().keyUpAction;
      if (action != null)
      {
        WidgetTemplate.executeAction(action);
      }
    }
  }

  public final void onDownKey()
  {
    // if we are popping up a list, move selection down
    if (pageState.menuShown)
    {
      int current = pageState.menuIndex;
      // Stops at the last entry; there is no wrap-around.
      if (current < pageState.menuItems.size() - 1)
      {
        pageState.menuIndex = current + 1;
        highlightMovingUp = false;
      }
      return;
    }

    // if browser move cursor down, or scroll content when at the bottom
    if (pageState.template.equals("browser"))
    {
      WidgetCanvas wCanvas = (WidgetCanvas)GraphicsManager.getInstance().getItem("WidgetCanvas");
      // At the bottom edge the page scrolls only if the last paint found content below the area,
      // as recorded in overflowing.
      if (wCanvas.scrollY + wCanvas.scrollStepY < wCanvas.height)
      {
        wCanvas.scrollY += wCanvas.scrollStepY;
      }
      else
      {
        if (wCanvas.overflowing)
        {
          wCanvas.yOffset -= wCanvas.scrollStepY;
        }
      }
    }
    else
    {
      // down - execute a specified action
      String action = appState.getCurrentEntry().keyDownAction;
      if (action != null)
      {
        WidgetTemplate.executeAction(action);
      }
    }
  }

  public final void onRemove()
  {
    // disable this screen
    enabled = false;
    // The shared TextEntryManager is reset only when it is marked dirty.
    if (appState.dirty)
    {
      TextEntryManager.getInstance().reset();
    }
  }

  public final void onScreenSizeChanged()
  {
  }

  public final void onFocusGained()
  {

    // set size of menu
    setSize(manager.screenWidth, manager.screenHeight);

    // center menu on the screen
    setPosition((manager.screenWidth - width) / 2,
                (manager.screenHeight - height) / 2);
  }

  /**
   * Shrinks to the 40x40 icon cell at the manager's current grid position, the same layout the
   * non-current branch of paint uses.
   */
  public final void onFocusLost()
  {
    // set default width and height
    setSize(40, 40);

    // get drawing position
    iconX = manager.columnX;
    iconY = manager.rowY;

    // set position out of view
    setPosition(iconX, iconY);
  }

  /**
   * When current, this draws the whole page in order: background, elements, browser cursor, popup
   * list on top, then any pending onload action. When not current, it draws only the icon. Actions
   * run after drawing, so their effects show in the next frame.
   */
  public final void paint(Graphics g)
  {
    super.paint(g);

    if (isCurrent())
    {
      // clip to widget area and clear it
      g.setClip(x, y, width, height);
      // Cleared to white first, so a background image smaller than the area leaves white around it
      // rather than the previous frame.
      g.setColor(0x00ffffff);
      g.fillRect(x, y, width, height);

      // init collision search
      collisionFound = false;

      // get latest state
      pageState = appState.getCurrentEntry();
      // Captured before the loop because a listing sets pageState.dirty during this frame. Only a
      // flag that was already set when the frame began is cleared at the end.
      boolean dirty = pageState.dirty;

      // draw background image or fill with background color
      if (background != null)
      {
        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
      }

      //********************************
      // draw elements
      //********************************
      int startY = yOffset;
      // startY begins at yOffset, so a negative yOffset moves every flowed element up.
      for (int i = 0; i < elementCount; i++)
      {
        inListing = false;

        // get next element
        KeyValueStore element = (KeyValueStore)elements.elementAt(i);

        // animate
        String animType = (String)element.values.get("animate");
        // Animation runs before the condition check, so a hidden element keeps moving. State goes
        // back into the element's attributes each frame, so position and direction carry over
        // between paints at one pixel per frame on each axis.
        if (animType != null)
        {
          // only animate if started
          String state = (String)element.values.get("animstate");
          if (state != null && state.equals("start"))
          {
            // animate an element
            if (animType.equals("bounce"))
            {
              int scrHeight = height;
              int scrWidth = width;

              // get start position
              int posx = 0;
              int posy = 0;

              // get direction
              int dirx = 1;
              int diry = 1;

              // get image width/height
              int elemWidth = 1;
              int elemHeight = 1;

              // get values
              String tempString = (String)element.values.get("posx");
              String posYString = (String)element.values.get("posy");
              String dirXString = (String)element.values.get("dirx");
              String dirYString = (String)element.values.get("diry");
              String widthValue = (String)element.values.get("width");
              String heightValue = (String)element.values.get("height");

              if (tempString != null) { posx = Integer.parseInt(tempString); }
              if (posYString != null) { posy = Integer.parseInt(posYString); }
              // An explicit direction needs both dirx and diry. Since both are written back below,
              // the named "direction" is only read on the first animated frame. An unknown name
              // keeps the default of 1, 1.
              if (dirXString != null && dirYString != null)
              {
                dirx = Integer.parseInt(dirXString);
                diry = Integer.parseInt(dirYString);
              }
              else if (element.values.get("direction") != null)
              {
                tempString = (String)element.values.get("direction");
                if (tempString.equals("up"))
                {
                  dirx = 0;
                  diry = -1;
                }
                else if (tempString.equals("down"))
                {
                  dirx = 0;
                  diry = 1;
                }
                else if (tempString.equals("left"))
                {
                  dirx = -1;
                  diry = 0;
                }
                else if (tempString.equals("right"))
                {
                  dirx = 1;
                  diry = 0;
                }
                else if (tempString.equals("up-left"))
                {
                  dirx = -1;
                  diry = -1;
                }
                else if (tempString.equals("up-right"))
                {
                  dirx = 1;
                  diry = -1;
                }
                else if (tempString.equals("down-left"))
                {
                  dirx = -1;
                  diry = 1;
                }
                else if (tempString.equals("down-right"))
                {
                  dirx = 1;
                  diry = 1;
                }

              }

              // get width and height to check against dimensions of widget area
              if (widthValue != null)
              {
                elemWidth = Integer.parseInt(widthValue);
              }

              if (heightValue != null)
              {
                elemHeight = Integer.parseInt(heightValue);
              }

              //now check if we need to bounce
              if (posx <= 0 && dirx < 0 || posx + elemWidth >= scrWidth && dirx > 0) { dirx = -dirx; }
              if (posy <= 0 && diry < 0 || posy + elemHeight >= scrHeight && diry > 0) { diry = -diry; }

              // set modified values
              posx = posx + dirx;
              posy = posy + diry;
              element.setValue("posx", String.valueOf(posx));
              element.setValue("posy", String.valueOf(posy));
              element.setValue("dirx", String.valueOf(dirx));
              element.setValue("diry", String.valueOf(diry));
            }
          }
        }

        // see if condition is met
        boolean show = false;
        // The condition is evaluated with no list row, so only page-level values apply here.
        show = WidgetTemplate.evaluateCondition(element, null);

        if(show)
        {
          // get element name
          String name = element.value;
          // drawSpan measures wrapping and default height with the font set here; it picks the
          // drawing font from "style" afterwards.
          if (name.equals("span"))
          {
            // set default font and draw size
            g.setFont(Theme.fontMono);

            // draw span element
            startY = drawSpan(element, startY, "", g);
          }
          else if (name.equals("img") || name.equals("image"))
          {
            // draw image node
            startY = drawImageNode(element, startY, null, g);
          }
          else if (name.equals("listing"))
          {
            // flag as in listing, so images don't trigger collision events
            inListing = true;

            // mark page as dirty so we will refresh settings every time we draw
            int listingY = startY;
            // Must be set before the rows are drawn. Every row reuses the same child nodes with
            // different list data, and drawSpan reuses cached lines unless the flag is set.
            pageState.dirty = true;
            // optional name of list to show contents of
            String list = (String)element.values.get("list");
            String yValue = (String)element.values.get("starty");
            int startYValue = listingY;
            if (yValue != null)
            {
              // starty replaces the flowed position and is shifted by yOffset like flowed content.
              startYValue = Integer.parseInt(yValue) + yOffset;
            }
            int listingHeight = 0;
            String heightAttr = (String)element.values.get("height");
            if (heightAttr != null)
            {
              listingHeight = Integer.parseInt(heightAttr);
            }

            // clip to listing height
            if (listingHeight > this.height - (startYValue - y))
            {
              // The clipped height is written back, so later frames start from it. With height
              // 200, y 0 and a listing top of 150, a requested 80 becomes 50. The flow below the
              // listing advances by this height, not by the rows drawn; rows past it are clipped
              // away.
              listingHeight = this.height - (startYValue - y);
              element.values.put("height", String.valueOf(listingHeight));
            }
            Vector contentDiv = null;
            // The row list is cached in contentDiv. It is fetched again only while appState.active
            // is set or nothing is cached, and a successful fetch clears active, so later frames
            // reuse the cache.
            if (!appState.active && ((contentDiv = (Vector)element.values.get("contentDiv")) != null))
            {
              // do nothing
            }
            else
            {
              contentDiv = WidgetTemplate.getListItems(list);
              if (contentDiv != null)
              {
                element.values.put("contentDiv", contentDiv);
                appState.active = false;
              }
            }
            // get style
            String listStyle = (String)element.values.get("list-style");
            // A style that matches none of the four branches draws no rows.
            if (listStyle == null)
            {
              listStyle = "freestyle";
            }


            // update starty value
            listingY = startYValue + listPadding;

            // adjust list width
            int listingWidth = width - (listPadding << 1);

            // adjust list height
            listingHeight -= (listPadding << 1);

            // get current scroll position within the list
            int curY = startYValue;
            // curry is the list's scroll position, which drawBox moves to keep the selected row in
            // view.
            String tempY = element.getValue("curry");
            if (tempY != null)
            {
              curY = Integer.parseInt(tempY) + yOffset;
            }

            g.setClip(0, listingY, listingWidth, listingHeight);

            // loop through contentDiv array
            for (int j = 0; j < contentDiv.size(); j++)
            {
              // get next object
              String refPath = (String)contentDiv.elementAt(j);

              // now check style and render appropriately
              if (listStyle.equals("doublestyle"))
              {
                String objectStr = null;
                Vector listItems;

                // get list items
                listItems = (Vector)element.values.get("listObjects");
                KeyValueStore maintext = null;
                KeyValueStore secondarytext = null;

                // Nodes are found by name; if a name repeats, the later match wins. Both maintext
                // and secondarytext must be present.
                for (int k = 0; k < listItems.size(); k++)
                {
                  KeyValueStore temp = (KeyValueStore)listItems.elementAt(k);
                  objectStr = temp.value;
                  if (objectStr.equals("maintext"))
                  {
                    maintext = temp;
                  }
                  else if (objectStr.equals("secondarytext"))
                  {
                    secondarytext = temp;
                  }
                }

                // draw contained maintext and secondary text
                int height = (g.getFont().getHeight() << 1) + 2;

                // draw box for item
                drawBox(element, element, refPath, j, x, curY, width, height, g, false);

                // draw main text, then secondary text below it
                maintext.setValue("posx", String.valueOf(2));
                // The row is two font lines plus 2 high: a 12-pixel font gives 26.
                int mainY = drawNode(maintext, refPath, curY, g);
                int adjustedY = mainY + 2;
                secondarytext.setValue("posx", String.valueOf(4));
                secondarytext.setValue("posy", String.valueOf(adjustedY));
                // secondarytext gets an absolute posy 2 pixels below where maintext ended, so the
                // row's end comes from secondarytext.
                curY = drawNode(secondarytext, refPath, curY, g);
              }
              else if (listStyle.equals("singlelargestyle"))
              {
                // draw a single line of text next to an icon
                Vector listItems;
                listItems = (Vector)element.values.get("listObjects");
                String objectStr = null;
                KeyValueStore maintext = null;
                KeyValueStore icon = null;

                for (int k = 0; k < listItems.size(); k++)
                {
                  KeyValueStore temp = (KeyValueStore)listItems.elementAt(k);
                  objectStr = temp.value;
                  if (objectStr.equals("maintext"))
                  {
                    maintext = temp;
                  }
                  else if (objectStr.equals("icon"))
                  {
                    icon = temp;
                  }
                }

                // get font height of text plus a little padding
                int textHeight = (g.getFont().getHeight() << 1) + 2;

                // get height specified for icon, at least the text height
                String tempHeight = icon.getValue("height");
                // With no icon height, the box height stays 0. A given height below two text lines
                // is raised to that text height.
                int height = 0;
                if (tempHeight != null)
                {
                  height = Integer.parseInt(tempHeight);
                  if (height < textHeight) { height = textHeight; }
                }

                // draw box for item
                drawBox(element, element, refPath, j, x, curY, width, height, g, false);

                // draw icon
                int iconY = drawNode(icon, refPath, curY, g);

                // get width and height of icon
                int icWidth = Integer.parseInt(icon.getValue("width"));
                // Read after drawNode, which writes the loaded image's size into these attributes
                // unless a list-bound image fits its declared size.
                int icHeight = Integer.parseInt(icon.getValue("height"));

                // move down to position text in box
                int adjustedY = ((icHeight - textHeight) / 2) + curY;

                // adjust offset of maintext element
                maintext.setValue("posx", String.valueOf(icWidth + 2));
                // The text is centered on the icon: a 40-pixel icon with 26-pixel text gives a
                // posy of curY + 7.
                maintext.setValue("posy", String.valueOf(adjustedY));

                // render text at correct position
                int textY = drawNode(maintext, refPath, curY, g);

                // continue below the taller of icon and text
                if (iconY > textY)
                {
                  curY = iconY;
                }
                else
                {
                  curY = textY;
                }
              }
              else if(listStyle.equals("doublelargestyle"))
              {
                Vector listItems;
                String objectStr = null;
                listItems = (Vector)element.values.get("listObjects");
                KeyValueStore maintext = null;
                KeyValueStore secondarytext = null;
                KeyValueStore icon = null;

                for (int k = 0; k < listItems.size(); k++)
                {
                  KeyValueStore temp = (KeyValueStore)listItems.elementAt(k);
                  objectStr = temp.value;
                  if (objectStr.equals("maintext"))
                  {
                    maintext = temp;
                  }
                  else if (objectStr.equals("secondarytext"))
                  {
                    secondarytext = temp;
                  }
                  else if (objectStr.equals("icon"))
                  {
                    icon = temp;
                  }
                }

                // get height specified for icon, at least the text height
                String tempHeight = (String)icon.values.get("height");
                int textHeight = (g.getFont().getHeight() << 1) + 2;
                int height = 0;
                if (tempHeight != null)
                {
                  // A declared height below the text height is raised to it. With no height, the
                  // icon gets 20x20 attributes and the box height stays 0.
                  if ((height = Integer.parseInt(tempHeight)) < textHeight) { height = textHeight; }
                }
                else
                {
                  // no height or width specified for icon, use defaults of 20x20
                  icon.setValue("width", "20");
                  icon.setValue("height", "20");
                }

                // draw box
                drawBox(element, element, refPath, j, x, curY, width, height, g, false);

                // draw the icon
                int iconY = drawNode(icon, refPath, curY, g);

                // adjust for height of image and also check for width and height not to overlap text
                int icWidth = Integer.parseInt(icon.getValue("width"));
                int icHeight = Integer.parseInt(icon.getValue("height"));

                // adjust based on size of icon
                int adjustedY = (icHeight - textHeight) / 2;

                // adjust Y
                adjustedY += curY;

                // adjust offset of maintext element
                maintext.setValue("posx", String.valueOf(icWidth + 2 + x));
                maintext.setValue("posy", String.valueOf(adjustedY));

                // draw items
                g.setFont(Theme.fontSmallBold);
                drawNode(maintext, refPath, curY, g);

                // The secondary line goes one bold line plus 2 below maintext. The font set before
                // each drawNode is the one drawSpan measures with.
                adjustedY = adjustedY + g.getFont().getHeight() + 2;
                secondarytext.setValue("posx", String.valueOf(icWidth + 2 + 2 + x));
                secondarytext.setValue("posy", String.valueOf(adjustedY));

                g.setFont(Theme.fontSmallItalic);
                int textY = drawNode(secondarytext, refPath, curY, g);

                // continue below the taller of icon and text
                if (iconY > textY)
                {
                  curY = iconY;
                }
                else
                {
                  curY = textY;
                }
              }
              else if (listStyle.equals("freestyle"))
              {
                // draw all contained elements based on their posx and posy values
                String objectStr = null;
                Vector listItems;
                listItems = (Vector)element.values.get("listObjects");
                KeyValueStore listElement = null;
                for (int k = 0; k < listItems.size(); k++)
                {
                  // NOTE: from here out, when dealing with freestyle
                  // nodes, call the draw Node method to draw them out

                  // get next element
                  listElement = (KeyValueStore)listItems.elementAt(k);
                  // Each node's returned Y feeds the next one, so nodes without posy flow downward
                  // and each row continues where the last ended.
                  curY = drawNode(listElement, refPath, curY, g);

                }
              }

            } // end for loop rendering each item in content div

            // reset clip
            g.setClip(x, y, width, height);

            // increase starty so we don't do this again
            startY += listingHeight;
          }
          else if (name.equals("form"))
          {
            // flag as in listing, so images don't trigger collision events
            inListing = true;

            // get height of form
            int startYValue = startY;
            int chkHeight = 0;
            int adjustedWidth = x;
            int startingX = adjustedWidth;
            // Unlike a listing, the form's top includes the canvas y as well as the flowed
            // position.
            int startingY = startYValue + y;

            // check for width and height specifications
            String yValue = (String)element.values.get("starty");
            if (yValue != null)
            {
              startingY = Integer.parseInt(yValue) + y + yOffset;
            }

            if (element.values.containsKey("height"))
            {
              // get height
              String heightVal = (String)element.values.get("height");
              // With no height attribute, chkHeight stays 0 and nothing inside the form shows.
              chkHeight = Integer.parseInt(heightVal);
            }

            // clip to listing height
            if (chkHeight > height - (startingY - y))
            {
              // Clipped to the space left below the form's top and written back, as for listings.
              chkHeight = height - (startingY - y);
              element.values.put("height", String.valueOf(chkHeight));
            }

            // get name of form
            KeyValueStore refModel = (KeyValueStore)element.values.get("refModel");
            // The model is looked up by "ref" once and cached on the element as refModel.
            if (refModel == null)
            {
              refModel = WidgetTemplate.findElement((String)element.values.get("ref"));
              element.values.put("refModel", refModel);
            }

            // draw background and border if specified
            if (element.values.containsKey("bordercolor"))
            {
              String color = (String)element.values.get("bordercolor");
              int newcol = 0;
              // A leading "#" is stripped and written back, so later frames read the plain text as
              // base-16.
              if (color.startsWith("#"))
              {
                // get new color int
                newcol = WidgetTemplate.parseHexColor(color);
                color = color.substring(1);
                element.values.put("bordercolor", color);
              }
              else
              {
                newcol = Integer.parseInt((String)element.values.get("bordercolor"), 16);
              }
              g.setColor(newcol);
              g.fillRect(startingX, startingY, width, chkHeight);

              // add a little padding
              listPadding = 3;
            }

            // calculate content area
            contentX = startingX + listPadding;
            // The content area is inset by listPadding on each side: width 240 with padding 3
            // gives 234. The flow then continues contentHeight below where the form started, even
            // when starty placed the form elsewhere.
            contentY = startingY + listPadding;
            contentWidth = width - (listPadding << 1);
            contentHeight = chkHeight - (listPadding << 1);
            if (element.values.containsKey("bgcolor"))
            {
              String color = (String)element.values.get("bgcolor");
              if (color.startsWith("#"))
              {
                // get new color int
                int newcol = WidgetTemplate.parseHexColor(color);
                color = color.substring(1);
                element.values.put("bgcolor", color);
                g.setColor(newcol);
              }
              else
              {
                // get color from
                g.setColor(Integer.parseInt((String)element.values.get("bgcolor"), 16));
              }
              g.fillRect(contentX, contentY, contentWidth, contentHeight);
            }

            // see if bar color defined
            String color = (String)element.values.get("barcolor");
            if (color != null)
            {
              if (color.startsWith("#"))
              {
                color = color.substring(1);
                element.values.put("barcolor", color);
              }
              int newcol = Integer.parseInt(color, 16);
            }

            // get Y co-ordinate to start at
            int curY = contentY;
            String tempY = element.getValue("curry");
            if (tempY != null)
            {
              curY = Integer.parseInt(tempY) + yOffset;
            }

            // save former listing start Y
            int savedListingY = startY;

            // clip form to specified bounds
            g.setClip(contentX, contentY, contentWidth, contentHeight);

            // render form elements
            Vector formItems;
            // Items are stacked from curY, and each one returns or sets the Y for the next.
            formItems = (Vector)element.values.get("formObjects");
            if (formItems != null)
            {
              for (int k = 0; k < formItems.size(); k++)
              {
                // get next ref
                KeyValueStore ref = (KeyValueStore)formItems.elementAt(k);

                // if ref name not set pre-scan to extract short-hand form
                if (!ref.values.containsKey("ref1"))
                {
                  // ref1 is cached on the ref, so this runs each frame only until it succeeds.
                  // ".name" becomes "name"; a "${" form keeps the trimmed text after its first
                  // dot. A ref in neither form leaves ref1 unset.
                  String refRoot = (String)ref.values.get("ref");
                  if (refRoot.startsWith("."))
                  {
                    // isolate
                    refRoot = refRoot.substring(1);
                    ref.values.put("ref1", refRoot);
                  }
                  else if (refRoot.startsWith("${"))
                  {
                    // isolate
                    int dotPos = refRoot.indexOf(".");
                    refRoot = refRoot.substring(dotPos + 1).trim();
                    ref.values.put("ref1", refRoot);
                  }
                }

                // now check type and draw object
                if (ref.value.equals("input"))
                {
                  // A secret field is drawn the same way as an input, but its value is masked.
                  curY = drawInputField(k, curY, ref, refModel, element, g, false);
                }
                else if (ref.value.equals("secret"))
                {
                  curY = drawInputField(k, curY, ref, refModel, element, g, true);
                }
                else if (ref.value.equals("submit"))
                {
                  // The button is the bold font height plus 10 pixels high.
                  int itemHeight = Theme.fontMediumBold.getHeight();
                  itemHeight += 10;
                  drawBox(ref, element, "", k, contentX + formPadding, curY, contentWidth - (formPadding << 1), itemHeight, g, true);

                  g.setFont(Theme.fontMedium);
                  String buttonName = ((String)ref.values.get("value")).toString();
                  int textWidth = g.getFont().stringWidth(buttonName);
                  int buttonX = contentX + formPadding;
                  // The text is centered in the content width: a width of 234 and text of 50 give
                  // an x of 92 past buttonX.
                  int new_x = ((contentWidth - textWidth) / 2) + buttonX;

                  // draw box to surround button
                  g.setColor(0xCCCCCC);
                  g.fillRect(new_x - formPadding, curY + formPadding, textWidth + formPadding, itemHeight - (formPadding << 1));

                  // draw button text in original clipping area
                  g.setColor(0x000000);
                  g.drawString(buttonName, new_x, curY + (formPadding << 1), Graphics.TOP | Graphics.LEFT);

                  // move y below the button
                  curY += itemHeight;
                }
                else if (ref.value.equals("select"))
                {
                  // get coordinates of input element
                  int select_x = contentX + formPadding;
                  int select_y = curY;
                  int select_w = contentWidth - (formPadding << 1);

                  // get name of choice selected
                  String text = "";
                  // The model value names a choice element, and that element's "label" is what is
                  // shown.
                  String state = refModel.getValue((String)ref.values.get("ref1"));
                  if (state != null)
                  {
                    KeyValueStore choice = WidgetTemplate.findElement(state);
                    if (choice != null)
                    {
                      text = choice.getValue("label");
                    }
                  }

                  // render label
                  if (text == null)
                  {
                    text = ""; // otherwise draw null if not selected
                  }

                  // set box color and draw processed items
                  WidgetTemplate.applyClassAttributes(ref);

                  int curHeight = Theme.fontMediumBold.getHeight();
                  int destHeight = curHeight + 6;
                  // The box is two bold lines plus 16 high: a 14-pixel font gives 14 + 20 + 10 =
                  // 44.
                  drawBox(ref, element, "", k, select_x, select_y, select_w, curHeight + destHeight + 10, g, true);
                  ref.setValue("posx", String.valueOf(select_x + 5));

                  // The label is drawn at the top of the box, and the field starts 2 pixels below
                  // where the label ended.
                  int yVal = drawSpan(ref, select_y, null, g) + 2;

                  // draw white rectangle
                  g.setColor(WidgetTemplate.parseHexColor("#ffffff"));
                  g.fillRect(select_x + 5, yVal, select_w - 10, destHeight);

                  // draw white rectangle outline
                  g.setColor(WidgetTemplate.parseHexColor("#000000"));
                  g.drawRect(select_x + 5, yVal, select_w - 10, destHeight);

                  // draw menu
                  g.setColor(WidgetTemplate.parseHexColor("#000000"));
                  g.fillRect(select_x + select_w - 5 - destHeight, yVal, destHeight, destHeight);

                  // draw white square inside the menu button
                  g.setColor(WidgetTemplate.parseHexColor("#ffffff"));
                  g.fillRect(select_x + select_w - 5 - destHeight + (destHeight / 4), yVal + (destHeight / 4), destHeight / 2, destHeight / 2);

                  // draw border for input field
                  g.setColor(WidgetTemplate.parseHexColor("#000000"));
                  g.drawRect(select_x + select_w + 5, yVal, width - 10, destHeight);

                  // draw text centered vertically
                  int textY = ((destHeight - curHeight) / 2) + yVal;
                  // render text string to appropriate location
                  g.drawString(text, select_x + 10, textY,
                  Graphics.TOP | Graphics.LEFT);

                  // The text sits (destHeight - curHeight) / 2 = 3 pixels below the field top.
                  curY = yVal + destHeight + 4;

                }
                else if (ref.value.equals("checkbox"))
                {
                  // get coordinates of input element
                  boolean isChecked = false;
                  int boxHeight = Theme.fontMediumBold.getHeight();
                  boxHeight += 10;
                  int check_x = contentX + formPadding;
                  int check_y = curY;
                  int check_w = contentWidth - (formPadding << 1);

                  // render label
                  String state = refModel.getValue((String)ref.values.get("ref1"));
                  // Only the exact string "true" shows as checked.
                  if (state != null && state.equals("true"))
                  {
                    isChecked = true;
                  }

                  // set box color and draw processed items
                  WidgetTemplate.applyClassAttributes(ref);

                  // figure height of drawn checkbox
                  int checkHeight = g.getFont().getHeight();
                  // Centers the check square in the box. With box 24 and font 12, (24 - 5 - 12) /
                  // 2 = 3.
                  int adjHeight = (boxHeight - 5 - checkHeight) / 2;

                  // draw box around input field
                  drawBox(ref, element, "", k, check_x, check_y, check_w, boxHeight, g, true);

                  // draw checkbox outline with thicker corners
                  g.setColor(WidgetTemplate.parseHexColor("#000000"));
                  g.drawRect(check_x + 4, adjHeight + check_y + 2, checkHeight, checkHeight);
                  g.drawRect(check_x + 3, adjHeight + check_y + 1, checkHeight + 2, checkHeight + 2);

                  // if selected draw line checkmark
                  if (isChecked)
                  {
                    // draw check
                    g.setColor(WidgetTemplate.parseHexColor("#ffff00"));
                    g.drawLine(check_x + 4, adjHeight + check_y + 2 + (checkHeight / 2),
                    check_x + 4 + (checkHeight / 2), adjHeight + check_y + 2 + checkHeight);
                    g.drawLine(check_x + 4 + (checkHeight / 2), adjHeight + check_y + 2 + checkHeight,
                    check_x + 4 + checkHeight, adjHeight + check_y + 2);
                  }

                  // now draw text element to the right of checkbox
                  ref.setValue("posx", String.valueOf(check_x + checkHeight + 4 + 4));

                  // increase curY
                  curY += boxHeight;
                  // curY is advanced first, so the label is placed 2 pixels below the box top. Its
                  // returned Y is ignored, so the box height alone sets the spacing.
                  drawSpan(ref, curY - boxHeight + 2, null, g);

                }

                // adjust height regardless of which item we drew
                curY += formPadding;

              } // end form items loop
            }
            // reset clipping
            g.setClip(x, y, width, height);
            // increase start position;
            startY = savedListingY + contentHeight;
          } // end form
        }
      }

      // if overflowing, allow scroll past bottom
      if (startY > height)
      {
        // startY already includes yOffset, so this reports content below the visible area after
        // scrolling. onDownKey reads it.
        overflowing = true;
      }
      else
      {
        overflowing = false;
      }

      //*********************** done rendering IM elements

      // if browser then draw cursor
      if (pageState.template.equals("browser"))
      {
        // draw cursor +
        g.setColor(0x00000000);
        // Two bars cross at the 2x2 square starting at the cursor point.
        g.fillRect(scrollX - 2, scrollY, 6, 2);
        g.fillRect(scrollX, scrollY - 2, 2, 6);

      }

      if (pageState.menuShown)
      {
        // calculate height of pop up view based on font
        int count = pageState.menuItems.size();
        // The popup is 4 plus one row per entry high and three quarters of the width wide. A
        // 12-pixel font gives 14-pixel rows, so 3 entries make it 46 high.
        int textHeight = g.getFont().getHeight() + 2;
        int w = width - (width / 4);
        int h = 4 + (textHeight * count);
        // This local y hides the canvas field for the rest of the block.
        int y = this.height - h; // anchor at bottom

        // calculate region for menu
        int intervalHeight = textHeight / 4;

        // render
        int newY = y + 4 + (textHeight * pageState.menuIndex);
        // A highlightY of 0 means unset, so the bar jumps straight to its target.
        if (highlightY == 0)
        {
          highlightY = newY;
        }
        else if (highlightY == newY)
        {
          // ok
        }
        else
        {
          // not there yet
          if (highlightMovingUp)
          {
            // if we've passed the border then wait for longer interval to place on new spot
            if (highlightY < newY || highlightY - newY < intervalHeight)
            {
              // The bar slides by scrollStepY per frame. It snaps once it overshoots or comes
              // within a quarter row: with 14-pixel rows that is under 3 pixels.
              highlightY = newY;
            }
            else
            {
              highlightY -= scrollStepY;
            }
          }
          else
          {
            // if we've passed the border then wait for longer interval to place on new spot
            if (highlightY > newY || newY - highlightY < intervalHeight)
            {
              highlightY = newY;
            }
            else
            {
              highlightY += scrollStepY;
            }
          }
        }

        // check for specified colors
        String bgcolor = pageState.menuAttributes.getValue("bgcolor");
        String barcolor = pageState.menuAttributes.getValue("barcolor");
        String bordercolor = pageState.menuAttributes.getValue("bordercolor");
        String txtcolor = pageState.menuAttributes.getValue("txtcolor");

        // clear background
        if (bgcolor != null)
        {
          g.setColor(WidgetTemplate.parseHexColor(bgcolor));
        }
        else
        {
          // Each popup color falls back to a fixed default when the menu attributes don't give
          // one.
          g.setColor(WidgetTemplate.parseHexColor("#0000ff"));
        }
        g.fillRect(1, y, w, h);

        // draw border
        if (bordercolor != null)
        {
          g.setColor(WidgetTemplate.parseHexColor(bordercolor));
        }
        else
        {
          g.setColor(WidgetTemplate.parseHexColor("#ffff00"));
        }
        g.drawRect(1, y, w - 2, h - 2);

        // draw bar
        if (barcolor != null)
        {
          g.setColor(WidgetTemplate.parseHexColor(barcolor));
        }
        else
        {
          g.setColor(WidgetTemplate.parseHexColor("#ff0000"));
        }
        g.fillRect(2, highlightY, w - 2, textHeight);

        // render text
        if (txtcolor != null)
        {
          g.setColor(WidgetTemplate.parseHexColor(txtcolor));
        }
        else
        {
          g.setColor(WidgetTemplate.parseHexColor("#ffffff"));
        }
        for (int i = 0; i < count; i++)
        {
          // render next element in list
          KeyValueStore temp = (KeyValueStore)pageState.menuItems.elementAt(i);
          String actionName = temp.getValue("value"); // name of the action element
          temp = WidgetTemplate.findElement(actionName);
          String text = null;
          // An entry whose action element is not found is skipped, leaving its row blank.
          if (temp != null)
          {
            text = temp.getValue("name");
            g.drawString(text, 2,
            y + 2 + (textHeight * i), Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      // restore clip
      g.setClip(0, 0, manager.screenWidth, manager.screenHeight);

      // if browser and item enter key, then run any related script
      if (pageState.onLoadPending)
      {
        // Cleared before the action runs, so an action that sets it again runs in the next frame,
        // not recursively.
        pageState.onLoadPending = false;
        if (pageState.onLoadAction != null)
        {
          WidgetTemplate.executeAction(pageState.onLoadAction);
        }
      }

      // if no collisions then set active element to null
      if (!collisionFound)
      {
        // Clearing this re-arms oncollision, which fires only while no element is active.
        activeElement = null;
      }

      // reset dirty
      if (dirty)
      {
        // Clears only a flag that was set before this frame; a flag a listing raised during this
        // frame survives until the next one.
        pageState.dirty = false;
      }

      // now check for onload attribute
      if (!initialized)
      {
        // Runs at most once per canvas, and the stored message is consumed.
        initialized = true;

        // now check onload
        if (TextEntryManager.getInstance().lastMessage != null)
        {
          String onLoad = TextEntryManager.getInstance().lastMessage;
          WidgetTemplate.executeAction(onLoad);

          // reset to null
          TextEntryManager.getInstance().lastMessage = null;
        }
      }
    }
    // highlight icon on menu
    else
    {
      // Each non-current paint takes the manager's current grid cell and advances it, so the
      // icon's position depends on the order icons are painted.
      iconX = manager.columnX;
      iconY = manager.rowY;

      // set new position
      setPosition(iconX, iconY);

      // increase offset automatically
      manager.advanceColumn();

      // set default width and height
      setSize(40, 40);

      // draw icon
      g.drawImage(icon, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Only span, maintext, secondarytext, img, image and icon nodes are drawn; other names return
   * startY unchanged. The condition is checked against the given list row.
   */
  private int drawNode(KeyValueStore element, String refPath, int startY, Graphics g)
  {
    // render a typical element
    // see if condition is met
    boolean show = WidgetTemplate.evaluateCondition(element, refPath);
    if (show)
    {
      // get name
      String name = element.value;
      if (name.equals("span") ||
      name.equals("maintext") ||
      name.equals("secondarytext"))
      {
        // draw a span
        startY = drawSpan(element, startY, refPath, g);
      }
      else if (name.equals("img") || name.equals("image") || name.equals("icon"))
      {
        // draw image node
        startY = drawImageNode(element, startY, refPath, g);
      }
    }
    // return latest Y coordinate
    return startY;
  }

  /**
   * Draws a text node and returns the Y where the next element starts. A node with posy returns
   * the Y after its own lines; a flowed node advances by its height; a glued node leaves the Y
   * unchanged.
   */
  private int drawSpan(KeyValueStore element, int startY, String refPath, Graphics g)
  {
    // initialize draw values
    int curX;
    int curY = startY;

    // check for variable position
    String posx = (String)element.values.get("posx");
    // posx may be a binding, so it is resolved before parsing.
    posx = WidgetTemplate.resolveValue(posx, true);
    if (posx != null)
    {
      curX = Integer.parseInt(posx);
    }
    else
    {
      curX = 0;
    }

    String posy = (String)element.values.get("posy");
    posy = WidgetTemplate.resolveValue(posy, true);
    if (posy != null)
    {
      // posy is absolute within the page and shifted by yOffset like flowed content.
      curY = Integer.parseInt(posy) + yOffset;
    }

    // text color
    int color = 0x00000000; // default black
    if (element.values.containsKey("color"))
    {
      String colorValue = (String)element.values.get("color");
      // Hex without "#". prepareElement strips the "#" when the value is longer than 6.
      color = Integer.parseInt(colorValue, 16);
    }

    String widthValue = element.getValue("width");
    int maxWidth = 0;
    if (widthValue != null)
    {
      maxWidth = Integer.parseInt(widthValue);
    }

    // Cached lines are reused unless the page is dirty. Without a width they are never stored, so
    // they are rebuilt on every call.
    Vector contentLines = (Vector)element.values.get("contentLines");
    if (!element.values.containsKey("height"))
    {
      // The default height comes from the font current on the first draw and is set only once.
      element.values.put("height", String.valueOf(g.getFont().getHeight()));
    }

    // see if we can reuse the content lines
    if (contentLines == null || pageState.dirty)
    {
      // process mark up
      String markUp = (String)element.values.get("value");

      // get vector of mark up or create if not already defined
      Vector texts = (Vector)element.values.get("contentDiv");
      // The token split is cached and never refreshed; only the bound values are resolved again on
      // each rebuild.
      if (texts == null)
      {
        // create span elements
        texts = WidgetTemplate.splitTokens(markUp, false);
        element.values.put("contentDiv", texts);
      }

      // create new markup string
      StringBuffer buffer = new StringBuffer();
      for (int i = 0, n = texts.size(); i < n; i++)
      {
        markUp = (String)texts.elementAt(i);
        if (markUp.startsWith("${"))
        {
          // resolve value from markup
          markUp = WidgetTemplate.resolveValue(markUp, true);
        }
        else if (markUp.startsWith("!{listitem"))
        {
          // Resolve the value of the reference
          markUp = WidgetTemplate.resolveBinding(markUp, refPath);
        }
        buffer.append(markUp);
      }

      markUp = buffer.toString();

      // split markup into lines with wrapping
      if (widthValue != null)
      {
        contentLines = GraphicsUtil.wrapText(markUp, g.getFont(), maxWidth, maxWidth);
        element.values.put("contentLines", contentLines);
      }
      else
      {
        // create single line vector
        contentLines = new Vector();
        // Without a width there is no wrapping, and the box width becomes the text width.
        contentLines.addElement(markUp);
        maxWidth = g.getFont().stringWidth(markUp);
      }
    }

    // get border, background and alignment attributes
    String border = element.getValue("border");
    String bgColor = element.getValue("bgcolor");
    String align = element.getValue("align");
    String valign = element.getValue("valign");

    // get height
    int lineCount = contentLines.size();
    int eachHeight = g.getFont().getHeight();
    // Three lines of a 12-pixel font give a box height of 36.
    int boundingHeight = lineCount * eachHeight;
    int startX = curX;
    int topY = curY;

    // first check alignment to left, right or center
    if (align != null)
    {
      // Alignment is against the whole canvas and overrides posx. Centering 100 pixels in a 240
      // width gives x + 70.
      if (align.equals("left"))
      {
        // align left
        startX = this.x;
      }
      else if (align.equals("center"))
      {
        // center horizontally
        startX = this.x + (this.width - maxWidth) / 2;
      }
      else if (align.equals("right"))
      {
        // align right
        startX = this.x + (this.width - maxWidth);
      }
    }

    // then vertical alignment top, middle or bottom of element
    if (valign != null)
    {
      // Vertical alignment is also against the whole canvas and overrides posy.
      if (valign.equals("top"))
      {
        // align top
        topY = this.y;
      }
      else if (valign.equals("middle"))
      {
        // center vertically
        topY = this.y + ((this.height - boundingHeight) / 2);
      }
      else if (valign.equals("bottom"))
      {
        // align bottom
        topY = this.y + (this.height - boundingHeight);
      }
    }

    // check for valid color
    if (bgColor != null && bgColor.startsWith("#"))
    {
      // remove from hex color value
      if (bgColor.length() > 6)
      {
        bgColor = bgColor.substring(1);
        element.setValue("bgColor", bgColor);
      }

      // render rectangle
      g.setColor(Integer.parseInt(bgColor, 16));
      g.fillRect(startX - 1, topY - 1, maxWidth + 2, boundingHeight + 2);
    }

    // render border
    if (border != null && border.startsWith("#"))
    {
      // remove from hex color value
      if (border.length() > 6)
      {
        border = border.substring(1);
        element.setValue("borderColor", border);
      }

      // render rectangle
      g.setColor(Integer.parseInt(border, 16));
      g.drawRect(startX - 1, topY - 1, maxWidth + 2, boundingHeight + 2);
    }

    // check for valid markup
    String style = element.getValue("style");
    if (style != null)
    {
      // The font is chosen after the measuring above, so sizes come from the previous font while
      // lines draw in this one.
      if ("bold".equals(style))
      {
        g.setFont(Theme.fontMediumBold);
      }
      else if ("italic".equals(style))
      {
        g.setFont(Theme.fontSmallItalic);
      }
      else
      {
        g.setFont(Theme.fontMono);
      }
    }
    else
    {
      g.setFont(Theme.fontMono);
    }


    // Render any strings
    for (int i = 0; i < lineCount; i++)
    {
      // render next segment
      String line = (String)contentLines.elementAt(i);

      // get length of string using font
      int segWidth = g.getFont().stringWidth(line);

      // update width/height
      if (maxWidth == 0)
      {
        // Each line is aligned by its own width, while the box uses maxWidth.
        maxWidth = segWidth;
      }

      // align if defined
      if (align != null)
      {
        // first check alignment to left, right or center
        if (align.equals("left"))
        {
          // align left
          curX = this.x;
        }
        else if (align.equals("center"))
        {
          // center horizontally
          curX = this.x + ((this.width - segWidth) / 2);
        }
        else if (align.equals("right"))
        {
          // align right
          curX = this.x + (this.width - segWidth);
        }
      }

      // then vertical alignment top, middle or bottom of element
      if (valign != null)
      {
        if (valign.equals("top"))
        {
          // align top
          curY = this.y;
        }
        else if (valign.equals("middle"))
        {
          // center vertically
          curY = this.y + ((this.height - g.getFont().getHeight()) / 2);
        }
        else if (valign.equals("bottom"))
        {
          // align bottom
          curY = this.y + (this.height - g.getFont().getHeight());
        }
      }

      // now draw text at adjusted coordinates
      g.setColor(color);
      g.drawString(line, curX, curY,
      Graphics.TOP | Graphics.LEFT);

      // increase y by one row
      curY += eachHeight;
    }

    //************************************
    // save values
    //************************************
    if (widthValue != null)
    {
      element.setValue("width", String.valueOf(maxWidth));
    }
    // height is always replaced by the measured height; width is written back only when one was
    // given.
    element.setValue("height", String.valueOf(boundingHeight));

    //************************************
    // check for special actions
    //************************************
    String oncollision = element.getValue("oncollision");
    String ondeparture = element.getValue("ondeparture");
    // Elements with an action or handler get a grey outline, which turns blue while under the
    // cursor.
    if (element.getValue("action") != null || oncollision != null || ondeparture != null)
    {
      g.setColor(0xcccccc);
      g.drawRect(startX - 1, topY - 1, maxWidth + 2, boundingHeight + 2);

      // determine if pointer is over an element
      if (isCursorOver(startX, topY, maxWidth, boundingHeight))
      {
        if (oncollision != null)
        {
          // check if current and prevent recursive loop
          if (activeElement == null)
          {
            // Fires only when no element was active, so it runs once as the cursor arrives rather
            // than every frame it stays.
            WidgetTemplate.executeAction(oncollision);
          }
        }

        // highlight element under cursor
        g.setColor(0x0000ff);
        g.drawRect(startX - 1, topY - 1, maxWidth + 2, boundingHeight + 2);

        activeElement = element;
      }
      else if (ondeparture != null && activeElement == element)
      {
        // Fires in the first frame after the cursor leaves, while this element is still the active
        // one.
        WidgetTemplate.executeAction(ondeparture);
      }
    }

    // now increase Y if necessary
    String newRow = element.getValue("glue");
    // A glue of "y" keeps the next element on the same row and skips spacing too.
    if (newRow == null || !newRow.equals("y"))
    {
      // start contained element on a new row
      if (posy != null)
      {
        startY = curY;
      }
      else
      {
        startY += boundingHeight;
      }

      // check for spacing value
      String spacing = element.getValue("spacing");
      if (spacing != null)
      {
        startY += Integer.parseInt(spacing);
      }
    }

    // return latest Y position
    return startY;
  }

  /**
   * Draws an image node and returns the Y below it. posx is relative to the canvas x, and posy is
   * shifted by yOffset.
   */
  private int drawImageNode(KeyValueStore element, int pY, String refPath, Graphics g)
  {
    // render an image either from description or dynamically if needed
    int drawX = 0;
    if (element.posX == -5000)
    {
      // special case -5000
      String posX = (String)element.values.get("posx");
      if (posX != null)
      {
        drawX = Integer.parseInt(posX);
      }
    }

    // normal initialization of positions
    String posX = (String)element.values.get("posx");
    if (posX != null)
    {
      drawX = Integer.parseInt(posX);
    }

    int drawY = pY;
    String posY = (String)element.values.get("posy");
    if (posY != null)
    {
      drawY = Integer.parseInt(posY) + yOffset;
    }

    // get source
    boolean dynamic = false;
    String src = (String)element.values.get("value");
    // The source comes from "value" if set, otherwise "src"; one of them must be present.
    if (src == null)
    {
      src = (String)element.values.get("src");
    }
    if (src.startsWith("${"))
    {
      // resolve value from markup
      src = WidgetTemplate.resolveValue(src, true);
    }
    else if (src.startsWith("!{listitem"))
    {
      // Resolve the value of the reference
      dynamic = true;
      // Only list-bound images count as dynamic.
      src = WidgetTemplate.resolveBinding(src, refPath);
    }

    // load image from cache
    Image draw = WidgetTemplate.loadImage(src);
    // If the image does not load, nothing is drawn and the Y advances only by spacing.
    if (draw != null)
    {
      // see if there is any align/wrap problem
      int origX = drawX + x;
      int origY = drawY;

      // horizontal and vertical alignment
      String align = element.getValue("align");
      String valign = element.getValue("valign");
      if (align != null)
      {
        // first check alignment to left, right or center
        if (align.equals("left"))
        {
          // align left
          origX = x;
        }
        else if (align.equals("center"))
        {
          // center horizontally
          origX = x + ((width - draw.getWidth()) / 2);
        }
        else if (align.equals("right"))
        {
          // align right
          origX = x + (width - draw.getWidth());
        }
      }

      // then vertical alignment top, middle or bottom of element
      if (valign != null)
      {
        if (valign.equals("top"))
        {
          // align top
          origY = y;
        }
        else if (valign.equals("middle"))
        {
          // center vertically
          origY = y + ((height - draw.getHeight()) / 2);
        }
        else if (valign.equals("bottom"))
        {
          // align bottom
          origY = y + (height - draw.getHeight());
        }
      }

      // render image
      g.drawImage(draw, origX, origY, Graphics.TOP | Graphics.LEFT);

      // now set width/height based on actual image specifications if not specified
      String widthValue = element.getValue("width");
      String heightValue = element.getValue("height");
      int elementWidth = 0;
      int elementHeight = 0;
      if (widthValue != null)
      {
        elementWidth = Integer.parseInt(widthValue);
      }
      if (heightValue != null)
      {
        elementHeight = Integer.parseInt(heightValue);
      }

      int imgWidth = draw.getWidth();
      int imgHeight = draw.getHeight();

      // make sure image height or width doesn't go beyond element's dimensions
      if (dynamic && imgWidth <= elementWidth && imgHeight <= elementHeight)
      {
        // no need to reset
      }
      else
      {
        // A list-bound image that fits its declared size keeps that size, so rows stay even. Any
        // other image overwrites width and height with its own size.
        element.setValue("height", String.valueOf(imgHeight));
        element.setValue("width", String.valueOf(imgWidth));
      }

      // Uses the declared height read before the overwrite. An image 20 high declared as 30
      // advances 30 this frame and 20 from the next frame, unless it is list-bound.
      pY += (imgHeight > elementHeight) ? imgHeight : elementHeight;

      // what about oncollision and ondeparture attributes for the image
      if (!inListing)
      {
        // Images inside listings and forms never trigger collisions; text spans still do.
        String oncollision = element.getValue("oncollision");
        String ondeparture = element.getValue("ondeparture");
        if (element.getValue("action") != null || oncollision != null || ondeparture != null)
        {
          // if over image if on collision not null, then execute action
          if (isCursorOver(origX, origY, imgWidth, imgHeight))
          {
            // also, create a surrounding box

            g.setColor(0xcccccc); // light gray
            g.drawRect(origX - 1, origY - 1, imgWidth + 2, imgHeight + 2);

            if (oncollision != null)
            {
              if (activeElement == null)
              {
                // use scripting engine to parse and execute action
                WidgetTemplate.executeAction(oncollision);
              }
            }
            // highlight image under cursor
            g.setColor(0x0000ff);
            g.drawRect(origX - 1, origY - 1, imgWidth + 2, imgHeight + 2);

            activeElement = element;
          }
          else if (ondeparture != null && activeElement == element)
          {
            // use scripting engine to parse and execute action
            WidgetTemplate.executeAction(ondeparture);
          }
        }
      }
    }

    // now increase Y if necessary
    String newRow = element.getValue("glue");
    // Unlike drawSpan, glue here only skips the spacing; the image height was already added.
    if (newRow == null || !newRow.equals("y"))
    {
      // check for spacing value
      String spacing = element.getValue("spacing");
      if (spacing != null)
      {
        pY += Integer.parseInt(spacing);
      }
    }

    // returned modified Y
    return pY;
  }

  /**
   * The field is two bold lines high (28 for a 14-pixel font). The label from "value" is drawn at
   * the top, the value box below it, and the field's bottom is returned.
   */
  private int drawInputField(int itemIndex, int cur_y, KeyValueStore ref, KeyValueStore refModel, KeyValueStore element, Graphics g, boolean isSecret)
  {
    // set box color and draw processed items
    int curHeight = Theme.fontMediumBold.getHeight();
    int field_h = curHeight << 1;
    int input_x = contentX + formPadding;
    int input_y = cur_y;
    int input_w = contentWidth - (formPadding << 1);

    // draw box around input field
    drawBox(ref, element, "", itemIndex, input_x, input_y, input_w, field_h, g, true);

    // get name of form field
    String formField = (String)ref.values.get("ref1");
    // Drawn with drawString, so the ref needs a "value".
    String text = (String)ref.values.get("value");

    // render label
    int textX = input_x + formPadding + 2;
    g.setFont(Theme.fontMono);
    g.setColor(0x00000000);
    g.drawString(text, textX, input_y, Graphics.TOP | Graphics.LEFT);
    int textHeight = g.getFont().getHeight();
    int newY = input_y + textHeight;

    // draw background for input field
    g.setColor(0x00ffffff);
    g.fillRect(textX, newY, input_w - (formPadding << 1) - 4,
    g.getFont().getHeight() + formPadding);

    // draw border for input field
    g.setColor(0x00000000);
    g.drawRect(textX + 1, newY + 1, input_w - (formPadding << 1) - 6,
    g.getFont().getHeight() + formPadding - 2);

    // render text from form element
    String state = (String)refModel.values.get(formField);
    // The model is keyed by ref1; a missing value shows as empty.
    if (state == null)
    {
      state = ""; // otherwise draw null if not used
    }

    if (isSecret)
    {
      // draw hidden
      String newText = "";
      // One "*" for each character, so the length of a secret value stays visible.
      int num = state.length();
      for (int j = 0; j < num; j++)
      {
        newText += "*";
      }
      g.drawString(newText, textX + 4, newY,
      Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // render text string to appropriate location
      g.drawString(state, textX + 4, newY,
      Graphics.TOP | Graphics.LEFT);
    }

    // increase curY
    cur_y += field_h;

    return cur_y;
  }

  /**
   * Resets scrolling and rebuilds the element list from the current entry. background and
   * backgroundColor are not cleared, so an entry without a background keeps the previous one.
   */
  public final void loadElements()
  {
    // initialize y offset
    yOffset = 0;

    // retrieve background using cache entries
    String bgImageUrl = appState.getCurrentEntry().background;
    if (bgImageUrl != null)
    {
      // determine if color or image
      bgImageUrl = WidgetTemplate.resolveValue(bgImageUrl, true);
      // A value starting with "#" is a color; anything else is an image path under
      // widgets/<title>/.
      if (bgImageUrl.startsWith("#"))
      {
        backgroundColor = WidgetTemplate.parseHexColor(bgImageUrl);
      }
      else
      {
        ImageCache imageCache = ImageCache.getInstance();
        bgImageUrl = "widgets/" + TextEntryManager.getInstance().title + "/" + bgImageUrl;
        background = imageCache.loadImage(bgImageUrl, false, true);
      }
    }

    // get elements
    elements = appState.getCurrentEntry().getChildren();
    // paint draws only this many elements, so children added later are not drawn until this runs
    // again.
    elementCount = elements.size();
    // Class attributes are applied before preparing, so color and image values that come from a
    // class get normalized too.
    for (int i = 0; i < elementCount; i++)
    {
      // get next element
      KeyValueStore element = (KeyValueStore)elements.elementAt(i);

      // apply class attributes if defined
      WidgetTemplate.applyClassAttributes(element);

      // prepare
      prepareElement(element);

      // prepare any list and form children as well
      Vector content = (Vector)element.values.get("listObjects");
      if (content != null)
      {
        for (int j = 0; j < content.size(); j++)
        {
          // prepare
          prepareElement((KeyValueStore)content.elementAt(j));
        }
      }
      content = (Vector)element.values.get("formObjects");
      if (content != null)
      {
        for (int j = 0; j < content.size(); j++)
        {
          // prepare
          prepareElement((KeyValueStore)content.elementAt(j));
        }
      }
    }
  }

  /**
   * The edges are exclusive: a box at x 10 with width 20 is hit only for cursor x 11 to 29. Any
   * hit also sets collisionFound for this frame.
   */
  private boolean isCursorOver(int startX, int startY, int maxWidth, int boundingHeight)
  {
    boolean boxCollision = false;
    // The cursor point is compared in canvas coordinates, the same ones the boxes are drawn in.
    if (startX < this.scrollX &&
    startX + maxWidth > this.scrollX &&
    startY < this.scrollY &&
    startY + boundingHeight > this.scrollY)
    {
      boxCollision = true;
      collisionFound = true;
    }
    return boxCollision;
  }

  /**
   * Draws a list row or form field box and keeps its selection and scroll state. Order matters:
   * border fill, then an inner fill inset by formPadding, so the border shows as a
   * formPadding-wide frame.
   */
  private void drawBox(KeyValueStore ref, KeyValueStore theList, String refPath, int itemIndex, int x, int y, int width, int height, Graphics g, boolean isField)
  {
    // get current selection index
    ItemData state = appState.getCurrentEntry();
    // Form fields and list rows keep separate selection indexes.
    int sel = state.getFormIndex();
    if (!isField)
    {
      sel = state.getListIndex();
    }

    // check for class and transfer all members to ref
    if (!ref.values.containsKey("hasStyled"))
    {
      // Class values are copied only once per ref, marked by hasStyled.
      if (ref.values.containsKey("class"))
      {
        // do transfer of class values to ref
        String styleName = (String)ref.values.get("class");
        KeyValueStore classStyles = WidgetTemplate.findElement(styleName);
        if (classStyles != null)
        {
          // apply class styles to element
          String styleKey;
          for (Enumeration e = classStyles.values.keys(); e.hasMoreElements(); )
          {
            styleKey = (String)e.nextElement();
            ref.putValue(styleKey, (String)classStyles.values.get(styleKey));
          }
        }
      }
      ref.values.put("hasStyled", "true");
    }

    // if selected then draw a darker surrounding box
    boolean selected = false;
    if (pageState.template.equals("browser"))
    {
      // In a browser the cursor selects a row, stores its index and makes the list active with the
      // row's binding path. The fire key then uses that path.
      selected = isCursorOver(x + formPadding, y + formPadding, width - (formPadding << 1), height - (formPadding << 1));
      if (selected)
      {
        // save new count so we can determine which item is selected
        if (isField)
        {
          state.setFormIndex(itemIndex);
        }
        else
        {
          state.setListIndex(itemIndex);
        }
        activeElement = theList;
        activeElement.setValue("listObjRefName", refPath);
      }
    }
    else if (sel == itemIndex)
    {
      // click on item just gives the highlight
      selected = true;
    }

    // draw a border around box
    if (ref.values.containsKey("bordercolor"))
    {
      String color = (String)ref.values.get("bordercolor");
      int newcol = 0;
      if (color.startsWith("#"))
      {
        // get new color int
        newcol = WidgetTemplate.parseHexColor(color);
        color = color.substring(1);
        ref.values.put("bordercolor", color);
      }
      else
      {
        newcol = Integer.parseInt(color, 16);
      }
      g.setColor(newcol);
      // The border is a full fill that the inner fill below mostly covers.
      g.fillRect(x, y, width, height);
    }

    if (selected)
    {
      // get highlight color
      String color = (String)ref.values.get("barcolor");
      int newcol = 0;
      // The ref's bar color wins over the list's. With neither, the current graphics color is
      // kept.
      if (color == null)
      {
        color = (String)theList.values.get("barcolor");
      }
      if (color != null)
      {
        if (color.startsWith("#"))
        {
          // get new color int
          newcol = WidgetTemplate.parseHexColor(color);
          color = color.substring(1);
          ref.values.put("barcolor", color);
        }
        else
        {
          newcol = Integer.parseInt(color, 16);
        }
        g.setColor(newcol);
      }

      // scroll the list so the selected item stays within its bounds
      if (!finished)
      {
        // Moves curry one step per frame until the selected box is back inside the list. With list
        // top 50, height 100, padding 0 and a box from 140 to 160, 160 > 150, so curry drops by
        // one step. Without curry, it starts from the box's own y.
        if (isField)
        {
          // check if current y size of field
          int movingY = y;
          String tempSY = theList.getValue("starty");
          int sy = this.y + yOffset;
          if (tempSY != null)
          {
            sy = Integer.parseInt(tempSY) + this.y + yOffset;
          }

          // check height of list
          String tempH = theList.getValue("height");
          int h = this.height;
          if (tempH != null)
          {
            h = Integer.parseInt(tempH);
          }

          String tempY = theList.getValue("curry");
          int adjustedY = y;
          if (tempY != null)
          {
            adjustedY = Integer.parseInt(tempY);
          }

          // check to see if we are at bottom
          if (movingY + height > sy + h + listPadding)
          {
            adjustedY -= scrollStepY;
          }
          else if (movingY < sy + listPadding)
          {
            adjustedY += scrollStepY;
          }

          // save as attribute
          theList.setValue("curry", String.valueOf(adjustedY));
        }
        else
        {
          // check if current y size of field
          int movingY = y;
          String tempSY = theList.getValue("starty");
          int sy = this.y + yOffset;
          if (tempSY != null)
          {
            sy = Integer.parseInt(tempSY) + this.y + yOffset;
          }

          // check height of list
          String tempH = theList.getValue("height");
          int h = this.height;
          if (tempH != null)
          {
            h = Integer.parseInt(tempH);
          }

          String tempY = theList.getValue("curry");
          int adjustedY = y;
          if (tempY != null)
          {
            adjustedY = Integer.parseInt(tempY);
          }

          // check to see if we are at bottom
          if (movingY + height > sy + h + listPadding)
          {
            adjustedY -= scrollStepY;
          }
          else if (movingY < sy + listPadding)
          {
            adjustedY += scrollStepY;
          }

          // save as attribute
          theList.setValue("curry", String.valueOf(adjustedY));
        }
      }
    }
    else if (ref.values.containsKey("bgcolor"))
    {
      // get color
      String color = (String)ref.values.get("bgcolor");
      // The background color applies only to boxes that are not selected.
      int newcol = 0;
      if (color.startsWith("#"))
      {
        // get new color int
        newcol = WidgetTemplate.parseHexColor(color);
        color = color.substring(1);
        ref.values.put("bgcolor", color);
      }
      else
      {
        newcol = Integer.parseInt(color, 16);
      }
      g.setColor(newcol);
    }
    // Inset by formPadding on every side: a 100x30 box fills 96x26 starting 2 pixels in.
    g.fillRect(x + formPadding, y + formPadding, width - (formPadding << 1),
    height - (formPadding << 1));
  }

  /**
   * Runs once per element at load time.
   */
  private void prepareElement(KeyValueStore element)
  {
    // get Hashtable
    Hashtable values = element.values;

    if (values.containsKey("color"))
    {
      // parse color and remove first character
      String colorValue = (String)values.get("color");
      // Strips the first character only when the value is longer than 6, so "#ff8800" becomes
      // "ff8800" and a 6-character value is kept.
      if (colorValue.length() > 6)
      {
        element.values.put("color", colorValue.substring(1));
      }
    }
    // validate y attribute and store x attribute
    if (values.containsKey("posy"))
    {
      String value = (String)values.get("posy");
      // Integer.parseInt throws NumberFormatException for a non-numeric posy, so such a value
      // fails at load rather than at paint.
      int ypos = Integer.parseInt(value);
    }
    if (values.containsKey("posx"))
    {
      String value = (String)values.get("posx");
      int xpos = Integer.parseInt(value);
      element.posX = xpos;
    }

    // if image, load it into the cache
    String name = element.value;
    if (name.equals("img"))
    {
      String src = (String)values.get("value");
      // Only "img" nodes are preloaded, not "image". A "${" source is resolved once and written
      // back, so its value is fixed at load time.
      if (src.startsWith("${"))
      {
        // resolve value from markup
        src = WidgetTemplate.resolveValue(src, true);
        element.setValue("value", src);
      }
      WidgetTemplate.loadImage(src);
    }
  }

  public final void onKeyPressed(int keyCode)
  {
  }

  public final void onItemSelected(MenuItem item)
  {
  }
}
