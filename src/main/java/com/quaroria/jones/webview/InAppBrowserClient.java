/*
 * WebViewClient for the in-app browser. Each navigation is allowed only when its URI, after
 * article shared-resource conversion, is resolvable; otherwise the load is blocked. When the
 * content element is an Article, resource requests whose URI converts to a different one are
 * served from the local file with the converted type's MIME type. After each page load starts, the
 * first finished event calls window.onAppear in the page if it exists. An AtomicBoolean, re-armed
 * by onPageStarted, tracks whether that call is still due.
 */
package com.quaroria.jones.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.SharedResourceUtils;
import com.quaroria.jones.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * WebViewClient for the in-app browser view that controls URL navigation behavior.  Resolvable URLs are loaded by the
 * web view, all others are blocked.  Shared resources of an article are served from local files.
 */
public class InAppBrowserClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final ContentElement _contentElement;

    /**
     * Starts true so the first page load also gets onAppear; cleared on dispatch and set again by
     * onPageStarted.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    public InAppBrowserClient(final ContentElement contentElement) {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
        _contentElement = contentElement;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri newUri = Uri.parse(url);
        // instanceof is false for null and for non-Article elements, so those URLs are checked
        // unchanged.
        if (_contentElement instanceof Article) {
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }
        boolean overrideLoading = false;
        // Returning false lets the WebView load the URL itself; returning true drops the
        // navigation, and nothing else handles it here.
        if (UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            overrideLoading = false;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            overrideLoading = true;
        }
        return overrideLoading;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse webResourceResponse = null;
        if (_contentElement instanceof Article) {
            Uri originalUri = Uri.parse(url);
            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, originalUri);
            // Identity comparison: only a Uri object other than the parsed original counts as
            // rewritten to a local file, even if it is equal in value.
            if (newUri != originalUri) {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    File file = new File(newUri.getPath());
                    InputStream is = new FileInputStream(file);
                    if (is != null) {
                        // The charset is fixed to UTF-8 whatever the resource's MIME type; the
                        // WebView takes the stream and reads it.
                        webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    // On a missing file the response stays null, so the WebView requests the
                    // original URL normally.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }
        return webResourceResponse;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // compareAndSet lets only the first finished event after a start run the script, even if
        // onPageFinished is reported more than once.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            StringBuilder jsBuilder = new StringBuilder();
            jsBuilder.append(
                    "(function() {\n    if (window.onAppear) { window.onAppear(); }\n})();");
            // The null callback discards the script's result; the page-side guard makes this a
            // no-op when onAppear is not defined.
            view.evaluateJavascript(jsBuilder.toString(), null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Re-arms the flag so the next completed page load dispatches onAppear again.
        _canDispatchOnAppear.set(true);
    }

}
