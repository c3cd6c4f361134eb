/*
 * Cordova plugin with a single action, getDeviceInfo, which tells page script whether the app runs
 * on a tablet or a phone, based on the application's isTablet check. Any other action returns
 * false, so Cordova treats it as unhandled.
 */
package com.quaroria.jones.extensibility.device;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin {

    @Override
    public boolean execute(String actionStr, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        if ("getDeviceInfo".equals(actionStr)) {
            // Create a JSONObject containing current device info
            JSONObject jsonObj = new JSONObject();
            if (MainApplication.isTablet()) {
                jsonObj.put("class", "Tablet");
            } else {
                jsonObj.put("class", "Phone");
            }
            callbackContext.success(jsonObj);
            result = true;
        }

        return result;
    }
}
