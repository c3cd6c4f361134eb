/*
 * Manages one page of the collection view. It sizes the element's view and places it at its page
 * offset. It keeps the focus, visibility and window state that the collection controller hands
 * down, and it layers the splash screen, paywall and update pill over that view. The overlays are
 * created lazily as children of the view from getView, so that view must exist before any of them
 * is shown. Version-change signals from the publication or top-level collection call
 * updateUpdatePill, which posts one shared Runnable to the UI thread; there needsUpdatePill
 * decides whether the pill shows. Subclasses call onFinishedLoading to dispatch the
 * finished-loading signal, and unloadController empties its listeners.
 */
package com.quaroria.jones.collectionview.controller;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.browseview.view.UpdatePill;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.paywall.PaywallView;
import com.quaroria.jones.collectionview.view.EntityView;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DynamicSizedImageHref;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Base of the controllers of one collection element (a browse page or an article) in the
 * collection view. It places the element's view on its page of the collection scroll view, keeps
 * the state the collection controller hands down (distance from focus, visibility, lifecycle
 * windows), and puts the splash screen, the paywall and the update pill over the element's view.
 */
public abstract class AbstractEntityViewController {

    /**
     * Filled by field injection after the constructor returns, so it cannot be used inside the
     * constructor.
     */
    @Inject protected AuthenticationModel _authenticationModel;

    protected final CollectionContext _context;
    protected final CollectionElement _collectionElement;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;

    /**
     * Null until setMaxDimensions is called; while it is null the view keeps whatever layout it
     * had.
     */
    protected Dimension _maxDimension = null;
    /**
     * Starts from the constructor argument and is then replaced by the collection controller
     * through setPreventContentLoading.
     */
    protected boolean _preventContentLoading;
    /**
     * Stays null until applyUpdatePill first needs a pill; after that the same pill is kept and
     * only switched between VISIBLE and GONE.
     */
    protected UpdatePill _updatePill = null;

    /**
     * May be null; every getter below checks for that and returns null instead of failing.
     */
    private ContentElement<?> _contentElement;
    /**
     * The page index that setMaxDimensions turns into a left margin; it is updated whenever the
     * element moves.
     */
    private int _viewableElementIndex;
    private boolean _isVisible = false;
    /**
     * One instance for the controller's life, so callers of getWindowSize all read and write the
     * same object.
     */
    private final WindowSize _windowSize = new WindowSize();
    /**
     * Created per controller so that listeners of one page never hear another page finish.
     */
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;

    /**
     * Created on first use by getSplashScreenView and then reused, so repeated shows never stack
     * extra overlays.
     */
    private SplashScreenView _splashScreenView = null;
    /**
     * Created by the first showPaywall; later shows only make the same view visible again.
     */
    private PaywallView _paywallView = null;

