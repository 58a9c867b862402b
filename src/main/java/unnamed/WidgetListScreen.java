package unnamed;

/**
 * The installed widgets (ImController.widgetProps, index-aligned with widgets):
 * launch, ask the server for its widget list, add one by id, show one in the
 * main menu or not ("Set as Service"), update, delete.
 */
public final class WidgetListScreen extends ListScreen {

    public WidgetListScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void initLayout() {
        setListType(ListScreen.MODE_IMAGE_MULTILINE);
        multiLineText = false;
        clearItems();
        int size = controller.widgetProps.size();
        for (int i = 0; i < size; i++) {
            WidgetInfo info = (WidgetInfo) controller.widgetProps.elementAt(i);
            // The last argument is i, the row's index in widgetProps. The title falls back to the
            // id, and the icon to "widget".
            Item row = new Item(info.title != null ? info.title : info.id, null, info.iconName != null ? info.iconName : "widget", i);
            row.setHint(info.description != null ? info.description : "");
            addItem(row);
        }
    }

    public final void removeItemAt(int index) {
        items.removeElementAt(index);
        // Selection returns to the top so selectedIndex stays inside the shortened list.
        selectedIndex = 0;
        topIndex = 0;
    }

    public final void onFireKey() {
        if (menuOpen) {
            confirmSelection();
        } else if (items.size() > 0) {
            // selectedIndex indexes widgetProps directly, so the rows must stay in widgetProps
            // order.
            launch(((WidgetInfo) controller.widgetProps.elementAt(selectedIndex)).id);
        }
    }

    private void launch(String id) {
        controller.loadWidget(id);
        // Read after loadWidget(id). "list" opens the editor, "form" the details, and any other
        // value the plain widget view.
        String template = TextEntryManager.getInstance().getCurrentEntry().template;
        if ("list".equals(template)) {
            controller.showWidgetEditor(id);
        } else if ("form".equals(template)) {
            controller.showWidgetDetails(id);
        } else {
            controller.showWidget(id);
        }
    }

    public final void onItemSelected(MenuItem menuItem) {
        String action = menuItem.value;
        if (action.equals("close")) {
            manager.removeItem(title, true);
            manager.focusLastItem();
        } else if (action.equals("list")) {
            controller.imSession.sendString("WIDGET|LISTDEFAULT|");
        } else if (action.equals("add")) {
            controller.showAddWidget();
        } else if (items.size() > 0) {
            WidgetInfo info = (WidgetInfo) controller.widgetProps.elementAt(selectedIndex);
            if (action.equals("launch")) {
                launch(info.id);
            } else if (action.equals("service")) {
                info.enabled = !info.enabled;
                // Saved before the menu is rebuilt; enabled decides whether the widget shows in
                // the main menu.
                controller.saveWidgetProps();
                controller.refreshWidgetMenu(true);
                controller.showAlert("", info.enabled ? info.id + " is shown in the main menu" : info.id + " is removed from the main menu", 0);
            } else if (action.equals("update")) {
                controller.imSession.getWidget(info.id);
            } else if (action.equals("delete")) {
                controller.deleteWidget(selectedIndex, ((Item) items.elementAt(selectedIndex)).id);
            }
        }
    }
}
