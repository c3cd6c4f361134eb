package com.quaroria.jones.entitlement;

import com.quaroria.jones.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One shared instance; it keeps no per-request state, so concurrent calls do not interfere.
 */
@Singleton
class DirectEntitlementParser extends BaseXmlParser {

    @Inject
    DirectEntitlementParser() {
        super();
    }

    /**
     * Creates the payload string for a direct entitlement request.
     * The basic structure of the payload is: <credentials><emailAddress></emailAddress><password></password></credentials>
     * This method will take care of encoding the values for the content of the xml element tags.
     *
     * @param username Username to be encoded into the payload string
     * @param password Password to be encoded into the payload string
     * @return string containing the payload.  If either username or password is null then an empty string will be inserted into that value.
     */
    public String createCredentialsPayload(String username, String password) {
        // Escaping keeps markup characters in credentials from breaking the XML, e.g. "a&b<c"
        // becomes "a&amp;b&lt;c".
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
        String escapedUsername = xmlEscaper.escape(username == null ? "" : username);
        String escapedPassword = xmlEscaper.escape(password == null ? "" : password);
        // A null Locale means no localization is applied while formatting.
        return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", escapedUsername, escapedPassword);
    }

    /**
     * Parse the direct entitlements sign in XML response.
     *
     * @param inputStream XML formatted stream
     * @return Response object
     * @throws IOException
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws IOException {

        // With a null stream this default is returned unchanged: httpResponseCode -1, token and
        // errorCode null.
        DirectEntitlementResponse response = new DirectEntitlementResponse();

        try {
            if (inputStream != null) {

                XmlPullParser parser = createParser(inputStream);

                // Stops at the first END_TAG event that next() returns. Tags handled inside the
                // body must consume their own end tags for later siblings to be read.
                while (parser.next() != XmlPullParser.END_TAG) {

                    if (parser.getEventType() == XmlPullParser.START_TAG) {

                        String tagName = parser.getName();

                        if (tagName.equals("result")) {
                            // A missing or non-numeric httpResponseCode attribute throws
                            // NumberFormatException. That exception is not wrapped in IOException.
                            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        } else if (tagName.equals("authToken")) {
                            response.token = readXmlTextNoFail(parser);
                        } else {
                            // Unknown elements are passed over so they do not end the loop early.
                            skipTag(parser);
                        }
                    }
                }
            }
        } catch (XmlPullParserException exception) {
            // Parser errors surface as IOException, so callers handle a single exception type.
            throw new IOException(exception);
        }
        return response;
    }

}
