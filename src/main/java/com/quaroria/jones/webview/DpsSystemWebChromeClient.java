/*
 * Chrome client for the Cordova system engine. It routes JavaScript console output into the app
 * log at a level chosen from the console message level. It also logs every JavaScript alert and,
 * while alerts are disabled, confirms them silently.
 */
package com.quaroria.jones.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient {
    /**
     * Starts false.
     */
    private boolean _jsAlertsEnabled = false;

    public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        // Example output: "undefined is not a function\n    at app.js:42".
        String messageFormat = "%s\n    at %s:%s";

        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, messageFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, messageFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, messageFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            // Levels other than error, log and warning, such as debug or tip, fall through to
            // debug.
            DpsLog.d(DpsLogCategory.WEBVIEW, messageFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        return true;  // We're handling the log - eat it so Android doesn't
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        // With alerts disabled, the alert is confirmed silently instead of being shown
        if (!_jsAlertsEnabled) {
            result.confirm();
            return true;
        }

        // Returning false leaves the alert to the WebView's default dialog handling.
        return false;
    }
}
