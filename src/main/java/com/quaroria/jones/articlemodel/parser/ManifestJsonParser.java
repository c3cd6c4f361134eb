package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses Article Manifest JSON resource files, e.g. manifest.json
 */
@Singleton
public class ManifestJsonParser {

    @Inject
    public ManifestJsonParser() {
    }

    /**
     * Parse JSON input stream for Article Manifest JSON data.
     *
     * @param in InputStream for JSON stream
     * @return Manifest JSON descriptor
     * @throws IOException if an I/O error occurs.
     */
    public ManifestJsonDescriptor parse(InputStream in) throws IOException {
        final ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();
        final JsonParser jp = _jsonFactory.createParser(in);

        // Prime the parser by advancing the cursor to the first token
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Manifest is not a JSON object");
        }

        // Loops over top-level fields until the root object closes; a non-object root is refused
        // above.
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String fieldName = jp.getCurrentName();
            // Moves onto the value so that getText and skipChildren act on the value and not on
            // the field name.
            jp.nextToken();

            // Unknown top-level fields are logged and skipped, so a newer manifest format still
            // parses.
            if ("version".equals(fieldName)) {
                manifestJsonDescriptor.formatVersion =
                    Version.fromString(jp.getText());
            } else if ("targetViewer".equals(fieldName)) {
                manifestJsonDescriptor.targetViewerVersion =
                    Version.fromString(jp.getText());
            } else if ("dateModified".equals(fieldName)) {
                // Read date modified, but do not store it
            } else if ("_links".equals(fieldName)) {

                // Expect start object token
                while (jp.nextToken() != JsonToken.END_OBJECT) {

                    fieldName = jp.getCurrentName();
                    if ("resources".equals(fieldName)) {
                        // Expect start array token
                        jp.nextToken();
                        // One iteration per resource object in the array; an empty array adds
                        // nothing.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {

                            String href = null;
                            String type = null;
                            // A missing length stays 0, and missing href, type or md5 stay null.
                            int length = 0;
                            String md5 = null;

                            // Current token ($START_OBJECT)
                            while (jp.nextToken() != JsonToken.END_OBJECT) {

                                fieldName = jp.getCurrentName();
                                jp.nextToken(); // Consume the value of the field

                                if ("href".equals(fieldName)) {
                                    href = jp.getText();
                                } else if ("type".equals(fieldName)) {
                                    type = jp.getText();
                                } else if ("length".equals(fieldName)) {
                                    // getIntValue throws when the value is not a number, and that
                                    // failure propagates out of parse.
                                    length = jp.getIntValue();
                                } else if ("md5".equals(fieldName)) {
                                    md5 = jp.getText();
                                } else {
                                    // Ignore unrecognized field
                                    jp.skipChildren();
                                }
                            }

                            final Resource resource = new Resource(href, type,
                                    length, md5);
                            // Keyed by href, so a duplicate href replaces the earlier entry in
                            // resources, yet both copies are still added to sharedResources.
                            manifestJsonDescriptor.resources.put(href, resource);

                            // Resources of the symbolic link MIME type are
                            // shared resources.
                            if ("application/vnd.adobe.symboliclink+json"
                                    .equals(resource.type)) {
                                // Only resources of the symbolic link type are also listed here,
                                // in addition to being in the resources map.
                                manifestJsonDescriptor.sharedResources
                                    .add(resource);
                            }
                        }

                    } else {
                        // Ignore unrecognized field
                        jp.skipChildren();
                    }
                }

            } else {
                // A malformed manifest surfaces as a JsonParser exception rather than being logged
                // here.
                DpsLog.w(DpsLogCategory.PARSING,
                    "Unrecognized entitlement response field '%s'.",
                    fieldName);
                jp.skipChildren();
            }
        }

        return manifestJsonDescriptor;
    }

    // Members injected by DI

    @Inject
    JsonFactory _jsonFactory;
}
