/*
 * Sets up a horizontally snapping pager of three 400 by 600 pages, like the collection pager.
 * Synthetic touch sequences go to the application's gesture detector, which hands them on to the
 * scroll views. swipe builds a down, eight evenly timed moves and an up, optionally with a still
 * pause that removes the fling. It then lets the main looper run for a second so the snap
 * finishes. The tests read scroll offsets, chunk indexes and the scroll-end directions the pager's
 * listener records.
 */
package com.quaroria.jones.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.collectionview.gesture.DpsGestureListener;
import com.quaroria.jones.utils.factories.ViewFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Swipes through the central gesture detector, as the collection activity forwards its touches,
 * into scroll views made by the view factory: the collection pager pages, articles scroll inside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ScrollView2DTest {

    /**
     * At mdpi one dp is one pixel, so 400 by 600 px pages fit the 480 by 800 screen.
     */
    private static final int PAGE_WIDTH = 400;
    private static final int PAGE_HEIGHT = 600;

    private Activity _activity;
    private FrameLayout _root;
    private ViewFactory _viewFactory;
    private DpsGestureDetector _detector;
    private ScrollView2D _pager;
    /**
     * Each onScrollEnd appends "x/y" directions; the tests read the last entry.
     */
    private final List<String> _scrollEnds = new ArrayList<String>();
    /**
     * Down time of the current gesture; every event of a swipe is timed from it.
     */
    private long _downTime;

    @Before
    public void setUp() {
        // Not resumed: the gestures need only a window, not the app's resume work.
        _activity = Robolectric.buildActivity(Activity.class).create().start().visible().get();
        _root = new FrameLayout(_activity);
        _activity.setContentView(_root);
        _viewFactory = MainApplication.getApplication().getApplicationGraph().get(ViewFactory.class);
        _detector = MainApplication.getApplication().getApplicationGraph().get(DpsGestureDetector.class);
        // The detector comes from the app graph and is reset so no gesture state carries into this
        // test.
        _detector.reset();
        MainApplication.getApplication().getApplicationGraph().get(DpsGestureListener.class)
                .setRoot(_activity.getWindow().getDecorView());

        // The collection pager, as CollectionViewController sets it up: three pages side by side.
        _pager = _viewFactory.createScrollView(_activity);
        _pager.setScalingEnabled(false);
        _pager.setDoubletapEnabled(false);
        _pager.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
        // Three page widths across and one page high: 1200 by 600 px of content, so scrollX runs
        // from 0 to 800.
        _pager.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, PAGE_WIDTH, 3, PAGE_HEIGHT, 1f, true);
        _pager.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
            }

            @Override
            public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
                _scrollEnds.add(xDirection + "/" + yDirection);
            }
        });
        for (int i = 0; i < 3; i++) {
            View page = new View(_activity);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(PAGE_WIDTH, PAGE_HEIGHT);
            // Pages sit side by side at x = 0, 400 and 800.
            params.leftMargin = i * PAGE_WIDTH;
            _pager.addView(page, params);
        }
        _root.addView(_pager, new FrameLayout.LayoutParams(PAGE_WIDTH, PAGE_HEIGHT));
        idle(100);
    }

    @Test
    public void flingTurnsToTheNextPageAndASlowDragSettlesOnTheNearest() {
        // A short, fast swipe to the left turns the page although it moved less than half a page.
        swipe(300, 300, 200, 300, 40, false);
        // 100 px is less than half a page (200 px), so only the speed of a move over about 40 ms
        // carries the pager to page 1.
        assertEquals(1, _pager.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        assertEquals(1, _pager.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
        assertEquals(PAGE_WIDTH, _pager.getScrollX());
        assertEquals("RIGHT/NONE", _scrollEnds.get(_scrollEnds.size() - 1));

        // A slow drag of less than half a page falls back; more than half goes on to the next.
        swipe(300, 300, 180, 300, 200, true);
        // A 120 px drag from page 1 is under half a page, so it snaps back to page 1.
        assertEquals(1, _pager.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        swipe(350, 300, 100, 300, 200, true);
        // 250 px is over half a page, so it settles on page 2 with no fling.
        assertEquals(2, _pager.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        assertEquals(2 * PAGE_WIDTH, _pager.getScrollX());

        // The last page stays the last page.
        swipe(300, 300, 200, 300, 40, false);
        // 800 is the largest offset: 1200 px of content minus a 400 px viewport.
        assertEquals(2 * PAGE_WIDTH, _pager.getScrollX());
    }

    @Test
    public void articleScrollsDownInsideThePagerAndAHorizontalFlingTurnsThePage() {
        // A paged article on the first page: three article pages under each other.
        ScrollView2D article = _viewFactory.createScrollView(_activity);
        // One page wide and three high: 400 by 1800 px.
        article.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.VERTICAL_ONLY, PAGE_WIDTH, 1f, PAGE_HEIGHT, 3f, true);
        // No margin, so the article lies over the pager's first page, where the swipes start.
        _pager.addView(article, new ViewGroup.MarginLayoutParams(PAGE_WIDTH, PAGE_HEIGHT));
        idle(100);

        // A slightly slanted upward fling turns the article's page; the pager does not move.
        swipe(200, 400, 215, 250, 40, false);
        // The fling moves 150 px up and only 15 px sideways, so it counts as vertical and goes to
        // the article.
        assertEquals(1, article.getChunkIndex(ScrollView2D.ViewportRegion.TOP));
        assertEquals(PAGE_HEIGHT, article.getScrollY());
        assertEquals(0, _pager.getScrollX());

        // A sideways fling on the article turns the pager's page; the article keeps its place.
        swipe(300, 300, 190, 310, 40, false);
        // 110 px sideways against 10 px down is horizontal, so the pager takes it although the
        // finger starts on the article.
        assertEquals(PAGE_WIDTH, _pager.getScrollX());
        assertEquals(PAGE_HEIGHT, article.getScrollY());
    }

    /** Drags from one point to another in the given time, in the pager's coordinates, and lifts. */
    private void swipe(int fromX, int fromY, int toX, int toY, int durationMs, boolean holdBeforeLift) {
        // Pager coordinates are offset by its place on screen, since events go to the detector and
        // not to the view.
        int[] location = new int[2];
        _pager.getLocationOnScreen(location);
        _downTime = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, location[0] + fromX, location[1] + fromY, 0);
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            // Linear steps: from 300 to 200 x moves 12.5 px per step, and with 40 ms the moves
            // fall at 5, 10 and so on to 40 ms by integer division.
            float x = location[0] + fromX + (toX - fromX) * i / (float) steps;
            float y = location[1] + fromY + (toY - fromY) * i / (float) steps;
            send(MotionEvent.ACTION_MOVE, x, y, durationMs * i / steps);
        }
        int liftTime = durationMs + 5;
        if (holdBeforeLift) {
            // Resting the finger before lifting takes away the fling.
            send(MotionEvent.ACTION_MOVE, location[0] + toX, location[1] + toY, durationMs + 300);
            liftTime = durationMs + 310;
        }
        send(MotionEvent.ACTION_UP, location[0] + toX, location[1] + toY, liftTime);
        // One second of looper time lets the snap run to its end before the assertions.
        idle(1000);
    }

    private void send(int action, float x, float y, long offsetMs) {
        // Timed as down time plus offset, so the detector sees the intended speed; meta state is
        // 0.
        MotionEvent event = MotionEvent.obtain(_downTime, _downTime + offsetMs, action, x, y, 0);
        _detector.onTouchEvent(event);
        // Recycled as soon as the detector returns, so nothing may keep a reference to it.
        event.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
