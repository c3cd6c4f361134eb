/*
 * Joins up to three IContent layers into a single IContent that the loading system drives as one
 * item. Lifecycle calls arrive at the overridden delegate. It records the state, keeps the
 * sub-priority and location, and replays the state to every layer through forwardState. Ready
 * signals from any layer come back through one shared handler. That handler recomputes the
 * combined ready state, then moves the visual update onto the UI thread. Readiness and visibility
 * are tracked apart: a layer can be FULL while its fade is still running, and the background is
 * hidden only after the foreground's alpha reaches one.
 */
package com.quaroria.jones.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Stacks up to three layers of one piece of content: a background (a thumbnail), the foreground
 * and a viewport layer (detail while zoomed); any may be null. The foreground and viewport fade in
 * over the layers below once they are ready and vanish when they unload. The view passes its
 * lifecycle on to the layers and is FULL ready once the layer for showOnContentType (or one above
 * it) is: a background type lets a thumbnail show the content, other types wait for the
 * foreground.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent {

    /**
     * Injected in the constructor before any layer handler is registered, because the ready
     * handler posts through it.
     */
    @Inject ThreadUtils _threadUtils;

    /**
     * Indices into both layer arrays. Higher means more detailed, which updateReadyState relies on
     * when it accepts any layer at or above _requiredLayer.
     */
    private static final int BACKGROUND = 0;
    private static final int FOREGROUND = 1;
    private static final int VIEWPORT = 2;

    /**
     * Slots may be null. Every loop skips them, and a null slot is never active.
     */
    private final IContent[] _layers = new IContent[3];
    /**
     * Marks which upper layers have started their fade-in. Only updateLayers writes it, for
     * FOREGROUND and VIEWPORT, so a repeated ready signal does not restart a running fade.
     */
    private final boolean[] _isLayerShown = new boolean[3];
    /**
     * The lowest layer whose FULL state is enough to make this view FULL.
     */
    private final int _requiredLayer;
    private final int _crossfadeDuration;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * When false, isActive drops the foreground and viewport. They are sent outside, left out of
     * readiness and the memory estimate, and hidden by updateLayers.
     */
    private boolean _isForegroundEnabled = true;
    /**
     * Last values from onNear or onFar, replayed by forwardState. onInView and onOutside leave
     * them unchanged.
     */
    private int _subPriority = 0;
    private WindowLocation _location = null;

    /**
     * One handler serves all layers, so a change in any layer recomputes the combined state. The
     * ready state is updated on the dispatching thread; the alpha and visibility work is posted to
     * the UI thread.
     */
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent layer) {
            updateReadyState();
            _threadUtils.runOnUiThread(_updateLayersRunnable);
        }
    };

    private final Runnable _updateLayersRunnable = new Runnable() {
        @Override
        public void run() {
            updateLayers();
        }
    };

    public CrossfadeView(Activity context, LoadPriority.ContentType showOnContentType, IContent background,
                         IContent foreground, IContent viewport, SignalFactory signalFactory, int crossfadeDuration) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _layers[BACKGROUND] = background;
        _layers[FOREGROUND] = foreground;
        _layers[VIEWPORT] = viewport;
        _requiredLayer = getLayer(showOnContentType);
        // A negative duration takes the platform's short animation time.
        _crossfadeDuration = crossfadeDuration >= 0 ? crossfadeDuration
                : getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Views are added in index order, so the FrameLayout draws the background lowest and the
        // viewport on top. A null layer takes no child slot.
        for (int i = 0; i < _layers.length; i++) {
            if (_layers[i] != null) {
                View view = _layers[i].getView();
                // Layers above the background stay transparent until they are ready.
                if (i != BACKGROUND) {
                    view.setAlpha(0f);
                }
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                _layers[i].getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
            }
        }

        // Each override calls super first, because forwardState reads the new state back through
        // getLifecycleState. Exit-far and focus changes go straight to every non-null layer,
        // whether or not it is active.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, showOnContentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                forwardState();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                _subPriority = subPriority;
                _location = location;
                forwardState();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                _subPriority = subPriority;
                _location = location;
                forwardState();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                forwardState();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent layer : _layers) {
                    if (layer != null) {
                        layer.getLifecycleDelegate().onExitFar();
                    }
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent layer : _layers) {
                    if (layer != null) {
                        layer.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent layer : _layers) {
                    if (layer != null) {
                        layer.getLifecycleDelegate().onUnfocus();
                    }
                }
            }
        };

        // Sets a starting ready state before any layer has signalled. With no active layer at all,
        // the view starts FULL.
        updateReadyState();
    }

    /**
     * Any content type not named in the switch maps to FOREGROUND.
     */
    private static int getLayer(LoadPriority.ContentType contentType) {
        switch (contentType) {
            case TILE_BACKGROUND:
            case OVERLAY_BACKGROUND:
                return BACKGROUND;
            case TILE_VIEWPORT:
            case OVERLAY_VIEWPORT:
                return VIEWPORT;
            default:
                return FOREGROUND;
        }
    }

    /**
     * With the foreground disabled only the background is loaded and shown.
     */
    public void setForegroundEnabled(boolean enabled) {
        // Equal values return at once, so repeated calls send no lifecycle calls. The order
        // matters: disabled layers are sent outside before readiness is recomputed and the layers
        // are redrawn.
        if (_isForegroundEnabled != enabled) {
            _isForegroundEnabled = enabled;
            forwardState();
            updateReadyState();
            _threadUtils.runOnUiThread(_updateLayersRunnable);
        }
    }

    private boolean isActive(int layer) {
        return _layers[layer] != null && (layer == BACKGROUND || _isForegroundEnabled);
    }

    /**
     * Gives each layer this view's lifecycle state; disabled layers are sent outside.
     */
    private void forwardState() {
        IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        for (int i = 0; i < _layers.length; i++) {
            IContent layer = _layers[i];
            // In EXIT_FAR nothing is replayed here; onExitFar passes that state to the layers
            // through its own loop.
            if (layer == null || state == IContentLifecycle.LifecycleState.EXIT_FAR) {
                continue;
            }
            IContentLifecycle delegate = layer.getLifecycleDelegate();
            // The layer may have dropped the handler on an earlier exit.
            delegate.addReadyToDisplayHandler(_layerReadyHandler);
            // An inactive layer is sent outside whatever this view's state is, so a disabled
            // foreground or viewport stops loading even while the view is in view.
            if (!isActive(i)) {
                delegate.onOutside();
                continue;
            }
            switch (state) {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    delegate.onNear(_subPriority, _location);
                    break;
                case FAR:
                    delegate.onFar(_subPriority, _location);
                    break;
                // OUTSIDE and any other state not listed.
                default:
                    delegate.onOutside();
                    break;
            }
        }
    }

    /**
     * A PARTIAL layer does not count as ready, and neither does an inactive one.
     */
    private boolean isLayerReady(int layer) {
        return isActive(layer)
                && _layers[layer].getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
    }

    /**
     * Example with a foreground requirement and only the thumbnail FULL: the background is not a
     * candidate while the foreground is active, and the foreground is not FULL, so the result is
     * PARTIAL. With the foreground disabled, the background becomes a candidate and the view turns
     * FULL.
     */
    private void updateReadyState() {
        boolean hasCandidate = false;
        boolean isReady = false;
        boolean isPartial = false;
        for (int i = 0; i < _layers.length; i++) {
            if (!isActive(i)) {
                continue;
            }
            // The background also counts whenever the foreground is inactive, so a missing or
            // disabled foreground cannot hold the view below FULL.
            if (i >= _requiredLayer || (i == BACKGROUND && !isActive(FOREGROUND))) {
                hasCandidate = true;
                isReady |= isLayerReady(i);
            }
            // Any active layer past NONE, candidate or not, lifts the view to at least PARTIAL.
            isPartial |= _layers[i].getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE;
        }
        IContentLifecycle.ReadyState state;
        // With no candidate the view is FULL at once. For example, a viewport requirement with no
        // viewport layer and an active foreground would otherwise never become ready.
        if (isReady || !hasCandidate) {
            state = IContentLifecycle.ReadyState.FULL;
        } else if (isPartial) {
            state = IContentLifecycle.ReadyState.PARTIAL;
        } else {
            state = IContentLifecycle.ReadyState.NONE;
        }
        _lifecycleDelegate.setReadyState(state);
    }

    /**
     * Fades the ready upper layers in and hides the others; the background is hidden while the
     * foreground covers it.
     */
    private void updateLayers() {
        // The background is never faded; updateBackground only toggles its visibility.
        for (int i = FOREGROUND; i <= VIEWPORT; i++) {
            if (_layers[i] == null) {
                continue;
            }
            final View view = _layers[i].getView();
            boolean isReady = isLayerReady(i);
            if (isReady && !_isLayerShown[i]) {
                _isLayerShown[i] = true;
                // Cancels a fade that is still running before starting a new one.
                view.animate().cancel();
                // The end action runs updateBackground again, because the background can only be
                // hidden once the foreground alpha has reached one.
                view.animate().alpha(1f).setDuration(_crossfadeDuration).withEndAction(_updateBackgroundRunnable);
            } else if (!isReady && _isLayerShown[i]) {
                _isLayerShown[i] = false;
                view.animate().cancel();
                // Hiding is immediate, with no fade out.
                view.setAlpha(0f);
            }
        }
        // Also runs straight away, so a foreground that has just been hidden makes the background
        // visible in the same pass.
        updateBackground();
    }

    private final Runnable _updateBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            updateBackground();
        }
    };

    private void updateBackground() {
        IContent background = _layers[BACKGROUND];
        if (background != null) {
            View foreground = _layers[FOREGROUND] != null ? _layers[FOREGROUND].getView() : null;
            // Only the foreground covers the background; a fully shown viewport alone leaves it
            // visible. During a fade the alpha is below one, so the background stays visible
            // underneath the blend.
            boolean isCovered = _isLayerShown[FOREGROUND] && foreground != null && foreground.getAlpha() >= 1f;
            // INVISIBLE rather than GONE keeps the background's layout, so showing it again needs
            // no new layout pass.
            background.getView().setVisibility(isCovered ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // IScalableContent

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean reRender) {
        // Sent to every scalable layer, active or not.
        for (IContent layer : _layers) {
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, reRender);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animated) {
        for (IContent layer : _layers) {
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setViewportWhenScaled(viewport, animated);
            }
        }
    }

    // IContent

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Every layer is called because the |= operator does not short-circuit. The result is true if
     * any layer changed.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean changed = false;
        for (IContent layer : _layers) {
            if (layer != null) {
                changed |= layer.setLayerType(layerType);
            }
        }
        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Only active layers are summed, so disabling the foreground removes the foreground and
        // viewport from the estimate.
        int estimate = 0;
        for (int i = 0; i < _layers.length; i++) {
            if (isActive(i)) {
                estimate += _layers[i].getMemoryEstimate(state);
            }
        }
        return estimate;
    }
}
