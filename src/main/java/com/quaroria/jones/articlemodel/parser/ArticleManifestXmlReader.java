/*
 * Turns a manifest stream into a descriptor in one pass. It reads the root attributes, then the
 * index, overlays and resources children, and then checks that an index is present and that both
 * it and any overlays file are listed resources. Every failure is logged and surfaces as
 * ArticleReaderException, and the stream is closed whatever happens. The reader keeps no state, so
 * the single instance serves every caller.
 */
package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.utils.Version;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article's manifest.xml into an {@link ArticleManifestDescriptor}:
 * <pre>
 * &lt;manifest version="3.0.0" targetViewer="33.0.0" dateModified="2016-01-01T00:00:00Z"&gt;
 *   &lt;index type="application/xml" href="index.xml"/&gt;     (type "text/html": an HTML article)
 *   &lt;overlays href="overlays.xml"/&gt;                       (optional)
 *   &lt;resources&gt;
 *     &lt;resource href="index.xml" type="application/xml" length="420" md5="..."/&gt;
 *   &lt;/resources&gt;
 * &lt;/manifest&gt;
 * </pre>
 * The index and the overlays file must be listed among the resources. Unknown elements are skipped.
 */
@Singleton
public class ArticleManifestXmlReader {

    @Inject
    public ArticleManifestXmlReader() {
    }

    /**
     * The stream is closed afterwards.
     *
     * @throws ArticleReaderException if the manifest could not be read
     */
    public ArticleManifestDescriptor readArticleManifestXml(InputStream in) throws ArticleReaderException {
        try {
            // The root attributes are read right away, while the parser still stands on the root
            // start tag that openDocument returned, because attributes are only available there.
            final XmlPullParser parser = XmlReading.openDocument(in, "manifest");
            final ArticleManifestDescriptor manifest = new ArticleManifestDescriptor();
            manifest.formatVersion = readVersion(parser, "version");
            manifest.targetViewerVersion = readVersion(parser, "targetViewer");
            manifest.dateModified = readDate(parser, "dateModified");

            // The root's depth bounds the loop to its direct children; each branch must consume
            // its whole element so that the loop resumes after it.
            final int depth = parser.getDepth();
            while (XmlReading.nextChild(parser, depth)) {
                final String name = parser.getName();
                if ("index".equals(name)) {
                    manifest.indexType = XmlReading.requiredString(parser, "type");
                    manifest.indexHRef = XmlReading.requiredString(parser, "href");
                    // Once its two required attributes are taken, any content of the index element
                    // is skipped.
                    XmlReading.skip(parser);
                } else if ("overlays".equals(name)) {
                    manifest.overlaysHRef = XmlReading.requiredString(parser, "href");
                    XmlReading.skip(parser);
                } else if ("resources".equals(name)) {
                    readResources(parser, manifest);
                } else {
                    XmlReading.skip(parser);
                }
            }

            // Checked after the loop because children may come in any order and the resource map
            // must be complete before the listing check; a manifest without an index is refused.
            if (manifest.indexHRef == null) {
                throw new ArticleReaderException("The manifest has no <index>");
            }
            requireListed(manifest, manifest.indexHRef);
            if (manifest.overlaysHRef != null) {
                requireListed(manifest, manifest.overlaysHRef);
            }
            return manifest;
        } catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest xml");
            throw e;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest xml");
            throw new ArticleReaderException(e);
        } finally {
            // The stream is closed on success and on every failure path.
            XmlReading.closeQuietly(in);
        }
    }

    /**
     * Builds the href-keyed resource map: href is required, length defaults to 0, and type and md5
     * may be absent. A repeated href replaces the earlier entry.
     */
    private static void readResources(XmlPullParser parser, ArticleManifestDescriptor manifest) throws Exception {
        final int depth = parser.getDepth();
        while (XmlReading.nextChild(parser, depth)) {
            if ("resource".equals(parser.getName())) {
                final Resource resource = new Resource(
                        XmlReading.requiredString(parser, "href"),
                        XmlReading.string(parser, "type"),
                        XmlReading.integer(parser, "length", 0),
                        XmlReading.string(parser, "md5"));
                manifest.resources.put(resource.href, resource);
            }
            // Runs for every child, resource or not, so any nested content is consumed and the
            // loop always moves on.
            XmlReading.skip(parser);
        }
    }

    private static void requireListed(ArticleManifestDescriptor manifest, String href) throws ArticleReaderException {
        if (!manifest.resources.containsKey(href)) {
            throw new ArticleReaderException("The manifest does not list " + href + " among its resources");
        }
    }

    /**
     * A missing attribute gives null rather than an error.
     */
    private static Version readVersion(XmlPullParser parser, String name) {
        final String value = XmlReading.string(parser, name);
        return value == null ? null : Version.fromString(value);
    }

    /**
     * ISO 8601 with a zone, e.g. "2016-01-01T00:00:00Z" or "2016-01-01T01:00:00+01:00".
     */
    private static Date readDate(XmlPullParser parser, String name) throws ArticleReaderException {
        final String value = XmlReading.string(parser, name);
        if (value == null) {
            return null;
        }
        try {
            // The XXX pattern accepts both a literal Z and an offset such as +01:00. A new
            // formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe,
            // between callers of this singleton.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value);
        } catch (ParseException e) {
            // A malformed date fails the whole manifest instead of being dropped.
            throw XmlReading.invalid(parser, name, value);
        }
    }
}
