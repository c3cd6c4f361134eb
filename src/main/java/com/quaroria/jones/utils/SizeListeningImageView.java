/*
 * An ImageView that forwards each size change to one optional listener, leaving out the old size.
 */
package com.quaroria.jones.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener when its size changes, so an image can be fetched for it.
 */
public class SizeListeningImageView extends ImageView {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * One listener at a time; setting another replaces it, and null removes it.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;

    public SizeListeningImageView(Context context) {
        super(context);
    }

    public SizeListeningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The framework calls this only when the size changes, so a listener set after layout
        // hears nothing until the next change.
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
