// Stand-in for the maker's sign-in SDK class com.adobe.creativesdk.foundation.AdobeCSDKFoundation
// (not served by any registry): it keeps the application context for the other stand-ins.
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public class AdobeCSDKFoundation {

    public static void initializeCSDKFoundation(Context context) {
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder()
                .setApplicationContext(context.getApplicationContext());
    }
}
