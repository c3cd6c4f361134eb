/*
 * Extends the Cordova web view contract with what DpsAbstractWebView calls: scroll listener
 * registration, layout parameters, pause/resume forwarding, loading and unloading content by URL,
 * and access to its web view client.
 */
package com.quaroria.jones.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

public interface DpsCordovaWebView extends CordovaWebView {

    public void addScrollListener(DpsAbstractWebView.ScrollListener listener);

    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener);

    public void setLayoutParams(ViewGroup.LayoutParams params);

    public void onResume();

    public void onPause();

    public boolean loadContent(String url);
    
    public void unloadContent();

    public DpsSystemWebViewClient getWebViewClient();
}
