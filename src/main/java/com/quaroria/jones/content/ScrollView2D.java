/*
 * Keeps the scroll position as floats in unscaled content units and derives everything else from
 * it. applyPosition clamps the position, stores it, and calls the platform scrollTo with it
 * multiplied by the total scale, which is the base scale times the zoom. The single ContentLayout
 * child is scaled about its top-left corner. The gesture detector drives the view through
 * canScroll, doScroll, onFling, onUp and the scale and double-tap callbacks. Snaps, flings and
 * programmatic scrolls share one OverScroller, advanced by a runnable posted every frame.
 * Listeners get rounded positions only when they change. A gesture's end is reported once its
 * settling animation stops or the next touch interrupts it.
 */
package com.quaroria.jones.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ScrollerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * A view that scrolls and zooms a content area in two directions. The content is laid out in
 * unscaled units as a grid of chunks (pages) and drawn at the base scale set through
 * setScalingFactor times the user's zoom. Gestures arrive from the central gesture listener:
 * a drag moves the content as far as it can and leaves the rest to the views around it, a fling
 * on a snapping axis turns to the next or previous chunk, and a drag that ends without a fling
 * settles on the nearest chunk. Scroll positions given to and reported by this view are in
 * unscaled content units.
 */
public class ScrollView2D extends ViewGroup implements OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Reported per axis by onScrollEnd. NONE means the position on that axis ended where the
     * gesture began.
     */
    public enum Direction {
        NONE, LEFT, RIGHT, UP, DOWN
    }

    /** What a fling does at the edges of the content. */
    public enum OverscrollType {
        /** The fling stops at the edge. */
        NONE,
        /** The fling runs past the edge and springs back. */
        ELASTIC
    }

    /** The axis on which the view settles on whole chunks. */
    public enum SnappingType {
        NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
    }

    /** An edge of the visible area, for {@link #getChunkIndex}. */
    public enum ViewportRegion {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public interface ScrollListener {
        /** The scroll position changed; positions are in unscaled content units. */
        void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);

        /** A scroll made by a gesture came to rest. */
        void onScrollEnd(Direction xDirection, Direction yDirection);
    }

    /** Receives the taps that the scroll view does not use itself. */
    public static class ScrollView2DGestureListener extends GestureDetector.SimpleOnGestureListener {
    }

    /**
     * Upper limit of the zoom relative to the base scale until setScalingLimits is called.
     */
    private static final float DEFAULT_MAX_ZOOM = 4f;
    /**
     * A double tap zooms to twice the default zoom, capped at the maximum.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;
    /**
     * Delay between animation steps in milliseconds, about 60 per second.
     */
    private static final int ANIMATION_FRAME_MS = 16;
    /**
     * Duration of a programmatic scroll and of a snap across a whole view's size.
     */
    private static final int SCROLL_DURATION_MS = 300;
    /**
     * Shortest snap, so a small correction is still visible.
     */
    private static final int MIN_SNAP_DURATION_MS = 150;
    /**
     * Tolerance so that float error at the default zoom does not count as zoomed in, which would
     * turn snapping off.
     */
    private static final float ZOOM_EPSILON = 0.001f;

    // Injected; the generated adapter assigns these directly, so they are not private.
    @Inject ThreadUtils _threadUtils;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject ScrollerFactory _scrollerFactory;

    /**
     * Holds every child added to this view, so all content scrolls and scales together.
     */
    private final ContentLayout _contentView;
    private final OverScroller _scroller;
    /**
     * A copy-on-write list, so a listener added during a callback does not disturb the loop in
     * progress.
     */
    private final List<ScrollListener> _scrollListeners = new CopyOnWriteArrayList<ScrollListener>();
    private ScrollView2DGestureListener _gestureListener = null;

    private SnappingType _snappingType = SnappingType.NONE;
    /**
     * Chunk sizes are in unscaled units, and the counts may be fractional. For example, 768 times
     * 2.5 gives 1920 units of content.
     */
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    private float _horizontalChunkCount = 1f;
    private float _verticalChunkCount = 1f;
    /**
     * Used only by free flings, where ELASTIC lets the fling run a tenth of the view's size past
     * an edge.
     */
    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;

    private boolean _isScrollingEnabled = true;
    private boolean _isScalingEnabled = true;
    private boolean _isDoubletapEnabled = true;
    private boolean _isHorizontalNavigationEnabled = true;

    /**
     * Base scale from setScalingFactor, never zero or negative. The zoom multiplies it.
     */
    private float _baseScaleX = 1f;
    private float _baseScaleY = 1f;
    /**
     * Empty means the view never grows while zoomed in.
     */
    private final Rect _maxViewport = new Rect();
    /**
     * Zoom relative to the base scale, kept between _minZoom and _maxZoom by setZoom.
     */
    private float _zoom = 1f;
    private float _minZoom = 1f;
    private float _maxZoom = DEFAULT_MAX_ZOOM;
    /**
     * The zoom at which snapping works; anything above it counts as zoomed in.
     */
    private float _defaultZoom = 1f;

    /** Top left of the visible area, in unscaled content units. */
    private float _positionX = 0f;
    private float _positionY = 0f;
    /**
     * Last rounded positions sent to listeners. Movement of less than one unit is not reported.
     */
    private int _reportedX = 0;
    private int _reportedY = 0;

    // Gesture state.
    private boolean _hasDown = false;
    /**
     * Set by doScroll only when the position really changes, so a drag pushed against an edge does
     * not count as a move.
     */
    private boolean _hasMovedX = false;
    private boolean _hasMovedY = false;
    /**
     * Used only when exactly one axis can scroll. The first drag direction picks the lock.
     */
    private boolean _isLockedToX = false;
    private boolean _isLockedToY = false;
    /**
     * Position at touch down, compared with the end position to find the directions for
     * onScrollEnd.
     */
    private float _gestureStartX = 0f;
    private float _gestureStartY = 0f;
    /**
     * Horizontal chunk under the view's centre at touch down. It bounds drags and flings when
     * horizontal navigation is off.
     */
    private int _navigationChunk = 0;
    /**
     * Set when a gesture ends while moving, and cleared by dispatchScrollEnd, so each end is
     * reported once.
     */
    private boolean _isScrollEndPending = false;

    // Animation state.
    private boolean _isAnimating = false;
    private boolean _animationNotifies = true;
    /**
     * False for flings, so the elastic overscroll shows. The final step always clamps.
     */
    private boolean _animationClamps = true;
    /**
     * Exact target of a snap or programmatic scroll. NaN for flings, which end wherever the
     * scroller stops.
     */
    private float _animationTargetX = Float.NaN;
    private float _animationTargetY = Float.NaN;
    private final Runnable _notifyScrollChanged = new Runnable() {
        @Override
        public void run() {
            notifyScrollChanged();
        }
    };
    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentLayout(context);
        // With the pivot at the top left, content point (x, y) lands at pixel (x·scale, y·scale),
        // which the scrollTo arithmetic relies on.
        _contentView.setPivotX(0f);
        _contentView.setPivotY(0f);
        // Calls super.addView because the overridden addView sends every other child into the
        // content layout. An index of -1 appends.
        super.addView(_contentView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Scroll bars are drawn by the view itself.
        setWillNotDraw(false);
    }

    //==============================================================================================
    // Configuration
    //==============================================================================================

    public void addScrollListener(ScrollListener listener) {
        // The same listener is never added twice.
        if (!_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type;
    }

    public void setScrollingEnabled(boolean enabled) {
        _isScrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _isScalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _isDoubletapEnabled = enabled;
    }

    /**
     * With horizontal navigation off, a drag or fling stays within the horizontal chunk it
     * started in; programmatic scrolls still go anywhere.
     */
    public void setHorizontalNavigationEnabled(boolean enabled) {
        _isHorizontalNavigationEnabled = enabled;
    }

    /**
     * Sets the content size as a number of chunks of the given unscaled size on each axis, and
     * the axis on which the view snaps to whole chunks.
     *
     * @param notifyListeners whether a position change caused by the new size is reported
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
                                                 int chunkHeight, float verticalChunkCount, boolean notifyListeners) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunkHeight = chunkHeight;
        _horizontalChunkCount = horizontalChunkCount;
        _verticalChunkCount = verticalChunkCount;
        // The content layout measures itself at the unscaled size; the scale is applied afterwards
        // through view properties.
        _contentView.setContentSize(getContentWidth(), getContentHeight());
        requestLayout();
        // Re-clamps the position, because a smaller content size can lower the maximum.
        applyPosition(_positionX, _positionY, true, notifyListeners);
    }

    /**
     * Sets the base scale at which the content is drawn, and the largest area the view may grow
     * to while zoomed in.
     */
    public void setScalingFactor(float scaleX, float scaleY, Rect maxViewport, boolean notifyListeners) {
        // Non-positive scales become 1, so the divisions by the total scale stay defined.
        _baseScaleX = scaleX > 0 ? scaleX : 1f;
        _baseScaleY = scaleY > 0 ? scaleY : 1f;
        if (maxViewport != null) {
            _maxViewport.set(maxViewport);
        } else {
            _maxViewport.setEmpty();
        }
        applyScale();
        // Re-applied because the pixel scroll offset depends on the scale.
        applyPosition(_positionX, _positionY, true, notifyListeners);
    }

    /**
     * Sets how far the user may zoom, relative to the base scale, and the zoom the view starts at
     * and returns to in {@link #setScaleToDefault()}.
     */
    public void setScalingLimits(float minScale, float maxScale, float initialScale, boolean notifyListeners) {
        // Arguments given in the wrong order are swapped. The initial zoom is clamped, so min 1,
        // max 4 and initial 6 start at 4.
        _minZoom = Math.min(minScale, maxScale);
        _maxZoom = Math.max(minScale, maxScale);
        _defaultZoom = clamp(initialScale, _minZoom, _maxZoom);
        // A focus of (0, 0) keeps the content point at the top left in place.
        setZoom(_defaultZoom, 0f, 0f, notifyListeners);
    }

    public void setScaleToDefault() {
        setZoom(_defaultZoom, 0f, 0f, true);
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    //==============================================================================================
    // Position
    //==============================================================================================

    /**
     * Scrolls so the given unscaled content position is at the top left of the view.
     *
     * @param notifyListeners whether the scroll listeners hear about the change
     */
    public void scrollToScaledPosition(int x, int y, boolean animate, boolean notifyListeners) {
        stopAnimation();
        // Before the first layout, or when animate is false, the view jumps at once. Targets are
        // clamped so the animation ends at a reachable position.
        if (animate && getWidth() > 0 && getHeight() > 0) {
            float targetX = clamp(x, 0f, getMaxPositionX());
            float targetY = clamp(y, 0f, getMaxPositionY());
            startScrollAnimation(targetX, targetY, SCROLL_DURATION_MS, notifyListeners);
        } else {
            applyPosition(x, y, true, notifyListeners);
        }
    }

    /** Ends a running scroll animation at its end position. */
    public void finishAnimation() {
        if (_isAnimating) {
            // A fling has NaN targets, so the scroller's final pixel position is converted back to
            // content units.
            float endX = Float.isNaN(_animationTargetX) ? _scroller.getFinalX() / getScaleXTotal() : _animationTargetX;
            float endY = Float.isNaN(_animationTargetY) ? _scroller.getFinalY() / getScaleYTotal() : _animationTargetY;
            boolean notify = _animationNotifies;
            stopAnimation();
            applyPosition(endX, endY, true, notify);
            // endAnimation clears the targets and sends a pending scroll end. Its stopAnimation
            // call does nothing here.
            endAnimation();
        }
    }

    /** The index of the chunk at the given edge of the visible area. */
    public int getChunkIndex(ViewportRegion region) {
        switch (region) {
            case LEFT:
                return chunkAt(_positionX, _chunkWidth, _horizontalChunkCount);
            case RIGHT:
                // Uses the last visible unit, so an edge lying exactly on a boundary counts the
                // chunk to its left. With position 0, chunk 768 and a 768-unit viewport, 767 gives
                // chunk 0.
                return chunkAt(_positionX + getViewportWidth() - 1f, _chunkWidth, _horizontalChunkCount);
            case TOP:
                return chunkAt(_positionY, _chunkHeight, _verticalChunkCount);
            case BOTTOM:
            default:
                return chunkAt(_positionY + getViewportHeight() - 1f, _chunkHeight, _verticalChunkCount);
        }
    }

    /**
     * Floors to the chunk and clamps to the last one. A count of 2.5 makes chunk 2 the last. A
     * chunk size of zero or less always gives chunk 0.
     */
    private static int chunkAt(float position, int chunkSize, float chunkCount) {
        if (chunkSize <= 0) {
            return 0;
        }
        int last = Math.max(0, (int) Math.ceil(chunkCount) - 1);
        return (int) clamp((float) Math.floor(position / chunkSize), 0f, last);
    }

    private int getContentWidth() {
        return Math.round(_chunkWidth * _horizontalChunkCount);
    }

    private int getContentHeight() {
        return Math.round(_chunkHeight * _verticalChunkCount);
    }

    private float getScaleXTotal() {
        return _baseScaleX * _zoom;
    }

    private float getScaleYTotal() {
        return _baseScaleY * _zoom;
    }

    /** The visible width in unscaled units; before the first layout it comes from the layout params. */
    private float getViewportWidth() {
        int width = getWidth();
        // Before layout the width is 0, so a fixed width from the layout params is used.
        // MATCH_PARENT and WRAP_CONTENT are negative and leave the viewport at 0.
        if (width <= 0 && getLayoutParams() != null && getLayoutParams().width > 0) {
            width = getLayoutParams().width;
        }
        return Math.max(0, width) / getScaleXTotal();
    }

    private float getViewportHeight() {
        int height = getHeight();
        if (height <= 0 && getLayoutParams() != null && getLayoutParams().height > 0) {
            height = getLayoutParams().height;
        }
        return Math.max(0, height) / getScaleYTotal();
    }

    /**
     * Zero when the content is smaller than the viewport, so the view cannot scroll on that axis.
     */
    private float getMaxPositionX() {
        return Math.max(0f, getContentWidth() - getViewportWidth());
    }

    private float getMaxPositionY() {
        return Math.max(0f, getContentHeight() - getViewportHeight());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps float positions so rounding does not build up; only the pixel offset is rounded.
     * Unclamped calls come from fling steps, to show overscroll.
     */
    private void applyPosition(float x, float y, boolean clampToContent, boolean notifyListeners) {
        if (clampToContent) {
            x = clamp(x, 0f, getMaxPositionX());
            y = clamp(y, 0f, getMaxPositionY());
        }
        _positionX = x;
        _positionY = y;
        super.scrollTo(Math.round(x * getScaleXTotal()), Math.round(y * getScaleYTotal()));
        if (notifyListeners) {
            notifyScrollChanged();
        }
    }

    /**
     * Reports only when the rounded position has changed, and shows the scroll bars each time it
     * does.
     */
    private void notifyScrollChanged() {
        int x = Math.round(_positionX);
        int y = Math.round(_positionY);
        if (x != _reportedX || y != _reportedY) {
            int oldX = _reportedX;
            int oldY = _reportedY;
            _reportedX = x;
            _reportedY = y;
            awakenScrollBars();
            for (ScrollListener listener : _scrollListeners) {
                listener.onScrollChanged(this, x, y, oldX, oldY);
            }
        }
    }

    private void dispatchScrollEnd() {
        _isScrollEndPending = false;
        // Compares float positions with the gesture start on each axis.
        Direction x = _positionX > _gestureStartX ? Direction.RIGHT : (_positionX < _gestureStartX ? Direction.LEFT : Direction.NONE);
        Direction y = _positionY > _gestureStartY ? Direction.DOWN : (_positionY < _gestureStartY ? Direction.UP : Direction.NONE);
        for (ScrollListener listener : _scrollListeners) {
            listener.onScrollEnd(x, y);
        }
    }

    //==============================================================================================
    // Zoom
    //==============================================================================================

    private boolean isZoomedIn() {
        return _zoom > _defaultZoom + ZOOM_EPSILON;
    }

    /** Zooms so the content point under (focusX, focusY), in view pixels, stays in place. */
    private void setZoom(float zoom, float focusX, float focusY, boolean notifyListeners) {
        // Example: position 100, focus 200 px, total scale 1 gives content point 300. At zoom 2
        // the new position is 300 − 200/2 = 200, which is then clamped.
        float contentX = _positionX + focusX / getScaleXTotal();
        float contentY = _positionY + focusY / getScaleYTotal();
        _zoom = clamp(zoom, _minZoom, _maxZoom);
        applyScale();
        applyPosition(contentX - focusX / getScaleXTotal(), contentY - focusY / getScaleYTotal(), true, notifyListeners);
    }

    private void applyScale() {
        _contentView.setScaleX(getScaleXTotal());
        _contentView.setScaleY(getScaleYTotal());
        // The view may grow while zoomed in, see onMeasure.
        if (_maxViewport.width() > getWidth() || _maxViewport.height() > getHeight()) {
            requestLayout();
        }
    }

    //==============================================================================================
    // Layout
    //==============================================================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int scaledWidth = Math.round(getContentWidth() * getScaleXTotal());
        int scaledHeight = Math.round(getContentHeight() * getScaleYTotal());
        // With no size limit, the view takes the scaled content size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = scaledWidth;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = scaledHeight;
        }
        setMeasuredDimension(grow(width, _maxViewport.width(), scaledWidth),
                grow(height, _maxViewport.height(), scaledHeight));
        // The content is always measured at its unscaled size; the scale comes from setScaleX and
        // setScaleY.
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
    }

    /** While zoomed in, the view grows with the zoom up to the max viewport and the scaled content. */
    private int grow(int size, int maxSize, int scaledContentSize) {
        // Example: size 800 at default zoom 1 and zoom 1.5 gives 1200. That is capped by a max
        // viewport of 1000 and scaled content of 1500, so 1000. The result is never below the
        // given size.
        if (maxSize <= size || !isZoomedIn()) {
            return size;
        }
        int grown = Math.round(size * (_zoom / _defaultZoom));
        return Math.max(size, Math.min(Math.min(grown, maxSize), scaledContentSize));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content always sits at the origin; scrolling moves it by the scroll offset.
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // Skipped during animations, whose steps apply positions themselves.
        if (!_isAnimating) {
            // Listeners may change the view tree, so a change found here is reported after the
            // layout pass.
            applyPosition(_positionX, _positionY, true, false);
            if (Math.round(_positionX) != _reportedX || Math.round(_positionY) != _reportedY) {
                // Posted with no delay; notifyScrollChanged reads the position when it runs.
                _threadUtils.postOnUiThread(_notifyScrollChanged, 0, true);
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every other child goes into the content layout, so it scrolls and scales with the
        // content.
        if (child == _contentView) {
            super.addView(child, index, params);
        } else {
            _contentView.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        // Only searches the content layout, so the content layout itself cannot be removed this
        // way.
        _contentView.removeView(view);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Scroll bar values are in scaled pixels, the same units as getScrollX.
        return Math.round(getContentWidth() * getScaleXTotal());
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(getContentHeight() * getScaleYTotal());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    //==============================================================================================
    // Animation
    //==============================================================================================

    private void startScrollAnimation(float targetX, float targetY, int duration, boolean notifyListeners) {
        // The scroller works in whole scaled pixels.
        int startX = Math.round(_positionX * getScaleXTotal());
        int startY = Math.round(_positionY * getScaleYTotal());
        int endX = Math.round(targetX * getScaleXTotal());
        int endY = Math.round(targetY * getScaleYTotal());
        _animationTargetX = targetX;
        _animationTargetY = targetY;
        _scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
        startAnimation(notifyListeners, true);
    }

    private void startAnimation(boolean notifyListeners, boolean clampToContent) {
        _isAnimating = true;
        _animationNotifies = notifyListeners;
        _animationClamps = clampToContent;
        // Paired with removeViewInMotion in stopAnimation.
        _gestureDetector.addViewInMotion(this);
        // The first step runs one frame later.
        _threadUtils.postOnUiThread(_animationStep, ANIMATION_FRAME_MS, true);
    }

    private void stepAnimation() {
        if (!_isAnimating) {
            return;
        }
        // True while the scroller is still running.
        if (_scroller.computeScrollOffset()) {
            applyPosition(_scroller.getCurrX() / getScaleXTotal(), _scroller.getCurrY() / getScaleYTotal(),
                    _animationClamps, _animationNotifies);
            _threadUtils.postOnUiThread(_animationStep, ANIMATION_FRAME_MS, true);
        } else {
            // The exact target, so a chunk index is not thrown off by rounding.
            float endX = Float.isNaN(_animationTargetX) ? _scroller.getCurrX() / getScaleXTotal() : _animationTargetX;
            float endY = Float.isNaN(_animationTargetY) ? _scroller.getCurrY() / getScaleYTotal() : _animationTargetY;
            applyPosition(endX, endY, true, _animationNotifies);
            endAnimation();
        }
    }

    /**
     * The guard makes repeated calls harmless. Removing the posted runnable keeps a stale step
     * from running after the stop.
     */
    private void stopAnimation() {
        if (_isAnimating) {
            _scroller.forceFinished(true);
            _isAnimating = false;
            _threadUtils.removeUiThreadRunnable(_animationStep);
            _gestureDetector.removeViewInMotion(this);
        }
    }

    private void endAnimation() {
        // Stops first, so the scroll-end listeners find the view no longer animating.
        stopAnimation();
        _animationTargetX = Float.NaN;
        _animationTargetY = Float.NaN;
        if (_isScrollEndPending) {
            dispatchScrollEnd();
        }
    }

    //==============================================================================================
    // Snapping
    //==============================================================================================

    private boolean isSnappingX() {
        // Snapping is on only at the default zoom and with a positive chunk size.
        return _snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0 && !isZoomedIn();
    }

    private boolean isSnappingY() {
        return _snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0 && !isZoomedIn();
    }

    private float getMinGesturePositionX() {
        // Example: chunk 768, navigation chunk 2, content 1920, viewport 768. The maximum position
        // is 1152, so the chunk start of 1536 is capped to 1152. The chunk end gives the same
        // 1152, so the gesture cannot move.
        return _isHorizontalNavigationEnabled ? 0f : Math.min(getMaxPositionX(), (float) _navigationChunk * _chunkWidth);
    }

    private float getMaxGesturePositionX() {
        if (_isHorizontalNavigationEnabled || _chunkWidth <= 0) {
            return getMaxPositionX();
        }
        // The chunk's end minus the viewport, kept between the gesture minimum and the content
        // maximum.
        float chunkEnd = (_navigationChunk + 1f) * _chunkWidth - getViewportWidth();
        return clamp(chunkEnd, getMinGesturePositionX(), getMaxPositionX());
    }

    private float chunkPosition(int chunk, int chunkSize, float max) {
        return clamp((float) chunk * chunkSize, 0f, max);
    }

    /**
     * Settles on the nearest chunk of a snapping axis; a fling direction (-1 back, 1 forward, 0
     * none) moves to the chunk before or after the current one instead. Returns false when the
     * view is already in place.
     */
    private boolean snap(int flingDirectionX, int flingDirectionY) {
        float targetX = _positionX;
        float targetY = _positionY;
        if (isSnappingX() && _hasMovedX) {
            // Example: chunk 768 and position 900. With no fling, rounding picks chunk 1, at 768.
            // A forward fling picks chunk 2, at 1536. A backward fling picks chunk 1.
            int chunk = flingDirectionX == 0 ? Math.round(_positionX / _chunkWidth)
                    : (int) Math.floor(_positionX / _chunkWidth) + (flingDirectionX > 0 ? 1 : 0);
            // The horizontal target also stays within the navigation chunk.
            targetX = clamp(chunkPosition(chunk, _chunkWidth, getMaxPositionX()), getMinGesturePositionX(), getMaxGesturePositionX());
        }
        if (isSnappingY() && _hasMovedY) {
            int chunk = flingDirectionY == 0 ? Math.round(_positionY / _chunkHeight)
                    : (int) Math.floor(_positionY / _chunkHeight) + (flingDirectionY > 0 ? 1 : 0);
            targetY = chunkPosition(chunk, _chunkHeight, getMaxPositionY());
        }
        // Exact float comparison. Returning false lets the caller report the scroll end itself.
        if (targetX == _positionX && targetY == _positionY) {
            return false;
        }
        // Duration grows with the pixel distance relative to the larger side of the view, from 150
        // up to 300 ms. On a 768 px view, 384 px gives 150 ms and 768 px gives 300 ms.
        float distance = Math.max(Math.abs(targetX - _positionX) * getScaleXTotal(), Math.abs(targetY - _positionY) * getScaleYTotal());
        float pageSize = Math.max(1f, Math.max(getWidth(), getHeight()));
        int duration = Math.max(MIN_SNAP_DURATION_MS, Math.round(SCROLL_DURATION_MS * Math.min(1f, distance / pageSize)));
        startScrollAnimation(targetX, targetY, duration, true);
        return true;
    }

    /** Ends a gesture that did not fling: settles on a chunk, or reports the end of the scroll. */
    private void settle() {
        // A touch that never moved reports no scroll end.
        if (!_hasMovedX && !_hasMovedY) {
            return;
        }
        _isScrollEndPending = true;
        // If snap started an animation, endAnimation reports the end when it finishes.
        if (!snap(0, 0) && !_isAnimating) {
            dispatchScrollEnd();
        }
    }

    //==============================================================================================
    // OnGestureListener
    //==============================================================================================

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops a fling where it is.
        if (_isAnimating) {
            // Advances the scroller to the current time before its position is read.
            _scroller.computeScrollOffset();
            float x = _scroller.getCurrX() / getScaleXTotal();
            float y = _scroller.getCurrY() / getScaleYTotal();
            stopAnimation();
            applyPosition(x, y, true, true);
            // The interrupted gesture's end is reported before the new gesture's state is reset.
            if (_isScrollEndPending) {
                dispatchScrollEnd();
            }
        }
        _hasDown = true;
        _hasMovedX = false;
        _hasMovedY = false;
        _isLockedToX = false;
        _isLockedToY = false;
        _gestureStartX = _positionX;
        _gestureStartY = _positionY;
        // Chunk under the view's centre, used to bound this gesture.
        _navigationChunk = chunkAt(_positionX + getViewportWidth() / 2f, _chunkWidth, _horizontalChunkCount);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are passed on through onSingleTapConfirmed instead.
        return false;
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        // Without a matching down, for example after a cancel, nothing is settled.
        if (!_hasDown) {
            return false;
        }
        _hasDown = false;
        boolean moved = _hasMovedX || _hasMovedY;
        // If a fling started an animation, its end reports the scroll end instead of settling
        // here.
        if (!_isAnimating) {
            settle();
        }
        // True when the gesture moved the content.
        return moved;
    }

    @Override
    public void onCancel() {
        if (_hasDown) {
            _hasDown = false;
            if (!_isAnimating) {
                settle();
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings count only after real movement on some axis.
        if (!_hasDown || (!_hasMovedX && !_hasMovedY)) {
            return false;
        }
        // Finger velocity is opposite to the scroll direction.
        int directionX = _hasMovedX ? (int) -Math.signum(velocityX) : 0;
        int directionY = _hasMovedY ? (int) -Math.signum(velocityY) : 0;
        _isScrollEndPending = true;

        // On a snapping axis a fling moves only to the next or previous chunk, never freely.
        if (isSnappingX() || isSnappingY()) {
            if (!snap(directionX, directionY)) {
                dispatchScrollEnd();
            }
            return true;
        }

        float scaleX = getScaleXTotal();
        float scaleY = getScaleYTotal();
        // Overscroll is a tenth of the view's size in pixels, or none.
        int overX = _horizontalOverscrollType == OverscrollType.ELASTIC ? getWidth() / 10 : 0;
        int overY = _verticalOverscrollType == OverscrollType.ELASTIC ? getHeight() / 10 : 0;
        _animationTargetX = Float.NaN;
        _animationTargetY = Float.NaN;
        // Bounds are in scaled pixels. The x bounds follow the navigation chunk, and velocities
        // are negated to scroll directions.
        _scroller.fling(Math.round(_positionX * scaleX), Math.round(_positionY * scaleY),
                _hasMovedX ? Math.round(-velocityX) : 0, _hasMovedY ? Math.round(-velocityY) : 0,
                Math.round(getMinGesturePositionX() * scaleX), Math.round(getMaxGesturePositionX() * scaleX),
                0, Math.round(getMaxPositionY() * scaleY), overX, overY);
        // The fling is not clamped, so overscroll shows; the final step clamps.
        startAnimation(true, false);
        return true;
    }

    /**
     * Claims the part of the scroll this view can make. On a single scrollable axis the gesture is
     * locked to its first direction; along that axis the view also takes the cross movement, so
     * the views around it do not move sideways.
     */
    @Override
    public ScrollDescriptor canScroll(Vector2D scroll) {
        // Null means this view takes none of the movement.
        if (!_hasDown || !_isScrollingEnabled || _gestureDetector.isScaling()) {
            return null;
        }
        float minX = getMinGesturePositionX();
        float maxX = getMaxGesturePositionX();
        float maxY = getMaxPositionY();
        boolean canScrollX = maxX > minX;
        boolean canScrollY = maxY > 0f;
        if (!canScrollX && !canScrollY) {
            return null;
        }

        // Example: at scale 1, position 1100 with a maximum of 1152 and a scroll of 100 px gives a
        // possible move of 52.
        int possibleX = Math.round((clamp(_positionX + scroll.x / getScaleXTotal(), minX, maxX) - _positionX) * getScaleXTotal());
        int possibleY = Math.round((clamp(_positionY + scroll.y / getScaleYTotal(), 0f, maxY) - _positionY) * getScaleYTotal());

        ScrollDescriptor descriptor = new ScrollDescriptor();
        // With both axes scrollable, it claims only what it can move on each axis.
        if (canScrollX && canScrollY) {
            descriptor.delta = new Vector2D(possibleX, possibleY);
            descriptor.consumed = new Vector2D(possibleX, possibleY);
        } else {
            if (!_isLockedToX && !_isLockedToY) {
                // The first movement picks the lock; a tie goes to Y.
                if (Math.abs(scroll.x) > Math.abs(scroll.y)) {
                    _isLockedToX = true;
                } else {
                    _isLockedToY = true;
                }
            }
            if (_isLockedToX && canScrollX) {
                descriptor.delta = new Vector2D(possibleX, 0);
                // Consumes the whole cross movement, so no outer view moves sideways during a
                // horizontal drag.
                descriptor.consumed = new Vector2D(possibleX, scroll.y);
            } else if (_isLockedToY && canScrollY) {
                descriptor.delta = new Vector2D(0, possibleY);
                descriptor.consumed = new Vector2D(scroll.x, possibleY);
            } else {
                // Locked to an axis that cannot scroll, so the movement is left to other views.
                return null;
            }
        }
        // Nothing consumed is reported as null.
        return descriptor.consumed.equals(0, 0) ? null : descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D scroll) {
        // Accepts every scroll unchanged.
        return scroll;
    }

    @Override
    public Vector2D doScroll(Vector2D scroll, Vector2D absolute, ScrollDescriptor scrollDescriptor) {
        if (scroll.x == 0 && scroll.y == 0) {
            return null;
        }
        float oldX = _positionX;
        float oldY = _positionY;
        // Returns the pixels actually moved, which may be less than asked for at an edge.
        applyPosition(_positionX + scroll.x / getScaleXTotal(), _positionY + scroll.y / getScaleYTotal(), true, true);
        _hasMovedX |= _positionX != oldX;
        _hasMovedY |= _positionY != oldY;
        return new Vector2D(Math.round((_positionX - oldX) * getScaleXTotal()), Math.round((_positionY - oldY) * getScaleYTotal()));
    }

    //==============================================================================================
    // GestureDetector.OnDoubleTapListener
    //==============================================================================================

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (_isDoubletapEnabled && _isScalingEnabled && _maxZoom > _minZoom) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Toggles between the default zoom and twice the default, capped at the maximum.
            float targetZoom = isZoomedIn() ? _defaultZoom : Math.min(_maxZoom, _defaultZoom * DOUBLE_TAP_ZOOM);
            stopAnimation();
            // Raw screen coordinates are converted to view coordinates for the zoom focus.
            setZoom(targetZoom, e.getRawX() - location[0], e.getRawY() - location[1], true);
            return true;
        }
        return _gestureListener != null && _gestureListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return _gestureListener != null && _gestureListener.onDoubleTapEvent(e);
    }

    //==============================================================================================
    // ScaleGestureDetector.OnScaleGestureListener
    //==============================================================================================

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Declines the scale gesture when scaling is off or there is no zoom range.
        if (!_isScalingEnabled || _maxZoom <= _minZoom) {
            return false;
        }
        stopAnimation();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The detector's factor is applied to the current zoom, and setZoom clamps the result.
        setZoom(_zoom * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1], true);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        DpsLog.v(DpsLogCategory.SCROLL_VIEW, "Scale ended at zoom %f", _zoom);
    }

    /**
     * Lays out the children at their margins, in unscaled content units. It takes the size of the
     * scrollable content; the scroll view scales it.
     */
    private static final class ContentLayout extends ViewGroup {
        /**
         * Unscaled size of all content, set by the scroll view.
         */
        private int _contentWidth = 0;
        private int _contentHeight = 0;

        ContentLayout(Context context) {
            super(context);
        }

        void setContentSize(int width, int height) {
            _contentWidth = width;
            _contentHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the content size whatever the spec, because the parent always measures it
            // EXACTLY at that size.
            setMeasuredDimension(_contentWidth, _contentHeight);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    child.measure(childSpec(lp.width, _contentWidth), childSpec(lp.height, _contentHeight));
                }
            }
        }

        /**
         * A fixed size is exact, MATCH_PARENT fills the content exactly, and WRAP_CONTENT may take
         * up to the content size.
         */
        private static int childSpec(int size, int parentSize) {
            if (size >= 0) {
                return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            }
            if (size == LayoutParams.MATCH_PARENT) {
                return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
            }
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    // The cast holds because checkLayoutParams rejects other types and addView
                    // then converts them through generateLayoutParams.
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    child.layout(lp.leftMargin, lp.topMargin,
                            lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
                }
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            // Keeps the margins when the given params already have them.
            return (p instanceof MarginLayoutParams) ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // By default a child fills the whole content area.
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }
}
