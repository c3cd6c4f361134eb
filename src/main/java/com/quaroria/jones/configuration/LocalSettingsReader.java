package com.quaroria.jones.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the local configuration file and returns its contents in a Map.
 */
@Singleton
class LocalSettingsReader {

    private Context _context;

    /**
     * Constructor
     * @param context An android context to do resource operations
     */
    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Reads application-settings.xml file containing data that the Viewer needs to function properly
     * and returns the information in a Map.
     * @return the settings configured locally in the application
     */
    public Map<String, Object> getSettings() {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // The stream is closed by the parser's finally block.
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), map);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        // On any failure, the map holds whatever was parsed before the error. It may be empty but
        // is never null.
        return map;
    }

    /**
     * Each handler must leave the parser on the end tag of the element it handled, because the
     * enclosing loops stop at the first END_TAG they meet.
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {

        /**
         * Parses application-settings.xml file using XmlPullParser, and fills in the provided map.
         * The parsing doesn't delete any pair on the map and if keys in the xml match some of the map
         * contents, they get overwritten. If the same key is found multiple times in the XML, the value
         * will be from the last appearance, all but the last get lost.
         * Special settings keys:
         * "Marketplace": (mapped to string) Possible values: GooglePlay, Samsung, Amazon
         * "SupportedRenditions": (mapped to Collection of Dimension)
         * "Backdoor/PublicationIdChoices": (mapped to Collection of Pair<String, String>)
         * All other leaf tags are mapped to their string value under their path.
         * @param in - the input stream that provides the xml data
         * @param outSettings - map that gets filled with the settings values
         * @throws XmlPullParserException when parsing the XML file fails
         * @throws IOException when reading the contents of the stream fails
         */
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> outSettings) throws XmlPullParserException, IOException {
            // there should be only one tag: <Settings>,
            XmlPullParser parser = createParser(in);

            // Moves to the first start tag, expected to be Settings.
            parser.nextTag();

            try {
                Integer eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_TAG) {

                    // always read until we find that right tag
                    if (parser.getEventType() == XmlPullParser.START_TAG) {

                        String tagName = parser.getName();
                        // Settings is not consumed, so the next() below steps into its children.
                        // The loop then ends on </Settings>.
                        if ("Settings".equals(tagName)) {
                            // this is the needed tag, we don't need add anything

                        } else if ("Android".equals(tagName)) {
                            processAndroidTag(parser, outSettings);
                        } else {
                            skipTag(parser);
                        }
                    }
                    eventType = parser.next();
                }
            } finally {
                if (in != null) {
                    // Close failures are swallowed so they cannot hide a parse error.
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Should be inside Android tag already, loop tags and skip those not needed. Then recursive
         * call to process it's children
         * */
        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> outSettings) throws XmlPullParserException, IOException {
            // Steps past <Android> so processSubTag starts inside it. An empty Android element
            // ends at once on </Android>.
            parser.next();
            // The empty prefix makes keys relative to Android, e.g. "Backdoor/PublicationId".
            processSubTag(parser, outSettings, "");
        }

        /**
         * Recursively loop through all tags, keeping a String pathByName that refers to the location
         * of a tag in the xml schema, and reads the tag name and possible values.
         * The pathByName keeps track of the location so that the tag can overwrite the correct
         * settings located at the schema path.
         * The data structure keeps the full path name, so that keys don't get confused
         * as the following example shows:
         * <pre>
         * {@code
         * <Settings>
         *     <PublicationId>A</PublicationId>
         *     <Backdoor>
         *         <PublicationId>B</PublicationId>
         *     </Backdoor>
         * </Settings>
         *
         * And the keys end up as:
         * "PublicationId" = "A"
         * "Backdoor/PublicationId" = "B"
         * }
         * </pre>
         * @param parser XML parser to read the file
         * @param outSettings where the parsed values are saved, along with its name
         * @param pathByName - a string to identify the location of each tag, relative to <Android>
         * @throws XmlPullParserException
         * @throws IOException
         */
        private static void processSubTag(XmlPullParser parser, Map<String, Object> outSettings, String pathByName) throws XmlPullParserException, IOException {
            Integer eventType = parser.getEventType();
            // Returns on the END_TAG that closes the current parent element.
            while (eventType != XmlPullParser.END_TAG) {
                // always read until we find that right tag
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    String tagName = parser.getName();
                    // Inside <SupportedRenditions> the path is "SupportedRenditions/". There is no
                    // else here: after its attributes are collected, the tag still passes through
                    // the text handling below, which moves the parser past it.
                    if (pathByName.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
                        // supported renditions are processed with a different way
                        processRenditionTag(parser, outSettings);
                    }
                    else if (pathByName.startsWith("Backdoor/PublicationIdChoices") && tagName.equals("PublicationIdChoice")) {
                        // publication id choices are processed with a different way
                        processPairChoiceTag(parser, outSettings, "Backdoor/PublicationIdChoices");
                    }
                    // Trimmed so that whitespace-only text counts as empty and the tag is treated
                    // as a parent.
                    String tagValue = readXmlTextNoFail(parser).trim();

                    // Marketplace is a special case, because the value is the name of the tag, instead
                    // of being the value of the tag (which is empty)
                    if (pathByName.startsWith("Marketplace")) {
                        // Any other child name under Marketplace is ignored. When several match,
                        // the last one wins. Being empty, the tag is also recursed into below.
                        if (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")) {
                            outSettings.put("Marketplace", tagName);
                        }
                    }

                    // An empty value means a parent element. The recursive call consumes
                    // everything up to its end tag.
                    if (!Strings.isNullOrEmpty(tagValue)) {
                        // tag has a value, add it
                        outSettings.put(pathByName.concat(tagName), tagValue);

                    } else {
                        // it's not a leaf, process its children
                        processSubTag(parser, outSettings, pathByName.concat(tagName + "/"));
                    }
                }
                eventType = parser.next();
            }
        }

        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> outSettings) {

            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");

            // A rendition missing either attribute is skipped without a log entry.
            if (shortEdgeStr == null || longEdgeStr == null) {
                return;
            }

            // tryParse returns null for non-numeric text or values outside int range, e.g. "abc".
            Integer shortEdge = Ints.tryParse(shortEdgeStr);
            Integer longEdge = Ints.tryParse(longEdgeStr);

            if (shortEdge == null  || longEdge == null) {
                return;
            }

            // The list is created on the first valid rendition, so the key is absent when there
            // are none.
            Collection<Dimension> renditions = (Collection<Dimension>) outSettings.get("SupportedRenditions");
            if (renditions == null) {
                renditions = new ArrayList<Dimension>();
                outSettings.put("SupportedRenditions", renditions);
            }
            try {
                // The long edge is passed first. For example, ShortEdge="768" LongEdge="1024"
                // gives Dimension(1024, 768).
                renditions.add(new Dimension(longEdge, shortEdge));
            } catch (IllegalArgumentException e) {
                // one of the dimensions are < 1
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

        /**
         * tagName is used as the map key for the collected pairs.
         */
        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> outSettings, String tagName) {

            String name = parser.getAttributeValue(null, "Name");
            String value = parser.getAttributeValue(null, "Value");

            if (name == null || value == null) {
                return;
            }

            Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) outSettings.get(tagName);
            if (pairChoices == null) {
                pairChoices = new ArrayList<Pair<String, String>>();
                outSettings.put(tagName, pairChoices);
            }
            try {

                // Duplicates are kept, in document order.
                pairChoices.add(new Pair<String, String>(name, value));
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

    }

}
