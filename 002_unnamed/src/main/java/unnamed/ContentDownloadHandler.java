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
                    AppController.getInstance().downloading = true;
                    AppController.getInstance().redraw();
                    AppController.getInstance().showStatusMessage("Downloading Content Pack");
                }else if (subCommand.equals("END")) {
                    AppController.getInstance().redraw();
                    AppController.getInstance().showStatusMessage("Processing Content Pack");
                    AppController.getInstance().downloading = false;
                    AppController.getInstance().reloadSmileys();
                    AppController.getInstance().redraw();
                    AppController.getInstance().showStatusMessage("Reinitializing Smileys");
                    AppController.getInstance().emoticonList.deleteAll();
                    AppController.getInstance().fillEmoticonList();
                    MessageLog.getInstance().clear();
                    EmoticonRegistry.getInstance().sortNames();
                    AppController.getInstance().redraw();
                }else if (subCommand.equals("FAIL")) {
                    final String msg = p.readString();
                    AppController.getInstance().redraw();
                    AppController.getInstance().imSession.onError("Downloading Failed: " + msg, 0);
                    AppController.getInstance().downloading = false;
                    MessageLog.getInstance().clear();
                }
            }
        }else {
            retCode = false;
        }

        return retCode;
    }
}
