/*
 * Handles WebView events for one content element, covering URL loads, resource requests, page
 * start and finish, and scale changes. The constructor injects the helper fields and then reads
 * the extensibility flag and the device density. shouldOverrideUrlLoading and
 * shouldInterceptRequest both rewrite article shared-resource URIs through SharedResourceUtils,
 * and only extensibility bundles reach the Cordova superclass logic. The page callbacks inject
 * event-bridge scripts read from the app assets, choosing the folder by the migrated flag. The
 * scale callbacks keep the first and the latest zoom factor for the getters.
 */
package com.quaroria.jones.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.ExtensibilityUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.SharedResourceUtils;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * WebViewClient class responsible for handling events from the DpsWebView
 */
public class DpsSystemWebViewClient extends SystemWebViewClient {
    /**
     * Filled by the application graph inside the constructor, so they are null only until that
     * call returns.
     */
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;

    private final boolean _extensibilityEnabled;
    private final CollectionContext _context;
    private final ContentElement _contentElement;
    private final boolean _isMigrated;
    /**
     * NaN means no scale change has been reported yet. getInitialScaleFactor tests for it.
     */
    private float _initialScaleFactor = Float.NaN;
    /**
     * Starts at the device density, set in the constructor, and is replaced by every
     * onScaleChanged.
     */
    private float _scaleFactor = Float.NaN;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine, ContentElement contentElement, CollectionContext context, boolean isMigrated)
    {
        super(parentEngine);

        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _context = context;
        _isMigrated = isMigrated;
        _extensibilityEnabled = _extensibilityUtils.isExtensibilityEnabled(contentElement);
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
                                            String url) {
        // The result starts as false, so a resolvable URI with extensibility off lets the WebView
        // load normally unless the URL is a navto or goto link.
        boolean res = false;

        // To support shared resources, convert the incoming uri to an absolute path, if possible.
        Uri newUri = Uri.parse(url);
        if( _contentElement instanceof Article)
        {
            // Only articles can carry shared resources, so any other element keeps the plain
            // parsed URI.
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }

        // We will process the Uri if:
        // 1) The converted url could not be resolved.
        // 2) Extensibility is enabled, in which case the converted url is handed to the super class.
        if( !UriUtils.isResolvableUri(newUri, _networkUtils))
        {
            // Returning true stops the WebView from trying a URI it cannot resolve.
            res = true;
        }
        // Only modify the loading URL if this is an extensibility bundle
        else if (_extensibilityEnabled)
        {
            //Defer to the super class to load the processed URL.
            res = super.shouldOverrideUrlLoading(view, newUri.toString());
        }

        // navto and goto links are handed to the navigation controller on the UI thread
        final NavigationController navController = _context.getNavigationController();
        final Uri uriToOverride = Uri.parse(url);
        if ("navto".equalsIgnoreCase(uriToOverride.getScheme()))
        {
            // The navigation controller is called on the UI thread. Only its reference is captured
            // here.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    navController.handleNavToUri(uriToOverride);
                }
            });

            res = true;
        }
        if ("goto".equalsIgnoreCase(uriToOverride.getScheme()))
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    navController.handleGoToUri(uriToOverride);
                }
            });
            res = true;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);
        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      String request) {
        // A null return leaves the request to the WebView's own loading.
        WebResourceResponse response = null;

        // Only modify the loading URL if this is an extensibility bundle
        if (_extensibilityEnabled)
        {
            //check super first.
            //then check for js.
            response = super.shouldInterceptRequest(view, request);
            // A response built by the Cordova superclass takes precedence over the plugin JS and
            // shared-resource lookups.
            if( response != null )
            {
                return response;
            }
            else if( MimeTypeMap.getFileExtensionFromUrl(request).equalsIgnoreCase("js") )
            {
                String assetRoot = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);
                // A null path means the interceptor has no bundled asset for this script, so the
                // request falls through to the shared-resource check.
                if (assetRoot != null)
                {
                    try
                    {
                        String mimeType = _sharedResourceUtils.getMimeType(assetRoot);
                        // The stream is handed to WebResourceResponse unclosed, so the WebView
                        // reads it after this method returns.
                        InputStream is =  view.getContext().getAssets().open(assetRoot);
                        response =  new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;

                    } catch (IOException e) {
                        // A missing asset is only logged, and control continues to the
                        // shared-resource handling below.
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetRoot);
                    }
                }
            }
        }

        // To support offline viewing of shared resources, the content should be obtained from the dps_shared location on disk.
        // We only support shared resources in an Article.
        if( !(_contentElement instanceof Article))
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
            response = null;
        }
        else
        {
            Uri uri = Uri.parse(request);
            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, uri);
            // This is a reference comparison. A file is served only when the conversion returned a
            // different Uri object from the one passed in.
            if( newUri != uri)
            {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    // The converted URI's path is treated as a local file path, and the MIME type
                    // is taken from the full converted string.
                    File file = new File(newUri.getPath());
                    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                    if (inputStream != null) {
                        response = new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    }
                } catch (FileNotFoundException e) {
                    // When the file is missing, the method returns null and the WebView loads the
                    // original request itself.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view,
                                int errorCode,
                                String description,
                                String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s",
                errorCode,
                description,
                failingUrl);
        // Logging happens before the superclass handles the error.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view,
                              String uri,
                              Bitmap favicon) {
        super.onPageStarted(view, uri, favicon);

        // Blank pages get no logging or script injection.
        if (uri.equals("about:blank")) {
            return;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", uri);

        //EVENTBRIDGE: Inject the "early" event bridge javascript
        if (_isMigrated) {
            //TODO: Cache these files once and use for each web view
            String dir = _isMigrated ? "webview_migrated" : "webview_jupiter";
            // Only migrated content receives the early bridge script, so the folder here is always
            // webview_migrated.
            String fileContents = readFile(view, dir + File.separator + "adobe_event_bridge_early.js");
            // If the asset cannot be read, fileContents is null and that null is passed on to
            // evaluateJavascript.
            injectJavascript(view, fileContents);
        }
    }

    @Override
    public void onPageFinished(WebView view,
                               String uri) {
        super.onPageFinished(view, uri);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", uri);
        if (uri.equals("about:blank")) {
            return;
        }

        //TODO: Cache these files once and use for each web view
        //Event bridge js IF we are Migrated, else Jupiter
        String dir = _isMigrated ? "webview_migrated" : "webview_jupiter";

        // Three scripts are injected in this order: the event bridge, the DOM walker from the same
        // folder, and then the shared new-windows script. The blank-page check above skips all
        // three.
        String fileContents = readFile(view, dir + File.separator + "adobe_event_bridge.js");
        injectJavascript(view, fileContents);
        fileContents = readFile(view, dir + File.separator+ "adobedps_walk_dom_elements.js");
        injectJavascript(view, fileContents);
        fileContents = readFile(view, "webview_shared/adobedps_new_windows.js");
        injectJavascript(view, fileContents);
        ((DpsSystemWebView)view).onPageFinished();
    }

    /**
     * Calls the page's window.onAppear handler if the page defines one. A page without the handler
     * simply runs an empty function.
     */
    public void dispatchOnAppear(WebView dpsWebView)
    {
        //EVENTBRIDGE: TODO: Use eventBridge.js file here
        String jsInject = "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(dpsWebView, jsInject);
    }

    /**
     * The counterpart of dispatchOnAppear, calling window.onDisappear only when the page defines
     * it.
     */
    public void dispatchOnDisappear(WebView dpsWebView)
    {
        //EVENTBRIDGE: TODO: Use eventBridge.js file here
        String jsInject = "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(dpsWebView, jsInject);
    }

    @Override
    public void onScaleChanged(final WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", oldScale, newScale, _initialScaleFactor);
        // Only the first reported scale is kept as the initial one. For example, changes to 2.5
        // and then 3.0 leave the initial scale at 2.5 and the current scale at 3.0.
        if( Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // Before any scale change it falls back to the device density. This matches the value
        // _scaleFactor starts with.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    private void injectJavascript(WebView view, String jsInject)
    {
        // The null callback discards the script's result.
        view.evaluateJavascript(jsInject, null);
    }

    /**
     * Reads an asset as a UTF-8 string and returns null if opening or reading fails.
     */
    private String readFile(WebView view, String fileName)
    {
        String fileAsString = null;
        Closer closer = Closer.create();
        try
        {
            InputStream in = closer.register(view.getContext().getAssets().open(fileName));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
        }
        finally {
            try
            {
                // Closer closes the asset stream on both paths, and a failure while closing is
                // ignored.
                closer.close();
            }
            catch (IOException ignore) {}
        }

        return fileAsString;
    }
}
