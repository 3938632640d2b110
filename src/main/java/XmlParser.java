import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParser extends KXmlParser {
    /**
     * Skips the element that starts here; any other event (text between elements) is passed over as it is.
     * Throws at the end of the document, also when it comes before the element's end tag (a cut-off file).
     */
    public void skipSubTree() throws XmlPullParserException, IOException {
        int type = getEventType();
        // Started on any other event, level is 0 and the method returns without moving. On
        // <a><b/></a> the level goes 1, 2, 1, 0, leaving the parser on </a>.
        for (int level = (type == START_TAG) ? 1 : 0; ; ) {
            // Checked before the level, so a call made at the end of the document throws.
            if (type == END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", this, null);
            }
            if (level == 0) {
                return;
            }
            type = next();
            if (type == START_TAG) {
                level++;
            } else if (type == END_TAG) {
                level--;
            }
        }
    }
}
