/*
 * Adds the same operations as DpsCordovaWebView to CordovaWebViewEngine: scroll listeners, layout
 * parameters, pause/resume, loading and unloading content by URL, and a DpsSystemWebViewClient
 * getter.
 */
package com.quaroria.jones.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * Interface for custom CordovaWebView implementation
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {

    public void addScrollListener(DpsAbstractWebView.ScrollListener listener);

    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener);

    public void setLayoutParams(ViewGroup.LayoutParams params);

    public void onResume();

    public void onPause();

    public boolean loadContent(String url);

    public void unloadContent();

    public DpsSystemWebViewClient getWebViewClient();
}
