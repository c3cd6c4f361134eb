/*
 * Helpers for the job tests that work on the article pages of the collection screen: opening an
 * article from its card, finding its page and model, and sending touch gestures. awaitShown polls
 * through CollectionScreenDriver.await and calls finishWebPages on each poll, so WebViews that
 * loaded since the last poll get their onPageFinished callback. The static FINISHED set limits
 * that callback to once per WebView. swipe and tap build MotionEvents timed from one down time,
 * then advance the main looper so the work the gesture posts runs.
 */
package com.quaroria.jones.collectionview;

import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitFocus;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.findAll;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.quaroria.jones.JobTestSupport;
import com.quaroria.jones.collectionview.view.ArticleView;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;

import java.util.Collections;
import java.util.WeakHashMap;
import java.util.Set;

/**
 * Drives the article pages of the collection screen for the job tests: opens an article from its
 * card, plays the part of the WebView engine (which Robolectric does not run) by reporting each
 * loaded page as finished, and swipes as a finger would.
 */
public final class ArticleScreenDriver {

    /**
     * Weak keys let WebViews that the screen drops be collected. A WebView stays in the set after
     * its first finish, so a later URL loaded into the same WebView is not reported.
     */
    private static final Set<WebView> FINISHED = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

    private ArticleScreenDriver() {
    }

    /** Taps the card with the title and waits until the article it opens has the focus. */
    public static void openFromCard(CollectionActivity activity, String title, String name) throws Exception {
        awaitCard(activity.getWindow().getDecorView(), title).performClick();
        // This waits on the focused element's name, not on the page content, so callers follow it
        // with awaitShown.
        awaitFocus(activity, name);
    }

    /** The page of the article with the title (its splash screen shows the title). */
    public static ArticleView page(CollectionActivity activity, String title) {
        for (ArticleView page : findAll(activity.getWindow().getDecorView(), ArticleView.class)) {
            // The first match in depth-first order wins; the method returns null when no page
            // shows the title yet.
            if (JobTestSupport.findText(page, title) != null) {
                return page;
            }
        }
        return null;
    }

    /** Waits until the article's page shows its content: its splash screen is gone. */
    public static ArticleView awaitShown(CollectionActivity activity, String title) throws Exception {
        await(() -> {
            // Finishing pages inside the condition lets each poll report WebViews that loaded
            // since the previous poll.
            finishWebPages(activity.getWindow().getDecorView());
            ArticleView page = page(activity, title);
            SplashScreenView splash = page == null ? null : JobTestSupport.find(page, SplashScreenView.class);
            // Both checks must hold: the splash is hidden and is no longer the page's first child.
            // The page may still be null on early polls.
            return splash != null && splash.getVisibility() != View.VISIBLE && page.getChildAt(0) != splash;
        });
        return page(activity, title);
    }

    /** Tells every WebView in the tree that has loaded a page that the page finished, once. */
    public static void finishWebPages(View root) {
        for (WebView webView : findAll(root, WebView.class)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // add returns false for a WebView already finished, which limits the callback to once.
            // A WebView with no URL or no client yet is skipped and tried again on the next call.
            if (url != null && shadowOf(webView).getWebViewClient() != null && FINISHED.add(webView)) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
        }
    }

    /** The article of the element in the shown collection that has the name. */
    public static Article article(CollectionActivity activity, String name) {
        for (CollectionElement element : activity.getFocusCollectionFragment().getCollectionContext()
                .getScrollPositionManager().getScrollPosition().getViewableElements()) {
            // Only elements in the current viewable range are searched; the result is null when
            // the name is absent or belongs to something other than an article.
            if (element.getContentElement() instanceof Article && name.equals(element.getContentElement().getName())) {
                return (Article) element.getContentElement();
            }
        }
        return null;
    }

    /** A quick horizontal swipe across the middle of the screen, right to left when dx < 0. */
    public static void swipe(Activity activity, int dx) {
        View screen = activity.getWindow().getDecorView();
        float y = screen.getHeight() / 2f;
        // This centres the swipe on the screen. On a 720-pixel-wide screen with dx -300, fromX is
        // 360 + 150 = 510 and the finger ends at 210.
        float fromX = screen.getWidth() / 2f - dx / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, 0, MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 8; i++) {
            // Eight moves 5 ms apart, each 37.5 pixels for dx -300, followed by the up at 45 ms,
            // give a fling speed of about 6.7 pixels per ms.
            touch(activity, down, 5 * i, MotionEvent.ACTION_MOVE, fromX + dx * i / 8f, y);
        }
        touch(activity, down, 45, MotionEvent.ACTION_UP, fromX + dx, y);
        advance(50);
    }

    /** A tap in the middle of the view, and the wait after it that makes it a single tap. */
    public static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, down, 50, MotionEvent.ACTION_UP, x, y);
        advance(500);
    }

    private static void touch(Activity activity, long downTime, long offset, int action, float x, float y) {
        // Each event's time is the down time plus its offset. Only the event times differ, because
        // the looper clock is not moved between events.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + offset, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
