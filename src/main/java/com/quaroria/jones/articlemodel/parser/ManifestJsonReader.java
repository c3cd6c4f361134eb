package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article's manifest JSON into a {@link ManifestJsonDescriptor}.
 */
@Singleton
public class ManifestJsonReader {

    @Inject
    public ManifestJsonReader() {
    }

    /**
     * Reads Article Manifest JSON from an input stream. The stream is closed
     * afterwards.
     *
     * @param inManifestJson - accepts manifest.json as an {@link InputStream}.
     * @return descrption of article resources
     * @throws ArticleReaderException - if the manifest could not be parsed
     */
    public ManifestJsonDescriptor readManifestJson(
            InputStream inManifestJson) throws ArticleReaderException {
        // Every failure, including runtime exceptions, is logged and rethrown wrapped in
        // ArticleReaderException.
        try {
            return _manifestJsonParser.parse(inManifestJson);
        } catch (final Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e,
                "Failed to read article manifest json");
            throw new ArticleReaderException(e);
        } finally {
            // The stream is closed on both success and failure, so callers must not reuse it;
            // errors from close are ignored.
            if (inManifestJson != null) {
                try {
                    inManifestJson.close();
                } catch (Exception e) {
                    // Throw away
                }
            }
        }
    }

    @Inject
    ManifestJsonParser _manifestJsonParser;
}
