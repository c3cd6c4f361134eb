package com.quaroria.jones.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about how this build of the app was made.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /**
     * A development build is one marked debuggable in its manifest.
     */
    public static boolean isDevelopmentBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
