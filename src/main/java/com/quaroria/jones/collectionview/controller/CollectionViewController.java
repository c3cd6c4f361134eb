package com.quaroria.jones.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.collectionview.paywall.PaywallView;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.collectionview.view.CollectionView;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementException;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.RefreshOffersOperation;
import com.quaroria.jones.operation.article.ApplicationDownloadManager;
import com.quaroria.jones.operation.collection.CollectionLoadElementsOperation;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.operation.update.EntityUpdateCheckOperation;
import com.quaroria.jones.operation.update.PublicationUpdateCheckOperation;
import com.quaroria.jones.placeholder.peekaboo.PeekabooManager;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DpsIterator;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;
import com.quaroria.jones.webview.DpsCordovaWebViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This object is the master view controller. It is responsible for maintaining article views and
 * knowing which child view should be visible.
 */
public class CollectionViewController implements ScrollView2D.ScrollListener {

    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    private static boolean _hasInitialApplicationRunnableBeenRequested = false;
    private static boolean _hasInitialApplicationRunnableCompleted = false;
    private static final AtomicBoolean _needsIntegratorsRefresh = new AtomicBoolean(true); //reset to true when the refresh fails
    private static final AtomicBoolean _needsRestorePurchases = new AtomicBoolean(true);   //reset to true when the restore fails

    @Inject BackgroundExecutor _executor;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject DpsCordovaWebViewFactory _webViewFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ViewFactory _viewFactory;
    @Inject EntityFactory _entityFactory;
    @Inject PinManager _pinManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject ApplicationDownloadManager _applicationDownloadManager;

    private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<>();
    private CollectionContext _collectionContext = null;

    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    private CollectionActivity _activity;
    private CollectionElement _collectionElement;
    private UnversionedReference<Publication> _publication;
    private CollectionElement _drawerCollectionElement;
    private Operation _pendingOperation = null;
    private Dimension _maxDimension;
    private Dimension _priorMaxDimension;
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler;
    private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler;
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler;
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler;
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler;
    private final Runnable _updateWindowsAndScrollPositionRunnable;

    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _isFragmentPaused = false;
    private boolean _isFragmentAdded = true;

    private LoadAt _loadAt = null;
    private LoadAtTarget _loadAtTarget = null;
    private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;
    private CollectionScrollPosition _scrollPosition = null;
    private final Runnable _updateDisplayRunnable;

    private ScrollView2D _scrollView = null;

    //UI
    private final CollectionView _collectionView;
    private final SplashScreenView _splashScreenView;
    private PaywallView _paywallView = null;

    private boolean _isFragmentDestroyed = false;

    private final AtomicBoolean _needsPublicationAndTLCUpdate = new AtomicBoolean(true);
    private final Runnable _updatePublicationAndTLC;

    private volatile boolean _isLoadingMoreElementsPrevious = false;
    private final Runnable _loadMoreElementsPrevious;
    private volatile boolean _isLoadingMoreElementsNext = false;
    private final Runnable _loadMoreElementsNext;

    private boolean _isHorizontalNavigationEnabled = true;

