/*
 * Job test for articles opened from the collection screen. Starting from the launcher, it opens
 * the fixed-layout article from its card and checks that article's installed files and parsed
 * overlays. It also checks the HTML and PDF neighbours that load beside it, the new-window link of
 * the HTML page, and the views each overlay kind becomes. It ends with a right-to-left swipe to
 * the PDF article and a tap that toggles the system bars. Each step waits on the screen through
 * the drivers, so the checks follow the order in which the screen loads.
 */
package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.article;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.awaitShown;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.openFromCard;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.swipe;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.tap;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.findAll;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaroria.jones.InAppBrowserActivity;
import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.view.ArticleView;
import com.quaroria.jones.content.PdfAssetView;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.webview.DpsWebViewJavascriptInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * J4, J5 and J10: articles opened from the collection screen in their three layouts, the overlays
 * of the fixed-layout one, and a swipe to the next article; J22: a new-window link of the HTML one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void cardOpensTheFixedLayoutArticleWithItsOverlaysItsNeighboursLoadAndASwipeMovesOn() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        // This returns once fixed1 has focus; its content may still be loading.
        openFromCard(activity, "A fixed-layout article", "fixed1");

        // The fixed-layout article: downloaded, parsed into its two pages and overlays, and shown.
        ArticleView fixed = awaitShown(activity, "A fixed-layout article");
        // shownViews relies on child 0 being the ScrollView2D.
        assertTrue(fixed.getChildAt(0) instanceof ScrollView2D);
        Article fixed1 = article(activity, "fixed1");
        assertTrue(fixed1.isInstalled(true) && fixed1.isParsed());
        // The two tiles are the article's two pages.
        assertEquals(2, fixed1.getTiles().size());
        // Each overlay sits on the pages it covers.
        Set<String> overlays = new TreeSet<String>();
        for (Tile tile : fixed1.getTiles()) {
            for (Overlay overlay : tile.overlays) {
                // The set drops overlays that are listed on both pages and sorts the ids in
                // natural string order, which places slides1/button1 right after slides1.
                overlays.add(overlay.id);
            }
        }
        assertEquals("[audio1, button1, frame1, image1, link1, pan1, seq1, slides1, slides1/button1, states1, video1, web1]", overlays.toString());
        for (String file : new String[]{"index.xml", "overlays.xml", "page1.png", "page2.png", "media/clip.mp4", "web/index.html"}) {
            // The file name is the assertion message, so a failure names the missing file.
            assertTrue(file, new File(fixed1.getRoot(), file).isFile());
        }

        // Once the article in focus shows, its neighbours load: the HTML article on its left with
        // its shared resource, the PDF article on its right, laid out to the screen's width.
        ArticleView html = awaitShown(activity, "An HTML article");
        Article html1 = article(activity, "html1");
        WebView webView = find(html, WebView.class);
        // The page is loaded from the installed article root as a file URL, not from the service.
        assertEquals("file://" + new File(html1.getRoot(), "index.html").getPath(), shadowOf(webView).getLastLoadedUrl());
        List<ArticleSharedResource> shared = html1.getArticleSharedResources();
        assertEquals(1, shared.size());
        assertTrue(new File(shared.get(0).getSharedResource().getRoot(), "css/site.css").isFile());
        // The finished page is given the app's scripts (the last, the new-windows one); J22: a web
        // link that it hands to openInNewWindow opens in the in-app browser.
        assertNotNull(shadowOf(webView).getLastEvaluatedJavascript());
        // The test calls the page's JavaScript interface itself, because Robolectric's WebView
        // runs no page script.
        String link = "http://127.0.0.1:8765/privacy.html";
        ((DpsWebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("_adobedps_native_overlay")).openInNewWindow(link);
        // getNextStartedActivity takes the intent off the queue, so each started activity is seen
        // once.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(link, browser.getStringExtra("url"));
        assertEquals(html1.getId(), browser.getStringExtra("articleId"));

        ArticleView pdf = awaitShown(activity, "A PDF article");
        assertEquals(2, findAll(pdf, PdfAssetView.class).size());
        assertTrue(new File(article(activity, "pdf1").getRoot(), "doc.pdf").isFile());
        // After awaitShown, child 0 is no longer the splash; it must also be visible.
        assertEquals(View.VISIBLE, pdf.getChildAt(0).getVisibility());

        // J10: each overlay kind shows on the two pages as its view: hyperlink and the slideshow's
        // button as buttons, slideshow and container as multi-state views, the image pan as a
        // scroll view, the web view overlay as its loaded web view. A page shows once it and its
        // overlays are ready.
        await(() -> Collections.frequency(shownViews(fixed), "CrossfadeView") == 2);
        // The list keeps duplicates, so it counts three ButtonOverlayViews and two each of
        // CrossfadeView and MultiStateOverlayView. Only visible direct children of the pages
        // container appear, which is why the wait for both CrossfadeViews comes first.
        assertEquals("[AudioOverlayView, ButtonOverlayView, ButtonOverlayView, ButtonOverlayView, CrossfadeView, "
                + "CrossfadeView, DpsSystemWebView, ImageOverlayView, ImageSequenceOverlayView, MultiStateOverlayView, "
                + "MultiStateOverlayView, ScrollView2D, ScrollableFrameOverlayView, VideoOverlayView]", shownViews(fixed).toString());
        // The web view overlay loads its page from the article's web folder as a file URL.
        assertEquals("file://" + new File(fixed1.getRoot(), "web/index.html").getPath(),
                shadowOf(find(fixed, WebView.class)).getLastLoadedUrl());

        // J5: a swipe from right to left moves on to the PDF article.
        swipe(activity, -300);
        // With dx -300 the finger moves from 510 to 210 on this 720-pixel-wide screen, and the
        // focus must settle on pdf1.
        awaitFocus(activity, "pdf1");

        // A tap on the page shows or hides the bars, with no view holding the focus.
        View screen = activity.getWindow().getDecorView();
        // A set flag means the bars are hidden. Comparing before and after makes the check hold
        // whichever state the bars start in.
        boolean barsShown = (screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        tap(activity, pdf);
        assertEquals(!barsShown, (screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
    }

    /** The kinds of the views shown on the pages of a fixed-layout article, sorted. */
    private static List<String> shownViews(ArticleView article) {
        // Child 0 is cast to ScrollView2D, so this only suits a fixed-layout article shown as
        // asserted above.
        ViewGroup pages = ((ScrollView2D) article.getChildAt(0)).getContentView();
        List<String> kinds = new ArrayList<String>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
                kinds.add(pages.getChildAt(i).getClass().getSimpleName());
            }
        }
        // Sorting by simple name makes the list independent of the order in which the views were
        // added.
        Collections.sort(kinds);
        return kinds;
    }
}
