/*
 * Lays out the cards of a CardMatrix as a vertically scrolling grid inside a BrowseView, placing
 * each visible card from its matrix row and column, the cell size, gutter and margins, shifted up
 * by the scroll offset _startingRowPx. Scrolling changes that offset, moves the attached children
 * and re-runs fillGrid, which reattaches views still on screen, takes missing ones from the
 * recycler and recycles the rest. Near the bottom of the content it starts a background load of
 * more collection elements, and shows a progress bar at the last adapter position while that load
 * is pending. While the view has focus, cards that newly appear record impressions. The cached
 * content height is reset on adapter change and recomputed when cards are added, and the network
 * listener is registered from window attach until detach.
 */
package com.quaroria.jones.browseview;

import android.os.Trace;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.browseview.view.BrowseView;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.controller.BrowseViewController;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;

    /**
     * Set in onAttachedToWindow; layout, scrolling and height methods dereference it, so they rely
     * on the manager being attached first.
     */
    BrowseView _browseView = null;
    CardMatrix _cardMatrix = null;
    /**
     * Scroll offset in pixels of the content relative to the top of the viewport; 0 is the top. It
     * is subtracted from every child's top in fillGrid.
     */
    int _startingRowPx = 0;
    /**
     * -1 means "not computed yet"; getBrowseViewMaxHeight fills it in lazily.
     */
    int _browseViewMaxHeight = -1;
    /**
     * True while a background load-more is pending. compareAndSet in
     * prefetchMoreElementsIfNecessary lets only one load start at a time, and fillGrid lays out
     * the progress bar only while it is true.
     */
    AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    /**
     * Set when the "no internet" toast has been shown. It blocks further prefetches and toasts
     * until the network handler sees the device online again.
     */
    AtomicBoolean _isUserNotifiedOfNoInternet = new AtomicBoolean(false);
    ProgressBar _progressBar = null;
    boolean _isOnFocusDuringLastLayoutPass = false;
    /**
     * Adapter indexes laid out during the previous focused pass; a card gets an impression only
     * when it is absent from this set. Null while unfocused.
     */
    SparseBooleanArray _isCardShowedDuringLastLayoutPass = null;

    public BrowseViewLayoutManager(final ThreadUtils threadUtils,
                                   final BackgroundExecutor executor,
                                   final NetworkUtils networkUtils,
                                   final CollectionEvents collectionEvents,
                                   final ArticleEvents articleEvents,
                                   final BannerEvents bannerEvents,
                                   final BrowseViewController controller) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
    }

    /**
     * Cards-added listener: recomputing the height lets the scroll range and the prefetch
     * threshold include the new rows.
     */
    private final Signal.Handler<Integer> _dataSetChangedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(Integer data) {
            recalculateBrowseViewMaxHeight();
        }
    };

    /**
     * When connectivity returns, clearing the notified flag re-enables prefetching, and an
     * immediate prefetch attempt avoids waiting for the next layout pass.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(final PropertyChange<NetworkUtils> change) {
            if (_networkUtils.isOnline()) {
                _isUserNotifiedOfNoInternet.set(false);
                prefetchMoreElementsIfNecessary();
            }
        }
    };

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // The cast requires the hosting RecyclerView to be a BrowseView.
        _browseView = (BrowseView) view;
        // Paired with the removal in onDetachedFromWindow, so the handler only runs while
        // attached.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
    }

    @Override
    public void onAdapterChanged(final RecyclerView.Adapter oldAdapter, final RecyclerView.Adapter newAdapter) {
        // Moves the cards-added subscription from the old matrix to the new one. Both casts expect
        // CardAdapter instances, and the new adapter and its matrix must be non-null for the calls
        // below.
        if (oldAdapter != null) {
            final CardMatrix oldMatrix = ((CardAdapter) oldAdapter).getCardMatrix();
            if (oldMatrix != null) {
                oldMatrix.getCardsAddedSignal().remove(_dataSetChangedHandler);
            }
        }

        _cardMatrix = ((CardAdapter) newAdapter).getCardMatrix();
        super.onAdapterChanged(oldAdapter, newAdapter);
        _cardMatrix.getCardsAddedSignal().add(_dataSetChangedHandler);

        // Resetting the scroll offset and the height cache makes the next layout start at the top
        // and use the new matrix's row count.
        _startingRowPx = 0;  // TODO: Should we be resetting this here?
        _browseViewMaxHeight = -1;
    }

    @Override
    public boolean canScrollVertically() {
        // Scrolling is allowed only when the content is taller than the viewport, e.g. a content
        // height of 2000 in an 800px viewport.
        return _browseView != null && getBrowseViewMaxHeight() > getVerticalSpace();
    }

    @Override
    public int computeVerticalScrollRange(final RecyclerView.State state) {
        // Range is content height minus viewport, clamped at 0: 2000 - 800 = 1200.
        return Math.max(getBrowseViewMaxHeight() - getVerticalSpace(), 0);
    }

    @Override
    public int computeVerticalScrollExtent(final RecyclerView.State state) {
        final int verticalSpace = getVerticalSpace();
        // A zero viewport height is guarded to avoid dividing by zero.
        return verticalSpace == 0 ? 0 : getBrowseViewMaxHeight() / verticalSpace;
    }

    @Override
    public int computeVerticalScrollOffset(final RecyclerView.State state) {
        return _startingRowPx;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        // Every attached view is scrapped first, so fillGrid can reattach or replace each one;
        // with an empty or absent matrix nothing is laid out and the controller is not notified.
        detachAndScrapAttachedViews(recycler);
        if (_cardMatrix != null && _cardMatrix.getCount() != 0) {
            fillGrid(recycler, state);
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    }

    /**
     * Lays out the matrix rows that overlap the viewport. With top margin 0, gutter 10 and cell
     * height 190 (a 200px row pitch), an offset of 450 and a viewport of 800 give startRow
     * (450+5)/200 = 2 and endRow (1250+5)/200 = 6.
     */
    void fillGrid(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        Trace.beginSection("fillGrid");
        final int endingRowPx = _startingRowPx + getVerticalSpace();
        // False when the viewport has no height, for example before measurement; then nothing is
        // placed.
        if (endingRowPx > _startingRowPx) {
            final int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
            // Clamped so the loop never reads past the last matrix row.
            final int endRow = Math.min(getMatrixRow(endingRowPx), _cardMatrix.getHeight() - 1);

            if (startRow < 0) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "startRow (%s) should not be negative", startRow);
            } else {
                // A card that fills several matrix cells is found once per cell; this set makes
                // sure it is laid out and counted only once per pass.
                final SparseBooleanArray isViewDisplayed = new SparseBooleanArray();
                // The adapter's last position is the slot fillGrid uses for the progress bar.
                final int lastIndex = _browseView.getAdapter().getItemCount() - 1;
                final boolean isOnFocus = _browseView.getIsOnFocus();

                // On gaining focus, the previous-pass set starts empty, so every card visible in
                // this pass records an impression.
                if (isOnFocus && !_isOnFocusDuringLastLayoutPass) {
                    _isCardShowedDuringLastLayoutPass = new SparseBooleanArray();
                }

                SparseBooleanArray isCardShowedDuringCurrentLayoutPass = new SparseBooleanArray();

                // Existing children are keyed by adapter index: cards by their matrix index, and
                // the progress bar by the last index.
                final SparseArray<View> viewCache = new SparseArray<View>(getChildCount());
                for (int i = 0; i < getChildCount(); i++) {
                    final View v = getChildAt(i);
                    if (v instanceof CardView) {
                        final CardView child = (CardView) v;
                        final int position = _cardMatrix.getCardIndex(child.getCard());
                        viewCache.put(position, v);
                    } else if (v instanceof ProgressBar) {
                        viewCache.put(lastIndex, v);
                    }
                }

                // Detaching rather than recycling keeps these views cheap to reattach when they
                // are still visible.
                for (int i = 0; i < viewCache.size(); i++) {
                    detachView(viewCache.valueAt(i));
                }

                final int lateralMarginPx = _browseView.getLateralMarginPx();
                final int topMarginPx = _browseView.getTopMarginPx();
                final int gutterPx = _browseView.getGutterPx();
                final int cellWidth = _browseView.getCellWidth();
                final int cellHeight = _browseView.getCellHeight();
                for (int matrixRow = startRow; matrixRow <= endRow; matrixRow++) {
                    for (int matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); matrixColumn++) {
                        final Card card = _cardMatrix.get(matrixRow, matrixColumn);
                        if (card != null) {
                            final int adapterIndex = _cardMatrix.getCardIndex(card);
                            View view = viewCache.get(adapterIndex);
                            // Only the first cell a card occupies in this pass does any work.
                            if (!isViewDisplayed.get(adapterIndex)) {
                                // A new view is fetched only when none is cached and the index is
                                // inside the adapter.
                                if (view == null && adapterIndex < _browseView.getAdapter().getItemCount()) {
                                    // An index beyond the state's item count ends the scan of the
                                    // rest of this row's columns.
                                    if (adapterIndex >= state.getItemCount()) {
                                        break;
                                    }
                                    view = recycler.getViewForPosition(adapterIndex);

                                    // Only CardView results are added and positioned.
                                    if (view instanceof CardView) {
                                        view = (CardView) view;
                                        addView(view);
                                        measureChildWithMargins(view, View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                                        int topMargin = 0, leftMargin = 0;
                                        final ViewGroup.LayoutParams lp = view.getLayoutParams();
                                        if (lp instanceof RecyclerView.LayoutParams) {
                                            final ViewGroup.MarginLayoutParams rvlp = (ViewGroup.MarginLayoutParams) lp;
                                            topMargin = rvlp.topMargin;
                                            leftMargin = rvlp.leftMargin;
                                        }

                                        // left and top are the first X/Y pixel inside the margins where we can begin placing our item
                                        int left;
                                        // Cards whose template width is -1 ignore the lateral
                                        // margin. Otherwise, with column 2, gutter 10, cell width
                                        // 300 and lateral margin 20, left = 20 + 2 * 310 = 640.
                                        if (card.getTemplate().getWidth() == -1) {
                                            left = leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                                        } else {
                                            left = lateralMarginPx + leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                                        }

                                        // Content y minus the scroll offset: row 3, top margin 16,
                                        // pitch 200 and offset 450 give 16 + 600 - 450 = 166.
                                        final int top = topMarginPx + topMargin + card.getLocation().row * (gutterPx + cellHeight) - _startingRowPx;
                                        final int right = left + view.getMeasuredWidth();
                                        final int bottom = top + view.getMeasuredHeight();

                                        // Update the new view's bounds: getWidth() and getHeight() will be non-zero
                                        layoutDecorated(view, left, top, right, bottom);
                                    }
                                } else if (view != null) {
                                    // Removing a reattached view from the cache keeps it out of
                                    // the recycle step at the end.
                                    attachView(view);
                                    viewCache.remove(adapterIndex);
                                }

                                isViewDisplayed.put(adapterIndex, true);

                                // The current pass set becomes the next pass's reference, so a
                                // card that scrolls off and back into view records another
                                // impression.
                                if (isOnFocus) {
                                    if (!_isCardShowedDuringLastLayoutPass.get(adapterIndex)) {
                                        trackImpression(card);
                                    }
                                    isCardShowedDuringCurrentLayoutPass.put(adapterIndex, true);
                                }
                            }
                        }
                    }
                }

                // The progress bar sits just below the last matrix row; it is handled only when
                // its top, in content coordinates, is above the bottom of the viewport.
                final int progressBarYLocation = topMarginPx + _cardMatrix.getHeight() * (gutterPx + cellHeight);
                if (progressBarYLocation < endingRowPx) {
                    // The bar appears only while a load is pending. Otherwise, when offline, the
                    // toast is shown once until the network handler clears the flag.
                    if (_isLoadMoreRequested.get()) {
                        View v = viewCache.get(lastIndex);
                        if (v instanceof ProgressBar) {
                            attachView(v);
                            viewCache.remove(lastIndex);
                        } else {
                            v = recycler.getViewForPosition(lastIndex);
                            if (v instanceof ProgressBar) {
                                _progressBar = (ProgressBar) v;
                                _progressBar.setVisibility(View.VISIBLE);
                                addView(_progressBar);
                                measureChildWithMargins(_progressBar, View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                                final int left = 0;
                                // Full width and a quarter of a cell high, placed directly below
                                // the last row and shifted by the scroll offset.
                                final int top = _cardMatrix.getHeight() * (gutterPx + cellHeight) + topMarginPx - _startingRowPx;
                                final int right = _browseView.getWidth();
                                final int bottom = top + _browseView.getCellHeight() / 4;

                                layoutDecorated(_progressBar, left, top, right, bottom);
                            }
                        }

                        isViewDisplayed.put(lastIndex, true);
                    } else if (!_networkUtils.isOnline() && _isUserNotifiedOfNoInternet.compareAndSet(false, true)) {
                        // Let user know that they're not online
                        DpsLog.toast(DpsLogCategory.BROWSE_VIEW, "No internet connection"); // TODO: Resource this string
                    }
                }

                // Anything still cached was not reattached in this pass and goes back to the
                // recycler.
                for (int i = 0; i < viewCache.size(); i++) {
                    recycler.recycleView(viewCache.valueAt(i));
                }

                // Saving this pass's state before prefetching means the next pass compares against
                // exactly the cards laid out now.
                _isCardShowedDuringLastLayoutPass = isCardShowedDuringCurrentLayoutPass;
                _isOnFocusDuringLastLayoutPass = isOnFocus;
                // Runs after every layout pass, including those triggered by scrolling, so
                // reaching the threshold starts a load.
                prefetchMoreElementsIfNecessary();
            }
        }
        Trace.endSection();
    }

    /**
     * Posted to the background executor and chosen by content element type; article, banner and
     * collection elements each go to their own tracker, and any other type records nothing.
     */
    private void trackImpression(final Card c) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final ContentElement<?> contentElement = c.getContentElement();
                final CollectionElement collectionElement = c.getCollectionElement();

                if (contentElement instanceof Article) {
                    _articleEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Banner) {
                    _bannerEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Collection) {
                    _collectionEvents.trackImpression(collectionElement);
                }
            }
        });
    }

    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        int d = 0;
        // With no children nothing moves, and the method returns 0.
        if (getChildCount() != 0) {
            final int newStartingRowPx = Math.max(0, _startingRowPx + dy);
            final boolean topRowReached = getMatrixRow(newStartingRowPx) <= 0;
            final int endingRowPx = newStartingRowPx + getVerticalSpace();
            final boolean bottomRowReached = getMatrixRow(endingRowPx) >= _cardMatrix.getHeight() - 1;

            if (dy > 0) {
                if (bottomRowReached) {
                    // Negative while content remains below: offset 1000, viewport 800 and content
                    // 2000 give -200, so a dy of 300 becomes d = max(-300, -200) = -200 and the
                    // offset ends at 1200.
                    int bottomOffset = _startingRowPx + getVerticalSpace() - getBrowseViewMaxHeight();
                    if (canLoadMoreElements()) {
                        // A quarter cell of extra room lets the progress bar row scroll into view;
                        // with cell height 190, -200 becomes -247.
                        bottomOffset -= _browseView.getCellHeight() / 4;
                    }
                    d = Math.max(-dy, bottomOffset);
                } else {
                    d = -dy;
                }
            } else {
                if (topRowReached) {
                    final int topOffset = _startingRowPx;
                    // Limits upward movement to the remaining offset: with offset 100 and dy -300,
                    // d = min(300, 100) = 100, ending at 0.
                    d = Math.min(-dy, topOffset);
                } else {
                    d = -dy;
                }
            }

            // d is the shift applied to the children, the opposite sign of the scroll, so
            // subtracting it advances the offset.
            _startingRowPx -= d;
            final int endingRowPx1 = endingRowPx - d;
            offsetChildrenVertical(d);
            fillGrid(recycler, state);

            // While more elements can load, a downward scroll reports the whole dy as consumed;
            // otherwise it reports the distance actually moved, e.g. 200 in the bottom example
            // above.
            if (dy > 0 && canLoadMoreElements()) {
                d = dy;
            } else {
                d = -d;
            }
        }
        return d;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (getChildCount() > 0) {
            final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setFromIndex(findFirstVisibleItemPosition());
            record.setToIndex(findLastVisibleItemPosition());
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(final RecyclerView.Recycler recycler, final RecyclerView.State state, final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(recycler, state, event);

        final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        if (record != null) {
            final RecyclerView.Adapter adapter = _browseView.getAdapter();
            if (adapter != null) {
                // The count leaves out the last adapter position, which fillGrid uses for the
                // progress bar.
                record.setItemCount(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Requesting layout makes fillGrid run in the focused state and record impressions.
     */
    public void onFocus() {
        requestLayout();
    }

    /**
     * Clearing both fields makes the next focused pass treat every visible card as new.
     */
    public void onUnfocus() {
        _isCardShowedDuringLastLayoutPass = null;
        _isOnFocusDuringLastLayoutPass = false;
    }

    /**
     * More elements can load while the collection's leading chunk exists and is incomplete; the
     * browse view must have a collection here.
     */
    private boolean canLoadMoreElements() {
        final ISignalingPagedChunk elements = _browseView.getCollection().getLeadingChunk();
        return elements != null && !elements.isComplete();
    }

    /**
     * A load starts when no offline toast is pending, the viewport bottom is within four viewport
     * heights of the content end, the chunk is incomplete, and no load-more operation is running.
     * With content 5000 and viewport 800, the threshold is 5000 - 3200 = 1800, so any offset above
     * 1000 qualifies.
     */
    private void prefetchMoreElementsIfNecessary() {
        final int endingRowPx = _startingRowPx + getVerticalSpace();
        final Collection c = _browseView.getCollection();
        if (c != null) {
            final ISignalingPagedChunk elements = c.getLeadingChunk();
            if (elements != null) {
                final boolean canPrefetch = !_isUserNotifiedOfNoInternet.get() &&
                                            endingRowPx > getBrowseViewMaxHeight() - getVerticalSpace() * 4 &&
                                            !elements.isComplete() &&
                                            !(c.getCurrentStateChangingOperation() instanceof CollectionLoadMoreElementsOperation);
                // compareAndSet claims the single pending-load slot; the flag is cleared again
                // only inside the background task.
                if (canPrefetch && _isLoadMoreRequested.compareAndSet(false, true)) {
                    _executor.execute(new Runnable() {
                        public void run() {
                            // Runs on the executor thread, so the wait below does not block the UI
                            // thread.
                            final CollectionLoadMoreElementsOperation op = c.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                            // No operation was started, so the flag is released to let a later
                            // pass retry.
                            if (op == null) {
                                _isLoadMoreRequested.set(false);
                            } else if (op != null) {
                                try {
                                    // Blocks this background thread until the load ends, so the
                                    // flag stays set for the whole load.
                                    op.waitForCompletion();
                                } catch (OperationException e) {
                                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation exception: %s", e.getMessage());
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation interrupted: %s", e.getMessage());
                                    e.printStackTrace();
                                } finally {
                                    // The flag is released whatever the outcome. Hiding the bar is
                                    // posted to the UI thread because this code runs on the
                                    // executor.
                                    _isLoadMoreRequested.set(false);
                                    if (_progressBar != null) {
                                        _threadUtils.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _progressBar.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                }
                            } else {
                                _isLoadMoreRequested.set(false);
                                if (_progressBar != null) {
                                    _threadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Scans the top visible row from left to right; returns -1 when that row has no card.
     */
    private int findFirstVisibleItemPosition() {
        final int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        for (int matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); matrixColumn++) {
            final Card card = _cardMatrix.get(startRow, matrixColumn);
            if (card != null) {
                return _cardMatrix.getCardIndex(card);
            }
        }

        return -1;
    }

    private int findLastVisibleItemPosition() {
        // Scans the bottom visible row, clamped to the last matrix row, from right to left;
        // returns -1 when that row has no card.
        final int endRow = Math.min(getMatrixRow(_startingRowPx + getVerticalSpace()), _cardMatrix.getHeight() - 1);
        for (int matrixColumn = _cardMatrix.getWidth() - 1; matrixColumn >= 0; matrixColumn--) {
            final Card card = _cardMatrix.get(endRow, matrixColumn);
            if (card != null) {
                return _cardMatrix.getCardIndex(card);
            }
        }

        return -1;
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Row pitch is cell height plus gutter. With top margin 16, gutter 10 and cell 190, y = 416
     * gives (400 + 5) / 200 = 2.025, which truncates to row 2. The cast truncates toward zero, so
     * a y just above the top margin still maps to row 0.
     */
    private int getMatrixRow(final int pixelY) {
        // Adding half a gutterPx before truncating to an int helps fight rounding errors.
        return (int) (((double) (pixelY - _browseView.getTopMarginPx()) + .5 * _browseView.getGutterPx()) / (double) (_browseView.getCellHeight() + _browseView.getGutterPx()));
    }

    private void recalculateBrowseViewMaxHeight() {
        if (_browseView != null) {
            // Top margin plus one gutter-and-cell pitch per row: 10 rows at 200 each with a 16px
            // margin give 2016. While detached the previous value is kept.
            _browseViewMaxHeight = _browseView.getTopMarginPx() +
                                   _browseView.getGutterPx() * _cardMatrix.getHeight() +
                                   _browseView.getCellHeight() * _cardMatrix.getHeight();
        }
    }

    private int getBrowseViewMaxHeight() {
        // Computed on first use after a reset; stays -1 while detached or without a matrix.
        if (_browseViewMaxHeight == -1 && _browseView != null && _cardMatrix != null) {
            recalculateBrowseViewMaxHeight();
        }
        return _browseViewMaxHeight;
    }
}
