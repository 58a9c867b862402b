/*
 * Text block for an input field: title and caption come from the arguments, constraints and the
 * required and enabled flags are stored as given, and the length limit is 300.
 */
package unnamed;

public final class LabelItem extends TextBlock {
    public boolean required;
    public boolean enabled;
    public int constraints;
    public int maxLength;

    public LabelItem(String title, String text, int constraints, boolean enabled, boolean required) {
        super(false);

        this.required = false;
        this.constraints = 0;

        this.maxLength = 300;

        this.title = title;
        this.caption = text;
        this.constraints = constraints;
        this.required = required;
        this.enabled = enabled;
    }
}
