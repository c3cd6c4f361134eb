/*
 * Hands out XmlPullParser instances from a lazily built singleton. getInstance must be called
 * first; buildParser then tries the platform parser and asks the factory cached at construction
 * only when that attempt throws AssertionError.
 */
package com.quaroria.jones.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton holding an XmlPullParserFactory, used as a fallback when android.util.Xml
 * cannot supply a pull parser.
 */
public class PullParserFactory {

    private XmlPullParserFactory _factory       = null;
    private static PullParserFactory _instance = null;

    private PullParserFactory() {
        try {
            // Runs on the first getInstance call; a failure surfaces there as an unchecked
            // RuntimeException and leaves _instance null, so the next call tries again.
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized PullParserFactory getInstance() {
        if(_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser() {

        XmlPullParser parser = null;

        try {
            // An AssertionError here is swallowed and leaves parser null, which triggers the
            // fallback below; other errors propagate to the caller.
            parser = Xml.newPullParser();
        } catch (AssertionError e) {
            // fall back to the cached factory below
        }

        if (parser == null) {
            try {
                // The factory creates a new parser on each call, so no parser state is shared
                // between callers.
                parser = _factory.newPullParser();
            } catch (XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        }

        return parser;
    }
}
