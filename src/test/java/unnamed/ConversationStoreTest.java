package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** 001's conversation store: one conversation per party, incoming messages unread until read. */
public class ConversationStoreTest {

    @Test
    public void incomingMessagesAreUnreadUntilMarkedRead() {
        ConversationStore store = ConversationStore.getInstance();
        store.clearConversations();
        store.clearReadState();
        store.localUser = "me@im.acme.example";

        store.addMessage(new MessageItem("me@im.acme.example", "ann@im.acme.example/phone", new String[] {"hi"}, "", ""));
        store.addMessage(new MessageItem("bob@im.acme.example", "me@im.acme.example", new String[] {"yo"}, "", ""));

        assertEquals(2, store.conversationCount());
        Playlist ann = store.findConversation("ann@im.acme.example", "");
        assertEquals("phone", ann.title);
        assertFalse(store.isRead("ann@im.acme.example"));
        assertFalse(store.hasReadState("bob@im.acme.example"));
        assertTrue(store.hasUnread());

        store.markRead("ann@im.acme.example");
        assertTrue(store.isRead("ann@im.acme.example"));
        assertFalse(store.hasUnread());

        store.removeConversation("ann@im.acme.example");
        assertEquals(1, store.conversationCount());
        assertFalse(store.hasReadState("ann@im.acme.example"));
    }

    // the limit is kept by the callers (ChatController MUCINVITE, PickListScreen.joinRoom), so it runs on a (headless) phone
    @Test
    public void aFourthRoomIsRefusedWhileThreeAreJoined() throws Exception {
        AppStateSettingsTest.memoryRms();
        if (DeviceFactory.getDevice() == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent component = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        System.setProperty("microedition.platform", "MicroEmulator");
        SettingsStore.instance = null;
        SettingsStore.getInstance().load();
        ChatController app = ChatController.getInstance();
        app.initialize();
        ConversationStore store = ConversationStore.getInstance();
        store.clearSubscribed();
        for (int i = 1; i <= 3; i++)
            store.addSubscribed(store.getTopic("room" + i));

        app.handleCommand("MUCINVITE", "room4");

        assertEquals("You cannot join more than 3 rooms at a time.", app.peekDialog()[2]);
        assertEquals(3, store.subscribedTopics.size());
    }
}
