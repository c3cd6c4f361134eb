// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile (not served by any registry): the
// signed-in user's id, name and e-mail address.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {

    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email) {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID() {
        return _adobeID;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
