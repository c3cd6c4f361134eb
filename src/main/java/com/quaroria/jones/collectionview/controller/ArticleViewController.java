/*
 * Shows one article inside a collection view and moves it between states: network update with a
 * splash screen, paywall, download-and-parse, and finally a content controller whose view is
 * inserted into the article view. updateArticleDisplay makes every state decision and must run on
 * the main thread. The signal handlers for operation removal, article access changes, sign-in,
 * entitlements and previews either post the shared update runnable back to the UI thread or act on
 * the UI thread directly. The two in-flight operation fields are read and cleared under this
 * object's lock, because their removal handlers may run on other threads. Once a content
 * controller exists, most lifecycle calls are forwarded to it, and unloadController detaches the
 * four handlers added in the constructor and releases the purge blocker.
 */
package com.quaroria.jones.collectionview.controller;

import android.content.res.Resources;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.LayoutType;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.view.ArticleView;
import com.quaroria.jones.collectionview.view.EntityView;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.DynamicSizedImageHref;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.placeholder.peekaboo.PeekabooManager;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ArticleViewController extends AbstractEntityViewController {
    /**
     * Splash screen text for the download-and-parse operation, keyed by operation state. ACTIVE
     * and COMPLETED share the "downloading" string and PAUSED has its own; other states such as
     * FAILED have no entry.
     */
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap;

    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionEvents _collectionEvents;
    private final Article _article;
    private final ArticleView _articleView;
    /**
     * Stays null until the article is installed and parsed and a controller is built in
     * updateArticleDisplay. Most overrides below forward to it only when it is non-null, and it is
     * cleared again when previews run out.
     */
    private AbstractArticleContentViewController _contentController = null;
    /**
     * Defaults are overwritten in the constructor and kept current by
     * setDistanceFromFocusCollectionElement and setImmediateVisibility, because they are handed to
     * the content controller factory.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;


    /**
     * In-flight update operation and download operation. Each is set only while it is running and
     * its removed handler is attached, and is read or cleared under this object's lock.
     */
    private OperationList _articleUpdateOperation = null;
    private OperationBucket _downloadAndParseOperation = null;
    /**
     * Volatile because signal handlers set it from other threads while updateArticleDisplay reads
     * it on the main thread. It starts true and is then replaced by the constructor's
     * needsUpdateOperation result.
     */
    private volatile boolean _needsArticleUpdate = true;

    /**
     * Shared re-evaluation step posted by most handlers. The memory manager is told to recompute
     * its lifecycle windows only when updateArticleDisplay reports that a content controller was
     * just created.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateArticleDisplay()) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    /**
     * Runs when the update operation list is removed. On COMPLETED it clears the update flag and
     * posts a re-evaluation, which then takes the local content path. On FAILED it hands the error
     * to the splash screen, if one is still shown.
     */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                _needsArticleUpdate = false;
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            } else if (state == OperationState.FAILED) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }
            // The field is cleared only once the operation reports done, and the handler detaches
            // itself so it cannot fire again for that operation.
            synchronized (ArticleViewController.this) {
                if ((_articleUpdateOperation != null) && _articleUpdateOperation.isDone()) {
                    _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                    _articleUpdateOperation = null;
                }
            }
        }

    };

    /**
     * Runs when the download operation is removed, and is also called directly from
     * downloadAndParseArticle to catch an operation that is already done. COMPLETED ends the
     * download timestamp and posts a re-evaluation; FAILED ends the timestamp and shows the error
     * on the splash screen.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            boolean isRemoveable;
            OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
            else if (state == OperationState.FAILED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }
            synchronized (ArticleViewController.this) {
                // isRemoveable is computed under the lock. When called from
                // downloadAndParseArticle, the lock is already held, and Java monitors are
                // re-entrant. If the operation is still running, nothing is cleared and the
                // handler stays attached.
                isRemoveable = (_downloadAndParseOperation != null) && _downloadAndParseOperation.isDone();
                if (isRemoveable) {
                    _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                    _downloadAndParseOperation = null;
                }
            }

            // onFinishedDownloading is called outside the lock and only on the call that actually
            // cleared the operation, so it runs at most once for each download.
            if (isRemoveable) {
                onFinishedDownloading();
            }
        }
    };

    static {
        // Resolved once at class initialization, so the application context must exist before the
        // class is first used.
        _splashScreenDownloadingTextMap = new HashMap<OperationState, String>();
        Resources r = MainApplication.getAppContext().getResources();
        String downloading = r.getString(R.string.downloading);
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, r.getString(R.string.download_paused));
    }

    /**
     * Called both by the content controller's ready signal and directly after the controller is
     * created, with its current readiness.
     */
    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isReady) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show the content once it is ready, or when there is no splash screen to keep up.
                    if (isReady || (getSplashScreenView() == null)) {
                        getCollectionElement().setReady(true);
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }
                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        _context.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
                        // The handler removes itself, so a later readiness signal cannot hide the
                        // splash screen, register dwell time or report finished loading a second
                        // time.
                        _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                        onFinishedLoading();
                    }
                }
            });
        }
    };

    /**
     * Only accessState changes trigger re-evaluation. A change list holding that property more
     * than once posts the runnable more than once.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange change : changes) {
                if ("accessState".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    /**
     * isSignedIn updates the collection metrics, and also forces a network update when the user is
     * now signed in and the article is not FREE. hasAuthentication only re-evaluates the display.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange change : data) {
                if ("isSignedIn".equals(change.getPropertyName())) {
                    _collectionEvents.updateMetrics(_context.getCollection());

                    // A sign-out, or a FREE article, leaves the update flag unchanged.
                    if (_authenticationModel.isSignedIn() && (_article.getAccessState() != AccessState.FREE)) {
                        _needsArticleUpdate = true;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);

                    }
                } else if ("hasAuthentication".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            // Joins the article's and its collection's product IDs into one list. For example,
            // changed IDs ["a"], article IDs ["b"] and collection IDs ["a"] are not disjoint, so
            // an update follows; changed IDs ["c"] would be ignored.
            List<String> allItemProductIds = new ArrayList<String>(_article.getProductIds());
            allItemProductIds.addAll(_collectionElement.getCollection().getProductIds());

            if (!Collections.disjoint(data, allItemProductIds)) {
                // Entitlements for this article or its collection changed, so the article needs updating.
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_context.getCollection());

                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
        }
    };

    /**
     * Acts only when previews are now depleted and this article can no longer be previewed. It
     * stops any download, then tears down an existing content controller so the paywall path can
     * apply on a later re-evaluation.
     */
    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // We have run out of previews.
                    if (previewsDepleted && !_article.canPreview()) {
                        // We should stop trying to download / parse this element.
                        cancelDownloadAndParse();
                        if (_contentController != null) {
                            View contentView = _contentController.getView();
                            // The view is removed and dwell tracking unregistered before the
                            // controller is unloaded and dropped.
                            _articleView.removeView(contentView);
                            _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                            // Unload the controller also.
                            _contentController.unloadController();

                            _contentController = null;

                            // The memory manager recomputes its windows because this element no
                            // longer holds content.
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }
                }
            });

        }
    };


    /**
     * Must run on the main thread, since it ends with updateArticleDisplay, which throws
     * elsewhere.
     */
    ArticleViewController(CollectionContext context, CollectionElement collectionElement, Article article, int distanceFromFocusElement,
                          int viewableElementIndex, boolean visibleToUser, boolean preventLoadingContent, ViewFactory viewFactory,
                          BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, DeviceUtils deviceUtils,
                          SignalFactory signalFactory, ArticleViewUtils articleViewUtils) {
        super(context, collectionElement, article, distanceFromFocusElement, viewableElementIndex, preventLoadingContent,
                viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);

        if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // Injection has to come before any use of the injected fields, starting with _purgeManager
        // and _entitlementService below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;

        // _viewFactory and _context are used here without being assigned in this class, so they
        // must already be set by the superclass constructor.
        _articleView = _viewFactory.createArticleView(_context.getActivity());

        // Registered for the controller's lifetime and removed with matching arguments in
        // unloadController.
        _purgeManager.registerPurgeBlocker(_article, this, false);

        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Replaces the field's default of true with the real need for an update, so the first
        // updateArticleDisplay call can decide between the network and local paths.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());

        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        // The forwarded value is the inherited _maxDimension, not the argument.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        if (_contentController != null) {
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }

    /**
     * Returns true only when this call created the content controller. Once a controller exists,
     * the method does nothing. Without one, a shell article, or one needing an update while
     * online, goes to the network first. Otherwise the paywall check, a pending upgrade, local
     * display and download are tried in that order.
     */
    boolean updateArticleDisplay() {
        boolean contentDisplayed = false;
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }
        AccessState accessState;

        if (_contentController == null) {
            // When offline, an article that needs an update but is not a shell falls through to
            // whatever is installed locally.
            if (_article.isShell() || (_needsArticleUpdate && _networkUtils.isOnline())) {
                // Repeated posts of the update runnable while an update runs start no second
                // operation.
                if (_articleUpdateOperation == null) {
                    // This article needs to go to the network to update. So let's show a proper
                    // splash screen, we'll update the operation being shown when the update
                    // operation is created.
                    showSplashScreen(true);
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                    _articleUpdateOperation = _operationFactory.createArticleUpdateOperationList(_article, _collectionElement.getCollection());
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_articleUpdateOperation, null);
                    }
                    _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
                    try {
                        _articleUpdateOperation.start(_backgroundExecutor);
                    } catch (Operation.DoubleStartException dse) {
                        DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, dse, "We just created this Operation, it should not be possible to double start it.");
                    }
                }
            } else {
                accessState = _article.getAccessState();
                // The paywall needs the collection and the article both to be unentitled. For
                // example, a METERED article with canPreview false shows the paywall; with
                // canPreview true it goes on to the content path, as do FREE articles.
                if (!_collectionElement.getCollection().isEntitled()
                        && !_article.isEntitled()
                        && ((accessState == AccessState.PROTECTED)
                            || ((accessState == AccessState.METERED) && !_article.canPreview()))) {
                    // If this element is PROTECTED or a METERED block that can't be previewed,
                    // show the paywall.
                    showPaywall();
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                } else {
                    hidePaywall();
                    // We may be in the middle of upgrading this article, if so we should show the
                    // splash screen, and download the update
                    if (_article.isUpgradePending()) {
                        showSplashScreen(true);
                        downloadAndParseArticle();
                    } else {
                        // An article that is installed and parsed but has loading prevented
                        // matches neither branch, so nothing happens until
                        // setPreventContentLoading posts a re-evaluation.
                        if (_article.isInstalled(true) && _article.isParsed() && !_preventContentLoading) {
                            // The article is installed but does not have a controller yet.
                            // Create one and add its view to the stack.
                            _contentController = _controllerFactory.createArticleContentViewController(_context,
                                    _collectionElement, _distanceFromFocusElement, _visibleToUser);
                            // Only HTML content controllers show a splash screen here, with the
                            // argument false; the readiness handler later hides it.
                            if (_contentController instanceof HtmlArticleContentViewController) {
                                showSplashScreen(false);
                            }

                            // The content may not be ready to display right away.
                            _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                            _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());

                            // Dimensions are pushed after the handler is attached, for controllers
                            // created after setMaxDimensions was last called.
                            _contentController.setMaxDimensions(_maxDimension, this.getViewableElementIndex());

                            // Index 0 places the content behind any children the article view
                            // already has.
                            _articleView.addView(_contentController.getView(), 0);

                            contentDisplayed = true;
                        } else if (!_article.isParsed() || !_article.isInstalled(true)) {
                            // An installed but unparsed article gets no new splash screen and only
                            // the download-and-parse request.
                            if (!_article.isInstalled(true)) {
                                showSplashScreen(true);
                            }
                            downloadAndParseArticle();
                        }
                    }
                }
            }
        }
        return contentDisplayed;
    }

    /**
     * Does nothing when content loading is prevented. The timestamp starts before the lock check,
     * so it starts again even when an operation already exists.
     */
    private void downloadAndParseArticle() {
        if (!_preventContentLoading) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
            if (MainApplication.isPerformance()) {
                PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
            }
            synchronized (this) {
                if (_downloadAndParseOperation == null) {
                    // The request's result is cast to OperationBucket and kept until its removed
                    // handler or cancelDownloadAndParse clears it.
                    _downloadAndParseOperation = (OperationBucket) _context.getCollectionDownloadManager().requestArticleDownload(_context.getCollection(), _collectionElement, _article, getViewableElementIndex(), false);
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    if (getSplashScreenView() != null) {
                        // Unlike the update operation, this one is shown with the downloading text
                        // map.
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }
                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
                    // The operation may already be done, so handle its current state right away.
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    /**
     * The handler is removed before cancelling, so this cancellation does not run
     * onFinishedDownloading. A request that is already done is not cancelled, only forgotten.
     */
    private void cancelDownloadAndParse() {
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                if (!_downloadAndParseOperation.isDone()) {
                    _context.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }
    }

    @Override
    public void unloadController() {
        // The superclass runs first; the element is then marked not ready, so hasFinishedLoading
        // reports false afterwards.
        super.unloadController();
        CollectionElement collectionElement = getCollectionElement();
        if (collectionElement != null) {
            collectionElement.setReady(false);
        }

        // These four removals undo the handler registrations made in the constructor.
        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        cancelDownloadAndParse();
        // The update operation is only detached, not cancelled, and may keep running without
        // updating this controller.
        synchronized (this) {
            if (_articleUpdateOperation != null) {
                _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                _articleUpdateOperation = null;
            }
        }

        if (_contentController != null) {
            _contentController.unloadController();
        }

        // The trailing true has no counterpart in the registration call; the first three arguments
        // match it.
        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
    }

    @Override
    public EntityView getView() {
        return _articleView;
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusElement, visibleToUser);
        } else {
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    public void setFragmentAdded(boolean fragmentAdded) {
        super.setFragmentAdded(fragmentAdded);
        if (_contentController != null) {
            _contentController.setFragmentAdded(fragmentAdded);
        }
    }

    @Override
    void updateFlattenedArticlePosition(int delta) {
        if (delta != 0) {
            NavigationController navController = _context.getNavigationController();
            // For horizontal articles, start at the end when coming from after it and at the start otherwise.
            if ((delta < 0) && (_article.getLayoutPolicy() == LayoutType.HORIZONTAL)) {
                navController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.LAST);
            } else if ((delta > 0) && (_article.getLayoutPolicy() == LayoutType.HORIZONTAL)) {
                navController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    @Override
    void setImmediateVisibility(boolean visible) {
        super.setImmediateVisibility(visible);
        if (_visibleToUser != visible) {
            _visibleToUser = visible;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visible);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(WindowSize granted) {
        if (_contentController == null) {
            granted.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(granted);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation visibility) {
        return (_contentController == null) || _contentController.addMemoryEstimate(visibility);
    }

    @Override
    void setContentLifecycle(WindowLocation visibility, IContentLifecycle.LifecycleState lifecycleState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(visibility, lifecycleState);
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading() {
        // Readiness is set by the readiness handler and cleared in unloadController.
        return (_collectionElement != null) && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        // The old value is read before the superclass overwrites it. Only a change from prevented
        // to allowed posts a re-evaluation, which resumes the download or content creation that
        // was skipped.
        boolean wasPaused = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);
        if (wasPaused && !preventContentLoading) {
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    protected String getSplashScreenTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _article.getDynamicThumbnailHref();
    }

    @Override
    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

}
