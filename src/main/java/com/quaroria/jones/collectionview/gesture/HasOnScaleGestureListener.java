/*
 * Exposes a ScaleGestureDetector.OnScaleGestureListener that an implementing object supplies on
 * request.
 */
package com.quaroria.jones.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
	public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
