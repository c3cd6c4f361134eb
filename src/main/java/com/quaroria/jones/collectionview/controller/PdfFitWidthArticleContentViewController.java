/*
 * Shows a PDF article as one vertical column of page tiles scaled to fit the available width,
 * splitting each tile into viewport-tall sub-pages that are created and released as the user
 * scrolls. Scroll events from the ScrollView2D and lifecycle calls from the window both feed
 * updateDisplay. It finds the visible tile/sub-page range, widens it by one sub-page on each side,
 * unloads content outside that window, creates content inside it through createAndPlaceTile and
 * drives each sub-page's lifecycle delegate. setMaxDimensions must run first: it fixes the page
 * gap, the anchor scale and the unscaled viewport height, and updateDisplay does nothing while
 * that height is zero. Scroll offsets are persisted on the collection element, and positions set
 * elsewhere are scrolled to through the position-changed handler.
 */
package com.quaroria.jones.collectionview.controller;

import android.graphics.Bitmap.Config;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.NavigationController.ScrollDescriptor;
import com.quaroria.jones.content.ContentFactory;
import com.quaroria.jones.content.CrossfadeView;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.content.ScrollView2D.Direction;
import com.quaroria.jones.content.ScrollView2D.OverscrollType;
import com.quaroria.jones.content.ScrollView2D.ScrollListener;
import com.quaroria.jones.content.ScrollView2D.SnappingType;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.delegates.IContentLifecycle.LifecycleState;
import com.quaroria.jones.content.delegates.IContentLifecycle.ReadyState;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ArticleScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.factories.ViewFactory;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Acts as its own IContent and as the scroll listener of the scroll view it owns, which getView
 * returns.
 */
