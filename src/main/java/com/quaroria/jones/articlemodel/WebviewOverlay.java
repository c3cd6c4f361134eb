/*
 * Filled by the reader from a required source. Unlike other media it loads by default, since
 * autoStart starts true, and scaling to fit and user interaction are on unless turned off.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * A web page (an article file or a URL) shown in the overlay bounds. It loads only when autoStart
 * is set: as it comes near with no delay, otherwise after autoStartDelay once in view.
 */
public class WebviewOverlay extends Overlay {

    public Uri uri;
    public boolean autoStart = true;
    /** Milliseconds. */
    public int autoStartDelay = 0;
    public boolean scaleContentToFit = true;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;

    public WebviewOverlay(String id) {
        super(id);
    }
}
