/*
 * Builds multi-state overlay views through the app's injected overlay factory and drives them with
 * a start action, confirmed single taps and the main looper's clock. A shared recorder keeps every
 * "state" property change each view announces, and a helper lists which state children are
 * visible. The collection context the factory needs is allocated without a constructor, and only
 * its activity and fragment are filled in. The tests check auto-play timing, what happens when a
 * round ends, a hidden overlay revealed by its click event, and tap stepping with and without
 * wrap-around.
 */
package com.quaroria.jones.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.OverlayEvent;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.content.overlays.binding.IBindableOverlayView;
import com.quaroria.jones.content.overlays.binding.IOverlayActionTarget;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.signal.Signal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Rect;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A multi-state overlay made by the overlay factory, as a fixed-layout article makes it, moving
 * between its states: one state shows at a time and each change is announced as "state".
 */
@RunWith(RobolectricTestRunner.class)
public class MultiStateOverlayViewTest {

    private CollectionContext _context;
    private Article _article;
    private OverlayFactory _overlayFactory;
    /**
     * Filled only by the handler that createView adds, and only with STATE_PROPERTY values, in the
     * order they are dispatched.
     */
    private final List<String> _announcedStates = new ArrayList<String>();

    /**
     * An in-memory store keyed by overlay, handed to the factory so that data a view saves for its
     * overlay can be read back.
     */
    private final IOverlayDataStore _dataStore = new IOverlayDataStore() {
        private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();

        @Override
        public void storeDataForOverlay(Overlay overlay, Object data) {
            _data.put(overlay, data);
        }

        @Override
        public Object retrieveDataForOverlay(Overlay overlay) {
            return _data.get(overlay);
        }
    };

