/*
 * Cordova web view that keeps its engine as a DpsCordovaWebViewEngine and forwards each
 * DpsCordovaWebView-specific call to it. This covers content loading and unloading, pause and
 * resume, layout, scroll listeners and the web view client. The base CordovaWebViewImpl handles
 * everything else.
 */
package com.quaroria.jones.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {

    /**
     * Kept separately so these calls can use the engine's extended type without casting the
     * superclass's general engine reference.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine cordovaWebViewEngine) {
        super(cordovaWebViewEngine);
        _dpsCordovaWebViewEngine = cordovaWebViewEngine;
    }

    @Override
    public boolean loadContent(String s) {
        // Returns the engine's own result unchanged.
        return _dpsCordovaWebViewEngine.loadContent(s);
    }

    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume() {
        // Overrides the superclass version without calling it, so only the engine reacts to
        // resume; the same holds for onPause below.
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause() {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        _dpsCordovaWebViewEngine.setLayoutParams(layoutParams);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
