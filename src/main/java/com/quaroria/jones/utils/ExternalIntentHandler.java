/*
 * Opens URIs and intents in other apps, using whichever activity MainApplication holds as current
 * for the context. handleUri builds a view intent, either forcing a browser for local HTML files
 * or letting the system pick. Both paths go through handleIntent, which asks the package manager
 * for a matching activity before starting it. A failure at any step is logged and returned as
 * false.
 */
package com.quaroria.jones.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.articlemodel.parser.OverlayType;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    public ExternalIntentHandler() {
        // Asks the application graph to inject this instance's fields, here _tracker.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType) {
        // Only URIs that UriUtils treats as http are tracked as URL clicks; every URI is still
        // handled.
        if (UriUtils.isHttpUri(uri)) {
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }
        return handleUri(uri);
    }

    public boolean handleUri(Uri uri) {
        boolean handled = false;
        String mimeType = UriUtils.getMimeType(uri);
        if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(uri, mimeType);
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");
            Intent builtinIntent = new Intent(Intent.ACTION_VIEW);
            builtinIntent.setDataAndType(uri, mimeType);
            builtinIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            // The built-in browser is tried only if Chrome cannot take the intent, because ||
            // stops at the first success.
            if (handleIntent(chromeIntent) || handleIntent(builtinIntent)) {
                handled = true;
            }
        } else {
            Intent defaultIntent = new Intent();
            defaultIntent.setAction(Intent.ACTION_VIEW);
            if (UriUtils.isFileUri(uri)) {
                // File URIs carry their MIME type, which may be null; setData alone would clear
                // any type.
                defaultIntent.setDataAndType(uri, mimeType);
            } else {
                defaultIntent.setData(uri);
            }
            if (handleIntent(defaultIntent)) {
                handled = true;
            }
        }

        if (!handled) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }
        return handled;
    }

    public boolean handleIntent(Intent intent) {
        boolean handled = false;
        // Null when no DpsActivity is current, for example after the registered one was destroyed;
        // in that case nothing is started.
        Context context = MainApplication.getCurrentActivity();
        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        } else {
            handled = handleIntent(intent, context);
        }
        return handled;
    }

    private boolean handleIntent(Intent intent, Context context) {
        boolean handled = false;
        // Resolving first avoids starting an intent that no installed activity can handle; handled
        // becomes true once a match is found.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);

        if (infos != null && !infos.isEmpty()) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            handled = true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }
        return handled;
    }

}
