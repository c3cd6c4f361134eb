/*
 * Exposes a GestureDetector.OnDoubleTapListener that an implementing object supplies on request.
 */
package com.quaroria.jones.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
