/*
 * Drives one collection's browse screen: it builds the view, shows a collection in it, keeps that
 * collection current in the background, and builds the card adapter on the main thread once the
 * card matrix is ready. Signals feed work to a background executor: sign-in, changes to the
 * reference's versions, fragment resume and pause, and pull-to-refresh. The flag
 * _needsCollectionUpdate decides whether the queued update runnable actually runs
 * updateCollection. Focus changes switch the layout manager's focus and send analytics.
 * updateCollection blocks and must run off the main thread, while cardMatrixReady and
 * onLayoutManagerLayoutChildrenFinished must run on it. unloadController removes every handler the
 * constructor registers.
 */
package com.quaroria.jones.collectionview.controller;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.browseview.BrowseViewLayoutManager;
import com.quaroria.jones.browseview.CardAdapter;
import com.quaroria.jones.browseview.view.BrowseView;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.browseview.view.UpdatePill;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.collectionview.view.DpsSwipeRefreshView;
import com.quaroria.jones.collectionview.view.EntityView;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.glide.DpsGlideUrl;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DynamicSizedImageHref;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.enums.Orientation;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.exceptions.ModelObjectException;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.operation.update.EntityUpdateCheckOperation;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The collection shown is kept in _collection, which only swapCollection replaces, and the adapter
 * in the browse view is rebuilt only when a different CardMatrix instance arrives.
 */
