/*
 * Bridge object that page JavaScript in a web view calls into. openInNewWindow routes a URL by
 * scheme. navto and goto go to the collection's navigation controller on the UI thread, file and
 * HTTP URLs go to the controller directly, and anything else goes to the external intent handler
 * with the overlay id for analytics. jsEvent and api15CanScroll forward straight to the required
 * JavascriptEventHandler. ThreadUtils and ExternalIntentHandler are filled by the application
 * graph during construction.
 */
package com.quaroria.jones.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.parser.OverlayType;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * JavaScript interface exposed to HTML content
 */
public class DpsWebViewJavascriptInterface {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    private final CollectionContext _context;
    private final ContentElement _contentElement;

    private String _webOverlayId;

    private JavascriptEventHandler _handler;

    public DpsWebViewJavascriptInterface(
            final CollectionContext context,
            final ContentElement contentElement,
            final JavascriptEventHandler handler,
            final String webOverlayId) {
        // Injection runs before the handler check, so the @Inject fields are set even when the
        // constructor then throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _context = context;
        _contentElement = contentElement;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    /**
     * Opens the given URL: navto and goto links are handled by the navigation controller on the UI thread, file and
     * HTTP links are passed to the navigation controller, anything else is handed to an external app.
     *
     * @param url
     *         the URL to open.
     */
    @JavascriptInterface
    public void openInNewWindow(final String url) {
        // A null or empty URL is ignored silently, with no log entry.
        if (!Strings.isNullOrEmpty(url)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);
            final Uri uri = Uri.parse(url);
            final NavigationController navController = _context.getNavigationController();

            // Uri.getScheme returns null for a URL without a scheme; equalsIgnoreCase(null) is
            // false, so such URLs fall through to the later branches.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // Methods annotated with @JavascriptInterface are called on a WebView background
                // thread, so navigation is posted to the UI thread; the Uri and controller are
                // captured as finals for the Runnable.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });

            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });

            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // Unlike the navto and goto branches, this call runs directly on the bridge
                // thread; the final true argument is passed unchanged to the controller.
                navController.handleUri(_contentElement, uri, true);

            } else {
                // Any other scheme, for example mailto, goes to the external handler tagged with
                // this overlay's id and the WEBVIEW overlay type; a false result is only logged,
                // and nothing is reported back to the page.
                final boolean validUri = _externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW);
                if (!validUri) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
                }
            }
        }
    }

    /**
     * Width and height are forwarded to the handler but left out of the log line.
     */
    @JavascriptInterface
    public void jsEvent(String eventType, int xPos, int yPos, int width, int height, boolean isDirty) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType,
                xPos, yPos, isDirty);
        _handler.onJSEvent(eventType, xPos, yPos, width, height, isDirty);
    }

    /**
     * Runs synchronously on the bridge thread, and the handler's answer is returned to the calling
     * JavaScript as a boolean.
     */
    @JavascriptInterface
    public boolean api15CanScroll(int xPos, int yPos, int width, int height) {
        return _handler.canScroll(xPos, yPos, width, height);
    }

}
