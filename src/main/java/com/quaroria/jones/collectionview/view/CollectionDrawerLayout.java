/*
 * DrawerLayout for a left drawer that takes over whole touch gestures, from down to up or cancel,
 * when they start within SWIPE_OPEN_THRESHOLD pixels of the left edge or while the drawer is
 * visible. Otherwise it neither intercepts nor consumes them. Opening the drawer also refreshes
 * the drawer list's adapter.
 */
package com.quaroria.jones.collectionview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.drawer.DrawerAdapter;
import com.quaroria.jones.collectionview.drawer.DrawerView;

/**
 * DrawerLayout which terminates child's touch event chain.
 */
public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Computed once, when the class loads, from the application context, so MainApplication must
     * have a context by then. The dimension is rounded to whole pixels.
     */
    public static final int SWIPE_OPEN_THRESHOLD = Math.round(
            MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold)
    );

    private boolean _forceConsumeGesture = false;

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);

        // Looked up after super.openDrawer; if the drawer container or its adapter is absent,
        // nothing is refreshed.
        DrawerView drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
        if (drawerView == null) {
            return;
        }
        DrawerAdapter drawerAdapter = drawerView.getDrawerAdapter();
        if (drawerAdapter != null) {
            drawerAdapter.updateIfNeeded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;

        // The gesture is consumed when it starts near the left edge or while the drawer is visible,
        // until it ends with an up or cancel event.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
            _forceConsumeGesture = true;
        }

        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // After an up or cancel the flag drops, so the next gesture must qualify again. For
            // example, with a threshold of 20, a down at raw x 10 sets the flag, the moves are
            // consumed, and the up clears it after being passed to super.
            boolean complete = event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL;
            _forceConsumeGesture = !complete;

            super.onTouchEvent(event);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes focus on every intercept check, whether or not the event is intercepted.
        requestFocus();

        // Only intercept while the drawer is visible
        return !isDrawerVisible(Gravity.LEFT) ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // DrawerLayout expects exact measure specs, so both sizes are passed on as EXACTLY; an
        // AT_MOST or unspecified parent spec is treated as a fixed size of its given value.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
        );
    }
}
