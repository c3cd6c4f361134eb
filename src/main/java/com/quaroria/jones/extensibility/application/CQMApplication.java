/*
 * Cordova plugin that reports the host app's package id, version name and viewer runtime version
 * to page script. initialize first lets the base class fetch the web view context, then reads
 * PackageInfo once through the activity's package manager. execute answers from that cached value,
 * so if the lookup fails, getApplicationInfo is unavailable for the plugin's lifetime.
 */
package com.quaroria.jones.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin {
	private PackageInfo _packageInfo = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Must run first, because it sets _dpsWebViewContext, which the lookup below depends on.
		super.initialize(cordova, webView);

		if (_dpsWebViewContext != null) {
			CollectionContext activityContext = _dpsWebViewContext
					.getCollectionContext();
			Activity activity = activityContext.getActivity();

			// Get PackageInfo from context.getPackageManager();
			PackageManager pm = activity.getPackageManager();
			try {
				_packageInfo = pm
						.getPackageInfo(activity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
						"Failed to get package info.");
			}
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
					"_dpsWebViewContext is NULL.");
		}
	}

	@Override
	public boolean execute(String actionStr, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		// If the package lookup failed, getApplicationInfo falls through to the final branch,
		// where it is logged as unsupported and returns false.
		if ("getApplicationInfo".equals(actionStr) && _packageInfo != null) {
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION,
					"getApplicationInfo is called");
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", _packageInfo.applicationInfo.packageName);
			jsonObj.put("version", _packageInfo.versionName);
			jsonObj.put("runtimeVersion", MainApplication.getViewerVersion());
			callbackContext.success(jsonObj);
			result = true;
		} else if ("watchApplicationInfo".equals(actionStr)) {
			DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION,
					"watchApplicationInfo is called");
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.NO_RESULT);
			// Keeping the callback open means this empty NO_RESULT reply does not unregister the
			// script side's callback.
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			result = true;
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
					"Unsupported method: %s", actionStr);
		}

		// Returning false tells Cordova that the action was not handled.
		return result;
	}
}
