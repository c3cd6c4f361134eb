/*
 * Video controls for the fullscreen player that are put in the YES fullscreen state as soon as
 * they are built, before anything else can use them.
 */
package com.quaroria.jones.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The control bar of the fullscreen video player; its fullscreen button leaves fullscreen.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFullscreenState(FullscreenState.YES);
    }
}
