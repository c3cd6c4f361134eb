/*
 * Abstract RecyclerView whose scrolling, while custom gestures are enabled, comes from the
 * listener returned by getOnGestureListener rather than from its own touch handling. The listener
 * locks each gesture to one axis on its first scroll and clamps vertical movement to the content's
 * range. It hands any leftover movement off, then counts how far the gesture comes back before
 * taking scrolling again. Subclasses can override trackScroll, which is called when a vertical
 * gesture ends.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    private boolean _customGesturesEnabled = true;

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Axis lock for the current gesture; at most one of the two flags is set, and both are
        // reset in onDown.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        // Sum of the vertical deltas seen since the handoff; handoffUp records whether the handoff
        // happened while moving up (negative delta).
        private int verticalHandoffDistance = 0;
        private boolean hasHandedOffScroll = false;
        private boolean handoffUp = false;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (canScrollVertically() && !inScrollHorizontalState) {
                // Horizontal gestures never fling. velocityY is negated because a finger moving
                // down (positive velocityY) should move the list back toward its start.
                return fling(0, (int) -velocityY);
            }
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // Scroll tracking
            if(inScrollVerticalState) trackScroll();
            return true;
        }

        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // The axis is fixed on the first call of a gesture; equal magnitudes lock it to
            // vertical.
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }

            ScrollDescriptor sd = null;

            // if we have already handed off scroll to a parent, do not consume gesture
            if (!hasHandedOffScroll) {
                sd = new ScrollDescriptor();
                if (!hasHandedOffScroll) {
                    if (inScrollHorizontalState) {
                        // For a horizontal gesture only the y component is copied, unclamped, so a
                        // handoff is never triggered.
                        sd.delta.y = scrollDelta.y;
                    } else {
                        int currentPosition = DpsRecyclerView.this.computeVerticalScrollOffset();
                        int maxPosition = DpsRecyclerView.this.computeMaxVerticalScrollOffset();

                        sd.delta.x = scrollDelta.x;

                        final int scrollY = scrollDelta.y;
                        if (scrollY > 0) {
                            // Vertical delta is clamped to the remaining range; for example offset
                            // 90 with a largest offset of 100 lets a delta of 30 move by 10, and the
                            // 20 left over triggers the handoff.
                            sd.delta.y = Math.min(scrollY, (maxPosition - currentPosition));
                        } else {
                            // Upward motion can go no further than the current offset; for
                            // example, offset 15 with a delta of -40 gives -15.
                            sd.delta.y = Math.max(scrollY, (currentPosition * -1));
                        }
                    }

                    // Any clamping marks the handoff. The direction is taken from the raw delta,
                    // so a positive delta sets handoffUp to false.
                    if (sd.delta.y != scrollDelta.y) {
                        hasHandedOffScroll = true;
                        if (scrollDelta.y > 0) {
                            handoffUp = false;
                        } else {
                            handoffUp = true;
                        }
                    }
                    // consumed is the same Vector2D as delta, not a copy.
                    sd.consumed = sd.delta;
                }

                // Returning null when nothing moved lets the gesture go elsewhere, as it does for
                // every call after a handoff.
                if (sd.consumed.equals(0, 0)) {
                    sd = null;
                }
            }

            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            Vector2D r;
            // Scrolling resumes only once the gesture passes back over the handoff point. For
            // example, after a downward handoff, distance 20 plus a delta of -30 gives -10, which
            // returns (x, -20) and resets the distance.
            if (hasHandedOffScroll) {
                verticalHandoffDistance += scrollDelta.y;
                if ((handoffUp && (verticalHandoffDistance > 0)) ||
                        (!handoffUp && (verticalHandoffDistance < 0))) {
                    hasHandedOffScroll = false;
                    r = new Vector2D(scrollDelta.x, scrollDelta.y - verticalHandoffDistance);
                    verticalHandoffDistance = 0;
                    return r;
                }
            }
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            // Only vertical gestures move the list; the delta is returned unchanged for both axes.
            if (inScrollVerticalState) {
                DpsRecyclerView.this.scrollBy(0, delta.y);
            }
            return delta;
        }
    };

    public DpsRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    protected boolean canScrollVertically() {
        // Scrolling is possible whenever the content range differs from the visible extent.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    /**
     * The largest vertical scroll offset: the scroll range less the visible extent.
     */
    protected int computeMaxVerticalScrollOffset() {
        return computeVerticalScrollRange() - computeVerticalScrollExtent();
    }

    protected void trackScroll() {}
    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // With custom gestures on, the event returns false and super never sees it, so all
        // scrolling comes through the gesture listener.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
