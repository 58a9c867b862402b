/*
 * Reads a widget manifest XML with a kXML pull parser into one WidgetInfo, taking the text of the
 * name, description, author, version and icon elements. It passes that WidgetInfo to ImController
 * when the widget element closes. A stack of open tag names tracks nesting, so after a child
 * closes, currentTag falls back to its parent. getInstance shares one parser until resetInstance
 * is called. The WidgetInfo is made once per instance, so fields that a later manifest lacks keep
 * their earlier values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WidgetManifestParser {

    private String currentTag;
    private Vector tagStack;
    private WidgetInfo info;
    private String widgetId;
    private static WidgetManifestParser instance;
    private boolean parsing;

    public WidgetManifestParser() {
        this.tagStack = new Vector();
        this.info = new WidgetInfo();
    }

    public static WidgetManifestParser getInstance() {
        if (instance == null) {
            instance = new WidgetManifestParser();
        }
        return instance;
    }

    public final void parse(final byte[] bytes, final String id)
            throws IOException, XmlPullParserException {
        final KXmlParser reader = new KXmlParser();
        // A null encoding lets the parser detect the encoding from the document.
        reader.setInput(new ByteArrayInputStream(bytes), null);
        this.widgetId = id;
        this.info.id = id;
        parseDocument(reader);
    }

    private void parseDocument(final KXmlParser reader) throws IOException, XmlPullParserException {
        this.parsing = true;
        int eventType = reader.getEventType();
        while ((eventType != XmlPullParser.END_DOCUMENT) && this.parsing) {
            if (eventType == XmlPullParser.START_TAG) {
                Hashtable attributes = null;
                final int attrCount = reader.getAttributeCount();
                if (attrCount > 0) {
                    attributes = new Hashtable();
                    for (int i = 0; i < attrCount; i++) {
                        attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
                    }
                }
                this.currentTag = reader.getName();
                this.tagStack.addElement(this.currentTag);
            } else if (eventType == XmlPullParser.END_TAG) {
                // currentTag is the element now closing, so the save happens once the whole widget
                // element has been read.
                if (this.currentTag.equals("widget")) {
                    ImController.getInstance().saveWidget(this.info, this.widgetId);
                    
                }
                this.tagStack.removeElementAt(this.tagStack.size() - 1);
                // After the root closes the stack is empty and currentTag keeps the root name.
                if (this.tagStack.size() > 0) {
                    this.currentTag = ((String) this.tagStack.elementAt(this.tagStack.size() - 1));
                }
            } else if (eventType == XmlPullParser.TEXT) {
                final String text = reader.getText();
                // Text that is blank after trimming is skipped.
                if (!(text.trim().equals("\n") || text.trim().length() == 0)) {
                    if (this.currentTag.equals("name")) {
                        this.info.title = text;
                    } else if (this.currentTag.equals("description")) {
                        this.info.description = text;
                    } else if (this.currentTag.equals("author")) {
                        this.info.author = text;
                    } else if (this.currentTag.equals("version")) {
                        // Version text 1.2 is stored as Version: 1.2.
                        this.info.version = "Version: " + text;
                    } else if (this.currentTag.equals("icon")) {
                        // With id clock and text icon.png the name becomes widgets/clock/icon.png.
                        this.info.iconName = "widgets/" + this.widgetId + "/" + text;
                    }
                }
            }
            eventType = reader.next();
        }
    }
    public static void resetInstance() {
        instance = null;
    }
}
