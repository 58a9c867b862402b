package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** 001 J10: the services portal - Add (an empty id refused), Delete, Launch, and a page's POST form, GET form, link and image upload. */
public class Midlet1ServicesTest extends AliceOnMidlet1 {

    /** The next service page, once it is parsed. */
    private static BrowserScreen page(BrowserScreen old) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            BrowserScreen page = app.getBrowserPage();
            if (page != null && page != old && page.source == null && page.items.size() > 0) return page;
            Thread.sleep(50);
        }
        throw new AssertionError("no page");
    }

    private static void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 100 && EntryList.getInstance().entries.size() != count; i++) Thread.sleep(50);
        assertEquals(count, EntryList.getInstance().entries.size());
    }

    @Test
    public void servicesAreManagedAndPagesFollowed() throws Exception {
        HeadlessPhone.Console console = new HeadlessPhone.Console();
        waitFor(2);

        app.showAddService();
        BrowserScreen add = (BrowserScreen) app.getScreen("ADDSERVICE");
        add.onSoftLeft();
        HeadlessPhone.dialog1("Field :Service Id cannot be blank!");
        app.popDialog();
        add.setItemText(0, "Profile");
        add.onSoftLeft();
        waitFor(3);
        assertEquals("profile", EntryList.getInstance().getName(2));

        ChatScreen roster = (ChatScreen) app.getScreen("ROSTER");
        roster.rosterTab.selectedIndex = roster.rosterTab.getItemCount() - 1;
        roster.redraw();
        PickListScreen services = (PickListScreen) app.getScreen("SERVICES");
        services.selectedIndex = 2;
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelDeleteService);
        waitFor(2);
        assertEquals(0, app.canvas.screenId);

        services.selectedIndex = 0;
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelLaunchService);
        BrowserScreen notes = page(null);
        assertEquals("0", notes.hiddenFields.get("seen"));
        notes.setItemText(notes.items.indexOf(HeadlessPhone.item(notes, "note")), "buy milk");
        HeadlessPhone.fire(notes, HeadlessPhone.item(notes, "Save"));
        notes = page(notes);
        assertEquals("1", notes.hiddenFields.get("seen"));

        ComboItem show = (ComboItem) HeadlessPhone.item(notes, "show");
        HeadlessPhone.fire(notes, show);
        notes.list.setSelectedIndex(1, true);
        notes.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, notes.list);
        HeadlessPhone.fire(notes, HeadlessPhone.item(notes, "View"));
        notes = page(notes);
        console.waitFor(">> YSP|GET|notes?show=last&note=&clear=false&seen=1|");

        String[] link = ((String) notes.hitAreas.elementAt(0)).split("\\|");
        assertEquals("profile", notes.hitTargets.elementAt(0));
        notes.cursor.sprite.setPosition(Integer.parseInt(link[1]) + 1, Integer.parseInt(link[0]) + 1);
        notes.onFire();
        BrowserScreen profile = page(notes);
        assertEquals("profile", HeadlessPhone.item(profile, "Save").target);

        profile.onSoftRight();
        services.selectedIndex = 1;
        roster.onSoftLeft();
        HeadlessPhone.choose(roster, app.labelLaunchService);
        BrowserScreen album = page(profile);
        HeadlessPhone.fire(album, HeadlessPhone.item(album, "Upload"));
        HeadlessPhone.dialog1("You must upload a picture before you submit");
        app.popDialog();
        assertEquals(album, app.getBrowserPage());
        app.capturedPhoto = new byte[] {(byte) 0x89, 'P', 'N', 'G', '|', 0, 1};
        album.setItemText(album.items.indexOf(HeadlessPhone.item(album, "caption")), "my cat");
        HeadlessPhone.fire(album, HeadlessPhone.item(album, "Upload"));
        album = page(album);
        IconItem photo = (IconItem) album.getItem(0);
        assertEquals("http://portal.photos.example/PhotoAlbum/Photo?uid=15551230001&file=album15551230001n0.img", photo.link);
        assertEquals(photo.link, album.hitTargets.elementAt(0));
        console.close();
    }

    /** A service icon stored, then stored again (an update): the record store is closed after each. */
    @Test
    public void iconUpdateClosesItsRecordStore() throws Exception {
        RmsStore.getInstance().saveEntry("iconUpdate", "notes", new byte[] {1}, 'I');
        RmsStore.getInstance().saveEntry("iconUpdate", "notes", new byte[] {2}, 'I');
        RecordStore.deleteRecordStore("iconUpdate"); // refused while the store is open
    }
}
