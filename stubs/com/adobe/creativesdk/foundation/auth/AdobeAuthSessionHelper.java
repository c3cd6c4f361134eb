// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper (not served by any registry). From
// onCreate to onDestroy it reports the sign-in state to its callback: the current state once in
// onCreate, then each change.
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException exception);
    }

    private final IAdobeAuthStatusCallback _callback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        AdobeAuthManager manager = AdobeAuthManager.sharedAuthManager();
        manager.registerSessionHelper(this);
        report(manager.isAuthenticated() ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().unregisterSessionHelper(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called by the auth manager on a change of the sign-in state. */
    public void report(AdobeAuthStatus status, AdobeAuthException exception) {
        _callback.call(status, exception);
    }
}
