/*
 * Hosts web content in a Cordova system web view and decides, for each touch gesture, whether the
 * page or a shared central gesture detector gets the events. Setup runs in a fixed order: the
 * constructor injects dependencies, setContext copies the parameters, initEngine creates the
 * client, the JavaScript bridge and the HTML contract, loadContent starts the load, and
 * onPageFinished turns on touch handling. During a gesture, onTouchEvent keeps copies of the down
 * and up events and the motion state. It then routes events through routeEvent, sends them
 * straight to the page, or forwards them to the central detector once the page's navigation has
 * been cancelled. Callers take ownership of the cached events through the retrieve methods.
 */
package com.quaroria.jones.webview;

import static com.quaroria.jones.debug.log.DpsLog.d;
import static com.quaroria.jones.debug.log.DpsLog.e;
import static com.quaroria.jones.debug.log.DpsLog.getName;
import static com.quaroria.jones.debug.log.DpsLog.w;
import static com.quaroria.jones.debug.log.DpsLogCategory.JS_BRIDGE;
import static com.quaroria.jones.debug.log.DpsLogCategory.PERFORMANCE;
import static com.quaroria.jones.debug.log.DpsLogCategory.WEBVIEW;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.collectionview.gesture.VisibilityOverrider;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.delegates.IContentLifecycle.LifecycleState;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.web.WebViewUtils;
import com.quaroria.jones.webview.DpsAbstractWebView.Direction;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * DPS Host view for content hosting a web view. Delegates key responsibilities to other components. Also
 * validates that the host view can provide so called "visibility override" as well as event pass-through (merger of
 * snap/central gestures).
 */
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    /**
     * Filled by the generated members adapter during the constructor, so these are usable before
     * setContext runs.
     */
    @Inject protected SignalFactory _signalFactory;
    @Inject protected DpsGestureDetector _centralGestureDetector;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected NetworkUtils _networkUtils;
    @Inject protected ThreadUtils _threadUtils;
    @Inject protected WebViewUtils _webViewUtils;

    /**
     * Our DpsAbstractWebview parent
     */

    protected DpsAbstractWebView _dpsAbstractWebView;

    /**
     * Delegate class for handling lifecycle events
     */
    protected IContentLifecycle _lifecycleDelegate;

    /** Access to the web view's content contract (depending on viewer/web content). */
    private IHtmlContract _contract = null;

    /** Handler for webview/web content interaction. */
    protected DpsSystemWebViewClient _webViewClient = null;

    /** The Cordova engine for this web view instance. */
    private DpsSystemWebViewEngine _engine;

    /** The URI for the loaded web content. */
    protected Uri _uri = null;

    /** Set to true once the web view finishes loading. */
    protected boolean _loadCompleted = false;

    /** Set to true once the down has been sent in this gesture. */
    protected boolean _hasSentDownToWebView = false;

    /** Field which holds the target to consume all events for the duration of a gesture. */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /** Latest down and up events of the current gesture. */
    private MotionEvent _latestDownEvent = null;
    /**
     * Both cached events are copies made with MotionEvent.obtain, and this view owns them.
     * resetGestureState and resetDownEvent recycle them unless a retrieve method has already
     * handed them to a caller.
     */
    private MotionEvent _latestUpEvent = null;

    /** Set once the one-time view configuration has been applied. */
    private boolean _hasInitializedViews = false;

    /** GestureMotionState abstraction for webview event management. */
    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    /**
     * Per-gesture tracking used by routeEvent. The x values follow the view's on-screen left edge,
     * which moves when the parent shifts the view, while the y values follow the finger's raw
     * screen y.
     */
    private class GestureMotionState {
        /** X coordinate indicating the offset of the WebView window */
        public int offsetXPos = 0;

        /** X coordinate indicating the previous X-axis position of the WebView's window */
        public int prevXPos = 0;

        /** Y coordinate of the touch at the start of the gesture */
        public float offsetYPos = 0;

        /** Y coordinate of the previous touch position */
        public float prevYPos = 0;

        /** X axis direction associated with current gesture. */
        public Direction xDirection = Direction.NONE;

        /** Y axis direction associated with current gesture. */
        public Direction yDirection = Direction.NONE;

        /**
         * Called on every down event. It starts both previous positions at their offsets so the
         * first move compares against the gesture start, and it clears both directions so that a
         * scroll end is reported only after real vertical movement.
         */
        public void reset(final MotionEvent event) {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos= event.getRawY();
            xDirection = DpsAbstractWebView.Direction.NONE;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    };

    /** Defined here to reduce heap allocation. */
    private final int[] _viewLocation = new int[2];

    /** Set to true when the web view nav has been relinquished. */
    protected boolean _webViewNavigationCancelled = false;

    /** Set to true once a down event has been sent to central gestures. */
    private boolean _hasSentDownToCentral = false;

    /** Set to true when width should be contrained to webview content. */
    protected boolean _scaleContentToFit;

    /** Set to true when the content wants a transparent background. */
    protected boolean _useTransparentBackground;

    /** Set to true when the user should be able to interact with this content. */
    protected boolean _userInteractionEnabled;

    /** Whether the content is migrated; selects the HTML contract implementation. */
    protected boolean _isMigrated;

    /** The ContentElement this represents */
    protected ContentElement _contentElement;

    /** The parent string ID for this element */
    private String _id;

    /**
     * Accessor for ScrollListeners
     */
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

    /** Primary component context. */
    protected CollectionContext _context;

    /** Context for the web view used for inter-class dependencies. */
    private DpsWebViewContext _dpsWebViewContext;

    /**
     * Injection happens here, but the context-derived fields stay null until setContext. Touch,
     * input and load methods therefore depend on setContext and initEngine having run first.
     */
    public DpsSystemWebView(final Context context) {
        super(context, null);
        d(PERFORMANCE, "DpsSystemWebView Init");

        // Injects the @Inject members.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }



    /**
     * Copies the parameters of this web view out of the given context.
     *
     * @param webViewContext
     *            The context to read from.
     */
    void setContext(final DpsWebViewContext webViewContext) {
        // This must run before initEngine, which reads _contentElement, _context, _id and
        // _isMigrated to build the client, the bridge and the contract.
        _dpsWebViewContext = webViewContext;

        // fetch contexts/params items
        _dpsAbstractWebView = webViewContext.getDpsAbstractWebView();
        _context = webViewContext.getCollectionContext();
        _contentElement = webViewContext.getContentElement();
        _id = webViewContext.getId();
        _isMigrated = webViewContext.getIsMigrated();
        _lifecycleDelegate = webViewContext.getContentLifecycle();
        _scaleContentToFit = webViewContext.getScaleContentToFit();
        _useTransparentBackground = webViewContext.getUseTransparentBackground();
        _userInteractionEnabled = webViewContext.getUserInteractionEnabled();
    }


    /**
     * Called from the containing view to pass through a reference to the WebViewEngine. Creates the
     * {@link DpsSystemWebViewClient}, initializes the views and picks the HTML contract.
     *
     * @param engine The engine for this web view.
     */
    public void initEngine(final DpsSystemWebViewEngine engine) {
        _engine = engine;
        // Analytics tracking is turned off for this client. The client is kept so getWebViewClient
        // returns the same instance that initViews installs.
        _webViewClient = new DpsSystemWebViewClient(engine, _contentElement, _context, /* trackAnalytics */ false);
        // Runs before the contract is chosen. onTouchEvent and isViewerNavigationEnabled rely on
        // _contract, so neither works until this method has returned.
        initViews(_id);

        // Migrated content gets a contract built from the view alone. Other content also gets the
        // collection context.
        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _context);
        }
    }

    public DpsWebViewContext getWebViewContext() {
        return _dpsWebViewContext;
    }

    //-----------------------------------------------------------------------------------------------------
    // VisibilityOverrider implementation - delegate to parent
    //-----------------------------------------------------------------------------------------------------
    @Override
    public boolean actingVisible() {
        // A null parent fails the instanceof test, so a view without a parent never acts visible.
        if ((_dpsAbstractWebView instanceof VisibilityOverrider)) {
            return _dpsAbstractWebView.actingVisible();
        } else {
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // HasOnGestureDetector delegate fetch - fetch listeners from our parent.
    //-----------------------------------------------------------------------------------------------------
    @Override
    public OnGestureListener getOnGestureListener() {
        // Returns null when the parent is missing or does not supply a listener; the double-tap
        // getter below follows the same rule.
        return (_dpsAbstractWebView instanceof HasOnGestureListener) ? ((HasOnGestureListener)_dpsAbstractWebView).getOnGestureListener() : null;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return (_dpsAbstractWebView instanceof HasOnDoubleTapListener) ? ((HasOnDoubleTapListener)_dpsAbstractWebView).getOnDoubleTapListener() : null;
    }

    //-----------------------------------------------------------------------------------------------------
    // WebView overrides
    //-----------------------------------------------------------------------------------------------------

    /*
     * onCreateInputConnection is used to detect software keyboard visibility. If the webview is in view and the
     * input method is accepting text, the layer type is switched to software and back to hardware.
     */
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        // Requires _lifecycleDelegate from setContext. The layer toggle applies only while the
        // content is in view.
        final LifecycleState lifecycleState = _lifecycleDelegate.getLifecycleState();

        if (LifecycleState.IN_VIEW == lifecycleState) {
            final InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && imm.isAcceptingText()) {
                w(WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                // turn off/on hardware acceleration so that IME is not slow.
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Switching to a software layer and straight back to hardware inside one call is
                // the whole effect; the view ends on a hardware layer whatever it used before.
                this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /** Scrolling is suppressed while central gestures are scaling. */
    @Override
    public void scrollBy(final int nXDelta, final int nYDelta) {
        // While the central detector is scaling, both scroll methods drop the request instead of
        // deferring it.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(nXDelta, nYDelta);
        }
    }

    @Override
    public void scrollTo(final int nXScroll, final int nYScroll) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(nXScroll, nYScroll);
        }
    }

    /**
     * If the webView routes the event to central gesture manager via onTouchEvent OR a re-routed event from central
     * gesture manager. In either case 'DpsHandlingPointer' should be true. Returns true for onTouchEvent authority and
     * false to pass the event to the webview.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Stays false, meaning not consumed, when the parent rejects the event, when interaction
        // is disabled or loading is unfinished, or when a down arrives while central gestures
        // already hold the pointer.
        boolean routeEventToWebView = false;

        // Don't process this touch event if the web view rejects it.
        if (!_dpsAbstractWebView.rejectOnTouchEvent(event)) {
            // Only deal with web view touches if interactivity is enabled and web content has completed loading.
            if (_userInteractionEnabled && _loadCompleted) {

                // Access the latest motion event.
                final int eventAction = event.getActionMasked();

                // Ignore a down while central gestures are already handling the pointer.
                if (!_centralGestureDetector.isDpsHandlingPointer() || MotionEvent.ACTION_DOWN != eventAction) {
                    // A fresh array is allocated per event here, unlike the shared _viewLocation,
                    // and it is passed to resetGestureState on a down.
                    final int[] location = new int[2];
                    getLocationOnScreen(location);

                    // A second pointer goes to the inner webview when the view is not offset.
                    if (MotionEvent.ACTION_POINTER_DOWN == eventAction && 0 == location[0]) {
                        // The second finger forces the page to be the target when the view's left
                        // edge sits at screen x 0, for example during a pinch on an unshifted
                        // page.
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }

                    if (MotionEvent.ACTION_DOWN == eventAction) {
                        // Marks central gestures as holding the pointer until the matching up or
                        // cancel clears the flag. A later down that arrives while it is set is
                        // ignored.
                        _centralGestureDetector.setDpsHandlingPointer(true);

                        // Reset the gesture state on a down event.
                        resetGestureState(event, location);
                    } else if (MotionEvent.ACTION_UP == eventAction) {
                        // save this event for later in case we determine the web view won't consume it.
                        _centralGestureDetector.setDpsHandlingPointer(false);
                        // A copy is kept because the incoming event belongs to the framework;
                        // retrieveLatestUpEventForConsumption hands it out later.
                        setLatestUpEvent(MotionEvent.obtain(event));
                        // Scroll listeners hear about a scroll end only when the page owned the
                        // gesture and routeEvent recorded a vertical direction. A horizontal-only
                        // or tap gesture fires nothing.
                        if (_gestureTarget == GestureTarget.WEBVIEW && _gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
                            for (final DpsAbstractWebView.ScrollListener scrollListener : _scrollListeners) {
                                scrollListener.onScrollEnd(_gestureMotionState.yDirection);
                            }
                        }
                    } else if (MotionEvent.ACTION_CANCEL == eventAction) {
                        // A cancel releases the pointer like an up, but no up copy is stored and
                        // no scroll end is reported.
                        _centralGestureDetector.setDpsHandlingPointer(false);
                    }

                    // Latest [x,y] tracking.
                    _latestX = event.getRawX();
                    _latestY = event.getRawY();

                    // The gesture target logged here is the one before routing; routeEvent may
                    // change it for this same event.
                    d(WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", eventAction, event.getRawX(),
                            event.getRawY(), _gestureTarget);

                    // Three cases follow. If navigation is enabled and not cancelled, routing
                    // decides. If navigation is disabled and not cancelled, the page alone gets
                    // the event. Once cancelled, only central gets it, until the next down clears
                    // the flag.
                    if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
                        d(WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");

                        // Route the event between the web view and central gestures.
                        routeEvent(event);
                        // Reported as consumed whichever side routeEvent chose, so the parent does
                        // not dispatch the event elsewhere.
                        routeEventToWebView = true;
                    } else if (!_webViewNavigationCancelled) {
                        /*
                         * The web view nav hasn't been cancelled and viewer navigation is disabled, so the event
                         * goes straight to the web view.
                         */
                        d(WEBVIEW, "web view nav NOT canceled, so sending to web view");
                        // Only in this case does the return value come from the page's own
                        // handling.
                        routeEventToWebView = super.onTouchEvent(event);
                    } else {
                        d(WEBVIEW, "web view nav canceled, so sending to central");
                        // Send the latest down to central gesture onTouch to ensure that gesture captures the stream.
                        if (!_hasSentDownToCentral) {
                            // The flag makes the cached down reach central once per gesture, so
                            // central sees a full stream starting with a down. sendToCentral also
                            // rewrites that cached event's location to raw coordinates.
                            _hasSentDownToCentral = true;
                            sendToCentral(_latestDownEvent);
                        }

                        // Once the web view has been taken out of the gesture, every event goes to central and is
                        // reported as handled.
                        sendToCentral(event);
                        routeEventToWebView = true;
                    }
                }
            } else {
                // Reached both before onPageFinished and when the context disabled interaction.
                // The event is then reported as not consumed.
                d(WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                        _userInteractionEnabled,
                        _loadCompleted);
            }
        }

        return routeEventToWebView;
    }

    /** Forward scroll changes to the parent web view. */
    @Override
    public void onScrollChanged(final int currentHorizontalScrollPos, final int currentVerticalScrollPos, final int oldHorizontalScrollPox, final int oldVerticalScrollPos) {
        super.onScrollChanged(currentHorizontalScrollPos, currentVerticalScrollPos, oldHorizontalScrollPox, oldVerticalScrollPos);

        // The parent is told only after the framework has handled the change, and it gets the same
        // four positions.
        _dpsAbstractWebView.onScrollChanged(currentHorizontalScrollPos, currentVerticalScrollPos, oldHorizontalScrollPox, oldVerticalScrollPos);
    }

    /*
     * The web view never reports that it can go back.
     */
    @Override
    public boolean canGoBack() {
        // Reports no back history no matter what the page has loaded.
        return false;
    }

    /**
     * Fetch the latest down event and set it to null to ensure we don't repeat processing on the same event. This call
     * resets the latest down event when queried by this call.
     *
     * @return The latest down event.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // Clearing the field passes ownership to the caller, so resetDownEvent will not recycle an
        // event the caller still holds.
        final MotionEvent retVal = getLatestDownEvent();
        setLatestDownEvent(null);
        return retVal;
    }

    /**
     * Fetch the latest up event and set it to null to ensure we don't repeat processing on the same event. This call
     * resets the latest up event when queried by this call. Before API 21, null is returned while the collection
     * activity's support action mode is active.
     *
     * @return The latest up event.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Only block the up on pre-Lollipop builds while the support action mode is active.
        if (Build.VERSION.SDK_INT < 21) {
            // On API levels below 21, the up stays cached while the activity's support action mode
            // is active, so a later call can still retrieve it.
            final Activity activity = _context.getActivity();
            if (activity instanceof CollectionActivity) {
                final CollectionActivity collectionActivity = (CollectionActivity) activity;
                if (collectionActivity.isSupportActionModeActive()) {
                    return null;
                }
            }
        }

        // As with the down event, clearing the field hands the copy to the caller and keeps
        // resetGestureState from recycling it.
        final MotionEvent retVal = getLatestUpEvent();
        setLatestUpEvent(null);
        return retVal;
    }

    /**
     * Raw screen coordinates of the last event that passed the checks in onTouchEvent, including
     * events later sent to central.
     */
    private float _latestX;
    private float _latestY;

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Forward the touch event to the underlying web view's onTouchEvent. A null motion event is logged and
     * ignored.
     *
     * @param motionEvent The touch event to consume.
     */
    public void consumeTouchEvent(final MotionEvent motionEvent) {
        // Only consume if the incoming motion event is non-null.
        if (motionEvent != null) {
            // Goes straight to the framework WebView handling and skips this class's routing, so a
            // replayed event is not routed again.
            super.onTouchEvent(motionEvent);
        } else {
            e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * Whether the web view is scrolled on its X-axis.
     *
     * @return True if offset on the x axis, false otherwise.
     */
    public boolean isOffsetX() {
        // Strictly positive, so a page scrolled to exactly 0 counts as not offset.
        return this.getScrollX() > 0;
    }

    /**
     * Whether the web view is scrolled on its Y-axis.
     *
     * @return True if offset on the y axis, false otherwise.
     */
    public boolean isOffsetY() {
        return this.getScrollY() > 0;
    }

    public DpsSystemWebViewClient getWebViewClient() {
        return _webViewClient;
    }

    /**
     * @return The current gesture target for this element.
     */
    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    /**
     * Set the gesture target for this component.
     *
     * @param newGestureTarget The new gesture target to set.
     */
    public void setGestureTarget(final GestureTarget newGestureTarget) {
        _gestureTarget = newGestureTarget;
    }

    /**
     * Kick off the load process for this web view instance.
     *
     * @param url The target URL
     *
     * @return Always true.
     */
    public boolean loadContent(final String url) {

        // No step below can return early, so the result is always true once loadUrl returns.
        boolean retVal = false;

        // Keep the URI of the loaded content.
        _uri = Uri.parse(url);

        // Snapshot the current layer type.
        final int originalLayerType = getLayerType();

        d(PERFORMANCE, "WebView loadContent: %s", getName(_contentElement));

        // Enable zoom with the built-in gestures, but hide the on-screen zoom controls.
        getSettings().setSupportZoom(true);
        // Pinch zoom works through the built-in gestures while setDisplayZoomControls(false) hides
        // the on-screen buttons.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        // Constrain 'realistic' width to web content if enabled.
        if (_scaleContentToFit) {
            // Overview mode with a wide viewport lays the page out at its declared width and zooms
            // it out to fit the view.
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }

        // Set background color to transparent if enabled.
        if (_useTransparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
            // Goes with the transparent background; it is undone by the restore after loading.
            setLayerType(View.LAYER_TYPE_SOFTWARE, /* paint */ null);
        }

        d(WEBVIEW, "Now loading URL: %s", url);
        // Calls super directly, so any loadUrl override in this hierarchy is bypassed for content
        // loads.
        super.loadUrl(url);

        // Set back to the original layer type.
        setLayerType(originalLayerType, null);

        retVal = true;

        return retVal;
    }

    /**
     * Unload the content held within this view.
     */
    public void unloadContent() {
        // Replace the web view's markup with a blank page.
        loadUrl("about:blank");
    }

    /**
     * Called when the webview has finished loading.
     */
    public void onPageFinished() {

        // Mark the load as completed; touch events are refused until then.
        _loadCompleted = true;

        // Logged after the flag is set and before the parent is told, so the parent's
        // onPageFinished already sees touch handling enabled.
        d(PERFORMANCE, "WebView Load Complete: %s", getName(_contentElement));

        _dpsAbstractWebView.onPageFinished();

    }

    /**
     * Add a new ScrollListener to the ArrayList of listeners
     *
     * @param listener
     */
    public void addScrollListener(final DpsAbstractWebView.ScrollListener listener) {
        // Null is ignored. Duplicates are kept, so a listener added twice gets onScrollEnd twice.
        if (listener != null) {
            _scrollListeners.add(listener);
        }
    }

    /**
     * Remove a scroll listener from the ArrayList
     *
     * @param listener
     */
    public void removeScrollListener(final DpsAbstractWebView.ScrollListener listener) {
        if (listener != null) {
            // Removes only the first matching entry, so a listener added twice must be removed
            // twice.
            _scrollListeners.remove(listener);
        }
    }

    /**
     * WebView initialization method called from initEngine. Applies the viewer configuration once, attaches the
     * javascript bridge to the web view and sets the web view and chrome clients.
     *
     * @param id
     *            The ID of the containing view.
     */
    void initViews(final String id) {

        // Apply the viewer configuration only once.
        if (!_hasInitializedViews) {
            // The flag limits the viewer configuration and the file-URL access setting to the
            // first call. The bridge and both clients are still installed on every call.
            _hasInitializedViews = true;
            // Applied before the bridge and clients so the shared viewer settings are in place
            // when the page starts loading.
            _webViewUtils.applyViewerConfig(DpsSystemWebView.this);

            // Allow content loaded from file: URLs to access content from any origin.
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // The bridge object gets its own gesture adapter bound to this view, plus the id from
        // setContext, under a fixed name that page script looks up.
        d(JS_BRIDGE, "Now adding js interface");

        // Create a JavaScript interface to be enabled by default for every web view.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(_context, _contentElement, new JavascriptEventToViewerGesture(this), id), "_adobedps_native_overlay");

        // apply the DPS WebView Client
        setWebViewClient(_webViewClient);

        // Define the web chrome client for handling console output, JavaScript dialog events, etc.
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));

    }

    /**
     * Delegates to the content contract to tell whether viewer navigation is enabled for this content.
     */
    public boolean isViewerNavigationEnabled() {
        // Needs initEngine to have created the contract.
        return _contract.isViewerNavigationEnabled();
    }

    /**
     * Cancel a gesture that is currently being processed.
     */
    public void cancelCurrentGestureForWebView() {

        // Disengage the web view nav for the rest of the current gesture.
        _webViewNavigationCancelled = true;

        // Send a cancel, built from the latest down, to the web view.
        final MotionEvent myMotionEvent = MotionEvent.obtain(_latestDownEvent);
        // The copy leaves the cached down event untouched so it can still be sent to central
        // later. Requires a down from the current gesture.
        myMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(myMotionEvent); // Call super directly to bypass this class's routing
    }

    /*
     * **************************************************************************************************************
     * GESTURE STATE
     * **************************************************************************************************************
     */

    /**
     * @return The latest down event or null if there is none.
     */
    public MotionEvent getLatestDownEvent() {
        // The getters and setters below do not copy or recycle; whoever replaces a cached event
        // decides what happens to the old one.
        return _latestDownEvent;
    }

    /**
     * Set the current event as the latest down event.
     *
     * @param latestDownEvent The last event
     */
    public void setLatestDownEvent(final MotionEvent latestDownEvent) {
        this._latestDownEvent = latestDownEvent;
    }

    /**
     * @return The latest up event or null if there is none.
     */
    public MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    /**
     * Set the current event as the latest up event.
     *
     * @param latestUpEvent The last event
     */
    public void setLatestUpEvent(final MotionEvent latestUpEvent) {
        this._latestUpEvent = latestUpEvent;
    }

    /**
     * Route the event to the webview and or central gesture manager depending on the current gesture target. The
     * target can switch from central to the web view when the web view would scroll horizontally.
     *
     * @param event The touch event to route
     */
    private void routeEvent(final MotionEvent event) {

        // Handle the central gesture case.
        if (_gestureTarget == GestureTarget.CENTRAL) {

            // On a move, track the view's on-screen x position to decide whether the web view should take over.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Reuses the shared array, so nothing is allocated per move. Only the view's own
                // screen position is tracked here, not the finger, because the parent moves the
                // view during a swipe.
                getLocationOnScreen(_viewLocation);

                // Direction assignment constructs.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    // Equal positions leave the previous direction unchanged. For example,
                    // prevXPos 100 and a new x of 80 gives LEFT. The flip below then needs the
                    // view to cross back over its starting offset while the page can still scroll
                    // that way. With offsetXPos 0, prevXPos 30 and a new x of -5 moving LEFT, the
                    // page takes over.
                    _gestureMotionState.xDirection = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = Direction.RIGHT;
                }

                // Flip web view scroll target if it would scroll due to direction and viewport clipping criteria.
                if (_gestureMotionState.xDirection == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
                        && _viewLocation[0] <= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState)) {

                    // Flip web view scroll target (which will consume all GD touch events for the remainder of it all)
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (_gestureMotionState.xDirection == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
                        && _viewLocation[0] >= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState)) {

                    // Flip web view scroll target (which will consume all GD touch events for the remainder of it all)
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Assign the new x coordinate.
                _gestureMotionState.prevXPos = _viewLocation[0];

            }

            // Other targets can become active during the move test(s) above.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                // Checked again because the move test above may already have handed this event to
                // the page.
                sendToCentral(event);

                // Send up and cancel to the web view as well as central.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // The page also gets the release so it does not keep a pressed or scrolling
                    // state from the down it may have seen.
                    super.onTouchEvent(event);
                }
            } else {
                // The web view has taken over the gesture.
                super.onTouchEvent(event);
            }
        } else {
            // WEBVIEW GESTURE TARGET CASE: only track the y direction here.
            if (event.getRawY() < _gestureMotionState.prevYPos) {
                // Once the page owns the gesture, only vertical direction is tracked; equal y
                // values keep the last direction for the scroll-end report.
                _gestureMotionState.yDirection = Direction.UP;
            } else if (event.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = Direction.DOWN;
            }

            // Assign the new Y coordinate and send the event to the web view's onTouchEvent controller.
            _gestureMotionState.prevYPos = event.getRawY();

            // Send to the webview after updating the y tracking.
            super.onTouchEvent(event);
        }
    }

    /**
     * Sends the event to central gesture detector. The event's location is first changed to the raw x and y.
     *
     * @param motionEvent The motion event to adjust and dispatch.
     */
    private void sendToCentral(final MotionEvent motionEvent) {

        // Central gestures work with raw screen coordinates.
        motionEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
        // The location is rewritten in place, so the caller's event is changed too, including a
        // cached down event.
        _centralGestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Encapsulates state reset for a new gesture should be started.
     *
     * @param event Used to generate gesture state
     * @param location The onscreen location used for gesture state.
     */
    private void resetGestureState(final MotionEvent event, final int[] location) {

        // Clear and recycle the latest up event.
        final MotionEvent latestUpEvent = getLatestUpEvent();
        // The field is cleared before recycling, so no getter can return a recycled event.
        setLatestUpEvent(null);
        if (latestUpEvent != null) {
            latestUpEvent.recycle();
        }

        // Reset the first fetch upon down
        resetDownEvent(event);

        // Everything below resets per-gesture state. The target goes back to UNKNOWN, and both
        // cancellation flags clear, so the next gesture starts with navigation engaged.
        _hasSentDownToWebView = false;

        setGestureTarget(GestureTarget.UNKNOWN);

        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;

        _gestureMotionState.reset(event);
    }

    /**
     * Determines whether the webview can still scroll horizontally in the gesture's x direction.
     *
     * @return True if the page will scroll, false otherwise.
     */
    private boolean willWebViewScroll(final GestureMotionState gestureMotionState) {

        // Stays false when no horizontal direction has been recorded.
        boolean retData = false;

        /** Pixel width of the entire content */
        final int webContentWidth = computeHorizontalScrollRange();

        /** width of the webview */
        final int webViewWidth = this.getWidth();

        /** content's scroll position of the web view */
        final int webViewScrollXPos = this.getScrollX();

        // Interrogate direction and begin determination of whether there is a horizontal web page scroll taking place.
        if (gestureMotionState.xDirection == Direction.LEFT) {
            // Left movement needs content remaining on the right. With range 1000 and width 400,
            // scrollX 600 sums to 1000, the right edge, so false; scrollX 200 gives true.
            if (!(webViewScrollXPos + webViewWidth == webContentWidth)) {
                retData = true;
            }
        } else if (gestureMotionState.xDirection == Direction.RIGHT) {
            // Right movement needs content to the left, so any non-zero scroll position allows it.
            if (!(webViewScrollXPos == 0)) {
                retData = true;
            }
        }

        return retData;
    }

    /**
     * Replaces the cached down event with a copy of the given event.
     *
     * @param motionEvent The motion event to be copied.
     */
    private void resetDownEvent(final MotionEvent motionEvent) {

        // Snapshot and clear if necessary.
        final MotionEvent previousDownEvent = getLatestDownEvent();
        // The copy is stored before the old event is recycled. The field therefore always holds a
        // valid event, and the incoming framework event is never kept.
        setLatestDownEvent(MotionEvent.obtain(motionEvent));

        // Null on the first gesture or after retrieveLatestDownEventForConsumption has taken
        // ownership; in both cases there is nothing to recycle.
        if (previousDownEvent != null) {
            previousDownEvent.recycle();
        }
    }
}
