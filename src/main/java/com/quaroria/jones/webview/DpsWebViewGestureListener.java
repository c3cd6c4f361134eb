/*
 * Decides which touch gestures the web view claims from the collection view it sits in. onDown
 * claims touches while the view exists and is hidden, or is visible and interactive. A confirmed
 * single tap on a hidden view loads its content and, for web overlays with http or file URIs,
 * tracks the click. allowScroll returns every scroll delta unchanged.
 */
package com.quaroria.jones.webview;

import android.view.MotionEvent;
import android.view.View;

import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.articlemodel.WebviewOverlay;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.content.overlays.web.WebOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.UriUtils;

/**
 * GestureListener class used to determine interception of scroll events between the DPS Web Overlay and the
 * underlying collection view.
 */

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView)
    {
        _dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A missing view never claims the touch.
        if (_dpsWebView.getView() != null) {
            if (_dpsWebView.getVisibility() != View.VISIBLE) {
                // A hidden view always claims the down event, even with interaction disabled, so
                // that a confirmed tap can load it.
                return true;
            }

            if (!_dpsWebView.isUserInteractionEnabled())
                return false;

            // A visible view claims the touch only when user interaction is enabled.
            return true;
        }
    	return false;
    }

    // A tap on a hidden web view loads its content and tracks the click for http and file uris
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Taps on a visible view return false and are left to other handlers.
        if (_dpsWebView.getView() != null && _dpsWebView.getVisibility() != View.VISIBLE)
        {
            // Tracking needs both a successful load and a WebOverlayView, because only that type
            // exposes the overlay URI and the tracker.
            if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView)
            {
                WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                if ((UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)))
                {
                    ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(webOverlay.uri.toString(),
                                            AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                }
            }
            // The tap is consumed whenever the view is hidden, even if loading fails.
            return true;
        }

        return false;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta)
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        // The whole delta is returned, so this listener never limits scrolling in either
        // direction.
        return scrollDelta;
    }
}
