// Stand-in for the maker's analytics SDK class com.adobe.mobile.Config (not served by any
// registry): it takes the calls and sends nothing; it keeps only the privacy status, which the app
// reads back.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

public final class Config {

    private static volatile MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;

    private Config() {
    }

    public static void setContext(Context context) {
    }

    public static void setSmallIconResourceId(int resourceId) {
    }

    public static MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        _privacyStatus = status;
    }

    public static void setDebugLogging(Boolean debugLogging) {
    }

    public static void setPushIdentifier(String registrationId) {
    }

    /** No user identifier is set through this stand-in. */
    public static String getUserIdentifier() {
        return null;
    }

    /**
     * Records nothing, where the SDK starts or resumes a lifecycle session here.
     */
    public static void collectLifecycleData(Activity activity) {
    }

    public static void pauseCollectingLifecycleData() {
    }
}
