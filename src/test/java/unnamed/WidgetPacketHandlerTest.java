package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget replies, dispatched to the handlers that ImController.initialize registers when the MIDlet starts
 *  (grammar: WidgetPacketHandler). */
public class WidgetPacketHandlerTest {

    private static ImController controller;

    private static String file(String path, String text) {
        return "FILESTORE|" + path + "|X|" + text.length() + "|" + text;
    }

    @BeforeClass
    public static void phoneWithTheWeatherWidget() throws Exception {
        controller = HeadlessPhone.midlet2(null);
        HeadlessPhone.dialog("5"); // started: the main menu and the enrolment prompt are there
        HeadlessPhone.dispatch("WIDGET|START|weather|");
        HeadlessPhone.dispatch(file("widgets/weather/widget.xml", "<widget><name>Weather</name><description>Forecasts</description>"
                + "<author>yb</author><version>1.0</version><icon>icon.png</icon></widget>"));
        HeadlessPhone.dispatch(file("widgets/weather/home.xml", "<ysp title=\"weather\"><view><page id=\"home\">"
                + "<template>browser</template></page></view></ysp>"));
        HeadlessPhone.dispatch("WIDGET|END|weather|");
    }

    @Test
    public void downloadBetweenStartAndEndInstallsTheWidgetWithItsMenuItem() {
        WidgetInfo info = (WidgetInfo) controller.widgetProps.elementAt(0);
        assertEquals("Weather", info.title);
        assertEquals("Version: 1.0", info.version);
        ParamList files = (ParamList) controller.widgets.elementAt(0);
        assertEquals(2, files.size());
        assertEquals("widgets/weather/home.xml", files.getKey(1));
        MenuItem item = (MenuItem) controller.menuItems.lastElement();
        assertEquals(100, item.position);
        assertEquals("weather", item.label);
        assertTrue(RecordStoreCache.getInstance().readString("mainSettings", "widgetPropList", "")
                .startsWith("1|weather|Weather|Forecasts|yb|Version: 1.0|"));
    }

    @Test
    public void versionAndDefaultListRepliesConcernOnlyWhatIsInstalled() throws Exception {
        HeadlessPhone.dispatch("WIDGET|VERSION|weather|1.0|");
        WidgetInfo info = (WidgetInfo) controller.widgetProps.elementAt(0);
        assertEquals(false, info.outOfDate);
        HeadlessPhone.dispatch("WIDGET|VERSION|weather|1.1|");
        assertEquals(true, info.outOfDate);

        HeadlessPhone.dispatch("WIDGET|LIST|2|weather|news|");
        assertEquals("news", controller.pendingDownloads.elementAt(0));
        assertEquals(1, controller.pendingDownloads.size());
        HeadlessPhone.dialog("22");
    }
}
