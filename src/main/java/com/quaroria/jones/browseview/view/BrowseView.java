package com.quaroria.jones.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.browseview.BrowseViewLayoutManager;
import com.quaroria.jones.browseview.CardAdapter;
import com.quaroria.jones.collectionview.view.DpsRecyclerView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.DistilledCardTemplate;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.UiUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Custom RecyclerView for BrowseView, laying out a matrix of cards.
 */
public class BrowseView extends DpsRecyclerView {

    /**
     * Both are supplied by the injection call in the constructor, so they are null until that call
     * returns.
     */
    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;


    private BrowseViewLayoutManager _layoutManager;
    private DisplayMetrics _displayMetrics;

    /**
     * Stays null until setAdapter runs; onMeasure skips all sizing while it is null and measures
     * 0x0.
     */
    CardMatrix _matrix;
    @Inject DeviceUtils _deviceUtils;
    private CollectionElement _collectionElement = null;
    /**
     * A value of -1 means "not yet resolved from the collection layout"; the getters fill it on
     * first use and resetView puts it back.
     */
    private int _lateralMarginPx = -1;
    /**
     * Half of the leftover pixels when the cell width does not divide evenly, e.g. 3px left over
     * gives 1px per side.
     */
    private int _lateralErrorPx = 0;
    private int _topMarginPx = -1;
    private int _gutterPx = -1;
    private Collection _collection = null;
    private int _cellWidth = 0;
    private float _cellAspectRatio = -1f;
    private SparseArray<DistilledCardTemplate> _distilledTemplates;
    private CountDownLatch _readyLatch;
    private boolean _isOnFocus;
    private boolean _isDistilled;

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _matrix = null;
        _distilledTemplates = new SparseArray<>();
        // Counted down once the cells are sized and every template is distilled; resetView swaps
        // in a fresh latch once this one has been released.
        _readyLatch = new CountDownLatch(1);
        _isOnFocus = false;
        _isDistilled = false;
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected boolean canScrollVertically() {
        // The layout manager must be set before any scroll check, or this throws.
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }


    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        // Any manager other than a BrowseViewLayoutManager fails this cast.
        _layoutManager = (BrowseViewLayoutManager)layoutManager;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The adapter must be a CardAdapter; the cast fails otherwise.
        _matrix = ((CardAdapter)adapter).getCardMatrix();
        _collectionElement = ((CardAdapter)adapter).getCollectionElement();
        _collection = ((CardAdapter)adapter).getCollection();
        // Gets all the distilled templates that are already saved for the current orientation.
        _isDistilled = true;
        for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate template = layoutTemplate.getCardTemplate();
            if (template.hasDistilled(_matrix, _deviceUtils.getCurrentOrientation())) {
                _distilledTemplates.put(
                        template.getIndex(),
                        template.getDistilled(_matrix, _deviceUtils.getCurrentOrientation()));
            }
            else {
                _isDistilled = false;
                // Saves empty object for those that still need to be distilled.
                // After distillation, the SparseArray on the Adapter will be updated.
                _distilledTemplates.put(
                        template.getIndex(),
                        new DistilledCardTemplate());
            }
        }
        ((CardAdapter)adapter).setDistilledTemplates(_distilledTemplates);
        // Cached sizes belong to the previous collection, so they are cleared before the new
        // adapter triggers a layout.
        resetView();
        super.setAdapter(adapter);
    }

    private final Runnable _invalidateAndReady = new Runnable() {
        @Override
        public void run() {
            // Releases whoever waits on the latch; it is posted so the release happens on the UI
            // thread after the distill.
            _readyLatch.countDown();
        }
    };
    private final Runnable _distillTemplatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Distilling is done off the UI thread.
            for (LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
                // Each empty placeholder put in setAdapter is filled in place, so the adapter's
                // SparseArray sees the result without another copy.
                template.getCardTemplate().distill(
                        _distilledTemplates.get(template.getCardTemplate().getIndex()),
                        getCellWidth(),
                        getCellHeight(),
                        getLateralMarginPx(getMeasuredWidth()),
                        getGutterPx(getMeasuredWidth()),
                        _matrix.getWidth(),
                        _displayMetrics,
                        _matrix,
                        _deviceUtils.getCurrentOrientation());
            }
            // Set before the post, so a later measure counts the latch down directly instead of
            // distilling again.
            _isDistilled = true;
            post(_invalidateAndReady);
        }
    };

    public void setIsOnFocus(boolean isOnFocus) {
        _isOnFocus = isOnFocus;
    }

    public boolean getIsOnFocus() {
        return _isOnFocus;
    }

    public int getLateralMarginPx() {
        return getLateralMarginPx(getMeasuredWidth());
    }

    public int getTopMarginPx() {
        return getTopMarginPx(getMeasuredHeight());
    }

    public int getGutterPx() {
        return getGutterPx(getMeasuredWidth());
    }

    private int getLateralMarginPx(int viewWidth) {
        // Cached after the first resolve, so a later width change does not recompute it until
        // resetView.
        if (_collection != null && _lateralMarginPx == -1) {
            // We wait until we have the collection to determine the px value. Then it stays
            // as a cached value.
            _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, viewWidth, _displayMetrics);
        }

        return _lateralMarginPx;
    }

    private int getTopMarginPx(int viewHeight) {
        if (_collection != null && _topMarginPx == -1) {
            // We wait until we have the collection to determine the px value. Then it stays
            // as a cached value.
            _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, viewHeight, _displayMetrics);
        }

        return _topMarginPx;
    }

    private int getGutterPx(int viewWidth) {
        if (_collection != null && _gutterPx == -1) {
            // We wait until we have the collection to determine the px value. Then it stays
            // as a cached value.
            _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, viewWidth, _displayMetrics);
        }

        return _gutterPx;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public int getCellsPerLine() {
        return _matrix.getWidth();
    }

    public float getCellAspectRatio() {
        if (_collection != null && _cellAspectRatio == -1f) {
            // We wait until we have the collection to determine the ratio. Then it stays
            // as a cached value.
             _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }

        return _cellAspectRatio;
    }

    public int getCellHeight() {
        // Uses integer truncation, e.g. width 301 at ratio 1.5 gives height 200.
        return (int)(_cellWidth / getCellAspectRatio());
    }

    @Override
    protected int computeMaxVerticalScrollOffset() {
        // BrowseViewLayoutManager's scroll range is already the largest offset.
        return computeVerticalScrollRange();
    }

    private void resetView() {
        // A latch that has not been released is kept, so existing waiters are not stranded on a
        // discarded latch.
        if (_readyLatch.getCount() == 0) {
            _readyLatch = new CountDownLatch(1);
        }
        _lateralMarginPx = -1;
        _topMarginPx = -1;
        _gutterPx = -1;
        _cellWidth = 0;
        // Falls back to -1 so the next getCellAspectRatio reads the layout again.
        _cellAspectRatio = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = 0;
        int height = 0;
        if (_matrix != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            switch (widthMode) {
                case MeasureSpec.EXACTLY:
                    width = widthSize;
                    break;
                case MeasureSpec.AT_MOST:
                    width = widthSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // No width given, so fall back to a default width per column.
                    width = _matrix.getWidth() * 100;
                    break;
            }

            // Always calculate the offsets and dead spaces to get the width which is nearest to
            // a multiple of _matrix.getWidth(). This eliminates extra space around edges.
            int deadSpace = calculateDeadSpace(widthSize);

            // Dead space that leaves less than one pixel per column of the width would leave some
            // cell with no room, so margins and gutters are dropped.
            if (deadSpace > (widthSize - _matrix.getWidth())) {
                // Dead space can be larger than widthSize, e.g. when nested in a wrapping parent
                // or when the layout doesn't fit the current orientation. Drop margins and
                // gutters so that every cell still gets some space.
                _lateralMarginPx = 0;
                _gutterPx = 0;
                // Recomputed now that margins and gutters are forced to 0, which yields 0 dead
                // space.
                deadSpace = calculateDeadSpace(widthSize);
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them " +
                        "to make viewer usable");
                if (widthSize < _matrix.getWidth()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }

            // Integer division, e.g. width 1000, dead space 90, 4 columns gives cells of 227 with
            // 2px left over.
            _cellWidth = (int)((width - deadSpace) / _matrix.getWidth());
            int error = width - (_cellWidth * _matrix.getWidth()) - deadSpace;
            if (error != 0) {
                if (getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
                    // The leftover pixels are split into the side margins when margins exist; an
                    // odd error loses 1px to rounding.
                    _lateralErrorPx = (int)(error / 2);
                }
                else {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
                    // With no margin to absorb the leftover, the view shrinks so the cells fill it
                    // exactly.
                    width = width - error;
                }
            }

            // Counts one gutter per row plus the top margin; the margin is resolved against the
            // width, not the height.
            int desiredHeight =
                      getTopMarginPx(widthSize)
                    + getGutterPx(widthSize) * _matrix.getHeight()
                    + getCellHeight() * _matrix.getHeight();

            switch (heightMode) {
                case MeasureSpec.EXACTLY:
                    height = heightSize;
                    break;
                case MeasureSpec.AT_MOST:
                    height = Math.min(desiredHeight, heightSize);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    height = desiredHeight;
                    break;
            }

            // Runs at most once per latch and only after a positive cell width exists, since
            // distilling needs the cell size.
            if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
                if (_isDistilled){
                    _readyLatch.countDown();
                }
                else {
                    // Later measures before the distill finishes can submit it again, because the
                    // latch is still above 0.
                    _executor.execute(_distillTemplatesRunnable);
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    private int calculateDeadSpace(int viewWidth) {
        return
                // Margins on the left and right sides of the screen
                (getLateralMarginPx(viewWidth)  * 2)
                // Gutters between the cards.
                + getGutterPx(viewWidth) * (_matrix.getWidth() - 1);
    }

    public Collection getCollection() {
        return _collection;
    }
}
