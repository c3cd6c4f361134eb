/*
 * Passes gesture callbacks to a single ScrollView2D child, but only for gestures whose down event
 * it handed to that child. addView, removeView and removeAllViews keep the count of ScrollView2D
 * children and the reference to the one in use. onDown decides per gesture whether to forward. The
 * scroll, fling and cancel callbacks forward only while that decision holds, and onUp clears it.
 */
package com.quaroria.jones.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom EntityView that gives ScrollView2D's full access to the ontouch event chain
 * in order to properly handle scrolling.
 */

public class ArticleView extends EntityView implements OnGestureListener {
    /**
     * Counts ScrollView2D children; only the first one added becomes _scrollView.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView;
    /**
     * Per-gesture flag, set in onDown and cleared in onUp; every forwarding callback checks it
     * together with a non-null _scrollView.
     */
    private boolean _scrollViewReceivedOnDown;

    public ArticleView(Activity context) {
        super(context);

        _scrollView = null;
        _scrollViewReceivedOnDown = false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (child instanceof ScrollView2D) {
            // A second ScrollView2D is only logged and is never forwarded to.
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D) child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        _scrollView = null;
        _scrollViewCounter.set(0);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);

        // Removing any ScrollView2D clears the reference, and a nonzero count left afterwards is
        // logged.
        if (view instanceof ScrollView2D) {
            _scrollView = null;
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    // OnGestureListener
    @Override
    public boolean onUp(MotionEvent ev) {
        boolean res = false;

        if (_scrollViewReceivedOnDown) {
            // The flag is cleared before forwarding, so the next gesture starts undecided even
            // when _scrollView is gone.
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                res = _scrollView.onUp(ev);
            }
        }

        return res;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // no-op
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // no-op
        return false;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D scrollDelta) {
        return (_scrollViewReceivedOnDown && _scrollView != null) ?
                _scrollView.canScroll(scrollDelta) : null;
    }

    @Override
    public Vector2D allowScroll(Vector2D scrollDelta) {
        // When not forwarding, the delta passes through unchanged, whereas canScroll and doScroll
        // return null in that case.
        return (_scrollViewReceivedOnDown && _scrollView != null) ?
                _scrollView.allowScroll(scrollDelta) : scrollDelta;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor scrollDescriptor) {
        return (_scrollViewReceivedOnDown && _scrollView != null) ?
                _scrollView.doScroll(delta, scroll, scrollDescriptor) : null;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // no-op
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return (_scrollViewReceivedOnDown && _scrollView != null) ?
                _scrollView.onFling(e1, e2, velocityX, velocityY) : false;
    }

    public boolean onDown(MotionEvent e) {
        // Forwarding is chosen when a scroll view exists and UiUtils.childViewHitTest returns
        // false for the event's raw screen coordinates. The method always returns true, so the
        // gesture keeps coming to this view either way.
        if ((_scrollView != null) &&
                !(UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY()))) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        } else {
            _scrollViewReceivedOnDown = false;
        }

        return true;
    }

    @Override
    public void onCancel() {
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