    /** Shows or hides the update pill when the publication gets a new version. */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> changes) {
                    // Only latestVersion or currentVersion changes can alter whether an update
                    // exists, so other property changes cause no UI work.
                    if (hasVersionChange(changes)) {
                        updateUpdatePill();
                    }
                }
            };

    /** Shows or hides the update pill when the top-level collection gets a new version. */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    // Same filter as the publication handler, applied to the top-level
                    // collection's changes.
                    if (hasVersionChange(changes)) {
                        updateUpdatePill();
                    }
                }
            };

    /**
     * A single Runnable reused for every post, so each call to updateUpdatePill runs the same
     * applyUpdatePill on the UI thread.
     */
    private final Runnable _updateUpdatePillRunnable = new Runnable() {
        @Override
        public void run() {
            applyUpdatePill();
        }
    };

    /**
     * The distance from focus is accepted but not stored here, and the view is not touched, so a
     * subclass can build its view after this constructor returns.
     */
    protected AbstractEntityViewController(CollectionContext context, CollectionElement collectionElement,
                                           ContentElement<?> contentElement, int distanceFromFocusElement,
                                           int viewableElementIndex, boolean preventLoadingContent,
                                           ViewFactory viewFactory, BackgroundExecutor backgroundExecutor,
                                           ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory signalFactory) {
        _context = context;
        _collectionElement = collectionElement;
        _contentElement = contentElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventLoadingContent;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        // The signal comes from the injected factory rather than being built directly, so every
        // controller's signal is made the same way.
        _finishedLoadingSignal = signalFactory.createSignal();
    }

    //==============================================================================================
    // View and content
    //==============================================================================================

    /** The root view of this element, placed on its page of the collection scroll view. */
    public abstract EntityView getView();

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    protected int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    /** Sets the content element shown, for example after a collection was replaced by its update. */
    protected void setContentElement(ContentElement<?> contentElement) {
        _contentElement = contentElement;
    }

    /**
     * Sizes the view to one page and places it at its index in the collection scroll view.
     */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        // Both values are stored even when there is no view yet, so later work sees the latest
        // page size and index.
        _maxDimension = maxDimensions;
        _viewableElementIndex = viewableElementIndex;
        EntityView view = getView();
        if (view != null && maxDimensions != null) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(maxDimensions.width, maxDimensions.height);
            // Pages sit side by side: with a width of 1080 and index 2, the left margin is 2160,
            // so the view starts at the third page.
            params.leftMargin = viewableElementIndex * maxDimensions.width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Kept apart from getPaywallTitle so a subclass can give the splash screen and the paywall
     * different titles.
     */
    protected String getSplashScreenTitle() {
        return _contentElement != null ? _contentElement.getTitle() : null;
    }

    protected String getPaywallTitle() {
        return _contentElement != null ? _contentElement.getTitle() : null;
    }

    protected String getAuthor() {
        return _contentElement != null ? _contentElement.getAuthor() : null;
    }

    protected DynamicSizedImageHref getThumbnailUrl() {
        return _contentElement != null ? _contentElement.getDynamicThumbnailHref() : null;
    }

    /** The image behind the paywall. */
    protected DynamicSizedImageHref getBackgroundUrl() {
        // By default the paywall shows the same image as the thumbnail.
        return getThumbnailUrl();
    }

    /** Resets the zoom of the content; only articles can be zoomed. */
    public void setArticleScaleToDefault() {
    }

    //==============================================================================================
    // State from the collection view controller
    //==============================================================================================

    /** Each element type reacts to focus in its own way. */
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
    }

    /**
     * Only records the flag; what this element does on becoming visible is left to subclasses.
     */
    void setImmediateVisibility(boolean visible) {
        _isVisible = visible;
    }

    /** True while this element is on screen. */
    protected boolean isVisible() {
        return _isVisible;
    }

    /** Only article content reacts to the fragment being detached. */
    public void setFragmentAdded(boolean fragmentAdded) {
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /** The article position is only kept by articles. */
    void updateFlattenedArticlePosition(int delta) {
    }

    void onLifecycleUpdateStarting() {
    }

    /**
     * Returns the live object rather than a copy, so changes made by the caller persist in this
     * controller.
     */
    WindowSize getWindowSize() {
        return _windowSize;
    }

    /** An element without content windows of its own takes the vertical slice it was granted. */
    void updateWindowSize(WindowSize granted) {
        // The base class takes its vertical slice from the granted window and leaves its own
        // _windowSize unchanged.
        granted.consumeVerticalSlice();
    }

    /**
     * The base class adds no estimate of its own and reports true.
     */
    boolean addMemoryEstimate(WindowLocation location) {
        return true;
    }

    abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState);

    abstract boolean hasFinishedDownloading();

    abstract boolean hasFinishedLoading();

    /** Dispatches this controller once its content is shown. */
    public Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    protected void onFinishedLoading() {
        // Passes this controller to listeners, so one handler can serve many pages.
        _finishedLoadingSignal.dispatch(this);
    }

    protected void onFinishedDownloading() {
        // Logs the name of the collection element's content, which can differ from _contentElement
        // after setContentElement.
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading %s", DpsLog.getName(_collectionElement.getContentElement()));
    }

    /** Releases what the controller holds; the view is removed by the caller. */
    public void unloadController() {
        // Drops all listeners so an unloaded controller can no longer call back into its former
        // owner.
        _finishedLoadingSignal.removeAll();
        if (_splashScreenView != null) {
            // Detaches any operation from the splash screen so the view stops holding it.
            _splashScreenView.setOperation(null, null);
        }
    }

    //==============================================================================================
    // Splash screen
    //==============================================================================================

    /**
     * The splash screen over this element's view. It is made on first use, hidden until
     * showSplashScreen, so an operation can be handed to it at any time. Main thread only.
     */
    protected SplashScreenView getSplashScreenView() {
        // Created hidden, so merely obtaining the view to give it an operation does not cover the
        // page.
        if (_splashScreenView == null) {
            EntityView view = getView();
            // Needs getView to return a view here, because the splash screen is added to it as a
            // child.
            _splashScreenView = _viewFactory.createSplashScreenView(_context.getActivity(), view);
            _splashScreenView.setVisibility(View.GONE);
            view.addView(_splashScreenView);
        }
        return _splashScreenView;
    }

    /**
     * Shows the splash screen over the element's view; its progress wheel only when
     * showProgress is set. Main thread only.
     */
    protected void showSplashScreen(boolean showProgress) {
        SplashScreenView splashScreenView = getSplashScreenView();
        // The title and image are set again on every show, so a changed content element is
        // reflected.
        splashScreenView.setTitle(getSplashScreenTitle());
        if (_contentElement != null) {
            splashScreenView.setImageViewUrl(_contentElement.getSelfHref(), getThumbnailUrl());
        }
        // The wheel may be absent from the layout; INVISIBLE rather than GONE keeps its space, so
        // the layout does not shift when it toggles.
        View progressWheel = splashScreenView.findViewById(R.id.splash_screen_progress_wheel);
        if (progressWheel != null) {
            progressWheel.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        }
        // A previous hide faded the view and its children out.
        splashScreenView.setAlpha(1f);
        // Each child is reset as well, since the hide animation may have faded the children
        // separately.
        for (int i = 0; i < splashScreenView.getChildCount(); i++) {
            splashScreenView.getChildAt(i).setAlpha(1f);
        }
        splashScreenView.setVisibility(View.VISIBLE);
        // Raised above the other children, so it covers a paywall or pill that was added after it.
        splashScreenView.bringToFront();
    }

    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
        // Animates only a splash screen that is showing, so repeated hides or hides before any
        // show do nothing.
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            _splashScreenView.animate(animationType);
        }
    }

    //==============================================================================================
    // Paywall
    //==============================================================================================

    /** Shows the paywall over the element's view. Main thread only. */
    protected void showPaywall() {
        // On first use the view is created and added, and it shows because a newly added view is
        // visible; later calls only show it and raise it.
        if (_paywallView == null) {
            EntityView view = getView();
            _paywallView = _viewFactory.createPaywallView(_context.getActivity(), view,
                    _collectionElement.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            if (_contentElement != null) {
                _paywallView.setImageViewUrl(_contentElement.getSelfHref(), getBackgroundUrl());
            }
            view.addView(_paywallView);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
            _paywallView.bringToFront();
        }
        // The authentication state is refreshed on every show, because the user may have signed in
        // since the paywall was made.
        _paywallView.updateAuthenticationState();
        // Records on the collection element that the paywall is up, so code outside this
        // controller can see it.
        _collectionElement.setPaywallShown(true);
    }

    protected void hidePaywall() {
        // Acts only on a showing paywall, so setPaywallShown(false) is recorded once per hide.
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            // A detached paywall cannot animate away, so it is hidden directly.
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
            _collectionElement.setPaywallShown(false);
        }
    }

    //==============================================================================================
    // Update pill
    //==============================================================================================

    /**
     * True when the top-level publication or collection has a newer version than the one shown.
     */
    protected boolean hasAppliableUpdate() {
        // Only the top-level element offers updates, so pages of nested collections never show the
        // pill.
        if (!_context.isTopLevelElement()) {
            return false;
        }
        UnversionedReference<Publication> publication = _context.getPublication();
        CollectionElement drawerElement = _context.getDrawerCollectionElement();
        // Either source is enough. The publication counts only once its current version is loaded,
        // so an unloaded publication offers no update.
        return (publication != null && publication.getCurrent() != null && publication.canUpdate())
                || (drawerElement != null && drawerElement.canUpdate());
    }

    /**
     * The hook applyUpdatePill reads; subclasses can widen it with updates of their own.
     */
    protected boolean needsUpdatePill() {
        return hasAppliableUpdate();
    }

    /** Shows or hides the update pill; may be called from any thread. */
    protected void updateUpdatePill() {
        // Posting to the UI thread lets the signal handlers and the tap handler call this from any
        // thread.
        _threadUtils.runOnUiThread(_updateUpdatePillRunnable);
    }

    private void applyUpdatePill() {
        boolean show = needsUpdatePill();
        // A pill is created only when one is first needed, so a page that never has an update
        // never adds one.
        if (show && _updatePill == null) {
            EntityView view = getView();
            Activity activity = _context.getActivity();
            _updatePill = _viewFactory.createUpdatePill(activity, view);
            _updatePill.setViewController(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Below the status and tool bars.
            params.topMargin = _deviceUtils.getStatusBarHeight() + _deviceUtils.getActionBarHeight(activity);
            view.addView(_updatePill, params);
        }
        if (_updatePill != null) {
            // An existing pill is hidden rather than removed when no update remains, ready to show
            // again.
            _updatePill.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                _updatePill.bringToFront();
            }
        }
    }

    /**
     * Applies the pending top-level updates and hides the pill. Subclasses apply their own
     * updates first. May be called from any thread.
     */
    public void onUpdatePillTapped(UpdatePill pill) {
        // The conditions here are the same as in hasAppliableUpdate, so only the updates the pill
        // stood for are applied.
        if (_context.isTopLevelElement()) {
            UnversionedReference<Publication> publication = _context.getPublication();
            if (publication != null && publication.getCurrent() != null && publication.canUpdate()) {
                publication.update(true);
            }
            CollectionElement drawerElement = _context.getDrawerCollectionElement();
            if (drawerElement != null && drawerElement.canUpdate()) {
                drawerElement.getUnversionedReference().update(true);
            }
        }
        // Re-evaluates the pill through the UI-thread post, so the pill goes away once no update
        // is pending.
        updateUpdatePill();
    }

    /**
     * Returns on the first change whose name matches exactly; an empty list gives false.
     */
    private static boolean hasVersionChange(List<? extends PropertyChange<?>> changes) {
        for (PropertyChange<?> change : changes) {
            if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
                return true;
            }
        }
        return false;
    }
}
