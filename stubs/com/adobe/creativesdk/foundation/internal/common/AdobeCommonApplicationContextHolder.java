// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder (not served
// by any registry): holds the application context.
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public class AdobeCommonApplicationContextHolder {

    private static final AdobeCommonApplicationContextHolder INSTANCE = new AdobeCommonApplicationContextHolder();

    private Context _applicationContext;

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return INSTANCE;
    }

    public void setApplicationContext(Context context) {
        _applicationContext = context;
    }
}
