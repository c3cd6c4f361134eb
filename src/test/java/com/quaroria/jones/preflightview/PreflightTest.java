/*
 * Robolectric tests that drive the preflight screens end to end against local HTTP services: from
 * the launcher to login, from sign-in to the project list, from a project card to its collection,
 * from the profile to sign-out, and from a revoked project back to the list. Most tests call
 * startServices first so that content and a preflight token are served locally. They then sign in
 * directly through the shared AdobeAuthManager instead of the login button. setUp puts a device id
 * in secure settings before each test, and tearDown signs out and stops any servers afterwards, so
 * one test's sign-in or bound port does not leak into the next. Waits go through settleUntil with
 * a 60 s bound, or through refresh, which retries until the model's refreshed signal fires.
 */
package com.quaroria.jones.preflightview;

import static com.quaroria.jones.JobTestSupport.settleUntil;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.focusedElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.quaroria.jones.JobTestSupport;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.PreflightTestRunner;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.PreferencesService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import localservices.LocalServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The preflight flavour from its launcher: sign-in, the project list from the permissions service,
 * the chosen project's collection, the profile with sign-out, and the permission rules.
 */
@RunWith(PreflightTestRunner.class)
public class PreflightTest {

    /**
     * Handed to the local services as a valid preflight token and used for every sign-in; the
     * permissions test expects it back in the Bearer header.
     */
    private static final String TOKEN = "pf-token";
    /**
     * The signed-in profile: its Adobe ID is what the app stores as the remembered account, and
     * its email and name are what the drawer and profile screens show.
     */
    private static final AdobeAuthUserProfile PAT = new AdobeAuthUserProfile("pat@local", "Pat Local", "pat@example.com");

    /**
     * The Application of the current test, fetched anew in setUp.
     */
    private Application _app;
    /**
     * Read from the application graph so the test sees the same preferences store the screens
     * write to.
     */
    private PreferencesService _preferences;
    /**
     * Set only by startServices; it stays null in tests that never call it, which is why tearDown
     * checks it.
     */
    private LocalServices _services;
    /**
     * Set only by the permissions test; it is stopped in tearDown so that port 8765 is free for
     * the next run.
     */
    private HttpServer _permissions;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        _preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        // A device has an ANDROID_ID, which preflight sends as its device id.
        Settings.Secure.putString(_app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c8a1d2e3b4c67");
    }

    @After
    public void tearDown() {
        // Signing out first means the next test starts unauthenticated, since the auth manager is
        // reached through a shared accessor.
        AdobeAuthManager.sharedAuthManager().logout();
        if (_services != null) {
            _services.stop();
        }
        if (_permissions != null) {
            // stop(0) closes the server without waiting for exchanges still in progress.
            _permissions.stop(0);
        }
    }

