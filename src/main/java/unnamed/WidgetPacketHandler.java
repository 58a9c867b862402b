package unnamed;

/**
 * The first packet handler: the server's widget replies, and the replies to TOTD|GET and CHAT|PAGE2.
 *
 * Reply grammar (fields end with '|', as in every other frame):
 *   WIDGET|LIST|<n>|<id>|...|        answer to WIDGET|LISTDEFAULT|: the n default widget ids. The ids
 *                                    not installed yet are queued (pendingDownloads) and the user is
 *                                    asked (dialog 22: Yes downloads them one after the other).
 *   WIDGET|VERSION|<id>|<version>|   answer to WIDGET|CHECKVER|<id>|: the current version, the text of
 *                                    the <version> element of its widget.xml; another version than the
 *                                    installed one marks the widget out of date.
 *   WIDGET|START|<id>|               first answer to WIDGET|GET|<id>|<w>|<h>|, then one
 *                                    FILESTORE|widgets/<id>/<file>|<X|I>|<len>|<bytes> per file
 *                                    (widget.xml and the templates X, the images I),
 *   WIDGET|END|<id>|                 then this: the widget is installed (widget.xml read, added to the
 *                                    widget list and, shown, to the main menu) and the next queued
 *                                    default widget is asked for.
 *   WIDGET|FAIL|<message>|           instead of START or END: the download failed.
 *   TOTD|<tip>|                      answer to TOTD|GET|: the tip of the day, shown as an alert.
 *   CHAT|PAGE2|<room>|<text>|        answer to CHAT|PAGE2|<room>|: the room's page, shown as an alert.
 */
public final class WidgetPacketHandler implements PacketHandler {

    /**
     * Returns false for frames it does not handle; the fields read by then are already consumed.
     */
    public final boolean handlePacket(DelimitedBuffer p) {
        ImController controller = ImController.getInstance();
        String command = p.readString();

        if (command.equals("TOTD")) {
            controller.showAlert("Tip of the Day", p.readString(), 0);
            return true;
        }
        if (command.equals("CHAT")) {
            // CHAT frames other than PAGE2 are left to the next handler.
            if (!p.readString().equals("PAGE2")) return false;
            String room = p.readString();
            controller.showAlert(room, p.readString(), 0);
            return true;
        }
        if (!command.equals("WIDGET")) return false;

        String subCommand = p.readString();
        if (subCommand.equals("LIST")) {
            // A count that is not a number throws NumberFormatException out of this method.
            int count = Integer.parseInt(p.readString());
            StringBuffer names = new StringBuffer();
            for (int i = 0; i < count; i++) {
                String id = p.readString();
                // Installed or already queued ids are skipped, so duplicates in one reply or a
                // repeated LIST never queue an id twice.
                if (controller.findWidgetInfo(id) == null && !controller.pendingDownloads.contains(id)) {
                    controller.pendingDownloads.addElement(id);
                    names.append(names.length() > 0 ? ", " : "").append(id);
                }
            }
            // Tests the whole queue, so ids left from an earlier reply still bring up the dialog
            // even when names is empty.
            if (controller.pendingDownloads.size() > 0) {
                controller.showDialog(1, "Download the widgets " + names + "?", "", 22);
            } else {
                controller.showAlert("", "No new widgets", 0);
            }
        } else if (subCommand.equals("VERSION")) {
            WidgetInfo info = controller.findWidgetInfo(p.readString());
            String version = p.readString();
            if (info != null) {
                // Only a different version marks it out of date; an id that is not installed is
                // ignored.
                info.outOfDate = !("Version: " + version).equals(info.version);
            }
        } else if (subCommand.equals("START")) {
            controller.startWidgetSession(p.readString());
        } else if (subCommand.equals("END")) {
            String id = p.readString();
            // The order matters: close the session, read the package, and rebuild the menu and the
            // open list screen. Only then is the next queued widget asked for.
            controller.endWidgetSession(id);
            ImController.loadWidgetPackage(id);
            controller.refreshWidgetMenu(true);
            // Null when the widget list screen is not open.
            WidgetListScreen list = (WidgetListScreen) controller.getCanvasManager().getItem("WidgetListCanvas");
            if (list != null) {
                list.initLayout();
            }
            controller.sendNextFile();
            controller.redraw();
        } else if (subCommand.equals("FAIL")) {
            controller.widgetEditing = false;
            controller.showAlert("", "Widget download failed: " + p.readString(), 0);
            // The queue still moves on after a failure, so one bad widget does not stop the rest.
            controller.sendNextFile();
        }
        return true;
    }
}
