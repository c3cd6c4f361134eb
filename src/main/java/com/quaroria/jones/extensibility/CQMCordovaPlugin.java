/*
 * Base Cordova plugin that, during initialize, finds the app's own web view context from the
 * hosting Cordova web view and keeps it in a protected field for subclasses. The field stays null
 * when the web view is of any other type, so subclasses must check it before use.
 */
package com.quaroria.jones.extensibility;

import android.view.View;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.webview.DpsSystemWebView;
import com.quaroria.jones.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin {
	protected DpsWebViewContext _dpsWebViewContext = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Dependent plugins should override this function and call it in their implementation.

		View doc = webView.getView();
		if (doc instanceof DpsSystemWebView) {
			DpsSystemWebView sysWebView = (DpsSystemWebView) doc;
			_dpsWebViewContext = sysWebView.getWebViewContext();
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", doc);
		}
	}
}