    @Test
    public void signInFromTheLauncherOpensTheProjectList() throws Exception {
        startServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(_app, PreflightDrawerActivity.class);
        // setup() takes the drawer through create, start and resume; with nobody signed in, it
        // starts the login screen and finishes itself.
        PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class, launcher).setup().get();
        Intent toLogin = shadowOf(drawer).getNextStartedActivity();
        assertEquals(PreflightLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(drawer.isFinishing());

        PreflightLoginActivity login = Robolectric.buildActivity(PreflightLoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.button_sign_in).performClick();
        // The sign-in service's stand-in turns every attempt down: still on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // Signing in through the auth manager is what the login screen reacts to: it starts the
        // drawer and finishes.
        AdobeAuthManager.sharedAuthManager().signIn(PAT, TOKEN);
        Intent toDrawer = shadowOf(login).getNextStartedActivity();
        assertEquals(PreflightDrawerActivity.class.getName(), toDrawer.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A new account: its pins are cleared, then the account is remembered.
        settleUntil(() -> PAT.getAdobeID().equals(_preferences.getString("PreflightAccountInfo")), 60000);
        // PreflightAccountInfo holds the Adobe ID of the last account that was signed in.
        assertEquals(PAT.getAdobeID(), _preferences.getString("PreflightAccountInfo"));
    }

    @Test
    public void projectListOpensTheChosenProject() throws Exception {
        startServices();
        AdobeAuthManager.sharedAuthManager().signIn(PAT, TOKEN);
        // No launcher intent is used here. Because the user is already signed in, the drawer stays
        // open and starts the proofing service rather than the login screen.
        PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();
        // Signed in, the device offers itself for proofing.
        assertEquals("dps.action.ENABLE_PROOFING", shadowOf(drawer).getNextStartedService().getAction());
        RecyclerView projects = (RecyclerView) drawer.findViewById(R.id.projects_view);
        // The list fills asynchronously from the local services, so the test waits for a child
        // that holds a project name view.
        settleUntil(() -> projectCard(projects) != null, 60000);
        View card = projectCard(projects);
        assertEquals("Local Reader", ((TextView) card.findViewById(R.id.project_name)).getText().toString());

        // Tapping the card stores the project id under PreflightPublication before it opens the
        // collection screen.
        card.performClick();
        Intent toCollection = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), toCollection.getComponent().getClassName());
        assertEquals("localproj", _preferences.getString("PreflightPublication"));

        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, toCollection).setup().get();
        // The collection loads the chosen project's top view asynchronously; the test waits until
        // an element is focused.
        settleUntil(() -> focusedElement(collection) != null, 60000);
        assertEquals("urn:localproj:view:top", focusedElement(collection).getContentElement().getEntityId());
        // No dialog appears because the project passed the permission check, unlike in the
        // revoked-project test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(collection.isFinishing());
    }

    @Test
    public void profileSignOutReturnsToTheLogin() throws Exception {
        startServices();
        AdobeAuthManager.sharedAuthManager().signIn(PAT, TOKEN);
        ActivityController<PreflightDrawerActivity> drawer = Robolectric.buildActivity(PreflightDrawerActivity.class).setup();
        RecyclerView menu = (RecyclerView) drawer.get().findViewById(R.id.left_drawer);
        // The profile row is the first child of the drawer menu.
        View profileRow = menu.getChildAt(0);
        assertEquals("pat@example.com", ((TextView) profileRow.findViewById(R.id.drawer_profile_email)).getText().toString());

        profileRow.performClick();
        Intent toProfile = shadowOf(drawer.get()).getNextStartedActivity();
        PreflightProfileActivity profile = Robolectric.buildActivity(PreflightProfileActivity.class, toProfile).setup().get();
        assertEquals("Pat Local", ((TextView) profile.findViewById(R.id.profile_name_text_view)).getText().toString());

        profile.findViewById(R.id.sign_out).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // This confirms sign-out. Idling the main looper lets the posted sign-out and finish run
        // before the checks.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdobeAuthManager.sharedAuthManager().isAuthenticated());
        assertTrue(profile.isFinishing());

        // Back on the project list, which sends a signed-out user to the login screen.
        drawer.pause().resume();
        assertEquals(PreflightLoginActivity.class.getName(),
                shadowOf(drawer.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountRefreshKeepsOnlyPermittedProjects() throws Exception {
        // The server thread reads status for each request, so the test can change the response
        // between refreshes. The atomics carry values between the two threads.
        AtomicInteger status = new AtomicInteger(200);
        // Holds the Authorization header of the latest permissions request.
        AtomicReference<String> authorization = new AtomicReference<>();
        // Account a1 grants nothing itself, so each publication counts by its own list: p1 has
        // producer_preview and is permitted, p2 has only billing_view and is not. Account a2 holds
        // master_admin, which permits q1 even though q1's own list is empty.
        String permissions = "{\"masterAccounts\": ["
                + "{\"id\": \"a1\", \"title\": \"Producers\", \"permissions\": [], \"publications\": ["
                + "  {\"id\": \"p1\", \"title\": \"Previewed\", \"permissions\": [\"producer_preview\"]},"
                + "  {\"id\": \"p2\", \"title\": \"Billing only\", \"permissions\": [\"billing_view\"]}]},"
                + "{\"id\": \"a2\", \"title\": \"Admins\", \"permissions\": [\"master_admin\"], \"publications\": ["
                + "  {\"id\": \"q1\", \"title\": \"Anything\", \"permissions\": []}]}]}";
        // In place of the configuration and permissions services, on the port of the app's settings.
        _permissions = bindSettingsPort();
        // The config reply points the amas endpoint back at this same server, so the permissions
        // request arrives at the context below.
        _permissions.createContext("/config/1", exchange -> respond(exchange, 200,
                "<result><endpoints><amas>http://127.0.0.1:8765/amas</amas></endpoints></result>"));
        _permissions.createContext("/amas/permissions", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            // Non-200 replies get an empty body, which respond sends with no content length.
            respond(exchange, status.get(), status.get() == 200 ? permissions : "");
        });
        _permissions.start();
        // There is no startServices call here: the only server this test runs is the one above.
        AdobeAuthManager.sharedAuthManager().signIn(PAT, TOKEN);
        PreflightModel model = MainApplication.getApplication().getApplicationGraph().get(PreflightModel.class);

        refresh(model);
        // The first refresh must send the signed-in token as a Bearer header.
        assertEquals("Bearer " + TOKEN, authorization.get());
        assertTrue(model.isPublicationViewPermitted("p1"));
        assertFalse(model.isPublicationViewPermitted("p2"));
        assertTrue(model.isPublicationViewPermitted("q1"));

        // A failing service keeps the projects; a 404 (no accounts) drops them.
        status.set(500);
        refresh(model);
        assertTrue(model.isPublicationViewPermitted("p1"));
        status.set(404);
        refresh(model);
        assertFalse(model.isPublicationViewPermitted("p1"));
        // After a 404 the account list itself is null, not merely empty.
        assertNull(model.getAccounts());
    }

    @Test
    public void projectWithoutPermissionSendsTheUserBackToTheProjectList() throws Exception {
        startServices();
        AdobeAuthManager.sharedAuthManager().signIn(PAT, TOKEN);
        // With the accounts cleared, nothing permits localproj, yet the preferences still name it
        // as the chosen project.
        MainApplication.getApplication().getApplicationGraph().get(PreflightModel.class).clearAccounts();
        _preferences.setString("PreflightPublication", "localproj");

        // The collection screen is opened directly, not through the project list, so only its own
        // permission check stands between the user and the project.
        Intent toCollection = new Intent(_app, CollectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, toCollection).setup().get();
        // Idling lets the posted permission check run and show its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog revoked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(revoked);
        assertEquals(_app.getString(R.string.preflight_access_removed_title), shadowOf(revoked).getTitle().toString());

        // Accepting the dialog clears the stored project, sends the user back to the drawer and
        // finishes the collection screen.
        revoked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(_preferences.getString("PreflightPublication"));
        assertEquals(PreflightDrawerActivity.class.getName(),
                shadowOf(collection).getNextStartedActivity().getComponent().getClassName());
        assertTrue(collection.isFinishing());
    }

    /**
     * Serves the stub content under stubs/server/content and registers TOKEN as a valid preflight
     * token; tearDown stops it.
     */
    private void startServices() throws Exception {
        _services = JobTestSupport.startLocalServices(new File("stubs/server/content"));
        _services.addPreflightToken(TOKEN);
    }

    /** A server on 127.0.0.1:8765, waiting (at most about 60 s) while another run holds the port. */
    private static HttpServer bindSettingsPort() throws Exception {
        // 300 retries of 200 ms each give the bound of about 60 s. The failure at i == 300, the
        // 301st attempt, rethrows the BindException.
        for (int i = 0; ; i++) {
            try {
                // A backlog of 0 lets the system choose its default.
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Sends the body as UTF-8 with the given status. An empty body is announced with length -1,
     * which HttpExchange takes to mean that no body follows.
     */
    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response.
        exchange.close();
    }

    /** Refreshes the accounts and waits for the refreshed signal. */
    private static void refresh(PreflightModel model) throws InterruptedException {
        // Counted down by the signal handler, on whichever thread dispatches the refreshed signal.
        CountDownLatch refreshed = new CountDownLatch(1);
        Signal.Handler<List<MasterAccount>> handler = data -> refreshed.countDown();
        model.getAccountListRefreshedSignal().add(handler);
        // A call while the last refresh still ends (after its signal) is dropped: call again.
        for (int i = 0; i < 100 && refreshed.getCount() > 0; i++) {
            model.refreshAccounts();
            refreshed.await(100, TimeUnit.MILLISECONDS);
        }
        // A final wait of up to 10 s more covers a refresh that signals only after the last retry.
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        // The handler is added on every call, so removing it keeps later refreshes in the same
        // test from counting down an old latch.
        model.getAccountListRefreshedSignal().remove(handler);
    }

    /**
     * Returns the first laid-out child that has a project_name view, or null while the list is
     * still empty.
     */
    private static View projectCard(RecyclerView projects) {
        for (int i = 0; i < projects.getChildCount(); i++) {
            if (projects.getChildAt(i).findViewById(R.id.project_name) != null) {
                return projects.getChildAt(i);
            }
        }
        return null;
    }
}
