/*
 * Parses an XML response whose root element is <result> into a map from endpoint name to endpoint
 * text. parseViewerRoles walks the root's children: it skips <apis> and any unknown element, and
 * hands each <endpoints> element to parseEndpoints. parseEndpoints collects each child's tag name
 * and text. Several <endpoints> blocks merge into one map, and a later duplicate name overwrites
 * an earlier one. Pull-parser errors reach callers as IOException.
 */
package com.quaroria.jones.configuration;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigurationParser extends BaseXmlParser {

    /**
     * Constructor
     */
    @Inject
    public ConfigurationParser() {
    }

    /**
     * Parses viewer roles from server response.
     * @param  in A stream where the entries of the server response are parsed from
     * @return A map of endpoint names to endpoint values
     * @throws java.io.IOException if stream could not be read or parsed.
     */
    public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
        // Returned as-is, so a response without <endpoints> yields an empty map rather than an
        // error.
        final Map<String, String> endpoints = new HashMap<String, String>();
        try {
            final XmlPullParser parser = createParser(in);

            parser.nextTag();
            // Fails with XmlPullParserException, which is then wrapped, if the first tag is not
            // <result>.
            parser.require(XmlPullParser.START_TAG, null, "result");

            // Each child must be consumed through its own end tag, so the next END_TAG seen at
            // this level is </result>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();
                    if (tagName.equals("apis")) {
                        skipTag(parser);
                    } else if (tagName.equals("endpoints")) {
                        endpoints.putAll(parseEndpoints(parser));
                    } else {
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                        skipTag(parser);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Wrapped so callers handle a single checked exception type for both read and parse
            // failures.
            throw new IOException(e);
        }
        return endpoints;
    }


    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        final Map<String, String> endpoints = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");

        // Ends on </endpoints>, which leaves the caller's loop positioned after this element.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // For example, <login>abc</login> stores login → abc; a repeated tag name keeps
                // the last value.
                endpoints.put(parser.getName(), readXmlTextNoFail(parser));
            }
        }

        return endpoints;
    }

}
