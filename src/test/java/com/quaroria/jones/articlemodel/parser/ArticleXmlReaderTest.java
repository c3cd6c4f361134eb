/*
 * Reads an article XML and an overlays XML into an ArticleDescriptor. The tests check that pages
 * stack vertically, that asset paths resolve against the article folder, and that overlays are
 * typed, nested and attached to every page their bounds cross. The shared ARTICLE has an image
 * page and a PDF page. The second test pairs it with an image overlay that has no asset.
 */
package com.quaroria.jones.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.quaroria.jones.articlemodel.ButtonOverlay;
import com.quaroria.jones.articlemodel.ImageOverlay;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OverlayActionGroup;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.vo.ArticleDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ArticleXmlReaderTest {

    /**
     * Relative sources resolve against this folder. Nothing is read from it on disk.
     */
    private static final File ROOT = new File("/articles/a1");

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first page is drawn at the article size of 1000 by 800. The second page keeps its own
     * 1000 by 1600, and doc.pdf#1 names a page of the PDF by its fragment.
     */
    private static final String ARTICLE = "<article version=\"3.0.0\" width=\"1000\" height=\"800\">"
            + "<contentStack><stackAsset><content source=\"p1.jpg\" width=\"500\" height=\"400\"/>"
            + "<thumbnail source=\"p1t.jpg\" width=\"100\" height=\"80\"/></stackAsset>"
            + "<stackAsset><content type=\"pdf\" source=\"doc.pdf#1\" width=\"1000\" height=\"1600\"/></stackAsset>"
            + "</contentStack></article>";

    @Test
    public void buildsPagesAndPlacesOverlaysOnThePagesTheyOverlap() throws Exception {
        // The panorama overlay is expected to be dropped, since only four overlays come back.
        ArticleDescriptor article = new ArticleXmlReader().readArticleXml(null, xml(ARTICLE), xml(
                "<overlays>"
                + "<overlay type=\"image\" id=\"img\" x=\"0\" y=\"700\" width=\"200\" height=\"200\" scaling=\"none\">"
                + "<asset source=\"a.png\" width=\"400\" height=\"400\"/></overlay>"
                + "<overlay type=\"slideshow\" id=\"show\" x=\"100\" y=\"1000\" width=\"300\" height=\"200\" crossFadeDelay=\"0.25\">"
                + "<asset id=\"s1\" source=\"s1.jpg\"/><asset id=\"s2\" source=\"s2.jpg\"/>"
                + "<button target=\"s2\" normal=\"b.png\" selected=\"bs.png\" x=\"10\" y=\"150\" width=\"40\" height=\"40\"/></overlay>"
                + "<overlay type=\"button\" id=\"play\" x=\"0\" y=\"900\" width=\"50\" height=\"50\">"
                + "<onEvent type=\"click\"><start target=\"video\"/><sleep time=\"500\"/></onEvent></overlay>"
                + "<overlay type=\"panorama\" id=\"skipped\" x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>"
                + "</overlays>"), ROOT, false);

        assertEquals(2, article.tiles.size());
        Tile first = article.tiles.get(0);
        Tile second = article.tiles.get(1);
        // Pages stack from top to bottom. The first spans y 0 to 800, and the second starts at 800
        // with its content height of 1600, so it ends at 2400.
        assertEquals(new Rect(0, 0, 1000, 800), first.bounds);
        assertEquals(new Rect(0, 800, 1000, 2400), second.bounds);
        assertEquals("/articles/a1/p1t.jpg", first.browseThumbnail.uri.getPath());
        // The #1 fragment becomes pageIndex 1 and is left out of the file path.
        PdfAsset page = (PdfAsset) second.content;
        assertEquals(1, page.pageIndex);
        assertEquals("/articles/a1/doc.pdf", page.uri.getPath());

        ImageOverlay image = (ImageOverlay) article.overlays.get(0);
        // The image overlay spans y 700 to 900 and so crosses the page edge at 800. It is attached
        // to both pages and lists both.
        assertTrue(first.overlays.contains(image) && second.overlays.contains(image));
        assertEquals(2, image.tiles.size());

        MultiStateOverlay show = (MultiStateOverlay) article.overlays.get(1);
        // crossFadeDelay of 0.25 s is stored as 250 ms.
        assertEquals(250, show.stateTransitionDuration);
        assertEquals("s2", show.states.get("s2").id);
        assertSame(show, show.states.get("s2").parent);
        ButtonOverlay showButton = (ButtonOverlay) article.overlays.get(2);
        // The button's coordinates are relative to the slideshow's origin. Its left and top are
        // 100 + 10 and 1000 + 150, and its right and bottom are 40 further.
        assertEquals(new Rect(110, 1150, 150, 1190), showButton.bounds);
        assertEquals("s2", ((MatchOverlayBinding) showButton.bindings.get(0)).valueToMatch);
        // The nested button becomes its own overlay, directly after its parent, and the
        // slideshow's first event comes from it.
        assertEquals(showButton.id, show.events.get(0).source);

        OnEventOverlayBinding click = (OnEventOverlayBinding) ((ButtonOverlay) article.overlays.get(3)).bindings.get(0);
        OverlayActionGroup sequence = (OverlayActionGroup) click.action;
        // The start and sleep actions inside one onEvent are grouped into a SEQUENCE, kept in
        // their order.
        assertEquals(OverlayActionGroup.Type.SEQUENCE, sequence.type);
        assertEquals("video", ((StartOverlayAction) sequence.actions.get(0)).target);
        // The four overlays are image, slideshow, the slideshow's button and the play button, with
        // no panorama.
        assertEquals(4, article.overlays.size());
    }

    @Test
    public void refusesAnImageOverlayWithoutAnAsset() {
        try {
            new ArticleXmlReader().readArticleXml(null, xml(ARTICLE), xml(
                    "<overlays><overlay type=\"image\" id=\"img\" x=\"0\" y=\"0\" width=\"10\" height=\"10\"/></overlays>"),
                    ROOT, false);
            fail("An image overlay with nothing to show was accepted");
        } catch (ArticleReaderException expected) {
        }
    }
}
