/*
 * Reads a legacy folio document into an ArticleDescriptor. It opens the stream on a required
 * <folio> root, then hands the parser to ArticleXmlReader to read the article element. After that
 * it has the same reader place the overlays against the article folder. Every failure is logged
 * under PARSING and reaches the caller as an ArticleReaderException, and the stream is closed on
 * every path.
 */
package com.quaroria.jones.articlemodel.parser;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.vo.ArticleDescriptor;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Folio.xml of a legacy article: the article XML of {@link ArticleXmlReader} under a
 * &lt;folio&gt; root, with its overlays inline.
 * <pre>
 * &lt;folio version="1.0.0" width="1024" height="768" layout="vertical"&gt;
 *   &lt;contentStack&gt;&lt;stackAsset&gt;&lt;content type="html" source="index.html"/&gt;&lt;/stackAsset&gt;&lt;/contentStack&gt;
 *   &lt;overlays&gt; ... &lt;/overlays&gt;
 * &lt;/folio&gt;
 * </pre>
 * A folio of one page whose content is HTML is a legacy HTML article.
 */
@Singleton
public class FolioXmlReader {

    /**
     * Shared injected reader. This class keeps no other state, which is what lets it be a
     * singleton.
     */
    private final ArticleXmlReader _articleXmlReader;

    @Inject
    public FolioXmlReader(ArticleXmlReader articleXmlReader) {
        _articleXmlReader = articleXmlReader;
    }

    /**
     * The stream is closed afterwards.
     *
     * @param root   the folder the article's files are in
     * @param strict refuse overlay types the reader does not know instead of skipping them
     * @throws ArticleReaderException if the folio could not be read
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File root, boolean strict) throws ArticleReaderException {
        try {
            final XmlPullParser parser = XmlReading.openDocument(in, "folio");
            final ArticleDescriptor descriptor = _articleXmlReader.readArticleElement(parser, root, strict, root);
            // Must follow readArticleElement, because it works on the descriptor that call
            // returned.
            _articleXmlReader.placeOverlays(descriptor, root);
            return descriptor;
        } catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read folio xml in %s", root);
            throw e;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read folio xml in %s", root);
            throw new ArticleReaderException(e);
        } finally {
            // Runs after success and failure alike. Errors from close are swallowed, so they
            // cannot replace the result or the exception already in flight.
            XmlReading.closeQuietly(in);
        }
    }
}
