// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.auth.AdobeAuthException (not served by any registry).
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {

    public AdobeAuthException(String message) {
        super(message);
    }
}