public class PdfFitWidthArticleContentViewController extends AbstractArticleContentViewController implements
                                                                                                 IContent, ScrollListener{

    /**
     * Filled by the inject call in the constructor; they are null before it, which is why the
     * scroll view is only created after injection.
     */
    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final ScrollView2D _scrollView;
    /**
     * Loaded pages keyed by tile.index; a page stays here while at least one of its sub-page slots
     * holds content.
     */
    private final SparseArray<ContentPage> _loadedContent = new SparseArray<>();

    /**
     * Set by setContentLifecycle; while it is null, updateDisplay does nothing.
     */
    @Nullable private WindowLocation _windowLocation = null;
    private LifecycleState _lifecycleState = LifecycleState.OUTSIDE;

    /**
     * Viewport height in article units, computed in setScrollDimensionsAndScrollBehavior as max
     * height divided by scale; it stays zero until setMaxDimensions has run, which keeps
     * updateDisplay idle.
     */
    private int _unscaledViewportHeight = 0;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    @Nullable private WindowSize _windowSize = null;
    @Nullable private Dimension _maxDimension = null;
    /**
     * Ratio of the maximum width to the article width, so a page exactly fills the available
     * width.
     */
    private float _anchorScale = 1.0f;
    private int _unscaledScrollY = 0;
    /**
     * Gap between pages in article units; tile n is shifted down by n gaps in every layout and hit
     * test.
     */
    private int _unscaledPageGap = 0;

    /**
     * Boundaries of the last computed load and visible windows, each a tile index plus a sub-page
     * index; they are -1 until the first update, so the first comparison always counts as a
     * change.
     */
    private int _firstLoadedIndex = -1;
    private int _lastLoadedIndex = -1;
    private int _firstLoadedSubIndex = -1;
    private int _lastLoadedSubIndex = -1;
    private int _firstVisibleIndex = -1;
    private int _lastVisibleIndex = -1;
    private int _firstVisibleSubIndex = -1;
    private int _lastVisibleSubIndex = -1;

    /**
     * Visible sub-pages whose delegate has not yet reached ReadyState.FULL; the controller reports
     * ready to display only when this set is empty.
     */
    private final Set<IContent> _pendingVisibleContent = new HashSet<>();
    private final Signal.Handler<IContent> _contentReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(final IContent content) {
            // Acts only when the content is fully ready and was still pending, so a repeated or
            // stale dispatch cannot be counted twice.
            if ((content.getLifecycleDelegate().getReadyState() == ReadyState.FULL) &&
                _pendingVisibleContent.remove(content)) {
                DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH,
                         "%s: controller has %d visible pdf sub-pages that are rendering. Removed ready handler from content.hashCode:%d",
                         _lifecycleState,
                         _pendingVisibleContent.size(),
                         content.hashCode());

                setReadyToDisplay(_pendingVisibleContent.isEmpty());
            }
        }
    };

    /**
     * Repeats the focus analytics when the hosting fragment resumes, but only for the focused
     * article at distance 0.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;

    /**
     * Reacts only to changes of the collection element's scrollPosition property; other properties
     * in the same batch are ignored.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler
        = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(@NonNull List<PropertyChange<CollectionElement>> propertyChanges) {
            for (PropertyChange<CollectionElement> change : propertyChanges) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ArticleScrollPosition scrollPosition = (ArticleScrollPosition)change.getNewValue();
                    if (scrollPosition == null) {
                        // A cleared position is treated as the beginning of the article.
                        scrollPosition = ArticleScrollPosition.BEGINNING;
                    }

                    boolean resetScale = false;
                    switch (scrollPosition.getOptions()) {
                        case NONE:
                            break;
                        case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
                            resetScale = true;
                            // The reset option also invalidates the memory manager's lifecycle
                            // windows, and the scale is reset after any repositioning below.
                            _memoryManager.onLifecycleWindowsInvalidated();
                            break;
                        default:
                            DpsLog.w(DpsLogCategory.PDF_FIT_WIDTH,
                                     "Unrecognized ScrollPositionOptions: %s",
                                     scrollPosition.getOptions());
                    }

                    // onScrollChanged writes positions with this controller as caller, so those
                    // are skipped; the view is already at them.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    if (desc.caller != PdfFitWidthArticleContentViewController.this) {
                        // ensure we aren't in a scrolling state so setting the position is honored
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    //most work happens in scroll listener, just set the scale
                    if (resetScale) {
                        setContentScaleToDefault();
                    }
                }
            }
        }
    };

    /**
     * Checks that the element is an article and injects dependencies before building the scroll
     * view with the injected factory. It then subscribes to position changes and fragment resumes;
     * unloadController removes both subscriptions.
     */
    public PdfFitWidthArticleContentViewController(@NonNull final CollectionContext context,
                                                   @NonNull final CollectionElement collectionElement,
                                                   final int distanceFromFocusArticle,
                                                   @NonNull final SignalFactory signalFactory,
                                                   @NonNull final CollectionEvents collectionEvents,
                                                   @NonNull final ArticleEvents articleEvents) {
        super(context, signalFactory);

        if (collectionElement == null || context == null) {
            throw new IllegalArgumentException("collectionElement and Context must not be null");
        }

        final ContentElement<?> content = collectionElement.getContentElement();
        if (!(content instanceof Article)) {
            throw new IllegalArgumentException("collectionElement must represent an Article");
        }

        // Must come before the use of _viewFactory below, since the injected fields are null until
        // here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = (Article)content;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _scrollView = _viewFactory.createScrollView(_context.getActivity());
        _scrollView.addScrollListener(this);

        _collectionElement.getChangedSignal().add(_positionChangedHandler);
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(final Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

        //Account for the case where we are constructed with a distance you can already focus
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    public void setMaxDimensions(@NonNull final Dimension maxDimensions, final int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // Only the first non-null dimension is applied. Example: max 1080x1920, article 540x960
        // and a 20 px gap resource give a height ratio of 2, an unscaled gap of 10 and an anchor
        // scale of 2.
        if (maxDimensions != null && _maxDimension == null) {
            _maxDimension = maxDimensions;
            final Dimension articleDims = _article.getDimensions();
            final float unscaledToScaledHeightRatio = (float)_maxDimension.height/articleDims.height;
            _unscaledPageGap = (int)(MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.pdf_fit_width_gap)/unscaledToScaledHeightRatio);
            _anchorScale = (float)_maxDimension.width / articleDims.width;
            // Scroll dimensions are set before scrolling so the stored position falls inside the
            // content and the viewport height exists.
            setScrollDimensionsAndScrollBehavior(_anchorScale);
            scrollToCurrentPosition();

            setDistanceFromFocusArticle(_distanceFromFocusArticle, true);
        } else if (_maxDimension != null && !_maxDimension.equals(maxDimensions)) {
            //max dimensions should never change, but we'll cover the case where it does - for now the content may render improperly
            DpsLog.e(DpsLogCategory.PDF_FIT_WIDTH,
                     "Pdf fit width controller does not support dimension resizing. Content may render incorrectly. old:%s, new:%s",
                     _maxDimension,
                     maxDimensions);
        }
    }

    @Override
    public void setDistanceFromFocusArticle(final int distance, final boolean visibleToUser) {
        // An equal distance does nothing. Leaving focus (from 0 to any other value) persists the
        // element in the background, and reaching 0 from anything else tracks the open and view
        // events.
        if (distance != _distanceFromFocusArticle) {
            if (_distanceFromFocusArticle == 0 && distance != 0) {
                _collectionElement.backgroundPersist();
            }

            //Note that visibleToUser is not taken into account here.
            if (_distanceFromFocusArticle != distance && distance == 0) {
                onFocus();
            }
            _distanceFromFocusArticle = distance;
        }
    }

    /**
     * Tracks an open of the context's current element, when there is one, and a view of this
     * article.
     */
    private void onFocus() {
        final CollectionElement collectionElement = _context.getCollectionElement();
        if (collectionElement != null) {
            _collectionEvents.trackOpen(collectionElement, _context);
        }
        _articleEvents.trackView(_collectionElement);
    }

    @Override
    public void onLifecycleUpdateStarting() {
    }

    @Override
    public void updateWindowSize(@NonNull final WindowSize maxSize) {
        maxSize.consumeCenterLocation();
    }

    @Override
    public boolean addMemoryEstimate(@NonNull final WindowLocation windowLocation) {
        // Registers this controller with the memory manager at the location's own lifecycle state
        // and returns the manager's answer.
        return _memoryManager.addContent(this, windowLocation, windowLocation.getLifecycleState());
    }

    /**
     * Stores the window position and state, then always forces updateDisplay to rerun the
     * lifecycle calls, even if neither the state nor the scroll offset changed.
     */
    @Override
    public void setContentLifecycle(@NonNull final WindowLocation windowLocation,
                                    @NonNull final LifecycleState lifecycleState) {
        _windowLocation = windowLocation;
        if (_lifecycleState != lifecycleState) {
            _lifecycleState = lifecycleState;
        }
        updateDisplay(true);
    }

    private void updateDisplay(boolean forceCallLifecycleMethods) {
        // The viewport runs from the scroll offset down one unscaled viewport height; for example,
        // offset 1500 with height 960 gives 1500..2460.
        final int top = _unscaledScrollY;
        final int bottom = top + _unscaledViewportHeight;
        updateDisplay(top, bottom, forceCallLifecycleMethods);
    }

    private void updateDisplay(int top, int bottom, boolean forceCallLifecycleMethods) {
        // Nothing can be laid out until a lifecycle state, a window location and a positive
        // viewport height exist; setMaxDimensions provides the height.
        if (_lifecycleState == null || _windowLocation == null || _unscaledViewportHeight <= 0) {
            return;
        }

        final List<Tile> tiles = _article.getTiles();
        if(tiles.isEmpty()
           || _lifecycleState == LifecycleState.OUTSIDE
           || _lifecycleState == LifecycleState.FAR) {
            // In OUTSIDE and FAR, and for an article without tiles, every loaded sub-page is
            // released and no ranges are computed.
            unloadContent();
            return;
        }

        //Binary search for the tile containing the top of the viewport, then for its sub index.
        //A linear walk from there finds the tile containing the bottom of the viewport, followed by
        //another binary search for its sub index.
        int firstVisibleIndex = 0;
        int firstVisibleSubIndex = 0;
        int lastVisibleIndex = 0;
        int lastVisibleSubIndex = 0;
        int firstLoadedIndex = 0;
        int firstLoadedSubIndex = 0;
        int lastLoadedIndex = 0;
        int lastLoadedSubIndex = 0;

        int i = 0;
        int y1, y2;
        Rect bounds;
        Tile t;
        int subIndexCount;
        int[] heightWidthPair;
        int start = 0;
        int end = tiles.size()-1;
        int m = end / 2;
        // Each probe shifts the tile by index times the gap, so hit tests match the layout in
        // createAndPlaceTile. When no tile contains top, m ends at start: with 4 tiles and top
        // below them all, start reaches 4 and the clamp below sets m to 3.
        while (start <= end) {
            t = tiles.get(m);
            bounds = t.bounds;
            y1 = bounds.top+(_unscaledPageGap*t.index);
            y2 = y1 + bounds.height();
            if (y1 <= top && y2 >= top) {
                break;
            }
            if (y1 > top) {
                end = m - 1;
            } else {
                start = m + 1;
            }
            m = start + ((end - start) / 2);
        }

        if (m <= 0) {
            m = 0;
        } else if (m >= tiles.size() ) {
            m = tiles.size()-1;
        }
        firstVisibleIndex = m;
        t = tiles.get(firstVisibleIndex);
        subIndexCount = getSubIndexCount(t);

        m = 0;
        // The same search runs over the tile's sub-pages; a tile with a single sub-page skips it
        // and keeps index 0.
        if (subIndexCount > 1) {
            start = 0;
            end = subIndexCount - 1;
            m = end / 2;
            while (start <= end) {
                heightWidthPair = getUnscaledVerticalRange(t, m);
                y1 = heightWidthPair[0]+(_unscaledPageGap*t.index);
                y2 = y1+heightWidthPair[1];
                if (y1 <= top && y2 >= top) {
                    break;
                }
                if (y1 > top) {
                    end = m - 1;
                } else {
                    start = m + 1;
                }
                m = start + ((end - start) / 2);
            }
        }

        firstVisibleSubIndex = m;
        m = firstVisibleIndex;

        // Walks forward from the first visible tile until a tile's gap-shifted bottom reaches the
        // viewport bottom, or stops at the last tile.
        for (i = m; i < tiles.size(); i++) {
            t = tiles.get(i);
            y2 = t.bounds.bottom+(_unscaledPageGap*t.index);
            if (y2 >= bottom || tiles.size() == i + 1) {
                break;
            }
        }
        lastVisibleIndex = i;
        t = tiles.get(lastVisibleIndex);
        // When both ends lie in the same tile, the sub-page count from the first search is reused.
        if(firstVisibleIndex != lastVisibleIndex) {
            subIndexCount = getSubIndexCount(t);
        }

        m = 0;
        // Finds the sub-page of the last visible tile that contains the viewport bottom.
        if (subIndexCount > 1) {
            start = 0;
            end = subIndexCount - 1;
            m = end / 2;
            while (start <= end) {
                heightWidthPair = getUnscaledVerticalRange(t, m);
                y1 = heightWidthPair[0]+(_unscaledPageGap*t.index);
                y2 = y1+heightWidthPair[1];
                if (y1 <= bottom && y2 >= bottom) {
                    break;
                }
                if (y1 > bottom) {
                    end = m - 1;
                } else {
                    start = m + 1;
                }
                m = start + ((end - start) / 2);
            }
            //not found: fall back on the upper end of the searched range
            if (start > end) {
                m = end;
            }
        }
        lastVisibleSubIndex = m;


        //Load the visible tiles into the load window for the current state
        firstLoadedIndex = firstVisibleIndex;
        lastLoadedIndex = lastVisibleIndex;
        firstLoadedSubIndex = firstVisibleSubIndex;
        lastLoadedSubIndex = lastVisibleSubIndex;

        // Example of the widening: visible 2/0 to 3/1, where tile 3 has three sub-pages, loads
        // 1/last to 3/2. If 3/1 were the final sub-page, the load end would move to 4/0, or stay
        // at 3/1 when no later tile has sub-pages.
        if (_lifecycleState == LifecycleState.IN_VIEW || _lifecycleState == LifecycleState.NEAR) {
            //the load window extends one sub-page beyond the visible range on each side
            if (firstLoadedSubIndex > 0) {
                //if there are multiple sub tiles, just load the previous one
                firstLoadedSubIndex--;
            } else if(firstLoadedIndex > 0){
                //otherwise move to the previous tile and go to the last sub index
                firstLoadedIndex--;
                firstLoadedSubIndex = getSubIndexCount(tiles.get(firstLoadedIndex)) - 1;
            }

            final int subTileCountForLastVisibleTile = getSubIndexCount(tiles.get(lastLoadedIndex));
            if (lastLoadedSubIndex >= subTileCountForLastVisibleTile - 1 ) {
                //then move to the next tile that has sub indexes and go to its first sub index
                //start with an invalid sub index so that we can detect valid tile / sub index pairs
                lastLoadedSubIndex = -1;
                while(lastLoadedIndex < tiles.size() - 1) {
                    lastLoadedIndex++;
                    // A tile whose height yields no sub-pages is passed over.
                    if (getSubIndexCount(tiles.get(lastLoadedIndex)) > 0) {
                        lastLoadedSubIndex = 0;
                        break;
                    }
                }
                if (lastLoadedSubIndex == -1) {
                    lastLoadedIndex = lastVisibleIndex;
                    lastLoadedSubIndex = lastVisibleSubIndex;
                }
            }else  {
                lastLoadedSubIndex++;
            }
        }

        // Skips all loading work when no boundary moved, unless the caller forces it;
        // onScrollChanged does not force, while setContentLifecycle does.
        if (forceCallLifecycleMethods ||
                _firstLoadedIndex != firstLoadedIndex
            || _firstLoadedSubIndex != firstLoadedSubIndex
            || _lastLoadedIndex != lastLoadedIndex
            || _lastLoadedSubIndex != lastLoadedSubIndex
            || _firstVisibleIndex != firstVisibleIndex
            || _firstVisibleSubIndex != firstVisibleSubIndex
            || _lastVisibleIndex != lastVisibleIndex
            || _lastVisibleSubIndex != lastVisibleSubIndex) {

            _firstLoadedIndex = firstLoadedIndex;
            _firstLoadedSubIndex = firstLoadedSubIndex;
            _lastLoadedIndex = lastLoadedIndex;
            _lastLoadedSubIndex = lastLoadedSubIndex;

            _firstVisibleIndex = firstVisibleIndex;
            _firstVisibleSubIndex = firstVisibleSubIndex;
            _lastVisibleIndex = lastVisibleIndex;
            _lastVisibleSubIndex = lastVisibleSubIndex;

            DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH,
                     "%s: Updating display - firstLoaded:%d/%d, firstVisible:%d/%d, lastVisible:%d/%d, lastLoaded:%d/%d, article:%s",
                     _lifecycleState,
                     firstLoadedIndex,
                     firstLoadedSubIndex,
                     firstVisibleIndex,
                     firstVisibleSubIndex,
                     lastVisibleIndex,
                     lastVisibleSubIndex,
                     lastLoadedIndex,
                     lastLoadedSubIndex,
                     _article.getId());

            //make a copy for concurrent modification purposes
            final SparseArray<ContentPage> previouslyLoadedContent = _loadedContent.clone();

            //clear content outside of load window
            ContentPage page;
            for (i=0; i<previouslyLoadedContent.size(); i++) {
                //make a copy of the view list as we will be using the removal method for bookkeeping.
                //unload the tiles outside of the load window
                page = previouslyLoadedContent.valueAt(i);
                final int pageIndex = page.tile.index;
                // Whole tiles outside the load window lose every sub-page; removeAndUnloadTile
                // ignores slots that are already empty.
                if (pageIndex < firstLoadedIndex || pageIndex > lastLoadedIndex) {
                    for (int j=0; j<page.content.length; j++) {
                        removeAndUnloadTile(page.tile, j);
                    }
                } else {
                    //for edge tiles only unload sub-tiles outside of the load window
                    if (pageIndex == firstLoadedIndex) {
                        for (int j=0;j<firstLoadedSubIndex;j++) {
                            removeAndUnloadTile(page.tile, j);
                        }
                    }
                    if (pageIndex == lastLoadedIndex) {
                        for (int j=lastLoadedSubIndex+1;j<page.content.length;j++) {
                            removeAndUnloadTile(page.tile, j);
                        }
                    }
                }
            }

            //load tiles inside the load window
            final int subIndexWithinWindow = _windowLocation.getSubPriorityWithinWindow();
            int localFirstVisibleSubIndex;
            int localLastVisibleSubIndex;
            Tile visibleTile;
            // On the edge tiles the visible sub-range runs from or to the searched sub-indices,
            // tiles in between use all their sub-pages, and tiles with no sub-pages are skipped.
            for (i=firstVisibleIndex; i<=lastVisibleIndex; i++) {
                visibleTile = tiles.get(i);
                subIndexCount = getSubIndexCount(visibleTile);
                if (subIndexCount != 0) {
                    if (i==firstVisibleIndex) {
                        localFirstVisibleSubIndex = firstVisibleSubIndex;
                        localLastVisibleSubIndex = firstVisibleIndex == lastVisibleIndex ? lastVisibleSubIndex : subIndexCount - 1;
                    } else if (i==lastVisibleIndex) {
                        localLastVisibleSubIndex = lastVisibleSubIndex;
                        localFirstVisibleSubIndex = firstVisibleIndex == lastVisibleIndex ? firstVisibleSubIndex : 0;
                    } else {
                        localFirstVisibleSubIndex = 0;
                        localLastVisibleSubIndex = subIndexCount - 1;
                    }

                    DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH,
                             "%s: Calling lifecycle on visible subIndexes %d-%d of tile %d",
                             _lifecycleState,
                             localFirstVisibleSubIndex,
                             localLastVisibleSubIndex,
                             i);
                    for (int j=localFirstVisibleSubIndex; j<=localLastVisibleSubIndex; j++) {
                        // Returns the existing page when the slot is already filled, so repeated
                        // updates reuse content; null means the factory gave nothing and this
                        // sub-page is skipped.
                        final ContentPage p = createAndPlaceTile(visibleTile, j);
                        if (p == null) {
                            continue;
                        }
                        final IContentLifecycle lifeCycleDelegate = p.content[j].getLifecycleDelegate();
                        // Sub-pages that are still rendering are tracked, so the controller stays
                        // not-ready until each of them reaches FULL.
                        if (lifeCycleDelegate.getReadyState() != ReadyState.FULL) {
                            _pendingVisibleContent.add(p.content[j]);
                            DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH,
                                     "%s: controller has %d visible pdf sub-pages that are rendering. Added ready handler to tile#%d, subIndex#%d, content.hashCode:%d",
                                     _lifecycleState,
                                     _pendingVisibleContent.size(),
                                     i,
                                     j,
                                     p.content[j].hashCode());
                            lifeCycleDelegate.addReadyToDisplayHandler(_contentReadyHandler);

                            //if the content became ready while the handler was being added,
                            //dispatch to the ready handler ourselves.
                            if (lifeCycleDelegate.getReadyState() == ReadyState.FULL) {
                                _contentReadyHandler.onDispatch(p.content[j]);
                            }
                        }
                        // Only IN_VIEW and NEAR can reach this point because OUTSIDE and FAR
                        // returned early; any other state is rejected.
                        switch (_lifecycleState) {
                        case IN_VIEW:
                            lifeCycleDelegate.onInView();
                            break;
                        case NEAR:
                            lifeCycleDelegate.onNear(subIndexWithinWindow, _windowLocation);
                            break;
                        default:
                            throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
                        }
                    }
                }
            }

            //load tiles in the out of visible range but within the loaded window
            //only one will be loaded at most
            ContentPage p;
            // The extra sub-page before the visible range gets one lifecycle step less than the
            // visible ones: NEAR_UP when in view, FAR_UP when near.
            if ((firstLoadedIndex != firstVisibleIndex || firstLoadedSubIndex != firstVisibleSubIndex)
                && firstLoadedSubIndex != -1) {
                p = createAndPlaceTile(tiles.get(firstLoadedIndex), firstLoadedSubIndex);
                if (p != null) {
                    switch (_lifecycleState) {
                    case IN_VIEW:
                        //transition from IV to near - page up scroll
                        p.content[firstLoadedSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_UP.getSubPriorityWithinWindow(),
                                                                                     WindowLocation.NEAR_UP);
                        break;
                    case NEAR:
                        //transition from near to far - page up scroll
                        p.content[firstLoadedSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_UP.getSubPriorityWithinWindow(),
                                                                                    WindowLocation.FAR_UP);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
                    }
                }
            }

            // The same applies to the extra sub-page after the visible range, using the downward
            // locations.
            if ((lastLoadedIndex != lastVisibleIndex || lastLoadedSubIndex != lastVisibleSubIndex)
                && lastLoadedSubIndex != -1) {
                p = createAndPlaceTile(tiles.get(lastLoadedIndex), lastLoadedSubIndex);
                if (p != null) {
                    switch (_lifecycleState) {
                    case IN_VIEW:
                        //transition from IV to near - page down scroll
                        p.content[lastLoadedSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_DOWN.getSubPriorityWithinWindow(),
                                                                                    WindowLocation.NEAR_DOWN);
                        break;
                    case NEAR:
                        //transition from near to far - page down scroll
                        p.content[lastLoadedSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_DOWN.getSubPriorityWithinWindow(),
                                                                                   WindowLocation.FAR_DOWN);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
                    }
                }
            }
        }
    }

    @Override
    public void setImmediateVisibility(final boolean visibleToUser) {
    }

    @Override
    public void unloadController() {
        // Teardown order: persist, detach both signal handlers, disable the window locations, drop
        // focus (which persists again if the article was focused), release all content and reset
        // the scale.
        DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH,
                 "%s: Unloading view controller for %s",
                 _lifecycleState,
                 _article.getId());
        _collectionElement.backgroundPersist();
        _collectionElement.getChangedSignal().remove(_positionChangedHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadContent();
        setContentScaleToDefault();
    }

    private void unloadContent() {
        ContentPage p;
        // Ends because removing a page's last filled sub-page also removes the page from
        // _loadedContent; this relies on contentCount matching the filled slots.
        while(_loadedContent.size() > 0) {
            p = _loadedContent.valueAt(0);
            for (int i=0; i<p.content.length; i++) {
                if (p.content[i] != null) {
                    removeAndUnloadTile(p.tile, i);
                }
            }
        }
    }

    @Override
    public void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    /**
     * Sizes the scrollable area in article units and the view in screen pixels. Example: three
     * tiles whose last bottom is 2880, with a gap of 10, give 2900 units; at scale 2 the view is
     * min(5800, max height) tall and the viewport covers max height / 2 units.
     */
    private void setScrollDimensionsAndScrollBehavior(final float scale) {
        _scrollView.setVerticalOverscrollType(OverscrollType.NONE);
        final List<Tile> tiles = _article.getTiles();

        int unscaledScrollHeight = 0;
        int tilesSize;
        if (tiles.isEmpty()) {
            tilesSize = 0;
        } else {
            tilesSize = tiles.size();
            unscaledScrollHeight = tiles.get(tilesSize-1).bounds.bottom+((tilesSize-1)*_unscaledPageGap);
        }

        _scrollView.setDimensionsOfScrollableContent(SnappingType.NONE,
                                                     _article.getDimensions().width,
                                                     1.0f,
                                                     unscaledScrollHeight,
                                                     1.0f,
                                                     false);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        final int width = _maxDimension.width;
        // The view is never taller than the maximum height; a shorter article gets a shorter,
        // centered view.
        final int height = Math.min((int)Math.ceil(unscaledScrollHeight * scale), _maxDimension.height);
        final LayoutParams p = new LayoutParams(width, height, Gravity.CENTER);
        _scrollView.setLayoutParams(p);

        // A zero scale leaves the viewport height at 0, which keeps updateDisplay idle.
        _unscaledViewportHeight = scale == 0.0f ? 0 : (int)(_maxDimension.height / scale);

        _scrollView.setScalingFactor(scale,
                                     scale,
                                     new Rect(0,0,width,height),
                                     true);
    }

    private void scrollToCurrentPosition() {
        // A position with a positive focus index scrolls to the top of the tile at the clamped
        // first index; otherwise the stored pixel offset is used, and a null position scrolls to
        // 0.
        final ArticleScrollPosition position = (ArticleScrollPosition)_collectionElement.getScrollPosition();

        int y = 0;
        if (position != null) {
            if(position.getFocusIndex() > 0) {
                final List<Tile> tiles = _article.getTiles();
                if (!tiles.isEmpty()) {
                    final int viewableTileToIndex = Math.max(0, Math.min(position.getFirstIndex(), tiles.size()-1));
                    final Tile tile = tiles.get(viewableTileToIndex);
                    final int unscaledPageGap = _unscaledPageGap*(tile.index-1);
                    y = tile.bounds.top+unscaledPageGap;
                }
            } else {
                y = position.getPixelOffset();
            }
        }
        _scrollView.scrollToScaledPosition(0, y, false, true);
    }

    @Override
    public void onScrollChanged(final View view, final int x, final int y, final int oldx, final int oldy) {
        //persist the position
        _collectionElement.setScrollPosition(new ArticleScrollPosition(y, 0, 0, 0),
                                             new ScrollDescriptor(this, false),
                                             false);

        _unscaledScrollY = y;
        updateDisplay(false);
    }

    @Override
    public void onScrollEnd(final Direction xDirection, final Direction yDirection) {
        // Only vertical scrolls are tracked as analytics events.
        if (yDirection == Direction.UP || yDirection == Direction.DOWN) {
            _articleEvents.trackScroll(_collectionElement);
        }
    }

    private ContentPage getContentPage(final Tile tile) {
        return _loadedContent.get(tile.index);
    }

    private int getSubIndexCount(final Tile tile) {
        // Number of viewport-tall slices a tile needs; for example, height 2500 with viewport 960
        // gives ceil(2.60) = 3, and a zero-height tile gives 0.
        return (int)Math.ceil(tile.bounds.height() / (float)(_unscaledViewportHeight));
    }

    private int[] getUnscaledVerticalRange(final Tile tile, final int subIndex) {
        // Returns the slice's top and height within the article, shifting the tile-local slice by
        // the tile's top; the page gap is not included, and callers add it.
        final int subIndexCount = getSubIndexCount(tile);
        final int[] pair = getUnscaledVerticalRange(tile.bounds.height(), subIndexCount, subIndex);
        pair[0] += tile.bounds.top;
        return(pair);
    }

    private int[] getUnscaledVerticalRange(final int height, final int subIndexCount, final int subIndex) {
        // Splits the height into equal slices and gives the remainder to the last one; for
        // example, 2500 in 3 slices gives 0/833, 833/833 and 1666/834 as margin/height.
        int topMargin=0;
        int subHeight=0;
        if (subIndexCount==1) {
            subHeight = height;
        } else if (subIndex < subIndexCount-1) {
            //not the last sub index
            subHeight = (height/subIndexCount);
            topMargin = subHeight*subIndex;
        } else {
            //last sub index
            final int originalSubHeight = height/subIndexCount;
            topMargin = originalSubHeight*subIndex;
            subHeight = height-((subIndexCount-1)*originalSubHeight);
        }
        return new int[]{topMargin, subHeight};
    }

    @Nullable
    private ContentPage createAndPlaceTile(@NonNull final Tile tile, final int subIndex) {
        // Builds content for a sub-page only when its slot is empty, and returns the tile's page.
        // It returns null whenever the factory gives no content, even if the page already exists.
        ContentPage p = getContentPage(tile);
        if (p == null || p.content[subIndex] == null) {
            // The source rectangle uses the tile's own dimensions rather than its bounds, and the
            // scale maps the tile width onto the maximum width.
            final int[] subHeightZeroMarginPair = getUnscaledVerticalRange(tile.dimensions.height, getSubIndexCount(tile), subIndex);
            final float scale = (float)_maxDimension.width/tile.dimensions.width;
            final int marginTop = subHeightZeroMarginPair[0];
            final Rect sourceAreaWrtTileDime = new Rect(0,
                                                        marginTop,
                                                        tile.dimensions.width,
                                                        marginTop+subHeightZeroMarginPair[1]);

            final CrossfadeView assetContent =
                _contentFactory.contentForTile(_context, _article, tile, subIndex, sourceAreaWrtTileDime, scale);
            if (assetContent != null) {
                final View v = assetContent.getView();
                // Pages are numbered from 1 in the accessibility text, which starts with the
                // article title when there is one, followed by the localized page word.
                final int pageNumber = tile.index + 1;

                final String page = _context.getActivity().getString(R.string.accessibilityPage);
                String description;
                final String title = _article.getTitle();
                if (Strings.isNullOrEmpty(title)) {
                    description = page + " " + pageNumber;
                }else {
                    description = title + ", " + page + " " + pageNumber;
                }
                v.setContentDescription(description);

                final int[] heightZeroMarginPair = getUnscaledVerticalRange(tile, subIndex);

                View gapView = null;
                // The gap view and the page record are only created with the first loaded sub-page
                // of a tile; the first tile has no gap above it.
                if (p == null) {
                    if (tile.index != 0) {
                        //add divider padding before the tile - essentially the "next" gap in the overall scroll view
                        gapView = new View(_context.getActivity());
                        gapView.setBackgroundResource(R.color.collection_view_toolbar);
                        final LayoutParams gapParams =
                            new LayoutParams(tile.bounds.width(), _unscaledPageGap);

                        // The gap sits just above the tile's first slice, shifted by the gaps of
                        // the tiles before it, no matter which sub-page triggered the load.
                        if(subIndex == 0) {
                            gapParams.topMargin = (heightZeroMarginPair[0]+(_unscaledPageGap*(tile.index-1)));
                        } else {
                            gapParams.topMargin =
                                (getUnscaledVerticalRange(tile, 0)[0]+(_unscaledPageGap*(tile.index-1)));
                        }
                        _scrollView.addView(gapView, gapParams);
                    }

                    final int subIndexCount = getSubIndexCount(tile);
                    DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH,
                             "%s: tile scaled height / _unscaledViewportHeight = %d / %d = %d sub-pages",
                             _lifecycleState,
                             tile.bounds.height(),
                             _unscaledViewportHeight,
                             subIndexCount);
                    p = new ContentPage(tile, subIndexCount, gapView);
                    // Keyed by tile.index, the same key getContentPage and removeAndUnloadTile
                    // use.
                    _loadedContent.put(p.tile.index, p);
                }
                p.content[subIndex] = assetContent;
                p.contentCount++;

                //now the actual page
                final LayoutParams params =
                    new LayoutParams(tile.bounds.width(), heightZeroMarginPair[1]);
                // Matches the hit tests in updateDisplay: slice top plus one gap per preceding
                // tile.
                params.topMargin = (heightZeroMarginPair[0]+(_unscaledPageGap*tile.index));

                _scrollView.addView(v, params);
                DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH,
                         "%s: Loading tile index=%d, subIndex=%d/%d asset: %s, article: %s",
                         _lifecycleState,
                         tile.index,
                         subIndex,
                         p.content.length,
                         tile.content.uri,
                         _article.getId());
            } else {
                p = null;
            }
        }
        return p;
    }

    private void removeAndUnloadTile(@NonNull final Tile tile, final int subIndex) {
        final ContentPage p = getContentPage(tile);
        // Does nothing when the tile has no page or the slot is empty, so callers may pass any
        // sub-index.
        if (p != null && p.content[subIndex] != null) {
            DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH,
                     "%s: Unloading tile index:subIndex=%d:%d, asset: %s, article: %s",
                     _lifecycleState,
                     tile.index,
                     subIndex,
                     tile.content.uri,
                     _article.getId());
            final IContent c = p.content[subIndex];
            p.content[subIndex] = null;
            p.contentCount--;
            _scrollView.removeView(c.getView());

            //if we fire off an OnFar lifecycle method, that means we assigned underlying memory to this tile that we want to release.
            //That memory should be freed prior to us allocating more memory
            c.getLifecycleDelegate().onExitFar();
            // Detaching the handler and dropping the pending entry keep a removed sub-page out of
            // the readiness count.
            c.getLifecycleDelegate().removeReadyToDisplayHandler(_contentReadyHandler);
            _pendingVisibleContent.remove(c);
            // The page and its gap view are removed together with the last filled sub-page.
            if (p.contentCount == 0) {
                _loadedContent.remove(tile.index);
                if(p.gapView != null) {
                    _scrollView.removeView(p.gapView);
                }
            } else if (p.contentCount < 0) {
                throw new IllegalStateException("Content count is below zero. This should not happen.");
            }
        }
    }

    /**
     * One loaded tile: a slot per sub-page, the optional gap view above it and the number of
     * filled slots.
     */
    private static final class ContentPage {

        public final Tile tile;
        public final IContent[] content;
        public final View gapView;
        public int contentCount = 0;

        ContentPage(final Tile tile, final int size, final View gapView) {
            this.tile = tile;
            this.content = new IContent[size];
            this.gapView = gapView;
        }
    }

    /** NO-OP */
    @Override
    public boolean setLayerType(final int type) {
        return false;
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        // Lifecycle reaches this controller through setContentLifecycle; asking it for a delegate
        // always throws.
        throw new UnsupportedOperationException("Lifecycle delegate not implemented.");
    }

    @Override
    public int getMemoryEstimate(final LifecycleState lifecycleState) {
        // Zero until the maximum dimension is known; IN_VIEW counts six full-size ARGB_8888
        // bitmaps, NEAR counts two, and FAR and OUTSIDE count nothing.
        int estimate = 0;
        if (_maxDimension != null) {
            switch(lifecycleState) {
            case IN_VIEW:
                estimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Config.ARGB_8888) * 6;
                break;
            case NEAR:
                estimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Config.ARGB_8888) * 2;
                break;
            case FAR:
            case OUTSIDE:
            default:
                estimate = 0;
                break;
            }
        }
        return estimate;
    }
}
