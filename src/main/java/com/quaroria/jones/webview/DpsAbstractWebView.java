/*
 * Base for content views backed by a Cordova web view. The constructor injects dependencies from
 * the application graph. A subclass must then set _lifecycleDelegate and call
 * postConstructInitialize(), which creates the web view, wires gestures and hides the view behind
 * a visibility blocker. loadContent() builds the URL from _uri plus any pending named anchor, asks
 * the web view to load it once per load cycle, subscribes to fragment pause/resume and lifts the
 * blocker. unloadContent() and forceNextReload() reset the cycle flags, and destroying the
 * fragment releases the web view, after which the null-guarded methods do nothing.
 */
package com.quaroria.jones.webview;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.collectionview.gesture.VisibilityOverrider;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.delegates.IHtmlLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

public abstract class DpsAbstractWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider,
        IContent {
    /**
     * Callback for components to implement so they may respond to scrolling of a content element
     */
    public interface ScrollListener {
        /**
         * Receives the direction in which a scroll ended; listeners are registered on the Cordova
         * web view itself through addScrollListener.
         */
        void onScrollEnd(DpsAbstractWebView.Direction direction);
    }

    public enum Direction {
        NONE, LEFT, RIGHT, UP, DOWN
    }

    /**
     * These fields are set by the inject call at the start of the constructor, so they are filled
     * before postConstructInitialize uses _dpsCordovaWebViewFactory.
     */
    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected ThreadUtils _threadUtils;
    @Inject
    protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

    protected final CollectionElement _collectionElement;
    protected final CollectionContext _context;
    protected final ContentElement _contentElement;
    /**
     * Created in postConstructInitialize, so both gesture getters return null until then.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Must be set before postConstructInitialize, loadContent, unloadContent and onPageFinished
     * run, since they call it without a null check.
     */
    protected IContentLifecycle _lifecycleDelegate = null;
    protected final String _id;
    protected final boolean _isMigrated;
    /**
     * These three flags are copied into the DpsWebViewContext when postConstructInitialize runs,
     * so later changes do not reach the web view; only isUserInteractionEnabled keeps reading the
     * field.
     */
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;

    // This is the preferred load URL
    // This may contain a named anchor
    protected Uri _uri = null;

    // Note this can (must) be set before the web view's
    // content is loaded
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    // This flag will reset when content is unloaded
    protected boolean _hasLoadRequested = false;

    /**
     * Volatile so that a write made in onPageFinished or during a reset is seen by callers of
     * hasLoadCompleted on other threads.
     */
    protected volatile boolean _hasLoadCompleted = false;

    // This flag will reset when content is unloaded
    protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    /**
     * Null before postConstructInitialize and after releaseWebView, which is why most methods
     * check it first.
     */
    protected DpsCordovaWebView _dpsCordovaWebView = null;

    public DpsAbstractWebView(CollectionContext context, CollectionElement collectionElement,
            ContentElement contentElement,
            String id, boolean isMigratedAppVersion) {
        // Fills the @Inject fields through the generated adapter before any of them are used.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", DpsLog.getName(contentElement));

        _context = context;
        _collectionElement = collectionElement;
        _contentElement = contentElement;
        _id = id;
        _isMigrated = isMigratedAppVersion;
    }

    protected void postConstructInitialize() {
        // Captures the lifecycle delegate and display flags as they are at this moment.
        DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(this, _context, _contentElement, _id, _isMigrated,
                _lifecycleDelegate, _scaleContentToFit, _useTransparentBackground, _userInteractionEnabled);

        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);

        // The web view fills its parent layout (MATCH_PARENT / MATCH_PARENT).
        RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _dpsCordovaWebView.setLayoutParams(wvlp);

        _localGestureListener = new DpsWebViewGestureListener(this);

        // Registered once here. When the fragment is destroyed, the handler releases the web view,
        // and later null-guarded calls do nothing.
        _context.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);

        // Make sure the web view is _not_ visible until content has been loaded
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        // Returns null once the web view has been released, so callers must handle a null view.
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView() : null;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Only software and hardware layer types are applied and reported as true. Any other
        // value, such as LAYER_TYPE_NONE, or a released web view leaves the layer unchanged and
        // returns false.
        boolean result = false;
        if (_dpsCordovaWebView != null) {
            switch (layerType) {
                case View.LAYER_TYPE_SOFTWARE:
                case View.LAYER_TYPE_HARDWARE:
                    result = true;
                    _dpsCordovaWebView.getView().setLayerType(layerType, null);
                    break;
            }
        }
        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public boolean actingVisible() {
        // Web view is always acting visible. The lifecycle delegate may control visibility.
        return true;
    }

    public int getVisibility() {
        // Reports INVISIBLE once the web view is gone, so a released view reads as hidden.
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
    }

    // For lifecycle triggered visibility events
    public void dispatchOnAppear() {
        // The flag pairs appear with disappear: it starts true, appear flips it to false and
        // disappear flips it back, so repeated calls of either method dispatch only once. Both
        // methods require the web view to exist.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            this.getWebViewClient().dispatchOnAppear((DpsSystemWebView) _dpsCordovaWebView.getView());
        }
    }

    public void dispatchOnDisappear() {
        // A disappear with no prior appear in this cycle is ignored.
        if (_canDispatchOnAppear.compareAndSet(false, true)) {
            this.getWebViewClient().dispatchOnDisappear((DpsSystemWebView) _dpsCordovaWebView.getView());
        }
    }

    public void loadUrl(String url) {
        // Utility for derived classes, to help reduce null pointer guard boilerplate
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.loadUrl(url);
        }
    }

    /**
     * Returns whether a load has been requested in this cycle. This is true both for a fresh
     * request the web view accepted and for any repeat call after one. It is false with no web
     * view, an unresolvable URI, or a request the web view refused.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        boolean result = false;

        if (_dpsCordovaWebView != null) {
            if (!_hasLoadRequested) {
                // Resolvability is checked with _networkUtils. An unresolvable URI leaves
                // _hasLoadRequested false, so a later call tries again.
                if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                    Uri.Builder builder = _uri.buildUpon();
                    builder.encodedFragment(_namedAnchor.getAndSet(null));
                    String uri = builder.build().toString();

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);

                    // The web view's own return value decides whether this cycle counts as
                    // requested.
                    _hasLoadRequested = _dpsCordovaWebView.loadContent(uri);
                }

                _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
                _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
            } // else, {already loading or loaded}

            // Runs on every call with a web view, even when content is already loaded, removing
            // the blocker added at initialization or by unloadContent.
            makeVisible();
            result = _hasLoadRequested;
        }
        return result;
    }

    /**
     * Reloads content regardless of whether previously loaded or not.
     */
    public void reloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        // Clearing the flags first makes loadContent take the full load path again.
        forceNextReload();
        loadContent();
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        // Unlike unloadContent, this leaves the current page, the visibility blocker, the ready
        // state and the fragment handlers alone; it only forces the next loadContent to load
        // again.
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _canDispatchOnAppear.set(true);
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        if (_dpsCordovaWebView != null) {
            // Hide the web view again until content is loaded
            _lifecycleDelegate.addVisibilityBlocker(this);
            _dpsCordovaWebView.unloadContent();
        }
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _canDispatchOnAppear.set(true);
        // Runs even when there is no web view, so _lifecycleDelegate must be non-null here.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // Removes the pause/resume handlers that loadContent added.
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
    }

    public void releaseWebView() {
        if (_dpsCordovaWebView != null) {
            // The factory is told first, then the view is destroyed. Setting the field to null
            // makes a second call do nothing.
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebView = null;
        }
    }

    public void addScrollListener(ScrollListener listener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.addScrollListener(listener);
        }
    }

    public void removeScrollListener(ScrollListener listener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.removeScrollListener(listener);
        }
    }

    public void onPageFinished() {
        // The ready state goes to FULL before the HTML-specific callback, and the completion flag
        // is set last, so hasLoadCompleted turns true only after both have run.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        if (_lifecycleDelegate instanceof IHtmlLifecycle) {
            IHtmlLifecycle hl = (IHtmlLifecycle) _lifecycleDelegate;
            hl.onPageFinished();
        }
        _hasLoadCompleted = true;
    }

    public boolean hasLoadCompleted() {
        return _hasLoadCompleted;
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {

    }

    public void scrollTo(int x, int y) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.getView().scrollTo(x, y);
        }
    }

    public boolean rejectOnTouchEvent(MotionEvent event) {
        return false;
    }

    void makeVisible() {
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }

    /**
     * Pause and resume are forwarded only when the activity is not being recreated for a
     * configuration change and the web view still exists. These handlers are attached by
     * loadContent and detached by unloadContent.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void arg) {
            // The web view may already have been released
            if (!_context.getActivity().isChangingConfigurations() && _dpsCordovaWebView != null) {
                _dpsCordovaWebView.onResume();
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void arg) {
            if (!_context.getActivity().isChangingConfigurations() && _dpsCordovaWebView != null) {
                _dpsCordovaWebView.onPause();
            }
        }
    };

    /**
     * Attached once in postConstructInitialize; it releases the web view when the hosting fragment
     * is destroyed.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void arg) {
            releaseWebView();
        }
    };
}
