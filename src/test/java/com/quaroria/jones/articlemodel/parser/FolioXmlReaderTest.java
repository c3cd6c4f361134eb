/*
 * Checks FolioXmlReader, which reads the page stack and the overlays from a single folio stream,
 * with the help of an ArticleXmlReader. One test reads an HTML page with a hyperlink overlay
 * placed on it; the other checks that a folio with no width and height is refused.
 */
package com.quaroria.jones.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaroria.jones.articlemodel.HtmlAsset;
import com.quaroria.jones.articlemodel.HyperlinkOverlay;
import com.quaroria.jones.model.vo.ArticleDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsAnHtmlFolioWithItsInlineOverlays() throws Exception {
        // The page stack and the overlays come from one stream here, whereas ArticleXmlReader
        // takes them as two separate streams.
        ArticleDescriptor article = new FolioXmlReader(new ArticleXmlReader()).readArticleFolioXml(xml(
                "<folio width=\"768\" height=\"1024\"><contentStack><stackAsset>"
                + "<content type=\"html\" source=\"index.html\"/></stackAsset></contentStack>"
                + "<overlays><overlay type=\"hyperlink\" id=\"l1\" x=\"0\" y=\"0\" width=\"100\" height=\"40\" url=\"navto://article/a2\"/></overlays>"
                + "</folio>"), new File("/articles/a1"), false);

        assertEquals(1, article.tiles.size());
        assertTrue(article.tiles.get(0).content instanceof HtmlAsset);
        // The relative source resolves against the article folder passed in.
        assertEquals("/articles/a1/index.html", article.tiles.get(0).content.uri.getPath());
        // The link lies within the only page, so it appears in that page's overlays.
        HyperlinkOverlay link = (HyperlinkOverlay) article.tiles.get(0).overlays.get(0);
        // The navto url is kept as a parsed Uri that carries its scheme.
        assertEquals("navto", link.uri.getScheme());
    }

    @Test
    public void refusesAFolioWithoutSize() {
        try {
            new FolioXmlReader(new ArticleXmlReader()).readArticleFolioXml(xml(
                    "<folio><contentStack><stackAsset><content type=\"html\" source=\"index.html\"/></stackAsset>"
                    + "</contentStack></folio>"), new File("/articles/a1"), false);
            fail("A folio without its page size was accepted");
        } catch (ArticleReaderException expected) {
        }
    }
}
