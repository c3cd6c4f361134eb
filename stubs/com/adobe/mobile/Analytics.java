// Stand-in for the maker's analytics SDK class com.adobe.mobile.Analytics (not served by any
// registry): it takes the calls and sends nothing.
package com.adobe.mobile;

import java.util.Map;

public final class Analytics {

    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
    }

    /** No tracking identifier is assigned without the analytics service. */
    public static String getTrackingIdentifier() {
        return null;
    }
}
