/*
 * Filled by the reader from a required source. uri is that source resolved against the article
 * folder unless the source carries a scheme, and the video takes bindings like any bindable
 * overlay.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * A video, played in the overlay bounds (playInContext) or full screen.
 */
public class VideoOverlay extends BindableOverlay {

    /** The manifest href of a local video, or the URL of a streamed one. */
    public String source;
    public Uri uri;
    public boolean autoStart = false;
    /** Milliseconds. */
    public int autoStartDelay = 0;
    public boolean playInContext = true;
    public boolean allowPause = true;
    public boolean showControlsByDefault = false;
    public boolean hideWhenFinishedPlaying = false;

    public VideoOverlay(String id) {
        super(id);
    }
}
