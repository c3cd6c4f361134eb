/*
 * Connects a DpsSystemWebView and its collection context through a NavigationHandler that is
 * exposed to page script under a fixed bridge name. Callbacks from script are routed into web-view
 * and activity actions. The UI-facing callbacks are posted through ThreadUtils to the UI thread.
 * The viewer-navigation flag is read back from the handler, so it reflects whatever script last
 * set.
 */
package com.quaroria.jones.webview;

import android.app.Activity;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class JupiterHtmlContract implements IHtmlContract
{
    /**
     * Kept for the object's lifetime because the web view holds it as the script bridge.
     */
    protected final NavigationHandler _navigationHandler = new NavigationHandler();
    private final DpsSystemWebView _webView;

    @Inject protected ThreadUtils _threadUtils;
    protected final CollectionContext _context;

    public JupiterHtmlContract(final DpsSystemWebView dpsAbstractWebView, final CollectionContext dpsCollectionContext)
    {
        _webView = dpsAbstractWebView;
        _context = dpsCollectionContext;

        final MainApplication application = MainApplication.getApplication();
        // Injection runs before the listener is installed, so _threadUtils is set before any
        // callback can use it.
        application.getApplicationGraph().inject(this);

        // From here on, page script can call the handler's @JavascriptInterface methods, which run
        // off the UI thread.
        _webView.addJavascriptInterface(this._navigationHandler, "adobeDPSHTMLNative");
        _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {

            @Override
            public void onRelinquishCurrentGesture() {
                // Runs on the thread that delivered the script call, not posted like the other two
                // callbacks.
                _webView.cancelCurrentGestureForWebView();
            }

            @Override
            public void onToggleNavigationUI() {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Toggles the hud of the hosting collection activity.
                        final Activity activity = _context.getActivity();
                        // A null activity also fails this check, so nothing is toggled.
                        if (activity instanceof CollectionActivity)
                        {
                            ((CollectionActivity) activity).toggleHud();
                        }
                    }
                });
            }

            @Override
            public void onViewerNavigationChange(final boolean isEnabled)
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Echoes the new state back to page script; the null callback discards any
                        // result.
                        _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(isEnabled), null);
                    }
                });

            }
        });
    }
    @Override
    public boolean isViewerNavigationEnabled()
    {
        return _navigationHandler.isViewerNavigationEnabled();
    }
}
