/*
 * An image button whose click first tells the injected MemoryManager that lifecycle windows are
 * invalidated, then runs each listener added through addOnClickListener, in the order added. The
 * constructor injects from the application graph before it installs the click handler. With custom
 * gestures on, which is the default, raw touches are ignored and a click comes only from the
 * gesture listener's single tap calling performClick. Turning them off restores normal ImageView
 * touch handling.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {
    @Inject MemoryManager _memoryManager;
    private boolean _customGesturesEnabled = true;
    private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // This handler is the view's own click listener, so callers register through
        // addOnClickListener; a later setOnClickListener would replace it and skip the
        // invalidation.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
                for (OnClickListener cb : _clickListeners) {
                    cb.onClick(v);
                }
            }
        });
    }

    public void addOnClickListener(OnClickListener listener) {
        _clickListeners.add(listener);
    }

    public void setCustomGesturesEnabled (boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }

    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while custom gestures are on keeps the ImageView from turning raw
        // touches into clicks.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
