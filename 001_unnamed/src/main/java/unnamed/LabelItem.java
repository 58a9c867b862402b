package unnamed;

public final class LabelItem extends TextBlock {
    public boolean collapsible;
    public boolean enabled;
    public int position;
    public int maxLength;

    public LabelItem(String title, String text, int position, boolean enabled, boolean collapsible) {
        super(false);

        this.collapsible = false;
        this.position = 0;

        this.maxLength = 300;

        this.title = title;
        this.caption = text;
        this.position = position;
        this.collapsible = collapsible;
        this.enabled = enabled;
    }
}
