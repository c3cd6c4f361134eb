/*
 * Wraps Android's pinch detector with DpsGestureListener as its only listener and quick scale
 * turned off, so the listener's scale callbacks come from two-finger pinches alone.
 */
package com.quaroria.jones.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of {@link DpsGestureDetector}. Its events go to the {@link DpsGestureListener},
 * which hands them to the views under the gesture.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        // Quick scale (double tap, then drag) would turn the second tap of a double tap into a
        // scale, so the double tap would never reach the views.
        setQuickScaleEnabled(false);
    }
}
