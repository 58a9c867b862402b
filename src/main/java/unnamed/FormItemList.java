package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page of form items: a page of the SettingsCanvas or a step of the
 * VerificationScreen wizard. The heading is the page's title and its text
 * lines; it takes no item slot, so the items keep the indices saveSettings reads.
 * A LabelButton added as such is the step's button, drawn below the items;
 * added as a ListItem it is one of the items.
 */
public final class FormItemList {
    public int width;
    private String name;
    private String title;
    private String stepName;
    private Vector lines = new Vector();
    private Vector items = new Vector();
    private LabelButton button;

    public FormItemList(int width) {
        this.width = width;
    }

    // wizard steps pass true, settings pages false; both keep the text the same way
    public final void addHeading(String text, boolean step) {
        // step is not used. The text becomes the title and is wrapped to width - 20.
        title = text;
        lines = GraphicsUtil.wrapText(text, Theme.fontMono, width - 20, width - 20);
    }

    // flag: true for the password and e-mail fields
    public final void addTextItem(String label, String value, int constraints, String tag, boolean editable, boolean flag) {
        TextInputItem field = new TextInputItem("txtfield", label, value, constraints, width - 10, editable);
        field.setTag(tag);
        items.addElement(field);
    }

    // a 0..10 level changed with the left and right keys
    public final void addTextField(String id, String label, String value) {
        FormItem rating = new FormItem(id, label);
        rating.setState(FormItem.RATING);
        // The level is kept as a string hint that FormItem parses as an integer.
        rating.setHint(value);
        items.addElement(rating);
    }

    /**
     * flag is not used.
     */
    public final void addCheckBox(String id, String label, String text, boolean checked, boolean flag) {
        CheckBoxItem checkBox = new CheckBoxItem(id, label, text, checked);
        checkBox.setItemWidth(width - 10);
        items.addElement(checkBox);
    }

    public final void addImage(String id, String label, Image img) {
        FormItem image = new FormItem(id, label);
        image.setState(FormItem.BUTTON);
        image.icon = img;
        items.addElement(image);
    }

    public final void addItem(ListItem item) {
        items.addElement(item);
    }

    /**
     * Not stored in items, so it is not counted by getCount; a second call replaces the first
     * button.
     */
    public final void addItem(LabelButton stepButton) {
        button = stepButton;
    }

    public final LabelButton getButton() {
        return button;
    }

    public final Vector getItems() {
        return items;
    }

    public final int getCount() {
        return items.size();
    }

    public final Vector getLines() {
        return lines;
    }

    /**
     * Sets the name, not the heading that getTitle returns.
     */
    public final void setTitle(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getTitle() {
        return title;
    }

    public final void setContent(String stepName) {
        this.stepName = stepName;
    }

    public final String getStepName() {
        return stepName;
    }

    // the page keeps no selection of its own: the canvas resets it when it loads the page
    public final void reset() {
    }
}
