/*
 * Static pull-parser helpers for the article readers. A reader opens a document with openDocument
 * and walks the children of an element by passing that element's depth to nextChild. It passes
 * over unwanted elements with skip and reads attributes through converters. The converters treat a
 * missing or empty attribute as absent, falling back to the given default. A malformed value
 * becomes an ArticleReaderException that names the element, the attribute and the line.
 */
package com.quaroria.jones.articlemodel.parser;

import android.graphics.Color;

import com.quaroria.jones.utils.PullParserFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pull-parser steps and attribute conversions shared by the article readers. Elements are walked
 * with {@link #nextChild}; a handler leaves the parser on its element's END_TAG.
 */
final class XmlReading {

    private XmlReading() {
    }

    /**
     * Returns a parser standing on the root element, after checking its name.
     */
    static XmlPullParser openDocument(InputStream in, String rootName) throws XmlPullParserException, IOException, ArticleReaderException {
        if (in == null) {
            throw new ArticleReaderException("No " + rootName + " document");
        }
        final XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // With namespace processing off, element and attribute names are matched exactly as
        // written, including any prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding leaves the parser to work out the encoding from the document itself.
        parser.setInput(in, null);
        // Moves past the prolog and whitespace to the first start tag, which is the root element.
        parser.nextTag();
        if (!rootName.equals(parser.getName())) {
            throw new ArticleReaderException("Expected <" + rootName + "> but found <" + parser.getName() + ">");
        }
        return parser;
    }

    /**
     * Moves to the next child element of the element at the given depth. Returns false, standing on
     * that element's END_TAG, when there is none left.
     */
    static boolean nextChild(XmlPullParser parser, int depth) throws XmlPullParserException, IOException {
        // A child's START_TAG sits at depth + 1, and the parent's own END_TAG sits at depth.
        // Anything deeper, such as grandchildren and their text, is passed over. For example, with
        // the parent at depth 2, children start at 3 and the loop stops on the END_TAG at 2.
        while (true) {
            final int event = parser.next();
            // Hitting the end of the document before the parent's END_TAG means the document is
            // truncated.
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                return true;
            }
        }
    }

    /**
     * Skips the current element with everything in it, ending on its END_TAG.
     */
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG. The current depth is this element's own depth, so
        // nextChild ends the loop on its END_TAG.
        final int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            skip(parser);
        }
    }

    static String string(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        // An empty attribute counts as missing, so every converter returns its default for it.
        return (value == null || value.isEmpty()) ? null : value;
    }

    static String requiredString(XmlPullParser parser, String name) throws ArticleReaderException {
        final String value = string(parser, name);
        if (value == null) {
            // The line number comes from the parser's current position, which is the element's
            // start tag while a handler reads its attributes.
            throw new ArticleReaderException("<" + parser.getName() + "> needs the attribute " + name + " (line " + parser.getLineNumber() + ")");
        }
        return value;
    }

    static int integer(XmlPullParser parser, String name, int defaultValue) throws ArticleReaderException {
        final String value = string(parser, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimming lets " 12 " read as 12, while "1.5" or "12px" throws.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw invalid(parser, name, value);
        }
    }

    static int requiredInteger(XmlPullParser parser, String name) throws ArticleReaderException {
        // Checked first so that a missing attribute reports as missing instead of quietly taking
        // integer's default of 0.
        requiredString(parser, name);
        return integer(parser, name, 0);
    }

    static float decimal(XmlPullParser parser, String name, float defaultValue) throws ArticleReaderException {
        final String value = string(parser, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            throw invalid(parser, name, value);
        }
    }

    static boolean bool(XmlPullParser parser, String name, boolean defaultValue) throws ArticleReaderException {
        final String value = string(parser, name);
        if (value == null) {
            return defaultValue;
        }
        // Case is ignored, so "TRUE" gives true, while "yes" or "1" is an invalid value.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw invalid(parser, name, value);
    }

    /**
     * "#RRGGBB" or "#AARRGGBB".
     */
    static int color(XmlPullParser parser, String name, int defaultValue) throws ArticleReaderException {
        final String value = string(parser, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, and
            // that is turned into this class's error below.
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            throw invalid(parser, name, value);
        }
    }

    /**
     * The value of an enum attribute, matched against the lower-case constant names.
     */
    static <E extends Enum<E>> E choice(XmlPullParser parser, String name, Class<E> type, E defaultValue) throws ArticleReaderException {
        final String value = string(parser, name);
        if (value == null) {
            return defaultValue;
        }
        // Case is ignored, so "Vertical", "vertical" and "VERTICAL" all match a constant named
        // VERTICAL.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw invalid(parser, name, value);
    }

    /**
     * Returns instead of throwing, so callers write "throw invalid(...)" and the compiler sees
     * that path end.
     */
    static ArticleReaderException invalid(XmlPullParser parser, String name, String value) {
        return new ArticleReaderException("<" + parser.getName() + "> has an invalid " + name + " \"" + value + "\" (line " + parser.getLineNumber() + ")");
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Throw away
            }
        }
    }
}
