/*
 * Drives UriUtils.handleUri and reads the intents it starts through Robolectric's shadow
 * application. Its getNextStartedActivity hands out each intent once and returns null when none is
 * left. The first test follows a web link into InAppBrowserActivity and its external button. The
 * second checks which links go straight to the device and when InAppBrowserClient lets the WebView
 * load. addViewer registers an activity of another package so that ACTION_VIEW intents can
 * resolve.
 */
package com.quaroria.jones.webview;

import static com.quaroria.jones.JobTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.quaroria.jones.InAppBrowserActivity;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.utils.UriUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Links that content opens: in the in-app browser, or handed to another app of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    private static final String PAGE = "http://127.0.0.1:8765/privacy.html";

    private Application _app;

    @Before
    public void startTheApp() {
        _app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Before each test a launcher CollectionActivity is built and set up, so links are handled
        // while an app screen is running.
        Robolectric.buildActivity(CollectionActivity.class, launcher).setup();
    }

    @Test
    public void webLinkOpensInTheInAppBrowserAndMovesOnToTheDeviceBrowser() {
        // The third argument true allows the link to open inside the app.
        UriUtils.handleUri(null, Uri.parse(PAGE), true);

        Intent started = shadowOf(_app).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PAGE, started.getStringExtra("url"));
        // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking a new
        // one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // The browser is built from the intent that was started, with its url extra.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started).setup().get();
        // Runs work the activity posted to the main looper before the load is checked.
        idle();
        WebView webView = browser.findViewById(R.id.in_app_web_view);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof InAppBrowserClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // "Open in browser" needs an app that shows web pages; without one nothing starts.
        browser.getWindow().getDecorView().findViewById(R.id.webview_external_button).performClick();
        // With no activity registered for http, the click starts nothing.
        assertNull(shadowOf(_app).getNextStartedActivity());

        addViewer("com.example.browser", "http");
        browser.getWindow().getDecorView().findViewById(R.id.webview_external_button).performClick();
        // Once a viewer exists, the click hands the page to the device as ACTION_VIEW with the URL
        // as data.
        Intent view = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE, view.getDataString());
    }

    @Test
    public void onlyPagesOpenInAppAndTheBrowserLoadsOnlyWhatItCanReach() throws Exception {
        // Registered first, so that the hand-offs below resolve to an activity.
        addViewer("com.example.browser", "http");

        // A document that isn't a web page goes to the device even when the link allows the app.
        UriUtils.handleUri(null, Uri.parse("http://127.0.0.1:8765/article/pdf1/doc.pdf"), true);
        // The .pdf link goes to the device even though the third argument allowed the app.
        Intent pdf = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("http://127.0.0.1:8765/article/pdf1/doc.pdf", pdf.getDataString());

        // A link that must not open in the app goes to the device as well.
        UriUtils.handleUri(null, Uri.parse(PAGE), false);
        assertEquals(PAGE, shadowOf(_app).getNextStartedActivity().getDataString());

        // In the in-app browser, web links load (the device is online) and local files only if
        // they exist.
        InAppBrowserClient client = new WebViewClientFactory().createInAppBrowserClient(null);
        WebView webView = new WebView(_app);
        // false lets the WebView load the URL itself, while true means the client keeps it from
        // loading.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        File page = new File(_app.getFilesDir(), "page.html");
        // A file URL is blocked while the file does not exist.
        assertTrue(client.shouldOverrideUrlLoading(webView, Uri.fromFile(page).toString()));
        // createNewFile returns true only when it made the file, which proves the file was absent
        // above.
        assertTrue(page.createNewFile());
        assertFalse(client.shouldOverrideUrlLoading(webView, Uri.fromFile(page).toString()));
    }

    /** An activity of another app that views links of the scheme. */
    private void addViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".ViewActivity");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(viewer);
        // CATEGORY_DEFAULT is required because startActivity matches an implicit intent as if it
        // carried that category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            shadowOf(_app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        } catch (Exception e) {
            // The shadow call declares a checked exception; wrapping it in AssertionError makes
            // the calling test fail.
            throw new AssertionError(e);
        }
    }
}
