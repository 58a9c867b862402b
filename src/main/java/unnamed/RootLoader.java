/*
 * A background thread that replaces the owner's items with one LabeledItem per file-system root,
 * using the root name as both label and value. If listRoots throws, the items are untouched. A
 * failure later can leave the list partly filled. Errors are printed only.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class RootLoader extends Thread {
    private final FileBrowserList owner;

    RootLoader(final FileBrowserList owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            final Enumeration listRoots = FileSystemRegistry.listRoots();
            this.owner.items.removeAllElements();
            while (listRoots.hasMoreElements()) {
                final String s = (String) listRoots.nextElement();
                this.owner.items.addElement(new LabeledItem(s, s, true));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
