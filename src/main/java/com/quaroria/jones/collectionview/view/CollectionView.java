/*
 * A frame layout that passes its size to one listener, and only when both sides are positive. Each
 * call to setOnSizeChangedListener replaces the listener set before.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of a collection fragment. It holds the scroll view that pages through the
 * collection's elements, the splash screen, the transition cover and a paywall, and reports its
 * size so the controller can size the pages.
 */
public class CollectionView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Zero sizes are dropped, so the listener never sizes pages to nothing. Only the new width
        // and height are passed on, never the old ones.
        if (_onSizeChangedListener != null && width > 0 && height > 0) {
            _onSizeChangedListener.onSizeChanged(width, height);
        }
    }
}
