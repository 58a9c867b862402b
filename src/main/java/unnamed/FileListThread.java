/*
 * Fills a file browser's item list on a background thread. It opens the directory and replaces the
 * items with a ".." entry that leads to the parent path. It then adds each subdirectory and each
 * entry whose name looks like an image.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileListThread extends Thread {

    private final FileBrowserList owner;
    private final String path;
    private final String parentPath;

    FileListThread(FileBrowserList owner, String path, String parentPath) {
        this.owner = owner;
        this.path = path;
        this.parentPath = parentPath;
    }

    public final void run() {
        FileConnection fc = null;

        try {
            fc = (FileConnection) Connector.open("file:///" + this.path, Connector.READ);
            this.owner.items.removeAllElements();
            this.owner.items.addElement(new LabeledItem("..", this.parentPath, true));

            // The true argument also lists hidden entries.
            final Enumeration entries = fc.list("*", true);

            while (entries.hasMoreElements()) {
                String entry = (String) entries.nextElement();

                // These are substring tests, not suffix tests: "photo.jpeg" matches ".jp", and any
                // name containing "gif" matches; names ending in '/' are directories.
                if (entry.indexOf(".JP") != -1
								|| entry.indexOf(".jp") != -1
								|| entry.indexOf(".png") != -1
								|| entry.indexOf("gif") != -1
								|| entry.endsWith("/")) {
                    boolean isDir = entry.endsWith("/");
                    this.owner.items.addElement(new LabeledItem(entry, this.path + entry, isDir));
                }
            }

            fc.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }
}
