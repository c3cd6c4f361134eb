/*
 * Shows one fixed-layout article as a set of positioned tiles inside a ScrollView2D, where each
 * tile has an asset view and stacked overlay views. The memory and lifecycle system calls
 * updateWindowSize, addMemoryEstimate and setContentLifecycle with abstract window locations;
 * getTileIndex maps each location to a tile index around the focus tile. The tile is then created,
 * moved through IN_VIEW/NEAR/FAR, or unloaded. Scroll callbacks write an ArticleScrollPosition
 * into the collection element, and the change signal from that element drives immediate
 * visibility, lifecycle invalidation and re-scrolling. Tile and overlay state is shared through
 * _tileStatus, _assetViews and the ref-counted _overlayViews. updateWindowSize must run before any
 * location call, because getTileIndex reads _windowSize.
 */
package com.quaroria.jones.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.LayoutType;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.ContentFactory;
import com.quaroria.jones.content.ContentReadyHandler;
import com.quaroria.jones.content.CrossfadeView;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.content.OnImmediateScreenChangeListener;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.IOverlayDataStore;
import com.quaroria.jones.content.overlays.IOverlayView;
import com.quaroria.jones.content.overlays.OverlayFactory;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ArticleScrollPosition;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Also acts as the scroll listener for its own scroll view, and as the data store handed to every
 * overlay it creates.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * The injected fields are filled by the application graph inside the constructor, before the
     * constructor first reads them.
     */
    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;

    /**
     * Created once in initContentViews and returned by getView; tile and overlay views are added
     * to it and removed from it.
     */
    private ScrollView2D _scrollView = null;

    /**
     * Maps a tile to its asset view. A tile whose factory returned null still gets an entry with a
     * null value, so containsKey means "tile created", not "view exists".
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<Tile, CrossfadeView>();
    /**
     * Overlays linked from several tiles share one entry. The entry's refCount counts the tiles
     * holding the overlay, and the view is removed only when that count drops below 1.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();
    /**
     * Holds at most one ready handler per tile. A handler is created the first time the tile gets
     * a lifecycle state, and it is disabled and removed when the tile exits far.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
    /**
     * Tiles whose content was reported ready and had this controller's visibility blocker removed;
     * it makes showContent and hideContent idempotent.
     */
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();

    /**
     * Indexed by tile.index, with one helper per tile; it records whether the tile's views
     * currently exist.
     */
    private final FixedLayoutTileHelper[] _tileStatus;
    /**
     * Tile indices in the visible window at the last scroll-position change. It is diffed against
     * the new window to find the tiles that left the screen.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    /**
     * 0 means this is the focused article. MAX_VALUE is the starting value, and unloadController
     * sets it back to MAX_VALUE.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    /**
     * Null until the first updateWindowSize call, which getTileIndex and setContentLifecycle
     * depend on.
     */
    private WindowSize _windowSize = null;
    /**
     * Inclusive [first, last] range of tile indices allowed to stay loaded, written by the
     * WindowSize unconsume calls. It stays {-1, -1} until updateWindowSize runs.
     */
    private final int[] _windowTileRange = new int[]{-1, -1};
    /**
     * Data that overlays store through IOverlayDataStore; it is dropped whenever the article loses
     * focus.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;
    /**
     * Read once from preferences. When true, the content is scaled to fit the width only and page
     * snapping is turned off.
     */
    private final boolean _fillScreen;
    /**
     * Starts as the NULL dimension, so the first real setMaxDimensions call always counts as a
     * change unless it equals NULL.
     */
    private Dimension _maxDimension = Dimension.NULL;
    /**
     * Scale applied when tile and overlay content is created; setMaxDimensions recomputes it.
     */
    private float _anchorScale = 1.0f;

    /**
     * Per lifecycle pass, the overlays that already received a state call. Linked overlays reached
     * from several tiles are therefore handled only once per pass; the set is cleared in
     * onLifecycleUpdateStarting.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Per lifecycle pass, the overlays already counted by addMemoryEstimate, so shared overlays
     * are estimated only once.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;
    
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;

    /**
     * Kept in a field so unloadController can remove exactly the instance that was added.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;
    
    @SuppressWarnings("unchecked")
    public FixedLayoutArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusArticle,
            boolean visibleToUser, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        // Java requires super to run first, so the null checks below come after the base class has
        // already received the context.
        super(context, signalFactory);
        
        if (collectionElement == null || context == null) {
            throw new IllegalArgumentException("collectionElement and Context must not be null");
        }
        
        ContentElement<?> content = collectionElement.getContentElement();
        // Only article elements are accepted, because tiles, layout policy and dimensions all come
        // from the Article.
        if (!(content instanceof Article)) {
            throw new IllegalArgumentException("collectionElement must represent an Article");
        }

        // Injection must happen before _preferencesService is read and before initContentViews
        // uses _viewFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = (Article) content;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        // Assumes the tile indices run from 0 to n-1 with one tile each, so every slot of the
        // array is filled.
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];

        for (Tile tile : _article.getTiles()) {
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }

        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = (_article.getLayoutPolicy() == LayoutType.HORIZONTAL);

        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        // Defaults to false when the preference has not been set.
        _fillScreen = _preferencesService.getBoolean("EnableArticleFillScreen", false);
        _previouslyLoadedOverlays = new HashSet<Overlay>();
        _previouslyEstimatedOverlays = new HashSet<Overlay>();

        initContentViews();

        // _positionChangedHandler is a field initializer, so it has already been assigned when the
        // constructor body reaches this registration.
        _collectionElement.getChangedSignal().add(_positionChangedHandler);

        // Catch collection frag resumes
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void aVoid) {
                // Resuming the collection fragment repeats the view analytics, but only for the
                // focused article.
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

        // Initial setup for this controller
        if (_distanceFromFocusArticle == 0) {
            // An article that starts focused tracks its open and view events right away.
            onFocus();
        }
    }

    //==============================================================================================
    // Layout and Behavior
    //==============================================================================================

    private void initContentViews() {
        // Registering this controller as listener routes scroll movement into onScrollChanged.
        _scrollView = _viewFactory.createScrollView(_context.getActivity());
        _scrollView.addScrollListener(this);

        Collection collection = _collectionElement.getCollection();
        // Without a collection, the scroll view keeps its own default horizontal navigation
        // setting.
        if(collection != null) {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }
    }

    /**
     * Casts the collection element's stored position to ArticleScrollPosition and falls back to
     * BEGINNING when none is stored, so callers never receive null.
     */
    private ArticleScrollPosition getScrollPosition() {
        ArticleScrollPosition pos = (ArticleScrollPosition) _collectionElement.getScrollPosition();
        if (pos == null) {
            // Return the beginning of the article
            pos = ArticleScrollPosition.BEGINNING;
        }
        return pos;
    }

    /**
     * Recomputes the anchor scale and then reapplies the scroll setup, scroll position and focus
     * state in that order. Example: for a 1024x768 viewport and a 768x1024 article, the width
     * scale is 1.333 and the height scale is 0.75. Fit mode takes the minimum, 0.75, so the whole
     * page shows; fill-screen mode takes 1.333 and the page scrolls vertically past the viewport.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // The superclass is updated even when this early return skips the recalculation for a null
        // or unchanged dimension.
        if (maxDimensions == null || (_maxDimension != null && _maxDimension.equals(maxDimensions))) {
            return;
        }
        _maxDimension = maxDimensions;

        Dimension articleDimensions = _article.getDimensions();
        if (_fillScreen) {
            // This is float division, so an article width of 0 gives an infinite scale instead of
            // an exception.
            _anchorScale = ((float) _maxDimension.width) / articleDimensions.width;
        }
        else {
            float widthScale = ((float) _maxDimension.width) / articleDimensions.width;
            float heightScale = ((float) _maxDimension.height) / articleDimensions.height;
            _anchorScale = Math.min(widthScale, heightScale);
        }

        setScrollDimensionsAndScrollBehavior(_anchorScale);

        scrollToCurrentPosition();

        // Passing forceUpdate true makes the visibility pass run again against the new layout,
        // even if focus and visibility did not change.
        setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
    }

    @Override
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
    }
    
    /**
     * Decides focus transitions by comparing the old fields with the new arguments. Example: going
     * from distance 0 and visible to distance 1 runs only onUnfocus; going from 1 to 0 runs
     * onFocus and sends onFocus to every loaded asset and overlay. Becoming visible at a nonzero
     * distance also runs the focus branch. A forced call with unchanged values runs neither
     * branch.
     */
    private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser, boolean forceUpdate) {
        
        if (distanceFromFocusArticle != _distanceFromFocusArticle || _visibleToUser != visibleToUser || forceUpdate) {
            // _visibleToUser still holds the old value here, because it is only updated later in
            // setImmediateVisibility.
            if ((_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0)
                    || (_visibleToUser && !visibleToUser)) {
                // Transitioning to unfocused
                onUnfocus();
            }

            if ((_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0)
                    || (!_visibleToUser && visibleToUser)) {
                // Transitioning to focused
                onFocus();

                for (FixedLayoutTileHelper status : _tileStatus) {
                    IContent content = _assetViews.get(status.tile);
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }

                    for (Overlay overlay : status.tile.overlays) {
                        OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                        if (overlayViewRef != null && overlayViewRef.content != null) {
                            overlayViewRef.content.getLifecycleDelegate().onFocus();
                        }
                    }

                }

            }

            // The new distance is stored only after both transition checks, because both checks
            // compare the stored value against the argument.
            _distanceFromFocusArticle = distanceFromFocusArticle;
        }

        // Runs on every call; setImmediateVisibility itself skips the work unless visibility
        // changed or forceUpdate is set.
        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override 
    public void setFragmentAdded(boolean isFragmentAdded) {
        // _isFragmentAdded still holds the previous value here, because super.setFragmentAdded
        // runs only at the end.
        if (_isFragmentAdded != isFragmentAdded) {
            if (!isFragmentAdded && _distanceFromFocusArticle == 0&& _visibleToUser) {
                // If the frag was previously added, transitioning fragment to not added
                // implies unfocus.
                onUnfocus();
            }
        }

        super.setFragmentAdded(isFragmentAdded);
    }

    /**
     * Only records analytics; passing focus to the content is done by the callers that switch
     * focus.
     */
    private void onFocus() {
        CollectionElement parentCE = _context.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _context);
        }
        
        _articleEvents.trackView(_collectionElement);
    }

    /**
     * Sends onUnfocus to every loaded asset and overlay. An overlay shared by several tiles
     * receives it once per tile that references it. Stored overlay data is then cleared and the
     * element is persisted in the background.
     */
    private void onUnfocus() {
        for (FixedLayoutTileHelper status : _tileStatus) {
            IContent content = _assetViews.get(status.tile);
            if (content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }

            for (Overlay overlay : status.tile.overlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    overlayViewRef.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }

        _overlayDataStore.clear();
        _collectionElement.backgroundPersist();
    }

    //==============================================================================================
    // Lifecycle and Visibility
    //==============================================================================================

    @Override
    public void onLifecycleUpdateStarting() {
        // Starts a new lifecycle pass, so each overlay may again receive one state call and one
        // memory estimate.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    /**
     * Lets the WindowSize shrink its area around the focus tile. Tile indices are clamped to 0 and
     * tile count minus 1, and the result goes into _windowTileRange. Example: with the range [2,
     * 5], a loaded tile 7 is unloaded while loaded tiles 3 and 4 stay.
     */
    @Override
    public void updateWindowSize(WindowSize maxSize) {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();
        int minIndex = 0;
        int maxIndex = _tileStatus.length - 1;

        // Beware, "horizontal" does not imply left <-> right scrolling, its "side to side", columnar
        // sliced layout
        if (_articleIsHorizontal) {
            maxSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, minIndex, maxIndex);
        }
        else {
            maxSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, minIndex, maxIndex);
        }

        _windowSize = maxSize;

        for (FixedLayoutTileHelper status : _tileStatus) {
            // Tiles in the NONE state are already unloaded, so only fully loaded tiles are checked
            // against the range.
            switch (status.getLoadState()) {
                case NONE:
                    break;
                case TILE_ASSETS_AND_OVERLAYS:
                    // Unload active content outside of the max window
                    if (status.tile.index < _windowTileRange[0] || status.tile.index > _windowTileRange[1]) {
                        setTileExitFar(status);
                    }
            }
        }
    }

    /**
     * Returns true for a location that maps to no tile, so such locations never block the caller.
     * The tile is created first so its content can be measured. If the asset does not fit, its
     * entry is removed again and false is returned.
     */
    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        int tileIndex = getTileIndex(location);
        if (tileIndex < 0 || tileIndex >= _tileStatus.length) {
            return true;
        }

        Tile tile = _tileStatus[tileIndex].tile;
        IContentLifecycle.LifecycleState state = location.getLifecycleState();

        // Create tile as we will be needing it momentarily
        createAndPlaceTile(_tileStatus[tileIndex]);

        // Attempt to add tile base content
        IContent content = _assetViews.get(tile);
        if (content != null && !_memoryManager.addContent(content, location, state)) {
            _memoryManager.removeContent(content, location, state);
            return false;
        }

        // Attempt to add tile overlay content
        boolean addedAllOverlays = true;
        List<Overlay> estimatedOverlays = new ArrayList<Overlay>();
        for (Overlay overlay : tile.overlays) {
            // Overlays already counted in this pass, for example ones linked from a neighbouring
            // tile, are skipped so their memory is not counted twice.
            if (_previouslyEstimatedOverlays.contains(overlay)) {
                continue;
            }

            estimatedOverlays.add(overlay);
            
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && overlayViewRef.content != null) {
                if (!_memoryManager.addContent(overlayViewRef.content, location, state)) {
                    addedAllOverlays = false;
                    break;
                }
            }
        }
        // On failure, every overlay collected in this call is removed again, including the one
        // that failed. They are not recorded as estimated, so a later attempt counts them again.
        if (!addedAllOverlays) {
            for (Overlay overlay : estimatedOverlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    _memoryManager.removeContent(overlayViewRef.content, location, state);
                }
            }
            return false;
        }
        // Overlays are marked as estimated only after all of them fit.
        for (Overlay overlay : estimatedOverlays) {
            _previouslyEstimatedOverlays.add(overlay);
        }

        return true;
    }

    /**
     * Turns a window location and requested state into a tile state change. Locations that map to
     * no tile (-1) or to an index past the tiles are only logged.
     */
    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        int focusIndex = getScrollPosition().getFocusIndex();
        int tileIndex = getTileIndex(location);
        WindowLocation centerLocation = _windowSize.getCenterLocation();

        if (tileIndex == -1) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    focusIndex, location, lifecycleState, centerLocation);
        }
        else if (tileIndex < 0 || tileIndex >= _tileStatus.length) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    tileIndex, focusIndex, location, lifecycleState, centerLocation);
        }
        else {
            
            // Tiles inside the visible range of a focused smooth scrolling article are treated as in view
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 &&
                    tileIndex >= getScrollPosition().getFirstIndex() && tileIndex <= getScrollPosition().getLastIndex()) {
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", tileIndex);
                lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            else if (location == WindowLocation.IN_VIEW) {
                lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            
            setTileLifecycleState(_tileStatus[tileIndex], lifecycleState, location);
        }
    }

    /**
     * Maps a location to a tile index by its distance from the window's center location. Example:
     * in a horizontal layout with focus 4, a center distance of 1 and a location distance of 3,
     * the result is tile 6. Locations across the layout's axis give -1, except that in a vertical
     * layout the center location itself maps to the focus tile. _windowSize must already be set.
     */
    private int getTileIndex(WindowLocation location) {
        int tileIndex = -1;
        int focusIndex = getScrollPosition().getFocusIndex();
        WindowLocation centerLocation = _windowSize.getCenterLocation();

        // Beware, "horizontal" does not imply left <-> right scrolling, its "side to side",
        // columnar sliced layout
        switch (location) {
            case IN_VIEW:
                tileIndex = focusIndex;
                break;

            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal) {
                    int distanceAway = location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
                    tileIndex = focusIndex + distanceAway;
                }
                else if (_windowSize.getCenterLocation() == location) {
                    tileIndex = focusIndex;
                }
                break;

            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                if (!_articleIsHorizontal) {
                    int distanceAway = location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
                    tileIndex = focusIndex + distanceAway;
                }
                break;

            default:
                throw new IllegalArgumentException("Unhandled window location " + location);
        }

        return tileIndex;
    }

    /**
     * Sets lifecycle state for a current loaded tile where the lifecycle state is derived from
     * the corresponding tile location.
     */
    private void setTileLifecycleState(FixedLayoutTileHelper status, IContentLifecycle.LifecycleState lifecycleState, WindowLocation location) {
        // The loading states create the tile's views first so the lifecycle calls have content to
        // act on. OUTSIDE and EXIT_FAR unload the tile, and any other state leaves it unchanged.
        switch (lifecycleState) {

            case IN_VIEW:
                createAndPlaceTile(status);
                setTileInView(status);
                break;

            case NEAR:
                createAndPlaceTile(status);
                setTileNear(status, location);
                break;

            case FAR:
                createAndPlaceTile(status);
                setTileFar(status, location);
                break;

            case OUTSIDE:
            case EXIT_FAR:
                setTileExitFar(status);
                break;

        }
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, false);
    }

    /**
     * Covers only the tiles from the first to the last visible index, capped at the tile count.
     * Entering tiles are created if needed before they are told they are on screen. Leaving tiles
     * are told only when they are loaded, so unloaded tiles get no calls.
     */
    private void setImmediateVisibility(boolean visibleToUser, boolean forceUpdate) {
        if(_visibleToUser != visibleToUser || forceUpdate) {
            _visibleToUser = visibleToUser;

            ArticleScrollPosition scrollPosition = getScrollPosition();
            int firstTileIndex = scrollPosition.getFirstIndex();
            int lastTileIndex = scrollPosition.getLastIndex();

            if(_visibleToUser) {
                // Visible
                for(int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    if(_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[i]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            }
            else {
                // Not visible
                for(int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    if(_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    /**
     * Tears the article down. It persists state first, then unhooks both signals so no callbacks
     * arrive during teardown. Next it disables the window locations and drops focus and
     * visibility, which sends onUnfocus while the views still exist. Only then are all tiles
     * unloaded and the scale reset.
     */
    @Override
    public void unloadController() {
        _collectionElement.backgroundPersist();

        // Unregister from signals
        _collectionElement.getChangedSignal().remove(_positionChangedHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);

        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);

        unloadAndRemoveAllTiles();
        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        // _scrollView is never null after construction, but the check keeps this public call from
        // failing.
        if(_scrollView != null) {
            _scrollView.setScaleToDefault();
        }
    }

    //==============================================================================================
    // Smoothscrolling
    //==============================================================================================

    private void setScrollDimensionsAndScrollBehavior(float scale) {
        Dimension articleDimensions = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();

        // The chunk count on each axis is the full content length divided by the article length on
        // that axis, capped at the tile count on the scrolling axis and at 1 on the other.
        int fullWidth, fullHeight;
        int maxVerticalChunkCount, maxHorizontalChunkCount;

        if (_articleIsHorizontal) {
            // Width is scrollable in a horizontal layout.
            fullWidth = (tiles.isEmpty()) ? 0 : tiles.get(tiles.size() - 1).bounds.right;
            fullHeight = articleDimensions.height;
            maxVerticalChunkCount = 1;
            maxHorizontalChunkCount = _tileStatus.length;
        }
        else {
            fullWidth = articleDimensions.width;
            fullHeight = (tiles.isEmpty()) ? 0 : tiles.get(tiles.size() - 1).bounds.bottom;
            maxVerticalChunkCount = _tileStatus.length;
            maxHorizontalChunkCount = 1;
            // Overscroll is turned off only for vertical layouts; horizontal layouts keep the
            // scroll view's setting.
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        float horizontalChunkCount = Math.min((float) fullWidth / articleDimensions.width, (float) maxHorizontalChunkCount);
        float verticalChunkCount = Math.min((float) fullHeight / articleDimensions.height, (float) maxVerticalChunkCount);
        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Snapping is used only for paged articles in fit mode. It then snaps along the layout's
        // scrolling axis only.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            snappingType = _articleIsHorizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY;
        }
        _scrollView.setDimensionsOfScrollableContent(
            	snappingType,
                articleDimensions.width, horizontalChunkCount,
                articleDimensions.height, verticalChunkCount,
                true);

        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        int scaledWidth = Math.round((float)articleDimensions.width * scale);
        int scaledHeight = Math.round((float)articleDimensions.height * scale);
        FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(relativeParams);
        _scrollView.setScalingFactor(
                scale, scale,
                new Rect(0, 0, _maxDimension.width, _maxDimension.height),
                true
        );

    }

    // Present current article position data given a potentially new set of dimensions.
    private void scrollToCurrentPosition() {
        updateArticlePosition();
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int offset = (scrollPosition == null) ? 0 : scrollPosition.getPixelOffset();
        int offsetX = (_articleIsHorizontal) ? offset : 0;
        int offsetY = (_articleIsHorizontal) ? 0 : offset;
        _scrollView.scrollToScaledPosition(offsetX, offsetY, false, true);
    }

    /**
     * Makes the stored position agree with the article's paging. FORCE_RECALCULATE_PIXELOFFSET
     * derives the offset from the focus page and the fraction through it. Otherwise the focus page
     * is derived from the pixel offset. Any change is written back to the collection element, with
     * this controller as the caller.
     */
    private void updateArticlePosition() {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        ArticleScrollPosition.ScrollPositionOptions options = scrollPosition.getOptions();

        int pageFocusIndex;

        if (options == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
            pageFocusIndex = scrollPosition.getFocusIndex();
            List<Tile> tiles = _article.getTiles();
            // An unknown focus index (-1) or one past the end falls back to the last tile.
            if ((pageFocusIndex == -1) || (pageFocusIndex >= tiles.size())) {
                pageFocusIndex = tiles.size() - 1;
            }
            Rect pageRect = tiles.get(pageFocusIndex).bounds;
            int newPixelOffset;
            ArticleScrollPosition newPosition;
            double fractionThroughPage = scrollPosition.getPageFractionOffset();

            if (_article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
                newPixelOffset = pageRect.left
                        + (int) Math.round(pageRect.width() * fractionThroughPage);
            }
            else {
                newPixelOffset = pageRect.top
                        + (int) Math.round(pageRect.height() * fractionThroughPage);
            }
            // Example: vertical page 2 with top 2048 and height 1024. A fraction of 0.25 gives
            // offset 2304 with first 2, last 3, focus 2. A fraction of 0.75 gives 2816 with focus
            // moved to 3. A fraction of 0 gives 2048 with all indexes at 2.
            if (fractionThroughPage > 0 && fractionThroughPage <= .5) {
                newPosition = new ArticleScrollPosition(newPixelOffset, pageFocusIndex,
                        (pageFocusIndex + 1 < tiles.size()) ? pageFocusIndex + 1
                                : pageFocusIndex,
                        pageFocusIndex);
            }
            else if (fractionThroughPage > .5) {
                newPosition = new ArticleScrollPosition(
                        newPixelOffset,
                        pageFocusIndex,
                        (pageFocusIndex + 1 < tiles.size()) ? pageFocusIndex + 1 : pageFocusIndex,
                        (pageFocusIndex + 1 < tiles.size()) ? pageFocusIndex + 1 : pageFocusIndex);
            }
            else {
                newPosition = new ArticleScrollPosition(newPixelOffset, pageFocusIndex,
                        pageFocusIndex, pageFocusIndex);
            }
            // This flag makes the position handler reset the scale and invalidate the lifecycle
            // windows.
            newPosition.setOptions(ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            _collectionElement.setScrollPosition(newPosition,
                    new NavigationController.ScrollDescriptor(this, false), true);
        }
        else {
            int articleScrollOffset = scrollPosition.getPixelOffset();
            Dimension pageDimensions = _article.getDimensions();
            int pageLength = 0;
            boolean forceUpdate = false;

            if (_articleIsHorizontal) {

                pageLength = pageDimensions.width;
            }
            else {
                pageLength = pageDimensions.height;
            }
            // Example: for a paged article with page length 1024, offset 2500 and stored focus 1,
            // the page 2500/1024 = 2 does not match. The offset snaps down to 2048 and the update
            // is forced.
            if (!_articleIsSmoothscrolling && articleScrollOffset / pageLength != scrollPosition.getFocusIndex()) {
                articleScrollOffset = (articleScrollOffset / pageLength) * pageLength;
                forceUpdate = true;
            }

            pageFocusIndex = articleScrollOffset / pageLength;
            // For smooth scrolling the focus rounds to the nearer page. Example: offset 2600
            // leaves 552 past page 2, which is more than 512, so the focus becomes page 3.
            if (_articleIsSmoothscrolling && (articleScrollOffset % pageLength > (pageLength / 2))) {
                pageFocusIndex++;
            }
            pageFocusIndex = Math.min(pageFocusIndex, _article.getTiles().size() - 1);

            if (scrollPosition.getFocusIndex() != pageFocusIndex || forceUpdate) {
                // The visible range is only widened to include the new focus page, never narrowed.
                _collectionElement.setScrollPosition(new ArticleScrollPosition(articleScrollOffset,
                        Math.min(scrollPosition.getFirstIndex(), pageFocusIndex),
                        Math.max(scrollPosition.getLastIndex(), pageFocusIndex),
                        pageFocusIndex), new NavigationController.ScrollDescriptor(this, false),
                        false);
            }
        }
    }


    //==============================================================================================
    // Scroll Callbacks
    //==============================================================================================

	@Override
	public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        // Beware: l,t are mislabeled and are more appropriately worded x,y.
		final int unscaledScrollPosition;
		int firstTileIndex;
		int lastTileIndex;

        // Get scroll position and first/last tile index
		if (_articleIsHorizontal) {
			unscaledScrollPosition = l;
			firstTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
			lastTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		}
		else {
			unscaledScrollPosition = t;
			firstTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
			lastTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
		}

		ArticleScrollPosition position = getScrollPosition();
		int focusIndex = position.getFocusIndex();
		
		// The focus moves only when the viewport has moved fully past it. Example: with focus 3,
		// visible tiles 4..5 give focus 4 and visible tiles 1..2 give focus 2. Visible tiles 2..4
		// straddle page 3, so the focus stays 3.
		if (firstTileIndex >= focusIndex && lastTileIndex > focusIndex) {
			focusIndex = firstTileIndex;
		}
		else if (firstTileIndex < focusIndex && lastTileIndex <= focusIndex) {
			focusIndex = lastTileIndex;
		}
		
        // This controller is passed as the caller, so the position handler does not scroll the
        // view back while the user drags it.
        _collectionElement.setScrollPosition(new ArticleScrollPosition(unscaledScrollPosition, firstTileIndex, lastTileIndex, focusIndex),
                new NavigationController.ScrollDescriptor(this, false), false);
	}

	@Override
	public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y) {
        // Only vertical movement is tracked as an article scroll.
        if ((y == ScrollView2D.Direction.UP) || (y == ScrollView2D.Direction.DOWN)) {
        	_articleEvents.trackScroll(_collectionElement);
        }
	}
	
    /**
     * Compares the new visible window with _lastVisibleWindowSet. Example: going from {2, 3} to
     * 3..4 makes tile 4 enter and be created if needed, and makes tile 2 exit if it is loaded.
     * Tile 3 stays as it is. Tiles also in the old range are recorded but get no enter call.
     */
    @SuppressWarnings("unchecked")
    private void handleImmediateVisibilityChange(ArticleScrollPosition oldPosition, ArticleScrollPosition newPosition) {
        // The set is cloned before it is cleared below, so the tiles left in the clone after the
        // loop are those that left the window.
        Set<Integer> assetsNoLongerInView = (HashSet<Integer>) _lastVisibleWindowSet.clone();
        Range<Integer> oldVisibleRange = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());

        _lastVisibleWindowSet.clear();
        for (int i = newPosition.getFirstIndex(); i <= newPosition.getLastIndex(); ++i) {
            assetsNoLongerInView.remove(i);
            _lastVisibleWindowSet.add(i);

            if (oldVisibleRange.contains(i)) {
                continue;
            }

            Tile tile = _tileStatus[i].tile;
            if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                createAndPlaceTile(_tileStatus[i]);
            }
            tileImmediateScreenEnter(tile);
        }
        
        for (Integer assetIndex : assetsNoLongerInView) {
            Tile tile = _tileStatus[assetIndex.intValue()].tile;
            if (_tileStatus[assetIndex.intValue()].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                tileImmediateScreenExit(tile);
            }
        }
    }

    //==============================================================================================
    // Load/Unload Tiles
    //==============================================================================================

    private void createAndPlaceTileOverlays(Tile tile) {
    	// Overlays are walked from last to first. Each new view is inserted at the index of the
    	// one placed before it, which pushes the earlier overlay below it. The first overlay
    	// therefore ends up lowest and the last topmost, all above the tile asset at index 0. A
    	// failed overlay returns -1 and leaves lastZ unchanged.
    	int lastZ = -1;
    	for (int i  = tile.overlays.size() - 1; i >= 0; i--) {
    		Overlay overlay = tile.overlays.get(i);
    		int overlayZ = createAndPlaceOverlay(overlay, lastZ);
    		
    		if (overlayZ != -1) {
    			lastZ = overlayZ;
    		}
    	}
    }

    /**
     * Safe to call repeatedly: views are created only from the NONE state, and the tile is then
     * marked fully loaded.
     */
    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        switch (status.getLoadState()) {
            case NONE:
                createAndPlaceTileAsset(_article, status, true);

                createAndPlaceTileOverlays(status.tile);

                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;

            case TILE_ASSETS_AND_OVERLAYS:
                break;
        }
    }

    /**
     * Sends onInView to the asset and overlays, then makes sure the tile has a ready handler so it
     * is shown once its content is ready.
     */
    private void setTileInView(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.index, status.tile.content.uri);

        // Set tile asset to appropriate state
        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onInView();
        }

        // Set tile overlays to appropriate state
        for (Overlay overlay : status.tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            // Do not call onInView twice.
            if (_previouslyLoadedOverlays.contains(overlay) && overlayViewRef != null && overlayViewRef.content != null
                    && overlayViewRef.content.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                continue;
            }

            if (overlayViewRef != null && overlayViewRef.content != null) {
                overlayViewRef.content.getLifecycleDelegate().onInView();
            }
            _previouslyLoadedOverlays.add(overlay);
        }

        registerReadyListeners(status.tile);
    }

    /**
     * An overlay receives onNear only once per pass. A shared overlay therefore keeps whichever
     * state the first tile gave it in that pass.
     */
    private void setTileNear(FixedLayoutTileHelper status, WindowLocation location) {
        int subPriority = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, subPriority);

        // Tile asset
        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onNear(subPriority, location);
        }

        // Overlays
        for (Overlay overlay : status.tile.overlays) {

            if (!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null) {
                    overlayViewRef.content.getLifecycleDelegate().onNear(subPriority, location);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }

        registerReadyListeners(status.tile);
    }

    /**
     * Same as setTileNear but sends onFar, with the same once-per-pass rule for overlays.
     */
    private void setTileFar(FixedLayoutTileHelper status, WindowLocation location) {
        int subPriority = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, subPriority);

        // Tile asset
        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onFar(subPriority, location);
        }

        // Overlays
        for (Overlay overlay : status.tile.overlays) {

            if (!_previouslyLoadedOverlays.contains(overlay)) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null) {
                    overlayViewRef.content.getLifecycleDelegate().onFar(subPriority, location);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }

        registerReadyListeners(status.tile);
    }

    /**
     * Does nothing unless the tile has an _assetViews entry, so repeated calls are harmless. The
     * ready handler is disabled first so no show or hide callback reaches views being removed.
     * Overlays only lose one reference.
     */
    private void setTileExitFar(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.index, status.tile.content.uri);

        if (_assetViews.containsKey(status.tile)) {
            unregisterReadyListeners(status.tile);

            removeAndUnloadTileAsset(status.tile);

            for (Overlay overlay : status.tile.overlays) {
            	removeAndUnloadOverlay(overlay);
            }

            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
    }

    /**
     * Only content that implements OnImmediateScreenChangeListener is told that it entered the
     * screen; other content gets no call.
     */
    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getId(), tile.index, tile.content.uri);
        IContent content = _assetViews.get(tile);
        if (content != null && (content instanceof OnImmediateScreenChangeListener)) {
            ((OnImmediateScreenChangeListener)content).onImmediateScreenEnter();
        }
        
        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && (overlayViewRef.content instanceof OnImmediateScreenChangeListener)) {
                ((OnImmediateScreenChangeListener)overlayViewRef.content).onImmediateScreenEnter();
            }
        }
    }
    
    /**
     * Mirror of tileImmediateScreenEnter for content leaving the screen.
     */
    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getId(), tile.index, tile.content.uri);
        IContent content = _assetViews.get(tile);
        if (content != null && (content instanceof OnImmediateScreenChangeListener)) {
            ((OnImmediateScreenChangeListener)content).onImmediateScreenExit();
        }
        
        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && (overlayViewRef.content instanceof OnImmediateScreenChangeListener)) {
                ((OnImmediateScreenChangeListener)overlayViewRef.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * Unloads every created tile and then checks that all bookkeeping is empty.
     */
    void unloadAndRemoveAllTiles() {
        _previouslyLoadedOverlays.clear();

        // Using setTileExitFar will remove all _assetViews
        Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles) {
            setTileExitFar(_tileStatus[tile.index]);
        }

        // Failure to cleanup correctly
        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d",
                    _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    //==============================================================================================
    // Tiles
    //==============================================================================================

    /**
     * bring up the tile asset
     * 
     * @param article
     *            article that owns the tile and its assets
     * @param status
     *            tile to load
     */
    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean foregroundViewEnabled) {
        Tile tile = status.tile;

        if (!_assetViews.containsKey(tile)) {
            CrossfadeView assetContent = _contentFactory.contentForTile(_context, article, tile, _anchorScale);
            _assetViews.put(tile, assetContent);

            if (assetContent != null) {
                // The visibility blocker keeps the asset hidden until showContent removes it once
                // the tile's content is ready.
                assetContent.getLifecycleDelegate().addVisibilityBlocker(this);
                assetContent.setForegroundEnabled(foregroundViewEnabled);
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
                View contentView = assetContent.getView();
                
                // Set the content description of the tile.
                int pageNumber = tile.index + 1;
                String page = _context.getActivity().getString(R.string.accessibilityPage);
                
                // Get article title
                String title = _article.getTitle();
                String contentDesc;

                // using the title in the description if we have it
                if (title != null && !title.isEmpty()) {
                    contentDesc = title + ", " + page + " " + pageNumber;
                } else {
                    contentDesc = page + " " + pageNumber;
                }
                contentView.setContentDescription(contentDesc);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                relativeParams.leftMargin = tile.bounds.left;
                relativeParams.topMargin = tile.bounds.top;

                // Index 0 puts the tile asset below all overlays already in the content view.
                _scrollView.addView(contentView, 0, relativeParams);
                
                // Transmit focus signal
                if(_distanceFromFocusArticle == 0 && !assetContent.getLifecycleDelegate().isFocused()) {
                    assetContent.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    /**
     * The view is detached before onExitFar, and the map entry is removed even when the stored
     * content is null.
     */
    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
            IContent content = _assetViews.get(tile);
            if (content != null) {
                _scrollView.removeView(content.getView());
                content.getLifecycleDelegate().onExitFar();
            }

            _assetViews.remove(tile);
        }
    }

    //==============================================================================================
    // Overlays
    //==============================================================================================

    /*
     * Create and place overlay content for a tile
     * @param overlay - the Overlay model object
     * @param topZIndex - Since Linked overlays have the same Z level as the overlay they're linked TO, with out keeping track of this
     * we could include one linked overlay on top of another (Overlay A links to B, C links to A, C should be above A and B)
     * @return the Z index of the added overlay
     */
    private int createAndPlaceOverlay(Overlay overlay, int topZIndex) {
    	int zIndexOfOverlay = -1;
    	// Values below -1 are rejected; -1 itself means "no overlay placed yet".
    	if (topZIndex < -1) {
    		throw new IllegalArgumentException("Unsupported z level " + topZIndex);
    	}

        // Handle linked overlays
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef ref = _overlayViews.get(overlay);
            ref.refCount++;
            zIndexOfOverlay = _scrollView.getContentView().indexOfChild(ref.content.getView());
        }
        else {
            IOverlayView content = _overlayFactory.contentForOverlay(_context, _collectionElement, _article, overlay, _anchorScale, this);
            if (content == null) {
                return -1;
            }
            if (overlay.bounds == null){
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Overlay bounds were null for overlay %s", overlay.id);
                return -1;
            }
            View contentView = content.getView();

            content.getLifecycleDelegate().addVisibilityBlocker(this);

            FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(
                        overlay.bounds.width(), overlay.bounds.height()
                );
            relativeParams.leftMargin = overlay.bounds.left;
            relativeParams.topMargin = overlay.bounds.top;
            contentView.setLayoutParams(relativeParams);

            if (topZIndex == -1) {
            	zIndexOfOverlay = _scrollView.getContentView().getChildCount();
            }
            else {
            	zIndexOfOverlay = topZIndex;
            }
        	// Inserting at an index shifts the view already there, and everything above it, up by
        	// one.
        	_scrollView.addView(contentView, zIndexOfOverlay);
            
            // Transmit focus signal
            if(_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
                content.getLifecycleDelegate().onFocus();
            }

            OverlayContentRef ref = new OverlayContentRef(content);
            _overlayViews.put(overlay, ref);
            
        }
        
        return zIndexOfOverlay;
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
    	// Example: an overlay linked from two tiles has refCount 2. When one tile exits, the count
    	// drops to 1 and the view stays; when the second exits, the view is removed and gets
    	// onExitFar.
    	if (_overlayViews.containsKey(overlay)) {
    		OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
        
        	overlayContentRef.refCount--;
        
        	// Don't remove/unload overlays that are part of linked overlays - just decrement the refCount
        	if (overlayContentRef.refCount < 1) {
        	
	            IOverlayView content = overlayContentRef.content;
	            _scrollView.removeView(content.getView());
	            _overlayViews.remove(overlay);
	
	            content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    //==============================================================================================
    // Listeners
    //==============================================================================================

    private void registerReadyListeners(Tile tile) {
        if (!_contentReadyHandlers.containsKey(tile)) {
            IContent tileContent = _assetViews.get(tile);
            List<IContent> contentList = new ArrayList<IContent>();
            if (tileContent != null) {
                contentList.add(tileContent);
            }
         
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null) {
                    contentList.add(ref.content);
                }
            }
            
            // Final copy for use inside the listener
            final IContent assetContent = tileContent;

            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object content) {
                    final Tile tile = (Tile) content;
                    FixedLayoutArticleContentViewController.this.showContent(tile, assetContent);
                
                }
                @Override
                public void onHideContent(Object content) {
                    final Tile tile = (Tile) content;
                    FixedLayoutArticleContentViewController.this.hideContent(tile, assetContent);
                }
            };

            ContentReadyHandler handler = new ContentReadyHandler(tile, contentList, listener, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    /**
     * Disabling the handler stops late callbacks. Removing the tile from _visibleTiles lets it be
     * shown again after it reloads.
     */
    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null) {
            handler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }
    
    /**
     * Runs once per visibility change because of the _visibleTiles check. It removes this
     * controller's blocker from the asset and overlays and then marks the controller ready to
     * display.
     */
    private void showContent(Tile tile, IContent tileContent) {
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);
            _visibleTiles.add(tile);
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null && ref.content != null) {
                    ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }

            setReadyToDisplay(true);
        }
    }
    
    /**
     * Adds the blocker back. An overlay shared with another tile (refCount above 1) is left
     * unblocked, so hiding one tile does not hide content the other tile still shows.
     */
    private void hideContent(Tile tile, IContent tileContent) {
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%s", tile.index, _article.getId());
            _visibleTiles.remove(tile);
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null && contentRef.content != null) {
                    if (contentRef.refCount == 1) {
                        contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                    }
                }
            }

        }

    }
    
    //==============================================================================================
    // View
    //==============================================================================================

    @Override
    public View getView() {
        return _scrollView;
    }

    //==============================================================================================
    // IOverlayDataStore Implementation
    //==============================================================================================

    @Override
    public void storeDataForOverlay(Overlay key, Object data) {
        // Storing null removes the key, so retrieveDataForOverlay then returns null.
        if (data != null) {
            _overlayDataStore.put(key, data);
        } else {
            _overlayDataStore.remove(key);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay key) {
        return _overlayDataStore.get(key);
    }

    //==============================================================================================
    // Static Classes
    //==============================================================================================
    
    private static final class OverlayContentRef {
        /**
         * Starts at 1 for the tile that created the view; each further tile that places the same
         * overlay adds one.
         */
        public int refCount = 1;
        public final IOverlayView content;
        OverlayContentRef(IOverlayView c) {
            content = c;
        }
    }

    //==============================================================================================
    // Observers
    //==============================================================================================

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> propertyChanges) {
            for(PropertyChange<CollectionElement> propertyChange : propertyChanges) {
                if("scrollPosition".equals(propertyChange.getPropertyName())) {
                    ArticleScrollPosition oldPosition = (ArticleScrollPosition) propertyChange.getOldValue();
                    ArticleScrollPosition newPosition = (ArticleScrollPosition) propertyChange.getNewValue();
                    if (newPosition == null) {
                        newPosition = ArticleScrollPosition.BEGINNING;
                    }
                    if (oldPosition == null) {
                        oldPosition = ArticleScrollPosition.BEGINNING;
                    }

                    // Test for scrollPosition changes affecting immediate visibility
                    boolean tilesInView = !oldPosition.equalsIntervalIndexWindow(newPosition);
                    if (tilesInView) {
                        handleImmediateVisibilityChange(oldPosition, newPosition);
                    }
                    
                    boolean updateLifecycle = false;
                    boolean resetScale = false;
                    switch(newPosition.getOptions()) {
                        case NONE:
                            updateLifecycle = (_articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition)
                                    || (!_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex()));
                            break;
                        case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
                            resetScale = true;
                            updateLifecycle = true;
                            break;
                        default:
                            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
                            break;
                    }

                    if (updateLifecycle) {
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }

                    // The origin is assumed to be a ScrollDescriptor. Changes made by another
                    // caller stop any running animation and move the view to the new position,
                    // while this controller's own scroll updates are left alone.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) propertyChange.getOrigin();
                    if(desc.caller != FixedLayoutArticleContentViewController.this) {
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // The scale is reset only after the view has been scrolled to the new
                    // position.
                    if (resetScale) setContentScaleToDefault();
                }
            }
        }
    };
}
