// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager (not served by any registry). It
// keeps the session in memory and tells the session helpers and logout observers of changes.
// Nothing signs a user in but signIn, which a test calls with the profile and token it gives.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdobeAuthManager {

    private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

    private final List<AdobeAuthSessionHelper> _sessionHelpers = new CopyOnWriteArrayList<>();
    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<>();
    private volatile AdobeAuthUserProfile _userProfile;

    public static AdobeAuthManager sharedAuthManager() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return _userProfile != null;
    }

    /** The signed-in user, null when nobody is signed in. */
    public AdobeAuthUserProfile getUserProfile() {
        return _userProfile;
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        if (client != null && !_logoutClients.contains(client)) {
            _logoutClients.add(client);
        }
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }

    /** Signs the given user in with the given access token, and tells the session helpers. */
    public void signIn(AdobeAuthUserProfile profile, String accessToken) {
        _userProfile = profile;
        AdobeAuthIdentityManagementService.getSharedInstance().setAccessToken(accessToken);
        notifyHelpers(AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    /** Ends the session, then tells the logout observers and the session helpers. */
    public void logout() {
        _userProfile = null;
        AdobeAuthIdentityManagementService.getSharedInstance().setAccessToken(null);
        for (IAdobeAuthLogoutObserver client : _logoutClients) {
            client.onSuccess();
        }
        notifyHelpers(AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }

    public void loginFailed(AdobeAuthException exception) {
        notifyHelpers(AdobeAuthStatus.AdobeAuthLoginAttemptFailed, exception);
    }

    public void registerSessionHelper(AdobeAuthSessionHelper helper) {
        if (!_sessionHelpers.contains(helper)) {
            _sessionHelpers.add(helper);
        }
    }

    public void unregisterSessionHelper(AdobeAuthSessionHelper helper) {
        _sessionHelpers.remove(helper);
    }

    private void notifyHelpers(AdobeAuthStatus status, AdobeAuthException exception) {
        for (AdobeAuthSessionHelper helper : _sessionHelpers) {
            helper.report(status, exception);
        }
    }
}
