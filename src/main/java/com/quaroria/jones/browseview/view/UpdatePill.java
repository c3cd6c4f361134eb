/*
 * A FrameLayout pill that turns taps into a call on its view controller. Gestures arrive through
 * the listener returned by getOnGestureListener. A single tap calls performClick, which fires the
 * click listener set in the constructor. That listener passes the pill to onUpdatePillTapped on
 * the controller given to setViewController. Taps that come before a controller is set are
 * dropped.
 */
package com.quaroria.jones.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.controller.AbstractEntityViewController;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

public class UpdatePill extends FrameLayout implements HasOnGestureListener {
    private AbstractEntityViewController _viewController;

    @Inject BackgroundExecutor _executor;

    private OnGestureListener _gestureListener;

    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs before any listener is created, so _executor is already set when the
        // constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        addOnClickListener();
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                return true;
            }
            // Going through performClick rather than calling the controller directly keeps the
            // standard View click path, including its accessibility event, and routes every tap
            // through the one click listener.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Forward the action to the click listener
                performClick();
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                // Do nothing
                return true;
            }
        };
    }

    /**
     * The click listener reads this field at tap time. A later call therefore replaces the earlier
     * controller, and passing null turns taps off.
     */
    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }

    private void addOnClickListener() {
        // We forward the onClick events from the UpdatePill to the view controller
        // so we can have it in one central place.
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
