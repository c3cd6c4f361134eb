// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService (not served by
// any registry): the environment and the access token of the current session.
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService {

    private static final AdobeAuthIdentityManagementService INSTANCE = new AdobeAuthIdentityManagementService();

    private AdobeAuthIMSEnvironment _environment = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS;
    private String _accessToken;

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return INSTANCE;
    }

    public synchronized void setEnvironment(AdobeAuthIMSEnvironment environment) {
        _environment = environment;
    }

    /** The access token of the signed-in user, null when nobody is signed in. */
    public synchronized String getAccessToken() {
        return _accessToken;
    }

    synchronized void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }
}
