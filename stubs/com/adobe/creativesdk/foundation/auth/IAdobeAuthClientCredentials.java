// Stand-in for the maker's sign-in SDK interface
// com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials (not served by any registry):
// the client id and secret that the application gives the sign-in service.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();
}
