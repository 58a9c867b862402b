/*
 * Lazily created singleton that drives a native TextBox for editing a single value. showTextBox
 * records the owner store and key and shows the box. commandAction then writes the text into
 * owner.values under that key on OK, or discards it on Back. Both commands release the box and
 * return to full screen. reset clears both tables and drops the singleton, so the next getInstance
 * builds a fresh one.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Holds text entry state and handles the commands of the text input box.
 */

public final class TextEntryManager implements CommandListener {
    public String title;
    public Hashtable entries;
    public Hashtable cache;
    public String currentKey = null;
    ImController controller = ImController.getInstance();
    public boolean active;
    public boolean dirty;
    public String lastMessage;
    private static TextEntryManager instance;
    TextBox textBox;
    KeyValueStore owner;
    String editKey;
    public String pendingAction;
    public boolean showChatPanel;

    protected TextEntryManager() {
        this.entries = new Hashtable();
        this.cache = new Hashtable();
    }

    /**
     * Creates the instance on the first call, and again after reset has cleared it.
     */
    public static TextEntryManager getInstance() {
        if (instance == null) {
            instance = new TextEntryManager();
        }

        return instance;
    }

    /**
     * Returns null when nothing is stored under currentKey. currentKey must not be null, because
     * Hashtable.get throws NullPointerException on a null key.
     */
    public final ItemData getCurrentEntry() {
        ItemData entry;
        if ((entry = (ItemData)this.entries.get(this.currentKey)) != null) {
            return entry;
        }

        return null;
    }

    public final void showTextBox(String prompt, String text, String key, KeyValueStore owner, int constraints) {
        this.owner = owner;
        this.editKey = key;
        // The text is limited to 500 characters. Initial text longer than that, or text that
        // breaks the constraints, makes the TextBox constructor throw IllegalArgumentException.
        this.textBox = new TextBox(prompt, text, 500, constraints);
        this.textBox.addCommand(new Command("OK", Command.OK, 1));
        this.textBox.addCommand(new Command("Back", Command.BACK, 2));
        this.textBox.setCommandListener(this);
        this.controller.showScreen(this.textBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof TextBox) {
            if (command.getCommandType() == Command.OK) {
                String text = this.textBox.getString();
                // The edited text replaces any earlier value under editKey in the owner's table.
                this.owner.values.put(this.editKey, text);
                this.textBox = null;
                this.controller.enterFullScreen();
            } else if (command.getCommandType() == Command.BACK) {
                this.textBox = null;
                this.controller.enterFullScreen();
            }
        }
    }

    /**
     * After this runs, an older reference has null tables and will throw on use. Callers must go
     * through getInstance again.
     */
    public final void reset() {
        this.title = null;
        this.cache.clear();
        this.entries.clear();
        this.cache = null;
        this.entries = null;
        instance = null;
    }
}
