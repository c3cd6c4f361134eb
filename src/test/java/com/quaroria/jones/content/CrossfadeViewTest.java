/*
 * Builds CrossfadeViews from stub layers and sets each layer's ready state through its own
 * lifecycle delegate. It then reads the ready and lifecycle states the cross-fade reports or
 * passes down to its layers. One test compares a tile, fully ready as soon as its background is,
 * with an overlay that is partly ready on its background and fully ready only with its foreground.
 * The other disables the foreground and checks that the overlay is then ready on its background
 * alone.
 */
package com.quaroria.jones.content;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.delegates.IContentLifecycle.LifecycleState;
import com.quaroria.jones.content.delegates.IContentLifecycle.ReadyState;
import com.quaroria.jones.signal.SignalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A page or image overlay is a cross-fade of layers; the article shows it once it is ready: a
 * page as soon as its thumbnail is, an image overlay only once its image is.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossfadeViewTest {

    /**
     * One factory shared by every layer delegate and CrossfadeView built here.
     */
    private final SignalFactory _signalFactory = new SignalFactory();
    private Activity _activity;

    /** A layer whose readiness the test sets. */
    private class Layer implements IContent {
        final View view;
        /**
         * Its setReadyState is how the tests mark the layer ready.
         */
        final ContentLifecycleDelegate delegate;

        Layer(LoadPriority.ContentType type) {
            view = new View(_activity);
            delegate = new ContentLifecycleDelegate(this, type, _signalFactory);
        }

        public IContentLifecycle getLifecycleDelegate() { return delegate; }
        public View getView() { return view; }
        /**
         * Fixed answers, so only readiness and lifecycle state vary here.
         */
        public boolean setLayerType(int layerType) { return false; }
        public int getMemoryEstimate(LifecycleState state) { return 0; }
    }

    @Before
    public void setUp() {
        // Fully set up so the layers' views get a live activity as context.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pageShowsOnItsThumbnailAndOverlayWaitsForItsImage() {
        Layer thumbnail = new Layer(LoadPriority.ContentType.TILE_BACKGROUND);
        Layer page = new Layer(LoadPriority.ContentType.TILE_FOREGROUND);
        // Background layer, then foreground; a tile gets no viewport.
        CrossfadeView tile = new CrossfadeView(_activity, LoadPriority.ContentType.TILE_BACKGROUND,
                thumbnail, page, null, _signalFactory, -1);
        thumbnail.delegate.setReadyState(ReadyState.FULL);
        assertEquals(ReadyState.FULL, tile.getLifecycleDelegate().getReadyState());

        Layer overlayThumbnail = new Layer(LoadPriority.ContentType.OVERLAY_BACKGROUND);
        Layer image = new Layer(LoadPriority.ContentType.OVERLAY);
        Layer viewport = new Layer(LoadPriority.ContentType.OVERLAY_VIEWPORT);
        CrossfadeView overlay = new CrossfadeView(_activity, LoadPriority.ContentType.OVERLAY,
                overlayThumbnail, image, viewport, _signalFactory, -1);
        overlayThumbnail.delegate.setReadyState(ReadyState.FULL);
        assertEquals(ReadyState.PARTIAL, overlay.getLifecycleDelegate().getReadyState());
        image.delegate.setReadyState(ReadyState.FULL);
        assertEquals(ReadyState.FULL, overlay.getLifecycleDelegate().getReadyState());
        // Readiness is recomputed on every change: the image dropping to NONE brings the overlay
        // back to PARTIAL, not NONE, because the thumbnail is still FULL.
        image.delegate.setReadyState(ReadyState.NONE);
        assertEquals(ReadyState.PARTIAL, overlay.getLifecycleDelegate().getReadyState());
    }

    @Test
    public void disabledForegroundIsSentOutsideAndTheThumbnailShowsAlone() {
        Layer thumbnail = new Layer(LoadPriority.ContentType.OVERLAY_BACKGROUND);
        Layer image = new Layer(LoadPriority.ContentType.OVERLAY);
        CrossfadeView overlay = new CrossfadeView(_activity, LoadPriority.ContentType.OVERLAY,
                thumbnail, image, null, _signalFactory, 0);
        // Entering view passes IN_VIEW down to the foreground image.
        overlay.getLifecycleDelegate().onInView();
        assertEquals(LifecycleState.IN_VIEW, image.delegate.getLifecycleState());

        // Disabled before the thumbnail becomes ready, so the overlay's readiness rests on the
        // thumbnail alone.
        overlay.setForegroundEnabled(false);
        thumbnail.delegate.setReadyState(ReadyState.FULL);

        assertEquals(LifecycleState.IN_VIEW, thumbnail.delegate.getLifecycleState());
        // The disabled image is moved OUTSIDE while the overlay itself is still in view.
        assertEquals(LifecycleState.OUTSIDE, image.delegate.getLifecycleState());
        assertEquals(ReadyState.FULL, overlay.getLifecycleDelegate().getReadyState());
    }
}
