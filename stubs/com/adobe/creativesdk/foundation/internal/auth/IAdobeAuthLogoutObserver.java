// Stand-in for the maker's sign-in SDK interface
// com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver (not served by any
// registry): told the outcome of a logout.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {

    void onSuccess();

    void onError(AdobeAuthException authError);
}
