/*
 * Shows an HTML article inside a collection by creating an HtmlAssetView on the first lifecycle
 * update other than EXIT_FAR, placing it in a private container view and passing each later
 * lifecycle state to the view's lifecycle delegate. When the focus distance becomes zero, open and
 * view analytics are tracked; when it leaves zero, or the controller unloads, the collection
 * element is persisted in the background. The constructor registers handlers on the fragment's
 * resumed signal and on the article's named-anchor signal, and unloadController removes them along
 * with the web view. Readiness is reported through setReadyToDisplay once the content reaches the
 * FULL ready state.
 */
package com.quaroria.jones.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.ContentFactory;
import com.quaroria.jones.content.HtmlAssetView;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.ChangeSignalMessage;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Displays {@link Article} model objects that have HTML content using a {@link HtmlAssetView}.
 */
public class HtmlArticleContentViewController extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener {
    /**
     * These fields are filled by the inject call in the constructor, which must run before
     * _articleViewUtils is used to build the article URI.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ContentFactory _contentFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final Uri _webViewUri;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final HtmlAssetViewContainer _webViewContainer;
    /**
     * Zero marks the focused article; the constructor always overwrites the MAX_VALUE default.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;
    /**
     * Null until setContentLifecycle first receives a state other than EXIT_FAR, and set back to
     * null by unloadController.
     */
    private HtmlAssetView _webView = null;
    private final Signal.Handler<Void> _fragmentResumedHandler;
    /**
     * Sends the web view to the anchor stored on the article; getAndResetNamedAnchor consumes it,
     * so each stored anchor is navigated to once. If no web view exists yet, the anchor is left on
     * the article.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler =
            new Signal.Handler<ChangeSignalMessage<String>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<String> csm) {
                    Object sender = csm.getSender();
                    if (sender instanceof Article && _webView != null) {
                        Article a = (Article)sender;
                        String namedAnchor = a.getAndResetNamedAnchor();
                        _webView.navToNamedAnchor(namedAnchor);
                    }
                }
            };

    /**
     * Runs both when the delegate dispatches readiness and once directly after the web view is
     * created, so content that is already FULL at creation is still reported.
     */
    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
                setReadyToDisplay(true);
            }
        }
    };

    public HtmlArticleContentViewController(CollectionContext collectionContext,
                                            CollectionElement collectionElement,
                                            int distanceFromFocusArticle,
                                            SignalFactory signalFactory,
                                            CollectionEvents ce,
                                            ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionElement = collectionElement;
        _article = (Article) _collectionElement.getContentElement();
        _distanceFromFocusArticle = distanceFromFocusArticle;

        _webViewUri = _articleViewUtils.getHtmlArticleUri(_article);
        _webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
        _collectionEvents = ce;
        _articleEvents = articleEvents;

        // Re-tracks focus on each fragment resume, so a focused article records its open and view
        // events again when the user returns.
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void fragment) {
                // once the fragment resumes, a focused controller tracks itself as focused
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };

        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

        // A controller built directly in focus tracks it right away, since
        // setDistanceFromFocusArticle only tracks on a change into zero.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    public View getView() {
        // Return our own container, so we maintain control and can toggle add/remove on the contents.
        return _webViewContainer;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int numAllowed) {
        super.setMaxDimensions(maxDimensions, numAllowed);

        if (_articleViewUtils.isJupiterHtmlArticle(_article)) {
            // Jupiter articles are to fill their parent container
            _webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Scales the article uniformly by the smaller ratio so it fits both bounds and keeps
            // its aspect ratio. For example, a 1000x1000 limit and a 500x250 article give scales 2
            // and 4, so the container becomes 1000x500. A null limit leaves the previous layout
            // params in place.
            if (maxDimensions != null) {
                Dimension dimension = _article.getDimensions();
                float widthScale = (float) maxDimensions.width / dimension.width;
                float heightScale = (float) maxDimensions.height / dimension.height;
                float smallestScale = Math.min(widthScale, heightScale);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        (int) (dimension.width * smallestScale),
                        (int) (dimension.height * smallestScale));
                _webViewContainer.setLayoutParams(params);
            }
        }
    }

    @Override
    public void unloadController() {
        // Unloading can happen more than once; only the web view teardown is guarded by the null
        // check, while persisting and handler removal run each time.
        _collectionElement.backgroundPersist();

        if (_webView != null) {
            _webView.removeScrollListener(this);
            _webViewContainer.removeAllViews();
            _webView.getLifecycleDelegate().onExitFar();
            _webView = null;
        }
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
    }

    @Override
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        // Persists only on a move out of focus and tracks only on a move into it. For example, 0
        // to 1 persists, 2 to 0 calls onFocus, and 0 to 0 does neither.
        if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
            // persist the element once it leaves focus
            _collectionElement.backgroundPersist();
        } else if (_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0) {
            onFocus();
        }
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
    }

    @Override
    public void setImmediateVisibility(boolean willBeVisible) {
        // not used by this controller
    }

    @Override
    public void setFragmentAdded(boolean fragmentAdded) {
        // Fires OnDisappear only on the transition from added to removed while visible and fully
        // loaded; this check runs before super so _isFragmentAdded still holds the old value.
        if (_isFragmentAdded && !fragmentAdded && _visibleToUser && _webView != null && _webView.hasLoadCompleted()) {
            // we're leaving the article; fire an OnDisappear dispatch
            _webView.dispatchOnDisappear();
        }
        super.setFragmentAdded(fragmentAdded);
    }

    /**
     * The open event needs the context's parent collection element and is skipped without one,
     * while the view event is always tracked for this article.
     */
    private void onFocus() {
        CollectionElement parentCE = _context.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _context);
        }
        _articleEvents.trackView(_collectionElement);
    }

    @Override
    public void onLifecycleUpdateStarting() {
    }

    /**
     * Reports true for every window location without recording any estimate.
     */
    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        return true;
    }

    @Override
    public void updateWindowSize(WindowSize windowSize) {
        // This controller takes only the center location from the window size.
        windowSize.consumeCenterLocation();
    }

    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState newLifecycleState) {
        // EXIT_FAR tears the controller down fully; every other state first ensures a web view
        // exists and then forwards the state.
        if (newLifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            unloadController();
        } else {
            if (_webView == null) {
                // Creation order matters: the view is sized to fill the container, wired for
                // scroll events and attached before the ready handler is registered and then
                // called directly to catch an already-ready state.
                _webView = _contentFactory.getContentForHtmlUri(_context, _collectionElement, _webViewUri, _article.isMigrated());
                _webView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _webView.addScrollListener(this);
                _webViewContainer.addView(_webView.getView());
                _webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
                _readyHandler.onDispatch(_webView);
            }
            switch (newLifecycleState) {
                case IN_VIEW:
                    _webView.getLifecycleDelegate().onInView();
                    break;
                case NEAR:
                    _webView.getLifecycleDelegate().onNear(0, location);
                    break;
                case FAR:
                    _webView.getLifecycleDelegate().onFar(0, location);
                    break;
                case OUTSIDE:
                    _webView.getLifecycleDelegate().onOutside();
                    break;
                default:
                    // EXIT_FAR is handled above, so only a state this switch does not list reaches
                    // here.
                    throw new IllegalStateException("Unhandled lifecycle state: " + newLifecycleState);
            }
        }
    }

    @Override
    public void setContentScaleToDefault() {
        // Scaling not supported
    }

    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
        // Only vertical scroll ends are tracked; other directions are ignored.
        if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) {
            _articleEvents.trackScroll(_collectionElement);
        }
    }

    /**
     * Gives getView a stable view that stays the same while the web view inside it is created,
     * added and removed.
     */
    private static class HtmlAssetViewContainer extends ViewGroup {
        public HtmlAssetViewContainer(Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered sizes whatever the measure mode, measures children with at-most
            // limits, and onLayout then stretches each child to the full container.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // the child view should fill this container
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int width = getWidth();
            final int height = getHeight();
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                // Children marked GONE are skipped; each other child is laid out at the origin
                // covering the whole container.
                if (child.getVisibility() != GONE) {
                    child.layout(0, 0, width, height);
                }
            }
        }
    }
}
