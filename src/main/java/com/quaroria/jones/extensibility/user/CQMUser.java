/*
 * Cordova plugin that exposes sign-in state to page script and lets it start sign-in, sign out,
 * refresh the token or sign in with a given token. execute answers most requests at once. Sign-out
 * and watchers are answered later by a handler that initialize subscribes to the entitlement
 * service's change signal and onDestroy removes. Token refresh and token sign-in share a rolling
 * limit of QUOTA_COUNT calls per QUOTA_MS.
 */
package com.quaroria.jones.extensibility.user;

import android.app.Activity;
import android.support.v4.util.CircularArray;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.auth.AuthenticationProvider;
import com.quaroria.jones.auth.NativeAuthenticationFragment;
import com.quaroria.jones.auth.WebViewAuthenticationFragment;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementException;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.extensibility.CQMCordovaPlugin;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.NetworkUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMUser extends CQMCordovaPlugin {
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject NetworkUtils _networkUtils;

    /**
     * Numeric error codes passed to callbackContext.error, which page script receives as the error
     * value.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;
    // Number of timestamps necessary to trigger callback
    private static final int QUOTA_COUNT = 10;
    // Permits QUOTA_COUNT executions every QUOTA_MS
    private static final int QUOTA_MS = 60 * 1000;
    /**
     * Holds up to QUOTA_COUNT timestamps in milliseconds, with the newest at the front and the
     * oldest at the back; it is created on the first quota check.
     */
    private CircularArray<Long> _timestampStorage = null;
    /**
     * Only the latest watchUserInfo caller is kept; a new call replaces the earlier one, which
     * then receives no more updates from this class.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Non-null while a sign-out is in progress; the change handler clears it once authentication
     * turns false.
     */
    private CallbackContext _signOutCallbackContext = null;

    public CQMUser() {
        // Fills the @Inject fields from the application graph here, so _entitlementService is
        // already set when initialize subscribes to it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Paired with the removal in onDestroy, so the handler stops receiving changes once the
        // plugin is destroyed.
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(String actionStr, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        if ("getUserInfo".equals(actionStr)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");
            JSONObject jsonObj = new JSONObject();
            if (_entitlementService.isAuthenticated()) {
                jsonObj.put("isAuthenticated", true);
                jsonObj.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                jsonObj.put("isAuthenticated", false);
            }

            callbackContext.success(jsonObj);
            result = true;
        } else if ("watchUserInfo".equals(actionStr)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            // Store the callback context. We'll tell you as soon as it's authenticated!
            this._watchCallbackContext = callbackContext;

            // If we don't return, we're basically watching for updates from this point forward
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keep-callback replies now without closing the callback, so later
            // results from the change handler reach the same script callback.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            result = true;

        } else if ("launchSignInUX".equals(actionStr)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
            if (_networkUtils.isOnline()) {
                // Sign-in UX is offered only to a signed-out user who is online; success here
                // means the dialog was shown, not that the user has signed in.
                if (!_authenticationModel.isSignedIn()) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView())
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    else
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    callbackContext.success();
                } else {
                    // You're already signed in - you should be signed out first!
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            result = true;
        } else if ("signOut".equals(actionStr)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
            // No reply is sent here on success; the change handler completes the stored context
            // when isAuthenticated turns false. The null check rejects a second signOut while one
            // is pending, so the earlier caller's context is not overwritten.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                // Already signed out, or a sign-out is already pending
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
            result = true;
        } else if ("refreshSignIn".equals(actionStr)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            if (_networkUtils.isOnline()) {
                try {
                    // The quota check records a timestamp before the refresh runs, so a refresh
                    // that throws IOException still counts toward the limit.
                    if (!isQuotaExceeded()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
            result = true;
        } else if ("setAuthToken".equals(actionStr)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");
            // A missing first argument makes getString throw JSONException, which leaves execute
            // instead of producing an error callback.
            String authToken = args.getString(0);
            // Checks run in the order argument, network, quota, so calls rejected for an empty
            // token or no network do not use up quota.
            if (Strings.isNullOrEmpty(authToken)) {
                // Invalid argument
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            } else if (!_networkUtils.isOnline()) {
                // Network error
                callbackContext.error(NETWORK_ERROR);
            } else if (isQuotaExceeded()) {
                // Quota exceeded error
                callbackContext.error(QUOTA_EXCEEDED_ERROR);
            } else {
                // Sign in
                try {
                    _entitlementService.authenticateWithToken(authToken);
                    callbackContext.success();
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                } catch (EntitlementException entEx) {
                    if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                        callbackContext.error(UNAUTHORIZED);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                        callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                        callbackContext.error(NETWORK_ERROR);
                    }
                }
            }
            result = true;
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", actionStr);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Runs for each change the entitlement service dispatches; only "isAuthenticated" and
     * "authTokenChanged" produce an update, and other property names are ignored.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler =
            new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
                @Override
                public void onDispatch(PropertyChange<AuthenticationProvider> change) {
                    try {
                        boolean updateCallback = false;
                        JSONObject jsonObj = new JSONObject();
                        if (change.getPropertyName().equals("isAuthenticated")) {
                            if ((Boolean)change.getNewValue()) {
                                // The flag is written here as the string "true" or "false", so
                                // page script receives a string rather than the JSON boolean that
                                // getUserInfo sends.
                                jsonObj.put("isAuthenticated", "true");
                                jsonObj.put("authToken", _entitlementService.getAssociatedToken());
                            } else {
                                jsonObj.put("isAuthenticated", "false");
                                jsonObj.put("authToken", "");
                                // A sign-out started through execute completes only when
                                // authentication turns false, and its pending state is cleared at
                                // the same time so another signOut can run.
                                if (_signOutCallbackContext != null) {
                                    _signOutCallbackContext.success();
                                    _signOutCallbackContext = null;
                                }
                            }
                            updateCallback = true;
                        } else if (change.getPropertyName().equals("authTokenChanged")) {
                            // For a token change the flag is read live from the service as a JSON
                            // boolean, and the token is whatever value the change carries.
                            jsonObj.put("isAuthenticated", _entitlementService.isAuthenticated());
                            jsonObj.put("authToken", change.getNewValue());
                            updateCallback = true;
                        }

                        if (updateCallback) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                            // Keep-callback leaves the watch callback open for further updates; if
                            // no watcher is registered, the result is dropped.
                            pluginResult.setKeepCallback(true);
                            if (_watchCallbackContext != null) {
                                _watchCallbackContext.sendPluginResult(pluginResult);
                            }
                        }
                    } catch (JSONException ex) {
                        // A put failure is only logged, and no update is sent for that change.
                        DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
                    }
                }
            };

    /**
     * Rolling-window limiter shared by refreshSignIn and setAuthToken: a call is refused when
     * QUOTA_COUNT calls were already allowed within the last QUOTA_MS, and refused calls store
     * nothing. Example: ten calls at 0 s through 9 s fill the storage. A call at 30 s sees the
     * oldest entry at 0 and 30000 < 60000, so it returns true. A call at 61 s sees 61000 ≥ 60000,
     * pops the 0 s entry, stores 61000 and returns false.
     */
    private boolean isQuotaExceeded() {
        Date currentTime = new Date();
        long currentTS = currentTime.getTime();
        // Quota-handling. Store the last QUOTA_COUNT timestamps of quota-limited calls.
        if (_timestampStorage == null) {
            // First time, store obj so we can keep track of call frequency
            // NOTE: this call returns false.
            _timestampStorage = new CircularArray<>();
        } else {
            // Keep track of the last QUOTA_COUNT timestamps
            if (_timestampStorage.size() >= QUOTA_COUNT) {
                // Check if QUOTA_MS has elapsed since
                // the oldest stored timestamp
                long storedTS = _timestampStorage.getLast();
                if (currentTS - storedTS < QUOTA_MS) {
                    return true;
                } else {
                    // The storage never exceeds QUOTA_COUNT entries, because an entry is popped
                    // only when the storage is full, just before addFirst adds one.
                    _timestampStorage.popLast();
                }
            }
        }

        _timestampStorage.addFirst(currentTS);
        return false;
    }
}
