package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser of the theme, widget manifest and widget UI parsers:
 * kXML2's parser under the names those parsers call, throwing ParseException.
 */
public final class MarkupReader extends KXmlParser {

    public final void setInput(InputStream is, String encoding) throws ParseException {
        try {
            super.setInput(is, encoding);
        } catch (XmlPullParserException e) {
            throw new ParseException(null, this, e);
        }
    }

    public final void load(InputStream is, String encoding) throws ParseException {
        setInput(is, encoding);
    }

    public final int getEventType() throws ParseException {
        try {
            return super.getEventType();
        } catch (XmlPullParserException e) {
            throw new ParseException(null, this, e);
        }
    }

    public final int next() throws IOException, ParseException {
        try {
            return super.next();
        } catch (XmlPullParserException e) {
            throw new ParseException(null, this, e);
        }
    }

    public final int nextEvent() throws IOException, ParseException {
        return next();
    }

    public final String getTagName() {
        return getName();
    }

    public final String getElementName() {
        return getName();
    }

    public final String getPosition() {
        return getPositionDescription();
    }
}
