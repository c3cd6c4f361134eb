/*
 * Bridge object that page script calls through @JavascriptInterface methods. It stores the
 * viewer-navigation flag and API version strings, and forwards navigation requests to a single
 * OnNavigationListener. Android runs these calls off the UI thread, so listeners must post any UI
 * work themselves.
 */
package com.quaroria.jones.webview;

import android.webkit.JavascriptInterface;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

public class NavigationHandler
{
    /**
     * Starts true, so navigation stays enabled until script turns it off.
     */
    private boolean _isViewerNavigationEnabled = true;
    private OnNavigationListener _listener;
    private String _apiVersion;
    private String _apiRevision;

    public static String createNavigationChangedJavaScript(final boolean newValue)
    {
        // Concatenating the boolean yields a literal true or false argument for the dispatched
        // script call.
        return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + newValue + ");";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean toggleNavigationUI()
    {
        DpsLog.i(DpsLogCategory.WEBVIEW,"Received toggleNavigationUI()");
        if (_listener != null)
        {
            _listener.onToggleNavigationUI();
        }
        return true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean setViewerNavigationEnabled(final boolean flag)
    {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + flag + ") from JavaScript.");
        // The flag is stored before the listener is told, so readers see the new value during the
        // callback.
        _isViewerNavigationEnabled = flag;
        // Has no null guard, so a listener must be set before script can call this method.
        _listener.onViewerNavigationChange(flag);
        return true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean relinquishCurrentGesture()
    {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
        if (_listener != null)
        {
            _listener.onRelinquishCurrentGesture();
        }
        return true;
    }

    @JavascriptInterface
    public boolean isViewerNavigationEnabled()
    {
        // Read by JupiterHtmlContract.isViewerNavigationEnabled and also callable directly from
        // script.
        return _isViewerNavigationEnabled;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean onSetApiVersion(final String apiVersion, final String apiRevision)
    {
        // Each call overwrites the previous version and revision; the method always reports true
        // to script.
        _apiVersion = apiVersion;
        _apiRevision = apiRevision;
        return true;
    }

    public void setOnNavigationListener(final OnNavigationListener onNavigationListener)
    {
        // Replaces any earlier listener; only one is kept.
        _listener = onNavigationListener;
    }

    public interface OnNavigationListener
    {
        void onRelinquishCurrentGesture();

        void onToggleNavigationUI();

        void onViewerNavigationChange(boolean isEnabled);
    }
}
