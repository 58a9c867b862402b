package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 001 J12: Change Password (a mismatch refused), Change Email, Connection Type, the settings forms kept in RMS, Consumed Bytes, Restore Default. */
public class Midlet1SettingsTest extends AliceOnMidlet1 {

    /** The cursor on item i of a form, as the Up/Down keys put it there. */
    private static TextBlock at(BrowserScreen form, int i) {
        // One pixel inside the item's top-left corner, so the cursor sprite sits within item i and
        // not on its edge.
        TextBlock item = form.getItem(i);
        form.cursor.sprite.setPosition(item.sprite.getX() + 1, item.sprite.getY() + 1);
        return item;
    }

    @Test
    public void accountConnectionAndSettingsForms() throws Exception {
        AppState client = AppState.getInstance();

        app.showChangePassword();
        BrowserScreen form = (BrowserScreen) app.getScreen("CHANGEPASSWORD");
        form.setItemText(0, "secret2");
        form.setItemText(1, "secret3");
        // The confirmation "secret3" differs from "secret2", so the change is refused and the
        // password stays "secret".
        form.onSoftLeft();
        assertEquals("secret", client.password);
        form.setItemText(1, "secret2");
        form.onSoftLeft();
        HeadlessPhone.dialog1("Your password has been changed.");
        // both fields left empty (only Remember Password toggled): the password stays
        app.showChangePassword();
        // form still holds the CHANGEPASSWORD screen fetched above; showing it again reuses the
        // same screen.
        form.onSoftLeft();
        assertEquals("secret2", client.password);
        app.showChangeEmail();
        form = (BrowserScreen) app.getScreen("CHANGEEMAIL");
        form.setItemText(0, "alice@example.org");
        form.onSoftLeft();
        HeadlessPhone.dialog1("Your e-mail address is now alice@example.org.");

        app.showConnectionType();
        form = (BrowserScreen) app.getScreen("CONTYPE");
        form.setItemText(0, ((ComboItem) form.getItem(0)).selectLabel(0));
        // Cleared first, so the loop below waits for the roster loaded after this reconnect and
        // not an earlier one.
        client.rosterLoaded = false;
        form.onSoftLeft();
        // Waits at most 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && !client.rosterLoaded; i++) Thread.sleep(50);
        assertEquals("secret2", client.password);
        assertEquals(true, client.loggedIn);

        app.showSoundSettings();
        form = (BrowserScreen) app.getScreen("SOUNDSETTINGS");
        at(form, 0);
        form.onRight();
        form.onRight();
        at(form, 1);
        form.onLeft();
        at(form, 2);
        form.onFire();
        form.onSoftLeft();
        app.showDisplaySettings();
        form = (BrowserScreen) app.canvas.callback;
        ((ComboItem) form.getItem(1)).caption = ((ComboItem) form.getItem(1)).selectLabel(2);
        form.onSoftLeft();
        app.showServiceSettings();
        form = (BrowserScreen) app.getScreen("SERVICESETTINGS");
        at(form, 0);
        form.onFire();
        form.onSoftLeft();
        app.showConnectionSettings();
        form = (BrowserScreen) app.getScreen("CONSETTINGS");
        form.setItemText(0, "8110");
        at(form, 1);
        form.onFire();
        form.onSoftLeft();

        // Dropping the singleton makes load() read RMS again, so the asserts below see what the
        // forms stored, not what is held in memory.
        SettingsStore.instance = null;
        SettingsStore.getInstance().load();
        client.initialize();
        assertEquals("70", client.alertVolume);
        assertEquals(4, client.vibrateLevel);
        assertFalse(app.tickerAlert);
        assertEquals("large", client.fontSize);
        assertEquals("false", client.loadImages);
        assertEquals(8110, client.port);
        assertEquals(true, client.httpPolling);

        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelSettings);
        HeadlessPhone.choose(roster, ChatController.labelConsumedBytes);
        HeadlessPhone.dialog1("Received Bytes: ");
        app.handleCommand("RESTOREDEFAULT", "");
        // Restore Default logs out; waits at most 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && client.loggedIn; i++) Thread.sleep(50);
        assertFalse(client.loggedIn);
        // After Restore Default the stored user is empty and the contact font is back to "small".
        assertEquals("", SettingsStore.getInstance().getSetting("user", "?"));
        assertEquals("small", SettingsStore.getInstance().getSetting("CONTACTFONTSIZE", "?"));
    }

    @Test
    public void minimizeOnAPhoneWithoutItKeepsOneDrawingLoop() throws Exception {
        app.canvas.keyPressed('*');
        HeadlessPhone.dialog1("Your phone has no minimizing feature");
        app.popDialog();
        // Gives any extra drawing loop time to start before the count is taken.
        Thread.sleep(300);
        assertEquals(1, HeadlessPhone.drawingLoops(GameScreen.class));
    }
}
