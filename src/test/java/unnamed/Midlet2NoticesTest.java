package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** 002 J16: what the server pushes - the tip of the day, a query and its answer, a flash ticker, an image ad. */
public class Midlet2NoticesTest extends AliceOnMidlet2 {

    @Test
    public void tipQueryAnswerTickerAndAd() throws Exception {
        // The tip of the day is shown first and is read off the queue before the query.
        HeadlessPhone.dialog("Press # for the shortcuts screen.");

        server.push("15551230001", "QUERY|EMAILREG|d3s.email.reg|Which address?|dropdown|2|a@x.example|b@x.example|");
        for (int i = 0; i < 100 && !phone.getCanvasManager().hasItem("QueryForm"); i++) Thread.sleep(50);
        FormScreen form = (FormScreen) phone.getCanvasManager().getItem("QueryForm");
        ComboBox choice = (ComboBox) form.getItem(0);
        // Index 1 picks the second address, which the confirmation below repeats.
        choice.selectLabel(1);
        choice.refresh();
        phone.handleFormSubmit("btnSubmit", form);
        HeadlessPhone.dialog("Your e-mail address is now b@x.example.");

        server.push("15551230001", "D3S|SHOWFLASH|Sale today|0xFFFFFF|0x000000|");
        Vector ads = phone.getCanvasManager().adTickers;
        for (int i = 0; i < 100 && ads.size() == 0; i++) Thread.sleep(50);
        assertEquals("Sale today", ((String[]) ads.elementAt(0))[0]);

        server.sendAd("15551230001", new File("stubs/data/widgets/memo/icon.png"));
        for (int i = 0; i < 100 && !phone.getCanvasManager().hasItem("PhotoViewer"); i++) Thread.sleep(50);
        assertEquals("icon.png", ((FormScreen) phone.getCanvasManager().getItem("PhotoViewer")).getItem(0).getHint());
    }

    @Test
    public void aSecondFlashAdScrollsInFromTheRightEdge() throws Exception {
        Vector ads = phone.getCanvasManager().adTickers;
        // Waits up to 10 s for tickers from earlier tests to leave, so the two pushed here are the
        // only ones.
        for (int i = 0; i < 200 && ads.size() > 0; i++) Thread.sleep(50);
        server.push("15551230001", "D3S|SHOWFLASH|First ad|0xFFFFFF|0x000000|");
        server.push("15551230001", "D3S|SHOWFLASH|Second ad|0xFFFFFF|0x000000|");
        for (int i = 0; i < 100 && ads.size() < 2; i++) Thread.sleep(20);
        // Waits up to 5 s until the first ad has left. Checked 300 ms later, the second ad must
        // still be showing.
        for (int i = 0; i < 500 && ads.size() == 2; i++) Thread.sleep(10);
        Thread.sleep(300);
        assertEquals(1, ads.size()); // the second ad is still crossing the screen
        assertEquals("Second ad", ((String[]) ads.elementAt(0))[0]);
    }
}
