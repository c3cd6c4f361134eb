/*
 * Feeds small manifest XML strings to ArticleManifestXmlReader and checks the descriptor it
 * builds. The first test covers index and overlays hrefs, target viewer version, modification
 * time, and the resource table keyed by href. The second checks that a manifest whose index href
 * is not among its resources is refused.
 */
package com.quaroria.jones.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.utils.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ArticleManifestXmlReaderTest {

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsIndexOverlaysAndResources() throws Exception {
        // The unknown element with a nested child checks that unrecognised elements are skipped
        // whole rather than failing the read.
        ArticleManifestDescriptor manifest = new ArticleManifestXmlReader().readArticleManifestXml(xml(
                "<manifest version=\"3.0.0\" targetViewer=\"33.1.0\" dateModified=\"2016-01-01T00:00:00Z\">"
                + "<index type=\"application/xml\" href=\"index.xml\"/><overlays href=\"overlays.xml\"/>"
                + "<resources><resource href=\"index.xml\" type=\"application/xml\" length=\"420\" md5=\"abc\"/>"
                + "<resource href=\"overlays.xml\" length=\"99\"/><resource href=\"img/a.jpg\" length=\"5000\"/></resources>"
                + "<unknown><nested/></unknown></manifest>"));

        assertEquals("index.xml", manifest.indexHRef);
        assertEquals("overlays.xml", manifest.overlaysHRef);
        // The index type here is application/xml, so the index does not count as HTML.
        assertFalse(manifest.isHtmlIndexType());
        assertEquals(new Version(33, 1, 0), manifest.targetViewerVersion);
        // The dateModified attribute, read as UTC, in milliseconds since the epoch.
        assertEquals(1451606400000L, manifest.dateModified.getTime());
        // Three resource elements give three entries keyed by href. The md5 is optional and reads
        // as null when absent.
        assertEquals(3, manifest.resources.size());
        assertEquals(420, manifest.resources.get("index.xml").length);
        assertEquals("abc", manifest.resources.get("index.xml").md5);
        assertNull(manifest.resources.get("img/a.jpg").md5);
    }

    @Test
    public void refusesAnIndexThatIsNotAmongTheResources() {
        try {
            new ArticleManifestXmlReader().readArticleManifestXml(xml(
                    "<manifest><index type=\"text/html\" href=\"index.html\"/>"
                    + "<resources><resource href=\"style.css\" length=\"10\"/></resources></manifest>"));
            fail("A manifest whose index is never downloaded was accepted");
        } catch (ArticleReaderException expected) {
        }
    }
}
