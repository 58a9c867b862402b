package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 001's settings: AppState saves its fields through SettingsStore (RMS) and loads them on start. */
public class AppStateSettingsTest {

    @Test
    public void savedFieldsAreLoadedOnTheNextStart() throws Exception {
        HeadlessPhone.freshRms();
        SettingsStore.instance = null;
        SettingsStore.getInstance().load();
        AppState app = AppState.getInstance();
        app.username = "639171234567";
        app.password = "secret";
        app.rememberPassword = true;
        app.port = 5222;
        app.host = "chat.test";
        app.httpPolling = true;
        app.alias = "neo";
        app.fontSize = "large";
        app.iconSize = "medium";
        app.saveState();

        SettingsStore.instance = null;
        SettingsStore.getInstance().load();
        app.username = app.password = app.host = app.alias = app.fontSize = app.iconSize = "";
        app.port = 0;
        app.httpPolling = app.rememberPassword = false;
        app.initialize();

        assertEquals("639171234567", app.username);
        assertEquals("secret", app.password);
        assertTrue(app.rememberPassword);
        assertEquals(5222, app.port);
        assertEquals("chat.test", app.host);
        assertTrue(app.httpPolling);
        assertEquals("neo", app.alias);
        assertEquals("large", app.fontSize);
        assertEquals("medium", app.iconSize);

        app.rememberPassword = false;
        app.saveState();
        app.initialize();
        assertEquals("", app.password);
    }
}
