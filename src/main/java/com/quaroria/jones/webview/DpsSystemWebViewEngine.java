/*
 * Connects the Cordova system engine to a DpsSystemWebView. The constructor hands the view to the
 * superclass, lets the view bind itself to the engine, and then keeps the view. Every
 * DpsCordovaWebViewEngine method forwards to that stored view.
 */
package com.quaroria.jones.webview;

import android.view.ViewGroup;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * WebViewEngine class used to maintain the interface between DPS and our WebView.
 */
public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine
{
    private final DpsSystemWebView _dpsSystemWebView;

    public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences)
	{
		super(webView, preferences);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
        // _dpsSystemWebView is assigned only after this call, so any engine method that forwards
        // to the view would hit null if called during initEngine.
        webView.initEngine(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");

        // All the forwarding methods below depend on this field.
        _dpsSystemWebView = webView;
	}

    @Override
    public boolean loadContent(String link) {
        // The result is the view's own report of whether the load started.
        return _dpsSystemWebView.loadContent(link);
    }

    @Override
    public void unloadContent() {
        _dpsSystemWebView.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsSystemWebView.onResume();
    }

    @Override
    public void onPause() {
        _dpsSystemWebView.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        _dpsSystemWebView.setLayoutParams(layoutParams);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsSystemWebView.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsSystemWebView.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsSystemWebView.getWebViewClient();
    }

    public DpsSystemWebView getWebView() {
        return _dpsSystemWebView;
    }
}
