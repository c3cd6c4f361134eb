/*
 * A link target plus optional state images. Each state image keeps both its manifest href and the
 * file uri resolved from it, and both stay null when no such image is given.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * A tappable area that opens a link, optionally with images for its up and down states.
 */
public class HyperlinkOverlay extends Overlay {

    public Uri uri;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = true;
    public Uri upStateAssetUri;
    public String upStateAssetSource;
    public Uri downStateAssetUri;
    public String downStateAssetSource;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
