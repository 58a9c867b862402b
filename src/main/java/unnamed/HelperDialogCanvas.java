package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Takes the keys while MainCanvas shows the first queued dialog
 * (GraphicsManager.messageQueue: id or title, button type, text, extra).
 * Button types 1 and 2 are Yes/No dialogs: Yes (left soft key, or fire) goes to
 * ImController.handleDialogAction, No (right soft key) to handleDialogResult.
 * Any other type is an alert that each of these keys dismisses.
 * MainCanvas draws the dialog; this screen paints nothing.
 */
public final class HelperDialogCanvas extends MenuScreen {
    private ImController controller = ImController.getInstance();

    public HelperDialogCanvas(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    private String[] dialog() {
        return manager.messageQueue.size() > 0 ? (String[]) manager.messageQueue.elementAt(0) : null;
    }

    /**
     * With an empty queue the keys do nothing. For types 1 and 2, dialog[0] must be a numeric id
     * or parseInt throws, and the handlers get dialog[3]. Other types remove the queue head here.
     */
    private void answer(boolean yes) {
        String[] dialog = dialog();
        if (dialog == null) return;
        // queueMessage stores the button type as decimal text.
        int type = Integer.parseInt(dialog[1]);
        if (type == 1 || type == 2) {
            if (yes) {
                controller.handleDialogAction(Integer.parseInt(dialog[0]), dialog[3]);
            } else {
                controller.handleDialogResult(Integer.parseInt(dialog[0]), dialog[3]);
            }
        } else {
            manager.dismissDialog();
            controller.dismissEmpty();
        }
    }

    public final void paint(Graphics g) {
    }

    public final void onFireKey() {
        answer(true);
    }

    public final void onLeftSoftKey() {
        answer(true);
    }

    public final void onRightSoftKey() {
        answer(false);
    }

    public final void onLeftKey() {
    }

    public final void onRightKey() {
    }

    public final void onUpKey() {
    }

    public final void onDownKey() {
    }

    public final void onKeyPressed(int key) {
    }

    public final void onRemove() {
    }

    public final void onScreenSizeChanged() {
    }

    public final void onFocusGained() {
    }

    public final void onFocusLost() {
    }

    public final void onThemeChanged() {
    }

    public final void onItemSelected(MenuItem item) {
    }
}
