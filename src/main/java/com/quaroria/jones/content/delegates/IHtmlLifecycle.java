package com.quaroria.jones.content.delegates;

/**
 * Delegates backed by a WebView use this callback to send the appear event once loading finishes.
 */
public interface IHtmlLifecycle {
    /**
     * Webview finished loading content
     */
    public void onPageFinished();
}
