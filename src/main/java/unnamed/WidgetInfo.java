package unnamed;

/**
 * An installed widget as its widget.xml describes it; kept in mainSettings/widgetPropList.
 */
public final class WidgetInfo {
    public String id;
    public String title;
    public String description;
    public String author;
    /**
     * Stored with the "Version: " prefix; WIDGET|VERSION adds the same prefix before comparing.
     */
    public String version;
    public String iconName;
    // shown in the main menu; a new widget is, until "Set as Service" takes it off
    public boolean enabled = true;
    public boolean outOfDate;
}
