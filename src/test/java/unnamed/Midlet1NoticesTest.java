package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** 001 J13: the server's QUERY forms (text, drop-down, yes/no), D3S|QUERY prompts, the blog alias, notices, ticker, ads, YBRESET. */
public class Midlet1NoticesTest extends AliceOnMidlet1 {

    /** The form the server's prompt opened (a new one each time). */
    private static BrowserScreen form(String label, Object old) throws InterruptedException {
        for (int i = 0; i < 100 && (app.getScreen(label) == null || app.getScreen(label) == old); i++) Thread.sleep(50);
        return (BrowserScreen) app.getScreen(label);
    }

    @Test
    public void promptsAndNoticesFromTheServer() throws Exception {
        HeadlessPhone.Console console = new HeadlessPhone.Console();
        AppState client = AppState.getInstance();

        server.push("15551230001", "QUERY|survey|Quick survey|Which city?|text|other|");
        BrowserScreen form = form("GENERICFORM1", null);
        form.setItemText(0, "Manila");
        form.onSoftLeft();
        console.waitFor(">> QUERY|survey|Quick survey|Manila|");
        server.push("15551230001", "QUERY|colour|Favourite colour|Pick one|dropdown|3|red|green|blue|");
        form = form("GENERICFORM1", form);
        ComboItem colours = (ComboItem) form.getItem(0);
        colours.caption = colours.selectLabel(2);
        form.onSoftLeft();
        console.waitFor(">> QUERY|colour|Favourite colour|blue|");
        server.push("15551230001", "QUERY|news|Newsletter|Weekly news?|yesno|");
        String[] yesNo = HeadlessPhone.dialog1("GENERALQUERY");
        app.handleCommand(yesNo[1], yesNo[3]);
        console.waitFor(">> QUERY|news|Newsletter|YES|");

        server.push("15551230001", "D3S|QUERY|hobby|Your hobby?|");
        form = form("GENERICFORM", null);
        form.setItemText(0, "chess");
        form.onSoftLeft();
        console.waitFor(">> D3S|QUERY|hobby|chess|");
        HeadlessPhone.Peer bob = new HeadlessPhone.Peer(server, "15551230002");
        bob.send("BLOG|CHECKALIAS|bobpix|");
        bob.expect("BLOG|CHECKALIAS|1|");
        client.requestBlogAlias(client.username);
        for (String alias : new String[] {"bobpix", "alicepix"}) {
            form = form("GENERICFORM", form);
            form.setItemText(0, alias);
            form.onSoftLeft();
        }
        for (int i = 0; i < 100 && !client.blogAlias.equals("alicepix"); i++) Thread.sleep(50);
        assertEquals("alicepix", client.blogAlias);
        console.waitFor("<< BLOG|CHECKALIAS|0|");

        server.push("15551230001", "SENDMSG|INFO|Maintenance at midnight.|");
        HeadlessPhone.dialog1("Maintenance at midnight.");
        server.push("15551230001", "D3S|SHOWFLASH|Happy hour!|0xFFFFFF|0xCC0000|");
        String[] ticker = {""};
        for (int i = 0; i < 100 && !ticker[0].equals("Happy hour!"); i++) {
            Thread.sleep(50);
            if (!app.canvas.pendingEvents.isEmpty()) ticker = (String[]) app.canvas.pendingEvents.lastElement();
        }
        assertEquals("0xCC0000", ticker[2]);

        server.sendAd("15551230001", new File("stubs/filesystem/e/sample.png"));
        for (int i = 0; i < 100 && !"ADSPHOTO".equals(app.cScreen); i++) Thread.sleep(50);
        BrowserScreen ad = (BrowserScreen) app.canvas.callback;
        ad.onSoftLeft();
        console.waitFor(">> YBAD|LEARN|sample.png|");
        ad.onSoftRight();
        assertEquals("ROSTER", app.cScreen);

        server.push("15551230001", "YBRESET|");
        HeadlessPhone.dialog1("WIZ_ASK_FIRST_TIME");
        assertEquals("", client.username);
        console.close();
        bob.close();
    }
}