public class BrowseViewController extends AbstractEntityViewController {
    private final CollectionEvents _collectionEvents;
    private final NetworkUtils _networkUtils;
    private final Signal.Handler<Void> _fragmentResumedHandler;
    private final Signal.Handler<Void> _fragmentPausedHandler;
    /**
     * Waits on the browse view's ready latch, so it blocks and is only ever posted to the
     * executor, from onFocus. If the wait is interrupted, the interruption is logged and tracking
     * still goes ahead. It reports open and view events, then the total size of the leading chunk
     * as the count of search view results.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
            }
            _collectionEvents.trackOpen(_collectionElement, _context);
            _collectionEvents.trackView(_collectionElement, _context);
            ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();
            _searchEvents.trackSearchViewResults(_collectionElement, chunk.totalSize());
        }
    };
    private final BackgroundExecutor _executor;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final SearchEvents _searchEvents;
    /**
     * Runs on the executor when the user pulls to refresh. A null or shell collection is skipped.
     * It sets _updateRunning so that _checkForCollectionUpdateRunnable cannot start an overlapping
     * check, and clears it in finally even when the check fails or is interrupted.
     */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (_collection != null && !_collection.isShell()) {
                _updateRunning.set(true);
                UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                try {
                    // Blocks this background thread until the update-check operation finishes.
                    unversionedReference.checkForUpdate(false, true).waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }
                // Goes through the pill-tap path, so an update that is ready gets applied at once
                // instead of only being offered by the pill.
                if (hasAppliableUpdate()) {
                    onUpdatePillTapped(_updatePill);
                }
                if (_swipeRefreshView != null) {
                    // The refresh spinner belongs to the view, so it is stopped on the UI thread;
                    // the flag and pill are updated straight from this thread.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });
                    // Cleared here as well as in refreshUiHidden, so that needsUpdatePill can
                    // return true again when updateUpdatePill checks it.
                    _refreshUIShown = false;
                    updateUpdatePill();
                }
            }
        }
    };
    private final OperationFactory _operationFactory;
    private final PurgeManager _purgeManager;
    private final DpsSwipeRefreshView _swipeRefreshView;
    private final AuthenticationModel _authenticationModel;
    private final PinManager _pinManager;
    private final CollectionElement _collectionElement;
    private final EntityView _containerView;
    private final BrowseView _browseView;
    private final ImageView _backgroundImage;
    private final BrowseViewLayoutManager _layoutManager;
    private final SettingsService _settingsService;


    /**
     * Stays null until the constructor's first swapCollection and is replaced only by
     * swapCollection; runnables read the field when they run, not when they are posted.
     */
    private FilteredCollection _collection = null;
    /**
     * The last matrix handed to an adapter. cardMatrixReady compares by identity, so posting the
     * same matrix again does nothing.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Null until the first layout pass, or until an empty matrix arrives. It then holds the card
     * views whose thumbnails are still loading, and an empty list means the initial downloads are
     * done.
     */
    private List<CardView> _pendingCardViewThumbnails = null;
    /**
     * Set when a matrix became ready while content loading was prevented; setPreventContentLoading
     * replays it later. It is volatile so a flag written on one thread is seen on another.
     */
    private volatile boolean _needsToSetMatrix = false;
    /**
     * Margins last written to the refresh layout's params; setMaxDimensions compares against these
     * three values and touches the params only when one changes.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightMargin = 0;
    /**
     * True while the swipe-refresh UI is visible; it hides the update pill during that time.
     */
    private boolean _refreshUIShown = false;
    private int _distanceFromFocusElement;
    /**
     * Starts true, so the first run of _updateCollectionRunnable performs the initial load.
     * getAndSet(false) consumes it, so several queued runs do only one update until something sets
     * it again.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {
       @Override
       public void run() {
           // Locks on the runnable's own monitor, so runs of updateCollection started from this
           // runnable never overlap each other.
           synchronized (this) {
               if (_needsCollectionUpdate.getAndSet(false)) {
                   updateCollection(true);
               }
           }
       }
    };
    /**
     * Reloads only when isSignedIn changes to true; signing out and changes to other properties
     * are ignored. The flag is set before the runnable is queued because the runnable consumes it.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("isSignedIn".equals(change.getPropertyName()) && (Boolean)change.getNewValue()) {
                    _needsCollectionUpdate.set(true);
                    _executor.execute(_updateCollectionRunnable);
                }
            }
        }
    };
    /**
     * A latestVersion change re-evaluates the pill for a loaded, non-shell collection. A
     * currentVersion change reloads in the background only while the controller is not visible,
     * passing false so that no further update is queued. While the controller is visible, the new
     * version waits for a pill tap or a focus change.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
                    updateUpdatePill();
                } else if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCollection(false);
                        }
                    });
                }
            }
        }
    };
    /**
     * Posted to the UI thread because cardMatrixReady throws anywhere else. While loading is
     * prevented, it only records that a matrix is waiting.
     */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };
    /**
     * Set after a shell refresh completes. The next non-swap pass in updateCollection consumes it
     * and skips the immediate second update check.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);
    /**
     * Shared by _checkForCollectionUpdateRunnable and _forceUpdateCollectionRunnable, so at most
     * one update check started by this controller runs at a time.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                // getAndSet(true) claims the flag atomically; if a check already holds it, this
                // run does nothing.
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        // The check blocks, so it runs as a separate executor task, which releases
                        // the flag in finally whatever the outcome.
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    } else {
                        // No check can run for a null or shell collection, so the flag is released
                        // at once and later focus events can try again.
                        _updateRunning.set(false);
                    }
                }
            }
        }
    };


    /**
     * Registers the signal handlers, builds the views and layout manager, and then swaps in the
     * element's current content with triggerUpdate true, which queues the first updateCollection.
     * It ends by applying the starting focus: distance 0 means focused.
     */
    public BrowseViewController(final CollectionContext context, final CollectionElement collectionElement,
                                final int distanceFromFocusElement, int viewableElementIndex, final boolean preventNewDownloads,
                                ThreadUtils threadUtils, BackgroundExecutor executor, final SettingsService settingsService,
                                DeviceUtils deviceUtils, ViewFactory viewFactory, NetworkUtils networkUtils,
                                final CollectionEvents collectionEvents, final ArticleEvents articleEvents,
                                final BannerEvents bannerEvents, SignalFactory signalFactory, OperationFactory operationFactory,
                                PurgeManager purgeManager, AuthenticationModel authenticationModel, SearchEvents searchEvents,
                                PinManager pinManager) {
        super(context, collectionElement, null, distanceFromFocusElement, viewableElementIndex, preventNewDownloads, viewFactory, executor, threadUtils,
                deviceUtils, signalFactory);
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = executor;
        _operationFactory = operationFactory;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _collectionElement = collectionElement;
        // Every handler added here and below is removed in unloadController, under the same
        // top-level condition where one applies.
        _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);

        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        _distanceFromFocusElement = distanceFromFocusElement;

        _containerView = viewFactory.createBrowseView(context.getActivity());
        // The browse view is looked up by id inside the container the factory created.
        _browseView = (BrowseView)_containerView.findViewById(R.id.browse_view);

        // Pull-to-refresh is wired only when the browse view sits directly in a
        // DpsSwipeRefreshView. Otherwise the field is null, and _forceUpdateCollectionRunnable
        // skips its spinner and pill handling.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView)_browseView.getParent();
            // While the refresh UI is shown, _refreshUIShown hides the pill. onRefresh hands the
            // blocking forced update to the executor.
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });
        } else {
            _swipeRefreshView = null;
        }

        _backgroundImage = (ImageView)_containerView.findViewById(R.id.browse_view_background);

        // The layout manager receives this controller as a constructor argument.
        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, this);
        _browseView.setLayoutManager(_layoutManager);

        // Observe the Fragment containing this Collection View for pause and resume events
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void fragment) {
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        // The counterpart to the resume handler: pausing the fragment unfocuses only the focused
        // element.
        _fragmentPausedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void fragment) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);

        // Listen to the publication and the drawer collection at top level
        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        // Called before getContentElement, so the first swap reads the element as it is after this
        // call.
        _collectionElement.getUnversionedReference().update(false);

        ContentElement element = _collectionElement.getContentElement();
        // The content element is cast to FilteredCollection. triggerUpdate true sets
        // _needsCollectionUpdate and queues the update runnable.
        swapCollection((FilteredCollection)element, true);

        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Does the heavy lifting setting the internal Collection when the passed Collection is
     * a new instance
     * @param newCollection
     * @param triggerUpdate should the Collection update now that it's done swapping?
     * @return true if a swap occured, false otherwise
     */
    private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate) {
        // Compares by identity, so passing the collection already shown returns false with no side
        // effects; updateCollection relies on that false to take its non-swap path.
        if (newCollection != _collection) {
            if (newCollection != null) {
                // The new collection is registered as a purge blocker before the old one is
                // released below, so the controller always blocks purging of at least one of them.
                _purgeManager.registerPurgeBlocker(newCollection, this, false);
            }
            // If the Collection was previously pinned, pin the new Collection or unpin the old one
            if ((_collection != null) && (newCollection != null) && !_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                if (newCollection.isPinnable()) {
                    // replace the old Collection with the new Collection
                    _pinManager.pinCollection(_collectionElement, newCollection);
                } else {
                    // we just became unpinnable so unpin old Collection
                    _pinManager.unpinCollection(_collection);
                }
            }

            if (_collection != null) {
                _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
            }
            _collection = newCollection;
            // Pull-to-refresh scrolling is turned off for search collections.
            _swipeRefreshView.setScrollEnabled(!_collection.isSearch());
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show the splash screen only for Collections that are not distilled
                    if (!_collection.isDistilled()) {
                        showSplashScreen(false);
                    }
                    setContentElement(_collection);
                }
            });
            // Waiting for the ready latch blocks, so it runs on the executor. After the latch
            // opens, it logs timing, refreshes the pill and hides the splash on the activity's UI
            // thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                    }
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));
                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered " + DpsLog.getName(_collection) +
                                PerformanceLogger.ENTITY_ID + _collection.getEntityId());
                    }
                    updateUpdatePill();
                    _context.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        }
                    });
                }
            });
            // Sets the flag before queuing because the runnable consumes it. Callers pass false
            // when they deal with the new collection themselves.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean needsUpdatePill() {
        // An update that is ready still shows no pill while the swipe-refresh UI is visible.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // The pill counts an update from the base controller or the collection element's own
        // canUpdate.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // Sets the flag before queuing the update runnable, so that the runnable swaps to the
        // element's new content after the base class has handled the tap.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);
        super.onUpdatePillTapped(pill);
        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    protected DynamicSizedImageHref getBackgroundUrl() {
        return _collection.getDynamicThumbnailHref();
    }

    /**
     * Accepts the call and does nothing.
     */
    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        // BrowseViewController does not support ContentLifecycles
    }

    @Override
    boolean hasFinishedDownloading() {
        // A null list (no layout pass yet) counts as not finished; only a list that was created
        // and then emptied counts as finished.
        return (_pendingCardViewThumbnails != null) && _pendingCardViewThumbnails.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        // Loaded means a matrix was applied and the browse view has an adapter.
        return (_cardMatrix != null) && (_browseView.getAdapter() != null);
    }

    @Override
    void setPreventContentLoading(final boolean preventContentLoading) {
        // The old value is read before super changes it, so only a change from true to false
        // replays a deferred matrix. Example: a matrix arrives while loading is prevented, so
        // _needsToSetMatrix becomes true; a later call with false runs the runnable on the calling
        // thread, which must then be the main thread.
        boolean previousPreventNewDownloads = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);
        if (_needsToSetMatrix && previousPreventNewDownloads && !preventContentLoading) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    private void cardMatrixReady(final CardMatrix matrix) {
        // Builds views, so any thread other than the main one is rejected.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }
        // A null matrix, or the instance already applied, leaves the adapter as it is.
        if ((matrix != null) && (matrix != _cardMatrix)) {
            _cardMatrix = matrix;
            DpsLog.d(DpsLogCategory.ACTIVITY, "CardMatrix is ready. Setting up BrowseView for Collection %s@%s",
                    _collection.getClass().getSimpleName(), Integer.toHexString(_collection.hashCode()));
            CardAdapter cardAdapter = new CardAdapter(matrix, _context, _collectionElement, _collection, _threadUtils);
            _browseView.setAdapter(cardAdapter);

            // With zero cards, no CardView is laid out that could finish a thumbnail. The empty
            // list marks downloads as done at once and also makes
            // onLayoutManagerLayoutChildrenFinished skip its tracking.
            if (_cardMatrix.getCount() == 0) {
                // for empty matrices we can consider ourselves "done downloading".
                _pendingCardViewThumbnails = new ArrayList<>();
                checkIfDoneDownloadingInitialCardViews();
            }

            Layout layout = _collection.getLayout();
            _containerView.setBackgroundColor(layout.getBackgroundColor());

            // A background image is loaded only when the layout asks for one and the collection
            // has a background href.
            if (layout.useBackgroundImage() && (_collection.getBackgroundHref() != null)) {
                try {
                    // Builds a URL sized to the maximum dimensions, scaled by the device
                    // image-size percent, and compares it with the URL of the full background
                    // href. If both strings are equal, finalOriginalUrl is null, so DpsGlideUrl
                    // receives no separate original.
                    final String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                            _collection.getDynamicBackgroundHref().getHrefForSize(_maxDimension.width, _maxDimension.height, _deviceUtils.getImageSizePercent()));
                    DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, downSampledUrl);
                    String checkForDefault = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getBackgroundHref());
                    final String finalOriginalUrl = (checkForDefault.equals(downSampledUrl)) ? null : checkForDefault;

                    _backgroundImage.setVisibility(View.VISIBLE);

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = _context.getActivity();
                            // Glide rejects a load for a destroyed activity, so the load is
                            // skipped when the activity is gone by the time this runs.
                            if (!activity.isDestroyed()) {
                                // The image is center-cropped, cross-faded in, and cached on disk
                                // in its source form.
                                Glide.with(activity).load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, finalOriginalUrl)).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_backgroundImage);
                            }
                        }
                    });
                } catch (IOException e) {
                    // Only the failure to build a delivery URL is caught here; the loading steps
                    // after this still run.
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
                }
            }
            // Reported once the adapter is set, whether or not the background image loaded.
            onFinishedLoading();
        }
    }

    /**
     * Blocks on operations, so calls from the main thread are rejected. A shell collection is
     * first refreshed, or checked for an update, and a failure ends the call. Next it swaps to the
     * element's current content. When the instance is unchanged, it checks for an update and then
     * shows either the paywall or the matrix.
     */
    private void updateCollection(boolean triggerUpdate) {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        // With no collection yet, the flag is set again so that a later distance change retries.
        if (_collection != null) {
            if (_collection.isShell()) {
                final UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                Operation op;
                // Uses an update check when automatic update is forced or should be tried, and a
                // plain refresh otherwise.
                if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate()) {
                    op = unversionedReference.checkForUpdate();
                } else {
                    op = _collection.refresh();
                }
                try {
                    final Operation operation = op;
                    // The operation is handed to the splash screen on the UI thread, while this
                    // thread waits for it to finish.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(operation, null);
                        }
                    });
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }
                // An operation that did not complete sets the flag again so the next trigger
                // retries, except for a ModelObjectException, which leaves it false. Example: an
                // interrupted wait leaves the state incomplete and sets the flag to true.
                if (!op.getState().equals(OperationState.COMPLETED)) {
                        _needsCollectionUpdate.set(op.getThrowable() instanceof ModelObjectException ? false : true);
                    return;
                } else {
                    _justRefreshedCollection.set(true);
                }
            }

            // False means the content element is the instance already shown, which leads into the
            // pill, update-check and display steps.
            if (!swapCollection((FilteredCollection)_collectionElement.getContentElement(), triggerUpdate)) {
                updateUpdatePill();
                // Skips the check right after a completed shell refresh and clears the marker in
                // the same step.
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // Parsed as (try auto-update and online) or force auto-update, so a forced
                    // update is checked even while offline.
                    if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline() || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        try {
                            final EntityUpdateCheckOperation<?> update = _collectionElement.getUnversionedReference().checkForUpdate();
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation(update, null);
                                }
                            });
                            update.waitForCompletion();
                            // A failed check stops here only in forced mode, after setting the
                            // flag for a retry. Otherwise the current collection is still shown.
                            if (!update.getState().equals(OperationState.COMPLETED)) {
                                if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                    _needsCollectionUpdate.set(true);
                                    return;
                                }
                            } else {
                                // Swaps to the updated content without queuing another update; the
                                // display step below then uses the new collection.
                                swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
                            }
                        } catch (Exception e) {
                            // Any failure is logged as a warning and the current collection is
                            // still displayed.
                            DpsLog.w(DpsLogCategory.NETWORK, e, "Problem checking for updates to Collection");
                        }
                    } else {
                        if (triggerUpdate) {
                            if (!_justRefreshedCollection.getAndSet(false)) {
                                // Starts a check without waiting for it; its result arrives
                                // through the reference's change signal.
                                _collectionElement.getUnversionedReference().checkForUpdate();
                            }
                        }
                    }
                }
                // A collection that is not visible gets the paywall instead of its cards; both are
                // posted to the UI thread.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaywall();
                        }
                    });
                } else {
                    _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
                }
            }
        } else {
            _needsCollectionUpdate.set(true);
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // Example: a phone in landscape with TalkBack off gets a top margin of status bar plus
        // action bar, a bottom margin of 0, and a right margin equal to the navigation bar width.
        // Portrait or tablet moves the nav bar margin to the bottom; TalkBack on leaves both at 0.
        int topMargin = _deviceUtils.getStatusBarHeight() + _deviceUtils.getActionBarHeight(_context.getActivity());

        int bottomMargin = 0;
        int rightMargin = 0;
        if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || MainApplication.isTablet()) {
            if (!_deviceUtils.isTalkbackEnabled()) {
                bottomMargin = _deviceUtils.getSoftNavigationBarHeight();
            }
        } else {
            if (!_deviceUtils.isTalkbackEnabled()) {
                rightMargin = _deviceUtils.getSoftNavigationBarWidth();
            }
        }

        // The layout params are written only when a margin has changed; the cached fields are
        // updated in the same step.
        if ((topMargin != _topMargin) || (bottomMargin != _bottomMargin) || (rightMargin != _rightMargin)) {
            // Assumes the browse view's parent is a SwipeRefreshLayout whose params are
            // FrameLayout params.
            SwipeRefreshLayout layout = (SwipeRefreshLayout)_browseView.getParent();
            FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightMargin = rightMargin;
            browseParams.topMargin = topMargin;
            browseParams.bottomMargin = bottomMargin;
            browseParams.rightMargin = rightMargin;
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distance, visibleToUser);
        boolean needsUpdate = false;
        // Reacts only while this controller's activity is the current one. The old distance is
        // still in the field, so the comparisons see the transition. Example: 1 to 0 focuses and
        // schedules an update check, 0 to 2 unfocuses, and 2 to 1 only stores the new value.
        if ((_context.getActivity() == MainApplication.getCurrentActivity()) && (_distanceFromFocusElement != distance) && (distance == 0)) {
            needsUpdate = true;
            onFocusFromLateralStackNavigation();
        } else if ((_context.getActivity() == MainApplication.getCurrentActivity()) && (_distanceFromFocusElement != distance) && (_distanceFromFocusElement == 0)) {
            onUnfocus();
        }
        // Stored before the check is queued, so the queued work sees the new distance.
        _distanceFromFocusElement = distance;
        if (needsUpdate) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }
        // Retries an update left pending by a failure or a missing collection whenever the
        // distance is set.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    @Override
    public void unloadController() {
        // Removes every handler the constructor added and releases this controller's purge blocker
        // on the shown collection.
        super.unloadController();
        _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }
        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }
    }

    private void onFocusFromBottomActivity() {
        // On creation the constructor has already queued the first update, so this only applies
        // focus.
        onFocus();
    }

    private void onFocusFromTopActivity() {
        // Returning from a top activity may find the reference pointing at a newer collection, so
        // that collection is swapped in before focus is applied and the update check runs.
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocusFromLateralStackNavigation() {
        // Same sequence as returning from a top activity, triggered by a sideways move to this
        // element.
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocus() {
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onFocus();
        // Analytics blocks on the ready latch, so it runs on the executor.
        _executor.execute(_trackAnalyticsRunnable);
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onUnfocus();
    }

    private void swapCollectionIfReferenceIsOutdated() {
        // Compares the reference's current object with the shown collection by identity.
        FilteredCollection currentCollection = (FilteredCollection) _collectionElement.getUnversionedReference().getCurrent();
        // Swap when the reference's current object differs from the shown Collection.
        if (currentCollection != _collection) {
            if (swapCollection(currentCollection, false)) {
                // The swap does not queue an update, so the matrix of the new collection is posted
                // to the UI thread here.
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        }
    }

    // Tracks the initially laid out CardViews until their thumbnails are done.
    public void onLayoutManagerLayoutChildrenFinished() {
        // Reads layout children and the shared list, so only the main thread may call it.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }
        // Runs once: the first layout pass creates the list, and later passes, or an empty matrix
        // that created the list already, skip it.
        if (_pendingCardViewThumbnails == null) {
            int childCount = _layoutManager.getChildCount();
            _pendingCardViewThumbnails = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewThumbnails.add(cardView);
                    // The callback removes the card and checks under the controller's lock, the
                    // same lock checkIfDoneDownloadingInitialCardViews takes.
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onThumbnailDone() {
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewThumbnails.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });
                    // A thumbnail that finished before the listener was attached would never call
                    // back, so that card is removed right away.
                    if (cardView.isThumbnailDone()) {
                        synchronized (this) {
                            _pendingCardViewThumbnails.remove(cardView);
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                }
            }
            // Covers a pass with no CardView children: the list is empty, so downloads count as
            // finished.
            checkIfDoneDownloadingInitialCardViews();
        }
    }

    /**
     * Synchronized on the controller, like the thumbnail callbacks, so a removal and the emptiness
     * check are never interleaved.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if ((_pendingCardViewThumbnails != null) && _pendingCardViewThumbnails.isEmpty()) {
            onFinishedDownloading();
        }
    }

}
