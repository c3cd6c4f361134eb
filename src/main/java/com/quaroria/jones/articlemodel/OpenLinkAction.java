/*
 * An immutable action built from an openLink element. The url is required there; confirm defaults
 * to false and openInApp to true, the same defaults as a hyperlink overlay.
 */
package com.quaroria.jones.articlemodel;

import android.net.Uri;

/**
 * Opens a link: navto:/goto: links inside the app, others in the in-app or the device browser.
 */
public class OpenLinkAction extends BaseOverlayAction {

    public final Uri uri;
    public final boolean requestConfirmation;
    public final boolean openInApp;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}
