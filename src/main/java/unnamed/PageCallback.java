package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A page shown by HomeScreen: it renders into the "normal" buffer and
 * receives the keys and the options-menu choice.
 */
public interface PageCallback {

    void setWidth(int width);

    void setHeight(int height);

    void setFont(Font font);

    String[] getItems();

    String getLeftLabel();

    String getRightLabel();

    void redraw();

    void onLeft();

    void onRight();

    void onUp();

    void onDown();

    void onFire();

    void onSoftLeft();

    void onSoftRight();

    /**
     * Receives the options-menu choice as an index.
     */
    void onItemSelected(int index);

    void close();
}
