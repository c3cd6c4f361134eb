/*
 * Wraps the support-library swipe-to-refresh layout so that it ignores raw touches. A gesture
 * listener, exposed through getOnGestureListener, gets down, scroll and up callbacks and replays
 * them as synthetic MotionEvents into the superclass's intercept and touch handling. The first
 * scroll of each gesture locks an axis, and only vertical gestures are fed in, as DOWN, MOVE and
 * UP events that share the stored down time and follow a tracked position. Once the superclass
 * intercepts, later events go to its onTouchEvent and the OnDpsRefreshListener hears
 * refreshUiShown; an up, or a scroll whose delta was changed elsewhere, sends UP and
 * refreshUiHidden. The gesture callbacks call that listener directly, so it must be set through
 * setOnRefreshListener before gestures arrive.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {

    public interface OnDpsRefreshListener extends OnRefreshListener {
        public void refreshUiShown();
        public void refreshUiHidden();
    }

    /**
     * Assigned only when the listener given to setOnRefreshListener implements
     * OnDpsRefreshListener; otherwise it keeps its previous value.
     */
    private OnDpsRefreshListener _listener;
    private boolean _scrollEnabled = true;

    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClickable(true);
    }

    @Override
    public boolean canChildScrollUp() {
        //Ensure that the SwipeRefreshView only operates in "square" mode.
        // This means that it overlaps the scrolling mode of the individual grid view, instead of scrolling both concurrently.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //Don't use this as a touch driver
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Don't use this as a touch driver
        return false;
    }

    /**
     * Per-gesture state for the replay; onDown resets the axis flags and onUp resets the position
     * and interception.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        private long _downTime = 0;
        // Last coordinates fed to the superclass, rounded to whole pixels; each MOVE position is
        // derived from it and the scroll delta.
        private Vector2D _latestPosition = new Vector2D(0,0);
        private boolean _isIntercepted = false;
        private Vector2D _suggestedDelta = null;
        // True while no DOWN is outstanding in the superclass; doScroll checks it to reopen a
        // gesture with a fresh DOWN after an interception closed one.
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            _upSent = false;
            _downTime = e.getDownTime();
            // Keeps the original down time but stamps the current time, so every synthetic event
            // of this gesture belongs to one touch stream.
            processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0));
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (!_upSent) {
                _upSent = true;
                processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0));
            }
            // If a refresh has started, the indicator stays up and refreshUiHidden is not sent.
            if (!isRefreshing()) {
                _listener.refreshUiHidden();
            }

            // Clearing _isIntercepted makes the next DOWN go through onInterceptTouchEvent again.
            _downTime = 0;
            _latestPosition.set(0,0);
            _isIntercepted = false;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            ScrollDescriptor sd = null;

            // Decide if it is a valid state (horizontal vs. vertical scroll)
            if (_scrollEnabled) {
                // The axis is chosen on the first scroll after onDown and then held: a delta of
                // (5, -12) gives 5 < 12, so vertical; ties also count as vertical.
                if (!inScrollHorizontalState && !inScrollVerticalState) {
                    if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                        inScrollHorizontalState = true;
                    } else {
                        inScrollVerticalState = true;
                    }
                }

                // If the state is vertical scroll, then we demand it.
                if (!inScrollHorizontalState) {
                    //If we are in the Vertical scroll axis, then allow movement.
                    sd = new ScrollDescriptor();
                    // Claims the whole delta as consumed and records it in _suggestedDelta, so
                    // doScroll can tell whether the delta it later receives was altered;
                    // horizontal or disabled scrolls return null.
                    sd.delta.x = scrollDelta.x;
                    sd.delta.y = scrollDelta.y;
                    sd.consumed.x = scrollDelta.x;
                    sd.consumed.y = scrollDelta.y;
                    _suggestedDelta = new Vector2D(sd.delta);
                }
            }
            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            boolean isBeingIntercepted = false;

            if(!_suggestedDelta.equals(delta)) {
                //We are being intercepted, convert this to an up event.
                isBeingIntercepted = true;
            }

            // Now use this decision to create MotionEvents
            long time = SystemClock.uptimeMillis();
            // The new point moves against the delta: with a latest y of 100 and delta.y of -20, y
            // becomes 100 - (-20) = 120.
            float x = _latestPosition.x - delta.x;
            float y = _latestPosition.y - delta.y;
            if (isBeingIntercepted) {
                // We were intercepted, close out the event and let the parent thread handle it.
                processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_UP, x, y, 0));
                _listener.refreshUiHidden();
                _upSent = true;
                _isIntercepted = false;
            } else {
                if (_upSent) {
                    // This will happen after the interception has happened.
                    _upSent = false;
                    processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
                }

                // Keep the drag going
                processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_MOVE, x, y, 0));
            }

            // The scroll value passes through unchanged; this view only mirrors the movement into
            // the layout.
            return scroll;
        }

        private void processMotionEvent(MotionEvent e) {
            // Rounded before storing, so 12.6 becomes 13 and later MOVE positions start from whole
            // pixels.
            _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));
            if (_isIntercepted) {
                DpsSwipeRefreshView.super.onTouchEvent(e);
            } else {
                // The superclass decides whether the pull starts a refresh drag; once it does, the
                // remaining events go to its onTouchEvent.
                if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                    _isIntercepted = true;
                    _listener.refreshUiShown();
                }
            }
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        // The superclass always receives the listener, so onRefresh still fires for plain
        // OnRefreshListeners.
        super.setOnRefreshListener(listener);
        if (listener instanceof OnDpsRefreshListener) {
            _listener = (OnDpsRefreshListener)listener;
        }
    }

    /**
     * When false, canScroll returns null for every delta, so no MOVE events reach the refresh
     * layout.
     */
    public void setScrollEnabled(boolean value) {
        _scrollEnabled = value;
    }
}