    private final WindowSize _remainingWindowSize = new WindowSize();
    private final AbstractEntityViewController[] _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];

    private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsPublicationRefreshOrAutoUpdate = new AtomicBoolean(false);
    private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
    private volatile boolean _isInitialControllerRunnablePending = false;
    private final Runnable _initialControllerRunnable;

    private final Runnable _updateCollectionVisibilityIfNecessaryRunnable;
    private final Signal.Handler<Void> _updateContentLifecycleHandler;
    private final Runnable _initialApplicationLevelRunnable;

    private final AtomicBoolean _needsMeteringInfoRefresh = new AtomicBoolean(true);
    private final Runnable _refreshMeteringInfoRunnable;

    private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
    private final Runnable _refreshOffersRunnable;

    private final Runnable _refreshIntegratorsRunnable;
    private final Runnable _restorePurchasesRunnable;
    private final Signal.Handler _focusControllerFinisheLoadingHandler;

    /**
     * Linear search over every loaded chunk. The name match ignores case, and the element's kind
     * must match the target's kind, so a collection and an article with the same name are told
     * apart.
     */
    private CollectionElement getCollectionElement(
            Collection collection,
            LoadAtTarget loadAtTarget) {
        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (CollectionElement element : collectionElements) {
                ContentElement contentElement = element.getContentElement();
                if (contentElement.getName().equalsIgnoreCase(loadAtTarget.target.name)) {
                    //if the navigation destination is a collection, the element should also be a collection
                    if (loadAtTarget.target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) {
                        return element;
                    }
                    //if the destination is an article, the element should also be an article
                    if (loadAtTarget.target instanceof LoadAt.ArticleTarget && contentElement instanceof Article) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Blocks until the refresh finishes. Any state other than COMPLETED, including an
     * interruption, counts as FAILED.
     */
    private LoadAtStatus refreshCollection(Collection collection) {
        try {
            EntityRefreshOperation op = collection.refresh();
            setPendingOperation(op);
            op.waitForCompletion();

            if (!op.getState().equals(OperationState.COMPLETED)) {
                return LoadAtStatus.FAILED;
            }
        } catch(InterruptedException | OperationException e) {
            return LoadAtStatus.FAILED;
        }

        return LoadAtStatus.SUCCESS;
    }

    /**
     * Load a collection or article using the Collection.loadAtAsync method. This
     * method blocks until the load operation is done.
     *
     * @param loadAtTarget
     * @return LoadAtStatus The status of the load operation
     */
    private LoadAtStatus doLoadAt(
            final LoadAtTarget loadAtTarget) {

        //invoke loadAt API to implicitly re-fetch
        final CollectionElement collectionElement;
        synchronized (CollectionViewController.this) {
            collectionElement = _collectionElement;
        }
        Collection collection = (Collection)collectionElement.getContentElement();

        CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAtTarget);
        setPendingOperation(op);
        try {
            op.waitForCompletion();
        }
        catch (Exception ex) {
            //failures are evaluated through the operation state below
        }

        LoadAtStatus status;
        //if we reloaded successfully, and we found something, great!
        if (op.getState() == OperationState.COMPLETED) {
            // A completed load can still leave the target absent from every chunk; that is
            // reported as RESTRICTED rather than NOT_FOUND.
            if (getCollectionElement(collection, loadAtTarget) == null) {
                status = LoadAtStatus.RESTRICTED;
            } else {
                status = LoadAtStatus.SUCCESS;
            }
        } else {

            Throwable throwable = op.getThrowable();
            // Either an HTTP 404 or the viewer NOT_FOUND code marks the target as missing; any
            // other failure is FAILED.
            if (throwable instanceof DistributionException
                && (404 == ((DistributionException) throwable)
                .getResponseCode() || ViewerExceptionCode.NOT_FOUND
                == ((DistributionException) throwable)
                .getErrorCode())) {
                status = LoadAtStatus.NOT_FOUND;
            } else {
                status = LoadAtStatus.FAILED;
            }
        }

        return status;
    }

    /**
     * create and return a dummy CollectionElement to hold the sideloaded
     * Collection
     */
    private CollectionElement createDummyCollectionElement() {
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        collectionDescriptor.selfHref = UUID.randomUUID().toString();
        collectionDescriptor.entityId = collectionDescriptor.selfHref;
        collectionDescriptor.name = collectionDescriptor.selfHref;
        collectionDescriptor.isSideloaded = true;
        Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
        CollectionElement collectionElement =
                _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
        return collectionElement;
    }

    private boolean shouldTryLoadViaLocalCache(LoadAtTarget priorLoadAtTarget) {
        return LoadAt.Type.LOAD_VIA_FIND_ELEMENT == priorLoadAtTarget.type;
    }

    /**
     * GET_ENTITY is only a fallback after a LOCAL_CACHE attempt. Collections qualify on NOT_FOUND
     * or RESTRICTED, articles only on NOT_FOUND.
     */
    private boolean shouldTryLoadViaGetEntity(
            LoadAtStatus loadAtStatus,
            LoadAtTarget priorLoadAtTarget) {
        //present only if entity lookup is supported
        if (null == _publication.getCurrent().getGetEntityHref()) {
            return false;
        }

        if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE != priorLoadAtTarget.type) {
            return false;
        }

        if (LoadAtStatus.NOT_FOUND == loadAtStatus) {
            return true;
        }

        if (LoadAtStatus.RESTRICTED == loadAtStatus &&
                priorLoadAtTarget.target instanceof LoadAt.CollectionTarget) {
            return true;
        }

        return false;
    }

    private LoadAtStatus handleLoadAtTarget(LoadAtTarget loadAtTarget) {
        final String focusEntityName = loadAtTarget.target.name;
        // This is assigned before any recursion, so the innermost attempt determines the final
        // _loadAtTarget that the context creation later reads.
        _loadAtTarget = loadAtTarget; //assign _loadAtTarget, we need it to persist throughout
        LoadAtStatus status = doLoadAt(loadAtTarget); // synchronous
        if (LoadAtStatus.SUCCESS == status) {
            //collection load
            if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                //Synchronous
                CollectionElement loadAtCollectionElement = getCollectionElement(
                        (Collection)_collectionElement.getContentElement(),
                        loadAtTarget);
                Collection loadAtCollection = (Collection)loadAtCollectionElement.getContentElement();
                //the initial _loadAt target could be on a descendant collection.
                if (loadAtTarget.target == _loadAt.getParentTarget() &&
                        _loadAt.getChildTarget() != null) {
                    // A shell collection has no elements to search, so a failed refresh fails the
                    // whole load.
                    if (loadAtCollection.isShell() && LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                        status = LoadAtStatus.FAILED;
                    } else {
                        _collectionElement = loadAtCollectionElement;
                        if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
                                _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                            updateCollection(); //sync
                        }
                        LoadAtTarget findTarget = new LoadAtTarget(
                                LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
                                _loadAt.getChildTarget());

                        status = handleLoadAtTarget(findTarget); // recursive
                        return status;
                    }
                } else {
                    //the load_at destination has just been loaded from the cache. If it's a Collection
                    //that opens to ContentView, shift _collectionElement to that collection (making sure
                    //to refresh it if it's a shell).
                    Collection.OpenTo openTo = ((LoadAt.CollectionTarget) loadAtTarget.target).openTo;
                    if (openTo == null) {
                        openTo = loadAtCollection.getOpenTo();
                    }
                    if (openTo != null) {
                        if (openTo == Collection.OpenTo.CONTENT_VIEW) {
                            if (loadAtCollection.isShell() && LoadAtStatus.SUCCESS != refreshCollection(loadAtCollection)) {
                                status = LoadAtStatus.FAILED;
                            } else {
                                _collectionElement = loadAtCollectionElement;
                                if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
                                        _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                    updateCollection(); //sync
                                }
                                status = LoadAtStatus.SUCCESS;
                                return status;
                            }
                        }
                    }
                }
            }
        } else { //something went wrong. Let's try and see if we should handle it somehow
            // A failed FIND_ELEMENT retries through the local cache, under a new sideloaded dummy
            // collection that replaces _collectionElement.
            if (shouldTryLoadViaLocalCache(loadAtTarget)) {
                //create a dummy collectionElement
                final CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = dummyCollectionElement;
                }

                //try and load that dummy in the LOCAL CACHE Collection
                LoadAtTarget localCacheTarget = new LoadAtTarget(
                        LoadAt.Type.LOAD_VIA_LOCAL_CACHE,
                        loadAtTarget.target);
                //recursive
                status = handleLoadAtTarget(localCacheTarget);
                return status;

            } else if (shouldTryLoadViaGetEntity(status, loadAtTarget)) {
                //create a dummy collectionElement

                final CollectionElement dummyCollectionElement = createDummyCollectionElement();
                synchronized (this) {
                    _collectionElement = dummyCollectionElement;
                }

                LoadAtTarget getEntityTarget = new LoadAtTarget(
                        LoadAt.Type.LOAD_VIA_GET_ENTITY,
                        loadAtTarget.target);

                //recursive
                status = handleLoadAtTarget(getEntityTarget);
                return status;
            }
        }

        //if the loadAtStatus is a Success or restricted, then set the scroll position to match it
        if(LoadAtStatus.SUCCESS == status || LoadAtStatus.RESTRICTED == status) {
            synchronized (CollectionViewController.this) {
                _collectionElement.setScrollPosition(new CollectionScrollPosition(focusEntityName),
                        new NavigationController.ScrollDescriptor(CollectionViewController.this, false), false);
            }
        }

        return status;
    }

    /**
     * The paywall applies only to top-level or sideloaded content whose filtered collection is not
     * visible. The cast assumes the content element is a FilteredCollection.
     */
    private boolean shouldShowPaywall() {
        return (_collectionElement.getCollection() == null || _collectionElement.getCollection().isSideloaded()) &&
                !((FilteredCollection) _collectionElement.getContentElement()).isVisible();
    }

    private enum LoadAtStatus {
        READY,
        PENDING,
        SUCCESS,
        NOT_FOUND,
        RESTRICTED,
        FAILED
    }

    CollectionViewController(
        CollectionActivity activity,
        HudViewController hudViewController,
        CollectionFragment fragment,
        LoadAt loadAt) {

        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(
                    final PropertyChange<CollectionScrollPositionManager> change) {
                    // Only scrollPosition changes matter; they are moved to the UI thread because
                    // the scroll view is touched.
                    if ("scrollPosition".equals(change.getPropertyName())) {
                        _threadUtils.runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    handleScrollPositionChange(change);
                                }

                            });
                    }
                }

            };

        _pendingOperationRemovedHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    // A finished operation is detached here. setPendingOperation also calls this
                    // directly, so an operation that is already done is cleared right away.
                    if (operation.isDone()) {
                        setPendingOperation(null);
                    }

                    //an update may have come through and that's why we're here.
                    if (operation.getState() == OperationState.COMPLETED) {
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }

            };

        _networkChangedHandler =
            new Signal.Handler<PropertyChange<NetworkUtils>>() {
                @Override
                public void onDispatch(PropertyChange<NetworkUtils> change) {
                    NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
                    NetworkInfo newValue = (NetworkInfo) change.getNewValue();
                    // Only a transition from offline or disconnected to connected triggers the
                    // update; changes between connected networks are ignored.
                    if ((oldValue == null || !oldValue.isConnected()) &&
                            newValue != null &&
                            newValue.isConnected()) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
                        _memoryManager.onLifecycleWindowsInvalidated(); //this will trigger the update
                    }
                }

            };
        _authenticationChangedHandler =
                new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                    @Override
                    public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                        for (PropertyChange<AuthenticationModel> change : data) {
                            if ("isSignedIn".equals(change.getPropertyName())) {
                                if ((Boolean)change.getNewValue()) {
                                    //user logged in. Update.
                                    _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);
                                }
                            }
                        }
                    }

                };

        _referenceChangedHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(
                    final List<PropertyChange<UnversionedReference<ContentElement>>> data) {

                    for (PropertyChange<UnversionedReference<ContentElement>> change :
                            data) {
                        if (change.getPropertyName().equals("currentVersion")) {
                            _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                        }

                    }
                }
            };

        _updateWindowsAndScrollPositionRunnable = new Runnable() {
            @Override
            public void run() {
                CollectionScrollPosition newPosition = _collectionContext.getScrollPositionManager()
                        .getUpdatedScrollPositionWithFocusEntityName(
                                _scrollPosition,
                                _collectionContext.getCollection().getLeadingChunk(),
                                _collectionContext.getCollection().getLeadingChunk().getViewableElements());
                // If the focus element was not found in the leading chunk, search in all chunks
                for (ISignalingPagedChunk chunk :
                        _collectionContext.getCollection().getChunks().getChunks()) {
                    // The search stops in the first chunk that yields the old focus name;
                    // otherwise newPosition keeps the last chunk's result.
                    if (Objects.equals(newPosition.getFocusEntityName(), _scrollPosition.getFocusEntityName())) {
                        break;
                    }
                    newPosition = _collectionContext.getScrollPositionManager()
                            .getUpdatedScrollPositionWithFocusEntityName(
                                    _scrollPosition,
                                    _collectionContext.getCollection().getLeadingChunk(),
                                    chunk.getViewableElements());
                }
                _collectionContext.getScrollPositionManager()
                                    .setScrollPosition(
                                            newPosition,
                                            new NavigationController.ScrollDescriptor(
                                                    this,
                                                    false),
                                            true,
                                            true);
            }
        };

        _updateDisplayRunnable = new Runnable() {

            @Override
            public void run() {
                updateDisplayIfNecessary();
            }

        };

        _updatePublicationAndTLC = new Runnable() {

            @Override
            public void run() {
                try {
                    CollectionElement drawerCollectionElement;
                    synchronized (CollectionViewController.this) {
                        // The publication is swapped under the lock and the drawer element is read
                        // under it too; the blocking update checks then run outside the lock.
                        _publication = MainApplication.getPublication();
                        //drawer Collection (aka top-level collection) may be a different collection
                        //if the top level content navigates you somewhere else first.
                        drawerCollectionElement = _drawerCollectionElement;
                    }

                    // only do this for non-shell publications
                    if (!_publication.getCurrent().isShell()) {
                        // update publication
                        PublicationUpdateCheckOperation publicationUpdateOp =
                            (PublicationUpdateCheckOperation)_publication.checkForUpdate();
                        publicationUpdateOp.waitForCompletion();
                        // update top level Collection
                        EntityUpdateCheckOperation entityUpdateOp =
                            drawerCollectionElement.getUnversionedReference().checkForUpdate(true, false);
                        entityUpdateOp.waitForCompletion();
                    }
                }
                catch (Exception e) {
                    // Failed to check for Publication/TLC update, reset flag for later retry
                    _needsPublicationAndTLCUpdate.set(true);

                    DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
                }
            }
        };

        this._loadMoreElementsPrevious = new Runnable() {

            @Override
            public void run() {
                try {
                    Collection collection = _collectionContext.getCollection();
                    CollectionLoadMoreElementsOperation op =
                            collection.loadMoreElements(_scrollPosition.getChunk(),
                                    ISignalingPagedChunk.LoadMoreOption.PREV);
                    op.waitForCompletion();
                }
                catch (Exception ex) {
                    // discard exceptions
                }
                finally {
                    _isLoadingMoreElementsPrevious = false;
                }
            }

        };
        this._loadMoreElementsNext = new Runnable() {

            @Override
            public void run() {
                try {
                    Collection collection = _collectionContext.getCollection();
                    CollectionLoadMoreElementsOperation op =
                            collection.loadMoreElements(_scrollPosition.getChunk(),
                                    ISignalingPagedChunk.LoadMoreOption.NEXT);
                    op.waitForCompletion();
                }
                catch (Exception ex) {
                    // discard exceptions
                }
                finally {
                    _isLoadingMoreElementsNext = false;
                }
            }

        };

        this._initialControllerRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    //update things here based on the AtomicBooleans set. Note that it's important
                    //to set the flag to false right before you insist on updating.

                    if (_needsPublicationRefreshOrAutoUpdate.getAndSet(false)) {
                        if (!refreshPublicationOrAutoUpdate()) {
                            _needsPublicationRefreshOrAutoUpdate.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return; //exit this runnable and try again later.
                        }
                    }

                    if (_needsCollectionRefresh.getAndSet(false)) {
                        if (!refreshCollection())  {
                            _needsCollectionRefresh.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return; //exit this runnable and try again later.
                        }
                    }

                    // A failed normal auto-update falls through and keeps the cached copy; only a
                    // forced auto-update blocks progress and is retried.
                    if (_needsCollectionUpdate.getAndSet(false)) {
                        if (!updateCollection()) {
                            //if the Collection fails to update and it's a force auto update,
                            //then try again. If it was due to an auto update and not
                            //a force update, then just proceed with the cache copy.
                            if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                _needsCollectionUpdate.set(true);
                                _needsInitialControllerRunnable.set(true);
                                return; //exit this runnable and try again later.
                            }
                        }
                    }

                    if (_needsLoadAtRefresh.getAndSet(false)) {
                        LoadAt.Type loadType = _loadAt.getType();

                        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadType
                            || LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadType
                            || LoadAt.Type.LOAD_VIA_GET_ENTITY == loadType) {

                            // With both targets present, the parent is loaded first and
                            // handleLoadAtTarget descends to the child itself.
                            LoadAt.Target target = (_loadAt.getParentTarget() != null) ? //parent takes precedence
                                _loadAt.getParentTarget() : _loadAt.getChildTarget();

                            LoadAtTarget loadAtTarget = new LoadAtTarget(loadType, target);
                            //recursive handleLoadAt logic
                            _loadAtStatus = handleLoadAtTarget(loadAtTarget);

                            //if loadAtStatus is not successful, then return and try again
                            if (LoadAtStatus.SUCCESS != _loadAtStatus
                                && LoadAtStatus.RESTRICTED != _loadAtStatus) {
                                _needsLoadAtRefresh.set(true); //try again
                                _needsInitialControllerRunnable.set(true);
                                return; //exit this runnable and try again later.
                            }
                        } else {
                            //loadAt has no work to do for this kind.
                            _loadAtStatus = LoadAtStatus.SUCCESS;
                        }
                    }

                    // Update LifecycleWindow after the async initialization in case the CollectionContext
                    // first becomes valid just after the data refreshing. The pending flag is cleared
                    // first: the update this posts may run on the UI thread before the finally below.
                    _isInitialControllerRunnablePending = false;
                    _memoryManager.onLifecycleWindowsInvalidated();
                }
                catch (Exception ex) {
                    DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, ex, "Unhandled failure while updating.");
                    _needsInitialControllerRunnable.set(true);
                } finally {
                    // The pending flag is cleared in every outcome, including early returns, so
                    // updateDisplayIfNecessary can schedule another run.
                    _isInitialControllerRunnablePending = false;
                }
            }

        };

        this._updateCollectionVisibilityIfNecessaryRunnable = new Runnable() {

            @Override
            public void run() {
                // The drawer's sign-in handler may run the check first, which clears the flag; a
                // paywall still showing is looked at all the same.
                if (updateCollectionVisibilityIfNecessary() || _paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
                    _threadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (_paywallView != null && _paywallView.getVisibility() != View.GONE && !shouldShowPaywall()) {
                                //hide paywall
                                hidePaywall();
                                //move forward with showing content
                                boolean isDoingWork = updateDisplayIfNecessary();
                                if (!isDoingWork) {
                                    _splashScreenView.setVisibility(View.GONE);
                                }
                            }

                            _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }

                    });
                }
            }

        };

        this._updateContentLifecycleHandler = new Signal.Handler<Void>() {

            @Override
            public void onDispatch(Void data) {
                // We might need to refresh the windows here.
                if (_collectionContext != null && _scrollView != null) {
                    updateContentLifecycleWindows(_scrollPosition);
                } else {
                    // Retry updating the display while the collection context is not valid.
                    _threadUtils.runOnUiThread(_updateDisplayRunnable);
                }

            }

        };

        this._initialApplicationLevelRunnable = new Runnable() {

            @Override
            public void run() {
                _entitlementService.getEntitlements();

                // Set even if getEntitlements returned nothing useful; the display gate only waits
                // for the call to return.
                _hasInitialApplicationRunnableCompleted = true;

                // Force the initial UI update when the initialization runnable completed.
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        };

        this._refreshMeteringInfoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _entitlementService.refreshMeteringInfo();
                }
                catch (IOException e) {
                    //mark it again so we try again later
                    _needsMeteringInfoRefresh.set(true);
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Metering info refresh failed");
                }
            }
        };

        this._refreshOffersRunnable = new Runnable() {
            @Override
            public void run() {
                Collection collection = _collectionContext.getCollection();
                RefreshOffersOperation op = collection.refreshOffers();
                try {
                    op.waitForCompletion();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.OFFERS, e);
                }
                // Only an explicit FAILED state schedules a retry; an exception while waiting only
                // gets logged.
                if (op.getState() == OperationState.FAILED) {
                    //mark it again so we try again later
                    _needsOffersRefresh.set(true);
                    DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
                }
            }
        };

        this._refreshIntegratorsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _entitlementService.refreshIntegrators();
                }
                catch (IOException e) {
                    //mark it again so we try again later
                    _needsIntegratorsRefresh.set(true);
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
                }
            }
        };

        this._restorePurchasesRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _entitlementService.restorePurchases();
                }
                catch (IOException e) {
                    //mark it again so we try again later
                    _needsRestorePurchases.set(true);
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
                }
                catch (EntitlementException e) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
                }
            }
        };

        _focusControllerFinisheLoadingHandler = new Signal.Handler() {
            @Override
            public void onDispatch(final Object data) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
                        int focusIndex = _scrollPosition.getFocusIndex();
                        AbstractEntityViewController finishedController = (AbstractEntityViewController) data;
                        // The dispatch may arrive after the focus has moved; only the current
                        // focus controller may release the others. The size check keeps this a
                        // no-op once everything is unloaded.
                        if (viewableElements.get(focusIndex) == finishedController.getCollectionElement() &&
                                _collectionElementsControllers.size() != 0) {
                            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading. Notifying child controllers that they can resume downloading.");
                            List<AbstractEntityViewController> controllers = new ArrayList<>();
                            // startIndex is the list position of the finished controller, not its
                            // SparseArray key, so the outward traversal starts from it inside the
                            // compacted list.
                            int startIndex = 0;
                            for (int i = 0; i < _collectionElementsControllers.size(); i++) {
                                AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);
                                if(controller == finishedController) {
                                    startIndex = controllers.size();
                                }
                                controllers.add(controller);
                            }
                            DpsIterator<AbstractEntityViewController> controllerIterator = new DpsIterator<>(controllers,
                                    startIndex,
                                    DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
                            while (controllerIterator.hasNext()) {
                                controllerIterator.next().setPreventContentLoading(false);
                            }
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //now that the focus content is loaded, prime WebViews on the UI thread.
                                    _webViewFactory.prime(_activity);
                                }
                            });
                        } else {
                            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished loading but it is no longer the focus controller. Ignoring load done dispatch.");
                        }
                    }
                });
            }
        };

        {
            //setting up view related field.
            _activity = activity;
            _hudViewController = hudViewController;
            _fragment = fragment;
            _loadAt = loadAt;
            _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(loadAt);
            _publication = _collectionViewUtils.getPublicationFromLoadAt(loadAt);
            _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(loadAt);

            _collectionView = _viewFactory.createCollectionFragmentLayout(_activity);
            _splashScreenView = (SplashScreenView) _collectionView.findViewById(R.id.content_view_splash_screen);

            //listen for resize so we can update the max dimensions
            _collectionView.setOnSizeChangedListener(
                new CollectionView.OnSizeChangedListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                    // After the first measurement the size is fixed, so later resizes are logged
                    // and ignored. The first size creates the windows.
                    if (_maxDimension != null &&
                        (_maxDimension.width != width ||
                            _maxDimension.height != height)) {
                        DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                            "CollectionViewController Resized. Ignoring resize. Likely a result of the device being forced into another orientation. "
                                +
                                "old dimensions: %dx%d, new dimensions: %dx%d",
                            _maxDimension.width,
                            _maxDimension.height, width, height);
                    } else if (_maxDimension == null) {
                        //trigger creating of initial windows
                        _maxDimension = new Dimension(width, height);
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                    }
                });

            //listen for content view lifecycle changes and refresh windows if they change
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            //listen for out of memory events
            _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
            //listen for network updates
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            /*set up the flow for which refreshes we do based on our loadAtType
             */
            boolean isRunnableNeeded = false; //assume false unless otherwise proven necessary

            switch (_loadAt.getType()) {
                case LOAD_VIA_ELEMENT_ID: {
                    // if referencing this element with the element id, assume that the
                    // current publication and drawer collection element are correct.
                    if (_collectionElement != null) {
                        if (_publication == null) {
                            _publication = MainApplication.getPublication();
                        }

                        if (_drawerCollectionElement == null) {
                            _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                        }
                    }
                    break;
                }
                case LOAD_VIA_SIDELOADING:
                case LOAD_VIA_PHONEGAP_SERVER:
                {
                    _publication = MainApplication.getPublication();
                    _drawerCollectionElement = _collectionElement;
                    break;
                }
                case LOAD_VIA_TOP_LEVEL_CONTENT:
                {
                    _publication = MainApplication.getPublication();
                    // A shell or a publication that needs an update defers the collection to the
                    // initial runnable, which later takes the top-level content.
                    _publication.update(false);
                    //if the publication is a shell or needs an update, we need to wait for the refresh or update
                    if (_publication.getCurrent().isShell() ||
                            _publication.shouldTryAutoUpdate() || _publication.shouldForceAutoUpdate()) {
                        _needsPublicationRefreshOrAutoUpdate.set(true);
                        _needsCollectionRefresh.set(true);
                    }
                    else {
                        _collectionElement = _publication.getCurrent().getTopLevelContent();
                        if (_collectionElement != null && _collectionElement.canUpdate()) {
                            _collectionElement.getUnversionedReference().update(false);
                        }
                        if (_drawerCollectionElement == null) {
                            _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                        }
                    }
                    break;
                }
                case LOAD_VIA_FIND_ELEMENT:
                case LOAD_VIA_GET_ENTITY:
                case LOAD_VIA_LOCAL_CACHE: {
                    _needsLoadAtRefresh.set(true);
                    break;
                }
                case LOAD_VIA_SEARCH:
                case LOAD_VIA_SEARCH_RESULT: {
                    _publication = MainApplication.getPublication();
                    _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    break;
                }
                default: {
                    break;
                }
            }

            //Mark TLC and Publication updates if:
            //1) we don't need to do a refresh or auto-update for them and
            //2) the CollectionElement is a top-level Collection
            _needsPublicationAndTLCUpdate.set(
                !_needsPublicationRefreshOrAutoUpdate.get() && _publication != null && _collectionElement != null &&
                _collectionElement.isTopLevelCollection()
            );

            //if we have an empty collection, we force an update
            if (_collectionElement != null && !_collectionElement.getContentElement().isShell()) {
                Collection collection = (Collection) _collectionElement.getContentElement();
                if (collection.getLeadingChunk().totalSize() == 0) {
                    _collectionElement.getUnversionedReference().setForceAutoUpdate(true);
                }
            }

            // This overwrites any earlier value: a refresh is needed exactly when there is no
            // element yet or its content is a shell.
            _needsCollectionRefresh.set(_collectionElement == null || _collectionElement.getContentElement().isShell());

            // Mark for update if the Collection might need auto-update, or if update was forced
            if (_collectionElement != null && ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() &&
                _networkUtils.isOnline()) ||
                _collectionElement.getUnversionedReference().shouldForceAutoUpdate())) {
                _needsCollectionUpdate.set(true);
            }

            // The runnable is queued only when at least one step has work; otherwise the display
            // goes straight to building the context.
            _needsInitialControllerRunnable.set(_needsCollectionRefresh.get() ||
                _needsCollectionUpdate.get() ||
                _needsPublicationRefreshOrAutoUpdate.get() ||
                _needsLoadAtRefresh.get() ||
                isRunnableNeeded);

        }


        // Without background work, the splash screen is hidden right away.
        final boolean isDoingWork = this.updateDisplayIfNecessary();
        //hide the splash screen if there is nothing to do.
        if (!isDoingWork) {
            _splashScreenView.setVisibility(View.GONE);
        }

    }

    public synchronized CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public void setActivityTransitionCompleted() {
        // When activity transition completed, the lifecycle windows might need to be refreshed
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Private Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleScrollPositionChange(PropertyChange<CollectionScrollPositionManager> change) {
        if (_scrollView != null) {
            CollectionScrollPosition oldValue =
                (CollectionScrollPosition)change.getOldValue();
            _scrollPosition = (CollectionScrollPosition)change.getNewValue();

            // Skip position changes that do not affect the actual viewable elements
            if(oldValue.getViewableElements() != _scrollPosition.getViewableElements()) {
                _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                        _maxDimension.width, _scrollPosition.getViewableElements().size(),
                        _maxDimension.height, 1.0f, true);


                //create a local copy of the controllers and clear the controllers that are currently set
                SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
                // The controllers are re-keyed by their new viewable index; clearing first and
                // working from a clone keeps old and new keys from colliding while they are moved.
                _collectionElementsControllers.clear();

                //add the controllers back to the array based on their position in the viewable elements list
                for(int i = 0; i < controllers.size(); i++) {
                    int key = controllers.keyAt(i);
                    AbstractEntityViewController controller = controllers.valueAt(i);

                    CollectionElement element = controller.getCollectionElement();

                    //update the index and view id of this controller
                    String name = element.getContentElement().getName();

                    int newIndex = _scrollPosition.getViewablePosition(name);

                    //unload controllers that can no longer be found
                    if (newIndex == -1) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                            "Content element controller was not found in the new viewable list for element name %s. Removing and unloading controller.",
                            name);
                        controller.unloadController();
                        _scrollView.removeView(controller.getView());
                        continue;
                    }

                    //if the index changed and the new one wasn't -1
                    if (newIndex != key) {
                        controller.setMaxDimensions(_maxDimension, newIndex);

                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                            "Visible elements list changed. Moving controller from index %d to new index %d for element with name %s",
                            key, newIndex,
                            name);
                    }

                    //put the controller back in at the new index
                    _collectionElementsControllers.put(newIndex, controller);
                }

                _collectionContext.getCollectionDownloadManager().updateDownloadPriority();

                //if the leftIndex changed, keep the scroll view on the same page
                if (oldValue.getLeftIndex() != _scrollPosition.getLeftIndex()) {
                    // Keep the offset within the current page; for example, with a width of 1000,
                    // scrollX 2350 and a new left index of 4, the view scrolls to 4350.
                    int pageOffset = _scrollView.getScrollX() % _maxDimension.width;
                    int scrollX = _scrollPosition.getLeftIndex() * _maxDimension.width + pageOffset;
                    _scrollView.scrollToScaledPosition(scrollX, 0, false, false);

                }
            }

            //update visible windows
            //don't do anything if it's the same exact window
            if(oldValue.getLeftIndex() != _scrollPosition.getLeftIndex() ||
                    oldValue.getRightIndex() != _scrollPosition.getRightIndex()) {
                handleImmediateVisibilityChange(_scrollPosition);
            }

            // If focus element changed, update the media, lifecycle windows and display
            if(oldValue.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                _mediaManager.onFocusEntityChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
                updateDisplayIfNecessary(oldValue, _scrollPosition, false);
            }

            //Scroll the scroll view
            NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)change.getOrigin();
            // Changes made by this controller or by the scroll position manager already match the
            // scroll view, so only outside changes cause a programmatic scroll.
            if(desc.caller != this && desc.caller != _collectionContext.getScrollPositionManager()) {
                boolean animate = desc.animate;
                _scrollView.finishAnimation();
                scrollToCurrentPosition(animate);
            }
        }
    }

    /**
     * Layout the view for the gallery, setting all the necessary values using
     * maxWidth and maxHeight.
     * This will only happen if any of the values are different than the ones that
     * were previously set.
     *
     *
     * @param maxWidth
     * @param maxHeight
     * @param viewableElements
     */
    private void layoutArticleCollectionScrollView(
        final int maxWidth,
        final int maxHeight,
        List<CollectionElement> viewableElements) {

        //only change these things if the width or height change.
        if (_priorMaxDimension == null || _priorMaxDimension.width != maxWidth
            || _priorMaxDimension.height != maxHeight) {

            _scrollView.setScalingFactor(1.0f, 1.0f, new Rect(0, 0, maxWidth, maxHeight), true);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, maxHeight, Gravity.CENTER);
            _scrollView.setLayoutParams(params);
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, maxWidth, viewableElements.size(), maxHeight, 1.0f, true);

            //update all the content view dimensions
            for (int i = 0; i < _collectionElementsControllers.size(); i++) {
                _collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(maxWidth, maxHeight), _collectionElementsControllers.keyAt(i));
            }
        }

        _priorMaxDimension = new Dimension(maxWidth, maxHeight);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// CONTENT WINDOW LOGIC
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Assigns the content lifecycle windows to the controllers around the focus element of
     * <code>pos</code>. Controllers that do not get any window are unloaded.
     */
    private void updateContentLifecycleWindows(CollectionScrollPosition pos) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }
        if(pos == null) {
            //we haven't inited yet. Nothing to do.
            return;
        }

        // A pass is already running, possibly further up this call stack, so only record the
        // request; the running pass repeats itself when it finishes.
        if (_memoryManager.isMemoryPassActive()) {
            _needsLifecycleWindowUpdate = true;
            return;
        }

        List<CollectionElement> entities = pos.getViewableElements();

        //if there are no viewable elements, there is nothing to display.
        if(entities.isEmpty() ) {
            return;
        }

        // Every path after startMemoryPass must reach endMemoryPass; the early returns above
        // happen before it for that reason.
        _memoryManager.startMemoryPass();

        //Reset the windows. If horizontal navigation is disabled, only the center window is used.
        _remainingWindowSize.setLocationsToInitialValues();
        if(!_isHorizontalNavigationEnabled) {
            // With horizontal navigation off, the vertical slice of the enabled locations is
            // consumed, so only the focus element gets a window.
            _remainingWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            _remainingWindowSize.consumeVerticalSlice();
        }
        for(int i = 0; i < _controllerAtWindowLocation.length; i++) {
            _controllerAtWindowLocation[i] = null;
        }

        //An array of our current controllers. Leftovers at the end are disabled
        SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        //Keeps track of the controllers that got at least one window
        SparseArray<AbstractEntityViewController> controllersProcessed = new SparseArray<>();

        int startIndex = pos.getFocusIndex();
        int currentLeftIndex = startIndex;
        int currentRightIndex = startIndex;

        int currentIndex;
        AbstractEntityViewController controller;
        CollectionElement collectionElement;

        AbstractEntityViewController focusController = getCollectionElementsController(pos.getViewableElements().get(startIndex), startIndex,
                0,
                    true, false);
        // Until the focus controller has loaded, the other controllers are created with content
        // loading prevented, and the handler added here lifts that block once loading is done.
        boolean focusFinishedLoading = focusController.hasFinishedLoading();
        if (!focusFinishedLoading) {
            focusController.getFinishedLoadingSignal().add(_focusControllerFinisheLoadingHandler);
        }

        //bias to the right side first, then left
        DpsIterator<CollectionElement> collectionElementIterator = new DpsIterator<>(entities, startIndex,
            DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
        while(collectionElementIterator.hasNext()) {
            currentIndex = collectionElementIterator.getIndexOfNextItem();

            /**
             * The right window-index grows as the currentIndex value gets higher,
             * and the left window-index grows as the currentIndex decreases. Thus,
             * the leftIndex and rightIndex encapsulate everything in between
             */
            if(currentIndex > startIndex) {
                currentRightIndex = currentIndex;
            } else if(currentIndex < startIndex) {
                currentLeftIndex  = currentIndex;
            }

            collectionElement = collectionElementIterator.next();

            // Element is not considered because there is no window slice left on its side
            if(currentIndex > startIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                continue;
            } else if(currentIndex < startIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                continue;
            }

            int distanceFromCurrentElements = currentIndex - startIndex;
            if (distanceFromCurrentElements == 0) {
                controller = focusController;
            } else {
                controller = getCollectionElementsController(collectionElement, currentIndex,
                        distanceFromCurrentElements,
                            distanceFromCurrentElements == 0, !focusFinishedLoading);
                // Non-focus controllers never notify about focus loading; this removes a handler
                // left over from a pass in which this controller was the focus.
                controller.getFinishedLoadingSignal().remove(_focusControllerFinisheLoadingHandler);
            }

            // Anything still in controllersToDisable after the loop received no window and is
            // unloaded below.
            controllersToDisable.remove(currentIndex);

            WindowSize collectionElementWindowSize = controller.getWindowSize();

            //assign the next set of windows either left,right, or both depending on where this window is in relation to startIndex
            if(currentIndex == startIndex) {
                    collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                    collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            } else if(currentIndex > startIndex) {
                collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
            } else {
                collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
            }

            controller.updateWindowSize(collectionElementWindowSize);
            // Remove the windows just handed out from the pool, so elements further from the focus
            // only receive what is left.
            _remainingWindowSize.disableFrom(collectionElementWindowSize);

            for (WindowLocation location : WindowLocation.values()) {
                if (collectionElementWindowSize.get(location)) {
                    int ordinal = location.ordinal();
                    // Each window location belongs to at most one controller per pass; a second
                    // claim means the remaining windows were not disabled after the previous
                    // assignment, so this fails loudly.
                    if (_controllerAtWindowLocation[ordinal] != null) {
                        throw new IllegalStateException("CollectionElements controller was not null at location " + location);
                    } else {
                        _controllerAtWindowLocation[ordinal] = controller;
                        controllersProcessed.put(currentIndex, controller);
                    }
                }
            }

            //end the loop early if everything in this direction is disabled
            if(currentIndex == startIndex) {
                    if(!_remainingWindowSize.containsEnabledWindowLocation()) {
                        break;
                    }
            } else if (currentIndex > startIndex) {
                // Stop once no right window is left and either the left edge of the list was
                // already reached or no left window is left; otherwise the iterator keeps
                // alternating sides.
                if(!_remainingWindowSize.containsEnabledRightSideWindowLocation() && (currentLeftIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                    break;
                }
            } else {
                // Mirror of the right-side check: stop once the left side is used up and either
                // the right edge of the list was already reached or no right window is left.
                if(!_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&( currentRightIndex >= entities.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation()) ) {
                    break;
                }
            }
        }
        //Unload all the controllers that are no longer marked as enabled.
        for(int i = 0; i < controllersToDisable.size(); i++ ) {
            int index = controllersToDisable.keyAt(i);
            AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
            controllerToDisable.unloadController();

            _scrollView.removeView(controllerToDisable.getView());
            //we removed this. So remove it from the array.
            _collectionElementsControllers.remove(index);
        }

        //do this in two sweeps. First, mark entities as being updated.
        for(int i = 0; i < controllersProcessed.size(); i++) {
            controller = controllersProcessed.valueAt(i);
            controller.onLifecycleUpdateStarting();
        }

        //then update the distance from the focus element for the entity set
        for(int i = 0; i < controllersProcessed.size(); i++) {
            controller = controllersProcessed.valueAt(i);
            int desiredTransitionLocation = controllersProcessed.keyAt(i);
            int distanceFromCurrentElements = desiredTransitionLocation - startIndex;
            controller.setDistanceFromFocusCollectionElement(distanceFromCurrentElements, distanceFromCurrentElements == 0);
            controller.setFragmentAdded(_isFragmentAdded);

            //reset the scale for all non-focus controllers
            if(distanceFromCurrentElements != 0) {
                controller.setArticleScaleToDefault();
            }
        }

        //add the memory estimates of the windows in order.
        //if an estimate fails, that window and all the following ones are set to FAR
        int locationOrdinalCutoff;
        // Memory estimates are added in window-location order. The first location whose estimate
        // does not fit becomes the cutoff, and every location from there on is treated as FAR
        // below.
        for (locationOrdinalCutoff = 0; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; locationOrdinalCutoff++) {
            AbstractEntityViewController controller2 = _controllerAtWindowLocation[locationOrdinalCutoff];
            if (controller2 != null && !controller2.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff])) {
                DpsLog.w(DpsLogCategory.MEMORY,
                    "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s",
                    WindowLocation.values()[locationOrdinalCutoff]);
                break;
            }
        }

        //anything marked as _controllerAtWindowLocation that we didn't get to due to memory, mark as FAR
        int locationOrdinal;
        // Locations at or past the cutoff are demoted to FAR rather than left unchanged, so no
        // controller keeps a lifecycle state that would exceed the memory estimate.
        for (locationOrdinal = locationOrdinalCutoff; locationOrdinal < WINDOW_LOCATION_LENGTH; locationOrdinal++) {
            controller = _controllerAtWindowLocation[locationOrdinal];
            if (controller != null) {
                WindowLocation location = WindowLocation.values()[locationOrdinal];
                controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
            }
        }

        //Finally, set the lifecycle state of each window that fit in memory.
        for (locationOrdinal = 0; locationOrdinal < locationOrdinalCutoff; locationOrdinal++) {
            controller = _controllerAtWindowLocation[locationOrdinal];
            if (controller != null) {
                WindowLocation location = WindowLocation.values()[locationOrdinal];
                controller.setContentLifecycle(location, location.getLifecycleState());
            }
        }

        _memoryManager.endMemoryPass();

        // A request that arrived while the memory pass was active only set the flag (see the early
        // return above), so the pass runs once more here with the current scroll position.
        if(_needsLifecycleWindowUpdate == true) {
            _needsLifecycleWindowUpdate = false;
            //Ensure that if an update was requested during the execution of this method, it does an update
            //with the newly set window array.
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
            updateContentLifecycleWindows(_scrollPosition);
        }
    }

    /**
     * Marks the controllers in the visible range as immediately visible and the previously
     * visible ones that left the range as not visible.
     *
     * @param position
     */
    private void handleImmediateVisibilityChange(CollectionScrollPosition position) {
        Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<>();

        int focusIndex = position.getFocusIndex();
        AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(focusIndex), focusIndex,
                0,
                    true, false);
        boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
        for (int i = position.getLeftIndex(); i <= position.getRightIndex(); i++) {
            final AbstractEntityViewController controller;
            if (i == focusIndex) {
                controller = focusController;
            } else {
                final CollectionElement collectionElement = position.getViewableElements().get(i);
                controller = getCollectionElementsController(collectionElement, i,
                        i - position.getFocusIndex(),
                            true, !focusFinishedDownloading);
            }
            controller.setImmediateVisibility(true);

            lastWindowIndexes.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        //mark all the leftovers as invisible
        for (Integer index : lastWindowIndexes) {
            AbstractEntityViewController controller = _collectionElementsControllers.
                    get(index);
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// ScrollListener Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onScrollChanged(
        View scrollView,
        int x,
        int y,
        int oldx,
        int oldy) {
        if (_collectionContext != null) {
            int leftCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            int rightCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
            int previousFocusIndex = _scrollPosition.getFocusIndex();
            int nextFocusIndex = previousFocusIndex;

            // Move the focus index once the previous focus element has left the viewport
            if (leftCollectionElementsIndex >= previousFocusIndex && rightCollectionElementsIndex > previousFocusIndex) {
                nextFocusIndex = leftCollectionElementsIndex;
            } else if (leftCollectionElementsIndex < previousFocusIndex && rightCollectionElementsIndex <= previousFocusIndex) {
                nextFocusIndex = rightCollectionElementsIndex;
            }

            // nextFocusIndex is always one of the viewport's chunk indexes or the previous focus,
            // so it lies within the viewable list; a null element only leaves the focus name
            // empty.
            CollectionElement element = _scrollPosition.getViewableElements().get(nextFocusIndex);
            if (element == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                    "Failed to get viewable element at focus index %d when the scroll position changed.",
                    nextFocusIndex);
            }

            CollectionScrollPosition newPosition = new CollectionScrollPosition(leftCollectionElementsIndex,
                rightCollectionElementsIndex,
                nextFocusIndex,
                element == null ? null : element.getContentElement().getName(),
                _scrollPosition.getChunk(),
                _scrollPosition.getViewableElements());

            _collectionContext.getScrollPositionManager().setScrollPosition(newPosition,
                new NavigationController.ScrollDescriptor(this, false), false, false);
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Content Modification Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Get the main view of this controller.
     */
    public View getView() {
        return _collectionView;
    }

    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    public void setFragmentAdded(boolean isFragmentAdded) {
        final boolean didValueChange = (_isFragmentAdded != isFragmentAdded);
        _isFragmentAdded = isFragmentAdded;
        /* when the fragment gets detached, update the lifecycle windows. If we don't have a
        collection context or scroll view yet, there is nothing to update. */
        if (didValueChange && !isFragmentAdded) {
            // Detaching the fragment passes the new flag to the controllers through a window
            // update; attaching waits for the next update.
            if (_collectionContext != null && _scrollView != null) {
                this.updateContentLifecycleWindows(_scrollPosition);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Reflect Lifecycle Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * called when the fragment is resumed
     */
    public void onResume() {
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        // The first resume after construction does nothing besides the auth listener; the
        // refreshes run only on a return from a pause.
        if (_isFragmentPaused) {
            _isFragmentPaused = false;

            _executor.execute(_updateCollectionVisibilityIfNecessaryRunnable);

            //attempt to refresh the metering info
            _executor.execute(_refreshMeteringInfoRunnable);
            if (_collectionContext != null) {
                _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
                if (!_collectionContext.getCollection().isSideloaded()) {
                    _threadUtils.runOnUiThread(_updateWindowsAndScrollPositionRunnable);
                }
                _executor.execute(_refreshOffersRunnable);

                _executor.execute(_updatePublicationAndTLC);
            }

            _executor.execute(_refreshIntegratorsRunnable);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * The fragment just backgrounded
     */
    public void onPause() {
        _isFragmentPaused = true;
        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        if (_collectionElement != null) {
            _collectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
        }

        // Save collection state
        if (_collectionContext != null && _collectionContext.getCollectionElement() != null) {
            _collectionContext.getCollectionElement().backgroundPersist();
        }

        _entitlementService.clearNonEntitlements();
    }

    /**
     * Remove the signal listeners and unload all controllers.
     */
    public void onDestroy() {
        _isFragmentDestroyed = true;
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);
        if (_collectionContext != null) {
            _collectionContext.onDestroy();
        }

        //Unload all controllers
        SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
        for(int i = 0; i < controllersToDisable.size(); i++ ) {
            int index = controllersToDisable.keyAt(i);
            AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);

            controllerToDisable.unloadController();

            _scrollView.removeView(controllerToDisable.getView());
            _collectionElementsControllers.remove(index);
        }
        controllersToDisable.clear();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Private Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the controller for the CollectionElement at the index given, creating it if there is none yet. This method
     * uses a map to keep track of the controllers specifically for this controller.
     *
     * @param distanceFromCurrentCollectionElements
     * @return The controller currently associated with the index passed.
     */
    private AbstractEntityViewController getCollectionElementsController(
        CollectionElement element,
        int index,
        int distanceFromCurrentCollectionElements, boolean visibleToUser, boolean preventLoadingContent) {
        // Controllers are keyed by viewable index, so a reused controller is expected to already
        // show the element at that index.
        AbstractEntityViewController controller = _collectionElementsControllers.get(index);
        if (controller == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, element.getId());
            controller = _controllerFactory.createEntityViewController(_collectionContext, element, distanceFromCurrentCollectionElements, index, visibleToUser, preventLoadingContent);
            // The view id equals the index; handleScrollPositionChange re-keys controllers by
            // index when the list changes.
            controller.getView().setId(index);
            controller.setMaxDimensions(_maxDimension, index);

            //add the view to the scroll view
            _scrollView.addView(controller.getView());

            //migrate it to its current flattened position
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            _collectionElementsControllers.put(index, controller);
        } else {
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            controller.setPreventContentLoading(preventLoadingContent);
        }

        return controller;
    }

    /**
     * Scroll the scroll view to the current focusIndex * width position
     */
    private void scrollToCurrentPosition(boolean animate) {
            int width = _maxDimension.width;
            _scrollView.scrollToScaledPosition(_scrollPosition.getFocusIndex() * width,
                0,
                animate,
                true);
    }

    /**
     * Only one operation is tracked at a time. The handler is moved from the old operation to the
     * new one, and the splash screen shows its progress.
     */
    private synchronized void setPendingOperation(Operation pendingOperation) {
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
        }

        _pendingOperation = pendingOperation;
        if (_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
            // Dispatching right away covers an operation that finished before the handler was
            // added.
            _pendingOperationRemovedHandler.onDispatch(_pendingOperation);
            _threadUtils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        _splashScreenView.setOperation(pendingOperation, null);
                    }
                }
            );
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Update Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Updates the display once the scroll position, the collection context and the ScrollView2D are available.
     *
     * @return False is NOT doing any work. True if we ARE doing work
     */
    private boolean updateDisplayIfNecessary() {
        return updateDisplayIfNecessary(null, _scrollPosition, true);
    }

    /**
     * Update the display. This is called as a result of many state changes. oldPosition
     * might be null. If so, this is the first time here.
     *
     * @param oldPosition
     * @param newPosition
     * @param forceUpdate If true, loading more elements is checked regardless of the direction of the focus change.
     * @return False is NOT doing any work. True if we ARE doing work
     */
    private boolean updateDisplayIfNecessary(
        CollectionScrollPosition oldPosition,
        CollectionScrollPosition newPosition, boolean forceUpdate) {

        //there may be a mid-flight update on a background thread or something in the queue that was
        // run after the fragment was already destroyed.
        if (_isFragmentDestroyed) {
            return false;
        }

        if (_needsMeteringInfoRefresh.getAndSet(false)) {
            _executor.execute(_refreshMeteringInfoRunnable);
        }

        if (_needsIntegratorsRefresh.getAndSet(false)) {
            _executor.execute(_refreshIntegratorsRunnable);
        }

        if (_needsRestorePurchases.getAndSet(false)) {
            _executor.execute(_restorePurchasesRunnable);
        }

        // Check for Publication and top-level Collection updates on the background thread.
        if (_needsPublicationAndTLCUpdate.getAndSet(false)) {
            _executor.execute(_updatePublicationAndTLC);
        }

        //run the application-level initialization once.
        if (!_hasInitialApplicationRunnableCompleted) {
            if (!_hasInitialApplicationRunnableBeenRequested) {
                _hasInitialApplicationRunnableBeenRequested = true;
                _executor.execute(_initialApplicationLevelRunnable);
            }
            return true;
        }

        // reflect the initialControllerRunnable.
        if (_needsInitialControllerRunnable.getAndSet(false) && !_isInitialControllerRunnablePending) {
            _isInitialControllerRunnablePending = true;
            _executor.execute(_initialControllerRunnable);
            return true;
        }
        //initialControllerRunnable is still pending, so don't bother setting the
        // splash screen to gone if true
        if (_isInitialControllerRunnablePending) {
            return true;
        }

        synchronized (CollectionViewController.this) {
            // A missing model object leaves the display waiting. Returning true keeps the splash
            // screen up instead of building a context from partial state.
            if (_collectionElement == null || _publication == null || _drawerCollectionElement == null) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model object somewhere: %s, %s, %s",
                    _collectionElement, _publication, _drawerCollectionElement);
                return true;
            }
        }

        //create the collection context once all the model objects are available
        if(_collectionContext == null) {
            synchronized (CollectionViewController.this) {
                //a collection should be supplied if it's a Collection view
                if (_collectionElement.getContentElement() == null) {
                    throw new IllegalStateException("Cannot initialize context without a collection");
                }

                _collectionContext = _controllerFactory.createCollectionContext(
                        _activity,
                        _hudViewController,
                        _collectionElement,
                        _publication,
                        _drawerCollectionElement,
                        _fragment,
                        _applicationDownloadManager,
                        _loadAtTarget != null);

                _activity.setCollectionContext(_collectionContext);

                //if the load target is an article with a fragment, navigate to that fragment
                if (_loadAtStatus == LoadAtStatus.SUCCESS
                        && _loadAtTarget.target instanceof LoadAt.ArticleTarget) {
                    String fragment = ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment;
                    if (fragment != null) {
                        String navToURI = "navto://article/"
                                + ((LoadAt.ArticleTarget)_loadAtTarget.target).name
                                + "#"
                                + ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment;
                        _collectionContext.getNavigationController().handleNavToUri(Uri.parse(navToURI));
                    }
                }
            }

            _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            _scrollPosition = _collectionContext.getScrollPositionManager()
                .getScrollPosition();

            // On the first creation of the context, the caller's position may be null; from here
            // on the position comes from the manager.
            newPosition = _scrollPosition;
            _collectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
            _hudViewController.setCollectionContext(
                    _collectionContext
            );

            //pin the top-level collection
            if (_collectionElement.isTopLevelCollection()) {
                FilteredCollection collection = (FilteredCollection) _collectionElement.getContentElement();
                _pinManager.pinCollection(_collectionElement, collection);
            }
        }

        // The paywall takes precedence over the scroll view. Returning false lets callers hide the
        // splash screen even though no content is shown.
        if (shouldShowPaywall()) {
            showPaywall();

            _hudViewController.setFocusContent(_collectionElement,
            _collectionElement.getContentElement());
            _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
            return false;
        }

        if (_needsOffersRefresh.getAndSet(false)) {
            _executor.execute(_refreshOffersRunnable);
        }

        /*Create the scroll view if it's not there yet and maxDimension is known.
          maxDimension can be null on the first pass, because updateDisplayIfNecessary can happen
          before the view has been sized.
         */
        if (_scrollView == null && _maxDimension != null) {
            _collectionContext.setTargetDimension(_maxDimension);

            _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(
                ScrollView2D.OverscrollType.NONE);

            _scrollView.setScalingEnabled(
                false);

            _scrollView.setDoubletapEnabled(
                false);

            _collectionView.addView(_scrollView, 0);

            //hide the splashScreen view now that the scrollView is active
            _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

            layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height,
                    _scrollPosition.getViewableElements());

            //set the position AFTER we've set all the content views with the correct dimensions
            scrollToCurrentPosition(false);

            //clear the focus content if there is nothing to show
            if (_scrollPosition.getViewableElements().isEmpty()) {
                _hudViewController.setFocusContent(null, null);
            }

            //make sure we have the correct set of lifecycle windows
            _memoryManager.onLifecycleWindowsInvalidated();

            //reflect the horizontal navigation flag of the focus element's collection
            List<CollectionElement> elements = _scrollPosition.getViewableElements();
            CollectionElement primaryElement = null;
            // The focus index can lie past the list when it is empty, so the element is read only
            // when the index is in range.
            if (elements.size() > _scrollPosition.getFocusIndex()) {
                primaryElement = elements.get(_scrollPosition.getFocusIndex());
            }
            if (primaryElement != null) {
                Collection collection = primaryElement.getCollection();
                if (collection != null) {
                    _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
                    _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
                }
            }
        } else {

            //if the scrollView was already laid out, re-layout only if the maxDimension and priorDimension are different
            if (_priorMaxDimension != null && (_maxDimension.width != _priorMaxDimension.width
                || _maxDimension.height
                != _priorMaxDimension.height)) {
                layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height,
                        _scrollPosition.getViewableElements());
            }
        }

        {
            //load more elements when the focus gets close to the end of the loaded elements
            if (!newPosition.getChunk().isComplete()) {
                // Prefetch once the focus is within about half a page of the loaded edge; for
                // example, with a page size of 20 the threshold is 11, so with 40 loaded elements
                // loading starts at focus index 29.
                int pagePrefetchThreshold = newPosition.getChunk().pageSize() / 2 + 1;
                int oldFocusIndex = 0;
                if (oldPosition != null) {
                    oldFocusIndex = oldPosition.getFocusIndex();
                }

                // forceUpdate treats the call as forward movement even when the focus did not
                // change, which is how the first display checks for more elements.
                if (!_isLoadingMoreElementsNext && (forceUpdate || newPosition.getFocusIndex() > oldFocusIndex)) {
                    boolean isLoadMoreThresholdReached;
                    if (newPosition.getFocusIndex() + pagePrefetchThreshold >= newPosition.getViewableElements().size()) {
                        isLoadMoreThresholdReached = true;
                    } else {
                        isLoadMoreThresholdReached = false;
                    }

                    if (isLoadMoreThresholdReached) {
                        // The flag is set before the task is queued and cleared in the task's
                        // finally block, so at most one load runs per direction.
                        _isLoadingMoreElementsNext = true;
                        _executor.execute(_loadMoreElementsNext);
                    }
                } else {
                    if (!_isLoadingMoreElementsPrevious && newPosition.getFocusIndex() < oldFocusIndex) {
                        boolean isLoadMoreThresholdReached;
                        // Backward loading is only checked when the focus moved to a lower index;
                        // for example, with a threshold of 11, any focus below 11 triggers it.
                        if (newPosition.getFocusIndex() - pagePrefetchThreshold < 0) {
                            isLoadMoreThresholdReached = true;
                        } else {
                            isLoadMoreThresholdReached = false;
                        }
                        if (isLoadMoreThresholdReached) {
                            _isLoadingMoreElementsPrevious = true;
                            _executor.execute(_loadMoreElementsPrevious);
                        }
                    }
                }
            }
        }

        return false;

    }

    private void showPaywall() {
        if (_paywallView == null) {
            //show paywall!
            final FilteredCollection collection = (FilteredCollection) _collectionElement.getContentElement();
            _paywallView = _viewFactory.createPaywallView(_activity, _collectionView,
                    _collectionElement.getCollection(), collection);

            _paywallView.setTitle(collection.getTitle());
            _paywallView.setAuthor(collection.getAuthor());
            _paywallView.setImageViewUrl(collection.getSelfHref(), collection.getDynamicThumbnailHref());
            _collectionView.addView(_paywallView, -1);

            final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setRepeatCount(0);
            animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _paywallView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            _paywallView.setAnimation(animation);
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();
        //Tell the collectionElement that a paywall is being shown
        _collectionElement.setPaywallShown(true);
    }

    private void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            // A detached paywall cannot animate away, so it is hidden directly.
            if (_paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Refresh the Collection if it is a shell and register the top-level Collection as the drawer Collection.
     */
    private boolean refreshCollection() {
        boolean succeeded = true;

        try {
            final CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }

            final Collection collection = (Collection) collectionElement.getContentElement();

            if (collection.isShell()) {

                EntityRefreshOperation op = collection.refresh();
                setPendingOperation(op);
                op.waitForCompletion();

                if (op.getState().equals(OperationState.COMPLETED)) {
                    if (collectionElement.isTopLevelCollection()) {
                        synchronized (CollectionViewController.this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }
                } else {
                    succeeded = false;
                }
            } else {
                final CollectionElement drawerCollectionElement;
                synchronized (CollectionViewController.this) {
                    drawerCollectionElement = _drawerCollectionElement;
                }

                //Register the collectionElement as our drawer collectionElement if there is none yet.
                if (drawerCollectionElement == null && collectionElement.isTopLevelCollection()) {
                    synchronized (CollectionViewController.this) {
                        _drawerCollectionElement = collectionElement;
                    }
                }
            }
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex, "Failed to update shell Collection");
            succeeded = false;
        }

        return succeeded;
    }

    private boolean updateCollection() {
        boolean updated = false;

        boolean completed;
        try {
            final CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }
            final UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForUpdate();

            setPendingOperation(op
            );
            op.waitForCompletion();

            completed = op.getState().equals(OperationState.COMPLETED);
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex, "Failed to update Collection");
            return updated;
        }

        if (completed) {
            updated = true;
        }

        return updated;
    }

    private boolean updateVisibility() {
        boolean updated = false;

        boolean completed;
        try {
            final CollectionElement collectionElement;
            synchronized (CollectionViewController.this) {
                collectionElement = _collectionElement;
            }
            final UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForVisibility();

            setPendingOperation(op);
            op.waitForCompletion();

            completed = op.getState().equals(OperationState.COMPLETED);
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex, "Failed to check for visibility");
            return updated;
        }

        if (completed) {
            updated = true;
        }

        return updated;
    }

    private boolean updateCollectionVisibilityIfNecessary() {
        boolean result = false;
        boolean needsVisibilityUpdate;
        synchronized (CollectionViewController.this) {
            needsVisibilityUpdate = _collectionElement != null &&
                    _collectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate();
        }

        // The splash screen is shown during the blocking visibility check; the caller fades it out
        // once the check completes.
        if (needsVisibilityUpdate) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setVisibility(View.VISIBLE);
                }
            });

            result = updateVisibility();
        }

        return result;
    }

    /**
     * Refresh the Publication if it is a shell, or check it for an update if needed, and take
     * its top-level content as the Collection and drawer Collection.
     */
    private boolean refreshPublicationOrAutoUpdate() {
        boolean succeeded = true;

        try {
            synchronized (CollectionViewController.this) {
                _publication = MainApplication.getPublication();
            }

            if (_publication.getCurrent().isShell() ||
                    _publication.shouldTryAutoUpdate() || _publication.shouldForceAutoUpdate()) {
                Operation op;
                //refresh if it's a shell, otherwise check for an update
                if (_publication.getCurrent().isShell()) {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication refreshing for the first time.");
                    op = _publication.getCurrent().refresh();
                } else {
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication forced to check for update first.");
                    op = _publication.checkForUpdate();
                }
                setPendingOperation(op);
                op.waitForCompletion();

                synchronized (CollectionViewController.this) {
                    _publication.update(false);
                }

                if (op.getState().equals(OperationState.COMPLETED) && _publication.getCurrent().getTopLevelContent() != null) {
                    final CollectionElement newTopLevelCollection = _publication.getCurrent().getTopLevelContent();
                    synchronized (CollectionViewController.this) {
                        _collectionElement = newTopLevelCollection;
                        _drawerCollectionElement = newTopLevelCollection;
                    }
                } else {
                    /*
                    Fail if the Publication is still a shell, or if it was a force auto-update and the cached
                    copy must not be used. Otherwise proceed with the cached copy.
                     */
                    succeeded = !_publication.getCurrent().isShell() && !_publication.shouldForceAutoUpdate();
                }
            } else {
                //no update necessary! return and move on
                CollectionElement newTopLevelCollection = _publication.getCurrent().getTopLevelContent();
                synchronized (CollectionViewController.this) {
                    _collectionElement = newTopLevelCollection;
                    _drawerCollectionElement = newTopLevelCollection;
                }
            }
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex, "Failed to update shell Publication");
            succeeded = false;
        }

        return succeeded;
    }
}
