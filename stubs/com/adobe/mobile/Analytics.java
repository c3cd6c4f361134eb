// Stand-in for the maker's analytics SDK class com.adobe.mobile.Analytics (not served by any
// registry): it takes the calls and sends nothing.
package com.adobe.mobile;

import java.util.Map;
import java.util.UUID;

public final class Analytics {

    private Analytics() {
    }

    /**
     * Sends nothing, where the SDK sends a state tracking hit with the context data.
     */
    public static void trackState(String state, Map<String, Object> contextData) {
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
    }

    private static String _trackingIdentifier;

    /** The SDK assigns a visitor its tracking identifier; here one is made for the process. */
    public static synchronized String getTrackingIdentifier() {
        if (_trackingIdentifier == null) {
            _trackingIdentifier = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        return _trackingIdentifier;
    }
}
