package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The widget replies, dispatched to the handlers ImController.initialize registers (grammar: WidgetPacketHandler). */
public class WidgetPacketHandlerTest {

    private ImController controller;

    private static void dispatch(String frame) {
        EventDispatcher.getInstance().dispatch(HeadlessPhone.frame(frame));
    }

    private static String file(String path, String text) {
        return "FILESTORE|" + path + "|X|" + text.length() + "|" + text;
    }

    @Before
    public void phoneWithoutWidgets() throws Exception {
        HeadlessPhone.freshRms();
        HeadlessPhone.device();
        new MainCanvas();
        controller = ImController.getInstance();
        controller.widgetProps = new Vector();
        controller.widgets = new Vector();
        EventDispatcher.getInstance().addListener(new WidgetPacketHandler());
        EventDispatcher.getInstance().addListener(new ServerMessageHandler());
        dispatch("WIDGET|START|weather|");
        dispatch(file("widgets/weather/widget.xml", "<widget><name>Weather</name><description>Forecasts</description>"
                + "<author>yb</author><version>1.0</version><icon>icon.png</icon></widget>"));
        dispatch(file("widgets/weather/home.xml", "<ysp title=\"weather\"><view><page id=\"home\">"
                + "<template>browser</template></page></view></ysp>"));
        dispatch("WIDGET|END|weather|");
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
    public void versionAndDefaultListRepliesConcernOnlyWhatIsInstalled() {
        dispatch("WIDGET|VERSION|weather|1.0|");
        WidgetInfo info = (WidgetInfo) controller.widgetProps.elementAt(0);
        assertEquals(false, info.outOfDate);
        dispatch("WIDGET|VERSION|weather|1.1|");
        assertEquals(true, info.outOfDate);

        dispatch("WIDGET|LIST|2|weather|news|");
        assertEquals("news", controller.pendingDownloads.elementAt(0));
        assertEquals(1, controller.pendingDownloads.size());
        assertEquals("22", ((String[]) controller.getCanvasManager().messageQueue.lastElement())[0]);
    }
}
