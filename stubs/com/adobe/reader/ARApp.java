// Stand-in for the maker's PDF reader class com.adobe.reader.ARApp (not served by any registry):
// the reader library's hold on the application context, which the app sets by static injection.
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public class ARApp {

    @Inject
    static Context _appContext;

    public static Context getAppContext() {
        return _appContext;
    }
}
