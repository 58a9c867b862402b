package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 002 J19: a theme from a content pack of the server joins the Theme List, is set, and deleted. */
public class Midlet2ThemesTest extends AliceOnMidlet2 {

    /** Find 15: a gradient fill (scroll bars, highlighted rows) has the theme's first colour at the top and its second
     *  at the bottom. */
    @Test
    public void gradientRunsFromTheFirstColourAtTheTopToTheSecondAtTheBottom() {
        Theme theme = Theme.getInstance();
        int top = theme.getInt("SCROLLBAR_FILL_GRAD1");
        int bottom = theme.getInt("SCROLLBAR_FILL_GRAD2");
        // A 7 × 20 image gives one gradient step per row.
        Image image = Image.createImage(7, 20);
        GraphicsUtil.fillGradientRect(0, 0, 7, 20, top, bottom, 5, image.getGraphics());
        int[] rows = new int[20];
        // Reads 20 pixels down column 0, one per row, with scan length 1.
        image.getRGB(rows, 0, 1, 0, 0, 1, 20);
        // The mask drops the alpha byte before comparing.
        assertEquals(top, rows[0] & 0xFFFFFF);
        // The bottom row matches the last of 20 interpolated colours.
        assertEquals(GraphicsUtil.interpolateColors(top, bottom, 20)[19], rows[19] & 0xFFFFFF);
    }

    @Test
    public void packThemeIsListedSetOverTheDefaultColoursAndDeleted() throws Exception {
        server.sendContentPack("15551230001", "ocean");
        // Up to 5 s for the pack's "ocean" record to be stored.
        for (int i = 0; i < 100 && RecordStoreCache.getInstance().readString("ybprops", "ocean", "").length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        phone.showThemeList();
        ListScreen list = (ListScreen) phone.getCanvasManager().getItem("ThemeList");
        // The pack theme is at index 1, after the one entry that remains once it is deleted.
        assertEquals("Ocean", ((Item) list.items.elementAt(1)).id);
        Thread.sleep(300);

        list.selectedIndex = 1;
        list.onItemSelected(new MenuItem("set", "Set"));
        Theme theme = Theme.getInstance();
        // MENU_BOX_FILL comes from the pack, while BUTTON_FILL keeps the default colour.
        assertEquals(0xD6E9F8, theme.getInt("MENU_BOX_FILL"));
        assertEquals(0x555555, theme.getInt("BUTTON_FILL"));
        assertEquals("ocean", RecordStoreCache.getInstance().readString("mainSettings", "themeSelected", ""));

        list.onItemSelected(new MenuItem("delete", "Delete"));
        // Deleting the theme brings back the default colours and removes both the list entry and
        // the record.
        assertEquals(0x333333, theme.getInt("MENU_BOX_FILL"));
        assertEquals(1, list.items.size());
        assertEquals("", RecordStoreCache.getInstance().readString("ybprops", "ocean", ""));
    }
}
