/*
 * Exposes this package's OnGestureListener, which an implementing object supplies on request.
 */
package com.quaroria.jones.collectionview.gesture;

public interface HasOnGestureListener {
	public OnGestureListener getOnGestureListener();
}
