// Stand-in for the maker's sign-in SDK enum
// com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment (not served by any
// registry): which identity service environment to sign in with.
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentProductionUS,
    AdobeAuthIMSEnvironmentStageUS
}
