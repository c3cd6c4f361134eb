// Stand-in for the maker's sign-in SDK class
// com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher (not served by any registry):
// what a login is started from. No sign-in screen is shown here, so it keeps nothing.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {

    private AdobeAuthSessionLauncher() {
    }

    public static class Builder {

        public Builder withActivity(Activity activity) {
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher();
        }
    }
}
