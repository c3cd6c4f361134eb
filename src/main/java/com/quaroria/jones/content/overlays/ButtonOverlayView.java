/*
 * Shows a button overlay as an image button whose normal and pressed images are rendered
 * asynchronously when the lifecycle delegate reports near or in view, and are released on far,
 * outside or exit-far. Gesture callbacks drive the pressed state and emit a CLICK event on the
 * event signal when a touch ends without a long press, scroll, scale or double tap claiming it.
 * The pressed state is saved to the overlay data store on exit-far and restored at construction.
 * Match bindings on the "selected" attribute and start actions reach the same pressed state and
 * CLICK path from outside the touch system.
 */
package com.quaroria.jones.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.quaroria.jones.analytics.OverlayTracker;
import com.quaroria.jones.articlemodel.ButtonOverlay;
import com.quaroria.jones.articlemodel.IOverlayBinding;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OverlayAction;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.content.AbstractRenderer;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.binding.IBindableOverlayView;
import com.quaroria.jones.content.overlays.binding.IOverlayActionTarget;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.RefCountedBitmap;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

/**
 * An ImageButton for button overlays.
 */
public class ButtonOverlayView extends ImageButton implements
        ScaleGestureDetector.OnScaleGestureListener,
        HasOnDoubleTapListener,
        HasOnGestureListener,
        IContent,
        IBindableOverlayView,
        IOverlayActionTarget {

    /**
     * One listener object serves as both the gesture listener and the double-tap listener returned
     * by the two getters below.
     */
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured in onDown, so that a gesture that turns out not to be a tap (scroll,
     * scale, double tap) can put the button back as it was.
     */
    private boolean _isPressedBeforeOnDown = false;


    /**
     * Signals, bindings and renderers are set up here, but no bitmap is requested until the
     * lifecycle delegate reports near or in view.
     */
    ButtonOverlayView(
            CollectionContext context,
            final CollectionElement collectionElement,
            final Article article,
            ButtonOverlay overlay,
            IOverlayDataStore store,
            final RendererFactory rendererFactory,
            SignalFactory signalFactory,
            ThreadUtils threadUtils,
            BitmapUtils bitmapUtils
    ) {
        super(context.getActivity());
        _bindingService = context.getOverlayBindingActionService();
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;

        _tracker = new OverlayTracker(_overlay, article, context.getCollectionElement());

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // A null bindings list counts as having no match binding; the result is fixed for the life
        // of the view and decides whether a tap may clear the pressed state.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }

        _hasMatchBinding = hasMatchBinding;

        setBackgroundColor(Color.TRANSPARENT);

        // stretchy stretchy
        setScaleType(ScaleType.FIT_XY);
        // With zero padding and FIT_XY, the state image is stretched over the whole view bounds
        // whatever the asset's own aspect ratio.
        setPadding(0,0,0,0);

        initializeGestureDetector();

        // A missing asset leaves its renderer null, and allBitmapsAreLoaded then treats that state
        // as already loaded.
        if (_overlay.normalAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _overlay.normalAsset);
        }
        if (_overlay.downAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _overlay.downAsset);
        }

        // Only a stored Boolean is applied, so a first-time overlay keeps the default unpressed
        // state.
        restoreFromDataStore(store);

        // Loading runs after the superclass has handled near and in-view, while unloading runs
        // before the superclass handles far, outside and exit-far; exit-far also saves the pressed
        // state so a later instance can restore it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int engineScrollDelta, WindowLocation completeExitLocation) {
                super.onNear(engineScrollDelta, completeExitLocation);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
            }

            @Override
            public void onFar(int engineScrollDelta, WindowLocation completeExitLocation) {
                unloadAssets();
                super.onFar(engineScrollDelta, completeExitLocation);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        restoreFromDataStore(store);

        // Sums the estimated bitmap sizes of the two state assets, counting an absent asset as 0;
        // with only a normal asset the estimate is that asset's size alone.
        int memoryEstimate = _overlay.normalAsset == null
                ? 0
                : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.normalAsset.size.width, _overlay.normalAsset.size.height);
        memoryEstimate += _overlay.downAsset == null
                ? 0
                : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.downAsset.size.width, _overlay.downAsset.size.height);

        _memoryEstimate = memoryEstimate;
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                _isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();
                _gestureHandled = false;
                ButtonOverlayView.this.setPressed(true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // prevent other gestures from being able to act on this
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                if (!_hasMatchBinding) {
                    // turn off the button if there isn't some external binding going on.
                    ButtonOverlayView.this.setPressed(false);
                }

                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

                if (!_hasMatchBinding) {
                    // turn off the button if there isn't some external binding going on.
                    ButtonOverlayView.this.setPressed(false);
                }

                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");

                // restore the pressed state from before the gesture began
                setPressed(_isPressedBeforeOnDown);

                _gestureHandled = true;
                return true;
            }

        };

    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // restore the pressed state from before the gesture began
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // nothing
    }

    /**
     * A future is started only when none is pending for that state, so repeated near and in-view
     * calls do not start duplicate renders, but the load priority is still refreshed each time.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        if (_upStateRenderer != null) {
            _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if (_upStateFuture == null) {
                _upStateFuture = startRendering(_upStateRenderer);
            }
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if (_downStateFuture == null) {
                _downStateFuture = startRendering(_downStateRenderer);
            }
        }

    }

    /**
     * The callback stores the bitmap in the slot of whichever renderer produced it and builds the
     * drawable once every needed state has arrived.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                // Lifecycle states ordered before NEAR count as out of range.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // the bitmap arrived after we moved out of range, so release it right away
                    if (result != null) {
                        result.release();
                    }
                } else {
                    // A null result is still stored, which keeps allBitmapsAreLoaded false for
                    // that state, so the drawable is never built from a failed render.
                    if (result == null) {
                        DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
                    }
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = result;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = result;
                    }

                    if (allBitmapsAreLoaded()) {
                        // Rendering completes off the UI thread, so the view update is posted.
                        _threadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets cancelling the futures and are expected, so
                // only other failures are logged.
                if (!(t instanceof CancellationException )) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    /**
     * True when each state either has no asset or has its bitmap; with neither asset present it is
     * true at once, and loadAssets then reports FULL without any drawable being set.
     */
    private boolean allBitmapsAreLoaded() {
        return (_overlay.downAsset == null || _downStateBitmap != null)
                && (_overlay.normalAsset == null || _upStateBitmap != null);
    }

    /**
     * The pressed entry is added first because StateListDrawable uses the first matching state
     * set, and the empty set added last matches every state; reversed, the down image would never
     * show.
     */
    private void updateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            drawable.addState(new int[] {}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }

        setImageDrawable(drawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // don't consume touch events here
        return false;
    }

    /**
     * The drawable is cleared first so the view stops drawing bitmaps that are released below;
     * each future, renderer and bitmap is then cancelled or released and reset to null, so the
     * next loadAssets starts fresh renders.
     */
    private void unloadAssets() {
        setImageDrawable(null);
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // ignore
        return false;
    }


    /**
     * Only the in-view state reports memory; every other state reports 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState completeExitLocation) {
        return completeExitLocation == IContentLifecycle.LifecycleState.IN_VIEW ? _memoryEstimate : 0;
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Anything other than a Boolean, including no stored value, leaves the pressed state
     * untouched.
     */
    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object retrieved = dataStore.retrieveDataForOverlay(getData());
        if (retrieved instanceof Boolean) {
            setPressed((Boolean) retrieved);
        }
    }

    // Implement IBindableOverlayView
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // no children
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // no children
    }

    /**
     * Only the "selected" attribute is handled, mapped onto the pressed state; postSetPressed is
     * used because the match may be reported off the main thread.
     */
    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean match) {
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(match);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Listeners on the event signal receive this view as the source together with the event type.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        Event event = new Event();
        event.type = type;
        event.view = this;

        _eventSignal.dispatch(event);
    }


    // Implement IOverlayActionTarget
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
        // Start actions are turned into a CLICK posted to the UI thread, and the delegate is
        // marked done immediately, before that posted click runs; any other action is only logged
        // and also marked done.
        if (action instanceof StartOverlayAction) {
            // dispatch a click on the UI thread
            DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                }
            });
            delegate.done();
        } else {
            // Immediately mark the delegate as done if we don't want to handle the action
            DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
            delegate.done();
        }
    }


    /**
     * Set once in the constructor; when true, the pressed state is left to the match binding
     * instead of being cleared on tap.
     */
    private final boolean _hasMatchBinding;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ButtonOverlay _overlay;
    /**
     * Assigned once in the constructor; the gesture and render callbacks read it for load
     * priority, lifecycle state and ready state.
     */
    private ContentLifecycleDelegate _lifecycleDelegate;
    private final OverlayBindingActionService _bindingService;
    /**
     * Sum of both state bitmaps, reported only while in view.
     */
    private final int _memoryEstimate;

    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    /**
     * For each state: the renderer exists only when the asset does, the future is non-null between
     * a render request and the next unload, and the bitmap is a held reference released in
     * unloadAssets or, if it arrives out of range, in the render callback.
     */
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    private OverlayTracker _tracker = null;

    /**
     * Set once the current gesture has been claimed or its click sent; reset in onDown.
     */
    private boolean _gestureHandled;
    /**
     * Mirrors the last value given to setPressed, so the pressed state can be put back after a
     * window focus change.
     */
    private boolean _pressed;

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // keep the pressed state across the focus change
        boolean isPressed = _pressed;
        // The value read before this call is reapplied after it, whatever the superclass did to
        // the pressed state.
        super.onWindowFocusChanged(hasWindowFocus);
        ButtonOverlayView.this.setPressed(isPressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        _pressed = pressed;
    }

    /**
     * Applies the change at once on the main thread, otherwise posts it there, since view state
     * must be changed on the UI thread.
     */
    private void postSetPressed(final boolean pressed) {
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }

}
