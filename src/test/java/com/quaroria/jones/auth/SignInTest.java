/*
 * End-to-end sign-in tests against the local services. Each test launches the collection screen
 * and waits until the protected card and the drawer's Sign in row are shown. It then drives either
 * the native dialog from the paywall or the web sign-in dialog. For the web flow, Robolectric's
 * WebView does not run pages, so the test posts the service's form over HTTP itself and hands the
 * redirect to the dialog's WebViewClient. Before each test, the once-per-process flags are reset
 * and an account is added to the rule's server.
 */
package com.quaroria.jones.auth;

import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.JobTestSupport.findWithText;
import static com.quaroria.jones.JobTestSupport.resetOncePerProcessFlags;
import static com.quaroria.jones.JobTestSupport.waitForUi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.controller.LoadAt;
import com.quaroria.jones.collectionview.paywall.PaywallView;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.DatabaseUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * J17: signing in natively (user name and password, the integrator's direct service, then its
 * token to the entitlement service) and through the service's web page, and signing out. The
 * local services accept only the account a test adds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {

    /**
     * Every card and paywall search matches on this title, and findText compares it exactly with
     * the text shown.
     */
    private static final String PROTECTED = "A protected article";

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();
    private CollectionActivity _activity;
    private View _decor;
    private EntitlementService _entitlementService;

    @Before
    public void setUp() throws Exception {
        // An earlier test in the same JVM may already have cleared these flags, and start() waits
        // for the integrators that the refresh loads.
        resetOncePerProcessFlags();
        // The rule's before() has already run, so the server exists. This account is the only one
        // it accepts.
        _services.get().addAccount("reader", "secret", "com.quaroria.local.protected1");
    }

    @Test
    public void nativeSignInFromThePaywallRefusesAWrongPasswordThenUnlocksTheArticle() throws Exception {
        start();
        // findWithText returns the innermost CardView that holds the title.
        findWithText(_decor, CardView.class, PROTECTED).performClick();
        waitForUi(() -> paywall() != null && paywall().isShown());
        paywall().findViewById(R.id.paywall_sign_in_container).performClick();
        Dialog dialog = ((DialogFragment) _activity.getFragmentManager().findFragmentByTag("AuthDialog")).getDialog();

        signIn(dialog, "reader", "wrong");
        TextView error = (TextView) dialog.findViewById(R.id.auth_error_text);
        // The error text appears only after the service answers, so the test waits for any text
        // before comparing it exactly.
        waitForUi(() -> error.length() > 0);
        assertEquals("Sign in failed. Check your user name and password.", error.getText().toString());
        assertFalse(_entitlementService.isAuthenticated());
        assertTrue(dialog.isShowing());

        signIn(dialog, "reader", "secret");
        // Both conditions must hold: the service reports a signed-in user and the dialog has been
        // dismissed.
        waitForUi(() -> _entitlementService.isAuthenticated() && !dialog.isShowing());
        // The account's entitlement unlocks the article: its paywall goes away.
        waitForUi(() -> paywall().getVisibility() == View.GONE);
        // Checks the stored article as well as the view.
        assertTrue(MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class)
                .getLatestArticleByName("protected1").isEntitled());
    }

    @Test
    public void webSignInThroughTheServicePageThenSignOutFromTheDrawer() throws Exception {
        // This is set before start(), and the next assertion checks that the app picked up web
        // sign-in at launch.
        _services.get().useWebSignIn(true);
        start();
        assertTrue(_entitlementService.isAuthenticationUsingWebView());
        View drawer = _decor.findViewById(R.id.drawer_list);
        findText(drawer, "Sign in").performClick();
        // The drawer row posts its action to the main looper.
        waitForUi(() -> _activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment") != null);
        DialogFragment fragment = (DialogFragment) _activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
        WebView page = (WebView) fragment.getView().findViewById(R.id.authentication_view);

        // What the browser does with the service's page: posts its form, and gets redirected to
        // the app's aemm://auth address, which the dialog intercepts.
        String redirect = submitSignInPage(Uri.parse(shadowOf(page).getLastLoadedUrl()), "reader", "secret");
        // The actual redirect is the failure message, so a mismatch shows what came back.
        assertTrue(redirect, redirect.startsWith("aemm://auth?requestId="));
        // The redirect is handed to the app's WebViewClient as the page's navigation would be.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);

        // isAdded turning false means the dialog fragment has been dismissed.
        waitForUi(() -> _entitlementService.isAuthenticated() && !fragment.isAdded());
        waitForUi(() -> findText(drawer, "Sign out") != null);

        findText(drawer, "Sign out").performClick();
        waitForUi(() -> !_entitlementService.isAuthenticated());
        // Signing out restarts the collection screen at the top-level content, in a new task.
        waitForUi(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ((LoadAt) restart.getSerializableExtra("load_at")).getType());
    }

    /**
     * Starts the app and waits for the cards and for the integrators that the start loads, which
     * offer sign-in.
     */
    private void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        _activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
        _decor = _activity.getWindow().getDecorView();
        _entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        // The drawer only offers Sign in once authentication is enabled, so all three conditions
        // must hold, within waitForUi's 20 s.
        waitForUi(() -> findWithText(_decor, CardView.class, PROTECTED) != null && _entitlementService.isAuthenticationEnabled()
                && findText(_decor.findViewById(R.id.drawer_list), "Sign in") != null);
    }

    private PaywallView paywall() {
        return findWithText(_decor, PaywallView.class, PROTECTED);
    }

    /**
     * This is public and static so that other tests can fill the native dialog. The click goes
     * through the positive button's own listener.
     */
    public static void signIn(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(user);
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText(password);
        dialog.findViewById(R.id.auth_button_positive).performClick();
    }

    /** Posts the sign-in page's form as the page would, and returns where it redirects. */
    private String submitSignInPage(Uri page, String user, String password) throws Exception {
        // uuid and redirect are copied from the page URL's query and encoded. User and password go
        // in as given, so they must not contain & or =.
        String form = "uuid=" + URLEncoder.encode(page.getQueryParameter("uuid"), "UTF-8")
                + "&redirect=" + URLEncoder.encode(page.getQueryParameter("redirect"), "UTF-8")
                + "&username=" + user + "&password=" + password + "&action=signIn";
        HttpURLConnection connection = (HttpURLConnection) new URL(_services.get().getBaseUrl() + "/webauth").openConnection();
        // Redirects are not followed, so the 302 itself and its Location header are what come
        // back.
        connection.setInstanceFollowRedirects(false);
        // With output enabled, opening the output stream turns the request into a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and reads the status, which must be a redirect.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
