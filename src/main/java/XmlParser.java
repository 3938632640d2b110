import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParser implements ParsePosition {
    private final KXmlParser parser = new KXmlParser();

    public void setInput(Reader reader) throws PositionException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new PositionException(e.getMessage(), this, e);
        }
    }

    public int next() throws PositionException, IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new PositionException(e.getMessage(), this, e);
        }
    }

    public int nextTag() throws PositionException, IOException {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw new PositionException(e.getMessage(), this, e);
        }
    }

    public int getEventType() throws PositionException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new PositionException(e.getMessage(), this, e);
        }
    }

    public void require(int type, String namespace, String name) throws PositionException, IOException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new PositionException(e.getMessage(), this, e);
        }
    }

    public String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    public String getName() {
        return parser.getName();
    }

    /**
     * Skips the element that starts here; any other event (text between elements) is passed over as it is.
     * Throws at the end of the document, also when it comes before the element's end tag (a cut-off file).
     */
    public void skipSubTree() throws PositionException, IOException {
        int type = getEventType();
        for (int level = (type == 2) ? 1 : 0; ; ) {
            if (type == 1) {
                throw new PositionException("unexpected end of document", this, null);
            }
            if (level == 0) {
                return;
            }
            type = next();
            if (type == 2) {
                level++;
            } else if (type == 3) {
                level--;
            }
        }
    }

    public String getPosition() {
        return parser.getPositionDescription();
    }
}
