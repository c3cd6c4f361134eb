// Stand-in for the maker's analytics SDK class com.adobe.mobile.Visitor (not served by any
// registry).
package com.adobe.mobile;

public final class Visitor {

    private Visitor() {
    }

    /** No visitor id is assigned without the analytics service. */
    public static String getMarketingCloudId() {
        return null;
    }
}
