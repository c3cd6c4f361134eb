package com.quaroria.jones.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull-parser helpers shared by the app's XML readers. Each helper leaves the parser on the end
 * tag of the element it handled, or on the next start tag, as described below.
 */
public abstract class BaseXmlParser {

    protected BaseXmlParser() {
    }

    /**
     * A parser without namespace processing over the stream (encoding taken from the document),
     * positioned before the first event.
     */
    protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        return parser;
    }

    /**
     * Called on a START_TAG; skips the element with everything inside it and leaves the parser on
     * its END_TAG.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }

    /**
     * Called on a START_TAG. If text follows, returns it untrimmed and moves to the next tag: the
     * element's END_TAG for a leaf, the first child's START_TAG for a parent. Otherwise returns ""
     * and leaves the parser on the event that followed (the END_TAG of an empty element, or the
     * first child's START_TAG).
     */
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
