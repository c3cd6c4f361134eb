/*
 * Opens the HTML article through a deep link and finds its Cordova web view in the activity's view
 * tree. The test then asks the web view client for cordova.js and calls the plug-ins through the
 * plug-in manager, the same way cordova.exec does. A Recorder callback collects each plug-in
 * answer, and helpers poll for it while idling the main looper and sleeping. Successful answers
 * are parsed as JSON objects, and error answers as numeric codes. A further test turns the
 * extensibility preference off before opening the article and expects the plug-ins to be missing.
 */
package com.quaroria.jones.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.webview.DpsSystemWebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova plug-ins as an HTML article's script reaches them: the article's web view serves
 * cordova.js, and cordova.exec lands in the plug-in that config.xml names, whose answers go back
 * through the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensibilityTest {

    /** Records what a plug-in sends back, where Cordova would hand it to the page's script. */
    private static class Recorder extends CallbackContext {
        /**
         * Plug-ins may call back from another thread, so the list is only touched through the
         * synchronized methods.
         */
        final List<PluginResult> results = new ArrayList<>();

        Recorder() {
            // The callback id is fixed and no web view is given, because results are kept here
            // instead of being passed on.
            super("callback", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        synchronized PluginResult last() {
            // Returns null while nothing has been sent, which is what the exec polling loop waits
            // on.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void htmlArticleScriptReachesThePlugins() throws Exception {
        DpsSystemWebView webView = openHtmlArticle();
        Article article = (Article) webView.getWebViewContext().getContentElement();

        // <script src="cordova.js"> in the article is served from the app's assets.
        WebResourceResponse cordovaJs = webView.getWebViewClient().shouldInterceptRequest(webView,
                Uri.fromFile(new File(article.getRoot(), "cordova.js")).toString());
        // A null response would mean the request falls through to the file system instead of being
        // served from the assets.
        assertNotNull(cordovaJs);
        assertTrue(read(cordovaJs).contains("cordova.exec"));

        // The plug-in manager comes from the Cordova web view the article opened.
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        JSONObject application = success(exec(plugins, "CQMApplication", "getApplicationInfo", "[]"));
        assertEquals("com.quaroria.jones", application.getString("id"));
        assertEquals(MainApplication.getViewerVersion(), application.getString("runtimeVersion"));
        assertEquals("Phone", success(exec(plugins, "CQMDevice", "getDeviceInfo", "[]")).getString("class"));
        // Nobody signed in: the sign-in check stays.
        assertFalse(success(exec(plugins, "CQMUser", "getUserInfo", "[]")).getBoolean("isAuthenticated"));
        JSONObject info = success(exec(plugins, "CQMContext", "getInfo", "[]"));
        assertEquals("article", info.getString("type"));
        assertEquals("urn:localproj:article:html1", info.getJSONObject("entity").getString("id"));
        assertEquals("An HTML article", info.getJSONObject("entity").getJSONObject("metadata").getString("title"));
    }

    @Test
    public void pluginsAnswerBadRequestsWithTheirErrorCodes() throws Exception {
        PluginManager plugins = openHtmlArticle().getCordovaWebView().getPluginManager();

        // The codes arrive as the error message and error() parses them; each bad request must
        // give exactly its own code.
        assertEquals(12, error(exec(plugins, "CQMUser", "signOut", "[]")));
        assertEquals(10, error(exec(plugins, "CQMUser", "setAuthToken", "[\"\"]")));
        assertEquals(71, error(exec(plugins, "CQMContext", "getEntity", "[\"grid\", \"layout\", false]")));
        assertEquals(61, error(exec(plugins, "CQMContext", "getEntity", "[\"nowhere\", \"article\", false]")));
        assertEquals(11, error(exec(plugins, "CQMContext", "getBackgroundImage", "[100, 100, \"urn:localproj:article:html1\"]")));
        // An action a plug-in does not have is not handled (Cordova answers INVALID_ACTION).
        Recorder unknown = new Recorder();
        // execute returns false for an action the plug-in does not handle, and sends no result of
        // its own.
        assertFalse(plugins.getPlugin("CQMApplication").execute("getSecrets", "[]", unknown));
        assertNull(unknown.last());
    }

    @Test
    public void extensibilityPreferenceOverridesTheTrustedArticle() throws Exception {
        // The preference is set before the article opens, because the plug-ins are set up when the
        // article's web view is made.
        MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class)
                .setBoolean("EnableExtensibility", false);

        PluginManager plugins = openHtmlArticle().getCordovaWebView().getPluginManager();

        // getPlugin returns null for a service the manager does not have, so these show that the
        // plug-ins were never loaded.
        assertNull(plugins.getPlugin("CQMDevice"));
        assertNull(plugins.getPlugin("CQMUser"));
    }

    /** Opens the trusted HTML article through a deep link and returns its web view. */
    private static DpsSystemWebView openHtmlArticle() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(MainApplication.getAppContext(), CollectionActivity.class)
                .putExtra("navTo", "navto://article/html1");
        CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
        // The article opens asynchronously, so the loop runs posted main-thread work and sleeps
        // for up to 20 s of wall time, then fails if no web view has appeared.
        long end = System.currentTimeMillis() + 20000;
        DpsSystemWebView webView = null;
        while (webView == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            webView = find(screen.getWindow().getDecorView());
            sleep(20);
        }
        assertNotNull(webView);
        return webView;
    }

    private static DpsSystemWebView find(View view) {
        // A depth-first search that returns the first DpsSystemWebView it finds, or null when
        // there is none.
        if (view instanceof DpsSystemWebView) {
            return (DpsSystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DpsSystemWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls the plug-in as cordova.exec(success, error, service, action, args) reaches it. */
    private static Recorder exec(PluginManager plugins, String service, String action, String args) throws JSONException {
        Recorder callback = new Recorder();
        // This fails at once if the plug-in does not handle the action; a missing service makes
        // getPlugin return null, and this line then throws.
        assertTrue(plugins.getPlugin(service).execute(action, args, callback));
        // Some actions answer from a background thread.
        long end = System.currentTimeMillis() + 20000;
        // Idling the main looper lets answers posted to it be delivered, and the sleep gives
        // background threads time, for up to 20 s.
        while (callback.last() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        return callback;
    }

    private static JSONObject success(Recorder callback) throws JSONException {
        // getStatus returns the ordinal of the status, so it is compared with OK's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        return new JSONObject(callback.last().getMessage());
    }

    private static int error(Recorder callback) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        // An error answer carries only its numeric code as the message.
        return Integer.parseInt(callback.last().getMessage());
    }

    private static String read(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting the polling loop carry on.
            throw new AssertionError(e);
        }
    }
}
