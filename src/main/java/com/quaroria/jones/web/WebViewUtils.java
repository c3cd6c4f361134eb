/*
 * Applies the shared WebSettings to a given web view: JavaScript and DOM storage are always turned
 * on, and on API 17 and later, media may also start without a user gesture.
 */
package com.quaroria.jones.web;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The settings that every web view of the viewer shares: content, sign-in pages and the in-app
 * browser all run JavaScript and keep DOM storage.
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applyViewerConfig(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The setter exists only from API 17, so older devices skip the call and keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media in content starts from the content's own scripts, not only from a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }
}
