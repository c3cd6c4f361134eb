package com.quaroria.jones.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.Offer;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

/**
 * Interactive item view for the Offers screen. (ie: paywall)
 */
public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    private Offer _offer = null;
    private ContentElement<?> _element = null;
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;

    /**
     * The click listener serves both normal taps and single taps from the custom gesture listener,
     * which call performClick.
     */
    public OfferItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = MainApplication.getCurrentActivity();
                // init must have been called and the current activity must be a DpsActivity;
                // otherwise the click only logs an error.
                if (_offer == null || _element == null || !(activity instanceof DpsActivity)) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                    return;
                }

                // Run the purchase on the background executor.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The purchase runs off the UI thread because it may be slow.
                        _element.purchase(_offer.id, (DpsActivity) activity);
                    }
                });
            }
        });
    }

    /**
     * Initializes the item view with the offer to display.
     *
     * @param element The content element with the offers choices.
     * @param offer The content of the offer to display to the user.
     * @param customGesturesEnabled True if the view has been assigned a custom gesture listener.
     * @param executor A background executor for handling async potentially slow tasks.
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
    }

    // Treats a single tap from the custom gesture handling as a click.
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the gesture handling go on to deliver the tap.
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
        // With custom gestures enabled the view consumes no raw touches, leaving them to the
        // custom gesture listener.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
