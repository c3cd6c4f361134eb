package com.quaroria.jones.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The DpsGestureDetector enhances the standard {@link android.view.GestureDetector} for use
 * within our application.
 *
 * It tracks whether DPS is handling the current pointer and whether a scale gesture is in
 * progress, keeps a set of views in motion, and exposes convenience methods to interface
 * with the {@link DpsGestureListener}.
 */
@Singleton
public class DpsGestureDetector extends GestureDetector {

    private boolean _dpsHandlingPointer = false;
    private DpsScaleGestureDetector _scaleGestureDetector;
    private DpsGestureListener _gestureListener;
    private boolean _isScaling = false;
    /**
     * Weak keys let views be collected without an explicit remove.
     */
    private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    /* Resets the scaling state; posted with a delay after the pointer is released. */
    private Runnable _resetIsScaling = new Runnable() {
        @Override public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener gestureListener) {
        super(context, gestureListener);
        if (gestureListener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        // Long press is turned off, so the listener never receives onLongPress.
        setIsLongpressEnabled(false);
        _gestureListener = gestureListener;
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        // only to handle scale gesture of 2 pointers
        _scaleGestureDetector.onTouchEvent(ev);
        // Scale handling takes over only with exactly two pointers. Otherwise events reach the
        // base detector, including those from a scale with three pointers.
        if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
            _isScaling = true;
            result = true;
        } else {
            result |= super.onTouchEvent(ev);
        }

        // handle touch action
        int action = ev.getActionMasked();
        Handler handler = _uiHandler;
        if (action == MotionEvent.ACTION_DOWN) {
            // If another tap event occurs reset scale state as we will wait to the first pointer
            // up to update it.
            _dpsHandlingPointer = true;
            _isScaling = false;
            // Cancels a reset pending from the previous gesture so it cannot clear the scaling
            // state of this new one.
            handler.removeCallbacks(_resetIsScaling);
        } else if (action == MotionEvent.ACTION_UP) {
            result |= _gestureListener.onUp(ev);
            _dpsHandlingPointer = false;
            // Scale is over as first pointer was released.
            handler.postDelayed(_resetIsScaling, 100);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel clears the pointer flag but leaves _isScaling set until the next down.
            _dpsHandlingPointer = false;
        }
        return result;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean newValue) {
        _dpsHandlingPointer = newValue;
    }

    public boolean isScaling() {
        return _isScaling;
    }

    public void addViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.add(view);
        }
    }

    public void removeViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.remove(view);
        }
    }

    /**
     * Clears without the lock used by add and remove.
     */
    public void reset() {
        _viewsInMotion.clear();
        _gestureListener.reset();
    }
}
