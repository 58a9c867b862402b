/*
 * Central controller of a mobile instant-messaging client on MIDP. It builds the app's overlay
 * screens in the shared GraphicsManager: each screen is created once under a string name and later
 * only brought forward with showItem. It turns form submissions, dialog answers and list
 * selections into pipe-delimited commands sent through YbConnection.sendString. It keeps settings,
 * histories, widgets and bookmarks in memory and rewrites each one in full through
 * RecordStoreCache as "count|field|field|" text. setMidlet must come first, then initialize, which
 * reads mainSettings, loads every list and ends in loadProperties (themes, then images and menu
 * items); showMainMenu builds the menu afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.d3s.main.YBMidlet;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ImController
{

    /**
     * Created on the first getInstance call and shared by every caller, including the static
     * helpers resizeAvatar and buildChatMessage, which reads its userId through getInstance.
     */
    private static ImController        instance;
    private YBMidlet                    midlet;
    /**
     * Registry of named screens; every show method below looks a screen up by its string name, so
     * the same name must not be used for two different screen classes except where the same class
     * is expected back.
     */
    private GraphicsManager           canvasManager = GraphicsManager.getInstance();
    /**
     * Connection singleton that receives every outgoing command; connect() fetches it again if
     * this field has been set to null.
     */
    public YbConnection                 imSession = YbConnection.getInstance();
    private MainCanvas          mainCanvas;
    
    /**
     * Presence codes as plain, non-final statics; onEnrollmentDone assigns STATE_ONLINE to
     * presence.
     */
    public static int STATE_OFFLINE = 0;
    public  static int STATE_ONLINE = 1;
    
    public boolean      inForeground = false;
    
    /**
     * Status code in the range 1 to 5, matching the values of the status combo and the presence
     * list; initialize loads it from the "presence" key with "1" as default.
     */
    public int          presence = 0;
    /**
     * Raw custom status text as sent to the server; the CUSTOMSTAT branch of handleFormSubmit
     * replaces emoticons with tags before storing it.
     */
    public String       customStatus = "";
    public String       userId;
    public String       roomTextColor = "default ";
    /**
     * Enrollment wizard progress: promptEnrollment treats 0, 1 and 3 as wizard steps and 4 or more
     * as enrolled; setEnrollStatus persists it and verifyNumber and onEnrollmentDone move it
     * forward.
     */
    public short        enrollStatus = 0;
    public String       lastText;
    /**
     * Native emoticon picker, built lazily by getEmoticonList and reset to null by
     * saveEmoticonIndexes so it is rebuilt with the new variants.
     */
    public List         emoticonList = null;
    private String      selectedTheme;
    /**
     * Vertical strip of 16 by 16 protocol icons, cut by row in showLogOffList and showOtherIMList;
     * loadResources must run before those lists are built.
     */
    private Image       statusIconSheet;
    /**
     * When true, showMainMenu ends by calling promptEnrollment.
     */
    private boolean     showLoginPrompt = true;
    public boolean       chatHistoryEnabled = false;
    public boolean       photoHistoryEnabled = false;
    
    /**
     * Per-contact cap used by addChatHistory; loadHistorySettings can replace it from the stored
     * history settings.
     */
    public int           maxHistory = 10;
    public boolean       autoLogin = false;
    public boolean       showAvatar = true;
    public String        password = "";
    public String        version = "YehBA*3.0 Beta8d";
    /**
     * WidgetInfo entries for installed widgets; deleteWidget removes the same index from this list
     * and from widgets, so the two lists have to stay in the same order.
     */
    public Vector        widgetProps;
    /**
     * Each entry is a String[4] holding sender, date, image reference and recipient, in the order
     * savePhotoHistory writes them.
     */
    private Vector       photoHistory;
    /**
     * Each entry is a String[3]: [0] the theme key used for color records, [1] the title shown in
     * the list, [2] its hint; saveThemeList and loadProperties rely on exactly three fields.
     */
    private Vector       themes;
    /**
     * One ParamList per widget whose name is the widget id and whose pairs map a stored file name
     * to a type; loadWidget treats type "I" as an image and any other type as a UI template.
     */
    public Vector        widgets;
    /**
     * Element 0 is always the RoomGroup header inserted by loadBookmarks; every later element is a
     * ContentPage, which is why saveBookmarks writes size - 1 as the count.
     */
    public Vector        bookmarks;
    public Vector        ignoreList;
    /**
     * Contents of the "AvatarRegistry" store keyed by contact jid; resizeAvatar reads each value
     * as the bytes of an avatar file name.
     */
    public Hashtable     avatarData;
    public Image         myAvatar;
    public boolean       widgetEditing = false;
    public boolean       downloading = false;
    public boolean       loadPending = false;
    public boolean       ready;
    /**
     * Progress text updated step by step during initialize and loadProperties.
     */
    public String        loadingStatus = "";
    private Hashtable    chatHistory;
    
    /**
     * The next three fields are overwritten on every showComboList call so the combo handler knows
     * the options, the item being edited and the key to write back.
     */
    public Vector        comboItems;
    public KeyValueStore comboSource;
    public String        comboTarget;
    /**
     * FIFO queue of widget file names; sendNextFile requests the front one and removes it, and
     * dialog result 22 empties it.
     */
    public Vector        pendingDownloads = new Vector();
    /**
     * Ensures the default widget list is requested at most once; set either by showWidgetList or
     * by sendNextFile.
     */
    private boolean      widgetDefaultAdded = false;
    /**
     * Limits the version check of installed widgets to the first showWidgetList call made while
     * connected.
     */
    private boolean      widgetVersionsChecked = false;
    public boolean       fastChat = false;
    public boolean       visibleRoomIcon = false;
    /**
     * Main menu entries: the ten built-in items from loadMenuItems followed by one item per
     * enabled widget from refreshWidgetMenu.
     */
    public Vector        menuItems = new Vector();
    /**
     * false selects the vertical MenuCanvas in showMainMenu, true the grid menu; loaded from the
     * "menuItemStyle" key.
     */
    public boolean        menuItemStyle = false;
    /**
     * Value of the microedition.platform property, replaced by device.model when the platform only
     * reports "j2me"; minimizeApp branches on its prefix.
     */
    public String        platform;
    /**
     * Numbers already sent for registration, persisted under "registerNum"; registerNumber refuses
     * new numbers once the list holds more than five.
     */
    private Vector        registerNumbers;
    /**
     * Ids chosen in the contact or group list, filled before showBroadcast and used when the
     * broadcast form is submitted.
     */
    private String []   broadcastRecipients;
    /**
     * Entries of the form "status|text"; the ADD path of handleFormSubmit keeps at most five and
     * drops the oldest.
     */
    private Vector       customStatuses;
    public Vector        imAccounts;
    public Hashtable    themeColors;
    /**
     * Widget parameter list being assembled between startWidgetSession and endWidgetSession;
     * addWidgetParam must not be called outside that window.
     */
    private ParamList   pendingWidget;
    /**
     * Contacts whose avatars wait to be loaded by the QueueWorker started in queueAvatarLoad.
     */
    Vector              pendingContacts;
    /**
     * Set when queueAvatarLoad starts a worker; while it stays true, later calls only add contacts
     * to the queue.
     */
    boolean             fetchFlag;
    StringBuffer        editor;
    int                 activeField;
    Vector              templateKeys;
    
    /**
     * Sets up only the theme color table and avatar queue; all stored state is loaded later by
     * initialize.
     */
    public ImController()
    {      
        themeColors = new Hashtable();
        pendingContacts = new Vector();
        fetchFlag = false;
    }

    
    /**
     * Lazily creates the single instance; the constructor is public, so this method alone does not
     * prevent a second instance.
     */
    public static ImController getInstance()
    {
        if (instance == null)
        {
            instance = new ImController();
        }
        return instance;
    }
    
    /**
     * Loads bundled images into the shared ImageCache, fits frame and form backgrounds to the
     * screen and then builds the menu items; loadProperties calls it after the theme is applied
     * because it reads the theme's image paths.
     */
    private synchronized void loadResources()
    {
    
        try
        {
            Theme theme = Theme.getInstance();
            
            ImageCache cache = ImageCache.getInstance();
            // Bundled image data must be loaded before createImage and released afterwards;
            // loadMenuItems repeats the same load and release on its own.
            ImageResources.loadData();
            
            cache.putImage("avatar",ImageResources.createImage(0));
            cache.putImage("cht",ImageResources.createImage(1));
            cache.putImage("envelope",ImageResources.createImage(2));
            cache.putImage("fileFolder",ImageResources.createImage(5));
            cache.putImage("fileImage",ImageResources.createImage(6));
            cache.putImage("newcht",ImageResources.createImage(8));
            statusIconSheet = ImageResources.createImage(9);
            ImageResources.releaseData();
           
            cache.putImage("img_broken",Image.createImage("/image/img_broken.png"));
            cache.putImage("img_loading",Image.createImage("/image/img_loading.png"));
           
            // Frame size is the screen minus 10 pixels, capped at 230 by 310; a 176 by 208 screen
            // gives 166 by 198.
            int newWidth  = canvasManager.screenWidth-10 > 230 ? 230 : canvasManager.screenWidth-10;
            int newHeight = canvasManager.screenHeight-10 > 310 ? 310 : canvasManager.screenHeight-10;
            
            String iName = theme.getImagePath("frameImage");
            Image img = cache.loadImage(iName,false,true);
            // Only images shorter than the target are scaled; a taller frame image is cached
            // unchanged.
            if (img.getHeight() < newHeight)
            {
                loadingStatus = "Fitting to screen...";
                img = GraphicsUtil.scaleImage(img,newWidth,newHeight);
            }
            cache.putImage("frameImage",img);
      
            
            // read in screen background image
            newWidth  = canvasManager.screenWidth-20 ;
            // Form background uses 80 percent of the height: on a 176 by 208 screen this gives 156
            // by 166 before the 230 by 310 cap.
            newHeight = canvasManager.screenHeight*80/100;

            newWidth  = newWidth > 230 ? 230 : newWidth;
            newHeight = newHeight>  310 ? 310 : newHeight;            
            
            iName = theme.getImagePath("formscreen");
            img = cache.loadImage(iName,false,true);
            if (img.getHeight() < newHeight)
            {
                img = GraphicsUtil.scaleImage(img,newWidth,newHeight);
            }
            cache.putImage("formscreen",img);

            
            cache.putImage("fold", Image.createImage(theme.getImagePath("fold")));        
            
            loadMenuItems();

            // Any IOException above skips every remaining step, including loadMenuItems, and
            // leaves the cache partly filled.
            System.gc();
        }
        catch (IOException e)
        {
        }
    }
   
    /**
     * Clears and rebuilds the ten built-in menu entries; refreshWidgetMenu(true) relies on this
     * clearing to drop stale widget entries before adding them again.
     */
    private void loadMenuItems()
    {
        if (menuItems == null)
        {
            menuItems = new Vector();
        }
        else
        {
            menuItems.removeAllElements();
        }        
        
        // The label, hint and imageKey arrays are parallel; entry i uses bundled image 16 + i and
        // is also cached under imageKey[i], the name other screens later pass to loadImage.
        String label[] = { "IM Gateway","Exit","Login","Contacts","Presence","Chatrooms","Widgets","Themes","Settings","Help"};
        
        String hint[] ={ "Other Instant Messenger (Yahoo,Google,MSN,AIM,ICQ)","Exit YehBA*", "Login your account here","You can manage your contacts here", "Change your status from red to yellow, whatever you want","Exercise Your finger here..Chat now!!!","widget","themes","Change YehBA* settings ","Confused? Let me help you" };
        String imageKey[] = { "imgateway","close","login", "roster", "presence","roomlist","widget","theme","settings","help"};
        
        int itemsToLoad = label.length;

        ImageResources.loadData ();
        for(int i=0 ; i <itemsToLoad ; i++)
        {
            Image img = ImageResources.createImage(16+i);
            // Built-in items get ids 0, 3, 6 and so on up to 27, while widget entries added by
            // refreshWidgetMenu use id 100.
            MenuItem item = new MenuItem(i*3, label[i],img,hint[i]);           
            ImageCache.getInstance().putImage(imageKey[i],img);
            item.setHint(hint[i]);
            menuItems.addElement(item);
        }
        
        ImageResources.releaseData ();
        
    }
    
    /**
     * Must be called before initialize, getDisplay, showScreen or any method that ends the app.
     */
    public final void setMidlet(YBMidlet theMidlet)
    {
        midlet = theMidlet;
    }

    public final Display getDisplay()
    {
        return midlet.getDisplay();
    }
    
    public final GraphicsManager getCanvasManager()
    {
        return canvasManager;
    }

    /**
     * Builds the chat screen once with its option menu, including a nested Communicate submenu;
     * later calls reuse the registered instance and only bring it to the front.
     */
    public final void showChatCanvas()
    {
        ChatCanvas chatCanvas = null;
        
        if (!canvasManager.hasItem("ChatCanvas"))
        {
            // Height is 98 percent of the screen and the top offset centers it: 208 pixels gives
            // height 203 and top 2.
            int canvasHeight = ( canvasManager.screenHeight * 98 ) / 100;
            int canvasWidth  =   canvasManager.screenWidth - 2;
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight) /2;
            
            chatCanvas = new ChatCanvas( 2,canvasTop,canvasWidth,canvasHeight);
            chatCanvas.icon = ImageCache.getInstance().loadImage("roomlist",false,true);                          
            chatCanvas.caption = "Chat Form";
            chatCanvas.addItem(new MenuItem("chat","Chat"));
           
            //create another menu item called communicate
            MenuItem smsYm = new MenuItem ("Com","Communicate");
            
            //add two sub menus
            smsYm.addSubItem (new MenuItem ("chat1","Chat"));
            smsYm.addSubItem (new MenuItem ("call","Call"));
            
            //add the communicate menu item to chat canvas menu
            chatCanvas.addItem (smsYm);
            
            chatCanvas.addItem(new MenuItem("contactInfo","Contact Info"));
            chatCanvas.addItem(new MenuItem("chathistory","Show Chat History"));
            chatCanvas.addItem(new MenuItem("chatRoom","Chat Rooms"));
            chatCanvas.addItem(new MenuItem("close","Close Chat"));
            chatCanvas.leftSoftLabel  = "Options";
            chatCanvas.rightSoftLabel = "Back";
            canvasManager.addItem("ChatCanvas", chatCanvas, true,true);
        }
        else
        {
            chatCanvas = (ChatCanvas) canvasManager.getItem("ChatCanvas");
            canvasManager.showItem("ChatCanvas");
        }
        
        // Animation restarts on every call, both when the screen is new and when it is reused.
        chatCanvas.startAnimation();
    }

    /**
     * Builds the four-step enrollment wizard as one screen whose steps are named Step1 to Step4;
     * because the screen is cached, a second call returns to the wizard as it was left.
     */
    public final void showEnrollmentCanvas()
    {
        if (!canvasManager.hasItem("EnrollmentCanvas"))
        {
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = canvasManager.screenHeight-10;
            
            // Size is the screen minus 10, capped at 230 by 310 and centered: a 240 by 320 screen
            // gives 230 by 310 at offset 5, 5.
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 310 ? 310 : newHeight;        
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            VerificationScreen viewer = new VerificationScreen(canvasLeft,canvasTop, newWidth,newHeight);    
            viewer.formTitle = "Enrollment Wizard";
            viewer.caption = "Enrollment Wizard";
            
            FormItemList stepForm = new FormItemList(viewer.width );
            stepForm.addHeading("Step 1: Enter your phone number: \n<country code><cell number>",true);
            stepForm.addTextItem("Phone Number","",TextField.PHONENUMBER,"Enter your phone number here",true,false);
            stepForm.addItem(new LabelButton("next","Next >>"));
            viewer.addItem(stepForm,"Step1");
            
            
            stepForm = new FormItemList(viewer.width);
            stepForm.addHeading("Step 2: Mobile Verification",true);
            String pinLabel = "PIN Based (Not all Countries Supported)";
            // The combo keys "pin" and "sms" identify the two verification methods; the default
            // text equals the first label so the first option appears selected.
            ComboBox combo = new ComboBox("verMethod","Method:",pinLabel);
            
            combo.addItem("pin",pinLabel);
            combo.addItem("sms","Self Verification (Not All Phone Models Supported)");
            stepForm.addItem(combo);
            stepForm.addItem(new LabelButton("next","Next >>"));
            viewer.addItem(stepForm,"Step2");
            
            stepForm = new FormItemList(viewer.width );            
            stepForm.addHeading("Step 3: Enter PIN",true);
            stepForm.addTextItem("PIN Number","",TextField.PHONENUMBER,"PIN Number",true,false);
            stepForm.addItem(new LabelButton("next","Next >>"));
            viewer.addItem(stepForm,"Step3");
            
            
            stepForm = new FormItemList(viewer.width );
            stepForm.addHeading("Step 4: Enrollment",true);
            stepForm.addTextItem("Choose Password","",TextField.ANY,"Alpha numerics",true,false);
            stepForm.addTextItem("Confirm Password","",TextField.ANY,"Repeat Password",true,false);
            stepForm.addTextItem("Email (Optional)","",TextField.ANY,"For Password Retrieval Purposes",true,false);
        
            stepForm.addItem(new LabelButton("finish","Finish"));

            viewer.addItem(stepForm,"Step4");
            

            canvasManager.addItem("EnrollmentCanvas",viewer,true,true);            
        }
        else
        {
            canvasManager.showItem("EnrollmentCanvas");
        }
    }
    
    /**
     * Account form whose field order matters: handleFormSubmit reads the user name from item 0,
     * the password from item 1 and the protocol combo from item 2.
     */
    public final void showAddOtherIMCanvas()
    {
        if(!canvasManager.hasItem("AddOtherIMCanvas"))
        {   
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen addOtherIM = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            addOtherIM.caption = "Add Other IM"; 
            addOtherIM.formTitle = "Add Other IM";
            addOtherIM.icon     = ImageCache.getInstance().loadImage("imgateway",false,true);
            
            addOtherIM.addTextField("User name",
                                    "",
                                    TextField.ANY	,
                                    "Your userName for this account",
                                    true);
            addOtherIM.addTextField("Password",
                                    "",
                                    TextField.PASSWORD,
                                    "Fill in the passoword for this account",
                                    true);

            // Protocol keys are compared in showOtherIMList to pick an icon row.
            ComboBox typesOfIM = new ComboBox("IMType","IM Type","Yahoo!");
            typesOfIM.addItem ("yahoo","Yahoo!");
            typesOfIM.addItem ("google","Google");
            typesOfIM.addItem ("msn","MSN");
            typesOfIM.addItem ("ICQ","ICQ");
            typesOfIM.addItem("AIM","AIM");
            addOtherIM.addItem(typesOfIM);
            
            addOtherIM.addItem(new LabelButton("Register","Register"));

            canvasManager.addItem("AddOtherIMCanvas",addOtherIM,true,true);        
            
        }
        else
        {
            canvasManager.showItem("AddOtherIMCanvas");
        }    
    }
    
    /**
     * Option labels are filled only when the list screen is first created; later calls show the
     * existing screen unchanged, while comboItems, comboSource and comboTarget are replaced on
     * every call.
     */
    public final void showComboList(
                                       String label,
                                       Vector  options,
                                       KeyValueStore forItem,
                                       String target)
    {
        
        if (!canvasManager.hasItem("ComboList"))
        {
            // determine screen location first
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = canvasManager.screenHeight-10;
            
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 310 ? 310 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            ComboListScreen listBox = new ComboListScreen(canvasLeft,canvasTop, newWidth,newHeight);    
            
            listBox.caption = label;
            listBox.icon     = canvasManager.getMenu().image;   
            
            // Selection is set before any option exists, so the first added option becomes the
            // selected one.
            listBox.setSelectedIndex (0);
            
            int count = options.size();
            
            for (int i=0;i < count;i++)
            {
                KeyValueStore item = (KeyValueStore) options.elementAt(i);
                // Each option is a KeyValueStore and only its "label" value is shown.
                listBox.addOption(item.getValue("label"));
            }
            canvasManager.addItem("ComboList",listBox,true,true);        
        }
        else
        {
            canvasManager.showItem("ComboList");
        }
            
            comboItems  = options;
            comboSource = forItem;
            comboTarget = target;
    }
    /**
     * Checkbox list of ignored contacts; its caption "Ignore List" is the key handleListSelection
     * uses to pick the matching branch.
     */
    public final void showIgnoreList(Vector contactsList)
    {
        ListScreen ignore = null;
        
        if (!canvasManager.hasItem("IgnoreList"))
        {
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = canvasManager.screenHeight-10;
            
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 310 ? 310 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;

            
            ignore = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            
            ignore.caption = "Ignore List";
            ignore.icon = canvasManager.getMenu().image;
            ignore.setListType (ListScreen.MODE_CHECKBOX);
            ignore.multiLineText = false;    
            
            // Items come from the caller only on first creation; a reused screen keeps its earlier
            // items.
            ignore.setItems (contactsList);
            
            ignore.leftSoftLabel  = "Options";
            ignore.rightSoftLabel = "Back";
            ignore.addItem (new MenuItem ("remove", "Remove to Ignore"));
            ignore.addItem (new MenuItem ("close",  "Close"));
                        
            canvasManager.addItem("IgnoreList", ignore,true,true);
        }
        else
        {
            canvasManager.showItem ("IgnoreList");
        }
    }
    
    /**
     * Both branches rebuild the theme items from themes, so the list reflects additions and
     * deletions every time it is shown.
     */
    public final void showThemeList()
    {
        ListScreen themeList = null;
        if (!canvasManager.hasItem("ThemeList"))
        {
            int newWidth  =  canvasManager.screenWidth - 10;
            int newHeight = (canvasManager.screenHeight*70/100);
            newWidth   = newWidth   > 230 ? 230 : newWidth;
            // Theme, photo and chat history lists use 70 percent of the height capped at 250: a
            // 208 pixel screen gives 145.
            newHeight  = newHeight  > 250 ? 250 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            themeList = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            themeList.caption= "Theme List";
            themeList.icon = canvasManager.getMenu().image;
            themeList.setListType (ListScreen.MODE_MULTILINE);
            themeList.multiLineText = false;
            
            String [] item;
            int length = themes.size();
            
            for (int i = 0 ; i < length ; i++)
            {
              item       = (String []) themes.elementAt(i);
              Item themeItem = new Item (item[1],null,0);
              themeItem.setHint (item[2]);
              // label2 keeps the theme key, which the set and delete actions need because the
              // visible label is the title.
              themeItem.label2 = item[0];
              
              themeList.addItem (themeItem);
            }
            
            themeList.leftSoftLabel  = "Options";
            themeList.rightSoftLabel = "Back";
            themeList.addItem(new MenuItem ("set", "Set"));
            themeList.addItem(new MenuItem ("delete","Delete"));
            themeList.addItem(new MenuItem ("close","Close"));
            
            canvasManager.addItem("ThemeList", themeList,true,true);
        }
        
        else
        {
            themeList = (ListScreen) canvasManager.getItem("ThemeList");
            themeList.clearItems();
            
            String [] aItem=null;
            int length = themes.size();  

              for (int i = 0 ; i < length ; i++)
              {
                aItem       = (String []) themes.elementAt(i);
                Item themeItem = new Item (aItem[1],null,0);
                themeItem.setHint (aItem[2]);
                themeItem.label2 = aItem[0];
                
                themeList.addItem (themeItem);
              }
            canvasManager.showItem ("ThemeList");
            
        }
    }
    
    /**
     * Lists shared photos from photoHistory, rebuilding the items on every call; label2 holds the
     * image reference used by the View action.
     */
    public final void showPhotoHistoryList()
    {
        ListScreen photoHisList = null;
        
        if (!canvasManager.hasItem("PhotoHisList"))
        {
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = (canvasManager.screenHeight*70)/100;
            
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 250 ? 250 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            photoHisList = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            photoHisList.caption= "Photo History List";
            photoHisList.icon = canvasManager.getMenu().image;
            
            photoHisList.setListType (ListScreen.MODE_MULTILINE);
            photoHisList.multiLineText = false;
            
            int length = photoHistory.size();
            String [] item;
            String senderDate;
            
            for (int i = 0 ; i < length ; i++)
            {
              item        = (String []) photoHistory.elementAt(i);
              senderDate  = "Sender: "+item[0];
              
              // On first creation, entries sent by the own alias show the recipient instead of the
              // sender; when the screen is reused, every entry is labeled with its sender.
              if (item[0].equals (imSession.alias)){
            	  senderDate  = "Send to: "+item[3];
              }
              
              Item history  = new Item (senderDate,null,0);
              history.setHint ("Date: "+item[1]);
              history.label2 = item[2];
              
              photoHisList.addItem (history);
              
            }
            
            photoHisList.leftSoftLabel  = "Options";
            photoHisList.rightSoftLabel = "Back";
            photoHisList.addItem(new MenuItem ("view","View"));
            photoHisList.addItem(new MenuItem ("clear","Clear All"));
            photoHisList.addItem(new MenuItem ("close","Close"));
            
            canvasManager.addItem("PhotoHisList", photoHisList,true,true);
        }
        else
        {
            photoHisList = (ListScreen) canvasManager.getItem("PhotoHisList");
            
            photoHisList.clearItems();
            
            int length = photoHistory.size();
            String [] item;
            for (int i = 0 ; i < length ; i++)
            {
               item       = (String []) photoHistory.elementAt(i);
               Item history   = new Item ("Sender: "+item[0],null,0);
               history.setHint ("Date: "+item[1]);
               history.label2 = item[2];
              
               photoHisList.addItem (history);
            }
              
            canvasManager.showItem ("PhotoHisList");
        }
    }
    
    /**
     * Lists contacts that have stored chat history, using the Hashtable key order, which is
     * unspecified; label2 keeps the key because the visible label may be a nickname.
     */
    public final void showChatHistoryList()
    {
        ListScreen chatHisList = null;
        
        ImageCache cache = ImageCache.getInstance();
        Image defIcon = cache.loadImage("avatar",false,true);        
        
        if (!canvasManager.hasItem("ChatHisList"))
        {
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = (canvasManager.screenHeight*70)/100;
            
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 250 ? 250 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            chatHisList = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            chatHisList.caption= "Chat History List";
            chatHisList.icon = canvasManager.getMenu().image;
            chatHisList.setListType (ListScreen.MODE_IMAGE);
            chatHisList.multiLineText = false;
            
            String key;
            Item chat;
            Contact contact;
              
            Enumeration keys = chatHistory.keys();
            
            while(keys.hasMoreElements())
            {
                key = (String)keys.nextElement();
                contact = RosterStore.getInstance().getContact(key);
                
                // Falls back to the raw key when the contact is no longer in the roster, and to
                // the default avatar when there is no contact, no scaled avatar or avatars are
                // switched off.
                chat = new Item (contact == null ? key : contact.nickname, contact == null || contact.scaledAvatar == null || !showAvatar ? defIcon : contact.scaledAvatar, 0);
                chat.label2 = key;

                chatHisList.addItem (chat);
            }
            
            chatHisList.leftSoftLabel  = "Options";
            chatHisList.rightSoftLabel = "Back";
            chatHisList.addItem (new MenuItem("view", "View"));
            chatHisList.addItem (new MenuItem("clear","Clear"));
            chatHisList.addItem (new MenuItem("clearAll","Clear All"));
            chatHisList.addItem (new MenuItem("close","Close"));
            
            canvasManager.addItem("ChatHisList",chatHisList,true,true);
        }
        else
        {
            chatHisList = (ListScreen) canvasManager.getItem("ChatHisList");
            chatHisList.clearItems();
            
            String key; 
            Item chat;
            Contact con;
              
            Enumeration keys = chatHistory.keys();
            
            while(keys.hasMoreElements())
            {
              key = (String) keys.nextElement();
              con = RosterStore.getInstance().getContact(key);
              
              Image icon = defIcon;
              
              if (con != null && con.scaledAvatar != null && showAvatar)
              {
                  icon = con.scaledAvatar;
              }

              chat = new Item (con == null ? key : con.nickname,icon, 0);
              chat.label2 = key;
              chatHisList.addItem(chat);
            }
              
            canvasManager.showItem ("ChatHisList");
        }
    }
    
    /**
     * Shared checkbox list whose caption decides both its menu and the handleListSelection branch;
     * caption2 carries the extra context, such as the contact jid for group management or the room
     * id for invitations.
     */
    public final void showCheckList(
            String listType, 
            Vector items,
            String grpName)
    {
        ListScreen checkList = null;
        
        if (!canvasManager.hasItem("CheckList"))
        {
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = canvasManager.screenHeight-10;
            
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 310 ? 310 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            checkList = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            checkList.caption  = listType;
            checkList.caption2 = grpName;
            checkList.icon = canvasManager.getMenu().image;
            checkList.setListType (ListScreen.MODE_CHECKBOX);
            checkList.multiLineText = false;
            
            // Only these three captions add an action item; any other caption gets only Close.
            if(listType.equals("Group Management"))
            {
                checkList.addItem (new MenuItem ("set","Set"));
                checkList.addItem (new MenuItem ("addGroup","Add Group"));
            }
            
            else if (listType.equals("Contact List") 
                    || listType.equals("Group List"))
            {
                checkList.addItem (new MenuItem ("createmsg","Create Message"));
            }
            
            else if (listType.equals("Invite to Room"))
            {
                checkList.addItem (new MenuItem ("invite","Invite"));
            }
            checkList.addItem (new MenuItem ("close","Close"));
            int length = items.size();
            
            // setItems receives the whole vector on each pass, so the list ends up with the same
            // items however many times it runs.
            for (int i= 0; i < length ; i++)
            {
                
                checkList.setItems(items);
                
            }
            
            checkList.leftSoftLabel  = "Options";
            checkList.rightSoftLabel = "Back";
            
            canvasManager.addItem("CheckList",checkList,true,true);
        }
        else
        {
            checkList = (ListScreen) canvasManager.getItem("CheckList");
            // On reuse only "Group Management" reloads its items; other list types are shown with
            // their earlier items, caption and caption2.
            if(listType.equals("Group Management")) 
            {                
                 checkList.clearItems();
                  
                 int length = items.size();
                 
                  for (int i= 0; i < length ; i++)
                  {
                      checkList.setItems(items);
                  }
            }
           
            canvasManager.showItem("CheckList");          
        }
        checkList.startAnimation();
    }
    
    public final void showMemberList()
    {
        MemberListScreen memberList;
        if (!canvasManager.hasItem("MemberList"))
        {

            int canvasHeight = (canvasManager.screenHeight*70)/100;
            int canvasWidth  =  canvasManager.screenWidth-10;
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight) /2;
            
            memberList = new MemberListScreen("MemberList",2,canvasTop, canvasWidth,canvasHeight);
            canvasManager.addItem("MemberList",memberList,true,true);
            
        }
        else
        {
            
            canvasManager.showItem("MemberList");            
        }
    }
    
    /**
     * Lists the protocols currently logged in plus the app's own entry; choosing one leads to
     * dialog action 7, which sends a plain LOGOUT for the app's own entry and LOGOUT with the
     * protocol name otherwise.
     */
    public final void showLogOffList()
    {
        ListScreen logOffList = null;
        if (!canvasManager.hasItem("LogOffList"))
        {   
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = 130;
            int canvasLeft= 2;
            // Fixed 130 pixel height placed 10 pixels below center: a 208 pixel screen gives top
            // 49.
            int canvasTop = ((canvasManager.screenHeight-newHeight)/2)+10;
                       
            logOffList = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            logOffList.caption = "Logout IMs";
            logOffList.icon    = ImageCache.getInstance().loadImage("imgateway",false,true);
            logOffList.setListType (ListScreen.MODE_IMAGE);
            logOffList.multiLineText = false;
            
            String  protocol;
            int length = imSession.loggedInProtocols.size();
            
            for (int i = 0; i < length; i++)
            {
                protocol = (String)  imSession.loggedInProtocols.elementAt(i);
                // Protocols not matched below keep row 0 of the icon sheet.
                int imageIndex = 0;
                
                if(protocol.equals("YAHOO"))
                {
                    imageIndex = 0;
                }
                else if (protocol.equals("MSN"))
                {
                    imageIndex = 2;
                }
                else if(protocol.equals("GTALK"))
                {
                    imageIndex = 1;
                }
                else if(protocol.equals("ICQ"))
                {
                    imageIndex = 3;
                }
                else if(protocol.equals("AIM"))
                {
                    imageIndex = 4;
                }
                // icons are stacked 16 pixels apart in the sheet
                Image img = Image.createImage(statusIconSheet,
                		0,
                		(imageIndex << 4),
                		16,
                		16,
                		Sprite.TRANS_NONE);

                logOffList.addItemWithImage(protocol,img,"hostType");
            }
            try
            {
                logOffList.addItemWithImage("YehBA*",Image.createImage("/image/icon.png"),"/image/icon.png");
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace ();
            }                       
            logOffList.addItem(new MenuItem ("LogoutIM","Logout"));
            logOffList.addItem(new MenuItem ("Close","Close"));
            
            canvasManager.addItem("LogOffList",logOffList,true,true);  
        }
        else
        {
            canvasManager.showItem("LogOffList");
        }
    }

    /**
     * Lists stored gateway accounts with their protocol icons; as with the other cached screens,
     * accounts added later appear only after this screen is removed and rebuilt, which the
     * AddOtherIMCanvas submit path does by calling this again after removing its form.
     */
    public final void showOtherIMList()
    {
        ListScreen otherIMList = null;
        if (!canvasManager.hasItem("OtherIMList"))
        {   
            
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = 130;
            int canvasLeft= 2;
            int canvasTop = ((canvasManager.screenHeight-newHeight)/2)+10;

            otherIMList = new ListScreen (canvasLeft,canvasTop,newWidth,newHeight);
            otherIMList.caption= canvasManager.getMenu().label;
            otherIMList.icon    = ImageCache.getInstance().loadImage("imgateway",false,true);
            otherIMList.setListType (ListScreen.MODE_IMAGE);
            otherIMList.multiLineText = false;
            
            String protocol;
            int length = imAccounts.size ();
            
            for (int i = 0 ; i < length; i++)
            {
                ImAccount oimAcc = this.getImAccount(i);
                int imageIndex= 0;
                protocol = oimAcc.protocol;
                
                // Keys here are the lowercase combo keys used by the account form, unlike the
                // uppercase names in showLogOffList; an unmatched key keeps row 0.
                if(protocol.equals("yahoo"))
                {
                    imageIndex = 0;
                }
                else if(protocol.equals("msn"))
                {
                    imageIndex = 2;
                }
                else if(protocol.equals("google"))
                {
                    imageIndex = 1;
                }
                else if(protocol.equals("ICQ"))
                {
                    imageIndex = 3;
                }
                else if(protocol.equals("AIM"))
                {
                    imageIndex = 4;
                }
                Image img = Image.createImage(statusIconSheet,
                                            0,
                                            (imageIndex << 4),
                                            16,
                                            16,
                                            Sprite.TRANS_NONE);
                otherIMList.addItemWithImage(oimAcc.username,img,"strType");
            }
            otherIMList.addItem(new MenuItem ("LoginOIM","Login"));
            otherIMList.addItem(new MenuItem ("AddOIM","Add New Registration"));
            otherIMList.addItem(new MenuItem ("EditOIM","Edit IM"));
            otherIMList.addItem(new MenuItem ("DelOIM","Delete IM"));
            otherIMList.addItem(new MenuItem ("Close","Close"));

            canvasManager.addItem("OtherIMList",otherIMList,true,true);  
        }
        else
        {
            canvasManager.showItem("OtherIMList");
        }
    }
    /**
     * Single-field search form; the submitted text becomes the CHAT|SEARCH command.
     */
    public final void showSearchChatRoom()
    {
        if(!canvasManager.hasItem("SearchChatRoom"))
        {   
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen searchForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            searchForm.caption = "Search Room"; 
            searchForm.formTitle = canvasManager.getMenu().label;
            searchForm.icon     = ImageCache.getInstance().loadImage("roomlist",false,true);
            
            searchForm.addTextField("search for chat room",
                                    "",
                                    TextField.ANY,
                                    "Search for chat rooms",
                                    true);

            searchForm.addItem(new LabelButton("search","Search"));

            canvasManager.addItem("SearchChatRoom",searchForm,true,true);        
            
        }
        else
        {
            canvasManager.showItem("SearchChatRoom"); 
        }
        
    }
    /**
     * Item order is fixed for the submit handler: room name at 0, password checkbox at 1, password
     * at 2.
     */
    public final void showCreateRoom()
    {
       
        if(!canvasManager.hasItem("CreateRoom"))
        {   
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen createRoom = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            createRoom.caption = "Create Chat Room"; 
            createRoom.formTitle = "Create Chat Room";
            createRoom.icon     = ImageCache.getInstance().loadImage("roomlist",false,true);
            
            createRoom.addTextField("Room Name",
                                    "",
                                    TextField.ANY,
                                    "Desire chat room name",
                                    true);
            
            // The password field is read only when this checkbox is checked.
            createRoom.addCheckBox("pass",
                    "",
                    "Password Protected",
                    false);
            
            createRoom.addTextField("Password",
                                    "",
                                    TextField.PASSWORD,
                                    "Password for the room",
                                    true);
            
            createRoom.addItem(new LabelButton("create","Create"));

            canvasManager.addItem("CreateRoom",createRoom,true,true);        
            
        }
        else
        {
            canvasManager.showItem("CreateRoom"); 
        }

    }
    
    /**
     * Prefills the current alias; as with other cached forms, a later call keeps the text from the
     * first call.
     */
    public final void showChangeAlias(String alias)
    {
        if (!canvasManager.hasItem("ChgAliasCanvas"))
        {            
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen cng_alias = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            cng_alias.useRoundHeader = true;
            cng_alias.caption = "Change Alias"; 
            cng_alias.formTitle = canvasManager.getMenu().label;
            cng_alias.icon     = ImageCache.getInstance().loadImage("roomlist",false,true);
            
            cng_alias.addTextField("Change Alias",
                                    alias,
                                    TextField.ANY,
                                    "new chat room alias",
                                    true);
            
            cng_alias.addItem (new LabelButton ("change","Change"));
            
            canvasManager.addItem ("ChgAliasCanvas",cng_alias,true,true);
        }
        else
        {
            canvasManager.showItem("ChgAliasCanvas");
        } 
        
    }
    
    /**
     * Shows a photo with Open and Close buttons; the image element must stay at item index 0
     * because reuse replaces that slot and the submit handler reads the URL from its hint.
     */
    public final void showPhotoViewer(Image photo, String url)
    {
    	if(!canvasManager.hasItem("PhotoViewer")){
    		
    		 int canvasWidth  =   canvasManager.screenWidth - 20;
             int canvasHeight =  (canvasManager.screenHeight*80/100);
             int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
             int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;
             
    		 FormScreen viewer = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
    		 viewer.useRoundHeader = true;
    		 viewer.caption = "Photo Viewer";
    		 
    		 viewer.formTitle= "Photo Viewer";
             viewer.icon     = canvasManager.getMenu().image;
             
             // The image is right-aligned with a 2 pixel margin: x is the viewer's right edge
             // minus the photo width minus 2.
             ImageElement imgItem = new ImageElement(    viewer.x + viewer.width - photo.getWidth() - 2,
                     viewer.y + 2,
                     photo);
             
             // The hint stores the source URL so Open can pass it to dialog 17, which hands it to
             // platformRequest.
             imgItem.setHint(url);
     		viewer.addItem(imgItem);
     		viewer.addItem(new LabelButton("open","Open"));
    		viewer.addItem(new LabelButton("close","Close"));
    		
    		 canvasManager.addItem ("PhotoViewer",viewer,true,true);
    	}
    	
    	else
    	{
    		FormScreen viewer = (FormScreen) canvasManager.getItem("PhotoViewer");

	  	ImageElement imgItem = new ImageElement(	viewer.x + viewer.width - photo.getWidth() - 2,
	      		viewer.y + 2,
	      		photo);
	  	
	  	imgItem.setHint(url);
	  	
	  	viewer.items.setElementAt(imgItem,0);

    		canvasManager.showItem ("PhotoViewer");
    	}
    	
    }
    /**
     * The room id is kept in formTitle, and the submit handler sends it as the room of CHAT|JOIN;
     * a reused form keeps the room id of its first call.
     */
    public final void showChatRoomPassword(String groupID)
    {
        if (!canvasManager.hasItem("chgRoomPass"))
        {
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight) /2;
            
            FormScreen chagRoomPass = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            chagRoomPass.caption = "Chat Room Password";
            chagRoomPass.formTitle = groupID;
            chagRoomPass.icon = ImageCache.getInstance().loadImage("roomlist",false,true);

            chagRoomPass.addTextField("Chat Room's Password",
                                    "",
                                    TextField.ANY,
                                    "enter here the password for this chat room",
                                    true);
            chagRoomPass.addItem (new LabelButton ("change","Change"));
            
            canvasManager.addItem ("chgRoomPass",chagRoomPass,true,true);
        }
        else
        {
            canvasManager.showItem("chgRoomPass");
        }
    }
    

    /**
     * The To field shows display names separated by semicolons; the ids actually used come from
     * broadcastRecipients, filled by handleListSelection just before this call.
     */
    private void showBroadcast(String list)
    {
    	 if(!canvasManager.hasItem("broadCastMsg")){
         	int canvasWidth  =   canvasManager.screenWidth - 20;
         	int canvasHeight =  (canvasManager.screenHeight*80/100);
         	int topPos	   	 =  (canvasManager.screenHeight-canvasHeight)/2;
         	int leftPos      =  (canvasManager.screenWidth -canvasWidth) /2;
         	
         	FormScreen broadcast = new FormScreen(leftPos,topPos,canvasWidth,canvasHeight);
         	broadcast.caption = "Broadcast message";
         	
         	broadcast.formTitle = "Broadcast message";
         	broadcast.icon = canvasManager.getMenu().image;
         	
	        broadcast.addTextField("To",
	       		 				   list,
	       		 				   TextField.ANY,
	       		 				   "the receipients of broadcast msg separated by semicolon",
	       		 				   false
	       		 				);
         	
         	broadcast.addTextField("Message",
       		 				   "",
       		 				   TextField.ANY,
       		 				   "Your message",
       		 				   true
       		 				);
	         
	         broadcast.addItem(new LabelButton("send", "Send"));
	         
	         canvasManager.addItem ("broadCastMsg", broadcast,true,true);
    	 }
    	 else{
    		 canvasManager.showItem("broadCastMsg");
    	 }
    }
    /**
     * The argument is stored in filePath and sent as the first field of CHAT|SUBJ, while the text
     * field starts empty and supplies the new subject.
     */
    public final void showChangeSubject(String subject)
    {
        if (!canvasManager.hasItem("ChangeSubRoom"))
        {
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;
            
            FormScreen changeSubRoom = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            changeSubRoom.caption  = "Chat Room"; 
            changeSubRoom.formTitle = canvasManager.getMenu().label;
            changeSubRoom.icon     = ImageCache.getInstance().loadImage("roomlist",false,true);

            changeSubRoom.addTextField("Room Subject",
                                    "",
                                    TextField.ANY,
                                    "Change Chat Room Subject",
                                    true);
            changeSubRoom.addItem (new LabelButton ("change","Change"));
            
            changeSubRoom.filePath = subject;
            
            canvasManager.addItem ("ChangeSubRoom",changeSubRoom,true,true);
        }
        else
        {
            canvasManager.showItem("ChangeSubRoom");
        }
    }
    
    /**
     * Builds the room list with its long action menu and loads the rooms only on creation; later
     * calls just bring it forward.
     */
    public final void showRoomList()
    {
        ChatRoomListForm roomList = null;
        if (!canvasManager.hasItem("RoomListCanvas"))
        {

            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight = canvasManager.screenHeight-10;
            
            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 310 ? 310 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;

            
            roomList = new ChatRoomListForm(canvasLeft,canvasTop, newWidth,newHeight);
            roomList.caption = "Room List";
            roomList.icon    = ImageCache.getInstance().loadImage("roomlist",false,true);
            roomList.addItem (new MenuItem("join","Join Room"));
            roomList.addItem (new MenuItem("create","Create Room"));
            roomList.addItem (new MenuItem("search","Search"));
            roomList.addItem (new MenuItem("refresh","Refresh List"));
            roomList.addItem (new MenuItem("list","List Rooms"));
            roomList.addItem (new MenuItem("bookmark","Bookmark Room"));
            roomList.addItem (new MenuItem("roompage","View Room Page"));
            roomList.addItem (new MenuItem("refreshroom","Refresh Room"));          
            roomList.addItem (new MenuItem("change","Change alias"));
            roomList.addItem (new MenuItem("entranceMsg","Entrance Msg"));
            roomList.addItem (new MenuItem("togglefast","Toggle Fast Chat"));
            roomList.addItem (new MenuItem("roomicon","Toggle Room Icon"));
            roomList.addItem(new MenuItem("close","Close"));            
            roomList.loadRooms();
            
            roomList.leftSoftLabel  = "Options";
            roomList.rightSoftLabel = "Close";               
            
            canvasManager.addItem("RoomListCanvas",roomList,true,true);
        }
        else
        {
            roomList = (ChatRoomListForm) canvasManager.getItem("RoomListCanvas");
            canvasManager.showItem("RoomListCanvas");
        }
        roomList.startAnimation();
    }    
    
    /**
     * WidgetCanvas is also the name used by showWidgetDetails and showWidgetEditor, and the reuse
     * branch casts to this method's class, so the existing canvas has to be removed before
     * switching to another kind of widget screen.
     */
    public final void showWidget(String id)
    {
        WidgetCanvas widgetCanvas = null;
        if (!canvasManager.hasItem("WidgetCanvas"))
        {
            int canvasWidth  = canvasManager.screenWidth;
            int canvasHeight = canvasManager.screenHeight;

            int canvasX = (canvasManager.screenWidth  - canvasWidth ) / 2;
            int canvasY = (canvasManager.screenHeight - canvasHeight) / 2;
                        
            widgetCanvas= new WidgetCanvas(canvasX,canvasY, canvasWidth,canvasHeight);            
                        
            // Title falls back to the id when no WidgetInfo or title exists.
            WidgetInfo widgetInfo = findWidgetInfo(id);
            
            if (widgetInfo != null && widgetInfo.title != null)
            {
                widgetCanvas.caption = widgetInfo.title;
            }
            else
            {
                widgetCanvas.caption = id;
            }
            
            // Icon fallback chain: the widget's own icon, else the generic widget icon, else
            // toggleMenu if loading returned null; any icon taller than 35 pixels is replaced by
            // the generic one so it fits the header.
            if (widgetInfo != null && widgetInfo.iconName != null )
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage(widgetInfo.iconName,false,true);
            }
            else
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage("widget",false,true);
            }
           
            if (widgetCanvas.icon  == null)
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage("toggleMenu",false,true);
            }
            if (widgetCanvas.icon.getHeight() > 35)
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage("widget",false,true);
            }
            
            // The Options label appears only when the current text entry defines menu items.
            if (TextEntryManager.getInstance().getCurrentEntry().menuItems.size() > 0)
            {
                widgetCanvas.leftSoftLabel  = "Options";
            }
            else
            {
                widgetCanvas.leftSoftLabel  = "";
            }
            widgetCanvas.rightSoftLabel = "Close";
            
           canvasManager.addItem("WidgetCanvas",widgetCanvas,true,true);
            
            // The out-of-date alert is queued only when the canvas is first created.
            if (widgetInfo != null && widgetInfo.outOfDate)
            {
            	showAlert("", "Widget is out of date. Please update it.", 0);
            }
        }
        else
        {
            widgetCanvas = (WidgetCanvas) canvasManager.getItem("WidgetCanvas");
            canvasManager.showItem("WidgetCanvas");
        }
        widgetCanvas.startAnimation();
    }
    
    /**
     * Page-style widget screen sharing the WidgetCanvas name; bindPage runs on creation and again
     * on every reuse so the page reflects current data.
     */
    public final void showWidgetDetails(String id)
    {
        PageScreen widgetCanvas = null;
        if (!canvasManager.hasItem("WidgetCanvas"))
        {
            int canvasWidth  = canvasManager.screenWidth;
            int canvasHeight = canvasManager.screenHeight;

            int canvasX = (canvasManager.screenWidth  - canvasWidth ) / 2;
            int canvasY = (canvasManager.screenHeight - canvasHeight) / 2;
                        
            widgetCanvas= new PageScreen(canvasX,canvasY, canvasWidth,canvasHeight);            
                        
            WidgetInfo widgetInfo = findWidgetInfo(id);
            
            widgetCanvas.caption  = id;
            widgetCanvas.formTitle = id;
            
            if (widgetInfo != null && widgetInfo.iconName != null )
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage(widgetInfo.iconName,false,true);
            }
            else
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage("widget",false,true);
            }
           
            if (widgetCanvas.icon  == null)
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage("toggleMenu",false,true);
            }
            if (widgetCanvas.icon.getHeight() > 35)
            {
                widgetCanvas.icon = ImageCache.getInstance().loadImage("widget",false,true);
            }            
            
            widgetCanvas.bindPage();            
            
            if (TextEntryManager.getInstance().getCurrentEntry().menuItems.size() > 0)
            {
                widgetCanvas.leftSoftLabel  = "Options";
            }
            else
            {
                widgetCanvas.leftSoftLabel  = "";
            }
            widgetCanvas.rightSoftLabel = "Close";
            
            // Registration errors are printed and ignored; the code continues to the alert and
            // animation either way.
            try            
            {
                canvasManager.addItem("WidgetCanvas",widgetCanvas,true,true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            if (widgetInfo != null && widgetInfo.outOfDate)
            {
            	showAlert("", "Widget is out of date. Please update it.", 0);
            }
        }
        else
        {
            widgetCanvas = (PageScreen) canvasManager.getItem("WidgetCanvas");
            widgetCanvas.bindPage();
            canvasManager.showItem("WidgetCanvas");
        }
        widgetCanvas.startAnimation();
    }    

    /**
     * List-style widget editor sharing the WidgetCanvas name; on reuse loadEntries refreshes the
     * rows before showing.
     */
    public final void showWidgetEditor(String id)
    {
		ListPageScreen widgetCanvas = null;
		if (!canvasManager.hasItem("WidgetCanvas")) {
			int canvasWidth = canvasManager.screenWidth;
			int canvasHeight = canvasManager.screenHeight;

			int canvasX = (canvasManager.screenWidth - canvasWidth) / 2;
			int canvasY = (canvasManager.screenHeight - canvasHeight) / 2;

			WidgetInfo info = findWidgetInfo(id);
			String title = id;
			if(info != null){
				// The caption comes from info.title whenever WidgetInfo exists, even if that title
				// is null.
				title = info.title;
			}
			widgetCanvas = new ListPageScreen(canvasX, canvasY, canvasWidth,canvasHeight);
			widgetCanvas.multiLineText = false;
			widgetCanvas.caption = title;
			
			if (info != null && info.iconName != null) {
				widgetCanvas.icon = ImageCache.getInstance().loadImage(
						info.iconName, false, true);
			} 
			else {
				widgetCanvas.icon = ImageCache.getInstance().loadImage(
						"widget", false, true);
			}

			if (widgetCanvas.icon == null) {
				widgetCanvas.icon = ImageCache.getInstance().loadImage(
						"toggleMenu", false, true);
			}
			
			if (widgetCanvas.icon.getHeight() > 35) {
				widgetCanvas.icon = ImageCache.getInstance().loadImage(
						"widget", false, true);
			}

			if (TextEntryManager.getInstance().getCurrentEntry().menuItems.size() > 0) {
				widgetCanvas.leftSoftLabel = "Options";
			} else {
				widgetCanvas.leftSoftLabel = "";
			}
			widgetCanvas.rightSoftLabel = "Close";

			
			canvasManager.addItem("WidgetCanvas", widgetCanvas,
					true, true);
			
			if(info != null && info.outOfDate)
			{
				showAlert("", "Widget is out of date. Please update it.", 0);
			}
		} else {
			widgetCanvas = (ListPageScreen) canvasManager.getItem("WidgetCanvas");
			widgetCanvas.loadEntries();
			canvasManager.showItem("WidgetCanvas");
		}
		widgetCanvas.startAnimation();
    }
    
    /**
     * Widget list capped at 175 by 186: a 176 by 208 screen gives 171 by 197, reduced to 186,
     * centered at 2, 11.
     */
    public final void showWidgetList()
    {
        WidgetListScreen widgetList = null;
        if (!canvasManager.hasItem("WidgetListCanvas"))
        {
            int canvasWidth =  0;
            int canvasHeight = 0;
        
            canvasWidth  = canvasManager.screenWidth-5;
            canvasHeight = (canvasManager.screenHeight * 95/100);
            
            canvasWidth  = canvasWidth > 175 ? 175 : canvasWidth;
            canvasHeight = canvasHeight> 186 ? 186 : canvasHeight;
            
            int canvasX = (canvasManager.screenWidth  - canvasWidth ) / 2;
            int canvasY = (canvasManager.screenHeight - canvasHeight) / 2;
            
            widgetList = new WidgetListScreen(canvasX,canvasY, canvasWidth,canvasHeight);
            
            widgetList.icon  = ImageCache.getInstance().loadImage("widget",false,true);
            widgetList.initLayout();
            widgetList.caption = "Widget List";
            widgetList.addItem (new MenuItem ("launch","Launch"));
            widgetList.addItem (new MenuItem ("list","List Widgets"));
            widgetList.addItem (new MenuItem ("add","Add Widget"));
            widgetList.addItem (new MenuItem ("service","Set as Service"));            
            widgetList.addItem (new MenuItem ("update","Update"));
            widgetList.addItem (new MenuItem ("delete","Delete "));
            widgetList.addItem (new MenuItem ("close","Close"));
            widgetList.leftSoftLabel  = "Options";
            widgetList.rightSoftLabel = "Close";
            
            canvasManager.addItem("WidgetListCanvas",widgetList,true,true);
            
            // Asks the server for the default widgets only when connected, no downloads are queued
            // and no earlier request was made.
            if (imSession.isConnected() && pendingDownloads.size() == 0 && !widgetDefaultAdded)
            {
                widgetDefaultAdded = true;
                imSession.sendString("WIDGET|LISTDEFAULT|");
            }
            
            if (imSession.isConnected() && !widgetVersionsChecked)
            {   
                ParamList param;
                // One CHECKVER command per installed widget, sent only on the first connected
                // creation of this screen.
                for (int i=0; i < widgets.size();i++)
                {
                    param = (ParamList) widgets.elementAt(i);
                    imSession.sendString("WIDGET|CHECKVER|" + param.name + "|");
                }
                widgetVersionsChecked = true;
            }     
        }
        else
        {
            widgetList = (WidgetListScreen) canvasManager.getItem("WidgetListCanvas");
            canvasManager.showItem("WidgetListCanvas");
        }
        widgetList.startAnimation();
    }
    
    /**
     * Settings screen with six tab pages; only the history page has no heading, and the tab
     * contents beyond headings are filled elsewhere.
     */
    public final void showSettings()
    {
       SettingsCanvas settings = null;
       
       if (!canvasManager.hasItem("SettingCanvas"))
       {
           int newWidth  =  canvasManager.screenWidth-10;
           int newHeight = canvasManager.screenHeight-10;
           
           newWidth  = newWidth > 230 ? 230 : newWidth;
           newHeight = newHeight> 310 ? 310 : newHeight;
           
           int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
           int canvasTop = (canvasManager.screenHeight -newHeight)/2;
           
           settings = new SettingsCanvas(canvasLeft,canvasTop, newWidth, newHeight);           
           
           settings.icon = ImageCache.getInstance().loadImage("settings",false,true);
           settings.caption = "Settings";
           settings.addItem (new MenuItem ("close", "Close"));
           FormItemList accountSettings = new FormItemList(settings.width);
           accountSettings.addHeading("Account Settings",false);           
           settings.addScreen(accountSettings,"Account Settings");
           
           FormItemList alertSoundSettings = new FormItemList(settings.width);
           alertSoundSettings.addHeading("Alert & Sound Settings",false);
           settings.addScreen(alertSoundSettings,"Alerts & Sounds");
          
           FormItemList miscSettings = new FormItemList(settings.width);
           miscSettings.addHeading("Misc. Settings",false);
           settings.addScreen(miscSettings,"Misc. Settings");
               
           FormItemList historyManager = new FormItemList(settings.width);
           settings.addScreen(historyManager,"History Manager");
            
           FormItemList smileyManager = new FormItemList(settings.width);
           smileyManager.addHeading("Smiley Manager",false);
           settings.addScreen(smileyManager,"Smiley Manager");
           
           FormItemList statusManager = new FormItemList(settings.width);
           statusManager.addHeading("Status Manager",false);
           settings.addScreen(statusManager,"Status Manager");
           
           settings.leftSoftLabel  = "Options";
           settings.rightSoftLabel = "Close";           
           
           canvasManager.addItem("SettingCanvas",settings,true,true);
           
       }
       else
       {
           settings = (SettingsCanvas) canvasManager.getItem("SettingCanvas");
           canvasManager.showItem("SettingCanvas");    
       }
       
       settings.startAnimation ();
    }
    
    /**
     * History viewer with photo and chat tabs, each ending in a Save button; it is cached under
     * HistoryCanvas separately from the main settings screen.
     */
    public final void showHistorySettings(){
    	
    	SettingsCanvas settings = null;
    	
    	if(!canvasManager.hasItem("HistoryCanvas"))
    	{
    		int newWidth  =  canvasManager.screenWidth-10;
           int newHeight = canvasManager.screenHeight-10;
           
           newWidth  = newWidth > 230 ? 230 : newWidth;
           newHeight = newHeight> 310 ? 310 : newHeight;
           
           int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
           int canvasTop = (canvasManager.screenHeight -newHeight)/2;
           
           settings = new SettingsCanvas(canvasLeft,canvasTop, newWidth, newHeight);           
           settings.caption = "History Viewer";
           
           
           settings.icon = ImageCache.getInstance().loadImage("theme",false,true);
           
           settings.addItem (new MenuItem ("close", "Close"));
           
           FormItemList photoHistSettings = new FormItemList(settings.width);
           photoHistSettings.addHeading("Photo Shared History",false);
           photoHistSettings.addItem(new LabelButton("save", "Save"));
           settings.addScreen(photoHistSettings,"Photo Shared History");
           
           FormItemList chatHistSettings = new FormItemList(settings.width);
           chatHistSettings.addHeading("Chat History",false);
           chatHistSettings.addItem(new LabelButton("save", "Save"));
           settings.addScreen(chatHistSettings,"Chat History");
              
           settings.leftSoftLabel  = "Options";
           settings.rightSoftLabel = "Close";              
           
           canvasManager.addItem("HistoryCanvas",settings,true,true);
    	}
    	else{
    		settings = (SettingsCanvas) canvasManager.getItem("HistoryCanvas");
    		canvasManager.showItem("HistoryCanvas");
    	}
    	
    	settings.startAnimation();
    }

    /**
     * Presence list: five fixed states, a Custom Status entry with value 1, then one entry per
     * stored custom status parsed from "status|text".
     */
    public final void showStatusCanvas()
    {
        StatusList statusCanvas = null;
        if (!canvasManager.hasItem("StatusCanvas"))
        {   
            int newWidth  =  canvasManager.screenWidth-10;
            int newHeight =  canvasManager.screenHeight-10;

            newWidth   = newWidth > 230 ? 230 : newWidth;
            newHeight  = newHeight> 310 ? 310 : newHeight;
            
            int canvasLeft= (canvasManager.screenWidth - newWidth )/2;
            int canvasTop = (canvasManager.screenHeight -newHeight)/2;
            
            
            statusCanvas = new StatusList(canvasLeft,canvasTop, newWidth, newHeight);
            statusCanvas.icon = ImageCache.getInstance().loadImage("presence",false,true);
            statusCanvas.addItem   (1, "Available",TrafficStatusCanvas.createIcon(1),0);
            statusCanvas.addItem   (2, "Chat",TrafficStatusCanvas.createIcon(2),0);
            statusCanvas.addItem   (3, "Away",TrafficStatusCanvas.createIcon(3),0);                                    
            statusCanvas.addItem   (4, "Do not Disturb",TrafficStatusCanvas.createIcon(4),0);
            statusCanvas.addItem   (5, "Invisible",TrafficStatusCanvas.createIcon(5),0);
            statusCanvas.addItem   (1, "Custom Status",TrafficStatusCanvas.createIcon(0),0);            
            statusCanvas.caption = "Presence";
            
            Sprite      sprite;
            int length = customStatuses.size(); 
            
            int  currStatus;
            String currEntry;
            String dispText;
            
            for (int i=0; i < length; i++)
            {
                currEntry  = (String) customStatuses.elementAt(i);
                // The number before the first "|" is the presence value and everything after it is
                // the text, so a text containing "|" stays whole.
                currStatus = Integer.parseInt(currEntry.substring(0,currEntry.indexOf("|")));
                dispText   = currEntry.substring(currEntry.indexOf("|")+1);
                
                PresenceIcons presIcons = PresenceIcons.getInstance();
                // Looks up a status-pack sprite by lowercase text; without one, the shared default
                // sprite is set to the status frame.
                sprite = StatusRegistry.getInstance().findSprite(dispText.toLowerCase());
                if (sprite == null)
                {
                    sprite = presIcons.defaultIcon;
                    presIcons.defaultIcon.setFrame(currStatus);
                }                    
                // The frame is read at the moment of adding, so later setFrame calls on the shared
                // default sprite do not change entries already added.
                statusCanvas.addItem(currStatus,dispText,sprite,sprite.getFrame());
            }                          
            
            statusCanvas.addItem(new MenuItem ("CustomStatus","Custom Status"));
            statusCanvas.addItem(new MenuItem ("EditStatus","Edit Status"));
            statusCanvas.addItem(new MenuItem ("DelStatus","Delete Status"));
            statusCanvas.addItem(new MenuItem ("Close","Close"));
            
            statusCanvas.leftSoftLabel  = "Options";
            statusCanvas.rightSoftLabel = "Close";
            
            canvasManager.addItem("StatusCanvas",statusCanvas,true,true);
        }
        else
        {
            statusCanvas = (StatusList) canvasManager.getItem("StatusCanvas");
            canvasManager.showItem("StatusCanvas");
        }
        statusCanvas.startAnimation();
    }
    
    
    /**
     * Full-screen chat room view with its room actions; created once and reused like the other
     * screens.
     */
    public final void showChatRoom()
    {
        ChatRoomCanvas chatRoomCanvas = null; 
        if (!canvasManager.hasItem("ChatRoomCanvas"))
        {
            int canvasWidth = canvasManager.screenWidth;
            int canvasHeight= canvasManager.screenHeight;
            
            int canvasY = (canvasManager.screenHeight - canvasHeight)/2;
            chatRoomCanvas = new ChatRoomCanvas(2,canvasY,canvasWidth,canvasHeight);
            chatRoomCanvas.caption = "Chat Room";
            chatRoomCanvas.icon    = ImageCache.getInstance().loadImage("roomlist",false,true);
            chatRoomCanvas.addItem(new MenuItem ("chat","Chat"));
            chatRoomCanvas.addItem(new MenuItem ("invite","Invite"));
            chatRoomCanvas.addItem(new MenuItem ("viewMem","View Chat Members"));
            chatRoomCanvas.addItem(new MenuItem ("roompage","View Room Page"));
            chatRoomCanvas.addItem(new MenuItem ("subject","Change Subject"));
            chatRoomCanvas.addItem(new MenuItem("conv","Conversation"));
            chatRoomCanvas.addItem(new MenuItem ("close","Leave Room"));
            chatRoomCanvas.leftSoftLabel  = "Options";
            chatRoomCanvas.rightSoftLabel = "Back";
            canvasManager.addItem("ChatRoomCanvas",chatRoomCanvas,true,true);
        }
        else
        {
            chatRoomCanvas = (ChatRoomCanvas) canvasManager.getItem("ChatRoomCanvas");            
            canvasManager.showItem("ChatRoomCanvas");
        }
        chatRoomCanvas.startAnimation();
    }
    
    /**
     * One-field form; the submitted id is passed to getWidget and a Downloading status is shown.
     */
    public final void showAddWidget()
    {
    	if(!canvasManager.hasItem("AddWidget"))
    	{
    		
    		int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;	
            
            FormScreen addWidget = new FormScreen(canvasLeft,canvasTop,canvasWidth,canvasHeight);
            addWidget.caption = "Add Widget";
            
            addWidget.formTitle = "Add Widget";
            addWidget.icon = ImageCache.getInstance().loadImage("widget",false,true);
            addWidget.addTextField(	"Enter widget ID",
            		 				"",
            		 				TextField.ANY,
            		 				"Widget ID",
            		 				true);
            
            addWidget.addItem(new LabelButton("Add","Add"));
            
            canvasManager.addItem("AddWidget",addWidget,true,true);
            
    	}
    	
    	else{
    		canvasManager.showItem("AddWidget");
    	}
    }

    /**
     * Login form; it first removes the enrollment wizard so the two are not both registered.
     */
    public final void showLogin()
    {
        if (!canvasManager.hasItem("LoginCanvas"))
        {
        	canvasManager.removeItem("EnrollmentCanvas",true);
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            // Left and top are computed from the uncapped size, and the 230 by 310 cap then
            // applies only to width and height.
            canvasWidth  = canvasWidth > 230 ? 230 : canvasWidth;
            canvasHeight = canvasHeight> 310 ? 310 : canvasHeight;
            
            FormScreen loginForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            loginForm.caption = "Log in ";
            
            loginForm.formTitle = "log in";
            loginForm.icon     = ImageCache.getInstance().loadImage("login",false,true);
            
            loginForm.addTextField("UserName",
                                   imSession.mobileNumber,
                                   TextField.PHONENUMBER,
                                   "You will be log in to this number",
                                   false);
            // The stored password is prefilled only when automatic sign-in is on.
            String logPassword ="";
            if(autoLogin){
            	logPassword = password;
            }
            loginForm.addTextField("Password",
                                    logPassword,
                                    TextField.PASSWORD,
                                    "type your password here",
                                    true);
            // Focus starts on the password field; the submit handler reads number from item 0,
            // password from item 1 and the checkbox from item 2.
            loginForm.selectedIndex=1;
            loginForm.addCheckBox("autoLogin","","Sign in automatically",autoLogin);
            loginForm.addLink("btnlog","Login");
            loginForm.addLink("btnforogot","Forgot Password");
            canvasManager.addItem("LoginCanvas",loginForm,true,true);
            
        }
        else
        {
            canvasManager.showItem("LoginCanvas");
        }
    }
    
    /**
     * Single-field form whose request key is kept in filePath; on submit queryContact receives
     * that key and the typed value.
     */
    public final void showGenericForm(
                                 String 	label, 
                                 String 	title,
                                 String     reqKey,
                                 String     helpMsg)
    {
        if (!canvasManager.hasItem("GenericForm"))
        {
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen contactForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            contactForm.caption = title;
            
            contactForm.icon     = ImageCache.getInstance().loadImage("toggleMenu",false,true);
            contactForm.filePath = reqKey;// request key used when the form is submitted
            contactForm.formTitle = title;
            
            contactForm.addTextField(label,
                                     "", 
                                     TextField.ANY,
                                     helpMsg,
                                     true);   
            contactForm.addLink("btnSubmit","Submit");
            
            canvasManager.addItem("GenericForm",contactForm,true,true);
            
        }
        else
        {
            canvasManager.showItem("GenericForm");
        }
    }    

    /**
     * Server-driven question form; command, subcommand and input type are packed into filePath as
     * "command|sub|type|" so the submit handler can parse them back with DelimitedBuffer.
     */
    public final void showQueryForm(
            String  label,
            String  command,
            String  subCommand,
            String  inputType,
            int     constraints,
            String  hintChoices[])
    {

        if (!canvasManager.hasItem("QueryForm"))
        {
            int canvasWidth  =   canvasManager.screenWidth - 20;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;
        
            FormScreen queryForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            queryForm.caption = "Query";
            queryForm.icon    = ImageCache.getInstance().loadImage("presence",false,true);                
            queryForm.filePath= command+"|"+subCommand+"|"+inputType+"|";
            queryForm.formTitle = "Query:";
            
            // Only "text" and "dropdown" add an input; any other type, such as "yesno", gives a
            // form with just the Submit link. hintChoices is read only for dropdowns.
            if ("text".equals(inputType))
            {
                queryForm.addTextField(label,"",constraints,label,true);
            }   
            else
            if ("dropdown".equals(inputType))
            {
                ComboBox comboChoices = new ComboBox("Combo",label,"");
                comboChoices.setHint(label);
                
                for (int i=0; i < hintChoices.length; i++)
                {
                    comboChoices.addItem(hintChoices[i],hintChoices[i]);
                }
                comboChoices.selectedIndex=0;
                // repaint the combo
                comboChoices.refresh();
                queryForm.addItem(comboChoices);
            }

            queryForm.addLink("btnSubmit","Submit");
            
            canvasManager.addItem("QueryForm",queryForm,true,true);
            
        }
        else
        {
            canvasManager.showItem("QueryForm");
        }
    }       
    
    /**
     * type 0 opens the form for adding; any other type edits entry type - 6 of customStatuses, so
     * type 6 edits entry 0.
     */
    public final void showCustomStatusForm(int status, String message, int type)
    {
        if (!canvasManager.hasItem("CUSTOMSTAT"))
        {
            int canvasWidth  = canvasManager.screenWidth;
            int canvasHeight =  (canvasManager.screenHeight*80/100);
            int canvasTop    = (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   = (canvasManager.screenWidth -canvasWidth) /2;        
            
            FormScreen customStatusForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            if (type == 0)
            {
                customStatusForm.filePath="ADD";
            }
            else
            {
                customStatusForm.filePath="EDIT";
                customStatusForm.mode = type - 6;
            }
            customStatusForm.caption  = "Custom Status Form";
            customStatusForm.formTitle = canvasManager.getMenu().label;
            customStatusForm.icon     = ImageCache.getInstance().loadImage("presence",false,true);
            
            ComboBox statusCombo = new ComboBox("Combo","Status ","AVAILABLE");
            statusCombo.setHint("Set your status");
            statusCombo.addItem("1","AVAILABLE");
            statusCombo.addItem("2","CHAT");
            statusCombo.addItem("3","AWAY");
            statusCombo.addItem("4","DND");
            statusCombo.addItem("5","INVISIBLE");
            // Status values start at 1 and combo indexes at 0, so status 3 selects the third
            // entry.
            statusCombo.selectedIndex = status-1;
            
            // repaint the combo
            statusCombo.refresh();
        
            customStatusForm.addItem(statusCombo);
            
            customStatusForm.addTextField(  "Custom Status",
                                            message,
                                            TextField.ANY,
                                            "Enter custom status message",
                                            true);
            customStatusForm.addLink     ("btnChange","Change");
            
            canvasManager.addItem("CUSTOMSTAT",customStatusForm,true,true);      
        }
        else
        {
            canvasManager.showItem("CUSTOMSTAT");
        }   
    }
    
    /**
     * Read-only contact card; the avatar, or the cached default avatar, sits right-aligned 2
     * pixels from the top-right corner.
     */
    public final void showContactInfo(Contact cont)
    {
        if (!canvasManager.hasItem("ContactInfo"))
        {
            int canvasWidth  =  canvasManager.screenWidth;
            int canvasHeight =  (canvasManager.screenHeight * 80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen contactInfoForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            contactInfoForm.caption= "Contact's Info";
            contactInfoForm.formTitle = "Contact's Info";
            contactInfoForm.icon     = ImageCache.getInstance().loadImage("roster",false,true); 
            if (cont.avatar != null && showAvatar)
            {
                ImageElement avatar = new ImageElement    (               
                                            contactInfoForm.x + contactInfoForm.width - cont.avatar.getWidth() - 2,
                                            contactInfoForm.y + 2,
                                            cont.avatar);
                avatar.showBorder = false;
                contactInfoForm.addItem (avatar);
            }
            else
            {   
                // use the default avatar
                ImageCache cache = ImageCache.getInstance();
                Image image = cache.loadImage("avatar",false,true);
                ImageElement avatar = new ImageElement    (               
                                            contactInfoForm.x + contactInfoForm.width - image.getWidth() - 2,
                                            contactInfoForm.y + 2,
                                            image);
                avatar.showBorder = false;
                contactInfoForm.addItem (avatar);
            }                     

            String userIdOfContact = "- Hidden -";
            // Only subscription codes "2" and "3" show the real jid; any other code shows the
            // hidden placeholder.
            if (cont.subscriptionCode.equals("2") || cont.subscriptionCode.equals("3"))
            {
                userIdOfContact = cont.jid;
            }
            contactInfoForm.addTextField("User Id",
                                         userIdOfContact,
                                         TextField.ANY,
                                         "Contacts ID",
                                         false);
            contactInfoForm.addTextField("Nick",
                                         cont.getDisplayName(),
                                         TextField.ANY,
                                         "Nick",
                                         false);
            contactInfoForm.addTextField("Status Message",
                                        cont.statusText,
                                        TextField.ANY,
                                        "Contact's status message",
                                        false);
            contactInfoForm.addItem (new LabelButton("btnclose", "Close"));

            canvasManager.addItem("ContactInfo",contactInfoForm,true,true);      
        }
        else
        {
            canvasManager.showItem("ContactInfo");
        }   
    }
    
    /**
     * The submit handler reads the id from item 0 and the nickname from item 1 and rejects the
     * form when either is blank after trimming.
     */
    public final void showAddContact()
    {
        if (!canvasManager.hasItem("AddContact"))
        {
            int canvasWidth  =  canvasManager.screenWidth;
            int canvasHeight =  (canvasManager.screenHeight * 80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen addFriendForm = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            addFriendForm.caption = "Add New Contact";
            addFriendForm.formTitle = canvasManager.getMenu().label;
            addFriendForm.icon     = ImageCache.getInstance().loadImage("roster",false,true);            
            
            addFriendForm.addTextField("User Id",
                                       "",
                                       TextField.ANY,
                                       "Contact's phone number", 
                                       true);
            
            addFriendForm.addTextField("Nick",
                                       "", 
                                       TextField.ANY,
                                       "Nick",
                                       true);

           addFriendForm.addLink("btnclose","Add");
            
            canvasManager.addItem("AddContact",addFriendForm,true,true);          
        }
        else
        {
            canvasManager.showItem("AddContact");
        } 
    }    
    
    /**
     * Phone field plus Send and Close links; Send with an empty field shows an alert and keeps the
     * form open.
     */
    public final void showInviteFriend()
    {
        if (!canvasManager.hasItem("InvAFriend"))
        {
            int canvasWidth  =  canvasManager.screenWidth;
            int canvasHeight =  (canvasManager.screenHeight * 80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen inviteForm = new FormScreen(canvasLeft,canvasTop,canvasWidth, canvasHeight);
            inviteForm.caption = "Invite A Friend";

            inviteForm.formTitle = "Invite A Friend";
            inviteForm.icon     = ImageCache.getInstance().loadImage("roster",false,true);
            
            inviteForm.addTextField("Phone Number",
                                    "",
                                    TextField.PHONENUMBER, 
                                    "Invite your friend by entering his phonenumber.He will receive a download link for YehBA*",
                                    true);
            inviteForm.addLink("send", "Send");
            inviteForm.addLink("close", "Close");
            
            canvasManager.addItem("InvAFriend",inviteForm,true,true);
            
        }
        else
        {
            canvasManager.showItem("InvAFriend");
        }
        
    }

    /**
     * The real jid is attached with addMessage before the fields, and the submit handler reads the
     * id with getValue(0) rather than from the visible field, which may show the hidden
     * placeholder.
     */
    public final void showEditContact(Contact cont)
    {
        if (!canvasManager.hasItem("EditContact"))
        {
            int canvasWidth  =  canvasManager.screenWidth;
            int canvasHeight =  (canvasManager.screenHeight * 80/100);
            int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;
            int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;

            FormScreen    editFriend = new FormScreen (canvasLeft,canvasTop,canvasWidth,canvasHeight);
            editFriend.caption = "Edit Contact's Info";
            
            editFriend.formTitle = canvasManager.getMenu().label;
            editFriend.icon     = ImageCache.getInstance().loadImage("roster",false,true);
            
            String info = "- Hidden -";
            if (cont.subscriptionCode.equals("2") || cont.subscriptionCode.equals("3"))
            {
                info = cont.jid;
            }
            
            editFriend.addMessage(cont.jid);
            editFriend.addTextField("User Id",
                                    info,
                                    TextField.ANY,
                                    "Contacts ID",
                                    false);
            editFriend.addTextField("Nick",
                                    cont.getDisplayName(),
                                    TextField.ANY,
                                    "enter new nickname here",
                                    true);
             editFriend.addLink("btnclose","Save");
            
             canvasManager.addItem("EditContact",editFriend,true,true);          
        }
        else
        {
            canvasManager.showItem("EditContact");
        }        
    }
    
    /**
     * Roster screen with nested menus: Communicate holds chat, call, photo sharing and a BroadCast
     * submenu, and Manage Contact holds the per-contact actions.
     */
    public final void showRosterCanvas()
    {
        RosterCanvas rosterCanvas = null;
        if (!canvasManager.hasItem("RosterCanvas2"))
        {
            int canvasHeight = canvasManager.screenHeight;
            int canvasWidth  = canvasManager.screenWidth;
            
            rosterCanvas = new RosterCanvas(0,0,canvasWidth,canvasHeight);
            
            rosterCanvas.caption = "Contacts";
            rosterCanvas.icon    = ImageCache.getInstance().loadImage("roster",false,true);
          
            MenuItem smsYm = new MenuItem ("Com","Communicate");
            smsYm.addSubItem (new MenuItem ("Chat","Chat"));
            smsYm.addSubItem (new MenuItem ("Call","Call"));
            smsYm.addSubItem (new MenuItem ("SharePhoto","Share a Photo"));
            MenuItem broadCast = new MenuItem ("broad","BroadCast");
            broadCast.addSubItem (new MenuItem ("contacts","Contacts"));
            broadCast.addSubItem (new MenuItem ("group","Groups"));
            smsYm.addSubItem (broadCast);
            
            //add the communicate menu item to roster canvas menu
            rosterCanvas.addItem (smsYm);
            rosterCanvas.addItem (new MenuItem ("mnuStatus","My Status"));
            rosterCanvas.addItem (new MenuItem ("mnuInvite","Invite a friend"));
            MenuItem addContact = new MenuItem ("mnuAddContact","Add Contact");
            MenuItem manCon = new MenuItem("mnuManage","Manage Contact");
            
            manCon.addSubItem (new MenuItem("contactInfo", "Contact Info"));
            manCon.addSubItem (new MenuItem("contactTrust","Show My #"));
            manCon.addSubItem (new MenuItem("contactEdit","Edit Contact"));
            manCon.addSubItem (new MenuItem("contactIgnore","Ignore Contact"));
            manCon.addSubItem (new MenuItem("contactDel","Delete Contact"));
            manCon.addSubItem(new MenuItem("manageGroup","Manage Group"));
            
            manCon.addSubItem (new MenuItem("refresh", "Fetch Avatar"));
            
            rosterCanvas.addItem (addContact);
            rosterCanvas.addItem (manCon);
            
            rosterCanvas.addItem (new MenuItem ("ignorelist","Ignore list"));
            rosterCanvas.addItem (new MenuItem ("close","Close"));
            rosterCanvas.leftSoftLabel  = "Options";
            rosterCanvas.rightSoftLabel = "Close";
            canvasManager.addItem("RosterCanvas2",rosterCanvas,true,true);
        }
        else
        {
            rosterCanvas = (RosterCanvas) canvasManager.getItem("RosterCanvas2");
            canvasManager.showItem("RosterCanvas2");
        }
        rosterCanvas.startAnimation();
    }
    /**
     * The file browser is offered only when the FileConnection property exists; otherwise an alert
     * is queued. The mode is kept in currentPath and sets what the chosen file is used for.
     */
    public final void showFileList(String mode)
    {
        // the FileConnection API is available only when this property is set
        boolean file  = (System.getProperty ("microedition.io.file.FileConnection.version") != null);
        
        if(file)
        {
            FileBrowserList fileList = null;
            if(!canvasManager.hasItem("FileListCanvas"))
            {
                int canvasWidth  =  canvasManager.screenWidth - 18;
                int canvasHeight =  canvasManager.screenHeight- 18;
                
                int canvasLeft   =  (canvasManager.screenWidth -canvasWidth) /2;
                int canvasTop    =  (canvasManager.screenHeight-canvasHeight)/2;

                fileList = new FileBrowserList(canvasLeft,canvasTop,canvasWidth,canvasHeight);
                fileList.icon    = canvasManager.getMenu().image;
                
                fileList.currentPath = mode;//using it as the mode as well
                
                fileList.leftSoftLabel  = "Options";
                fileList.rightSoftLabel = "Close";
                canvasManager.addItem("FileListCanvas",fileList,true,true);
                
            }
            else
            {
                fileList = (FileBrowserList) canvasManager.getItem("FileListCanvas");
                
                canvasManager.showItem("FileListCanvas");
            }
            fileList.startAnimation();
        }
        else
        {
           showAlert("", "Your phone doesnt have support for viewing the file list", 0);
        }
    }    

    /**
     * Stops the main canvas loop before handing the display to a native Displayable;
     * enterFullScreen restarts it.
     */
    public final void showScreen(Displayable item)
    {
        mainCanvas.stop();
        Display.getDisplay(midlet).setCurrent(item);
    }

    public final void redraw()
    {
    	canvasManager.setCanvasMode(1);
    }    

    /**
     * Updates presence and persists it under "presence" so initialize restores it at the next
     * start.
     */
    public final void setPresence(int presStatus)
    {
        this.presence = presStatus;
        
        // remember current presence
        RecordStoreCache.getInstance().writeRecord(
                    "mainSettings",
                    "presence",
                    String.valueOf(presStatus).getBytes(),
                    'N');
    }
    
    /**
     * Returns from a native screen: rebinds the display, goes full screen, restarts the loop and
     * re-enables input.
     */
    public final void enterFullScreen()    
    {
        mainCanvas.setDisplay(Display.getDisplay(midlet));
        
        mainCanvas.setFullScreenMode(true);
        mainCanvas.start();
        mainCanvas.inputEnabled = true;
    }
    
    /**
     * Startup sequence: detect the platform, create the main canvas, register packet listeners,
     * show the splash screen, then load every stored setting and list before marking the
     * controller ready.
     */
    public final void initialize()
    {
        platform = System.getProperty("microedition.platform");
        if (platform == null)
        {
            platform = "";
        }
        
        // A generic "j2me" platform string is replaced by device.model when available so platform
        // checks such as the prefix test in minimizeApp see a device name.
        if (platform.equals("j2me"))
        {
            String modelName = System.getProperty("device.model");
            if (modelName != null)
            {
                  platform = modelName;
            }
        }

        mainCanvas = new MainCanvas();
        mainCanvas.setFullScreenMode(true);
        
        mainCanvas.setDisplay(Display.getDisplay(midlet));

	  // Incoming events are handled by these five listeners, registered before any connection can
	  // be opened.
	  EventDispatcher.getInstance().addListener(new WidgetPacketHandler());
	  EventDispatcher.getInstance().addListener(new RosterInterceptor());
	  EventDispatcher.getInstance().addListener(new ChatCommandHandler());
	  EventDispatcher.getInstance().addListener(new ServerMessageHandler());
      EventDispatcher.getInstance().addListener(new ContentDownloadHandler());
      canvasManager.showClock = false;

      int width  = mainCanvas.getWidth();
      int height = mainCanvas.getHeight();

      SplashScreen splashCanvas = new SplashScreen(0,0,width,height);
      canvasManager.addItem("SplashCanvas",splashCanvas,true,true);
      mainCanvas.start();
      
      // REMEMBER PASSWORD AND NUMBER
      RecordStoreCache.getInstance();
      // mainSettings stays open across all the load helpers below and is closed once after chat
      // history settings are read.
      RecordStore mainRs= RecordStoreCache.openStore("mainSettings");
      
      imSession.controller    = this;
      imSession.mobileNumber= RecordStoreCache.getInstance().readString("mainSettings","mobileNumber","",mainRs);
      password             = RecordStoreCache.getInstance().readString("mainSettings","password","",mainRs);
      imSession.alias  = RecordStoreCache.getInstance().readString("mainSettings","alias","",mainRs);
      // Stored numeric values are parsed without a guard, so a non-numeric enrollStatus, presence
      // or keepAlive value makes initialize throw.
      enrollStatus         = Short.parseShort(RecordStoreCache.getInstance().readString("mainSettings","enrollStatus","0",mainRs)); 
      presence             = Integer.parseInt(RecordStoreCache.getInstance().readString("mainSettings","presence","1",mainRs));
      customStatus         = RecordStoreCache.getInstance().readString("mainSettings","customStatusMsg","",mainRs);
      String rememberValue = RecordStoreCache.getInstance().readString("mainSettings","rememberPassword","false",mainRs);
      imSession.vibrateLevel       = RecordStoreCache.getInstance().readString("mainSettings","vibrateLevel","3",mainRs);
      imSession.volumeLevel      = RecordStoreCache.getInstance().readString("mainSettings","volumeLevel","3",mainRs);
      imSession.keepAliveMinutes = Integer.parseInt(RecordStoreCache.getInstance().readString("mainSettings","keepAlive","2",mainRs));
      imSession.blogAlias     = RecordStoreCache.getInstance().readString("mainSettings","blogAlias","",mainRs);
      selectedTheme        = RecordStoreCache.getInstance().readString("mainSettings","themeSelected","default",mainRs);

      if (rememberValue.equals("true"))
      {
          autoLogin = true;
      }
      
      String lockValue= RecordStoreCache.getInstance().readString("mainSettings","systemLock","false",mainRs);
      
      canvasManager.keyLockEnabled = false;
      
      if (lockValue.equals("true"))
      {
          canvasManager.keyLockEnabled = true;
      }
      
      String showAvatar = RecordStoreCache.getInstance().readString("mainSettings","showAvatar","true",mainRs);
      
      if (showAvatar.equals("false"))
      {
          this.showAvatar = false;
      }      
      
      
      String showClock = RecordStoreCache.getInstance().readString("mainSettings","showClock","false",mainRs);
      
      if (showClock.equals("true"))
      {
          canvasManager.showClock = true;
      }
      else
      {
          canvasManager.showClock = false;
      }
      
      String bIconStyle = RecordStoreCache.getInstance().readString("mainSettings"
				  ,"menuItemStyle"
				  ,"false"
				  ,mainRs);

     if (bIconStyle.equals("true"))
     {
         menuItemStyle = true;
     }
     else
     {
         menuItemStyle = false;
     }
      
     // Default "0|" means a count of zero; otherwise the count is followed by that many numbers.
     String registerData = RecordStoreCache.getInstance().readString("mainSettings","registerNum","0|",mainRs);
      
     DelimitedBuffer dataStore = new DelimitedBuffer();
     dataStore.setData(registerData.getBytes());
     registerNumbers = new Vector ();
     int length = Integer.parseInt(dataStore.readString());
     
     for (int i = 0;i < length;i++)
     {
         String register = dataStore.readString();
        
         registerNumbers.addElement (register);
     }
      
      loadCustomStatuses(mainRs);
      
      // loadImList creates its own vector as well, so this one is replaced immediately.
      imAccounts = new Vector();
      loadImList(mainRs);
      loadingStatus = "Loading Photo History ...";
      loadPhotoHistory(mainRs);
      
      loadingStatus = "Loading Widgets ...";
      loadWidgetProps(mainRs);
      loadWidgetList(mainRs);
      
      loadingStatus = "Loading Ignore List";
      loadIgnoreList(mainRs);
      
      loadingStatus = "Loading Bookmarks ...";
      loadBookmarks(mainRs);
      
      loadingStatus = "Loading Chatroom Settings ...";
      String roomIconData = RecordStoreCache.getInstance().readString("mainSettings","visibleRoomIcon","true",mainRs);
      String fastChatData = RecordStoreCache.getInstance().readString("mainSettings","fastChat","true",mainRs);
      
      if (roomIconData.equals("true"))
      {
          visibleRoomIcon = true;
      }
      if (fastChatData.equals("true"))
      {
          fastChat = true;
      }
      
      loadingStatus = "Loading History ...";
      loadChatHistory(mainRs);
      loadingStatus = "Loading Settings ...";
      loadHistorySettings(mainRs);
      
      try
      {
          mainRs.closeRecordStore();
      }
      catch (Exception e)
      {
          e.printStackTrace();
      } 
      
      loadingStatus = "Loading Avatars ...";

      try
      {
          // Failures here are printed and leave avatarData null, which resizeAvatar would then
          // dereference.
          avatarData = RecordStoreCache.getInstance().readAllRecords("AvatarRegistry");
      }
      catch (InvalidRecordIDException e)
      {
          e.printStackTrace();
       }
      catch (RecordStoreNotOpenException e)
      {
          e.printStackTrace();
      }
      catch (RecordStoreException e)
      {
          e.printStackTrace();
      }
      
      byte [] img = RecordStoreCache.getInstance().readRecord("FileSystem","avatar/myavatar",true);

      try
      {
          if (img != null)
          {
              Image avatar = Image.createImage(new ByteArrayInputStream(img));
              // Own avatar size is 13 percent of the screen height: 208 gives 27, so the image is
              // scaled to 27 by 27; 320 gives 41, so the original image is kept.
              int useableWidth  = (canvasManager.screenHeight*13)/100;

              if(useableWidth < 40)
              {
                  myAvatar  = GraphicsUtil.scaleImage(avatar,useableWidth,useableWidth);
              }
              else
              {
                  myAvatar = avatar;
              }
          }
      }
      catch (IOException ioe)
      {
          ioe.printStackTrace();
      }

      loadingStatus = "Loading Properties ...";
      loadProperties();
      
      loadingStatus = "Loading Smiley Lists ...";
      getEmoticonList();
      loadingStatus = "Checking for Errors ...";
      loadingStatus = "Done!";
      String errorMsg = "";


      // If the error flag record reads "true", its message is read and the flag is written back as
      // "false" so it is handled once.
      byte [] errorPara = RecordStoreCache.getInstance().readRecord("ErrorDB","ERROR_FOUND",true);

      if(errorPara != null)
      {
          String error = new String (errorPara);
          if(error.equals("true"))
          {
              byte[] err = RecordStoreCache.getInstance().readRecord("ErrorDB","ERROR_MSG",true);
              
              errorMsg = new String(err);
              
              RecordStoreCache.getInstance().writeRecord("ErrorDB","ERROR_FOUND","false".getBytes(),'S');
          }
      }

      // Set last, after every load step has finished.
      ready = true;

  }
    
    /**
     * Adds the number and rewrites the whole list as "count|n1|n2|", the format initialize parses.
     */
    private void addRegisteredNumber (String number)
    {
        registerNumbers.addElement (number);
        
        StringBuffer entries = new StringBuffer();
        int length = registerNumbers.size ();
        
        entries.append(length);
        entries.append('|');
        
        for (int i = 0; i < length; i++)
        {
           String item = (String) registerNumbers.elementAt (i);
           
           entries.append (item);
           entries.append ('|');           
        }
        
        RecordStoreCache.getInstance().writeRecord("mainSettings","registerNum",entries.toString().getBytes(),'S');
    }  
    
   /**
    * Numbers already in the list are skipped without sending anything.
    */
   public final void registerNumber (String number)
   {
       // only a limited number of registration attempts is allowed
       if (registerNumbers.size () <= 5)
       {
           // check if the number is registered already
           if (!registerNumbers.contains (number))
           {
               imSession.sendString("YMV|REGISTER|"+number+"|");
               addRegisteredNumber (number);
           }
       }
       else
       {
           showAlert("", "You have exceeded the number of times allowed to change to a new unregistered number. You will have to reinstall YehBA* !",0);
       }
   }

    /**
     * Dialog id 1 leads to connect in handleDialogAction and id 5 to the enrollment wizard;
     * enrollStatus 2 matches no case and shows nothing.
     */
    public final void promptEnrollment()
    {
        if(enrollStatus >= 4)
        {
            if(imSession.wasConnected)
            {
                showAlert("DIALOG","You are already connected!",0);
            }
            else
            {
                showDialog(1,"Log in now as "+imSession.mobileNumber+" ?","",1);
            }
        }
        else
        switch(enrollStatus)
        {
        case 0:
        {
              showDialog(1,"Welcome! Would you like to enter your mobile number now?","",5);
              break;
        }
        case 1:
        {
        	showDialog(1,"(Continue) Step 2: Please choose the method you would like to use in verifying your mobile number.","",5);
              break;
        }
        case 3:
        {
			showDialog(1,"(Continue) Step 3: Enroll your account","",5);
              break;
        }
        }
    }      
    
     /**
      * Marks the app as foreground, adds the presence indicator and helper overlay, builds the
      * chosen menu style, appends widget menu entries and then may prompt for enrollment.
      */
     public final void showMainMenu()
    {
        inForeground = true;

        TrafficStatusCanvas presence = new TrafficStatusCanvas(
            canvasManager.screenWidth-45,-2,20,20);
        canvasManager.addItem("TopLogoCanvas",presence,false,false);

        HelperDialogCanvas helper = new HelperDialogCanvas(0,0,0,0);         
        canvasManager.addItem("HelperDialogCanvas", helper,false,false);
  
        if (!menuItemStyle)
        {       
            // The vertical menu is 44 by 168 on the right edge; with a 208 pixel screen its top is
            // (208 - 158) / 2 - 10 = 15.
            MenuCanvas menu = new MenuCanvas(
                                  canvasManager.screenWidth-44,
                                  ((canvasManager.screenHeight-158)/2)-10,
                                  44,168);

            // Screens 168 pixels high or less get a 113 pixel menu: at 160 pixels the top is (160
            // - 113 + 10) / 2 = 28, and selection starts on index 1.
            if(canvasManager.screenHeight <= 168)
            {
                menu.setSize(44,113);
                menu.setPosition(canvasManager.screenWidth-44,(canvasManager.screenHeight-113+ 10)/2);
                menu.selectedIndex = 1;
                menu.targetIndex = 1;
            }
            menu.caption = "Menu";
            canvasManager.addItem("MenuCanvas",menu,true,true);
            
            canvasManager.showItem("MenuCanvas");
        }
        else
        {
            // The grid menu fills the lower 60 percent of the screen and, unlike the vertical
            // menu, is created only once.
            if (!canvasManager.hasItem("MenuCanvas"))
            {             
                int canvasWidth = canvasManager.screenWidth;
                int canvasHeight= (canvasManager.screenHeight*60/100);
                
                int canvasTop = canvasManager.screenHeight - canvasHeight;
                int canvasLeft = (canvasManager.screenWidth - canvasWidth)/2;
                
                GridMenuCanvas gridMenuCanvas = new GridMenuCanvas (canvasLeft,canvasTop,canvasWidth,canvasHeight);
                gridMenuCanvas.caption = "Menu";
                canvasManager.addItem("MenuCanvas",gridMenuCanvas,true,true);
            }
            else
            {
                canvasManager.showItem("MenuCanvas");
            }
            
        }
        // Called with false, so enabled widget entries are appended to whatever menuItems already
        // holds.
        refreshWidgetMenu(false);
        
        if (showLoginPrompt)
        {
            promptEnrollment();
        }        
    }

    /**
     * Appends one menu item per enabled widget, falling back to the toggleMenu icon when the
     * widget icon is missing; reload first rebuilds the built-in items.
     */
    public final void refreshWidgetMenu(boolean reload){
        
        if (reload)
        {
            loadMenuItems();
        }
        
        int totalItems = widgetProps.size();
        WidgetInfo info;
        MenuItem item;
        Image icon=null;

        for (int i=0; i < totalItems;i++)
        {
            info = (WidgetInfo)widgetProps.elementAt(i);
            
            if (info.enabled)
            {
                icon = ImageCache.getInstance().loadImage(info.iconName,false,true);
                if (icon == null)
                {
                    icon = ImageCache.getInstance().loadImage("toggleMenu",false,true);
                }
            

                item = new MenuItem(100,info.id,icon,info.description);            
                menuItems.addElement(item);
            }
        }        
                
    }
       
    
    /**
     * Adds a 25 pixel bar at the bottom only when none exists and the text is not null; an
     * existing bar keeps its text.
     */
    public final void showLowerOption(String lowerstring)
    {
    	if (!canvasManager.itemsByName.containsKey("LowerOptionCanvas") && null != lowerstring)
    	{
	    	ToastBar bottomBar = new ToastBar(0, canvasManager.screenHeight-25, canvasManager.screenWidth, 25);
	        bottomBar.setText(lowerstring);
	        canvasManager.addItem("LowerOptionCanvas",bottomBar,false,false);
    	}
    }

    public final void showStatusMessage(String message)
    {
        canvasManager.statusText = message;
        canvasManager.setCanvasMode(3);
    }  
    
    public final void showAlert(String title, String message, int color){
    	
    	canvasManager.queueMessage(title, message, color, null);
    }
    
    /**
     * The numeric id goes into the title slot as a string and the dialog type into the color slot;
     * the ids used here match the case labels of handleDialogAction and handleDialogResult.
     */
    public final void showDialog(
            int dialogType,
            String text,
            String extra,
            int id)
    {
        canvasManager.queueMessage(String.valueOf(id), text, dialogType, extra);
    }
    
    public final void showCustomDialog(String text,String tickerType,String textColor,String backColor,String count)
    {
        canvasManager.addTicker(text, tickerType, textColor, backColor, count);
    }
    
    /**
     * Sums the unread counts, stored as strings per conversation; with exactly one unread
     * conversation the ticker shows that contact's name, otherwise an empty name with the total.
     */
    public final void updateChatTicker()
    {
        String alias = "";
        MessageStore store = MessageStore.getInstance();
        int unreadTotal = 0;
        
        Enumeration keys = store.unreadCounts.keys();
        
        while(keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            unreadTotal   += Integer.parseInt((String) store.unreadCounts.get(key));
        }
        
        if (unreadTotal > 0)
        {
            if(MessageStore.getInstance().unreadCounts.size() == 1)
            {
                String key = (String) MessageStore.getInstance().unreadCounts.keys().nextElement();
                Contact contact= RosterStore.getInstance().getContact(key);
                alias = contact.nickname;
                if (alias.length() == 0)
                {
                    // Contacts without a nickname show the part of the jid before "@", so
                    // "bob@host" shows "bob"; a jid without "@" leaves the name empty.
                    int atpos = contact.jid.indexOf("@");
                    if (atpos != -1)
                    {
                        alias = contact.jid.substring (0,atpos);
                    }
                }
            }
            showCustomDialog(
                    alias,
                    "chatTicker",
                    "0xFFFFFF",
                    "0x00000",
                    String.valueOf(unreadTotal));  
        }
        else
        {
            // With nothing unread every chat ticker is removed.
            GraphicsManager.getInstance().chatTickers.removeAllElements();
        }
        
    }

    /**
     * Shows a status message and connects with the host and port the connection already holds.
     */
    public final void connect()
    {
        showStatusMessage("Connecting....");
        if (this.imSession == null)
        {
            this.imSession = YbConnection.getInstance();
        }
      
        imSession.connect(this.imSession.host,this.imSession.port, false);
    }
    
    public final void sendChatMessage(String recipient,String msg)
    {
        // Hour and minute are not zero-padded, so 9:05 becomes "9:5".
        String hour   = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
        String time   = hour + ":" + minute;
        
        // The message is built with the own userId as sender, so buildChatMessage formats it as
        // the user's own line.
        ColorSetting message = buildChatMessage(recipient, userId, msg, time,true, "0xFF0000");
        if (chatHistoryEnabled)
        {
            addChatHistory(recipient,message);
        }
        MessageStore.getInstance().addMessage(message);
        // The history entry and local message store are updated before the command is sent; the
        // message text is placed between "|" separators unchanged.
        imSession.sendString("SENDMSG|CHAT|"+recipient+"|"+msg+"|");
    }

    /**
     * Same local bookkeeping as sendChatMessage with the fixed text "BUZZ!", followed by the DING
     * command.
     */
    public final void sendBuzz(String recipient)
    {
        String hour   = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
        String time   = hour + ":" + minute;
        
        ColorSetting message = buildChatMessage(recipient, userId, "BUZZ!", time, true,"0xFF0000");
        if (chatHistoryEnabled)
        {
            addChatHistory(recipient,message);
        }        
        
        MessageStore.getInstance().addMessage(message);
        imSession.sendString("D3S|DING|"+recipient+"|");
    }
    
    /**
     * Dispatches on form.title, the name the form was registered under, so every name used in the
     * show methods needs a branch here; action is the id of the pressed link or button.
     */
    public final void handleFormSubmit(
            String action,
            FormScreen form)
    {        
        if (form.title.equals("LoginCanvas"))
        {        
            // The form is removed from the registry first but its fields are still read from the
            // form object passed in.
            canvasManager.removeItem(form.title, true);             
             String login  = form.getMessage(0);
            
             // The forgot-password link sends only the number and does not log in.
             if (action.equals("btnforogot"))
             {
                 imSession.sendString("D3S|RETPASS|"+login+"|");
             }
             else
             {
                 password = form.getMessage(1);
                 CheckBoxItem checkbox = (CheckBoxItem) form.getItem (2);
                 autoLogin = checkbox.checked;
                 // Re-persists the current presence before logging in.
                 setPresence(presence);
                
                imSession.login (login,password);
                
                // The password is written only when automatic sign-in is on, while the remember
                // flag is written every time.
                if(autoLogin)
                {
                    RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                               "password",
                                                               password.getBytes(),
                                                               'S');
                }
                RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                           "rememberPassword",
                                                           String.valueOf(autoLogin).getBytes(),
                                                           'S');
                 
             }
        }
        else
        if (form.title.equals("ContactInfo"))
        {
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
        }
        else
        if (form.title.equals("CUSTOMSTAT"))
        {
            // Presence comes from the combo and the text from item 1's hint; the raw text goes to
            // the server before emoticons are turned into tags for storage.
            presence = Integer.parseInt(((ComboBox) form.getItem(0)).getSelectedLabel());
            customStatus = form.getItem(1).getHint();
             imSession.setPresence(presence,customStatus);
             setPresence(presence);
             customStatus = EmoticonRegistry.getInstance().replaceWithTags(customStatus);
             if (form.filePath.equals("ADD"))
             {    
                 // ADD skips an exact duplicate and, when five entries exist, drops the oldest
                 // before appending.
                 if (customStatuses.indexOf ((presence+"|"+customStatus)) == -1)
                 {
                     if (customStatuses.size() == 5)
                     {
                         customStatuses.removeElementAt (0);
                     }
                     
                     customStatuses.addElement(presence+"|"+customStatus);
                     saveCustomStatuses();
                 }
             }
             else if (form.filePath.equals("EDIT"))
             {
                 int length = customStatuses.size ();
                 int mode = form.mode;

                 // EDIT replaces entry form.mode only when that index exists; an out-of-range
                 // index leaves the list unchanged.
                 if (length > mode)
                 {
                     customStatuses.removeElementAt (mode);
                     customStatuses.insertElementAt (presence+"|"+customStatus,mode);
                     
                     saveCustomStatuses();
                 }
             }

             RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                        "presence",
                                                        String.valueOf(presence).getBytes(),
                                                        'S');
             RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                        "customStatusMsg",
                                                        customStatus.getBytes(),
                                                        'S');

             canvasManager.removeItem(form.title, true);
             canvasManager.focusLastItem();
        }
        else
        if (form.title.equals("AddContact"))
        {
            String userId   = ((TextInputItem) form.getItem(0)).getHint();
            String nickName = ((TextInputItem) form.getItem(1)).getHint();
            
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
            
            // Both fields must be non-blank after trimming, otherwise an alert replaces the add
            // request.
            if ((userId.trim().equals(""))||
                (nickName.trim().equals("") ))

            {
            	showAlert("", "Insufficient data. Cannot Add the contact.", 0);	
            }
            else
            {
                imSession.addFriend(userId,nickName);
            }
        }
        else
        if (form.title.equals("EditContact"))
        {
            String userId   = form.getValue(0);
            String nickName = ((TextInputItem) form.getItem(1)).getHint();
            
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
            
            if ((userId.trim().equals("")) ||
                (nickName.trim().equals("") ))
            {
                showAlert("", "Insufficient data. Cannot Edit the contact.", 0);	
            }
            else
            {
                imSession.editFriend(userId,nickName);
            }
        } 
        else
        if (form.title.equals("InvAFriend"))
        {
        	
        	String phone =  form.getItem(0).getHint();
        	if(action.equals("send")){
            if(phone.length() <= 0)
            {
            	showAlert("", "Please enter a value from the necessary field", 0);
            }
            else
            {
                // SMS failures are printed and the form is closed anyway.
                try
                {
                	SmsVerifier.getInstance().sendSms("Please download and install YB IM on your phone now so I can add you to my contact list. Here's the link http://www.download.example",phone);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                canvasManager.removeItem(form.title,true);
                canvasManager.focusLastItem();
            }
        	} else {
        		canvasManager.removeItem(form.title, true);
        		canvasManager.focusLastItem();
        	}
        }
        else
        if (form.title.equals("SearchChatRoom"))
        {
            String search = ((TextInputItem) form.getItem(0)).getHint();
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
            
            imSession.sendString ("CHAT|SEARCH|"+search+"|");
            
        }
        else
        if (form.title.equals("CreateRoom"))
        {           
            String roomName   = ((TextInputItem) form.getItem(0)).getHint();
            boolean passCheck = ((CheckBoxItem) form.getItem (1)).checked;
                                    
            // A checked box with an empty password falls back to a plain join; otherwise the
            // password is sent with the JOIN command.
            if(passCheck)
            {
                String pass   = ((TextInputItem) form.getItem(2)).getHint();
                if(pass.equals(""))
                    imSession.joinChat(roomName);
                else
                imSession.sendString("CHAT|JOIN|"+roomName+"|"+pass+"|");
            }
            else
            {
                imSession.joinChat(roomName);
            }
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();            
        }
        else
        if (form.title.equals("ChangeSubRoom"))
        {
            String subject = ((TextInputItem) form.getItem(0)).getHint();
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
            
            imSession.sendString ("CHAT|SUBJ|"+form.filePath+"|"+subject+"|");

        }
        else
        if (form.title.equals("ChgAliasCanvas"))
        {
            String alias = ((TextInputItem) form.getItem(0)).getHint ();
            canvasManager.removeItem(form.title,true);
            canvasManager.focusLastItem();
            
            // The new alias is kept locally and sent to the server.
            imSession.nickname = alias;
            imSession.setChatAlias (alias);
            
        }
        else 
        if (form.title.equals("chgRoomPass"))
        {
            String password = ((TextInputItem) form.getItem(0)).getHint();
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
            
            imSession.sendString ("CHAT|JOIN|"+form.formTitle+"|"+password+"|");
        }
        else
        if (form.title.equals("AddOtherIMCanvas"))
        {
            ImAccount oimAcc;
            String userName = ((TextInputItem) form.getItem(0)).getHint();
            String password = ((TextInputItem) form.getItem(1)).getHint();
            String protocol = ((ComboBox)      form.getItem(2)).getSelectedLabel();
            
            oimAcc = new ImAccount (this);
            oimAcc.username = userName;
            oimAcc.password = password;
            oimAcc.protocol = protocol;
            
            imAccounts.addElement (oimAcc);
            
            saveImAccounts();
            
            canvasManager.removeItem(form.title,true);
            
            showOtherIMList();
        }
        else 
        if (form.title.equals("AddWidget"))
        {
            String id = ((TextInputItem) form.getItem(0)).getHint();
            canvasManager.removeItem(form.title,true);
            canvasManager.focusLastItem();
            imSession.getWidget(id);
            showStatusMessage("Downloading");
        }
        else
        if (form.title.equals("QueryForm"))
        {
            // Parses back the "command|sub|type|" packed by showQueryForm; a "yesno" type leaves
            // the answer empty.
            DelimitedBuffer data = new DelimitedBuffer();
            data.setData(form.filePath.getBytes());
            String command = data.readString();
            String subCommand= data.readString();
            String type    = data.readString();
            String answer  = "";
            
            if ("text".equals(type))
            {
                answer = form.getMessage(0);
            }
            else
            if ("dropdown".equals(type))
            {
                answer = form.getMessage(0);
            }
            else
            if ("yesno".equals(type))
            {
                
            }
                    
            // Alias questions are answered with a CHAT|ALIAS command; every other query gets a
            // QUERY reply carrying command, subcommand and answer.
            if (command.equals("CHAT") && subCommand.equals("ALIAS"))
            {
                imSession.sendString("CHAT|ALIAS|"+answer+"|");
            }
            else // send query response back
            {
                imSession.sendString(
                        "QUERY|"+command+"|"+subCommand+"|"+answer+"|");
            }
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
        }
        else
        if (form.title.equals("broadCastMsg"))
        {
            // Sends the message to the ids collected by handleListSelection, not to the names
            // shown in the To field, after returning to the roster.
            String message = ((TextInputItem) form.getItem(1)).getHint ();
            
            canvasManager.removeItem(form.title,true);
            showRosterCanvas();
            imSession.broadcastChat(broadcastRecipients,message);
        }
        else
        if (form.title.equals("PhotoViewer"))
        {
        	if(action.equals("open"))
        	{
        		// Open does not fetch the photo; it asks first with dialog 17, whose action passes
        		// the URL to platformRequest.
        		String url = form.getItem(0).getHint();
        		showDialog(1, "Warning Downloading the  Picture might close the Application. Are you sure you want to download" , url,17);
        	}
        	else if(action.equals("close")){

        		canvasManager.removeItem(form.title, true);
        		canvasManager.focusLastItem();
        	}    	
        }
        
        else
        if (form.title.equals("GenericForm"))
        {
            String userid = form.getItem(0).getHint();
            imSession.queryContact(form.filePath,userid);
            canvasManager.removeItem(form.title, true);
            canvasManager.focusLastItem();
        }
        
        // Called for every form, including forms already removed above.
        form.showLowerCanvas();
    }

    /**
     * Handles the other outcome of the dialog ids that handleDialogAction also handles; value is
     * the extra string given to showDialog.
     */
    public final void handleDialogResult(int status, String value)
    {
        canvasManager.dismissDialog();
        
        switch (status)
        {
            case 1:
            {
                // Leads to dialog 6, whose action resets enrollment and deletes the own avatar.
                showDialog(2,"Do you want to change  the number you are using?\nWarning! Changing number may  erase user's data","",6);
                return;
            }
            case 8:
            {
                // value has the form "userId!nickname"; only the part before "!" is needed to deny
                // the request.
                String userId  = value.substring(0,value.indexOf("!"));

                StringBuffer sb = new StringBuffer ();
                sb.append ("DENYFRIEND|");
                sb.append (userId);
                sb.append ("|");
                
                imSession.sendString (sb.toString());    
                
                return;
            }
            case 13:
            {            	
                DelimitedBuffer reqBuffer = new DelimitedBuffer();
                reqBuffer.setData(value.getBytes());

                String reqCommand = reqBuffer.readString();
                String user       = reqBuffer.readString();
                
                imSession.sendString("CHAT|SUBREQ|NO|"+reqCommand+"|"+user+"|");
                break;            	
            }
            case 22:
            {
                        // Drops all queued widget downloads.
                        pendingDownloads.removeAllElements();
                        break;
            }
            case 23:
            {
            	// Cases 23 and 24 open the camera screen and return before the focus change, while
            	// the matching actions open the file browser.
            	PhotoCaptureScreen.getInstance().showPhotoScreen("AVATAR_UPLOAD",value);
            	return;
            }
            case 24:
            {
            	PhotoCaptureScreen.getInstance().showPhotoScreen("IMAGE_UPLOAD",value);
            	return;
            }
            default:
            {
            	break;
            }
        }
        
        canvasManager.focusLastItem();
     }


    /**
     * Runs the action for a dialog id after the dialog is dismissed; every case falls through to
     * focusLastItem at the end.
     */
    public final void handleDialogAction(int status, String value)
    {
        this.canvasManager.dismissDialog();
        
        switch (status)
        {

            case 1:
            {
                connect();
                
                break;
            }
            case 2:
            {
                // Chat history is saved before the app exits because addChatHistory only changes
                // memory.
                saveChatHistory();
                midlet.destroyApp (true);
                break;
            }
            
            case 3:
            {
                
            	String targetUserId = value;
                // append the default domain to bare ids
                if (targetUserId.indexOf("@") == -1 ){
                	targetUserId = targetUserId + "@" + imSession.domain;
                }
                
                imSession.sendString("DELETEFRIEND|"+targetUserId+"|");
                RosterStore.getInstance().removeContact(targetUserId);

                break;
            }
            case 4:
            {    
                
                showStatusMessage("Joining "+value);
                imSession.joinChat(value);
                break;                
            }
            case 5:
            {
                showEnrollmentCanvas();
                break;
            }
            case 6:            
            {                
                // clear all other settings before proceeding
                enrollStatus = 0;
                imSession.failedLogins     = 0;
                
                myAvatar= null;
                RecordStoreCache.getInstance().deleteRecord("FileSystem","avatar/myavatar"); 

                
                // Case 6 clears the enrollment step, failed login count and own avatar, then
                // restarts the wizard.
                showEnrollmentCanvas();
                
                break;
            }
            
            case 7:
            {
                // When connected, only a logout command is sent and the list is marked finished;
                // when not connected, choosing an entry exits the app.
                if(imSession.wasConnected)
                {
                    if(value.indexOf("YehBA*") != -1)
                    {
                        showStatusMessage("Logging off");
                        imSession.sendString ("LOGOUT|");
                    }
                    else
                    {
                        showStatusMessage("Logging off "+value+" ...");
                        imSession.sendString ("LOGOUT|"+value+"|");    
                    }                    
                    canvasManager.getItem("LogOffList").finished = true;
                }
                else
                {
                    midlet.destroyApp(true);
                } 
                break;
            }
            
            case 8:
            {
                // value is "userId!nickname"; a new contact is added to the default group, while
                // an existing one only gets a non-empty nickname updated.
                String contact = value;
                int separator  = value.indexOf("!");                
                String userId  = contact.substring(0,separator);
                String nickname= contact.substring(separator+1);

                StringBuffer sb = new StringBuffer ();
                sb.append ("ALLOWFRIEND|");
                sb.append (userId);
                sb.append ("|");
                sb.append (nickname);
                sb.append ("|");
                
                imSession.sendString (sb.toString());    
        
                // add to roster store. default group is YehBA*
                if(!RosterStore.getInstance().containsContact(userId))
                {
                    String [] groups  = new String[1];
                
                    groups[0] = "YehBA*";
                    RosterStore.getInstance().addContact(userId,nickname,groups);
                }
                else
                // just update the nickname if its changed
                if(!nickname.equals(""))
                {                
    	            Contact cont = RosterStore.getInstance().getContact(userId);
    	            cont.nickname = nickname;
                }
    
                break;            
            }

            case 9:
            {
                // Cases 9 to 12 share the value format "chatid|userId|" and differ only in the
                // moderation command sent.
                DelimitedBuffer reqBuffer = new DelimitedBuffer();
                reqBuffer.setData(value.getBytes());
                
                String chatid = reqBuffer.readString();
                String userId = reqBuffer.readString();
                imSession.sendString("CHAT|MOD|BAN|"+chatid+"|"+userId+"|");   
                
                break;
            }
            case 10:
            {
                DelimitedBuffer reqBuffer = new DelimitedBuffer();
                reqBuffer.setData(value.getBytes());
                
                String chatid = reqBuffer.readString();
                String userId = reqBuffer.readString();
                imSession.sendString("CHAT|KICK|"+chatid+"|"+userId+"|");    
                
                break;
            }
            case 11:
            {
                DelimitedBuffer reqBuffer = new DelimitedBuffer();
                reqBuffer.setData(value.getBytes());
                
                String chatid = reqBuffer.readString();
                String userId = reqBuffer.readString();
                imSession.sendString("CHAT|MOD|GRANTMOD|"+chatid+"|"+userId+"|");

                break;
            }
            case 12:
            {
                DelimitedBuffer reqBuffer = new DelimitedBuffer();
                reqBuffer.setData(value.getBytes());
                
                String chatid = reqBuffer.readString();
                String userId = reqBuffer.readString();
                imSession.sendString("CHAT|MOD|UNMOD|"+chatid+"|"+userId+"|");                
                
                break;
            }  
            
            case 13:
            {            	
                DelimitedBuffer reqBuffer = new DelimitedBuffer();
                reqBuffer.setData(value.getBytes());

                String reqCommand = reqBuffer.readString();
                String user       = reqBuffer.readString();

                imSession.sendString("CHAT|SUBREQ|YES|"+reqCommand+"|"+user+"|");
                
            	break;
            }
            case 14:
            {
                // Case 14 deletes a smiley pack and saves the emoticon indexes; case 15 deletes a
                // status pack. Both remove the settings screen so it is rebuilt.
                deletePack(value,0);
               
                canvasManager.removeItem("SettingCanvas",true);
                saveEmoticonIndexes();
                canvasManager.focusLastItem();
                
                showAlert("", value+" smiley pack deleted", 0);
                break;
            }
            case 15:
            {
                deletePack (value, 1);

                canvasManager.removeItem("SettingCanvas",true);
                canvasManager.focusLastItem();
                
                showAlert("", value+" status pack deleted", 0);
                break;
            }
            case 16:
            {
            	showImage(value, null, "Photo Viewer");
            	canvasManager.focusLastItem();
                break;
            }
            case 17:
            {
                try
                {
                    // platformRequest returning true means the MIDlet has to exit before the
                    // request can proceed, so the app is destroyed.
                    if (midlet.platformRequest(value))
                    {
                        midlet.destroyApp(true);
                    }
                }
                catch (ConnectionNotFoundException e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case 18:
            {
            	// Clears the photo history and writes an empty "0|" record before redisplaying the
            	// list.
            	photoHistory.removeAllElements();
            	RecordStoreCache.getInstance().writeRecord("mainSettings",
						   						   "photoHistory",
						   						   "0|".getBytes(),
						   						   'S');
										
            	showPhotoHistoryList();
            	canvasManager.focusLastItem();
                break;
            }
            case 19:
            {
            	clearChatHistory(value);
            	showChatHistoryList();
                break;
            }
            case 20:
            {
            	// value is the name of the screen to remove after all chat history is cleared and
            	// saved.
            	chatHistory.clear();
            	saveChatHistory();
            	canvasManager.removeItem(value, true);
            	canvasManager.focusLastItem();
                break;
            }
            case 21:
            {
                TextEntryManager.getInstance().showChatPanel = true;
                canvasManager.removeItem("WidgetCanvas",true);
                canvasManager.focusLastItem();
                break;
            }    
            case 22:
            {
                sendNextFile();
                canvasManager.focusLastItem();
                break;
            } 
            case 23:
            {
            	showFileList("AVATAR_UPLOAD");
            	canvasManager.focusLastItem();
            	break;
            }
            case 24:
            {
            	showFileList("IMAGE_UPLOAD");
            	break;
            }
            default:
            {
            	break;
            }
        }
        canvasManager.focusLastItem();
    }

    public final void dismissEmpty()
    {
        if (canvasManager.messageQueue.size() <= 0)
        {
            canvasManager.focusLastItem();
        }
    }
    
    /**
     * Applies a checkbox list by its caption; each branch reads the checked RoomMemberItems, and
     * the screen is removed at the end in every case.
     */
    public final void handleListSelection(ListScreen info)
    {
        RosterStore rstore = RosterStore.getInstance();
        
        // Item i is assumed to match roster group i; the default group is skipped, checked groups
        // gain the contact and unchecked ones lose it.
        if (info.caption.equals ("Group Management"))
        {
            String jid = info.caption2;
            int length = info.items.size ();
            int selectedCount = 0;
            
            for(int i = 0; i < length; i++)
            {
                if (!rstore.getGroup(i).title.equals("YehBA*"))
                {
                    if (((RoomMemberItem) info.items.elementAt(i)).checked)
                    {
                        rstore.addContactToGroup(i,jid);  
                        ++selectedCount;  
                    }
                    else
                    {
                        rstore.removeContactFromGroup(i,rstore.getContact (jid));
                    }                    
                }
            }
            
            // A contact left in no group goes back to the default group.
            if (selectedCount == 0)
            {
                rstore.addContactToGroup (rstore.indexOfGroup("YehBA*"), jid);
            }
            
            String[] groupNames = rstore.getGroupNamesOf (jid);
          
            String contactGroups = "";
            Vector chosenGroups = new Vector();
            //UPDCONTACT|group|count|list of contact groups|
            for (int i= 0; i < groupNames.length;i++)
            {
              if (!groupNames[i].equals ("YehBA*"))
              {
                  contactGroups = contactGroups + groupNames[i] + "|";
                  chosenGroups.addElement (groupNames[i]);
              }
            }
          
            int finalLength = chosenGroups.size();
            // Builds "ROSTERGROUP|UPDCONTACT|jid|count|g1|g2|"; for groups Work and Family this
            // gives "...|a@b|2|Work|Family|".
            String request = "ROSTERGROUP|UPDCONTACT|"+ jid+"|"+finalLength+"|"+contactGroups;
            String[] newGroups = new String[finalLength];
    
            for(int i=0; i < finalLength ;i++)
            {
                newGroups[i] = (String) chosenGroups.elementAt (i);
            }
            imSession.sendString(request);
            
            if (newGroups.length > 0)
            {
                RosterStore.getInstance().updateGroups(RosterStore.getInstance().getContact(jid),newGroups);
            }
            else
            {
                String [] defaultGroups = {"YehBA*"};
                RosterStore.getInstance().updateGroups(RosterStore.getInstance().getContact(jid),defaultGroups);
            }
                    
        }
        
        else if (info.caption.equals ("Ignore List"))
        {
            // Checked entries are taken off the ignore list: each goes back to the default group
            // and leaves the IgnoreList group, while unchecked entries form the new list.
            int  length = info.items.size ();
            RoomMemberItem item;
            Vector newList = new Vector();
            
            for(int i = 0; i < length; i++)
            {
                item = ((RoomMemberItem) info.items.elementAt (i));
                
                if (item.checked)
                {
                    for (int j = 0; j < rstore.groups.size (); j++)
                    {
                        String group = rstore.getGroup (j).title;
                        
                        if (group.equals ("YehBA*"))
                        {
                            rstore.addContactToGroup (j,item.label2);
                        }
                        else if (group.equals ("IgnoreList"))
                        {
                            rstore.removeContactFromGroup (j,rstore.getContact (item.label2));
                        }

                        rstore.getContact (item.label2).ignored = !item.checked;   
                    }
                }
                else
                {
                    newList.addElement (item.label2);
                }
            }
            ignoreList = newList;
            saveIgnoreList();
            rstore.removeEmptyGroups();
            rstore.sortGroup(0);

        }
        else if (info.caption.equals("Contact List"))
        {
            // id supplies the display names for the To field and label2 the ids used for sending.
            String recipients;
            
            recipients = "";
            int length = info.items.size ();
            Vector recipientIds = new Vector ();
            
            for(int i = 0; i < length; i++)
            {
                RoomMemberItem item;
                item = (RoomMemberItem)info.items.elementAt (i);
                
                if (item.checked)
                {
                    recipientIds.addElement (item.label2);
                    recipients += item.id + ';';
                }
            }
            broadcastRecipients = new String[recipientIds.size ()];
            recipientIds.copyInto (broadcastRecipients);
            
            showBroadcast(recipients);
        }
        else if (info.caption.equals("Group List"))
        {
            String recipients = "";
            Vector recipientIds = new Vector ();
            Vector members;
            RoomMemberItem item;
            int length = info.items.size ();
            
            for(int i = 0; i < length; i++)
            {
                item = (RoomMemberItem)info.items.elementAt (i);
                
                if (item.checked)
                {
                    // Each checked group is expanded into its members' jids for sending, while the
                    // To field lists group names.
                    recipients += item.id + ';';
                    
                    members = rstore.getGroupByName (item.id).members;
                    
                    for(int j=0; j < members.size (); j++)
                    {
                        recipientIds.addElement(((Contact) members.elementAt (j)).jid);
                    }
                }
            }
            
            broadcastRecipients = new String [recipientIds.size ()];            
            recipientIds.copyInto (broadcastRecipients);
            
            showBroadcast(recipients);
        }        
        else
          if (info.caption.equals("Invite to Room"))
          {
              int  length = info.items.size ();
              RoomMemberItem item;
              Vector newList = new Vector();
              
              for(int i = 0; i < length; i++)
              {
                  item = (RoomMemberItem) info.items.elementAt (i);
                  
                  if (item.checked)
                  {
                     newList.addElement (item.label2);
                  }
              }
              
              // Invites the checked contacts to the room whose id is in caption2.
              String [] invitees = new String[newList.size ()];
              newList.copyInto (invitees);
              
              imSession.inviteToChat(info.caption2 ,invitees);
          }
        
        canvasManager.removeItem(info.title, true);
        canvasManager.focusLastItem();
    }

       
    /**
     * AVATAR_UPLOAD fills the preview state of the capture screen and returns; SharePhoto sends
     * the given data, or the captured data when none is passed; any other purpose keeps the data
     * with a 40 by 40 preview.
     */
    public final void handleImageUpload(byte [] data,String purpose)
    {
    	if(purpose.equals("AVATAR_UPLOAD"))
    	{
    		PhotoCaptureScreen.getInstance().showImage = true;
    		PhotoCaptureScreen.getInstance().purpose   = purpose;
        	PhotoCaptureScreen.getInstance().previewImage = Image.createImage(data,0,data.length);
        	PhotoCaptureScreen.getInstance().showVideoScreen();
    		PhotoCaptureScreen.getInstance().imageData = data;
    		PhotoCaptureScreen.getInstance().state = 2;
    		
    		return;
    	}
    	
    	if(purpose.equals("SharePhoto")){

    		if (data == null)
    	            {
    	                data = PhotoCaptureScreen.getInstance().imageData;
    	            }
    	            
    	            if(data!=null){
    	            try
    	            {
    	                imSession.sendPhoto(
    	                            PhotoCaptureScreen.getInstance().targetId,
    	                            data.length,
    	                            data
    	                            );
    	                
    	            }
    	            catch (IOException ioe)
    	            {
    	                ioe.printStackTrace();
    	            }
    		}
    		
    	}
    	else
    	{
    		Image img = Image.createImage(data,0,data.length);
    		PhotoCaptureScreen.getInstance().imageData = data;
    		PhotoCaptureScreen.getInstance().previewImage = GraphicsUtil.scaleImage(img,40,40);
    	}
    }
    /**
     * Formats one chat line, wraps it to the chat width and returns it as a ColorSetting with
     * emoticons stored as tags.
     */
    public final ColorSetting buildChatMessage(
                            String rawContact,
                            String rawUserId,
                            String theText,
                            String time,
                            boolean sent,
                            String color)
    {
        // Wrap width is the larger of the chat canvas width and the screen width, each minus 40: a
        // 176 screen with a 174 canvas uses 136.
        int useableWidth  = canvasManager.screenWidth - 40;

        MenuScreen chatCanvas = canvasManager.getItem("ChatCanvas");        
        
        // never wrap narrower than the screen allows
        if (chatCanvas != null)
        {
            useableWidth = chatCanvas.width - 40;
            if (useableWidth < canvasManager.screenWidth - 40)
            {
                useableWidth = canvasManager.screenWidth - 40;
            }
        }
        
        // Sender name is the jid part before "@", replaced by the roster display name when the
        // contact is known.
        String senderName = rawUserId;

        int atpos= rawUserId.indexOf("@");
        
        if (atpos != -1)
        {
            senderName = senderName.substring (0,atpos);
        }
        Contact cont = RosterStore.getInstance().getContact(rawUserId);
        
        if (cont != null)
        {
            senderName = cont.getDisplayName();
        }

        String textLine;
        
        // Own messages are detected when the sender contains the own userId and start with the
        // alias, or "You" when it is blank; other sent lines start with the time and received
        // lines with the sender name.
        if (rawUserId.indexOf (getInstance().userId) != -1)
        {
            String myAlias = YbConnection.getInstance().alias;
            
            if (myAlias == null || myAlias.trim().length() == 0)
            {
                myAlias = "You";
            }
            
            textLine = myAlias + ": " + theText;
        }
        else
        if(sent)
        {
            textLine = "<"+time+"> " + theText;
        }
        else
        {
            textLine = "<"+senderName+"> "+theText;
        }
        
        // store emoticons as tags
        textLine = EmoticonRegistry.getInstance().replaceWithTags(textLine);
        
        Vector lines = GraphicsUtil.wrapText(
                          textLine,
                          Theme.fontMono,5,useableWidth);
        
        int length = lines.size();
        
        String [] theLines = new String[length];
        
        for (int i=0; i < length;i++)
        {
            theLines[i] = (String) lines.elementAt(i);
            // Tags are applied once before wrapping and again on each wrapped line.
            theLines[i] = EmoticonRegistry.getInstance().replaceWithTags(theLines[i]);           
        }
        
        lines.removeAllElements();        

        return new ColorSetting(rawContact,rawUserId,theLines,time,color);
    }
    
    /**
     * Only moves focus in an open room list; nothing happens when it is not registered.
     */
    public final void addBookmarkRoom(ContentPage page)
    {
        if (canvasManager.getItem("RoomListCanvas") != null)
        {
            ChatRoomListForm roomList = (ChatRoomListForm) canvasManager.getItem("RoomListCanvas");
            roomList.focusRoom (page);
        }
    }    

     /**
      * Deleting the three stores happens only when a number was already set, so a first-time
      * number keeps existing data; presence is reset to 1, the new number stored, and connect
      * called.
      */
     public final void changeNumber(String mobile)
    {
           if ((imSession.mobileNumber != null)
               && (imSession.mobileNumber.length() > 0))
           {
               RecordStoreCache.getInstance();
               RecordStoreCache.deleteStore("mainSettings");
               RecordStoreCache.getInstance();
               RecordStoreCache.deleteStore("FileStore");        
               RecordStoreCache.getInstance();
               RecordStoreCache.deleteStore("AvatarRegistry");
           }
            presence = 1;
            RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                       "mobileNumber",
                                                       mobile.getBytes(),
                                                       'S');
            imSession.mobileNumber = mobile;
            connect();
           
    }
    
    /**
     * Records the number and moves enrollment to step 3, connecting only when needed.
     */
    public final void verifyNumber(
                        String targetNumber)
    {
        imSession.mobileNumber = targetNumber;
        setEnrollStatus(3);
        if (!imSession.isConnected())
        {
            connect();
        }
    }
    
    /**
     * When offline the PIN is stored for later and connect is started; when online it is verified
     * at once.
     */
    public final void submitPin(String pinCode)
    {
        if (!imSession.isConnected())
        {
            connect();
            imSession.pinCode = pinCode;
        }
        else
        {
            showStatusMessage("Processing the PIN");
            imSession.verifyYmv(imSession.mobileNumber,pinCode);
        }
    }      
    
    /**
     * Credentials are stored on the connection first, so the offline path can use them after
     * connecting.
     */
    public final void submitEnrollment(String password,String email)
    {
        imSession.password   = password;
        imSession.email = email;
        
        if (!imSession.isConnected())
        {
            connect();
        }
        else
        {
            showStatusMessage("Enrolling...");
            imSession.enrollAccount(imSession.mobileNumber,
                                    password,
                                    email,
                                    imSession.version);
        }
    }    
 
    /**
     * Persists the step before updating the field; the short cast keeps the value range of
     * enrollStatus.
     */
    public final void setEnrollStatus(int status)
    {
        RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                   "enrollStatus",
                                                   String.valueOf(status).getBytes(),
                                                   'N');
        enrollStatus = (short) status;
    }
  
    
    /**
     * Sends one CHAT|REFRESH per room in the message store.
     */
    public static void refreshAllChats()
    {
        ContentPage page;
        
        int length  = MessageStore.getInstance().groupList.size();
        
        for (int i=0; i < length;i++)
        {
            page = (ContentPage) MessageStore.getInstance().groupList.elementAt(i);
            YbConnection.getInstance().sendString("CHAT|REFRESH|"+page.name+"|");
        }        
    }
    
    /**
     * Logs a stored gateway account in with the connection's version string.
     */
    public final void showAddedLogin(ImAccount acc)
    {
        showStatusMessage("Logging "+acc.username+" account....");
                       
        imSession.sendLoginCommand (
                acc.protocol,
                acc.username,
                acc.password,
                imSession.version);
    }
    
   /**
    * Loads custom statuses only once; the stored format is "count|status|text|status|text|", and
    * each pair is kept as "status|text".
    */
   private void loadCustomStatuses(RecordStore record)
   {
       
       if (customStatuses == null)
       {
           customStatuses = new Vector();
           
           String dat = RecordStoreCache.getInstance().readString("mainSettings","customStatus","0|",record);
           DelimitedBuffer statusList = new DelimitedBuffer();
           statusList.setData (dat.getBytes ());

           String customStat;
           int size;
           
           dat = statusList.readString ();
           
           // An empty first field leaves the list empty, and a non-numeric count is printed and
           // stops the loading.
           if (dat.length ()!=0)
           {
               try
               {
                   size = Integer.parseInt (dat);
                   
                   for (int i = 0; i < size;i++)
                   {
                       dat = statusList.readString ();
                       customStat = statusList.readString ();
                       
                       customStatuses.addElement (dat+"|"+customStat);
                   }
               }
               catch (NumberFormatException e)
               {
                   e.printStackTrace ();
               }        
           }
       }
   }
   /**
    * Entries already hold "status|text", so two entries give "2|1|Busy|3|Out|", the format
    * loadCustomStatuses reads back.
    */
   private void saveCustomStatuses ()
   {
       int size = customStatuses.size ();
       String dat = size + "|";
       
       for (int i = 0; i < size; i++)
       {
           dat += customStatuses.elementAt (i) + "|";
       }
       RecordStoreCache.getInstance().writeRecord("mainSettings","customStatus",dat.getBytes(),'S');
   }
   
   /**
    * Out-of-range indexes are ignored without saving.
    */
   public final void removeCustomStatus (int index)
   {
	   int length = customStatuses.size ();
	   
	   if (index >= 0 && index < length)
	   {
	       customStatuses.removeElementAt (index);
	       saveCustomStatuses();
	   }
   }
   
   
   public final ImAccount getImAccount (int index)
    {
        return (ImAccount) imAccounts.elementAt (index);
    }
    
    public final void removeImAccount (int index)
    {
        imAccounts.removeElementAt (index);
        saveImAccounts();
    }
   
    /**
     * Stores four fields per account as "count|user|pass|protocol|option|"; loadImList reads them
     * in the same order.
     */
    private void saveImAccounts ()
    {
        int size   = imAccounts.size();
        String rawData = size+ "|";
        ImAccount account;
        
        for (int i = 0; i < size; i++)
        {
            account = getImAccount (i);
            
            rawData+= (account.username + "|" + account.password + "|" + account.protocol + "|" + account.option +"|");
        }
        RecordStoreCache.getInstance().writeRecord("mainSettings","IMList",rawData.getBytes(),'S');
    }       
    /**
     * Rebuilds imAccounts from "IMList"; an empty first field leaves it empty, and a bad count is
     * printed and stops loading.
     */
    private void loadImList (RecordStore record)
    {
        imAccounts = new Vector();
        
        String dat = RecordStoreCache.getInstance().readString("mainSettings","IMList","0|",record);
        DelimitedBuffer imList = new DelimitedBuffer();
        imList.setData (dat.getBytes ());

        ImAccount acc;
        int size;
        
        dat = imList.readString ();
        
        if (dat.length ()!=0)
        {
            try
            {
                size = Integer.parseInt (dat);
                
                for (int i = 0; i < size;i++)
                {
                    acc = new ImAccount(this);
                    acc.username   = imList.readString();
                    acc.password   = imList.readString();
                    acc.protocol   = imList.readString();
                    acc.option     = imList.readString();
                    
                    imAccounts.addElement (acc);
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace ();
            }        
        }
    }
    
    /**
     * Reads "count|sender|date|image|to|" groups; the default "0|" gives an empty history.
     */
    private void loadPhotoHistory (RecordStore record)
    {
    	photoHistory = new Vector();
    	
    	String dat = RecordStoreCache.getInstance().readString("mainSettings","photoHistory","0|",record);
        DelimitedBuffer photoHis = new DelimitedBuffer();
        photoHis.setData (dat.getBytes ());

        String [] photoVal;
        int size;
        
        size = Integer.parseInt (photoHis.readString());
        
        for(int i=0; i < size; i++)
        {
        	
        	photoVal = new String [4];
        	photoVal[0] = photoHis.readString ();
        	photoVal[1] = photoHis.readString ();
        	photoVal[2] = photoHis.readString ();
        	photoVal[3] = photoHis.readString ();
        	
        	photoHistory.addElement (photoVal);
        	
        }
    }
    
    /**
     * Writes the four fields per entry in the order loadPhotoHistory reads them.
     */
    private void savePhotoHistory()
    {
    	int size       = photoHistory.size();
        StringBuffer rawData   = new StringBuffer();
        
        rawData.append (size);
        rawData.append ('|');
        
        for(int i = 0; i < size; i++)
        {
        	String [] entry = (String []) photoHistory.elementAt(i);
        	
        	rawData.append (entry[0]);
        	rawData.append ('|');
        	rawData.append (entry[1]);
        	rawData.append ('|');
        	rawData.append (entry[2]);
        	rawData.append ('|');
        	rawData.append (entry[3]);
        	rawData.append ("|");
        }
        
        RecordStoreCache.getInstance().writeRecord("mainSettings","photoHistory",rawData.toString().getBytes(),'S');
        
    }
    public final void addPhotoHistory(String [] vals)
    {
    	// Drops the oldest entry only when more than ten exist, so the list settles at eleven
    	// entries.
    	if(photoHistory.size() > 10){
    		photoHistory.removeElementAt(0);
    	}
    	
    	photoHistory.addElement(vals);
    	
    	savePhotoHistory();
    }
    
    /**
     * Unlike addPhotoHistory, this adds with no size limit.
     */
    public final void addPhotoHistoryEntry(String sender, String date, String image,String to)
    {
    	String [] photoVal = new String [4];
    	photoVal[0] = sender;
    	photoVal[1] = date;
    	photoVal[2] = image;
    	photoVal[3] = to;
    	
    	photoHistory.addElement(photoVal);
    	
    	savePhotoHistory();
    }
    
    /**
     * Reads five fields per smiley (code, frames, image, description, group), parses its frames
     * and registers it; names are sorted once at the end.
     */
    private static void loadSmileys(String rawData)
    {
        DelimitedBuffer smileyData = new DelimitedBuffer();
        smileyData.setData (rawData.getBytes());                          
        int length = Integer.parseInt(smileyData.readString());
        
        Emoticon entry;
        
        for (int i=0; i < length;i++)
        {
        	String code        = smileyData.readString();
        	String frameSpec   = smileyData.readString();
        	String imageFile   = smileyData.readString();
        	String description = smileyData.readString();
        	String group       = smileyData.readString();
        	
        	EmoticonRegistry registry = EmoticonRegistry.getInstance();
        	entry = new Emoticon();
        	entry.code        = code;
        	entry.frameSpec   = frameSpec;
        	entry.imageFile   = imageFile;
        	entry.description = description;
        	entry.groupName   = group;
        	entry.parseFrames();
        	registry.addEntry(entry);
        }
        
        EmoticonRegistry.getInstance().sortNames();
    }
    
    /**
     * Writes the registry in the same five-field order loadSmileys reads, into the "ybprops"
     * store.
     */
    private static void saveSmileyList()
    {
        int size = EmoticonRegistry.getInstance().entries.size();
        StringBuffer data = new StringBuffer();
        
        data.append(String.valueOf(size));
        data.append("|");

        Emoticon smileyEntry;
        
        for (int i=0; i < size; i++)
        {
            smileyEntry = (Emoticon) EmoticonRegistry.getInstance().entries.elementAt(i);
            
            data.append(smileyEntry.code);
            data.append("|");
            
            data.append(smileyEntry.frameSpec);
            data.append("|");
            
            data.append(smileyEntry.imageFile);
            data.append("|");
            
            data.append(smileyEntry.description);
            data.append("|");

            data.append(smileyEntry.groupName);
            data.append("|");
        }
        
   	
        RecordStoreCache.getInstance().writeRecord("ybprops",
        						    		"smileylist",
        						    		data.toString().getBytes(),
        						    		'S');                 
    }  
    
    /**
     * Deletes a smiley pack (type 0) or status pack (any other type) by group id; nothing changes
     * or is saved when the group is not registered.
     */
    private void deletePack(String id,int type)
    {
    	boolean delete  = false;
    	boolean fileDeleted = false;
    	
    	if (type == 0) //smiley
    	{
			EmoticonRegistry instance = EmoticonRegistry.getInstance();
			String group = id;
			ItemList list  = (ItemList) instance.listsByKey.remove(group);
			if (list != null)
			{
				int length = instance.entries.size();
			    int i = 0;
			   
			    // The index is not advanced after a removal because the next entry shifts into
			    // position i.
			    while (i < length)
			    {
					Emoticon entry = (Emoticon) instance.entries.elementAt(i);	
				
					if (group.equals(entry.groupName))
					{
						instance.entries.removeElementAt(i);		
						--length;
						continue;
					}
					++i;
				}
				
				length = list.items.size();
				
				for (int j=0; j < length; j++)
				{
					Emoticon entry = (Emoticon) list.items.elementAt(j);
					
					// For each emoticon in the removed pack, the bucket for its code loses the
					// first entry from the same group and falls back to variant 0; empty buckets
					// are removed.
					Bucket groupBuck = (Bucket) instance.groupsByName.get(entry.code);
					
					if (groupBuck != null)
				    {
				    	int vLength = groupBuck.entries.size();
				    	
				    	for (int k=0; k < vLength;k++)
				    	{
				    		Emoticon tempEntry = (Emoticon) groupBuck.entries.elementAt(k);
				    		
				    		if (entry.groupName.equals(tempEntry.groupName))
				    		{
				    			// fall back to the default set
				            	groupBuck.level =0;

				    			groupBuck.entries.removeElementAt(k);
				    			
				    			if (groupBuck.entries.size() == 0)
				    			{
				    				instance.groupsByName.remove(entry.code);
				    			}
				    			
				    			// At most one image file is deleted per pack, the image of the
				    			// first matched entry.
				    			if (!fileDeleted)
					    		{
					    			RecordStoreCache.getInstance().deleteRecord(
					    					 "FileSystem", 
					                         entry.imageFile); 
					                
					                fileDeleted = true;
				    			}
				    			break;
				    		}			    		
				    	}				        
					}
				}
				delete = true;
			}
			if(delete){
				saveSmileyList();				
			}						
    	}
    	else
    	{
    		// The status branch mirrors the smiley branch, using buckets keyed by status key and
    		// saving with saveStatusList.
    		StatusRegistry instance = StatusRegistry.getInstance();
    		String group = id;        	
        	StatusPack list = (StatusPack) instance.listsByKey.remove(group);
            if (list != null)
            {
            	int length = instance.entries.size();
                int i = 0;
                
                while (i < length)
                {
                	ValueSequence entry = (ValueSequence) instance.entries.elementAt(i);
                	
                	if (group.equals(entry.groupName))
                	{
                		instance.entries.removeElementAt(i);
                		--length;
                		continue;
					}
					++i;
				}
				
				length   = list.entries.size();
				
				for (int j=0; j < length; j++)
				{
					ValueSequence entry = (ValueSequence) list.entries.elementAt(j);
					Bucket statusBucket = (Bucket) instance.groupsByName.get(entry.key);
					
					if (statusBucket != null)
				    {
			    		int vLength = statusBucket.entries.size();
				    	
				    	for (int k=0; k < vLength;k++)
				    	{
				    		ValueSequence tempEntry = (ValueSequence) statusBucket.entries.elementAt(k);
				    		
				    		if (entry.groupName.equals(tempEntry.groupName))
				    		{
				    			statusBucket.level =0;
				    			
				    			statusBucket.entries.removeElementAt(k);
				    			
				    			if (statusBucket.entries.size() == 0)
				    			{
				    				instance.groupsByName.remove (entry.key);
				    			}
				    			
				    			if (!fileDeleted)
					    		{
					    			RecordStoreCache.getInstance().deleteRecord(
					        						"FileSystem", 
					                                entry.imageFile);                    			        
					                
					                fileDeleted = true;
				    			}
				    			break;
				    		}	
				    	}	
					}
				}
				delete = true;
            }   
            
            if(delete)
            {
				saveStatusList();
            }
    	}    	
    }
    
    /**
     * Stores a color table as "count|key|value|" under the theme key and, when present, its image
     * URLs under key plus "-images", which loadProperties reads back.
     */
    private static void saveColorTable(String type,Hashtable colorTab,Hashtable urlTable)
    {
        Enumeration keys = colorTab.keys();
        StringBuffer data = new StringBuffer();
        String key;
        String value;
                
        data.append(colorTab.size());
        data.append('|');
        
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();
            value = (String) colorTab.get(key);
            
            data.append(key);
            data.append('|');
            data.append(value);
            data.append('|');
        }
        String rawData = data.toString();
   	
        RecordStoreCache.getInstance().writeRecord("ybprops",
						    		type,
						    		rawData.getBytes(),
						    		'S');
        
        if (!urlTable.isEmpty())
        {  
            // save image url infos
            data = new StringBuffer();
            
            data.append(urlTable.size());
            data.append('|');
            
            keys = urlTable.keys();
            
            while (keys.hasMoreElements())
            {
                key = (String) keys.nextElement();
                value = (String) urlTable.get(key);
                
                data.append(key);
                data.append('|');
                data.append(value);
                data.append('|');
            }
            rawData = data.toString();

            RecordStoreCache.getInstance().writeRecord("ybprops",
                                            type+"-images",
                                            rawData.getBytes(),
                                            'S');             
        }
    }   
    
    /**
     * Writes five fields per status (key, choices, image, label, group), the order loadStatuses
     * reads.
     */
    public static void saveStatusList()
    {
        int      size = StatusRegistry.getInstance().entries.size();
        StringBuffer data = new StringBuffer();
        
        data.append(String.valueOf(size));
        data.append("|");

        ValueSequence status;
        
        for (int i=0; i < size; i++)
        {
            status = (ValueSequence) StatusRegistry.getInstance().entries.elementAt(i);
            data.append(status.key);
            data.append("|");
            
            data.append(status.choiceList);
            data.append("|");
            
            data.append(status.imageFile);
            data.append("|");
            
            data.append(status.label);
            data.append("|");
            
            data.append(status.groupName);
            data.append("|");
        }
      
        RecordStoreCache.getInstance().writeRecord("ybprops",
                                          "statuslist",
                                          data.toString().getBytes(),
                                          'S');        
    }
    
    /**
     * contains compares array references, so an equal array from another parse is added again; the
     * list is saved either way.
     */
    private void addTheme(String [] value)
    {
        if (!themes.contains(value))
        {
            themes.addElement(value);
        }
        saveThemeList();
    }
    
    /**
     * Each theme is written with its own length first, "count|len|f0|f1|f2|"; loadProperties skips
     * that length and reads exactly three fields.
     */
    private void saveThemeList()
    {
        int itemCount = themes.size();
        StringBuffer sb = new StringBuffer ();
        
        sb.append (itemCount);
        sb.append ('|');
            
        String [] value;
        
        for (int i=0; i < itemCount; i++)
        {
            value = (String[])themes.elementAt(i);
            int length = value.length;
            
            sb.append(length);
            sb.append('|');

            for (int j=0; j < length; j++)
            {
                sb.append (value[j]);
                sb.append ('|');
            }
        }
        
        RecordStoreCache.getInstance().writeRecord("mainSettings","themelist",sb.toString().getBytes(),'S');    
    }
    
    /**
     * Loads smileys, statuses, themes and theme images, seeding them from the bundled XML when
     * nothing is stored, then loads image resources; it opens and closes ybprops itself.
     */
    private void loadProperties()
    {
    	RecordStoreCache.getInstance();
    	RecordStore ybprops = RecordStoreCache.openStore("ybprops");
        
        String smileyData = RecordStoreCache.getInstance().readString("ybprops",
                                             "smileylist",
                                             "0|",
                                             ybprops);
        
        String smileyGroups = RecordStoreCache.getInstance().readString("ybprops",
                                                "smileygroupindexes",
                                                "0|",
                                                ybprops);
       
        String statusList = RecordStoreCache.getInstance().readString("ybprops",
                                              "statuslist",
                                              "0|",
                                              ybprops);
        
        // Theme list is read from mainSettings without an open store handle.
        String themeList = RecordStoreCache.getInstance().readString("mainSettings",
								                                    "themelist",
								                                    "0|");
        String [] aTheme;
        DelimitedBuffer themeBuff = new DelimitedBuffer();
        int length;
        themes = new Vector ();
        
        themeBuff.setData (themeList.getBytes());
        length = Integer.parseInt (themeBuff.readString ());

        for (int i = 0; i < length ; i++)
        {
            themeBuff.readString(); // skip the length
            
            aTheme = new String[3];
            
            aTheme[0] = themeBuff.readString();
            aTheme[1] = themeBuff.readString();
            aTheme[2] = themeBuff.readString();
            
            themes.addElement(aTheme);
        }        
        
        // A length of 2 means the "0|" default, so an empty or missing status or smiley list
        // reloads the bundled defaults from /files/ybprops.xml.
        if (statusList.length()  == 2
            || smileyData.length() == 2)
        {
        	// nothing stored yet, load the bundled defaults
        	try
            {
                InputStream is = getClass().getResourceAsStream("/files/ybprops.xml");
                ThemeConfigParser.getInstance().parse(is);
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        	
        	// Defaults are saved only when the parse succeeded; a theme declared in the file is
        	// stored, selected, applied and added to the theme list.
        	if (ThemeConfigParser.getInstance().isLoaded())
        	{
        		saveSmileyList();
        		saveStatusList();
        		
                String pendingThemeId = ThemeConfigParser
                .getInstance()
                .pendingThemeId;
        		
                if (pendingThemeId != null)
                {
	                saveColorTable(pendingThemeId,
	                		ThemeConfigParser.getInstance().themeColors,
	                		ThemeConfigParser.getInstance().themeUrls);
	                
	                RecordStoreCache.getInstance().writeRecord("mainSettings",
	                                                           "themeSelected",
	                                                           pendingThemeId.getBytes(),
	                                                           'S');
	                String [] aDescTheme= ThemeConfigParser.getInstance().themeDesc;
	                applyTheme(pendingThemeId);
	                addTheme (aDescTheme);
	                ThemeConfigParser.getInstance().pendingThemeId = null;
                }
        	}            
        }
        else
        {
            loadingStatus = "Loading Themes ...";          
            applyTheme(selectedTheme);   
        	
            loadingStatus = "Loading Smileys ...";
	        loadSmileys(smileyData);
	        
	        loadingStatus = "Loading Statuses ...";
	        loadStatuses(statusList);
	        
        }
        
        // Restores the chosen variant per smiley group from "name|level|" pairs; group names no
        // longer registered are skipped.
        if (smileyGroups.length() > 2)
        {   
        	DelimitedBuffer groupData = new DelimitedBuffer();
        	groupData.setData(smileyGroups.getBytes());
        	Bucket group;
        	
        	int groupCount = Integer.parseInt(groupData.readString());
            
            String name;
            String indexPos;
            
            for (int i=0; i < groupCount;i++)
            {
            	name = groupData.readString();
            	indexPos = groupData.readString();
            	
            	group = EmoticonRegistry.getInstance().getGroup(name);
            	
            	if (group != null)
            	{
            		group.level = Integer.parseInt(indexPos);
            	}
            }
        }
        
        // Non-default themes override image paths from their "-images" record and reload the
        // wallpaper before images are loaded below.
        if (!selectedTheme.equals("default"))
        {        	
            String imageData = RecordStoreCache.getInstance().readString(
                        "ybprops",
                        selectedTheme+"-images",
                        "0|",
                        ybprops);
            
            DelimitedBuffer imageProps = new DelimitedBuffer();
            imageProps .setData (imageData.getBytes());
            String imageName;
            String imagePath;

            int imageCount = Integer.parseInt (imageProps.readString ());

            for (int i=0; i < imageCount;i++)
            {
                imageName = imageProps.readString ();
                imagePath = imageProps.readString ();
                
                Theme.getInstance ().images.put (imageName,imagePath);
            }
            
            canvasManager.loadWallpaper ();
        }
        
        try
        {
            ybprops.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }          
        
        // Must follow theme application because loadResources reads the theme's image paths.
        loadResources();
        
        themeColors = Theme.getInstance().colors;
    }

    /**
     * Applies and redraws at once, but images already cached stay until restart, which the alert
     * says.
     */
    public final void changeTheme(String theme)
    {
        showStatusMessage("Changing Theme...");
        applyTheme(theme); 
        canvasManager.refreshItems();
        redraw();
        showAlert("", "Some images will take effect after you restart the application",0);
    }
    /**
     * position is the index in themes; the theme's color record is deleted, the list saved, and
     * the default theme applied.
     */
    public final void deleteTheme(String theme,int position)
    {
    	showStatusMessage("Deleting "+theme+" Theme...");
        
    	themes.removeElementAt(position);
    	
    	RecordStoreCache.getInstance().deleteRecord("ybprops",theme);
    	saveThemeList();
    	
    	applyTheme("default");
    	
    	this.canvasManager.refreshItems();    	
    	showThemeList();
    	
    	showAlert("", "Some images will take effect after you restart the application",0);
    	    
        redraw();
    }
    
    /**
     * Reads "count|key|value|" colors for the key into Theme and records the key as selected; an
     * unknown key reads "0|" and changes no colors.
     */
    private static void applyTheme(String key)
    {
        Theme theme = Theme.getInstance();
        String colorData = RecordStoreCache.getInstance().readString("ybprops",key,"0|");
        DelimitedBuffer colors       = new DelimitedBuffer();
        
        colors.setData(colorData.getBytes());       
        
        int length = Integer.parseInt(colors.readString());
        for (int i=0; i < length;i++)
        {
            theme.put(colors.readString(),colors.readString());
        }
        
        RecordStoreCache.getInstance().writeRecord("mainSettings","themeSelected",key.getBytes(),'S');
    }

    /**
     * Reads five fields per status, parses its choice list and registers it.
     */
    private static void loadStatuses(String rawData)
    {
        DelimitedBuffer status = new DelimitedBuffer();
        status.setData (rawData.getBytes());                          
        int length = Integer.parseInt(status.readString());
        
        ValueSequence seq;
        
        for (int i=0; i < length;i++)
        {
        	seq    = new ValueSequence();

        	seq.key       = status.readString();
            seq.choiceList    = status.readString();
            seq.imageFile = status.readString();
            seq.label     = status.readString();
            seq.groupName = status.readString();
            
            seq.parseChoices();
                        
            StatusRegistry.getInstance().addEntry(seq);
        }
    }     
    
    /**
     * Reads seven fields per widget; enabled is true only for the exact text "true". It also
     * resets widgets, which loadWidgetList refills.
     */
    private void loadWidgetProps (RecordStore record)
    {
        widgetProps = new Vector();
        widgets   = new Vector();        
        String dat = RecordStoreCache.getInstance().readString("mainSettings","widgetPropList","0|",record);
        DelimitedBuffer widgetList = new DelimitedBuffer();
        widgetList.setData (dat.getBytes ());

        WidgetInfo info;
        int size = Integer.parseInt (widgetList.readString ());
                
        for (int i = 0; i < size;i++)
        {
            info       = new WidgetInfo();
            
            info.id          = widgetList.readString();
            info.title       = widgetList.readString();
            info.description = widgetList.readString();
            info.author      = widgetList.readString();
            info.version     = widgetList.readString();
            info.iconName    = widgetList.readString();
            info.enabled     = widgetList.readString().equals("true");
            
            widgetProps.addElement (info);
        }
    }
    /**
     * An empty list deletes the record instead of writing "0|".
     */
    public final void saveWidgetProps ()
    {
        int size = widgetProps.size ();
        String dat = size + "|";
        WidgetInfo info;
        
        for (int i = 0; i < size; i++)
        {
            info = (WidgetInfo)widgetProps.elementAt (i);
            
            dat = dat + info.id + "|";
            dat = dat + info.title + "|";
            dat = dat + info.description + "|";
            dat = dat + info.author + "|";
            dat = dat + info.version + "|";
            dat = dat + info.iconName + "|";
            dat = dat + info.enabled + "|";
        }
        
        if (size > 0)
        {
            RecordStoreCache.getInstance().writeRecord("mainSettings","widgetPropList",dat.getBytes(),'S');
        }
        else
        {
            RecordStoreCache.getInstance().deleteRecord("mainSettings","widgetPropList");
        }
    }        
    
    /**
     * Linear search by id; returns null when the id is not installed.
     */
    final WidgetInfo findWidgetInfo(String id)
    {
        WidgetInfo info,found=null;
        int size = widgetProps.size();
        
        for (int i=0; i < size;i++)
        {
            info = (WidgetInfo) widgetProps.elementAt(i);
            
            if (info.id.equals(id))
            {
                found = info;
                break;
            }
        }
        return found;
    }
    
    /**
     * Removes the widget at index from widgetProps and widgets, deletes every file listed in its
     * ParamList, rebuilds the menu and updates an open widget list.
     */
    public final void deleteWidget(int index,String title)
    {
        ParamList widgetDiscard = (ParamList) widgets.elementAt(index);
      
        widgetProps.removeElementAt(index);
        saveWidgetProps();
        refreshWidgetMenu(true);
        
        String[] files;
        int length = widgetDiscard.size ();
        
        files = new String[length];
        
        for (int i=0; i < length;i++)
        {
            files[i] = widgetDiscard.getKey(i);
        }
        
        RecordStoreCache.getInstance().deleteRecords("FileSystem", files);
        
        widgets.removeElementAt(index);
        saveWidgetList();
        redraw();
        showAlert("", title+" successfully deleted" ,0);
        WidgetListScreen list = (WidgetListScreen) canvasManager.getItem("WidgetListCanvas");
        if (list != null)
        {
            list.removeItemAt(index);
        }
    }
  
    /**
     * Replaces the entry whose id equals prevWidgetId, or appends when none matches, then saves.
     */
    public final void saveWidget(WidgetInfo info,String prevWidgetId)
    {
        WidgetInfo stored;
        boolean updated = false;
        
        int length = widgetProps.size ();
        
        for (int i=0; i < length;i++)
        {
            stored = (WidgetInfo) widgetProps.elementAt(i);
            
            if (stored.id.equals(prevWidgetId))
            {
                widgetProps.setElementAt(info,i);
                updated = true;
                break;
            }
        }
        
        if (!updated)
        {
            widgetProps.addElement(info);
        }
        saveWidgetProps();
    }
 
    /**
     * Parses the manifest stored at "widgets/<id>/widget.xml" and resets the parser so the next
     * widget starts clean.
     */
    public static void loadWidgetPackage(String widgetId)
    {
        String file = "widgets/" + widgetId + "/widget.xml";
        
        byte [] rawData = RecordStoreCache.getInstance().readRecord("FileSystem",file,true);

        try
        {
            WidgetManifestParser.getInstance().parse(rawData,widgetId);
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }   
        WidgetManifestParser.getInstance();
        WidgetManifestParser.resetInstance();  
    }
     
    
    /**
     * Requests the next queued file, if any, and marks the default list as handled so
     * showWidgetList does not request it again.
     */
    public final void sendNextFile()
    {
        if (pendingDownloads.size() > 0)
        {
            String fileName = (String)pendingDownloads.elementAt(0);
            pendingDownloads.removeElementAt(0);
            
            imSession.getWidget(fileName);
        }
        widgetDefaultAdded = true;
    }
    
    /**
     * The id must exist in widgets; without a break, the last matching entry is used.
     */
    public final void loadWidget(String id)
    {
        showStatusMessage("Loading");
        
        ParamList tempWidget=null;
        int length=  widgets.size ();
        
        for (int i=0; i < length;i++)
        {
            ParamList param = (ParamList) widgets.elementAt(i);
            
            if (param.name.equals(id))
            {
                tempWidget = param;
            }
        }
        
        int size = tempWidget.size ();
        
        for(int i = 0; i < size; i++)
        {
            String fileName = tempWidget.getKey (i);
            byte [] data    = RecordStoreCache.getInstance().readRecord("FileSystem",fileName,true);
            
            // Type "I" files are decoded and cached under their file name; all other files are
            // parsed as UI templates.
            if (tempWidget.getValue (i).equals("I"))
            {
                try
                {
                    if (data != null)
                    {
                        Image widgetImage = Image.createImage(new ByteArrayInputStream(data));
                        ImageCache.getInstance().putImage(fileName,widgetImage);
                    }
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
            else
            if (data != null) // must be a template file
            {
                KXmlParser reader = new KXmlParser();

                try
                {
                     UiParser parser = new UiParser();
                     
                     reader.setInput(new ByteArrayInputStream(data),null);
                     parser.parse(reader);
                     
                     WidgetCanvas screen =  (WidgetCanvas)canvasManager.getItem("WidgetCanvas");
                     
                     // A pending action runs only once the widget canvas exists and is
                     // initialized, and is cleared after running.
                     if (screen != null && screen.initialized && TextEntryManager.getInstance().pendingAction != null)
                     {
                         WidgetTemplate.executeAction(TextEntryManager.getInstance().pendingAction);
                         TextEntryManager.getInstance().pendingAction = null;
                     }                                          
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        redraw();
    }
    
    public final void addWidgetParam(String key,String value)
    {
        pendingWidget.put(key,value);
    }

    /**
     * Starts collecting parameters for a widget; must precede addWidgetParam.
     */
    public final void startWidgetSession(String id)
    {
        widgetEditing = true;
        pendingWidget = new ParamList(id);
    }

    /**
     * Replaces the widget with the same id or appends a new one, then saves the list.
     */
    public final void endWidgetSession(String id)
    {
        widgetEditing = false;
        boolean update = false;
        ParamList widget;
        int length = widgets.size ();
        
        for (int i=0 ; i < length;i++)
        {
            widget = (ParamList) widgets.elementAt(i);
            
            if (widget.name.equals(id))
            {
                widgets.setElementAt(pendingWidget,i);
                update = true;
                break;
            }
        }
        
        if (!update)
        {
            widgets.addElement(pendingWidget);
        }
        
        saveWidgetList();
    }
    
    /**
     * Reads "count|id|n|key|value|...", rebuilding one ParamList per widget.
     */
    private void loadWidgetList (RecordStore record)
    {
        widgets = new Vector();
        
        // widgets are a list of widgetIds and their parameters
        String dat = RecordStoreCache.getInstance().readString("mainSettings","widgetList","0|",record);
        DelimitedBuffer msgBuffer = new DelimitedBuffer();
        msgBuffer.setData (dat.getBytes ());
        
        ParamList aWidget;
        String widgetId;
        int size,count;
        
        size = Integer.parseInt (msgBuffer.readString ());
        
        for (int i=0; i < size;i++)
        {
            widgetId = msgBuffer.readString ();   
            aWidget  = new ParamList (widgetId);
            
            count = Integer.parseInt (msgBuffer.readString ());
            
            for (int j=0; j < count;j++)
            {
                aWidget.put(msgBuffer.readString (),msgBuffer.readString ());            
            }
            widgets.addElement (aWidget);
        }
    }
    
    /**
     * Reads "count|jid|..." into ignoreList.
     */
    private void loadIgnoreList (RecordStore record)
    {
        ignoreList = new Vector ();
        
        String dat = RecordStoreCache.getInstance().readString("mainSettings","ignoreList","0|",record);
        DelimitedBuffer msgBuffer = new DelimitedBuffer();
        msgBuffer.setData (dat.getBytes ());
        
        int size = Integer.parseInt (msgBuffer.readString ());
        
        for (int i=0; i < size;i++)
        {
            ignoreList.addElement (msgBuffer.readString ());
        }
    }
    
    /**
     * Adds and marks the contact only when absent, but saves in both cases.
     */
    public final void addIgnored (Contact contact)
    {
        boolean alreadyExists = ignoreList.indexOf (contact.jid) != -1;
        
        if (!alreadyExists)
        {
            ignoreList.addElement (contact.jid);
            contact.ignored = true;
        }
        saveIgnoreList();
    }
    
    private void saveIgnoreList()
    {
        int size       = ignoreList.size();
        StringBuffer rawData   = new StringBuffer();
        
        rawData.append (size);
        rawData.append ('|');
        
        for (int i=0; i < size;i++)
        {
            rawData.append (((String) ignoreList.elementAt(i)));
            rawData.append ('|');
        }
        RecordStoreCache.getInstance().writeRecord("mainSettings","ignoreList",rawData.toString().getBytes(),'S');
    }
    
    /**
     * Writes the format loadWidgetList reads and deletes the record when no widgets remain.
     */
    private void saveWidgetList()
    {
        int size = widgets.size ();
        StringBuffer rawData = new StringBuffer();
        ParamList aWidget;
        
        rawData.append (size);
        rawData.append ('|');
        
        for(int i=0; i < size;i++)
        {
            aWidget = (ParamList)widgets.elementAt(i);
            
            rawData.append(aWidget.name);
            rawData.append('|');
            
            rawData.append(aWidget.size ());
            rawData.append('|');
            
            for (int j=0; j < aWidget.size ();j++)
            {
                rawData.append(aWidget.getKey(j));
                rawData.append('|');
                
                rawData.append(aWidget.getValue(j));
                rawData.append('|');                    
            }
        }
        
        if (size > 0)
        {
            RecordStoreCache.getInstance().writeRecord("mainSettings","widgetList",rawData.toString().getBytes(),'S');
        }
        else
        {
            RecordStoreCache.getInstance().deleteRecord("mainSettings","widgetList");
        }
    }

    /**
     * Persists the flag chosen by mode (0 room icon, 1 fast chat) from its current field value, so
     * callers set the field first.
     */
    public final void setChatRoomFlag(int mode)
    {
        switch (mode)
        {
            case 0:
            {
                RecordStoreCache.getInstance().writeRecord("mainSettings","visibleRoomIcon",String.valueOf(visibleRoomIcon).getBytes(),'S');                
                return;
            }
            case 1:
            {
                RecordStoreCache.getInstance().writeRecord("mainSettings","fastChat",String.valueOf(fastChat).getBytes(),'S');
                break;
            }
            default:
                break;
        }
    }
    /**
     * Bookmarks start with "ICON"; any other first field rewrites an empty "ICON|0|" record and
     * leaves only the header.
     */
    private void loadBookmarks (RecordStore record)
    {
        bookmarks = new Vector ();
        
        String dat = RecordStoreCache.getInstance().readString("mainSettings","bookmarkRoomList","0|",record);
        DelimitedBuffer msgBuffer = new DelimitedBuffer();
        msgBuffer.setData (dat.getBytes ());
        
        dat = msgBuffer.readString ();
        
        if (dat.equals ("ICON"))
        {        
            ContentPage topicPane;
            String id,url,name;
            int size, groupType;
            
            size = Integer.parseInt (msgBuffer.readString ());
            
            for (int i=0; i < size;i++)
            {
                id = msgBuffer.readString ();
                groupType = Integer.parseInt (msgBuffer.readString ());
                name = msgBuffer.readString ();
                
                url = msgBuffer.readString ();
                // The text "null" stands for a missing URL.
                if (url.equals ("null"))
                {
                    url = null;
                }
                
                topicPane = MessageStore.getInstance().getOrCreateGroup(id,groupType,name,url,true);
                
                bookmarks.addElement (topicPane);
            }
        }
        else
        {
              RecordStoreCache.getInstance().writeRecord("mainSettings","bookmarkRoomList","ICON|0|".getBytes(),'S');
        }
        
        // add the list header
        RoomGroup header = new RoomGroup();
        header.setName("Bookmark Rooms");
        bookmarks.insertElementAt(header,0);
    }
    
    private void saveBookmarks()
    {
        int size = bookmarks.size ();
        ContentPage topicPane;
        StringBuffer rawData = new StringBuffer() ;
        Object item;
        
        // The count excludes the header at index 0; only ContentPage items are written.
        rawData.append("ICON|");
        rawData.append(size - 1);
        rawData.append('|');
        
        for (int i = 0; i < size; i++)
        {

            item = bookmarks.elementAt (i);
            
            if (item instanceof ContentPage)
            {
                topicPane = (ContentPage)item;
                
                rawData.append(topicPane.name);
                rawData.append('|');

                rawData.append(topicPane.id);
                rawData.append('|');
                
                rawData.append(topicPane.value);
                rawData.append('|');
                
                rawData.append(topicPane.url);
                rawData.append('|');
            }
        }
        
        RecordStoreCache.getInstance().writeRecord("mainSettings","bookmarkRoomList",rawData.toString().getBytes(),'S');        
    }
    
    /**
     * Sends CHAT|REFRESH for each bookmarked room, skipping the header.
     */
    public final void refreshBookmarks()
    {
        int length = bookmarks.size ();
        Object item;
        ContentPage topicPane;
        
        for (int i = 0; i < length; i++)
        {                       
            item = bookmarks.elementAt (i);

            if (item instanceof ContentPage)
            {
                topicPane = (ContentPage) item;
                imSession.sendString("CHAT|REFRESH|"+topicPane.name+"|");
            }
        }
    }
    
    /**
     * Only rooms already in the message store can be bookmarked, and duplicates are skipped.
     */
    public final void addBookmark(String topic)
    {
        ContentPage topicPane = MessageStore.getInstance().getGroup(topic);
        if (topicPane != null)
        {
            boolean exists = bookmarks.contains (topicPane);
            
            if (!exists)
            {
                bookmarks.addElement (topicPane);
                saveBookmarks();
            }
        }        
    }
    
    public final void removeBookmark(String topic)
    {
        ContentPage topicPane = MessageStore.getInstance().getGroup(topic);
        if (topicPane != null)
        {
            boolean exists = bookmarks.contains (topicPane);
            
            if (exists)
            {
                bookmarks.removeElement (topicPane);
                saveBookmarks();
            }
        }
    }

    /**
     * Reads "count|key|n|" per contact, then per message a label, contact label, option count,
     * options, time and color.
     */
    private void loadChatHistory(RecordStore record)
    {
        chatHistory = new Hashtable();    

        String dat = RecordStoreCache.getInstance().readString(
                "mainSettings",
                "chatHistoryList",
                "0|",
                record);
        
        DelimitedBuffer msgBuffer = new DelimitedBuffer();
        msgBuffer.setData (dat.getBytes ());
        
        String      contactKey;
        String      contactLabel;
        String      colorHex;
        Vector      messages;
        String []   options;
        String      time;
        String      label;
        int         size;
        int         innerCount;
        int         innerSize;
        
        size = Integer.parseInt(msgBuffer.readString());
        
        // looping through the contacts
        for (int i=0; i < size;i++)
        {

            contactKey  = msgBuffer.readString ();
            
            messages    = new Vector();
            
            innerCount = Integer.parseInt(msgBuffer.readString());

            // looping through the messages
            for (int j=0; j < innerCount;j++)
            {
                label = msgBuffer.readString();
                contactLabel  = msgBuffer.readString();
                innerSize= Integer.parseInt(msgBuffer.readString());

                options  = new String[innerSize];
                
                // looping through the msg options
                for (int k=0; k < innerSize;k++)
                {
                    options[k] = msgBuffer.readString();
                }
                
                time = msgBuffer.readString();
                colorHex    = msgBuffer.readString();
                
                ColorSetting msg = new ColorSetting(
                                      label,
                                      contactLabel,
                                      options,
                                      time,
                                      colorHex);
                messages.addElement(msg);
            }
            chatHistory.put(contactKey,messages);
        }
    }

    
    /**
     * Writes the structure loadChatHistory reads: per message label, value, option count, options,
     * hint and color.
     */
    private void saveChatHistory()
    {
        StringBuffer rawData = new StringBuffer() ;
        Enumeration keys;
        String       contactKey;
        Vector       messages;
        
        rawData.append(chatHistory.size());
        rawData.append('|');
        
        keys= chatHistory.keys();
        
        // looping through the contacts
        while(keys.hasMoreElements())
        {
            contactKey  = (String) keys.nextElement();
            messages    = (Vector) chatHistory.get(contactKey);
            rawData.append (contactKey);
            rawData.append ("|");
            int length = messages.size ();
            rawData.append (length);
            rawData.append ("|");
            int innerSize;
            ColorSetting message;
            // looping through the messages
            for (int j = 0; j < length; j++ )
            {
                message  = (ColorSetting) messages.elementAt(j);
                
                rawData.append(message.label);
                rawData.append('|');
                
                rawData.append(message.value);
                rawData.append('|');
                
                innerSize = message.options.length;
                rawData.append(innerSize);
                rawData.append('|');
                
                // looping through the msg options
                for (int k=0; k < innerSize; k++)
                {
                    rawData.append(message.options[k]);
                    rawData.append('|');
                }
                
                 rawData.append(message.hint);
                 rawData.append('|');
                 
                 rawData.append(message.colorHex);
                 rawData.append('|');
            }
        }

        RecordStoreCache.getInstance().writeRecord("mainSettings",
                                                   "chatHistoryList",
                                                   rawData.toString().getBytes(),
                                                   'S');                
    }
    
    /**
     * Only roster contacts get history; the oldest message is dropped once maxHistory is reached.
     * Changes stay in memory until saveChatHistory runs.
     */
    public final void addChatHistory(String userId,ColorSetting msg)
    {
        if(RosterStore.getInstance().getContact(userId) != null)
        {
            Vector messages = null;
            if(chatHistory.containsKey(userId))
            {
                messages = (Vector) chatHistory.get(userId);
            }

            if (messages == null)
            {
                messages = new Vector();
            }
            
            if(messages.size() >= maxHistory)
            {
                messages.removeElementAt(0);
            }
            messages.addElement(msg);
            
            chatHistory.put(userId,messages);
        }
    }
    
    /**
     * Empties and removes one contact's history, then saves all of it.
     */
    public final void clearChatHistory(String key)
    {
        if (chatHistory.containsKey(key))
        {
            Vector messages = (Vector) chatHistory.get(key);
            
            if(messages != null)
            {
                messages.removeAllElements();
            }
            chatHistory.remove(key);
            saveChatHistory();
        }
    }
    
    /**
     * Copies stored history into the conversation only when the conversation holds fewer messages.
     */
    public final void syncChatHistory(String key)
    {
        if (chatHistory.containsKey(key))
        {
            Vector history = (Vector) chatHistory.get(key);
            if (history != null)
            {
                FieldGroup log = MessageStore.getInstance().getConversation(key);
                if (log != null)
                {
                    int length = history.size();
                    if (log.fields.size() < length)
                    {
                        log.fields.removeAllElements();
                        log.fields = new Vector();
                        for (int i=0; i < length;i++)
                        {
                            log.fields.addElement(history.elementAt(i));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads "count|name|value|" pairs; unknown names are ignored and a non-numeric maxHistory
     * throws.
     */
    private void loadHistorySettings(RecordStore record)
    {
        String dat = RecordStoreCache.getInstance().readString("mainSettings","historySettingList","0|",record);
        DelimitedBuffer msgBuffer = new DelimitedBuffer();
        msgBuffer.setData (dat.getBytes ());

        String config;
        String value;
        int size;
        size = Integer.parseInt (msgBuffer.readString ());

        for (int i = 0;i < size;i++)
        {
            config = msgBuffer.readString();
            value  = msgBuffer.readString();

            if (config.equals("chatHistory"))
            {
                chatHistoryEnabled = (value.equals("true"));
            }
            else if(config.equals("maxHistory"))
            {
                maxHistory = Integer.parseInt(value);
            }
            else if(config.equals("photoHistory"))
            {
            	photoHistoryEnabled = (value.equals("true"));
            }
        }
    }
    
    /**
     * Always writes all three settings.
     */
    public final void saveHistorySettings()
    {
        StringBuffer rawData = new StringBuffer();

        rawData.append(3);
        rawData.append('|');
        
        rawData.append("chatHistory");
        rawData.append('|');
        rawData.append(chatHistoryEnabled);
        rawData.append('|');
        
        rawData.append("maxHistory");
        rawData.append('|');
        rawData.append(maxHistory);
        rawData.append('|');
        
        rawData.append("photoHistory");
        rawData.append('|');
        rawData.append(photoHistoryEnabled);
        rawData.append('|');
        
        RecordStoreCache.getInstance().writeRecord("mainSettings","historySettingList",rawData.toString().getBytes(),'S');                
    }    
    /**
     * Saves each group's chosen variant as "count|name|level|", then rebuilds the emoticon list.
     */
    public final void saveEmoticonIndexes()
    {
        int size = EmoticonRegistry.getInstance().groupsByName.size();
        StringBuffer data = new StringBuffer();
        
        data.append(String.valueOf(size));
        data.append("|");

        Enumeration keys     = EmoticonRegistry.getInstance().groupsByName.keys();
        String       key;
        Bucket         bucket;
        
        while (keys.hasMoreElements())
        {
            key    = (String)keys.nextElement();
            bucket = EmoticonRegistry.getInstance().getGroup(key);
            
            data.append(key);
            data.append("|");
            
            data.append(bucket.level);
            data.append("|");
        }
      
        RecordStoreCache.getInstance().writeRecord("ybprops",
                                                   "smileygroupindexes",
                                           data.toString().getBytes(),
                                           'S');  
        emoticonList=null;
        getEmoticonList();
    }
    
    /**
     * Creates the native list once with a Back command; saveEmoticonIndexes resets it to force a
     * rebuild.
     */
    public final List getEmoticonList()
    {
        if (emoticonList == null)
        {
            emoticonList = new List("Emoticons",List.IMPLICIT);
            emoticonList.addCommand(new Command("Back","Back",Command.BACK,1));
            fillEmoticonList();
        }
        return emoticonList;
    }

    /**
     * Uses each group's chosen variant; frames are stacked vertically as squares of the image
     * width, so frame 2 of a 16 pixel wide strip starts at y 32.
     */
    public final void fillEmoticonList()
    {
        Enumeration keys = EmoticonRegistry.getInstance().groupsByName.keys();
        String key;
        Bucket bucket;
        
        while (keys.hasMoreElements())
        {
            key       = (String) keys.nextElement();
            bucket    = (Bucket) EmoticonRegistry.getInstance().groupsByName.get(key);            
            
            if (bucket != null && bucket.entries.size() >= 1)
            {
                Emoticon item = (Emoticon) bucket.entries.elementAt(bucket.level);
              
                ImageCache cache = ImageCache.getInstance();
                Image img       = cache.loadImage(item.imageFile, false, true);
                int frame       = item.getFrame();
                int frameSize   = img.getWidth();
                
                img = Image.createImage(img, 0, frame * frameSize, frameSize, frameSize, Sprite.TRANS_NONE);
                emoticonList.append(item.code,img);                        
            }
        }
    }
    
    /**
     * Queues the contact and starts one worker unless a worker is already marked as running.
     */
    public final void queueAvatarLoad(Contact cont)
    {
        pendingContacts.addElement (cont);
        
        if(!fetchFlag)
        {
          fetchFlag = true;    
          QueueWorker worker = new QueueWorker(this);
          worker.start();
        }
    }
    
    
    /**
     * Reparses each stored file from MessageLog, rewrites the smiley list as saveSmileyList does,
     * and stores and lists any theme found without applying it.
     */
    public final void reloadSmileys()
    {
    	Vector files = MessageLog.getInstance().getMessages();
    	
    	int length = files.size();
    	
    	for(int i = 0;i < length; i++){
    		String fileName = (String) files.elementAt(i);
    		byte[] data = RecordStoreCache.getInstance().readRecord("FileSystem",fileName,true);

    		        try
    		        {
    		            InputStream is = new ByteArrayInputStream(data);
    		            ThemeConfigParser.getInstance().parse(is);
    		        }
    		        catch (XmlPullParserException e)
    		        {
    		            e.printStackTrace();
    		        }
    		        catch (IOException e)
    		        {
    		            e.printStackTrace();
    		        }

    		        if (ThemeConfigParser.getInstance().isLoaded())
    		        {   
    		                int size = EmoticonRegistry.getInstance().entries.size();
    		                StringBuffer dataVal = new StringBuffer();
    		                
    		                dataVal.append(String.valueOf(size));
    		                dataVal.append("|");

    		                Emoticon smileyEntry;
    		                
    		                for (int j=0; j < size; j++)
    		                {
    		                    smileyEntry = (Emoticon) EmoticonRegistry.getInstance().entries.elementAt(j);
    		                    
    		                    dataVal.append(smileyEntry.code);
    		                    dataVal.append("|");
    		                    
    		                    dataVal.append(smileyEntry.frameSpec);
    		                    dataVal.append("|");
    		                    
    		                    dataVal.append(smileyEntry.imageFile);
    		                    dataVal.append("|");
    		                    
    		                    dataVal.append(smileyEntry.description);
    		                    dataVal.append("|");

    		                    dataVal.append(smileyEntry.groupName);
    		                    dataVal.append("|");
    		                }
    		                RecordStoreCache.getInstance().writeRecord("ybprops",
    		                                                  "smileylist",
    		                                                  dataVal.toString().getBytes(),
    		                                                  'S');  
    		            
    		            String  pendingThemeId = ThemeConfigParser.getInstance()
    		                .pendingThemeId;
    		            
    		            if (pendingThemeId != null)
    		            {
    		                saveColorTable(
    		                               pendingThemeId,
    		                               ThemeConfigParser.getInstance().themeColors,
    		                               ThemeConfigParser.getInstance().themeUrls);
    		    
    		                ThemeConfigParser.getInstance().pendingThemeId = null;
    		                
    		                addTheme (ThemeConfigParser.getInstance().themeDesc);
    		            }                     
    		        }
    	}
    }
    
    /**
     * Marks enrollment finished and lets the wizard screen handle its removal.
     */
    public final void onEnrollmentDone()
    {
    	presence = STATE_ONLINE;
    	setEnrollStatus(4);
        if(canvasManager.hasItem("EnrollmentCanvas"))
        {
            canvasManager.getItem("EnrollmentCanvas").onRemove();
        }
    }
    
    /**
     * Asks the platform to background the app; if the display still shows a screen afterwards, the
     * app returns to full screen and shows an alert.
     */
    public final void minimizeApp()
    {
        Display.getDisplay(midlet).setCurrent(null);       
        
        // On platforms with this name prefix, a screen still shown means minimizing failed.
        if (platform.startsWith("Sony"))
        {
            if (midlet.getDisplay().getCurrent().isShown())
            {
            	showAlert("", "Your phone  has no minimizing feature", 0);
                enterFullScreen ();
                inForeground = false;
                return;
            }
            inForeground = true;
            return;
        }
        
        if(midlet.getDisplay().getCurrent() == null)
        {
            inForeground = true;
            return;
        }
        
        canvasManager.setFocus("MenuCanvas");
        enterFullScreen ();
        inForeground = false;
        showAlert("", "Your phone  has no minimizing feature", 0);
    }
    
    /**
     * Data already at hand is shown at once; otherwise a loader thread fetches the URL sized to 70
     * percent of the screen, so 176 by 208 requests 123 by 145.
     */
    public final void showImage(String url,byte [] data,String alias)
    {
    	if(data != null)
    	{
    		showPhotoViewer(Image.createImage(data,0,data.length), url);
    		return;
    	}
    	
		QueryBuilder builder = new QueryBuilder();
        builder.addParam("URL", url);
        
        int newHeight =  canvasManager.screenHeight*70/100;
        int newWidth  =  canvasManager.screenWidth*70/100;
        builder.addIntParam("height",newHeight);
        builder.addIntParam("width", newWidth);
        String query =builder.query;
        showStatusMessage("Downloading Image....");
        ImageLoaderThread loader = new ImageLoaderThread(this,query,url,alias);
        loader.start();
    }
    
    /**
     * avatarData maps a jid to the stored file name of its avatar; the image is loaded from
     * "avatar/<name>" and scaled to two text lines minus 4 pixels, so a 14 pixel font gives 24 by
     * 24.
     */
    static void resizeAvatar(ImController controller, Contact contact)
    {
        byte [] value     = (byte []) controller.avatarData.get(contact.jid);
        
        if (value != null)
        {
            controller.canvasManager.showStatusBar("Resizing Avatar of "+contact.getDisplayName());
            
            String name = new String(value);
            contact.avatarName= name;
            
            byte[] avatarVal = RecordStoreCache.getInstance().readRecord("FileSystem","avatar/"+name,true);
            
            if (avatarVal != null)
            {
                try
                {
                    contact.avatar       = Image.createImage(new ByteArrayInputStream(avatarVal));
                    contact.scaledAvatar = contact.avatar;
                    // scaled avatars are two text lines high
                    int textHeight    = (Theme.fontMono.getHeight() << 1)-4;
                    if(contact.avatar.getWidth() != textHeight)
                    {
                        contact.scaledAvatar = GraphicsUtil.scaleImage(contact.avatar,textHeight,textHeight);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            controller.canvasManager.hideStatusBar();
        }        
    }    
}
