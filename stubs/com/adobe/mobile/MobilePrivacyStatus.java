// Stand-in for the maker's analytics SDK enum com.adobe.mobile.MobilePrivacyStatus (not served by
// any registry).
package com.adobe.mobile;

public enum MobilePrivacyStatus {
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
