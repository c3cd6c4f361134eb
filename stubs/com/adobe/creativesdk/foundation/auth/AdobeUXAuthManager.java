// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager (not served by any registry). The
// session itself is kept by AdobeAuthManager; there is no sign-in service here, so login reports
// a failed attempt, and only AdobeAuthManager.signIn (a test's own call) signs a user in.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager INSTANCE = new AdobeUXAuthManager();

    public static AdobeUXAuthManager getSharedAuthManager() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().loginFailed(new AdobeAuthException("No sign-in service is available"));
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
