/*
 * Checks that the web sign-in URL comes from expanding a URI template kept in shared preferences.
 * The template has a bundle-version path segment and a query form in which only the redirect
 * variable has a value.
 */
package com.quaroria.jones.auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewAuthenticationUrlTest {

    /**
     * The sign-in page URL fills the service's URI template: simple and query forms, with the
     * redirect template passed on percent-encoded.
     */
    @Test
    public void signInUrlExpandsTheServiceTemplate() {
        // commit writes the value before returning, so the fragment reads it when it builds the
        // URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE).edit()
                .putString("webAuthenticationBaseUrl", "http://127.0.0.1:8765/webauth/{bundleVersion}{?redirectUrl,unknown}")
                .commit();
        // The expected path segment is the marketing version that the device utilities report, so
        // the test holds for any build.
        String version = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getMarketingVersion();

        // The unset variable is dropped from the query form, leaving only redirectUrl, whose
        // braces and commas stay percent-encoded.
        assertEquals("http://127.0.0.1:8765/webauth/" + version
                        + "?redirectUrl=aemm%3A%2F%2Fauth%7B%3FerrorCode%2CerrorMessage%2CrequestId%7D",
                new WebViewAuthenticationFragment().buildAuthenticationUrl());
    }
}
