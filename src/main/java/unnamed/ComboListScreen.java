package unnamed;

/**
 * The option list of a widget form's "select" field: the chosen option's
 * value goes into the field's model (ImController.comboSource/comboTarget).
 */
public final class ComboListScreen extends ListScreen {

    public ComboListScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
        leftSoftLabel = "Select";
        rightSoftLabel = "Back";
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public final void addOption(String label) {
        addLine(label);
    }

    /**
     * selectedIndex refers to controller.comboItems, not to this screen's lines, so options must
     * be added in the same order. The screen closes and focus returns even when nothing was
     * chosen.
     */
    public final void onFireKey() {
        if (items.size() > 0) {
            KeyValueStore option = (KeyValueStore) controller.comboItems.elementAt(selectedIndex);
            controller.comboSource.setValue(controller.comboTarget, option.getValue("value"));
        }
        manager.removeItem(title, true);
        manager.focusLastItem();
    }

    public final void onLeftSoftKey() {
        onFireKey();
    }
}