    @Before
    public void setUp() throws Exception {
        // get() without setup() returns the activity before any lifecycle call; the overlays here
        // only need it as an object.
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).get();
        _context = newCollectionContext(activity, new CollectionFragment());
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.selfHref = "article/slides";
        descriptor.name = "slides";
        _article = new Article(descriptor);
        // The factory the app injects (the background audio service is one of its users).
        BackgroundAudioService holder = new BackgroundAudioService();
        // The graph fills the package-private _overlayFactory field of the service, which is read
        // on the next line.
        MainApplication.getApplication().getApplicationGraph().inject(holder);
        _overlayFactory = holder._overlayFactory;
    }

    /**
     * The context of a collection fragment, with only what overlays use: the activity and the
     * fragment (the rest needs a whole collection).
     */
    private static CollectionContext newCollectionContext(CollectionActivity activity, CollectionFragment fragment)
            throws Exception {
        // allocateInstance creates a CollectionContext without running any constructor, so every
        // field other than the two set below stays null or zero; overlay code that reaches any
        // other field would fail.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        CollectionContext context = (CollectionContext) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, CollectionContext.class);
        set(context, "_activity", activity);
        set(context, "_fragment", fragment);
        return context;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField only sees fields declared on CollectionContext itself, so this works
        // for its own fields but not for inherited ones.
        Field field = CollectionContext.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private MultiStateOverlay newOverlay(String... stateIds) {
        MultiStateOverlay overlay = new MultiStateOverlay("slideshow");
        overlay.bounds = new Rect(0, 0, 300, 200);
        // The states are added in the order given, and the tests expect the first id to be the one
        // shown at first.
        for (String id : stateIds) {
            overlay.states.put(id, new MultiStateOverlay.State(id, overlay));
        }
        return overlay;
    }

    private MultiStateOverlayView createView(MultiStateOverlay overlay) {
        MultiStateOverlayView view = (MultiStateOverlayView) _overlayFactory.contentForOverlay(
                _context, null, _article, overlay, 1f, _dataStore);
        view.getPropertyChangeSignal().add(new Signal.Handler<IBindableOverlayView.PropertyChange>() {
            @Override
            public void onDispatch(IBindableOverlayView.PropertyChange change) {
                // Other property changes are dispatched too, and this check keeps them out of the
                // recorded list.
                if (MultiStateOverlayView.STATE_PROPERTY.equals(change.name)) {
                    _announcedStates.add(change.value);
                }
            }
        });
        return view;
    }

    /** The ids of the states whose views show. */
    private static List<String> shownStates(MultiStateOverlayView view) {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // The cast assumes every child of the view is a StateView; any other child would throw
            // here.
            StateView state = (StateView) view.getChildAt(i);
            if (state.getVisibility() == View.VISIBLE) {
                shown.add(state.getName());
            }
        }
        return shown;
    }

    private static void start(MultiStateOverlayView view) {
        // Runs the start action as a click binding would, with a delegate that ignores done and
        // cancel.
        view.executeAction(new StartOverlayAction(), new IOverlayActionTarget.ExecutionDelegate() {
            public void done() {
            }

            public void cancel() {
            }
        }, OnEventOverlayBinding.Type.CLICK);
    }

    private static void tap(MultiStateOverlayView view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0);
        // Calls the confirmed-tap callback directly, so the gesture detector's double-tap timeout
        // never has to pass; the event is recycled afterwards because obtain() takes it from a
        // pool.
        view.getOnDoubleTapListener().onSingleTapConfirmed(tap);
        tap.recycle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startedSlideshowStepsThroughTheStatesOnceAndStopsAtTheLast() {
        MultiStateOverlay overlay = newOverlay("s1", "s2", "s3");
        overlay.autoTransitionDuration = 1000;
        overlay.loopCount = 1;
        overlay.autoPlayStopAtLast = true;
        MultiStateOverlayView view = createView(overlay);
        assertEquals(Arrays.asList("s1"), shownStates(view));

        start(view);
        // At 999 ms the first 1000 ms transition is not yet due; one more millisecond fires it.
        idleFor(999);
        assertEquals("s1", view.getCurrentState());
        idleFor(1);
        assertEquals(Arrays.asList("s2"), shownStates(view));
        // These three more seconds would reach s3 at 2000 ms and then a further step. With
        // autoPlayStopAtLast and one loop, the view stays on s3, so only s2 and s3 are announced.
        idleFor(1000);
        idleFor(1000);
        idleFor(1000);

        assertEquals(Arrays.asList("s2", "s3"), _announcedStates);
        assertEquals(Arrays.asList("s3"), shownStates(view));
        assertFalse(view.isPlaying());
    }

    @Test
    public void slideshowWithoutStopAtLastEndsItsLastRoundOnTheFirstState() {
        MultiStateOverlay overlay = newOverlay("s1", "s2");
        overlay.autoTransitionDuration = 500;
        overlay.loopCount = 2;
        MultiStateOverlayView view = createView(overlay);

        start(view);
        // With 500 ms steps, 3000 ms covers six steps; only four state changes come (at 500, 1000,
        // 1500 and 2000 ms), which is two full rounds of two states, and the run then stops.
        for (int i = 0; i < 6; i++) {
            idleFor(500);
        }

        assertEquals(Arrays.asList("s2", "s1", "s2", "s1"), _announcedStates);
        assertEquals(Arrays.asList("s1"), shownStates(view));
        assertFalse(view.isPlaying());
    }

    @Test
    public void hiddenOverlayShowsTheStateOfItsOwnClickEventAndTapsDoNotStepPastIt() {
        MultiStateOverlay overlay = newOverlay("s1", "s2", "s3");
        overlay.hiddenUntilTriggered = true;
        overlay.events.add(new OverlayEvent(OnEventOverlayBinding.Type.CLICK, null, "s2"));
        MultiStateOverlayView view = createView(overlay);
        // While hidden until triggered, no state is current and every child is hidden.
        assertNull(view.getCurrentState());
        assertEquals(new ArrayList<String>(), shownStates(view));

        view.getLifecycleDelegate().onInView();
        // An idle of zero runs only the work already posted by onInView, without moving the clock.
        idleFor(0);
        tap(view);
        // The second tap checks that, once revealed, taps leave the view on s2 and do not step on
        // to s3.
        tap(view);

        assertEquals(Arrays.asList("s2"), shownStates(view));
        assertEquals("s2", _announcedStates.get(_announcedStates.size() - 1));
    }

    @Test
    public void tapsStepToTheNextStateAndWrapOnlyWhenCircular() {
        MultiStateOverlay overlay = newOverlay("s1", "s2");
        MultiStateOverlayView view = createView(overlay);

        tap(view);
        // Without circular view the second tap stays on the last state and announces nothing,
        // which is why s2 appears only once in the final list.
        tap(view);
        assertEquals(Arrays.asList("s2"), shownStates(view));

        // The flag is changed on the overlay after the view was made, so the view reads it when
        // the tap comes rather than when the view is created.
        overlay.circularViewEnabled = true;
        tap(view);
        assertEquals(Arrays.asList("s1"), shownStates(view));
        assertEquals(Arrays.asList("s2", "s1"), _announcedStates);
    }
}
