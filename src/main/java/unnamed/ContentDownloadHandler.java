/*
 * Reacts to DOWNLOAD|CONTENT|<stage> packets by driving the controller through a content-pack
 * download. START sets the downloading flag and shows progress. END clears the flag and rebuilds
 * the smileys and the emoticon list. FAIL reports the server's message and clears the flag. It
 * returns true for any DOWNLOAD packet, even one with an unknown sub-command, and false for
 * everything else.
 */
package unnamed;

public final class ContentDownloadHandler implements PacketHandler {

    public final boolean handlePacket(DelimitedBuffer p) {
        boolean retCode = true;
        final String command = p.readString();

        if (command.equals("DOWNLOAD")) {
            String subCommand = p.readString();

            if (subCommand.equals("CONTENT")) {
                subCommand = p.readString();

                if (subCommand.equals("START")) {
                    ImController.getInstance().downloading = true;
                    ImController.getInstance().redraw();
                    ImController.getInstance().showStatusMessage("Downloading Content Pack");
                }else if (subCommand.equals("END")) {
                    ImController.getInstance().redraw();
                    ImController.getInstance().showStatusMessage("Processing Content Pack");
                    ImController.getInstance().downloading = false;
                    // The flag is cleared before the reload, and the emoticon list is emptied
                    // before it is refilled, so the new pack replaces the old entries instead of
                    // adding to them.
                    ImController.getInstance().reloadSmileys();
                    ImController.getInstance().redraw();
                    ImController.getInstance().showStatusMessage("Reinitializing Smileys");
                    ImController.getInstance().emoticonList.deleteAll();
                    ImController.getInstance().fillEmoticonList();
                    MessageLog.getInstance().clear();
                    EmoticonRegistry.getInstance().sortNames();
                    ImController.getInstance().redraw();
                }else if (subCommand.equals("FAIL")) {
                    // FAIL carries one more field, the error text, which is shown through the
                    // session's error handler with type 0.
                    final String msg = p.readString();
                    ImController.getInstance().redraw();
                    ImController.getInstance().imSession.onError("Downloading Failed: " + msg, 0);
                    ImController.getInstance().downloading = false;
                    MessageLog.getInstance().clear();
                }
            }
        }else {
            retCode = false;
        }

        return retCode;
    }
}
